package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ojai.store.QueryCondition.Op.EQUAL;
import static org.ojai.store.QueryCondition.Op.GREATER;
import static org.ojai.store.QueryCondition.Op.GREATER_OR_EQUAL;
import static org.ojai.store.QueryCondition.Op.LESS;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.SimpleTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.DriverManager;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;

/**
 * The rules of the query model that the planner rests on, checked without a table: _id lookups,
 * always-false conditions, top relations, the one-index OR check, pruning, SQL text, query
 * equivalence and the JSON form of a query, the seen paths a projection covers; and, on a table,
 * the index a sizeOf relation takes and the indexes a copied query may use.
 */
@Category(SimpleTest.class)
public class TestQueryModel extends OjaiTest {
  private final OjaiDriver driver = getDriver();

  /**
   * Builds the condition before handing it to where(), and casts the built query so that the
   * OjaiQuery methods for analysis and planning can be reached.
   */
  private OjaiQuery query(QueryCondition condition) {
    return (OjaiQuery) driver.newQuery().where(condition.build()).build();
  }

  /**
   * Parsed paths, so that comparisons with key sets go by FieldPath equality and not by the text
   * of the path.
   */
  private static Set<FieldPath> fields(String... names) {
    Set<FieldPath> set = new HashSet<FieldPath>();
    for (String name : names) {
      set.add(FieldPath.parseFrom(name));
    }
    return set;
  }

  @Test
  public void testIdDetection() {
    // "_id = literal" is a point lookup, whatever the literal's type.
    QueryAnalyzer idEquals = query(driver.newCondition().is(DocumentConstants.ID_FIELD, EQUAL, "k1"))
        .getQueryAnalyzer();
    assertTrue(idEquals.isIdEquals());
    assertEquals("k1", idEquals.getIdForLookup().getString());

    QueryAnalyzer idGreater = query(driver.newCondition().is(DocumentConstants.ID_FIELD, GREATER, "k1"))
        .getQueryAnalyzer();
    assertFalse(idGreater.isIdEquals());

    QueryAnalyzer otherField = query(driver.newCondition().is("a", EQUAL, "k1")).getQueryAnalyzer();
    assertFalse(otherField.isIdEquals());

    // An IN on _id, and an OR of _id equalities, are rowkey lookups of their values.
    List<String> ids = Arrays.asList("k3", "k1", "k2");
    OjaiQuery idIn = query(driver.newCondition().in(DocumentConstants.ID_FIELD, ids));
    assertTrue(idIn.isIdIn());
    FieldInBundle bundle = idIn.getQueryAnalyzer().getFieldInBundle();
    assertEquals(DocumentConstants.ID_FIELD, bundle.fieldPath);
    assertEquals(3, bundle.values.size());
    for (LiteralExpression value : bundle.values) {
      assertTrue(ids.contains(value.getString()));
    }

    OjaiQuery idOr = query(driver.newCondition().or()
        .is(DocumentConstants.ID_FIELD, EQUAL, "k1")
        .is(DocumentConstants.ID_FIELD, EQUAL, "k2")
        .close());
    assertTrue(idOr.isIdIn());
    assertEquals(2, idOr.getQueryAnalyzer().getFieldInBundle().values.size());
    // An OR that mixes a range into the equalities is no list of values.
    assertNull(query(driver.newCondition().or()
        .is("a", EQUAL, 1)
        .is("a", GREATER, 5)
        .close()).getQueryAnalyzer().getFieldInBundle());

    // Another field or a sizeOf(_id) in the OR, or an AND with another field, rules the lookup out.
    assertFalse(query(driver.newCondition().or()
        .is(DocumentConstants.ID_FIELD, EQUAL, "k1")
        .is("a", EQUAL, "k2")
        .close()).isIdIn());
    assertFalse(query(driver.newCondition().or()
        .is(DocumentConstants.ID_FIELD, EQUAL, "k1")
        .sizeOf(DocumentConstants.ID_FIELD, EQUAL, 2)
        .close()).isIdIn());
    OjaiQuery idAnd = query(driver.newCondition().and()
        .is(DocumentConstants.ID_FIELD, EQUAL, "k1")
        .is("a", EQUAL, 5)
        .close());
    assertFalse(idAnd.isIdIn());
    assertFalse(idAnd.getQueryAnalyzer().isIdEquals());
  }

