package com.galvitor.ojai.store.impl;

import com.google.common.base.Equivalence;

/**
 * Queries are equivalent when they have the same shape: the same projection, sort keys, options,
 * whether a limit and an offset are set, and the same condition up to its literal values.
 */
public class QueryEquivalence extends Equivalence<OjaiQuery> {
  @Override
  protected boolean doEquivalent(OjaiQuery a, OjaiQuery b) {
    // Neither argument is null here: Guava's Equivalence deals with nulls before calling
    // doEquivalent or doHash.
    return a.structuralEquals(b);
  }

  @Override
  protected int doHash(OjaiQuery query) {
    return query.structuralHashCode();
  }
}
