/*
 * Tests query analysis in four areas: a FieldPathStack that builds dotted paths, the analyzer's
 * top relations keyed by field path, pruning a condition down to chosen fields, and picking
 * eligible indexes for array paths. Three fixed queries, built from the driver when the test
 * instance is constructed, are shared by the relation and pruning tests. Pruning turns the
 * analyzer's pruned expression back into a condition and compares it with a hand-built one. The
 * index test adds indexes one at a time to one shared, empty table, so indexes from earlier steps
 * stay in place during later checks.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.FieldPathStack;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.IsolatedTest;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.FieldPath;
import org.ojai.store.Connection;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;

@Category(IsolatedTest.class)
public class TestQueryAnalyzer extends OjaiTest {

    /**
     * Java initializes instance fields in textual order, so this field must stay declared above
     * query01 to query03, which call it while they are being initialized.
     */
    private final OjaiDriver ojaiDriver = getDriver();

    @Test
    public void testFieldPathStack() {
        // getPath prefixes the name with every pushed segment, joined by dots in push order, and
        // pop removes only the last segment; for example, after pushing "x" and "a[]", "foo"
        // becomes "x.a[].foo".
        FieldPathStack fps = new FieldPathStack();
        Assert.assertEquals("foo", fps.getPath("foo"));
        fps.push("a");
        Assert.assertEquals("a.foo", fps.getPath("foo"));
        fps.pop();
        Assert.assertEquals("foo", fps.getPath("foo"));
        fps.push("a[]");
        Assert.assertEquals("a[].foo", fps.getPath("foo"));
        fps.pop();
        Assert.assertEquals("foo", fps.getPath("foo"));
        fps.push("x");
        fps.push("a[]");
        Assert.assertEquals("x.a[].foo", fps.getPath("foo"));
        fps.pop();
        Assert.assertEquals("x.foo", fps.getPath("foo"));
        fps.pop();
        Assert.assertEquals("foo", fps.getPath("foo"));
    }

    /**
     * Popping a stack that has never been pushed must throw rather than return quietly.
     */
    @Test(expected=IllegalStateException.class)
    public void testFieldPathStack_empty() {
        FieldPathStack fps = new FieldPathStack();
        fps.pop();
    }

    /**
     * A plain AND of two top-level equalities, so its relations are keyed by the bare names x and
     * y.
     */
    private final Query query01 = ojaiDriver.newQuery().
            where(ojaiDriver.newCondition()
                    .and()
                    .is("x", QueryCondition.Op.EQUAL, 42)
                    .is("y", QueryCondition.Op.EQUAL, 17)
                    .close()
                    .build())
            .build();

    /**
     * The fields inside elementAnd are scoped to the array element, so the analyzer reports them
     * as foo[].x and foo[].y, not x and y.
     */
    private final Query query02 = ojaiDriver.newQuery().
            where(ojaiDriver.newCondition()
                    .elementAnd("foo[]")
                    .is("x", QueryCondition.Op.EQUAL, 42)
                    .is("y", QueryCondition.Op.EQUAL, 17)
                    .close()
                    .build())
            .build();

    /**
     * An OR that mixes a scalar field, an array field, a nested-array path and a nested
     * elementAnd; the first close ends the elementAnd and the second ends the OR.
     */
    private final Query query03 = ojaiDriver.newQuery().
            where(ojaiDriver.newCondition()
                    .or()
                    .is("z", QueryCondition.Op.EQUAL, 2018)
                    .is("w[]", QueryCondition.Op.EQUAL, "foo")
                    .is("t[][].b", QueryCondition.Op.EQUAL, 121)
                    .elementAnd("foo[][]")
                        .is("x", QueryCondition.Op.EQUAL, 42)
                        .is("y", QueryCondition.Op.EQUAL, 17)
                        .close()
                    .close()
                    .build())
            .build();

    /**
     * Parses each name into a FieldPath so the set compares by path with the analyzer's keys, not
     * by string; duplicate names collapse into one entry.
     */
    private static Set<FieldPath> makeFieldSet(String... fieldNames) {
        HashSet<FieldPath> fieldSet = new HashSet<>(fieldNames.length);
        for (String fieldName : fieldNames) {
            fieldSet.add(FieldPath.parseFrom(fieldName));
        }
        return fieldSet;
    }

    /**
     * Checks containment both ways, which amounts to set equality but names the first element that
     * is missing from either side.
     */
    private static <T> void assertSetEquality(String label, Set<T> expectedSet, Set<T> actualSet) {
        for (T t : expectedSet) {
            Assert.assertTrue(label + " expected " + t + " not in actual set", actualSet.contains(t));
        }
        for (T t : actualSet) {
            Assert.assertTrue(label + " actual" + t + " not in expected set", expectedSet.contains(t));
        }
    }

    /**
     * Only the key set of the relations map is compared; the operator lists stored under each key
     * are not checked.
     */
    private static void checkTopRelations(Query query, Set<FieldPath> topExprFields) {
        OjaiQuery ojaiQuery = (OjaiQuery) query;
        QueryAnalyzer queryAnalyzer = ojaiQuery.getQueryAnalyzer();
        Map<FieldPath, List<NaryOperator>> topRelations = queryAnalyzer.getTopRelations();
        assertSetEquality("checkTopRelations " + query, topExprFields, topRelations.keySet());
    }

    @Test
    public void testTopRelations() {
        checkTopRelations(query01, makeFieldSet("x", "y"));
        checkTopRelations(query02, makeFieldSet("foo[].x", "foo[].y"));
        // The nested elementAnd on foo[][] prefixes its inner fields, giving foo[][].x and
        // foo[][].y next to the top-level paths.
        checkTopRelations(query03, makeFieldSet("z", "w[]", "t[][].b", "foo[][].x", "foo[][].y"));
    }

    private void checkPruning(Query query, Set<FieldPath> keepFields, Query prunedQuery) {
        OjaiQuery ojaiQuery = (OjaiQuery) query;
        QueryAnalyzer queryAnalyzer = ojaiQuery.getQueryAnalyzer();
        // The pruned expression is converted back into a QueryCondition so it can be compared with
        // the expected query's condition through equals, which requires an exact structural match.
        Expression checkExpr = queryAnalyzer.getPrunedExpression(keepFields, Collections.EMPTY_SET, null);

        QueryCondition checkCondition = ExpressionToCondition.convert(checkExpr, ojaiDriver);
        QueryCondition prunedCondition = ((OjaiQuery) prunedQuery).getCondition();

        Assert.assertTrue(prunedCondition.equals(checkCondition));
    }

    @Test
    public void testPruning() {
        // With only x kept from the two-child AND, the expected result is a bare equality, not an
        // and() holding one child.
        checkPruning(query01, makeFieldSet("x"),
                ojaiDriver.newQuery()
                        .where(ojaiDriver.newCondition().is("x", QueryCondition.Op.EQUAL, 42).build())
                        .build());

        // The elementAnd wrapper survives pruning and keeps only the x child, still scoped to
        // foo[].
        checkPruning(query02, makeFieldSet("foo[].x"),
                ojaiDriver.newQuery()
                        .where(ojaiDriver.newCondition()
                                .elementAnd("foo[]")
                                .is("x", QueryCondition.Op.EQUAL, 42)
                                .close()
                                .build())
                        .build());

        // Keeping one child of the OR also collapses it to that bare equality.
        checkPruning(query03, makeFieldSet("z"),
                ojaiDriver.newQuery()
                        .where(ojaiDriver.newCondition().is("z", QueryCondition.Op.EQUAL, 2018).build())
                        .build());

        checkPruning(query03, makeFieldSet("w[]"),
                ojaiDriver.newQuery()
                        .where(ojaiDriver.newCondition().is("w[]", QueryCondition.Op.EQUAL, "foo").build())
                        .build());

        checkPruning(query03, makeFieldSet("t[][].b"),
                ojaiDriver.newQuery()
                        .where(ojaiDriver.newCondition().is("t[][].b", QueryCondition.Op.EQUAL, 121).build())
                        .build());

        // With two kept children the OR stays, and they keep their original order: z, then
        // t[][].b.
        checkPruning(query03, makeFieldSet("z", "t[][].b"),
                ojaiDriver.newQuery()
                        .where(ojaiDriver.newCondition().
                                or().
                                    is("z", QueryCondition.Op.EQUAL, 2018).
                                    is("t[][].b", QueryCondition.Op.EQUAL, 121).
                                close()
                                .build())
                        .build());

        // A kept field inside the nested elementAnd keeps its foo[][] element scope with only y as
        // a child.
        checkPruning(query03, makeFieldSet("foo[][].y"),
                ojaiDriver.newQuery()
                        .where(ojaiDriver.newCondition().
                                elementAnd("foo[][]").
                                    is("y", QueryCondition.Op.EQUAL, 17).
                                    close()
                                .build())
                        .build());

        // The OR keeps the w[] equality and the nested elementAnd, which is itself reduced to the
        // y equality.
        checkPruning(query03, makeFieldSet("foo[][].y", "w[]"),
                ojaiDriver.newQuery()
                        .where(ojaiDriver.newCondition().
                                or().
                                    is("w[]", QueryCondition.Op.EQUAL, "foo").
                                    elementAnd("foo[][]").
                                        is("y", QueryCondition.Op.EQUAL, 17).
                                        close().
                                    close()
                                .build())
                        .build());
    }

    /**
     * Asserts exactly one eligible index before the new index exists and two after it is created,
     * so indexes made by earlier calls must not be eligible for this query; the new index must
     * come first in the list, with the given covering flag.
     */
    private void checkEligibleIndex(Query query, String rawTableName, JsonTable table,
                                    String indexSuffix, String[] indexKey,
                                    boolean shouldCover, Connection connection) throws Exception
    {

        OjaiQuery ojaiQuery = (OjaiQuery) query;
        Admin admin = DBTests.admin();
        Path tablePath = table.getPath();
        // The cast needs the table to be a BaseJsonTable; SharedTable wraps it for the eligibility
        // lookup.
        SharedTable sharedTable = new SharedTable((BaseJsonTable)table);

        List<EligibleIndex> indexes = ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection)connection);
        Assert.assertEquals(1, indexes.size());

        // For example, table name "testArrayEligibleIndexes" and suffix "aArray" give
        // "testArrayEligibleIndexes_aArray_idx".
        String indexName = rawTableName + "_" + indexSuffix + "_idx";
        DBTests.createIndex(table, indexName, false, 0, indexKey, null, null);

        indexes = ojaiQuery.getEligibleIndexes(admin, tablePath, sharedTable, (OjaiConnection)connection);
        Assert.assertEquals(2, indexes.size());

        // The expected order puts the newly created index at position 0.
        EligibleIndex eligibleIndex = indexes.get(0);
        Assert.assertEquals(shouldCover, eligibleIndex.isCovering);

        Assert.assertEquals(indexName, eligibleIndex.indexDesc.getIndexName());
    }

    /**
     * Creates or opens the test table and returns its path string; the try-with-resources block
     * closes the table handle once the path has been read.
     */
    private static class SharedTableTestArrayEligibleIndexes extends SharedTestTable {

        public static final String TABLE_NAME = "testArrayEligibleIndexes";
        public SharedTableTestArrayEligibleIndexes() {
            super(TABLE_NAME);
        }

        @Override
        protected String initialize(Connection connection, String rawTableName) throws Exception {
            try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
                Path tablePath = table.getPath();
                String tableName = tablePath.toString();
                return tableName;
            }
        }

        @Override
        public long getNumRows() {
            // the table is left empty
            return 0;
        }
    }

    /**
     * One static instance is shared by every test method in the class.
     */
    private static final SharedTableTestArrayEligibleIndexes sharedTableTestArrayEligibleIndexes = new SharedTableTestArrayEligibleIndexes();


    @Test
    public void testEligibleIndexes_arrays() throws Exception {
        String rawTableName = SharedTableTestArrayEligibleIndexes.TABLE_NAME;

        try (Connection connection = getConnection()) {

            // The shared table is prepared before the table is opened by its raw name below.
            sharedTableTestArrayEligibleIndexes.prepare(connection);

            try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {

                Query query01 = connection.newQuery().
                        where(connection.newCondition().is("a[]", QueryCondition.Op.EQUAL, 5).build())
                        .build();
                // An equality on a[] should become eligible for an index keyed on a[] and be
                // non-covering.
                checkEligibleIndex(query01, rawTableName, table, "aArray", new String[]{"a[]"}, false, connection);

                Query query02 = connection.newQuery().
                        where(connection.newCondition()
                                .and()
                                .is("b[]", QueryCondition.Op.EQUAL, 5)
                                .is("c[][]", QueryCondition.Op.GREATER, 0)
                                .is("d", QueryCondition.Op.LESS, 17)
                                .close()
                                .build())
                        .build();
                // This index is created without an eligibility check and stays on the table, so
                // the later checks, which expect one eligible index before their own, must not
                // count it for query03 to query05.
                String cBracketsIndexName = "testArrayEligibleIndexes_cArray_idx";
                DBTests.createIndex(table, cBracketsIndexName, false, 0, new String[] {"c[]"}, null, null);

                Query query03 = connection.newQuery().
                        where(connection.newCondition()
                                .elementAnd("e[]")
                                .is("f", QueryCondition.Op.EQUAL, 5)
                                .is("g", QueryCondition.Op.GREATER, 0)
                                .close()
                                .build())
                        .build();
                // The composite index lists e[].g before e[].f, the reverse of the order the
                // condition uses.
                checkEligibleIndex(query03, rawTableName, table,
                        "eArrayDotg_eArrayDotf", new String[] {"e[].g", "e[].f"}, false, connection);

                // Projects e[].f and filters on h and e[].f; an index keyed only on e[].f is
                // expected to be eligible but not covering.
                Query query04 = connection.newQuery()
                        .select("e[].f")
                        .where(connection.newCondition()
                                .and()
                                .is("h", QueryCondition.Op.GREATER, 0)
                                .is("e[].f", QueryCondition.Op.EQUAL, 42)
                                .close()
                                .build())
                        .build();
                checkEligibleIndex(query04, rawTableName, table,
                        "eArrayDotf", new String[] {"e[].f"}, false, connection);

                Query query05 = connection.newQuery()
                        .select("h")
                        .where(connection.newCondition()
                                .and()
                                .is("h", QueryCondition.Op.EQUAL, 42)
                                .elementAnd("j[]")
                                .is("k", QueryCondition.Op.EQUAL, 5)
                                .is("m", QueryCondition.Op.GREATER, 0)
                                .close()
                                .close()
                                .build())
                        .build();
                // The composite key pairs the top-level h with j[].m from inside the elementAnd on
                // j[].
                checkEligibleIndex(query05, rawTableName, table,
                        "h_jArrayDotm", new String[] {"h", "j[].m"}, false, connection);
            }
        }
    }
}
