// Stand-in for the database's table metadata: the tablets of a table or index (ranges of its
// row keys) and scan estimates, computed from the rows as they are when the metadata is opened.
package com.galvitor.db.impl;

import com.galvitor.db.MetaTable;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ojai.store.QueryCondition;

final class TabletMetaTable implements MetaTable {

  /**
   * Rows per tablet. A table or index is cut into tablets of this many rows, so a small value
   * makes multi-tablet scans (and the scan's tablet limit) happen on small tables.
   */
  static final String ROWS_PER_TABLET_PROPERTY = "galvitor.db.rowsPerTablet";
  private static final int ROWS_PER_TABLET_DEFAULT = 1000000;

  /** One tablet: its rows, the condition that selects exactly them, and its name. */
  static final class Tablet {
    final List<MemTable.Row> rows;
    final QueryCondition condition;
    final String name;

    Tablet(List<MemTable.Row> rows, QueryCondition condition, String name) {
      this.rows = rows;
      this.condition = condition;
      this.name = name;
    }
  }

  private final List<Tablet> tablets;

  TabletMetaTable(List<Tablet> tablets) {
    this.tablets = tablets;
  }

  static int rowsPerTablet() {
    return Math.max(1, Integer.getInteger(ROWS_PER_TABLET_PROPERTY, ROWS_PER_TABLET_DEFAULT));
  }

  @Override
  public List<ScanRange> getScanRanges() {
    return getScanRanges(null);
  }

  /**
   * The tablets that hold matching rows. When none does, the first tablet alone: a scan that
   * finds nothing still reads where the rows would be.
   */
  @Override
  public List<ScanRange> getScanRanges(QueryCondition condition) {
    List<ScanRange> ranges = new ArrayList<>();
    for (Tablet tablet : tablets) {
      if (condition == null || countMatches(tablet, condition, null) > 0) {
        ranges.add(range(tablet));
      }
    }
    if (ranges.isEmpty()) {
      ranges.add(range(tablets.get(0)));
    }
    return ranges;
  }

  private static ScanRange range(Tablet tablet) {
    return new ScanRange(tablet.condition, Collections.singletonList(tablet.name));
  }

  @Override
  public ScanStats getScanStats() {
    return getScanStats(null);
  }

  /** Exact counts: the matching rows, their sizes, and the tablets that getScanRanges gives. */
  @Override
  public ScanStats getScanStats(QueryCondition condition) {
    long rows = 0;
    long[] size = new long[1];
    int tabletCount = 0;
    for (Tablet tablet : tablets) {
      int matches = countMatches(tablet, condition, size);
      rows += matches;
      if (condition == null || matches > 0) {
        tabletCount++;
      }
    }
    return new ScanStats(rows, size[0], Math.max(1, tabletCount));
  }

  @Override
  public long getAverageRowSize() {
    long rows = 0;
    long size = 0;
    for (Tablet tablet : tablets) {
      for (MemTable.Row row : tablet.rows) {
        rows++;
        size += row.size;
      }
    }
    return rows == 0 ? 0 : size / rows;
  }

  @Override
  public void close() {
  }

  /** Rows of the tablet that match (null matches all); with size, their sizes are added to it. */
  private static int countMatches(Tablet tablet, QueryCondition condition, long[] size) {
    int count = 0;
    for (MemTable.Row row : tablet.rows) {
      if (BaseJsonTable.matches(condition, row.doc)) {
        count++;
        if (size != null) {
          size[0] += row.size;
        }
      }
    }
    return count;
  }
}
