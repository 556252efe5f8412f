package com.galvitor.ojai.store.impl;

import java.util.HashSet;
import java.util.Set;

import org.ojai.FieldPath;

/**
 * Clears canUseIndex when some "or" reads more than one field (full paths, elementAnd() prefixes
 * included): a single index can serve an "or" only when all of its branches constrain the same
 * field.
 */
public class ExpressionOrConditionChecker extends ExpressionVisitor {
  /**
   * A boolean that the checker can change for its caller.
   */
  public static class MutableBoolean {
    public boolean value;

    public MutableBoolean(boolean value) {
      this.value = value;
    }
  }

  private final MutableBoolean canUseIndex;
  /** The fields read under the outermost "or" being visited; null outside any "or". */
  private Set<FieldPath> orFields;

  public ExpressionOrConditionChecker(MutableBoolean canUseIndex) {
    this.canUseIndex = canUseIndex;
  }

  @Override
  public void visitNary(NaryOperator naryOp) {
    // Nodes that are not "or", and any "or" nested under another, are only traversed.
    if (!"or".equals(naryOp.opName) || orFields != null) {
      // Fields under a nested "or" count towards the enclosing one.
      super.visitNary(naryOp);
      return;
    }
    // A fresh set is made for each outermost "or". Its size is the number of distinct paths read
    // beneath it.
    orFields = new HashSet<FieldPath>();
    super.visitNary(naryOp);
    // For example, "a = 1 or b = 2" reads 2 paths and clears the flag, while "a = 1 or a = 2"
    // reads 1. The flag is never set back to true here.
    if (orFields.size() > 1) {
      canUseIndex.value = false;
    }
    // Resetting to null keeps fields outside any "or" from being counted.
    orFields = null;
  }

  @Override
  public void visitField(FieldExpression fieldExpr) {
    if (orFields != null) {
      orFields.add(getPath(fieldExpr.getFieldPath()));
    }
  }
}
