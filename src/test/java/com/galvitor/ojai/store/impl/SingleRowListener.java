package com.galvitor.ojai.store.impl;

import org.apache.drill.common.exceptions.UserException;
import org.apache.drill.exec.proto.UserBitShared.QueryId;
import org.apache.drill.exec.proto.UserBitShared.QueryResult.QueryState;
import org.apache.drill.exec.rpc.ConnectionThrottle;
import org.apache.drill.exec.rpc.user.QueryDataBatch;
import org.apache.drill.exec.rpc.user.UserResultsListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Results listener for a statement that returns a single row, such as a count: the batch that
 * carries rows goes to rowArrived(), which then owns it and releases its buffer. Batches without
 * rows are released here; a failure is logged.
 */
public abstract class SingleRowListener<T extends QueryDataBatch> implements UserResultsListener {
  private static final Logger logger = LoggerFactory.getLogger(SingleRowListener.class);

  protected abstract void rowArrived(T row);

  @Override
  public void queryIdArrived(QueryId queryId) {
  }

  @Override
  public void submissionFailed(UserException ex) {
    logger.error("Query failed", ex);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void dataArrived(QueryDataBatch result, ConnectionThrottle throttle) {
    // A batch with no rows never reaches rowArrived, so implementations always get data. Such
    // batches are released here so their buffers are freed.
    if (result.getHeader().getRowCount() == 0) {
      result.release();
      return;
    }
    // Because of erasure this cast checks nothing at run time. A batch of the wrong type surfaces
    // only when the subclass's rowArrived uses it.
    rowArrived((T) result);
  }

  @Override
  public void queryCompleted(QueryState state) {
  }
}
