package com.galvitor.ojai.store.impl;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition.Op;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {
  private final OjaiDriver ojaiDriver = getDriver();

  @Test
  public void testQueryGeneration_udf() {
    Query sizeOfQuery = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .sizeOf("foo", Op.GREATER_OR_EQUAL, 2L).build());
    OjaiQuery sizeOfOjaiQuery = (OjaiQuery) sizeOfQuery.build();
    String sizeOfSqlString = sizeOfOjaiQuery.buildSqlString("dfs", "sometable");
    // The selected field foo and _id are expected to appear in encoded form in the SQL text.
    assertEncodedFields(sizeOfSqlString, "foo", "_id");

    Query sizeOfQuery2 = ojaiDriver.newQuery()
        .select("foo")
        .where(ojaiDriver.newCondition()
            .sizeOf("foo", Op.NOT_EQUAL, 2L).build());
    OjaiQuery sizeOfOjaiQuery2 = (OjaiQuery) sizeOfQuery2.build();
    String sizeOfSqlString2 = sizeOfOjaiQuery2.buildSqlString("dfs", "sometable");
    System.out.println(" sql " + sizeOfSqlString2);
    // A NOT_EQUAL size condition must be rendered with the SQL "<>" operator.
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

    // Passing a list to equals() checks SQL generation for an equality condition whose operand is
    // an array value.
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

    private void insertDocs(Connection connection, JsonTable table, String rawTableName) throws IOException {
      for (int i = 0; i < nDocs; i++) {
        // Every document gets d1 == 10 and d2 == i, so only id "10" has d2 == condOperand2 (10);
        // each query below must return exactly that one document.
        insertDoc(connection, table, "" + i, condOperand1, i);
      }
      // Blocks until all nDocs rows are visible; without this the queries could run against a
      // table that is still filling and miss id "10".
      DBTests.waitForRowCount(rawTableName, nDocs);
    }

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
        // Exactly one match is required; a zero count means the loop body never ran, so the id and
        // d1 assertions alone would not catch an empty result.
        Assert.assertEquals(1, docCount);
        // The path is read only after the stream has been fully iterated, checking which execution
        // path the store reports for this query.
        Assert.assertEquals(expectedPath, getQueryPath(docStream));
      }
    }

    private void runQueries(Connection connection, DocumentStore docStore, QueryPath expectedPath) {
      Query query;

      query = connection.newQuery().select("d1", "_id")
                        .where(connection.newCondition().and()
                                         .is("d1", Op.EQUAL, condOperand1)
                                         .is("d2", Op.EQUAL, condOperand2)
                                         .close().build())
                        .build();
      // The four queries express the same filter in different forms: plain equality, and equality
      // rewritten as a closed range (<= and >=) on d2, d1, or both; all must yield id "10" through
      // the same path.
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
        test.runQueries(connection, docStore, QueryPath.DIRECT);

        DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"d1", "d2"}, null, null);
        // Waits until the index is flushed so the second round of queries sees an index covering
        // all rows rather than a partial one.
        DBTests.waitForIndexFlush(rawTableName);

        test.runQueries(connection, docStore, QueryPath.DIRECT);
      }
    }
  }

  private static class QueryOnInt0 {
    static final int nDocs = 20;
    static final int condOperand1 = 10;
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

    private void insertDocs(Connection connection, JsonTable table, String rawTableName) throws IOException {
      for (int i = 0; i < nDocs; i++) {
        // ids 12..17 all get d2 == 12
        insertDoc(connection, table, Integer.toString(i), condOperand1, condOperand2 <= i && i <= 17 ? 12 : i, i + 100, 1017);
      }
      DBTests.waitForRowCount(rawTableName, nDocs);
    }

    private static void runQuery(Connection connection, DocumentStore docStore, Query query,
                                 List<String> expectedId, QueryPath expectedPath) {
      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          final String id = doc.getIdString();
          // Ids are compared by position, so this relies on the stream returning rows in the order
          // given by expectedId; more than three rows fail here before the count check, with an
          // index-out-of-bounds error.
          Assert.assertEquals(expectedId.get(docCount), id);
          ++docCount;
        }
        // The count is fixed at 3 rather than taken from expectedId.size(), so the expected list
        // must keep exactly three entries.
        Assert.assertEquals(3, docCount);
        Assert.assertEquals(expectedPath, getQueryPath(docStream));
      }
    }

    private void runQueries(Connection connection, DocumentStore docStore, QueryPath expectedPath) {
      Query query;

      // The or() group is nested inside the and(); the inner close() ends the OR of the d3 values
      // and the outer close() ends the AND.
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
      // Only d1 is queried; the d2 times are extra data and do not affect which rows match.
      insertDoc(connection, table, "1", time1, OTime.parse("20:00:21"));
      insertDoc(connection, table, "2", time2, OTime.parse("22:02:05"));
      insertDoc(connection, table, "3", time3, OTime.parse("10:10:10"));

      DBTests.waitForRowCount(rawTableName, 3);
    }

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
      // With d1 values 20:12:22, 20:12:21 and 10:12:21, querying around time2 splits them into
      // exactly one row each for LESS, EQUAL and GREATER.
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
     * The d1 values span a two-digit year, the last day of 1969 and a very large year, so LESS,
     * EQUAL and GREATER around timestamp2 each match exactly one row, with timestamp1 below and
     * timestamp3 above.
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

    /**
     * The parameter order here (rawTableName before table) is not the same as in the other
     * insertDocs helpers, and the call site must follow it.
     */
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
      // The ordering is by instant, so timestamp1 (year 10) sorts before timestamp2 and must be
      // the only LESS match.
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
     * The d1 dates are year 1, 1969 and a very large year, placing exactly one row on each side of
     * date2 so each comparison returns a single row.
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
      runQuery(connection, docStore, Op.LESS, date2, "1", date1, expectedPath);
      runQuery(connection, docStore, Op.EQUAL, date2, "2", date2, expectedPath);
      runQuery(connection, docStore, Op.GREATER, date2, "3", date3, expectedPath);
    }
  }

}
