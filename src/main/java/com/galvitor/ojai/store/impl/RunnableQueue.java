/*
 * Runs submitted tasks one at a time, in submission order, on an executor. execute appends to a
 * queue and starts a QueueRunner when none is running. That runner drains the queue until it is
 * empty or the queue is terminated. The running flag, guarded by the object's lock, keeps at most
 * one runner alive. terminate interrupts the task in progress and makes later execute calls drop
 * their tasks.
 */
package com.galvitor.ojai.store.impl;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnableQueue {
  private static final Logger logger = LoggerFactory.getLogger(RunnableQueue.class);

  private final LinkedList<Runnable> queue = new LinkedList<>();
  private boolean running;
  private Thread currentThread;
  private boolean terminated;
  private final ExecutorService executorService;

  private final int id;

  public RunnableQueue(final ExecutorService executorService, final int id) {
    this.executorService = executorService;
    this.id = id;
  }

  protected abstract void handleException(Exception ex);

  private class QueueRunner implements Runnable {
    @Override
    public void run() {
      logger.debug("QueueRunner[{}] starting", id);
      while (true) {
        final Runnable runnable;

        synchronized (RunnableQueue.this) {
          // Clearing running under the lock means a task added right after this check starts a new
          // runner. Thread.interrupted clears any interrupt left by terminate, so it does not
          // carry over into the executor's next task.
          if (terminated || queue.size() == 0) {
            running = false;
            currentThread = null;
            Thread.interrupted();
            break;
          }

          runnable = queue.remove();
          currentThread = Thread.currentThread();
        }

        logger.debug("QueueRunner[{}] running {}", id, runnable.getClass());

        try {
          runnable.run();
        } catch (Exception ex) {
          logger.debug("QueueRunner[{}] caught exception {}", id, ex);
          handleException(ex);
        }

        logger.debug("QueueRunner[{}] finished {}", id, runnable.getClass());
      }
      logger.debug("QueueRunner[{}] ended", id);
    }
  }

  public synchronized void execute(final Runnable runnable) {
    if (!terminated) {
      queue.add(runnable);
      if (!running) {
        running = true;
        logger.debug("RunnableQueue[{}] executing new QueueRunner()", id);
        executorService.execute(new QueueRunner());
      }
    }
  }

  public synchronized void terminate() {
    if (!terminated) {
      if (running && currentThread != null) {
        currentThread.interrupt();
      }
      terminated = true;
    }
  }
}
