/*
 * Tests OjaiQuery and the store against a cluster: building and validating queries, the SQL text
 * they generate, condition analysis for id lookups and IN lists, choosing eligible indexes and
 * their scan conditions, pruning expressions, and running queries on the DIRECT or DRILL path.
 * Most tests create a table with DBTests, add indexes, insert rows and wait for the row count and
 * index flush. They then assert on the rows and on the path, index and plan the stream reports.
 * Shared tables are filled once through SharedTestTable subclasses and prepare(); per-test tables
 * are registered with addCleanupTable. Several tests copy one unbuilt base query with new
 * OjaiQuery(query) to vary options, limits or projections.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.ClonedCondition;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.CorrelationTracker;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentListener;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.exceptions.QueryTimeoutException;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition.Op;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER;
import static org.ojai.store.QueryCondition.Op.GREATER_OR_EQUAL;
import static org.ojai.store.QueryCondition.Op.LESS;
import static org.ojai.store.QueryCondition.Op.NOT_EQUAL;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {
  /**
   * Driver from the OjaiTest base, used to build queries and conditions that need no table.
   */
  private final OjaiDriver ojaiDriver = getDriver();

  /**
   * Runs after all tests of the class so the shared tables prepared below are cleaned up once.
   */
  @AfterClass
  public static void cleanup() throws IOException {
    SharedTestTable.cleanup();
  }

  @Test
  public void testOjaiQuery() {
    // Even an empty query builds, and the result is the OjaiQuery type.
    Query query = ojaiDriver.newQuery().build();
    Assert.assertNotNull(query);
    Assert.assertTrue(query instanceof OjaiQuery);
  }

  @Test
  public void testQueryGeneration() {
    Query query1 = ojaiDriver.newQuery();
    // select accumulates over calls, so the projection becomes foo, bar.f and baz[2].
    query1.select("foo");
    query1.select("bar.f", "baz[2]");

    QueryCondition queryCond1 = ojaiDriver.newCondition();
    queryCond1.is("foo", GREATER_OR_EQUAL, "abc").build();
    query1.where(queryCond1);

    OjaiQuery ojaiQuery1 = (OjaiQuery) query1.build();
    String sqlString1 = ojaiQuery1.buildSqlString("dfs", "foo");
    // Each generated SQL is expected to encode _id beside the selected fields, though no query
    // here selects _id.
    assertEncodedFields(sqlString1, "foo", "bar.f", "baz[2]", "_id");

    Query query2 = ojaiDriver.newQuery();
    OjaiQuery ojaiQuery2 = (OjaiQuery) query2.build();
    String sqlString2 = ojaiQuery2.buildSqlString("dfs", "foo");
    // With no select, the projection is "*" plus _id.
    assertEncodedFields(sqlString2, "*", "_id");

    Query query3 = ojaiDriver.newQuery();
    QueryCondition queryCond3 = ojaiDriver.newCondition();
    queryCond3.and().is("foo", GREATER_OR_EQUAL, "abc")
        .is("bar.f", EQUAL, "Acme").close().build();
    query3.where(queryCond3);

    OjaiQuery ojaiQuery3 = (OjaiQuery) query3.build();
    String sqlString3 = ojaiQuery3.buildSqlString("dfs", "foo");
    // A condition does not add its fields to the projection; it stays "*" plus _id.
    assertEncodedFields(sqlString3, "*", "_id");
  }

  @Test
  public void testQueryGeneration_offset() {
    Query query = ojaiDriver.newQuery();
    query.select("foo");
    query.offset(2);

    OjaiQuery ojaiQuery = (OjaiQuery) query.build();
    String sqlString = ojaiQuery.buildSqlString("dfs", "sometable");
    // An offset leaves the projection unchanged.
    assertEncodedFields(sqlString, "foo", "_id");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testQuery_Bug28535() {
    // A string that is not a writes context is expected to make this chain fail with
    // IllegalArgumentException; new String gives a distinct String object with the same text.
    ojaiDriver.newQuery()
        .waitForTrackedWrites(new String("invalid"))
        .select("foo")
        .build();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testQueryGeneration_offsetError() {
    // A negative offset is rejected with IllegalArgumentException.
    ojaiDriver.newQuery().select("foo").offset(-2).build();
  }

  @Test
  public void testQueryGeneration_offset_limit() {
    Query query = ojaiDriver.newQuery();
    query.select("foo");
    query.limit(2);
    query.offset(4);

    OjaiQuery ojaiQuery = (OjaiQuery) query.build();
    String sqlString = ojaiQuery.buildSqlString("dfs", "sometable");
    // Both limit and offset together still leave the projection as foo plus _id.
    assertEncodedFields(sqlString, "foo", "_id");
  }

  @Test
  public void testQueryGeneration_limit() {
    Query query = ojaiDriver.newQuery();
    query.select("foo");
    query.limit(2);

    OjaiQuery ojaiQuery = (OjaiQuery) query.build();
    String sqlString = ojaiQuery.buildSqlString("dfs", "sometable");
    assertEncodedFields(sqlString, "foo", "_id");
  }

  /**
   * Writes one document {_id: id, i1: i, s1: s}; several tests use it to fill their tables.
   */
  private static void insertBug27262(
      Connection connection, JsonTable table, String id, int i, String s) {
    Document doc = connection.newDocument();
    doc.setId(id);
    doc.set("i1", i);
    doc.set("s1", s);
    table.insert(doc);
  }

  /**
   * Counts the documents in the stream and fails on any without a string id; the count must equal
   * expectedCount.
   */
  private static void verifyQueryResultSize(
      DocumentStream docStream, int expectedCount) {
    int docCount = 0;
    for (Document doc : docStream) {
      Assert.assertNotNull(doc.getIdString());
      ++docCount;
    }
    Assert.assertEquals(expectedCount, docCount);
  }

  /**
   * Builds a query that selects one path under a condition, cast to OjaiQuery for the store.
   */
  private static OjaiQuery makeQuery(
      OjaiDriver driver, String fieldPathStr, QueryCondition condition) {
    return (OjaiQuery) driver.newQuery()
        .select(fieldPathStr).where(condition).build();
  }

  @Test
  public void testQuery_bug27262() throws Exception {
    // An empty IN matches no row and an empty NOT IN matches every row; with rows i1 1, 2, 3 the
    // combinations below give 0, 3, 0, 0, 3, 0, 3, 3 and 2 rows.
    final String rawTableName = "bug27262";
    addCleanupTable(rawTableName);
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();
      DBTests.createIndex(table,
          rawTableName + "_idx", false, 0, new String[]{"i1"}, null, null);
      insertBug27262(ojaiConnection, table, "1", 1, "foo");
      insertBug27262(ojaiConnection, table, "2", 2, "bar");
      insertBug27262(ojaiConnection, table, "3", 3, "baz");
      // The queries run only after the index is flushed and all three rows are counted, so an
      // index plan sees the same rows as a table scan.
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 3);

      try (DocumentStore docStore = ojaiConnection.getStore(tableName)) {
        List<Integer> emptyIntList = new ArrayList<>(0);
        List<Integer> intList = new ArrayList<>();
        intList.add(2);
        intList.add(3);

        QueryCondition condition1 =
            ojaiDriver.newCondition().in("i1", emptyIntList).build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition1))) {
          verifyQueryResultSize(docStream, 0);
        }

        QueryCondition condition2 =
            ojaiDriver.newCondition().notIn("i1", emptyIntList).build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition2))) {
          verifyQueryResultSize(docStream, 3);
        }

        QueryCondition condition3 = ojaiDriver.newCondition()
            .and()
            .in("i1", emptyIntList)
            .in("i1", emptyIntList)
            .close()
            .build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition3))) {
          verifyQueryResultSize(docStream, 0);
        }

        QueryCondition condition4 = ojaiDriver.newCondition()
            .and()
            .in("i1", emptyIntList)
            .notIn("i1", emptyIntList)
            .close()
            .build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition4))) {
          verifyQueryResultSize(docStream, 0);
        }

        QueryCondition condition5 = ojaiDriver.newCondition()
            .and()
            .notIn("i1", emptyIntList)
            .notIn("i1", emptyIntList)
            .close()
            .build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition5))) {
          verifyQueryResultSize(docStream, 3);
        }

        QueryCondition condition6 = ojaiDriver.newCondition()
            .or()
            .in("i1", emptyIntList)
            .in("i1", emptyIntList)
            .close()
            .build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition6))) {
          verifyQueryResultSize(docStream, 0);
        }

        QueryCondition condition7 = ojaiDriver.newCondition()
            .or()
            .in("i1", emptyIntList)
            .notIn("i1", emptyIntList)
            .close()
            .build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition7))) {
          verifyQueryResultSize(docStream, 3);
        }

        QueryCondition condition8 = ojaiDriver.newCondition()
            .or()
            .notIn("i1", emptyIntList)
            .notIn("i1", emptyIntList)
            .close()
            .build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition8))) {
          verifyQueryResultSize(docStream, 3);
        }

        QueryCondition condition9 = ojaiDriver.newCondition()
            .or()
            .in("i1", emptyIntList)
            .and()
            .notIn("i1", emptyIntList)
            .in("i1", intList)
            .close()
            .close()
            .build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition9))) {
          verifyQueryResultSize(docStream, 2);
        }
      }  // try DocumentStore
    }  // try JsonTable
  }

  /**
   * Shared table of the four rows listed below, with an index on i1; several tests prepare and
   * reuse it.
   */
  private static class SharedTable27089 extends SharedTestTable {
    // Table contents:
    //   1, "foo",  1
    //   2, "bar", 42
    //   3, "baz",  3
    //   4, "tip", 17
    private String indexName;

    public SharedTable27089() {
      super("bug27089");
    }

    @Override
    protected String initialize(
        Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        String tableName = tablePath.toString();
        // Set only in initialize, so getIndexName returns null until the table has been prepared.
        indexName = rawTableName + "_idx";
        DBTests.createIndex(table, indexName,
            false, 0, new String[]{"i1"}, null, null);
        insertDoc(connection, table, "1",  1, "foo");
        insertDoc(connection, table, "2", 42, "bar");
        insertDoc(connection, table, "3",  3, "baz");
        insertDoc(connection, table, "4", 17, "tip");
        return tableName;
      }
    }

    private void insertDoc(
        Connection connection, JsonTable table, String id, int i, String s) {
      Document doc = connection.newDocument();
      doc.setId(id);
      doc.set("i1", i);
      doc.set("s1", s);
      table.insert(doc);
    }

    @Override
    public long getNumRows() {
      // Row count of the fixed data above; tests compare it against counts of full scans.
      return 4;
    }

    public String getIndexName() {
      return indexName;
    }
  }

  /**
   * One instance for all tests, so the table and its index name are shared between them.
   */
  private static final SharedTable27089 sharedTable27089 =
      new SharedTable27089();

  /**
   * Seconds that collectStreamingFind waits for streamed results.
   */
  private static final int TIMEOUT_SECONDS = 5;

  @Test
  public void testQuery_bug27089() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27089.prepare(connection);

      // The 0 is only the initial capacity; the list grows to hold 17 and 42.
      List<Integer> intList = new ArrayList<>(0);
      intList.add(17);
      intList.add(42);
      // i1 in {17, 42} matches rows 4 and 2, so two documents, each with i1 in the list.
      Query query = connection.newQuery()
          .select("i1")
          .where(ojaiDriver.newCondition().in("i1", intList).build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          int i = doc.getInt("i1");
          Assert.assertTrue(intList.contains(i));
          ++docCount;
        }
        Assert.assertEquals(2, docCount);
      }
    }
  }

  @Test
  public void testQuery_bug28100() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27089.prepare(connection);
      // Trace: "9223372036854775807" loses its last digit each pass, giving 18 limits from that
      // value down to 92; each exceeds the 4 rows, so every query returns all 4.
      String limitString = Long.toString(Long.MAX_VALUE);
      while (limitString.length() > 1) {
        Query query = connection.newQuery()
            .limit(Long.parseLong(limitString)).build();
        int docCount = 0;
        try (DocumentStore docStore = connection.getStore(tableName);
             DocumentStream docStream = docStore.find(query)) {
          for (Document doc : docStream) {
            String id = doc.getIdString();
            Assert.assertNotNull(id);
            ++docCount;
          }
        }
        Assert.assertEquals(sharedTable27089.getNumRows(), docCount);
        limitString = limitString.substring(0, limitString.length() - 1);
      }

      // The same 18 values as offsets: each is at least 92 and skips past all 4 rows, so each
      // query returns none.
      String offsetString = Long.toString(Long.MAX_VALUE);
      while (offsetString.length() > 1) {
        Query query = connection.newQuery()
            .offset(Long.parseLong(offsetString)).build();
        int docCount = 0;
        try (DocumentStore docStore = connection.getStore(tableName);
             DocumentStream docStream = docStore.find(query)) {
          for (Document doc : docStream) {
            String id = doc.getIdString();
            Assert.assertNotNull(id);
            ++docCount;
          }
        }
        Assert.assertEquals(0, docCount);
        offsetString = offsetString.substring(0, offsetString.length() - 1);
      }
    }
  }

  /**
   * Expects exactly one document, id "3" with s1 "baz", in which i1 is absent and whose size is 1,
   * since only s1 was selected.
   */
  private static void bug27872Verify(DocumentStream docStream) {
    int docCount = 0;
    for (Document doc : docStream) {
      String id = doc.getIdString();
      Assert.assertEquals("3", id);
      String s1 = doc.getString("s1");
      Assert.assertEquals("baz", s1);
      Object i1 = doc.getIntObj("i1");
      Assert.assertNull(i1);
      Assert.assertEquals(1, doc.size());
      ++docCount;
    }
    Assert.assertEquals(1, docCount);
  }

  @Test
  public void testQuery_bug27872() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27089.prepare(connection);
      try (DocumentStore docStore = connection.getStore(tableName)) {
        Query query = connection.newQuery()
            .select("s1")
            .where(connection.newCondition()
                .is("s1", EQUAL, "baz")
                .build())
            .build();
        try (DocumentStream docStream = docStore.find(query)) {
          bug27872Verify(docStream);
        }
      }
    }
  }

  @Test
  public void testCondition_bug27619() {
    // A NOT IN over an empty list must build without throwing.
    ojaiDriver.newCondition().notIn("x", new ArrayList<>()).build();
  }

  @Test
  public void testQuery_bug27469() throws Exception {
    final String rawTableName = "bug27469";
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();
      DBTests.createIndex(table,
          rawTableName + "_idx", false, 0, new String[]{"i1"}, null, null);
      // Rows i1 1, 42, 3, 17 with the i1 index, the same data as the shared table.
      insertBug27262(connection, table, "1",  1, "foo");
      insertBug27262(connection, table, "2", 42, "bar");
      insertBug27262(connection, table, "3",  3, "baz");
      insertBug27262(connection, table, "4", 17, "tip");
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 4);

      // i1 != 17 leaves rows with i1 1, 42 and 3, so three documents.
      Query queryNotEquals = connection.newQuery()
          .select("i1", "_id")
          .where(ojaiDriver.newCondition()
              .is("i1", NOT_EQUAL, 17)
              .build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(queryNotEquals)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          Assert.assertTrue(Integer.valueOf(id) > 0);
          int i1 = doc.getInt("i1");
          Assert.assertNotEquals(17, i1);
          ++docCount;
        }
        Assert.assertEquals(3, docCount);
      }

      List<Integer> intList = new ArrayList<>(0);
      intList.add(17);
      intList.add(42);
      // i1 not in {17, 42} leaves rows with i1 1 and 3, so two documents.
      Query query = connection.newQuery()
          .select("i1", "_id")
          .where(connection.newCondition()
              .notIn("i1", intList)
              .build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          Assert.assertTrue(Integer.valueOf(id) > 0);
          int i = doc.getInt("i1");
          Assert.assertFalse(intList.contains(i));
          ++docCount;
        }
        Assert.assertEquals(2, docCount);
      }
    }
  }

  @Test
  public void testQuery_bug27686() throws Exception {
    final String rawTableName = "bug27686";
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();
      DBTests.createIndex(table,
          rawTableName + "_idx_i1", false, 0, new String[]{"i1"}, null, null);
      DBTests.createIndex(table,
          rawTableName + "_idx_s1", false, 0, new String[]{"s1"}, null, null);
      // i1 values 6, 6, 6, 7, 6 and s1 foo, bar, baz, tip, top, with an index on each field.
      insertBug27262(connection, table, "1",  6, "foo");
      insertBug27262(connection, table, "2",  6, "bar");
      insertBug27262(connection, table, "3",  6, "baz");
      insertBug27262(connection, table, "4",  7, "tip");
      insertBug27262(connection, table, "5",  6, "top");
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 5);

      // Each pair of queries runs once on the direct path and once forced onto Drill, and each
      // path must return the same rows.
      final boolean[] useDrillOptions = {false, true};
      for (boolean useDrill: useDrillOptions) {
        // _id > "2" leaves rows 3, 4, 5; only row 3's "baz" matches ^ba.*, since "bar" is in row
        // 2.
        Query queryIndexedFieldMatches = connection.newQuery()
            .setOption("ojai.mapr.query.force-drill", useDrill)
            .select("_id", "s1")
            .where(ojaiDriver.newCondition()
                .and()
                .is("_id", GREATER, "2")
                .matches("s1", "^ba.*")
                .close().build())
            .build();
        try (DocumentStore docStore = connection.getStore(tableName);
             DocumentStream docStream = docStore.find(queryIndexedFieldMatches)) {
          OjaiQueryProperties.QueryPath expectedQueryPath =
              useDrill ? OjaiQueryProperties.QueryPath.DRILL : OjaiQueryProperties.QueryPath.DIRECT;
          Assert.assertEquals(expectedQueryPath, getQueryPath(docStream));
          int docCount = 0;
          for (Document doc : docStream) {
            String id = doc.getIdString();
            Assert.assertEquals("3", id);
            String s1 = doc.getString("s1");
            Assert.assertEquals("baz", s1);
            ++docCount;
          }
          Assert.assertEquals(1, docCount);
        }

        // _id > "2" and i1 = 6 keep rows 3 and 5, since row 4 has i1 7.
        Query queryIndexedFieldEquals = connection.newQuery()
            .setOption("ojai.mapr.query.force-drill", useDrill)
            .select("_id", "i1")
            .where(ojaiDriver.newCondition()
                .and()
                .is("_id", GREATER, "2")
                .is("i1", EQUAL, 6)
                .close().build())
            .build();
        try (DocumentStore docStore = connection.getStore(tableName);
             DocumentStream docStream = docStore.find(queryIndexedFieldEquals)) {
          OjaiQueryProperties.QueryPath expectedQueryPath =
              useDrill ? OjaiQueryProperties.QueryPath.DRILL : OjaiQueryProperties.QueryPath.DIRECT;
          Assert.assertEquals(expectedQueryPath, getQueryPath(docStream));
          int docCount = 0;
          for (Document doc : docStream) {
            String id = doc.getIdString();
            Assert.assertTrue(Integer.valueOf(id) > 2);
            int i1 = doc.getInt("i1");
            Assert.assertEquals(6, i1);
            ++docCount;
          }
          Assert.assertEquals(2, docCount);
        }
      }
    }
  }

  /**
   * limit(-2) itself throws; the test ends before any build.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testQueryGeneration_limitError() {
    Query query = ojaiDriver.newQuery();
    query.select("foo");
    query.limit(-2);
  }

  /**
   * Both callers use the same fields, ops, projection, limit and offset and differ only in the
   * literal s2.
   */
  private Query makeEhcTestCase(Query query, String s1, String s2) {
    QueryCondition queryCond = ojaiDriver.newCondition();
    queryCond.and().is("foo", GREATER_OR_EQUAL, s1)
        .is("bar.f", EQUAL, s2).close().build();
    query
        .select("foo")
        .select("bar")
        .limit(17)
        .offset(42)
        .where(queryCond);
    return query.build();
  }

  @Test
  public void testQuery_equals_hashCode() {
    OjaiQuery query1 = (OjaiQuery) ojaiDriver.newQuery();
    makeEhcTestCase(query1, "abc", "Acme");
    OjaiQuery query2 = (OjaiQuery) ojaiDriver.newQuery();
    makeEhcTestCase(query2, "abc", "Excelsior");
    // Structural equality ignores literals, so "Acme" versus "Excelsior" still compare equal and
    // hash the same.
    Assert.assertTrue(query1.structuralEquals(query2));
    Assert.assertEquals(query1.structuralHashCode(), query2.structuralHashCode());

    // EQUIVALENCE wraps queries so that equals and hashCode on the wrapper follow the structural
    // comparison.
    Equivalence.Wrapper<?> wrap1 = OjaiQuery.EQUIVALENCE.wrap(query1);
    Equivalence.Wrapper<?> wrap2 = OjaiQuery.EQUIVALENCE.wrap(query2);
    Assert.assertTrue(wrap1.equals(wrap2));
    Assert.assertEquals(wrap1.hashCode(), wrap2.hashCode());

    QueryCondition queryCond3 = ojaiDriver.newCondition();
    queryCond3.or()
        .is("x", EQUAL, "x")
        .is("y", EQUAL, "y")
        .close()
        .build();
    OjaiQuery query3 = (OjaiQuery) ojaiDriver.newQuery();
    query3
        .select("baz")
        .where(queryCond3)
        .build();
    // query3 differs in shape: an OR of other fields, another projection and no limit or offset,
    // so it compares unequal and is expected to hash differently.
    Assert.assertFalse(query3.structuralEquals(query1));
    Assert.assertNotEquals(query3.structuralHashCode(), query1.structuralHashCode());

    Equivalence.Wrapper<?> wrap3 = OjaiQuery.EQUIVALENCE.wrap(query3);
    Assert.assertFalse(wrap3.equals(wrap1));
    Assert.assertNotEquals(wrap3.hashCode(), wrap1.hashCode());
  }

  @Test
  public void testFlatteningLogicalOperators() {
    // Four equalities under one AND; the nested forms below build the same conjunction in other
    // groupings.
    OjaiQuery query1 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
              .is("foo", QueryCondition.Op.EQUAL, "x")
              .is("bar", QueryCondition.Op.EQUAL, "y")
              .is("baz", QueryCondition.Op.EQUAL, "z")
              .is("gleep", QueryCondition.Op.EQUAL, "w")
            .close()
            .build())
        .build();

    String sql1 = query1.buildSqlString("dfs", "mytable");
    // Each form still encodes "*" plus _id, since no query selects fields.
    assertEncodedFields(sql1, "*", "_id");


    OjaiQuery query2 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
              .is("foo", QueryCondition.Op.EQUAL, "x")
              .is("bar", QueryCondition.Op.EQUAL, "y")
            .and()
              .is("baz", QueryCondition.Op.EQUAL, "z")
              .is("gleep", QueryCondition.Op.EQUAL, "w")
            .close()
            .close()
            .build()
        )
        .build();

    String sql2 = query2.buildSqlString("dfs", "mytable");
    assertEncodedFields(sql2, "*", "_id");

    OjaiQuery query3 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
              .and()
                .is("foo", QueryCondition.Op.EQUAL, "x")
                .is("bar", QueryCondition.Op.EQUAL, "y")
              .close()
              .and()
                .is("baz", QueryCondition.Op.EQUAL, "z")
                .is("gleep", QueryCondition.Op.EQUAL, "w")
              .close()
            .close()
            .build())
        .build();

    String sql3 = query3.buildSqlString("dfs", "mytable");
    assertEncodedFields(sql3, "*", "_id");

    // ANDs nest with an OR whose second .or() opens a nested OR inside the first, which shows from
    // the close() count.
    OjaiQuery query4 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
              .and()
                .is("foo", QueryCondition.Op.EQUAL, "x")
                .is("bar", QueryCondition.Op.EQUAL, "y")
              .close()
              .or()
                .is("baz", QueryCondition.Op.EQUAL, "z")
                .is("baz", QueryCondition.Op.EQUAL, "q")
              .or()
                .is("baz", QueryCondition.Op.EQUAL, "r")
                .is("baz", QueryCondition.Op.EQUAL, "s")
              .close()
            .close()
            .and()
              .is("gleep", QueryCondition.Op.EQUAL, "w")
              .is("flubber", QueryCondition.Op.EQUAL, "t")
            .close()
            .close()
            .build())
        .build();

    String sql4 = query4.buildSqlString("dfs", "mytable");
    assertEncodedFields(sql4, "*", "_id");
  }

  @Test
  public void testIdEquals() {
    final String theId = "x";

    OjaiQuery queryId = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, theId)
            .build())
        .build();

    // An _id equality is recognized as an id lookup, and the literal is kept for the lookup.
    QueryAnalyzer idAnalyzer = queryId.getQueryAnalyzer();
    assertTrue(idAnalyzer.isIdEquals());
    assertEquals(theId, idAnalyzer.getIdForLookup().getString());

    OjaiQuery queryOther = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .is("foo", Op.EQUAL, "x")
            .build())
        .build();

    QueryAnalyzer otherAnalyzer = queryOther.getQueryAnalyzer();
    // An equality on another field is not an id lookup.
    assertFalse(otherAnalyzer.isIdEquals());
  }

  /**
   * Compares as multisets of strings: equal sizes, then both sides sorted and compared, so order
   * does not matter but duplicates count.
   */
  private static boolean hasSameLiterals(List<String> idList,
                                         List<LiteralExpression> values) {
    if (idList.size() != values.size()) {
      return false;
    }

    List<String> sortedIdList = new ArrayList<String>(idList);
    Collections.sort(sortedIdList);

    List<String> sortedValueList = new ArrayList<String>(values.size());
    for (LiteralExpression litExpr : values) {
      sortedValueList.add(litExpr.getString());
    }
    Collections.sort(sortedValueList);

    return sortedIdList.equals(sortedValueList);
  }

  @Test
  public void testFieldIn() {
    // A single field IN yields a field-in bundle.
    LinkedList<String> idList = new LinkedList<String>();
    idList.add("x");
    idList.add("y");
    idList.add("z");
    idList.add("w");

    OjaiQuery queryIn = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .in(DocumentConstants.ID_FIELD, idList)
            .build())
        .build();

    QueryAnalyzer inAnalyzer = queryIn.getQueryAnalyzer();
    FieldInBundle fibIn = inAnalyzer.getFieldInBundle();
    assertNotNull(fibIn);
    assertEquals(DocumentConstants.ID_FIELD, fibIn.fieldPath);
    assertTrue(hasSameLiterals(idList, fibIn.values));

    // Successive OR'ed _id EQUAL can be simplified as a single _id IN
    OjaiQuery queryOrEquals = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .or()
            .or()
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, "z")
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, "w")
            .close()
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, "y")
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, "x")
            .close()
            .build())
        .build();

    QueryAnalyzer orEqualsAnalyzer = queryOrEquals.getQueryAnalyzer();
    FieldInBundle fibOrEquals = orEqualsAnalyzer.getFieldInBundle();
    assertNotNull(fibOrEquals);
    assertEquals(DocumentConstants.ID_FIELD, fibOrEquals.fieldPath);
    assertTrue(hasSameLiterals(idList, fibOrEquals.values));
  }

  /**
   * Writes {_id: id, a, b, c} and returns the written document so callers can compare it with
   * query results.
   */
  private static Document insertAbc(OjaiConnection ojaiConnection, JsonTable table,
      String id, int a, int b, int c) {
    Document document = ojaiConnection.newDocument();
    document.set("_id", id);
    document.set("a", a);
    document.set("b", b);
    document.set("c", c);
    table.insert(document);
    return document;
  }

  @Test
  public void testPlanning_eligibleIndexes() throws Exception {
    final String rawTableName = "ei_one";
    addCleanupTable(rawTableName);
    final Admin admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();

      // Projects a and b under 12 <= a < 42.
      final OjaiQuery querya = (OjaiQuery) ojaiDriver.newQuery()
          .select("a")
          .select("b")
          .where(ojaiDriver.newCondition()
              .and()
                .is("a", Op.LESS, 42)
                .is("a", Op.GREATER_OR_EQUAL, 12)
              .close()
              .build())
          .build();

      final SharedTable sharedTable = new SharedTable(jsonTable);

      // Before any secondary index, the only eligible entry is the table itself.
      List<EligibleIndex> indexes = querya.getEligibleIndexes(admin,
          tablePath, sharedTable, ojaiConnection);
      assertEquals(1, indexes.size());

      // Create index over a (and covers b); make sure the right index is
      // returned w/ the index condition.
      final String coveringName = "aIdx";
      // aIdx is keyed on a and includes b, so it covers querya.
      DBTests.createIndex(table, coveringName, false, 0,
          new String[]{"a"}, null, new String[]{"b"});

      indexes = querya.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      // Now two entries, with aIdx first and marked covering.
      assertEquals(2, indexes.size());

      EligibleIndex eligibleIndex = indexes.get(0);

      IndexDesc indexDesc = eligibleIndex.indexDesc;
      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));
      assertEquals(tablePath.toString(), indexDesc.getPrimaryTablePath());
      assertTrue(eligibleIndex.isCovering);

      // The scan condition on aIdx keeps both bounds on a, in the order they were given.
      final String goldConditiona = "((a < {\"$numberInt\":42}) and (a >= {\"$numberInt\":12}))";
      QueryCondition scanConditiona =
          querya.getScanCondition(ojaiDriver, eligibleIndex);
      assertEquals(goldConditiona, scanConditiona.toString());

      // Now create a non-covering index over c.  It should not be eligible
      // for the query on a alone.
      final String nonCoveringName = "cIdx";
      // cIdx is keyed on c and includes nothing; querya has no condition on c.
      DBTests.createIndex(table, nonCoveringName, false, 0, new String[]{"c"}, null, null);

      indexes = querya.getEligibleIndexes(admin, tablePath, sharedTable,
          ojaiConnection);
      // Still two entries, with aIdx first, so cIdx is not eligible for querya.
      assertEquals(2, indexes.size());
      eligibleIndex = indexes.get(0);
      assertEquals(coveringName, DBTests.getNameWithoutPath(eligibleIndex.indexDesc.getIndexName()));

      // Query on a and c.  With the index over c, the non-covering index should
      // be eligible too.
      final OjaiQuery queryac = (OjaiQuery) ojaiDriver.newQuery()
          .where(ojaiDriver.newCondition()
              .and()
              .is("a", Op.LESS, 42)
              .is("c", Op.GREATER_OR_EQUAL, 12)
              .close()
              .build())
          .build();

      indexes = queryac.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      // Three entries: aIdx, cIdx and the table; after sorting by name, "aIdx" < "cIdx" <
      // "ei_one".
      assertEquals(3, indexes.size());
      // For determinism, sort the indexes array.
      Collections.sort(indexes, new Comparator<EligibleIndex>() {
        @Override
        public int compare(EligibleIndex o1, EligibleIndex o2) {
          return DBTests.getNameWithoutPath(o1.indexDesc.getIndexName()).compareTo(
              DBTests.getNameWithoutPath(o2.indexDesc.getIndexName()));
        }
      });

      eligibleIndex = indexes.get(0);
      indexDesc = eligibleIndex.indexDesc;

      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));
      assertFalse(eligibleIndex.isCovering);

      // The scan condition on aIdx keeps only the part on a; the c part is left for filtering
      // rows.
      final String goldScanConditionaOpen = "(a < {\"$numberInt\":42})";
      QueryCondition scanConditionaOpen = queryac.getScanCondition(ojaiDriver, eligibleIndex);
      assertEquals(goldScanConditionaOpen, scanConditionaOpen.toString());

      eligibleIndex = indexes.get(1);
      indexDesc = eligibleIndex.indexDesc;
      assertEquals(nonCoveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));
      assertFalse(eligibleIndex.isCovering);
      assertEquals(tablePath.toString(), indexDesc.getPrimaryTablePath());

      // The scan condition on cIdx keeps only the part on c.
      final String goldScanConditioncOpen = "(c >= {\"$numberInt\":12})";
      QueryCondition scanConditioncOpen = queryac.getScanCondition(ojaiDriver, eligibleIndex);
      assertEquals(goldScanConditioncOpen, scanConditioncOpen.toString());

      // Insert a few rows; only the first one satisfies a = 30.
      Document includedDoc = insertAbc(ojaiConnection, table, "1", 30, 45, 7);
      insertAbc(ojaiConnection, table, "2", 45, 100, 17);

      insertAbc(ojaiConnection, table, "3", 50, 144, 0);
      table.flush();
      DBTests.waitForIndexFlush(tablePath);

      final DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      // Holder through which collectStreamingFind hands back the stream it ran, so the test can
      // ask for its path.
      DocumentStreamRef docRef = new DocumentStreamRef();

      final Query queryaeq = ojaiDriver.newQuery()
          .select("a")
          .select("b")
          .where(ojaiDriver.newCondition()
              .is("a", Op.EQUAL, 30)
              .build())
          .build();
      List<Document> queryaeqResult = collectStreamingFind(docStore, queryaeq, TIMEOUT_SECONDS, docRef);

      assertEquals(1, queryaeqResult.size());

      // isNearlyEqual is used because the result holds only the projected a and b.
      assertTrue(isNearlyEqual(includedDoc, queryaeqResult.get(0)));

      assertEquals(QueryPath.DIRECT, getQueryPath(docRef.docStream));
      List<Document> queryaResult = collectStreamingFind(docStore, querya, TIMEOUT_SECONDS, docRef);
      assertEquals(1, queryaResult.size());
      assertTrue(isNearlyEqual(includedDoc, queryaResult.get(0)));
      assertEquals(QueryPath.DIRECT, getQueryPath(docRef.docStream));
    }
  }

  @Test
  public void testPlanning_sortWithNoCondition() throws Exception {
    final String rawTableName = "ei_nocond_sort";
    addCleanupTable(rawTableName);
    final AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();

      // No query condition, but sort key.  No index exist either.
      final SharedTable sharedTable = new SharedTable(jsonTable);
      // Sorts on c with limit 4 and no condition, projecting b and c.
      final OjaiQuery querySortOnly = (OjaiQuery) ojaiDriver.newQuery()
          .select("b")
          .select("c")
          .orderBy("c", SortOrder.ASC)
          .limit(4)
          .build();

      List<EligibleIndex> indexes = querySortOnly.getEligibleIndexes(admin,
          tablePath, sharedTable, ojaiConnection);
      // The one entry is the table.
      assertEquals(1, indexes.size());  // Primary index in table.

      // Now create an index over a, b and c.  There is no condition on
      // field a, so nothing is scanned on it.
      final String coveringName = "abc_Idx";
      // The index is keyed on a, b and c with a single DESC order given.
      DBTests.createIndex(table, coveringName, false, 0, new String[]{"a", "b", "c"},
          new SortOrder[]{SortOrder.DESC}, null);

      indexes = querySortOnly.getEligibleIndexes(admin,
          tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());

      // For determinism, sort the indexes array.
      Collections.sort(indexes, new Comparator<EligibleIndex>() {
        @Override
        public int compare(EligibleIndex o1, EligibleIndex o2) {
          return DBTests.getNameWithoutPath(o1.indexDesc.getIndexName()).compareTo(
              DBTests.getNameWithoutPath(o2.indexDesc.getIndexName()));
        }
      });

      EligibleIndex eligibleIndex = indexes.get(0);

      IndexDesc indexDesc = eligibleIndex.indexDesc;
      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));

      assertTrue(eligibleIndex.isCovering);
      // With no condition, no index field is scanned and the scan condition is null for both
      // entries.
      assertEquals(0, eligibleIndex.scanFields);
      QueryCondition scanCondition1 = querySortOnly.getScanCondition(ojaiDriver, eligibleIndex);
      assertTrue(scanCondition1 == null);

      eligibleIndex = indexes.get(1);
      indexDesc = eligibleIndex.indexDesc;
      assertEquals(rawTableName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));

      assertTrue(eligibleIndex.isCovering);
      assertEquals(0, eligibleIndex.scanFields);
      QueryCondition scanCondition2 = querySortOnly.getScanCondition(ojaiDriver, eligibleIndex);
      assertTrue(scanCondition2 == null);

      // Put six rows in the table.
      insertAbc(ojaiConnection, table, "1", 41, 16, 7);
      insertAbc(ojaiConnection, table, "2", 43, 18, 7);
      insertAbc(ojaiConnection, table, "3", 42, 17, 7);
      insertAbc(ojaiConnection, table, "4", 44, 17, 5);
      insertAbc(ojaiConnection, table, "5", 42, 16, 6);
      insertAbc(ojaiConnection, table, "6", 42, 17, 4);

      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 6);

      final DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      final DocumentStream docStream = docStore.find(querySortOnly);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));

      // Verify.
      int docCount = 0;
      // Starts below every int so the first document always passes the strict check.
      int lastC = Integer.MIN_VALUE;
      for (Document doc : docStream) {
        ++docCount;
        int c = doc.getInt("c");
        assertTrue(c > lastC);
        lastC = c;
      }
      assertEquals(4, docCount);
      docStream.close();
      docStore.close();
    }
  }

  @Test
  public void testPlanning_sortKeyIndexSuffix() throws Exception {
    final String rawTableName = "ei_suffix_sort";
    addCleanupTable(rawTableName);
    final AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();

      // Equalities on a and b with a sort on c, so an index ordered a, b, c can give rows already
      // sorted on c.
      final OjaiQuery querya = (OjaiQuery) ojaiDriver.newQuery()
          .select("a")
          .select("b")
          .select("c")
          .where(ojaiDriver.newCondition()
              .and()
              .is("a", Op.EQUAL, 42)
              .is("b", Op.EQUAL, 17)
              .close()
              .build())
          .orderBy("c", SortOrder.ASC)
          .build();

      final SharedTable sharedTable = new SharedTable(jsonTable);

      List<EligibleIndex> indexes = querya.getEligibleIndexes(admin,
          tablePath, sharedTable, ojaiConnection);
      // Not even the table is eligible for this sorted query while no index exists.
      assertEquals(0, indexes.size());

      // Create index over a, b and c; c is the sort key.
      // This index should match the query. The index should be covering.
      final String coveringName = "abc_Idx";
      DBTests.createIndex(table, coveringName, false, 0, new String[]{"a", "b", "c"},
          new SortOrder[]{SortOrder.DESC}, null);

      indexes = querya.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(1, indexes.size());

      EligibleIndex eligibleIndex = indexes.get(0);

      IndexDesc indexDesc = eligibleIndex.indexDesc;
      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));
      assertEquals(tablePath.toString(), indexDesc.getPrimaryTablePath());

      // Two columns are scanned: a and b.
      assertEquals(2, eligibleIndex.scanFields);
      assertTrue(eligibleIndex.isCovering);

      final String goldConditiona = "((a = {\"$numberInt\":42}) and (b = {\"$numberInt\":17}))";
      QueryCondition scanConditiona =
          querya.getScanCondition(ojaiDriver, eligibleIndex);
      assertEquals(goldConditiona, scanConditiona.toString());

      // Put six rows in the table; four of them have a = 42 and b = 17.
      insertAbc(ojaiConnection, table, "1", 41, 16, 7);
      insertAbc(ojaiConnection, table, "2", 43, 18, 7);
      insertAbc(ojaiConnection, table, "3", 42, 17, 7);
      insertAbc(ojaiConnection, table, "4", 42, 17, 5);
      insertAbc(ojaiConnection, table, "5", 42, 17, 6);
      insertAbc(ojaiConnection, table, "6", 42, 17, 4);

      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 6);

      final DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      final DocumentStream docStream = docStore.find(querya);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));

      // Verify.
      int docCount = 0;
      int lastC = Integer.MIN_VALUE;
      for (Document doc : docStream) {
        ++docCount;
        int c = doc.getInt("c");
        assertTrue(c > lastC);
        lastC = c;
      }
      assertEquals(4, docCount);
      docStream.close();
      docStore.close();
    }
  }

  // Validates isCovering for an elementAnd on indexed array fields.
  @Test
  public void testPlanning_arrayIndexCondCoverness() throws Exception {
    String rawTableName = "array_index_cond_coverness";
    addCleanupTable(rawTableName);
    AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      Path tablePath = table.getPath();
      String indexName = "arrayCond";
      // Both keys are element fields of the same array a[].
      DBTests.createIndex(table, indexName,
          false, 0,  new String[]{"a[].x", "a[].y"}, null, null);
      // The element-and asks for x 17 and y 42 within one element of a; the hint names the array
      // index.
      OjaiQuery query =
          (OjaiQuery) ojaiDriver.newQuery()
              .select("_id")
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .elementAnd("a[]")
                  .is("x", EQUAL, 17)
                  .is("y", EQUAL, 42)
                  .close()
                  .build())
              .build();
      SharedTable sharedTable = new SharedTable(jsonTable);
      List<EligibleIndex> indexes = query.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      // Two entries, and both are covering for a query that selects only _id.
      assertEquals(2, indexes.size());
      EligibleIndex eligibleIndex = indexes.get(0);
      assertTrue(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);
      // Only key1 has y 42; key2 has y 43.
      Document doc1 = ojaiConnection.newDocument().set("_id", "key1").set("a.x", 17).set("a.y", 42);
      Document doc2 = ojaiConnection.newDocument().set("_id", "key2").set("a.x", 17).set("a.y", 43);
      table.insert(doc1);
      table.insert(doc2);
      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 2);
      int docCount = 0;
      DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      DocumentStream docStream = docStore.find(query);
      assertEquals(QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
        // The only selected field is _id, so each document has size 1.
        assertTrue(doc.size() == 1);
      }
      assertEquals(1, docCount);
    }
  }

  /*
   * Index: included: a[].y
   * And(dot(a[].x == 17), dot(a[].y = 37)) => non-covering
   * And(all(a[].x == 17), all(a[].y = 37)) => covering
   */
  @Test
  public void testPlanning_arrayIndexIncludeSplit() throws Exception {
    String rawTableName = "array_index_include_split";
    addCleanupTable(rawTableName);
    AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      Path tablePath = table.getPath();
      String indexName = "arrayCond";
      // The index is keyed on a[].x and includes a[].y.
      DBTests.createIndex(table, indexName,
          false, 0, new String[]{"a[].x"}, null, new String[]{"a[].y"});

      // The element-and needs x 17 and y 37 in the same element of a.
      OjaiQuery query =
          (OjaiQuery) ojaiDriver.newQuery()
              .select("_id")
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .elementAnd("a[]")
                  .is("x", EQUAL, 17)
                  .is("y", EQUAL, 37)
                  .close()
                  .build())
              .build();
      SharedTable sharedTable = new SharedTable(jsonTable);
      List<EligibleIndex> indexes = query.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());
      // The IndexDesc with no included fields was chosen, marked non-covering
      EligibleIndex eligibleIndex = indexes.get(0);
      // The first entry is not covering, the second is.
      assertFalse(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);

      List<Document> row1 = new ArrayList<>();
      List<Document> row2 = new ArrayList<>();
      // key1's elements are (17, 37) and (12, 19); key2's are (17, 43) and (7, 37), so only key1
      // has both values in one element.
      row1.add(MapRDB.newDocument().set("x",17).set("y",37));
      row1.add(MapRDB.newDocument().set("x",12).set("y",19));
      row2.add(MapRDB.newDocument().set("x",17).set("y",43));
      row2.add(MapRDB.newDocument().set("x",7).set("y",37));

      Document doc1 = ojaiConnection.newDocument().set("_id", "key1").set("a", row1);
      Document doc2 = ojaiConnection.newDocument().set("_id", "key2").set("a", row2);
      table.insert(doc1);
      table.insert(doc2);
      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 2);
      int docCount = 0;
      DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      DocumentStream docStream = docStore.find(query);
      assertEquals(QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);
      docCount = 0;
      // A plain AND only needs each value somewhere in a: key1 has x 17 in one element and y 19 in
      // another, while key2 has no y 19.
      OjaiQuery queryAnd =
          (OjaiQuery) ojaiDriver.newQuery().setOption("ojai.mapr.query.hint-using-index", indexName)
              .select("_id")
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("a[].x", EQUAL, 17)
                  .is("a[].y", EQUAL, 19)
                  .close()
                  .build())
              .build();
      indexes = queryAnd.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());
      eligibleIndex = indexes.get(0);
      assertTrue(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);

      docStream = docStore.find(queryAnd);
      assertEquals(QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);
    }
  }
  /* One eand within another eand, with one included field.
   * eand(b, n), dot(a[].m[].x)
   * covering is true
   */
  @Test
  public void testPlanning_eandOnIncluded() throws Exception {
    String rawTableName = "array_index_eand_include";
    addCleanupTable(rawTableName);
    AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      Path tablePath = table.getPath();
      String indexName = "arrayCond";
      // The index is keyed on a[].m[].x and includes b[].n[].y.
      DBTests.createIndex(table, indexName,
          false, 0, new String[]{"a[].m[].x"}, null, new String[]{"b[].n[].y"});
      // Includes dot query against two eands, for two nested arrays
      OjaiQuery query =
          (OjaiQuery) ojaiDriver.newQuery()
              .select("_id")
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("a[].m[].x", EQUAL, 17)
                  .elementAnd("b[]")
                  .elementAnd("n[]")
                  .is("y", EQUAL, 37)
                  .close()
                  .close()
                  .close()
                  .build())
              .build();
      SharedTable sharedTable = new SharedTable(jsonTable);
      List<EligibleIndex> indexes = query.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());
      EligibleIndex eligibleIndex = indexes.get(0);
      assertTrue(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);

      List<Document> row1 = new ArrayList<>();
      List<Document> row2 = new ArrayList<>();
      // key1 has x 17 and 12 and y 1 and 37; key2 has x 3 and 7 and y 5 and 4, so only key1
      // matches both parts.
      row1.add(MapRDB.newDocument().set("m",MapRDB.newDocument().set("x",17)));
      row1.add(MapRDB.newDocument().set("m",MapRDB.newDocument().set("x",12)));
      row2.add(MapRDB.newDocument().set("m",MapRDB.newDocument().set("x",3)));
      row2.add(MapRDB.newDocument().set("m",MapRDB.newDocument().set("x",7)));

      List<Document> row3 = new ArrayList<>();
      List<Document> row4 = new ArrayList<>();
      row3.add(MapRDB.newDocument().set("n",MapRDB.newDocument().set("y",1)));
      row3.add(MapRDB.newDocument().set("n",MapRDB.newDocument().set("y",37)));
      row4.add(MapRDB.newDocument().set("n",MapRDB.newDocument().set("y",5)));
      row4.add(MapRDB.newDocument().set("n",MapRDB.newDocument().set("y",4)));

      Document doc1 = ojaiConnection.newDocument().set("_id", "key1").set("a", row1).set("b", row3);
      Document doc2 = ojaiConnection.newDocument().set("_id", "key2").set("a", row2).set("b", row4);
      table.insert(doc1);
      table.insert(doc2);
      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 2);
      int docCount = 0;
      DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      DocumentStream docStream = docStore.find(query);
      assertEquals(OjaiQueryProperties.QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);

      // Nested field path as the root of an eand
      OjaiQuery queryNestFp =
          (OjaiQuery) ojaiDriver.newQuery()
          .select("_id")
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(ojaiDriver.newCondition()
              .and()
              .is("a[].m[].x", EQUAL, 17)
              .elementAnd("b[].n[]")
              .is("y", EQUAL, 37)
              .close()
              .close()
              .build())
          .build();
      indexes = queryNestFp.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());
      eligibleIndex = indexes.get(0);
      assertTrue(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);
      docCount = 0;
      docStore = ojaiConnection.getStore(tablePath.toString());
      docStream = docStore.find(queryNestFp);
      assertEquals(OjaiQueryProperties.QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);

      // Array of array eand queries
      List<List<Document>> row5 = new ArrayList<>();
      row5.add(row1);
      List<List<Document>> row6 = new ArrayList<>();
      row6.add(row3);
      List<List<Document>> row7 = new ArrayList<>();
      row7.add(row2);
      List<List<Document>> row8 = new ArrayList<>();
      row8.add(row4);

      // The old rows are deleted and rewritten under the same ids with the nested shape.
      table.delete("key1");
      table.delete("key2");
      doc1 = ojaiConnection.newDocument().set("_id", "key1").set("a", row5).set("b", row6);
      doc2 = ojaiConnection.newDocument().set("_id", "key2").set("a", row7).set("b", row8);
      table.insert(doc1);
      table.insert(doc2);

      // The second index uses paths with [][] for the outer array level.
      indexName = "arrayCond2";
      DBTests.createIndex(table, indexName,
          false, 0,  new String[]{"a[][].m[].x"}, null,
          new String[]{"b[][].n[].y"});

      OjaiQuery queryNestArrayFp =
          (OjaiQuery) ojaiDriver.newQuery()
              .select("_id")
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("a[][].m[].x", EQUAL, 17)
                  .elementAnd("b[][].n[]")
                  .is("y", EQUAL, 37)
                  .close()
                  .close()
                  .build())
              .build();
      docCount = 0;
      docStore = ojaiConnection.getStore(tablePath.toString());
      docStream = docStore.find(queryNestArrayFp);
      assertEquals(OjaiQueryProperties.QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);
    }
  }

  // Hashed index eligibility, with and without a sort on the hashed field
  @Test
  public void testPlanning_hashedIndexSort() throws Exception {
    String rawTableName = "ei_hashed";
    addCleanupTable(rawTableName);
    AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      Path tablePath = table.getPath();
      String indexName = "ei_hashed_hashedIdx";
      // The index is created with the hashed flag set; its key field is c.
      DBTests.createIndex(table, indexName, true, 2,
          new String[]{"c"}, null, null);

      OjaiQuery query =
          (OjaiQuery) ojaiDriver.newQuery()
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .select(new String[]{"a", "b", "c"})
              .where(ojaiDriver.newCondition().is("c", EQUAL, 42).build())
              .build();
      SharedTable sharedTable = new SharedTable(jsonTable);
      List<EligibleIndex> indexes = query.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      // With an equality on c, the hashed index and the table are both eligible.
      assertEquals(2, indexes.size());
      // Sorting on the hashed field leaves no eligible index
      OjaiQuery querySort =
          (OjaiQuery) ojaiDriver.newQuery()
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .select(new String[]{"a", "b", "c"})
              .where(ojaiDriver.newCondition().is("c", EQUAL, 42).build())
              .orderBy("c", SortOrder.ASC)
              .build();
      // Sorting on the hashed field leaves no eligible entry at all.
      indexes = querySort.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(0, indexes.size());
    }
  }

  @Test
  public void testQuery_analyzerPruning() {
    String tableAlias = "t";
    // The sets name the fields to keep when pruning the expression.
    FieldPath fpa = FieldPath.parseFrom("a");
    Set<FieldPath> aSet = new HashSet<>(1);
    aSet.add(fpa);
    FieldPath fpc = FieldPath.parseFrom("c");
    Set<FieldPath> cSet = new HashSet<>(1);
    cSet.add(fpc);

    try (OjaiConnection ojaiConnection = getConnection()) {
      OjaiQuery oq1 =
      (OjaiQuery) ojaiDriver.newQuery().where(
                      ojaiDriver.newCondition()
                          .and()
                          .is(fpa, LESS, 42)
                          .is(fpc, GREATER_OR_EQUAL, 12)
                          .close()
                          .build())
              .build();
      QueryAnalyzer qa1 = oq1.getQueryAnalyzer();
      String a1SqlGold = "(t.`a` < 42)";
      // Pruning to field a keeps only a < 42; the SQL and the condition forms are both checked.
      Expression a1Expr = qa1.getPrunedExpression(aSet, Collections.EMPTY_SET, null);
      String a1Sql = ExpressionToSql.convert(a1Expr, tableAlias);
      assertEquals(a1SqlGold, a1Sql);
      String a1CondGold = "(a < {\"$numberInt\":42})";
      QueryCondition aqc1 = ExpressionToCondition.convert(a1Expr, ojaiDriver);
      assertEquals(a1CondGold, aqc1.toString());

      String c1SqlGold = "(t.`c` >= 12)";
      // Pruning to field c keeps only c >= 12.
      Expression c1Expr = qa1.getPrunedExpression(cSet, Collections.EMPTY_SET, null);
      String c1Sql = ExpressionToSql.convert(c1Expr, tableAlias);
      assertEquals(c1SqlGold, c1Sql);
      String c1CondGold = "(c >= {\"$numberInt\":12})";
      QueryCondition cqc1 = ExpressionToCondition.convert(c1Expr, ojaiDriver);
      assertEquals(c1CondGold, cqc1.toString());


      // Test for ANDed disjuncts
      List<Integer> aList = ImmutableList.of(19, 23, 47);
      OjaiQuery oq2 =
        (OjaiQuery) ojaiDriver.newQuery().where(
                      ojaiDriver.newCondition()
                          .and()
                          .is(fpa, LESS, 42)
                          .is(fpc, GREATER_OR_EQUAL, 12)
                          .and()
                          .is("b", EQUAL, 7)
                          .is(fpc, LESS, 144)
                          .in(fpa, aList)
                          .close()
                          .close()
                          .build())
              .build();
      QueryAnalyzer qa2 = oq2.getQueryAnalyzer();
      String a2SqlGold = "((t.`a` < 42) and ((t.`a` = 19) or (t.`a` = 23) or (t.`a` = 47)))";
      Expression a2Expr = qa2.getPrunedExpression(aSet, Collections.EMPTY_SET, null);
      String a2Sql = ExpressionToSql.convert(a2Expr, tableAlias);
      assertEquals(a2SqlGold, a2Sql);
      String a2CondGold = "((a < {\"$numberInt\":42}) and ((a = {\"$numberInt\":19}) " +
          "or (a = {\"$numberInt\":23}) or (a = {\"$numberInt\":47})))";
      QueryCondition aqc2 = ExpressionToCondition.convert(a2Expr, ojaiDriver);
      assertEquals(a2CondGold, aqc2.toString());

      // Pruning to c keeps both bounds on c, from the outer and the inner AND.
      String c2SqlGold = "((t.`c` >= 12) and (t.`c` < 144))";
      Expression c2Expr = qa2.getPrunedExpression(cSet, Collections.EMPTY_SET, null);
      String c2Sql = ExpressionToSql.convert(c2Expr, tableAlias);
      assertEquals(c2SqlGold, c2Sql);
      String c2CondGold = "((c >= {\"$numberInt\":12}) and (c < {\"$numberInt\":144}))";
      QueryCondition cqc2 = ExpressionToCondition.convert(c2Expr, ojaiDriver);
      assertEquals(c2CondGold, cqc2.toString());
    }
  }

  @Test
  public void testQueryGeneration_udf() {
    Query sizeOfQuery = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .sizeOf("foo", Op.GREATER_OR_EQUAL, 2L).build());
    OjaiQuery sizeOfOjaiQuery = (OjaiQuery) sizeOfQuery.build();
    String sizeOfSqlString = sizeOfOjaiQuery.buildSqlString("dfs", "sometable");
    assertEncodedFields(sizeOfSqlString, "foo", "_id");

    Query sizeOfQuery2 = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .sizeOf("foo", Op.NOT_EQUAL, 2L).build());
    OjaiQuery sizeOfOjaiQuery2 = (OjaiQuery) sizeOfQuery2.build();
    String sizeOfSqlString2 = sizeOfOjaiQuery2.buildSqlString("dfs", "sometable");
    // The SQL of a size-of with NOT_EQUAL must use <>.
    System.out.println(" sql " + sizeOfSqlString2);
    Assert.assertTrue(sizeOfSqlString2.contains("<>"));

    Query typeOfQuery = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .typeOf("foo", Value.Type.STRING).build());
    OjaiQuery typeOfOjaiQuery = (OjaiQuery) typeOfQuery.build();
    String typeOfSqlString = typeOfOjaiQuery.buildSqlString("dfs", "sometable");
    assertEncodedFields(typeOfSqlString, "foo", "_id");

    Query notTypeOfQuery = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .notTypeOf("foo", Value.Type.INT).build());
    OjaiQuery notTypeOfOjaiQuery = (OjaiQuery) notTypeOfQuery.build();
    String notTypeOfSqlString = notTypeOfOjaiQuery.buildSqlString("dfs", "sometable");
    assertEncodedFields(notTypeOfSqlString, "foo", "_id");

    Query matchesQuery = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .matches("foo", "[0-9]+").build());
    OjaiQuery matchesOjaiQuery = (OjaiQuery) matchesQuery.build();
    String matchesSqlString = matchesOjaiQuery.buildSqlString("dfs", "sometable");
    assertEncodedFields(matchesSqlString, "foo", "_id");

    Query notMatchesQuery = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .notMatches("foo", "[0-9]+").build());
    OjaiQuery notMatchesOjaiQuery = (OjaiQuery) notMatchesQuery.build();
    String notMatchesSqlString = notMatchesOjaiQuery.buildSqlString("dfs", "sometable");
    assertEncodedFields(notMatchesSqlString, "foo", "_id");

    // Condition on the whole array value of foo; the projection is still foo plus _id.
    List<Integer> equalsList = new LinkedList<>();
    equalsList.add(17);
    equalsList.add(42);
    equalsList.add(2010);
    Query equalsQuery = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .equals("foo", equalsList).build());
    OjaiQuery equalsOjaiQuery = (OjaiQuery) equalsQuery.build();
    String equalsSqlString = equalsOjaiQuery.buildSqlString("dfs", "sometable");
    assertEncodedFields(equalsSqlString, "foo", "_id");
  }

  private static class QueryOnInt {
    /**
     * Every row has d1 10 and d2 from 0 to 19, so d2 alone picks one row.
     */
    static final int nDocs = 20;
    static final int condOperand1 = 10;
    static final int condOperand2 = 10;

    private static void insertDoc(Connection connection, JsonTable table, String id, int i1, int i2) {
      Document doc = connection.newDocument();
      doc.setId(id);
      doc.set("d1", i1);
      doc.set("d2", i2);
      table.insert(doc);
    }

    /**
     * Waits until all 20 rows are counted so the queries below see them all.
     */
    private void insertDocs(Connection connection, JsonTable table, String rawTableName) throws IOException {
      for (int i = 0; i < nDocs; i++) {
        insertDoc(connection, table, "" + i, condOperand1, i);
      }
      DBTests.waitForRowCount(rawTableName, nDocs);
    }

    /**
     * Expects exactly one row with the given id and d1, and the given query path.
     */
    private static void runQuery(Connection connection, DocumentStore docStore, Query query,
                                 String expectedId, int expectedInt, QueryPath expectedPath) {
      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          final String id = doc.getIdString();
          Assert.assertEquals(expectedId, id);
          final int d1 = doc.getInt("d1");
          Assert.assertEquals(expectedInt, d1);
          ++docCount;
        }
        Assert.assertEquals(1, docCount);
        Assert.assertEquals(expectedPath, getQueryPath(docStream));
      }
    }

    private void runQueries(Connection connection, DocumentStore docStore, QueryPath expectedPath) {
      Query query;

      // d1 = 10 and d2 = 10 match only row "10"; each of the next three queries writes the same
      // equalities as pairs of <= and >= bounds.
      query = connection.newQuery().select("d1", "_id")
                        .where(connection.newCondition().and()
                                         .is("d1", Op.EQUAL, condOperand1)
                                         .is("d2", Op.EQUAL, condOperand2)
                                         .close().build())
                        .build();
      runQuery(connection, docStore, query, "10", 10, expectedPath);

      query = connection.newQuery().select("d1", "_id")
              .where(connection.newCondition().and()
                      .is("d1", Op.EQUAL, condOperand1)
                      .is("d2", Op.LESS_OR_EQUAL, condOperand2)
                      .is("d2", Op.GREATER_OR_EQUAL, condOperand2)
                      .close().build())
              .build();
      runQuery(connection, docStore, query, "10", 10, expectedPath);

      query = connection.newQuery().select("d1", "_id")
              .where(connection.newCondition().and()
                      .is("d1", Op.LESS_OR_EQUAL, condOperand1)
                      .is("d1", Op.GREATER_OR_EQUAL, condOperand1)
                      .is("d2", Op.EQUAL, condOperand2)
                      .close().build())
              .build();
      runQuery(connection, docStore, query, "10", 10, expectedPath);

      query = connection.newQuery().select("d1", "_id")
              .where(connection.newCondition().and()
                      .is("d1", Op.LESS_OR_EQUAL, condOperand1)
                      .is("d1", Op.GREATER_OR_EQUAL, condOperand1)
                      .is("d2", Op.LESS_OR_EQUAL, condOperand2)
                      .is("d2", Op.GREATER_OR_EQUAL, condOperand2)
                      .close().build())
              .build();
      runQuery(connection, docStore, query, "10", 10, expectedPath);

    }
  }

  @Test
  public void testQueryOnInt() throws Exception {
    QueryOnInt test = new QueryOnInt();
    final String rawTableName = "conditionOnIntTest";
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      test.insertDocs(connection, table, rawTableName);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        // The same queries run before and after the d1, d2 index and must give the same row on the
        // direct path both times.
        test.runQueries(connection, docStore, QueryPath.DIRECT);

        DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"d1", "d2"}, null, null);
        DBTests.waitForIndexFlush(rawTableName);

        test.runQueries(connection, docStore, QueryPath.DIRECT);
      }
    }
  }

  private static class QueryOnInt0 {
    static final int nDocs = 20;
    static final int condOperand1 = 10;
    /**
     * d2 is 12 for rows 12 to 17; d3 is i + 100; d4 is 1017 for every row.
     */
    static final int condOperand2 = 12;
    static final int condOperand3 = 112;
    static final int condOperand4 = 114;
    static final int condOperand5 = 117;
    static final int condOperand6 = 1017;

    private static void insertDoc(Connection connection, JsonTable table, String id, int i1, int i2, int i3, int i4) {
      Document doc = connection.newDocument();
      doc.setId(id);
      doc.set("d1", i1);
      doc.set("d2", i2);
      doc.set("d3", i3);
      doc.set("d4", i4);
      table.insert(doc);
    }

    /**
     * Trace: row 12 gets d2 12 and d3 112; row 14 gets d3 114; row 17 gets d3 117; row 11 keeps d2
     * 11.
     */
    private void insertDocs(Connection connection, JsonTable table, String rawTableName) throws IOException {
      for (int i = 0; i < nDocs; i++) {
        // ids 12..17 all get d2 == 12
        insertDoc(connection, table, Integer.toString(i), condOperand1, condOperand2 <= i && i <= 17 ? condOperand2 : i, i + 100, condOperand6);
      }
      DBTests.waitForRowCount(rawTableName, nDocs);
    }

    /**
     * Expects exactly three rows, with ids in the given order, and the given path.
     */
    private static void runQuery(Connection connection, DocumentStore docStore, Query query,
                                 List<String> expectedId, QueryPath expectedPath) {
      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          final String id = doc.getIdString();
          Assert.assertEquals(expectedId.get(docCount), id);
          ++docCount;
        }
        Assert.assertEquals(3, docCount);
        Assert.assertEquals(expectedPath, getQueryPath(docStream));
      }
    }

    private void runQueries(Connection connection, DocumentStore docStore, QueryPath expectedPath) {
      Query query;

      // d1 = 10, d2 = 12 and d3 in {112, 114, 117} match rows 12, 14 and 17, which all have d2 12;
      // d4 holds for every row.
      query = connection.newQuery().select("d1", "_id")
              .where(connection.newCondition().and()
                      .is("d1", Op.EQUAL, condOperand1)
                      .is("d2", Op.EQUAL, condOperand2)
                      .or()
                      .is("d3", Op.EQUAL, condOperand3)
                      .is("d3", Op.EQUAL, condOperand4)
                      .is("d3", Op.EQUAL, condOperand5)
                      .close()
                      .is("d4", Op.EQUAL, condOperand6)
                      .close().build())
              .build();
      runQuery(connection, docStore, query, Arrays.asList("12", "14", "17"), expectedPath);
    }
  }

  @Test
  public void testQueryOnInt0() throws Exception {
    QueryOnInt0 test = new QueryOnInt0();
    final String rawTableName = "conditionOnIntTest0";
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      test.insertDocs(connection, table, rawTableName);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        test.runQueries(connection, docStore, QueryPath.DIRECT);

        DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"d1", "d2", "d3", "d4"}, null, null);
        DBTests.waitForIndexFlush(rawTableName);

        test.runQueries(connection, docStore, QueryPath.DIRECT);
      }
    }
  }

  private static class QueryOnTime {
    /**
     * time1 is one second after time2, and time3 is ten hours before it.
     */
    static final OTime time1 = OTime.parse("20:12:22");
    static final OTime time2 = OTime.parse("20:12:21");
    static final OTime time3 = OTime.parse("10:12:21");

    private static void insertDoc(Connection connection, JsonTable table, String id, OTime ts1, OTime ts2) {
      Document doc = connection.newDocument();
      doc.setId(id);
      doc.set("d1", ts1);
      doc.set("d2", ts2);
      table.insert(doc);
    }

    private void insertDocs(Connection connection, JsonTable table, String rawTableName) throws IOException {
      // d1 is time1 for row 1, time2 for row 2 and time3 for row 3.
      insertDoc(connection, table, "1", time1, OTime.parse("20:00:21"));
      insertDoc(connection, table, "2", time2, OTime.parse("22:02:05"));
      insertDoc(connection, table, "3", time3, OTime.parse("10:10:10"));

      DBTests.waitForRowCount(rawTableName, 3);
    }

    /**
     * Queries d1 against queryTime with op and expects exactly one row with the given id and time.
     */
    private static void runQuery(Connection connection, DocumentStore docStore,
                                 Op op, OTime queryTime, String expectedId, OTime expectedTime,
                                 QueryPath expectedPath) {
      Query query = connection.newQuery().select("d1", "_id")
                              .where(connection.newCondition().is("d1", op, queryTime).build()).build();
      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          final String id = doc.getIdString();
          Assert.assertEquals(expectedId, id);
          final OTime d1 = doc.getTime("d1");
          Assert.assertEquals(expectedTime, d1);
          ++docCount;
        }
        Assert.assertEquals(1, docCount);
        Assert.assertEquals(expectedPath, getQueryPath(docStream));
      }
    }

    private void runQueries(Connection connection, DocumentStore docStore, QueryPath expectedPath) {
      // Before time2 is only row 3, at time2 is row 2, and after time2 is only row 1.
      runQuery(connection, docStore, Op.LESS, time2, "3", time3, expectedPath);
      runQuery(connection, docStore, Op.EQUAL, time2, "2", time2, expectedPath);
      runQuery(connection, docStore, Op.GREATER, time2, "1", time1, expectedPath);
    }
  }

  @Test
  public void testQueryOnTime() throws Exception {
    QueryOnTime test = new QueryOnTime();
    final String rawTableName = "conditionOnTimeTest";
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      test.insertDocs(connection, table, rawTableName);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        test.runQueries(connection, docStore, QueryPath.DIRECT);

        DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"d1", "d2"}, null, null);
        DBTests.waitForIndexFlush(rawTableName);

        test.runQueries(connection, docStore, QueryPath.DIRECT);
      }
    }
  }

  private static class QueryOnTimestamp {
    /**
     * The years are 10, 1969 and 148818705, so timestamp1 < timestamp2 < timestamp3.
     */
    static final OTimestamp timestamp1 = OTimestamp.parse("10-03-14T20:12:21.000+00:00");
    static final OTimestamp timestamp2 = OTimestamp.parse("1969-12-31T20:12:21.000+00:00");
    static final OTimestamp timestamp3 = OTimestamp.parse("148818705-10-07T09:58:24.613Z");

    private static void insertDoc(Connection connection, JsonTable table, String id, OTimestamp ts1, OTimestamp ts2) {
      Document doc = connection.newDocument();
      doc.setId(id);
      doc.set("d1", ts1);
      doc.set("d2", ts2);
      table.insert(doc);
    }

    void insertDocs(Connection connection, String rawTableName, JsonTable table) throws IOException {
      insertDoc(connection, table, "1", timestamp1, OTimestamp.parse("2007-01-10T20:00:21.000+00:00"));
      insertDoc(connection, table, "2", timestamp2, OTimestamp.parse("2000-01-31T22:02:05.000+00:00"));
      insertDoc(connection, table, "3", timestamp3, OTimestamp.parse("2015-03-14T10:10:10.000+00:00"));

      DBTests.waitForRowCount(rawTableName, 3);
    }

    private static void runQuery(Connection connection, DocumentStore docStore,
                                 Op op, OTimestamp queryTimestamp, String expectedId, OTimestamp expectedTimestamp,
                                 QueryPath expectedPath) {
      Query query = connection.newQuery().select("d1", "_id")
                              .where(connection.newCondition().is("d1", op, queryTimestamp).build()).build();
      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          final String id = doc.getIdString();
          Assert.assertEquals(expectedId, id);
          final OTimestamp d1 = doc.getTimestamp("d1");
          Assert.assertEquals(expectedTimestamp, d1);
          ++docCount;
        }
        Assert.assertEquals(1, docCount);
        Assert.assertEquals(expectedPath, getQueryPath(docStream));
      }
    }

    public void runQueries(Connection connection, DocumentStore docStore, QueryPath expectedPath) {
      // Below timestamp2 is only row 1, at it is row 2, above it is only row 3.
      runQuery(connection, docStore, Op.LESS, timestamp2, "1", timestamp1, expectedPath);
      runQuery(connection, docStore, Op.EQUAL, timestamp2, "2", timestamp2, expectedPath);
      runQuery(connection, docStore, Op.GREATER, timestamp2, "3", timestamp3, expectedPath);
    }
  }

  @Test
  public void testQueryOnTimestamp() throws Exception {
    QueryOnTimestamp test = new QueryOnTimestamp();
    final String rawTableName = "conditionOnTimestampTest";
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      test.insertDocs(connection, rawTableName, table);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        test.runQueries(connection, docStore, QueryPath.DIRECT);

        DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"d1", "d2"}, null, null);
        DBTests.waitForIndexFlush(rawTableName);

        test.runQueries(connection, docStore, QueryPath.DIRECT);
      }
    }
  }

  private static class QueryOnDate {
    /**
     * The years are 1, 1969 and 4526002, so date1 < date2 < date3.
     */
    static final ODate date1 = ODate.parse("1-03-04");
    static final ODate date2 = ODate.parse("1969-09-22");
    static final ODate date3 = ODate.parse("4526002-05-01");

    private static void insertDoc(Connection connection, JsonTable table, String id, ODate ts1, ODate ts2) {
      Document doc = connection.newDocument();
      doc.setId(id);
      doc.set("d1", ts1);
      doc.set("d2", ts2);
      table.insert(doc);
    }

    public void insertDocs(Connection connection, JsonTable table, String rawTableName) throws IOException {
      insertDoc(connection, table, "1", date1, ODate.parse("2017-05-15"));
      insertDoc(connection, table, "2", date2, ODate.parse("2017-05-15"));
      insertDoc(connection, table, "3", date3, ODate.parse("2016-05-15"));

      DBTests.waitForRowCount(rawTableName, 3);
    }

    private static void runQuery(Connection connection, DocumentStore docStore,
                                 Op op, ODate queryDate, String expectedId, ODate expectedDate,
                                 QueryPath expectedPath) {
      Query query = connection.newQuery().select("d1", "_id")
                              .where(connection.newCondition().is("d1", op, queryDate).build()).build();
      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          final String id = doc.getIdString();
          Assert.assertEquals(expectedId, id);
          final ODate d1 = doc.getDate("d1");
          Assert.assertEquals(expectedDate, d1);
          ++docCount;
        }
        Assert.assertEquals(1, docCount);
        Assert.assertEquals(expectedPath, getQueryPath(docStream));
      }
    }

    public void runQueries(Connection connection, DocumentStore docStore, QueryPath expectedPath) {
      // Below date2 is only row 1, at it is row 2, above it is only row 3.
      runQuery(connection, docStore, Op.LESS, date2, "1", date1, expectedPath);
      runQuery(connection, docStore, Op.EQUAL, date2, "2", date2, expectedPath);
      runQuery(connection, docStore, Op.GREATER, date2, "3", date3, expectedPath);
    }
  }

  @Test
  public void testQueryOnDate() throws Exception {
    final String rawTableName = "conditionOnDateTest";
    addCleanupTable(rawTableName);
    QueryOnDate test = new QueryOnDate();
    try(Connection connection = getConnection();
        JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();
      test.insertDocs(connection, table, rawTableName);
      try (DocumentStore docStore = connection.getStore(tableName)) {
        test.runQueries(connection, docStore, OjaiQueryProperties.QueryPath.DIRECT);
        DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"d1", "d2"}, null, null);
        DBTests.waitForIndexFlush(rawTableName);
        test.runQueries(connection, docStore, OjaiQueryProperties.QueryPath.DIRECT);
      }
    }
  }

  /**
   * Runs date, timestamp and time queries against one shared table.
   */
  private static class QueriesOnDateTimestampTime {
    /**
     * Nine rows in one table whose d1 holds dates in rows 1–3, timestamps in rows 4–6 and times in
     * rows 7–9.
     */
    static void insertDocs(Connection connection, JsonTable table) {
      QueryOnDate.insertDoc(connection, table, "1", QueryOnDate.date1, ODate.parse("2017-05-15"));
      QueryOnDate.insertDoc(connection, table, "2", QueryOnDate.date2, ODate.parse("2017-05-15"));
      QueryOnDate.insertDoc(connection, table, "3", QueryOnDate.date3, ODate.parse("2016-05-15"));
      QueryOnTimestamp.insertDoc(connection, table, "4", QueryOnTimestamp.timestamp1,
          OTimestamp.parse("2007-01-10T20:00:21.000+00:00"));
      QueryOnTimestamp.insertDoc(connection, table, "5", QueryOnTimestamp.timestamp2,
          OTimestamp.parse("2000-01-31T22:02:05.000+00:00"));
      QueryOnTimestamp.insertDoc(connection, table, "6", QueryOnTimestamp.timestamp3,
          OTimestamp.parse("2015-03-14T10:10:10.000+00:00"));
      QueryOnTime.insertDoc(connection, table, "7", QueryOnTime.time1, OTime.parse("20:00:21"));
      QueryOnTime.insertDoc(connection, table, "8", QueryOnTime.time2, OTime.parse("22:02:05"));
      QueryOnTime.insertDoc(connection, table, "9", QueryOnTime.time3, OTime.parse("10:10:10"));
    }

    /**
     * Each query is expected to return one row, so a comparison on d1 must match only values of
     * the operand's own type.
     */
    static void runQueries(Connection connection, DocumentStore docStore,
        OjaiQueryProperties.QueryPath expectedPath) {
      QueryOnDate.runQuery(connection, docStore, QueryCondition.Op.LESS, QueryOnDate.date2, "1",
          QueryOnDate.date1, expectedPath);
      QueryOnDate.runQuery(connection, docStore, QueryCondition.Op.EQUAL, QueryOnDate.date2, "2",
          QueryOnDate.date2, expectedPath);
      QueryOnDate.runQuery(connection, docStore, QueryCondition.Op.GREATER, QueryOnDate.date2, "3",
          QueryOnDate.date3, expectedPath);
      QueryOnTimestamp.runQuery(connection, docStore, QueryCondition.Op.LESS, QueryOnTimestamp.timestamp2, "4",
          QueryOnTimestamp.timestamp1, expectedPath);
      QueryOnTimestamp.runQuery(connection, docStore, QueryCondition.Op.EQUAL, QueryOnTimestamp.timestamp2, "5",
          QueryOnTimestamp.timestamp2, expectedPath);
      QueryOnTimestamp.runQuery(connection, docStore, QueryCondition.Op.GREATER, QueryOnTimestamp.timestamp2, "6",
          QueryOnTimestamp.timestamp3, expectedPath);
      // For time values the id order is reversed: 20:12:21 (id 8) is the pivot, 10:12:21 (id 9)
      // is earlier and 20:12:22 (id 7) is later.
      QueryOnTime.runQuery(connection, docStore, QueryCondition.Op.LESS, QueryOnTime.time2, "9",
          QueryOnTime.time3, expectedPath);
      QueryOnTime.runQuery(connection, docStore, QueryCondition.Op.EQUAL, QueryOnTime.time2, "8",
          QueryOnTime.time2, expectedPath);
      QueryOnTime.runQuery(connection, docStore, QueryCondition.Op.GREATER, QueryOnTime.time2, "7",
          QueryOnTime.time1, expectedPath);
    }
  }

  @Test
  public void testQueriesOnDateTimestampTime() throws Exception {
    final String rawTableName = "conditionOnDateTimestampTimeTest";
    addCleanupTable(rawTableName);
    try(Connection connection = getConnection();
        JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();
      QueriesOnDateTimestampTime.insertDocs(connection, table);
      // All nine rows are counted before the index on d1 and d2 is built.
      DBTests.waitForRowCount(rawTableName, 9);
      try (DocumentStore docStore = connection.getStore(tableName)) {
        DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"d1", "d2"},
            null, null);
        DBTests.waitForIndexFlush(rawTableName);
        QueriesOnDateTimestampTime.runQueries(connection, docStore, OjaiQueryProperties.QueryPath.DIRECT);
      }
    }
  }

  private static void insertBug27093(Connection connection, JsonTable table, String id, ODate d1, ODate d2) {
    Document doc = connection.newDocument();
    doc.setId(id);
    doc.set("d1", d1);
    doc.set("d2", d2);
    table.insert(doc);
  }

  @Test
  public void testQuery_bug27093() throws Exception {
    final String rawTableName = "bug27093";
    addCleanupTable(rawTableName);
    try(Connection connection = getConnection();
        JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();
      String indexName = rawTableName + "_idx";
      DBTests.createIndex(table, indexName, false, 0, new String[]{"d1", "d2"}, null, null);
      // Only row 2 has d1 2001-04-05; rows 1 and 3 differ only in d1.
      ODate theDate = new ODate(2001, 4, 5);
      insertBug27093(connection, table, "1", new ODate(2000, 3, 4), new ODate(2017, 5, 15));
      insertBug27093(connection, table, "2", theDate, new ODate(2017, 5, 15));
      insertBug27093(connection, table, "3", new ODate(2002, 5, 6), new ODate(2017, 5, 15));
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 3);

      Query query = connection.newQuery()
          .select(new String[]{"d1"})
          .where(connection.newCondition()
              .and()
              .is("d1", QueryCondition.Op.EQUAL, theDate)
              .close().build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          Assert.assertEquals("2", id);
          ODate d1 = doc.getDate("d1");
          Assert.assertEquals(theDate, d1);
          ++docCount;
        }
        Assert.assertEquals(1, docCount);
        // The equality on the leading index field is expected to use the d1, d2 index.
        Assert.assertEquals(OjaiQueryProperties.QueryPath.DIRECT, getQueryPath(docStream));
        Assert.assertEquals(indexName, getIndexUsed(docStream));
      }
    }
  }

  /**
   * Stores the string's bytes as a binary b1 with an int i1.
   */
  private static void insertBug27256(Connection connection, JsonTable table, String id, String bytesAsString, int i) {
    Document doc = connection.newDocument();
    doc.setId(id);
    doc.set("b1", ByteBuffer.wrap(bytesAsString.getBytes()));
    doc.set("i1", i);
    table.insert(doc);
  }

  @Test
  public void testQuery_bug27256() throws Exception {
    final String rawTableName = "q_binary";
    addCleanupTable(rawTableName);
    try(OjaiConnection ojaiConnection = getConnection();
        JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = table.getPath().toString();
      DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"b1"}, null, null);
      // Only row 2 holds these bytes in b1; rows 1 and 3 hold the bytes of "foo" and "bar".
      String theOne = "The quick brown fox jumped over the lazy dog.";
      byte[] theOneBytes = theOne.getBytes();
      ByteBuffer theOneBuffer = ByteBuffer.wrap(theOneBytes);
      insertBug27256(ojaiConnection, table, "1", "foo", 1);
      insertBug27256(ojaiConnection, table, "2", theOne, 2);
      insertBug27256(ojaiConnection, table, "3", "bar", 3);
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 3);

      // Runs forced onto Drill first and then direct; both must find only row 2.
      boolean[] useDrillOptions = {true, false};
      for(boolean useDrill : useDrillOptions) {
        // The same binary equality twice under one AND.
        OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery()
            .setOption("ojai.mapr.query.force-drill", useDrill)
            .select(new String[]{"b1"})
            .where(ojaiDriver.newCondition()
                .and()
                .is("b1", QueryCondition.Op.EQUAL, theOneBuffer)
                .is("b1", QueryCondition.Op.EQUAL, theOneBuffer)
                .close().build())
            .build();
        DocumentStore docStore = ojaiConnection.getStore(tableName);
        DocumentStream docStream = docStore.find(query);
        Assert.assertEquals(useDrill ? OjaiQueryProperties.QueryPath.DRILL :
            OjaiQueryProperties.QueryPath.DIRECT, getQueryPath(docStream));
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          Assert.assertEquals("2", id);
          ByteBuffer b1 = doc.getBinary("b1");
          // The returned buffer's backing array must hold exactly the inserted bytes.
          Assert.assertArrayEquals(theOneBytes, b1.array());
          ++docCount;
        }
        Assert.assertEquals(1, docCount);
        docStream.close();
        docStore.close();
      }
    }
  }

  @Test
  public void testQuery_bug27461() throws Exception {
    final String rawTableName = "bug27461";
    addCleanupTable(rawTableName);
    try(OjaiConnection ojaiConnection = getConnection();
        JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = table.getPath().toString();
      DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"i1"}, null, null);
      Document doc = ojaiConnection.newDocument();
      doc.setId("row1");
      // A float value that is matched below by equality with the same float literal.
      doc.set("i1", 1.2345679f);
      table.insert(doc);
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 1);

      // Forced onto Drill, the float equality must still find row1.
      OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery()
          .setOption("ojai.mapr.query.force-drill", true)
          .select(new String[]{"i1"})
          .where(ojaiDriver.newCondition()
              .and()
              .is("i1", QueryCondition.Op.EQUAL, 1.2345679f)
              .close().build())
          .build();
      DocumentStore docStore = ojaiConnection.getStore(tableName);
      DocumentStream docStream = docStore.find(query);
      int docCount = 0;
      for (Document foundDoc : docStream) {
        String id = foundDoc.getIdString();
        Assert.assertEquals("row1", id);
        ++docCount;
      }
      Assert.assertEquals(1, docCount);
      docStream.close();
      docStore.close();
    }
  }

  /**
   * Regression test for bug 27302.
   */
  @Test
  public void testQuery_bug27302() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27302.prepare(connection);
      // _id > "ccc" and v1 > 4 on the shared 300-row table are expected to match at least one row.
      OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery()
          .select(new String[]{"_id"})
          .where(ojaiDriver.newCondition()
              .and()
              .is("_id", QueryCondition.Op.GREATER, "ccc")
              .is("v1", QueryCondition.Op.GREATER, 4)
              .close().build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          Assert.assertNotNull(doc.getId());
          ++docCount;
        }
        Assert.assertTrue(docCount > 0);
      }
    }
  }

  /**
   * Regression test for bug 27529
   */
  @Test
  public void testQuery_bug27529() throws Exception {
    final String rawTableName = "bug27529";
    addCleanupTable(rawTableName);
    try(OjaiConnection ojaiConnection = getConnection();
        JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = table.getPath().toString();
      DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"v1.a"}, null, null);

      // v1.a runs from 1 to 300, one per row, while v1.b and v2 are random.
      int nRows = 300;
      Random valueGenerator = new Random(27529);
      // The Random is seeded, so the ids and values are the same on every run.
      StringGenerator idGenerator = new StringGenerator(5, valueGenerator);
      int v1aGenerator = 0;
      for(int iRow = 0; iRow < nRows; ++iRow) {
        Document doc = ojaiConnection.newDocument();
        String id = idGenerator.nextUniqueString();
        doc.setId(id);
        int v1a = ++v1aGenerator;
        int v1b = valueGenerator.nextInt(100);
        int v2 = valueGenerator.nextInt(100);
        Document vDoc = ojaiConnection.newDocument();
        vDoc.set("a", v1a);
        vDoc.set("b", v1b);
        doc.set("v1", vDoc);
        doc.set("v2", v2);
        table.insert(doc);
      }

      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, nRows);

      int v1aBound = 250;
      OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery()
          .select(new String[]{"v1.a","_id"})
          .where(ojaiDriver.newCondition()
              .is("v1.a", QueryCondition.Op.GREATER, v1aBound)
              .build())
          .build();
      DocumentStore docStore = ojaiConnection.getStore(tableName);
      DocumentStream docStream = docStore.find(query);
      int docCount = 0;
      for (Document doc : docStream) {
        Assert.assertNotNull(doc.getId());
        ++docCount;
      }
      // v1.a > 250 matches 251 to 300, so 300 - 250 = 50 rows.
      Assert.assertEquals(nRows - v1aBound, docCount);
      docStream.close();
      docStore.close();
    }
  }

  /**
   * Tests that a query times out if it's "where" filter execution times
   * out.
   */
  @Test
  public void testQuery_timeoutFilter() {
    try (OjaiConnection ojaiConnection = getConnection()) {
      ExecutorService executorService = ojaiConnection.getExecutorService();
      // Use a mock DocumentStream as our inner stream to stand in for
      // the OJAI "query" that we are wrapping with the
      // TimeoutDocumentFilter.
      DummyDocumentStream dummyStream = new DummyDocumentStream() {
        private int idGen = 0;

        @Override
        protected Document nextDocument() {
          ++idGen;
          Document doc = ojaiConnection.newDocument();
          doc.setId(Integer.toString(idGen));
          doc.set("i", idGen);
          return doc;
        }
      };
      // Induce a 5 second delay wherein we block upstream of our
      // TimeoutDocumentFilter.
      final int delay = 5000;
      // Each document is held back for 5000 ms, more than the 2000 ms timeout below.
      DelayDocumentFilter delayFilter = new DelayDocumentFilter(dummyStream, delay);
      // Create the TimeoutDocumentFilter itself.
      final long timeout = 2000;
      try(TimeoutDocumentFilter timeoutFilter =
              new TimeoutDocumentFilter(delayFilter, executorService, timeout)) {
        final CountDownLatch failedSignal = new CountDownLatch(1);
        final long startTime = System.currentTimeMillis();
        // Add a DocumentListener on the TimeoutDocumentFilter from which we
        // expect to get back a QueryTimeoutException.
        timeoutFilter.streamTo(new DocumentListener() {
          @Override
          public boolean documentArrived(Document arg0) {
            Assert.fail();
            return false;
          }

          @Override
          public void eos() {
            Assert.fail();
          }

          @Override
          public void failed(Exception ex) {
            Assert.assertTrue(ex instanceof QueryTimeoutException);
            failedSignal.countDown();
          }
        });
        // We expect that the TimeoutDocumentFilter will trigger and make its
        // callback to our DocumentListener within the test timeout.
        final int testTimeout = 6000;
        try {
          // The result of await is not checked; if the latch never opens, the elapsed time reaches
          // at least 6000 ms and the assertion below fails.
          failedSignal.await(testTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
          Assert.fail();
        }
        final long endTime = System.currentTimeMillis();
        final long elapsedTime = endTime - startTime;
        Assert.assertTrue(elapsedTime < testTimeout);
      }
    }
  }

  /**
   * Tests that a query times out when the query results iterator times out.
   */
  @Test
  public void testQuery_iteratorTimeout() throws Exception {
    try(OjaiConnection ojaiConnection = getConnection()) {
      final ExecutorService executorService = ojaiConnection.getExecutorService();
      // The source waits 100 ms, then 500 ms, then 9000 ms before each of its three documents; the
      // last exceeds the 2000 ms timeout.
      final long[] sleep = {100, 500, 9000};
      AbstractDocumentStream documentSource = new AbstractDocumentStream() {
        int idGenerator = 0;
        int sleepIdx = 0;

        @Override
        public Iterator<Document> iterator() {
          return new Iterator<Document>() {

            private Document nextDoc;

            @Override
            public boolean hasNext() {
              // A fetched document is kept until next() takes it, so repeated hasNext calls do not
              // use up another sleep.
              if (nextDoc != null)
                return true;
              // After the three sleeps the source is exhausted.
              if (sleepIdx >= sleep.length)
                return false;
              long sleepTime = sleep[sleepIdx++];
              try {
                Thread.sleep(sleepTime);
              } catch (InterruptedException ie) {
                Assert.fail(ie.toString());
              }
              nextDoc = ojaiConnection.newDocument();
              nextDoc.setId(Integer.toString(++idGenerator));
              nextDoc.set("sleepTime", sleep[sleepIdx - 1]);
              return true;
            }

            @Override
            public Document next() {
              // next() fetches through hasNext and clears the held document so the following call
              // fetches a new one.
              if (!hasNext()) {
                throw new NoSuchElementException();
              }
              Document returnDoc = nextDoc;
              nextDoc = null;
              return returnDoc;
            }
          };
        }

        @Override
        public Document getQueryPlan() {
          // The plan is an empty document.
          return new DBDocumentImpl();
        }
      };
      try (TimeoutDocumentFilter timeoutFilter =
               new TimeoutDocumentFilter(documentSource, executorService, 2000)) {
        int docCount = 0;
        boolean timedOut = false;
        try {
          for (Document doc : timeoutFilter) {
            Assert.assertNotNull(doc.getIdString());
            ++docCount;
            // The consumer also sleeps 3000 ms per document before asking for the next.
            Thread.sleep(3000);
          }
        } catch (QueryTimeoutException qte) {
          timedOut = true;
        }
        Assert.assertTrue(timedOut);
        // Two documents arrive before the iterator throws QueryTimeoutException.
        Assert.assertEquals(2, docCount);
      }
    }
  }

  /**
   * Tests that a query times out if the option is set with an excessively short
   * value.
   */
  @Test(expected = QueryTimeoutException.class)
  public void testQuery_timeoutOption() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27302.prepare(connection);
      // A 1 ms timeout on a scan of the 300-row table is expected to end with
      // QueryTimeoutException while iterating.
      OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery()
          .setTimeout(1)
          .select(new String[]{"_id"})
          .where(ojaiDriver.newCondition()
              .is("v1", QueryCondition.Op.GREATER, 4)
              .build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          ++docCount;
        }
      }
    }
  }

  /**
   * A shared test table for bug 27302.
   */
  private static class SharedTable27302 extends SharedTestTable {
    /**
     * 300 rows with v1 from 0 to 9, three random strings each, and 32-character ids, all drawn
     * from a seeded Random.
     */
    private final int nRows = 300;
    private String indexName;

    public SharedTable27302() {
      super("bug27302");
    }

    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        String tableName = table.getPath().toString();
        // Set only in initialize; read back by testSortLimit.
        indexName = rawTableName + "_idx";
        DBTests.createIndex(table, indexName, false, 0, new String[]{"v1"}, null, null);
        Random valueGenerator = new Random(27302);
        StringGenerator idGenerator = new StringGenerator(32, valueGenerator);

        for(int i = 0; i < nRows; ++i) {
          Document doc = connection.newDocument();
          String id = idGenerator.nextUniqueString();
          doc.setId(id);
          int value = valueGenerator.nextInt(10);
          doc.set("v1", value);
          doc.set("s1", idGenerator.nextString());
          doc.set("s2", idGenerator.nextString());
          doc.set("s3", idGenerator.nextString());
          table.insert(doc);
        }

        return tableName;
      }
    }

    @Override
    public long getNumRows() {
      return nRows;
    }

    public String getIndexName() {
      return indexName;
    }
  }

  /**
   * Shared by the tests that call prepare on it.
   */
  final private static SharedTable27302 sharedTable27302 = new SharedTable27302();

    @Test
    public void testFindWithUnbuiltQuery() throws Exception {
        String rawTableName = "testFindWithUnbuiltQuery";
        addCleanupTable(rawTableName);
        try (OjaiConnection ojaiConnection = getConnection();
                JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            String tableName = table.getPath().toString();

            try (DocumentStore docStore = ojaiConnection.getStore(tableName)) {
                // The query is cast without build(), and find is expected to reject it with
                // IllegalArgumentException.
                OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery().select("a");
                docStore.find(query);
                fail();
            } catch (IllegalArgumentException ex) {
                // We expect IllegalArgumentException
            }
        }
    }

    @Test
    public void testQuery_bug27042() throws Exception {
        // Test whether querying for a timestamp value works
        String rawTableName = "bug27042";
        addCleanupTable(rawTableName);

        try (Connection connection = getConnection(); JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            Path tablePath = table.getPath();
            String tableName =  tablePath.toString();

            String indexName = "bug27042_idx";
            DBTests.createIndex(table, indexName, false, 0,
                    new String[]{"v1"}, null, null);

            int nRows = 40;
            for (int i = 1; i <= nRows; ++i) {
                Document doc = connection.newDocument();
                String id = Integer.toString(i);
                doc.setId(id);
                // The sixth field is 6 + i, so rows 1 to 40 get 7 to 46 and all other fields are
                // equal.
                OTimestamp v = new OTimestamp(1, 2, 3, 4, 5, 6 + i, 7);
                doc.set("v1", v);
                table.insert(doc);
            }

            DBTests.waitForIndexFlush(rawTableName);
            DBTests.waitForRowCount(rawTableName, nRows);

            // midTs has 26 in that field, so rows 21 to 40 (27 to 46) are greater: 20 rows.
            OTimestamp midTs = new OTimestamp(1, 2, 3, 4, 5, 26, 7);
            Query query = connection.newQuery()
                    .select("v1")
                    .where(connection.newCondition().is("v1", GREATER, midTs).build())
                    .build();
            try (DocumentStore docStore = connection.getStore(tableName);
                    DocumentStream docStream = docStore.find(query)) {
                int docCount = 0;
                for (Document doc: docStream) {
                    String id = doc.getIdString();
                    assertTrue(Integer.parseInt(id) > 0);
                    OTimestamp v = doc.getTimestamp("v1");
                    assertTrue(v.compareTo(midTs) > 0);
                    ++docCount;
                }
                assertEquals(20, docCount);
            }
        }
    }

    @Test
    public void testApi_bug27883() {
        // An empty condition is accepted in where together with a selection of a and _id.
        ojaiDriver.newQuery()
                .select("a", "_id")
                .where(ojaiDriver.newCondition().build())
                .build();
    }

    @Test
    public void testPlanning_maprdb14777() throws Exception {
        String rawTableName = "maprdb14777";
        addCleanupTable(rawTableName);

        try (Connection connection = getConnection();
                JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            Path tablePath = table.getPath();
            String tableName = tablePath.toString();

            String indexName1 = rawTableName + "_idx1";
            // idx1 is keyed on the array a[]; idx2 is keyed on a[] and also includes a[].
            DBTests.createIndex(
                    table, indexName1, false, 0,
                    new String[]{"a[]"}, null, null);

            String indexName2 = rawTableName + "_idx2";
            DBTests.createIndex(
                    table, indexName2, false, 0,
                    new String[]{"a[]"}, null, new String[]{"a[]"});

            String indexName3 = rawTableName + "_idx3";
            // idx3 is keyed on b[].a and includes b[].b; idx4 is keyed on i4.a, i4.b and i4.c.
            DBTests.createIndex(
                    table, indexName3, false, 0,
                    new String[]{"b[].a"}, null, new String[]{"b[].b"});

            String indexName4 = rawTableName + "_idx4";
            DBTests.createIndex(
                    table, indexName4, false, 0,
                    new String[]{"i4.a", "i4.b", "i4.c"}, null, null);

            int nRows = 10;
            for (int i = 1; i <= nRows; ++i) {
                Document doc = connection.newDocument();
                String id = Integer.toString(i);
                doc.setId(id);
                // Rows set scalar a, b, c, d only; no row has the array or i4 paths, so the checks
                // below are on planning and on the index used.
                doc.set("a", i);
                doc.set("b", 10*i);
                doc.set("c", 100*i);
                doc.set("d", 1000*i);
                table.insert(doc);
            }

            DBTests.waitForIndexFlush(rawTableName);

            DBTests.waitForRowCount(rawTableName, nRows);

            SharedTable sharedTable = new SharedTable((BaseJsonTable)table);

            // Check index planning for "maprdb14777_idx1"
            Query query = connection.newQuery()
                    .select("_id")
                    .setOption("ojai.mapr.query.hint-using-index", indexName1)
                    .where(connection.newCondition().and().
                            is("a[]", EQUAL, 5).
                            close().build())
                    .build();
            OjaiQuery ojaiQuery = (OjaiQuery) query;
            Admin admin = DBTests.admin();

            List<EligibleIndex> eligibleAccessPaths =
                    ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection) connection);
            // One equality on a[] gives three entries, all covering for a projection of _id.
            assertEquals(3, eligibleAccessPaths.size());
            assertTrue(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering);
            assertTrue(eligibleAccessPaths.get(2).isCovering);
            // These store and stream objects are reused across the remaining cases and are not
            // closed by try-with-resources, unlike the other tests: each stream is closed before
            // the next, and both at the end.
            DocumentStore docStore = connection.getStore(tablePath.toString());
            DocumentStream docStream = docStore.find(ojaiQuery);
            assertEquals(indexName1, getIndexUsed(docStream));

            // Check index planning for "maprdb14777_idx2"
            query = connection.newQuery()
                    .select("_id")
                    .setOption("ojai.mapr.query.hint-using-index", indexName2)
                    .where(connection.newCondition().and().
                            is("a[]", EQUAL, 5).
                            close().build())
                    .build();
            ojaiQuery = (OjaiQuery) query;
            eligibleAccessPaths = ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection) connection);
            assertEquals(3, eligibleAccessPaths.size());
            assertTrue(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering);
            assertTrue(eligibleAccessPaths.get(2).isCovering);
            docStream.close();
            docStream = docStore.find(ojaiQuery);
            assertEquals(indexName2, getIndexUsed(docStream));

            // Check index planning for "maprdb14777_idx1"
            query = connection.newQuery()
                    .select("_id")
                    .setOption("ojai.mapr.query.hint-using-index", indexName1)
                    .where(connection.newCondition().and().
                            is("a[]", EQUAL, 5).
                            is("a[]", EQUAL, 6).
                            close().build())
                    .build();
            ojaiQuery = (OjaiQuery) query;
            eligibleAccessPaths = ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection) connection);
            // Two equalities on a[] give five entries; the first four are not covering and the
            // last, the hinted index, is covering.
            assertEquals(5, eligibleAccessPaths.size());
            assertFalse(eligibleAccessPaths.get(0).isCovering);
            assertFalse(eligibleAccessPaths.get(1).isCovering);
            assertFalse(eligibleAccessPaths.get(2).isCovering);
            assertFalse(eligibleAccessPaths.get(3).isCovering);
            assertTrue(eligibleAccessPaths.get(4).isCovering); // Index hint should be honored
            docStream.close();
            docStream = docStore.find(ojaiQuery);
            assertEquals(indexName1, getIndexUsed(docStream));

            // Check index planning for "maprdb14777_idx2"
            query = connection.newQuery()
                    .select("_id")
                    .setOption("ojai.mapr.query.hint-using-index", indexName2)
                    .where(connection.newCondition().and().
                            is("a[]", EQUAL, 5).
                            is("a[]", EQUAL, 6).
                            close().build())
                    .build();
            ojaiQuery = (OjaiQuery) query;
            eligibleAccessPaths = ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection) connection);
            assertEquals(5, eligibleAccessPaths.size());
            assertFalse(eligibleAccessPaths.get(0).isCovering);
            assertFalse(eligibleAccessPaths.get(1).isCovering);
            assertFalse(eligibleAccessPaths.get(2).isCovering);
            assertFalse(eligibleAccessPaths.get(3).isCovering);
            assertTrue(eligibleAccessPaths.get(4).isCovering); // Index hint should be honored
            docStream.close();
            docStream = docStore.find(ojaiQuery);
            assertEquals(indexName2, getIndexUsed(docStream));

            // Check index planning for "maprdb14777_idx3"
            query = connection.newQuery()
                    .select("_id")
                    .setOption("ojai.mapr.query.hint-using-index", indexName3)
                    .where(connection.newCondition().elementAnd("b[]")
                            .is("a", EQUAL, 5)
                            .is("b", EQUAL, 6)
                            .close().build())
                    .build();
            ojaiQuery = (OjaiQuery) query;
            eligibleAccessPaths = ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection) connection);
            // The element-and on b[] gives two entries: one not covering, then the hinted idx3.
            assertEquals(2, eligibleAccessPaths.size());
            assertFalse(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering); // Index hint should be honored
            docStream.close();
            docStream = docStore.find(ojaiQuery);
            assertEquals(indexName3, getIndexUsed(docStream));

            // Check index planning for "maprdb14777_idx4"
            query = connection.newQuery()
                    .select("_id")
                    .setOption("ojai.mapr.query.hint-using-index", indexName4)
                    .where(connection.newCondition().and().
                            is("i4.a", EQUAL, 5).
                            is("i4.c", EQUAL, 6).
                            close().build())
                    .build();
            ojaiQuery = (OjaiQuery) query;
            eligibleAccessPaths = ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection) connection);
            // Equalities on i4.a and i4.c, which skip the middle key i4.b, give a non-covering
            // entry and then the covering hinted one.
            assertEquals(2, eligibleAccessPaths.size());
            assertFalse(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering);  // Index hint should be honored
            docStream.close();
            docStream = docStore.find(ojaiQuery);
            assertEquals(indexName4, getIndexUsed(docStream));

            // Check index planning for "maprdb14777_idx4"
            query = connection.newQuery()
                    .select("_id")
                    .setOption("ojai.mapr.query.hint-using-index", indexName4)
                    .where(connection.newCondition().and().
                            is("i4.a", EQUAL, 5).
                            is("i4.b", EQUAL, 6).
                            close().build())
                    .build();
            ojaiQuery = (OjaiQuery) query;
            eligibleAccessPaths = ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection) connection);
            // Equalities on i4.a and i4.b, the two leading keys, give two covering entries.
            assertEquals(2, eligibleAccessPaths.size());
            assertTrue(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering);
            docStream.close();
            docStream = docStore.find(ojaiQuery);
            assertEquals(indexName4, getIndexUsed(docStream));
            docStream.close();
            docStore.close();
        }
    }

    @Test
    public void testPlanning_bug27679() throws Exception {
        // Test whether planning is such that nonexistent
        // primary table fields are not projected

        String rawTableName = "bug27679";
        addCleanupTable(rawTableName);

        try (Connection connection = getConnection(); JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            Path tablePath = table.getPath();
            String tableName = tablePath.toString();

            // The filter condition of this query will match the index below
            String indexName = "bug27679_idx";
            // Keyed on a, b, c and d, which covers the filter on a and c.
            DBTests.createIndex(table, indexName, false, 0,
                    new String[]{"a", "b", "c", "d"}, null, null);

            int nRows = 10;
            for (int i = 1; i <= nRows; ++i) {
                Document doc = connection.newDocument();
                String id = Integer.toString(i);
                doc.setId(id);
                // Row i has a = i, b = 10·i, c = 100·i and d = 1000·i, so a = 5 and c = 500 pick
                // row 5.
                doc.set("a", i);
                doc.set("b", 10*i);
                doc.set("c", 100*i);
                doc.set("d", 1000*i);
                table.insert(doc);
            }

            DBTests.waitForIndexFlush(rawTableName);

            DBTests.waitForRowCount(rawTableName, nRows);

            // The query projects fields a,b,c and has a filter condition on a,c
            Query query = connection.newQuery()
                    .select("a", "b", "c")
                    .setOption("ojai.mapr.query.hint-using-index", indexName)
                    .where(connection.newCondition().and().
                            is("a", EQUAL, 5).
                            is("c", EQUAL, 500).
                            close().build())
                    .build();
            SharedTable sharedTable = new SharedTable((BaseJsonTable)table);
            OjaiQuery ojaiQuery = (OjaiQuery) query;
            Admin admin = DBTests.admin();

            // The first eligible index should be indexName
            List<EligibleIndex> eligibleAccessPaths =
                    ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection) connection);
            // The first entry is the index, not covering, though a, b and c are all in it.
            assertEquals(2, eligibleAccessPaths.size());
            EligibleIndex eligibleIndex = eligibleAccessPaths.get(0);
            assertFalse(eligibleIndex.isCovering);
            assertEquals(indexName, eligibleIndex.indexDesc.getIndexName());

            int docCount = 0;
            try (DocumentStore docStore = connection.getStore(tableName);
                    DocumentStream docStream = docStore.find(query)) {
                for (Document doc: docStream) {
                    String id = doc.getIdString();
                    assertTrue(Integer.valueOf(id) > 0);
                    int a = doc.getInt("a");
                    int b = doc.getInt("b");
                    int c = doc.getInt("c");
                    // d is not projected and must be absent; b = 10·a and c = 10·b hold on row 5.
                    Object dObject = doc.getIntObj("d");
                    assertNull(dObject);
                    assertTrue(c == 10*b);
                    assertTrue(b == 10*a);
                    assertEquals(5, a);
                    ++docCount;
                }
                assertEquals(1,  docCount);
                assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
                assertEquals(indexName, getIndexUsed(docStream));
            }
        }
    }

    @Test
    public void testSort_bug27655() throws Exception {
        // Results sorted on a nested field must come back in ascending order

        String rawTableName = "bug27655";
        addCleanupTable(rawTableName);

        try (Connection connection = getConnection(); JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            Path tablePath = table.getPath();
            String tableName = tablePath.toString();

            // 17 rows with random a.b below 10000 from a seeded Random.
            int nRows = 17;
            Random random = new Random(27655);
            for (int i = 1; i <= nRows; ++i) {
                Document doc = connection.newDocument();
                String id = Integer.toString(i);
                doc.setId(id);
                Document docA = connection.newDocument();
                docA.set("b", random.nextInt(10000));
                doc.set("a", docA);
                table.insert(doc);
            }

            DBTests.waitForRowCount(rawTableName, nRows);

            // A sort with no limit is expected on the Drill path, and a.b must never decrease.
            Query query = connection.newQuery().
                    select("a.b").
                    orderBy("a.b").
                    build();

            int docCount = 0;
            int lastAb = Integer.MIN_VALUE;
            try (DocumentStore docStore = connection.getStore(tableName);
                    DocumentStream docStream = docStore.find(query)) {
                for (Document doc: docStream) {
                    int ab = doc.getInt("a.b");
                    assertTrue("last a.b = " + lastAb + ", this a.b = " + ab, ab >= lastAb);
                    lastAb = ab;
                    ++docCount;
                }
                assertEquals(nRows, docCount);
                assertEquals(QueryPath.DRILL, getQueryPath(docStream));
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void testQuery_bug27939() {
        // A negative timeout is rejected with IllegalArgumentException.
        ojaiDriver.newQuery().setTimeout(-1).select("foo").build();
    }

    @Test
    public void testQuery_bug27967() throws Exception {
        // Query on a boolean field, projecting only "b" and "_id"
        String rawTableName = "bug27967";
        addCleanupTable(rawTableName);

        try (Connection connection = getConnection(); JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            Path tablePath = table.getPath();
            String tableName = tablePath.toString();

            int nRows = 13;
            for (int i = 1; i <= nRows; ++i) {
                Document doc = connection.newDocument();
                String id = Integer.toString(i);
                doc.setId(id);
                doc.set("i", i);
                // Even i gets b true, so 6 of the 13 rows match.
                boolean b = (i % 2) == 0;
                doc.set("b", b);
                table.insert(doc);
            }

            DBTests.waitForRowCount(rawTableName, nRows);

            Query query = connection.newQuery()
                    .select("b", "_id")
                    .where(connection.newCondition().is("b", EQUAL, true).build())
                    .build();

            int docCount = 0;
            try (DocumentStore docStore = connection.getStore(tableName);
                    DocumentStream docStream = docStore.find(query)) {
                for (Document doc: docStream) {
                    String id = doc.getIdString();
                    assertTrue(Integer.parseInt(id) > 0);
                    boolean b = doc.getBoolean("b");
                    assertTrue(b);
                    Object iObject = doc.getIntObj("i");
                    // Only b and _id are projected, so i is absent.
                    assertNull(iObject);
                    ++docCount;
                }
                assertTrue(docCount > 0);
                assertTrue(docCount < nRows);
                assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
            }
        }
    }

    /**
     * A find with no query must return all 4 rows on the direct path.
     */
    private final static void bug27990Query(Connection connection, String tableName) {
        int docCount = 0;
        try (DocumentStore docStore = connection.getStore(tableName);
                DocumentStream docStream = docStore.find()) {
            for (Document doc: docStream) {
                String id = doc.getIdString();
                assertTrue(Integer.parseInt(id) > 0);
                ++docCount;
            }
            assertEquals(4, docCount);
            assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        }
    }

    @Test
    public void testQuery_bug27990() throws Exception {
        // Querying all Documents, some holding an empty Document or an
        // empty array, must return the same results with and without an index
        String rawTableName = "bug27990";
        addCleanupTable(rawTableName);

        try (Connection connection = getConnection(); JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            Path tablePath = table.getPath();
            String tableName = tablePath.toString();

            // Insert 1st Document with field "a" and "b"
            Document doc1 = connection.newDocument();
            doc1.setId("1");
            doc1.set("a", 1);
            doc1.set("b", 1);
            table.insert(doc1);

            // Insert 2nd Document with field "a" and "b"
            Document doc2 = connection.newDocument();
            doc2.setId("2");
            doc2.set("a", 0);
            doc2.set("b", 1);
            table.insert(doc2);

            // Insert 3rd Document with field "a" and empty Document field "b"
            Document doc3 = connection.newDocument();
            doc3.setId("3");
            doc3.set("a", 0);
            // b is an empty document here, and row 4 below has a as an empty list.
            doc3.set("b", connection.newDocument());
            table.insert(doc3);

            // Insert 4th Document with empty array field "a" and field "b"
            Document doc4 = connection.newDocument();
            doc4.setId("4");
            doc4.set("a", new ArrayList(0));
            doc4.set("b", 1);
            table.insert(doc4);

            DBTests.waitForRowCount(rawTableName, 4);

            bug27990Query(connection, tableName);


            // Introduce index on field `a` and on `b`
            String indexName = "bug27990_idx";
            DBTests.createIndex(table, indexName, false, 0,
                    new String[]{"a", "b"}, null, null);

            DBTests.waitForIndexFlush(rawTableName);

            // These counts must not change
            bug27990Query(connection, tableName);
        }
    }

    @Test
    public void testQuery_bug27926() {
        try (Connection connection = getConnection()) {
            // A second where is accepted; only that the built query is not null is checked.
            Query query = connection.newQuery().where(connection.newCondition().is("b", EQUAL, "pk").build()).where(connection.newCondition().is("a", EQUAL, 3).build()).build();
            assertNotNull(query);
        }
    }

    // Helpers for Bug 28129

    private final static String[] bug28129States = new String[]{"TX", "MN", "NV", "CA", "NY", "VT", "OR"};

  @Test
  public void testQuery_bug28129() throws Exception {
    final String rawTableName = "bug28129";
    addCleanupTable(rawTableName);

    try (final Connection connection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      final String indexName = rawTableName + "_idx";
      DBTests.createIndex(table, indexName, false, 0,
          new String[]{"city", "state"}, null, null);

      // City is "City" + i % 5 and state is bug28129States[i % 7], so a city and state pair
      // repeats every 35 rows.
      final int nCities = 5;
      final int nRows = 237;
      String pickedCity = null;
      String pickedState = null;
      final StringGenerator stringGenerator =
          new StringGenerator(128, 28129L);

      for (int i = 1; i <= nRows; ++i) {
        final Document doc = connection.newDocument();
        final String id = Integer.toString(i);
        doc.setId(id);
        final String city = "City" + (i % nCities);
        final String state = bug28129States[i % bug28129States.length];
        // The first i >= 237 / 2 = 118 picks City3 and bug28129States[6]; rows 13, 48, 83, 118,
        // 153, 188 and 223 share that pair, so seven rows match.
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
      DBTests.waitForRowCount(rawTableName, nRows);
      DBTests.waitForIndexFlush(rawTableName);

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

      // 17 tasks share one built query and run it at once after startLatch opens.
      final int nThreads = 17;
      final CountDownLatch startLatch = new CountDownLatch(1);
      final CountDownLatch continueLatch = new CountDownLatch(nThreads);

      final ExecutorService executorService = ((OjaiConnection)connection).getExecutorService();
      for (int i = 0; i < nThreads; ++i) {
        executorService.execute(new Runnable() {
          @Override
          public void run() {
            int docCount = 0;
            // Each task opens and closes its own store; only the query and the connection are
            // shared.
            try (final DocumentStore docStore = connection.getStore(tableName)) {
              try {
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
                Assert.assertEquals(OjaiQueryProperties.QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
              }
            }
            // Reached only if the task's assertions passed, so a failure in a task shows as the
            // await below timing out.
            continueLatch.countDown();
          }
        });
      }
      startLatch.countDown();
      // Waits up to 60 s for all 17 countdowns and fails if any task did not finish.
      Assert.assertTrue(continueLatch.await(60, TimeUnit.SECONDS));
    }
  }


  @Test
  public void testQuery_idFilter() throws Exception {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTable27089.prepare(connection);
      final String rawTableName = sharedTable27089.getRawTableName();

      // The shared table has i1, not i, and no row "5", so no row can match.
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
        Assert.assertEquals(0, docCount);
        assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
        // The plan is expected on the table itself, reported under the raw table name.
        Assert.assertEquals(rawTableName, OjaiTest.getIndexUsed(docStream));
      }
    }
  }

  /**
   * Expects one row whose c equals cString, on the direct path through indexName.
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

      final String cString = "a string";
      final ImmutableMap.Builder<String, Integer> builder =
          ImmutableMap.builder();
      final ImmutableMap<String, Integer> cMap =
          builder.put("hcssim", 17).put("hhg2tg", 42).build();

      final Document doc1 = connection.newDocument();
      doc1.setId("1");
      // c is a string in row 1, a list in row 2 and a map in row 3.
      doc1.set("c", cString);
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
        // Hinting the raw table name runs the query on the table instead of the index.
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
    // A null writes context is expected to throw NullPointerException.
    ojaiDriver.newQuery().waitForTrackedWrites(null).build();
  }

  @Test
  public void testQuery_bug27547() throws Exception {
    // An empty condition with no select must build.
    final QueryCondition condition = ojaiDriver.newCondition().build();
    final Query query = ojaiDriver.newQuery().where(condition).build();
  }

  @Test
  public void testOptions_bug28072() throws Exception {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTable27089.prepare(connection);

      // Forced onto Drill with two Drill session options; i1 = 42 matches only row 2.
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
   * Expects exactly limit rows with non-negative i1, on the direct path through indexName.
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
      final int nQuery = 10;
      final Query[] queries = new Query[nQuery];
      // Query i asks for v1 >= i with limit 2, for i from 1 to 10.
      for (int i = 1; i <= nQuery; ++i) {
        queries[i - 1] =
            ojaiDriver.newQuery()
                .select("v1")
                .where(ojaiDriver.newCondition()
                    .is("v1", QueryCondition.Op.GREATER_OR_EQUAL, i)
                    .build())
                .limit(2)
                .build();
      }
      // A seeded Random shared by all threads to pick a query each time.
      final Random queryPicker = new Random(28585L);
      final AtomicInteger errorCount = new AtomicInteger(0);
      final int nThreads = 11;
      final int nRep = 37;
      final CountDownLatch startLatch = new CountDownLatch(1);
      final CountDownLatch continueLatch = new CountDownLatch(nThreads);

      // A pool of its own, one thread per task, apart from the connection's executor.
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
                try (final DocumentStream docStream = docStore.find(queries[queryPicker.nextInt(queries.length)])) {
                  int docCount = 0;
                  for (final Document doc : docStream) {
                    final String id = doc.getIdString();
                    // Any missing id or more than 2 rows counts as an error, checked once all
                    // threads are done.
                    if (id == null) {
                      errorCount.incrementAndGet();
                    }
                    ++docCount;
                  }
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
        Assert.assertTrue("threads didn't complete in time ", continueLatch.await(60, TimeUnit.SECONDS));
      } catch (InterruptedException ex) {
        Assert.fail("threads didn't complete in time ");
      } finally {
        executorService.shutdown();
      }
      Assert.assertEquals(0, errorCount.get());
      // The connection's pool must shrink back to its core size once idle.
      final ThreadPoolExecutor tpe = (ThreadPoolExecutor)((OjaiConnection)connection).getExecutorService();
      final long keepAliveMs = tpe.getKeepAliveTime(TimeUnit.MILLISECONDS);
      // Waits up to 1.25 times the keep-alive and checks every tenth of it.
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
      Assert.assertTrue(poolSize <= corePoolSize);
      executorService.shutdownNow();
    }
  }

  /**
   * Expects one row with theId on the direct path through indexName.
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

    // Index keyed on a and b.
    DBTests.createIndex(rawTableName,
                        indexName,
                        new String[]{"a", "b"},
                        null
                        );
    DBTests.waitForRowCount(rawTableName, 5);
    DBTests.waitForIndexFlush(rawTableName);

    final ImmutableMap.Builder<String, Object> builder =
        ImmutableMap.builder();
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

      // Row "004" is the one expected for a = 1 and b equal to the map {c: 4}.
      final String theId = "004";

      // Query on the primary table.
      try (final DocumentStore docStore = connection.getStore(tableName)) {
        // new OjaiQuery copies the unbuilt base so that it and the hinted copy below can each be
        // built.
        final Query query = new OjaiQuery(baseQuery).build();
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
          // a = 1 alone is expected to match three rows.
          Assert.assertEquals(3, docCount);
        }

        // Base query with the index hinted
        final Query  queryIndex =
            new OjaiQuery(baseQuery)
                .setOption("ojai.mapr.query.hint-using-index", indexName)
                .build();
        bug28691_query(docStore, queryIndex, theId, indexName);

      }
    }
  }

  /**
   * Expects rowCount rows with positive numeric ids and the given path.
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

      // With no index on a, the sort runs on the Drill path.
      final Query querySortA = connection.newQuery().orderBy("a").build();
      bug29074_query(connection, tableName, querySortA, rowCount, OjaiQueryProperties.QueryPath.DRILL);

      final String indexName = rawTableName + "_idx";
      // After an index keyed on a and including b, the sort on a runs directly, while a sort on b
      // still goes to Drill.
      DBTests.createIndex(rawTableName,
          indexName,
          new String[]{"a"},
          new String[]{"b"});
      DBTests.waitForIndexFlush(rawTableName);
      bug29074_query(connection, tableName, querySortA, rowCount, OjaiQueryProperties.QueryPath.DIRECT);

      final Query querySortB = connection.newQuery().orderBy("b").build();
      bug29074_query(connection, tableName, querySortB, rowCount, OjaiQueryProperties.QueryPath.DRILL);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Test Query.Options
  // ---------------------------------------------------------------------------------------------

  @Test
  public void testSortLimit() throws Exception {
    // The plan is searched for this class name to see whether a top-k stage was added.
    String topKLimitClass = TopKStream.class.getSimpleName();
    int theLimit = 10;
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTable27302.prepare(connection);
      final String indexName = sharedTable27302.getIndexName();

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        // Covered query on the hinted index, sorted by v1
        {
          // Hinted, covered and sorted on the index key: the rows come in index order, so no top-k
          // stage.
          final Query queryCovered = connection.newQuery()
            .setOption("ojai.mapr.query.hint-using-index", indexName)
            .select("v1")
            .orderBy("v1")
            .limit(theLimit)
            .build();

          try (final DocumentStream docStream = docStore.find(queryCovered)) {
            int docCount = 0;
            int lastV1 = Integer.MIN_VALUE;
            for (final Document doc : docStream) {
              final String id = doc.getIdString();
              assertNotNull(id);
              final int value = doc.getInt("v1");
              assertTrue(value >= lastV1);
              lastV1 = value;
              docCount++;
            }
            assertEquals(theLimit, docCount);
            assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
            assertEquals(indexName, getIndexUsed(docStream));
            String queryPlan = getQueryPlanString(docStream);
            assertFalse(queryPlan.contains(topKLimitClass));
          }
        }

        // Non-covered query sorted by v1
        {
          // Without a hint, the non-covered sort on v1 is still expected to use the index with no
          // top-k stage.
          final Query queryNonCovered = connection.newQuery()
            .select("v1", "s1")
            .orderBy("v1")
            .limit(theLimit)
            .build();

          try (final DocumentStream docStream = docStore.find(queryNonCovered)) {
            int docCount = 0;
            int lastV1 = Integer.MIN_VALUE;
            for (final Document doc : docStream) {
              final String id = doc.getIdString();
              assertNotNull(id);
              final int value = doc.getInt("v1");
              assertTrue(value >= lastV1);
              lastV1 = value;
              final String s1Value = doc.getString("s1");
              assertNotNull(s1Value);
              docCount++;
            }
            assertEquals(theLimit, docCount);
            assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
            assertEquals(indexName, getIndexUsed(docStream));
            String queryPlan = getQueryPlanString(docStream);
            assertFalse(queryPlan.contains(topKLimitClass));
          }
        }

        // Non-covered query sorted by v1 with a forced non-covering sort,
        // collecting the largest v1 value for the following query
        int largestV1 = Integer.MIN_VALUE;
        {
          // force-noncovering-sort adds a top-k stage while keeping the index.
          final Query queryNonCoveredPerfectSort = connection.newQuery()
            .setOption("ojai.mapr.query.force-noncovering-sort", true)
            .select("v1", "s1")
            .orderBy("v1")
            .limit(theLimit)
            .build();

          try (final DocumentStream docStream = docStore.find(queryNonCoveredPerfectSort)) {
            int docCount = 0;
            int lastV1 = Integer.MIN_VALUE;
            for (final Document doc : docStream) {
              final String id = doc.getIdString();
              assertNotNull(id);
              final int value = doc.getInt("v1");
              assertTrue(value >= lastV1);
              lastV1 = value;
              // The last row of a rising sequence is its largest, so this keeps the largest of the
              // 10 v1 values.
              largestV1 = value;  // Will be the largest value, if documents are sorted
              final String s1Value = doc.getString("s1");
              assertNotNull(s1Value);
              docCount++;
            }
            assertEquals(theLimit, docCount);
            assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
            assertEquals(indexName, getIndexUsed(docStream));
            String queryPlan = getQueryPlanString(docStream);
            assertTrue(queryPlan.contains(topKLimitClass));
          }
        }

        // Non-covered query on the hinted index sorted by s1
        // Query condition: v1 must be <= the largest v1 collected above
        {
          // A sort on s1, which the v1 index does not order, needs a top-k stage; the condition
          // keeps v1 at or below largestV1.
          final Query queryNonCoveredOtherIndex = connection.newQuery()
            .select("v1", "s1")
            .setOption("ojai.mapr.query.hint-using-index", indexName)
            .where(connection.newCondition()
              .is("v1", QueryCondition.Op.LESS_OR_EQUAL, largestV1)
              .build())
            .orderBy("s1")
            .limit(theLimit)
            .build();

          try (final DocumentStream docStream = docStore.find(queryNonCoveredOtherIndex)) {
            int docCount = 0;
            String lastS1 = "";
            for (final Document doc : docStream) {
              final String id = doc.getIdString();
              assertNotNull(id);
              final int value = doc.getInt("v1");
              assertTrue(value <= largestV1);
              final String s1Value = doc.getString("s1");
              assertTrue(s1Value.compareTo(lastS1) >= 0);
              lastS1 = s1Value;
              docCount++;
            }
            assertEquals(theLimit, docCount);
            assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
            assertEquals(indexName, getIndexUsed(docStream));
            String queryPlan = getQueryPlanString(docStream);
            assertTrue(queryPlan.contains(topKLimitClass));
          }
        }
      }
    }
  }

  /**
   * <p>Tests the full index scan with a query without condition.</p>
   */
  @Test
  public void testQuery_fullIndexScan() throws Exception {
    try (final Connection connection = getConnection()) {
      // Shared Table
      final String tableName = sharedTable27089.prepare(connection);
      final long nRows = sharedTable27089.getNumRows();
      final String indexName = sharedTable27089.getIndexName();

      // The hint without a condition scans the whole index, so all 4 rows come back, each with i1.
      final Query query = ojaiDriver.newQuery()
        .setOption("ojai.mapr.query.hint-using-index", indexName)
        .select("i1")
        .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          final Integer iObj = doc.getIntObj("i1");
          assertNotNull(iObj);
          docCount++;
        }
        assertEquals(nRows, docCount);
        assertQueryPath(docStream, QueryPath.DIRECT);
        assertEquals(indexName, getIndexUsed(docStream));
      }
    }
  }

  /**
   * <p>Tests the sorted full index scan with a query without condition.</p>
   */
  @Test
  public void testQuery_sortedFullIndexScan() throws Exception {
    try (final Connection connection = getConnection()) {
      // Shared Table
      final String tableName = sharedTable27089.prepare(connection);
      final long nRows = sharedTable27089.getNumRows();
      final String indexName = sharedTable27089.getIndexName();

      // A sort on i1 with no hint is expected to choose the i1 index.
      final Query query = ojaiDriver.newQuery()
        .select("i1")
        .orderBy("i1")
        .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        int lastI = Integer.MIN_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          final int i = doc.getInt("i1");
          assertTrue(i >= lastI);
          lastI = i;
          docCount++;
        }
        assertEquals(nRows, docCount);
        assertQueryPath(docStream, QueryPath.DIRECT);
        assertEquals(indexName, getIndexUsed(docStream));
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Bug 29013 testing
  // ---------------------------------------------------------------------------------------------

  private static class SharedTable29013 extends SharedTestTable {

    private String aIndexName;
    private String bIndexName;

    public SharedTable29013() {
      super("bug29013");
    }

    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        final Path tablePath = table.getPath();
        final String tableName = tablePath.toString();

        aIndexName = rawTableName + "_a_idx";
        // Two indexes, each keyed on one of a and b and including the other.
        DBTests.createIndex(table, aIndexName, false, 0, new String[]{"a"}, null, new String[]{"b"});
        bIndexName = rawTableName + "_b_idx";
        DBTests.createIndex(table, bIndexName, false, 0, new String[]{"b"}, null, new String[]{"a"});

        // flush the indices
        DBTests.waitForIndexFlush(rawTableName);

        final Random random = new Random(28585L);
        final StringGenerator idGenerator = new StringGenerator(32, random);

        final long numRows = getNumRows();
        for (int i = 1; i <= numRows; i++) {
          final Document doc = connection.newDocument();
          final String id = idGenerator.nextUniqueString();
          doc.setId(id);
          doc.set("a", nextInt(random));
          doc.set("b", nextInt(random));
          doc.set("c", nextInt(random)); // Ignored
          doc.set("d", nextInt(random)); // Ignored
          table.insert(doc);
        }
        return tableName;
      }
    }

    /**
     * valueBound is 419 / 11 = 38, so the result is 39 - 2·k for k from 0 to 37: odd values from
     * 39 down to -35.
     */
    private int nextInt(final Random random) {
      final int valueBound = (int) (getNumRows() / 11);
      return valueBound + 1 - 2 * random.nextInt(valueBound);
    }

    @Override
    public long getNumRows() {
      // 419 rows; the figure also sets the range of values in nextInt.
      return 419;
    }

    public String getAIndexName() {
      return aIndexName;
    }

    public String getBIndexName() {
      return bIndexName;
    }
  }

  private static final SharedTable29013 sharedTable29013 = new SharedTable29013();

  @Test
  public void testQuery_indexHint() throws Exception {
    try (final Connection connection = getConnection()) {
      // Shared Table
      final String tableName = sharedTable29013.prepare(connection);
      final String aIndexName = sharedTable29013.getAIndexName();
      final String bIndexName = sharedTable29013.getBIndexName();

      // Shared query with conditions on the indexed fields
      final Query query = ojaiDriver.newQuery()
        .select("a", "b")
        .where(connection.newCondition()
          .and()
          .is("a", QueryCondition.Op.GREATER, 0)
          .is("b", QueryCondition.Op.GREATER, 0)
          .close()
          .build());

      // A query hinting the index keyed on 'a'
      final Query queryA = new OjaiQuery(query)
        .setOption("ojai.mapr.query.hint-using-index", aIndexName)
        .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(queryA)) {
        int docCount = 0;
        int lastA = Integer.MIN_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          final int a = doc.getInt("a");
          // On the a index, rows come in ascending a.
          assertTrue(a >= lastA);
          lastA = a;
          docCount++;
        }
        assertTrue(docCount > 0);
        assertQueryPath(docStream, QueryPath.DIRECT);
        assertEquals(aIndexName, getIndexUsed(docStream));
      }

      // A query hinting the index keyed on 'b'
      final Query queryB = new OjaiQuery(query)
        .setOption("ojai.mapr.query.hint-using-index", bIndexName)
        .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(queryB)) {
        int docCount = 0;
        int lastB = Integer.MIN_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          final int b = doc.getInt("b");
          // On the b index, rows come in ascending b.
          assertTrue("b " + b + " lastB " + lastB, b >= lastB);
          lastB = b;
          docCount++;
        }
        assertTrue(docCount > 0);
        assertQueryPath(docStream, QueryPath.DIRECT);
        assertEquals(bIndexName, getIndexUsed(docStream));
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Bug 29170
  // ---------------------------------------------------------------------------------------------

  /**
   * <p>Tests a query with a 'not typeof' condition on an indexed field.</p>
   */
  @Test
  public void testQuery_bug29170() throws Exception {
    final String rawTableName = "bug29170";
    addCleanupTable(rawTableName);
    try (final Connection connection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {

      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      final String indexName = rawTableName + "_idx";
      // Keyed on d and i.
      DBTests.createIndex(table, indexName, false, 0, new String[]{"d", "i"}, null, null);

      final Random random = new Random(29170L);
      final StringGenerator idGenerator = new StringGenerator(32, random);

      final double dValue = random.nextDouble();
      final int iValue = random.nextInt();

      final Document doc = connection.newDocument();
      final String id = idGenerator.nextUniqueString();
      doc.setId(id);
      doc.set("d", dValue);
      doc.set("i", iValue);
      table.insert(doc);

      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 1);

      // i is an int, so not typeof INT excludes the one row, and no row is expected.
      final Query query = connection.newQuery()
        .select("i", "_id")
        .where(ojaiDriver.newCondition()
          .and()
          .is("d", QueryCondition.Op.EQUAL, dValue)
          .notTypeOf("i", Value.Type.INT)
          .close()
          .build())
        .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (final Document doc1 : docStream) {
          final String id1 = doc1.getIdString();
          assertNotNull(id1);
          final int i = doc1.getInt("i");
          assertEquals(iValue, i);
          docCount++;
        }
        assertEquals(0, docCount);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Bug 29281
  // ---------------------------------------------------------------------------------------------

  private static final SharedTable29281 sharedTable29281 = new SharedTable29281();

  @Test
  public void testQuery_bug29281() throws Exception {
    // Name of the top-k class, searched for in the plans below.
    final String topKLimitClass = TopKStream.class.getSimpleName();
    try (final Connection connection = getConnection()) {
      // Shared table
      final String tableName = sharedTable29281.prepare(connection);
      final String indexName = sharedTable29281.getCityStateReviewsIndexName();

      final String city = SharedTable29281.CITY[0];
      final String state = SharedTable29281.STATE[0];
      final int reviewCount = 10;
      final int limit = 100;

      // Helper query
      final QueryCondition queryCondition = ojaiDriver.newCondition()
        .and()
        .and()
        .is("city", QueryCondition.Op.EQUAL, city)
        .is("state", QueryCondition.Op.EQUAL, state)
        .close()
        .is("review_count", QueryCondition.Op.GREATER, reviewCount)
        .close()
        .build();

      // Unbuilt base: hinted index, projection without stars, and a sort on stars with limit 100.
      final Query queryBase = ojaiDriver.newQuery()
        .setOption("ojai.mapr.query.hint-using-index", indexName)
        .select("_id", "name", "city", "state", "review_count")
        .where(queryCondition)
        .orderBy("stars")
        .limit(limit);

      // Query1 without 'stars' in the field projection
      final Query query1 = new OjaiQuery(queryBase).build();

      // Query2 also projecting 'stars'
      final Query query2 = new OjaiQuery(queryBase)
        .select("stars")
        .build();

      final HashMap<String, Document> docMap = new HashMap<>(limit);

      try (final DocumentStore docStore = connection.getStore(tableName)) {

        // Query2
        try (final DocumentStream docStream = docStore.find(query2)) {
          int docCount = 0;
          int lastStars = Integer.MIN_VALUE;
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);
            final int stars = doc.getInt("stars");
            assertTrue(stars >= lastStars);
            lastStars = stars;
            // Each id may appear only once; the map keeps the rows with stars for the second
            // query.
            final Document oldDoc = docMap.put(id, doc);
            assertNull(oldDoc);
            docCount++;
          }
          assertTrue(docCount > 0);
          assertQueryPath(docStream, QueryPath.DIRECT);
          assertEquals(indexName, getIndexUsed(docStream));
          String queryPlan = getQueryPlanString(docStream);
          assertTrue(queryPlan.contains(topKLimitClass));
        }

        // Query1
        int lastStars = Integer.MIN_VALUE;
        try (final DocumentStream docStream = docStore.find(query1)) {
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);

            // No field projection on 'stars'
            final Integer starObj = doc.getIntObj("stars");
            assertNull(starObj);

            // Retrieve the doc with the projected field 'stars'
            final Document starDoc = docMap.get(id);
            assertNotNull(starDoc);
            final int stars = starDoc.getInt("stars");
            assertTrue(stars >= lastStars);
            lastStars = stars;
          }
          assertQueryPath(docStream, QueryPath.DIRECT);
          assertEquals(indexName, getIndexUsed(docStream));
          String queryPlan = getQueryPlanString(docStream);
          assertTrue(queryPlan.contains(topKLimitClass));
        }
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Bug 28299
  // ---------------------------------------------------------------------------------------------

  private static class SharedTable28299 extends SharedTestTable {
    public SharedTable28299() {
      super("bug28299");
    }

    /**
     * <p>Create rows.</p>
     */
    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        final Path tablePath = table.getPath();
        final String tableName = tablePath.toString();

        // 1) a = 1
        final Document doc1 = connection.newDocument();
        // Row 1 sets a to 1, row 2 to the map {b: 1}, and row 3 to the list [1, 2, 3, 4].
        doc1.setId("1");
        doc1.set("a", 1);
        table.insert(doc1);

        // 2) a.b = 1
        final Document doc2 = connection.newDocument();
        doc2.setId("2");
        final HashMap<String,Object> doc2aMap = new HashMap<>();
        doc2aMap.put("b", 1);
        doc2.set("a", doc2aMap);
        table.insert(doc2);

        // 3) a = {1, 2, 3, 4}
        final Document doc3 = connection.newDocument();
        doc3.setId("3");
        final ArrayList<Integer> doc3aList = new ArrayList<>(4);
        for (int i = 1; i <= 4; i++) {
          doc3aList.add(i);
        }
        doc3.set("a", doc3aList);
        table.insert(doc3);

        return tableName;
      }
    }

    @Override
    public long getNumRows() {
      return 3;
    }
  }

  private static final SharedTable28299 sharedTable28299 = new SharedTable28299();

  /**
   * <p>Tests an OJAI query with a 'select' pattern 'a[1]' on an array field.</p>
   */
  @Test
  public void testQuery_bug28299() throws Exception {
    try (final Connection connection = getConnection()) {
      // Shared table
      final String tableName = sharedTable28299.prepare(connection);

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        // Query #1 - a[1]
        // Condition: _id == '3'
        final Query query1 = ojaiDriver.newQuery()
          .select("a[1]")
          .where(ojaiDriver.newCondition()
            .and()
            .exists("a")
            .is("_id", QueryCondition.Op.EQUAL, "3")
            .close()
            .build())
          .build();

        try (final DocumentStream docStream = docStore.find(query1)) {
          int docCount = 0;
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);

            final List<Object> aList = doc.getList("a");
            assertEquals(2, aList.size());
            // Element #0 is not projected
            final Object a0 = aList.get(0);
            assertNull(a0);
            // Element #1 keeps its value
            final Object a1 = aList.get(1);
            assertEquals(Integer.class, a1.getClass());
            assertEquals(2, ((Integer) a1).intValue());

            docCount++;
          }
          assertEquals(1, docCount);
          assertQueryPath(docStream, QueryPath.DIRECT);
        }
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Bug 29279
  // ---------------------------------------------------------------------------------------------

  /**
   * <p>Tests an OJAI query with a 'null' condition on an indexed field.</p>
   * <ul>
   * <li>Create a JSON table</li>
   * <li>Create an index on an OJAI indexed field</li>
   * <li>Insert a couple of documents with a null indexed field</li>
   * <li>Flush the table</li>
   * <li>Run an 'isnull' OJAI query on the indexed field</li>
   * </ul>
   */
  @Test
  public void testQuery_bug29279() throws Exception {
    final String rawTableName = "bug29279";

    try (final Connection connection = getConnection()) {
      // Create a table
      final int rowCount = 1;
      try (final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        addCleanupTable(rawTableName);
        final Path tablePath = table.getPath();
        final String tableName = tablePath.toString();

        // Create an index on an OJAI indexed field
        final String indexName = rawTableName + "_idx";
        // Keyed on a, which both rows set to null.
        DBTests.createIndex(table, indexName, false, 0, new String[]{"a"}, null, null);

        // Insert a couple of docs with a null field
        final Document doc1 = connection.newDocument();
        doc1.setId("1");
        doc1.setNull("a");
        table.insert(doc1);

        final Document doc2 = connection.newDocument();
        doc2.setId("2");
        doc2.setNull("a");
        table.insert(doc2);

        // Flush the table and wait till the rows can be scanned
        table.flush();
        DBTests.waitForRowCount(rawTableName, rowCount);
        DBTests.waitForIndexFlush(rawTableName);

        // Run an 'a isnull' query on the indexed field
        final Query baseQuery = connection.newQuery()
          .select("_id", "a")
          .where(connection.newCondition()
            .typeOf("a", Value.Type.NULL)
            .build());

        try (final DocumentStore docStore = connection.getStore(tableName)) {
          // The copy relies on newQuery() returning an OjaiQuery. It is then built separately
          // from the base query.
          final Query query = new OjaiQuery(baseQuery).build();

          try (final DocumentStream docStream = docStore.find(query)) {
            int docCount = 0;
            for (final Document doc : docStream) {
              final String id = doc.getIdString();
              assertNotNull(id);
              final Value a = doc.getValue("a");
              assertEquals(Value.Type.NULL, a.getType());
              docCount++;
            }
            assertEquals(2, docCount);
            assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
            assertEquals(indexName, getIndexUsed(docStream));
          }
        }
      }
    }
  }

  private static class SharedTable29267 extends SharedTable29281 {

    /**
     * Set only by createIndexes below.
     */
    private String businessIdIndexName;

    public SharedTable29267() {
      super("bug29267");
    }

    /**
     * Replaces the parent's indexes with two hashed ones: one keyed on city, state and
     * review_count that includes name, and one keyed on name.
     */
    @Override
    protected void createIndexes(final String rawTableName, final JsonTable table) throws Exception {
      cityStateReviewsIndexName = rawTableName + "_h_csr_idx";
      DBTests.createIndex(table, cityStateReviewsIndexName, true, 32,
          new String[] {"city", "state", "review_count"}, null,
          new String[] {"name"});

      businessIdIndexName = rawTableName + "_h_b_idx";
      DBTests.createIndex(table, businessIdIndexName, true, 64,
          new String[] {"name"}, null, null);
    }

    public String getBusinessIdIndexName() {
      return businessIdIndexName;
    }

  }

  private static final SharedTable29267 sharedTable29267 = new SharedTable29267();

  @Test
  public void testQuery_bug29267() throws Exception {
    try (Connection connection = getConnection()) {
      final String tableName = sharedTable29267.prepare(connection);
      final String bIndexName = sharedTable29267.getBusinessIdIndexName();
      final String csrIndexName = sharedTable29267.getCityStateReviewsIndexName();

      final String lastBusinessName = sharedTable29267.getLastBusinessName();
      final String city =  SharedTable29267.CITY[0];
      final String state =  SharedTable29267.STATE[0];
      final int reviewCount = 10;
      final int limit = 100;

      // Query by name using the business name index.
      final Query queryById =
          connection.newQuery()
              .setOption("ojai.mapr.query.hint-using-index", bIndexName)
              .where(connection.newCondition()
                              .is("name", QueryCondition.Op.EQUAL, lastBusinessName)
                              .build())
              .build();

      // Test "and" compound key
      final QueryCondition queryCondition = connection.newCondition().and().and()
          .is("city", QueryCondition.Op.EQUAL, city)
          .is("state", QueryCondition.Op.EQUAL, state).close()
          .is("review_count", QueryCondition.Op.GREATER, reviewCount).close()
          .build();
      final Query queryBase = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", csrIndexName)
          .select(new String[] { "_id", "name", "city", "state", "review_count" })
          .where(queryCondition)
          .limit(limit);

      // Built once only to check that the copy of the base query forms a valid query.
      new OjaiQuery(queryBase).build(); // ensure that query is well formed for OjaiQuery

      final Query query2 = new OjaiQuery(queryBase)
          .select(new String[] { "stars" })
          .build();

      try (final DocumentStore docStore = connection.getStore(tableName)) {

        try (final DocumentStream docStream = docStore.find(queryById)) {

          int docCount = 0;
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);
            final String name = doc.getString("name");
            assertEquals(lastBusinessName, name);
            docCount++;
          }
          assertEquals(1, docCount);
          assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
          assertEquals(bIndexName, getIndexUsed(docStream));
        }

        // The city, state and review_count index must be used for the copy that adds stars.
        try (final DocumentStream docStream = docStore.find(query2)) {
          int docCount = 0;
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);
            docCount++;
          }
          assertTrue(docCount > 0);
          assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
          assertEquals(csrIndexName, getIndexUsed(docStream));
        }
      }
    }
  }

  @Test
  public void testQuery_bug29410() throws Exception {
    try (Connection connection = getConnection()) {
      final String tableName = sharedTable29267.prepare(connection);
      final String csrIndexName = sharedTable29267.getCityStateReviewsIndexName();

      final String city =  SharedTable29267.CITY[0];
      final int offset = 31;
      final int limit = 27;

      // Base: equality on city, sorted by review_count on the hinted index.
      final Query queryBase = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", csrIndexName)
          .select(new String[] { "city", "state", "review_count" })
          .where(connection.newCondition().is("city", QueryCondition.Op.EQUAL, city).build())
          .orderBy(new String[] { "review_count" });

      // Limit 58 is offset 31 plus limit 27, so it returns every row the second query needs.
      final Query queryLimit = new OjaiQuery(queryBase)
          .limit(58)
          .build();

      final Query queryOffsetLimit = new OjaiQuery(queryBase)
          .limit(limit)
          .offset(offset)
          .build();

      try (final DocumentStore docStore = connection.getStore(tableName)) {

        List<Document> fullList = new LinkedList<>();

        try (final DocumentStream docStream = docStore.find(queryLimit)) {

          int docCount = 0;
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);
            fullList.add(doc);
            docCount++;
          }
          assertEquals(58, docCount);
          assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
          assertEquals(csrIndexName, getIndexUsed(docStream));
        }

        try (final DocumentStream docStream = docStore.find(queryOffsetLimit)) {
          int docCount = 0;
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);
            // Row k of the offset query must equal row 31 + k of the first, for k from 0 to 26.
            final Document otherDoc = fullList.get(offset + docCount);
            assertEquals(otherDoc, doc); // true because our comparision actually does value equivalence of the fields
            docCount++;
          }
          assertEquals(limit, docCount);
          assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
          assertEquals(csrIndexName, getIndexUsed(docStream));
        }
      }
    }
  }

  private static class SharedTable29504 extends SharedTable29281 {
    public SharedTable29504() {
      super("bug29504");
    }

    /**
     * Same key fields as the parent, with review_count ordered DESC.
     */
    @Override
    protected void createIndexes(final String rawTableName, final JsonTable table) throws Exception {
      // review_count is indexed in descending order
      cityStateReviewsIndexName = rawTableName + "_h_csr_idx";
      DBTests.createIndex(table, cityStateReviewsIndexName,
          false, 0,
          new String[] {"city", "state", "review_count"},
          new SortOrder[] { SortOrder.ASC, SortOrder.ASC, SortOrder.DESC },
          new String[] { "name" });
    }
  }

  private static final SharedTable29504 sharedTable29504 = new SharedTable29504();

  @Test
  public void testQuery_bug29504() throws Exception {
    final String topKLimitClass = TopKStream.class.getSimpleName();
    try (Connection connection = getConnection()) {
      final String tableName = sharedTable29504.prepare(connection);
      final String csrIndexName = sharedTable29504.getCityStateReviewsIndexName();

      final String city =  SharedTable29267.CITY[0];
      final String state =  SharedTable29267.STATE[0];
      final int reviewCount = 1;
      // One more than the limit the client sorts itself.
      final int limit = OjaiQuery.MAX_CLIENT_SORT_LIMIT + 1;

      // Forced direct and sorted DESC on review_count, the index's own order, so no top-k stage is
      // expected.
      final Query query =
          connection.newQuery()
              .setOption("ojai.mapr.query.force-direct", true)
              .setOption("ojai.mapr.query.hint-using-index", csrIndexName)
              .select(new String[] { "name", "review_count" })
              .where(connection.newCondition()
                  .and()
                  .is("city", QueryCondition.Op.EQUAL, city)
                  .is("state", QueryCondition.Op.EQUAL, state)
                  .is("review_count", QueryCondition.Op.GREATER, reviewCount)
                  .close()
                  .build())
              .orderBy("review_count", SortOrder.DESC)
              .limit(limit)
              .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {

        int docCount = 0;
        // Starts at the largest int so the first row always passes the descending check.
        int lastReviewCount = Integer.MAX_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          int rc = doc.getInt("review_count");
          assertTrue(rc <= lastReviewCount);
          lastReviewCount = rc;
          docCount++;
        }
        assertTrue(docCount > 0);
        assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
        assertEquals(csrIndexName, getIndexUsed(docStream));

        // Validate that the server-side query plan does not include a TopKLimit
        final String queryPlan = getQueryPlanString(docStream);
        assertFalse(queryPlan.contains(topKLimitClass));
      }
    }
  }

  /**
   * Expects expectedDocs rows on the direct path through indexName.
   */
  private static void bug29475Query(final DocumentStore docStore, final Query query, int expectedDocs, final String indexName) {
    try (final DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (final Document doc : docStream) {
        final String id = doc.getIdString();
        assertNotNull(id);
        docCount++;
      }
      assertEquals(expectedDocs, docCount);
      assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
      assertEquals(indexName, getIndexUsed(docStream));
    }
  }

  @Test
  public void testQuery_bug29475() throws Exception {
    try (Connection connection = getConnection()) {
      final String tableName = sharedTable29281.prepare(connection);
      final String indexName = sharedTable29281.getCityStateReviewsIndexName();

      final int rcOver50 = sharedTable29281.getRcOver50();

      final String city =  SharedTable29281.CITY[0];
      final String state =  SharedTable29281.STATE[0];
      final int reviewCount = 50;
      final int offset = 5;
      final int limit = 17;

      // Offset 5 plus limit 17 must stay below the count, so the offset plus limit case returns a
      // full 17.
      assertTrue(22 < rcOver50);  // 5 + 17

      // The condition is on nc_review_count rather than the index's review_count.
      final Query baseQuery =
          ojaiDriver.newQuery()
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .select(new String[] { "_id", "name", "city", "state", "nc_review_count" })
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("city", QueryCondition.Op.EQUAL, city)
                  .is("state", QueryCondition.Op.EQUAL, state)
                  .is("nc_review_count", QueryCondition.Op.GREATER, reviewCount)
                  .close()
                  .build());

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        Query query =
            new OjaiQuery(baseQuery)
                .build();
        bug29475Query(docStore, query, rcOver50, indexName);

        Query queryLimit =
            new OjaiQuery(baseQuery)
                .limit(limit)
                .build();
        bug29475Query(docStore, queryLimit, limit, indexName);

        Query queryOffset =
            new OjaiQuery(baseQuery)
                .offset(offset)
                .build();
        // Skipping 5 rows leaves rcOver50 - 5.
        bug29475Query(docStore, queryOffset, rcOver50 - offset, indexName);

        Query queryOffsetLimit =
            new OjaiQuery(baseQuery)
                .offset(offset)
                .limit(limit)
                .build();
        bug29475Query(docStore, queryOffsetLimit, limit, indexName);

        Query querySortLimit =
            new OjaiQuery(baseQuery)
                .orderBy("nc_review_count")
                .limit(limit)
                .build();
        bug29475Query(docStore, querySortLimit, limit, indexName);
      }
    }
  }

  @Test
  public void testQuery_bug29640() throws Exception {
    final String topKLimitClass = TopKStream.class.getSimpleName();

    try (Connection connection = getConnection()) {
      final String tableName = sharedTable29281.prepare(connection);
      final String indexName = sharedTable29281.getCityStateReviewsIndexName();

      final String city =  SharedTable29281.CITY[0];
      final String state =  SharedTable29281.STATE[0];
      final int reviewCount = 10;
      final int limit = 100;
      final String orderByPath = "aMap.star_array[1]";

      // Sorting on element 1 of aMap.star_array, which is not an index field, adds a top-k stage.
      Query query =
          ojaiDriver.newQuery()
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("city", QueryCondition.Op.EQUAL, city)
                  .is("state", QueryCondition.Op.EQUAL, state)
                  .is("review_count", QueryCondition.Op.GREATER, reviewCount)
                  .close().build())
              .orderBy(orderByPath, SortOrder.DESC)
              .limit(limit)
              .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {

        int docCount = 0;
        int lastStars = Integer.MAX_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          int stars = doc.getInt(orderByPath);
          assertTrue("stars == " + stars + " lastStars == " + lastStars, stars <= lastStars);
          lastStars = stars;
          docCount++;
        }
        assertTrue(docCount > 0);
        assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
        assertEquals(indexName, getIndexUsed(docStream));

        // Validate that the the server-side query plan includes a TopKLimit
        final String queryPlan = getQueryPlanString(docStream);
        assertTrue(queryPlan.contains(topKLimitClass));
      }
    }
  }

  @Test
  public void test_bug29622() throws Exception {
    final String rawTableName = "bug_29622";
    addCleanupTable(rawTableName);

    try (Connection connection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final String tablePath = table.getPath().toString();

      // first insert a document that does not have the field that we are interested in querying...
      table.insert(connection.newDocument("{\"_id\":\"record0\",\"l0_a0_bool\":true,\"sl1\":{\"sl2\":{\"sl3\":{\"sl4\":{\"sl5\":{\"sl6\":{\"l6_a195_float\":3.1031766231515318E38}}}}}}}"));
      table.insert(connection.newDocument("{\"_id\":\"record1\",\"l0_a0_bool\":true,\"sl1\":{\"sl2\":{\"sl3\":{\"sl4\":{\"sl5\":{\"sl6\":{\"l6_a195_float\":3.1031766231515318E38}, \"l5_a161_bool\":true}}}}}}"));
      table.flush();

      // Direct first, then forced onto Drill; both must return record1 alone.
      boolean[] useDrillOptions = new boolean[] { false, true };

      for (final boolean useDrill : useDrillOptions) {
        final Query query = connection.newQuery()
            .setOption("ojai.mapr.query.force-drill", useDrill)
            .select(new String[] { "_id", "l0_a0_bool", "sl1.sl2.sl3.sl4.sl5.sl6.l6_a195_float"})
            .where(connection.newCondition()
                    .and()
                    .is("l0_a0_bool", QueryCondition.Op.GREATER_OR_EQUAL, true)
                    .is("sl1.sl2.sl3.sl4.sl5.l5_a161_bool", QueryCondition.Op.EQUAL, true)
                    .close()
                    .build()
            ).build();
        try (DocumentStore store = connection.getStore(tablePath);
             DocumentStream stream = store.find(query)){

          assertEquals(useDrill ? OjaiQueryProperties.QueryPath.DRILL : OjaiQueryProperties.QueryPath.DIRECT, getQueryPath(stream));
          int docCount = 0;
          for (Document document : stream) {
            ++docCount;
            assertEquals("record1", document.getIdString());
            assertTrue(document.getBoolean("l0_a0_bool"));
            assertEquals(3.1031766231515318E38, document.getDouble("sl1.sl2.sl3.sl4.sl5.sl6.l6_a195_float"), 1.0E-6);
          }
          assertEquals(1, docCount);
        }
      }

    }

  }

  @Test
  public void testQuery_bug29791() throws Exception {
    final String topKLimitClass = TopKStream.class.getSimpleName();

    final String rawTableName = "bug29791";
    addCleanupTable(rawTableName);

    try (Connection connection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final Path tablePath = table.getPath();
      final String tableName = tablePath.toString();

      // first insert a null field
      Document doc0 = connection.newDocument();
      // Row 001 has a null a, row 002 has a = 1.
      doc0.setId("001");
      doc0.setNull("a");
      table.insert(doc0);

      // insert a  doc with the value the we are actually interested in
      Document doc1 = connection.newDocument();
      doc1.setId("002");
      doc1.set("a", 1);
      table.insert(doc1);

      DBTests.waitForRowCount(rawTableName, 2);

      // A sort on a with limit 1 must return one row through a top-k stage.
      final Query query = connection.newQuery()
          .orderBy("a") // sort by field "a"
          .limit(1) // only return the first record
          .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          Assert.assertNotNull(id);
          docCount++;
        }
        Assert.assertEquals(1, docCount);

        // Validate that the the server-side query plan includes a TopKLimit
        final String queryPlan = getQueryPlanString(docStream);
        assertTrue(queryPlan.contains(topKLimitClass));

      }

    }
  }

  // ============================================================================================================== //
  // ensure that covering arrays for filter, pruning, sort
  @Test
  public void testUtil_includesCoveringArray() {
    // Keys are a scalar, an array under b, a field under an array, and an array nested in an
    // array.
    ImmutableMap<String, Object> coveredMap =
        ImmutableMap.of("a", this, "b.a[]", this, "c.d[].g", this, "w[].p[]", this);

    // pruning is allowed if we are looking for sub-paths
    assertTrue (OjaiQuery.includesCoveringArray(coveredMap, "b.a[].x"));
    assertTrue (OjaiQuery.includesCoveringArray(coveredMap, "b.a[].y[]"));

    // pruning - cannot use sub paths
    assertFalse(OjaiQuery.includesCoveringArray(coveredMap, "c.d[].f"));
    assertFalse(OjaiQuery.includesCoveringArray(coveredMap, "w[].t"));

    // since the path passed includes a covered array, any sub item ok
    assertTrue(OjaiQuery.includesCoveringArray(coveredMap, "w[].p[].x[].y.q[].s"));
  }

  @Test
  public void testPlanning_elementGroups() {
    // The element-and groups b and c under a[].
    OjaiQuery queryElementAnd = (OjaiQuery) ojaiDriver.newQuery()
        .where(
            ojaiDriver.newCondition()
                .elementAnd("a[]")
                .is("b", QueryCondition.Op.EQUAL, 17)
                .is("c", QueryCondition.Op.EQUAL, 42)
                .close()
                .build())
        .build();
    QueryAnalyzer qaElementAnd = queryElementAnd.getQueryAnalyzer();
    Expression exprElementAnd = qaElementAnd.getExpressionTree();
    ElementGroups elemGroupsElementAnd = new ElementGroups(exprElementAnd);
    assertFalse(elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of()));
    assertFalse(elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("x")));
    assertFalse(elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].b")));
    // a[].b must correlate only with another member of its element group, here a[].c.
    assertTrue (elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].c")));
    assertTrue (elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].b", "a[].c")));

    // The same two fields under a plain AND form no group, so nothing must correlate.
    OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
        .where(
            ojaiDriver.newCondition()
                .and()
                .is("a[].b", QueryCondition.Op.EQUAL, 17)
                .is("a[].c", QueryCondition.Op.EQUAL, 42)
                .close()
                .build())
        .build();
    QueryAnalyzer qaAnd = queryAnd.getQueryAnalyzer();
    Expression exprAnd = qaAnd.getExpressionTree();
    ElementGroups elemGroupsAnd = new ElementGroups(exprAnd);
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of()));
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("x")));
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].b")));
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].c")));
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].b", "a[].c")));

  }

  @Test
  public void testPlanning_maprdb790() throws Exception {
    String rawTableName = "maprdb790";
    addCleanupTable(rawTableName);

    final AdminImpl admin = DBTests.admin();
    try (final OjaiConnection ojaiConnection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {

      final BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();
      final String indexName = "maprdb790_idx";

      // A two-key index, probed below with an element-and and with a plain AND.
      DBTests.createIndex(table, indexName, false, 0, new String[]{"",""}, null, null);

      DBTests.waitForIndexFlush(rawTableName);

      final SharedTable sharedTable = new SharedTable(jsonTable);

      OjaiQuery queryElementAnd = (OjaiQuery) ojaiDriver.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(ojaiDriver.newCondition()
              .elementAnd("")
              .is("", QueryCondition.Op.EQUAL, 17)
              .is("", QueryCondition.Op.EQUAL, 42).close()
              .build())
          .build();
      List<EligibleIndex> indexes = queryElementAnd.getEligibleIndexes(admin,
          tablePath,
          sharedTable,
          ojaiConnection);
      Assert.assertEquals(2, indexes.size());
      EligibleIndex useAllKeyIdx = indexes.get(0);
      Assert.assertEquals(indexName, useAllKeyIdx.indexDesc.getIndexName());
      // The element-and is expected to scan both keys.
      Assert.assertEquals(2, useAllKeyIdx.scanFields);

      OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(ojaiDriver.newCondition()
              .and()
              .is("", QueryCondition.Op.EQUAL, 17)
              .is("", QueryCondition.Op.EQUAL, 42).close()
              .build())
          .build();
      indexes = queryAnd.getEligibleIndexes(admin,
          tablePath,
          sharedTable,
          ojaiConnection);
      Assert.assertEquals(2, indexes.size());
      EligibleIndex usePartKeyIdx = indexes.get(0);
      Assert.assertEquals(indexName, usePartKeyIdx.indexDesc.getIndexName());
      // The plain AND is expected to scan only one key.
      Assert.assertEquals(1, usePartKeyIdx.scanFields);
    }
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_mapMember() {
    final OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .is("", QueryCondition.Op.EQUAL, 17)
            .is("", QueryCondition.Op.EQUAL, 42).close()
            .build())
        .build();

    final ConditionImpl conditionAnd = queryAnd.getCondition();
    final CorrelationTracker correlationTracker = conditionAnd.getCorrelationTracker();
    final Set<ClonedCondition> conditionSetB = correlationTracker.getClonedConditions("");
    Assert.assertNotNull(conditionSetB);
    Assert.assertEquals(1, conditionSetB.size());
    final Set<ClonedCondition> conditionSetC = correlationTracker.getClonedConditions("");
    Assert.assertNotNull(conditionSetC);
    Assert.assertEquals(1, conditionSetC.size());
    Assert.assertNotEquals(conditionSetB, conditionSetC); // sets are different
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());

    final QueryCondition conditionB = ojaiDriver.newCondition()
        .is("", QueryCondition.Op.EQUAL, 17).build();
    final OjaiQuery queryAndB = (OjaiQuery) ojaiDriver.newQuery().where(conditionB).build();

    final QueryAnalyzer queryAnalyzer = queryAnd.getQueryAnalyzer();

    // prune condition c (to get just condition b)
    final Expression exprAndCPruned =
        queryAnalyzer.getPrunedExpression(Collections.EMPTY_SET,
            ImmutableSet.of(conditionSetB.iterator().next()), null);
    final QueryCondition prunedCondition = ExpressionToCondition.convert(exprAndCPruned, ojaiDriver);
    final OjaiQuery queryPrunedC = (OjaiQuery) ojaiDriver.newQuery().where(prunedCondition).build();

    Assert.assertEquals(queryAndB, queryPrunedC);
  }

  /**
   * Returns the first cloned condition equivalent to the root of the built condition, or null if
   * none is.
   */
  private static ClonedCondition getMatchingCondition(
      final Set<ClonedCondition> conditionSet,
      final QueryCondition queryCondition) {
    Assert.assertTrue(queryCondition instanceof ConditionImpl);
    final ConditionNode conditionNode = ((ConditionImpl) queryCondition).getRoot();

    for (final ClonedCondition clonedCondition : conditionSet) {
      if (clonedCondition.isEquivalent(conditionNode)) {
        return clonedCondition;
      }
    }

    return null;
  }

  @Test
  public void testPlanning_orcondition() throws Exception {
    String rawTableName = "maprdborcondition";
    addCleanupTable(rawTableName);

    final AdminImpl admin = DBTests.admin();
    final OjaiQuery queryOr1, queryOr2, queryOr3, queryOr4, queryOr5;
    queryOr1 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .close()
            .build())
        .build();
    queryOr2 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .build())
        .build();
    queryOr3 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .close()
            .build())
        .build();
    queryOr4 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .or()
            .is("arr[]", QueryCondition.Op.EQUAL, 10)
            .is("arr[]", QueryCondition.Op.EQUAL, 12)
            .close()
            .or()
            .is("arr[]", QueryCondition.Op.EQUAL, 10)
            .is("arr[]", QueryCondition.Op.EQUAL, 12)
            .close()
            .close()
            .build())
        .build();
    queryOr5 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .or()
            .is("arr[]", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .or()
            .is("arr[]", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .close()
            .build())
        .build();

    // The queries are only planned, not run; the table stays empty.
    try (final OjaiConnection ojaiConnection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {

      final BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();

      final SharedTable sharedTable = new SharedTable(jsonTable);

      Assert.assertTrue(queryOr1.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
      Assert.assertFalse(queryOr2.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
      Assert.assertFalse(queryOr3.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
      Assert.assertTrue(queryOr4.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
      Assert.assertFalse(queryOr5.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
    }
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_sameScalar_and() {
    final OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .is("", QueryCondition.Op.GREATER, 10)
            .and()
            .is("", QueryCondition.Op.GREATER, 20)
            .is("", QueryCondition.Op.LESS,    28)
            .close()
            .is("", QueryCondition.Op.LESS,    18)
            .close()
            .build())
        .build();

    final ConditionImpl condition = query.getCondition();
    final CorrelationTracker tracker = condition.getCorrelationTracker();
    final Set<ClonedCondition> set = tracker.getClonedConditions("");

    // All four comparisons sit under ANDs: four are tracked and all four are cloned.
    Assert.assertEquals(4, tracker.getTrackedConditionCount(""));
    Assert.assertEquals(4, set.size());
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_sameScalar_or() {
    final OjaiQuery queryOr = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .or()
            .is("", QueryCondition.Op.GREATER, 10)
            .or()
            .is("", QueryCondition.Op.GREATER, 100)
            .is("", QueryCondition.Op.LESS,    1)
            .close()
            .is("", QueryCondition.Op.LESS,    18)
            .close()
            .build())
        .build();

    final ConditionImpl conditionOr = queryOr.getCondition();
    final CorrelationTracker orTracker = conditionOr.getCorrelationTracker();
    final Set<ClonedCondition> orSet = orTracker.getClonedConditions("");

    // Under ORs, four are tracked and none are cloned.
    Assert.assertEquals(4, orTracker.getTrackedConditionCount(""));
    Assert.assertEquals(0, orSet.size());
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_sameScalar_andInOr() {
    final OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .or()
            .is("", QueryCondition.Op.GREATER, 6)
            .and()
            .is("", QueryCondition.Op.GREATER, 10)
            .is("", QueryCondition.Op.LESS,    18)
            .close()
            .and()
            .is("", QueryCondition.Op.GREATER, 20)
            .is("", QueryCondition.Op.LESS,    28)
            .close()
            .is("", QueryCondition.Op.GREATER, 36)
            .close()
            .build())
        .build();

    final ConditionImpl conditionAnd = queryAnd.getCondition();
    final CorrelationTracker correlationTracker = conditionAnd.getCorrelationTracker();
    final Set<ClonedCondition> conditionSet = correlationTracker.getClonedConditions("");
    Assert.assertNotNull(conditionSet);
    // Six are tracked, and the four inside the two ANDs are cloned.
    Assert.assertEquals(6, correlationTracker.getTrackedConditionCount(""));
    Assert.assertEquals(4, conditionSet.size());
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());

    final QueryCondition condition10 = ojaiDriver.newCondition()
        .is("", QueryCondition.Op.GREATER, 10).build();
    final OjaiQuery query10 = (OjaiQuery) ojaiDriver.newQuery().where(condition10).build();

    final QueryAnalyzer queryAnalyzer = queryAnd.getQueryAnalyzer();

    // prune to just condition 10
    Expression exprAndPruned =
        queryAnalyzer.getPrunedExpression(Collections.EMPTY_SET,
            ImmutableSet.of(getMatchingCondition(conditionSet, condition10)), null);
    QueryCondition prunedCondition = ExpressionToCondition.convert(exprAndPruned, ojaiDriver);
    OjaiQuery queryPruned = (OjaiQuery) ojaiDriver.newQuery().where(prunedCondition).build();

    Assert.assertEquals(query10, queryPruned);
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_sameScalar_orInAnd() {
    final OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
                .or()
                .and()
                .is("", QueryCondition.Op.GREATER,  0)
                .is("", QueryCondition.Op.LESS,     8)
                .close()
                .is("", QueryCondition.Op.GREATER, 18)
                .is("", QueryCondition.Op.LESS,    10)
                .close()
                .is("", QueryCondition.Op.GREATER, 36)
                .close()
            .build())
        .build();

    final ConditionImpl conditionAnd = queryAnd.getCondition();
    final CorrelationTracker correlationTracker = conditionAnd.getCorrelationTracker();
    final Set<ClonedCondition> conditionSet = correlationTracker.getClonedConditions("");
    Assert.assertNotNull(conditionSet);
    // Five are tracked and three are cloned.
    Assert.assertEquals(5, correlationTracker.getTrackedConditionCount(""));
    Assert.assertEquals(3, conditionSet.size());
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());

    final QueryCondition condition36 = ojaiDriver.newCondition()
        .is("", QueryCondition.Op.GREATER, 36).build();
    final OjaiQuery query36 = (OjaiQuery) ojaiDriver.newQuery().where(condition36).build();

    final QueryAnalyzer queryAnalyzer = queryAnd.getQueryAnalyzer();

    // prune to condition 36
    Expression exprAndPruned =
        queryAnalyzer.getPrunedExpression(Collections.EMPTY_SET,
            ImmutableSet.of(getMatchingCondition(conditionSet, condition36)), null);
    QueryCondition prunedCondition = ExpressionToCondition.convert(exprAndPruned, ojaiDriver);
    OjaiQuery queryPruned = (OjaiQuery) ojaiDriver.newQuery().where(prunedCondition).build();

    Assert.assertEquals(query36, queryPruned);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testQuery_maprdb512() {
    ojaiDriver.newQuery().orderBy("").build();
  }

  private static final SharedTestTable sharedTableElementAndArrayCond =
      new SharedTestTableLoader("testElementAndArrayCond");

  /**
   * Checks that the count of rows equals the size of ids and that each returned id is in ids.
   */
  private static void simpleQueryCheck(final DocumentStore docStore,
      final Query query,
      final Set<String> ids) {
    try (final DocumentStream docStream = docStore.find(query)) {
      int count = 0;
      for (final Document doc : docStream) {
        count++;
        final String id = doc.getIdString();
        Assert.assertNotNull(id);
        Assert.assertTrue(ids + " doesn't contain " + id, ids.contains(id));
      }
      Assert.assertEquals(ids.size(), count);
    }
  }

  @Test
  public void testQuery_elementAndArrayCond() {
    final ImmutableSet<String> ids = ImmutableSet.of("002", "004");
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTableElementAndArrayCond.prepare(connection);

      final Query queryUnbuilt = connection.newQuery()
          .where(connection.newCondition()
              .elementAnd("")
              .is("", QueryCondition.Op.EQUAL, 1)
              .is("", QueryCondition.Op.EQUAL, 2)
              .close()
              .build());

      // Two copies of one unbuilt base: one forced direct and run, and one forced onto Drill and
      // only built.
      final Query queryDirect = new OjaiQuery(queryUnbuilt)
          .setOption("ojai.mapr.query.force-direct", true)
          .build();
      new OjaiQuery(queryUnbuilt)
          .setOption("ojai.mapr.query.force-drill", true)
          .build();
      try (final DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, queryDirect, ids);
      }
    }
  }

  @Test
  public void testQuery_maprdb1033() {
    try (final Connection connection = getConnection()) {
      // Only the build is checked, for an element-and over a nested array path.
      connection.newQuery()
          .select("")
          .where(connection.newCondition()
              .elementAnd("departments[].teams[]")
              .is("directors[]", QueryCondition.Op.EQUAL, "Kiran1")
              .close()
              .build())
          .build();
    }
  }

  private static final SharedTestTable sharedTableMaprdb1114 =
      new SharedTestTableLoader("testMaprdb1114");

  @Test
  public void testQuery_maprdb1114() {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTableMaprdb1114.prepare(connection);

      final ArrayList<Object> newList1114 = new ArrayList<>(11);
      newList1114.add(Boolean.FALSE);
      newList1114.add(Integer.valueOf(-2147483558));
      newList1114.add("");
      newList1114.add(Byte.valueOf((byte) -41));
      newList1114.add(Short.valueOf((short) -32725));
      newList1114.add(Float.valueOf(-3.1996838E38f));
      newList1114.add("");
      newList1114.add(Boolean.TRUE);
      newList1114.add(Short.valueOf((short) -32688));
      newList1114.add(Float.valueOf(-1.3407312E38f));
      newList1114.add(null);
      // A list of mixed types ending in a Java null, used in an equality that is only built.
      final List<Object> list1114 = Collections.unmodifiableList(newList1114);

      connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", "someIndex_idx")
          .select("", "")
          .where(connection.newCondition()
              .and()
                .equals("", list1114)
                .notExists("")
              .close()
              .build())
          .build();

      final ImmutableSet resultIds = ImmutableSet.of("002");

      // Two lists, one holding a Java null and one holding Values.NULL, each beside 42.
      final ArrayList<Object> newListWithNull = new ArrayList<>(2);
      newListWithNull.add(null);
      newListWithNull.add(Integer.valueOf(42));
      final List<Object> listWithNull = Collections.unmodifiableList(newListWithNull);

      final Query inWithNull = connection.newQuery()
          .where(connection.newCondition()
              .in("", listWithNull)
              .build());

      final ArrayList<Object>
          newListWithNullValue = new ArrayList<>(2);
      newListWithNullValue.add(Values.NULL);
      newListWithNullValue.add(Integer.valueOf(42));
      final List<Object> listWithNullValue =
          Collections.unmodifiableList(newListWithNullValue);

      final Query inWithNullValue = connection.newQuery()
          .where(connection.newCondition()
              .in("", listWithNullValue)
              .build());

      final Query equalsWithNull = connection.newQuery()
          .where(connection.newCondition()
              .equals("", listWithNull)
              .build());

      final Query equalsWithNullValue = connection.newQuery()
          .where(connection.newCondition()
              .equals("", listWithNullValue)
              .build());

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        inWithNull.build();
        inWithNullValue.build();

        simpleQueryCheck(docStore, equalsWithNull, resultIds, null);
        simpleQueryCheck(docStore, equalsWithNullValue, resultIds, null);
      }
    }
  }

  @Test
  public void testQuery_maprdb1154() {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTableMaprdb1114.prepare(connection);
      final ImmutableSet resultIds = ImmutableSet.of("001");

      final HashMap<String, Object> newMapWithNull = new HashMap<>(1);
      newMapWithNull.put("", 1);
      newMapWithNull.put("", null);
      final Map<String, Object> mapWithNull = Collections.unmodifiableMap(newMapWithNull);

      final Query queryWithNull = connection.newQuery()
          .where(connection.newCondition()
              .equals("", mapWithNull)
              .build());

      final HashMap<String, Object> newMapWithNullValue = new HashMap<>(1);
      newMapWithNullValue.put("", 1);
      newMapWithNullValue.put("", Values.NULL);
      final Map<String, Object> mapWithNullValue = Collections.unmodifiableMap(newMapWithNullValue);

      final Query queryWithNullValue = connection.newQuery()
          .where(connection.newCondition()
              .equals("", mapWithNullValue)
              .build());

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, queryWithNull, resultIds, null);
        simpleQueryCheck(docStore, queryWithNullValue, resultIds, null);
      }
    }
  }
}
