package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.types.OTimestamp;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {
    /**
     * The driver builds queries and conditions for tests that need no connection or table.
     */
    private final OjaiDriver ojaiDriver = getDriver();

    @Test
    public void testFindWithUnbuiltQuery() throws Exception {
        String rawTableName = "testFindWithUnbuiltQuery";
        addCleanupTable(rawTableName);
        try (OjaiConnection ojaiConnection = getConnection();
                JsonTable table = DBTests.createOrGetTable(rawTableName)) {
            String tableName = table.getPath().toString();

            try (DocumentStore docStore = ojaiConnection.getStore(tableName)) {
                // select is called without build(), so find must reject the unbuilt query with
                // IllegalArgumentException.
                OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery().select("a");
                docStore.find(query);
                // Reached only if find accepts the unbuilt query.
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
            // Index on v1 lets the timestamp condition be planned against it.
            DBTests.createIndex(table, indexName, false, 0,
                    new String[]{"v1"}, null, null);

            int nRows = 40;
            for (int i = 1; i <= nRows; ++i) {
                Document doc = connection.newDocument();
                String id = Integer.toString(i);
                doc.setId(id);
                // Only the seconds field varies with i, so v1 orders the rows the same way as
                // their ids.
                OTimestamp v = new OTimestamp(1, 2, 3, 4, 5, 6 + i, 7);
                doc.set("v1", v);
                table.insert(doc);
            }

            // Waits for the index and the row count so the query sees all 40 rows.
            DBTests.waitForIndexFlush(rawTableName);
            DBTests.waitForRowCount(rawTableName, nRows);

            // Chosen so that exactly half of the 40 rows are strictly greater; GREATER excludes
            // the row whose seconds equal 26.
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
                // Timestamps run from second 7 (i=1) to second 46 (i=40), and midTs is second 26.
                // Only i=20..40 exceed it except i=20 which is equal, so i=21..40 give exactly 20
                // matches; changing nRows or midTs changes this count.
                assertEquals(20, docCount);
            }
        }
    }

    @Test
    public void testApi_bug27883() {
        // An empty condition combined with a projection including "_id" must build without
        // throwing.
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
            DBTests.createIndex(
                    table, indexName1, false, 0,
                    new String[]{"a[]"}, null, null);

            String indexName2 = rawTableName + "_idx2";
            DBTests.createIndex(
                    table, indexName2, false, 0,
                    new String[]{"a[]"}, null, new String[]{"a[]"});

            String indexName3 = rawTableName + "_idx3";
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
                doc.set("a", i);
                doc.set("b", 10*i);
                doc.set("c", 100*i);
                doc.set("d", 1000*i);
                table.insert(doc);
            }

            DBTests.waitForIndexFlush(rawTableName);

            DBTests.waitForRowCount(rawTableName, nRows);

            // getEligibleIndexes takes the table wrapped as SharedTable, so the JsonTable must be
            // a BaseJsonTable for this cast to succeed.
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
            // A single equality on "a[]" gives three eligible paths, all covering, since only
            // "_id" is projected.
            assertEquals(3, eligibleAccessPaths.size());
            assertTrue(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering);
            assertTrue(eligibleAccessPaths.get(2).isCovering);
            // These store and stream objects are reused across the remaining cases and are not
            // closed by try-with-resources, unlike the other tests.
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
            // Two equality terms on "a[]" yield more eligible paths than a single term, and none
            // of the first four cover the query; only the hinted entry, placed last, is covering.
            assertEquals(5, eligibleAccessPaths.size());
            assertFalse(eligibleAccessPaths.get(0).isCovering);
            assertFalse(eligibleAccessPaths.get(1).isCovering);
            assertFalse(eligibleAccessPaths.get(2).isCovering);
            assertFalse(eligibleAccessPaths.get(3).isCovering);
            // The hinted index is expected at the end of the list marked covering, even though the
            // same index listed earlier is not.
            assertTrue(eligibleAccessPaths.get(4).isCovering); // Index hint should be honored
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
            // The elementAnd condition on "b[]" matches only the index keyed on "b[].a", giving
            // two entries with the hinted one last and covering.
            assertEquals(2, eligibleAccessPaths.size());
            assertFalse(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering); // Index hint should be honored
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
            // i4.a and i4.c are not a contiguous key prefix, so only the hinted entry is covering.
            assertEquals(2, eligibleAccessPaths.size());
            assertFalse(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering);  // Index hint should be honored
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
            assertEquals(2, eligibleAccessPaths.size());
            // With i4.a and i4.b, a leading prefix of the index keys, both eligible paths are
            // covering, unlike the i4.a/i4.c case above which skips i4.b.
            assertTrue(eligibleAccessPaths.get(0).isCovering);
            assertTrue(eligibleAccessPaths.get(1).isCovering);
            docStream = docStore.find(ojaiQuery);
            assertEquals(indexName4, getIndexUsed(docStream));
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
            DBTests.createIndex(table, indexName, false, 0,
                    new String[]{"a", "b", "c", "d"}, null, null);

            int nRows = 10;
            for (int i = 1; i <= nRows; ++i) {
                Document doc = connection.newDocument();
                String id = Integer.toString(i);
                doc.setId(id);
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
            assertEquals(2, eligibleAccessPaths.size());
            EligibleIndex eligibleIndex = eligibleAccessPaths.get(0);
            // The index holds a, b, c, d but the query has no included fields beyond its keys, and
            // the entry is reported as not covering.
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
                    // Field d is stored in the table but not projected, so it must be absent from
                    // results; this is the condition the test exists to check.
                    Object dObject = doc.getIntObj("d");
                    assertNull(dObject);
                    // Inserted values satisfy b = 10a and c = 100a, so any row from the index must
                    // keep these ratios.
                    assertTrue(c == 10*b);
                    assertTrue(b == 10*a);
                    assertEquals(5, a);
                    ++docCount;
                }
                // Only row 5 has a=5 and c=500.
                assertEquals(1,  docCount);
                // A direct path is expected here, not the DRILL path used for sorting below.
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

            int nRows = 17;
            // A fixed seed keeps the inserted a.b values the same on every run, so a failure can
            // be reproduced.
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

            Query query = connection.newQuery().
                    select("a.b").
                    orderBy("a.b").
                    build();

            int docCount = 0;
            // Starting below every possible value lets the first row pass the ordering check.
            int lastAb = Integer.MIN_VALUE;
            try (DocumentStore docStore = connection.getStore(tableName);
                    DocumentStream docStream = docStore.find(query)) {
                for (Document doc: docStream) {
                    int ab = doc.getInt("a.b");
                    // Equal neighbours are allowed since random values may repeat.
                    assertTrue("last a.b = " + lastAb + ", this a.b = " + ab, ab >= lastAb);
                    lastAb = ab;
                    ++docCount;
                }
                assertEquals(nRows, docCount);
                // Sorting sends this query through the DRILL path, while the filter-only queries
                // in this file stay DIRECT.
                assertEquals(QueryPath.DRILL, getQueryPath(docStream));
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void testQuery_bug27939() {
        // A negative timeout must be rejected at build time with IllegalArgumentException.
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
                // Even i gets true, so 6 of the 13 rows match, which is strictly between 0 and
                // nRows.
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
                    // Field i is stored but not selected, so it must not appear in the results.
                    Object iObject = doc.getIntObj("i");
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
     * Every stored document must be returned by an unfiltered find, whatever its field shapes; the
     * count of 4 equals the rows inserted in testQuery_bug27990.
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
            // An empty nested Document as "b" and, below, an empty array as "a" give these rows no
            // indexable value, yet they must still be returned.
            doc3.set("b", connection.newDocument());
            table.insert(doc3);

            // Insert 4th Document with empty array field "a" and field "b"
            Document doc4 = connection.newDocument();
            doc4.setId("4");
            doc4.set("a", new ArrayList(0));
            doc4.set("b", 1);
            table.insert(doc4);

            DBTests.waitForRowCount(rawTableName, 4);

            // Runs once before the index exists so the later call can show the index does not
            // change the result.
            bug27990Query(connection, tableName);


            // Introduce index on field `a` and on `b`
            String indexName = "bug27990_idx";
            DBTests.createIndex(table, indexName, false, 0,
                    new String[]{"a", "b"}, null, null);

            // Waiting for the flush ensures the second query can see the new index before it runs.
            DBTests.waitForIndexFlush(rawTableName);

            // These counts must not change
            bug27990Query(connection, tableName);
        }
    }

    @Test
    public void testQuery_bug27926() {
        try (Connection connection = getConnection()) {
            // Calling where twice must still build a non-null query.
            Query query = connection.newQuery().where(connection.newCondition().is("b", EQUAL, "pk").build()).where(connection.newCondition().is("a", EQUAL, 3).build()).build();
            assertNotNull(query);
        }
    }

    // Helpers for Bug 28129

    private final static String[] bug28129States = new String[]{"TX", "MN", "NV", "CA", "NY", "VT", "OR"};

}
