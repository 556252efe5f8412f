// Stand-in for the database client's document mutation: records the operations in order and
// applies them to a document in memory with OJAI's rules.
package com.galvitor.db.impl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.exceptions.TypeException;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.MutationOp;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.ojai.util.Values;

/**
 * The operations, as OJAI describes them, when applied with applyTo:
 * <ul>
 * <li>set: creates the field, or replaces a value of the same type; fails with a TypeException
 * on a value of another type (null aside) or where a field on the path is not a map (an array
 * before an index).</li>
 * <li>setOrReplace: always succeeds; whatever is on the path and at the field is replaced.</li>
 * <li>append: to an array (list), a string (string) or a binary (binary); creates a missing
 * field; fails on anything else.</li>
 * <li>merge: sets each top-level field of the given map inside the map at the field; creates a
 * missing field; fails on a field that is not a map.</li>
 * <li>increment / decrement: adds to a numeric field, which keeps its type (the sum is truncated
 * to it); a missing field is set to the increment; fails on a non-numeric field.</li>
 * <li>delete: removes the field; a missing field is no error.</li>
 * </ul>
 * applyTo changes the document in place, one operation after the other: when an operation
 * fails, the earlier ones have been applied, so apply a mutation to a copy of a stored row. Maps,
 * lists and documents given to the mutation are not copied, neither when added nor when applied.
 */
public class MutationImpl implements DocumentMutation {

  private final List<MutationOp> ops = new ArrayList<>();

  public MutationImpl() {
  }

  /** Applies every operation, in the order they were added, to the document. */
  public void applyTo(Document doc) {
    for (MutationOp op : ops) {
      apply(doc, op.getType(), op.getFieldPath(), op.getOpValue());
    }
  }

  private static void apply(Document doc, MutationOp.Type type, FieldPath path, Value value) {
    if (type == MutationOp.Type.DELETE) {
      if (doc.getValue(path) != null) {
        doc.delete(path);
      }
      return;
    }
    if (type == MutationOp.Type.SET_OR_REPLACE) {
      checkParents(doc, path, true);
      doc.set(path, value);
      return;
    }
    checkParents(doc, path, false);
    Value old = doc.getValue(path);
    if (old == null) {
      // Every other operation creates a missing field with its value.
      doc.set(path, value);
      return;
    }
    switch (type) {
    case SET:
      if (old.getType() != value.getType() && old.getType() != Value.Type.NULL
          && value.getType() != Value.Type.NULL) {
        throw new TypeException("Cannot set " + path + " of type " + old.getType() + " to a "
            + value.getType());
      }
      doc.set(path, value);
      break;
    case INCREMENT:
      doc.set(path, sum(path, old, value));
      break;
    case APPEND:
      doc.set(path, concat(path, old, value));
      break;
    case MERGE:
      if (old.getType() != Value.Type.MAP) {
        throw new TypeException("Cannot merge a map into " + path + " of type " + old.getType());
      }
      // Only the top-level entries of the given map are taken, and each replaces the field of that
      // name whole. Nested maps are not merged further: merging {"b": {"y": 2}} into a = {"b":
      // {"x": 1}, "c": 3} gives {"b": {"y": 2}, "c": 3}.
      for (Map.Entry<String, Object> field : value.getMap().entrySet()) {
        doc.set(path.cloneWithNewChild(field.getKey()),
            JsonValueBuilder.initFromObject(field.getValue()));
      }
      break;
    default:
      throw new IllegalStateException("Unknown mutation " + type);
    }
  }

  /**
   * Each field on the way to the field must be a map (an array where the next segment is an
   * index) or missing; otherwise a TypeException, or with replace the field is deleted so that
   * setting the field creates a map in its place.
   */
  private static void checkParents(Document doc, FieldPath path, boolean replace) {
    FieldPath parent = FieldPath.EMPTY;
    for (FieldSegment segment = path.getRootSegment(); !segment.isLastPath();
        segment = segment.getChild()) {
      if (segment.isIndexed()) {
        parent = parent.cloneWithNewChild(segment.getIndexSegment().getIndex());
      } else if (FieldPath.EMPTY.equals(parent)) {
        parent = new FieldPath(new FieldSegment.NameSegment(segment.getNameSegment().getName(),
            null, false));
      } else {
        parent = parent.cloneWithNewChild(segment.getNameSegment().getName());
      }
      Value value = doc.getValue(parent);
      if (value == null) {
        return;
      }
      // The type asked of a parent depends on the next segment. For "a.b[0].c", "a" must be a map
      // because "b" is named, "a.b" must be an array because "[0]" is an index, and "a.b[0]" must
      // be a map.
      Value.Type expected = segment.getChild().isIndexed() ? Value.Type.ARRAY : Value.Type.MAP;
      if (value.getType() != expected) {
        if (!replace) {
          throw new TypeException("Cannot change " + path + ": " + parent + " is of type "
              + value.getType() + ", not " + expected);
        }
        // Deleting the blocking parent, here under replace only, leaves a missing parent, so the
        // later doc.set builds the maps down to the field.
        doc.delete(parent);
        return;
      }
    }
  }

