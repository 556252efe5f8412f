package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ConditionNode;

import java.util.ArrayList;
import java.util.List;

/**
 * An operator with any number of arguments: the logical "and" and "or", the comparisons (through
 * RelationalOperator), elementAnd() (through ElementOperator) and the other named predicates of a
 * condition, such as "notMatches".
 */
public class NaryOperator extends OperatorExpression {
  /** Function-style SQL, "op(a, b)", instead of the infix "(a op b)". */
  public final boolean isPrefix;
  /** Number of leading arguments that are not predicates, such as the prefix path of elementAnd(). */
  public final int skipVisitArgs;
  /**
   * Public and mutable; set once from the argument list.
   */
  public final Expression[] arg;

  public NaryOperator(String opName, boolean isPrefix, List<Expression> args,
                      ConditionNode originalNode) {
    this(opName, isPrefix, 0, args, originalNode);
  }

  public NaryOperator(String opName, boolean isPrefix, int skipVisitArgs, List<Expression> args,
                      ConditionNode originalNode) {
    super(opName, originalNode);
    this.isPrefix = isPrefix;
    this.skipVisitArgs = skipVisitArgs;
    // An array copy, so later changes to args do not reach this operator.
    this.arg = args.toArray(new Expression[args.size()]);
  }

  /**
   * True for "and" and "or", whose nested operands of the same name are flattened.
   */
  public static boolean isLogicalOperator(String opName) {
    // Exact lowercase match: "AND" is not logical.
    return "and".equals(opName) || "or".equals(opName);
  }

  /**
   * Returns the comparison that holds with the operands swapped, so "5 &lt; a" becomes "a &gt; 5".
   * Returns null when opName is not a binary comparison.
   */
  public static String getInverseOperator(String opName) {
    switch (opName) {
    case "=":
    // Equality and inequality read the same with the operands swapped.
    case "<>":
      return opName;
    case "<":
      return ">";
    case ">":
      return "<";
    case "<=":
      return ">=";
    case ">=":
      return "<=";
    default:
      return null;
    }
  }

  /**
   * A copy of this operator with other arguments; the name and the condition node are kept.
   */
  public NaryOperator recreateWithNewArgs(ArrayList<Expression> newArgs) {
    return new NaryOperator(opName, isPrefix, skipVisitArgs, newArgs, originalNode);
  }

  /**
   * Returns the field a relation constrains, or null if this is not a relation of a field, or of
   * sizeOf() of a field, with literals. A relation such as sizeOf(a) &gt; 2 is one of the field a,
   * so the planner can use an index on a for it (OjaiQuery.cantUseIndex).
   */
  FieldExpression getRelationField() {
    // Logical operators, elementAnd() and operators with fewer than two arguments are never
    // relations.
    if (isLogicalOperator(opName) || skipVisitArgs > 0 || arg.length < 2) {
      return null;
    }
    Expression subject = arg[0];
    if (subject instanceof UnaryOperator && "sizeOf".equals(((UnaryOperator) subject).opName)) {
      subject = ((UnaryOperator) subject).operand;
    }
    if (!(subject instanceof FieldExpression)) {
      return null;
    }
    // Every operand after the first must be a literal; "a = b" with b a field gives null.
    for (int i = 1; i < arg.length; i++) {
      if (!(arg[i] instanceof LiteralExpression)) {
        return null;
      }
    }
    return (FieldExpression) subject;
  }

  /**
   * Infix form "(a op b op c)", or "op(a, b)" when isPrefix is set; "and" and "or" are always
   * infix.
   */
  @Override
  public void emitSql(StringBuilder sb, String tableAlias) {
    if (isPrefix && !isLogicalOperator(opName)) {
      sb.append(opName).append('(');
      for (int i = 0; i < arg.length; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        arg[i].emitSql(sb, tableAlias);
      }
      sb.append(')');
    } else {
      sb.append('(');
      for (int i = 0; i < arg.length; i++) {
        if (i > 0) {
          // The name goes between each pair, so three arguments give "(a op b op c)".
          sb.append(' ').append(opName).append(' ');
        }
        arg[i].emitSql(sb, tableAlias);
      }
      sb.append(')');
    }
  }

  /**
   * Same class, name and argument shapes; literal values are not compared.
   */
  @Override
  public boolean structuralEquals(Expression e) {
    // Exact class match: a subclass and a plain NaryOperator with the same name are not equal.
    if (e == null || e.getClass() != getClass()) {
      return false;
    }
    NaryOperator other = (NaryOperator) e;
    if (!opName.equals(other.opName) || arg.length != other.arg.length) {
      return false;
    }
    for (int i = 0; i < arg.length; i++) {
      if (!arg[i].structuralEquals(other.arg[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Depends on the argument order, like structuralEquals.
   */
  @Override
  public int structuralHashCode() {
    int hash = opName.hashCode();
    for (Expression expr : arg) {
      // Order matters: "and(a, b)" and "and(b, a)" hash and compare as different.
      hash = 31 * hash + expr.structuralHashCode();
    }
    return hash;
  }

  @Override
  public void visit(ExpressionVisitor ev) {
    ev.visitNary(this);
  }

  /**
   * "and", "or" and elementAnd() pass the call on to their predicates (those from skipVisitArgs
   * on). A relation of a field (or of its sizeOf()) with a literal is a top relation; everything
   * else is another predicate.
   */
  @Override
  public void gatherExpressions(int depth, PredicateManager predicateManager) {
    if (isLogicalOperator(opName) || skipVisitArgs > 0) {
      for (int i = skipVisitArgs; i < arg.length; i++) {
        Expression expr = arg[i];
        // Only NaryOperator children are recursed into, one level deeper; others, such as exists,
        // become other relations.
        if (expr instanceof NaryOperator) {
          expr.gatherExpressions(depth + 1, predicateManager);
        } else {
          predicateManager.addOtherRelation(expr);
        }
      }
      return;
    }
    FieldExpression field = getRelationField();
    if (field != null) {
      predicateManager.addTopRelation(field.getFieldPath(), this);
    } else {
      predicateManager.addOtherRelation(this);
    }
  }
}
