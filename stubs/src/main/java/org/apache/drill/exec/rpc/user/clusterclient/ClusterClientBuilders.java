// Stand-in for the query-service cluster client (not part of Apache Drill 1.15): the entry point
// that LazyClient builds its connection pools from. See DrillSession for what the stand-in does.
package org.apache.drill.exec.rpc.user.clusterclient;

import org.apache.drill.exec.rpc.user.clusterclient.zkbased.ZKBasedConnectionPool;

public class ClusterClientBuilders {

  private ClusterClientBuilders() {
  }

  public static ZKBasedConnectionPool.Builder newZKBasedPool() {
    return new ZKBasedConnectionPool.Builder();
  }
}
