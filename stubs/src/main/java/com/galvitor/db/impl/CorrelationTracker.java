// Stand-in for the database client's correlation tracker: it lists the leaf conditions of a
// condition by field path, for planning scans of array indexes. A tracker is made by
// ConditionImpl.getCorrelationTracker() and hands out the cloned conditions of each field once.
package com.galvitor.db.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.FieldSegment;

public class CorrelationTracker {
  /** Full field path (elementAnd prefixes in front) to the number of leaves on it. */
  private final Map<String, Integer> trackedCounts = new LinkedHashMap<>();
  /** Full field path to the clones of its leaves that sit directly in an "and" block. */
  private final Map<String, List<ClonedCondition>> clones = new LinkedHashMap<>();

  CorrelationTracker() {
  }

  void add(String fieldPath, ConditionNode leaf, boolean inAnd) {
    Integer count = trackedCounts.get(fieldPath);
    trackedCounts.put(fieldPath, count == null ? 1 : count + 1);
    if (inAnd) {
      List<ClonedCondition> list = clones.get(fieldPath);
      if (list == null) {
        list = new ArrayList<>();
        clones.put(fieldPath, list);
      }
      list.add(new ClonedCondition(leaf));
    }
  }

  /**
   * The cloned conditions of one field: each call hands out those of the first field, in
   * condition order, that is arrayField or lies below it and was not handed out before; an empty
   * set when there is none left.
   */
  public Set<ClonedCondition> getClonedConditions(String arrayField) {
    for (Map.Entry<String, List<ClonedCondition>> entry : clones.entrySet()) {
      String field = entry.getKey();
      if (field.equals(arrayField) || field.startsWith(arrayField + ".")
          || field.startsWith(arrayField + "[")) {
        Set<ClonedCondition> set = new LinkedHashSet<>(entry.getValue());
        clones.remove(field);
        return Collections.unmodifiableSet(set);
      }
    }
    return Collections.emptySet();
  }

  /** Number of leaf conditions on the field. */
  public int getTrackedConditionCount(String arrayField) {
    Integer count = trackedCounts.get(arrayField);
    return count == null ? 0 : count;
  }

  /** Does the path contain an open array segment, as in "a[]" or "a[].b"? */
  public static boolean isOpenArrayPath(String fieldPath) {
    return isOpenArrayPath(FieldPath.parseFrom(fieldPath));
  }

  public static boolean isOpenArrayPath(FieldPath fieldPath) {
    for (FieldSegment segment : fieldPath) {
      if (segment.isIndexed() && segment.getIndexSegment().getIndex() < 0) {
        return true;
      }
    }
    return false;
  }
}
