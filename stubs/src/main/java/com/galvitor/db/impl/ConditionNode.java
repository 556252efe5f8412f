// Stand-in for the database client's condition tree node. A node is an and/or block, an
// elementAnd block (its path is the array field, its children's paths are relative to the
// elements) or one leaf condition on a field. Nodes are not changed once their block is closed.
package com.galvitor.db.impl;

import com.galvitor.utils.IndentingStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.store.QueryCondition;

public class ConditionNode {

  enum Kind {
    AND("and", "$and"),
    OR("or", "$or"),
    ELEMENT_AND("elementAnd", "$elementAnd"),
    COMPARE(null, null), // the tag is the one of the Op
    IN("in", QueryCondition.TAGS_IN[0]),
    NOT_IN("notIn", QueryCondition.TAGS_NOT_IN[0]),
    EXISTS("exists", QueryCondition.TAGS_EXISTS[0]),
    NOT_EXISTS("notExists", QueryCondition.TAGS_NOT_EXISTS[0]),
    TYPE_OF("typeOf", QueryCondition.TAGS_TYPE_OF[0]),
    NOT_TYPE_OF("notTypeOf", QueryCondition.TAGS_NOT_TYPE_OF[0]),
    MATCHES("matches", QueryCondition.TAGS_MATCHES[0]),
    NOT_MATCHES("notMatches", QueryCondition.TAGS_NOT_MATCHES[0]),
    LIKE("like", QueryCondition.TAGS_LIKE[0]),
    NOT_LIKE("notLike", QueryCondition.TAGS_NOT_LIKE[0]),
    SIZE_OF("sizeOf", QueryCondition.TAGS_SIZE_OF[0]);

    /** Operator name in visitor callbacks and in toString(). */
    final String opName;
    /** Key in the JSON form of a condition. */
    final String jsonTag;

    Kind(String opName, String jsonTag) {
      this.opName = opName;
      this.jsonTag = jsonTag;
    }

    boolean isBlock() {
      return this == AND || this == OR || this == ELEMENT_AND;
    }
  }

  final Kind kind;
  /** The field of a leaf or the array field of an elementAnd; null for and/or. */
  final FieldPath path;
  /** The comparison of COMPARE and SIZE_OF. */
  final QueryCondition.Op op;
  /**
   * COMPARE: the value; IN/NOT_IN: the List of values; TYPE_OF: the Value.Type; LIKE, MATCHES:
   * the pattern; SIZE_OF: the Long size.
   */
  final Object value;
  /** LIKE: the escape character, or null. */
  final Character escape;
  /** The children of a block, in the order they were added; null for leaves. */
  final List<ConditionNode> children;

  private Pattern pattern; // compiled LIKE/MATCHES pattern

  private ConditionNode(Kind kind, FieldPath path, QueryCondition.Op op, Object value,
      Character escape, List<ConditionNode> children) {
    this.kind = kind;
    this.path = path;
    this.op = op;
    this.value = value;
    this.escape = escape;
    this.children = children;
  }

  static ConditionNode block(Kind kind, FieldPath arrayPath) {
    return new ConditionNode(kind, arrayPath, null, null, null, new ArrayList<ConditionNode>());
  }

  static ConditionNode leaf(Kind kind, FieldPath path, QueryCondition.Op op, Object value,
      Character escape) {
    return new ConditionNode(kind, path, op, value, escape, null);
  }

  boolean isBlock() {
    return children != null;
  }

  /** A copy of the whole subtree (the values are not changed by anybody, so they are shared). */
  ConditionNode copy() {
    if (!isBlock()) {
      return this;
    }
    ConditionNode copy = block(kind, path);
    for (ConditionNode child : children) {
      copy.children.add(child.copy());
    }
    return copy;
  }

  /** This leaf with another field path. */
  ConditionNode withPath(FieldPath newPath) {
    return newPath.equals(path) ? this : new ConditionNode(kind, newPath, op, value, escape, null);
  }

  // ---------------------------------------------------------------- paths

  /** prefix.path; either may be empty. */
  static FieldPath join(FieldPath prefix, FieldPath path) {
    if (prefix == null || prefix.equals(FieldPath.EMPTY)) {
      return path;
    }
    if (path == null || path.equals(FieldPath.EMPTY)) {
      return prefix;
    }
    return FieldPath.parseFrom(prefix.asPathString() + "." + path.asPathString());
  }

