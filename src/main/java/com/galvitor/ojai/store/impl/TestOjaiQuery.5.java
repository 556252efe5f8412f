package com.galvitor.ojai.store.impl;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.DocumentStream;
import org.ojai.exceptions.QueryTimeoutException;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {

  private final OjaiDriver ojaiDriver = getDriver();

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
        // Both runs must give the same results, the first without an index on d1 and d2 and the
        // second with one.
        DBTests.createIndex(table, rawTableName + "_idx", false, 0, new String[]{"d1", "d2"}, null, null);
        // Waiting for the flush keeps the second run from seeing a partly built index.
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
     * Ids 1-3 carry dates, 4-6 timestamps and 7-9 times, so every result can be checked by its id.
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

    static void runQueries(Connection connection, DocumentStore docStore,
        OjaiQueryProperties.QueryPath expectedPath) {
      // The middle value of each type is the pivot: LESS, EQUAL and GREATER must each return
      // exactly one document with the expected id.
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
      // For time values the id order is reversed: 22:02:05 is the pivot, 10:10:10 (id 9) is
      // earlier and 20:00:21 (id 7) is later.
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
      // All nine rows must be visible before the index is built and queried; otherwise the counts
      // would depend on timing.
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
      // The index exists before any insert, so it is kept up to date by the inserts themselves;
      // the query is expected to be served from it.
      DBTests.createIndex(table, indexName, false, 0, new String[]{"d1", "d2"}, null, null);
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
        // getQueryPath needs the stream still open, so it is checked inside the try block.
        Assert.assertEquals(OjaiQueryProperties.QueryPath.DIRECT, getQueryPath(docStream));
        // Besides returning the right row, the direct query must report that it used this index.
        Assert.assertEquals(indexName, getIndexUsed(docStream));
      }
    }
  }

  /**
   * The string is turned into bytes with the platform default charset; the test builds its
   * expected bytes the same way.
   */
  private static void insertBug27256(Connection connection, JsonTable table, String id, String bytesAsString, int i) {
    Document doc = connection.newDocument();
    doc.setId(id);
    ByteBuffer d1 = ByteBuffer.wrap(bytesAsString.getBytes());
    doc.set("b1", d1);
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
      String theOne = "The quick brown fox jumped over the lazy dog.";
      byte[] theOneBytes = theOne.getBytes();
      ByteBuffer theOneBuffer = ByteBuffer.wrap(theOneBytes);
      insertBug27256(ojaiConnection, table, "1", "foo", 1);
      insertBug27256(ojaiConnection, table, "2", theOne, 2);
      insertBug27256(ojaiConnection, table, "3", "bar", 3);
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 3);

      // The same binary equality query runs once through Drill and once on the direct path, and
      // both must return only document 2.
      boolean[] useDrillOptions = {true, false};
      for(boolean useDrill : useDrillOptions) {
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
          // The stored bytes must match the original string's bytes exactly, not merely share a
          // prefix.
          Assert.assertArrayEquals(theOneBytes, b1.array());
          ++docCount;
        }
        Assert.assertEquals(1, docCount);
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
      // The float goes through Drill on purpose, and the stored value and the query literal must
      // compare equal after that round trip.
      doc.set("i1", 1.2345679f);
      table.insert(doc);
      DBTests.waitForIndexFlush(rawTableName);
      DBTests.waitForRowCount(rawTableName, 1);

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
      for (Document Doc : docStream) {
        String id = Doc.getIdString();
        Assert.assertEquals("row1", id);
        ++docCount;
      }
      Assert.assertEquals(1, docCount);
    }
  }

  /**
   * Regression test for bug 27302.
   */
  @Test
  public void testQuery_bug27302() throws Exception {
    try (Connection connection = getConnection()) {
      // The shared table is created and filled on first use and reused by later tests that call
      // prepare.
      String tableName = sharedTable27302.prepare(connection);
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

      int nRows = 300;
      // A fixed seed makes the generated ids and values the same on every run.
      Random valueGenerator = new Random(27529);
      StringGenerator idGenerator = new StringGenerator(5, valueGenerator);
      int v1aGenerator = 0;
      for(int iRow = 0; iRow < nRows; ++iRow) {
        Document doc = ojaiConnection.newDocument();
        String id = idGenerator.nextUniqueString();
        doc.setId(id);
        // v1.a takes the values 1 to 300 with no repeats, so exactly 300 - 250 = 50 rows have v1.a
        // greater than 250.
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
      // 300 rows minus the 250 that are not above the bound leaves 50 expected matches.
      Assert.assertEquals(nRows - v1aBound, docCount);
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
      DelayDocumentFilter delayFilter = new DelayDocumentFilter(dummyStream, delay);
      // Create the TimeoutDocumentFilter itself.
      final long timeout = 2000;
      try(TimeoutDocumentFilter timeoutFilter =
              new TimeoutDocumentFilter(delayFilter, executorService, timeout)) {
        // The listener runs on the executor's thread, so the latch is how this thread learns that
        // failed() was called.
        final CountDownLatch failedSignal = new CountDownLatch(1);
        final long startTime = System.currentTimeMillis();
        // Add a DocumentListener on the TimeoutDocumentFilter from which we
        // expect to get back a QueryTimeoutException.
        timeoutFilter.streamTo(new DocumentListener() {
          @Override
          public boolean documentArrived(Document arg0) {
            // Any document or normal end of stream here means the timeout did not cut off the
            // delayed stream.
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
          failedSignal.await(testTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
          Assert.fail();
        }
        final long endTime = System.currentTimeMillis();
        final long elapsedTime = endTime - startTime;
        // Elapsed time below 6000 ms proves the latch was released by failed(), not by the await
        // expiring.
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
      // Documents 1 and 2 arrive after 100 ms and 500 ms, well inside the 2000 ms limit; the third
      // sleeps 9000 ms, so the filter must time out while that hasNext() is still blocked.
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
              // A document already fetched but not yet consumed is kept, so repeated hasNext()
              // calls never advance the sleep schedule or skip a document.
              if (nextDoc != null)
                return true;
              // Once all three sleeps are used up the stream reports its end.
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
              // sleepIdx was already incremented above, so the entry just slept on is at sleepIdx
              // - 1.
              nextDoc.set("sleepTime", sleep[sleepIdx - 1]);
              return true;
            }

            @Override
            public Document next() {
              if (!hasNext()) {
                throw new NoSuchElementException();
              }
              // Clearing nextDoc after handing it out makes the next hasNext() fetch a new
              // document.
              Document returnDoc = nextDoc;
              nextDoc = null;
              return returnDoc;
            }
          };
        }

        @Override
        public Document getQueryPlan() {
          // An empty plan satisfies the stream contract; this source runs no real query.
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
            // Pausing 3000 ms per document in the consumer stays within the test because the
            // timeout is expected to cover the producer only; the assertion of exactly 2 documents
            // depends on the first two being delivered before the third stalls.
            Thread.sleep(3000);
          }
        } catch (QueryTimeoutException qte) {
          timedOut = true;
        }
        Assert.assertTrue(timedOut);
        // Only the first two documents can come through before the 9000 ms sleep, so the count is
        // exactly 2 and the loop must end with QueryTimeoutException, not normal exhaustion.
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
    private final int nRows = 300;
    private String indexName;

    public SharedTable27302() {
      super("bug27302");
    }

    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        String tableName = table.getPath().toString();
        indexName = rawTableName + "_idx";
        DBTests.createIndex(table, indexName, false, 0, new String[]{"v1"}, null, null);
        Random valueGenerator = new Random(27302);
        // The ids are 32 characters long and unique, so every insert makes a new row and the row
        // count is nRows.
        StringGenerator idGenerator = new StringGenerator(32, valueGenerator);

        for(int i = 0; i < nRows; ++i) {
          Document doc = connection.newDocument();
          String id = idGenerator.nextUniqueString();
          doc.setId(id);
          // v1 takes values 0 to 9, so the condition v1 > 4 matches about half the rows.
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

  final private static SharedTable27302 sharedTable27302 = new SharedTable27302();
}
