/*
 * Exercises each job of the document store through DriverManager, one shared Connection and the
 * DocumentStore interface: writes, reads by id, mutations, scans, index use, the query-service
 * path, JSON queries, timeouts, tracked writes, plans and errors. Each test fills its own table
 * through newTable, which writes with JsonTable rather than the store. It then opens a store on
 * that path and asserts on the documents, and on the path, index and plan that the result reports
 * through OjaiQueryProperties. Tests that change a system property set it before opening the store
 * and clear it in finally, so the default holds for every other test.
 */
package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.tests.utils.DBTests;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;
import org.ojai.store.SortOrder;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.store.exceptions.StoreNotFoundException;

/**
 * One test for each job of the library, through DriverManager and the store as a caller uses
 * them, against the in-memory database of the stand-ins. The tables and indexes are made through
 * the admin stand-in, which is the database administrator's part.
 */
public class TestOjaiJobs {

  /**
   * System property holding the number of rows per tablet; tests lower it to split a small table
   * into several tablets and clear it in finally.
   */
  private static final String ROWS_PER_TABLET = "galvitor.db.rowsPerTablet";
  /**
   * System property that turns the query-service path on; only testQueryService sets it, and it
   * clears it again in finally.
   */
  private static final String QUERY_SERVICE = "galvitor.queryservice.enabled";

  /**
   * Opened once before any test and closed once after all of them, so helpers and tests share it
   * and none may close it.
   */
  private static Connection connection;

  @BeforeClass
  public static void connect() {
    connection = DriverManager.getConnection("ojai:mapr:");
  }

  @AfterClass
  public static void disconnect() {
    connection.close();
  }

  /** A new table "jobs_name" holding the documents {_id: "idN", n: N, tag: "even"/"odd"}. */
  private static String newTable(String name, int nDocs) {
    final String path = DBTests.getFullPath("jobs_" + name);
    try (JsonTable table = DBTests.createOrReplaceTable(path)) {
      for (int i = 0; i < nDocs; i++) {
        // With nDocs 3 the rows are id0 {n:0, tag:"even"}, id1 {n:1, tag:"odd"}, id2 {n:2,
        // tag:"even"}; the table is closed by try-with-resources before the path is returned.
        table.insert(connection.newDocument().setId("id" + i).set("n", i)
            .set("tag", i % 2 == 0 ? "even" : "odd"));
      }
    }
    return path;
  }

  /**
   * Collects n in the order the stream yields documents, so a caller's assertEquals on the list
   * also checks that order.
   */
  private static List<Integer> numbers(DocumentStream stream) {
    final List<Integer> numbers = new ArrayList<>();
    for (Document doc : stream) {
      numbers.add(doc.getInt("n"));
    }
    return numbers;
  }

  /**
   * Both casts assume the result implements OjaiQueryProperties; a result that does not would
   * throw ClassCastException here rather than fail an assertion.
   */
  private static QueryPath path(DocumentStream stream) {
    return ((OjaiQueryProperties) stream).getQueryPath();
  }

  private static String indexUsed(DocumentStream stream) {
    return ((OjaiQueryProperties) stream).getIndexUsed();
  }

  /**
   * The plan is turned into a JSON string so tests can check which stream classes it names with
   * contains().
   */
  private static String plan(QueryResult result) {
    return result.getQueryPlan().asJsonString();
  }

