/*
 * Cluster tests that turn JSON query strings into Query objects with QueryParser and run them
 * against a real table. They cover where, select, limit, offset and orderby clauses. Setup opens
 * one connection and one table for the whole class. Each data test inserts documents k1 and k2,
 * flushes, runs the parsed query through a DocumentStore, counts the returned documents and
 * deletes both keys at the end; the deletes run only after every assertion has passed, and the
 * next test's insertOrReplace overwrites any leftover rows. The last test checks only that a
 * parser option is carried onto the query and does not touch the table.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;

@Category(ClusterTest.class)
public class TestQueryParser extends BaseTest {
  private static final String tableName="queryTab";
  /**
   * Static so that the class-level setup and cleanup methods can reach them; every test shares
   * them.
   */
  static Table table;
  static Connection con;
  @BeforeClass
  public static void setup() throws Exception{
    con = DriverManager.getConnection("ojai:mapr:");
    // Replacing the table gives each class run an empty table to start from.
    table = DBTests.createOrReplaceTable(tableName);
  }
  @AfterClass
  public static void cleanUp() {
    table.close();
    con.close();
  }



  @Test
  public void testQueryCond() {
    // The same document object is reused: k1 is stored with a.b and s, then zip is added and the
    // document is stored as k2, so only k2 has zip.
    Document d = MapRDBImpl.newDocument().set("a.b",350).set("s","Example Street");
    table.insertOrReplace("k1", d);
    d.set("zip","12345");
    table.insertOrReplace("k2", d);
    // The flush pushes the writes to the table before they are queried; unlike the later tests,
    // this one does not wait for the row count.
    table.flush();

    // The $where clause matches only _id equal to "k2".
    String cond = "{\"$where\":{\"$eq\":{\"_id\":\"k2\"}}}";

    //create a QueryParser
    QueryParser qParser = new QueryParser();

    //parse the qery
    Query resQuery = qParser.parseQuery(cond);

    //get the DocumentStore
    try (DocumentStore store = con.getStore(DBTests.getTablePath(tableName).toString());
         //execute the query
         DocumentStream ds = store.findQuery(resQuery)) {

      //get iterator
      int count = 0;
      for (Document doc : ds) {
        ++count;
        // Only k2 can match, and k2 is the only document that has zip.
        Assert.assertEquals("12345",doc.getString("zip"));
      }
      Assert.assertEquals(1, count);
    }
    table.delete("k1");
    table.delete("k2");
  }

  @Test
  public void testQueryProj() throws Exception {
    Document d = MapRDBImpl.newDocument().set("a.b",350).set("s","Example Street");
    table.insertOrReplace("k1", d);
    d.set("zip","12345");
    table.insertOrReplace("k2", d);
    table.flush();
    // Waits until both rows are counted so the query cannot run against a partly visible table.
    DBTests.waitForRowCount(table.getPath(), 2);

    QueryParser qParser = new QueryParser();

    //get a document store
    try (DocumentStore store = con.getStore(DBTests.getTablePath(tableName).toString())) {

      //create a projection only query
      String proj = "{\"$select\":[\"_id\",\"zip\"]}";

      //parse the query
      Query resQuery = qParser.parseQuery(proj);

      //execute the query
      try (DocumentStream ds = store.findQuery(resQuery)) {
        // Both ids are projected; k1 has no zip, so only k2's zip is checked.
        int count = 0;
        for (Document doc : ds) {
          String id = doc.getIdString();
          Assert.assertNotNull(id);
          ++count;
          Assert.assertTrue(id.equals("k1") || id.equals("k2"));
          if (id.equals("k2")) {
            Assert.assertEquals("12345",doc.getString("zip"));
          }
        }
        Assert.assertEquals(2, count);
      }
    }
    table.delete("k1");
    table.delete("k2");
  }
  @Test
  public void testQueryProjSingle() throws Exception {
    Document d = MapRDBImpl.newDocument().set("a.b",350).set("s","Example Street");
    table.insertOrReplace("k1", d);
    d.set("zip","12345");
    table.insertOrReplace("k2", d);
    table.flush();
    DBTests.waitForRowCount(table.getPath(), 2);

    QueryParser qParser = new QueryParser();
    //get a document store
    try (DocumentStore store = con.getStore(DBTests.getTablePath(tableName).toString())) {

      //create a projection only query
      String proj = "{\"$select\":[\"zip\"]}";

      //parse the query
      Query resQuery = qParser.parseQuery(proj);

      //execute the query
      try (DocumentStream ds = store.findQuery(resQuery)) {

        //get iterator
        int count = 0;
        // _id is not in the $select list, yet the id must still be non-null.
        for (Document doc : ds) {
          Assert.assertNotNull(doc.getId());
          ++count;
          // k1 has no zip and should come back empty, while k2 should hold only zip; the id is not
          // counted in size.
          Assert.assertTrue(doc.size() == 0 || doc.size() == 1);
          if (doc.size() == 1) {
            Assert.assertEquals("12345", doc.getString("zip"));
          }
        }
        Assert.assertEquals(2, count);
      }
    }
    table.delete("k1");
    table.delete("k2");
  }

  @Test
  public void testQueryProjSingleNoBracket() throws Exception {
    Document d = MapRDBImpl.newDocument().set("a.b",350).set("s","Example Street");
    table.insertOrReplace("k1", d);
    d.set("zip","12345");
    table.insertOrReplace("k2", d);
    table.flush();
    DBTests.waitForRowCount(table.getPath(), 2);

    // The select value here is a single string, not an array, and it must give the same result as
    // the array form.
    QueryParser qParser = new QueryParser();
    //get a document store
    try (DocumentStore store = con.getStore(DBTests.getTablePath(tableName).toString())) {

      //create a projection only query
      String proj = "{\"$select\":\"zip\"}";

      //parse the query
      Query resQuery = qParser.parseQuery(proj);

      //execute the query
      try (DocumentStream ds = store.findQuery(resQuery)) {

        //get iterator
        int count = 0;
        for (Document doc : ds) {
          ++count;
          Assert.assertNotNull(doc.getIdString());
          Assert.assertTrue(doc.size() == 0 || doc.size() == 1);
          if (doc.size() == 1) {
            Assert.assertEquals("12345",doc.getString("zip"));
          }
        }
        Assert.assertEquals(2, count);
      }
    }
    table.delete("k1");
    table.delete("k2");
  }

  @Test
  public void testQueryLimit() throws Exception {
    Document d = MapRDBImpl.newDocument().set("a.b",350).set("s","Example Street");
    table.insertOrReplace("k1", d);
    d.set("zip","12345");
    table.insertOrReplace("k2", d);
    table.flush();
    DBTests.waitForRowCount(table.getPath(), 2);

    QueryParser qParser = new QueryParser();
    //get a document store
    try (DocumentStore store = con.getStore(DBTests.getTablePath(tableName).toString())) {

      //create a limit only query
      String limit = "{\"$limit\":1}";

      //parse the query
      Query resQuery = qParser.parseQuery(limit);

      //execute the query
      try (DocumentStream ds = store.findQuery(resQuery)) {

        //get iterator
        int count = 0;
        // With a limit of one, the expected row is k1, the first key; k1 was inserted before zip
        // was added, so zip is not checked.
        for (Document doc : ds) {
          ++count;
          Assert.assertEquals("k1", doc.getIdString());
          Assert.assertEquals(350, doc.getInt("a.b"));
          Assert.assertEquals("Example Street", doc.getString("s"));
        }
        Assert.assertEquals(1, count);
      }
    }
    table.delete("k1");
    table.delete("k2");
  }

  @Test
  public void testQueryOffset() throws Exception {
    Document d = MapRDBImpl.newDocument().set("a.b",350).set("s","Example Street");
    table.insertOrReplace("k1", d);
    d.set("zip","12345");
    table.insertOrReplace("k2", d);
    table.flush();
    DBTests.waitForRowCount(table.getPath(), 2);

    QueryParser qParser = new QueryParser();
    //get a document store
    try (DocumentStore store = con.getStore(DBTests.getTablePath(tableName).toString())) {

      //create a offset only query
      String off = "{\"$offset\":1}";

      //parse the query
      Query resQuery = qParser.parseQuery(off);

      //execute the query
      try (DocumentStream ds = store.findQuery(resQuery)) {
        // An offset of one skips k1, leaving only k2, which has zip.
        int count = 0;
        for (Document doc : ds) {
          ++count;
          Assert.assertEquals("k2", doc.getIdString());
          Assert.assertEquals("12345", doc.getString("zip"));
          Assert.assertEquals(350, doc.getInt("a.b"));
          Assert.assertEquals("Example Street", doc.getString("s"));
        }
        Assert.assertEquals(1, count);
      }
    }
    table.delete("k1");
    table.delete("k2");
  }

  @Test
  public void testQueryOrderBy() throws Exception {
    Document d = MapRDBImpl.newDocument().set("a.b",350).set("s","Example Street");
    table.insertOrReplace("k1", d);
    d.set("zip","12345");
    // Lowering k2's a.b to 200 makes the ascending sort (200 before 350) put k2 first, the reverse
    // of key order.
    d.set("a.b",200);
    table.insertOrReplace("k2", d);
    table.flush();
    DBTests.waitForRowCount(table.getPath(), 2);

    QueryParser qParser = new QueryParser();
    //get a document store
    try (DocumentStore store = con.getStore(DBTests.getTablePath(tableName).toString())) {

      //create an orderby only query
      String orderBy = "{\"$orderby\":\"a.b\"}";

      //parse the query
      Query resQuery = qParser.parseQuery(orderBy);

      //execute the query
      try (DocumentStream ds = store.findQuery(resQuery)) {
        int count = 0;
        // The flag records that the first row was seen before the second row is checked.
        boolean hitBefore = false;
        for (Document doc : ds) {
          ++count;
          System.out.println(doc);
          if(count == 1) {
            Assert.assertFalse(hitBefore);
            hitBefore = true;
            Assert.assertEquals(200, doc.getInt("a.b"));
          }
          if(count == 2) {
            Assert.assertTrue(hitBefore);
            Assert.assertEquals(350, doc.getInt("a.b"));
          }
        }
        Assert.assertEquals(2, count);
      }
    }
    table.delete("k1");
    table.delete("k2");
  }

  @Test
  public void testQueryOptions() throws Exception {

    QueryParser qParser = new QueryParser();

    // withOption returns the parser, so the option can be chained before parseQuery and must
    // appear on the query that is built.
    Query query = qParser.withOption("ojai.mapr.query.force-noncovering-sort", true)
        .parseQuery("{\"$orderby\":\"a.b\"}");

    Assert.assertEquals(true, query.getOption("ojai.mapr.query.force-noncovering-sort"));
  }
}
