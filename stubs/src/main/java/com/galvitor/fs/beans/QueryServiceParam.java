// Stand-in for the cluster file system's query-service settings of one cluster. MapRFileSystem
// fills them from system properties.
package com.galvitor.fs.beans;

import java.util.Map;

public class QueryServiceParam {

  private final boolean enabled;
  private final String zookeeperConnect;
  private final Map<String, String> connectionParams;

  public QueryServiceParam(boolean enabled, String zookeeperConnect,
      Map<String, String> connectionParams) {
    this.enabled = enabled;
    this.zookeeperConnect = zookeeperConnect;
    this.connectionParams = connectionParams;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /** The ZooKeeper quorum through which the query service is found, as host:port[,host:port]. */
  public String getZookeeperConnect() {
    return zookeeperConnect;
  }

  /** The keys "clusterid", "storageplugin" and "znode". */
  public Map<String, String> getConnectionParams() {
    return connectionParams;
  }
}
