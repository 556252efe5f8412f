package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.galvitor.ojai.store.impl.results.OjaiResultProcessor;
import com.galvitor.ojai.store.impl.results.QueryResultProcessor;
import com.galvitor.ojai.store.impl.results.SqlResultProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.drill.common.exceptions.UserException;
import org.apache.drill.exec.exception.SchemaChangeException;
import org.apache.drill.exec.proto.UserBitShared.QueryId;
import org.apache.drill.exec.proto.UserBitShared.QueryResult.QueryState;
import org.apache.drill.exec.record.RecordBatchLoader;
import org.apache.drill.exec.rpc.ConnectionThrottle;
import org.apache.drill.exec.rpc.user.QueryDataBatch;
import org.apache.drill.exec.rpc.user.UserResultsListener;
import org.apache.drill.exec.rpc.user.clusterclient.DrillSession;
import org.ojai.Document;
import org.ojai.exceptions.OjaiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rows of a SQL statement run by the query service. The statement goes out on the first
 * hasNext() (or streamTo()), so that the session statements of the prelude filters wrapped around
 * this stream run before it. Each record batch is loaded and turned into documents: through the
 * "$$document" column when the context carries the OJAI query the SQL was built from, else column
 * by column. A failure of the statement is thrown to the reader.
 */
public class DrillDocumentStream extends QueryDocumentStream {
  private static final Logger logger = LoggerFactory.getLogger(DrillDocumentStream.class);

  // Queue ends: the statement completed, or the stream was closed.
  private static final Object END = new Object();
  private static final Object CLOSED = new Object();

  private final QueryContext queryContext;
  private final SharedDrillSession sharedDrillSession;
  private ResultIterator resultIterator;

  /**
   * Runs on a session of its own, on the context's cluster.
   */
  public DrillDocumentStream(OjaiConnection ojaiConnection, QueryContext queryContext) {
    this(ojaiConnection, queryContext,
        new SharedDrillSession(ojaiConnection, queryContext.getClusterName()));
  }

  /**
   * Takes a reference on the shared session; close() gives it back.
   */
  public DrillDocumentStream(OjaiConnection ojaiConnection, QueryContext queryContext,
                             SharedDrillSession sharedDrillSession) {
    this.queryContext = queryContext;
    this.sharedDrillSession = sharedDrillSession;
    sharedDrillSession.addRef();
  }

  /**
   * The rows can be read once.
   */
  @Override
  public synchronized Iterator<Document> iterator() {
    checkState();
    // A second call throws IllegalStateException, even after the first iteration has finished.
    Preconditions.checkState(resultIterator == null, "The stream has already been iterated");
    resultIterator = new ResultIterator();
    return resultIterator;
  }

  /**
   * The statement still runs to its end on the session; its remaining batches are released as
   * they arrive.
   */
  @Override
  protected void cancelQuery() {
    // resultIterator is read under this stream's lock, but discard() runs outside it. A reader
    // blocked in hasNext() holds only the iterator's own lock.
    final ResultIterator iter;
    synchronized (this) {
      iter = resultIterator;
    }
    if (iter != null) {
      iter.discard();
    }
  }

  @Override
  protected void closeDerived() {
    // close() has already run cancelQuery(), so the session reference is given back only after the
    // results have been discarded.
    sharedDrillSession.close();
    super.closeDerived();
  }

  @Override
  public QueryPath getQueryPath() {
    return QueryPath.DRILL;
  }

  /**
   * The index the query was told to use, if any.
   */
  @Override
  public String getIndexUsed() {
    final OjaiQuery query = queryContext.getQuery();
    return query != null ? query.getIndexHint() : null;
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    final Map<String, Object> myMap = new HashMap<>();
    myMap.put("streamName", getClass().getSimpleName());
    final Map<String, Object> valueMap = new HashMap<>();
    valueMap.put("sql", queryContext.getSql());
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }

  /**
   * Runs a statement whose rows nobody reads, such as "alter session", and waits until it has
   * ended. A failure is thrown.
   */
  static void runStatement(DrillSession session, String sql) {
    // The one-element arrays let the listener record the outcome. await() makes those writes
    // visible to this thread.
    final CountDownLatch done = new CountDownLatch(1);
    final UserException[] failure = new UserException[1];
    final QueryState[] endState = new QueryState[1];
    session.executeStatement(sql, new UserResultsListener() {
      @Override
      public void queryIdArrived(QueryId queryId) {
      }

      @Override
      public void submissionFailed(UserException ex) {
        failure[0] = ex;
        done.countDown();
      }

      @Override
      public void dataArrived(QueryDataBatch result, ConnectionThrottle throttle) {
        // Batches are released as they arrive, because no one reads them.
        result.release();
      }

      @Override
      public void queryCompleted(QueryState state) {
        endState[0] = state;
        done.countDown();
      }
    });
    try {
      // This waits with no timeout until the statement fails to submit or ends.
      done.await();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new OjaiException("Interrupted while running \"" + sql + "\"", ex);
    }
    if (failure[0] != null) {
      throw new OjaiException("\"" + sql + "\" failed: " + failure[0].getMessage(), failure[0]);
    }
    // Any end state other than COMPLETED, such as failed or canceled, becomes an exception.
    if (endState[0] != QueryState.COMPLETED) {
      throw new OjaiException("\"" + sql + "\" ended in state " + endState[0]);
    }
  }

