// Stand-in for the database client's SQL writer for array conditions: it knows the storage
// engine and table that a subquery reads, and writes fields and values in the query service's
// SQL. Values are written as SQL literals, strings quoted with any quote doubled.
package com.galvitor.db.impl;

import com.galvitor.utils.IndentingStringBuilder;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class SqlTransformer {
  private final String engineName;
  private final String tableName;

  public SqlTransformer(String engineName, String tableName) {
    this.engineName = engineName;
    this.tableName = tableName;
  }

  /** engine.`table` alias */
  void appendTable(IndentingStringBuilder sb, String alias) {
    sb.append(engineName).append(".`").append(tableName).append('`');
    if (alias != null) {
      sb.append(' ').append(alias);
    }
  }

  /** alias.`a`.`b`[2]: each name in back-ticks; an empty path is the alias alone. */
  void appendField(IndentingStringBuilder sb, String alias, FieldPath path) {
    boolean first = true;
    if (alias != null) {
      sb.append(alias);
      first = false;
    }
    if (path.equals(FieldPath.EMPTY)) {
      return;
    }
    for (FieldSegment segment : path) {
      if (segment.isNamed()) {
        if (!first) {
          sb.append('.');
        }
        sb.append('`').append(segment.getNameSegment().getName().replace("`", "``")).append('`');
      } else {
        int index = segment.getIndexSegment().getIndex();
        sb.append(index < 0 ? "[]" : "[" + index + "]");
      }
      first = false;
    }
  }

  void appendLiteral(IndentingStringBuilder sb, Object value) {
    if (value == null) {
      sb.append("null");
    } else if (value instanceof String) {
      sb.append(quote((String) value));
    } else if (value instanceof Boolean || value instanceof Byte || value instanceof Short
        || value instanceof Integer || value instanceof Long || value instanceof Float
        || value instanceof Double) {
      sb.append(value.toString());
    } else if (value instanceof BigDecimal) {
      sb.append(((BigDecimal) value).toPlainString());
    } else if (value instanceof ODate) {
      sb.append("date ").append(quote(value.toString()));
    } else if (value instanceof OTime) {
      sb.append("time ").append(quote(value.toString()));
    } else if (value instanceof OTimestamp) {
      String utc = ((OTimestamp) value).toUTCString();
      sb.append("timestamp ").append(quote(utc.replace('T', ' ').replace("Z", "")));
    } else if (value instanceof OInterval) {
      sb.append(((OInterval) value).getTimeInMillis());
    } else if (value instanceof ByteBuffer) {
      ByteBuffer bb = (ByteBuffer) value;
      StringBuilder hex = new StringBuilder("X'");
      for (int i = bb.position(); i < bb.limit(); i++) {
        hex.append(String.format("%02x", bb.get(i) & 0xff));
      }
      sb.append(hex.append('\'').toString());
    } else {
      // A map or a list: its JSON text.
      sb.append(quote(ConditionValues.toJson(value)));
    }
  }

  private static String quote(String s) {
    return "'" + s.replace("'", "''") + "'";
  }

  static String sqlOperator(QueryCondition.Op op) {
    switch (op) {
    case EQUAL: return "=";
    case NOT_EQUAL: return "<>";
    case LESS: return "<";
    case LESS_OR_EQUAL: return "<=";
    case GREATER: return ">";
    case GREATER_OR_EQUAL: return ">=";
    default: throw new IllegalArgumentException("Unknown operator " + op);
    }
  }
}
