/*
 * Integration tests that run queries and writes through OJAI DocumentStore objects from a
 * Connection against tables on a cluster, and assert the returned documents, the chosen QueryPath
 * (DIRECT or DRILL) and, where relevant, the index the planner reported. Most tests create or
 * fetch a table through DBTests, insert rows with known values, wait for the row count and any
 * index flush, and only then query, so results do not depend on replication timing. Expected
 * counts are computed while inserting, often from seeded Random or StringGenerator values.
 * SharedTestTable subclasses build a table once, through initialize, and hand its path to the
 * tests that reuse it. Helpers inherited from OjaiTest, such as collectStreamingFind,
 * getQueryPath, getIndexUsed and simpleQueryCheck, read stream metadata and do shared checks.
 */
package com.galvitor.ojai.store.impl;

import static com.galvitor.db.tests.utils.DBTests.waitForRowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER;
import static org.ojai.store.QueryCondition.Op.GREATER_OR_EQUAL;
import static org.ojai.store.QueryCondition.Op.LESS;
import static org.ojai.store.QueryCondition.Op.LESS_OR_EQUAL;
import static org.ojai.store.QueryCondition.Op.NOT_EQUAL;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.galvitor.db.JsonTable;
import com.galvitor.db.exceptions.TableClosedException;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.DBDocumentStream;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MultiGet;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.ojai.DBDOMDocumentReader;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.DocumentConstants;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.Connection;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.Driver;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;
import org.ojai.store.exceptions.StoreNotFoundException;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.ojai.util.Documents;

