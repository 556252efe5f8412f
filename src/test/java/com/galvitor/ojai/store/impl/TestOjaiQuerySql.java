/*
 * Runs OJAI queries that must go through Drill SQL, over shared test tables loaded by name. One
 * test feeds SQL text from named resource files directly to a Drill document stream. The others
 * build conditions on array fields, including and/or over array paths, elementAnd scopes, nested
 * conditions and a two-level array path. They force the Drill path with a query option. Every
 * query must return exactly one document with an id, and the condition tests also require the
 * Drill query path to be reported.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.tests.annotations.ClusterTest;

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
public class TestOjaiQuerySql extends OjaiTest {

  /**
   * Shared table whose prepare call creates or reuses it and returns its path; several tests below
   * use it.
   */
  private static final SharedTestTable sharedTableSqlData1 =
      new SharedTestTableLoader("testOjaiQuerySqlData1");

  /**
   * Loads the SQL text for fileName with tableName filled in, then runs it unchanged as Drill SQL.
   * It expects exactly one result document with an id.
   */
  private static void runRawSqlFile(Connection connection, String fileName, String tableName)
      throws Exception {
    String sql = loadString(fileName, tableName);
    QueryContext queryContext = QueryContext.newBuilder(sql).build();
    // Requires an OjaiConnection, because DrillDocumentStream is built from that concrete type.
    try (DrillDocumentStream ods =
             new DrillDocumentStream((OjaiConnection) connection, queryContext)) {
      int count = 0;
      for (Document doc : ods) {
        Assert.assertNotNull(doc.getIdString());
        count++;
      }
      Assert.assertEquals(1, count);
    }
  }

  @Test
  public void testQuery_rawSql_smoke() throws Exception {

    try (Connection connection = getConnection();) {
      // create and/or get the test tables
      String tableName1 = sharedTableSqlData1.prepare(connection);
      runRawSqlFile(connection, "testOjaiQuerySql1", tableName1);
      runRawSqlFile(connection, "testOjaiQuerySql2", tableName1);
      // sharedTableSqlData4 is declared further down, but all static fields are initialized before
      // any test method runs.
      String tableName4 = sharedTableSqlData4.prepare(connection);
      runRawSqlFile(connection, "testOjaiQuerySql4", tableName4);
    }
  }

  /**
   * Iterates the whole stream, requiring an id on each document and exactly one match. It also
   * checks that the query ran through Drill.
   */
  private static void simpleDrillCheck(final DocumentStore docStore, final Query query) {
    try (DocumentStream docStream = docStore.find(query)) {
      int count = 0;
      for (Document doc : docStream) {
        final String id = doc.getIdString();
        Assert.assertNotNull(id);
        count++;
      }
      Assert.assertEquals(1, count);
      Assert.assertEquals(OjaiQueryProperties.QueryPath.DRILL, getQueryPath(docStream));
    }
  }

  @Test
  public void testQuery_basicElementAnd() {
    try (Connection connection = getConnection();) {

      // create and/or get the test tables
      String tableName = sharedTableSqlData1.prepare(connection);
      // elementAnd scopes both conditions to the same element of foo, which needs a < 10 and b > 8
      // there.
      QueryCondition cond = connection.newCondition()
          .elementAnd("foo[]")
          .is("a", QueryCondition.Op.LESS, 10)
          .is("b", QueryCondition.Op.GREATER, 8)
          .close()
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);) {
        // force-drill sends the query through Drill, which simpleDrillCheck then confirms from the
        // reported path.
        Query query = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .where(cond).build();
        simpleDrillCheck(docStore, query);
      }
    }
  }

  private static final SharedTestTable sharedTableSqlData2 =
      new SharedTestTableLoader("testOjaiQuerySqlData2");

  /**
   * Bound compared against the elements of foo in the array test below.
   */
  private static final int TEST_ARRAY_LEN = 10;

  @Test
  public void testQuery_basicArray() {
    try (Connection connection = getConnection();) {

      // create and/or get the test tables
      String tableName = sharedTableSqlData2.prepare(connection);

      // The condition is on the elements of the array foo itself rather than on a field inside its
      // elements.
      QueryCondition cond = connection.newCondition().is("foo[]", QueryCondition.Op.LESS,
          TEST_ARRAY_LEN).build();

      try (DocumentStore docStore = connection.getStore(tableName);) {
        Query query = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .where(cond).build();
        simpleDrillCheck(docStore, query);
      }
    }
  }

  @Test
  public void testQuery_basicArrayAnd() {
    try (Connection connection = getConnection();) {

      // create and/or get the test tables
      String tableName = sharedTableSqlData1.prepare(connection);
      // Unlike the elementAnd test on this table, each comparison has its own array path, foo[].a
      // and foo[].b, rather than one shared element scope.
      QueryCondition cond = connection.newCondition()
          .and()
          .is("foo[].a", QueryCondition.Op.LESS, 10)
          .is("foo[].b", QueryCondition.Op.GREATER, 8)
          .close()
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);) {
        Query query = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .where(cond).build();
        simpleDrillCheck(docStore, query);
      }
    }
  }

  @Test
  public void testQuery_basicArrayOr() {
    try (Connection connection = getConnection();) {

      // create and/or get the test tables
      String tableName = sharedTableSqlData1.prepare(connection);
      // Either comparison on the foo array fields may match; the table must still give exactly one
      // document.
      QueryCondition cond = connection.newCondition()
          .or()
          .is("foo[].a", QueryCondition.Op.EQUAL, 5)
          .is("foo[].b", QueryCondition.Op.GREATER, 11)
          .close()
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);) {
        Query query = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .where(cond).build();
        simpleDrillCheck(docStore, query);
      }
    }
  }

  @Test
  public void testQuery_basicArrayAndOr() {
    try (Connection connection = getConnection();) {

      // create and/or get the test tables
      String tableName = sharedTableSqlData1.prepare(connection);
      // Each close ends the most recent open group: the first closes the or, the second the and,
      // giving foo[].a = 5 and (foo[].b = 5 or foo[].b = 10).
      QueryCondition cond = connection.newCondition()
          .and()
          .is("foo[].a", QueryCondition.Op.EQUAL, 5)
          .or()
          .is("foo[].b", QueryCondition.Op.EQUAL, 5)
          .is("foo[].b", QueryCondition.Op.EQUAL, 10)
          .close()
          .close()
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);) {
        Query query = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .where(cond).build();
        simpleDrillCheck(docStore, query);
      }
    }
  }

  private static final SharedTestTable sharedTableSqlData3 =
      new SharedTestTableLoader("testOjaiQuerySqlData3");

  @Test
  public void testQuery_elementAnd_nestedCond() {
    try (Connection connection = getConnection();) {

      // create and/or get the test tables
      String tableName = sharedTableSqlData3.prepare(connection);
      // Inside the foo[] element scope, a must equal 5 and either c equals 7 or d equals 10, so an
      // and wraps an or.
      QueryCondition cond = connection.newCondition()
          .elementAnd("foo[]")
          .is("a", QueryCondition.Op.EQUAL, 5)
          .or()
          .is("c", QueryCondition.Op.EQUAL, 7)
          .is("d", QueryCondition.Op.EQUAL, 10)
          .close()
          .close()
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);) {
        Query query = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .where(cond).build();
        simpleDrillCheck(docStore, query);
      }
    }
  }

  private static final SharedTestTable sharedTableSqlData4 =
      new SharedTestTableLoader("testOjaiQuerySqlData4");

  @Test
  public void testQuery_elementAnd_multiDimensional() {
    try (Connection connection = getConnection();) {

      // create and/or get the test tables
      String tableName = sharedTableSqlData4.prepare(connection);
      // The scope is an array nested within array elements, so a = 42 and b = 17 apply to the same
      // element of the inner t arrays.
      QueryCondition cond = connection.newCondition()
          .elementAnd("foo[].t[]")
          .is("a", QueryCondition.Op.EQUAL, 42)
          .is("b", QueryCondition.Op.EQUAL, 17)
          .close()
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);) {
        Query query = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .where(cond).build();
        simpleDrillCheck(docStore, query);
      }
    }
  }
}
