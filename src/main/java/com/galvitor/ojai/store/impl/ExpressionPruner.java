package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ClonedCondition;

import java.util.ArrayList;
import java.util.Set;
import java.util.Stack;

import org.ojai.FieldPath;

/**
 * Builds a copy of an expression tree that keeps only some predicates: those whose fields (full
 * paths, elementAnd() prefixes included) are all in keepFields, and those whose condition node is
 * one of keepConditions. "and" and "or" keep their surviving branches in order and collapse to the
 * branch itself when only one is left; elementAnd() keeps its wrapper around what survives. The
 * visitor leaves one result per visited node on a stack, null when nothing of the node survives.
 */
public class ExpressionPruner extends ExpressionVisitor {
  /**
   * Set when an elementAnd() keeps some but not all of its predicates. An index cannot cover a
   * query whose elementAnd() it only partly matches.
   */
  public static class PartialElementAndMatch {
    public boolean partialElementAndMatch;

    public PartialElementAndMatch() {
    }
  }

  private final Set<FieldPath> keepFields;
  private final Set<ClonedCondition> keepConditions;
  private final PartialElementAndMatch partialMatch;
  /**
   * Every visit pushes exactly one entry, null included, and prune pops it, so pushes and pops
   * must stay balanced or a parent would take a child's result.
   */
  private final Stack<Expression> results = new Stack<Expression>();

  public ExpressionPruner(Set<FieldPath> keepFields, Set<ClonedCondition> keepConditions,
                          PartialElementAndMatch partialMatch) {
    this.keepFields = keepFields;
    this.keepConditions = keepConditions;
    this.partialMatch = partialMatch;
  }

  /**
   * The pruned tree, or null if no predicate was kept.
   */
  public Expression getPrunedExpression() {
    // Peek rather than pop, so calling this twice gives the same tree; the stack is empty only if
    // nothing was visited.
    return results.isEmpty() ? null : results.peek();
  }

  /**
   * Visits expr and returns what is left of it.
   */
  private Expression prune(Expression expr) {
    expr.visit(this);
    return results.pop();
  }

  @Override
  public void visitNary(NaryOperator naryOp) {
    // Comparisons and other named predicates are kept whole or dropped whole, never cut down.
    if (!NaryOperator.isLogicalOperator(naryOp.opName)) {
      results.push(keepPredicate(naryOp) ? naryOp : null);
      return;
    }
    ArrayList<Expression> kept = new ArrayList<Expression>(naryOp.arg.length);
    for (Expression expr : naryOp.arg) {
      Expression prunedExpr = prune(expr);
      if (prunedExpr != null) {
        kept.add(prunedExpr);
      }
    }
    if (kept.isEmpty()) {
      results.push(null);
    } else if (kept.size() == 1) {
      results.push(kept.get(0));
    } else {
      results.push(naryOp.recreateWithNewArgs(kept));
    }
  }

  /**
   * The prefix path was pushed by ElementOperator.visit, so the children resolve to full paths.
   */
  @Override
  public void visitElement(ElementOperator elemOp) {
    int nChildren = elemOp.arg.length - elemOp.skipVisitArgs;
    ArrayList<Expression> kept = new ArrayList<Expression>(nChildren);
    for (int i = elemOp.skipVisitArgs; i < elemOp.arg.length; i++) {
      Expression prunedExpr = prune(elemOp.arg[i]);
      if (prunedExpr != null) {
        kept.add(prunedExpr);
      }
    }
    if (kept.isEmpty()) {
      results.push(null);
      return;
    }
    // The flag is only ever set, never cleared, and partialMatch may be null when the caller does
    // not ask.
    if (kept.size() < nChildren && partialMatch != null) {
      partialMatch.partialElementAndMatch = true;
    }
    results.push(elemOp.recreateWithNewArgs(kept));
  }

  @Override
  public void visitUnary(UnaryOperator unaryOp) {
    results.push(keepPredicate(unaryOp) ? unaryOp : null);
  }

  /**
   * A bare field or literal is not a predicate on its own, so it is dropped.
   */
  @Override
  public void visitField(FieldExpression fieldExpr) {
    results.push(null);
  }

  @Override
  public void visitLiteral(LiteralExpression literalExpr) {
    results.push(null);
  }

  private boolean keepPredicate(OperatorExpression opExpr) {
    // A match on the condition node keeps the predicate even when its fields are not all in
    // keepFields.
    if (opExpr.originalNode != null) {
      for (ClonedCondition clonedCondition : keepConditions) {
        if (clonedCondition.isEquivalent(opExpr.originalNode)) {
          return true;
        }
      }
    }
    ArrayList<FieldPath> fields = new ArrayList<FieldPath>();
    collectFields(opExpr, fields);
    // A predicate that reads no field is dropped; without the isEmpty test containsAll of an empty
    // list would keep it.
    return !fields.isEmpty() && keepFields.containsAll(fields);
  }

  /**
   * Adds the full path of every field that a predicate reads.
   */
  private void collectFields(Expression expr, ArrayList<FieldPath> fields) {
    if (expr instanceof FieldExpression) {
      // getPath adds the elementAnd() prefixes pushed during the walk, so keepFields is matched
      // against full paths.
      fields.add(getPath(((FieldExpression) expr).getFieldPath()));
    } else if (expr instanceof UnaryOperator) {
      collectFields(((UnaryOperator) expr).operand, fields);
    } else if (expr instanceof NaryOperator) {
      for (Expression argExpr : ((NaryOperator) expr).arg) {
        collectFields(argExpr, fields);
      }
    }
  }
}
