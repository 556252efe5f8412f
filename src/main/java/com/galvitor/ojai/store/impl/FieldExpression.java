package com.galvitor.ojai.store.impl;

import org.ojai.FieldPath;

/**
 * A reference to a field. Inside elementAnd() the path is relative to the prefix.
 */
public class FieldExpression extends Expression {
  private final FieldPath fieldPath;

  public FieldExpression(FieldPath fieldPath) {
    this.fieldPath = fieldPath;
  }

  public FieldPath getFieldPath() {
    return fieldPath;
  }

  /**
   * Writes [alias.]`a`.`b`, one pair of ticks per segment.
   */
  @Override
  public void emitSql(StringBuilder sb, String tableAlias) {
    FieldPathHelper.emitFieldPath(sb, tableAlias, fieldPath);
  }

  @Override
  public boolean structuralEquals(Expression e) {
    // Only the stored path is compared, so "x" under two different elementAnd() prefixes counts as
    // equal.
    return (e instanceof FieldExpression) && fieldPath.equals(((FieldExpression) e).fieldPath);
  }

  @Override
  public int structuralHashCode() {
    // Consistent with structuralEquals: equal paths give equal hashes.
    return fieldPath.hashCode();
  }

  @Override
  public void visit(ExpressionVisitor ev) {
    ev.visitField(this);
  }
}
