// Stand-in for the query-service cluster client (not part of Apache Drill 1.15): names where the
// drillbits of a cluster are registered. The stand-in connects nowhere; the URL is only kept for
// the pool's log line.
package org.apache.drill.exec.rpc.user.clusterclient.zkbased;

public class ZKBasedEndpointProvider {

  private ZKBasedEndpointProvider() {
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private String url;

    Builder() {
    }

    /**
     * The connect URL, "<zookeeper quorum>/<znode>/<cluster id>".
     */
    public Builder withUrl(String url) {
      this.url = url;
      return this;
    }

    String getUrl() {
      return url;
    }
  }
}
