/*
 * Represents an operator applied to a single operand expression, emitted as SQL in the form
 * opName(operand), with structural comparison and visitor dispatch.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ConditionNode;

public class UnaryOperator extends OperatorExpression {
  Expression operand;

  public UnaryOperator(String opName, Expression operand, ConditionNode originalNode) {
    super(opName, originalNode);
    this.operand = operand;
  }

  public Expression getOperand() {
    return operand;
  }

  public void emitSql(StringBuilder sb, String tableAlias) {
    sb.append(opName);
    sb.append('(');
    operand.emitSql(sb, tableAlias);
    sb.append(')');
  }

  /**
   * Equal only when both are unary operators with the same operator name and structurally equal
   * operands, compared recursively.
   */
  public boolean structuralEquals(Expression e) {
    if (!(e instanceof UnaryOperator)) {
      return false;
    }
    UnaryOperator other = (UnaryOperator) e;
    return opName.equals(other.opName) &&
            operand.structuralEquals(other.operand);
  }

  /**
   * XORs the name hash with the operand's structural hash, so structurally equal operators hash
   * alike.
   */
  public int structuralHashCode() {
    return opName.hashCode() ^
        operand.structuralHashCode();
  }

  @Override
  public void visit(ExpressionVisitor ev) {
    ev.visitUnary(this);
  }
}
