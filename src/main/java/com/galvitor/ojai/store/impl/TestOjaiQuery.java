package com.galvitor.ojai.store.impl;

import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER;
import static org.ojai.store.QueryCondition.Op.GREATER_OR_EQUAL;
import static org.ojai.store.QueryCondition.Op.NOT_EQUAL;

import com.google.common.base.Equivalence;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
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
  /**
   * Taken once per test instance, and JUnit creates a new instance for each test method.
   */
  private final OjaiDriver ojaiDriver = getDriver();

  @AfterClass
  public static void cleanup() throws IOException {
    SharedTestTable.cleanup();
  }

  @Test
  public void testOjaiQuery() {
    Query query = ojaiDriver.newQuery().build();
    Assert.assertNotNull(query);
    Assert.assertTrue(query instanceof OjaiQuery);
  }

  @Test
  public void testQueryGeneration() {
    Query query1 = ojaiDriver.newQuery();
    query1.select("foo");
    query1.select("bar.f", "baz[2]");

    QueryCondition queryCond1 = ojaiDriver.newCondition();
    queryCond1.is("foo", GREATER_OR_EQUAL, "abc").build();
    query1.where(queryCond1);

    OjaiQuery ojaiQuery1 = (OjaiQuery) query1.build();
    String sqlString1 = ojaiQuery1.buildSqlString("dfs", "foo");
    // Every generated SQL string also requests _id, even when it was not selected.
    assertEncodedFields(sqlString1, "foo", "bar.f", "baz[2]", "_id");

    Query query21 = ojaiDriver.newQuery();
    OjaiQuery ojaiQuery2 = (OjaiQuery) query21.build();
    String sqlString2 = ojaiQuery2.buildSqlString("dfs", "foo");
    // With no select, the query requests "*" plus _id.
    assertEncodedFields(sqlString2, "*", "_id");

    Query query31 = ojaiDriver.newQuery();
    QueryCondition queryCond3 = ojaiDriver.newCondition();
    queryCond3.and().is("foo", GREATER_OR_EQUAL, "abc")
        .is("bar.f", EQUAL, "Acme").close().build();
    query31.where(queryCond3);

    OjaiQuery ojaiQuery3 = (OjaiQuery) query31.build();
    String sqlString3 = ojaiQuery3.buildSqlString("dfs", "foo");
    // A where clause alone does not change the projection, so it stays "*" plus _id.
    assertEncodedFields(sqlString3, "*", "_id");
  }

  @Test
  public void testQueryGeneration_offset() {
    Query query = ojaiDriver.newQuery();
    query.select("foo");
    query.offset(2);

    OjaiQuery ojaiQuery = (OjaiQuery) query.build();
    String sqlString = ojaiQuery.buildSqlString("dfs", "sometable");
    // Offset and limit do not alter the projected fields, so the expected field list matches a
    // plain select.
    assertEncodedFields(sqlString, "foo", "_id");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testQuery_Bug28535() {
    // new String forces a distinct instance rather than a shared literal. The call is expected to
    // throw IllegalArgumentException for this invalid argument.
    ojaiDriver.newQuery()
        .waitForTrackedWrites(new String("invalid"))
        .select("foo")
        .build();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testQueryGeneration_offsetError() {
    // A negative offset must throw IllegalArgumentException when the query is built.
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

  private static void insertBug27262(
      Connection connection, JsonTable table, String id, int i, String s) {
    Document doc = connection.newDocument();
    doc.setId(id);
    doc.set("i1", i);
    doc.set("s1", s);
    table.insert(doc);
  }

  /**
   * Fails unless every document has an id and the stream yields exactly expectedCount documents.
   * The stream is consumed, so it cannot be passed twice.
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
   * The returned query projects only fieldPathStr and filters by condition.
   */
  private static OjaiQuery makeQuery(
      OjaiDriver driver, String fieldPathStr, QueryCondition condition) {
    OjaiQuery query = (OjaiQuery) driver.newQuery()
        .select(fieldPathStr).where(condition).build();

    return query;
  }

  @Test
  public void testQuery_bug27262() throws Exception {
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
      // Both waits are needed before querying: without the index flush an index-backed plan could
      // miss rows, and without the row count the counts below could come up short.
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 3);

      try (DocumentStore docStore = ojaiConnection.getStore(tableName)) {
        List<Integer> emptyIntList = new ArrayList<>(0);
        List<Integer> intList = new ArrayList<>();
        intList.add(2);
        intList.add(3);

        // An IN over an empty list matches nothing, so no rows are expected even though the field
        // is indexed.
        QueryCondition condition1 =
            ojaiDriver.newCondition().in("i1", emptyIntList).build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition1))) {
          verifyQueryResultSize(docStream, 0);
        }

        // A NOT IN over an empty list matches every row, so all three inserted documents are
        // expected.
        QueryCondition condition2 =
            ojaiDriver.newCondition().notIn("i1", emptyIntList).build();
        try (DocumentStream docStream =
                 docStore.find(makeQuery(ojaiDriver, "i1", condition2))) {
          verifyQueryResultSize(docStream, 3);
        }

        // An AND with an empty IN is false whatever it is joined with; an OR with an empty NOT IN
        // is true. Conditions 3 to 9 check that this logic holds for each pairing.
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

        // (empty IN) OR ((empty NOT IN) AND (i1 in [2, 3])) reduces to i1 in [2, 3], which matches
        // documents 2 and 3.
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
   * The table is shared by several tests, so tests that use it must only read it. getNumRows has
   * to match the number of insertDoc calls in initialize.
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

    /**
     * Must equal the four rows inserted in initialize; testQuery_bug28100 checks the returned
     * counts against this value.
     */
    @Override
    public long getNumRows() {
      return 4;
    }

    public String getIndexName() {
      return indexName;
    }
  }

  /**
   * Built once per class and prepared by each test through prepare(connection); cleanup at class
   * end goes through SharedTestTable.cleanup.
   */
  private static final SharedTable27089 sharedTable27089 =
      new SharedTable27089();

  private static final int TIMEOUT_SECONDS = 5;

  @Test
  public void testQuery_bug27089() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27089.prepare(connection);

      // The list is sized 0 at creation but still grows as values are added; 17 and 42 pick out
      // documents 4 and 2.
      List<Integer> intList = new ArrayList<>(0);
      intList.add(17);
      intList.add(42);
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
      String limitString = Long.toString(Long.MAX_VALUE);
      // Each pass drops the last digit of Long.MAX_VALUE, so limits run from 9223372036854775807
      // down to 92; every one is far above the table size, so all four rows must come back.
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
        // The loop ends once one digit is left, so limit 9 is never tried.
        limitString = limitString.substring(0, limitString.length() - 1);
      }

      // Offsets shrink the same way, from Long.MAX_VALUE down to 92; each skips past all four
      // rows, so the stream must be empty.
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
   * Only "s1" was selected, so the single matching document must hold exactly that field: i1 must
   * be absent and the size must be 1. The _id checked here is not counted in size.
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
    // Passes if building NOT IN over an empty list does not throw.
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
      insertBug27262(connection, table, "1",  1, "foo");
      insertBug27262(connection, table, "2", 42, "bar");
      insertBug27262(connection, table, "3",  3, "baz");
      insertBug27262(connection, table, "4", 17, "tip");
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 4);

      // Of the four rows, i1 values 1, 42 and 3 differ from 17, so three rows are expected.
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

      // NOT IN [17, 42] leaves the rows with i1 of 1 and 3.
      List<Integer> intList = new ArrayList<>(0);
      intList.add(17);
      intList.add(42);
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
      insertBug27262(connection, table, "1",  6, "foo");
      insertBug27262(connection, table, "2",  6, "bar");
      insertBug27262(connection, table, "3",  6, "baz");
      insertBug27262(connection, table, "4",  7, "tip");
      insertBug27262(connection, table, "5",  6, "top");
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 5);

      // Each query runs once with force-drill off and once with it on; the stream must report the
      // matching query path, so both engines are checked for the same result.
      final boolean[] useDrillOptions = {false, true};
      for (boolean useDrill: useDrillOptions) {
        // Rows with _id greater than "2" and s1 starting with "ba" leave only document 3 ("baz").
        // Document 2 ("bar") also matches the pattern but fails the _id test.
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

        // _id is compared as a string, so "3", "4" and "5" pass; of those only 3 and 5 have i1
        // equal to 6, which gives two rows.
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

  @Test(expected = IllegalArgumentException.class)
  public void testQueryGeneration_limitError() {
    Query query = ojaiDriver.newQuery();
    query.select("foo");
    // A negative limit must throw at once, before build() is called.
    query.limit(-2);
  }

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
    // The cast is done before build; makeEhcTestCase builds the same object in place, so query1 is
    // the built query.
    OjaiQuery query1 = (OjaiQuery) ojaiDriver.newQuery();
    makeEhcTestCase(query1, "abc", "Acme");
    OjaiQuery query2 = (OjaiQuery) ojaiDriver.newQuery();
    makeEhcTestCase(query2, "abc", "Excelsior");
    // The two queries differ only in the literal "Acme" versus "Excelsior", so structural equality
    // must ignore condition values and compare only shape, fields, limit and offset.
    Assert.assertTrue(query1.structuralEquals(query2));
    Assert.assertEquals(query1.structuralHashCode(), query2.structuralHashCode());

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
    OjaiQuery query31 = (OjaiQuery) ojaiDriver.newQuery();
    query31
        .select("baz")
        .where(queryCond3)
        .build();
    // A different projection and an OR shape must make the queries unequal under both
    // structuralEquals and EQUIVALENCE, and their hash codes must differ too.
    Assert.assertFalse(query31.structuralEquals(query1));
    Assert.assertNotEquals(query31.structuralHashCode(), query1.structuralHashCode());

    Equivalence.Wrapper<?> wrap3 = OjaiQuery.EQUIVALENCE.wrap(query31);
    Assert.assertFalse(wrap3.equals(wrap1));
    Assert.assertNotEquals(wrap3.hashCode(), wrap1.hashCode());
  }
}
