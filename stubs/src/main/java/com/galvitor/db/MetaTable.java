// Stand-in for the database client's table metadata: how a table is split into tablets, and
// estimates of what a scan would read.
package com.galvitor.db;

import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;

import java.io.Closeable;
import java.util.List;

import org.ojai.store.QueryCondition;

public interface MetaTable extends Closeable {

  /** One range per tablet of the table. */
  List<ScanRange> getScanRanges();

  /**
   * One range per tablet where a row matching the condition (null matches every row) can be by
   * its row key; the first tablet alone when none can.
   */
  List<ScanRange> getScanRanges(QueryCondition condition);

  ScanStats getScanStats();

  /**
   * Estimates for the rows matching the condition (null matches every row); the tablets counted
   * are those getScanRanges(condition) gives.
   */
  ScanStats getScanStats(QueryCondition condition);

  /** Average stored size of a row in bytes, 0 for an empty table. */
  long getAverageRowSize();
}
