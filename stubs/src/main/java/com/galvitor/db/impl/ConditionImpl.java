// Stand-in for the database client's QueryCondition. The condition is a tree of ConditionNodes:
// the conditions added at the top level form an implicit "and", and() / or() / elementAnd() open
// a block that close() ends. Besides the OJAI builder it answers the planner's questions about
// the tree, walks it for a ConditionVisitor, writes it as OJAI JSON and tests documents with it.
package com.galvitor.db.impl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class ConditionImpl implements QueryCondition {
  private static final String EMPTY = "<EMPTY>";

  /** The top-level conditions, an implicit "and". */
  private ConditionNode root = ConditionNode.block(ConditionNode.Kind.AND, null);
  /** The blocks opened and not yet closed, innermost first. */
  private final Deque<ConditionNode> openBlocks = new ArrayDeque<>();
  private boolean built = false;
  /** How many leading index fields a scan with this condition may use; -1 when not set. */
  private int useIdxFieldTill = -1;

  public ConditionImpl() {
  }

  // ---------------------------------------------------------------- building

  private void checkNotBuilt() {
    if (built) {
      throw new IllegalStateException("The condition is already built");
    }
  }

  private ConditionNode current() {
    return openBlocks.isEmpty() ? root : openBlocks.peek();
  }

  private ConditionImpl add(ConditionNode node) {
    checkNotBuilt();
    current().children.add(node);
    return this;
  }

  private ConditionImpl open(ConditionNode.Kind kind, FieldPath arrayPath) {
    checkNotBuilt();
    ConditionNode block = ConditionNode.block(kind, arrayPath);
    current().children.add(block);
    openBlocks.push(block);
    return this;
  }

  private ConditionImpl leaf(ConditionNode.Kind kind, FieldPath path, Op op, Object value,
      Character escape) {
    return add(ConditionNode.leaf(kind, path, op, value, escape));
  }

  private ConditionImpl compare(FieldPath path, Op op, Object value) {
    return leaf(ConditionNode.Kind.COMPARE, path, op, ConditionValues.normalize(value), null);
  }

  @Override
  public ConditionImpl and() {
    return open(ConditionNode.Kind.AND, null);
  }

  @Override
  public ConditionImpl or() {
    return open(ConditionNode.Kind.OR, null);
  }

  @Override
  public ConditionImpl elementAnd(String arrayPath) {
    return elementAnd(FieldPath.parseFrom(arrayPath));
  }

  @Override
  public ConditionImpl elementAnd(FieldPath arrayPath) {
    return open(ConditionNode.Kind.ELEMENT_AND, arrayPath);
  }

  /** Ends the innermost open block; a block left without conditions is dropped. */
  @Override
  public ConditionImpl close() {
    checkNotBuilt();
    if (openBlocks.isEmpty()) {
      throw new IllegalStateException("close() without an open and(), or() or elementAnd()");
    }
    ConditionNode block = openBlocks.pop();
    if (block.children.isEmpty()) {
      List<ConditionNode> siblings = current().children;
      siblings.remove(siblings.size() - 1);
    }
    return this;
  }

  /** Ends building; from now on the condition cannot change. Building twice changes nothing. */
  @Override
  public ConditionImpl build() {
    if (!openBlocks.isEmpty()) {
      throw new IllegalStateException(openBlocks.size() + " block(s) not closed");
    }
    built = true;
    return this;
  }

  @Override
  public boolean isBuilt() {
    return built;
  }

  @Override
  public boolean isReadOnly() {
    return built;
  }

  @Override
  public boolean isEmpty() {
    return root.children.isEmpty();
  }

  /** Number of conditions at the top level. */
  @Override
  public int size() {
    return root.children.size();
  }

  @Override
  public ConditionImpl empty() {
    checkNotBuilt();
    root = ConditionNode.block(ConditionNode.Kind.AND, null);
    openBlocks.clear();
    return this;
  }

  /** Adds a copy of the whole condition to the current block. */
  @Override
  public ConditionImpl condition(QueryCondition condition) {
    return condition(condition, true);
  }

  /**
   * Adds the condition to the current block; with copy false its nodes are shared, which is fine
   * for a built condition since nodes do not change once their block is closed.
   */
  public ConditionImpl condition(QueryCondition condition, boolean copy) {
    checkNotBuilt();
    ConditionNode other = ((ConditionImpl) condition).getRoot();
    return other == null ? this : add(copy ? other.copy() : other);
  }

  /** A copy that is not built, whatever the state of this one. */
  public ConditionImpl cloneUnbuilt(boolean deep) {
    ConditionImpl clone = new ConditionImpl();
    clone.root = deep ? root.copy() : copyTop(root);
    clone.useIdxFieldTill = useIdxFieldTill;
    return clone;
  }

  private static ConditionNode copyTop(ConditionNode block) {
    ConditionNode copy = ConditionNode.block(block.kind, block.path);
    copy.children.addAll(block.children);
    return copy;
  }

  @Override
  public ConditionImpl exists(String path) {
    return exists(FieldPath.parseFrom(path));
  }

  @Override
  public ConditionImpl exists(FieldPath path) {
    return leaf(ConditionNode.Kind.EXISTS, path, null, null, null);
  }

  @Override
  public ConditionImpl notExists(String path) {
    return notExists(FieldPath.parseFrom(path));
  }

  @Override
  public ConditionImpl notExists(FieldPath path) {
    return leaf(ConditionNode.Kind.NOT_EXISTS, path, null, null, null);
  }

  @Override
  public ConditionImpl in(String path, List<? extends Object> values) {
    return in(FieldPath.parseFrom(path), values);
  }

  @Override
  public ConditionImpl in(FieldPath path, List<? extends Object> values) {
    return leaf(ConditionNode.Kind.IN, path, null, ConditionValues.normalize(values), null);
  }

  @Override
  public ConditionImpl notIn(String path, List<? extends Object> values) {
    return notIn(FieldPath.parseFrom(path), values);
  }

  @Override
  public ConditionImpl notIn(FieldPath path, List<? extends Object> values) {
    return leaf(ConditionNode.Kind.NOT_IN, path, null, ConditionValues.normalize(values), null);
  }

  @Override
  public ConditionImpl typeOf(String path, Value.Type type) {
    return typeOf(FieldPath.parseFrom(path), type);
  }

  @Override
  public ConditionImpl typeOf(FieldPath path, Value.Type type) {
    return leaf(ConditionNode.Kind.TYPE_OF, path, null, type, null);
  }

  @Override
  public ConditionImpl notTypeOf(String path, Value.Type type) {
    return notTypeOf(FieldPath.parseFrom(path), type);
  }

  @Override
  public ConditionImpl notTypeOf(FieldPath path, Value.Type type) {
    return leaf(ConditionNode.Kind.NOT_TYPE_OF, path, null, type, null);
  }

  @Override
  public ConditionImpl matches(String path, String regex) {
    return matches(FieldPath.parseFrom(path), regex);
  }

  @Override
  public ConditionImpl matches(FieldPath path, String regex) {
    return leaf(ConditionNode.Kind.MATCHES, path, null, regex, null);
  }

  @Override
  public ConditionImpl notMatches(String path, String regex) {
    return notMatches(FieldPath.parseFrom(path), regex);
  }

  @Override
  public ConditionImpl notMatches(FieldPath path, String regex) {
    return leaf(ConditionNode.Kind.NOT_MATCHES, path, null, regex, null);
  }

  @Override
  public ConditionImpl like(String path, String pattern) {
    return like(FieldPath.parseFrom(path), pattern, null);
  }

  @Override
  public ConditionImpl like(FieldPath path, String pattern) {
    return like(path, pattern, null);
  }

  @Override
  public ConditionImpl like(String path, String pattern, Character escape) {
    return like(FieldPath.parseFrom(path), pattern, escape);
  }

  @Override
  public ConditionImpl like(FieldPath path, String pattern, Character escape) {
    return leaf(ConditionNode.Kind.LIKE, path, null, pattern, escape);
  }

  @Override
  public ConditionImpl notLike(String path, String pattern) {
    return notLike(FieldPath.parseFrom(path), pattern, null);
  }

  @Override
  public ConditionImpl notLike(FieldPath path, String pattern) {
    return notLike(path, pattern, null);
  }

  @Override
  public ConditionImpl notLike(String path, String pattern, Character escape) {
    return notLike(FieldPath.parseFrom(path), pattern, escape);
  }

  @Override
  public ConditionImpl notLike(FieldPath path, String pattern, Character escape) {
    return leaf(ConditionNode.Kind.NOT_LIKE, path, null, pattern, escape);
  }

  @Override
  public ConditionImpl is(String path, Op op, boolean value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, boolean value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, String value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, String value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, byte value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, byte value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, short value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, short value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, int value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, int value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, long value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, long value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, float value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, float value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, double value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, double value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, BigDecimal value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, BigDecimal value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, ODate value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, ODate value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, OTime value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, OTime value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, OTimestamp value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, OTimestamp value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, OInterval value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, OInterval value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl is(String path, Op op, ByteBuffer value) {
    return compare(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, ByteBuffer value) {
    return compare(path, op, value);
  }

  @Override
  public ConditionImpl equals(String path, Map<String, ? extends Object> value) {
    return compare(FieldPath.parseFrom(path), Op.EQUAL, value);
  }

  @Override
  public ConditionImpl equals(FieldPath path, Map<String, ? extends Object> value) {
    return compare(path, Op.EQUAL, value);
  }

  @Override
  public ConditionImpl equals(String path, List<? extends Object> value) {
    return compare(FieldPath.parseFrom(path), Op.EQUAL, value);
  }

  @Override
  public ConditionImpl equals(FieldPath path, List<? extends Object> value) {
    return compare(path, Op.EQUAL, value);
  }

  @Override
  public ConditionImpl notEquals(String path, Map<String, ? extends Object> value) {
    return compare(FieldPath.parseFrom(path), Op.NOT_EQUAL, value);
  }

  @Override
  public ConditionImpl notEquals(FieldPath path, Map<String, ? extends Object> value) {
    return compare(path, Op.NOT_EQUAL, value);
  }

  @Override
  public ConditionImpl notEquals(String path, List<? extends Object> value) {
    return compare(FieldPath.parseFrom(path), Op.NOT_EQUAL, value);
  }

  @Override
  public ConditionImpl notEquals(FieldPath path, List<? extends Object> value) {
    return compare(path, Op.NOT_EQUAL, value);
  }

  @Override
  public ConditionImpl sizeOf(String path, Op op, long size) {
    return sizeOf(FieldPath.parseFrom(path), op, size);
  }

  @Override
  public ConditionImpl sizeOf(FieldPath path, Op op, long size) {
    return leaf(ConditionNode.Kind.SIZE_OF, path, op, size, null);
  }

  // ---------------------------------------------------------------- the tree

  /**
   * The root of the condition tree: the single top-level condition, or the implicit "and" of
   * several; null when the condition is empty.
   */
  public ConditionNode getRoot() {
    switch (root.children.size()) {
    case 0:
      return null;
    case 1:
      return root.children.get(0);
    default:
      return root;
    }
  }

  /**
   * Walks the tree in postfix order (see ConditionVisitor); an empty condition gives no
   * callbacks.
   */
  public void visit(ConditionVisitor visitor) {
    ConditionNode top = getRoot();
    if (top != null) {
      top.visit(visitor, FieldPath.EMPTY);
    }
  }

  /** Does a document satisfy the condition? An empty condition matches every document. */
  public boolean evaluate(Document doc) {
    ConditionNode top = getRoot();
    return top == null || top.evaluate(ConditionValues.normalize(doc));
  }

  /** Does the condition test a field through an open array ("a[]"), or use elementAnd? */
  public boolean isArrayQuery() {
    return root.isArrayQuery(FieldPath.EMPTY);
  }

  /**
   * Does one field path, with the enclosing elementAnd paths in front, go through two or more
   * open arrays (as "a[][]" or "a[].b[]")?
   */
  public boolean hasMultiLevelArray() {
    return root.hasMultiLevelArray(FieldPath.EMPTY);
  }

  /** Does the condition test the row key field $$row_key? */
  public boolean hasRowKeyCondition() {
    return root.hasRowKeyCondition(FieldPath.EMPTY);
  }

  /** A new tracker of the leaf conditions by field path. */
  public CorrelationTracker getCorrelationTracker() {
    CorrelationTracker tracker = new CorrelationTracker();
    ConditionNode top = getRoot();
    if (top != null) {
      top.track(tracker, FieldPath.EMPTY, null);
    }
    return tracker;
  }

  public int getUseIdxFieldTill() {
    return useIdxFieldTill;
  }

  public void setUseIdxFieldTill(int useIdxFieldTill) {
    this.useIdxFieldTill = useIdxFieldTill;
  }

  // ---------------------------------------------------------------- text and equality

  /** The OJAI JSON form, e.g. {"$lt":{"a":{"$numberInt":42}}}; <EMPTY> when empty. */
  @Override
  public String asJsonString() {
    ConditionNode top = getRoot();
    if (top == null) {
      return EMPTY;
    }
    StringBuilder sb = new StringBuilder();
    top.appendJson(sb);
    return sb.toString();
  }

  /** e.g. ((a < {"$numberInt":42}) and (b = "x")); <EMPTY> when empty. */
  @Override
  public String toString() {
    return root.toString();
  }

  /**
   * Conditions are equal when they state the same tree, with nested blocks of the same kind
   * merged and single-condition and/or blocks taken as their condition.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ConditionImpl)) {
      return false;
    }
    ConditionNode mine = root.normalized();
    ConditionNode theirs = ((ConditionImpl) o).root.normalized();
    return mine == null ? theirs == null : mine.sameAs(theirs);
  }

  @Override
  public int hashCode() {
    ConditionNode mine = root.normalized();
    return mine == null ? 0 : mine.structuralHash();
  }
}
