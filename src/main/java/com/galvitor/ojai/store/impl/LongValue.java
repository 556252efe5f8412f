package com.galvitor.ojai.store.impl;

/**
 * A long that is read afresh on every call, so a stage can hand out a count that changes as rows
 * flow (for example the rows a limit still needs).
 */
public interface LongValue {
  /**
   * Read at the moment of use; a cached result may be out of date.
   */
  long getLongValue();
}
