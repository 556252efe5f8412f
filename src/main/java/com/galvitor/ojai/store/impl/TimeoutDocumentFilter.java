/*
 * Bounds the reading of an upstream stream by a timeout. A fetcher task on the executor pulls
 * documents from upstream and hands each one to a BlockingHandoff, and the consumer's iterator
 * takes them from that handoff. End of stream and upstream errors travel through the same handoff
 * as ordinary items. When the handoff reports a timeout, throwQueryTimeout is called. A timed-out
 * wait for an item also interrupts the fetcher thread if one is recorded.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutDocumentFilter extends AbstractDocumentFilter {
  private static final Logger logger =
      LoggerFactory.getLogger(TimeoutDocumentFilter.class);

  private final long timeoutMs;
  /**
   * Set once the upstream iterator is ready, and cleared under the handoff's lock after the
   * fetcher fails; volatile so the consumer thread sees it.
   */
  private volatile Thread fetcherThread;
  private final TimeoutHandoff timeoutHandoff;
  private final ExecutorService executorService;

  /* Uses BlockingHandoff mechanism with timeout features */
  private class TimeoutHandoff extends BlockingHandoff<Document> {
    public TimeoutHandoff() {
      super(timeoutMs);
    }

    @Override
    protected void iteratorTimeout() {
      throwQueryTimeout();
    }

    @Override
    protected void itemTimeout(final long timeoutMs) {
      // Holding the handoff's lock keeps the fetcher from clearing fetcherThread between the null
      // check and the interrupt.
      synchronized (this) {
        // the fetcher thread is cleared once it has ended with an exception
        if (fetcherThread != null) {
          // interrupt the fetcher
          fetcherThread.interrupt();
        }
      }
      throwQueryTimeout();
    }

    @Override
    protected void setup(final CountDownLatch readyLatch) {
      // The fetcher counts this latch down on both its success and failure paths, so anything
      // waiting on it is released either way.
      executorService.execute(new UpstreamFetcher(readyLatch));
    }
  }

  public TimeoutDocumentFilter(final DocumentStream upstreamStream,
                               final ExecutorService executorService,
                               final long timeoutMs) {
    super(upstreamStream);

    this.timeoutMs = timeoutMs;
    this.executorService = executorService;
    timeoutHandoff = new TimeoutHandoff();
  }

  /* upstream fetcher runnable to be submitted to execution service */
  private class UpstreamFetcher implements Runnable {
    private final CountDownLatch readyLatch;

    public UpstreamFetcher(final CountDownLatch readyLatch) {
      this.readyLatch = readyLatch;
    }

    @Override
    public void run() {
      // Called before the latch is released, so the upstream iterator is set up before the
      // consumer starts waiting for items. If that fails, the error is handed over instead.
      try {
        TimeoutDocumentFilter.super.iterator();
      } catch (Exception ex) {
        timeoutHandoff.putException(ex);
        readyLatch.countDown();
        return;
      }
      // Recorded only after upstream opened, so a timeout before that point does not interrupt the
      // fetcher.
      fetcherThread = Thread.currentThread();

      logger.debug("UpstreamFetcher.run() ready");
      readyLatch.countDown();

      while (true) {
        // Checked before each document, so a cancel takes effect between documents rather than
        // during an upstream call.
        if (isCanceled()) {
          return;
        }

        try {
          if (docIter.hasNext()) {
            final Document nextDoc = docIter.next();

            logger.debug("UpstreamFetcher.run() put()");
            timeoutHandoff.put(nextDoc);
          } else {
            logger.debug("UpstreamFetcher.run() putEos()");
            timeoutHandoff.putEos();
            return;
          }
        } catch (Exception ex) {
          logger.debug("UpstreamFetcher.run() putException()");
          // The error reaches the consumer in place of the next item, and the fetcher stops.
          timeoutHandoff.putException(ex);

          // no cancellation after an exception
          synchronized (timeoutHandoff) {
            fetcherThread = null;
          }
          return;
        }
      } // while(true)
    }
  }

  @Override
  public Iterator<Document> iterator() {
    // The handoff's iterator is returned, not the upstream one; upstream is opened by the fetcher
    // on the executor.
    checkState();

    return timeoutHandoff.iterator();
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    if (upstreamStream == null) {
      return;
    }

    ((OjaiQueryProperties)upstreamStream).getQueryPlan(planList);

    Map<String, Object> myMap = new HashMap<>();

    myMap.put("streamName", this.getClass().getSimpleName());

    Map<String, Object> valueMap = new HashMap<>();
    // Only the timeout is reported as this stage's parameter, after the upstream plan entries.
    valueMap.put("timeoutMs", timeoutMs);
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }
}
