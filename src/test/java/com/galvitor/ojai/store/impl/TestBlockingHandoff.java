/*
 * Exercises BlockingHandoff with one or many producer threads putting integers and one or many
 * consumer threads draining its iterator. Each test starts producers behind a start latch and uses
 * LatchedEos to put the end-of-stream marker once every producer has finished. It then waits until
 * each consumer's iterator has run out. Producers sharing one AtomicInteger claim distinct values
 * 1 to maxValue, so the tests can check that exactly maxValue items were consumed in total.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.tests.BaseTest;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

public class TestBlockingHandoff extends BaseTest {
  /**
   * A SynchronousQueue holds no tasks, so each execute needs a free thread; the limit of 100 lets
   * all 21 blocked tasks of testManyMany run at once, and past it the executor rejects the task.
   * Threads above the core two end after 2 seconds idle.
   */
  private static final ExecutorService executorService =
      new ThreadPoolExecutor(2, 100, 2, TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>(), new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setName("TestBlockingHandoff-" + thread.getName());
        // Daemon threads let the JVM exit even while a task stays blocked.
        thread.setDaemon(true);
        return thread;
      }
    });

  /**
   * Puts end-of-stream only after the latch reaches zero, that is after every producer has run out
   * of values, so no put follows the marker.
   */
  private static class LatchedEos<T> implements Runnable {
    private final CountDownLatch latch;
    private final BlockingHandoff<T> handoff;

    public LatchedEos(final CountDownLatch latch, final BlockingHandoff<T> handoff) {
      this.latch = latch;
      this.handoff = handoff;
    }

    public void run() {
      try {
        this.latch.await();
      } catch (InterruptedException ie) {
        throw new RuntimeException(ie);
      }

      this.handoff.putEos();
    }
  }

  @AfterClass
  public static void afterClass() {
    executorService.shutdownNow();
  }

  /**
   * Handoff that reports either timeout by throwing and releases the ready latch as soon as setup
   * is called.
   */
  private static class TestHandoff<T> extends BlockingHandoff<T> {
    public TestHandoff(final long timeoutMs) {
      super(timeoutMs);
    }

    protected void itemTimeout(final long timeoutMs) {
      throw new RuntimeException("itemTimeout(" + timeoutMs + ")");
    }

    protected void setup(final CountDownLatch readyLatch) {
      readyLatch.countDown();
    }

    protected void iteratorTimeout() {
      throw new RuntimeException("iteratorTimeout()");
    }
  }

  /**
   * Turns an interrupt into a RuntimeException so run methods and tests can wait without a throws
   * clause.
   */
  private static void uncheckedAwait(final CountDownLatch latch) {
    try {
    latch.await();
    } catch (final InterruptedException ie) {
      throw new RuntimeException(ie);
    }
  }

  private static abstract class Producer<T> implements Runnable {
    private final BlockingHandoff<T> handoff;
    private final CountDownLatch startLatch;
    private final CountDownLatch completionLatch;

    public Producer(final BlockingHandoff<T> handoff,
        final CountDownLatch startLatch, final CountDownLatch completionLatch) {
      this.handoff = handoff;
      this.startLatch = startLatch;
      this.completionLatch = completionLatch;
    }

    protected abstract boolean putNext(final BlockingHandoff<T> handoff);

    /**
     * Waits for the start signal, puts until putNext returns false, then signals completion.
     */
    public void run() {
      uncheckedAwait(this.startLatch);
      while (putNext(handoff))
        ;
      this.completionLatch.countDown();
    }
  }

  /**
   * Counts each item its iterator yields into numConsumed, which several consumers may share for a
   * total.
   */
  private static class Consumer<T> implements Runnable {
    private final BlockingHandoff<T> handoff;
    final AtomicInteger numConsumed;
    private final CountDownLatch doneLatch;

    public Consumer(final BlockingHandoff<T> handoff,
        final CountDownLatch doneLatch) {
      this(new AtomicInteger(0), handoff, doneLatch);
    }

    public Consumer(final AtomicInteger numConsumed,
        final BlockingHandoff<T> handoff, final CountDownLatch doneLatch) {
      this.numConsumed = numConsumed;
      this.handoff = handoff;
      this.doneLatch = doneLatch;
    }

    protected boolean verifyValue(final T value) {
      return true;
    }

    public void run() {
      final Iterator<T> iter = this.handoff.iterator();

      try {
        while (iter.hasNext()) {
          final T value = iter.next();
          this.numConsumed.incrementAndGet();
          verifyValue(value);
        }
      } catch (final Exception e) {

      } finally {
        this.doneLatch.countDown();
      }
    }
  }

  private static class IntegerProducer extends Producer<Integer> {
    private final int maxValue;
    /**
     * May be shared by several producers; each incrementAndGet claims a distinct value.
     */
    final AtomicInteger value;

    public IntegerProducer(final BlockingHandoff<Integer> handoff,
        final CountDownLatch startLatch, final int maxValue,
        final CountDownLatch completionLatch) {
      this(handoff, startLatch, completionLatch, maxValue, new AtomicInteger(0));
    }

    public IntegerProducer(final BlockingHandoff<Integer> handoff,
        final CountDownLatch startLatch, final CountDownLatch completionLatch,
        final int maxValue, final AtomicInteger atomicInt) {
      super(handoff, startLatch, completionLatch);
      this.maxValue = maxValue;
      this.value = atomicInt;
    }

    protected boolean putNext(final BlockingHandoff<Integer> handoff) {
      // The claim that passes maxValue still increments, so each producer leaves the counter one
      // higher: one producer with maxValue 1000 ends it at 1001.
      final int theValue = value.incrementAndGet();

      if (theValue > this.maxValue) {
        return false;
      }

      handoff.put(theValue);
      return true;
    }
  }

  private static class IntegerConsumer extends Consumer<Integer> {
    int lastValue = 0;

    public IntegerConsumer(final BlockingHandoff<Integer> handoff,
        final CountDownLatch doneLatch) {
      super(handoff, doneLatch);
    }

    /**
     * Requires strictly increasing values, which holds only with a single producer and a handoff
     * that delivers in put order.
     */
    protected boolean verifyValue(final Integer value) {
      if (value <= this.lastValue) {
        Assert.fail(String.format(
            "values not increasing! (value = %d, lastValue = %d)", value,
            this.lastValue));
        return false;
      }
      this.lastValue = value;
      return true;
    }
  }

  @Test
  public void testProducerConsumer() {
	int numProducers = 1;
    // Long.MAX_VALUE keeps the timeout hooks from firing in practice.
    final TestHandoff<Integer> handoff = new TestHandoff<Integer>(Long.MAX_VALUE);
    final int maxValue = 1000;
    final CountDownLatch producerStartLatch = new CountDownLatch(numProducers);
    final CountDownLatch producerDoneLatch = new CountDownLatch(numProducers);
    final IntegerProducer producer = new IntegerProducer(handoff,
      producerStartLatch, maxValue, producerDoneLatch);
    final CountDownLatch consumerDoneLatch = new CountDownLatch(1);
    final IntegerConsumer consumer = new IntegerConsumer(handoff,
      consumerDoneLatch);

    executorService.execute(producer);
    executorService.execute(new LatchedEos<Integer>(producerDoneLatch, handoff));
    executorService.execute(consumer);

    // Producers start only after all tasks have been submitted.
    producerStartLatch.countDown();
    uncheckedAwait(consumerDoneLatch);

    // 1000 values put plus one failed claim per producer gives 1001.
    Assert.assertEquals(maxValue + numProducers, producer.value.get());
    Assert.assertEquals(maxValue, consumer.lastValue);
  }

  @Test
  public void testManyProducers() {
	final TestHandoff<Integer> handoff = new TestHandoff<Integer>(Long.MAX_VALUE);
    final int maxValue = 1000;

    final int numProducers = 10;
    // A single countDown releases all ten producers together.
    final CountDownLatch producerStartLatch = new CountDownLatch(1);
    final CountDownLatch producerDoneLatch =
        new CountDownLatch(numProducers);
    final AtomicInteger producerInt = new AtomicInteger(0);

    final CountDownLatch consumerDoneLatch = new CountDownLatch(1);
    final Consumer<Integer> consumer = new Consumer<Integer>(handoff,
      consumerDoneLatch);

    for (int i = 0; i < numProducers; i++) {
      executorService.execute(new IntegerProducer(handoff, producerStartLatch,
          producerDoneLatch, maxValue, producerInt));
    }

    executorService.execute(new LatchedEos<Integer>(producerDoneLatch, handoff));
    executorService.execute(consumer);

    producerStartLatch.countDown();
    uncheckedAwait(consumerDoneLatch);

    // Each of 1 to 1000 is claimed once across the producers, so exactly 1000 items must arrive.
    Assert.assertEquals(maxValue, consumer.numConsumed.get());
  }

  @Test
  public void testManyConsumers() {
    final TestHandoff<Integer> handoff = new TestHandoff<Integer>(Long.MAX_VALUE);
    final int maxValue = 1000;
    final CountDownLatch producerStartLatch = new CountDownLatch(1);
    final CountDownLatch producerDoneLatch = new CountDownLatch(1);
    final IntegerProducer producer = new IntegerProducer(handoff,
      producerStartLatch, maxValue, producerDoneLatch);

    final int numConsumers = 10;
    final CountDownLatch consumerDoneLatch = new CountDownLatch(numConsumers);
    final AtomicInteger numConsumed = new AtomicInteger(0);

    executorService.execute(producer);
    executorService.execute(new LatchedEos<Integer>(producerDoneLatch, handoff));

    for (int i = 0; i < numConsumers; i++) {
      executorService.execute(new Consumer<Integer>(numConsumed, handoff,
          consumerDoneLatch));
    }

    producerStartLatch.countDown();
    uncheckedAwait(consumerDoneLatch);

    // Each item must reach exactly one of the ten consumers, with none lost or duplicated.
    Assert.assertEquals(maxValue, numConsumed.get());
  }

  @Test
  public void testManyMany() {
    final TestHandoff<Integer> handoff = new TestHandoff<Integer>(Long.MAX_VALUE);
    final int maxValue = 1000;

    final int numProducers = 10;
    final CountDownLatch producerStartLatch = new CountDownLatch(1);
    final CountDownLatch producerDoneLatch =
        new CountDownLatch(numProducers);
    final AtomicInteger producerInt = new AtomicInteger(0);

    final int numConsumers = 10;
    final CountDownLatch consumerDoneLatch = new CountDownLatch(numConsumers);
    final AtomicInteger numConsumed = new AtomicInteger(0);

    for (int i = 0; i < numProducers; i++) {
      executorService.execute(new IntegerProducer(handoff, producerStartLatch,
          producerDoneLatch, maxValue, producerInt));
    }

    executorService.execute(new LatchedEos<Integer>(producerDoneLatch, handoff));

    for (int i = 0; i < numConsumers; i++) {
      executorService.execute(new Consumer<Integer>(numConsumed, handoff,
          consumerDoneLatch));
    }

    producerStartLatch.countDown();
    uncheckedAwait(consumerDoneLatch);

    // Ten producers and ten consumers together must still move exactly 1000 items.
    Assert.assertEquals(maxValue, numConsumed.get());
  }
}
