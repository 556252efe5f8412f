/*
 * Tests query structural equality and a size-bounded cache mapping queries to strategies. Five
 * fixture queries come from factory methods whose int argument changes only the compared literal.
 * Each query is paired by array index with a dummy strategy, and the loader resolves a query
 * through that pairing. Instance fields initialize in declared order, so the driver is set before
 * the queries, and the queries before the strategies and arrays that reference them.
 */
package com.galvitor.ojai.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ojai.store.QueryCondition.Op.EQUAL;

import java.util.Set;

import org.junit.Test;

public class TestQueryStrategyCache extends OjaiTest {
  private final OjaiDriver driver = getDriver();

  /**
   * Selects foo and bar where foo equals v. Since v is only a literal, makeQuery1(95) is expected
   * to be structurally equal to QUERY1, which uses 5.
   */
  private OjaiQuery makeQuery1(int v) {
    return (OjaiQuery) driver
            .newQuery()
            .select("foo", "bar")
            .where(driver
                    .newCondition()
                    .is("foo", EQUAL, v)
                    .build())
            .build();
  }

  private final OjaiQuery QUERY1 = makeQuery1(5);

  private OjaiQuery makeQuery2(int v) {
    return (OjaiQuery) driver
            .newQuery()
            .select("foo", "bar")
            .where(driver
                    .newCondition()
                    .is("bar", EQUAL, v)
                    .build())
            .build();
  }

  private final OjaiQuery QUERY2 = makeQuery2(17);

  private OjaiQuery makeQuery3(int v) {
    return (OjaiQuery) driver
            .newQuery()
            .select("foo")
            .where(driver
                    .newCondition()
                    .is("bar", EQUAL, v)
                    .build())
            .build();
  }

  private final OjaiQuery QUERY3 = makeQuery3(17);

  private OjaiQuery makeQuery4(int v) {
    return (OjaiQuery) driver
            .newQuery()
            .select("bar")
            .where(driver
                    .newCondition()
                    .is("foo", EQUAL, v)
                    .build())
            .build();
  }

  private final OjaiQuery QUERY4 = makeQuery4(42);

  /**
   * Filters on baz with a string literal, so it differs from every other fixture in its condition
   * field.
   */
  private OjaiQuery makeQuery5() {
    return (OjaiQuery) driver
            .newQuery()
            .select("foo", "bar")
            .where(driver
                    .newCondition()
                    .is("baz", EQUAL, "igloo")
                    .build())
            .build();
  }

  private final OjaiQuery QUERY5 = makeQuery5();

  private final OjaiQuery[] QUERIES = {
          QUERY1, QUERY2, QUERY3, QUERY4, QUERY5
  };

  /**
   * Matches any query structurally equal to the one it was built with; createPipeline does
   * nothing.
   */
  private static class DummyQueryStrategy implements QueryStrategy {
    private final OjaiQuery ojaiQuery;
    private final int id;
    public DummyQueryStrategy(OjaiQuery ojaiQuery, int id) {
      this.ojaiQuery = ojaiQuery;
      this.id = id;
    }

    public boolean isForQuery(OjaiQuery ojaiQuery) {
      return this.ojaiQuery.structuralEquals(ojaiQuery);
    }

    public void createPipeline(OjaiQuery query) {}
  }

  private final QueryStrategy STRATEGY1 = new DummyQueryStrategy(QUERY1, 1);
  private final QueryStrategy STRATEGY2 = new DummyQueryStrategy(QUERY2, 1);
  private final QueryStrategy STRATEGY3 = new DummyQueryStrategy(QUERY3, 1);
  private final QueryStrategy STRATEGY4 = new DummyQueryStrategy(QUERY4, 1);
  private final QueryStrategy STRATEGY5 = new DummyQueryStrategy(QUERY5, 1);

  private final QueryStrategy[] STRATEGIES = {
          STRATEGY1, STRATEGY2, STRATEGY3, STRATEGY4, STRATEGY5
  };

  /**
   * Scans QUERIES linearly and returns the strategy at the same index, or null when the query
   * matches no fixture.
   */
  private final QueryStrategyCache.StrategyLoader strategyLoader = new QueryStrategyCache.StrategyLoader() {
    public QueryStrategy load(OjaiQuery query) {
      for (int i = 0; i < QUERIES.length; ++i) {
        if (query.structuralEquals(QUERIES[i])) {
          return STRATEGIES[i];
        }
      }
      return null;
    }
  };


  @Test
  public void testStructuralMethods() {
    // Different literals with the same structure must give equal results both ways and equal
    // structural hash codes.
    OjaiQuery q1 = makeQuery1(95);
    assertTrue(q1.structuralEquals(QUERY1));
    assertTrue(QUERY1.structuralEquals(q1));
    assertEquals(q1.structuralHashCode(), QUERY1.structuralHashCode());

    OjaiQuery q3 = makeQuery3(417);
    assertTrue(q3.structuralEquals(QUERY3));
    assertTrue(QUERY3.structuralEquals(q3));
    assertEquals(q3.structuralHashCode(), QUERY3.structuralHashCode());

    OjaiQuery q4 = makeQuery4(942);
    assertTrue(q4.structuralEquals(QUERY4));
    assertTrue(QUERY4.structuralEquals(q4));
    assertEquals(q4.structuralHashCode(), QUERY4.structuralHashCode());

    // Every distinct pair is checked both ways. For example, QUERY2 and QUERY3 differ only in
    // their select lists (foo, bar versus foo).
    for (int i = 0; i < QUERIES.length; ++i) {
      for (int j = i + 1; j < QUERIES.length; ++j) {
        assertFalse(QUERIES[i].structuralEquals(QUERIES[j]));
        assertFalse(QUERIES[j].structuralEquals(QUERIES[i]));
      }
    }
  }

  @Test
  public void testCacheLookup() throws Exception {
    final int CACHE_SIZE = 3;
    // With 5 queries and a capacity of 3, at least two fetches must cause evictions, or the
    // absence checks below would prove nothing.
    assertTrue(CACHE_SIZE < QUERIES.length);

    QueryStrategyCache qsc = new QueryStrategyCache(CACHE_SIZE, strategyLoader);
    // fetch in reverse order, so the last queries are evicted first
    for (int i = QUERIES.length - 1; i >= 0; --i) {
      // Each mapping is closed before the next fetch.
      QueryStrategyCache.Mapping mapping = qsc.get(QUERIES[i]);
      QueryStrategy queryStrategy = mapping.getStrategy();
      assertTrue(((DummyQueryStrategy)queryStrategy).isForQuery(QUERIES[i]));
      mapping.close();
    }

    // First CACHE_SIZE queries are cached
    Set<OjaiQuery> cachedQueries = qsc.getCached();
    // The fetch order is 4, 3, 2, 1, 0, so the test expects the last three fetched (indices 0 to
    // 2) to remain and indices 3 and 4 to be gone.
    assertEquals(CACHE_SIZE, cachedQueries.size());
    for (int i = 0; i < CACHE_SIZE; ++i) {
      assertTrue(cachedQueries.contains(QUERIES[i]));
    }
    for (int i = CACHE_SIZE; i < QUERIES.length; ++i) {
      assertFalse(cachedQueries.contains(QUERIES[i]));
    }
  }
}
