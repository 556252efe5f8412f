package com.galvitor.ojai.store.impl;

/**
 * Lets a downstream stage tell its upstream how many rows it still wants, so the upstream can
 * size its fetches.
 */
public interface PipelineControl {
  /**
   * The count is what remains wanted from now on, not a total.
   */
  void setDesiredRows(LongValue desiredRows);
}
