package com.galvitor.ojai.store.impl;
import com.google.common.collect.ImmutableMap;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {
  private final OjaiDriver ojaiDriver = OjaiTest.getDriver();

  private static final String[] bug28129States = {"TX", "MN", "NV", "CA", "NY", "VT", "OR"};

  @Test
  public void testQuery_bug28129() throws Exception, InterruptedException {
    final String rawTableName = "bug28129";
    addCleanupTable(rawTableName);

    try (final Connection connection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      final String indexName = rawTableName + "_idx";
      DBTests.createIndex(table, indexName, false, 0,
          new String[]{"city", "state"}, null, null);

      final int nCities = 5;
      final int nRows = 237;
      String pickedCity = null;
      String pickedState = null;
      // Fixed seed, so the filler strings are the same on every run.
      final StringGenerator stringGenerator =
          new StringGenerator(128, 28129L);

      for (int i = 1; i <= nRows; ++i) {
        final Document doc = connection.newDocument();
        final String id = Integer.toString(i);
        doc.setId(id);
        final String city = "City" + (i % nCities);
        final String state = bug28129States[i % bug28129States.length];
        // The first row at or past the midpoint (i = 118 of 237) picks the pair: city "City" + 118
        // % 5 = City3, state index 118 % 7 = 6. Rows matching both satisfy i ≡ 3 (mod 5) and i ≡ 6
        // (mod 7), i.e. i ≡ 13 (mod 35): 13, 48, 83, 118, 153, 188, 223, seven rows. That is why
        // the count must be above zero and below nRows.
        if (i >= nRows / 2 && pickedCity == null) {
          pickedCity = city;
          pickedState = state;
        }
        doc.set("city", city);
        doc.set("state", state);
        doc.set("other", stringGenerator.nextUniqueString());
        doc.set("more", stringGenerator.nextUniqueString());
        table.insert(doc);
      }
      // Queries below expect both the rows and the secondary index to be visible, so wait for both
      // before querying.
      DBTests.waitForRowCount(rawTableName, nRows);
      DBTests.waitForIndexFlush(rawTableName);

      // Effectively final copies, so the anonymous Runnable below can capture them.
      final String theCity = pickedCity;
      final String theState = pickedState;
      final Query query =
          connection.newQuery()
              .select("other", "city", "state")
              .where(connection.newCondition()
                  .and()
                  .is("city", QueryCondition.Op.EQUAL, theCity)
                  .is("state", QueryCondition.Op.EQUAL, theState)
                  .close()
                  .build())
              .build();

      // Every worker runs the same query at once on the connection's own executor, so the results
      // show whether concurrent finds on one connection each return the full, correct row set.
      final int nThreads = 17;
      final CountDownLatch startLatch = new CountDownLatch(1);
      final CountDownLatch continueLatch = new CountDownLatch(nThreads);

      final ExecutorService executorService = ((OjaiConnection)connection).getExecutorService();
      for (int i = 0; i < nThreads; ++i) {
        executorService.execute(new Runnable() {
          @Override
          public void run() {
            int docCount = 0;
            try (final DocumentStore docStore = connection.getStore(tableName)) {
              try {
                // All workers block here until the main thread releases them together, so their
                // finds overlap.
                startLatch.await(30, TimeUnit.SECONDS);
              } catch (InterruptedException ie) {
                Assert.fail();
              }

              try (final DocumentStream docStream = docStore.find(query)) {
                for (final Document doc : docStream) {
                  final String id = doc.getIdString();
                  Assert.assertTrue(Integer.parseInt(id) > 0);

                  final String city = doc.getString("city");
                  Assert.assertEquals(theCity, city);

                  final String state = doc.getString("state");
                  Assert.assertEquals(theState, state);
                  ++docCount;
                }
                Assert.assertTrue(docCount > 0);
                Assert.assertTrue(docCount < nRows);
                // An equality filter on both indexed fields must be served by the direct path, not
                // by Drill.
                Assert.assertEquals(OjaiQueryProperties.QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
              }
            }
            // Counted down only after a worker's checks finish, so the main thread's wait below
            // covers all nThreads workers.
            continueLatch.countDown();
          }
        });
      }
      startLatch.countDown();
      continueLatch.await(60, TimeUnit.SECONDS);
    }
  }


  @Test
  public void testQuery_idFilter() throws Exception {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTable27089.prepare(connection);
      final String rawTableName = sharedTable27089.getRawTableName();

      final Query query =
          ojaiDriver.newQuery()
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("i", QueryCondition.Op.EQUAL, 17)
                  .is("_id", QueryCondition.Op.EQUAL, "5")
                  .close()
                  .build())
              .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {

        int docCount = 0;
        for (final Document doc : docStream) {
          ++docCount;
        }
        // No row in the shared table has both i == 17 and _id "5", so nothing comes back. The plan
        // must still be direct and on the primary table, not the index.
        Assert.assertEquals(0, docCount);
        assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
        Assert.assertEquals(rawTableName, OjaiTest.getIndexUsed(docStream));
      }
    }
  }

  /**
   * Checks that exactly one row comes back, with "c" equal to the scalar string, and that the
   * given index or table served it.
   */
  private static void bug28085_queryString(Connection connection, String tableName,
                                           Query query, String cString, String indexName) {
    try (final DocumentStore docStore = connection.getStore(tableName);
         final DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (final Document doc : docStream) {
        final String id = doc.getIdString();
        Assert.assertTrue(Integer.parseInt(id) > 0);

        final String c = doc.getString("c");
        Assert.assertEquals(cString, c);
        ++docCount;
      }
      Assert.assertEquals(1, docCount);

      assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
      Assert.assertEquals(indexName, OjaiTest.getIndexUsed(docStream));
    }
  }

  @Test
  public void testQuery_bug28085() throws Exception {
    final String rawTableName = "bug28085";
    addCleanupTable(rawTableName);

    try (final Connection connection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      final String indexName = rawTableName + "_idx";
      DBTests.createIndex(table, indexName, false, 0,
          new String[]{"c"}, null, null);

      // Each of the three rows stores "c" with a different type: a scalar string, a list and a
      // map. An equality match on one type must never return the others, so each query expects
      // exactly one row.
      final String cString = "a string";
      final ImmutableMap.Builder<String, Integer> builder =
          (ImmutableMap.builder());
      final ImmutableMap<String, Integer> cMap =
          builder.put("hcssim", 17).put("hhg2tg", 42).build();

      final Document doc1 = connection.newDocument();
      doc1.setId("1");
      doc1.set("c", "a string");
      table.insert(doc1);

      final Document doc2 = connection.newDocument();
      doc2.setId("2");
      final List<String> doc2c = new ArrayList<>(3);
      doc2c.add("x");
      doc2c.add("y");
      doc2c.add("z");
      doc2.set("c", doc2c);
      table.insert(doc2);

      final Document doc3 = connection.newDocument();
      doc3.setId("3");
      doc3.set("c", cMap);
      table.insert(doc3);

      DBTests.waitForRowCount(rawTableName, 3);
      DBTests.waitForIndexFlush(rawTableName);

      // Query scalar, primary table is forced
      {
        // The hint names the primary table itself, so the index must not be used even though it
        // covers "c".
        final Query queryScalar =
            ojaiDriver.newQuery()
                .setOption("ojai.mapr.query.hint-using-index", rawTableName)
                .where(ojaiDriver.newCondition().is("c", QueryCondition.Op.EQUAL, cString).build())
                .build();
        bug28085_queryString(connection, tableName, queryScalar, cString, rawTableName);
      }

      // Query scalar, index is forced
      {
        final Query queryScalarIndex =
            ojaiDriver.newQuery()
                .setOption("ojai.mapr.query.hint-using-index", indexName)
                .where(ojaiDriver.newCondition().is("c", QueryCondition.Op.EQUAL, cString).build())
                .build();
        bug28085_queryString(connection, tableName, queryScalarIndex, cString, indexName);
      }

      // Query map
      final Query queryMap =
          ojaiDriver.newQuery()
              .where(ojaiDriver.newCondition().equals("c", cMap).build())
              .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(queryMap)) {
        int docCount = 0;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          Assert.assertTrue(Integer.parseInt(id) > 0);

          final Map<String, Object> c = doc.getMap("c");
          Assert.assertEquals(cMap, c);
          ++docCount;
        }
        Assert.assertEquals(1, docCount);

        assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
        Assert.assertEquals(rawTableName, OjaiTest.getIndexUsed(docStream));
      }
    }
  }

  @Test(expected = NullPointerException.class)
  public void testQuery_bug28217_set() throws Exception {
    // A null argument to waitForTrackedWrites must throw NullPointerException, and the test
    // expects it.
    ojaiDriver.newQuery().waitForTrackedWrites(null).build();
  }

  @Test
  public void testQuery_bug27547() throws Exception {
    // An empty condition must still be accepted by where() and build() without throwing. No result
    // is checked.
    final QueryCondition condition = ojaiDriver.newCondition().build();
    final Query query = ojaiDriver.newQuery().where(condition).build();
  }

  @Test
  public void testOptions_bug28072() throws Exception {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTable27089.prepare(connection);

      // force-drill sends the query through Drill even though a direct path may exist. The two
      // Drill options must be passed through without breaking the query.
      final Query query =
          connection.newQuery()
              .setOption("ojai.mapr.query.force-drill", true)
              .setOption("ojai.mapr.drill.exec.query.progress.update", true)
              .setOption("ojai.mapr.drill.exec.query_profile.save", true)
              .select("i1")
              .where(ojaiDriver.newCondition().is("i1", QueryCondition.Op.EQUAL, 42).build())
              .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {

        int docCount = 0;
        for (final Document doc : docStream) {
          final int i = doc.getInt("i1");
          Assert.assertEquals(42, i);
          ++docCount;
        }
        Assert.assertEquals(1, docCount);
      }
    }
  }

  /**
   * Every query here uses limit, so exactly limit rows are expected, plus the path and the table
   * or index that served them.
   */
  private static void bug28585_simple_query(DocumentStore docStore,
                                            Query query,
                                            long limit, String indexName) {
    try (final DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (final Document doc : docStream) {
        final int i = doc.getInt("i1");
        Assert.assertTrue(i >= 0);
        ++docCount;
      }
      assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
      Assert.assertEquals(limit, docCount);
      Assert.assertEquals(indexName, OjaiTest.getIndexUsed(docStream));
    }
  }

  @Test
  public void testQuery_bug28585_simple() throws Exception {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTable27089.prepare(connection);
      final String rawTableName = sharedTable27089.getRawTableName();
      final String indexName = sharedTable27089.getIndexName();
      final long limit = 2;

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        // 1. covered by index = use index
        final Query queryCovered =
            connection.newQuery()
                .select("i1")
                .where(ojaiDriver.newCondition()
                    .is("i1", QueryCondition.Op.GREATER_OR_EQUAL, 0)
                    .build())
                .limit(limit).build();
        bug28585_simple_query(docStore, queryCovered, limit, indexName);

        // 2. No covered by index = use the primary table
        final Query queryNonCovered =
            connection.newQuery()
                .select("i1")
                .select("s1")
                .where(ojaiDriver.newCondition()
                    .is("i1", QueryCondition.Op.GREATER_OR_EQUAL, 0)
                    .build())
                .limit(limit).build();
        bug28585_simple_query(docStore, queryNonCovered, limit, rawTableName);

        // 3. No covered by index = use the primary table, but override with index
        final Query queryNonCoveredIndex =
            connection.newQuery()
                .setOption("ojai.mapr.query.hint-using-index", indexName)
                .select("i1")
                .select("s1")
                .where(ojaiDriver.newCondition()
                    .is("i1", QueryCondition.Op.GREATER_OR_EQUAL, 0)
                    .build())
                .limit(limit).build();
        bug28585_simple_query(docStore, queryNonCoveredIndex, limit, indexName);


      }
    }
  }

  @Test
  public void testQuery_bug28585_threads() throws Exception {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTable27302.prepare(connection);
      // Ten queries with thresholds v1 >= 1 through v1 >= 10, each limited to 2 rows. Threads pick
      // among them at random to mix plans across concurrent finds.
      final int nQuery = 10;
      final Query[] query = new Query[nQuery];
      for (int i = 1; i <= nQuery; ++i) {
        final Query thisQuery =
            ojaiDriver.newQuery()
                .select("v1")
                .where(ojaiDriver.newCondition()
                    .is("v1", QueryCondition.Op.GREATER_OR_EQUAL, i)
                    .build())
                .limit(2)
                .build();
        query[i - 1] = thisQuery;
      }
      final Random queryPicker = new Random(28585L);
      // Worker threads record failures in a shared counter, because an exception thrown on a pool
      // thread does not reach the JUnit thread. The main thread asserts that the counter is zero.
      final AtomicInteger errorCount = new AtomicInteger(0);
      final int nThreads = 11;
      final int nRep = 37;
      final CountDownLatch startLatch = new CountDownLatch(1);
      final CountDownLatch continueLatch = new CountDownLatch(nThreads);

      final ExecutorService executorService = Executors.newFixedThreadPool(nThreads);

      for (int t = 0; t < nThreads; ++t) {
        executorService.execute(new Runnable() {
          @Override
          public void run() {
            try {
              startLatch.await();
            } catch (InterruptedException ex) {
              errorCount.incrementAndGet();
              return;
            }

            try (final DocumentStore docStore = connection.getStore(tableName)) {
              for (int r = 0; r < nRep; ++r) {
                // queryPicker is one java.util.Random shared by all threads. Its nextInt is
                // thread-safe, so no extra locking is needed.
                try (final DocumentStream docStream = docStore.find(query[queryPicker.nextInt(query.length)])) {
                  int docCount = 0;
                  for (final Document doc : docStream) {
                    final String id = doc.getIdString();
                    if (id == null) {
                      errorCount.incrementAndGet();
                    }
                    ++docCount;
                  }
                  // With limit(2), more than two rows means the limit was lost under concurrency.
                  if (docCount > 2) {
                    errorCount.incrementAndGet();
                  }
                }
              }
            }
            continueLatch.countDown();
          }
        });
      }
      startLatch.countDown();
      try {
        continueLatch.await(60, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        Assert.fail("threads didn't complete in time ");
      }
      Assert.assertEquals(0, (int)errorCount.get());
      // After the burst, the connection's pool must shrink back to its core size once idle threads
      // outlive the keep-alive time.
      final ThreadPoolExecutor tpe = (ThreadPoolExecutor)((OjaiConnection)connection).getExecutorService();
      final long keepAliveMs = tpe.getKeepAliveTime(TimeUnit.MILLISECONDS);
      // Allow 25% slack past the keep-alive time. For example, a 1000 ms keep-alive gives a 1250
      // ms deadline, polled every 100 ms.
      final long maxThreadDeathWaitMs = (long)(keepAliveMs * 1.25);
      final long threadWaitStartMs = System.currentTimeMillis();
      int corePoolSize, poolSize;
      do {
        // Idle pool threads may not die right when the keep-alive time
        // expires, so wait and test again until the deadline.
        Thread.sleep(keepAliveMs/10);
        corePoolSize = tpe.getCorePoolSize();
        poolSize = tpe.getPoolSize();
      } while (poolSize > corePoolSize && System.currentTimeMillis() - threadWaitStartMs < maxThreadDeathWaitMs);
      // Checked once more after the loop, so reaching the deadline with extra threads still alive
      // fails here.
      Assert.assertTrue(poolSize <= corePoolSize);
      // Only the test's own pool is shut down. The connection's executor stays owned by the
      // connection.
      executorService.shutdownNow();
    }
  }

  /**
   * Exactly one row, with id theId, must match, and it must be served by the direct path from the
   * named table or index.
   */
  private static void bug28691_query(DocumentStore docStore,
                                     Query query,
                                     String theId,
                                     String indexName) {
    try (final DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (final Document doc : docStream) {
        final String id = doc.getIdString();
        Assert.assertEquals(theId, id);
        docCount++;
      }
      Assert.assertEquals(1, docCount);
      Assert.assertEquals(OjaiQueryProperties.QueryPath.DIRECT, getQueryPath(docStream));
      Assert.assertEquals(indexName, OjaiTest.getIndexUsed(docStream));
    }
  }

  /**
   * Queries an (a, b) indexed table with a map-valued condition on b, once on
   * the primary table and once with the index hinted.
   */
  @Ignore("http://bugtracker.example/show_bug.cgi?id=28691")
  @Test
  public void testQuery_bug28691() throws Exception {
    final String rawTableName = "bug28691";
    createTableAndLoad(rawTableName);
    addCleanupTable(rawTableName);

    final String indexName = rawTableName + "_idx";

    // The index is on (a, b), so the map-valued condition on b is on an indexed field.
    DBTests.createIndex(rawTableName,
                        indexName,
                        new String[]{"a", "b"},
                        null
                        );
    DBTests.waitForRowCount(rawTableName, 5);
    DBTests.waitForIndexFlush(rawTableName);

    final ImmutableMap.Builder<String, Object> builder =
        (ImmutableMap.builder());
    final ImmutableMap<String, Object> cMap =
        builder.put("c", 4).build();

    try (final Connection connection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      final Query baseQuery =
          connection.newQuery().select("a")
              .where(connection.newCondition()
                  .and()
                  .is("a", QueryCondition.Op.EQUAL, 1)
                  .equals("b", cMap)
                  .close()
                  .build());

      final String theId = "004";

      // Query on the primary table.
      try (final DocumentStore docStore = connection.getStore(tableName)) {
        // Built from a copy of baseQuery, so the index hint added further down never alters the
        // query used here.
        final Query query = new OjaiQuery((OjaiQuery)baseQuery).build();
        bug28691_query(docStore, query, theId, rawTableName);

        // Index hinted, condition on a only
        final Query queryA =
            connection.newQuery()
                .setOption("ojai.mapr.query.hint-using-index", indexName)
                .select("a")
                .where(connection.newCondition()
                    .is("a", QueryCondition.Op.EQUAL, 1)
                    .build())
                .build();
        try (final DocumentStream docStream = docStore.find(queryA)) {
          int docCount = 0;
          for (final Document doc : docStream) {
            int a = doc.getInt("a");
            Assert.assertEquals(1, a);
            docCount++;
          }
          // Without the condition on b, three loaded rows have a == 1.
          Assert.assertEquals(3, docCount);
        }

        // Base query with the index hinted
        final Query  queryIndex =
            new OjaiQuery((OjaiQuery)baseQuery)
                .setOption("ojai.mapr.query.hint-using-index", indexName)
                .build();
        bug28691_query(docStore, queryIndex, theId, indexName);

      }
    }
  }

  /**
   * Checks the row count and which query path ran. Ids are numeric strings, so each must parse to
   * a positive number.
   */
  private static void bug29074_query(Connection connection, String tableName,
                                     Query query, int rowCount, OjaiQueryProperties.QueryPath queryPath) {
    try (final DocumentStore docStore = connection.getStore(tableName);
         final DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (final Document doc : docStream) {
        String id = doc.getIdString();
        Assert.assertTrue(Integer.parseInt(id) > 0);
        ++docCount;
      }
      Assert.assertEquals(rowCount, docCount);
      Assert.assertEquals(queryPath, OjaiTest.getQueryPath(docStream));
    }
  }

  @Test
  public void testQuery_bug29074() throws Exception {
    final String rawTableName = "bug29074";
    try (final Connection connection = getConnection()) {
      final int rowCount = 1;
      final String tableName;
      // Table in its own try block so it is flushed and closed before the queries below open the
      // store.
      try (final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        addCleanupTable(rawTableName);
        final Path tablePath = table.getPath();
        tableName = tablePath.toString();

        final Document doc = connection.newDocument();
        doc.setId("1");
        doc.set("a", 1);
        doc.set("b", "sample");
        table.insert(doc);
        table.flush();
      }
      DBTests.waitForRowCount(rawTableName, rowCount);

      final Query querySortA = connection.newQuery().orderBy("a").build();
      // With no index on "a", ordering by it has no direct path and must go through Drill.
      bug29074_query(connection, tableName, querySortA, rowCount, OjaiQueryProperties.QueryPath.DRILL);

      final String indexName = rawTableName + "_idx";
      // Index keyed on a and including b. After it is flushed, ordering by a can be served
      // directly.
      DBTests.createIndex(rawTableName,
          indexName,
          new String[]{"a"},
          new String[]{"b"});
      DBTests.waitForIndexFlush(rawTableName);
      bug29074_query(connection, tableName, querySortA, rowCount, OjaiQueryProperties.QueryPath.DIRECT);

      final Query querySortB = connection.newQuery().orderBy("b").build();
      // b is only an included field, not a key, so ordering by b still goes through Drill.
      bug29074_query(connection, tableName, querySortB, rowCount, OjaiQueryProperties.QueryPath.DRILL);
    }
  }


  private final static SharedTable27089 sharedTable27089 = new SharedTable27089();

  private final static SharedTable27302 sharedTable27302 = new SharedTable27302();

}