  @Test
  public void testAlwaysFalse() {
    QueryAnalyzer falseAnalyzer = new QueryAnalyzer();
    falseAnalyzer.booleanLiteral(false);
    assertTrue(falseAnalyzer.isAlwaysFalse());

    QueryAnalyzer trueAnalyzer = new QueryAnalyzer();
    trueAnalyzer.booleanLiteral(true);
    assertFalse(trueAnalyzer.isAlwaysFalse());

    // No condition at all is not false.
    assertFalse(((OjaiQuery) driver.newQuery().build()).getQueryAnalyzer().isAlwaysFalse());
    assertFalse(query(driver.newCondition().is("a", EQUAL, false)).getQueryAnalyzer().isAlwaysFalse());

    // "_id = null" can match no row, so the lookup value is null.
    QueryAnalyzer idNull = new QueryAnalyzer();
    // The operands are pushed before the operator that joins them, just as in the mirrored case of
    // testTopRelations.
    idNull.field(DocumentConstants.ID_FIELD, DocumentConstants.ID_FIELD, false);
    idNull.nullLiteral();
    idNull.operator(EQUAL, 2, null);
    assertTrue(idNull.isIdEquals());
    assertNull(idNull.getIdForLookup());
  }

  @Test
  public void testTopRelations() {
    // Relations are keyed by their full path: elementAnd() prefixes are put in front.
    OjaiQuery nested = query(driver.newCondition().and()
        .is("a", LESS, 5)
        .is("a", GREATER, 1)
        .elementAnd("e[]")
          .is("f", EQUAL, 5)
          .is("g", GREATER, 0)
        .close()
        .close());
    Map<FieldPath, List<NaryOperator>> topRelations = nested.getQueryAnalyzer().getTopRelations();
    // There are three keys, not two. Both bounds on "a" share one list, while f and g are kept
    // apart under their full "e[]." paths.
    assertEquals(fields("a", "e[].f", "e[].g"), topRelations.keySet());
    assertEquals(2, topRelations.get(FieldPath.parseFrom("a")).size());
    assertEquals("=", topRelations.get(FieldPath.parseFrom("e[].f")).get(0).opName);
    // Every leaf above became a top relation, so nothing is left over.
    assertTrue(nested.getQueryAnalyzer().getOtherPredicates().isEmpty());

    // A literal on the left is moved to the right with the mirrored operator.
    QueryAnalyzer mirrored = new QueryAnalyzer();
    // The literal is pushed first, so it is the left operand: "5 < a" must come back as "a > 5".
    mirrored.intLiteral(5);
    mirrored.field(FieldPath.parseFrom("a"), FieldPath.parseFrom("a"), false);
    mirrored.operator(LESS, 2, null);
    assertEquals("(t.`a` > 5)", mirrored.getTopRelations().get(FieldPath.parseFrom("a")).get(0).toString());
  }

  @Test
  public void testSizeOfRelation() {
    // sizeOf(author) = 6 is a top relation of author, so a hinted index on author serves it.
    assertEquals(fields("author"),
        query(driver.newCondition().sizeOf("author", EQUAL, 6)).getQueryAnalyzer().getTopRelations().keySet());
    final String path = DBTests.getFullPath("queryModel_sizeOf");
    try (JsonTable table = DBTests.createOrReplaceTable(path)) {
      table.insert(driver.newDocument().setId("b1").set("author", "Austen"));
      table.insert(driver.newDocument().setId("b2").set("author", "Le Guin"));
      DBTests.createIndex(table, "byAuthor", false, 0, new String[]{"author"}, null, null);
    }
    try (Connection connection = DriverManager.getConnection("ojai:mapr:");
         DocumentStore store = connection.getStore(path);
         DocumentStream result = store.find(driver.newQuery().select("_id")
             .where(driver.newCondition().sizeOf("author", EQUAL, 6).build())
             .setOption("ojai.mapr.query.hint-using-index", "byAuthor").build())) {
      // The index named by the hint is the one reported for a sizeOf relation on that field.
      assertEquals("byAuthor", ((OjaiQueryProperties) result).getIndexUsed());
      // Only "b1" matches. "Austen" has six characters and "Le Guin" has seven.
      assertEquals("{\"_id\":\"b1\"}", result.iterator().next().asJsonString());
    }
  }

  @Test
  public void testCopyOfBuiltQuery() throws Exception {
    // A copy of a built query is planned as the query is, here on an index of two array fields.
    final String path = DBTests.getFullPath("queryModel_copy");
    try (JsonTable table = DBTests.createOrReplaceTable(path);
         Connection connection = DriverManager.getConnection("ojai:mapr:")) {
      DBTests.createIndex(table, "byAB", false, 0, new String[]{"a[]", "b[]"}, null, null);
      // The copy is taken from a built query, and it must keep enough of the analysis to pick the
      // index.
      OjaiQuery copy = new OjaiQuery(query(driver.newCondition().and()
          .is("a[]", EQUAL, 1).is("b[]", EQUAL, 3).close()));
      List<EligibleIndex> indexes = copy.getEligibleIndexes(DBTests.admin(), table.getPath(),
          new SharedTable((BaseJsonTable) table), (OjaiConnection) connection);
      // byAB is the only index on the table, and the AND names both of its array fields.
      assertEquals("byAB", indexes.get(0).indexDesc.getIndexName());
    }
  }

