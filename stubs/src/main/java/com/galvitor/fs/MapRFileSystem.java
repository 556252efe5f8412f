// Stand-in for the cluster file system client: which cluster a path belongs to, and the cluster's
// query-service settings. Everything is read from system properties that point at this machine.
package com.galvitor.fs;

import com.galvitor.fs.beans.QueryServiceParam;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MapRFileSystem {

  /** Name of the cluster of every path that names no other. */
  public static final String CLUSTER_NAME_PROPERTY = "galvitor.cluster.name";
  private static final String CLUSTER_NAME_DEFAULT = "local.cluster";

  /** "true" turns the query service on; it is off otherwise. */
  public static final String QS_ENABLED_PROPERTY = "galvitor.queryservice.enabled";
  /** ZooKeeper quorum of the query service. */
  public static final String QS_ZOOKEEPER_PROPERTY = "galvitor.queryservice.zookeeper";
  private static final String QS_ZOOKEEPER_DEFAULT = "127.0.0.1:5181";
  /** Cluster id of the query service; by default "<cluster name>-drillbits". */
  public static final String QS_CLUSTER_ID_PROPERTY = "galvitor.queryservice.clusterid";
  /** Storage plugin through which the query service reads the tables. */
  public static final String QS_STORAGE_PLUGIN_PROPERTY = "galvitor.queryservice.storageplugin";
  private static final String QS_STORAGE_PLUGIN_DEFAULT = "dfs";
  /** Root znode of the query service in ZooKeeper. */
  public static final String QS_ZNODE_PROPERTY = "galvitor.queryservice.znode";
  private static final String QS_ZNODE_DEFAULT = "drill";

  /** Paths of another cluster start with this prefix and the cluster's name. */
  private static final String CLUSTER_PATH_PREFIX = "/mapr/";

  private static final MapRFileSystem INSTANCE = new MapRFileSystem();

  private MapRFileSystem() {
  }

  public static MapRFileSystem get() {
    return INSTANCE;
  }

  public String getDefaultClusterName() {
    return System.getProperty(CLUSTER_NAME_PROPERTY, CLUSTER_NAME_DEFAULT);
  }

  /**
   * The cluster named by the URI's authority or by a "/mapr/<cluster>/..." path, else the default
   * cluster.
   */
  public String getClusterName(URI uri) throws IOException {
    if (uri.getAuthority() != null && !uri.getAuthority().isEmpty()) {
      return uri.getAuthority();
    }
    String path = uri.getPath();
    if (path != null && path.startsWith(CLUSTER_PATH_PREFIX)) {
      String rest = path.substring(CLUSTER_PATH_PREFIX.length());
      int slash = rest.indexOf('/');
      String cluster = slash < 0 ? rest : rest.substring(0, slash);
      if (!cluster.isEmpty()) {
        return cluster;
      }
    }
    return getDefaultClusterName();
  }

  /** The settings are read anew on every call. */
  public QueryServiceParam getQueryServiceParam(String cluster) {
    Map<String, String> params = new HashMap<>();
    params.put("clusterid", System.getProperty(QS_CLUSTER_ID_PROPERTY, cluster + "-drillbits"));
    params.put("storageplugin",
        System.getProperty(QS_STORAGE_PLUGIN_PROPERTY, QS_STORAGE_PLUGIN_DEFAULT));
    params.put("znode", System.getProperty(QS_ZNODE_PROPERTY, QS_ZNODE_DEFAULT));
    return new QueryServiceParam(Boolean.getBoolean(QS_ENABLED_PROPERTY),
        System.getProperty(QS_ZOOKEEPER_PROPERTY, QS_ZOOKEEPER_DEFAULT), params);
  }
}
