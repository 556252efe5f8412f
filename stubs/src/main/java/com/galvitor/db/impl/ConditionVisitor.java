// Stand-in for the database client's condition visitor. ConditionImpl.visit calls it in postfix
// order: each field or literal is one operand, and each operator(name, n, node) takes the n
// operands emitted just before it. The forms with a ConditionNode and field(leaf, full, isBlock)
// are the ones visit calls; the shorter forms remain for older visitors. By default each form
// hands over to its partner, so a visitor implements one form of each pair.
package com.galvitor.db.impl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public interface ConditionVisitor {

  /** A comparison of two operands ("=", "<>", "<", "<=", ">", ">="); originalNode is its tree node. */
  default void operator(QueryCondition.Op op, int nOperands, ConditionNode originalNode) {
    operator(op, nOperands);
  }

  /**
   * Any other operator by name: "and", "or", "elementAnd" (the block's array field comes first),
   * and the functions "sizeOf", "exists", "notExists" (one operand), "typeOf", "notTypeOf",
   * "matches", "notMatches", "like", "notLike" (the field, then string literals).
   */
  default void operator(String name, int nOperands, ConditionNode originalNode) {
    operator(name, nOperands);
  }

  /**
   * A field. leafPath is relative to the innermost enclosing elementAnd, fullPath has every
   * enclosing prefix in front, and isBlock is true for the array field that opens an elementAnd.
   */
  default void field(FieldPath leafPath, FieldPath fullPath, boolean isBlock) {
    field(fullPath);
  }

  default void operator(QueryCondition.Op op, int nOperands) {
    operator(op, nOperands, null);
  }

  default void operator(String name, int nOperands) {
    operator(name, nOperands, null);
  }

  default void field(FieldPath fieldPath) {
    field(fieldPath, fieldPath, false);
  }

  /** A list literal, as in equals(field, List). Visitors without list literals cannot take it. */
  default void arrayLiteral(List<Object> value) {
    throw new UnsupportedOperationException(getClass().getName() + " does not take list literals");
  }

  void binaryLiteral(ByteBuffer value);

  void booleanLiteral(boolean value);

  void byteLiteral(byte value);

  void dateLiteral(ODate value);

  void decimalLiteral(BigDecimal value);

  void doubleLiteral(double value);

  void floatLiteral(float value);

  void intLiteral(int value);

  void intervalLiteral(OInterval value);

  void longLiteral(long value);

  void mapLiteral(Map<String, Object> value);

  void nullLiteral();

  void shortLiteral(short value);

  void stringLiteral(String value);

  void timeLiteral(OTime value);

  void timestampLiteral(OTimestamp value);
}
