// Stand-in for the database client's array-expression-form transformer, which turns a condition
// on array fields into SQL for the query service. ConditionNode.createAefTransformer gives the
// client form, a copy of the condition tree; toServer() gives the server form, in which every
// condition on an array ("a[].b = 1", or a whole elementAnd) is an array condition, written as
// "_id in (subquery over flatten(array))", and the other leaves stay plain SQL conditions.
package com.galvitor.db.impl;

import com.galvitor.utils.IndentingStringBuilder;

import java.util.ArrayList;
import java.util.List;

import org.ojai.FieldPath;

public class AefTransformer {
  /** System property that turns on the pretty SQL and the transform dumps to stderr. */
  private static final String SHOW_TRANSFORM_PROPERTY = "ojai.mapr.query.show-aef-transform";

  private enum Form {
    /** An and/or block. */
    BLOCK,
    /** One leaf condition (in the server form: one on a field outside any array). */
    LEAF,
    /** An elementAnd block (client form only). */
    ELEMENT,
    /** Conditions that one element of an array must satisfy (server form only). */
    ARRAY
  }

  private final Form form;
  /** The tree node (null for ARRAY). */
  private final ConditionNode node;
  /** The array paths of the enclosing elementAnd blocks, joined; the node's path is below it. */
  private final FieldPath prefix;
  /** ARRAY: the element path the conditions are relative to, e.g. controls[] */
  private final FieldPath elementPath;
  private final List<AefTransformer> children;

  private AefTransformer(Form form, ConditionNode node, FieldPath prefix, FieldPath elementPath,
      List<AefTransformer> children) {
    this.form = form;
    this.node = node;
    this.prefix = prefix;
    this.elementPath = elementPath;
    this.children = children;
  }

  /** The client-form node for a tree node; the children are added by the caller. */
  static AefTransformer clientNode(ConditionNode node, FieldPath prefix) {
    Form form = node.kind == ConditionNode.Kind.ELEMENT_AND ? Form.ELEMENT
        : node.isBlock() ? Form.BLOCK : Form.LEAF;
    return new AefTransformer(form, node, prefix, null,
        node.isBlock() ? new ArrayList<AefTransformer>() : null);
  }

  public static boolean showTransform() {
    return Boolean.getBoolean(SHOW_TRANSFORM_PROPERTY);
  }

  public boolean isLeaf() {
    return form == Form.LEAF;
  }

  public boolean isConditionBlock() {
    return form == Form.BLOCK;
  }

  public boolean isArrayCondition() {
    return form == Form.ARRAY;
  }

  /** "and" or "or" for a block; the conditions of an array condition are joined with "and". */
  public String getBlockType() {
    return form == Form.BLOCK ? node.kind.opName
        : form == Form.LEAF ? null : ConditionNode.Kind.AND.opName;
  }

  public List<AefTransformer> getChildren() {
    return children;
  }

  /** The prefix the children of this node have. */
  FieldPath childPrefix() {
    return form == Form.ELEMENT ? ConditionNode.join(prefix, node.path) : prefix;
  }

  /**
   * The leaf as a ConditionNode whose field is relative to base, or, for a null base, the full
   * path with every enclosing elementAnd prefix in front.
   */
  public ConditionNode toCondition(FieldPath base) {
    if (form != Form.LEAF) {
      throw new IllegalStateException("Not a leaf: " + this);
    }
    FieldPath fullPath = ConditionNode.join(prefix, node.path);
    if (base == null) {
      return node.withPath(fullPath);
    }
    return node.withPath(fullPath.equals(base) ? FieldPath.EMPTY : fullPath.cloneAfterAncestor(base));
  }

  /**
   * The server form: blocks stay blocks, a leaf on an array field and an elementAnd become array
   * conditions. A root that would be a plain leaf becomes a one-child "and" block.
   */
  public AefTransformer toServer() {
    AefTransformer server = serverForm();
    if (server.form == Form.LEAF) {
      List<AefTransformer> only = new ArrayList<>();
      only.add(server);
      return new AefTransformer(Form.BLOCK, ConditionNode.block(ConditionNode.Kind.AND, null),
          FieldPath.EMPTY, null, only);
    }
    return server;
  }

  private AefTransformer serverForm() {
    switch (form) {
    case BLOCK:
      List<AefTransformer> serverChildren = new ArrayList<>();
      for (AefTransformer child : children) {
        serverChildren.add(child.serverForm());
      }
      return new AefTransformer(Form.BLOCK, node, prefix, null, serverChildren);
    case LEAF:
      FieldPath fullPath = ConditionNode.join(prefix, node.path);
      if (ConditionNode.openArrayCount(fullPath) == 0) {
        return this;
      }
      List<AefTransformer> leaf = new ArrayList<>();
      leaf.add(this);
      return new AefTransformer(Form.ARRAY, null, prefix,
          ConditionNode.upToFirstOpenArray(fullPath), leaf);
    case ELEMENT:
      // All the children hold for one element of the array.
      FieldPath arrayPath = childPrefix();
      return new AefTransformer(Form.ARRAY, null, prefix,
          ConditionNode.upToFirstOpenArray(arrayPath), children);
    default:
      return this;
    }
  }

  /**
   * Writes the subquery that selects the _id of the rows with an array element satisfying the
   * conditions, e.g. " select _id from ( select _id, flatten(t1.`a`) f2 from dfs.`/t` t1 ) as t1
   * where ((t1.f2.`b` = 1)) ".
   */
  public void appendSqlInSubquery(IndentingStringBuilder sb, SqlTransformer sqlTransformer) {
    if (form != Form.ARRAY) {
      throw new IllegalStateException("Not an array condition: " + this);
    }
    // The flattened field: the element path without its last "[]".
    FieldPath arrayField = elementPath;
    if (ConditionNode.openArrayCount(elementPath) > 0) {
      String s = elementPath.asPathString();
      arrayField = FieldPath.parseFrom(s.substring(0, s.length() - 2));
    }
    sb.nextLine().append("select _id from (");
    sb.pushIndent().nextLine().append("select _id, flatten(");
    sqlTransformer.appendField(sb, "t1", arrayField);
    sb.append(") f2 from ");
    sqlTransformer.appendTable(sb, "t1");
    sb.popIndent().nextLine().append(") as t1 where ");
    appendElementConditions(sb, sqlTransformer, ConditionNode.Kind.AND.opName, children);
    sb.nextLine();
  }

  private void appendElementConditions(IndentingStringBuilder sb, SqlTransformer sqlTransformer,
      String logicalOp, List<AefTransformer> conditions) {
    sb.append('(');
    boolean first = true;
    for (AefTransformer condition : conditions) {
      if (!first) {
        sb.append(' ').append(logicalOp).append(' ');
      }
      first = false;
      if (condition.form == Form.LEAF) {
        condition.toCondition(elementPath).appendSqlArrayCondition(sb, "t1.f2", sqlTransformer);
      } else {
        appendElementConditions(sb, sqlTransformer, condition.getBlockType(), condition.children);
      }
    }
    sb.append(')');
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    switch (form) {
    case LEAF:
      return "leaf" + toCondition(null);
    case ELEMENT:
      sb.append("elementAnd(").append(childPrefix()).append(": ");
      break;
    case ARRAY:
      sb.append("array(").append(elementPath).append(": ");
      break;
    default:
      sb.append(getBlockType()).append('(');
    }
    for (int i = 0; i < children.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(children.get(i));
    }
    return sb.append(')').toString();
  }
}
