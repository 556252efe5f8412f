// Stand-in for the database client's parser of conditions in OJAI JSON syntax, e.g.
// {"$and":[{"$lt":{"a":{"$numberInt":42}}},{"$in":{"b":["x","y"]}}]}. It reads what
// ConditionImpl.asJsonString() writes and builds the condition through the QueryCondition API.
package com.galvitor.db.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.db.impl.ConditionImpl;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class ConditionParser {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** Keys of the JSON objects that stand for one typed value, e.g. {"$numberLong":5}. */
  private static final Set<String> VALUE_TAGS = new HashSet<>(Arrays.asList(
      Value.TAG_BINARY, Value.TAG_INTERVAL, Value.TAG_TIMESTAMP, Value.TAG_TIME, Value.TAG_DATE,
      Value.TAG_DECIMAL, Value.TAG_LONG, Value.TAG_BYTE, Value.TAG_SHORT, Value.TAG_INT,
      Value.TAG_FLOAT));

  public ConditionParser() {
  }

  /** The condition the JSON text states, built. */
  public ConditionImpl parseCondition(String json) {
    JsonNode tree;
    try {
      tree = MAPPER.readTree(json);
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid JSON condition: " + json, e);
    }
    ConditionImpl condition = new ConditionImpl();
    addCondition(condition, tree);
    return condition.build();
  }

  /** An object with one operator is one condition; with several, their "and". */
  private static void addCondition(ConditionImpl c, JsonNode node) {
    if (node == null || !node.isObject() || node.size() == 0) {
      throw new IllegalArgumentException("A condition must be a non-empty JSON object: " + node);
    }
    if (node.size() > 1) {
      c.and();
    }
    for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> entry = it.next();
      addOperator(c, entry.getKey(), entry.getValue());
    }
    if (node.size() > 1) {
      c.close();
    }
  }

  private static void addConditions(ConditionImpl c, JsonNode node) {
    if (node.isArray()) {
      for (JsonNode child : node) {
        addCondition(c, child);
      }
    } else {
      addCondition(c, node);
    }
  }

  private static void addOperator(ConditionImpl c, String tag, JsonNode arg) {
    switch (tag) {
    case "$and":
      c.and();
      addConditions(c, arg);
      c.close();
      return;
    case "$or":
      c.or();
      addConditions(c, arg);
      c.close();
      return;
    case "$exists":
    case "$notexists":
      List<JsonNode> names = new ArrayList<>();
      if (arg.isArray()) {
        arg.forEach(names::add);
      } else {
        names.add(arg);
      }
      if (names.size() > 1) {
        c.and();
      }
      for (JsonNode name : names) {
        if (tag.equals("$exists")) {
          c.exists(name.asText());
        } else {
          c.notExists(name.asText());
        }
      }
      if (names.size() > 1) {
        c.close();
      }
      return;
    default:
      break;
    }
    if (!arg.isObject() || arg.size() == 0) {
      throw new IllegalArgumentException(tag + " needs a JSON object of fields: " + arg);
    }
    // One condition per field; several fields are an "and".
    if (arg.size() > 1) {
      c.and();
    }
    for (Iterator<Map.Entry<String, JsonNode>> it = arg.fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> entry = it.next();
      addFieldOperator(c, tag, FieldPath.parseFrom(entry.getKey()), entry.getValue());
    }
    if (arg.size() > 1) {
      c.close();
    }
  }

  private static void addFieldOperator(ConditionImpl c, String tag, FieldPath path, JsonNode arg) {
    Op op = compareOp(tag);
    if (op != null) {
      addCompare(c, path, op, literal(arg));
      return;
    }
    switch (tag) {
    case "$elementAnd":
      c.elementAnd(path);
      addConditions(c, arg);
      c.close();
      return;
    case "$in":
      c.in(path, list(tag, arg));
      return;
    case "$notin":
      c.notIn(path, list(tag, arg));
      return;
    case "$typeof":
      c.typeOf(path, Value.Type.valueOf(arg.asText().toUpperCase()));
      return;
    case "$nottypeof":
      c.notTypeOf(path, Value.Type.valueOf(arg.asText().toUpperCase()));
      return;
    case "$matches":
      c.matches(path, arg.asText());
      return;
    case "$notmatches":
      c.notMatches(path, arg.asText());
      return;
    case "$like":
    case "$notlike":
      // "pattern" or ["pattern", "escape character"]
      String pattern = arg.isArray() ? arg.get(0).asText() : arg.asText();
      Character escape = arg.isArray() && arg.size() > 1 ? arg.get(1).asText().charAt(0) : null;
      if (tag.equals("$like")) {
        c.like(path, pattern, escape);
      } else {
        c.notLike(path, pattern, escape);
      }
      return;
    case "$sizeof":
      // {"field": {"$ge": 2}}
      if (!arg.isObject() || arg.size() != 1) {
        throw new IllegalArgumentException("$sizeof needs one comparison: " + arg);
      }
      Map.Entry<String, JsonNode> comparison = arg.fields().next();
      Op sizeOp = compareOp(comparison.getKey());
      if (sizeOp == null) {
        throw new IllegalArgumentException("Unknown comparison in $sizeof: " + comparison.getKey());
      }
      c.sizeOf(path, sizeOp, comparison.getValue().asLong());
      return;
    default:
      throw new IllegalArgumentException("Unknown condition operator: " + tag);
    }
  }

  private static Op compareOp(String tag) {
    for (Op op : Op.values()) {
      if (op.getTagName().equals(tag)) {
        return op;
      }
    }
    return null;
  }

  private static List<Object> list(String tag, JsonNode arg) {
    if (!arg.isArray()) {
      throw new IllegalArgumentException(tag + " needs a list of values: " + arg);
    }
    @SuppressWarnings("unchecked")
    List<Object> values = (List<Object>) literal(arg);
    return values;
  }

  /** The Java value of a JSON literal; {"$numberInt":1} and the like give the typed value. */
  private static Object literal(JsonNode node) {
    if (node.isNull()) {
      return null;
    } else if (node.isBoolean()) {
      return node.booleanValue();
    } else if (node.isTextual()) {
      return node.textValue();
    } else if (node.isInt()) {
      return node.intValue();
    } else if (node.isLong()) {
      return node.longValue();
    } else if (node.isBigInteger() || node.isBigDecimal()) {
      return node.decimalValue();
    } else if (node.isNumber()) {
      return node.doubleValue();
    } else if (node.isArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonNode item : node) {
        list.add(literal(item));
      }
      return list;
    } else if (node.size() == 1 && VALUE_TAGS.contains(node.fieldNames().next())) {
      return Json.newDocument("{\"v\":" + node.toString() + "}").getValue("v").getObject();
    } else {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
        Map.Entry<String, JsonNode> entry = it.next();
        map.put(entry.getKey(), literal(entry.getValue()));
      }
      return map;
    }
  }

  @SuppressWarnings("unchecked")
  private static void addCompare(QueryCondition c, FieldPath path, Op op, Object value) {
    if (value == null || value instanceof String) {
      c.is(path, op, (String) value);
    } else if (value instanceof Boolean) {
      c.is(path, op, (Boolean) value);
    } else if (value instanceof Byte) {
      c.is(path, op, (Byte) value);
    } else if (value instanceof Short) {
      c.is(path, op, (Short) value);
    } else if (value instanceof Integer) {
      c.is(path, op, (Integer) value);
    } else if (value instanceof Long) {
      c.is(path, op, (Long) value);
    } else if (value instanceof Float) {
      c.is(path, op, (Float) value);
    } else if (value instanceof Double) {
      c.is(path, op, (Double) value);
    } else if (value instanceof BigDecimal) {
      c.is(path, op, (BigDecimal) value);
    } else if (value instanceof ODate) {
      c.is(path, op, (ODate) value);
    } else if (value instanceof OTime) {
      c.is(path, op, (OTime) value);
    } else if (value instanceof OTimestamp) {
      c.is(path, op, (OTimestamp) value);
    } else if (value instanceof OInterval) {
      c.is(path, op, (OInterval) value);
    } else if (value instanceof ByteBuffer) {
      c.is(path, op, (ByteBuffer) value);
    } else if (value instanceof Map && (op == Op.EQUAL || op == Op.NOT_EQUAL)) {
      if (op == Op.EQUAL) {
        c.equals(path, (Map<String, Object>) value);
      } else {
        c.notEquals(path, (Map<String, Object>) value);
      }
    } else if (value instanceof List && (op == Op.EQUAL || op == Op.NOT_EQUAL)) {
      if (op == Op.EQUAL) {
        c.equals(path, (List<Object>) value);
      } else {
        c.notEquals(path, (List<Object>) value);
      }
    } else {
      throw new IllegalArgumentException(op.getTagName() + " cannot compare with " + value);
    }
  }
}