/**
 * Unchecked and raw-type warnings are suppressed for the whole class, and the class as a whole is
 * tagged as a cluster test, so every method needs a live table service reachable through
 * getConnection and DBTests.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@Category(ClusterTest.class)

public class TestOjaiDocumentStore extends OjaiTest {
  // Upper bound, in seconds, on how long the streaming finds wait for their listener before
  // returning what they have collected.
  private static final int TIMEOUT_SECONDS = 5;

  // Shared profile table filled by AppsUserProfiles in setupTest; testFind expects it to hold four
  // documents, and several tests look up fixed ids and names in it.
  private static final String TABLE_NAME = "user_profiles_doc_store";

  // Names of single-purpose tables; each test that uses one creates it through createOrGetTable,
  // then inserts its own rows.
  private static final String SIZEOF_TABLE = "sizeof_t";
  private static final String TYPEOF_TABLE = "typeof_t";
  private static final String MATCHES_TABLE = "matches_t";
  private static final String EQUALS_TABLE = "equals_t";

  // Runs once before any test: cleanupTest runs first so a table left over from an earlier run is
  // deleted before the profile table is created and filled again.
  @BeforeClass
  public static void setupTest() throws Exception {
    cleanupTest();
    AppsUserProfiles.getPopulatedTable(TABLE_NAME);
  }

  // Also called from setupTest, so each deleteTables call here must tolerate a table that does not
  // exist yet.
  @AfterClass
  public static void cleanupTest() throws IOException {
    DBTests.deleteTables(TABLE_NAME);
    DBTests.deleteTables(SIZEOF_TABLE);
    DBTests.deleteTables(TYPEOF_TABLE);
  }

  @Test
  public void testFind() throws Exception {
    // Projects only last_name and reads every row through the streaming API; with no condition the
    // count equals the number of rows in the profile table.
    try (Connection connection = getConnection()) {
      DocumentStore docStore = connection.getStore(DBTests.getFullPath(TABLE_NAME));
      assertNotNull(docStore);

      Query query = connection.newQuery()
          .select("last_name")
          .build();

      // A null last argument means the caller does not need the stream back to check its query
      // path.
      List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, null);
      assertEquals(4, docList.size());
    }
  }

  // An id that is absent yields an empty list, not an exception, while a present id yields exactly
  // one document; findByStringId also asserts that both lookups ran on the DIRECT path.
  @Test
  public void testFindById() {
    try (Connection connection = getConnection()) {
      DocumentStore docStore = connection.getStore(DBTests.getFullPath(TABLE_NAME));
      assertNotNull(docStore);

      List<Document> zoolanderList = findByStringId(connection, docStore, "Zoolander");
      assertEquals(0, zoolanderList.size());

      List<Document> smithList = findByStringId(connection, docStore, "dsimon");
      assertEquals(1, smithList.size());
    }
  }

  // Calls MultiGet directly, through the store's BaseJsonTable.
  @Test
  public void testFindByIdBatch() {
    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(DBTests.getFullPath(TABLE_NAME))) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      BaseJsonTable jsonTable = ojaiDocStore.getTable();
      assertNotNull(jsonTable);
      // MultiGet takes row keys as ByteBuffers, so each string id is first turned into key bytes
      // with IdCodec.encode.
      ByteBuffer[] ids = new ByteBuffer[2];
      ids[0] = IdCodec.encode("dsimon");
      ids[1] = IdCodec.encode("mdupont");
      // A null condition and a null field array mean no filter and no projection, so each found
      // row comes back whole; isExcludeId is passed through from the table so _id handling matches
      // the table's setting.
      MultiGet multiGet = new MultiGet(jsonTable, null, jsonTable.isExcludeId(), (String[]) null);
      List<Document> docList = multiGet.doGet(ids);
      assertEquals(2, docList.size());
    }
  }

  // Same lookup as testFindByIdBatch but with the ids in the opposite order; the assertions show
  // that doGet returns documents in the order the ids were requested, not in key order.
  @Test
  public void testFindByIdBatchUnsorted() {
    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(DBTests.getFullPath(TABLE_NAME))) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      BaseJsonTable jsonTable = ojaiDocStore.getTable();
      assertNotNull(jsonTable);
      ByteBuffer[] ids = new ByteBuffer[2];
      ids[0] = IdCodec.encode("mdupont");
      ids[1] = IdCodec.encode("dsimon");
      MultiGet multiGet = new MultiGet(jsonTable, null, jsonTable.isExcludeId(), (String[]) null);
      List<Document> docList = multiGet.doGet(ids);
      assertEquals(2, docList.size());
      // The first result must belong to the first requested id and the second to the second id.
      Assert.assertEquals(docList.get(0).getString("first_name"), "Maxime");
      Assert.assertEquals(docList.get(1).getString("last_name"), "Simon");
    }
  }

  // One requested id does not exist: doGet leaves it out rather than returning a null entry, so
  // the list shrinks from two to one and the remaining document is the one for the existing id.
  @Test
  public void testFindByIdBatchNonExistentID() {
    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(DBTests.getFullPath(TABLE_NAME))) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      BaseJsonTable jsonTable = ojaiDocStore.getTable();
      assertNotNull(jsonTable);
      ByteBuffer[] ids = new ByteBuffer[2];
      ids[0] = IdCodec.encode("Zoolander");
      ids[1] = IdCodec.encode("dsimon");
      MultiGet multiGet = new MultiGet(jsonTable, null, jsonTable.isExcludeId(), (String[]) null);
      List<Document> docList = multiGet.doGet(ids);
      assertEquals(1, docList.size());
      Assert.assertEquals(docList.get(0).getString("last_name"), "Simon");
    }
  }

  // Callers pass queries that are not yet built, so build is called here before includeId is read;
  // the expectation about _id is checked twice, once on the query flag and once by looking for an
  // "_id" key in each document's JSON text.
  private static void testIdInDoQuery(DocumentStore docStore, Query query, List<String> idList, boolean expectId) {
    query.build();
    Assert.assertEquals(expectId, ((OjaiQuery) query).includeId());

    try (DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (Document doc : docStream) {
        String id = doc.getIdString();
        assertNotNull(id);
        // Every returned id must be one of the ids in the in-list, so no other row can slip
        // through the filter.
        assertTrue(idList.contains(id));

        String lastName = doc.getString("last_name");
        assertNotNull(lastName);

        String firstName = doc.getString("first_name");
        assertNotNull(firstName);

        String docString = doc.toString();
        // toString gives the document as JSON, so the "_id": key shows up only if the projection
        // kept the id.
        assertEquals(expectId, docString.contains("\"_id\":"));

        ++docCount;
      }
      // Two, because the in-list names two ids and both exist in the profile table.
      assertEquals(2, docCount);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
    }
  }

  @Test
  public void testIdIn() {
    List<String> idList = ImmutableList.of("dsimon", "mdupont");

    try (Connection connection = getConnection();
      DocumentStore docStore = connection.getStore(DBTests.getFullPath(TABLE_NAME))) {
      assertNotNull(docStore);

      // The condition is built once and shared by all four queries, which differ only in their
      // projection.
      QueryCondition condition = connection.newCondition()
          .in(DocumentConstants.ID_FIELD, idList)
          .build();

      // Test: ("_id" in ("dsimon", "mdupont")) -- returns _id by default
      Query query = connection.newQuery().where(condition);
      testIdInDoQuery(docStore, query, idList, true);

      // Test: ("_id" in ("dsimon", "mdupont")) -- "*" field (should include _id)
      Query queryStar = connection.newQuery()
          .select("*")
          .where(condition);
      testIdInDoQuery(docStore, queryStar, idList, true);

      // Test: ("_id" in ("dsimon", "mdupont")) -- field subset (_id not included)
      Query queryFields = connection.newQuery()
          .select("last_name", "first_name")
          .where(condition);
      testIdInDoQuery(docStore, queryFields, idList, false);

      // Test: ("_id" in ("dsimon", "mdupont")) -- field subset (including _id)
      Query queryFieldsId = connection.newQuery()
          .select("last_name", "first_name", "_id")
          .where(condition);
      testIdInDoQuery(docStore, queryFieldsId, idList, true);
    }
  }

  // Creates a secondary index on last_name that also carries first_name, then checks two equality
  // queries on last_name: one served entirely from the index and one that needs a field only the
  // primary table holds.
  @Test
  public void testDirectQueries() throws Exception {
    String tablePath = DBTests.getFullPath(TABLE_NAME);
    try (JsonTable table = DBTests.getTable(TABLE_NAME)) {
      // The last array lists first_name as the extra field kept in the index, which is what lets
      // the cover query below avoid the primary table.
      DBTests.createIndex(table, "last_name_idx", false, 0, new String[]{"last_name"}, null, new String[] {"first_name"});
    }

    String LAST_NAME = "Simon";
    String FIRST_NAME = "David";
    try (Connection connection = getConnection()) {
      DocumentStore docStore = connection.getStore(tablePath);
      assertNotNull(docStore);

      // Direct cover query:
      Query coverQuery = connection.newQuery()
          .select("last_name", "first_name")
          .where(connection.newCondition()
              .is("last_name", EQUAL, LAST_NAME)
              .build())
          .build();

      try (DocumentStream coverStream = docStore.find(coverQuery)) {
        // The condition matches exactly one profile, so getSingleDocument returns that one row
        // from the stream.
        Document coverDocument = DBTests.getSingleDocument(coverStream);
        assertNotNull(coverDocument);
        assertEquals(LAST_NAME, coverDocument.getString("last_name"));
        assertEquals(FIRST_NAME, coverDocument.getString("first_name"));
        // dob is not in the projection, so it is absent from the result.
        assertNull(coverDocument.getDate("dob"));
        assertEquals(QueryPath.DIRECT, getQueryPath(coverStream));
        // A query run on the DIRECT path hands back a DBDocumentStream instance.
        assertTrue(coverStream instanceof DBDocumentStream);
      }

      // Direct non-cover query:
      Query nonCoverQuery = connection.newQuery()
          .select("last_name", "dob")
          .where(connection.newCondition()
              .is("last_name", EQUAL, LAST_NAME)
              .build())
          .build();

      try ( DocumentStream nonCoverStream = docStore.find(nonCoverQuery)) {
        Document nonCoverDocument = DBTests.getSingleDocument(nonCoverStream);
        assertNotNull(nonCoverDocument);
        assertEquals(LAST_NAME, nonCoverDocument.getString("last_name"));
        // first_name is not projected here; dob is, and it is not held in the index, so the row
        // must still be completed from the primary table while the query stays on the DIRECT path.
        assertNull(nonCoverDocument.getString("first_name"));
        assertNotNull(nonCoverDocument.getDate("dob"));
        assertEquals(QueryPath.DIRECT, getQueryPath(nonCoverStream));
      }
    }
  }

  // Range query on _id with both bounds exclusive; returned ids are compared as Java strings, so
  // the store's key order must agree with String.compareTo for these ids.
  @Test
  public void testDirectQueries_id_range() throws IOException {
    String tablePath = DBTests.getFullPath(TABLE_NAME);

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {
        assertNotNull(docStore);

        // Bounds chosen so that exactly two profile ids fall strictly between them, which the
        // count below asserts.
        String lowerBound = "dt";
        String upperBound = "rr";
        Query coverQuery = connection.newQuery()
            .select("_id", "last_name", "first_name")
            .where(connection.newCondition()
                .and()
                .is("_id", GREATER, lowerBound)
                .is("_id", LESS, upperBound)
                .close()
                .build())
            .build();

        DocumentStream docStream = docStore.find(coverQuery);

      int docCount = 0;
      for (Document doc : docStream) {
        ++docCount;
        String id = doc.getIdString();
        assertTrue(id.compareTo(lowerBound) > 0);
        assertTrue(id.compareTo(upperBound) < 0);
      }
      assertEquals(2, docCount);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
    }
  }

  // Runs one sorted, paged query and reads it three ways (streamTo, iteration, document readers),
  // checking that all three give the same single document on the expected QueryPath. For DIRECT
  // the caller must first create an index on (last_name, first_name); for DRILL the force-drill
  // option is set.
  private void testQuery_offset_limit(QueryPath queryPath) throws Exception {
    String tablePath = DBTests.getFullPath(TABLE_NAME);
    FieldPath lastPath = FieldPath.parseFrom("last_name");
    FieldPath firstPath = FieldPath.parseFrom("first_name");
    FieldPath[] fieldPaths = new FieldPath[] {lastPath, firstPath};
    try (Connection connection = getConnection()) {
      DocumentStore docStore = connection.getStore(tablePath);
      assertNotNull(docStore);

      // Sorted by last name then first name, offset 2 and limit 1 select the third row in that
      // order: offset skips two rows and limit keeps one.
      Query query = connection.newQuery()
          .select(fieldPaths)
          .orderBy(fieldPaths)
          .limit(1)
          .offset(2);

      // Only the DRILL case forces the path; for DIRECT the planner is left to choose, and the
      // assertions check that it chose the index.
      if (queryPath == QueryPath.DRILL) {
        query.setOption("ojai.mapr.query.force-drill", true);
      }

      // Options are set before build, and the same built query object is reused by all three reads
      // below.
      query.build();

      // streaming find:
      DocumentStreamRef docRef = new DocumentStreamRef();

      List<Document> streamedResult = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, docRef);
      assertEquals(1, streamedResult.size());
      Document streamedDoc = streamedResult.get(0);
      assertEquals("Simon", streamedDoc.getString("last_name"));
      assertEquals("David", streamedDoc.getString("first_name"));
      assertQueryPath(docRef.docStream, queryPath);

      // iterated find:
      List<Document> iteratedResult = new LinkedList<>();
      // Plain iteration over a second stream from the same query; it is closed by hand after its
      // path is checked.
      DocumentStream iteratedStream = docStore.find(query);
      for (Document doc : iteratedStream) {
        iteratedResult.add(doc);
      }
      assertEquals(1, iteratedResult.size());
      Document iteratedDoc = iteratedResult.get(0);
      assertEquals("Simon", iteratedDoc.getString("last_name"));
      assertQueryPath(iteratedStream, queryPath);
      iteratedStream.close();

      // "document readers" find:
      List<Document> readerResult = new LinkedList<>();
      DocumentStream readerStream = docStore.find(query);
      // documentReaders yields one reader per row; each is copied into a fresh DocumentBuilder so
      // it can be compared with the documents from the other two reads.
      Iterable<DocumentReader> readerIterable = readerStream.documentReaders();
      for (DocumentReader docReader : readerIterable) {
        DocumentBuilder docBuilder = getDriver().newDocumentBuilder();
        Documents.writeReaderToBuilder(docReader, docBuilder);
        Document doc = docBuilder.getDocument();
        readerResult.add(doc);
      }
      assertEquals(1, readerResult.size());
      Document readerDoc = readerResult.get(0);
      assertEquals("Simon", readerDoc.getString("last_name"));
      assertQueryPath(readerStream, queryPath);
      readerStream.close();

      // Compare the docs:
      assertEquals(streamedDoc, iteratedDoc);
      assertEquals(iteratedDoc, readerDoc);
    }
  }

  // The DRILL run comes first, while no index on (last_name, first_name) exists yet; the index is
  // then created and its flush awaited so the DIRECT run can be served from it.
  @Test
  public void testQuery_offset_limit() throws Exception {
    // drill-based:
    testQuery_offset_limit(QueryPath.DRILL);

    // direct:
    try (JsonTable table = DBTests.getTable(TABLE_NAME)) {
      DBTests.createIndex(table, "lnfn_idx", false, 0,
          new String[]{"last_name", "first_name"},
          null, null);
    }
    // Without waiting for the flush the new index could be missing entries, and the DIRECT run
    // could return no document.
    DBTests.waitForIndexFlush(TABLE_NAME);

    testQuery_offset_limit(QueryPath.DIRECT);
  }

  // Equality lookup on one field, read through streamTo. The query path is asserted right after
  // find and before any document arrives, and then the caller's thread waits on a semaphore that
  // the listener was given.
  private static List<Document> findByStringField(Connection connection, DocumentStore docStore,
      FieldPath fieldPath, String value, QueryPath expectedPath) {
    Query query = connection.newQuery()
        .where(connection.newCondition()
            .is(fieldPath, EQUAL, value)
            .build())
        .build();

    List<Document> docList = new LinkedList<>();
    Semaphore doneSem = new Semaphore(0);

    DocumentStream docStream = docStore.find(query);
    // The DocumentStream returned here also implements OjaiQueryProperties, which exposes the
    // chosen path.
    assertEquals(expectedPath, ((OjaiQueryProperties) docStream).getQueryPath());

    CollectingDocumentListener docListener = new CollectingDocumentListener(docList, doneSem);
    docStream.streamTo(docListener);

    try {
      // Waits for one permit for at most TIMEOUT_SECONDS; whether the permit arrived or the wait
      // ran out, the list collected so far is returned. Only an interrupt is turned into an
      // exception.
      doneSem.tryAcquire(1, TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      throw new RuntimeException("timed out waiting for result", ex);
    }

    return docList;
  }

  // Each argument must be non-null, or Preconditions throws NullPointerException; the cast means
  // the store must be an OjaiDocumentStore. The lookup is a field equality on _id, which is
  // expected to run on the DIRECT path.
  private static List<Document> findByStringId(Connection connection, DocumentStore docStore, String id) {
    Preconditions.checkNotNull(connection);
    Preconditions.checkNotNull(docStore);
    Preconditions.checkNotNull(id);
    OjaiDocumentStore ojaiStore = (OjaiDocumentStore) docStore;
    assertNotNull(ojaiStore);

    return findByStringField(connection, docStore,
        DocumentConstants.ID_FIELD, id, QueryPath.DIRECT);
  }

  // Deletes a profile through a document that carries only its _id, then looks the id up again.
  // This removes a row from the shared profile table for the rest of the run.
  @Test
  public void testDeleteById() {
    try (Connection connection = getConnection()) {
      DocumentStore docStore = connection.getStore(DBTests.getFullPath(TABLE_NAME));
      assertNotNull(docStore);

      List<Document> listBefore = findByStringId(connection, docStore, "jdoe");
      assertEquals(1, listBefore.size());

      Document idDoc = connection.newDocument();
      idDoc.set(DocumentConstants.ID_FIELD, "jdoe");
      docStore.delete(idDoc);
      // flush pushes the delete out before the second lookup, so that lookup sees the row gone.
      docStore.flush();

      List<Document> listAfter = findByStringId(connection, docStore, "jdoe");
      assertEquals(0, listAfter.size());
    }
  }

  @Test
  @Category(ClusterTest.class)
  public void testFindByOtherField() {
    try (Connection connection = getConnection()) {
      DocumentStore docStore = connection.getStore(DBTests.getFullPath(TABLE_NAME));
      assertNotNull(docStore);
      OjaiDocumentStore ojaiStore = (OjaiDocumentStore) docStore;
      assertNotNull(ojaiStore);

      List<Document> docList = findByStringField(connection, docStore,
          AppsUserProfiles.FIRST_NAME_FIELD, "David", QueryPath.DIRECT);
      assertEquals(1, docList.size());
      Document doc = docList.remove(0);
      assertNotNull(doc);

      String lastName = doc.getString(AppsUserProfiles.LAST_NAME_FIELD);
      assertEquals("Simon", lastName);
    }
  }

  // Builds a document with _id plus string fields a, b and s, inserts it through the table, and
  // returns it so callers could compare; the value lengths of s drive the sizeOf test.
  private static Document insertAbs(Connection connection, JsonTable table, String id, String a, String b, String s) {
    Document document = connection.newDocument();
    document.set("_id", id);
    document.set("a", a);
    document.set("b", b);
    document.set("s", s);
    table.insert(document);

    return document;
  }

  // Checks the event stream a DocumentReader gives for a DRILL query that projects two separate
  // elements of one array.
  @Test
  public void testBug28386() throws IOException {
    String TEST_TABLE_NAME = "testBug28386_t";
    String tablePath = DBTests.getFullPath(TEST_TABLE_NAME);
    // createOrGetTable is only used to make sure the table exists; the handle is closed right away
    // and the test works through the store's own table.
    JsonTable table = DBTests.createOrGetTable(TEST_TABLE_NAME);
    if (table != null) {
      table.close();
    }

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      JsonTable table1 = ojaiDocStore.getTable();
      assertNotNull(table1);

      table1.insert(connection.newDocument().set("_id", "1")
          .setArray("a", new int[]{1, 2, 3, 4}));
      table1.flush();
      // The insert is flushed and then the test waits until the row count reaches one, so the
      // query below sees the row.
      waitForRowCount(table1.getName(), 1);

      // force-drill sends the query down the DRILL path; selecting a[1] and a[3] keeps two of the
      // four array elements.
      Query query1 = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
          .select("a[1]").select("a[3]")
          .orderBy("a[2]")
          .build();
      DocumentStream docStream = ojaiDocStore.find(query1);
      assertEquals(QueryPath.DRILL, getQueryPath(docStream));

      int docCount = 0;
      for (DocumentReader reader : docStream.documentReaders()) {
        // The DRILL path returns readers of type DBDOMDocumentReader.
        assertTrue(reader instanceof DBDOMDocumentReader);
        assertEquals(DocumentReader.EventType.START_MAP, reader.next());
        assertEquals(DocumentReader.EventType.START_ARRAY, reader.next());
        assertEquals(DocumentReader.EventType.INT , reader.next());
        // getArrayIndex reports the element's position in the stored array, 1 and then 3, not a
        // renumbered 0 and 1, so the projection keeps the original positions.
        assertEquals(1L, reader.getArrayIndex());
        assertEquals(DocumentReader.EventType.INT , reader.next());
        assertEquals(3L, reader.getArrayIndex());
        assertEquals(DocumentReader.EventType.END_ARRAY , reader.next());
        assertEquals(DocumentReader.EventType.END_MAP, reader.next());
        // After the closing END_MAP of the top-level document, next returns null to mark the end
        // of this reader.
        assertNull(reader.next());
        ++docCount;
      }
      assertEquals(1, docCount);
    }

  }

  // sizeOf on a string compares its length. The values of s have lengths 2, 3, 4 and 1, so a
  // length of at least 3 matches ids 2 and 3, and a length of at most 2 matches ids 1 and 4.
  @Test
  public void testFind_sizeOf() throws IOException {
    String tablePath = DBTests.getFullPath(SIZEOF_TABLE);
    JsonTable table = DBTests.createOrGetTable(SIZEOF_TABLE);
    if (table != null) {
      table.close();
    }

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      JsonTable table1 = ojaiDocStore.getTable();
      assertNotNull(table1);

      insertAbs(connection, table1, "1", "a1", "b1", "s2");
      insertAbs(connection, table1, "2", "a2", "b2", "s33");
      insertAbs(connection, table1, "3", "a3", "b3", "s444");
      insertAbs(connection, table1, "4", "a4", "b4", "s");
      waitForRowCount(table1.getName(), 4);

      QueryCondition queryCondSizeOf = connection.newCondition().sizeOf("s", QueryCondition.Op.GREATER_OR_EQUAL, 3).build();
      // This first query goes through the JsonTable find API with a condition and a field list,
      // not through an OJAI Query.
      DocumentStream tableStream = table1.find(queryCondSizeOf, new String[] {"a", "b", "s"});

      int docCount = 0;
      for (Document doc : tableStream) {
        String s = doc.getString("s");
        assertTrue(s.length() >= 3);
        ++docCount;
      }
      assertEquals(2, docCount);

      Query querySortedSizeOf = connection.newQuery().select("a", "b", "s")
          .where(connection.newCondition().sizeOf("s", QueryCondition.Op.LESS_OR_EQUAL, 2).build())
          .orderBy("b")
          .build();
      DocumentStream drillStream = docStore.find(querySortedSizeOf);

      docCount = 0;
      // Starts at the empty string, which sorts before every non-empty b, so the first comparison
      // always passes; afterwards each b must be strictly greater than the previous one, proving
      // ascending order.
      String lastB = "";
      for (Document doc : drillStream) {
        String s = doc.getString("s");
        assertTrue(s.length() <= 2);
        String b = doc.getString("b");
        assertTrue(b.compareTo(lastB) > 0);
        lastB = b;
        ++docCount;
      }
      assertEquals(2, docCount);
    }
  }

  // Inserts a document whose field v is either a String or an Integer and whose field t records a
  // type label; any other type of v throws IllegalArgumentException, and a null v fails on
  // v.getClass().
  private static Document insertVts(Connection connection, JsonTable table, String id, Object v, String t) {
    Document document = connection.newDocument();
    document.set("_id", id);
    document.set("t", t);

    if (v instanceof String) {
      document.set("v", (String) v);
    } else if (v instanceof Integer) {
      document.set("v", (int) v);
    } else {
      throw new IllegalArgumentException("no case for v of type " + v.getClass());
    }

    table.insert(document);

    return document;
  }

  // typeOf and notTypeOf on field v: row 1 holds a string and row 2 an int, so each query returns
  // the other row. Field t is only stored and is never queried.
  @Test
  public void testFind_typeOf() throws IOException {
    String tablePath = DBTests.getFullPath(TYPEOF_TABLE);
    JsonTable table = DBTests.createOrGetTable(TYPEOF_TABLE);
    if (table != null) {
      table.close();
    }

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      JsonTable table1 = ojaiDocStore.getTable();
      assertNotNull(table1);

      insertVts(connection, table1, "1", "foo",  Value.Type.STRING.toString());
      insertVts(connection, table1, "2", 17,  Value.Type.INT.toString());
      waitForRowCount(table1.getName(), 2);

      // typeOf:
      Query queryTypeOf = connection.newQuery().where(connection.newCondition()
          .typeOf("v", Value.Type.STRING).build()).build();

      DocumentStream typeOfDrillStream = docStore.find(queryTypeOf);

      int docCount = 0;
      for (Document doc : typeOfDrillStream) {
        String id = doc.getIdString();
        assertEquals("1", id);
        ++docCount;
      }
      assertEquals(1, docCount);

      // notTypeOf:
      Query queryNotTypeOf = connection.newQuery().where(connection.newCondition()
          .notTypeOf("v", Value.Type.STRING).build()).build();

      DocumentStream notTypeOfDrillStream = docStore.find(queryNotTypeOf);
      docCount = 0;
      for (Document doc : notTypeOfDrillStream) {
        String id = doc.getIdString();
        assertEquals("2", id);
        ++docCount;
      }
      assertEquals(1, docCount);
    }
  }

  // Inserts a document with only _id and the string field s.
  private static Document insertS(Connection connection, JsonTable table, String id, String s) {
    Document document = connection.newDocument();
    document.set("_id", id);
    document.set("s", s);
    table.insert(document);

    return document;
  }

  // matches applies the regex to the whole value, not to a substring: "[0-9]+" accepts the
  // all-digit value of row 2 and rejects the value of row 1, and notMatches returns the opposite
  // row.
  @Test
  public void testFind_matches() throws IOException {
    String tablePath = DBTests.getFullPath(MATCHES_TABLE);
    JsonTable table = DBTests.createOrGetTable(MATCHES_TABLE);
    if (table != null) {
      table.close();
    }

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      JsonTable table1 = ojaiDocStore.getTable();
      assertNotNull(table1);

      insertS(connection, table1, "1", "foo");
      insertS(connection, table1, "2", "42");
      waitForRowCount(table1.getName(), 2);

      // matches:
      String regex = "[0-9]+";

      Query queryMatches = connection.newQuery().where(connection.newCondition()
          .matches("s", regex).build()).build();
      DocumentStream matchesDrillStream = docStore.find(queryMatches);

      int docCount = 0;
      for (Document doc : matchesDrillStream) {
        String id = doc.getIdString();
        assertEquals("2", id);
        ++docCount;
      }
      assertEquals(1, docCount);

      // notMatches:
      Query queryNotMatches = connection.newQuery().where(connection.newCondition()
          .notMatches("s", regex).build()).build();
      DocumentStream notMatchesDrillStream = docStore.find(queryNotMatches);

      docCount = 0;
      for (Document doc : notMatchesDrillStream) {
        String id = doc.getIdString();
        assertEquals("1", id);
        ++docCount;
      }
      assertEquals(1, docCount);
    }
  }

  // Copies the varargs into a new mutable LinkedList, in order, so Document.set receives a List
  // value; with no items the list is empty.
  private static List<Object> makeList(Object... items) {
    List<Object> list= new LinkedList<>();
    for (Object o : items) {
      list.add(o);
    }

    return list;
  }

  // Inserts a document whose field list holds the given items in order, so the equals test can
  // match whole lists.
  private static Document insertL(Connection connection, JsonTable table, String id, Object... items) {
    Document document = connection.newDocument();
    document.set("_id", id);
    document.set("list", makeList(items));
    table.insert(document);

    return document;
  }

  // equals compares the whole list, element by element and in order: row 2 stores exactly [42, 17]
  // and matches; row 1 holds three strings and matches only notEquals. Both queries are expected
  // on the DIRECT path.
  @Test
  public void testFind_equals() throws IOException {
    String tablePath = DBTests.getFullPath(EQUALS_TABLE);
    JsonTable table = DBTests.createOrGetTable(EQUALS_TABLE);
    if (table != null) {
      table.close();
    }

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      JsonTable table1 = ojaiDocStore.getTable();
      assertNotNull(table1);

      insertL(connection, table1, "1", "foo",  "Bar", "Baz");
      insertL(connection, table1, "2", 42,  17);
      waitForRowCount(table1.getName(), 2);

      // equals:
      Query equalsQuery = connection.newQuery().where(connection.newCondition()
          .equals("list", makeList(42, 17)).build()).build();
      DocumentStream equalsStream = docStore.find(equalsQuery);

      int docCount = 0;
      for (Document doc : equalsStream) {
        String id = doc.getIdString();
        assertEquals("2", id);
        ++docCount;
      }
      assertEquals(1, docCount);
      assertQueryPath(equalsStream, QueryPath.DIRECT);

      // notEquals:
      Query notEqualsQuery = connection.newQuery().where(connection.newCondition()
          .notEquals("list", makeList(42, 17)).build()).build();
      DocumentStream notEqualsDrillStream = docStore.find(notEqualsQuery);

      docCount = 0;
      for (Document doc : notEqualsDrillStream) {
        String id = doc.getIdString();
        assertEquals("1", id);
        ++docCount;
      }
      assertEquals(1, docCount);
      assertQueryPath(notEqualsDrillStream, QueryPath.DIRECT);
    }
  }

  // Inserts through the DocumentStore rather than a JsonTable, so the writes take part in the
  // store's write tracking.
  private static void insertFoo(Connection connection, DocumentStore docStore, String id, int foo) {
    Document doc = connection.newDocument();
    doc.setId(id);
    doc.set("foo", foo);
    docStore.insert(doc);
  }

  // Shared table for the write-tracking tests: initialize only makes sure the table exists and
  // loads no rows, which is why getNumRows reports zero.
  private final static SharedTestTable sharedTable28535 = new SharedTestTable("bug28535") {
    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      String tableName = DBTests.getFullPath(rawTableName);

      JsonTable table = DBTests.createOrGetTable(rawTableName);
      if (table != null) {
        table.close();
      }
      return tableName;
    }

    @Override
    public long getNumRows() {
      return 0;
    }
  };

  // beginTrackingWrites rejects a context string it did not produce with IllegalArgumentException,
  // so the assertTrue(false) after it is never reached.
  @Test(expected = IllegalArgumentException.class)
  @Category(ClusterTest.class)
  public void testWaitForCommitInvalid1() throws IOException {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable28535.prepare(connection);
      try (DocumentStore docStore = connection.getStore(tableName)) {
        // new String gives a distinct String instance, so the argument cannot be the same object
        // as any context the store handed out.
        docStore.beginTrackingWrites(new String("invalid"));
        assertTrue(false);
      }
    }
  }

  // A second beginTrackingWrites with no endTrackingWrites in between throws
  // IllegalStateException.
  @Test(expected = IllegalStateException.class)
  @Category(ClusterTest.class)
  public void testWaitForCommitInvalid2() throws IOException {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable28535.prepare(connection);
      try (DocumentStore docStore = connection.getStore(tableName)) {
        // begin twice without an end
        docStore.beginTrackingWrites();
        docStore.beginTrackingWrites();
        assertTrue(false);
      }
    }
  }

  // After a full begin and end cycle, beginning again and then beginning once more with the saved
  // context is still a nested begin, and it throws IllegalStateException.
  @Test(expected = IllegalStateException.class)
  @Category(ClusterTest.class)
  public void testWaitForCommitInvalid3() throws IOException {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable28535.prepare(connection);
      try (DocumentStore docStore = connection.getStore(tableName)) {
        // end after begin
        docStore.beginTrackingWrites();
        String ctx = docStore.endTrackingWrites();
        // begin again, specify ctx
        docStore.beginTrackingWrites();
        docStore.beginTrackingWrites(ctx);
        assertTrue(false);
      }
    }
  }

  // Tracks three inserts, then passes the context from endTrackingWrites to the query through
  // waitForTrackedWrites, so the query sees those writes without a flush or row-count wait. Of the
  // values 7, 16 and 23 only 23 is at least 17, so one row matches.
  @Test
  @Category(ClusterTest.class)
  public void testWaitForCommit() throws IOException {
    try (Connection connection = getConnection()) {
      String rawTableName = "wait_one";
      // Both the raw name and the full path are registered for cleanup.
      addCleanupTable(rawTableName);
      JsonTable table = DBTests.createOrGetTable(rawTableName);
      if (table != null) {
        table.close();
      }
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        // beginTrackingWrites must come before the inserts and endTrackingWrites after them; only
        // the writes between the two calls are covered by the returned context.
        docStore.beginTrackingWrites();
        insertFoo(connection, docStore, "1", 7);
        insertFoo(connection, docStore, "2", 16);
        insertFoo(connection, docStore, "3", 23);
        String commitContext = docStore.endTrackingWrites();

        Query query = connection.newQuery()
            .waitForTrackedWrites(commitContext)
            .select("foo")
            .where(connection.newCondition()
                .is("foo", QueryCondition.Op.GREATER_OR_EQUAL, 17)
                .build())
            .build();

        try (DocumentStream docStream = docStore.find(query)) {
          int docCount = 0;
          for (Document doc : docStream) {
            int foo = doc.getInt("foo");
            assertTrue(foo >= 17);
            ++docCount;
          }
          assertEquals(1, docCount);
        }
      }
    }
  }

  // Range query over an index on v1 sorted DESC. The seeded Random keeps the data the same from
  // run to run, and matchCount is computed while inserting, so the expected count needs no
  // hard-coded number.
  @Test
  public void testQuery_bug27718() throws Exception {
    try (Connection connection = getConnection()) {
      String rawTableName = "bug27718";
      addCleanupTable(rawTableName);
      int nRows = 300;

      int matchCount = 0;
      String tableName;
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        tableName = tablePath.toString();

        DBTests.createIndex(table, rawTableName + "_idx", false, 0,
            new String[]{"v1"}, new SortOrder[]{SortOrder.DESC}, null);

        Random random = new Random(27718);
        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          String id = Integer.toString(i);
          doc.setId(id);

          // 200 - nextInt(400) ranges from 200 down to -199; the query window (-100, 100] takes
          // roughly half of that range.
          int v1 = 200 - random.nextInt(400);
          doc.set("v1", v1);

          table.insert(doc);

          // Mirrors the query condition exactly: greater than -100 and at most 100.
          if (v1 > -100 && v1 <= 100) {
            ++matchCount;
          }
        }
      }
      assertTrue(matchCount > 0);

      // The index flush and the row-count wait must both finish before the query, or the index
      // could return fewer rows than matchCount.
      DBTests.waitForIndexFlush(rawTableName);
      waitForRowCount(rawTableName, nRows);
      // run query
      Query query = connection.newQuery()
          .select("v1", "_id")
          .where(connection.newCondition()
              .and()
              .is("v1", QueryCondition.Op.GREATER, -100)
              .is("v1", QueryCondition.Op.LESS_OR_EQUAL, 100)
              .close()
              .build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.parseInt(id) > 0);

          int v1 = doc.getInt("v1");
          assertTrue(v1 > -100);
          assertTrue(v1 <= 100);
          ++docCount;
        }
        assertEquals(matchCount, docCount);
      }
    }
  }

  // Same data and range query as the DESC-index test, but the index is created through a different
  // createIndex overload and the query names it through the hint-using-index option.
  @Test
  public void testQuery_bug29191_project_hashedIndex() throws Exception {
    try (Connection connection = getConnection()) {
      String rawTableName = "bug29191";
      addCleanupTable(rawTableName);
      int nRows = 300;

      int matchCount = 0;
      String indexName = "bug29191_idx";
      String tableName;
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        tableName = tablePath.toString();

        DBTests.createIndex(table.getPath().toString(), indexName, new String[] {"v1"}, null, true, 10);

        Random random = new Random(29191);
        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          String id = Integer.toString(i);
          doc.setId(id);

          int v1 = 200 - random.nextInt(400);
          doc.set("v1", v1);

          table.insert(doc);

          if (v1 > -100 && v1 <= 100) {
            ++matchCount;
          }
        }
      }
      assertTrue(matchCount > 0);

      DBTests.waitForIndexFlush(rawTableName);
      waitForRowCount(rawTableName, nRows);
      // run query
      Query query = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .select("v1", "_id")
          .where(connection.newCondition()
              .and()
              .is("v1", QueryCondition.Op.GREATER, -100)
              .is("v1", QueryCondition.Op.LESS_OR_EQUAL, 100)
              .close()
              .build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.parseInt(id) > 0);

          int v1 = doc.getInt("v1");
          assertTrue(v1 > -100);
          assertTrue(v1 <= 100);
          ++docCount;
        }
        assertEquals(matchCount, docCount);
      }
    }
  }

  // Shared skeleton for one index-range test per value type. A subclass fills two fields per row
  // (one per Direction), then doneInserting picks the median of each column, and testQueries
  // checks GREATER and LESS against that median. setDocFields must run for every row before
  // doneInserting, and doneInserting before testQueries, because setCondition reads the medians
  // that doneInserting sets.
  public static abstract class Bug27711 {
    /**
     * With 83 rows the median sits at index 41, leaving 41 values below and 41 above it when all
     * values are distinct, which is the count each query expects.
     */
    public static final int NROWS = 83;
    /**
     * Scale of the generated numbers; the float and int cases derive their value ranges from it.
     */
    protected final static int BOUND = 100;

    /**
     * ASC and DESC label the two fields of each row: index selects the row of the value and mid
     * arrays, and suffix is appended both to the field name and to the name of the index built
     * over it.
     */
    public enum Direction {
      ASC(0, "_asc"),
      DESC(1, "_desc");

      private final int index;
      private final String suffix;
      Direction(int index, String suffix) {
        this.index = index;
        this.suffix = suffix;
      }
      public int getIndex() {
        return index;
      }

      public String getSuffix() {
        return suffix;
      }
    }

    /**
     * Count of rows seen by setDocFields; it is the column written next and, after the last row,
     * the length used to find the median.
     */
    protected int rowCount = 0;

    /**
     * Seeded so the generated values, and hence the medians, are the same on every run.
     */
    protected final Random random = new Random(27711);

    /**
     * Takes the simple part of a nested class name after the last '$' and appends "_t", so an
     * instance of Bug27711Int gives "Bug27711Int_t".
     */
    public String getRawTableName() {
      String className = this.getClass().getName();
      return className.substring(className.lastIndexOf('$') + 1) + "_t";
    }

    /**
     * Runs one comparison against the median of the chosen column, projecting that column and _id.
     * Besides checking each value, it asserts that the DIRECT path was used with the index named
     * rawTableName + suffix + "_idx", the name testQuery_bug27711 gives when it creates that
     * index.
     */
    private void testQuery(Connection connection, String rawTableName, String fieldName, QueryCondition.Op op,
                           Direction dir, DocumentStore docStore) {
      QueryCondition cond = connection.newCondition();
      setCondition(fieldName, cond, op, dir);
      Query query = connection.newQuery()
          .select(fieldName + dir.getSuffix(), "_id")
          .where(cond.build())
          .build();
      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.parseInt(id) > 0);
          assertCmp(doc, fieldName, op, dir);
          ++docCount;
        }
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        // NROWS divided by the two directions is 83 / 2 = 41 in integer division, the count of
        // values strictly on one side of the median.
        assertEquals(NROWS/Direction.values().length, docCount);
        String indexName = rawTableName + dir.getSuffix() + "_idx";
        assertEquals(indexName, getIndexUsed(docStream));
      }
    }

    /**
     * Runs GREATER and then LESS on the same column; no equality case is tested, so the median row
     * itself never counts.
     */
    public void testQueries(Connection connection, String rawTableName, String fieldName, Direction dir, DocumentStore docStore) {
      testQuery(connection, rawTableName, fieldName, QueryCondition.Op.GREATER, dir, docStore);
      testQuery(connection, rawTableName, fieldName, QueryCondition.Op.LESS, dir, docStore);
    }

    /**
     * setDocFields writes one row's two values and records them, doneInserting computes the
     * medians, setCondition adds the comparison to a condition, and assertCmp checks a returned
     * value against the median.
     */
    public abstract void setDocFields(Document doc, String fieldName);
    public abstract void doneInserting();
    public abstract void setCondition(String fieldName, QueryCondition cond, QueryCondition.Op op, Direction dir);
    public abstract void assertCmp(Document doc, String fieldName, QueryCondition.Op op, Direction dir);
  }

  // Float case: values are spread over [0, BOUND).
  private static class Bug27711Float extends Bug27711 {
    /**
     * Static, so the recorded values live in the class rather than in each instance; rows 0 to 82
     * of each column are written once per run of the test.
     */
    private static final float[][] value = new float[Direction.values().length][NROWS];
    private final float[] mid = new float[Direction.values().length];

    public Bug27711Float() {}

    @Override
    public void setDocFields(Document doc, String fieldName) {
      // nextFloat lies in [0, 1), so scaling by BOUND gives a value in [0, 100).
      float v0 = BOUND * random.nextFloat();
      value[Direction.ASC.getIndex()][rowCount] = v0;
      doc.set(fieldName + Direction.ASC.getSuffix(), v0);

      float v1 = BOUND * random.nextFloat();
      value[Direction.DESC.getIndex()][rowCount] = v1;
      doc.set(fieldName + Direction.DESC.getSuffix(), v1);

      ++rowCount;
    }

    @Override
    public void doneInserting() {
      // Sorts each column in place and takes the middle element; after 83 rows rowCount / 2 is 41.
      for (int i = 0; i < Direction.values().length; ++i) {
        Arrays.sort(value[i]);
        mid[i] = value[i][rowCount / 2];
      }
    }

    @Override
    public void setCondition(String fieldName, QueryCondition cond, QueryCondition.Op op, Direction dir) {
      cond.is(fieldName + dir.getSuffix(), op, mid[dir.getIndex()]);
    }

    @Override
    public void assertCmp(Document doc, String fieldName, QueryCondition.Op op, Direction dir) {
      // Only GREATER and LESS have a check; any other operator throws
      // UnsupportedOperationException.
      float v = doc.getFloat(fieldName + dir.getSuffix());
      switch (op) {
        case GREATER:
          assertTrue(v > mid[dir.getIndex()]);
          break;
        case LESS:
          assertTrue(v < mid[dir.getIndex()]);
          break;
        default:
          throw new UnsupportedOperationException("no case for " + op);
      }
    }
  }

  // Int case: same protocol as the float case with integers.
  private static class Bug27711Int extends Bug27711 {
    private static final int[][] value = new int[Direction.values().length][NROWS];
    private final int[] mid = new int[Direction.values().length];

    public Bug27711Int() {}

    @Override
    public void setDocFields(Document doc, String fieldName) {
      // nextInt(2 * BOUND) lies in 0 to 199, so BOUND minus it lies in -99 to 100.
      int v0 = BOUND - random.nextInt(2 * BOUND);
      value[Direction.ASC.getIndex()][rowCount] = v0;
      doc.set(fieldName + Direction.ASC.getSuffix(), v0);

      int v1 = BOUND - random.nextInt(2 * BOUND);
      value[Direction.DESC.getIndex()][rowCount] = v1;
      doc.set(fieldName + Direction.DESC.getSuffix(), v1);

      ++rowCount;
    }

    @Override
    public void doneInserting() {
      for (int i = 0; i < Direction.values().length; ++i) {
        Arrays.sort(value[i]);
        mid[i] = value[i][rowCount / 2];
      }
    }

    @Override
    public void setCondition(String fieldName, QueryCondition cond, QueryCondition.Op op, Direction dir) {
      cond.is(fieldName + dir.getSuffix(), op, mid[dir.getIndex()]);
    }

    @Override
    public void assertCmp(Document doc, String fieldName, QueryCondition.Op op, Direction dir) {
      int v = doc.getInt(fieldName + dir.getSuffix());
      switch (op) {
        case GREATER:
          assertTrue(v > mid[dir.getIndex()]);
          break;
        case LESS:
          assertTrue(v < mid[dir.getIndex()]);
          break;
        default:
          throw new UnsupportedOperationException("no case for " + op);
      }
    }
  }

  // String case: values come from a StringGenerator seeded for this test, and the median is found
  // with Java's natural String order.
  private static class Bug27711String extends Bug27711 {
    private static final String[][] value = new String[Direction.values().length][NROWS];
    private final String[] mid = new String[Direction.values().length];
    private final StringGenerator stringGenerator = new StringGenerator(32, 27711);

    public Bug27711String() {}

    @Override
    public void setDocFields(Document doc, String fieldName) {
      // nextUniqueString is used for every value, so within a column no two rows share a value.
      String v0 = stringGenerator.nextUniqueString();
      value[Direction.ASC.getIndex()][rowCount] = v0;
      doc.set(fieldName + Direction.ASC.getSuffix(), v0);

      String v1 = stringGenerator.nextUniqueString();
      value[Direction.DESC.getIndex()][rowCount] = v1;
      doc.set(fieldName + Direction.DESC.getSuffix(), v1);

      ++rowCount;
    }

    @Override
    public void doneInserting() {
      for (int i = 0; i < Direction.values().length; ++i) {
        Arrays.sort(value[i]);
        mid[i] = value[i][rowCount / 2];
      }
    }

    @Override
    public void setCondition(String fieldName, QueryCondition cond, QueryCondition.Op op, Direction dir) {
      cond.is(fieldName + dir.getSuffix(), op, mid[dir.getIndex()]);
    }

    @Override
    public void assertCmp(Document doc, String fieldName, QueryCondition.Op op, Direction dir) {
      String v = doc.getString(fieldName + dir.getSuffix());
      switch (op) {
        case GREATER:
          // String.compareTo decides the expected side of the median, so the store's order for
          // these strings must agree with it for the check to pass.
          assertTrue(v.compareTo(mid[dir.getIndex()]) > 0);
          break;
        case LESS:
          assertTrue(v.compareTo(mid[dir.getIndex()]) < 0);
          break;
        default:
          throw new UnsupportedOperationException("no case for " + op);
      }
    }
  }

  // Each case is built by reflection; getConstructor finds only public constructors, so each
  // private nested class declares a public no-argument one.
  private static final Class<?>[] bug27711Case = new Class<?>[] {
      Bug27711Float.class,
      Bug27711Int.class,
      Bug27711String.class
  };

  // For each value type: creates a table with an ascending index on the _asc field and a
  // descending index on the _desc field, loads 83 rows, computes the medians, and runs both
  // comparisons against both indexes.
  @Test
  public void testQuery_bug27711() throws Exception {
    // Produces a different field name for each of the three cases from one seeded generator.
    StringGenerator fieldGenerator = new StringGenerator(5, 27711);

    for (Class<?> klass : bug27711Case) {
      Bug27711 test = (Bug27711) klass.getConstructor().newInstance();

      String rawTableName = test.getRawTableName();
      String fieldName = fieldGenerator.nextUniqueString();

      try (Connection connection = getConnection();
           JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        addCleanupTable(rawTableName);
        Path tablePath = table.getPath();
        String tableName = tablePath.toString();

        // Index names are rawTableName + suffix + "_idx", the exact names testQuery later expects
        // from getIndexUsed.
        DBTests.createIndex(table, rawTableName + Bug27711.Direction.ASC.getSuffix() + "_idx", false, 0,
            new String[]{fieldName + Bug27711.Direction.ASC.getSuffix()}, null, null);

        DBTests.createIndex(table, rawTableName + Bug27711.Direction.DESC.getSuffix() + "_idx", false, 0,
            new String[]{fieldName + Bug27711.Direction.DESC.getSuffix()}, new SortOrder[]{SortOrder.DESC}, null);

        for (int i = 1; i <= Bug27711.NROWS; ++i) {
          Document doc = connection.newDocument();
          doc.setId(Integer.toString(i));

          test.setDocFields(doc, fieldName);

            table.insert(doc);
          }
        // Must run after the last insert and before the queries, since it sorts the recorded
        // values and sets the medians the conditions use.
        test.doneInserting();

        // Both waits come before the store is opened, so the queries see all 83 rows both in the
        // table and in each index.
        DBTests.waitForRowCount(rawTableName, Bug27711.NROWS);
        DBTests.waitForIndexFlush(rawTableName);

        try (DocumentStore docStore = connection.getStore(tableName)) {
          test.testQueries(connection, rawTableName, fieldName, Bug27711.Direction.ASC, docStore);
          test.testQueries(connection, rawTableName, fieldName, Bug27711.Direction.DESC, docStore);
        }
      }
    }
  }

  // Shared table of 17 rows, ids "1" to "17", each with a unique string s1, plus an index on s1;
  // indexName stays null until initialize has run.
  private static class SharedTable27809 extends SharedTestTable {
    public SharedTable27809() {
      super("bug27809");
    }
    private String indexName;

    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        String tableName = tablePath.toString();

        indexName = rawTableName + "_idx";
        DBTests.createIndex(table, indexName, false, 0,
            new String[]{"s1"}, null, null);

        StringGenerator stringGenerator = new StringGenerator(32, 27809);

        // getNumRows gives the row count used both to load the table and by tests that check full
        // scans.
        int nRows = (int) getNumRows();
        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          doc.setId(Integer.toString(i));

          String s1 = stringGenerator.nextUniqueString();
          doc.set("s1", s1);

          table.insert(doc);
        }

        return tableName;
      }
    }

    @Override
    public long getNumRows() {
      return 17L;
    }

    public String getIndexName() {
      return indexName;
    }
  }

  // One instance for the whole class, so every test that prepares it gets the same table.
  private static final SharedTable27809 sharedTable27809 = new SharedTable27809();

  // A projection of s1 with no condition is expected to be answered from the index on s1 on the
  // DIRECT path, returning all 17 rows.
  @Test
  public void testQuery_bug27809() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27809.prepare(connection);

      Query query = connection.newQuery().select("s1").build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String s1 = doc.getString("s1");
          assertNotNull(s1);
          ++docCount;
        }
        assertEquals(sharedTable27809.getNumRows(), docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        assertEquals(sharedTable27809.getIndexName(), getIndexUsed(docStream));
      }
    }
  }

  // Shared table of 17 rows where only even ids carry a string s. The counters record how many
  // rows have s, how many of those strings have length 2, and the last such string, for tests of
  // exists, typeOf and sizeOf.
  private static class SharedTable27024 extends SharedTestTable {
    public SharedTable27024() {
      super("bug27024");
    }

    private final int nRows = 17;
    private int nonNullStrings;
    private String indexName = null;
    private int length2Strings;
    private String lastSizeOf2String;

    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        String tableName = tablePath.toString();

        indexName = rawTableName + "_idx";
        DBTests.createIndex(table, indexName, false, 0,
            new String[]{"s"}, null, null);

        // Counters are reset before loading, so a second run of initialize does not add to the
        // first run's totals.
        nonNullStrings = 0;
        length2Strings = 0;
        lastSizeOf2String = null;
        StringGenerator stringGenerator = new StringGenerator(32, 27024);
        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          String id = Integer.toString(i);
          doc.setId(id);

          doc.set("i", i);
          // Even i from 2 to 16 gives 8 rows with s; the 9 odd rows lack the field.
          if (i % 2 == 0) {
            ++nonNullStrings;
            String s = stringGenerator.nextUniqueString();
            // Only the first string is cut to two characters, since lastSizeOf2String is set just
            // below, so at least one string of length 2 exists; any later string counts only if
            // the generator itself produced length 2.
            if (null == lastSizeOf2String) {
              s = s.substring(0, 2);
            }
            if (s.length() == 2) {
              ++length2Strings;
              lastSizeOf2String = s;
            }
            doc.set("s", s);
          }

          table.insert(doc);
        }

        return tableName;
      }
    }

    @Override
    public long getNumRows() {
      return nRows;
    }

    public int getNonNullStrings() {
      return nonNullStrings;
    }

    public int getLength2Strings() { return length2Strings; }

    public String getLastSizeOf2String() { return lastSizeOf2String; }

    public String getIndexName() {
      return indexName;
    }
  }

  private static SharedTable27024 sharedTable27024 = new SharedTable27024();

  // Runs an exists("s") query and checks that every row carries s, that the count equals the rows
  // holding s, and that the named index served the query on the DIRECT path.
  private static void bug27024_querySExists(Connection connection, String tableName, Query query,
                                            int nonNullStrings, String indexName) {
    try (DocumentStore docStore = connection.getStore(tableName);
         DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (Document doc : docStream) {
        String id = doc.getIdString();
        assertTrue(Integer.valueOf(id) > 0);
        String s = doc.getString("s");
        assertNotNull(s);
        ++docCount;
      }
      assertEquals(nonNullStrings, docCount);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
    }
  }

  // Tests exists and notExists on s, each with and without _id in the projection. exists must use
  // the index on s; notExists must still run on the DIRECT path, and the expected count is nRows -
  // nonNullStrings, which is 17 - 8 = 9.
  @Test
  public void testQuery_bug27024() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27024.prepare(connection);
      int nonNullStrings = sharedTable27024.getNonNullStrings();
      int nRows = (int) sharedTable27024.getNumRows();
      String indexName = sharedTable27024.getIndexName();
      assertTrue(nonNullStrings > 0);
      // Guards the test data: if every row had s, the notExists queries would find nothing and
      // prove nothing.
      assertNotEquals(nRows, nonNullStrings);

      // query exists.
      Query querySExists = connection.newQuery().select("s")
          .where(connection.newCondition().exists("s").build())
          .build();

      bug27024_querySExists(connection, tableName, querySExists, nonNullStrings, indexName);

      // query exists id.
      Query querySExistsId = connection.newQuery().select("s", "_id")
          .where(connection.newCondition().exists("s").build())
          .build();

      bug27024_querySExists(connection, tableName, querySExistsId, nonNullStrings, indexName);

      // query not exists.
      Query querySNotExists = connection.newQuery().select("s")
          .where(connection.newCondition().notExists("s").build())
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(querySNotExists)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.valueOf(id) > 0);
          String s = doc.getString("s");
          assertNull(s);
          ++docCount;
        }
        assertEquals(nRows - nonNullStrings, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
      }

      // query not exists id.
      Query querySNotExistsId = connection.newQuery().select("s", "_id")
          .where(connection.newCondition().notExists("s").build())
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(querySNotExistsId)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.valueOf(id) > 0);
          String s = doc.getString("s");
          assertNull(s);
          ++docCount;
        }
        assertEquals(nRows - nonNullStrings, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
      }
    }
  }

  // Loads 286 groups of five documents whose nested field i.a.b takes the values -97, -101, -201,
  // -301 and -401, with an index on i.a.b. The query combines EQUAL -97 with GREATER_OR_EQUAL -100
  // on the same field; only -97 meets both, so each group yields one row.
  @Test
  @Category(ClusterTest.class)
  public void test_bug27560() throws Exception {
    String rawTableName = "equals_not_all";
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection();
      JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      DBTests.createIndex(table, "equals_not_all_idx", false, 0, new String[] {"i.a.b"}, null, null);

      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);
      try (DocumentStore docStore = connection.getStore(tableName)) {
        int nGroup = 286;
        int[] iValue = {-97, -101, -201, -301, -401};
        int waitFor = 0;

        for (int i = 1; i <= nGroup; ++i) {
          for (int j = 0; j < iValue.length; ++j) {
            Document doc = connection.newDocument();
            // The j digit is concatenated before the offset, because * binds tighter than +: for j
            // = 2 and i = 3 the id is "record2" + 10, that is "record210". Since j is one digit,
            // ids stay unique.
            doc.setId("record" + j + (i - 1) * iValue.length);
            Document aDoc = connection.newDocument();
            aDoc.set("b", iValue[j]);
            aDoc.set("k", "foo");
            Document iDoc = connection.newDocument();
            iDoc.set("a", aDoc);
            doc.set("i", iDoc);
            doc.set("j", j);

            docStore.insert(doc);
            // Counts every insert so the row-count wait below needs no separate arithmetic; 286 *
            // 5 = 1430.
            ++waitFor;
          }
        }

        DBTests.waitForIndexFlush(rawTableName);
        DBTests.waitForRowCount(rawTableName, waitFor);

        Query query = connection.newQuery()
            .select("i.a.b", "_id")
            .where(connection.newCondition()
                .and()
                .is("i.a.b", EQUAL, iValue[0])
                .is("i.a.b", GREATER_OR_EQUAL, -100)
                .close().build())
            .build();
        try (DocumentStream docStream = docStore.find(query)) {
          int docCount = 0;
          for (Document doc : docStream) {
            int i = doc.getInt("i.a.b");
            assertEquals(iValue[0], i);
            ++docCount;
          }
          // One matching document per group.
          assertEquals(nGroup, docCount);
        }
      }
    }
  }

  // Time equality on the DRILL path. Row i stores minute 20 - 8 + i, so the 17 rows cover minutes
  // 13 to 29 and only row 8 equals 01:20:42.879.
  @Test
  @Category(ClusterTest.class)
  public void testDrill_bug27566() throws IOException {
    String rawTableName = "bug27566";
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);
      try (Connection connection = getConnection();
           DocumentStore docStore = connection.getStore(tableName)) {
        int nRows = 17;
        OTime theTime = new OTime(1, 20, 42, 879);
        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          doc.setId(Integer.toString(i));

          // Only the minute changes between rows; hour, second and millisecond are copied from
          // theTime, so equality depends on the minute alone.
          OTime t = new OTime(theTime.getHour(), theTime.getMinute() - 8 + i, theTime.getSecond(), theTime.getMilliSecond());
          doc.set("t", t);

          docStore.insert(doc);
        }
        waitForRowCount(rawTableName, nRows);

        Query query = connection.newQuery()
            .setOption("ojai.mapr.query.force-drill", true)
            .select("t", "_id")
            .where(connection.newCondition()
                .is("t", EQUAL, theTime)
                .build())
            .build();

        try (DocumentStream docStream = docStore.find(query)) {
          int docCount = 0;
          for (Document doc : docStream) {
            String id = doc.getIdString();
            assertTrue(Integer.valueOf(id) > 0);

            OTime t = doc.getTime("t");
            assertEquals(theTime, t);
            ++docCount;
          }
          assertEquals(1, docCount);
          assertEquals(QueryPath.DRILL, getQueryPath(docStream));
        }
      }
    }
  }

  // matches and notMatches over an index on s. Even rows get a "^" prefix, which can never satisfy
  // a pattern whose first character must be a letter or digit; odd rows match only if the
  // generated string starts with one. matchingDocs is counted with java.util.regex so the store's
  // result can be compared against it.
  @Test
  public void testStore_bug27054() throws Exception {
    String rawTableName = "bug27054_t";
    String tablePath = DBTests.getFullPath(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"s"}, null, null);
    }

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      JsonTable table = ojaiDocStore.getTable();
      assertNotNull(table);

      String regex = "^[a-zA-Z0-9]+.*$";
      Pattern pattern = Pattern.compile(regex);
      StringGenerator valueGenerator = new StringGenerator(32, 27054);

      int nRows = 100;
      int matchingDocs = 0;
      for (int i = 1; i <= nRows; ++i) {
        Document doc = connection.newDocument();
        String id = Integer.toString(i);
        doc.setId(id);

        String s = valueGenerator.nextUniqueString();
        if (i % 2 == 0) {
          s = "^" + s;
        }

        // matches() tests the whole string, the same full-match rule the store applies to matches
        // conditions in these tests.
        Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
          ++matchingDocs;
        }
        System.out.println("s = " + s);
        doc.set("s", s);

        table.insert(doc);
      }
      DBTests.waitForIndexFlush(rawTableName);
      waitForRowCount(rawTableName, nRows);

      // Query, matches
      int docCount = 0;
      Query queryMatches = connection.newQuery()
          .select("s", "_id")
          .where(connection.newCondition()
              .matches("s", regex).build())
          .build();

      // Each returned row is checked again with the local Pattern, and the totals must equal
      // matchingDocs and nRows - matchingDocs.
      try (DocumentStream matchesStream = docStore.find(queryMatches)) {
        docCount = 0;
        for (Document doc : matchesStream) {
          String id = doc.getIdString();
          assertNotNull(id);
          assertTrue(0 < Integer.valueOf(id));

          String s = doc.getString("s");
          assertNotNull(s);

          Matcher matcher = pattern.matcher(s);
          assertTrue(matcher.matches());
          ++docCount;
        }
        System.out.println("testStore_bug27054 documents matched " + docCount);
        assertEquals(matchingDocs, docCount);
      }

      // Query, notMatches.
      Query queryNotMatches = connection.newQuery()
          .select("s", "_id")
          .where(connection.newCondition()
              .notMatches("s", regex).build())
          .build();

      try (DocumentStream notMatchesStream = docStore.find(queryNotMatches)) {
        docCount = 0;
        for (Document doc : notMatchesStream) {
          String id = doc.getIdString();
          assertNotNull(id);
          assertTrue(0 < Integer.valueOf(id));

          String s = doc.getString("s");
          assertNotNull(s);

          Matcher matcher = pattern.matcher(s);
          assertTrue(!matcher.matches());
          ++docCount;
        }
        System.out.println("testStore_bug27054 documents notMatched " + docCount);
        assertEquals(nRows - matchingDocs, docCount);
      }

    }
  }

  // Same layout as the previous regex test, with a pattern that starts with a literal prefix. Even
  // rows become "abc" plus one digit and always match "abc[0-9]"; odd rows start with "^" and
  // never match, so 50 of the 100 rows match.
  @Test
  public void testPrefixMatch() throws Exception {
    String rawTableName = "priTab";
    String tablePath = DBTests.getFullPath(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"s"}, null, null);
    }

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {
      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      JsonTable table = ojaiDocStore.getTable();
      assertNotNull(table);

      String regex = "abc[0-9]";
      Pattern pattern = Pattern.compile(regex);
      StringGenerator valueGenerator = new StringGenerator(32, 27054);

      int nRows = 100;
      int matchingDocs = 0;
      for (int i = 1; i <= nRows; ++i) {
        Document doc = connection.newDocument();
        String id = Integer.toString(i);
        doc.setId(id);

        String s = valueGenerator.nextUniqueString();
        if (i % 2 == 0) {
          // The digit comes from an unseeded Random, but every digit 0 to 9 satisfies [0-9], so
          // the match count does not change between runs.
          Random generator = new Random();
          s = "abc" + generator.nextInt(10);
        } else {
          s = "^" + s;
        }

        Matcher matcher = pattern.matcher(s);
        if (matcher.matches()) {
          ++matchingDocs;
        }
        System.out.println("s = " + s);
        doc.set("s", s);

        table.insert(doc);
      }
      DBTests.waitForIndexFlush(rawTableName);
      waitForRowCount(rawTableName, nRows);

      // Query, matches
      int docCount = 0;
      Query queryMatches = connection.newQuery()
          .select("s", "_id")
          .where(connection.newCondition()
              .matches("s", regex).build())
          .build();

      try (DocumentStream matchesStream = docStore.find(queryMatches)) {
        docCount = 0;
        for (Document doc : matchesStream) {
          String id = doc.getIdString();
          assertNotNull(id);
          assertTrue(0 < Integer.valueOf(id));

          String s = doc.getString("s");
          assertNotNull(s);

          Matcher matcher = pattern.matcher(s);
          assertTrue(matcher.matches());
          ++docCount;
        }
        System.out.println("testStore_bug27054 documents matched " + docCount);
        assertEquals(matchingDocs, docCount);
      }

      // Query, notMatches.
      Query queryNotMatches = connection.newQuery()
          .select("s", "_id")
          .where(connection.newCondition()
              .notMatches("s", regex).build())
          .build();

      try (DocumentStream notMatchesStream = docStore.find(queryNotMatches)) {
        docCount = 0;
        for (Document doc : notMatchesStream) {
          String id = doc.getIdString();
          assertNotNull(id);
          assertTrue(0 < Integer.valueOf(id));

          String s = doc.getString("s");
          assertNotNull(s);

          Matcher matcher = pattern.matcher(s);
          assertTrue(!matcher.matches());
          ++docCount;
        }
        System.out.println("testStore_bug27054 documents notMatched " + docCount);
        assertEquals(nRows - matchingDocs, docCount);
      }

    }
  }

  // Timestamp equality on the DRILL path: row i holds 2756709 - 18 + i milliseconds, so of the 19
  // rows only row 18 equals theTimestamp.
  @Test
  @Category(ClusterTest.class)
  public void testDrill_bug27567() throws IOException {
    String rawTableName = "bug27567";
    addCleanupTable(rawTableName);
    String tableName;
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);
    }
    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tableName)) {
      int nRows = 19;
      OTimestamp theTimestamp = new OTimestamp(2756709);
      for (int i = 1; i <= nRows; ++i) {
        Document doc = connection.newDocument();
        doc.setId(Integer.toString(i));
        OTimestamp t = new OTimestamp(2756709 - 18 + i);
        doc.set("t", t);

        docStore.insert(doc);
      }
      waitForRowCount(rawTableName, nRows);

      Query query = connection.newQuery()
          .setOption("ojai.mapr.query.force-drill", true)
          .select("t", "_id")
          .where(connection.newCondition()
              .is("t", EQUAL, theTimestamp)
              .build())
          .build();

      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.valueOf(id) > 0);

          OTimestamp t = doc.getTimestamp("t");
          assertEquals(theTimestamp, t);
          ++docCount;
        }
        assertEquals(1, docCount);
        assertEquals(QueryPath.DRILL, getQueryPath(docStream));
      }
    }
  }

  // Projects one element nested two array levels deep, sl1.l1_a60_array[14][4], and checks the
  // shape of the result on both paths, first with force-drill true and then false.
  @Test
  @Category(ClusterTest.class)
  public void testDrill_bug27467() throws Exception {
    String rawTableName = "bug27467";
    addCleanupTable(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);
      try (Connection connection = getConnection();
           DocumentStore docStore = connection.getStore(tableName)) {
        // A single record: position 14 of l1_a60_array holds an inner array whose position 4 is
        // the string asserted at the end.
        String docString = " {\"_id\":\"record0\",\"sl1\":{\"l1_a60_array\":[false,1.1862953200067821E38,1289709519,1.5671444844984837E308,\"qlaa|qxu|irpbkzh\",385279837858599013,\"2874730-03-17\",null,125,11641,\"06:41:47.109\",\"269616082-11-09T20:12:38.373Z\",\"/v8AdwBlAGoAaA==\",{\"key0\":false,\"key1\":3.516588262442531E37,\"key10\":\"23:50:33.829\",\"key11\":\"135990985-09-30T17:49:14.725Z\",\"key12\":\"/v8AZwBhAHsAeQ==\",\"key13\":\"/v8AZgB0AGkAdw==\",\"key2\":762072476,\"key3\":1.4561384399789896E308,\"key4\":\"gm{~nv|nwsh}nsjg\",\"key5\":2144246572548827237,\"key6\":\"3492035-04-17\",\"key7\":null,\"key8\":120,\"key9\":5716},[false,3.116079632963063E37,841854436,9.036146914887033E307,\"soamzfti~sbydo~h\",5013954358349961317,\"1422655-06-20\",null,101,15936,\"02:40:27.749\",\"275951436-08-31T15:14:54.693Z\",\"/v8AaABhAHAAYg==\",\"97855806-09-18T08:28:23.013Z\"],null]}}";
        Document doc = connection.newDocument(docString);
        table.insert(doc);
        waitForRowCount(rawTableName, 1);

        boolean[] useDrillOptions = new boolean[]{true, false};
        for (boolean useDrill : useDrillOptions) {
          Query query = connection.newQuery()
              .setOption("ojai.mapr.query.force-drill", useDrill)
              .select("_id", "sl1.l1_a60_array[14][4]")
              .build();

          DocumentStreamRef streamRef = new DocumentStreamRef();
          List<Document> docList = collectStreamingFind(docStore, query, TIMEOUT_SECONDS, streamRef);
          assertEquals(1, docList.size());
          assertEquals(useDrill ? QueryPath.DRILL : QueryPath.DIRECT, getQueryPath(streamRef.docStream));

          Document doc1 = docList.get(0);
          String id = doc1.getIdString();
          assertEquals("record0", id);

          List<Object> a_list = doc1.getList("sl1.l1_a60_array");
          assertNotNull(a_list);
          // The projected array keeps the element at position 14 and fills positions 0 to 13 with
          // nulls, so its size is 15 rather than 1.
          assertEquals(15, a_list.size());
          for (int i = 0; i < 14; ++i) {
            assertNull(a_list.get(i));
          }
          assertNotNull(a_list.get(14));

          List<Object> subList = doc1.getList("sl1.l1_a60_array[14]");
          assertNotNull(subList);
          // Same rule one level down: the inner array holds four nulls and the selected value at
          // position 4, giving size 5.
          assertEquals(5, subList.size());
          for (int i = 0; i < 4; ++i) {
            assertNull(subList.get(i));
          }
          assertNotNull(subList.get(4));

          assertEquals("soamzfti~sbydo~h", doc1.getString("sl1.l1_a60_array[14][4]"));
        }
      }
    }
  }

  // Repeats the six findById checks using a Value id instead of a String id: with no projection,
  // with "a" only, and with "_id", each both without and with a condition; _id is expected in the
  // result only when the projection is empty or names _id.
  private static void bug28005QueryValue(DocumentStore docStore, String theId, Value id, QueryCondition cond) {
    // Test: OjaiDocumentStore.findById(id)
    Document doc = docStore.findById(id);
    assertIdString(doc, theId, true);

    doc = docStore.findById(id, "a");
    assertIdString(doc, theId, false);

    doc = docStore.findById(id, "_id");
    assertIdString(doc, theId, true);

    // Test: OjaiDocumentStore.findById(id, cond)
    doc = docStore.findById(id, cond);
    assertIdString(doc, theId, true);

    doc = docStore.findById(id, cond, "a");
    assertIdString(doc, theId, false);

    doc = docStore.findById(id, cond, "a", "_id");
    assertIdString(doc, theId, true);
  }

  // One row with _id "1" and a = 1. The condition a == 1 holds for it, so every findById variant
  // returns the row; the third argument of assertIdString says whether _id is expected in the
  // projected result.
  @Test
  @Category(ClusterTest.class)
  public void testQuery_bug28005() throws IOException {
    String rawTableName = "bug28005";
    addCleanupTable(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);
      String theId = "1";

      try (Connection connection = getConnection();
           DocumentStore docStore = connection.getStore(tableName)) {
        // Load one row. a==1
        Document doc = connection.newDocument();
        doc.setId(theId);
        doc.set("a", 1);
        table.insert(doc);

        waitForRowCount(rawTableName, 1);

        QueryCondition cond = connection.newCondition().is("a", EQUAL, 1).build();

        // Test: OjaiDocumentStore.findById(id)
        Document doc1 = docStore.findById(theId);
        assertIdString(doc1, theId, true);

        doc1 = docStore.findById(theId, "a");
        assertIdString(doc1, theId, false);

        doc1 = docStore.findById(theId, "_id");
        assertIdString(doc1, theId, true);

        // Test: OjaiDocumentStore.findById(id, cond)
        doc1 = docStore.findById(theId, cond);
        assertIdString(doc1, theId, true);

        doc1 = docStore.findById(theId, cond, "a");
        assertIdString(doc1, theId, false);

        doc1 = docStore.findById(theId, cond, "a", "_id");
        assertIdString(doc1, theId, true);

        // Tests for OjaiDocumentStore.findById(value)
        Driver ojaiDriver = getDriver();
        // Builds a Value from the same id string through the driver's value builder, to exercise
        // the Value overloads of findById.
        Value idStringValue = ojaiDriver.getValueBuilder().newValue(theId);
        bug28005QueryValue(docStore, theId, idStringValue, cond);
      }
    }
  }

  // Shared three-row table: rows 1 and 2 hold a long a equal to their id and a string b, row 3
  // holds a = 3 and a string c instead of b.
  private static final SharedTestTable sharedTable27954 = new SharedTestTable("bug27954") {
    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      String tableName = DBTests.getFullPath(rawTableName);
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Document doc1 = connection.newDocument();
        doc1.setId("1");
        doc1.set("a", 1l);
        doc1.set("b", "anisha");
        table.insert(doc1);

        Document doc2 =  connection.newDocument();
        doc2.setId("2");
        doc2.set("a", 2l);
        doc2.set("b", "zara");
        table.insert(doc2);

        Document doc3 =  connection.newDocument();
        doc3.setId("3");
        doc3.set("a", 3l);
        doc3.set("c", "pk");
        table.insert(doc3);

        return tableName;
      }
    }

    @Override
    public long getNumRows() {
      return 3l;
    }
  };

  // Name of the table testMultiGet loads with 30000 rows.
  private static final String MULTIGET_TABLE = "multiget";

  // exists and notExists on the DRILL path over the three-row shared table: all three rows have a,
  // so exists returns 3, while notExists on c drops row 3 and returns 2.
  @Test
  @Category(ClusterTest.class)
  public void testQuery_bug27954() throws IOException {

    try (Connection connection = getConnection()) {
      String tableName = sharedTable27954.prepare(connection);

      // query: exists("a"):
      try (DocumentStore docStore = connection.getStore(tableName)) {
        Query queryExists = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .select("*")
            .where(connection.newCondition().exists("a").build())
            .build();

        int docCount = 0;
        try (DocumentStream docStream = docStore.find(queryExists)) {
          for (Document doc : docStream) {
            String id = doc.getIdString();
            int idInt = Integer.parseInt(id);
            assertTrue(idInt > 0);

            long a = doc.getLong("a");
            // Each row's a was stored as a long equal to its numeric id.
            assertEquals(idInt, a);
            ++docCount;
          }
          assertEquals(3, docCount);
          assertEquals(QueryPath.DRILL, getQueryPath(docStream));
        }

        Query queryNotExists = connection.newQuery().setOption("ojai.mapr.query.force-drill", true)
            .select("*")
            .where(connection.newCondition().notExists("c").build())
            .build();

        docCount = 0;
        try (DocumentStream docStream = docStore.find(queryNotExists)) {
          for (Document doc : docStream) {
            String id = doc.getIdString();
            int idInt = Integer.parseInt(id);
            assertTrue(idInt > 0);

            long a = doc.getLong("a");
            assertEquals(idInt, a);

            String c = doc.getString("c");
            assertNull(c);
            ++docCount;
          }
          assertEquals(2, docCount);
          assertEquals(QueryPath.DRILL, getQueryPath(docStream));
        }
      }
    }
  }

  // Date comparison over an index on d. Dates use months 1 to 12 and days 1 to 28, so every
  // generated date is valid in any month; nGreater counts the rows strictly after 2017-06-15 as
  // they are inserted.
  @Test
  @Category(ClusterTest.class)
  public void testQuery_bug27259() throws Exception {
    String rawTableName = "bug27259";
    addCleanupTable(rawTableName);

    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {

      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);

      String indexName = rawTableName + "_idx";
      DBTests.createIndex(table, indexName, false, 0, new String[]{"d"}, null, null);

      try (Connection connection = getConnection();
           DocumentStore docStore = connection.getStore(tableName)) {
        int nRows = 61;
        ODate midDate = new ODate(2017, 6, 15);
        int nGreater = 0;

        Random random = new Random(27259);
        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          doc.setId(Integer.toString(i));

          ODate date = new ODate(2017, 1 + random.nextInt(12), 1 + random.nextInt(28));
          doc.set("d", date);

          if (date.compareTo(midDate) > 0) ++nGreater;

          table.insert(doc);
        }

        DBTests.waitForIndexFlush(rawTableName);
        waitForRowCount(rawTableName, nRows);

        // Query the data:
        Query query = connection.newQuery()
            .select("d")
            .where(connection.newCondition()
                .is("d", GREATER, midDate)
                .build())
            .build();

        try (DocumentStream docStream = docStore.find(query)) {
          int docCount = 0;

          for (Document doc : docStream) {
            String id = doc.getIdString();
            assertTrue(Integer.parseInt(id) > 0);
            ODate date = doc.getDate("d");
            assertTrue(date.compareTo(midDate) > 0);
            ++docCount;
          }
          assertEquals(nGreater, docCount);
          assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
          assertEquals(indexName, getIndexUsed(docStream));
        }
      }
    }
  }

  // Reads at most one document from the iterator and checks that field a equals the numeric id;
  // returns false once the iterator has no more rows.
  private static boolean bug27697GetDoc(Iterator<Document> docIter) {
    if (!docIter.hasNext()) return false;

    Document doc = docIter.next();
    String id = doc.getIdString();
    assertNotNull(id);
    int i = Integer.parseInt(id);
    assertTrue(i > 0);

    int a = doc.getInt("a");
    assertEquals(i, a);

    return true;
  }

  // Opens five stores and five streams on the same table at once, then reads them round-robin one
  // document per pass until none yields a row. With 3 rows and limit 2, passes one and two each
  // take a row from all five streams, pass three finds none and ends the loop, so each stream
  // counted 2.
  private static void bug27697DoQueries(String tableName, Connection connection,
                                        QueryPath queryPath) {
    int limit = 2;
    Query query = connection.newQuery()
        .setOption("ojai.mapr.query.force-drill", queryPath == QueryPath.DRILL)
        .limit(limit)
        .build();

    int nIters = 5;
    DocumentStore[] docStore = new DocumentStore[nIters];
    DocumentStream[] docStream = new DocumentStream[nIters];
    ArrayList<Iterator<Document>> docIter = new ArrayList<>(nIters);
    int[] iterCount = new int[nIters];
    for (int i = 0; i < nIters; ++i) {
      docStore[i] = connection.getStore(tableName);
      docStream[i] = docStore[i].find(query);
      docIter.add(i, docStream[i].iterator());
    }

    boolean gotRows;
    do {
      gotRows = false;
      for (int i = 0; i < nIters; ++i) {
        if (bug27697GetDoc(docIter.get(i))) {
          ++iterCount[i];
          gotRows = true;
        }
      }
    } while (gotRows);

    // Each stream is closed before its store, and each must have produced exactly limit rows.
    for (int i = 0; i < nIters; ++i) {
      docStream[i].close();
      docStore[i].close();
      assertEquals(limit, iterCount[i]);
    }
  }

  // Loads three rows with a = i and b = 3 - i, then runs the interleaved streams on the DIRECT
  // path and then on the DRILL path, with a 60-second timer scheduled around both runs.
  @Test
  @Category(ClusterTest.class)
  public void testQuery_bug27697() throws Exception {
    String rawTableName = "bug27697";
    addCleanupTable(rawTableName);

    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);

      int nRows = 3;
      for (int i = 1; i <= nRows; ++i) {
        Document doc = getDriver().newDocument();
        doc.setId(Integer.toString(i));
        doc.set("a", i);
        doc.set("b", nRows - i);

        table.insert(doc);
      }
      waitForRowCount(rawTableName, nRows);

      // The timer is cancelled in the finally block, so its task is dropped if both runs finish
      // within maxQueryTimeMillis.
      Timer timer = new Timer();
      final int maxQueryTimeMillis = 60000;
      TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
          throw new RuntimeException("Queries took too long");
        }
      };
      timer.schedule(timeoutTask, maxQueryTimeMillis);

      try (Connection connection = getConnection()) {
        bug27697DoQueries(tableName, connection, QueryPath.DIRECT);
        bug27697DoQueries(tableName, connection, QueryPath.DRILL);
      } finally {
        timer.cancel();
      }
    }
  }

  // Builds the query here, runs it, and checks that both rows of the in-list come back on the
  // DIRECT path, each with or without _id as expectId says.
  private static void bug27937Query(DocumentStore docStore, Query query, boolean expectId) {
    query.build();

    try (DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (Document doc : docStream) {
        assertIdString(doc, null, expectId);
        ++docCount;
      }
      assertEquals(2, docCount);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
    }
  }

  // Six projections over _id in ("1", "2") on the shared three-row table; _id is expected whenever
  // the projection is empty, is "*", or names _id, and is absent only when the projection is "b"
  // alone.
  @Test
  public void testQuery_bug27937() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27954.prepare(connection);

      // Get all documents with id's (1, 2).
      List<String> idList = ImmutableList.of("1", "2");
      QueryCondition condition = connection.newCondition()
          .in("_id", idList)
          .build();

      try (DocumentStore docStore = connection.getStore(tableName)) {
        // ("_id" in ("1", "2")) -- returns _id by default
        Query queryPlain = connection.newQuery().where(condition);
        bug27937Query(docStore, queryPlain, true);

        // ("_id" in ("1", "2")) -- "*" field (should include _id)
        Query queryStar = connection.newQuery().where(condition).select("*");
        bug27937Query(docStore, queryStar, true);

        // ("_id" in ("1", "2")) -- "*" field plus _id
        Query queryStarId = connection.newQuery().where(condition).select("*", "_id");
        bug27937Query(docStore, queryStarId, true);

        // ("_id" in ("1", "2")) -- other field
        Query queryField = connection.newQuery().where(condition).select("b");
        bug27937Query(docStore, queryField, false);

        // ("_id" in ("1", "2")) -- _id
        Query queryId = connection.newQuery().where(condition).select("_id");
        bug27937Query(docStore, queryId, true);

        // ("_id" in ("1", "2")) -- other field + _id
        Query queryFieldId = connection.newQuery().where(condition).select("b", "_id");
        bug27937Query(docStore, queryFieldId, true);
      }
    }
  }

  // Boolean equality with no secondary index: of 17 rows, 8 have isEven true. The query must run
  // on the DIRECT path, and the index reported is the table's own name, bug27654, which means the
  // primary table served it.
  @Test
  public void testQuery_bug27654() throws Exception {
    String rawTableName = "bug27654";
    addCleanupTable(rawTableName);

    try (Connection connection = getConnection();
      JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();

      int nRows = 17;
      int evenRows = 0;
      for (int i = 1; i <= nRows; ++i) {
        Document doc = connection.newDocument();
        doc.setId(Integer.toString(i));

        doc.set("a", i);
        boolean isEven = 0 == i % 2;
        doc.set("isEven", isEven);
        if (isEven) ++evenRows;

        table.insert(doc);
      }
      waitForRowCount(rawTableName, nRows);
      assertTrue(evenRows > 0);

      Query query = connection.newQuery()
          .where(connection.newCondition()
              .is("isEven", EQUAL, true)
              .build())
          .build();

      int docCount = 0;
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertNotNull(id);
          assertTrue(Integer.parseInt(id) > 0);
          boolean isEven = doc.getBoolean("isEven");
          assertTrue(isEven);
          ++docCount;
        }
        assertEquals(evenRows, docCount);
        assertQueryPath(docStream, QueryPath.DIRECT);
        assertEquals("bug27654", getIndexUsed(docStream));
      }
    }
  }

  // Expects exactly one row with a == theValue and b == nRows - theValue, a non-null c, the DIRECT
  // path, and the named index.
  private static void bug28274_general_query(DocumentStore docStore, Query query, int theValue, long nRows,
                                             String indexName) {
    try (DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (Document doc : docStream) {
        String id = doc.getIdString();
        assertTrue(Integer.parseInt(id) > 0);
        int a = doc.getInt("a");
        int b = doc.getInt("b");
        assertEquals(theValue, a);
        assertEquals(nRows - theValue, b);
        String c = doc.getString("c");
        assertNotNull(c);
        ++docCount;
      }
      assertEquals(1, docCount);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
    }
  }

  // Runs the same two-field equality twice, once hinted to the primary table by its raw name and
  // once to the index on a. With theValue 17 and 61 rows the condition is a == 17 and b == 44,
  // which only row 17 meets.
  @Test
  @Category(ClusterTest.class)
  public void testQuery_bug28274_general() throws Exception {
    String rawTableName = "bug28274_general";
    addCleanupTable(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);

      String indexName = rawTableName + "_idx";
      DBTests.createIndex(table, indexName, false, 0,
          new String[]{"a"}, null, null);

      try (Connection connection = getConnection();
           DocumentStore docStore = connection.getStore(tableName)) {
        int nRows = 61;
        Random random = new Random(28274);
        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          doc.setId(Integer.toString(i));
          doc.set("a", i);
          doc.set("b", nRows - i);
          doc.set("c", Integer.toString(random.nextInt()));
          table.insert(doc);
        }
        DBTests.waitForIndexFlush(rawTableName);
        waitForRowCount(rawTableName, nRows);

        int theValue = 17;
        // Hint the primary table:

        Query query;

        query = connection.newQuery()
            .setOption("ojai.mapr.query.hint-using-index", rawTableName)
            .where(connection.newCondition()
                .and()
                .is("a", EQUAL, theValue)
                .is("b", EQUAL, nRows - theValue)
                .close()
                .build())
            .build();

        bug28274_general_query(docStore, query, theValue, nRows, rawTableName);

        // Query raw index:
        query = connection.newQuery()
            .setOption("ojai.mapr.query.hint-using-index", indexName)
            .where(connection.newCondition()
                .and()
                .is("a", EQUAL, theValue)
                .is("b", EQUAL, nRows - theValue)
                .close()
                .build())
            .build();

        bug28274_general_query(docStore, query, theValue, nRows, indexName);
      }
    }
  }

  // Two matches conditions joined by and, one on _id and one on a. The flag flips before each row,
  // so it is true for every even i: those rows get "xyz" prefixed to both the id and a, giving 30
  // matching rows out of 61.
  @Test
  @Category(ClusterTest.class)
  public void testQuery_bug28274_matches_id() throws Exception {
    String rawTableName = "bug28274_matches_id";
    addCleanupTable(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);

      String indexName = rawTableName + "_idx";
      DBTests.createIndex(table, indexName, false, 0,
          new String[]{"a"}, null, null);

      try (Connection connection = getConnection();
           DocumentStore docStore = connection.getStore(tableName)) {
        int nRows = 61;
        StringGenerator stringGenerator = new StringGenerator(64, 28274);

        boolean makeMatch = true;
        int matchCount = 0;
        for (int i = 1; i <= nRows; ++i) {
          // Trace: i = 1 sets the flag false, i = 2 sets it true and counts, i = 3 false, and so
          // on, so matchCount ends at 61 / 2 = 30.
          if (makeMatch) {
            makeMatch = false;
          } else {
            ++matchCount;
            makeMatch = true;
          }
          Document doc = connection.newDocument();
          String id = (makeMatch ? "xyz" : "" ) + stringGenerator.nextUniqueString();
          doc.setId(id);

          String a = (makeMatch ? "xyz" : "") + stringGenerator.nextUniqueString();
          doc.set("a", a);

          table.insert(doc);
        }
        assertTrue(matchCount > 0);
        DBTests.waitForIndexFlush(rawTableName);
        waitForRowCount(rawTableName, nRows);

        String thePattern = "^xyz.*";
        Query query;
        query = connection.newQuery()
            .where(connection.newCondition()
                .and()
                .matches("_id", thePattern)
                .matches("a", thePattern)
                .close()
                .build())
            .build();

        Pattern pattern = Pattern.compile(thePattern);
        try (DocumentStream docStream = docStore.find(query)) {
          int docCount = 0;
          for (Document doc : docStream) {
            String id = doc.getIdString();
            Matcher idMatcher = pattern.matcher(id);
            assertTrue(idMatcher.matches());
            String a = doc.getString("a");
            Matcher aMatcher = pattern.matcher(a);
            assertTrue(aMatcher.matches());
            ++docCount;
          }

          assertEquals(matchCount, docCount);
          assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        }
      }
    }
  }


  // Expects exactly one row whose a equals both its numeric id and theValue, with aText absent
  // because only a is projected, on the DIRECT path with the named index.
  private static void bug28274_project_indexed_query(DocumentStore docStore, Query query, int theValue,
                                                     String indexName) {
    try (DocumentStream docStream = docStore.find(query)) {
      int docCount = 0;
      for (Document doc : docStream) {
        String id = doc.getIdString();
        int idInt = Integer.parseInt(id);
        assertTrue(idInt > 0);

        int a = doc.getInt("a");
        assertEquals(idInt, a);
        assertEquals(theValue, a);
        String aText = doc.getString("aText");
        assertNull(aText);
        ++docCount;
      }
      assertEquals(1, docCount);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
    }
  }

  // Six rows with a = i and aText = "sometext" + i. The condition a == 3 and aText == "sometext3"
  // picks row 3, first hinted to the primary table and then to the index on a; aText appears in
  // the condition but not in the projection.
  @Test
  @Category(ClusterTest.class)
  public void testQuery_bug28274_project_indexed() throws Exception {
    String rawTableName = "bug28274_concrete";
    addCleanupTable(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);

      String indexName = rawTableName + "_idx";
      DBTests.createIndex(table, indexName, false, 0,
          new String[]{"a"}, null, null);

      try (Connection connection = getConnection();
           DocumentStore docStore = connection.getStore(tableName)) {
        int nRows = 6;

        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          doc.setId(Integer.toString(i));
          doc.set("a", i);
          doc.set("aText", "sometext" + i);
          table.insert(doc);
        }
        DBTests.waitForIndexFlush(rawTableName);
        waitForRowCount(rawTableName, nRows);

        Query query;
        int theValue = 3;

        // Hint the primary table:
        query = connection.newQuery()
            .setOption("ojai.mapr.query.hint-using-index", rawTableName)
            .select("a")
            .where(connection.newCondition()
                .and()
                .is("a", EQUAL, theValue)
                .is("aText", EQUAL, "sometext" + theValue)
                .close()
                .build())
            .build();
        bug28274_project_indexed_query(docStore, query, theValue, rawTableName);

        // Query raw index:
        Query queryRaw = connection.newQuery()
            .setOption("ojai.mapr.query.hint-using-index", indexName)
            .select("a")
            .where(connection.newCondition()
                .and()
                .is("a", EQUAL, theValue)
                .is("aText", EQUAL, "sometext" + theValue)
                .close()
                .build())
            .build();

        bug28274_project_indexed_query(docStore, queryRaw, theValue, indexName);
      }
    }
  }

  // Interleaves a find and a findById on one store before reading the stream, closes the store,
  // then opens a new store from the same connection and runs the query again, ending with an
  // append mutation on row 1.
  @Test
  public void testQuery_bug28439() throws Exception {
    String rawTableName = "bug28439";
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();

      // Load two rows:
      int nRows = 2;
      for (int i = 1; i <= nRows; ++i) {
        Document doc = connection.newDocument();
        String id = Integer.toString(i);
        doc.setId(id);
        doc.set("a", "a" + id);
        table.insert(doc);
      }
      waitForRowCount(rawTableName, nRows);

      // Simple query, return "a" field _only_:
      Query query = connection.newQuery()
          .select("a")
          .build();

      DocumentStore docStore = connection.getStore(tableName);
      DocumentStream docStream = docStore.find(query);
      // findById runs while the stream from find is still open and unread; the stream must still
      // yield both rows afterwards.
      Document doc1 = docStore.findById("1");
      assertNotNull(doc1);

      int docCount = 0;
      for (Document doc : docStream) {
        String id = doc.getIdString();
        assertNotNull(id);
        ++docCount;
      }
      assertEquals(nRows, docCount);
      assertQueryPath(docStream, QueryPath.DIRECT);

      docStream.close();
      docStore.close();

      // Re-run find in store:
      docStore = connection.getStore(tableName);
      docStream = docStore.find(query);

      docCount = 0;
      for (Document doc : docStream) {
        String id = doc.getIdString();
        assertNotNull(id);
        ++docCount;
      }
      assertEquals(nRows, docCount);
      assertQueryPath(docStream, QueryPath.DIRECT);

      DocumentMutation mutation = connection.newMutation().append("b", "_append");

      docStore.update("1", mutation);

      docStream.close();
      docStore.close();
    }
  }

  // The name is passed without DBTests.getFullPath, so no store is found under it and getStore
  // throws StoreNotFoundException.
  @Test(expected = StoreNotFoundException.class)
  public void testStore_bug27658() throws Exception {
    String rawTableName = "bug27658";
    try (Connection connection = getConnection()) {
      DocumentStore documentStore = connection.getStore(rawTableName);
      assertNotNull(documentStore);
    }
  }

  // After close, find and every findById overload tried here throw TableClosedException; the
  // offset and limit query run before close returns rows 3 and 4, that is 2 documents.
  @Test
  public void testStore_bug28161() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27809.prepare(connection);
      Query query = connection.newQuery().select("s1").offset(2L).limit(2L).build();

      DocumentStore docStore = connection.getStore(tableName);
      try (DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String s1 = doc.getString("s1");
          assertNotNull(s1);
          ++docCount;
        }
        assertEquals(2, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
      }
      docStore.close();

      boolean caughtEx = false;
      try {
        docStore.find(query);
      } catch (TableClosedException ex) {
        caughtEx = true;
      }
      assertTrue(caughtEx);

      caughtEx = false;
      try {
        docStore.findById("1");
      } catch (TableClosedException ex) {
        caughtEx = true;
      }
      assertTrue(caughtEx);

      QueryCondition condition = connection.newCondition().is("s1", QueryCondition.Op.EQUAL, "foo").build();
      caughtEx = false;
      try {
        docStore.findById("1", condition);
      } catch (TableClosedException ex) {
        caughtEx = true;
      }
      assertTrue(caughtEx);

      caughtEx = false;
      try {
        docStore.findById("1", "s1");
      } catch (TableClosedException ex) {
        caughtEx = true;
      }
      assertTrue(caughtEx);

      caughtEx = false;
      try {
        docStore.findById("1", condition, "s1");
      } catch (TableClosedException ex) {
        caughtEx = true;
      }
      assertTrue(caughtEx);
    }
  }

  // findById with a null field array, with and without a condition, returns the whole row 3 just
  // like findById with no projection.
  @Test
  public void testStore_bug28384() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27809.prepare(connection);
      QueryCondition condition = connection.newCondition().typeOf("s1", Value.Type.STRING).build();

      try (DocumentStore docStore = connection.getStore(tableName)) {
        Document docAll = docStore.findById("3");
        assertNotNull(docAll);

        Document doc = docStore.findById("3", (String[]) null);
        assertNotNull(doc);

        doc = docStore.findById("3", condition);
        assertNotNull(doc);

        doc = docStore.findById("3", condition, (String[]) null);
        assertNotNull(doc);
      }
    }
  }

  // A null context passed to beginTrackingWrites throws NullPointerException.
  @Test(expected = NullPointerException.class)
  public void testStore_bug28217_begin() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27809.prepare(connection);
      try (DocumentStore docStore = connection.getStore(tableName)) {
        docStore.beginTrackingWrites(null);
      }
    }
  }

  // A null QueryCondition turns find into a full scan and findById into a plain id lookup. Seen
  // keys are weighted 1 and 2, so each key appearing once gives the expected sum of 3.
  @Test
  public void testStore_allowNullQueryCondition_MAPRDB_1543() throws Exception {
    String rawTableName = "testStore_allowNullQueryCondition_MAPRDB_1543_table";
    addCleanupTable(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      addCleanupTable(tableName);

      // Load two rows:
      Document doc1 = MapRDBImpl.newDocument()
          .set("a.b", "ab").set("a.c", "ac");
      Document doc2 = MapRDBImpl.newDocument()
          .set("a.b1", "ab1").set("a.c1", "ac1");
      // Rows are inserted through JsonTable with explicit ids and flushed, so the store opened
      // below sees them.
      table.insert("key1", doc1);
      table.insert("key2", doc2);
      table.flush();

      try (Connection connection = getConnection();
           DocumentStore docStore = connection.getStore(tableName)) {
        // test 1: null QueryCondition should do FULL_TABLE_SCAN
        int docCount = 0;
        try {
          QueryCondition qc = null;
          // The local is typed QueryCondition so this call resolves to find(QueryCondition) rather
          // than another overload of find.
          DocumentStream docStream = docStore.find(qc);
          Iterator<Document> itr = docStream.iterator();
          while (itr.hasNext()) {
            Document readDoc = itr.next();
            switch (readDoc.getIdString()) {
              case "key1":
                ++docCount;
                break;
              case "key2":
                docCount += 2;
                break;
            }
          }
          assertEquals(3, docCount);

          // test 2: null QueryCondition with _id
          docCount = 0;
          Document readDoc = docStore.findById("key1", qc);
          assertNotNull(readDoc);
          assertEquals("key1", readDoc.getIdString());
        } catch (Exception e) {
          throw e;
        }
      }
    } catch (Exception e) {
      throw e;
    }
  }

  // Opens a store with the buffer-writes option set to true and reads the table directly without
  // flushing: the buffered insert is not yet visible, so the read finds no rows.
  @Test
  public void testDocumentStore_buffered_writes() throws Exception {
    final  String test_buffered_write_table = "test_buffered_write_table";
    final String test_buffered_write_table_path = DBTests.getFullPath(test_buffered_write_table);

    try (
        Connection connection = getConnection();
        JsonTable table = DBTests.createOrReplaceTable(test_buffered_write_table);
        DocumentStore buffered_store = connection.getStore(test_buffered_write_table_path,
            connection.newDocument().set("ojai.mapr.documentstore.buffer-writes", true))) {
      buffered_store.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"1500a821-f9d3-46de-a603-e6e6b0db5822\",\"data\":{\"firstName\":\"first\",\"lastName\":null}}"));
      DocumentStream streamWithoutFlush = table.find();
      List<Document> docs = DBTests.getAllDocumentsAndCloseStream(streamWithoutFlush);
      assertEquals(0, docs.size());
    } finally {
      DBTests.deleteTables(test_buffered_write_table);
    }
  }

  // Same check with buffer-writes false: the insert is written through at once, so the direct read
  // without a flush sees the row.
  @Test
  public void testDocumentStore_non_buffered_writes() throws Exception {
    final String test_non_buffered_write_table = "test_non_buffered_write_table";
    final String test_non_buffered_write_table_path = DBTests.getFullPath(test_non_buffered_write_table);
    try (
        Connection connection = getConnection();
        JsonTable table = DBTests.createOrReplaceTable(test_non_buffered_write_table);
        DocumentStore non_buffered_store = connection.getStore(test_non_buffered_write_table_path, connection.newDocument().set("ojai.mapr.documentstore.buffer-writes", false))) {
      non_buffered_store.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"1500a821-f9d3-46de-a603-e6e6b0db5822\",\"data\":{\"firstName\":\"first\",\"lastName\":null}}"));
      DocumentStream streamWithoutFlush = table.find();
      List<Document> docs = DBTests.getAllDocumentsAndCloseStream(streamWithoutFlush);
      assertEquals(1, docs.size());
      } finally {
      DBTests.deleteTables(test_non_buffered_write_table);
    }
  }

  // Same check without any options document: the row is visible without a flush, so unbuffered
  // writes are the default.
  @Test
  public void testDocumentStore_default_non_buffered_writes() throws Exception {
    final String test_non_buffered_write_table = "test_default_buffered_write_table";
    final String test_non_buffered_write_table_path = DBTests.getFullPath(test_non_buffered_write_table);
    try (
        Connection connection = getConnection();
        JsonTable table = DBTests.createOrReplaceTable(test_non_buffered_write_table);
        DocumentStore non_buffered_store = connection.getStore(test_non_buffered_write_table_path)) {
      non_buffered_store.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"1500a821-f9d3-46de-a603-e6e6b0db5822\",\"data\":{\"firstName\":\"first\",\"lastName\":null}}"));
      DocumentStream streamWithoutFlush = table.find();
      List<Document> docs = DBTests.getAllDocumentsAndCloseStream(streamWithoutFlush);
      assertEquals(1, docs.size());
    } finally {
      DBTests.deleteTables(test_non_buffered_write_table);
    }
  }

  // Range on _id sorted by b descending on the shared three-row table. Row 3 has no b, so each b
  // is compared with the previous one through STRING_CMP_W_NULL, which takes nulls; this query is
  // expected on the DRILL path.
  @Test
  @Category(ClusterTest.class)
  public void testQuery_bug28195() throws IOException {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27954.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        Query query = connection.newQuery()
            .select("*")
            .where(connection.newCondition().is("_id", QueryCondition.Op.GREATER_OR_EQUAL, "1").build())
            .orderBy("b", SortOrder.DESC)
            .build();
        // Starts as null so the first row is compared against null through the comparator.
        String lastB = null;
        int docCount = 0;
        try (DocumentStream docStream = docStore.find(query)) {
          for (Document doc : docStream) {
            String id = doc.getIdString();
            int idInt = Integer.parseInt(id);
            assertTrue(idInt > 0);

            long a = doc.getLong("a");
            assertEquals(idInt, a);

            String b = doc.getString("b");
            assertTrue(STRING_CMP_W_NULL.compare(b, lastB) <= 0);
            lastB = b;
            ++docCount;
          }
          assertEquals(3, docCount);
          assertEquals(QueryPath.DRILL, getQueryPath(docStream));
        }
      }
    }
  }

  // typeOf string and sizeOf == 2, both hinted to the index on s: typeOf returns every row holding
  // s, and sizeOf returns exactly the rows counted as having length-2 strings.
  @Test
  public void testQuery_bug28013() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27024.prepare(connection);
      String indexName = sharedTable27024.getIndexName();
      int nonNullStrings = sharedTable27024.getNonNullStrings();
      int length2Strings = sharedTable27024.getLength2Strings();

      // Query typeOf string
      Query querySExists = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(connection.newCondition().typeOf("s", Value.Type.STRING).build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(querySExists)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.valueOf(id) > 0);
          String s = doc.getString("s");
          assertNotNull(s);
          ++docCount;
        }
        assertEquals(nonNullStrings, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        assertEquals(indexName, getIndexUsed(docStream));
      }

      // Query sizeOf == 2
      Query querySLength2 = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(connection.newCondition().sizeOf("s", EQUAL, 2L).build())
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(querySLength2)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.valueOf(id) > 0);
          String s = doc.getString("s");
          assertEquals(2, s.length());
          ++docCount;
        }
        assertEquals(length2Strings, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        assertEquals(indexName, getIndexUsed(docStream));
      }
    }
  }

  // Expects exactly one row whose s is the recorded length-2 string, on the DIRECT path, with the
  // given index or table name reported.
  private static void bug28361_query(Connection connection, String tableName, Query querySLength2And,
                                     String lastSizeOf2String, String indexName) {
    try (DocumentStore docStore = connection.getStore(tableName);
         DocumentStream docStream = docStore.find(querySLength2And)) {
      int docCount = 0;
      for (Document doc : docStream) {
        String id = doc.getIdString();
        assertTrue(Integer.valueOf(id) > 0);
        String s = doc.getString("s");
        assertEquals(2, s.length());
        assertEquals(lastSizeOf2String, s);
        ++docCount;
      }
      assertEquals(1, docCount);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
    }
  }

  // Combines sizeOf == 2 with equality to the recorded length-2 string. Generated strings are
  // unique, so exactly one row matches, both when hinted to the primary table and when hinted to
  // the index on s.
  @Test
  public void testQuery_bug28361() throws Exception {
    try (Connection connection = getConnection()) {

      String tableName = sharedTable27024.prepare(connection);
      String rawTableName = sharedTable27024.getRawTableName();
      String indexName = sharedTable27024.getIndexName();
      String lastSizeOf2String = sharedTable27024.getLastSizeOf2String();

      // query raw table:
      Query querySLength2And = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", rawTableName)
          .where(connection.newCondition()
              .and()
              .sizeOf("s", EQUAL, 2L)
              .is("s", EQUAL, lastSizeOf2String)
              .close()
              .build())
          .build();

      bug28361_query(connection, tableName, querySLength2And, lastSizeOf2String, rawTableName);

      // Query raw index:
      Query querySLength2AndIndex = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(connection.newCondition()
              .and()
              .sizeOf("s", EQUAL, 2L)
              .is("s", EQUAL, lastSizeOf2String)
              .close()
              .build())
          .build();

      bug28361_query(connection, tableName, querySLength2AndIndex, lastSizeOf2String, indexName);
    }
  }

  // sizeOf != 2 hinted to the primary table. Rows with no s are not returned, so the expected
  // count is nonNullStrings - length2Strings rather than nRows - length2Strings.
  @Test
  public void testQuery_bug28715() throws Exception {
    try (Connection connection = getConnection()) {

      String tableName = sharedTable27024.prepare(connection);
      int length2Strings = sharedTable27024.getLength2Strings();
      int nonNullStrings = sharedTable27024.getNonNullStrings();
      String rawTableName = sharedTable27024.getRawTableName();

      // Query sizeOf != 2
      Query querySLengthNot2 = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", rawTableName)
          .where(connection.newCondition().sizeOf("s", QueryCondition.Op.NOT_EQUAL, 2L).build())
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(querySLengthNot2)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.valueOf(id) > 0);
          String s = doc.getString("s");
          assertNotEquals(2, s.length());
          ++docCount;
        }
        assertEquals(nonNullStrings - length2Strings, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        assertEquals(rawTableName, getIndexUsed(docStream));
      }
    }
  }

  // typeOf on a field that no row has returns no rows, while still running on the DIRECT path over
  // the primary table.
  @Test
  public void testQuery_bug28350() throws Exception {
    try (Connection connection = getConnection()) {

      String tableName = sharedTable27954.prepare(connection);
      String rawTableName = sharedTable27954.getRawTableName();

      // Query: SELECT * FROM bug27954 WHERE typeOf(asdf, "STRING")
      Query query = connection.newQuery()
          .select("*")
          .where(connection.newCondition().typeOf("asdf", Value.Type.STRING).build())
          .build();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.valueOf(id) > 0);
          ++docCount;
        }
        assertEquals(0, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        assertEquals(rawTableName, getIndexUsed(docStream));
      }
    }
  }

  // Mixed-type field a with an index on a: ids 1 to 4 hold an int, a double, a string and a
  // boolean, and ids 5 and 6 lack a. NOT_EQUAL 1 returns 5 rows, so rows without the field and
  // rows of other types both count as not equal.
  @Test
  public void testOmniTypeNotEquals() throws IOException, Exception {
    String testTable = "testtable-testOmniTableNotEquals";

    try (
        JsonTable table = DBTests.createOrReplaceTable(testTable)
    ) {
      DBTests.createIndex(testTable, "a_idx", new String[] {"a"});
    }
    try (Connection connection = getConnection();
         DocumentStore store = connection.getStore(DBTests.getFullPath(testTable))) {
      store.insertOrReplace(connection.newDocument("{\"_id\":\"1\",\"a\":1}"));
      store.insertOrReplace(connection.newDocument("{\"_id\":\"2\",\"a\":2.04}"));
      store.insertOrReplace(connection.newDocument("{\"_id\":\"3\",\"a\":\"three\"}"));
      store.insertOrReplace(connection.newDocument("{\"_id\":\"4\",\"a\":false}"));
      store.insertOrReplace(connection.newDocument("{\"_id\":\"5\",\"b\":true}"));
      store.insertOrReplace(connection.newDocument("{\"_id\":\"6\",\"c\":true}"));

      store.flush();
      DBTests.waitForIndexFlush(testTable);

      Query q = connection.newQuery().where(connection.newCondition().is("a", QueryCondition.Op.NOT_EQUAL, 1).build()).build();

      try (DocumentStream stream = store.find(q)) {
        int count = 0;
        for (Document d : stream) {
          assertNotNull(d.getIdString());
          ++count;
        }
        assertEquals(5, count);
      }
    }
  }

  // createTableAndLoad fills the table with 16 rows; the index covers a and b and carries c. The
  // condition a == 1 and _id != "001", hinted to that index, is expected to return 5 rows.
  @Test
  public void testQuery_bug28190() throws Exception {
    String rawTableName = "bug28190";
    OjaiTest.createTableAndLoad(rawTableName);

    addCleanupTable(rawTableName);
    String indexName = rawTableName + "_idx";
    DBTests.createIndex(rawTableName, indexName, new String[]{"a", "b"}, new String[]{"c"});
    int nRows = 16;
    waitForRowCount(rawTableName, nRows);
    DBTests.waitForIndexFlush(rawTableName);

    try (Connection connection = getConnection()) {
      Query query = connection.newQuery().select("a")
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(connection.newCondition()
              .and()
              .is("a", EQUAL, 1)
              .is("_id", NOT_EQUAL, "001")
              .close()
              .build())
          .build();

      // createOrGetTable on an existing table returns it, and here it is used only to get the
      // table's full path.
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      Path tablePath = table.getPath();
      String tableName = tablePath.toString();

      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.parseInt(id) > 0);

          int a = doc.getInt("a");
          assertEquals(1, a);
          ++docCount;
        }
        assertEquals(5, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        assertEquals(indexName, getIndexUsed(docStream));
        }
      }
    }
  }

  // findById with a null field array still returns the _id, both through getIdString, through
  // getString("_id"), and in the JSON text.
  @Test
  public void testQuery_bug28384() throws Exception {
    final String theId = "1";
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27809.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        Document doc = docStore.findById(theId, (String[]) null);
        assertNotNull(doc);
        String id = doc.getIdString();
        assertEquals(theId, id);

        String idGet = doc.getString("_id");
        assertEquals(theId, idGet);

        String docString = doc.toString();
        assertTrue(docString.contains("_id"));
      }
    }
  }

  // Every row has an _id, so notExists(_id) returns nothing and exists(_id) returns every row of
  // the shared table, 17.
  @Test
  public void testQuery_bug28534() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable27809.prepare(connection);
      final long rowCount = sharedTable27809.getNumRows();

      try ( DocumentStore docStore = connection.getStore(tableName)) {
        Query queryNotExists = connection.newQuery()
            .where(connection.newCondition().notExists(DocumentConstants.ID_FIELD).build())
            .build();

        try (DocumentStream docStream = docStore.find(queryNotExists)) {
          int docCount = 0;
          for (Document doc : docStream) {
            String id = doc.getIdString();
            assertNotNull(id);
            ++docCount;
          }
          assertEquals(0, docCount);
        }

        Query queryExists = connection.newQuery()
            .where(connection.newCondition().exists(DocumentConstants.ID_FIELD).build())
            .build();
        try (DocumentStream docStream = docStore.find(queryExists)) {
          int docCount = 0;
          for (Document doc : docStream) {
            String id = doc.getIdString();
            assertNotNull(id);
            ++docCount;
          }
          assertEquals(rowCount, docCount);
        }
      }
    }
  }

  // Loads 64 rows with c = i % 2, so 32 rows have c == 0, then creates an index on c with 32 as
  // its partition count, carrying b. The equality on c must use that index and the printed query
  // plan must contain a UnionDocumentStream.
  public void testQuery_bug28953() throws Exception {
    String rawTableName = "bug28953";
    int numZeros = 0;
    addCleanupTable(rawTableName);
    try (Connection connection = getConnection()) {
      String tableName;
      int nPartition = 32;
      int theMultiple = 2;
      int nRows = 64;
      String indexName;
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        tableName = tablePath.toString();

        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          String id = Integer.toString(i);
          doc.setId(id);

          doc.set("a", "a"+id);
          doc.set("b", nRows - i);
          int c = i % theMultiple;
          doc.set("c", c);
          if (c == 0) {
            ++numZeros;
          }
          table.insert(doc);
        }

        indexName = rawTableName + "_c_hidx";
        // The index is created after the rows are inserted, so the index flush wait below covers
        // its build.
        DBTests.createIndex(table, indexName, true, nPartition, new String[]{"c"}, null, new String[]{"b"});
      }

      waitForRowCount(rawTableName, nRows);
      DBTests.waitForIndexFlush(rawTableName);

      Query query = connection.newQuery().select("b")
          .where(connection.newCondition().is("c", EQUAL, 0).build())
          .build();
      try (DocumentStore docStore = connection.getStore(tableName);
           DocumentStream docStream = docStore.find(query)) {
        int docCount = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertTrue(Integer.parseInt(id) > 0);

          int b = doc.getInt("b");
          assertTrue(b <= nRows);
          ++docCount;
        }
        assertEquals(numZeros, docCount);
        assertEquals(QueryPath.DIRECT, getQueryPath(docStream));
        assertEquals(indexName, getIndexUsed(docStream));

        String queryPlanString = OjaiDocumentStore.queryPlanToString(getQueryPlan(docStream));
        assertTrue(queryPlanString, queryPlanString.contains(UnionDocumentStream.class.getSimpleName()));
      }
    }
  }

  // MultiGet over 30000 ids: without a filter every document comes back in the order of the ids
  // array; with b < 100 and a projection of c, rows 0 to 99 remain, in the same order, holding
  // only c.
  @Test
  public void testMultiGet() throws IOException {
    String tablePath = DBTests.getFullPath(MULTIGET_TABLE);
    JsonTable table = DBTests.createOrGetTable(MULTIGET_TABLE);
    if (table != null) {
      table.close();
    }

    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(tablePath)) {

      assertNotNull(docStore);
      OjaiDocumentStore ojaiDocStore = (OjaiDocumentStore) docStore;
      JsonTable table1 = ojaiDocStore.getTable();
      assertNotNull(table1);
      // MultiGet needs a BaseJsonTable, so the table from the store is cast to it.
      BaseJsonTable jsonTable = (BaseJsonTable) table1;
      int numDocuments = 30000;
      for (int i = 0; i < numDocuments; i++) {
        Document document = connection.newDocument();
        document.set("_id", "key" + i).set("a", "a" + i).set("b", i).set("c", "c" + i);
        table1.insert(document);
      }
      table1.flush();

      // ids[i] encodes "key" + i, so position i in the result lines up with the document whose b
      // is i.
      ByteBuffer[] ids = new ByteBuffer[numDocuments];
      for (int i = 0; i < numDocuments; i++) {
        ids[i] = IdCodec.encode("key" + i);
      }

      // 30000 documents, no filter, all fields:
      MultiGet multiGet = new MultiGet(jsonTable, null, jsonTable.isExcludeId(),
          (String[]) null);
      List<Document> docList = multiGet.doGet(ids);
      assertEquals(numDocuments, docList.size());
      for (int i = 0; i < numDocuments; i++) {
        assertEquals("a" + i, docList.get(i).getString("a"));
      }

      // 30000 documents, "b" < 100L, "c" only:
      QueryCondition condition = MapRDBImpl.newCondition().is("b", QueryCondition.Op.LESS, 100L).build();
      multiGet = new MultiGet(jsonTable, condition, jsonTable.isExcludeId(),
          new String[] {"c"});
      docList = multiGet.doGet(ids);
      // b runs from 0 to 29999 and only 0 to 99 are below 100, giving 100 documents.
      assertEquals(100, docList.size());
      for (int i = 0; i < 100; i++) {
        assertEquals(null, docList.get(i).getString("a"));
        assertEquals(null, docList.get(i).getString("b"));
        assertEquals("c" + i, docList.get(i).getString("c"));
      }
    }
  }

  // Shared table loaded from a data file named after the raw table name with its trial suffix
  // removed; the index-name constants are the names the ignored test below expects from the
  // planner.
  private static class SharedTable6SampleIndexUsage extends SharedTestTable {
    public SharedTable6SampleIndexUsage() {
      super("test6SampleIndexUsage");
    }

    public final static String aDotbName = "aDotb_idx";
    public final static String aDotbArrayName = "aDotbArray_idx";
    public final static String aArrayDotbName = "aArrayDotb_idx";
    public final static String aArrayDotbArrayName = "aArrayDotbAray_idx";

    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        String tableName = tablePath.toString();

        String fileName = removeTrialSuffix(rawTableName);
        OjaiTest.loadTable(fileName);

        return tableName;
      }
    }

    @Override
    public long getNumRows() {
      return 4L;
    }
  }

  private static SharedTable6SampleIndexUsage sharedTable6SampleIndexUsage = new SharedTable6SampleIndexUsage();

  // Ignored test: each query names the ids it expects and the index simpleQueryCheck is told to
  // look for, covering dotted paths into maps and arrays.
  @Ignore("MAPRDB-375")
  @Test
  public void testQuery_6SampleIndexUsage() {
    try (Connection connection = getConnection()) {
      String tableName = sharedTable6SampleIndexUsage.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        // a.b=1
        Query qaDotb1 = connection.newQuery().where(connection.newCondition()
            .is("a.b", EQUAL, 1).build());
        ImmutableSet<String> qaDotb1_ids = ImmutableSet.of("1");
        simpleQueryCheck(docStore, qaDotb1, qaDotb1_ids, "aDotb_idx");

        // a.b>0
        Query qaDotb2 = connection.newQuery().where(connection.newCondition()
            .is("a.b", GREATER, 0).build());
        ImmutableSet<String> qaDotb2_ids = ImmutableSet.of("1");
        simpleQueryCheck(docStore, qaDotb2, qaDotb2_ids, "aDotb_idx");

        // a.b=[1,2,3]
        ImmutableList<Integer> qaDotb3_list = ImmutableList.of(1, 2, 3);
        Query qaDotb3 = connection.newQuery().where(connection.newCondition()
            .equals("a.b", qaDotb3_list).build());
        ImmutableSet<String> qaDotb3_ids = ImmutableSet.of("2");
        simpleQueryCheck(docStore, qaDotb3, qaDotb3_ids, "aDotb_idx");

        // a.b[]=1
        Query qaDotbArray1 = connection.newQuery().where(connection.newCondition()
            .is("a.b[]", EQUAL, 1).build());
        ImmutableSet<String> qaDotbArray1_ids = ImmutableSet.of("1", "2");
        simpleQueryCheck(docStore, qaDotbArray1, qaDotbArray1_ids, "aDotbArray_idx");

        // a.b=[1,2,3]
        Query qaDotbArray2 = connection.newQuery().where(connection.newCondition()
            .equals("a.b", qaDotb3_list).build());
        ImmutableSet<String> qaDotbArray2_ids = ImmutableSet.of("2");
        simpleQueryCheck(docStore, qaDotbArray2, qaDotbArray2_ids, "aDotbArray_idx");

        // a[].b=1
        Query qaArrayDotb1 = connection.newQuery().where(connection.newCondition()
            .is("a[].b", EQUAL, 1).build());
        ImmutableSet<String> qaArrayDotb1_ids = ImmutableSet.of("1", "3");
        simpleQueryCheck(docStore, qaArrayDotb1, qaArrayDotb1_ids, "aArrayDotb_idx");

        // a[].b=[1,2,3]
        Query qaArrayDotb2 = connection.newQuery().where(connection.newCondition()
            .equals("a[].b", qaDotb3_list).build());
        ImmutableSet<String> qaArrayDotb2_ids = ImmutableSet.of("2", "4");
        simpleQueryCheck(docStore, qaArrayDotb2, qaArrayDotb2_ids, "aArrayDotb_idx");

        // a[].b=1, checked against aArrayDotbAray_idx
        Query qaArrayDotbArray1 = connection.newQuery().where(connection.newCondition()
            .is("a[].b", EQUAL, 1).build());
        ImmutableSet<String> qaArrayDotbArray1_ids = ImmutableSet.of("1", "2", "3", "4");
        simpleQueryCheck(docStore, qaArrayDotbArray1, qaArrayDotbArray1_ids, "aArrayDotbAray_idx");
      }
    }
  }

  // Shared table loaded from a data file, with 59 rows grouped by id prefix; each listComplexTypes
  // test queries only its own group of rows and fields.
  private static class SharedTableListComplexTypesQueries extends SharedTestTable {
    public SharedTableListComplexTypesQueries() {
      super("testListComplexTypesQueries");
    }

    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        Path tablePath = table.getPath();
        String tableName = tablePath.toString();

        String fileName = removeTrialSuffix(rawTableName);
        OjaiTest.loadTable(table, fileName);

        return tableName;
      }
    }

    @Override
    public long getNumRows() {
      return 59L;
    }
  }

  private static SharedTableListComplexTypesQueries sharedTableListComplexTypesQueries = new SharedTableListComplexTypesQueries();

  // Queries on array elements of REQ_002_tags: single-value equality, ranges inside the array, and
  // and/or of two element equalities. Each is checked against its expected ids through
  // simpleQueryCheck with useIndex, except the or-query, which is always checked with null.
  private static void testQuery_listComplexTypesQueries_req002_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [eq, tags[], "ipod", [\"REQ_002_001\", \"REQ_002_002\", \"REQ_002_004\"]]
    Query req002_1 = connection.newQuery().where(connection.newCondition()
        .is("REQ_002_tags[]", EQUAL, "ipod").build());
    ImmutableSet<String> req002_1_ids = ImmutableSet.of("REQ_002_001", "REQ_002_002", "REQ_002_004");
    simpleQueryCheck(docStore, req002_1, req002_1_ids, useIndex);

    // [eq, tags[], 10, [\"REQ_002_003\", \"REQ_002_004\", \"REQ_002_007\"]],
    Query req002_2 = connection.newQuery().where(connection.newCondition()
        .is("REQ_002_tags[]", EQUAL, 10).build());
    ImmutableSet<String> req002_2_ids = ImmutableSet.of("REQ_002_003", "REQ_002_004", "REQ_002_007");
    simpleQueryCheck(docStore, req002_2, req002_2_ids, useIndex);

    // [gt, tags[], 10, [\"REQ_002_007\"]],
    Query req002_3 = connection.newQuery().where(connection.newCondition()
        .and()
        .is("REQ_002_tags[]", GREATER, 10)
        .is("REQ_002_tags[]", LESS, 18)
        .close().build());
    ImmutableSet<String> req002_3_ids = ImmutableSet.of("REQ_002_007");
    simpleQueryCheck(docStore, req002_3, req002_3_ids, useIndex);

    // [ge, tags[], 10, [\"REQ_002_003\", \"REQ_002_004\", \"REQ_002_007\"]],
    Query req002_4 = connection.newQuery().where(connection.newCondition()
        .and()
        .is("REQ_002_tags[]", GREATER_OR_EQUAL, 10)
        .is("REQ_002_tags[]", LESS_OR_EQUAL, 18)
        .close().build());
    ImmutableSet<String> req002_4_ids = ImmutableSet.of("REQ_002_003", "REQ_002_004", "REQ_002_007");
    simpleQueryCheck(docStore, req002_4, req002_4_ids, useIndex);

    // [and,
    //  [eq, tags[], 10, []],
    //  [eq, tags[], 18, []]],
    // [\"REQ_002_007\"]],
    Query req002_5 = connection.newQuery().where(connection.newCondition()
        .and()
        .is("REQ_002_tags[]", EQUAL, 10)
        .is("REQ_002_tags[]", EQUAL, 18)
        .close().build());
    ImmutableSet<String> req002_5_ids = ImmutableSet.of("REQ_002_007");
    simpleQueryCheck(docStore, req002_5, req002_5_ids, useIndex);

    // [or,
    //  [eq, tags[], 10, []],
    //  [eq, tags[], 18, []]],
    //  [\"REQ_002_003\", \"REQ_002_004\", \"REQ_002_007\"]],
    Query req002_6 = connection.newQuery().where(connection.newCondition()
        .or()
        .is("REQ_002_tags[]", EQUAL, 10)
        .is("REQ_002_tags[]", EQUAL, 18)
        .close().build());
    ImmutableSet<String> req002_6_ids = ImmutableSet.of("REQ_002_003", "REQ_002_004", "REQ_002_007");
    simpleQueryCheck(docStore, req002_6, req002_6_ids, null);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req002() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        // Runs first with no index, then creates an index on the array elements, waits for its
        // flush, and runs the same queries again naming that index.
        testQuery_listComplexTypesQueries_req002_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String indexName = "REQ_002_tagsArray_idx";
        DBTests.createIndex(table, indexName, false, 0, new String[] {"REQ_002_tags[]"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        testQuery_listComplexTypesQueries_req002_queries(connection, docStore, indexName);
      }
    }
  }

  // Equality on field t inside the elements of an array of maps.
  private static void testQuery_listComplexTypesQueries_req004_queries(Connection connection, DocumentStore docStore,
                                                                       String useIndex) {

    // [eq, tags[].t, \"ipod\", [\"REQ_004_004\", \"REQ_004_005\", \"REQ_004_006\", \"REQ_004_007\", \"REQ_004_008\"]],
    Query req004_1 = connection.newQuery().where(connection.newCondition()
        .is("REQ_004_tags[].t", EQUAL, "ipod").build());
    ImmutableSet<String> req004_1_ids = ImmutableSet.of("REQ_004_004", "REQ_004_005", "REQ_004_006", "REQ_004_007", "REQ_004_008");
    simpleQueryCheck(docStore, req004_1, req004_1_ids, useIndex);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req004() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req004_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String indexName = "REQ_004_tagsArrayDott_idx";
        DBTests.createIndex(table, indexName, false, 0, new String[] {"REQ_004_tags[].t"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        testQuery_listComplexTypesQueries_req004_queries(connection, docStore, indexName);
      }
    }
  }

  // Matches whole map elements of an array: a map given with only t matches rows whose element is
  // exactly that map, and a map with t and v matches a different set of rows, so extra keys change
  // the match.
  private static void testQuery_listComplexTypesQueries_req005_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [eq, tags[], {\"t\": \"ipod\"}, [\"REQ_005_004\", \"REQ_005_005\", \"REQ_005_006\"]],
    ImmutableMap<String, String> req005_1_map = ImmutableMap.of("t", "ipod");
    Query req005_1 = connection.newQuery().where(connection.newCondition()
        .equals("REQ_005_tags[]", req005_1_map).build());
    ImmutableSet<String> req005_1_ids = ImmutableSet.of("REQ_005_004", "REQ_005_005", "REQ_005_006");
    simpleQueryCheck(docStore, req005_1, req005_1_ids, useIndex);

    // [eq, tags[], {\"t\": \"ipod\", \"v\": 10}, [\"REQ_005_007\", \"REQ_005_008\"]]
    ImmutableMap<String, Object> req005_2_map = ImmutableMap.of("t", "ipod", "v", 10);
    Query req005_2 = connection.newQuery().where(connection.newCondition()
        .equals("REQ_005_tags[]", req005_2_map).build());
    ImmutableSet<String> req005_2_ids = ImmutableSet.of("REQ_005_007", "REQ_005_008");
    simpleQueryCheck(docStore, req005_2, req005_2_ids, useIndex);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req005() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req005_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String indexName = "REQ_005_tagsArray_idx";
        DBTests.createIndex(table, indexName, false, 0, new String[] {"REQ_005_tags[]"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        testQuery_listComplexTypesQueries_req005_queries(connection, docStore, indexName);
      }
    }
  }

  // Two conditions on fields of the array's elements joined by a plain and, so each condition may
  // be met by a different element of the same row.
  private static void testQuery_listComplexTypesQueries_req006_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [and,
    // [eq, grades[].dsc, \"history\", []],
    // [eq, grades[].ev, 12, []]],
    // [\"REQ_006_001\", \"REQ_006_002\", \"REQ_006_003\", \"REQ_006_004\", \"REQ_006_005\"]]
    Query req006_1 = connection.newQuery().where(connection.newCondition()
        .and()
          .is("REQ_006_grades[].dsc", EQUAL, "history")
          .is("REQ_006_grades[].ev", EQUAL, 12)
        .close().build());
    ImmutableSet<String> req006_1_ids = ImmutableSet.of("REQ_006_001", "REQ_006_002", "REQ_006_003", "REQ_006_004", "REQ_006_005");
    simpleQueryCheck(docStore, req006_1, req006_1_ids, useIndex);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req006() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req006_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String dscIndexName = "REQ_006_gradesArrayDotdsc_idx";
        DBTests.createIndex(table, dscIndexName, false, 0, new String[] {"REQ_006_grades[].dsc"}, null, null);
        String evIndexName = "REQ_006_gradesArrayDotev_idx";
        DBTests.createIndex(table, evIndexName, false, 0, new String[] {"REQ_006_grades[].ev"}, null, null);
        String dscevIndexName = "REQ_006_gradesArrayDotdscev_idx";
        DBTests.createIndex(table, dscevIndexName, false, 0, new String[] {"REQ_006_grades[].dsc", "REQ_006_grades[].ev"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        // The same queries are checked three times, once for each of the three indexes just
        // created.
        testQuery_listComplexTypesQueries_req006_queries(connection, docStore, dscIndexName);
        testQuery_listComplexTypesQueries_req006_queries(connection, docStore, evIndexName);
        testQuery_listComplexTypesQueries_req006_queries(connection, docStore, dscevIndexName);
      }
    }
  }

  // elementAnd requires dsc and ev to hold on the same array element, which is why its expected
  // ids differ from the plain and in the previous group.
  private static void testQuery_listComplexTypesQueries_req007_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [eand,
    //   [grades[]],
    //   [eq, dsc, \"history\", []],
    //   [eq, ev, 12, []]],
    //   [\"REQ_007_001\", \"REQ_007_002\", \"REQ_007_004\"]]
    Query req007_1 = connection.newQuery().where(connection.newCondition()
        .elementAnd("REQ_007_grades[]")
        .is("dsc", EQUAL, "history")
        .is("ev", EQUAL, 12)
        .close().build());
    ImmutableSet<String> req007_1_ids = ImmutableSet.of("REQ_007_001", "REQ_007_002", "REQ_007_004");
    simpleQueryCheck(docStore, req007_1, req007_1_ids, useIndex);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req007() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req007_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String dscIndexName = "REQ_007_gradesArrayDotdsc_idx";
        DBTests.createIndex(table, dscIndexName, false, 0, new String[] {"REQ_007_grades[].dsc"}, null, null);
        String evIndexName = "REQ_007_gradesArrayDotev_idx";
        DBTests.createIndex(table, evIndexName, false, 0, new String[] {"REQ_007_grades[].ev"}, null, null);
        String dscevIndexName = "REQ_007_gradesArrayDotdscev_idx";
        DBTests.createIndex(table, dscevIndexName, false, 0, new String[] {"REQ_007_grades[].dsc", "REQ_007_grades[].ev"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        testQuery_listComplexTypesQueries_req007_queries(connection, docStore, dscIndexName);
        testQuery_listComplexTypesQueries_req007_queries(connection, docStore, evIndexName);
        testQuery_listComplexTypesQueries_req007_queries(connection, docStore, dscevIndexName);
      }
    }
  }

  // Equality on a whole array: order matters, so the same two values in opposite order match
  // different rows.
  private static void testQuery_listComplexTypesQueries_req008_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [eq, tags, [\"apple\", \"ipod\"], [\"REQ_008_014\"]],
    ImmutableList<String> req008_1_list = ImmutableList.of("apple", "ipod");
    Query req008_1 = connection.newQuery().where(connection.newCondition()
        .equals("REQ_008_tags", req008_1_list).build());
    ImmutableSet<String> req008_1_ids = ImmutableSet.of("REQ_008_014");
    simpleQueryCheck(docStore, req008_1, req008_1_ids, null);

    // [eq, tags, [\"ipod\", \"apple\"], [\"REQ_008_011\", \"REQ_008_015\"]]
    ImmutableList<String> req008_2_list = ImmutableList.of("ipod", "apple");
    Query req008_2 = connection.newQuery().where(connection.newCondition()
        .equals("REQ_008_tags", req008_2_list).build());
    ImmutableSet<String> req008_2_ids = ImmutableSet.of("REQ_008_011", "REQ_008_015");
    simpleQueryCheck(docStore, req008_2, req008_2_ids, null);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req008() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req008_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String indexName = "REQ_008_tags_idx";
        DBTests.createIndex(table, indexName, false, 0, new String[] {"REQ_008_tags"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        testQuery_listComplexTypesQueries_req008_queries(connection, docStore, indexName);
      }
    }
  }

  // Equality on a whole array of maps; as with flat arrays, swapping the two maps changes which
  // rows match.
  private static void testQuery_listComplexTypesQueries_req009_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [eq,
    //   tags,
    //   [{\"t\": \"ipod\", \"v\": 5},
    //    {\"t\": \"apple\", \"v\": 10}],
    //   [\"REQ_009_021\", \"REQ_009_025\"]]
    ImmutableList<ImmutableMap<String, Object>> req009_1_list =
        ImmutableList.of(ImmutableMap.of("t", "ipod", "v", 5),
            ImmutableMap.of("t", "apple", "v", 10));
    Query req009_1 = connection.newQuery().where(connection.newCondition()
        .equals("REQ_009_tags", req009_1_list).build());
    ImmutableSet<String> req009_1_ids = ImmutableSet.of("REQ_009_021", "REQ_009_025");
    simpleQueryCheck(docStore, req009_1, req009_1_ids, null);

    // [eq,
    //   tags,
    //   [{\"t\": \"apple\", \"v\": 10},
    //    {\"t\": \"ipod\", \"v\": 5}],
    //   [\"REQ_009_024\"]]
    ImmutableList<ImmutableMap<String, Object>> req009_2_list =
        ImmutableList.of(ImmutableMap.of("t", "apple", "v", 10),
            ImmutableMap.of("t", "ipod", "v", 5));
    Query req009_2 = connection.newQuery().where(connection.newCondition()
        .equals("REQ_009_tags", req009_2_list).build());
    ImmutableSet<String> req009_2_ids = ImmutableSet.of("REQ_009_024");
    simpleQueryCheck(docStore, req009_2, req009_2_ids, null);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req009() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req009_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String indexName = "REQ_009_tags_idx";
        DBTests.createIndex(table, indexName, false, 0, new String[] {"REQ_009_tags"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        testQuery_listComplexTypesQueries_req009_queries(connection, docStore, indexName);
      }
    }
  }

  // Both values must appear among the elements of one row's array, in either position.
  private static void testQuery_listComplexTypesQueries_req010_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [and,
    //   [eq, tags[], \"ipod\", []],
    //   [eq, tags[], \"apple\", []]],
    //   [\"REQ_010_010\", \"REQ_010_011\", \"REQ_010_014\", \"REQ_010_015\"]]
    Query req010_1 = connection.newQuery().where(connection.newCondition()
        .and()
        .is("REQ_010_tags[]", EQUAL, "ipod")
        .is("REQ_010_tags[]", EQUAL, "apple")
        .close().build());
    ImmutableSet<String> req010_1_ids = ImmutableSet.of("REQ_010_010", "REQ_010_011", "REQ_010_014", "REQ_010_015");
    simpleQueryCheck(docStore, req010_1, req010_1_ids, null);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req010() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req010_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String indexName = "REQ_010_tagsArray_idx";
        DBTests.createIndex(table, indexName, false, 0, new String[] {"REQ_010_tags[]"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        testQuery_listComplexTypesQueries_req010_queries(connection, docStore, indexName);
      }
    }
  }

  // Each equality may be met by a different element; the second query pairs two v values that
  // appear together in only one row.
  private static void testQuery_listComplexTypesQueries_req011_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [and,
    //   [eq, tags[].t, \"ipod\", []],
    //   [eq, tags[].t, \"apple\", []]],
    //   [\"REQ_011_020\", \"REQ_011_021\", \"REQ_011_024\", \"REQ_011_025\", \"REQ_011_026\"]]
    Query req011_1 = connection.newQuery().where(connection.newCondition()
        .and()
        .is("REQ_011_tags[].t", EQUAL, "ipod")
        .is("REQ_011_tags[].t", EQUAL, "apple")
        .close().build());
    ImmutableSet<String> req011_1_ids = ImmutableSet.of("REQ_011_020", "REQ_011_021", "REQ_011_024", "REQ_011_025", "REQ_011_026");
    simpleQueryCheck(docStore, req011_1, req011_1_ids, null);

    // [and,
    //   [eq, tags[].v, 5, []],
    //   [eq, tags[].v, 30, []]],
    //   [REQ_011_026]
    Query req011_2 = connection.newQuery().where(connection.newCondition()
        .and()
        .is("REQ_011_tags[].v", EQUAL, 5)
        .is("REQ_011_tags[].v", EQUAL, 30)
        .close().build());
    ImmutableSet<String> req011_2_ids = ImmutableSet.of("REQ_011_026");
    simpleQueryCheck(docStore, req011_2, req011_2_ids, null);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req011() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req011_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String tIndexName = "REQ_011_tagsArrayDott_idx";
        DBTests.createIndex(table, tIndexName, false, 0, new String[] {"REQ_011_tags[].t"}, null, null);
        String vIndexName = "REQ_011_tagsArrayDotv_idx";
        DBTests.createIndex(table, vIndexName, false, 0, new String[] {"REQ_011_tags[].v"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        // The same queries run twice, once each with the index on t and the index on v named in
        // useIndex.
        testQuery_listComplexTypesQueries_req011_queries(connection, docStore, tIndexName);
        testQuery_listComplexTypesQueries_req011_queries(connection, docStore, vIndexName);
      }
    }
  }

  // Equality on a path that crosses three nested arrays; any element at each level may hold the
  // value.
  private static void testQuery_listComplexTypesQueries_req012_queries(Connection connection, DocumentStore docStore,
                                                                 String useIndex) {

    // [eq, projects[].customer.contacts[].emails[].value, \"jdoe@gmail.com\", [\"REQ_012_account001\"]],
    Query req012_1 = connection.newQuery().where(connection.newCondition()
        .is("REQ_012_projects[].customer.contacts[].emails[].value", EQUAL, "jdoe@gmail.com").build());
    ImmutableSet<String> req012_1_ids = ImmutableSet.of("REQ_012_account001");
    simpleQueryCheck(docStore, req012_1, req012_1_ids, null);

    // [eq, projects[].customer.contacts[].role, \"CEO\", [\"REQ_012_account001\"]],
    Query req012_2 = connection.newQuery().where(connection.newCondition()
        .is("REQ_012_projects[].customer.contacts[].role", EQUAL, "CEO").build());
    ImmutableSet<String> req012_2_ids = ImmutableSet.of("REQ_012_account001");
    simpleQueryCheck(docStore, req012_2, req012_2_ids, null);
  }

  @Test
  public void testQuery_listComplexTypesQueries_req012() throws Exception {
    try (Connection connection = getConnection()) {
      String tableName = sharedTableListComplexTypesQueries.prepare(connection);

      try (DocumentStore docStore = connection.getStore(tableName)) {
        testQuery_listComplexTypesQueries_req012_queries(connection, docStore, null); // no index
        BaseJsonTable table = ((OjaiDocumentStore) docStore).getTable();

        // indexed:
        String valueIndexName = "REQ_012_value_idx";
        DBTests.createIndex(table, valueIndexName, false, 0, new String[] {"REQ_012_projects[].customer.contacts[].emails[].value"}, null, null);
        String roleIndexName = "REQ_012_role_idx";
        DBTests.createIndex(table, roleIndexName, false, 0, new String[] {"REQ_012_projects[].customer.contacts[].role"}, null, null);
        DBTests.waitForIndexFlush(sharedTableListComplexTypesQueries.getRawTableName());

        testQuery_listComplexTypesQueries_req012_queries(connection, docStore, valueIndexName);
        testQuery_listComplexTypesQueries_req012_queries(connection, docStore, roleIndexName);
      }
    }
  }

  // matches on the elements of an array inside a nested map: the pattern must match one element in
  // full, and exactly one row in the loaded table has such an element.
  @Test
  public void testQuery_bug19800_match() throws Exception {
    String rawTableName = "bug19800_match";
    OjaiTest.loadTable(rawTableName);

    String fullTableName = DBTests.getFullPath(rawTableName);
    String expectedId = "stand_credit#default#fma#99994801#bin_validation";
    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(fullTableName)) {

      Query q = connection.newQuery().where(connection.newCondition()
          .matches("placeHolders.placeholder_1[]", "49433[0-9]").build()).build();
      try (DocumentStream docStream = docStore.find(q)) {
        int count = 0;
        for (Document doc : docStream) {
          String id = doc.getIdString();
          assertEquals(expectedId, id);
          ++count;
        }
        assertEquals(1, count);
      }
    }
  }
}
