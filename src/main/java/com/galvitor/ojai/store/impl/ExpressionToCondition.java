/*
 * Replays an expression tree as calls on a driver's QueryCondition builder by recursing through
 * append. elementAnd(), "and" and "or" each open a nested block, append their predicates from
 * skipVisitArgs on, then close it, so the builder's nesting mirrors the tree. Relations become is,
 * sizeOf, matches, like or typeOf calls, and unary nodes become exists or notExists. Operator text
 * maps back to QueryCondition.Op through the inverse of OjaiQuery.OP_TO_NAME, and any shape with
 * no condition form throws IllegalArgumentException before build() is reached.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.collect.ImmutableMap;

import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.QueryCondition;

/**
 * Turns an expression tree back into a built QueryCondition of the driver. A null tree gives an
 * empty condition.
 */
public class ExpressionToCondition {
  /**
   * Inverse of OjaiQuery.OP_TO_NAME, from operator text back to the Op;
   * ImmutableMap.Builder.build() rejects duplicate keys, so two Ops sharing one name would fail
   * class initialization.
   */
  private static final ImmutableMap<String, QueryCondition.Op> NAME_TO_OP;
  static {
    ImmutableMap.Builder<String, QueryCondition.Op> builder = ImmutableMap.builder();
    for (QueryCondition.Op op : OjaiQuery.OP_TO_NAME.keySet()) {
      builder.put(OjaiQuery.OP_TO_NAME.get(op), op);
    }
    NAME_TO_OP = builder.build();
  }

  private ExpressionToCondition() {
  }

  /**
   * build() is called only after append has closed every block it opened.
   */
  public static QueryCondition convert(Expression expr, OjaiDriver driver) {
    QueryCondition condition = driver.newCondition();
    if (expr != null) {
      append(condition, expr);
    }
    return condition.build();
  }

  /**
   * Each branch that opens a block closes it after its children, so an exception thrown mid-walk
   * leaves the builder with blocks still open.
   */
  private static void append(QueryCondition cond, Expression expr) {
    if (expr instanceof ElementOperator) {
      ElementOperator elemOp = (ElementOperator) expr;
      // Children keep their paths relative to this prefix, because the builder scopes them to the
      // open elementAnd() block.
      cond.elementAnd(elemOp.getPrefix());
      for (int i = elemOp.skipVisitArgs; i < elemOp.arg.length; i++) {
        append(cond, elemOp.arg[i]);
      }
      cond.close();
    } else if (expr instanceof NaryOperator
               && NaryOperator.isLogicalOperator(((NaryOperator) expr).opName)) {
      NaryOperator naryOp = (NaryOperator) expr;
      // Anything else that passed isLogicalOperator can only be "or".
      if ("and".equals(naryOp.opName)) {
        cond.and();
      } else {
        cond.or();
      }
      for (int i = naryOp.skipVisitArgs; i < naryOp.arg.length; i++) {
        append(cond, naryOp.arg[i]);
      }
      cond.close();
    } else if (expr instanceof NaryOperator) {
      // Any other NaryOperator is taken as a relation of a field with literals.
      appendRelation(cond, (NaryOperator) expr);
    } else if (expr instanceof UnaryOperator) {
      UnaryOperator unaryOp = (UnaryOperator) expr;
      // The operand is resolved before the switch, so a non-field operand throws even when the
      // operator name would also be rejected.
      FieldPath fieldPath = fieldOf(unaryOp.operand, expr);
      switch (unaryOp.opName) {
      case "exists":
        cond.exists(fieldPath);
        break;
      case "notExists":
        cond.notExists(fieldPath);
        break;
      default:
        throw unconvertible(expr);
      }
    } else {
      throw unconvertible(expr);
    }
  }

