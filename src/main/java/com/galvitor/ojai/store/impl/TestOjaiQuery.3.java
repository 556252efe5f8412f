package com.galvitor.ojai.store.impl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER_OR_EQUAL;
import static org.ojai.store.QueryCondition.Op.LESS;

import com.google.common.collect.ImmutableList;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MapRDB;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.impl.OjaiQueryProperties.QueryPath;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.store.DocumentStore;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;

@Category(ClusterTest.class)
public class TestOjaiQuery extends OjaiTest {

  private final OjaiDriver ojaiDriver = getDriver();

  // Validates isCovering for an elementAnd on indexed array fields.
  @Test
  public void testPlanning_arrayIndexCondCoverness() throws Exception {
    String rawTableName = "array_index_cond_coverness";
    addCleanupTable(rawTableName);
    AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      Path tablePath = table.getPath();
      String indexName = "arrayCond";
      DBTests.createIndex(table, indexName,
          false, 0,  new String[]{"a[].x", "a[].y"}, null, null);
      OjaiQuery query =
          (OjaiQuery) ojaiDriver.newQuery()
              .select("_id")
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .elementAnd("a[]")
                  .is("x", EQUAL, 17)
                  .is("y", EQUAL, 42)
                  .close()
                  .build())
              .build();
      SharedTable sharedTable = new SharedTable(jsonTable);
      List<EligibleIndex> indexes = query.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      // Two eligible entries are expected for the one hinted index; both must be covering because
      // the index keys hold every field the elementAnd condition reads and the projection is only
      // _id.
      assertEquals(2, indexes.size());
      EligibleIndex eligibleIndex = indexes.get(0);
      assertTrue(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);
      // Both rows hold a.x = 17, so only a.y (42 against 43) decides the match; exactly key1 must
      // come back.
      Document doc1 = ojaiConnection.newDocument().set("_id", "key1").set("a.x", 17).set("a.y", 42);
      Document doc2 = ojaiConnection.newDocument().set("_id", "key2").set("a.x", 17).set("a.y", 43);
      table.insert(doc1);
      table.insert(doc2);
      // Index updates are asynchronous, so the query would miss rows until the index flush and the
      // row count settle.
      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 2);
      int docCount = 0;
      DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      DocumentStream docStream = docStore.find(query);
      // DIRECT plus the hinted index name shows the query was served by that index rather than by
      // a table scan.
      assertEquals(QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
        // A size of 1 means only _id came back, as the projection asks for.
        assertTrue(doc.size() == 1);
      }
      assertEquals(1, docCount);
    }
  }

  /*
   * Index: included: a[].y
   * And(dot(a[].x == 17), dot(a[].y = 37)) => non-covering
   * And(all(a[].x == 17), all(a[].y = 37)) => covering
   */
  @Test
  public void testPlanning_arrayIndexIncludeSplit() throws Exception {
    String rawTableName = "array_index_include_split";
    addCleanupTable(rawTableName);
    AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      Path tablePath = table.getPath();
      String indexName = "arrayCond";
      DBTests.createIndex(table, indexName,
          false, 0, new String[]{"a[].x"}, null, new String[]{"a[].y"});

      OjaiQuery query =
          (OjaiQuery) ojaiDriver.newQuery()
              .select("_id")
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .elementAnd("a[]")
                  .is("x", EQUAL, 17)
                  .is("y", EQUAL, 37)
                  .close()
                  .build())
              .build();
      SharedTable sharedTable = new SharedTable(jsonTable);
      List<EligibleIndex> indexes = query.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      // The same index yields two entries here; the order matters because the assertions below
      // expect the first to be non-covering and the second covering.
      assertEquals(2, indexes.size());
      // The IndexDesc with no included fields was chosen, marked non-covering
      EligibleIndex eligibleIndex = indexes.get(0);
      assertFalse(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);

      // In key1, x = 17 and y = 37 sit in the same array element, so the elementAnd matches; in
      // key2 they sit in different elements (17 with 43, 7 with 37), so it must not.
      List<Document> row1 = new ArrayList<>();
      List<Document> row2 = new ArrayList<>();
      row1.add(MapRDB.newDocument().set("x",17).set("y",37));
      row1.add(MapRDB.newDocument().set("x",12).set("y",19));
      row2.add(MapRDB.newDocument().set("x",17).set("y",43));
      row2.add(MapRDB.newDocument().set("x",7).set("y",37));

      Document doc1 = ojaiConnection.newDocument().set("_id", "key1").set("a", row1);
      Document doc2 = ojaiConnection.newDocument().set("_id", "key2").set("a", row2);
      table.insert(doc1);
      table.insert(doc2);
      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 2);
      int docCount = 0;
      DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      DocumentStream docStream = docStore.find(query);
      assertEquals(QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);
      docCount = 0;
      // A plain and on a[].x and a[].y may be satisfied by different elements, so for this query
      // both entries are expected to be covering, unlike the elementAnd above.
      OjaiQuery queryAnd =
          (OjaiQuery) ojaiDriver.newQuery().setOption("ojai.mapr.query.hint-using-index", indexName)
              .select("_id")
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("a[].x", EQUAL, 17)
                  .is("a[].y", EQUAL, 19)
                  .close()
                  .build())
              .build();
      indexes = queryAnd.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());
      eligibleIndex = indexes.get(0);
      // key1 has x = 17 in one element and y = 19 in another, which satisfies the plain and; key2
      // has no y = 19, so exactly one row is expected.
      assertTrue(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);

      docStream = docStore.find(queryAnd);
      assertEquals(QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);
    }
  }
  /* One eand within another eand, with one included field.
   * eand(b, n), dot(a[].m[].x)
   * covering is true
   */
  @Test
  public void testPlanning_eandOnIncluded() throws Exception {
    String rawTableName = "array_index_eand_include";
    addCleanupTable(rawTableName);
    AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      Path tablePath = table.getPath();
      String indexName = "arrayCond";
      // The key field is under a[].m[] and the included field is under b[].n[], so the two
      // conditions below are served by different parts of the index.
      DBTests.createIndex(table, indexName,
          false, 0, new String[]{"a[].m[].x"}, null, new String[]{"b[].n[].y"});
      // Includes dot query against two eands, for two nested arrays
      OjaiQuery query =
          (OjaiQuery) ojaiDriver.newQuery()
              .select("_id")
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("a[].m[].x", EQUAL, 17)
                  .elementAnd("b[]")
                  .elementAnd("n[]")
                  .is("y", EQUAL, 37)
                  .close()
                  .close()
                  .close()
                  .build())
              .build();
      SharedTable sharedTable = new SharedTable(jsonTable);
      List<EligibleIndex> indexes = query.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());
      EligibleIndex eligibleIndex = indexes.get(0);
      assertTrue(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);

      // Each m and n is a single nested document, not an array; only key1 has both x = 17 and y =
      // 37.
      List<Document> row1 = new ArrayList<>();
      List<Document> row2 = new ArrayList<>();
      row1.add(MapRDB.newDocument().set("m",MapRDB.newDocument().set("x",17)));
      row1.add(MapRDB.newDocument().set("m",MapRDB.newDocument().set("x",12)));
      row2.add(MapRDB.newDocument().set("m",MapRDB.newDocument().set("x",3)));
      row2.add(MapRDB.newDocument().set("m",MapRDB.newDocument().set("x",7)));

      List<Document> row3 = new ArrayList<>();
      List<Document> row4 = new ArrayList<>();
      row3.add(MapRDB.newDocument().set("n",MapRDB.newDocument().set("y",1)));
      row3.add(MapRDB.newDocument().set("n",MapRDB.newDocument().set("y",37)));
      row4.add(MapRDB.newDocument().set("n",MapRDB.newDocument().set("y",5)));
      row4.add(MapRDB.newDocument().set("n",MapRDB.newDocument().set("y",4)));

      Document doc1 = ojaiConnection.newDocument().set("_id", "key1").set("a", row1).set("b", row3);
      Document doc2 = ojaiConnection.newDocument().set("_id", "key2").set("a", row2).set("b", row4);
      table.insert(doc1);
      table.insert(doc2);
      DBTests.waitForIndexFlush(tablePath);
      DBTests.waitForRowCount(rawTableName, 2);
      int docCount = 0;
      DocumentStore docStore = ojaiConnection.getStore(tablePath.toString());
      DocumentStream docStream = docStore.find(query);
      assertEquals(OjaiQueryProperties.QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);

      // Nested field path as the root of an eand
      OjaiQuery queryNestFp =
          (OjaiQuery) ojaiDriver.newQuery()
          .select("_id")
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(ojaiDriver.newCondition()
              .and()
              .is("a[].m[].x", EQUAL, 17)
              .elementAnd("b[].n[]")
              .is("y", EQUAL, 37)
              .close()
              .close()
              .build())
          .build();
      // The same sharedTable is reused, so this planning sees the same table state as the earlier
      // queries.
      indexes = queryNestFp.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      assertEquals(2, indexes.size());
      eligibleIndex = indexes.get(0);
      assertTrue(eligibleIndex.isCovering);
      eligibleIndex = indexes.get(1);
      assertTrue(eligibleIndex.isCovering);
      docCount = 0;
      docStore = ojaiConnection.getStore(tablePath.toString());
      docStream = docStore.find(queryNestFp);
      assertEquals(OjaiQueryProperties.QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);

      // Array of array eand queries
      List<List<Document>> row5 = new ArrayList<>();
      row5.add(row1);
      List<List<Document>> row6 = new ArrayList<>();
      row6.add(row3);
      List<List<Document>> row7 = new ArrayList<>();
      row7.add(row2);
      List<List<Document>> row8 = new ArrayList<>();
      row8.add(row4);

      // The old rows are deleted before the new shapes are inserted under the same ids, so key1
      // stays the only expected match.
      table.delete("key1");
      table.delete("key2");
      doc1 = ojaiConnection.newDocument().set("_id", "key1").set("a", row5).set("b", row6);
      doc2 = ojaiConnection.newDocument().set("_id", "key2").set("a", row7).set("b", row8);
      table.insert(doc1);
      table.insert(doc2);

      // A second index is created with the [][] paths to match the new nesting; the hint below
      // names it.
      indexName = "arrayCond2";
      DBTests.createIndex(table, indexName,
          false, 0,  new String[]{"a[][].m[].x"}, null,
          new String[]{"b[][].n[].y"});

      OjaiQuery queryNestArrayFp =
          (OjaiQuery) ojaiDriver.newQuery()
              .select("_id")
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .where(ojaiDriver.newCondition()
                  .and()
                  .is("a[][].m[].x", EQUAL, 17)
                  .elementAnd("b[][].n[]")
                  .is("y", EQUAL, 37)
                  .close()
                  .close()
                  .build())
              .build();
      // There is no explicit index flush or row count wait before this find, unlike the earlier
      // queries.
      docCount = 0;
      docStore = ojaiConnection.getStore(tablePath.toString());
      docStream = docStore.find(queryNestArrayFp);
      assertEquals(OjaiQueryProperties.QueryPath.DIRECT, OjaiTest.getQueryPath(docStream));
      assertEquals(indexName, getIndexUsed(docStream));
      for (Document doc : docStream) {
        docCount++;
        assertTrue(doc.getId().equals("key1"));
      }
      assertEquals(1, docCount);
    }
  }

  // Hashed index eligibility, with and without a sort on the hashed field
  @Test
  public void testPlanning_hashedIndexSort() throws Exception {
    String rawTableName = "ei_hashed";
    addCleanupTable(rawTableName);
    AdminImpl admin = DBTests.admin();
    try (OjaiConnection ojaiConnection = getConnection();
         JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      BaseJsonTable jsonTable = (BaseJsonTable) table;
      Path tablePath = table.getPath();
      String indexName = "ei_hashed_hashedIdx";
      // The true flag and the 2 passed here make this a hashed index on c, as the test name shows;
      // the 2 is passed through as given.
      DBTests.createIndex(table, indexName, true, 2,
          new String[]{"c"}, null, null);

      OjaiQuery query =
          (OjaiQuery) ojaiDriver.newQuery()
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .select(new String[]{"a", "b", "c"})
              .where(ojaiDriver.newCondition().is("c", EQUAL, 42).build())
              .build();
      SharedTable sharedTable = new SharedTable(jsonTable);
      List<EligibleIndex> indexes = query.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      // An equality on the hashed field alone leaves the index eligible, again as two entries.
      assertEquals(2, indexes.size());
      // Sorting on the hashed field leaves no eligible index
      OjaiQuery querySort =
          (OjaiQuery) ojaiDriver.newQuery()
              .setOption("ojai.mapr.query.hint-using-index", indexName)
              .select(new String[]{"a", "b", "c"})
              .where(ojaiDriver.newCondition().is("c", EQUAL, 42).build())
              .orderBy("c", SortOrder.ASC)
              .build();
      indexes = querySort.getEligibleIndexes(admin, tablePath, sharedTable, ojaiConnection);
      // Ordering by the hashed field leaves nothing eligible, since the index is expected to be
      // unable to supply the requested order.
      assertEquals(0, indexes.size());
    }
  }

  /**
   * Checks that pruning an AND condition to one field keeps only the terms on that field, in both
   * the SQL and the OJAI condition form.
   */
  @Test
  public void testQuery_analyzerPruning() {
    String tableAlias = "t";
    FieldPath fpa = FieldPath.parseFrom("a");
    Set<FieldPath> aSet = new HashSet<>(1);
    aSet.add(fpa);
    FieldPath fpc = FieldPath.parseFrom("c");
    Set<FieldPath> cSet = new HashSet<>(1);
    cSet.add(fpc);

    try (OjaiConnection ojaiConnection = getConnection()) {
      OjaiQuery oq1 =
      (OjaiQuery) ojaiDriver.newQuery().where(
                      ojaiDriver.newCondition()
                          .and()
                          .is(fpa, LESS, 42)
                          .is(fpc, GREATER_OR_EQUAL, 12)
                          .close()
                          .build())
              .build();
      QueryAnalyzer qa1 = oq1.getQueryAnalyzer();
      // The expected text gives the alias-qualified, backquoted field, and the OJAI form gives the
      // value in typed JSON, as $numberInt for an int.
      String a1SqlGold = "(t.`a` < 42)";
      // Pruning to {a} with an empty second set drops the c term entirely, leaving only a < 42.
      Expression a1Expr = qa1.getPrunedExpression(aSet, Collections.EMPTY_SET, null);
      String a1Sql = ExpressionToSql.convert(a1Expr, tableAlias);
      assertEquals(a1SqlGold, a1Sql);
      String a1CondGold = "(a < {\"$numberInt\":42})";
      QueryCondition aqc1 = ExpressionToCondition.convert(a1Expr, ojaiDriver);
      assertEquals(a1CondGold, aqc1.toString());

      String c1SqlGold = "(t.`c` >= 12)";
      Expression c1Expr = qa1.getPrunedExpression(cSet, Collections.EMPTY_SET, null);
      String c1Sql = ExpressionToSql.convert(c1Expr, tableAlias);
      assertEquals(c1SqlGold, c1Sql);
      String c1CondGold = "(c >= {\"$numberInt\":12})";
      QueryCondition cqc1 = ExpressionToCondition.convert(c1Expr, ojaiDriver);
      assertEquals(c1CondGold, cqc1.toString());


      // Test for ANDed disjuncts
      List<Integer> aList = ImmutableList.of(19, 23, 47);
      OjaiQuery oq2 =
        (OjaiQuery) ojaiDriver.newQuery().where(
                      ojaiDriver.newCondition()
                          .and()
                          .is(fpa, LESS, 42)
                          .is(fpc, GREATER_OR_EQUAL, 12)
                          .and()
                          .is("b", EQUAL, 7)
                          .is(fpc, LESS, 144)
                          .in(fpa, aList)
                          .close()
                          .close()
                          .build())
              .build();
      QueryAnalyzer qa2 = oq2.getQueryAnalyzer();
      // The in list of 19, 23 and 47 is expanded into three ORed equalities, and the term on b is
      // dropped because b is in neither set.
      String a2SqlGold = "((t.`a` < 42) and ((t.`a` = 19) or (t.`a` = 23) or (t.`a` = 47)))";
      Expression a2Expr = qa2.getPrunedExpression(aSet, Collections.EMPTY_SET, null);
      String a2Sql = ExpressionToSql.convert(a2Expr, tableAlias);
      assertEquals(a2SqlGold, a2Sql);
      String a2CondGold = "((a < {\"$numberInt\":42}) and ((a = {\"$numberInt\":19}) " +
          "or (a = {\"$numberInt\":23}) or (a = {\"$numberInt\":47})))";
      QueryCondition aqc2 = ExpressionToCondition.convert(a2Expr, ojaiDriver);
      assertEquals(a2CondGold, aqc2.toString());

      // For c, the 12 bound from the outer and and the 144 bound from the inner and combine into
      // one two-sided range, c >= 12 and c < 144.
      String c2SqlGold = "((t.`c` >= 12) and (t.`c` < 144))";
      Expression c2Expr = qa2.getPrunedExpression(cSet, Collections.EMPTY_SET, null);
      String c2Sql = ExpressionToSql.convert(c2Expr, tableAlias);
      assertEquals(c2SqlGold, c2Sql);
      String c2CondGold = "((c >= {\"$numberInt\":12}) and (c < {\"$numberInt\":144}))";
      QueryCondition cqc2 = ExpressionToCondition.convert(c2Expr, ojaiDriver);
      assertEquals(c2CondGold, cqc2.toString());
    }
  }
}
