package com.galvitor.ojai.store.impl;
import com.google.common.collect.ImmutableSet;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.ClonedCondition;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.CorrelationTracker;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.Path;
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
public class TestOjaiQuery extends OjaiTest {

  private final OjaiDriver ojaiDriver = getDriver();

  @Test
  public void testPlanning_maprdb790() throws Exception {
    String rawTableName = "maprdb790";
    addCleanupTable(rawTableName);

    final AdminImpl admin = DBTests.admin();
    try (final OjaiConnection ojaiConnection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {

      final BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();
      final String indexName = "maprdb790_idx";

      DBTests.createIndex(table, indexName, false, 0, new String[]{"",""}, null, null);

      DBTests.waitForIndexFlush(rawTableName);

      final SharedTable sharedTable = new SharedTable(jsonTable);

      OjaiQuery queryElementAnd = (OjaiQuery) ojaiDriver.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(ojaiDriver.newCondition()
              .elementAnd("")
              .is("", QueryCondition.Op.EQUAL, 17)
              .is("", QueryCondition.Op.EQUAL, 42).close()
              .build())
          .build();
      List<EligibleIndex> indexes = queryElementAnd.getEligibleIndexes(admin,
          tablePath,
          sharedTable,
          ojaiConnection);
      Assert.assertEquals(2, indexes.size());
      EligibleIndex useAllKeyIdx = indexes.get(0);
      Assert.assertEquals(indexName, useAllKeyIdx.indexDesc.getIndexName());
      Assert.assertEquals(2, useAllKeyIdx.scanFields);

      OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", indexName)
          .where(ojaiDriver.newCondition()
              .and()
              .is("", QueryCondition.Op.EQUAL, 17)
              .is("", QueryCondition.Op.EQUAL, 42).close()
              .build())
          .build();
      indexes = queryAnd.getEligibleIndexes(admin,
          tablePath,
          sharedTable,
          ojaiConnection);
      Assert.assertEquals(2, indexes.size());
      EligibleIndex usePartKeyIdx = indexes.get(0);
      Assert.assertEquals(indexName, usePartKeyIdx.indexDesc.getIndexName());
      Assert.assertEquals(1, usePartKeyIdx.scanFields);
    }
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_mapMember() {
    final OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .is("", QueryCondition.Op.EQUAL, 17)
            .is("", QueryCondition.Op.EQUAL, 42).close()
            .build())
        .build();

    final ConditionImpl conditionAnd = queryAnd.getCondition();
    final CorrelationTracker correlationTracker = conditionAnd.getCorrelationTracker();
    final Set<ClonedCondition> conditionSetB = correlationTracker.getClonedConditions("");
    Assert.assertNotNull(conditionSetB);
    Assert.assertEquals(1, conditionSetB.size());
    final Set<ClonedCondition> conditionSetC = correlationTracker.getClonedConditions("");
    Assert.assertNotNull(conditionSetC);
    Assert.assertEquals(1, conditionSetC.size());
    Assert.assertNotEquals(conditionSetB, conditionSetC); // sets are different
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());

    final QueryCondition conditionB = ojaiDriver.newCondition()
        .is("", QueryCondition.Op.EQUAL, 17).build();
    final OjaiQuery queryAndB = (OjaiQuery) ojaiDriver.newQuery().where(conditionB).build();

    final QueryAnalyzer queryAnalyzer = queryAnd.getQueryAnalyzer();

    // prune condition c (to get just condition b)
    final Expression exprAndCPruned =
        queryAnalyzer.getPrunedExpression(Collections.EMPTY_SET,
            ImmutableSet.of(conditionSetB.iterator().next()), null);
    final QueryCondition prunedCondition = ExpressionToCondition.convert(exprAndCPruned, ojaiDriver);
    final OjaiQuery queryPrunedC = (OjaiQuery) ojaiDriver.newQuery().where(prunedCondition).build();

    Assert.assertEquals(queryAndB, queryPrunedC);
  }

  private static ClonedCondition getMatchingCondition(
      final Set<ClonedCondition> conditionSet,
      final QueryCondition queryCondition) {
    Assert.assertTrue(queryCondition instanceof ConditionImpl);
    final ConditionNode conditionNode = ((ConditionImpl) queryCondition).getRoot();

    for (final ClonedCondition clonedCondition : conditionSet) {
      if (clonedCondition.isEquivalent(conditionNode)) {
        return clonedCondition;
      }
    }

    return null;
  }

