// Stand-in for the database client's cloned condition: one leaf condition on an array field that
// sits in an "and" with other conditions. An array index holds one entry per element, so such
// leaves cannot all be used in one index scan (different elements may satisfy them); each one is
// offered on its own, and the planner keeps it when it prunes the condition for that scan.
package com.galvitor.db.impl;

public final class ClonedCondition {
  private final ConditionNode leaf;

  ClonedCondition(ConditionNode leaf) {
    this.leaf = leaf;
  }

  /**
   * True when node is this condition: the same tree node, or a node (possibly the root of
   * another condition) that states the same condition.
   */
  public boolean isEquivalent(ConditionNode node) {
    if (node == leaf) {
      return true;
    }
    ConditionNode normalized = node == null ? null : node.normalized();
    return normalized != null && leaf.sameAs(normalized);
  }

  /** Clones are equal when they stand for the same tree node. */
  @Override
  public boolean equals(Object o) {
    return o instanceof ClonedCondition && ((ClonedCondition) o).leaf == leaf;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(leaf);
  }

  @Override
  public String toString() {
    return "ClonedCondition" + leaf;
  }
}
