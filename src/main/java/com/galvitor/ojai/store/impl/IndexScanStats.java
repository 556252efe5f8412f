package com.galvitor.ojai.store.impl;

import com.galvitor.db.scan.ScanStats;

/*
 * represent an eligible index object and its scan statistics such as
 * number of rows, number of tablets and estimated data size.
*/
class IndexScanStats {
  final EligibleIndex eligibleIndex;
  final ScanStats scanStats;
  /**
   * Neither argument is checked for null; a null scanStats makes each accessor below throw
   * NullPointerException.
   */
  public IndexScanStats(final EligibleIndex eligibleIndex, final ScanStats scanStats) {
    this.eligibleIndex = eligibleIndex;
    this.scanStats = scanStats;
  }

  public int tabletCount() {
    return scanStats.getPartitionCount();
  }

  public long dataSize () {
    return scanStats.getEstimatedSize();
  }

  public long nDocuments() {
    // An estimate from the scan statistics, not an exact row count.
    return scanStats.getEstimatedNumRows();
  }
}