  @Test
  public void testPlanning_orcondition() throws Exception {
    String rawTableName = "maprdborcondition";
    addCleanupTable(rawTableName);

    final AdminImpl admin = DBTests.admin();
    final OjaiQuery queryOr1, queryOr2, queryOr3, queryOr4, queryOr5;
    queryOr1 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .close()
            .build())
        .build();
    queryOr2 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .build())
        .build();
    queryOr3 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .or()
            .is("", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .close()
            .build())
        .build();
    queryOr4 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .or()
            .is("arr[]", QueryCondition.Op.EQUAL, 10)
            .is("arr[]", QueryCondition.Op.EQUAL, 12)
            .close()
            .or()
            .is("arr[]", QueryCondition.Op.EQUAL, 10)
            .is("arr[]", QueryCondition.Op.EQUAL, 12)
            .close()
            .close()
            .build())
        .build();
    queryOr5 = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .or()
            .is("arr[]", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .or()
            .is("arr[]", QueryCondition.Op.EQUAL, 10)
            .is("", QueryCondition.Op.EQUAL, 12)
            .close()
            .close()
            .build())
        .build();

    try (final OjaiConnection ojaiConnection = getConnection();
         final JsonTable table = DBTests.createOrGetTable(rawTableName)) {

      final BaseJsonTable jsonTable = (BaseJsonTable) table;
      final Path tablePath = table.getPath();

      final SharedTable sharedTable = new SharedTable(jsonTable);

      Assert.assertTrue(queryOr1.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
      Assert.assertFalse(queryOr2.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
      Assert.assertFalse(queryOr3.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
      Assert.assertTrue(queryOr4.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
      Assert.assertFalse(queryOr5.canUseIndexForQuery(admin,
          tablePath,
          sharedTable,
          ojaiConnection));
    }
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_sameScalar_and() {
    final OjaiQuery query = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
            .is("", QueryCondition.Op.GREATER, 10)
            .and()
            .is("", QueryCondition.Op.GREATER, 20)
            .is("", QueryCondition.Op.LESS,    28)
            .close()
            .is("", QueryCondition.Op.LESS,    18)
            .close()
            .build())
        .build();

    final ConditionImpl condition = query.getCondition();
    final CorrelationTracker tracker = condition.getCorrelationTracker();
    final Set<ClonedCondition> set = tracker.getClonedConditions("");

    Assert.assertEquals(4, tracker.getTrackedConditionCount(""));
    Assert.assertEquals(4, set.size());
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_sameScalar_or() {
    final OjaiQuery queryOr = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .or()
            .is("", QueryCondition.Op.GREATER, 10)
            .or()
            .is("", QueryCondition.Op.GREATER, 100)
            .is("", QueryCondition.Op.LESS,    1)
            .close()
            .is("", QueryCondition.Op.LESS,    18)
            .close()
            .build())
        .build();

    final ConditionImpl conditionOr = queryOr.getCondition();
    final CorrelationTracker orTracker = conditionOr.getCorrelationTracker();
    final Set<ClonedCondition> orSet = orTracker.getClonedConditions("");

    Assert.assertEquals(4, orTracker.getTrackedConditionCount(""));
    Assert.assertEquals(0, orSet.size());
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_sameScalar_andInOr() {
    final OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .or()
            .is("", QueryCondition.Op.GREATER, 6)
            .and()
            .is("", QueryCondition.Op.GREATER, 10)
            .is("", QueryCondition.Op.LESS,    18)
            .close()
            .and()
            .is("", QueryCondition.Op.GREATER, 20)
            .is("", QueryCondition.Op.LESS,    28)
            .close()
            .is("", QueryCondition.Op.GREATER, 36)
            .close()
            .build())
        .build();

    final ConditionImpl conditionAnd = queryAnd.getCondition();
    final CorrelationTracker correlationTracker = conditionAnd.getCorrelationTracker();
    final Set<ClonedCondition> conditionSet = correlationTracker.getClonedConditions("");
    Assert.assertNotNull(conditionSet);
    Assert.assertEquals(6, correlationTracker.getTrackedConditionCount(""));
    Assert.assertEquals(4, conditionSet.size());
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());

    final QueryCondition condition10 = ojaiDriver.newCondition()
        .is("", QueryCondition.Op.GREATER, 10).build();
    final OjaiQuery query10 = (OjaiQuery) ojaiDriver.newQuery().where(condition10).build();

    final QueryAnalyzer queryAnalyzer = queryAnd.getQueryAnalyzer();

    // prune to just condition 10
    Expression exprAndPruned =
        queryAnalyzer.getPrunedExpression(Collections.EMPTY_SET,
            ImmutableSet.of(getMatchingCondition(conditionSet, condition10)), null);
    QueryCondition prunedCondition = ExpressionToCondition.convert(exprAndPruned, ojaiDriver);
    OjaiQuery queryPruned = (OjaiQuery) ojaiDriver.newQuery().where(prunedCondition).build();

    Assert.assertEquals(query10, queryPruned);
  }

  @Test
  public void testPlanning_arrayIndexAndPruning_sameScalar_orInAnd() {
    final OjaiQuery queryAnd = (OjaiQuery) ojaiDriver.newQuery()
        .where(ojaiDriver.newCondition()
            .and()
                .or()
                .and()
                .is("", QueryCondition.Op.GREATER,  0)
                .is("", QueryCondition.Op.LESS,     8)
                .close()
                .is("", QueryCondition.Op.GREATER, 18)
                .is("", QueryCondition.Op.LESS,    10)
                .close()
                .is("", QueryCondition.Op.GREATER, 36)
                .close()
            .build())
        .build();

    final ConditionImpl conditionAnd = queryAnd.getCondition();
    final CorrelationTracker correlationTracker = conditionAnd.getCorrelationTracker();
    final Set<ClonedCondition> conditionSet = correlationTracker.getClonedConditions("");
    Assert.assertNotNull(conditionSet);
    Assert.assertEquals(5, correlationTracker.getTrackedConditionCount(""));
    Assert.assertEquals(3, conditionSet.size());
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());
    Assert.assertTrue(correlationTracker.getClonedConditions("").isEmpty());

    final QueryCondition condition36 = ojaiDriver.newCondition()
        .is("", QueryCondition.Op.GREATER, 36).build();
    final OjaiQuery query36 = (OjaiQuery) ojaiDriver.newQuery().where(condition36).build();

    final QueryAnalyzer queryAnalyzer = queryAnd.getQueryAnalyzer();

    // prune to condition 36
    Expression exprAndPruned =
        queryAnalyzer.getPrunedExpression(Collections.EMPTY_SET,
            ImmutableSet.of(getMatchingCondition(conditionSet, condition36)), null);
    QueryCondition prunedCondition = ExpressionToCondition.convert(exprAndPruned, ojaiDriver);
    OjaiQuery queryPruned = (OjaiQuery) ojaiDriver.newQuery().where(prunedCondition).build();

    Assert.assertEquals(query36, queryPruned);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testQuery_maprdb512() {
    ojaiDriver.newQuery().orderBy("").build();
  }

  private static final SharedTestTable sharedTableElementAndArrayCond =
      new SharedTestTableLoader("testElementAndArrayCond");

  private static void simpleQueryCheck(final DocumentStore docStore,
      final Query query,
      final Set<String> ids) {
    try (final DocumentStream docStream = docStore.find(query)) {
      int count = 0;
      for (final Document doc : docStream) {
        count++;
        final String id = doc.getIdString();
        Assert.assertNotNull(id);
        Assert.assertTrue(ids + " doesn't contain " + id, ids.contains(id));
      }
      Assert.assertEquals(ids.size(), count);
    }
  }

  @Test
  public void testQuery_elementAndArrayCond() {
    final ImmutableSet<String> ids = ImmutableSet.of("002", "004");
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTableElementAndArrayCond.prepare(connection);

      final Query queryUnbuilt = connection.newQuery()
          .where(connection.newCondition()
              .elementAnd("")
              .is("", QueryCondition.Op.EQUAL, 1)
              .is("", QueryCondition.Op.EQUAL, 2)
              .close()
              .build());

      final Query queryDirect = new OjaiQuery(queryUnbuilt)
          .setOption("ojai.mapr.query.force-direct", true)
          .build();
      new OjaiQuery(queryUnbuilt)
          .setOption("ojai.mapr.query.force-drill", true)
          .build();
      try (final DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, queryDirect, ids);
      }
    }
  }

  @Test
  public void testQuery_maprdb1033() {
    try (final Connection connection = getConnection()) {
      connection.newQuery()
          .select("")
          .where(connection.newCondition()
              .elementAnd("departments[].teams[]")
              .is("directors[]", QueryCondition.Op.EQUAL, "Kiran1")
              .close()
              .build())
          .build();
    }
  }

  private static final SharedTestTable sharedTableMaprdb1114 =
      new SharedTestTableLoader("testMaprdb1114");

  @Test
  public void testQuery_maprdb1114() {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTableMaprdb1114.prepare(connection);

      final ArrayList<Object> newList1114 = new ArrayList<>(11);
      newList1114.add(Boolean.FALSE);
      newList1114.add(Integer.valueOf(-2147483558));
      newList1114.add("");
      newList1114.add(Byte.valueOf((byte) -41));
      newList1114.add(Short.valueOf((short) -32725));
      newList1114.add(Float.valueOf(-3.1996838E38f));
      newList1114.add("");
      newList1114.add(Boolean.TRUE);
      newList1114.add(Short.valueOf((short) -32688));
      newList1114.add(Float.valueOf(-1.3407312E38f));
      newList1114.add(null);
      final List<Object> list1114 = Collections.unmodifiableList(newList1114);

      connection.newQuery()
          .setOption("ojai.mapr.query.hint-using-index", "someIndex_idx")
          .select("", "")
          .where(connection.newCondition()
              .and()
                .equals("", list1114)
                .notExists("")
              .close()
              .build())
          .build();

      final ImmutableSet resultIds = ImmutableSet.of("002");

      final ArrayList<Object> newListWithNull = new ArrayList<>(2);
      newListWithNull.add(null);
      newListWithNull.add(Integer.valueOf(42));
      final List<Object> listWithNull = Collections.unmodifiableList(newListWithNull);

      final Query inWithNull = connection.newQuery()
          .where(connection.newCondition()
              .in("", listWithNull)
              .build());

      final ArrayList<Object>
          newListWithNullValue = new ArrayList<>(2);
      newListWithNullValue.add(Values.NULL);
      newListWithNullValue.add(Integer.valueOf(42));
      final List<Object> listWithNullValue =
          Collections.unmodifiableList(newListWithNullValue);

      final Query inWithNullValue = connection.newQuery()
          .where(connection.newCondition()
              .in("", listWithNullValue)
              .build());

      final Query equalsWithNull = connection.newQuery()
          .where(connection.newCondition()
              .equals("", listWithNull)
              .build());

      final Query equalsWithNullValue = connection.newQuery()
          .where(connection.newCondition()
              .equals("", listWithNullValue)
              .build());

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        inWithNull.build();
        inWithNullValue.build();

        simpleQueryCheck(docStore, equalsWithNull, resultIds, null);
        simpleQueryCheck(docStore, equalsWithNullValue, resultIds, null);
      }
    }
  }

  @Test
  public void testQuery_maprdb1154() {
    try (final Connection connection = getConnection()) {
      final String tableName = sharedTableMaprdb1114.prepare(connection);
      final ImmutableSet resultIds = ImmutableSet.of("001");

      final HashMap<String, Object> newMapWithNull = new HashMap<>(1);
      newMapWithNull.put("", 1);
      newMapWithNull.put("", null);
      final Map<String, Object> mapWithNull = Collections.unmodifiableMap(newMapWithNull);

      final Query queryWithNull = connection.newQuery()
          .where(connection.newCondition()
              .equals("", mapWithNull)
              .build());

      final HashMap<String, Object> newMapWithNullValue = new HashMap<>(1);
      newMapWithNullValue.put("", 1);
      newMapWithNullValue.put("", Values.NULL);
      final Map<String, Object> mapWithNullValue = Collections.unmodifiableMap(newMapWithNullValue);

      final Query queryWithNullValue = connection.newQuery()
          .where(connection.newCondition()
              .equals("", mapWithNullValue)
              .build());

      try (final DocumentStore docStore = connection.getStore(tableName)) {
        simpleQueryCheck(docStore, queryWithNull, resultIds, null);
        simpleQueryCheck(docStore, queryWithNullValue, resultIds, null);
      }
    }
  }
}
