// Stand-in for the database client's batched point lookup: rows by encoded _id, filtered and
// projected.
package com.galvitor.db.impl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;
import org.ojai.util.Fields;

public class MultiGet {

  private final BaseJsonTable table;
  private final QueryCondition condition;
  private final boolean excludeId;
  private final FieldPath[] fieldPaths;

  /** condition and projection may be null (no filter, every field). */
  public MultiGet(BaseJsonTable table, QueryCondition condition, boolean excludeId,
      String[] projection) {
    this.table = table;
    this.condition = condition;
    this.excludeId = excludeId;
    this.fieldPaths = projection == null ? null : Fields.toFieldPathArray(projection);
  }

  public List<Document> doGet(ByteBuffer[] rowKeys) {
    return doGet(rowKeys, rowKeys.length);
  }

  /**
   * The documents of the first count row keys, in the order of the keys; keys without a row, or
   * whose row does not match the condition, give nothing.
   */
  public List<Document> doGet(ByteBuffer[] rowKeys, int count) {
    List<Document> docs = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      Document doc = table.findByKey(rowKeys[i], condition, fieldPaths, excludeId);
      if (doc != null) {
        docs.add(doc);
      }
    }
    return docs;
  }
}
