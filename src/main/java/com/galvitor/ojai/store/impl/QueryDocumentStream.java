package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.json.Json;

/**
 * Base of the streams of a query pipeline. Each stream adds its plan entries through
 * getQueryPlan(List); it reads directly from the table unless it says otherwise, and names no
 * index.
 */
public abstract class QueryDocumentStream extends AbstractDocumentStream
    implements OjaiQueryProperties {
  /**
   * The plan as a document {"queryPlan": [entries, source first]}.
   */
  @Override
  public Document getQueryPlan() {
    final List<Map<String, Object>> planList = new ArrayList<>();
    getQueryPlan(planList);
    // The entries are turned into JSON text and parsed back, so queryPlanToString must return a
    // JSON array.
    return Json.newDocument("{\"queryPlan\":" + OjaiDocumentStore.queryPlanToString(planList) + "}");
  }

  @Override
  public abstract void getQueryPlan(List<Map<String, Object>> planList);

  @Override
  public String getIndexUsed() {
    // Null means no index was read.
    return null;
  }

  @Override
  public QueryPath getQueryPath() {
    return QueryPath.DIRECT;
  }
}
