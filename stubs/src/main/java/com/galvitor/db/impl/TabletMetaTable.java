// Stand-in for the database's table metadata: the tablets of a table or index (ranges of its
// row keys) and scan estimates, computed from the rows as they are when the metadata is opened.
// A scan reads every tablet but those that the condition's top-level comparisons of _id rule out
// against the tablet's _id range; the range of an index key is not worked out, so an index scan
// reads every tablet.
package com.galvitor.db.impl;

import com.galvitor.db.MetaTable;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ojai.DocumentConstants;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;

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
   * The tablets where a matching row can be by its row key, whatever rows they hold now. When
   * none can, the first tablet alone: a scan that finds nothing still reads where the rows would
   * be.
   */
  @Override
  public List<ScanRange> getScanRanges(QueryCondition condition) {
    List<ScanRange> ranges = new ArrayList<>();
    for (Tablet tablet : tablets) {
      if (!outOfRange(tablet, condition)) {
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
      rows += countMatches(tablet, condition, size);
      if (!outOfRange(tablet, condition)) {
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

  /** Rows of the tablet that match (null matches all); their sizes are added to size. */
  private static int countMatches(Tablet tablet, QueryCondition condition, long[] size) {
    int count = 0;
    for (MemTable.Row row : tablet.rows) {
      if (BaseJsonTable.matches(condition, row.doc)) {
        count++;
        size[0] += row.size;
      }
    }
    return count;
  }

  /**
   * Do the top-level comparisons of _id in the condition and in the tablet's own range (an
   * index's tablets have none) leave no _id that satisfies both?
   */
  private static boolean outOfRange(Tablet tablet, QueryCondition condition) {
    List<ConditionNode> relations = idRelations(tablet.condition);
    relations.addAll(idRelations(condition));
    for (ConditionNode low : relations) {
      for (ConditionNode high : relations) {
        boolean lowBound = low.op == Op.GREATER || low.op == Op.GREATER_OR_EQUAL
            || low.op == Op.EQUAL;
        boolean highBound = high.op == Op.LESS || high.op == Op.LESS_OR_EQUAL
            || high.op == Op.EQUAL;
        Integer c = lowBound && highBound ? ConditionValues.compare(low.value, high.value) : null;
        if (c != null && (c > 0 || c == 0 && (low.op == Op.GREATER || high.op == Op.LESS))) {
          return true;
        }
      }
    }
    return false;
  }

  /** The comparisons of _id that the condition (null matches all) ands at its top. */
  private static List<ConditionNode> idRelations(QueryCondition condition) {
    List<ConditionNode> relations = new ArrayList<>();
    ConditionNode top = condition == null ? null : ((ConditionImpl) condition).getRoot();
    if (top == null) {
      return relations;
    }
    for (ConditionNode node
        : top.kind == ConditionNode.Kind.AND ? top.children : Collections.singletonList(top)) {
      if (node.kind == ConditionNode.Kind.COMPARE && DocumentConstants.ID_FIELD.equals(node.path)) {
        relations.add(node);
      }
    }
    return relations;
  }
}
