// Stand-in for the database's index row-key format: an order-preserving byte encoding of OJAI
// values, which orders the rows of the in-memory secondary indexes, and the comparator that sorts
// values in that same order.
package com.galvitor.db.indexrowkeyfmt;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import org.ojai.Value;
import org.ojai.util.Values;

public final class IndexRowKeyEncoder {

  // The first byte of an encoded value is its kind, in index order: booleans, numbers (compared
  // by value whatever their type), strings, binaries, dates, times, timestamps, intervals, maps,
  // arrays, then null and a missing value last. The tags of present values lie in 0x30..0x88, so
  // their inverted (descending) forms stay below the null and missing tags.
  private static final int BOOLEAN = 0x30;
  private static final int NEG_INFINITY = 0x40;
  private static final int NEGATIVE = 0x41;
  private static final int ZERO = 0x42;
  private static final int POSITIVE = 0x43;
  private static final int POS_INFINITY = 0x44;
  private static final int NAN = 0x45;
  private static final int STRING = 0x50;
  private static final int BINARY = 0x58;
  private static final int DATE = 0x60;
  private static final int TIME = 0x68;
  private static final int TIMESTAMP = 0x70;
  private static final int INTERVAL = 0x78;
  private static final int MAP = 0x80;
  private static final int ARRAY = 0x88;
  private static final int NULL = 0xE0;
  private static final int MISSING = 0xF0;

  /** Index-key order of values; a Java null (missing value) is allowed and sorts last. */
  public static final Comparator<Value> VALUE_COMPARATOR = new Comparator<Value>() {
    @Override
    public int compare(Value v1, Value v2) {
      return compareBytes(encode(v1, false), encode(v2, false));
    }
  };

  private IndexRowKeyEncoder() {
  }

  /**
   * Encodes one value (null for a missing one) so that the unsigned byte order of the encodings is
   * the index order. Every encoding is self-delimiting, so encodings can be concatenated into a
   * key of several fields. A descending field has its bytes inverted, except for null and missing
   * values, which stay last in both orders.
   */
  public static byte[] encode(Value value, boolean descending) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int tag = encodeTo(out, value);
    byte[] bytes = out.toByteArray();
    if (descending && tag != NULL && tag != MISSING) {
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) ~bytes[i];
      }
    }
    return bytes;
  }

  /** Unsigned lexicographic order of byte strings. */
  public static int compareBytes(byte[] b1, byte[] b2) {
    int n = Math.min(b1.length, b2.length);
    for (int i = 0; i < n; i++) {
      int diff = (b1[i] & 0xFF) - (b2[i] & 0xFF);
      if (diff != 0) {
        return diff;
      }
    }
    return b1.length - b2.length;
  }

  /** Lower-case hex form of the bytes; String order of two such forms is their byte order. */
  public static String toHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      chars[2 * i] = Character.forDigit((bytes[i] >> 4) & 0xF, 16);
      chars[2 * i + 1] = Character.forDigit(bytes[i] & 0xF, 16);
    }
    return new String(chars);
  }

  private static int encodeTo(ByteArrayOutputStream out, Value value) {
    if (value == null) {
      out.write(MISSING);
      return MISSING;
    }
    switch (value.getType()) {
    case NULL:
      out.write(NULL);
      return NULL;
    case BOOLEAN:
      out.write(BOOLEAN);
      out.write(value.getBoolean() ? 1 : 0);
      return BOOLEAN;
    case BYTE:
    case SHORT:
    case INT:
    case LONG:
      return encodeNumber(out, BigDecimal.valueOf(Values.asLong(value)));
    case FLOAT:
    case DOUBLE:
      double d = Values.asDouble(value);
      if (Double.isNaN(d)) {
        out.write(NAN);
        return NAN;
      } else if (Double.isInfinite(d)) {
        int tag = d > 0 ? POS_INFINITY : NEG_INFINITY;
        out.write(tag);
        return tag;
      }
      return encodeNumber(out, new BigDecimal(d));
    case DECIMAL:
      return encodeNumber(out, value.getDecimal());
    case STRING:
      out.write(STRING);
      writeEscaped(out, value.getString().getBytes(StandardCharsets.UTF_8));
      return STRING;
    case BINARY:
      ByteBuffer buffer = value.getBinary().duplicate();
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      out.write(BINARY);
      writeEscaped(out, bytes);
      return BINARY;
    case DATE:
      out.write(DATE);
      writeInt(out, value.getDate().toDaysSinceEpoch() ^ Integer.MIN_VALUE);
      return DATE;
    case TIME:
      out.write(TIME);
      writeInt(out, value.getTime().toTimeInMillis() ^ Integer.MIN_VALUE);
      return TIME;
    case TIMESTAMP:
      out.write(TIMESTAMP);
      writeLong(out, value.getTimestamp().getMillis() ^ Long.MIN_VALUE);
      return TIMESTAMP;
    case INTERVAL:
      out.write(INTERVAL);
      writeLong(out, value.getInterval().getTimeInMillis() ^ Long.MIN_VALUE);
      return INTERVAL;
    default:
      // Maps and arrays have no natural order; their JSON text gives them a stable one.
      int tag = value.getType() == Value.Type.MAP ? MAP : ARRAY;
      out.write(tag);
      writeEscaped(out, Values.asJsonString(value).getBytes(StandardCharsets.UTF_8));
      return tag;
    }
  }

  /**
   * A number n = 0.d1d2...dk * 10^e (k digits, no trailing zeros) is written as its sign tag, e,
   * then the digits (as 1..10) and a 0 terminator, so that a longer digit string sorts after its
   * prefix. Negative numbers have e and the digits inverted so that larger magnitudes sort first.
   */
  private static int encodeNumber(ByteArrayOutputStream out, BigDecimal number) {
    int sign = number.signum();
    if (sign == 0) {
      out.write(ZERO);
      return ZERO;
    }
    BigDecimal stripped = number.stripTrailingZeros();
    String digits = stripped.unscaledValue().abs().toString();
    int exponent = digits.length() - stripped.scale();
    int flip = sign > 0 ? 0 : 0xFF;
    int tag = sign > 0 ? POSITIVE : NEGATIVE;
    out.write(tag);
    int e = exponent ^ Integer.MIN_VALUE;
    for (int shift = 24; shift >= 0; shift -= 8) {
      out.write(((e >>> shift) & 0xFF) ^ flip);
    }
    for (int i = 0; i < digits.length(); i++) {
      out.write((digits.charAt(i) - '0' + 1) ^ flip);
    }
    out.write(flip);
    return tag;
  }

  /** Byte 0 is written as 0 0xFF and the end as 0 0, so a prefix sorts first. */
  private static void writeEscaped(ByteArrayOutputStream out, byte[] bytes) {
    for (byte b : bytes) {
      out.write(b);
      if (b == 0) {
        out.write(0xFF);
      }
    }
    out.write(0);
    out.write(0);
  }

  private static void writeInt(ByteArrayOutputStream out, int v) {
    for (int shift = 24; shift >= 0; shift -= 8) {
      out.write((v >>> shift) & 0xFF);
    }
  }

  private static void writeLong(ByteArrayOutputStream out, long v) {
    for (int shift = 56; shift >= 0; shift -= 8) {
      out.write((int) ((v >>> shift) & 0xFF));
    }
  }
}
