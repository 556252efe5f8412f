// Part of the stand-in for the database client's conditions: the values a condition holds and
// compares. Values are kept as plain Java objects (Integer, String, ODate, ByteBuffer, Map, List,
// null for NULL, ...), so their OJAI type is the type of the object.
package com.galvitor.db.impl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.ojai.util.Values;

final class ConditionValues {

  private ConditionValues() {
  }

  /**
   * Turns documents and OJAI values, also inside maps and lists, into plain Java objects:
   * Document to Map, Value to its object, NULL to null.
   */
  static Object normalize(Object o) {
    if (o instanceof Document) {
      return normalize(((Document) o).asMap());
    } else if (o instanceof Map) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        map.put(String.valueOf(e.getKey()), normalize(e.getValue()));
      }
      return map;
    } else if (o instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object item : (List<?>) o) {
        list.add(normalize(item));
      }
      return list;
    } else if (o instanceof Value) {
      // After Map and List: OJAI's JSON lists and maps are Values whose object is themselves.
      Value v = (Value) o;
      return v.getType() == Value.Type.NULL ? null : normalize(v.getObject());
    } else if (o instanceof ByteBuffer) {
      return ((ByteBuffer) o).duplicate();
    }
    return o;
  }

  static Value.Type typeOf(Object o) {
    if (o == null) return Value.Type.NULL;
    if (o instanceof Boolean) return Value.Type.BOOLEAN;
    if (o instanceof String) return Value.Type.STRING;
    if (o instanceof Byte) return Value.Type.BYTE;
    if (o instanceof Short) return Value.Type.SHORT;
    if (o instanceof Integer) return Value.Type.INT;
    if (o instanceof Long) return Value.Type.LONG;
    if (o instanceof Float) return Value.Type.FLOAT;
    if (o instanceof Double) return Value.Type.DOUBLE;
    if (o instanceof BigDecimal) return Value.Type.DECIMAL;
    if (o instanceof ODate) return Value.Type.DATE;
    if (o instanceof OTime) return Value.Type.TIME;
    if (o instanceof OTimestamp) return Value.Type.TIMESTAMP;
    if (o instanceof OInterval) return Value.Type.INTERVAL;
    if (o instanceof ByteBuffer) return Value.Type.BINARY;
    if (o instanceof Map) return Value.Type.MAP;
    if (o instanceof List) return Value.Type.ARRAY;
    throw new IllegalArgumentException("Not an OJAI value: " + o.getClass().getName());
  }

  private static boolean isNumber(Object o) {
    return o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long
        || o instanceof Float || o instanceof Double || o instanceof BigDecimal;
  }

  private static BigDecimal toDecimal(Number n) {
    if (n instanceof BigDecimal) return (BigDecimal) n;
    if (n instanceof Float || n instanceof Double) return BigDecimal.valueOf(n.doubleValue());
    return BigDecimal.valueOf(n.longValue());
  }

  /**
   * OJAI order between two values: negative, zero or positive; null when they cannot be compared.
   * All numeric types compare by value with each other. Other types compare only with their own
   * type; maps are only equal or not, lists compare element by element.
   */
  static Integer compare(Object a, Object b) {
    if (a == null || b == null) {
      return (a == null && b == null) ? Integer.valueOf(0) : null;
    }
    if (isNumber(a) && isNumber(b)) {
      Number x = (Number) a;
      Number y = (Number) b;
      if (x instanceof BigDecimal || y instanceof BigDecimal) {
        return toDecimal(x).compareTo(toDecimal(y));
      }
      if (x instanceof Float || x instanceof Double || y instanceof Float || y instanceof Double) {
        double dx = x.doubleValue();
        double dy = y.doubleValue();
        return dx == dy ? 0 : Double.compare(dx, dy);
      }
      return Long.compare(x.longValue(), y.longValue());
    }
    Value.Type ta = typeOf(a);
    if (ta != typeOf(b)) {
      return null;
    }
    switch (ta) {
    case BOOLEAN:
      return Boolean.compare((Boolean) a, (Boolean) b);
    case STRING:
      return ((String) a).compareTo((String) b);
    case DATE:
      return ((ODate) a).compareTo((ODate) b);
    case TIME:
      return ((OTime) a).compareTo((OTime) b);
    case TIMESTAMP:
      return ((OTimestamp) a).compareTo((OTimestamp) b);
    case INTERVAL:
      return Long.compare(((OInterval) a).getTimeInMillis(), ((OInterval) b).getTimeInMillis());
    case BINARY:
      return compareBytes((ByteBuffer) a, (ByteBuffer) b);
    case ARRAY:
      return compareLists((List<?>) a, (List<?>) b);
    case MAP:
      return mapsEqual((Map<?, ?>) a, (Map<?, ?>) b) ? Integer.valueOf(0) : null;
    default:
      return null;
    }
  }

  static boolean valueEquals(Object a, Object b) {
    Integer c = compare(a, b);
    return c != null && c == 0;
  }

  private static int compareBytes(ByteBuffer a, ByteBuffer b) {
    int n = Math.min(a.remaining(), b.remaining());
    for (int i = 0; i < n; i++) {
      int c = Integer.compare(a.get(a.position() + i) & 0xff, b.get(b.position() + i) & 0xff);
      if (c != 0) {
        return c;
      }
    }
    return Integer.compare(a.remaining(), b.remaining());
  }

  private static Integer compareLists(List<?> a, List<?> b) {
    Iterator<?> ia = a.iterator();
    Iterator<?> ib = b.iterator();
    while (ia.hasNext() && ib.hasNext()) {
      Integer c = compare(ia.next(), ib.next());
      if (c == null || c != 0) {
        return c;
      }
    }
    return Boolean.compare(ia.hasNext(), ib.hasNext());
  }

  private static boolean mapsEqual(Map<?, ?> a, Map<?, ?> b) {
    if (a.size() != b.size()) {
      return false;
    }
    for (Map.Entry<?, ?> e : a.entrySet()) {
      if (!b.containsKey(e.getKey()) || !valueEquals(e.getValue(), b.get(e.getKey()))) {
        return false;
      }
    }
    return true;
  }

  /** The size that sizeOf() tests: characters, elements, entries or bytes; null for others. */
  static Long sizeOf(Object o) {
    if (o instanceof String) return (long) ((String) o).length();
    if (o instanceof List) return (long) ((List<?>) o).size();
    if (o instanceof Map) return (long) ((Map<?, ?>) o).size();
    if (o instanceof ByteBuffer) return (long) ((ByteBuffer) o).remaining();
    return null;
  }

  /** One literal callback for the value. */
  @SuppressWarnings("unchecked")
  static void visitLiteral(ConditionVisitor visitor, Object o) {
    switch (typeOf(o)) {
    case NULL: visitor.nullLiteral(); break;
    case BOOLEAN: visitor.booleanLiteral((Boolean) o); break;
    case STRING: visitor.stringLiteral((String) o); break;
    case BYTE: visitor.byteLiteral((Byte) o); break;
    case SHORT: visitor.shortLiteral((Short) o); break;
    case INT: visitor.intLiteral((Integer) o); break;
    case LONG: visitor.longLiteral((Long) o); break;
    case FLOAT: visitor.floatLiteral((Float) o); break;
    case DOUBLE: visitor.doubleLiteral((Double) o); break;
    case DECIMAL: visitor.decimalLiteral((BigDecimal) o); break;
    case DATE: visitor.dateLiteral((ODate) o); break;
    case TIME: visitor.timeLiteral((OTime) o); break;
    case TIMESTAMP: visitor.timestampLiteral((OTimestamp) o); break;
    case INTERVAL: visitor.intervalLiteral((OInterval) o); break;
    case BINARY: visitor.binaryLiteral(((ByteBuffer) o).duplicate()); break;
    case MAP: visitor.mapLiteral((Map<String, Object>) o); break;
    case ARRAY: visitor.arrayLiteral((List<Object>) o); break;
    default: throw new IllegalArgumentException("Unknown value type " + typeOf(o));
    }
  }

  /**
   * OJAI extended JSON of a value, e.g. {"$numberInt":42}. A double is always written with a
   * fraction or exponent, so that reading it back gives a double again.
   */
  static void appendJson(StringBuilder sb, Object o) {
    if (o instanceof Double) {
      sb.append(o.toString());
    } else if (o instanceof Map) {
      sb.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        if (!first) sb.append(',');
        first = false;
        appendJsonString(sb, String.valueOf(e.getKey()));
        sb.append(':');
        appendJson(sb, e.getValue());
      }
      sb.append('}');
    } else if (o instanceof List) {
      sb.append('[');
      boolean first = true;
      for (Object item : (List<?>) o) {
        if (!first) sb.append(',');
        first = false;
        appendJson(sb, item);
      }
      sb.append(']');
    } else if (o instanceof ByteBuffer) {
      sb.append(Values.asJsonString(JsonValueBuilder.initFrom(((ByteBuffer) o).duplicate())));
    } else {
      sb.append(Values.asJsonString(JsonValueBuilder.initFromObject(o)));
    }
  }

  static void appendJsonString(StringBuilder sb, String s) {
    sb.append(Values.asJsonString(JsonValueBuilder.initFrom(s)));
  }

  static String toJson(Object o) {
    StringBuilder sb = new StringBuilder();
    appendJson(sb, o);
    return sb.toString();
  }
}
