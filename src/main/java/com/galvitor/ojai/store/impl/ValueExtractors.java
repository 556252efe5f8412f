/*
 * Turns the rows of Drill value vectors into fields of OJAI documents. fromValueVector reads a
 * vector's metadata, which gives its name, minor type and data mode, and returns one extractor
 * bound to that vector's accessor. The caller then calls extract(doc, iRow) on that extractor for
 * each row, and each call writes at most one field into the document. The nullable, repeated and
 * map extractors leave the field unset for null rows, empty lists or empty maps. The "_id" column
 * is routed to setId instead of a normal field. Nested Drill lists and maps are rebuilt as plain
 * Java lists and maps by the private recursive helpers at the end.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.rowcol.DBDocumentImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.drill.common.types.TypeProtos;
import org.apache.drill.exec.proto.UserBitShared;
import org.apache.drill.exec.util.Text;
import org.apache.drill.exec.vector.BigIntVector;
import org.apache.drill.exec.vector.BitVector;
import org.apache.drill.exec.vector.DateVector;
import org.apache.drill.exec.vector.Float4Vector;
import org.apache.drill.exec.vector.Float8Vector;
import org.apache.drill.exec.vector.IntVector;
import org.apache.drill.exec.vector.NullableBigIntVector;
import org.apache.drill.exec.vector.NullableBitVector;
import org.apache.drill.exec.vector.NullableDateVector;
import org.apache.drill.exec.vector.NullableFloat4Vector;
import org.apache.drill.exec.vector.NullableFloat8Vector;
import org.apache.drill.exec.vector.NullableIntVector;
import org.apache.drill.exec.vector.NullableSmallIntVector;
import org.apache.drill.exec.vector.NullableTimeStampVector;
import org.apache.drill.exec.vector.NullableTimeVector;
import org.apache.drill.exec.vector.NullableTinyIntVector;
import org.apache.drill.exec.vector.NullableVar16CharVector;
import org.apache.drill.exec.vector.NullableVarBinaryVector;
import org.apache.drill.exec.vector.NullableVarCharVector;
import org.apache.drill.exec.vector.SmallIntVector;
import org.apache.drill.exec.vector.TimeStampVector;
import org.apache.drill.exec.vector.TimeVector;
import org.apache.drill.exec.vector.TinyIntVector;
import org.apache.drill.exec.vector.ValueVector;
import org.apache.drill.exec.vector.Var16CharVector;
import org.apache.drill.exec.vector.VarBinaryVector;
import org.apache.drill.exec.vector.VarCharVector;
import org.apache.drill.exec.vector.complex.MapVector;
import org.apache.drill.exec.vector.complex.RepeatedValueVector;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.ojai.Value;
import org.ojai.exceptions.OjaiException;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Holds only static nested extractor classes, the shared UTC zone, the conversion helpers and the
 * factory, so it is never instantiated for state.
 */
public class ValueExtractors {
  /**
   * Handles any vector whose data mode is REPEATED, whatever its minor type. Each row holds a list
   * of elements and is written as one list field.
   */
  public static class RepeatedScalarValueExtractor extends ValueExtractor {
    /**
     * Typed as the general accessor because the factory hands in a RepeatedAccessor for every
     * repeated minor type, and getObject is all this class needs.
     */
    private final ValueVector.Accessor accessor;

    /**
     * Every constructor in this file reads the vector's value count once, at construction, and
     * passes it to the base class together with the field name.
     */
    public RepeatedScalarValueExtractor(String fieldName, ValueVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // A null row leaves the field absent from the document rather than setting it to null.
      if(!accessor.isNull(iRow)) {
        // For a repeated vector, getObject returns the row's elements as a List. Nested elements
        // may themselves be Text, maps or lists.
        List<?> vList = (List<?>)accessor.getObject(iRow);
        // An empty list is skipped as well, so an empty array and a null array both produce no
        // field.
        if (vList.size() > 0) {
          // The list is rebuilt recursively, so Text elements become String and nested maps and
          // lists are converted too.
          doc.set(fieldPath, drillListToOjaiList(vList));
        }
      }
    }
  }