  /**
   * Reads the batches the session's listener queues, one at a time. The listener side runs on the
   * session's threads; the reading side holds this object's lock.
   */
  private final class ResultIterator implements Iterator<Document>, UserResultsListener {
    // QueryDataBatch, UserException, OjaiException (a bad end state), END or CLOSED.
    private final BlockingQueue<Object> arrivals = new LinkedBlockingQueue<>();
    // Guarded by arrivals; once set, arriving batches are released at once.
    private boolean discarded;

    private boolean submitted;
    private boolean ended;
    private RecordBatchLoader loader;
    private QueryResultProcessor processor;
    private int rowCount;
    private int nextRow;
    private Document nextDoc;

    @Override
    public synchronized boolean hasNext() {
      if (nextDoc != null) {
        return true;
      }
      if (ended) {
        return false;
      }
      // The statement is sent here, not in iterator(), so preludes run their statements in their
      // own iterator() calls before it goes out.
      if (!submitted) {
        submitted = true;
        final DrillSession session = sharedDrillSession.getSession();
        // The loaded vectors take their memory from the session's allocator.
        loader = new RecordBatchLoader(session.getAllocator());
        logger.debug("Submitting {}", queryContext.getSql());
        // From here the listener callbacks arrive on the session's threads and feed arrivals.
        session.executeStatement(queryContext.getSql(), this);
      }
      while (true) {
        // The rest of the current batch is served before another arrival is taken. nextRow indexes
        // into that batch.
        if (processor != null && nextRow < rowCount) {
          nextDoc = processor.extractNext(nextRow++);
          return true;
        }
        processor = null;
        // Clearing the loader frees the vectors of the batch just finished before the next one is
        // loaded.
        loader.clear();

        final Object item = takeArrival();
        if (item instanceof QueryDataBatch) {
          if (load((QueryDataBatch) item)) {
            return true;
          }
          // A batch without rows is skipped, and the loop waits for the next arrival.
          continue;
        }
        // ended is set before any throw. A later hasNext() then returns false instead of waiting
        // on a queue that will get nothing more.
        ended = true;
        if (item instanceof UserException) {
          final UserException ex = (UserException) item;
          throw new OjaiException("Query failed: " + ex.getMessage(), ex);
        } else if (item instanceof OjaiException) {
          throw (OjaiException) item;
        }
        return false; // END or CLOSED
      }
    }

    @Override
    public synchronized Document next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      final Document doc = nextDoc;
      nextDoc = null;
      return doc;
    }

    private Object takeArrival() {
      try {
        return arrivals.take();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        throw new OjaiException("Interrupted while waiting for query results", ex);
      }
    }

    /**
     * Loads the batch and extracts its first row; false for a batch without rows. The batch's
     * buffer is released either way (the loaded vectors keep their own references).
     */
    private boolean load(QueryDataBatch batch) {
      try {
        // A batch with zero rows is still released by the finally block.
        final int rows = batch.getHeader().getRowCount();
        if (rows == 0) {
          return false;
        }
        loader.load(batch.getHeader().getDef(), batch.getData());
        // A processor reads the vectors of one batch.
        processor = queryContext.getQuery() != null
            ? new OjaiResultProcessor(queryContext)
            : new SqlResultProcessor(queryContext.excludeId());
        rowCount = rows;
        // extractFirst() returns row 0, so the next row to extract is row 1.
        nextDoc = processor.extractFirst(loader);
        nextRow = 1;
        return true;
      } catch (SchemaChangeException ex) {
        throw new OjaiException(ex);
      } finally {
        batch.release();
      }
    }

    /**
     * Drops what has arrived and what is still to come, and wakes a reader waiting for it.
     */
    void discard() {
      synchronized (arrivals) {
        // Setting the flag under the same lock as arrived() means each batch is either drained
        // here or released there. None is left unreleased in the queue.
        discarded = true;
        for (Object item; (item = arrivals.poll()) != null; ) {
          if (item instanceof QueryDataBatch) {
            ((QueryDataBatch) item).release();
          }
        }
        // CLOSED wakes a reader blocked in takeArrival(). It must be queued before this iterator's
        // lock is taken, because that reader holds the lock while it waits.
        arrivals.add(CLOSED);
      }
      // This waits for any hasNext() in progress to return, then drops the batch it may have left
      // loaded.
      synchronized (this) {
        ended = true;
        nextDoc = null;
        processor = null;
        if (loader != null) {
          loader.clear();
        }
      }
    }

    private void arrived(Object item) {
      synchronized (arrivals) {
        if (!discarded) {
          arrivals.add(item);
          return;
        }
      }
      // A batch arriving after discard() is released at once, outside the lock.
      if (item instanceof QueryDataBatch) {
        ((QueryDataBatch) item).release();
      }
    }

    @Override
    public void queryIdArrived(QueryId queryId) {
      logger.debug("Query id {}:{}", queryId.getPart1(), queryId.getPart2());
    }

    @Override
    public void submissionFailed(UserException ex) {
      arrived(ex);
    }

    @Override
    public void dataArrived(QueryDataBatch result, ConnectionThrottle throttle) {
      arrived(result);
    }

    @Override
    public void queryCompleted(QueryState state) {
      // A state other than COMPLETED reaches the reader as an OjaiException thrown from hasNext().
      arrived(state == QueryState.COMPLETED
          ? END
          : new OjaiException("Query ended in state " + state));
    }
  }
}
