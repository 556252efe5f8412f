/*
 * Shares one lazily opened DrillSession for a cluster among several users by counting references.
 * addRef adds a user, getSession opens the session on first use, and close drops a reference. When
 * the count reaches zero the holder is closed for good. If a session was opened, it is then closed
 * on the connection's executor rather than on the calling thread.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;

import org.apache.drill.exec.rpc.user.clusterclient.DrillSession;
import org.ojai.exceptions.OjaiException;

public class SharedDrillSession implements AutoCloseable {
  private DrillSession drillSession;
  private int refCount;
  private final OjaiConnection ojaiConnection;
  private final String clusterName;
  private boolean isClosed;

  public SharedDrillSession(final OjaiConnection ojaiConnection, final String clusterName) {
    this.ojaiConnection = ojaiConnection;
    // A null cluster name falls back to the connection's default.
    this.clusterName = (clusterName != null) ? clusterName : ojaiConnection.getDefaultClusterName();
  }

  /**
   * The count starts at zero, so addRef must come before getSession or close.
   */
  public synchronized void addRef() {
    Preconditions.checkState(!isClosed);
    refCount++;
  }

  public synchronized DrillSession getSession() {
    Preconditions.checkState(!isClosed);
    Preconditions.checkState(refCount > 0);

    if (drillSession == null) {
      drillSession = ojaiConnection.getDrillSession(clusterName);
    }

    return drillSession;
  }

  private static class SessionCloser implements Runnable {
    private final DrillSession drillSession;

    public SessionCloser(DrillSession drillSession) {
      this.drillSession = drillSession;
    }

    @Override
    public void run() {
      try {
        drillSession.close();
      } catch (Exception e) {
        throw new OjaiException(e);
      }
    }
  }

  @Override
  public synchronized void close() {
    // Once the count has reached zero, further close calls return at once.
    if (isClosed) {
      return;
    }
    Preconditions.checkState(refCount > 0);

    if (--refCount == 0) {
      isClosed = true;

      if (drillSession != null) {
        // handoff to executor service to close in a separate thread
        ojaiConnection.getExecutorService().execute(new SessionCloser(drillSession));
      }
      drillSession = null;
    }
  }

  public String getClusterName() {
    return clusterName;
  }
}
