/*
 * Serves an already-read result, one document or a list of them, through iterator(), removing _id
 * from each document as it is handed out when excludeId is set. It reports the query path and
 * index it was given, falling back to the superclass path when none was, and adds a single plan
 * entry naming itself and, when field paths were given, its projection.
 */
package com.galvitor.ojai.store.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;

/**
 * A result already held in memory: one document (none if it is null) or a list of them, with the
 * path, index and projection of the read that produced it.
 */
public class MaterializedDocumentStream extends QueryDocumentStream {
  private final List<Document> docs;
  private final boolean excludeId;
  private final QueryPath queryPath;
  private final String indexUsed;
  private final FieldPath[] fieldPaths;

  public MaterializedDocumentStream(Document doc, QueryPath queryPath, String indexUsed) {
    this(doc, queryPath, indexUsed, null);
  }

  public MaterializedDocumentStream(Document doc, QueryPath queryPath, String indexUsed,
                                    FieldPath[] fieldPaths) {
    // A null document yields an empty list; both single-document constructors keep _id.
    this(doc == null ? Collections.<Document>emptyList() : Collections.singletonList(doc),
        false, queryPath, indexUsed, fieldPaths);
  }

  /**
   * With excludeId, the documents are handed out without their _id.
   */
  public MaterializedDocumentStream(List<Document> docs, boolean excludeId, QueryPath queryPath,
                                    String indexUsed, FieldPath[] fieldPaths) {
    this.docs = docs;
    this.excludeId = excludeId;
    this.queryPath = queryPath;
    this.indexUsed = indexUsed;
    this.fieldPaths = fieldPaths;
  }

  @Override
  public Iterator<Document> iterator() {
    checkState();
    if (!excludeId) {
      return docs.iterator();
    }
    // Without excludeId the list's own iterator is returned; otherwise each document is changed
    // only when next() reaches it.
    return new FilterIterator<Document, Document>(docs.iterator()) {
      @Override
      public Document next() {
        return sourceIter.next().delete(DocumentConstants.ID_FIELD);
      }
    };
  }

  @Override
  public String getIndexUsed() {
    return indexUsed;
  }

  @Override
  public QueryPath getQueryPath() {
    // A null path given at construction defers to the superclass's answer.
    return queryPath == null ? super.getQueryPath() : queryPath;
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    final Map<String, Object> myMap = new HashMap<>();
    myMap.put("streamName", getClass().getSimpleName());
    final Map<String, Object> valueMap = new HashMap<>();
    // The projection entry is only added when field paths were given, but "parameters" is always
    // present, possibly as an empty map.
    if (fieldPaths != null) {
      final List<String> projection = new ArrayList<>(fieldPaths.length);
      for (FieldPath fieldPath : fieldPaths) {
        projection.add(fieldPath.toString());
      }
      valueMap.put("projection", projection);
    }
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }
}
