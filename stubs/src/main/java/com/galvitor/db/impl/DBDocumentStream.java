// Stand-in for the database client's result stream of a direct read of a table or index.
package com.galvitor.db.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.base.QueryResultBase;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;

public class DBDocumentStream extends QueryResultBase implements OjaiQueryProperties {

  private final Iterator<Document> docs;
  private final String indexUsed;
  private final QueryCondition condition;
  private final FieldPath[] fieldPaths;

  DBDocumentStream(Iterator<Document> docs, String indexUsed, QueryCondition condition,
      FieldPath[] fieldPaths) {
    this.docs = docs;
    this.indexUsed = indexUsed;
    this.condition = condition;
    this.fieldPaths = fieldPaths;
  }

  @Override
  protected Iterator<Document> iteratorDerived() {
    return docs;
  }

  @Override
  public QueryPath getQueryPath() {
    return QueryPath.DIRECT;
  }

  /** The table's path, or the index's name. */
  @Override
  public String getIndexUsed() {
    return indexUsed;
  }

  /** The plan as a document {"queryPlan": [entry]}. */
  @Override
  public Document getQueryPlan() {
    List<Map<String, Object>> planList = new ArrayList<>();
    getQueryPlan(planList);
    return Json.newDocument(Collections.<String, Object>singletonMap("queryPlan", planList));
  }

  /** One entry: the table or index read, with the condition and projection if there are. */
  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("indexUsed", indexUsed);
    if (condition != null) {
      parameters.put("condition", condition.toString());
    }
    if (fieldPaths != null) {
      List<String> projection = new ArrayList<>();
      for (FieldPath fieldPath : fieldPaths) {
        projection.add(fieldPath.asPathString());
      }
      parameters.put("projection", projection);
    }
    Map<String, Object> plan = new HashMap<>();
    plan.put("streamName", getClass().getSimpleName());
    plan.put("parameters", parameters);
    planList.add(plan);
  }
}
