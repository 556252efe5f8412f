/*
 * Wraps a query-service parameter bean. When that service is enabled, it copies the "clusterid",
 * "storageplugin" and "znode" entries of its connection map into fields. The quorum, connection
 * map and enabled flag are read straight through to the wrapped bean on each call. Instances come
 * only from the static from factory. The JSON forms are produced by building a document from this
 * object.
 */
package com.galvitor.ojai.store.impl.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.fs.beans.QueryServiceParam;

import java.util.Map;

import org.ojai.JsonString;
import org.ojai.json.JsonOptions;

public class DrillConnectionParams implements JsonString {

  private QueryServiceParam qsp;

  private String clusterId;

  private String storagePlugin;

  private String znode;

  private DrillConnectionParams() {}

  public String getClusterId() {
    return clusterId;
  }

  public String getStoragePlugin() {
    return storagePlugin;
  }

  public String getZnode() {
    return znode;
  }

  @JsonIgnore
  public boolean isValid() {
    // False whenever the service was disabled at construction, because the three fields are then
    // never assigned. Also false when any of the three keys is absent from the connection map.
    return clusterId != null && storagePlugin != null && znode != null;
  }

  public String getZookeeperQuorum() {
    return qsp.getZookeeperConnect();
  }

  @JsonIgnore
  public Map<String, String> getConnectionParams() {
    return qsp.getConnectionParams();
  }

  public boolean isEnabled() {
    return qsp.isEnabled();
  }

  @Override
  public String asJsonString() {
    return MapRDBImpl.newDocument(this).asJsonString();
  }

  @Override
  public String asJsonString(JsonOptions options) {
    return MapRDBImpl.newDocument(this).asJsonString(options);
  }

  private DrillConnectionParams setQueryServiceParam(QueryServiceParam qsp) {
    this.qsp = qsp;
    return this;
  }

  public static DrillConnectionParams from(QueryServiceParam qsp) {
    Preconditions.checkNotNull(qsp);
    DrillConnectionParams dcp = new DrillConnectionParams().setQueryServiceParam(qsp);
    // The enabled flag is read once here, so a later change to the wrapped bean's flag does not
    // fill or clear these fields.
    if (qsp.isEnabled()) {
      Map<String, String> params = qsp.getConnectionParams();
      dcp.clusterId = params.get("clusterid");
      dcp.storagePlugin = params.get("storageplugin");
      dcp.znode = params.get("znode");
    }
    return dcp;
  }

}
