// Stand-in for the database client's handle on a secondary index: a read-only table whose rows
// are the index rows (see MemIndex), in index order.
package com.galvitor.db.impl;

import com.galvitor.fs.proto.Dbserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ojai.store.QueryCondition;

public class MapRDBIndexImpl extends BaseJsonTable {

  private final MemIndex index;

  MapRDBIndexImpl(MemTable table, MemIndex index) {
    super(table);
    this.index = index;
  }

  public String getIndexName() {
    return index.desc.getIndexName();
  }

  @Override
  public String getFidStr() {
    return index.desc.getIndexFid();
  }

  @Override
  public boolean isIndex() {
    return true;
  }

  @Override
  public Dbserver.SIndexInfo getIndexInfo() {
    return new Dbserver.SIndexInfo(getIndexName(), index.desc.isHashed());
  }

  @Override
  Iterable<MemTable.Row> rows() {
    return index.rows.values();
  }

  @Override
  String indexUsed() {
    return getIndexName();
  }

  @Override
  String tabletName(int i) {
    return table.path + "/" + getIndexName() + ":tablet-" + i;
  }

  /**
   * Every hash partition (one for an unhashed index) is cut into tablets of up to rowsPerTablet
   * rows, and has at least one tablet. A tablet's condition bounds the hidden row-key field of the
   * index rows: from the partition's start (for its first tablet) or its first key, up to where
   * the next tablet starts. The tablets thus split the key space without gaps or overlaps.
   */
  @Override
  List<TabletMetaTable.Tablet> tablets() {
    int rowsPerTablet = TabletMetaTable.rowsPerTablet();
    int partitions = index.partitions();
    List<List<MemTable.Row>> groups = new ArrayList<>();
    List<String> starts = new ArrayList<>();
    Iterator<MemTable.Row> it = rows().iterator();
    MemTable.Row next = it.hasNext() ? it.next() : null;
    for (int p = 0; p < partitions; p++) {
      String prefix = index.desc.isHashed() ? MemIndex.partitionPrefix(p) : "";
      String end = index.desc.isHashed() && p + 1 < partitions
          ? MemIndex.partitionPrefix(p + 1) : null;
      List<MemTable.Row> group = new ArrayList<>();
      groups.add(group);
      starts.add(p == 0 ? null : prefix);
      while (next != null && (end == null || next.key.compareTo(end) < 0)) {
        if (group.size() >= rowsPerTablet) {
          group = new ArrayList<>();
          groups.add(group);
          starts.add(next.key);
        }
        group.add(next);
        next = it.hasNext() ? it.next() : null;
      }
    }
    List<TabletMetaTable.Tablet> tablets = new ArrayList<>();
    for (int i = 0; i < groups.size(); i++) {
      String upper = i + 1 < starts.size() ? starts.get(i + 1) : null;
      tablets.add(new TabletMetaTable.Tablet(groups.get(i), keyRange(starts.get(i), upper),
          tabletName(i)));
    }
    return tablets;
  }

  /** lower <= row key < upper (a null bound is left out). */
  private static QueryCondition keyRange(String lower, String upper) {
    ConditionImpl range = new ConditionImpl();
    boolean both = lower != null && upper != null;
    if (both) {
      range.and();
    }
    if (lower != null) {
      range.is(MemIndex.ROW_KEY_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, lower);
    }
    if (upper != null) {
      range.is(MemIndex.ROW_KEY_FIELD, QueryCondition.Op.LESS, upper);
    }
    if (both) {
      range.close();
    }
    return range.build();
  }
}