  /** old + inc in the type of old. */
  private static Value sum(FieldPath path, Value old, Value inc) {
    // Whether the increment is integral decides how an integral field is summed. Two integral
    // values are added as longs. Otherwise both go through BigDecimal and the result is cut to a
    // long.
    boolean integral = isIntegral(inc.getType());
    switch (old.getType()) {
    case BYTE:
      // The sum is narrowed by a plain cast, so it wraps. A BYTE of 127 incremented by 1 becomes
      // -128.
      return JsonValueBuilder.initFrom((byte) integralSum(old, inc, integral));
    case SHORT:
      return JsonValueBuilder.initFrom((short) integralSum(old, inc, integral));
    case INT:
      return JsonValueBuilder.initFrom((int) integralSum(old, inc, integral));
    case LONG:
      return JsonValueBuilder.initFrom(integralSum(old, inc, integral));
    case FLOAT:
      // The float and the increment are added in double and then cast back to float.
      return JsonValueBuilder.initFrom((float) (old.getFloat() + Values.asDouble(inc)));
    case DOUBLE:
      return JsonValueBuilder.initFrom(old.getDouble() + Values.asDouble(inc));
    case DECIMAL:
      return JsonValueBuilder.initFrom(old.getDecimal().add(Values.asDecimal(inc)));
    default:
      throw new TypeException("Cannot increment " + path + " of type " + old.getType());
    }
  }

  private static long integralSum(Value old, Value inc, boolean integral) {
    return integral
        ? old.getLong() + inc.getLong()
        : Values.asDecimal(old).add(Values.asDecimal(inc)).longValue();
  }

  private static boolean isIntegral(Value.Type type) {
    return type == Value.Type.BYTE || type == Value.Type.SHORT || type == Value.Type.INT
        || type == Value.Type.LONG;
  }

  private static Value concat(FieldPath path, Value old, Value tail) {
    if (old.getType() == Value.Type.ARRAY && tail.getType() == Value.Type.ARRAY) {
      List<Object> list = new ArrayList<>(old.getList());
      list.addAll(tail.getList());
      return JsonValueBuilder.initFrom(list);
    } else if (old.getType() == Value.Type.STRING && tail.getType() == Value.Type.STRING) {
      return JsonValueBuilder.initFrom(old.getString() + tail.getString());
    } else if (old.getType() == Value.Type.BINARY && tail.getType() == Value.Type.BINARY) {
      // Duplicates are read so that the positions of the stored buffers stay as they were. The
      // result is flipped so that it can be read from its start.
      ByteBuffer head = old.getBinary().duplicate();
      ByteBuffer rest = tail.getBinary().duplicate();
      ByteBuffer bytes = ByteBuffer.allocate(head.remaining() + rest.remaining());
      bytes.put(head).put(rest);
      bytes.flip();
      return JsonValueBuilder.initFrom(bytes);
    }
    throw new TypeException("Cannot append a " + tail.getType() + " to " + path + " of type "
        + old.getType());
  }

  private MutationImpl add(MutationOp.Type type, FieldPath path, Value value) {
    MutationOp op = new MutationOp();
    op.setType(type);
    op.setFieldPath(path);
    op.setOpValue(value);
    ops.add(op);
    return this;
  }

  /**
   * Only the bytes between position and limit are copied, at the time of the call. Later writes to
   * the caller's buffer do not reach the operation. The caller's position is left unchanged.
   */
  private static ByteBuffer copy(ByteBuffer value) {
    ByteBuffer source = value.duplicate();
    ByteBuffer bytes = ByteBuffer.allocate(source.remaining());
    bytes.put(source);
    bytes.flip();
    return bytes;
  }

  @Override
  public Iterator<MutationOp> iterator() {
    return ops.iterator();
  }

  @Override
  public boolean isEmpty() {
    return ops.isEmpty();
  }

  @Override
  public MutationImpl empty() {
    // The same object is cleared and returned, so every reference to this mutation sees no
    // operations afterwards.
    ops.clear();
    return this;
  }