  /**
   * A field (or sizeOf of a field) related to literals.
   */
  private static void appendRelation(QueryCondition cond, NaryOperator nOp) {
    // A relation needs a subject and a literal second operand, e.g. "a < 5"; "like" may carry an
    // escape literal as a third.
    if (nOp.arg.length < 2 || !(nOp.arg[1] instanceof LiteralExpression)) {
      throw unconvertible(nOp);
    }
    LiteralExpression lit = (LiteralExpression) nOp.arg[1];
    // A null op means the name is not a comparison, which leaves it to the named predicates below.
    QueryCondition.Op op = NAME_TO_OP.get(nOp.opName);
    if (nOp.arg[0] instanceof UnaryOperator) {
      UnaryOperator unaryOp = (UnaryOperator) nOp.arg[0];
      // Only a comparison on sizeOf is accepted; a named predicate such as "matches" on sizeOf
      // throws.
      if (op == null || !"sizeOf".equals(unaryOp.opName)) {
        throw unconvertible(nOp);
      }
      // The size is narrowed with longValue, so a literal 2.9 becomes 2; a non-numeric literal
      // fails the cast instead.
      cond.sizeOf(fieldOf(unaryOp.operand, nOp), op, ((Number) lit.getObject()).longValue());
      return;
    }
    FieldPath fieldPath = fieldOf(nOp.arg[0], nOp);
    if (op != null) {
      appendComparison(cond, fieldPath, op, lit, nOp);
      return;
    }
    switch (nOp.opName) {
    case "matches":
      cond.matches(fieldPath, lit.getString());
      break;
    case "notMatches":
      cond.notMatches(fieldPath, lit.getString());
      break;
    case "like":
      if (nOp.arg.length > 2) {
        cond.like(fieldPath, lit.getString(), escapeOf(nOp));
      } else {
        cond.like(fieldPath, lit.getString());
      }
      break;
    case "notLike":
      if (nOp.arg.length > 2) {
        cond.notLike(fieldPath, lit.getString(), escapeOf(nOp));
      } else {
        cond.notLike(fieldPath, lit.getString());
      }
      break;
    case "typeOf":
      cond.typeOf(fieldPath, typeOf(lit));
      break;
    case "notTypeOf":
      cond.notTypeOf(fieldPath, typeOf(lit));
      break;
    default:
      throw unconvertible(nOp);
    }
  }

  private static void appendComparison(QueryCondition cond, FieldPath fieldPath,
                                       QueryCondition.Op op, LiteralExpression lit,
                                       Expression expr) {
    // The literal's type picks the typed overload of is; types with no case here, such as DECIMAL,
    // reach default and throw.
    switch (lit.getType()) {
    case NULL:
      // The cast selects one overload of is, since a bare null would match several.
      cond.is(fieldPath, op, (String) null);
      break;
    case BOOLEAN:
      cond.is(fieldPath, op, lit.getBoolean());
      break;
    case STRING:
      cond.is(fieldPath, op, lit.getString());
      break;
    case BYTE:
      cond.is(fieldPath, op, lit.getByte());
      break;
    case SHORT:
      cond.is(fieldPath, op, lit.getShort());
      break;
    case INT:
      cond.is(fieldPath, op, lit.getInt());
      break;
    case LONG:
      cond.is(fieldPath, op, lit.getLong());
      break;
    case FLOAT:
      cond.is(fieldPath, op, lit.getFloat());
      break;
    case DOUBLE:
      cond.is(fieldPath, op, lit.getDouble());
      break;
    case DATE:
      cond.is(fieldPath, op, lit.getDate());
      break;
    case TIME:
      cond.is(fieldPath, op, lit.getTime());
      break;
    case TIMESTAMP:
      cond.is(fieldPath, op, lit.getTimestamp());
      break;
    case INTERVAL:
      cond.is(fieldPath, op, lit.getInterval());
      break;
    case BINARY:
      cond.is(fieldPath, op, lit.getBinary());
      break;
    case MAP:
      // Maps and arrays can only be tested for equality or inequality, through equals and
      // notEquals.
      if (op == QueryCondition.Op.EQUAL) {
        cond.equals(fieldPath, lit.getMap());
      } else if (op == QueryCondition.Op.NOT_EQUAL) {
        cond.notEquals(fieldPath, lit.getMap());
      } else {
        throw unconvertible(expr);
      }
      break;
    case ARRAY:
      if (op == QueryCondition.Op.EQUAL) {
        cond.equals(fieldPath, lit.getList());
      } else if (op == QueryCondition.Op.NOT_EQUAL) {
        cond.notEquals(fieldPath, lit.getList());
      } else {
        throw unconvertible(expr);
      }
      break;
    default:
      throw unconvertible(expr);
    }
  }

  /**
   * The type operand of typeOf is the name of the type, such as "STRING".
   */
  private static Value.Type typeOf(LiteralExpression lit) {
    // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
    // Value.Type constant.
    return Value.Type.valueOf(lit.getString());
  }

  /**
   * The escape character of like, the third operand.
   */
  private static Character escapeOf(NaryOperator nOp) {
    // Only the first character is used, and the cast assumes the third operand is a literal.
    return ((LiteralExpression) nOp.arg[2]).getString().charAt(0);
  }

  private static FieldPath fieldOf(Expression operand, Expression expr) {
    if (!(operand instanceof FieldExpression)) {
      throw unconvertible(expr);
    }
    return ((FieldExpression) operand).getFieldPath();
  }

  /**
   * Returned rather than thrown so each caller writes "throw unconvertible(...)" and the compiler
   * sees that branch end.
   */
  private static IllegalArgumentException unconvertible(Expression expr) {
    return new IllegalArgumentException("Cannot express as a condition: " + expr);
  }
}
