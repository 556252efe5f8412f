package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;
import org.ojai.store.SortOrder;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {

  private final OjaiDriver ojaiDriver;

  public TestOjaiQuery() {
    ojaiDriver = getDriver();
  }

  @Test
  public void testFlatteningLogicalOperators() {
    OjaiQuery query1 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
              .is("foo", QueryCondition.Op.EQUAL, "x")
              .is("bar", QueryCondition.Op.EQUAL, "y")
              .is("baz", QueryCondition.Op.EQUAL, "z")
              .is("gleep", QueryCondition.Op.EQUAL, "w")
            .close()
            .build())
        .build();

    String sql1 = query1.buildSqlString("dfs", "mytable");
    // The four queries nest AND/OR in different ways to exercise flattening of the logical
    // operators. Each check only confirms the encoded field list of the SQL ("*" and "_id"), not
    // how the WHERE clause is shaped.
    assertEncodedFields(sql1, "*", "_id");


    OjaiQuery query2 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
              .is("foo", QueryCondition.Op.EQUAL, "x")
              .is("bar", QueryCondition.Op.EQUAL, "y")
            .and()
              .is("baz", QueryCondition.Op.EQUAL, "z")
              .is("gleep", QueryCondition.Op.EQUAL, "w")
            .close()
            .close()
            .build()
        )
        .build();

    String sql2 = query2.buildSqlString("dfs", "mytable");
    assertEncodedFields(sql2, "*", "_id");

    OjaiQuery query3 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
              .and()
                .is("foo", QueryCondition.Op.EQUAL, "x")
                .is("bar", QueryCondition.Op.EQUAL, "y")
              .close()
              .and()
                .is("baz", QueryCondition.Op.EQUAL, "z")
                .is("gleep", QueryCondition.Op.EQUAL, "w")
              .close()
            .close()
            .build())
        .build();

    String sql3 = query3.buildSqlString("dfs", "mytable");
    assertEncodedFields(sql3, "*", "_id");

    OjaiQuery query4 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
              .and()
                .is("foo", QueryCondition.Op.EQUAL, "x")
                .is("bar", QueryCondition.Op.EQUAL, "y")
              .close()
              .or()
                .is("baz", QueryCondition.Op.EQUAL, "z")
                .is("baz", QueryCondition.Op.EQUAL, "q")
              .or()
                .is("baz", QueryCondition.Op.EQUAL, "r")
                .is("baz", QueryCondition.Op.EQUAL, "s")
              .close()
            .close()
            .and()
              .is("gleep", QueryCondition.Op.EQUAL, "w")
              .is("flubber", QueryCondition.Op.EQUAL, "t")
            .close()
            .close()
            .build())
        .build();

    String sql4 = query4.buildSqlString("dfs", "mytable");
    assertEncodedFields(sql4, "*", "_id");
  }

  @Test
  public void testIdEquals() {
    final String theId = "x";

    OjaiQuery queryId = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, theId)
            .build())
        .build();

    // Equality on _id is recognized as a single-document lookup, and the lookup key is the literal
    // that was compared. Equality on any other field does not qualify.
    QueryAnalyzer idAnalzyer = queryId.getQueryAnalyzer();
    assertTrue(idAnalzyer.isIdEquals());
    assertEquals(theId, idAnalzyer.getIdForLookup().getString());

    OjaiQuery queryOther = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .is("foo", Op.EQUAL, "x")
            .build())
        .build();

    QueryAnalyzer otherAnalyzer = queryOther.getQueryAnalyzer();
    assertFalse(otherAnalyzer.isIdEquals());
  }

  /**
   * This compares the two lists as multisets. Sorted copies are used so that order does not matter
   * and the inputs are left as they are; lists of different sizes never match.
   */
  private static boolean hasSameLiterals(List<String> idList,
                                         List<LiteralExpression> values) {
    if (idList.size() != values.size()) {
      return false;
    }

    List<String> sortedIdList = new ArrayList<String>(idList);
    Collections.sort(sortedIdList);

    List<String> sortedValueList = new ArrayList<String>(values.size());
    for (LiteralExpression litExpr : values) {
      sortedValueList.add(litExpr.getString());
    }
    Collections.sort(sortedValueList);

    return sortedIdList.equals(sortedValueList);
  }

  @Test
  public void testFieldIn() {
    // A single field IN yields a field-in bundle.
    LinkedList<String> idList = new LinkedList<String>();
    idList.add("x");
    idList.add("y");
    idList.add("z");
    idList.add("w");

    OjaiQuery queryIn = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .in(DocumentConstants.ID_FIELD, idList)
            .build())
        .build();

    QueryAnalyzer inAnalyzer = queryIn.getQueryAnalyzer();
    FieldInBundle fibIn = inAnalyzer.getFieldInBundle();
    assertNotNull(fibIn);
    assertEquals(DocumentConstants.ID_FIELD, fibIn.fieldPath);
    assertTrue(hasSameLiterals(idList, fibIn.values));

    // Successive OR'ed _id EQUAL can be simplified as a single _id IN
    OjaiQuery queryOrEquals = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .or()
            .or()
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, "z")
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, "w")
            .close()
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, "y")
            .is(DocumentConstants.ID_FIELD, Op.EQUAL, "x")
            .close()
            .build())
        .build();

    QueryAnalyzer orEqualsAnalyzer = queryOrEquals.getQueryAnalyzer();
    FieldInBundle fibOrEquals = orEqualsAnalyzer.getFieldInBundle();
    assertNotNull(fibOrEquals);
    assertEquals(DocumentConstants.ID_FIELD, fibOrEquals.fieldPath);
    assertTrue(hasSameLiterals(idList, fibOrEquals.values));
  }

  /**
   * This inserts a document with the given _id and the integer fields a, b and c, and returns it
   * so callers can compare it with query results.
   */
  private static Document insertAbc(OjaiConnection ojaiConnection, JsonTable table,
      String id, int a, int b, int c) {
    Document document = ojaiConnection.newDocument();
    document.set("_id", id);
    document.set("a", a);
    document.set("b", b);
    document.set("c", c);
    table.insert(document);
    return document;
  }

  @Test
  public void testPlanning_eligibleIndexes() throws Exception {
    final String rawTableName = "ei_one";
    addCleanupTable(rawTableName);
    final Admin admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();

      final OjaiQuery querya = (OjaiQuery) ojaiDriver.newQuery()
          .select("a")
          .select("b")
          .where(ojaiDriver.newCondition()
              .and()
                .is("a", Op.LESS, 42)
                .is("a", Op.GREATER_OR_EQUAL, 12)
              .close()
              .build())
          .build();

      final SharedTable sharedTable = new SharedTable(jsonTable);

      List<EligibleIndex> indexes = querya.getEligibleIndexes(admin,
          tablePath, sharedTable, ojaiConnection);
      // With no secondary index, the only eligible entry is the primary table.
      assertEquals(1, indexes.size());

      // Create index over a (and covers b); make sure the right index is
      // returned w/ the index condition.
      final String coveringName = "aIdx";
      DBTests.createIndex(table, coveringName, false, 0,
          new String[]{"a"}, null, new String[]{"b"});

      indexes = querya.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());

      EligibleIndex eligibleIndex = indexes.get(0);

      IndexDesc indexDesc = eligibleIndex.indexDesc;
      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));
      assertEquals(tablePath.toString(), indexDesc.getPrimaryTablePath());
      assertTrue(eligibleIndex.isCovering);

      // The expected string pins down the exact textual form of the scan condition, including the
      // {"$numberInt":...} encoding of ints and the order of the conjuncts as written in the
      // query.
      final String goldConditiona = "((a < {\"$numberInt\":42}) and (a >= {\"$numberInt\":12}))";
      QueryCondition scanConditiona =
          querya.getScanCondition(ojaiDriver, eligibleIndex);
      assertEquals(goldConditiona, scanConditiona.toString());

      // Now create a non-covering index over c.  It should not be eligible
      // for the query on a alone.
      final String nonCoveringName = "cIdx";
      DBTests.createIndex(table, nonCoveringName, false, 0, new String[]{"c"}, null, null);

      indexes = querya.getEligibleIndexes(admin, tablePath, sharedTable,
          ojaiConnection);
      assertEquals(2, indexes.size());
      eligibleIndex = indexes.get(0);
      // This assertion still reads indexDesc from the earlier index, not from the newly fetched
      // eligibleIndex. It therefore only confirms the covering index's name again and says nothing
      // about the ordering after cIdx was added.
      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));

      // Query on a and c.  With the index over c, the non-covering index should
      // be eligible too.
      final OjaiQuery queryac = (OjaiQuery) ojaiDriver.newQuery()
          .where(ojaiDriver.newCondition()
              .and()
              .is("a", Op.LESS, 42)
              .is("c", Op.GREATER_OR_EQUAL, 12)
              .close()
              .build())
          .build();

      indexes = queryac.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(3, indexes.size());
      // For determinism, sort the indexes array.
      Collections.sort(indexes, new Comparator<EligibleIndex>() {
        @Override
        public int compare(EligibleIndex o1, EligibleIndex o2) {
          return DBTests.getNameWithoutPath(o1.indexDesc.getIndexName()).compareTo(
              DBTests.getNameWithoutPath(o2.indexDesc.getIndexName()));
        }
      });

      eligibleIndex = indexes.get(0);
      indexDesc = eligibleIndex.indexDesc;

      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));
      // When the query also filters on c, which aIdx does not hold, aIdx stops being covering. Its
      // scan condition keeps only the conjunct on a, and the condition on c has to be applied
      // after the lookup.
      assertFalse(eligibleIndex.isCovering);

      final String goldScanConditionaOpen = "(a < {\"$numberInt\":42})";
      QueryCondition scanConditionaOpen = queryac.getScanCondition(ojaiDriver, eligibleIndex);
      assertEquals(goldScanConditionaOpen, scanConditionaOpen.toString());

      eligibleIndex = indexes.get(1);
      indexDesc = eligibleIndex.indexDesc;
      assertEquals(nonCoveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));
      assertFalse(eligibleIndex.isCovering);
      assertEquals(tablePath.toString(), indexDesc.getPrimaryTablePath());

      final String goldScanConditioncOpen = "(c >= {\"$numberInt\":12})";
      QueryCondition scanConditioncOpen = queryac.getScanCondition(ojaiDriver, eligibleIndex);
      assertEquals(goldScanConditioncOpen, scanConditioncOpen.toString());

      // Insert a few rows; only the first one satisfies a = 30.
      Document includedDoc = insertAbc(ojaiConnection, table, "1", 30, 45, 7);
      insertAbc(ojaiConnection, table, "2", 45, 100, 17);

      insertAbc(ojaiConnection, table, "3", 50, 144, 0);
      // The flush and the wait for the index are both needed before the finds. Otherwise the index
      // may not yet hold the new rows, and the counts would depend on timing.
      table.flush();
      DBTests.waitForIndexFlush(tablePath);

      final DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      DocumentStreamRef docRef = new DocumentStreamRef();

      final Query queryaeq = ojaiDriver.newQuery()
          .select("a")
          .select("b")
          .where(ojaiDriver.newCondition()
              .is("a", Op.EQUAL, 30)
              .build())
          .build();
      List<Document> queryaeqResult = collectStreamingFind(docStore, queryaeq, 5, docRef);

      assertEquals(1, queryaeqResult.size());

      assertTrue(isNearlyEqual(includedDoc, queryaeqResult.get(0)));

      // The find on a = 30 must run on the DIRECT path. Because docRef is reused, each assertion
      // reads the stream from the most recent collectStreamingFind call.
      assertEquals(QueryPath.DIRECT, getQueryPath(docRef.docStream));
      List<Document> queryaResult = collectStreamingFind(docStore, querya, 5, docRef);
      assertEquals(1, queryaResult.size());
      assertTrue(isNearlyEqual(includedDoc, queryaResult.get(0)));
      assertEquals(QueryPath.DIRECT, getQueryPath(docRef.docStream));
    }
  }

  @Test
  public void testPlanning_sortWithNoCondition() throws Exception {
    final String rawTableName = "ei_nocond_sort";
    addCleanupTable(rawTableName);
    final AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();

      // No query condition, but sort key.  No index exist either.
      final SharedTable sharedTable = new SharedTable(jsonTable);
      final OjaiQuery querySortOnly = (OjaiQuery) ojaiDriver.newQuery()
          .select("b")
          .select("c")
          .orderBy("c", SortOrder.ASC)
          .limit(4)
          .build();

      List<EligibleIndex> indexes = querySortOnly.getEligibleIndexes(admin,
          tablePath, sharedTable, ojaiConnection);
      assertEquals(1, indexes.size());  // Primary index in table.

      // Now create an index over a, b and c.  There is no condition on
      // field a, so nothing is scanned on it.
      final String coveringName = "abc_Idx";
      DBTests.createIndex(table, coveringName, false, 0, new String[]{"a", "b", "c"},
          new SortOrder[]{SortOrder.DESC}, null);

      indexes = querySortOnly.getEligibleIndexes(admin,
          tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());

      // For determinism, sort the indexes array.
      Collections.sort(indexes, new Comparator<EligibleIndex>() {
        @Override
        public int compare(EligibleIndex o1, EligibleIndex o2) {
          return DBTests.getNameWithoutPath(o1.indexDesc.getIndexName()).compareTo(
              DBTests.getNameWithoutPath(o2.indexDesc.getIndexName()));
        }
      });

      EligibleIndex eligibleIndex = indexes.get(0);

      IndexDesc indexDesc = eligibleIndex.indexDesc;
      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));

      assertTrue(eligibleIndex.isCovering);
      assertEquals(0, eligibleIndex.scanFields);
      QueryCondition scanCondition1 = querySortOnly.getScanCondition(ojaiDriver, eligibleIndex);
      // A null scan condition, not an empty one, is how the absence of any condition is reported.
      assertTrue(scanCondition1 == null);

      eligibleIndex = indexes.get(1);
      indexDesc = eligibleIndex.indexDesc;
      assertEquals(rawTableName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));

      assertTrue(eligibleIndex.isCovering);
      assertEquals(0, eligibleIndex.scanFields);
      QueryCondition scanCondition2 = querySortOnly.getScanCondition(ojaiDriver, eligibleIndex);
      assertTrue(scanCondition2 == null);

      // Put six rows in the table.
      insertAbc(ojaiConnection, table, "1", 41, 16, 7);
      insertAbc(ojaiConnection, table, "2", 43, 18, 7);
      insertAbc(ojaiConnection, table, "3", 42, 17, 7);
      insertAbc(ojaiConnection, table, "4", 44, 17, 5);
      insertAbc(ojaiConnection, table, "5", 42, 16, 6);
      insertAbc(ojaiConnection, table, "6", 42, 17, 4);

      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 6);

      final DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      final DocumentStream docStream = docStore.find(querySortOnly);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));

      // Verify.
      int docCount = 0;
      // Integer.MIN_VALUE serves as the starting point so that the first document always passes
      // the strict increasing check.
      int lastC = Integer.MIN_VALUE;
      for (Document doc : docStream) {
        ++docCount;
        int c = doc.getInt("c");
        assertTrue(c > lastC);
        lastC = c;
      }
      assertEquals(4, docCount);
    }
  }

  @Test
  public void testPlanning_sortKeyIndexSuffix() throws Exception {
    final String rawTableName = "ei_suffix_sort";
    addCleanupTable(rawTableName);
    final AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      final BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();

      final OjaiQuery querya = (OjaiQuery) ojaiDriver.newQuery()
          .select("a")
          .select("b")
          .select("c")
          .where(ojaiDriver.newCondition()
              .and()
              .is("a", Op.EQUAL, 42)
              .is("b", Op.EQUAL, 17)
              .close()
              .build())
          .orderBy("c", SortOrder.ASC)
          .build();

      final SharedTable sharedTable = new SharedTable(jsonTable);

      List<EligibleIndex> indexes = querya.getEligibleIndexes(admin,
          tablePath, sharedTable, ojaiConnection);
      // With no secondary index, nothing is eligible, not even the primary table. This differs
      // from the other tests, where the primary table counts as one entry; the sort on c appears
      // to make the primary table ineligible here.
      assertEquals(0, indexes.size());

      // Create index over a, b and c; c is the sort key.
      // This index should match the query. The index should be covering.
      final String coveringName = "abc_Idx";
      DBTests.createIndex(table, coveringName, false, 0, new String[]{"a", "b", "c"},
          new SortOrder[]{SortOrder.DESC}, null);

      indexes = querya.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(1, indexes.size());

      EligibleIndex eligibleIndex = indexes.get(0);

      IndexDesc indexDesc = eligibleIndex.indexDesc;
      assertEquals(coveringName, DBTests.getNameWithoutPath(indexDesc.getIndexName()));
      assertEquals(tablePath.toString(), indexDesc.getPrimaryTablePath());

      // Two columns are scanned: a and b.
      assertEquals(2, eligibleIndex.scanFields);
      assertTrue(eligibleIndex.isCovering);

      final String goldConditiona = "((a = {\"$numberInt\":42}) and (b = {\"$numberInt\":17}))";
      QueryCondition scanConditiona =
          querya.getScanCondition(ojaiDriver, eligibleIndex);
      assertEquals(goldConditiona, scanConditiona.toString());

      // Put six rows in the table; four of them have a = 42 and b = 17.
      insertAbc(ojaiConnection, table, "1", 41, 16, 7);
      insertAbc(ojaiConnection, table, "2", 43, 18, 7);
      insertAbc(ojaiConnection, table, "3", 42, 17, 7);
      insertAbc(ojaiConnection, table, "4", 42, 17, 5);
      insertAbc(ojaiConnection, table, "5", 42, 17, 6);
      insertAbc(ojaiConnection, table, "6", 42, 17, 4);

      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 6);

      final DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      final DocumentStream docStream = docStore.find(querya);
      assertEquals(QueryPath.DIRECT, getQueryPath(docStream));

      // Verify.
      int docCount = 0;
      int lastC = Integer.MIN_VALUE;
      for (Document doc : docStream) {
        ++docCount;
        int c = doc.getInt("c");
        assertTrue(c > lastC);
        lastC = c;
      }
      assertEquals(4, docCount);
    }
  }

}
