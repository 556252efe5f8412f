// Stand-in for the database client's description of a secondary index.
package com.galvitor.db.index;

import com.galvitor.fs.proto.Dbserver;
import java.util.Collection;
import java.util.List;

public interface IndexDesc {

  enum MissingAndNullOrdering {
    MissingAndNullFirst,
    MissingAndNullLast
  }

  /** The key fields, in key order. */
  List<IndexFieldDesc> getIndexedFields();

  /** The fields stored in the index beside the key. */
  Collection<IndexFieldDesc> getIncludedFields();

  boolean isHashed();

  boolean isDisabled();

  String getPrimaryTablePath();

  String getIndexFid();

  String getIndexName();

  int getNumHashPartitions();

  Dbserver.SIndexInfo.Version getIndexVersion();
}
