// Stand-in for the database client's description of a secondary index, as the admin creates it.
package com.galvitor.db.impl;

import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.fs.proto.Dbserver;

import java.util.Collection;
import java.util.List;

final class IndexDescImpl implements IndexDesc {

  private final String indexName;
  private final String primaryTablePath;
  private final String indexFid;
  private final List<IndexFieldDesc> indexedFields;
  private final List<IndexFieldDesc> includedFields;
  private final boolean hashed;
  private final int numHashPartitions;

  /**
   * The lists are stored as given, without a copy, and nothing is checked: a hashed index with
   * zero partitions is kept as zero here, and MemIndex.partitions reads it as one.
   */
  IndexDescImpl(String indexName, String primaryTablePath, String indexFid,
      List<IndexFieldDesc> indexedFields, List<IndexFieldDesc> includedFields, boolean hashed,
      int numHashPartitions) {
    this.indexName = indexName;
    this.primaryTablePath = primaryTablePath;
    this.indexFid = indexFid;
    this.indexedFields = indexedFields;
    this.includedFields = includedFields;
    this.hashed = hashed;
    this.numHashPartitions = numHashPartitions;
  }

  @Override
  public List<IndexFieldDesc> getIndexedFields() {
    return indexedFields;
  }

  @Override
  public Collection<IndexFieldDesc> getIncludedFields() {
    return includedFields;
  }

  @Override
  public boolean isHashed() {
    return hashed;
  }

  /** Indexes are usable from their creation on. */
  @Override
  public boolean isDisabled() {
    return false;
  }

  @Override
  public String getPrimaryTablePath() {
    return primaryTablePath;
  }

  @Override
  public String getIndexFid() {
    return indexFid;
  }

  @Override
  public String getIndexName() {
    return indexName;
  }

  @Override
  public int getNumHashPartitions() {
    return numHashPartitions;
  }

  /** Indexes are created in the current format. */
  @Override
  public Dbserver.SIndexInfo.Version getIndexVersion() {
    return Dbserver.SIndexInfo.Version.v6dot2;
  }
}
