package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentStream;

/**
 * Runs a session statement ("alter session reset ...") on the query's session once the rows are
 * done: when the upstream has no more rows, or on close if reading started and stopped early.
 */
public class DrillPostludeFilter extends AbstractDocumentFilter {
  private final SharedDrillSession sharedDrillSession;
  private final String sql;
  /**
   * The flag is guarded by this object's lock. The statement runs at most once, even when
   * exhaustion and close() both reach it.
   */
  private boolean statementRun;

  /**
   * Takes a reference on the shared session; close() gives it back.
   */
  public DrillPostludeFilter(DocumentStream upstreamStream, OjaiConnection ojaiConnection,
                             SharedDrillSession sharedDrillSession, String sql) {
    super(upstreamStream);
    this.sharedDrillSession = sharedDrillSession;
    this.sql = sql;
    sharedDrillSession.addRef();
  }

  @Override
  public Iterator<Document> iterator() {
    checkState();
    super.iterator();
    return new Iterator<Document>() {
      @Override
      public boolean hasNext() {
        // Each hasNext() call after the upstream ends calls runStatementOnce() again, which then
        // does nothing.
        if (docIter.hasNext()) {
          return true;
        }
        runStatementOnce();
        return false;
      }

      @Override
      public Document next() {
        return docIter.next();
      }
    };
  }

  private synchronized void runStatementOnce() {
    if (!statementRun) {
      // The flag is set before the statement runs, so a failed statement is not retried on close.
      statementRun = true;
      DrillDocumentStream.runStatement(sharedDrillSession.getSession(), sql);
    }
  }

  /**
   * The upstream is closed first, so the reset follows the query.
   */
  @Override
  protected void closeDerived() {
    try {
      // Closing the upstream first stops the query before the reset runs.
      super.closeDerived();
      // A stream that was never iterated runs no statement.
      if (isUsed) {
        runStatementOnce();
      }
    } finally {
      // The session reference is given back even if the statement fails.
      sharedDrillSession.close();
    }
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    if (upstreamStream == null) {
      return;
    }
    ((OjaiQueryProperties) upstreamStream).getQueryPlan(planList);
    final Map<String, Object> myMap = new HashMap<>();
    myMap.put("streamName", getClass().getSimpleName());
    final Map<String, Object> valueMap = new HashMap<>();
    valueMap.put("sql", sql);
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }
}
