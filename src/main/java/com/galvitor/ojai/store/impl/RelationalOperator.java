package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ConditionNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A binary comparison ("=", "&lt;&gt;", "&lt;", "&lt;=", "&gt;", "&gt;="). QueryAnalyzer puts the
 * field, when there is one, in arg[0].
 */
public class RelationalOperator extends NaryOperator {
  public RelationalOperator(String opName, List<Expression> operands, ConditionNode originalNode) {
    super(opName, false, operands, originalNode);
  }

  @Override
  public NaryOperator recreateWithNewArgs(ArrayList<Expression> newArgs) {
    // Keeps the name and original node so the pruner can still match the rebuilt operator to its
    // condition.
    return new RelationalOperator(opName, newArgs, originalNode);
  }
}
