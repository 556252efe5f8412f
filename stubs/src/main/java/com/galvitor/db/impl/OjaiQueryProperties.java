// Stand-in for the database client's query-properties interface: what a query result reports
// about the way it ran.
package com.galvitor.db.impl;

import java.util.List;
import java.util.Map;

public interface OjaiQueryProperties {

  enum QueryPath {
    /** Read directly from the table or one of its indexes. */
    DIRECT,
    /** Run through the query service as SQL. */
    DRILL
  }

  QueryPath getQueryPath();

  /** Name of the table or index that was read. */
  String getIndexUsed();

  /** Appends this stage's plan entries to the list, source first. */
  void getQueryPlan(List<Map<String, Object>> planList);
}
