package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ConditionNode;

/**
 * Base of every operator node. It keeps the operator's name and the condition node it was built
 * from; the node is null for expressions that do not come from a condition, and it is how the
 * pruner matches an operator against the cloned conditions it was asked to keep.
 */
public abstract class OperatorExpression extends Expression {
  /**
   * Public and final so that subclasses rebuilding themselves with new arguments pass both on
   * unchanged.
   */
  public final String opName;
  public final ConditionNode originalNode;

  public OperatorExpression(String opName, ConditionNode originalNode) {
    this.opName = opName;
    this.originalNode = originalNode;
  }
}
