package com.galvitor.ojai.store.impl;

/**
 * Base class for all nodes in the expression tree.
 *
 */
public abstract class Expression {
  /**
   * Appends SQL representation of the expression tree rooted at this node to
   * the supplied StringBuilder.  New usage of this is deprecated.
   */
  @Deprecated
  abstract
  public void emitSql(StringBuilder sb, String tableAlias);

  
  abstract
  public boolean structuralEquals(Expression that);
  
  abstract public int structuralHashCode();
  
  
  abstract public void visit(ExpressionVisitor ev);
  
  /**
   * Default no-op for nodes that contribute no predicates.
   */
  public void gatherExpressions(int depth, PredicateManager predicateManager) {
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The table name is always "t" for display.
    emitSql(sb, "t");
    return sb.toString();
  }

} // End Expression.java
