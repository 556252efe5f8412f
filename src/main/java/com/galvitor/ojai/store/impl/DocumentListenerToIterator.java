/*
 * Turns push-style listener callbacks into a pull-style Iterator of documents. A producer thread
 * calls documentArrived, eos or failed, and each of these blocks on a one-slot queue until the
 * consumer's hasNext or next takes the previous item, so at most one document waits in the queue.
 * End of stream and failure both queue a shared sentinel document, which is recognized by
 * reference. A stored failure is rethrown to the consumer when it reaches the sentinel. terminate
 * ends the producer side by clearing the listening flag and interrupting any blocked put.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.MapRDBImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.exceptions.OjaiException;

/**
 * <p>
 * Wraps a DocumentListener so that it serves as an iterator
 *
 * </p>
 */
public class DocumentListenerToIterator implements DocumentListener, Iterator<Document> {
  /**
   * Compared by reference in advanceToNext, so no real document can be mistaken for end of stream,
   * even one with matching contents.
   */
  private final static Document SENTINEL_DOC = MapRDBImpl.newDocument();

  private final ArrayBlockingQueue<Document> docQueue;
  /**
   * Written and read from different threads, hence volatile.
   */
  private volatile boolean keepListening;
  /**
   * Set only while a put may block, so terminate interrupts that thread and not one that has
   * already moved on.
   */
  private volatile Thread putThread;
  private boolean sawEos;
  private Document nextDoc;
  private Exception ex;
  private final TimeoutDocumentFilter timeoutFilter;

  public DocumentListenerToIterator() {
    this(null);
  }

  public DocumentListenerToIterator(TimeoutDocumentFilter timeoutFilter) {
    this.keepListening = true;
    // Capacity 1 makes each put wait until the consumer has taken the prior document, so the
    // producer cannot run ahead of the consumer.
    this.docQueue = new ArrayBlockingQueue<>(1);
    this.timeoutFilter = timeoutFilter;
  }

  public void terminate() {
    keepListening = false;
    nextDoc = null;
    sawEos = true;
    // Copied to a local first because the producer may null the field between the check and the
    // interrupt.
    Thread putThread = this.putThread;
    if (putThread != null) {
      putThread.interrupt();
    }
  }

  private void queuePut(Document doc) {
    // After terminate or an interrupted put, further documents are dropped without blocking.
    if (keepListening) {
      try {
        putThread = Thread.currentThread();
        docQueue.put(doc);
        putThread = null;
      } catch (InterruptedException ie) {
        // give up now
        keepListening = false;
      }
    }
  }

  @Override
  public boolean documentArrived(Document doc) {
    queuePut(doc);
    // Returning false tells the caller to stop delivering documents once listening has ended.
    return keepListening;
  }

  @Override
  public void eos() {
    // the sentinel marks end-of-stream for the consumer
    queuePut(SENTINEL_DOC);
  }

  @Override
  public void failed(Exception ex) {
    // Stored before the sentinel is queued, so the put/take hand-off of the concurrent queue makes
    // it visible to the consumer thread when that thread takes the sentinel.
    this.ex = ex;
    // the sentinel marks end-of-stream; the consumer rethrows the stored exception
    queuePut(SENTINEL_DOC);
    keepListening = false;
  }

  //returns true if there is a next doc; false at eos; throws if query execution failed
  private boolean advanceToNext() {
    // A document already taken but not yet returned by next is kept here, so repeated hasNext
    // calls do not consume extra documents.
    if (nextDoc != null) {
      return true;
    }

    if (sawEos) {
      return false;
    }

    try {
      if (timeoutFilter == null) {
        nextDoc = docQueue.take();
      } else {
        // The timer brackets only the blocking take, so it covers just the time the consumer waits
        // on the producer.
        timeoutFilter.startTimer();
        nextDoc = docQueue.take();
        timeoutFilter.cancelTimer();
      }
    } catch (InterruptedException ie) {
      // Restores the interrupt flag before wrapping the exception, so callers further up can still
      // see it.
      Thread.currentThread().interrupt();
      throw new OjaiException(ie);
    }

    if (nextDoc == SENTINEL_DOC) {
      // end-of-stream
      sawEos = true;
      nextDoc = null;

      if (ex != null) {
        // failure; end-of-stream is caused by exception
        if (ex instanceof OjaiException) {
          throw (OjaiException) ex;
        } else {
          throw new OjaiException(ex);
        }
      }

      return false;
    }

    return true;
  }

  @Override
  public boolean hasNext() {
    return advanceToNext();
  }

  @Override
  public Document next() {
    if (advanceToNext()) {
      Document resultDoc = nextDoc;
      nextDoc = null;
      return resultDoc;
    }
    throw new NoSuchElementException();
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

}
