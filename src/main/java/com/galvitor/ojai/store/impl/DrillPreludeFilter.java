package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentStream;

/**
 * Runs a session statement ("alter session set ...") on the query's session before any row is
 * read. The upstream iterator is made first and the query goes out only on its first hasNext(),
 * so nested preludes run innermost first: in the order the options were given.
 */
public class DrillPreludeFilter extends AbstractDocumentFilter {
  private final SharedDrillSession sharedDrillSession;
  private final String sql;

  /**
   * Takes a reference on the shared session; close() gives it back.
   */
  public DrillPreludeFilter(DocumentStream upstreamStream, OjaiConnection ojaiConnection,
                            SharedDrillSession sharedDrillSession, String sql) {
    super(upstreamStream);
    this.sharedDrillSession = sharedDrillSession;
    this.sql = sql;
    sharedDrillSession.addRef();
  }

  @Override
  public Iterator<Document> iterator() {
    checkState();
    // The upstream iterator is made first, so inner preludes run their statements before this one.
    // The query goes out only on the first hasNext().
    final Iterator<Document> iter = super.iterator();
    // If this statement fails, iterator() throws. The upstream iterator already made is released
    // only on close().
    DrillDocumentStream.runStatement(sharedDrillSession.getSession(), sql);
    return iter;
  }

  @Override
  protected void closeDerived() {
    try {
      super.closeDerived();
    } finally {
      // The session reference is given back even if closing the upstream throws.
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
