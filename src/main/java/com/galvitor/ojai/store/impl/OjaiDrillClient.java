package com.galvitor.ojai.store.impl;

import org.apache.drill.exec.rpc.user.clusterclient.DrillSession;

/**
 * Hands out query-service sessions for a connection, one cluster at a time. Subclasses release
 * their connections in close() and then call super.close().
 */
abstract class OjaiDrillClient implements AutoCloseable {
  /**
   * Volatile so that isClosed on any thread sees a close made on another without locking.
   */
  private volatile boolean closed;

  /**
   * A new session on the named cluster; the caller closes it.
   */
  public abstract DrillSession getDrillSession(String clusterName);

  public boolean isClosed() {
    return closed;
  }

  @Override
  public void close() {
    closed = true;
  }
}
