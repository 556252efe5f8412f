// Stand-in for the query-service cluster client (not part of Apache Drill 1.15): a pool of
// connections to one cluster's drillbits. The stand-in connects nowhere: each session answers its
// statements in this JVM (see DrillSession), so the pool only hands out sessions until it is
// closed.
package org.apache.drill.exec.rpc.user.clusterclient.zkbased;

import java.util.Properties;

import org.apache.drill.common.config.DrillProperties;
import org.apache.drill.exec.rpc.user.clusterclient.DrillSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKBasedConnectionPool {
  private static final Logger logger = LoggerFactory.getLogger(ZKBasedConnectionPool.class);

  private boolean closed;

  private ZKBasedConnectionPool() {
  }

  /**
   * Opens a session; the properties (user, session options) need no server here.
   */
  public synchronized DrillSession newSession(Properties sessionProperties) {
    if (closed) {
      throw new IllegalStateException("The connection pool is closed");
    }
    return new DrillSession();
  }

  /**
   * Later newSession() calls fail; sessions already handed out stay usable until closed.
   */
  public synchronized void close() {
    closed = true;
  }

  public static class Builder {
    private ZKBasedEndpointProvider.Builder endpointProviderBuilder;

    public Builder() {
    }

    public Builder setZKEndpointProviderBuilder(ZKBasedEndpointProvider.Builder builder) {
      this.endpointProviderBuilder = builder;
      return this;
    }

    public Builder setConnectionProperties(DrillProperties connectionProperties) {
      return this;
    }

    public ZKBasedConnectionPool build() {
      logger.debug("Query-service stand-in pool for {}: sessions run in this JVM",
          endpointProviderBuilder != null ? endpointProviderBuilder.getUrl() : null);
      return new ZKBasedConnectionPool();
    }
  }
}