  @Test
  public void testDriverAndConnection() {
    final OjaiDriver driver = (OjaiDriver) DriverManager.getDriver("ojai:mapr:@");
    // The driver found by URL must be the same object the shared connection reports.
    assertEquals(driver, connection.getDriver());
    // The dotted path a.b reads the nested field, giving 17.
    assertEquals(17, connection.newDocument("{\"a\": {\"b\": 17}}").getInt("a.b"));
    // The condition's text shows the int literal in extended JSON form, {"$numberInt":42}.
    assertEquals("(a < {\"$numberInt\":42})",
        connection.newCondition().is("a", QueryCondition.Op.LESS, 42).build().toString());
    // The database's own mutations, which the store applies (testChanges).
    assertTrue(connection.newMutation() instanceof com.galvitor.db.impl.MutationImpl);
    // The limit set on the builder survives build() and is read back through the OjaiQuery type.
    final Query query = connection.newQuery().select("a").limit(3).build();
    assertTrue(query instanceof OjaiQuery);
    assertEquals(3, ((OjaiQuery) query).getLimit());
  }

  @Test
  public void testWrites() {
    // Starts from an empty table, so every document below comes from the writes in this test.
    final String path = newTable("writes", 0);
    try (DocumentStore store = connection.getStore(path)) {
      store.insert(connection.newDocument().setId("a").set("v", 1));
      // insert with the field name "key" takes the id from that field, so this document is stored
      // under "b".
      store.insert(connection.newDocument().set("key", "b").set("v", 2), "key");
      try {
        // A second insert of id "a" must fail with DocumentExistsException and leave v at 1.
        store.insert(connection.newDocument().setId("a").set("v", 9));
        fail();
      } catch (DocumentExistsException expected) {
      }
      // Trace: a becomes 3; c is created with 4 and then replaced by 5; b is replaced by 6 through
      // its key field; replacing "missing" fails instead of creating it.
      store.insertOrReplace(connection.newDocument().setId("a").set("v", 3));
      store.insertOrReplace("c", connection.newDocument().set("v", 4));
      store.replace("c", connection.newDocument().set("v", 5));
      store.replace(connection.newDocument().set("key", "b").set("v", 6), "key");
      try {
        store.replace("missing", connection.newDocument().set("v", 7));
        fail();
      } catch (DocumentNotFoundException expected) {
      }
      // Copies id0 and id1 from a second two-row table by inserting the whole stream, checked
      // below through id1's n of 1.
      try (DocumentStream source = connection.getStore(newTable("writes_source", 2)).find()) {
        store.insert(source);
      }
      store.flush();
      assertEquals(3, store.findById("a").getInt("v"));
      assertEquals(6, store.findById("b").getInt("v"));
      assertEquals(5, store.findById("c").getInt("v"));
      assertEquals(1, store.findById("id1").getInt("n"));
    }
  }

  @Test
  public void testReadById() {
    final String path = newTable("reads", 3);
    try (DocumentStore store = connection.getStore(path)) {
      // The whole document reads back in insertion order of its fields: _id, n, tag.
      assertEquals("{\"_id\":\"id1\",\"n\":1,\"tag\":\"odd\"}", store.findById("id1").asJsonString());
      // Projecting _id and tag leaves n out of the returned document.
      assertEquals("{\"_id\":\"id2\",\"tag\":\"even\"}", store.findById("id2", "_id", "tag").asJsonString());
      final QueryCondition isOdd = connection.newCondition().is("tag", QueryCondition.Op.EQUAL, "odd").build();
      // With a condition, findById returns the row only if it matches: id1 is odd and comes back,
      // id2 is even and gives null, and a missing id also gives null rather than an exception.
      assertEquals(1, store.findById("id1", isOdd).getInt("n"));
      assertNull(store.findById("id2", isOdd));
      assertNull(store.findById("missing"));
    }
  }

