package com.galvitor.ojai.store.impl;

import java.util.Iterator;

/**
 * Adapts an iterator over S into one over T: hasNext() is the source's, and subclasses implement
 * next() by mapping sourceIter.next().
 */
public abstract class FilterIterator<T, S> implements Iterator<T> {
  /**
   * remove() is not overridden, so the Iterator default throws UnsupportedOperationException.
   */
  protected final Iterator<S> sourceIter;

  public FilterIterator(Iterator<S> sourceIter) {
    this.sourceIter = sourceIter;
  }

  @Override
  public boolean hasNext() {
    return sourceIter.hasNext();
  }
}
