/*
 * An iterator that is finished from the start: hasNext() always returns false, and next() always
 * throws NoSuchElementException.
 */
package com.galvitor.ojai.store.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class EmptyIterator<T> implements Iterator<T> {
  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public T next() {
    throw new NoSuchElementException();
  }
}
