package com.galvitor.ojai.store.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ojai.exceptions.OjaiException;

/**
 * Hands items from any number of producers to any number of consumers, each item to exactly one
 * consumer, in the order put. One putEos() ends every consumer; an exception given to
 * putException() is thrown to every consumer that reaches it. Producers never block, so one whose
 * consumers have gone away still runs to its end.
 * <p>
 * Consumers wait at most timeoutMs: for setup() to open the latch when an iterator is made, and
 * for each item. When a wait runs out the matching hook is called; a hook that returns instead of
 * throwing lets the wait start again.
 */
public abstract class BlockingHandoff<T> {
  private final long timeoutMs;
  /**
   * The queue is unbounded, so add() never blocks. If consumers stop reading, items pile up in
   * memory. LinkedBlockingQueue rejects null, so put(null) throws NullPointerException.
   */
  private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

  // End-of-stream marker; it is put back after it is taken, so every consumer finds it.
  private static final Object EOS = new Object();

  /**
   * The wrapper keeps an exception passed to putException() apart from an item of type T that is
   * itself an Exception.
   */
  private static final class Failure {
    final Exception exception;

    Failure(Exception exception) {
      this.exception = exception;
    }
  }

  public BlockingHandoff(long timeoutMs) {
    this.timeoutMs = timeoutMs;
  }

  /** Called when the latch given to setup() is not opened within the timeout. */
  protected abstract void iteratorTimeout();

  /** Called when no item arrives within the timeout. */
  protected abstract void itemTimeout(long timeoutMs);

  /** Called by iterator(), e.g. to start a producer; opens the latch once items can be awaited. */
  protected abstract void setup(CountDownLatch readyLatch);

  public void put(T item) {
    queue.add(item);
  }

  public void putEos() {
    queue.add(EOS);
  }

  public void putException(Exception exception) {
    queue.add(new Failure(exception));
  }

  /**
   * Returns a consumer's iterator. Each call runs setup() and waits for its latch.
   */
  public Iterator<T> iterator() {
    final CountDownLatch readyLatch = new CountDownLatch(1);
    setup(readyLatch);
    try {
      // Each timeout calls iteratorTimeout(). If that hook returns, the wait restarts for another
      // timeoutMs.
      while (!readyLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
        iteratorTimeout();
      }
    } catch (InterruptedException ie) {
      // The interrupt flag is restored before the interrupt is wrapped, so callers further up can
      // still see it.
      Thread.currentThread().interrupt();
      throw new OjaiException(ie);
    }
    return new HandoffIterator();
  }

  private class HandoffIterator implements Iterator<T> {
    private Object nextItem;

    @Override
    public boolean hasNext() {
      // nextItem stays on EOS or a Failure once taken. Repeated hasNext() calls then return false
      // or throw the same exception without taking again.
      if (nextItem == null) {
        nextItem = take();
      }
      if (nextItem == EOS) {
        return false;
      }
      if (nextItem instanceof Failure) {
        final Exception ex = ((Failure) nextItem).exception;
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new OjaiException(ex);
      }
      return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      // Only put(T) adds objects other than the markers, so the cast holds.
      final T item = (T) nextItem;
      nextItem = null;
      return item;
    }

    private Object take() {
      try {
        Object item;
        // poll() returns null only on timeout, because the queue never holds null.
        while ((item = queue.poll(timeoutMs, TimeUnit.MILLISECONDS)) == null) {
          itemTimeout(timeoutMs);
        }
        // The marker is re-added at the tail. An item put after it is therefore taken by the next
        // consumer before that consumer meets the marker.
        if (item == EOS || item instanceof Failure) {
          // Left for the other consumers; this one keeps it and stops here.
          queue.add(item);
        }
        return item;
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        throw new OjaiException(ie);
      }
    }
  }
}