  @Test
  public void testProjectionCoverage() {
    // A projected field covers the seen paths that it equals or lies below, not one that is only
    // a prefix of its text.
    PathCollector collector = new PathCollector();
    collector.collect(driver.newDocument("{\"a\": 1, \"ab\": 2, \"c\": {\"d\": 3}}").asReader());
    // "a" is left over: "ab" starts with its text but is a different field. "c.d" covers the leaf
    // under c.
    assertEquals(Arrays.asList("a"), collector.getExtraPaths("ab", "c.d"));
  }

  @Test
  public void testOneIndexOrCheck() {
    QueryCondition orsOnOneField = driver.newCondition().and()
        .or().is("a", EQUAL, 10).is("a", EQUAL, 12).close()
        .or().is("b", EQUAL, 10).is("b", EQUAL, 12).close()
        .close();
    // Each OR names a single field, so an AND of such ORs passes the check.
    assertTrue(query(orsOnOneField).getQueryAnalyzer().canUseOneIndex());

    QueryCondition orAcrossFields = driver.newCondition().or()
        .is("a", EQUAL, 10).is("b", EQUAL, 12).close();
    // An OR whose branches name different fields fails the check.
    assertFalse(query(orAcrossFields).getQueryAnalyzer().canUseOneIndex());

    QueryCondition orsOnArray = driver.newCondition().and()
        .or().is("arr[]", EQUAL, 10).is("arr[]", EQUAL, 12).close()
        .is("c", EQUAL, 1)
        .close();
    // ORs on one array field pass too, even beside another relation in the AND.
    assertTrue(query(orsOnArray).getQueryAnalyzer().canUseOneIndex());

    QueryCondition mixedOr = driver.newCondition().and()
        .or().is("arr[]", EQUAL, 10).is("a", EQUAL, 12).close()
        .is("c", EQUAL, 1)
        .close();
    // This OR mixes "arr[]" and "a", so the check fails even though "c" alone would pass.
    assertFalse(query(mixedOr).getQueryAnalyzer().canUseOneIndex());

    // A single relation without any OR passes.
    assertTrue(query(driver.newCondition().is("a", EQUAL, 1)).getQueryAnalyzer().canUseOneIndex());
  }

  @Test
  public void testPruningAndSql() {
    OjaiQuery andQuery = query(driver.newCondition().and()
        .is("a", LESS, 42)
        .is("c", GREATER_OR_EQUAL, 12)
        .and()
          .is("b", EQUAL, 7)
          .is("c", LESS, 144)
        .close()
        .close());
    QueryAnalyzer analyzer = andQuery.getQueryAnalyzer();

    // Keeping only "c" drops "a" and "b" and flattens the nested AND, so the two bounds on c sit
    // side by side.
    Expression cExpr = analyzer.getPrunedExpression(fields("c"), Collections.EMPTY_SET, null);
    assertEquals("((t.`c` >= 12) and (t.`c` < 144))", ExpressionToSql.convert(cExpr, "t"));
    assertEquals(driver.newCondition().and().is("c", GREATER_OR_EQUAL, 12).is("c", LESS, 144).close().build(),
        ExpressionToCondition.convert(cExpr, driver));
    // A field that no relation names leaves nothing, and null converts to an empty condition.
    assertNull(analyzer.getPrunedExpression(fields("zz"), Collections.EMPTY_SET, null));
    assertTrue(ExpressionToCondition.convert(null, driver).isEmpty());

    // The whole condition, flattened, is the where clause of the SQL.
    assertTrue(andQuery.buildSqlString("dfs", "/t").contains(
        " where ((t.`a` < 42) and (t.`c` >= 12) and (t.`b` = 7) and (t.`c` < 144))"));

    // An OR keeps its surviving branches, and a single one replaces the OR.
    OjaiQuery orQuery = query(driver.newCondition().or()
        .is("z", EQUAL, 2018)
        .is("w[]", EQUAL, "foo")
        .elementAnd("foo[]")
          .is("x", EQUAL, 42)
          .is("y", EQUAL, 17)
        .close()
        .close());
    // Of the three branches only the one on z survives, and it stands alone without the OR.
    Expression zExpr = orQuery.getQueryAnalyzer().getPrunedExpression(fields("z"), Collections.EMPTY_SET, null);
    assertEquals("(t.`z` = 2018)", ExpressionToSql.convert(zExpr, "t"));

    // A partly kept elementAnd() keeps its wrapper and reports the partial match.
    ExpressionPruner.PartialElementAndMatch partial = new ExpressionPruner.PartialElementAndMatch();
    // Keeping "foo[].y" keeps one of the two relations inside the elementAnd, which sets the flag
    // and leaves the wrapper in place.
    Expression yExpr = orQuery.getQueryAnalyzer().getPrunedExpression(fields("w[]", "foo[].y"),
        Collections.EMPTY_SET, partial);
    assertTrue(partial.partialElementAndMatch);
    assertEquals(driver.newCondition().or()
            .is("w[]", EQUAL, "foo")
            .elementAnd("foo[]").is("y", EQUAL, 17).close()
            .close().build(),
        ExpressionToCondition.convert(yExpr, driver));
  }

