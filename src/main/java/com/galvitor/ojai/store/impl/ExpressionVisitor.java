package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.FieldPathStack;

import org.ojai.FieldPath;

/**
 * Walks an expression tree. Every method has a default, so subclasses override only the nodes they
 * care about and call the super method to keep the recursive walk going. Element operators bracket
 * their visit with pushPath and popPath, so getPath can resolve a leaf path inside elementAnd() to
 * its full path.
 */
public class ExpressionVisitor {
  /**
   * Nested elementAnd() prefixes pile up here and come off in reverse order.
   */
  private final FieldPathStack pathStack = new FieldPathStack();

  /**
   * Visits every argument, from index 0, in order.
   */
  public void visitNary(NaryOperator naryOp) {
    // Unlike visitElement, this also visits any leading arguments counted by skipVisitArgs.
    for (Expression expr : naryOp.arg) {
      expr.visit(this);
    }
  }

  /**
   * Visits the arguments after the prefix path, which is not visited. The prefix itself was
   * already pushed by ElementOperator.visit.
   */
  public void visitElement(ElementOperator elemOp) {
    for (int i = elemOp.skipVisitArgs; i < elemOp.arg.length; i++) {
      elemOp.arg[i].visit(this);
    }
  }

  public void visitUnary(UnaryOperator unaryOp) {
    unaryOp.operand.visit(this);
  }

  public void visitField(FieldExpression fieldExpr) {
  }

  public void visitLiteral(LiteralExpression literalExpr) {
  }

  /**
   * Every push needs a matching popPath, or later paths keep a stale prefix.
   */
  public void pushPath(FieldPath fieldPath) {
    pathStack.push(fieldPath);
  }

  public void popPath() {
    pathStack.pop();
  }

  /**
   * Returns the leaf path with every pushed elementAnd() prefix in front of it, for example "x"
   * inside elementAnd("foo[]") gives "foo[].x".
   */
  public FieldPath getPath(FieldPath leaf) {
    return pathStack.getPath(leaf);
  }
}
