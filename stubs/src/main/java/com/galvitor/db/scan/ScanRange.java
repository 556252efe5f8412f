// Stand-in for the database client's scan range: the part of a table that one tablet holds.
package com.galvitor.db.scan;

import java.util.List;

import org.ojai.store.QueryCondition;

public class ScanRange {

  private final QueryCondition condition;
  private final List<String> locations;

  public ScanRange(QueryCondition condition, List<String> locations) {
    this.condition = condition;
    this.locations = locations;
  }

  /** A built condition that selects exactly the rows of the tablet (empty for a lone tablet). */
  public QueryCondition getCondition() {
    return condition;
  }

  /** Names of the tablets that hold the range. */
  public List<String> getLocations() {
    return locations;
  }
}