  @Test
  public void testChanges() {
    final String path = newTable("changes", 3);
    try (DocumentStore store = connection.getStore(path)) {
      // Trace: id0 gains m.x and list; id1's n goes from 1 to 11; the even check fails on odd id1
      // and passes on id2; checkAndReplace swaps id1 for {n:100}, since n exists.
      store.update("id0", connection.newMutation().set("m.x", "new").append("list", Arrays.asList(1)));
      store.increment("id1", "n", 10);
      final QueryCondition isEven = connection.newCondition().is("tag", QueryCondition.Op.EQUAL, "even").build();
      assertFalse(store.checkAndMutate("id1", isEven, connection.newMutation().set("tag", "bad")));
      assertTrue(store.checkAndMutate("id2", isEven, connection.newMutation().set("tag", "checked")));
      assertTrue(store.checkAndReplace("id1", connection.newCondition().exists("n").build(),
          connection.newDocument().set("n", 100)));
      // Fails because the first update set m.x on id0, so m exists and id0 is kept.
      assertFalse(store.checkAndDelete("id0", connection.newCondition().notExists("m").build()));

      // The new fields m and list come after the existing ones in the JSON.
      assertEquals("{\"_id\":\"id0\",\"n\":0,\"tag\":\"even\",\"m\":{\"x\":\"new\"},\"list\":[1]}",
          store.findById("id0").asJsonString());
      // checkAndReplace replaced the whole document, so the earlier increment to 11 and the tag
      // are gone and n is 100.
      assertEquals(100, store.findById("id1").getInt("n"));
      assertEquals("checked", store.findById("id2").getString("tag"));

      store.delete("id2");
      // After id2 is deleted and id0 is deleted by the exists(m) check, only id1 with n 100 is
      // left.
      assertTrue(store.checkAndDelete("id0", connection.newCondition().exists("m").build()));
      assertEquals(Arrays.asList(100), numbers(store.find()));
    }
  }

  @Test
  public void testDirectScanOverTablets() {
    final String path = newTable("scan", 12);
    // 12 rows at 4 per tablet gives three tablets, which is why the plan holds a union of tablet
    // streams feeding a top-k stage.
    System.setProperty(ROWS_PER_TABLET, "4");
    try (DocumentStore store = connection.getStore(path)) {
      // Trace: the even rows are n 0,2,...,10; descending gives 10,8,6,4,2,0; offset 1 drops 10;
      // limit 3 keeps 8,6,4.
      final Query query = connection.newQuery()
          .select("n")
          .where(connection.newCondition().is("tag", QueryCondition.Op.EQUAL, "even").build())
          .orderBy("n", SortOrder.DESC)
          .offset(1)
          .limit(3)
          .build();
      try (QueryResult result = store.find(query)) {
        assertEquals(QueryPath.DIRECT, path(result));
        assertTrue(plan(result).contains("UnionDocumentStream"));
        assertTrue(plan(result).contains("TopKStream"));
        final List<Document> docs = new ArrayList<>();
        result.forEach(docs::add);
        assertEquals(Arrays.asList(8, 6, 4), numbers(docs));
        // Selecting only n drops _id and tag from each returned document.
        assertEquals("{\"n\":8}", docs.get(0).asJsonString());
      }
    } finally {
      // Cleared in finally so a failed assertion does not leave four rows per tablet set for later
      // tests.
      System.clearProperty(ROWS_PER_TABLET);
    }
  }

  /**
   * Same as the stream overload, for documents collected first because the test also inspects
   * them.
   */
  private static List<Integer> numbers(List<Document> docs) {
    final List<Integer> numbers = new ArrayList<>();
    for (Document doc : docs) {
      numbers.add(doc.getInt("n"));
    }
    return numbers;
  }

