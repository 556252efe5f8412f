// Stand-in for the database client's scan estimates of a table or index.
package com.galvitor.db.scan;

public class ScanStats {

  private final long estimatedNumRows;
  private final long estimatedSize;
  private final int tabletCount;

  public ScanStats(long estimatedNumRows, long estimatedSize, int tabletCount) {
    this.estimatedNumRows = estimatedNumRows;
    this.estimatedSize = estimatedSize;
    this.tabletCount = tabletCount;
  }

  public long getEstimatedNumRows() {
    return estimatedNumRows;
  }

  /** Bytes the scan would read. */
  public long getEstimatedSize() {
    return estimatedSize;
  }

  /** Tablets the scan would read. */
  public int getTabletCount() {
    return tabletCount;
  }

  /** Partitions the scan would read: each tablet is one partition of the scan. */
  public int getPartitionCount() {
    return tabletCount;
  }
}
