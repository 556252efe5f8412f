package com.galvitor.ojai.store.impl;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.ojai.Document;
import org.ojai.DocumentListener;

/**
 * Collects the documents a stream delivers into a list. The end of the stream, or a failure, is
 * signalled by releasing the semaphore once; a failure is kept for getException().
 */
public class CollectingDocumentListener implements DocumentListener {
  private final List<Document> docList;
  private final Semaphore doneSem;
  /**
   * volatile so the thread waiting on the semaphore sees the failure set by the delivering thread.
   */
  private volatile Exception exception;

  public CollectingDocumentListener(List<Document> docList, Semaphore doneSem) {
    this.docList = docList;
    this.doneSem = doneSem;
  }

  @Override
  public boolean documentArrived(Document doc) {
    // Locks on the list itself, so other code sharing the list must synchronize on it too.
    synchronized (docList) {
      docList.add(doc);
    }
    // Always true: every document is accepted and delivery continues.
    return true;
  }

  @Override
  public void eos() {
    doneSem.release();
  }

  @Override
  public void failed(Exception ex) {
    exception = ex;
    doneSem.release();
  }

  public Exception getException() {
    return exception;
  }
}
