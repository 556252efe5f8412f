package com.galvitor.ojai.store.impl;

import org.ojai.FieldPath;

/**
 * Receives the predicates found by Expression.gatherExpressions. Relations of a field with a
 * literal go to addTopRelation, keyed by the field's path under the prefixes pushed so far; any
 * other predicate goes to addOtherRelation.
 */
public interface PredicateManager {
  void addTopRelation(FieldPath fieldPath, NaryOperator nOp);

  void addOtherRelation(Expression expression);

  /**
   * Each pushPath is matched by one popPath once the nested field is done, keeping prefixes
   * balanced.
   */
  void pushPath(FieldPath fieldPath);

  void popPath();
}