  /**
   * {"$mutation": [{"$set": {"a": {"b": 1}}}, {"$delete": "c"}, ...]}: one entry per operation,
   * in order, whose argument holds the value at the field's path; setOrReplace is "$put" and a
   * decrement is an "$increment" by the negated amount.
   */
  @Override
  public String asJsonString(JsonOptions options) {
    List<Object> list = new ArrayList<>();
    for (MutationOp op : ops) {
      Map<String, Object> entry = new LinkedHashMap<>();
      String path = op.getFieldPath().asPathString();
      if (op.getType() == MutationOp.Type.DELETE) {
        entry.put("$delete", path);
      } else {
        Map<String, Object> arg = new LinkedHashMap<>();
        arg.put(path, op.getOpValue());
        entry.put(op.getType() == MutationOp.Type.SET_OR_REPLACE
            ? "$put" : "$" + op.getType().name().toLowerCase(), arg);
      }
      list.add(entry);
    }
    JsonDocument doc = new JsonDocument();
    doc.set(new FieldPath(new FieldSegment.NameSegment(MUTATION, null, false)), list);
    return doc.asJsonString(options);
  }

  @Override
  public String asJsonString() {
    return asJsonString(JsonOptions.DEFAULT);
  }

  @Override
  public String toString() {
    return asJsonString();
  }

  @Override
  public MutationImpl setNull(String path) {
    return setNull(FieldPath.parseFrom(path));
  }