  @Test
  public void testIdLookups() {
    final String path = newTable("ids", 5);
    try (DocumentStore store = connection.getStore(path)) {
      final Query idEquals = connection.newQuery()
          .where(connection.newCondition().is("_id", QueryCondition.Op.EQUAL, "id3").build()).build();
      try (QueryResult result = store.find(idEquals)) {
        // An _id equality is answered by a single materialized lookup rather than a scan.
        assertTrue(result instanceof MaterializedDocumentStream);
        assertEquals(Arrays.asList(3), numbers(result));
      }
      final Query idIn = connection.newQuery()
          .where(connection.newCondition().in("_id", Arrays.asList("id4", "id1", "nothing")).build()).build();
      try (QueryResult result = store.find(idIn)) {
        // The rows come in the order of the list.
        assertTrue(result instanceof RowkeyLookup);
        assertEquals(Arrays.asList(4, 1), numbers(result));
      }
      // Binary ids are looked up as they are.
      store.insert(connection.newDocument().setId(ByteBuffer.wrap(new byte[]{7, 1})).set("n", 71));
      final Query binaryIn = connection.newQuery()
          .where(connection.newCondition().in("_id", Arrays.asList(ByteBuffer.wrap(new byte[]{7, 1}), ByteBuffer.wrap(new byte[]{9})))
              .build())
          .build();
      // Binary ids match by bytes: {7, 1} finds n 71, and {9} finds no row.
      assertEquals(Arrays.asList(71), numbers(store.find(binaryIn)));
    }
  }

  @Test
  public void testSecondaryIndexes() {
    final String path = newTable("index", 10);
    try (JsonTable table = DBTests.getTable(path)) {
      // byTag is keyed on tag and includes n, so "select n where tag = ..." can be answered from
      // the index alone.
      DBTests.createIndex(table, "byTag", false, 0, new String[]{"tag"}, null, new String[]{"n"});
      DBTests.createIndex(table, "byN", false, 0, new String[]{"n"}, null, null);
      // The "arr" row has no tag and the array tags [x, x, y]; it is written before byTags is
      // created.
      table.insert(connection.newDocument().setId("arr").set("n", 20).set("tags", Arrays.asList("x", "x", "y")));
      DBTests.createIndex(table, "byTags", false, 0, new String[]{"tags[]"}, null, null);
    }
    try (DocumentStore store = connection.getStore(path)) {
      final Query covering = connection.newQuery().select("n")
          .where(connection.newCondition().is("tag", QueryCondition.Op.EQUAL, "odd").build())
          .build();
      try (QueryResult result = store.find(covering)) {
        // Odd n among rows 0..9 gives 1,3,5,7,9; the "arr" row has no tag and is not matched.
        assertEquals("byTag", indexUsed(result));
        assertEquals(QueryPath.DIRECT, path(result));
        assertEquals(Arrays.asList(1, 3, 5, 7, 9), numbers(result));
      }
      // The array index lists the row once per element; the row comes back once.
      final Query onArray = connection.newQuery()
          .where(connection.newCondition().is("tags[]", QueryCondition.Op.EQUAL, "x").build())
          .setOption("ojai.mapr.query.hint-using-index", "byTags").build();
      try (QueryResult result = store.find(onArray)) {
        assertEquals("byTags", indexUsed(result));
        // byTags lists "arr" once per array element, so x appears twice and DedupStream leaves one
        // row.
        assertTrue(plan(result).contains("DedupStream"));
        assertEquals(Arrays.asList(20), numbers(result));
      }
      // Not covering: the index gives the row keys, the rows come from the table.
      final Query hinted = connection.newQuery()
          .where(connection.newCondition().and()
              .is("n", QueryCondition.Op.LESS, 4)
              .is("tag", QueryCondition.Op.EQUAL, "even")
              .close().build())
          .setOption("ojai.mapr.query.hint-using-index", "byN").build();
      try (QueryResult result = store.find(hinted)) {
        assertEquals("byN", indexUsed(result));
        assertTrue(plan(result).contains("RowkeyLookup"));
        final List<Document> docs = new ArrayList<>();
        result.forEach(docs::add);
        assertEquals(Arrays.asList(0, 2), numbers(docs));
        assertEquals("even", docs.get(0).getString("tag"));
      }
    }
  }

