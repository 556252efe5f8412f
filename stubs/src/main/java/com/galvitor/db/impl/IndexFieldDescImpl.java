// Stand-in for the database client's description of one field of a secondary index.
package com.galvitor.db.impl;

import com.galvitor.db.index.IndexFieldDesc;

import org.ojai.FieldPath;

final class IndexFieldDescImpl implements IndexFieldDesc {

  private final FieldPath fieldPath;
  private final Order sortOrder;

  IndexFieldDescImpl(FieldPath fieldPath, Order sortOrder) {
    this.fieldPath = fieldPath;
    this.sortOrder = sortOrder;
  }

  @Override
  public FieldPath getFieldPath() {
    return fieldPath;
  }

  @Override
  public Order getSortOrder() {
    return sortOrder;
  }

  /** The stand-in indexes hold field values, never functions of them. */
  @Override
  public boolean isFunctional() {
    return false;
  }
}
