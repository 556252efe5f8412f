package com.galvitor.ojai.store.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.json.Json;
import org.ojai.exceptions.OjaiException;

/**
 * Base of the streams of a query pipeline. Each stream adds its plan entries through
 * getQueryPlan(List); it reads directly from the table unless it says otherwise, and names no
 * index.
 */
public abstract class QueryDocumentStream extends AbstractDocumentStream
    implements OjaiQueryProperties {
  // Serialises plan entries as the plan log does: by fields, so plain objects need no getters.
  private static final ObjectMapper planMapper = new ObjectMapper()
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  /**
   * The plan as a document {"queryPlan": [entries, source first]}.
   */
  @Override
  public Document getQueryPlan() {
    final List<Map<String, Object>> planList = new ArrayList<>();
    getQueryPlan(planList);
    try {
      return Json.newDocument(planMapper.writeValueAsString(
          Collections.singletonMap("queryPlan", planList)));
    } catch (JsonProcessingException ex) {
      throw new OjaiException(ex);
    }
  }

  @Override
  public abstract void getQueryPlan(List<Map<String, Object>> planList);

  @Override
  public String getIndexUsed() {
    return null;
  }

  @Override
  public QueryPath getQueryPath() {
    return QueryPath.DIRECT;
  }
}
