package com.galvitor.ojai.store.impl;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.DocumentReader;
import org.ojai.exceptions.OjaiException;
import org.ojai.store.QueryResult;

/**
 * A query result that needs only iterator() and getQueryPlan(): it delivers the iterator to a
 * listener, reads documents through their readers, and closes once.
 */
public abstract class AbstractDocumentStream implements QueryResult {
  private final AtomicBoolean closed = new AtomicBoolean(false);

  /**
   * Delivers the documents on the calling thread, then eos(). An exception from the stream is
   * handed to failed() as it was thrown, and nothing follows it. A listener that returns false
   * from documentArrived() gets no further calls.
   */
  @Override
  public void streamTo(DocumentListener listener) {
    // A closed stream throws IllegalStateException to the caller; it does not reach the listener's
    // failed().
    checkState();
    final Iterator<Document> docIter;
    try {
      docIter = iterator();
    } catch (RuntimeException ex) {
      listener.failed(ex);
      return;
    }

    // Only hasNext() and next() sit inside the try. An exception thrown by documentArrived()
    // itself reaches the caller of streamTo(), not failed().
    while (true) {
      final Document doc;
      try {
        if (!docIter.hasNext()) {
          break;
        }
        doc = docIter.next();
      } catch (RuntimeException ex) {
        listener.failed(ex);
        return;
      }
      if (!listener.documentArrived(doc)) {
        return;
      }
    }
    listener.eos();
  }

  /**
   * Each iteration of the returned Iterable starts a new iterator() of this stream.
   */
  @Override
  public Iterable<DocumentReader> documentReaders() {
    return new Iterable<DocumentReader>() {
      @Override
      public Iterator<DocumentReader> iterator() {
        // Each reader comes from asReader() of one upstream document, so readers follow the
        // stream's order and count.
        return new FilterIterator<DocumentReader, Document>(AbstractDocumentStream.this.iterator()) {
          @Override
          public DocumentReader next() {
            return sourceIter.next().asReader();
          }
        };
      }
    };
  }

  /**
   * Only the first call does anything: it marks the stream canceled, then runs cancelQuery() and
   * closeDerived().
   */
  @Override
  public void close() throws OjaiException {
    // compareAndSet lets exactly one caller, on any thread, run the cleanup. Later calls return at
    // once, even while the first is still running.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    // Work in progress is stopped before closeDerived() releases what that work may still be
    // using.
    cancelQuery();
    closeDerived();
  }

  /**
   * Stops work in progress, e.g. closes the stream currently being read. Runs first on close.
   */
  protected void cancelQuery() {
  }

  /**
   * Releases what the stream holds (upstream streams, shared tables). Overrides call
   * super.closeDerived() last.
   */
  protected void closeDerived() {
  }

  /**
   * True once the stream has been closed; loops that read on other threads stop on it.
   */
  protected boolean isCanceled() {
    return closed.get();
  }

  /**
   * Fails if the stream has been closed.
   */
  protected void checkState() {
    if (closed.get()) {
      throw new IllegalStateException(getClass().getSimpleName() + " is closed");
    }
  }
}
