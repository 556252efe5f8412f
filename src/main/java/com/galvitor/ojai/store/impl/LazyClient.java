/*
 * Hands out Drill sessions for named clusters, building a ZooKeeper-based connection pool per
 * cluster only when first needed. Pools live in a LoadingCache keyed by cluster name; its loader
 * validates the cluster's query-service parameters from OjaiConnection and builds the pool's URL
 * and credentials. getDrillSession takes a pool from the cache, opens a session for the current
 * user, and on a retryable RpcException drops and closes that pool and waits before retrying. When
 * security is enabled for a cluster, both pool connections and session setup take the secured
 * path.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.ojai.store.impl.bean.DrillConnectionParams;
import com.galvitor.security.JNISecurity;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.drill.common.config.DrillProperties;
import org.apache.drill.common.exceptions.DrillIOException;
import org.apache.drill.exec.rpc.NonTransientRpcException;
import org.apache.drill.exec.rpc.RpcException;
import org.apache.drill.exec.rpc.user.clusterclient.ClusterClientBuilders;
import org.apache.drill.exec.rpc.user.clusterclient.DrillSession;
import org.apache.drill.exec.rpc.user.clusterclient.zkbased.ZKBasedConnectionPool;
import org.apache.drill.exec.rpc.user.clusterclient.zkbased.ZKBasedEndpointProvider;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LazyClient extends OjaiDrillClient {

  private static final Logger logger = LoggerFactory.getLogger(LazyClient.class);

  /**
   * Set to null in the constructor and closed in close; per-cluster pools are kept in
   * clusterPoolCache, and getSession's parameter of the same name shadows this field.
   */
  private ZKBasedConnectionPool pool;
  private final OjaiConnection ojaiConnection;
  /**
   * Captured once at construction and used as the user of every pool connection; sessions instead
   * re-read the current user each time.
   */
  private final String connectionUser;

  private static final String MAPR_HOME_NAME = "MAPR_HOME";
  // MAPR_HOME value to be used if the value is not defined by the environment
  private static final String MAPR_HOME_DEFAULT = "/opt/mapr/";
  /**
   * Static initializers run in text order: logger is ready before the block below calls
   * getMaprHome, and MAPR_LOGIN_CONF further down sees the resolved value.
   */
  private static final String MAPR_HOME;

  static {
    MAPR_HOME = getMaprHome();
  }

  /**
   * Unset or empty falls back to the default; otherwise a trailing slash is ensured, so "/opt/x"
   * becomes "/opt/x/" and MAPR_LOGIN_CONF becomes "/opt/x/conf/mapr.login.conf".
   */
  private static String getMaprHome() {
    String value = System.getenv(MAPR_HOME_NAME);
    if (value == null || value.isEmpty()) {
      logger.info("MAPR_HOME variable not found, using {}", MAPR_HOME_DEFAULT);
      return MAPR_HOME_DEFAULT;
    }
    if (value.charAt(value.length() - 1) != '/') {
      value = value + '/';
    }
    return value;
  }

  private static final String MAPR_LOGIN_CONF = MAPR_HOME + "conf/mapr.login.conf";

  /**
   * No pool is built here; only the user is resolved, and an IOException or empty user name fails
   * construction with IllegalStateException.
   */
  public LazyClient(OjaiConnection ojaiConnection) {
    this.ojaiConnection = ojaiConnection;
    this.pool = null;
    try {
      this.connectionUser = UserGroupInformation.getCurrentUser().getShortUserName();
    } catch (IOException e) {
      throw new IllegalStateException("Could not identify the user", e);
    }
    if (connectionUser == null || connectionUser.isEmpty()) {
      throw new IllegalStateException("User is not set");
    }
  }

  /**
   * System properties are process-wide, so a value already supplied on the command line or by
   * other code is kept.
   */
  private static void setPropertyIfNotSet(String key, String value) {
    if (System.getProperty(key) == null) {
      System.setProperty(key, value);
    }
  }

  /**
   * The user is read again here, so a session runs as whoever is current at call time, which can
   * differ from connectionUser.
   */
  private synchronized DrillSession getSession(String clusterName, ZKBasedConnectionPool pool)
      throws DBException, DrillIOException {
    String sessionUser;
    try {
      sessionUser = UserGroupInformation.getCurrentUser().getShortUserName();
      if (sessionUser == null || sessionUser.isEmpty()) {
        throw new DBException("User is not set");
      }
    } catch (IOException e) {
      throw new DBException("Could not identify the current user", e);
    }
    // These properties are set before pool.newSession, so they are in place when the session is
    // opened.
    if (JNISecurity.IsSecurityEnabled(clusterName)) {
      setPropertyIfNotSet("drill.customAuthFactories",
          "org.apache.drill.exec.rpc.security.maprsasl.MapRSaslFactory");
      setPropertyIfNotSet("java.security.auth.login.config", MAPR_LOGIN_CONF);
    }
    // Session options turn off progress updates, dynamic UDFs and profile saving, and select the
    // simple optimizer.
    Properties sessionProperties = new Properties();
    sessionProperties.setProperty("user", sessionUser);
    sessionProperties.setProperty("exec.query.progress.update", "false");
    sessionProperties.setProperty("exec.udf.use_dynamic", "false");
    sessionProperties.setProperty("exec.query_profile.save", "false");
    sessionProperties.setProperty("planner.use_simple_optimizer", "true");
    return pool.newSession(sessionProperties);
  }

  @Override
  public synchronized void close() {
    // A second close returns at once.
    if (isClosed()) {
      return;
    }
    if (pool != null) {
      pool.close();
    }
    // Closes the pool of every cluster that handed out a session.
    for (ZKBasedConnectionPool clusterPool : clusterPoolCache.asMap().values()) {
      clusterPool.close();
    }
    // Invalidating after closing leaves no closed pool in the cache.
    clusterPoolCache.invalidateAll();
    super.close();
  }

  private DBException unableToConnectToDrillCluster(String clusterName, Throwable cause) {
    DrillConnectionParams connectParam = ojaiConnection.getQueryServiceParam(clusterName);
    return new DBException(
        String.format("Unable to connect to Drill cluster: %s, " +
            "please check zknode or clusterid passed to queryservice", connectParam.asJsonString()), cause);
  }

  /**
   * Holds up to 100 pools. Exceptions from load reach callers wrapped by Guava, and
   * getPooledConnection unwraps them; before throwing for a disabled or invalid configuration, the
   * loader asks ojaiConnection to invalidate that cluster's parameters.
   */
  private LoadingCache<String, ZKBasedConnectionPool> clusterPoolCache =
      CacheBuilder.newBuilder()
          .maximumSize(100)
          .build(
              new CacheLoader<String, ZKBasedConnectionPool>() {
                @Override
                public ZKBasedConnectionPool load(String clusterName) {
                  DrillConnectionParams connectParam = ojaiConnection.getQueryServiceParam(clusterName);
                  if (!connectParam.isEnabled()) {
                    ojaiConnection.invalidateQueryServiceParam(clusterName);
                    throw new DBException("MapR-DB Query Service is not enabled for cluster: " +
                        clusterName);
                  }

                  if (!connectParam.isValid()) {
                    ojaiConnection.invalidateQueryServiceParam(clusterName);
                    throw new DBException("Invalid Query Service configuration : " +
                        "`" + connectParam.getConnectionParams() + "` for cluster: " + clusterName);
                  }
                  logger.info("Connecting to Apache Drill cluster: " + connectParam.asJsonString());

                  String zookeeperQuorum = connectParam.getZookeeperQuorum();
                  String clusterId = connectParam.getClusterId();
                  String znode = connectParam.getZnode();
                  // All leading slashes are stripped so the URL has one separator: quorum
                  // "zk1:5181", znode "//drill" and id "c1" give "zk1:5181/drill/c1".
                  if (znode.startsWith("/")) {
                    znode = znode.replaceAll("^/+", "");
                  }

                  String connectURL = String.format("%s/%s/%s", zookeeperQuorum, znode, clusterId);
                  DrillProperties connectionProperties = DrillProperties.createEmpty();
                  connectionProperties.put("user", connectionUser);
                  if (JNISecurity.IsSecurityEnabled(clusterName)) {
                    connectionProperties.put("auth", "MAPRSASL");
                  }

                  return ClusterClientBuilders.newZKBasedPool()
                      .setZKEndpointProviderBuilder(
                          ZKBasedEndpointProvider.newBuilder().withUrl(connectURL))
                      .setConnectionProperties(connectionProperties).build();
                }
              });

  /**
   * Maps cache failures by their cause: NoClassDefFoundError becomes DrillNotInClasspathException,
   * NonTransientRpcException the connection message naming the parameters, and anything else,
   * including the loader's own DBException, a DBException wrapping the cause.
   */
  final ZKBasedConnectionPool getPooledConnection(String clusterName) {
    try {
      return clusterPoolCache.get(clusterName);
    } catch (ExecutionException | UncheckedExecutionException | ExecutionError e) {
      Throwable realException = e.getCause();
      if (realException instanceof NoClassDefFoundError) {
        // Drill client classes are missing from the classpath.
        throw new DrillNotInClasspathException(realException);
      } else if (realException instanceof NonTransientRpcException) {
        throw unableToConnectToDrillCluster(clusterName, realException);
      } else {
        throw new DBException(realException);
      }
    }
  }

  /**
   * Retries without an attempt limit; the loop ends with a session, with a
   * NonTransientRpcException or DrillIOException converted to DBException, with an interruption
   * while sleeping, or with any other exception from getPooledConnection or getSession that is not
   * caught here.
   */
  @Override
  public synchronized DrillSession getDrillSession(String clusterName) {
    Preconditions.checkNotNull(clusterName);
    int attempts = 0;
    long maxSleepDuration = 30_000L;

    while (true) {
      try {
        return getSession(clusterName, getPooledConnection(clusterName));
      } catch (NonTransientRpcException e) {
        throw unableToConnectToDrillCluster(clusterName, e);
      } catch (RpcException e) {
        logger.warn("Lost connection with Drill cluster, will retry...", e);
        // The pool is closed and dropped so that the next try builds a new connection.
        ZKBasedConnectionPool lostPool = clusterPoolCache.getIfPresent(clusterName);
        clusterPoolCache.invalidate(clusterName);
        if (lostPool != null) {
          lostPool.close();
        }
        ++attempts;

        try {
          // The wait grows by 200 ms per attempt: 200, 400, 600 ms and so on, reaching 30000 ms at
          // attempt 150 and staying capped there.
          long sleepDuration = attempts * 2 * 100;
          if (sleepDuration > maxSleepDuration) {
            Thread.sleep(maxSleepDuration);
          } else{
            Thread.sleep(sleepDuration);
          }
        } catch (InterruptedException ie) {
          throw new DBException("Interrupted while waiting to get Drill session", ie);
        }
      } catch (DrillIOException e) {
        throw new DBException("Unexpected exception while creating Drill session", e);
      }
    }
  }
}