  @Test
  public void testQueryService() {
    final String path = newTable("drill", 6);
    // Set before the store is opened and cleared in finally with the tablet size.
    System.setProperty(QUERY_SERVICE, "true");
    try (DocumentStore store = connection.getStore(path)) {
      // An order by without a limit cannot be served by the table alone.
      try (QueryResult result = store.find(connection.newQuery().select("n").orderBy("n").build())) {
        assertEquals(QueryPath.DRILL, path(result));
        final List<Integer> numbers = numbers(result);
        // Sorted here because only the set of rows is asserted on the query-service path, not
        // their order.
        numbers.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), numbers);
      }
      // Forced, with a session option that the session sets before the rows and resets after.
      final Query forced = connection.newQuery()
          .setOption("ojai.mapr.query.force-drill", true)
          .setOption("ojai.mapr.drill.exec.queue.enable", false)
          .build();
      // The forced query's plan wraps the query-service stream in a prelude and a postlude filter,
      // which set and reset the session option.
      try (QueryResult result = store.find(forced)) {
        assertEquals(QueryPath.DRILL, path(result));
        assertTrue(plan(result).contains("DrillPreludeFilter"));
        assertTrue(plan(result).contains("DrillPostludeFilter"));
        assertEquals(6, numbers(result).size());
      }
      // A scan of more tablets than the tablet limit goes to the query service too (an OR across
      // fields can use no index, not even the table's own _id order).
      System.setProperty(ROWS_PER_TABLET, "1");
      final QueryCondition acrossFields = connection.newCondition().or()
          .is("n", QueryCondition.Op.GREATER_OR_EQUAL, 0)
          .is("tag", QueryCondition.Op.EQUAL, "odd")
          .close().build();
      // n >= 0 is true for every row, so the OR matches all six.
      try (QueryResult result = store.find(connection.newQuery().where(acrossFields).build())) {
        assertEquals(QueryPath.DRILL, path(result));
      }
      // Unless the query is forced to run directly.
      try (QueryResult result = store.find(connection.newQuery().where(acrossFields)
          .setOption("ojai.mapr.query.force-direct", true).build())) {
        // force-direct overrides the tablet limit and returns all six rows on the direct path.
        assertEquals(QueryPath.DIRECT, path(result));
        assertEquals(6, numbers(result).size());
      }
    } finally {
      System.clearProperty(ROWS_PER_TABLET);
      System.clearProperty(QUERY_SERVICE);
    }
  }

  @Test
  public void testJsonQueries() {
    final String path = newTable("json", 6);
    try (DocumentStore store = connection.getStore(path)) {
      // Trace: n < 4 gives 0..3; descending gives 3,2,1,0; limit 2 keeps 3,2.
      final String json = "{\"$select\": [\"n\"], \"$where\": {\"$lt\": {\"n\": 4}}, \"$orderby\": {\"n\": \"desc\"}, \"$limit\": 2}";
      assertEquals(Arrays.asList(3, 2), numbers(store.findQuery(json)));
      final Query query = connection.newQuery(json);
      // A query rebuilt from its own JSON must equal the original and return the same rows.
      final Query copy = connection.newQuery(query.asJsonString());
      assertEquals(query, copy);
      assertEquals(Arrays.asList(3, 2), numbers(store.findQuery(copy)));
    }
  }

  @Test
  public void testTimeoutAndStreaming() throws Exception {
    final String path = newTable("stream", 4);
    try (DocumentStore store = connection.getStore(path)) {
      // A timeout makes the store wrap the result in a TimeoutDocumentFilter.
      final Query query = connection.newQuery().setTimeout(5000).build();
      final List<Document> docs = new LinkedList<>();
      // Starts with no permits, so the tryAcquire below succeeds only after the listener releases
      // one.
      final Semaphore done = new Semaphore(0);
      final CollectingDocumentListener listener = new CollectingDocumentListener(docs, done);
      try (QueryResult result = store.find(query)) {
        assertTrue(result instanceof TimeoutDocumentFilter);
        result.streamTo(listener);
        assertTrue(done.tryAcquire(5, TimeUnit.SECONDS));
      }
      // After streaming ends, the listener has recorded no exception.
      assertNull(listener.getException());
      // Rows arrive in id order id0..id3 on this unsplit table.
      assertEquals(Arrays.asList(0, 1, 2, 3), numbers(docs));
    }
  }

  @Test
  public void testTrackedWrites() {
    // Two tablets, id0..id3 and id4..id7; the tracked row "id10" lands in the first, which holds no
    // match when the query is planned.
    final String path = newTable("tracked", 8);
    // 8 rows at 4 per tablet gives id0..id3 and id4..id7; "id10" sorts after "id1" and before
    // "id2", so it lands in the first tablet.
    System.setProperty(ROWS_PER_TABLET, "4");
    // Options document that makes the writer store buffer its writes.
    final Document bufferWrites = connection.newDocument().set("ojai.mapr.documentstore.buffer-writes", true);
    try (DocumentStore writer = connection.getStore(path, bufferWrites);
         DocumentStore reader = connection.getStore(path)) {
      writer.beginTrackingWrites();
      writer.insert(connection.newDocument().setId("id10").set("n", 10));
      final String writesContext = writer.endTrackingWrites();
      final QueryCondition atLeast6 = connection.newCondition().is("n", QueryCondition.Op.GREATER_OR_EQUAL, 6).build();
      // The buffered write is not visible yet, until a query waits for it.
      assertEquals(Arrays.asList(6, 7), numbers(reader.find(atLeast6)));
      final Query waiting = connection.newQuery().where(atLeast6).waitForTrackedWrites(writesContext).build();
      // Trace: the wait makes id10 visible; the first tablet is read first and gives 10, then the
      // second gives 6, 7.
      assertEquals(Arrays.asList(10, 6, 7), numbers(reader.findQuery(waiting)));
    } finally {
      System.clearProperty(ROWS_PER_TABLET);
    }
  }

  @Test
  public void testQueryPlan() {
    final String path = newTable("plan", 3);
    try (DocumentStore store = connection.getStore(path)) {
      final Query query = connection.newQuery().offset(1).limit(1).setTimeout(1000).build();
      try (QueryResult result = store.find(query)) {
        final String plan = plan(result);
        // Source first, then each stage in the order it wraps the previous one.
        final List<String> stages = Arrays.asList("DBDocumentStream", "OffsetStream", "LimitStream",
            "TimeoutDocumentFilter");
        // Each stage must occur after the previous one in the plan text; indexOf finds only the
        // first occurrence of each name.
        int last = -1;
        for (String stage : stages) {
          assertTrue(plan, plan.indexOf(stage) > last);
          last = plan.indexOf(stage);
        }
        // Offset 1 and limit 1 on three rows leave only n 1.
        assertEquals(Arrays.asList(1), numbers(result));
      }
    }
  }

  @Test
  public void testStoreErrors() {
    try {
      // A missing table fails already at getStore, with StoreNotFoundException.
      connection.getStore(DBTests.getFullPath("jobs_no_such_table"));
      fail();
    } catch (StoreNotFoundException expected) {
    }
    // Not in try-with-resources because the test closes the store itself to check the closed
    // state.
    final DocumentStore store = connection.getStore(newTable("errors", 1));
    try {
      // An unbuilt query is rejected with a message containing "not built".
      store.findQuery(connection.newQuery());
      fail();
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage().contains("not built"));
    }
    // A built query of another implementation.
    final Query otherQuery = (Query) Proxy.newProxyInstance(Query.class.getClassLoader(),
        new Class<?>[]{Query.class}, (proxy, method, args) -> method.getName().equals("isBuilt"));
    try {
      store.findQuery(otherQuery);
      fail();
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage().contains("not a MapR OJAI query"));
    }
    // After close, findById throws TableClosedException.
    store.close();
    try {
      store.findById("id0");
      fail();
    } catch (com.galvitor.db.exceptions.TableClosedException expected) {
    }
  }
}
