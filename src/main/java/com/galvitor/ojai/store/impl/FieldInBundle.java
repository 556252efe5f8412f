package com.galvitor.ojai.store.impl;

import java.util.List;

import org.ojai.FieldPath;

/**
 * One field and the literal values it is compared with for equality, as found in an IN condition
 * or an OR of equalities on a single field.
 */
public class FieldInBundle {
  public final FieldPath fieldPath;
  /**
   * Held by reference; the constructor does not copy the list.
   */
  public final List<LiteralExpression> values;

  public FieldInBundle(FieldPath fieldPath, List<LiteralExpression> values) {
    this.fieldPath = fieldPath;
    this.values = values;
  }
}
