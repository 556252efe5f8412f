/*
 * Pairs a field path with a sort direction and precomputes its string form and index-field order.
 * Any sortOrder other than ASC, null included, maps to Desc.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.index.IndexFieldDesc;

import org.ojai.FieldPath;
import org.ojai.store.SortOrder;

public class SortKey {
  public final FieldPath fieldPath;
  public final SortOrder sortOrder;
  public final String fieldString;
  public final IndexFieldDesc.Order order;

  public SortKey(final FieldPath fieldPath,
                 final SortOrder sortOrder) {
    this.fieldPath = fieldPath;
    this.sortOrder = sortOrder;

    fieldString = fieldPath.toString();

    if (this.sortOrder == SortOrder.ASC) {
      order = IndexFieldDesc.Order.Asc;
    } else {
      order = IndexFieldDesc.Order.Desc;
    }
  }

  /**
   * Equality and hash use only the field path and the derived order, so keys for the same field
   * and direction are interchangeable in sets and maps.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SortKey)) {
      return false;
    }
    SortKey other = (SortKey) o;
    return fieldPath.equals(other.fieldPath) && order == other.order;
  }

  @Override
  public int hashCode() {
    return fieldPath.hashCode() * 31 + order.hashCode();
  }
}
