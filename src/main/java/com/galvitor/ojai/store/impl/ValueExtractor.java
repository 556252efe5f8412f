/*
 * Abstract base that parses the field name into a path once and keeps a fixed value count;
 * subclasses implement extract.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.rowcol.DBDocumentImpl;

import org.ojai.FieldPath;

public abstract class ValueExtractor {
  protected final FieldPath fieldPath;

  public final int valueCount;

  public ValueExtractor(String fieldName, int valueCount) {
    fieldPath = FieldPath.parseFrom(fieldName);
    this.valueCount = valueCount;
  }

  public abstract void extract(DBDocumentImpl document, int position);
}
