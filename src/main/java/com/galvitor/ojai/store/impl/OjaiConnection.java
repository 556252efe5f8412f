package com.galvitor.ojai.store.impl;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.ojai.store.impl.bean.DrillConnectionParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.drill.exec.rpc.user.clusterclient.DrillSession;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.exceptions.DecodingException;
import org.ojai.exceptions.OjaiException;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.Driver;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.ValueBuilder;

/**
 * A connection to the document database. It owns the thread pool that query pipelines run on and
 * the client of the query service, which opens its sessions only on first use.
 */
public class OjaiConnection implements org.ojai.store.Connection {

  /**
   * Idle threads above the core size end after this time, so the pool shrinks back after a burst.
   */
  private static final long KEEP_ALIVE_MS = 2000;

  private final OjaiDriver driver;
  private final OjaiDrillClient drillClient;
  private final ExecutorService executorService;

  /**
   * Query-service settings per cluster, loaded on first use.
   */
  private final Map<String, DrillConnectionParams> queryServiceParams = new ConcurrentHashMap<>();

  /**
   * Read and written only inside the synchronized close.
   */
  private boolean isClosed;

  OjaiConnection(OjaiDriver driver) {
    this.driver = driver;
    this.drillClient = new LazyClient(this);
    // A SynchronousQueue gives each task a thread at once: pipeline stages block on each other, so
    // a task left waiting in a queue could starve the one it waits for. Daemon threads do not keep
    // the JVM alive.
    final AtomicInteger threadCount = new AtomicInteger();
    // Core size is the processor count and the maximum is unbounded: with the direct hand-off
    // every task that finds no idle thread gets a new one, and threads beyond the core end after
    // KEEP_ALIVE_MS idle. On an 8-processor host, 20 blocked stages mean 20 threads.
    this.executorService = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
        Integer.MAX_VALUE, KEEP_ALIVE_MS, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(),
        new ThreadFactory() {
          @Override
          public Thread newThread(Runnable runnable) {
            // The counter belongs to this connection, so two connections both name their threads
            // "ojai-1", "ojai-2" and so on.
            final Thread thread = new Thread(runnable, "ojai-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
          }
        });
  }

  @Override
  public DocumentStore getStore(String storeName) throws OjaiException {
    return getStore(storeName, null);
  }

  @Override
  public DocumentStore getStore(String storeName, Document options) throws OjaiException {
    // Each call builds a new store object; options may be null, which getStore(String) passes.
    return new OjaiDocumentStore(this, storeName, options);
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  public MapRFileSystem getFileSystem() {
    return MapRFileSystem.get();
  }

  public String getDefaultClusterName() {
    return getFileSystem().getDefaultClusterName();
  }

  public DrillSession getDrillSession(String clusterName) {
    return drillClient.getDrillSession(clusterName);
  }

  /**
   * clusterName must not be null, since ConcurrentHashMap rejects null keys. Settings are read
   * from the file system once per cluster and kept until invalidateQueryServiceParam.
   */
  public DrillConnectionParams getQueryServiceParam(String clusterName) {
    DrillConnectionParams params = queryServiceParams.get(clusterName);
    if (params == null) {
      params = DrillConnectionParams.from(getFileSystem().getQueryServiceParam(clusterName));
      queryServiceParams.put(clusterName, params);
    }
    return params;
  }

  /**
   * The next getQueryServiceParam call for the cluster reads its settings again.
   */
  public void invalidateQueryServiceParam(String clusterName) {
    queryServiceParams.remove(clusterName);
  }

  @Override
  public ValueBuilder getValueBuilder() {
    return driver.getValueBuilder();
  }

  @Override
  public Document newDocument() {
    return driver.newDocument();
  }

  @Override
  public Document newDocument(String jsonString) throws DecodingException {
    return driver.newDocument(jsonString);
  }

  @Override
  public Document newDocument(Map<String, Object> map) throws DecodingException {
    return driver.newDocument(map);
  }

  @Override
  public Document newDocument(Object bean) throws DecodingException {
    return driver.newDocument(bean);
  }

  @Override
  public DocumentBuilder newDocumentBuilder() {
    return driver.newDocumentBuilder();
  }

  @Override
  public DocumentMutation newMutation() {
    return driver.newMutation();
  }

  @Override
  public QueryCondition newCondition() {
    return driver.newCondition();
  }

  @Override
  public Query newQuery() {
    return driver.newQuery();
  }

  @Override
  public Query newQuery(String queryJson) {
    return driver.newQuery(queryJson);
  }

  @Override
  public Driver getDriver() {
    return driver;
  }

  @Override
  public synchronized void close() {
    if (isClosed) {
      return;
    }
    isClosed = true;
    // The session client closes before the pool; shutdown takes no new tasks but lets submitted
    // ones finish. A second close returns at once.
    drillClient.close();
    executorService.shutdown();
  }
}