  @Test
  public void testQueryEquivalence() {
    OjaiQuery q1 = (OjaiQuery) driver.newQuery().select("a").limit(5)
        .where(driver.newCondition().and().is("a", EQUAL, 1).is("b", LESS, "x").close().build()).build();
    OjaiQuery q2 = (OjaiQuery) driver.newQuery().select("a").limit(50)
        .where(driver.newCondition().and().is("a", EQUAL, 2).is("b", LESS, "y").close().build()).build();
    OjaiQuery q3 = (OjaiQuery) driver.newQuery().select("a").limit(5)
        .where(driver.newCondition().or().is("a", EQUAL, 1).is("b", LESS, "x").close().build()).build();
    // q1 and q2 differ only in literals and limit, so they are equivalent and must hash alike. q3
    // swaps the AND for an OR, so it is not equivalent.
    assertTrue(OjaiQuery.EQUIVALENCE.equivalent(q1, q2));
    assertEquals(OjaiQuery.EQUIVALENCE.hash(q1), OjaiQuery.EQUIVALENCE.hash(q2));
    assertFalse(OjaiQuery.EQUIVALENCE.equivalent(q1, q3));
  }

  @Test
  public void testJsonRoundTrip() {
    OjaiQuery original = (OjaiQuery) driver.newQuery()
        .select("a", "b.c")
        .where(driver.newCondition().and().is("a", GREATER, 5L).is("b.c", EQUAL, "x").close().build())
        .offset(2)
        .limit(10)
        .setTimeout(5000)
        .setOption("ojai.mapr.query.force-drill", true)
        .build();
    // The JSON text must carry the timeout and option values through the parse, not just the
    // condition.
    OjaiQuery parsed = (OjaiQuery) new QueryParser().parseQuery(original.asJsonString());
    assertTrue(parsed.isBuilt());
    assertEquals(original, parsed);
    assertEquals(5000, parsed.getTimeout());
    assertTrue(parsed.getForceDrill());
    assertEquals(original.asJsonString(), parsed.asJsonString());

    // Sort keys come back in order, with their directions (SortKey has no equals of its own).
    OjaiQuery sorted = (OjaiQuery) driver.newQuery()
        .where(driver.newCondition().is("a", GREATER, 1).build())
        .orderBy("a", SortOrder.DESC)
        .orderBy("b.c")
        .build();
    OjaiQuery parsedSorted = (OjaiQuery) new QueryParser().parseQuery(sorted.asJsonString());
    assertEquals(sorted.asJsonString(), parsedSorted.asJsonString());
    // Compared by structure because SortKey lacks equals. The text comparison above covers the
    // directions.
    assertTrue(sorted.structuralEquals(parsedSorted));

    // The short forms: a single field for $select and $orderby.
    OjaiQuery shortForm = (OjaiQuery) new QueryParser().parseQuery("{\"$select\":\"zip\",\"$orderby\":\"a.b\"}");
    assertEquals(fields("zip"), shortForm.getProjectedFieldSet());
    // A sort field written alone sorts ascending.
    assertEquals(IndexFieldDesc.Order.Asc, shortForm.getFieldOrdering(FieldPath.parseFrom("a.b")));

    // Parser options are set on every query it parses.
    OjaiQuery withOption = (OjaiQuery) new QueryParser()
        .withOption("ojai.mapr.query.force-noncovering-sort", true)
        .parseQuery("{\"$limit\":1}");
    assertEquals(true, withOption.getOption("ojai.mapr.query.force-noncovering-sort"));
    assertEquals(1, withOption.getLimit());
  }
}
