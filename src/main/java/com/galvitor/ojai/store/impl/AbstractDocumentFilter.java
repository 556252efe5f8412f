package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.Iterator;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.exceptions.QueryTimeoutException;

/**
 * A stage that reads one upstream stream. It reports the index and path of that stream, and
 * closing it closes the upstream.
 */
public abstract class AbstractDocumentFilter extends QueryDocumentStream implements PipelineControl {
  /**
   * This stage owns the upstream: closing this stage closes it.
   */
  protected final DocumentStream upstreamStream;
  /** The upstream iterator, set by iterator(). */
  protected Iterator<Document> docIter;
  /** Set once the upstream has been iterated. */
  protected boolean isUsed;

  protected AbstractDocumentFilter(DocumentStream upstreamStream) {
    this.upstreamStream = upstreamStream;
  }

  /**
   * Starts the upstream iterator and keeps it in docIter. Subclasses call it for that side
   * effect and wrap docIter.
   */
  @Override
  public Iterator<Document> iterator() {
    isUsed = true;
    docIter = upstreamStream.iterator();
    return docIter;
  }

  @Override
  protected void closeDerived() {
    // The upstream is closed before super.closeDerived(), so the inherited cleanup runs after the
    // stream this stage reads has stopped.
    upstreamStream.close();
    super.closeDerived();
  }

  @Override
  public String getIndexUsed() {
    // The upstream must implement OjaiQueryProperties; another stream type fails here with a
    // ClassCastException, as in getQueryPath().
    return ((OjaiQueryProperties) upstreamStream).getIndexUsed();
  }

  @Override
  public QueryPath getQueryPath() {
    return ((OjaiQueryProperties) upstreamStream).getQueryPath();
  }

  /**
   * Ignored by default: a stage that changes the row count (offset, top-K, dedup) must not pass a
   * downstream limit on to its upstream.
   */
  @Override
  public void setDesiredRows(LongValue desiredRows) {
  }

  /**
   * The message names the concrete stage that ran out of time.
   */
  protected void throwQueryTimeout() {
    throw new QueryTimeoutException("Query timed out in " + getClass().getSimpleName());
  }
}
