/*
 * Checks how a condition turns into Drill SQL and how it reports nested array paths, without
 * running any query. One test builds an and of two scalar comparisons and one array-field
 * comparison. It compares the SQL text made for a forced-Drill query with limit 1 against an
 * expected string. The other test asserts hasMultiLevelArray on nine conditions built from plain
 * paths, and/elementAnd groups and paths with repeated [] markers.
 */
package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ojai.store.QueryCondition.Op.EQUAL;

import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.tests.annotations.SimpleTest;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class TestOjaiQuery_MAPRDB_2332 extends OjaiTest {
  /**
   * A field initializer, so JUnit's new instance for each test method opens a fresh connection.
   */
  final OjaiConnection ojaiConnection = getConnection();

  @Test
  public void testQuery_SQL() throws Exception {
    ConditionImpl condition = (ConditionImpl) ojaiConnection.newCondition()
        .and()
        .is("key", EQUAL, "abc2")
        .is("data.space_id", EQUAL, "12345")
        .is("controls[].scope", EQUAL, "analytics")
        .close()
        .build();

    // The scalar comparisons become direct column tests. The controls[].scope comparison becomes
    // an _id subquery over flatten of the controls array, and limit 1 is appended at the end.
    final String goldSqlString = "select t.`$$ENC00FIAF62LE`,t.`$$document` from dfs" +
        ".`/apps/payrolls` t where ((t.`key` = 'abc2') and" +
        " (t.`data`.`space_id` = '12345') and" +
        " t._id in( select _id from ( select _id, flatten(t1.`controls`) f2 from dfs" +
        ".`/apps/payrolls` t1 ) as t1 where ((t1.f2.`scope` = 'analytics')) ))  limit 1";

    OjaiQuery query = (OjaiQuery) ojaiConnection.newQuery().where(condition).limit(1).setOption
        ("ojai.mapr.query.force-drill", true).build();

    // The arguments give the storage plugin name and table path that appear in the
    // dfs.`/apps/payrolls` references of the expected string.
    String sqlString = query.buildSqlString("dfs", "/apps/payrolls");
    assertEquals(goldSqlString, sqlString);
  }

  @Test
  public void testQuery_ConditionStructure() throws Exception {
    // In these cases the result is true only when one path holds two [] markers. c3 is false
    // because its two conditions each have a single-level path.
    final ConditionImpl c0 = (ConditionImpl) ojaiConnection.newCondition()
        .is("a.b.c", EQUAL, "value")
        .build();
    assertFalse(c0.hasMultiLevelArray());

    final ConditionImpl c1 = (ConditionImpl) ojaiConnection.newCondition()
        .is("a[][].c", EQUAL, "value")
        .build();
    assertTrue(c1.hasMultiLevelArray());

    final ConditionImpl c2 = (ConditionImpl) ojaiConnection.newCondition()
        .is("a[].b[].c", EQUAL, "value")
        .build();
    assertTrue(c2.hasMultiLevelArray());

    final ConditionImpl c3 = (ConditionImpl) ojaiConnection.newCondition()
        .and()
        .is("a[].b", EQUAL, "value")
        .is("a[].c", EQUAL, "value")
        .close()
        .build();
    assertFalse(c3.hasMultiLevelArray());

    final ConditionImpl c4 = (ConditionImpl) ojaiConnection.newCondition()
        .and()
        .is("a[][]", EQUAL, "value")
        .is("a[].c", EQUAL, "value")
        .close()
        .build();
    assertTrue(c4.hasMultiLevelArray());

    final ConditionImpl c5 = (ConditionImpl) ojaiConnection.newCondition()
        .elementAnd("a[]")
        .is("b", EQUAL, "value")
        .is("c", EQUAL, "value")
        .close()
        .build();
    // An elementAnd scope with one [] and inner fields that have no array stays single-level.
    assertFalse(c5.hasMultiLevelArray());

    final ConditionImpl c6 = (ConditionImpl) ojaiConnection.newCondition()
        .elementAnd("a[][]")
        .is("b", EQUAL, "value")
        .is("c", EQUAL, "value")
        .close()
        .build();
    assertTrue(c6.hasMultiLevelArray());

    final ConditionImpl c7 = (ConditionImpl) ojaiConnection.newCondition()
        .elementAnd("a[].b[]")
        .is("b", EQUAL, "value")
        .is("c", EQUAL, "value")
        .close()
        .build();
    assertTrue(c7.hasMultiLevelArray());

    final ConditionImpl c8 = (ConditionImpl) ojaiConnection.newCondition()
        .elementAnd("a[]")
        .is("b[][]", EQUAL, "value")
        .is("c", EQUAL, "value")
        .close()
        .build();
    // The outer scope has one level, but the inner path b[][] alone has two, which makes the whole
    // condition multi-level.
    assertTrue(c8.hasMultiLevelArray());
  }
}
