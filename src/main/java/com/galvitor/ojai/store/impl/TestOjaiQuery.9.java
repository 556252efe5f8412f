package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {

  private final OjaiDriver ojaiDriver = getDriver();

  private static final SharedTable29281 sharedTable29281 = new SharedTable29281();

  private static class SharedTable29267 extends SharedTable29281 {

    /**
     * Set only in createIndexes, so it is null until prepare has run.
     */
    private String businessIdIndexName;

    public SharedTable29267() {
      super("bug29267");
    }

    @Override
    protected void createIndexes(final String rawTableName, final JsonTable table) throws Exception {
      // The city/state/review_count index is rebuilt here so this table also carries the name
      // field used by the name-only index below.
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

      // Building once up front makes a malformed base query fail here rather than inside the
      // derived query below.
      new OjaiQuery(queryBase).build(); // ensure that query is well formed for OjaiQuery

      // Copies the base query and replaces its projection; the index hint, condition and limit of
      // 100 carry over to query2.
      final Query query2 = (new OjaiQuery(queryBase))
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
          // The hint must be honoured even though the condition only names a non-leading field of
          // the hinted index.
          assertEquals(bIndexName, getIndexUsed(docStream));
        }

        try (final DocumentStream docStream = docStore.find(query2)) {
          int docCount = 0;
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);
            docCount++;
          }
          assertTrue(docCount > 0);
          assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
          // The hinted city/state/review_count index must still be chosen after the projection is
          // changed to a field it does not cover.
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

      final Query queryBase = connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", csrIndexName)
          .select(new String[] { "city", "state", "review_count" })
          .where(connection.newCondition().is("city", QueryCondition.Op.EQUAL, city).build())
          .orderBy(new String[] { "review_count" });

      final Query queryLimit = (new OjaiQuery(queryBase))
          .limit(58)
          .build();

      final Query queryOffsetLimit = (new OjaiQuery(queryBase))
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
          // 58 is offset + limit (31 + 27), enough rows to compare every row of the offset query
          // against.
          assertEquals(58, docCount);
          assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
          assertEquals(csrIndexName, getIndexUsed(docStream));
        }

        try (final DocumentStream docStream = docStore.find(queryOffsetLimit)) {
          int docCount = 0;
          for (final Document doc : docStream) {
            final String id = doc.getIdString();
            assertNotNull(id);
            // The offset query must return exactly the slice of the 58-row result that starts at
            // index 31; 31 + 27 = 58, so the last row checked is the final row of fullList.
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

    @Override
    protected void createIndexes(final String rawTableName, final JsonTable table) throws Exception {
      // review_count is indexed in descending order
      cityStateReviewsIndexName = rawTableName + "_h_csr_idx";
      // review_count is DESC in this index so a descending orderBy on it matches the stored key
      // order.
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
      // One above the client sort limit, so the ordered, limited query cannot be satisfied by
      // client-side top-k handling and must rely on the index's descending review_count order.
      final int limit = OjaiQuery.MAX_CLIENT_SORT_LIMIT + 1;

      final Query query =
          connection.newQuery()
              .setOption("ojai.mapr.query.force-direct", true)
              .setOption("ojai.mapr.query.hint-using-index", csrIndexName)
              .select(new String[] { "name", "review_count" })
              .where(connection.newCondition()
                  .and()
                  .is("city", QueryCondition.Op.EQUAL, city)
                  .is("state", QueryCondition.Op.EQUAL, state)
                  .is("review_count", QueryCondition.Op.GREATER, 1)
                  .close()
                  .build())
              .orderBy("review_count", SortOrder.DESC)
              .limit(limit)
              .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {

        int docCount = 0;
        int lastReviewCount = Integer.MAX_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          int rc = doc.getInt("review_count");
          // Rows must arrive in non-increasing review_count order; starting lastReviewCount at
          // Integer.MAX_VALUE lets the first row pass any value.
          assertTrue(rc <= lastReviewCount);
          lastReviewCount = rc;
          docCount++;
        }
        assertTrue(docCount > 0);
        assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
        assertEquals(csrIndexName, getIndexUsed(docStream));

        // Validate that the server-side query plan does not include a TopKLimit
        final String queryPlan = getQueryPlanString(docStream);
        // The index already yields review_count in descending order, so the plan should contain no
        // TopKStream; its presence would mean a redundant sort was added.
        assertFalse(queryPlan.contains(topKLimitClass));
      }
    }
  }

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

      // The offset-plus-limit case only exercises a true limit if more than 22 rows match; with 22
      // or fewer the last query would return fewer than 17 rows and fail for the wrong reason.
      assertTrue(22 < rcOver50);  // 5 + 17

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
        // Each variant copies baseQuery so offset, limit and orderBy from one case never leak into
        // the next.
        Query query =
            (new OjaiQuery((OjaiQuery)baseQuery))
                .build();
        bug29475Query(docStore, query, rcOver50, indexName);

        Query queryLimit =
            (new OjaiQuery((OjaiQuery)baseQuery))
                .limit(limit)
                .build();
        bug29475Query(docStore, queryLimit, limit, indexName);

        Query queryOffset =
            (new OjaiQuery((OjaiQuery)baseQuery))
                .offset(offset)
                .build();
        // With only an offset, every matching row after the first five is returned.
        bug29475Query(docStore, queryOffset, rcOver50 - offset, indexName);

        Query queryOffsetLimit =
            (new OjaiQuery((OjaiQuery)baseQuery))
                .offset(offset)
                .limit(limit)
                .build();
        // Offset 5 plus limit 17 stays within rcOver50, so exactly 17 rows come back.
        bug29475Query(docStore, queryOffsetLimit, limit, indexName);

        Query querySortLimit =
            (new OjaiQuery((OjaiQuery)baseQuery))
                .orderBy("nc_review_count")
                .limit(limit)
                .build();
        // Sorting on the indexed filter field must still use the hinted index and honour the
        // limit.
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

      Query query =
          ojaiDriver.newQuery()
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("city", QueryCondition.Op.EQUAL, city)
                  .is("state", QueryCondition.Op.EQUAL, state)
                  .is("review_count", QueryCondition.Op.GREATER, reviewCount)
                  .close().build())
              .orderBy("aMap.star_array[1]", SortOrder.DESC)
              .limit(limit)
              .build();

      try (final DocumentStore docStore = connection.getStore(tableName);
           final DocumentStream docStream = docStore.find(query)) {

        int docCount = 0;
        int lastStars = Integer.MAX_VALUE;
        for (final Document doc : docStream) {
          final String id = doc.getIdString();
          assertNotNull(id);
          // Each returned document is expected to carry an int at this path; the ordering check
          // below depends on it.
          int stars = doc.getInt("aMap.star_array[1]");
          assertTrue("stars == " + stars + " lastStars == " + lastStars, stars <= lastStars);
          lastStars = stars;
          docCount++;
        }
        assertTrue(docCount > 0);
        assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
        assertEquals(indexName, getIndexUsed(docStream));

        // Validate that the the server-side query plan includes a TopKLimit
        final String queryPlan = getQueryPlanString(docStream);
        // Sorting on an array element path cannot be served by the city/state/review_count index
        // order, so a TopKStream is expected in the plan.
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
      // Flushing makes both inserts visible before the queries run.
      table.flush();

      // The same query is run on both paths so their results can be checked against each other.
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

          // force-drill selects the path; the path is checked before iterating so a wrong route
          // fails first.
          assertEquals(useDrill ? OjaiQueryProperties.QueryPath.DRILL : OjaiQueryProperties.QueryPath.DIRECT, getQueryPath(stream));
          int docCount = 0;
          for (Document document : stream) {
            ++docCount;
            assertEquals("record1", document.getIdString());
            assertTrue(document.getBoolean("l0_a0_bool"));
            // The value is near the float maximum, so only a mismatch in field lookup, not
            // rounding, would break this check.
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
      doc0.setId("001");
      doc0.setNull("a");
      table.insert(doc0);

      // insert a  doc with the value the we are actually interested in
      Document doc1 = connection.newDocument();
      doc1.setId("002");
      doc1.set("a", 1);
      table.insert(doc1);

      // Waits until both rows are visible; otherwise the limit-1 query could see an empty table.
      DBTests.waitForRowCount(rawTableName, 2);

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
        // Exactly one row is expected because of limit(1), whichever of null or 1 sorts first.
        Assert.assertEquals(1, docCount);

        // Validate that the the server-side query plan includes a TopKLimit
        final String queryPlan = getQueryPlanString(docStream);
        // With no index, the ordered, limited query must be planned as a TopKStream on the server.
        assertTrue(queryPlan.contains(topKLimitClass));

      }

    }
  }

  // ============================================================================================================== //
  // ensure that covering arrays for filter, pruning, sort
  @Test
  public void testUtil_includesCoveringArray() {
    ImmutableMap<String, Object> coveredMap =
        ImmutableMap.of("a", this, "b.a[]", this, "c.d[].g", this, "w[].p[]", this);

    // pruning is allowed if we are looking for sub-paths
    assertTrue (OjaiQuery.includesCoveringArray(coveredMap, "b.a[].x"));
    assertTrue (OjaiQuery.includesCoveringArray(coveredMap, "b.a[].y[]"));

    // pruning - cannot use sub paths
    assertFalse(OjaiQuery.includesCoveringArray(coveredMap, "c.d[].f"));
    // w[] is covered only through p[], so another field under w[] is not covered.
    assertFalse(OjaiQuery.includesCoveringArray(coveredMap, "w[].t"));

    // since the path passed includes a covered array, any sub item ok
    assertTrue(OjaiQuery.includesCoveringArray(coveredMap, "w[].p[].x[].y.q[].s"));
  }

  @Test
  public void testPlanning_elementGroups() {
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
    // Under elementAnd, a[].b must be correlated only with another field of the same group; empty,
    // unrelated or self-only sets do not require it.
    assertFalse(elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of()));
    assertFalse(elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("x")));
    assertFalse(elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].b")));
    // a[].c shares the elementAnd group with a[].b, so both must come from the same array element.
    assertTrue (elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].c")));
    assertTrue (elemGroupsElementAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].b", "a[].c")));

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
    // A plain and over a[].b and a[].c forms no element group, so no set of other fields requires
    // correlation.
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of()));
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("x")));
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].b")));
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].c")));
    assertFalse(elemGroupsAnd.mustCorrelate(FieldPath.parseFrom("a[].b"), ImmutableSet.of("a[].b", "a[].c")));

  }

}
