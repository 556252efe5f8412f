// Stand-in for the query-service cluster client (not part of Apache Drill 1.15): a user session on
// a Drill cluster. It connects nowhere and is not a SQL engine: it does not filter, sort, limit,
// aggregate or join. It answers exactly two kinds of statement, in this JVM:
//  - "alter session ..." with an empty result (no batch, then COMPLETED);
//  - "select ... from <plugin>.`<table path>` ..." with every row of that table, read from the
//    database stand-in, as real record batches built with Drill's own vector classes (see
//    RecordBatches): one "$$document" map column when the statement names "$$document", else one
//    column per top-level field.
// Anything else fails the query. Statements of one session run one after another on the session's
// own thread, and their results reach the listener the way a Drill client delivers them.
package org.apache.drill.exec.rpc.user.clusterclient;

import com.galvitor.db.JsonTable;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.MapRDBImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.drill.common.exceptions.UserException;
import org.apache.drill.exec.memory.BufferAllocator;
import org.apache.drill.exec.memory.RootAllocator;
import org.apache.drill.exec.proto.UserBitShared.QueryId;
import org.apache.drill.exec.proto.UserBitShared.QueryResult.QueryState;
import org.apache.drill.exec.rpc.ConnectionThrottle;
import org.apache.drill.exec.rpc.user.UserResultsListener;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrillSession {
  private static final Logger logger = LoggerFactory.getLogger(DrillSession.class);

  /** Rows per record batch, as a Drill scan sends them. */
  private static final int ROWS_PER_BATCH = 4096;

  private static final Pattern ALTER_SESSION =
      Pattern.compile("^\\s*alter\\s+session\\s", Pattern.CASE_INSENSITIVE);
  private static final Pattern SELECT =
      Pattern.compile("^\\s*select\\s", Pattern.CASE_INSENSITIVE);
  // The first table named after "from": <plugin>.`<path>`, with `` standing for one backtick.
  private static final Pattern FROM_TABLE =
      Pattern.compile("\\sfrom\\s+\\w+\\.`((?:[^`]|``)+)`", Pattern.CASE_INSENSITIVE);
  private static final String DOCUMENT_COLUMN = "`$$document`";

  // The rows are already in memory, so there is no connection to pause.
  private static final ConnectionThrottle NO_THROTTLE = new ConnectionThrottle() {
    @Override
    public void setAutoRead(boolean enableAutoRead) {
    }
  };

  private final BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE);
  private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    final Thread thread = new Thread(runnable, "drill-session-stand-in");
    thread.setDaemon(true);
    return thread;
  });
  private boolean closed;

  public DrillSession() {
  }

  /**
   * Runs the statement on the session's thread and returns at once. The listener gets
   * queryIdArrived, then each batch through dataArrived (it owns the batch and must release it),
   * then queryCompleted(COMPLETED); or submissionFailed when the statement fails.
   */
  public synchronized void executeStatement(final String sql, final UserResultsListener listener) {
    if (closed) {
      throw new IllegalStateException("The Drill session is closed");
    }
    executor.execute(() -> runStatement(sql, listener));
  }

  /**
   * The allocator that the batches of this session are allocated from.
   */
  public BufferAllocator getAllocator() {
    return allocator;
  }

  /**
   * Waits for the statements already submitted, then closes the allocator, which fails if a batch
   * was not released.
   */
  public void close() {
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
    }
    executor.shutdown();
    try {
      while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
        logger.debug("Waiting for the statements of the session to end");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    allocator.close();
  }

  private void runStatement(String sql, UserResultsListener listener) {
    final UUID uuid = UUID.randomUUID();
    final QueryId queryId = QueryId.newBuilder()
        .setPart1(uuid.getMostSignificantBits())
        .setPart2(uuid.getLeastSignificantBits())
        .build();
    listener.queryIdArrived(queryId);
    try {
      if (ALTER_SESSION.matcher(sql).find()) {
        logger.debug("Stand-in session statement: {}", sql);
      } else if (SELECT.matcher(sql).find()) {
        selectTable(sql, queryId, listener);
      } else {
        throw UserException.unsupportedError()
            .message("The query-service stand-in answers only \"alter session\" and selects on a "
                + "table: %s", sql)
            .build(logger);
      }
    } catch (UserException e) {
      listener.submissionFailed(e);
      return;
    } catch (RuntimeException e) {
      listener.submissionFailed(UserException.systemError(e).addContext("Query", sql).build(logger));
      return;
    }
    listener.queryCompleted(QueryState.COMPLETED);
  }

  private void selectTable(String sql, QueryId queryId, UserResultsListener listener) {
    final Matcher matcher = FROM_TABLE.matcher(sql);
    if (!matcher.find()) {
      throw UserException.parseError()
          .message("No table of the form <plugin>.`<path>` after \"from\": %s", sql)
          .build(logger);
    }
    final String tablePath = matcher.group(1).replace("``", "`");
    final boolean documentColumn = sql.contains(DOCUMENT_COLUMN);

    try (JsonTable table = openTable(tablePath);
         DocumentStream rows = table.find()) {
      final List<Document> batchRows = new ArrayList<>(ROWS_PER_BATCH);
      for (Document row : rows) {
        batchRows.add(row);
        if (batchRows.size() == ROWS_PER_BATCH) {
          listener.dataArrived(RecordBatches.toBatch(allocator, queryId, batchRows, documentColumn),
              NO_THROTTLE);
          batchRows.clear();
        }
      }
      if (batchRows.size() > 0) {
        listener.dataArrived(RecordBatches.toBatch(allocator, queryId, batchRows, documentColumn),
            NO_THROTTLE);
      }
    }
  }

  private JsonTable openTable(String tablePath) {
    try {
      return MapRDBImpl.getTable(tablePath);
    } catch (TableNotFoundException e) {
      throw UserException.validationError(e)
          .message("Table '%s' not found", tablePath)
          .build(logger);
    }
  }
}
