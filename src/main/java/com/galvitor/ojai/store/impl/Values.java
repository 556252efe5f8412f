/*
 * Single-type implementations of the OJAI Value interface. BaseValue records the type, and all of
 * its accessors other than getType and toString throw UnsupportedOperationException. Each subclass
 * wraps one Java value and overrides getObject, toString and the getter for its own type. Asking
 * for another type therefore fails instead of converting. For example, getInt on a StringValue
 * throws. NULL is the shared value for the null type.
 */
package com.galvitor.ojai.store.impl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class Values {

  /**
   * Private, so the class is never instantiated; it only groups the nested value types and the
   * NULL constant.
   */
  private Values() {
  }

  protected static class BaseValue implements Value {
    private final Type type;

    protected BaseValue(Type type) {
      this.type = type;
    }

    @Override
    public String toString() {
      // Fallback text that names only the type; every subclass here replaces it with its wrapped
      // value.
      return "Value(type = " + type.name() + ")";
    }

    @Override
    public Type getType() {
      return type;
    }

    /**
     * No class in this file overrides the two JSON methods or asReader, so these always throw for
     * values built here.
     */
    public String asJsonString() {
      throw new UnsupportedOperationException();
    }

    public String asJsonString(JsonOptions jsonOptions) {
      throw new UnsupportedOperationException();
    }

    public DocumentReader asReader() {
      throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer getBinary() {
      throw new UnsupportedOperationException();
    }

    public boolean getBoolean() {
      throw new UnsupportedOperationException();
    }

    public byte getByte() {
      throw new UnsupportedOperationException();
    }

    public ODate getDate() {
      throw new UnsupportedOperationException();
    }

    /**
     * DateValue overrides getDate but not this int form, so it still throws for dates;
     * getTimeAsInt, getTimestampAsLong and getIntervalAsLong behave the same for their types.
     */
    public int getDateAsInt() {
      throw new UnsupportedOperationException();
    }

    public BigDecimal getDecimal() {
      throw new UnsupportedOperationException();
    }

    @Override
    public double getDouble() {
      throw new UnsupportedOperationException();
    }

    @Override
    public float getFloat() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getInt() {
      throw new UnsupportedOperationException();
    }

    public OInterval getInterval() {
      throw new UnsupportedOperationException();
    }

    public long getIntervalAsLong() {
      throw new UnsupportedOperationException();
    }

    public List<Object> getList() {
      throw new UnsupportedOperationException();
    }

    @Override
    public long getLong() {
      throw new UnsupportedOperationException();
    }

    /**
     * No subclass here overrides getMap, so none of these classes can carry a map value.
     */
    public Map<String, Object> getMap() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object getObject() {
      throw new UnsupportedOperationException();
    }

    @Override
    public short getShort() {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getString() {
      throw new UnsupportedOperationException();
    }

    public OTime getTime() {
      throw new UnsupportedOperationException();
    }

    public int getTimeAsInt() {
      throw new UnsupportedOperationException();
    }

    public OTimestamp getTimestamp() {
      throw new UnsupportedOperationException();
    }

    public long getTimestampAsLong() {
      throw new UnsupportedOperationException();
    }
  } // class BaseValue

  public static class NullValue extends BaseValue {
    /**
     * Private, so the NULL constant is the only NullValue made here; its typed getters still
     * throw.
     */
    private NullValue() {
      super(Type.NULL);
    }

    @Override
    public String toString() {
      return "null";
    }

    /**
     * Returns Java null, which is the only getObject result in this file that is not the wrapped
     * value.
     */
    @Override
    public Object getObject() {
      return null;
    }
  }

  /**
   * Shared instance; reuse it rather than trying to build new null values.
   */
  public static final NullValue NULL = new NullValue();

  public static class ArrayValue extends BaseValue {
    private final List<Object> v;

    public ArrayValue(Object[] v) {
      super(Type.ARRAY);
      // Arrays.asList gives a list view backed by the caller's array, and unmodifiableList blocks
      // writes through that view only, so later changes to the array still show up in getList and
      // getObject.
      this.v = Collections.unmodifiableList(Arrays.asList(v));
    }

    @Override
    public String toString() {
      return v.toString();
    }

    @Override
    public Object getObject() {
      return v;
    }

    @Override
    public List<Object> getList() {
      return v;
    }
  } // ArrayValue

  public static class BooleanValue extends BaseValue {
    private final boolean v;

    public BooleanValue(boolean v) {
      super(Type.BOOLEAN);
      this.v = v;
    }

    @Override
    public boolean getBoolean() {
      return v;
    }

    @Override
    public String toString() {
      return Boolean.toString(v);
    }

    /**
     * The primitive is autoboxed, so this returns a Boolean; the byte, short, int, long, float and
     * double classes likewise return their wrapper types.
     */
    @Override
    public Object getObject() {
      return v;
    }
  } // BooleanValue

  public static class StringValue extends BaseValue {
    private final String v;

    public StringValue(String v) {
      super(Type.STRING);
      this.v = v;
    }

    @Override
    public String getString() {
      return v;
    }

    @Override
    public String toString() {
      // Returns the raw text without quotes, so a StringValue holding the text null prints the
      // same as NULL.
      return v;
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // StringValue

  public static class ByteValue extends BaseValue {
    private final byte v;

    public ByteValue(byte v) {
      super(Type.BYTE);
      this.v = v;
    }

    @Override
    public byte getByte() {
      return v;
    }

    @Override
    public String toString() {
      return Byte.toString(v);
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // ByteValue

  public static class ShortValue extends BaseValue {
    private final short v;

    public ShortValue(short v) {
      super(Type.SHORT);
      this.v = v;
    }

    @Override
    public short getShort() {
      return v;
    }

    @Override
    public String toString() {
      return Short.toString(v);
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // ShortValue

  public static class IntValue extends BaseValue {
    private final int v;

    public IntValue(int v) {
      super(Type.INT);
      this.v = v;
    }

    @Override
    public int getInt() {
      return v;
    }

    @Override
    public String toString() {
      return Integer.toString(v);
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // IntValue

  public static class LongValue extends BaseValue {
    private final long v;

    public LongValue(long v) {
      super(Type.LONG);
      this.v = v;
    }

    @Override
    public long getLong() {
      return v;
    }

    @Override
    public String toString() {
      return Long.toString(v);
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // LongValue

  public static class FloatValue extends BaseValue {
    private final float v;

    public FloatValue(float v) {
      super(Type.FLOAT);
      this.v = v;
    }

    @Override
    public float getFloat() {
      return v;
    }

    @Override
    public String toString() {
      return Float.toString(v);
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // FloatValue

  public static class DoubleValue extends BaseValue {
    private final double v;

    public DoubleValue(double v) {
      super(Type.DOUBLE);
      this.v = v;
    }

    @Override
    public double getDouble() {
      return v;
    }

    @Override
    public String toString() {
      return Double.toString(v);
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // DoubleValue

  public static class DecimalValue extends BaseValue {
    private final BigDecimal v;

    public DecimalValue(BigDecimal v) {
      super(Type.DECIMAL);
      this.v = v;
    }

    @Override
    public BigDecimal getDecimal() {
      return v;
    }

    @Override
    public String toString() {
      // Delegates to the wrapped object, so a null BigDecimal given to the constructor makes
      // toString throw NullPointerException; the date, time, timestamp, interval and binary
      // classes behave the same.
      return v.toString();
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // DecimalValue

  public static class DateValue extends BaseValue {
    private final ODate v;

    public DateValue(ODate v) {
      super(Type.DATE);
      this.v = v;
    }

    @Override
    public ODate getDate() {
      return v;
    }

    @Override
    public String toString() {
      return v.toString();
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // DateValue

  public static class TimeValue extends BaseValue {
    private final OTime v;

    public TimeValue(OTime v) {
      super(Type.TIME);
      this.v = v;
    }

    @Override
    public OTime getTime() {
      return v;
    }

    @Override
    public String toString() {
      return v.toString();
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // TimeValue

  public static class TimestampValue extends BaseValue {
    private final OTimestamp v;

    public TimestampValue(OTimestamp v) {
      super(Type.TIMESTAMP);
      this.v = v;
    }

    @Override
    public OTimestamp getTimestamp() {
      return v;
    }

    @Override
    public String toString() {
      return v.toString();
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // TimestampValue

  public static class IntervalValue extends BaseValue {
    private final OInterval v;

    public IntervalValue(OInterval v) {
      super(Type.INTERVAL);
      this.v = v;
    }

    @Override
    public OInterval getInterval() {
      return v;
    }

    @Override
    public String toString() {
      return v.toString();
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // IntervalValue

  public static class BinaryValue extends BaseValue {
    private final ByteBuffer v;

    public BinaryValue(ByteBuffer v) {
      super(Type.BINARY);
      this.v = v;
    }

    @Override
    public ByteBuffer getBinary() {
      // Returns the caller's ByteBuffer itself, not a duplicate, so relative reads by one holder
      // move the position that every other holder sees.
      return v;
    }

    @Override
    public String toString() {
      // ByteBuffer.toString describes position, limit and capacity, not the bytes.
      return v.toString();
    }

    @Override
    public Object getObject() {
      return v;
    }
  } // BinaryValue
}
