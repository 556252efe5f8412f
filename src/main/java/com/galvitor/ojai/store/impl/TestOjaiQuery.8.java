package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {

  /**
   * Driver instance used to build queries and conditions that are independent of any single
   * connection.
   */
  private final OjaiDriver ojaiDriver = getDriver();

  /**
   * Shared tables are static so every test method in the class reuses one prepared table rather
   * than creating its own.
   */
  private static final SharedTable27089 sharedTable27089 = new SharedTable27089();

  private static final SharedTable27302 sharedTable27302 = new SharedTable27302();

  // ---------------------------------------------------------------------------------------------
  // Test Query.Options
  // ---------------------------------------------------------------------------------------------

  @Test
  public void testSortLimit() throws Exception {
    // The plan string is searched for this class name to tell whether a separate top-K
    // sort-and-limit stage was added.
    String topKLimitClass = TopKStream.class.getSimpleName();
    int theLimit = 10;
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTable27302.prepare(connection);
      final String indexName = sharedTable27302.getIndexName();
      sharedTable27302.getRawTableName();

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        // Covered query on the hinted index, sorted by v1
        {
          // The hinted index is keyed on v1 and only v1 is projected, so the index alone supplies
          // both order and fields. No top-K stage is expected.
          final Query queryCovered = connection.newQuery()
            .setOption("ojai.mapr.query.hint-using-index", indexName)
            .select("v1")
            .orderBy("v1")
            .limit(theLimit)
            .build();

          try (final DocumentStream docStream = docStore.find(queryCovered)) {
            int docCount = 0;
            // Starting at Integer.MIN_VALUE lets the first row pass the non-decreasing order check
            // whatever its value.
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
          // s1 is also projected, so rows must be fetched from the table. The index is still
          // expected to supply the v1 order, so no top-K stage should appear.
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
          // Forcing a non-covering sort must add a top-K stage, as asserted below, even though the
          // index could supply the order.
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
              // Because the rows arrive in ascending v1 order, the last row holds the largest v1
              // among the first theLimit rows. That value becomes the upper bound for the next
              // query.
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
          // The order is on s1, which the hinted index is not sorted by, so a top-K stage must
          // appear. Every returned row must also satisfy v1 <= largestV1.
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

      // There is no condition, so the hint makes the whole index be scanned. Every row must come
      // back, which makes the count equal getNumRows().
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

      // No hint is given here. The orderBy on i1 is expected to make the planner pick the index on
      // its own.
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

    /**
     * Both indexes exist before any row is inserted. Each index includes the other field, so a
     * query projecting a and b can be covered by either index.
     */
    @Override
    protected String initialize(Connection connection, String rawTableName) throws Exception {
      try (final JsonTable table = DBTests.createOrGetTable(rawTableName)) {
        final Path tablePath = table.getPath();
        final String tableName = tablePath.toString();

        aIndexName = rawTableName + "_a_idx";
        DBTests.createIndex(table, aIndexName, false, 0, new String[]{"a"}, null, new String[]{"b"});
        bIndexName = rawTableName + "_b_idx";
        DBTests.createIndex(table, bIndexName, false, 0, new String[]{"b"}, null, new String[]{"a"});

        // flush the indices
        DBTests.waitForIndexFlush(rawTableName);

        // The fixed seed gives the same ids and values on every run, so failures can be
        // reproduced.
        final Random random = new Random(28585L);
        final StringGenerator idGenerator = new StringGenerator(32, random);

        final long numRows = getNumRows();
        for (int i = 1; i <= numRows; i++) {
          final Document doc = connection.newDocument();
          final String id = idGenerator.nextUniqueString();
          doc.setId(id);
          doc.set("a", nextInt(random));
          doc.set("b", nextInt(random));
          // c and d are in no index and in no query. They only add extra fields to each row.
          doc.set("c", nextInt(random)); // Ignored
          doc.set("d", nextInt(random)); // Ignored
          table.insert(doc);
        }
        return tableName;
      }
    }

    private int nextInt(final Random random) {
      // With 419 rows the bound is 419 / 11 = 38. The result 39 - 2 * r, with r in [0, 37], is an
      // odd value from -35 to 39. About half the values are positive, so some rows satisfy a > 0
      // and b > 0 together.
      final int valueBound = (int) (getNumRows() / 11);
      return valueBound + 1 - 2 * random.nextInt(valueBound);
    }

    /**
     * This row count also sets the value range in nextInt, so changing it changes the data.
     */
    @Override
    public long getNumRows() {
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

      // A scan over the index keyed on a returns rows in ascending a order without any orderBy,
      // and the loop checks this.
      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(queryA)) {
        int docCount = 0;
        int lastA = Integer.MIN_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          final int a = doc.getInt("a");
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

      // The same check is made for the index keyed on b, which must return rows in ascending b
      // order.
      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(queryB)) {
        int docCount = 0;
        int lastB = Integer.MIN_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          final int b = doc.getInt("b");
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
      DBTests.createIndex(table, indexName, false, 0, new String[]{"d", "i"}, null, null);

      final Random random = new Random(29170L);
      final StringGenerator idGenerator = new StringGenerator(32, random);

      // The document is given a double d and an int i, both from the seeded generator.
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

      // i is stored as an INT, so "not typeof INT" matches no row. The check inside the loop runs
      // only if a row is wrongly returned.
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
        // Zero rows is the expected result when the index on (d, i) is used for this condition.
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

      // This base query is left unbuilt and copied twice. query1 orders by stars without
      // projecting it, and query2 adds stars to the projection.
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

      // Rows from query2 are keyed by id so that query1's rows can be looked up and checked by
      // stars order, since query1 does not return stars.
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
            // put returning null proves that query2 returned no duplicate id.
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
        // query1 must follow the same stars order as query2, and every id it returns must also
        // appear in query2's results.
        try (final DocumentStream docStream = docStore.find(query1)) {
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);

            // No field projection on 'stars'
            final Integer starObj = doc.getIntObj("stars");
            // stars was not projected, so it must be missing even though it drives the order.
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
            // The projection a[1] keeps the array up to that zero-based index. Earlier slots come
            // back as null, so the list size is 2 and element 1 is 2.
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
        DBTests.waitForRowCount(rawTableName, 1);
        DBTests.waitForIndexFlush(rawTableName);

        // Run an 'a isnull' query on the indexed field
        final Query baseQuery = connection.newQuery()
          .select("_id", "a")
          .where(connection.newCondition()
            .typeOf("a", Value.Type.NULL)
            .build());

        try (final DocumentStore docStore = connection.getStore(tableName)) {
          // The cast relies on newQuery() returning an OjaiQuery. The copy is then built
          // separately from the base query.
          final Query query = new OjaiQuery((OjaiQuery) baseQuery).build();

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
            // This literal equals rawTableName + "_idx" as built above, so both must change
            // together.
            assertEquals("bug29279_idx", getIndexUsed(docStream));
          }
        }
      }
    }
  }

}