  /**
   * Required (non-nullable) 64-bit integer column. Extractors without a Nullable prefix never call
   * isNull and write a value for every row.
   */
  public static class BigIntValueExtractor extends ValueExtractor {
    private final BigIntVector.Accessor accessor;

    public BigIntValueExtractor(String fieldName, BigIntVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // getObject returns a boxed Long, which is unboxed here so that the long overload of set is
      // the one chosen.
      long v = accessor.getObject(iRow);
      doc.set(fieldPath, v);
    }
  }

  /**
   * Nullable variants share one pattern: check isNull first and return without touching the
   * document when the row is null.
   */
  public static class NullableBigIntValueExtractor extends ValueExtractor {
    private final NullableBigIntVector.Accessor accessor;

    public NullableBigIntValueExtractor(String fieldName, NullableBigIntVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // Skipping null rows means the document has no such key, which is not the same as holding an
      // explicit null value.
      if(!accessor.isNull(iRow)) {
        long v = accessor.getObject(iRow);
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * Shared by the date and time extractors so that stored millisecond values are split into
   * calendar fields in UTC, not in the JVM default zone.
   */
  private static final DateTimeZone TIME_ZONE_UTC = DateTimeZone.forID("UTC");

  /**
   * Converts a Drill DATE, stored as milliseconds since the epoch, into an ODate holding only
   * year, month and day.
   */
  public static class DateValueExtractor extends ValueExtractor {
    private final DateVector.Accessor accessor;

    public DateValueExtractor(String fieldName, DateVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // Interpreting the millis in UTC keeps the day stable across JVM time zones. For example,
      // 86400000 ms becomes 1970-01-02.
      LocalDate localDate = new LocalDate(accessor.get(iRow), TIME_ZONE_UTC);
      // Only the calendar fields are carried over, so any time-of-day part in the stored millis is
      // dropped.
      final ODate oDate = new ODate(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth());
      doc.set(fieldPath, oDate);
    }
  }

  /**
   * Same conversion as DateValueExtractor, but only for rows whose null bit is clear.
   */
  public static class NullableDateValueExtractor extends ValueExtractor {
    private final NullableDateVector.Accessor accessor;

    public NullableDateValueExtractor(String fieldName, NullableDateVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // get is called only after isNull, so the raw value of a null slot is never turned into a
      // date.
      if(!accessor.isNull(iRow)) {
        LocalDate localDate = new LocalDate(accessor.get(iRow), TIME_ZONE_UTC);
        final ODate oDate = new ODate(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth());
        doc.set(fieldPath, oDate);
      }
    }
  }

  /**
   * Required 32-bit integer column, written as an int for every row.
   */
  public static class IntValueExtractor extends ValueExtractor {
    private final IntVector.Accessor accessor;

    public IntValueExtractor(String fieldName, IntVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // Boxed Integer from getObject, unboxed so that the int overload of set is used.
      int v = accessor.getObject(iRow);
      doc.set(fieldPath, v);
    }
  }

  public static class NullableIntValueExtractor extends ValueExtractor {
    private final NullableIntVector.Accessor accessor;

    public NullableIntValueExtractor(String fieldName, NullableIntVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        int v = accessor.getObject(iRow);
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * Drill stores booleans as single bits, which come back as an int from get.
   */
  public static class BooleanValueExtractor extends ValueExtractor {
    private final BitVector.Accessor accessor;

    public BooleanValueExtractor(String fieldName, BitVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // get returns 0 or 1 for a bit vector.
      int v = accessor.get(iRow);
      // Any nonzero value maps to true, so 1 becomes true and 0 becomes false.
      doc.set(fieldPath, (v != 0));
    }
  }

  /**
   * Nullable bit column. A null row writes nothing; otherwise it writes the same 0/1 to boolean
   * mapping.
   */
  public static class NullableBooleanValueExtractor extends ValueExtractor {
    private final NullableBitVector.Accessor accessor;

    public NullableBooleanValueExtractor(String fieldName, NullableBitVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        int v = accessor.get(iRow);
        doc.set(fieldPath, (v != 0));
      }
    }
  }

  /**
   * FLOAT4 maps to a Java float, which keeps single precision in the document.
   */
  public static class FloatValueExtractor extends ValueExtractor {
    private final Float4Vector.Accessor accessor;

    public FloatValueExtractor(String fieldName, Float4Vector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // get returns the primitive directly, which avoids the boxing that getObject would do.
      float v = accessor.get(iRow);
      doc.set(fieldPath, v);
    }
  }

  public static class NullableFloatValueExtractor extends ValueExtractor {
    private final NullableFloat4Vector.Accessor accessor;

    public NullableFloatValueExtractor(String fieldName, NullableFloat4Vector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        float v = accessor.get(iRow);
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * FLOAT8 maps to a Java double.
   */
  public static class DoubleValueExtractor extends ValueExtractor {
    private final Float8Vector.Accessor accessor;

    public DoubleValueExtractor(String fieldName, Float8Vector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      double v = accessor.get(iRow);
      doc.set(fieldPath, v);
    }
  }

  public static class NullableDoubleValueExtractor extends ValueExtractor {
    private final NullableFloat8Vector.Accessor accessor;

    public NullableDoubleValueExtractor(String fieldName, NullableFloat8Vector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        double v = accessor.get(iRow);
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * SMALLINT maps to a Java short, so the document keeps the narrow integer type instead of
   * widening it to int.
   */
  public static class ShortValueExtractor extends ValueExtractor {
    private final SmallIntVector.Accessor accessor;

    public ShortValueExtractor(String fieldName, SmallIntVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      short v = accessor.get(iRow);
      doc.set(fieldPath, v);
    }
  }

  public static class NullableShortValueExtractor extends ValueExtractor {
    private final NullableSmallIntVector.Accessor accessor;

    public NullableShortValueExtractor(String fieldName, NullableSmallIntVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        short v = accessor.get(iRow);
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * TINYINT maps to a Java byte.
   */
  public static class ByteValueExtractor extends ValueExtractor {
    private final TinyIntVector.Accessor accessor;

    public ByteValueExtractor(String fieldName, TinyIntVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // The value stays a byte; Java byte is signed, so stored values read back in -128..127.
      byte v = accessor.get(iRow);
      doc.set(fieldPath, v);
    }
  }

  public static class NullableByteValueExtractor extends ValueExtractor {
    private final NullableTinyIntVector.Accessor accessor;

    public NullableByteValueExtractor(String fieldName, NullableTinyIntVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        byte v = accessor.get(iRow);
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * Converts a Drill TIME value, in milliseconds, into an OTime with millisecond precision.
   */
  public static class TimeValueExtractor extends ValueExtractor {
    private final TimeVector.Accessor accessor;

    public TimeValueExtractor(String fieldName, TimeVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // Reading the millis in UTC maps them straight to clock fields. For example, 3723004 ms
      // becomes 01:02:03.004.
      LocalTime localTime = new LocalTime(accessor.get(iRow), TIME_ZONE_UTC);
      // Hour, minute, second and millisecond are copied one by one, so no time zone travels with
      // the OTime.
      final OTime v = new OTime(localTime.getHourOfDay(), localTime.getMinuteOfHour(),
        localTime.getSecondOfMinute(), localTime.getMillisOfSecond());
      doc.set(fieldPath, v);
    }
  }

  /**
   * Nullable TIME column. It uses the same UTC conversion, applied only after the null check.
   */
  public static class NullableTimeValueExtractor extends ValueExtractor {
    private final NullableTimeVector.Accessor accessor;

    public NullableTimeValueExtractor(String fieldName, NullableTimeVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        LocalTime localTime = new LocalTime(accessor.get(iRow), TIME_ZONE_UTC);
        final OTime v = new OTime(localTime.getHourOfDay(), localTime.getMinuteOfHour(),
          localTime.getSecondOfMinute(), localTime.getMillisOfSecond());
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * TIMESTAMP values are passed through as epoch milliseconds with no zone conversion, unlike DATE
   * and TIME.
   */
  public static class TimestampValueExtractor extends ValueExtractor {
    private final TimeStampVector.Accessor accessor;

    public TimestampValueExtractor(String fieldName, TimeStampVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // OTimestamp is built straight from the raw long that get returns.
      final OTimestamp v = new OTimestamp(accessor.get(iRow));
      doc.set(fieldPath, v);
    }
  }

  /**
   * Nullable TIMESTAMP column. Null rows leave the field absent.
   */
  public static class NullableTimestampValueExtractor extends ValueExtractor {
    private final NullableTimeStampVector.Accessor accessor;

    public NullableTimestampValueExtractor(String fieldName, NullableTimeStampVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        final OTimestamp v = new OTimestamp(accessor.get(iRow));
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * Handles a REQUIRED map (struct) vector and writes each row as a nested map field. Repeated
   * maps are caught earlier by the REPEATED branch of the factory.
   */
  public static class MapValueExtractor extends ValueExtractor {
    private final MapVector.Accessor accessor;

    public MapValueExtractor(String fieldName, MapVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // getObject on a map vector returns the row's child values keyed by child name. It is an
      // unchecked cast, so the keys are assumed to be Strings.
      final Map<String,Object> v = (Map<String, Object>)accessor.getObject(iRow);
      // An empty map is skipped, so the document gets no empty sub-document.
      if (v.size() > 0) {
        doc.set(fieldPath, drillMapToOjaiMap(v));
      }
    }
  }

  /**
   * Var16Char accessors already return a Java String, so no Text conversion is needed, unlike
   * VARCHAR.
   */
  public static class Var16CharValueExtractor extends ValueExtractor {
    private final Var16CharVector.Accessor accessor;

    public Var16CharValueExtractor(String fieldName, Var16CharVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // The String goes straight to set; nothing is converted here.
      String v = accessor.getObject(iRow);
      doc.set(fieldPath, v);
    }
  }

  public static class NullableVar16CharValueExtractor extends ValueExtractor {
    private final NullableVar16CharVector.Accessor accessor;

    public NullableVar16CharValueExtractor(String fieldName, NullableVar16CharVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        String v = accessor.getObject(iRow);
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * Binary column written as the byte array that getObject returns for the row.
   */
  public static class VarBinaryValueExtractor extends ValueExtractor {
    private final VarBinaryVector.Accessor accessor;

    public VarBinaryValueExtractor(String fieldName, VarBinaryVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // The array from getObject is handed to set unchanged.
      byte[] v = accessor.getObject(iRow);
      doc.set(fieldPath, v);
    }
  }

  /**
   * Nullable binary column. It is also the base of the binary "_id" extractor, which reuses its
   * accessor.
   */
  public static class NullableVarBinaryValueExtractor extends ValueExtractor {
    /**
     * Protected rather than private so that VarBinaryIdValueExtractor can read the same accessor.
     */
    protected final NullableVarBinaryVector.Accessor accessor;

    public NullableVarBinaryValueExtractor(String fieldName, NullableVarBinaryVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        byte[] v = accessor.getObject(iRow);
        doc.set(fieldPath, v);
      }
    }
  }

  /**
   * Writes a binary "_id" column through setId instead of set. The field name is fixed to "_id" in
   * the super call.
   */
  public static class VarBinaryIdValueExtractor extends NullableVarBinaryValueExtractor {
    /**
     * Kept per extractor and passed unchanged to setId on every row.
     */
    private final boolean excludeId;

    public VarBinaryIdValueExtractor(NullableVarBinaryVector.Accessor accessor, boolean excludeId) {
      super("_id", accessor);
      this.excludeId = excludeId;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // This override does not call isNull before reading the row, unlike the parent's extract.
      byte[] v = accessor.getObject(iRow);
      // The id is wrapped as an anonymous Value of type BINARY so that setId receives a typed
      // value rather than a raw array.
      final Value value = new Values.BaseValue(Value.Type.BINARY) {
        @Override
        public ByteBuffer getBinary() {
          // ByteBuffer.wrap does not copy: each call returns a new buffer positioned at 0 over the
          // same array v.
          return ByteBuffer.wrap(v);
        }

        @Override
        public Object getObject() {
          return ByteBuffer.wrap(v);
        }
      };
      // The document's id is set through setId, so nothing is written through the ordinary
      // fieldPath path.
      doc.setId(value, excludeId);
    }
  }

  /**
   * Required VARCHAR column. Drill hands back its Text type, which is turned into a Java String
   * before it is stored.
   */
  public static class VarCharValueExtractor extends ValueExtractor {
    private final VarCharVector.Accessor accessor;

    public VarCharValueExtractor(String fieldName, VarCharVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // For a required vector, getObject returns Text, not String.
      Text v = accessor.getObject(iRow);
      doc.set(fieldPath, v.toString());
    }
  }

  /**
   * Nullable VARCHAR column. It is also the base of the string "_id" extractor.
   */
  public static class NullableVarCharValueExtractor extends ValueExtractor {
    /**
     * Protected so that VarCharIdValueExtractor can read rows from the same accessor.
     */
    protected final NullableVarCharVector.Accessor accessor;

    public NullableVarCharValueExtractor(String fieldName, NullableVarCharVector.Accessor accessor) {
      super(fieldName, accessor.getValueCount());
      this.accessor = accessor;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      if(!accessor.isNull(iRow)) {
        Text v = accessor.getObject(iRow);
        doc.set(fieldPath, v.toString());
      }
    }
  }

  /**
   * Writes a VARCHAR "_id" column as a STRING-typed id value through setId.
   */
  public static class VarCharIdValueExtractor extends NullableVarCharValueExtractor {
    private final boolean excludeId;

    public VarCharIdValueExtractor(NullableVarCharVector.Accessor accessor, boolean excludeId) {
      super("_id", accessor);
      this.excludeId = excludeId;
    }

    @Override
    public void extract(DBDocumentImpl doc, int iRow) {
      // Like the binary id extractor, this reads the row without first checking isNull.
      final Text v = accessor.getObject(iRow);
      // getString and getObject both convert the captured Text on each call, so they return equal
      // String values.
      final Value value = new Values.BaseValue(Value.Type.STRING) {
        @Override
        public String getString() {
          return v.toString();
        }

        @Override
        public Object getObject() {
          return v.toString();
        }
      };

      // excludeId is forwarded unchanged, exactly as in the binary id path.
      doc.setId(value, excludeId);
    }
  }

  /**
   * <p>Converts the object returned from Drill's vector accessor to its corresponding
   * type in Ojai's data model. Drill lists and maps are converted to Ojai lists and maps,
   * recursively, since a map's value can be any type, including lists or maps.
   * <p>
   * Drill accessor's Period is not converted to OInterval.</p>
   */
  private static Object drillObjectToOjaiObject(Object drillObject) {
    // Drill accessors return the Text data type instead of java String.
    if (drillObject instanceof Text) {
      // Converting here makes Text inside nested lists and maps end up as String, matching the
      // top-level VARCHAR extractors.
      return ((Text) drillObject).toString();
    } else if (drillObject instanceof Map<?,?>) {
      // Unchecked cast: map keys are assumed to be Strings, as they are for Drill map vectors.
      return drillMapToOjaiMap((Map<String, Object>) drillObject);
    } else if (drillObject instanceof List) {
      // Lists recurse through drillListToOjaiList, so a list of maps of lists is converted at
      // every depth.
      return drillListToOjaiList((List<?>) drillObject);
    }

    // Every other object, such as boxed numbers, byte arrays or a Drill Period, is returned as is.
    return drillObject;
  }

  /**
   * Builds a new list in the same order as the Drill list, converting each element. An empty input
   * gives an empty list.
   */
  private static List<?> drillListToOjaiList(List<?> drillList) {
    // Presized to the input length, since exactly one element is added for each input element.
    final List<Object> ojaiList = new ArrayList<Object>(drillList.size());
    for(Object drillObject : drillList) {
      ojaiList.add(drillObjectToOjaiObject(drillObject));
    }
    return ojaiList;
  }

  /**
   * Builds a new map with each value converted. For example, {a: Text "x", b: [Text "y"]} becomes
   * {a: "x", b: ["y"]}.
   */
  private static Map<String, Object> drillMapToOjaiMap(Map<String, Object> drillMap) {
    // HashMap does not keep the Drill map's key order, so entries may be written to the document
    // in a different order.
    final Map<String, Object> ojaiMap = new HashMap<String, Object>();
    for(Map.Entry<String, Object> drillEntry : drillMap.entrySet()) {
      // The value of a map entry could be a map, a list or any other types.
      ojaiMap.put(drillEntry.getKey(), drillObjectToOjaiObject(drillEntry.getValue()));
    }

    // A new map is always returned; the Drill map itself is never modified.
    return ojaiMap;
  }

  /**
   * Picks the extractor for one vector from its name, minor type and data mode, and binds it to
   * that vector's accessor. The returned extractor is then called once per row.
   */
  public static ValueExtractor fromValueVector(ValueVector vv, boolean excludeId) {
    // All type information comes from the vector's serialized metadata, not from its Java class.
    final UserBitShared.SerializedField serializedField = vv.getMetadata();
    final String fieldName = serializedField.getNamePart().getName();
    final TypeProtos.MajorType majorType = serializedField.getMajorType();
    final TypeProtos.MinorType minorType = majorType.getMinorType();
    final ValueVector.Accessor accessor = vv.getAccessor();

    // The "_id" check runs before the data-mode check, so an id column always gets an id
    // extractor, whatever its mode.
    if (fieldName.equals("_id")) {
      switch (minorType) {
        case VARCHAR:
          return new VarCharIdValueExtractor((NullableVarCharVector.Accessor) accessor, excludeId);
        case VARBINARY:
          return new VarBinaryIdValueExtractor((NullableVarBinaryVector.Accessor) accessor, excludeId);
        default:
          // An "_id" column of any type other than VARCHAR or VARBINARY is rejected here.
          throw new IllegalStateException();
      }
    }

    // The mode decides between the nullable (OPTIONAL) and plain (REQUIRED) variants below.
    final TypeProtos.DataMode dataMode = majorType.getMode();
    // Repeated vectors are handled before the type switch, so repeated values of any minor type
    // share one list extractor.
    if (dataMode == TypeProtos.DataMode.REPEATED) {
      // The cast assumes every repeated vector's accessor is a RepeatedAccessor.
      return new RepeatedScalarValueExtractor(fieldName, (RepeatedValueVector.RepeatedAccessor) accessor);
    }

    // Each case returns for OPTIONAL and REQUIRED. Any other mode reaches that case's break and
    // falls through to the final throw.
    switch (minorType) {
      case VARBINARY:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableVarBinaryValueExtractor(fieldName, (NullableVarBinaryVector.Accessor) accessor);
          case REQUIRED:
            return new VarBinaryValueExtractor(fieldName, (VarBinaryVector.Accessor) accessor);
        }
        break;
      case VARCHAR:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableVarCharValueExtractor(fieldName, (NullableVarCharVector.Accessor) accessor);
          case REQUIRED:
            return new VarCharValueExtractor(fieldName, (VarCharVector.Accessor) accessor);
        }
        break;
      case BIGINT:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableBigIntValueExtractor(fieldName, (NullableBigIntVector.Accessor) accessor);
          case REQUIRED:
            return new BigIntValueExtractor(fieldName, (BigIntVector.Accessor) accessor);
        }
        break;
      case BIT:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableBooleanValueExtractor(fieldName, (NullableBitVector.Accessor) accessor);
          case REQUIRED:
            return new BooleanValueExtractor(fieldName, (BitVector.Accessor) accessor);
        }
        break;
      case DATE:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableDateValueExtractor(fieldName, (NullableDateVector.Accessor) accessor);
          case REQUIRED:
            return new DateValueExtractor(fieldName, (DateVector.Accessor) accessor);
        }
        break;
      case FLOAT4:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableFloatValueExtractor(fieldName, (NullableFloat4Vector.Accessor) accessor);
          case REQUIRED:
            return new FloatValueExtractor(fieldName, (Float4Vector.Accessor) accessor);
        }
        break;
      case FLOAT8:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableDoubleValueExtractor(fieldName, (NullableFloat8Vector.Accessor) accessor);
          case REQUIRED:
            return new DoubleValueExtractor(fieldName, (Float8Vector.Accessor) accessor);
        }
        break;
      case INT:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableIntValueExtractor(fieldName, (NullableIntVector.Accessor) accessor);
          case REQUIRED:
            return new IntValueExtractor(fieldName, (IntVector.Accessor) accessor);
        }
        break;
      // Only REQUIRED maps are accepted. A map vector in any other mode breaks out and ends at the
      // "not reached" exception.
      case MAP:
        switch (dataMode) {
          case REQUIRED:
            return new MapValueExtractor(fieldName, (MapVector.Accessor) accessor);
        }
        break;
      case SMALLINT:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableShortValueExtractor(fieldName, (NullableSmallIntVector.Accessor) accessor);
          case REQUIRED:
            return new ShortValueExtractor(fieldName, (SmallIntVector.Accessor) accessor);
        }
        break;
      case TIME:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableTimeValueExtractor(fieldName, (NullableTimeVector.Accessor) accessor);
          case REQUIRED:
            return new TimeValueExtractor(fieldName, (TimeVector.Accessor) accessor);
        }
        break;
      case TIMESTAMP:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableTimestampValueExtractor(fieldName, (NullableTimeStampVector.Accessor) accessor);
          case REQUIRED:
            return new TimestampValueExtractor(fieldName, (TimeStampVector.Accessor) accessor);
        }
        break;
      case TINYINT:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableByteValueExtractor(fieldName, (NullableTinyIntVector.Accessor) accessor);
          case REQUIRED:
            return new ByteValueExtractor(fieldName, (TinyIntVector.Accessor) accessor);
        }
        break;
      case VAR16CHAR:
        switch (dataMode) {
          case OPTIONAL:
            return new NullableVar16CharValueExtractor(fieldName, (NullableVar16CharVector.Accessor) accessor);
          case REQUIRED:
            return new Var16CharValueExtractor(fieldName, (Var16CharVector.Accessor) accessor);
        }
        break;
      // An unlisted minor type ends here, and the message names the type, the full major type and
      // the vector's class.
      default:
        throw new OjaiException("unrecognized ValueVector" +
          " minorType " + minorType +
          " majorType " + majorType +
          " (needs a " + vv.getClass().getName() + " accessor)");
    }

    // Reached only after a known minor type with a data mode its case does not handle.
    throw new OjaiException("not reached");
  }
}
