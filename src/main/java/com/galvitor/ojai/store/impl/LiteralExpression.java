/*
 * Wraps a Value built by JsonValueBuilder from whichever typed constructor was called, and
 * forwards every Value getter to it. In the expression tree it is a leaf: visitors reach it
 * through visitLiteral, structural comparison treats all literals as alike so that trees differing
 * only in constants match, and emitSql writes SQL text chosen by the wrapped value's type.
 * getLiteral gives the JSON form used for display.
 */
package com.galvitor.ojai.store.impl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * A constant operand. It is also the Value itself, so an "_id = literal" lookup can hand it
 * straight to the table. The no-argument form is the NULL literal.
 */
public class LiteralExpression extends Expression implements Value {
  /**
   * Set once by the constructor; every getter and both text forms read from it.
   */
  private final Value value;

  public LiteralExpression() {
    this.value = new DummyValue();
  }

  public LiteralExpression(String v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(List<Object> v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(Map<String, Object> v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(ByteBuffer v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(boolean v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(byte v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(short v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(int v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(long v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(float v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(double v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(ODate v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(OTime v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(OTimestamp v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  public LiteralExpression(OInterval v) {
    this.value = JsonValueBuilder.initFrom(v);
  }

  /**
   * The printable form of the value, as shown in query plans.
   */
  public String getLiteral() {
    // A NULL type is printed as "null" without asking the wrapped value for JSON text.
    return getType() == Type.NULL ? "null" : value.asJsonString();
  }

  /**
   * Writes a SQL literal: numbers and booleans as they are, strings in single quotes (with inner
   * quotes doubled), and typed literals for dates and times.
   */
  @Override
  public void emitSql(StringBuilder sb, String tableAlias) {
    switch (getType()) {
    case NULL:
      sb.append("null");
      break;
    case BOOLEAN:
    case BYTE:
    case SHORT:
    case INT:
    case LONG:
    case FLOAT:
    case DOUBLE:
      // The boxed value is appended through its toString, e.g. int 42 gives 42 and double 1.5
      // gives 1.5, with no quoting.
      sb.append(value.getObject());
      break;
    case STRING:
      // A string such as O'Brien is written as 'O''Brien'.
      appendQuoted(sb, value.getString());
      break;
    case DATE:
      sb.append("DATE ");
      appendQuoted(sb, value.getDate().toDateStr());
      break;
    case TIME:
      sb.append("TIME ");
      appendQuoted(sb, value.getTime().toFullTimeStr());
      break;
    case TIMESTAMP:
      sb.append("TIMESTAMP ");
      // The pattern keeps three fraction digits, e.g. TIMESTAMP '2000-01-02 03:04:05.678' in form.
      appendQuoted(sb, value.getTimestamp().toString("yyyy-MM-dd HH:mm:ss.SSS"));
      break;
    case INTERVAL:
      sb.append("INTERVAL ");
      // The long is divided by 1000.0 and written in seconds, e.g. 90500 gives INTERVAL '90.5'
      // SECOND.
      appendQuoted(sb, Double.toString(value.getIntervalAsLong() / 1000.0));
      sb.append(" SECOND");
      break;
    case BINARY:
      sb.append("X'");
      // Reading goes through a duplicate so the wrapped buffer's position is not moved by get().
      ByteBuffer buf = value.getBinary().duplicate();
      while (buf.hasRemaining()) {
        // Each byte becomes two lowercase hex digits, e.g. bytes 0x0a and 0xff give X'0aff'.
        sb.append(String.format("%02x", buf.get() & 0xff));
      }
      sb.append('\'');
      break;
    default:
      // Maps and lists are written as their JSON text.
      appendQuoted(sb, value.asJsonString());
      break;
    }
  }

  private static void appendQuoted(StringBuilder sb, String s) {
    // Shared by strings, dates, times, intervals and the JSON fallback, so every quoted form has
    // its single quotes doubled.
    sb.append('\'').append(s.replace("'", "''")).append('\'');
  }

  /**
   * Any literal matches any other: the value and its type are not part of the structure.
   */
  @Override
  public boolean structuralEquals(Expression e) {
    return e instanceof LiteralExpression;
  }

  @Override
  public int structuralHashCode() {
    // Since every literal is structurally equal to every other, they must all share one hash for
    // structuralEquals and structuralHashCode to agree.
    return 1;
  }

  @Override
  public void visit(ExpressionVisitor ev) {
    // Double dispatch: the visitor's literal method runs with this node.
    ev.visitLiteral(this);
  }

  // org.ojai.Value, delegated to the wrapped value.

  @Override
  public Type getType() {
    // The getters below pass straight through, so asking for a type other than the wrapped one
    // behaves as the wrapped value does.
    return value.getType();
  }

  @Override
  public byte getByte() {
    return value.getByte();
  }

  @Override
  public short getShort() {
    return value.getShort();
  }

  @Override
  public int getInt() {
    return value.getInt();
  }

  @Override
  public long getLong() {
    return value.getLong();
  }

  @Override
  public float getFloat() {
    return value.getFloat();
  }

  @Override
  public double getDouble() {
    return value.getDouble();
  }

  @Override
  public BigDecimal getDecimal() {
    return value.getDecimal();
  }

  @Override
  public boolean getBoolean() {
    return value.getBoolean();
  }

  @Override
  public String getString() {
    return value.getString();
  }

  @Override
  public OTimestamp getTimestamp() {
    return value.getTimestamp();
  }

  @Override
  public long getTimestampAsLong() {
    return value.getTimestampAsLong();
  }

  @Override
  public ODate getDate() {
    return value.getDate();
  }

  @Override
  public int getDateAsInt() {
    return value.getDateAsInt();
  }

  @Override
  public OTime getTime() {
    return value.getTime();
  }

  @Override
  public int getTimeAsInt() {
    return value.getTimeAsInt();
  }

  @Override
  public OInterval getInterval() {
    return value.getInterval();
  }

  @Override
  public long getIntervalAsLong() {
    return value.getIntervalAsLong();
  }

  @Override
  public ByteBuffer getBinary() {
    return value.getBinary();
  }

  @Override
  public Map<String, Object> getMap() {
    return value.getMap();
  }

  @Override
  public List<Object> getList() {
    return value.getList();
  }

  @Override
  public Object getObject() {
    // emitSql appends this object for numbers and booleans, and ExpressionToCondition casts it to
    // Number for sizeOf.
    return value.getObject();
  }

  @Override
  public DocumentReader asReader() {
    return value.asReader();
  }

  @Override
  public String asJsonString() {
    return value.asJsonString();
  }

  @Override
  public String asJsonString(JsonOptions options) {
    return value.asJsonString(options);
  }
}