  /** Number of open array segments ("[]") in the path. */
  static int openArrayCount(FieldPath path) {
    int count = 0;
    for (FieldSegment segment : path) {
      if (segment.isIndexed() && segment.getIndexSegment().getIndex() < 0) {
        count++;
      }
    }
    return count;
  }

  /** The path up to and including its first "[]" (the path itself if it has none). */
  static FieldPath upToFirstOpenArray(FieldPath path) {
    StringBuilder sb = new StringBuilder();
    for (FieldSegment segment : path) {
      if (segment.isNamed()) {
        if (sb.length() > 0) {
          sb.append('.');
        }
        sb.append('"').append(segment.getNameSegment().getName()
            .replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
      } else {
        int index = segment.getIndexSegment().getIndex();
        if (index < 0) {
          return FieldPath.parseFrom(sb.append("[]").toString());
        }
        sb.append('[').append(index).append(']');
      }
    }
    return path;
  }

  // ---------------------------------------------------------------- tree questions

  boolean isArrayQuery(FieldPath prefix) {
    if (kind == Kind.ELEMENT_AND) {
      return true;
    }
    if (isBlock()) {
      for (ConditionNode child : children) {
        if (child.isArrayQuery(prefix)) {
          return true;
        }
      }
      return false;
    }
    return openArrayCount(join(prefix, path)) > 0;
  }

  boolean hasMultiLevelArray(FieldPath prefix) {
    FieldPath childPrefix = prefix;
    if (kind == Kind.ELEMENT_AND || !isBlock()) {
      childPrefix = join(prefix, path);
      if (openArrayCount(childPrefix) >= 2) {
        return true;
      }
    }
    if (isBlock()) {
      for (ConditionNode child : children) {
        if (child.hasMultiLevelArray(childPrefix)) {
          return true;
        }
      }
    }
    return false;
  }

  boolean hasRowKeyCondition(FieldPath prefix) {
    FieldPath childPrefix = prefix;
    if (path != null) {
      childPrefix = join(prefix, path);
      FieldSegment root = childPrefix.getRootSegment();
      if (root.isNamed() && MemIndex.ROW_KEY_FIELD.equals(root.getNameSegment().getName())) {
        return true;
      }
    }
    if (isBlock()) {
      for (ConditionNode child : children) {
        if (child.hasRowKeyCondition(childPrefix)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Adds the leaves of this subtree to the tracker; parentKind is null at the root. */
  void track(CorrelationTracker tracker, FieldPath prefix, Kind parentKind) {
    if (isBlock()) {
      FieldPath childPrefix = kind == Kind.ELEMENT_AND ? join(prefix, path) : prefix;
      for (ConditionNode child : children) {
        child.track(tracker, childPrefix, kind);
      }
    } else {
      tracker.add(join(prefix, path).toString(), this, parentKind == Kind.AND);
    }
  }

  // ---------------------------------------------------------------- visitor

  void visit(ConditionVisitor visitor, FieldPath prefix) {
    switch (kind) {
    case AND:
    case OR:
      for (ConditionNode child : children) {
        child.visit(visitor, prefix);
      }
      visitor.operator(kind.opName, children.size(), this);
      break;
    case ELEMENT_AND:
      FieldPath fullPath = join(prefix, path);
      visitor.field(path, fullPath, true);
      for (ConditionNode child : children) {
        child.visit(visitor, fullPath);
      }
      visitor.operator(kind.opName, children.size() + 1, this);
      break;
    case COMPARE:
      visitField(visitor, prefix);
      ConditionValues.visitLiteral(visitor, value);
      visitor.operator(op, 2, this);
      break;
    case IN:
    case NOT_IN:
      // An "or" of equalities (in) or an "and" of inequalities (notIn); an empty list is a
      // constant: nothing is in it.
      List<?> list = (List<?>) value;
      if (list.isEmpty()) {
        visitor.booleanLiteral(kind == Kind.NOT_IN);
        break;
      }
      for (Object item : list) {
        visitField(visitor, prefix);
        ConditionValues.visitLiteral(visitor, item);
        visitor.operator(kind == Kind.IN ? QueryCondition.Op.EQUAL : QueryCondition.Op.NOT_EQUAL, 2, this);
      }
      if (list.size() > 1) {
        visitor.operator(kind == Kind.IN ? Kind.OR.opName : Kind.AND.opName, list.size(), this);
      }
      break;
    case EXISTS:
    case NOT_EXISTS:
      visitField(visitor, prefix);
      visitor.operator(kind.opName, 1, this);
      break;
    case TYPE_OF:
    case NOT_TYPE_OF:
      visitField(visitor, prefix);
      visitor.stringLiteral(((Value.Type) value).name());
      visitor.operator(kind.opName, 2, this);
      break;
    case MATCHES:
    case NOT_MATCHES:
      visitField(visitor, prefix);
      visitor.stringLiteral((String) value);
      visitor.operator(kind.opName, 2, this);
      break;
    case LIKE:
    case NOT_LIKE:
      visitField(visitor, prefix);
      visitor.stringLiteral((String) value);
      if (escape != null) {
        visitor.stringLiteral(escape.toString());
      }
      visitor.operator(kind.opName, escape == null ? 2 : 3, this);
      break;
    case SIZE_OF:
      visitField(visitor, prefix);
      visitor.operator(kind.opName, 1, this);
      visitor.longLiteral((Long) value);
      visitor.operator(op, 2, this);
      break;
    }
  }

  private void visitField(ConditionVisitor visitor, FieldPath prefix) {
    visitor.field(path, join(prefix, path), false);
  }

  // ---------------------------------------------------------------- evaluation

  /** Does the subtree hold for node, a document (as a Map) or an array element? */
  boolean evaluate(Object node) {
    switch (kind) {
    case AND:
      for (ConditionNode child : children) {
        if (!child.evaluate(node)) {
          return false;
        }
      }
      return true;
    case OR:
      for (ConditionNode child : children) {
        if (child.evaluate(node)) {
          return true;
        }
      }
      return false;
    case ELEMENT_AND:
      // One element of the array must satisfy every child.
      for (Object element : elements(node)) {
        boolean all = true;
        for (ConditionNode child : children) {
          if (!child.evaluate(element)) {
            all = false;
            break;
          }
        }
        if (all) {
          return true;
        }
      }
      return false;
    default:
      return evaluateLeaf(resolve(node, path));
    }
  }

  /** The elements an elementAnd looks at: those of the arrays its path names. */
  private List<Object> elements(Object node) {
    List<Object> values = resolve(node, path);
    FieldSegment last = path.getRootSegment();
    while (last.getChild() != null) {
      last = last.getChild();
    }
    if (last.isIndexed() && last.getIndexSegment().getIndex() < 0) {
      return values;
    }
    List<Object> elements = new ArrayList<>();
    for (Object v : values) {
      if (v instanceof List) {
        elements.addAll((List<?>) v);
      } else {
        elements.add(v);
      }
    }
    return elements;
  }

  /**
   * Every value the path reaches from node: a "[]" segment goes into each element of an array
   * (a value that is not an array is its own only element), so a path can reach several values.
   * A missing field reaches none.
   */
  static List<Object> resolve(Object node, FieldPath path) {
    List<Object> values = new ArrayList<>();
    if (path.equals(FieldPath.EMPTY)) {
      values.add(node);
    } else {
      resolve(node, path.getRootSegment(), values);
    }
    return values;
  }

  private static void resolve(Object node, FieldSegment segment, List<Object> values) {
    if (segment == null) {
      values.add(node);
    } else if (segment.isNamed()) {
      if (node instanceof Map) {
        Map<?, ?> map = (Map<?, ?>) node;
        String name = segment.getNameSegment().getName();
        if (map.containsKey(name)) {
          resolve(map.get(name), segment.getChild(), values);
        }
      }
    } else if (node instanceof List) {
      List<?> list = (List<?>) node;
      int index = segment.getIndexSegment().getIndex();
      if (index < 0) {
        for (Object element : list) {
          resolve(element, segment.getChild(), values);
        }
      } else if (index < list.size()) {
        resolve(list.get(index), segment.getChild(), values);
      }
    } else if (node != null && segment.getIndexSegment().getIndex() < 0) {
      // "[]" on a value that is not an array takes the value as its only element.
      resolve(node, segment.getChild(), values);
    }
  }

  /**
   * A leaf holds when one of the values the path reaches satisfies it. The negated conditions
   * (notIn, notExists, "!=", ...) hold exactly when their positive form does not, so they also
   * hold for a missing field or a value of another type. sizeOf needs a value that has a size.
   */
  private boolean evaluateLeaf(List<Object> values) {
    switch (kind) {
    case COMPARE:
      if (op == QueryCondition.Op.NOT_EQUAL) {
        return !anyEquals(values, Collections.singletonList(value));
      }
      for (Object v : values) {
        Integer c = ConditionValues.compare(v, value);
        if (c != null && holds(op, c)) {
          return true;
        }
      }
      return false;
    case IN:
      return anyEquals(values, (List<?>) value);
    case NOT_IN:
      return !anyEquals(values, (List<?>) value);
    case EXISTS:
      return !values.isEmpty();
    case NOT_EXISTS:
      return values.isEmpty();
    case TYPE_OF:
    case NOT_TYPE_OF:
      boolean typeMatch = false;
      for (Object v : values) {
        typeMatch |= ConditionValues.typeOf(v) == value;
      }
      return typeMatch == (kind == Kind.TYPE_OF);
    case MATCHES:
    case NOT_MATCHES:
    case LIKE:
    case NOT_LIKE:
      boolean textMatch = false;
      for (Object v : values) {
        if (v instanceof String) {
          Matcher m = pattern().matcher((String) v);
          // matches() finds the pattern anywhere; like() must match the whole string.
          textMatch |= (kind == Kind.MATCHES || kind == Kind.NOT_MATCHES) ? m.find() : m.matches();
        }
      }
      return textMatch == (kind == Kind.MATCHES || kind == Kind.LIKE);
    case SIZE_OF:
      for (Object v : values) {
        Long size = ConditionValues.sizeOf(v);
        if (size != null && holds(op, Long.compare(size, (Long) value))) {
          return true;
        }
      }
      return false;
    default:
      throw new IllegalStateException("Not a leaf: " + kind);
    }
  }

  private static boolean anyEquals(List<Object> values, List<?> candidates) {
    for (Object v : values) {
      for (Object candidate : candidates) {
        if (ConditionValues.valueEquals(v, candidate)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean holds(QueryCondition.Op op, int c) {
    switch (op) {
    case EQUAL: return c == 0;
    case NOT_EQUAL: return c != 0;
    case LESS: return c < 0;
    case LESS_OR_EQUAL: return c <= 0;
    case GREATER: return c > 0;
    case GREATER_OR_EQUAL: return c >= 0;
    default: throw new IllegalArgumentException("Unknown operator " + op);
    }
  }

  private Pattern pattern() {
    if (pattern == null) {
      String regex = (String) value;
      if (kind == Kind.LIKE || kind == Kind.NOT_LIKE) {
        regex = likeToRegex(regex, escape);
      }
      pattern = Pattern.compile(regex, Pattern.DOTALL);
    }
    return pattern;
  }

  /** SQL like: % is any text, _ any one character, the escape character quotes the next one. */
  private static String likeToRegex(String like, Character escape) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < like.length(); i++) {
      char c = like.charAt(i);
      if (escape != null && c == escape && i + 1 < like.length()) {
        sb.append(Pattern.quote(String.valueOf(like.charAt(++i))));
      } else if (c == '%') {
        sb.append(".*");
      } else if (c == '_') {
        sb.append('.');
      } else {
        sb.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- equality

  /**
   * The same condition with nested and/or blocks of the same kind merged, single-child and/or
   * blocks replaced by their child and "and" children of an elementAnd merged into it; null when
   * nothing is left.
   */
  ConditionNode normalized() {
    if (!isBlock()) {
      return this;
    }
    ConditionNode result = block(kind, path);
    for (ConditionNode child : children) {
      ConditionNode n = child.normalized();
      if (n == null) {
        continue;
      }
      if (n.kind == kind && kind != Kind.ELEMENT_AND
          || kind == Kind.ELEMENT_AND && n.kind == Kind.AND) {
        result.children.addAll(n.children);
      } else {
        result.children.add(n);
      }
    }
    if (result.children.isEmpty()) {
      return null;
    }
    if (kind != Kind.ELEMENT_AND && result.children.size() == 1) {
      return result.children.get(0);
    }
    return result;
  }

  /** Structural equality of two normalized subtrees. */
  boolean sameAs(ConditionNode other) {
    if (other == this) {
      return true;
    }
    if (other == null || kind != other.kind || op != other.op
        || !Objects.equals(path, other.path) || !Objects.equals(value, other.value)
        || !Objects.equals(escape, other.escape)) {
      return false;
    }
    if (isBlock()) {
      if (children.size() != other.children.size()) {
        return false;
      }
      for (int i = 0; i < children.size(); i++) {
        if (!children.get(i).sameAs(other.children.get(i))) {
          return false;
        }
      }
    }
    return true;
  }

  int structuralHash() {
    int hash = Objects.hash(kind, path, op, value, escape);
    if (isBlock()) {
      for (ConditionNode child : children) {
        hash = 31 * hash + child.structuralHash();
      }
    }
    return hash;
  }

  // ---------------------------------------------------------------- text forms

  /** Text of a normalized subtree, e.g. ((a < {"$numberInt":42}) and (b = "x")). */
  void appendText(StringBuilder sb) {
    switch (kind) {
    case AND:
    case OR:
      sb.append('(');
      for (int i = 0; i < children.size(); i++) {
        if (i > 0) {
          sb.append(' ').append(kind.opName).append(' ');
        }
        children.get(i).appendText(sb);
      }
      sb.append(')');
      return;
    case ELEMENT_AND:
      sb.append("elementAnd(").append(path).append(", ");
      for (int i = 0; i < children.size(); i++) {
        if (i > 0) {
          sb.append(" and ");
        }
        children.get(i).appendText(sb);
      }
      sb.append(')');
      return;
    case COMPARE:
      sb.append('(').append(path).append(' ').append(opSymbol(op)).append(' ');
      ConditionValues.appendJson(sb, value);
      sb.append(')');
      return;
    case SIZE_OF:
      sb.append("(sizeof(").append(path).append(") ").append(opSymbol(op)).append(' ')
          .append(value).append(')');
      return;
    case EXISTS:
    case NOT_EXISTS:
      sb.append('(').append(path).append(' ').append(kind.opName).append(')');
      return;
    case TYPE_OF:
    case NOT_TYPE_OF:
      sb.append('(').append(path).append(' ').append(kind.opName).append(' ').append(value)
          .append(')');
      return;
    default: // in, notIn, like, notLike, matches, notMatches
      sb.append('(').append(path).append(' ').append(kind.opName).append(' ');
      ConditionValues.appendJson(sb, value);
      if (escape != null) {
        sb.append(" escape ");
        ConditionValues.appendJsonString(sb, escape.toString());
      }
      sb.append(')');
    }
  }

  static String opSymbol(QueryCondition.Op op) {
    switch (op) {
    case EQUAL: return "=";
    case NOT_EQUAL: return "!=";
    case LESS: return "<";
    case LESS_OR_EQUAL: return "<=";
    case GREATER: return ">";
    case GREATER_OR_EQUAL: return ">=";
    default: throw new IllegalArgumentException("Unknown operator " + op);
    }
  }

  /** The OJAI JSON form of the subtree, which ConditionParser reads back. */
  void appendJson(StringBuilder sb) {
    String tag = kind == Kind.COMPARE ? op.getTagName() : kind.jsonTag;
    sb.append('{');
    ConditionValues.appendJsonString(sb, tag);
    sb.append(':');
    switch (kind) {
    case AND:
    case OR:
      appendJsonChildren(sb);
      break;
    case ELEMENT_AND:
      sb.append('{');
      ConditionValues.appendJsonString(sb, path.asPathString());
      sb.append(':');
      appendJsonChildren(sb);
      sb.append('}');
      break;
    case EXISTS:
    case NOT_EXISTS:
      ConditionValues.appendJsonString(sb, path.asPathString());
      break;
    default:
      sb.append('{');
      ConditionValues.appendJsonString(sb, path.asPathString());
      sb.append(':');
      if (kind == Kind.TYPE_OF || kind == Kind.NOT_TYPE_OF) {
        ConditionValues.appendJsonString(sb, ((Value.Type) value).name().toLowerCase());
      } else if (kind == Kind.SIZE_OF) {
        sb.append('{');
        ConditionValues.appendJsonString(sb, op.getTagName());
        sb.append(':').append(value).append('}');
      } else if (escape != null) {
        sb.append('[');
        ConditionValues.appendJsonString(sb, (String) value);
        sb.append(',');
        ConditionValues.appendJsonString(sb, escape.toString());
        sb.append(']');
      } else {
        ConditionValues.appendJson(sb, value);
      }
      sb.append('}');
    }
    sb.append('}');
  }

  private void appendJsonChildren(StringBuilder sb) {
    sb.append('[');
    for (int i = 0; i < children.size(); i++) {
      if (i > 0) {
        sb.append(',');
      }
      children.get(i).appendJson(sb);
    }
    sb.append(']');
  }

  @Override
  public String toString() {
    ConditionNode n = normalized();
    if (n == null) {
      return "<EMPTY>";
    }
    StringBuilder sb = new StringBuilder();
    n.appendText(sb);
    return sb.toString();
  }

  // ---------------------------------------------------------------- SQL of array queries

  /**
   * Builds the client form of the array-query transform for this subtree; parent is the
   * transformer of the enclosing node (null at the root).
   */
  public AefTransformer createAefTransformer(AefTransformer parent) {
    FieldPath prefix = parent == null ? FieldPath.EMPTY : parent.childPrefix();
    AefTransformer aef = AefTransformer.clientNode(this, prefix);
    if (isBlock()) {
      for (ConditionNode child : children) {
        aef.getChildren().add(child.createAefTransformer(aef));
      }
    }
    return aef;
  }

  /**
   * Writes this condition as SQL on the table (or element) alias, e.g. (t.`a`.`b` = 'x').
   * sqlTransformer writes the fields and values; null means the plain form.
   */
  public void appendSqlArrayCondition(IndentingStringBuilder sb, String tableAlias,
      SqlTransformer sqlTransformer) {
    SqlTransformer st = sqlTransformer != null ? sqlTransformer : new SqlTransformer(null, null);
    switch (kind) {
    case AND:
    case OR:
      sb.append('(');
      for (int i = 0; i < children.size(); i++) {
        if (i > 0) {
          sb.append(' ').append(kind.opName).append(' ');
        }
        children.get(i).appendSqlArrayCondition(sb, tableAlias, st);
      }
      sb.append(')');
      return;
    case ELEMENT_AND:
      throw new IllegalStateException("elementAnd is written through its AefTransformer");
    case COMPARE:
      sb.append('(');
      st.appendField(sb, tableAlias, path);
      if (value == null && (op == QueryCondition.Op.EQUAL || op == QueryCondition.Op.NOT_EQUAL)) {
        sb.append(op == QueryCondition.Op.EQUAL ? " is null" : " is not null");
      } else {
        sb.append(' ').append(SqlTransformer.sqlOperator(op)).append(' ');
        st.appendLiteral(sb, value);
      }
      sb.append(')');
      return;
    case IN:
    case NOT_IN:
      List<?> list = (List<?>) value;
      if (list.isEmpty()) {
        sb.append(kind == Kind.IN ? "(false)" : "(true)");
        return;
      }
      sb.append('(');
      st.appendField(sb, tableAlias, path);
      sb.append(kind == Kind.IN ? " in (" : " not in (");
      for (int i = 0; i < list.size(); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        st.appendLiteral(sb, list.get(i));
      }
      sb.append("))");
      return;
    case EXISTS:
    case NOT_EXISTS:
      sb.append('(');
      st.appendField(sb, tableAlias, path);
      sb.append(kind == Kind.EXISTS ? " is not null)" : " is null)");
      return;
    case LIKE:
    case NOT_LIKE:
      sb.append('(');
      st.appendField(sb, tableAlias, path);
      sb.append(kind == Kind.LIKE ? " like " : " not like ");
      st.appendLiteral(sb, value);
      if (escape != null) {
        sb.append(" escape ");
        st.appendLiteral(sb, escape.toString());
      }
      sb.append(')');
      return;
    case SIZE_OF:
      sb.append("(sizeOf(");
      st.appendField(sb, tableAlias, path);
      sb.append(") ").append(SqlTransformer.sqlOperator(op)).append(' ');
      st.appendLiteral(sb, value);
      sb.append(')');
      return;
    default: // typeOf, notTypeOf, matches, notMatches: function(field, 'text')
      sb.append('(').append(kind.opName).append('(');
      st.appendField(sb, tableAlias, path);
      sb.append(", ");
      st.appendLiteral(sb, kind == Kind.TYPE_OF || kind == Kind.NOT_TYPE_OF
          ? ((Value.Type) value).name() : value);
      sb.append("))");
    }
  }
}