  @Override
  public MutationImpl setNull(FieldPath path) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFromNull());
  }

  @Override
  public MutationImpl set(String path, Value value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, Value value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, boolean value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, boolean value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, byte value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, byte value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, short value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, short value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, int value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, int value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, long value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, long value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, float value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, float value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, double value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, double value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, String value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, String value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, BigDecimal value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, BigDecimal value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, ODate value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, ODate value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, OTime value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, OTime value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, OTimestamp value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, OTimestamp value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, OInterval value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, OInterval value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, ByteBuffer value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, ByteBuffer value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(copy(value)));
  }

  @Override
  public MutationImpl set(String path, List<? extends Object> value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, List<? extends Object> value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, Map<String, ? extends Object> value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, Map<String, ? extends Object> value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl set(String path, Document value) {
    return set(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl set(FieldPath path, Document value) {
    return add(MutationOp.Type.SET, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplaceNull(String path) {
    return setOrReplaceNull(FieldPath.parseFrom(path));
  }

  @Override
  public MutationImpl setOrReplaceNull(FieldPath path) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFromNull());
  }

  @Override
  public MutationImpl setOrReplace(String path, Value value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, Value value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, boolean value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, boolean value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, byte value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, byte value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, short value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, short value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, int value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, int value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, long value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, long value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, float value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, float value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, double value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, double value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, String value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, String value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, BigDecimal value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, BigDecimal value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, ODate value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, ODate value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, OTime value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, OTime value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, OTimestamp value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, OTimestamp value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, OInterval value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, OInterval value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, ByteBuffer value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, ByteBuffer value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(copy(value)));
  }

  @Override
  public MutationImpl setOrReplace(String path, List<? extends Object> value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, List<? extends Object> value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, Map<String, ? extends Object> value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, Map<String, ? extends Object> value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl setOrReplace(String path, Document value) {
    return setOrReplace(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl setOrReplace(FieldPath path, Document value) {
    return add(MutationOp.Type.SET_OR_REPLACE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl append(String path, List<? extends Object> value) {
    return append(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl append(FieldPath path, List<? extends Object> value) {
    return add(MutationOp.Type.APPEND, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl append(String path, String value) {
    return append(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl append(FieldPath path, String value) {
    return add(MutationOp.Type.APPEND, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl append(String path, ByteBuffer value) {
    return append(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl append(FieldPath path, ByteBuffer value) {
    return add(MutationOp.Type.APPEND, path, JsonValueBuilder.initFrom(copy(value)));
  }

  @Override
  public MutationImpl append(String path, byte[] value, int offset, int len) {
    return append(FieldPath.parseFrom(path), value, offset, len);
  }

  @Override
  public MutationImpl append(FieldPath path, byte[] value, int offset, int len) {
    // Only the len bytes from offset are taken, because copy reads position to limit of the
    // wrapped buffer.
    return append(path, ByteBuffer.wrap(value, offset, len));
  }

  @Override
  public MutationImpl append(String path, byte[] value) {
    return append(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl append(FieldPath path, byte[] value) {
    return append(path, ByteBuffer.wrap(value));
  }

  @Override
  public MutationImpl merge(String path, Document value) {
    return merge(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl merge(FieldPath path, Document value) {
    return add(MutationOp.Type.MERGE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl merge(String path, Map<String, Object> value) {
    return merge(FieldPath.parseFrom(path), value);
  }

  @Override
  public MutationImpl merge(FieldPath path, Map<String, Object> value) {
    return add(MutationOp.Type.MERGE, path, JsonValueBuilder.initFrom(value));
  }

  @Override
  public MutationImpl increment(String path, byte inc) {
    return increment(FieldPath.parseFrom(path), inc);
  }

  @Override
  public MutationImpl increment(FieldPath path, byte inc) {
    return add(MutationOp.Type.INCREMENT, path, JsonValueBuilder.initFrom(inc));
  }

  @Override
  public MutationImpl decrement(String path, byte dec) {
    return decrement(FieldPath.parseFrom(path), dec);
  }

  @Override
  public MutationImpl decrement(FieldPath path, byte dec) {
    return increment(path, (byte) -dec);
  }

  @Override
  public MutationImpl increment(String path, short inc) {
    return increment(FieldPath.parseFrom(path), inc);
  }

  @Override
  public MutationImpl increment(FieldPath path, short inc) {
    return add(MutationOp.Type.INCREMENT, path, JsonValueBuilder.initFrom(inc));
  }

  @Override
  public MutationImpl decrement(String path, short dec) {
    return decrement(FieldPath.parseFrom(path), dec);
  }

  @Override
  public MutationImpl decrement(FieldPath path, short dec) {
    return increment(path, (short) -dec);
  }

  @Override
  public MutationImpl increment(String path, int inc) {
    return increment(FieldPath.parseFrom(path), inc);
  }

  @Override
  public MutationImpl increment(FieldPath path, int inc) {
    return add(MutationOp.Type.INCREMENT, path, JsonValueBuilder.initFrom(inc));
  }

  @Override
  public MutationImpl decrement(String path, int dec) {
    return decrement(FieldPath.parseFrom(path), dec);
  }

  @Override
  public MutationImpl decrement(FieldPath path, int dec) {
    return increment(path, -dec);
  }

  @Override
  public MutationImpl increment(String path, long inc) {
    return increment(FieldPath.parseFrom(path), inc);
  }

  @Override
  public MutationImpl increment(FieldPath path, long inc) {
    return add(MutationOp.Type.INCREMENT, path, JsonValueBuilder.initFrom(inc));
  }

  @Override
  public MutationImpl decrement(String path, long dec) {
    return decrement(FieldPath.parseFrom(path), dec);
  }

  @Override
  public MutationImpl decrement(FieldPath path, long dec) {
    return increment(path, -dec);
  }

  @Override
  public MutationImpl increment(String path, float inc) {
    return increment(FieldPath.parseFrom(path), inc);
  }

  @Override
  public MutationImpl increment(FieldPath path, float inc) {
    return add(MutationOp.Type.INCREMENT, path, JsonValueBuilder.initFrom(inc));
  }

  @Override
  public MutationImpl decrement(String path, float dec) {
    return decrement(FieldPath.parseFrom(path), dec);
  }

  @Override
  public MutationImpl decrement(FieldPath path, float dec) {
    return increment(path, -dec);
  }

  @Override
  public MutationImpl increment(String path, double inc) {
    return increment(FieldPath.parseFrom(path), inc);
  }

  @Override
  public MutationImpl increment(FieldPath path, double inc) {
    return add(MutationOp.Type.INCREMENT, path, JsonValueBuilder.initFrom(inc));
  }

  @Override
  public MutationImpl decrement(String path, double dec) {
    return decrement(FieldPath.parseFrom(path), dec);
  }

  @Override
  public MutationImpl decrement(FieldPath path, double dec) {
    return increment(path, -dec);
  }

  @Override
  public MutationImpl increment(String path, BigDecimal inc) {
    return increment(FieldPath.parseFrom(path), inc);
  }

  @Override
  public MutationImpl increment(FieldPath path, BigDecimal inc) {
    return add(MutationOp.Type.INCREMENT, path, JsonValueBuilder.initFrom(inc));
  }

  @Override
  public MutationImpl decrement(String path, BigDecimal dec) {
    return decrement(FieldPath.parseFrom(path), dec);
  }

  @Override
  public MutationImpl decrement(FieldPath path, BigDecimal dec) {
    return increment(path, dec.negate());
  }

  @Override
  public MutationImpl delete(String path) {
    return delete(FieldPath.parseFrom(path));
  }

  @Override
  public MutationImpl delete(FieldPath path) {
    return add(MutationOp.Type.DELETE, path, null);
  }
}
