// Stand-in for the database server's protocol messages: only the secondary-index information
// and the tracked-writes context that the client reads.
package com.galvitor.fs.proto;

public final class Dbserver {

  private Dbserver() {
  }

  /** Information on one secondary index. */
  public static final class SIndexInfo {

    public enum Version {
      v6dot1,
      v6dot2
    }

    private final String indexName;
    private final boolean hashed;

    public SIndexInfo(String indexName, boolean hashed) {
      this.indexName = indexName;
      this.hashed = hashed;
    }

    public String getIndexName() {
      return indexName;
    }

    public boolean getHashed() {
      return hashed;
    }
  }

  /**
   * The writes that a session tracked on one table: the table's path and the sequence number of
   * the last write, which a reader waits for.
   */
  public static final class CommitContext {

    private final String tablePath;
    private final long lastWriteSeq;

    public CommitContext(String tablePath, long lastWriteSeq) {
      this.tablePath = tablePath;
      this.lastWriteSeq = lastWriteSeq;
    }

    public String getTablePath() {
      return tablePath;
    }

    public long getLastWriteSeq() {
      return lastWriteSeq;
    }
  }
}
