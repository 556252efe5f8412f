package com.galvitor.ojai.store.impl;

/**
 * How to run queries of one shape; QueryStrategyCache keeps one per shape.
 */
public interface QueryStrategy {
  /**
   * Shared by every query of this shape; called with each one run.
   */
  void createPipeline(OjaiQuery query);
}
