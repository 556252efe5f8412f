// Stand-in for the database client's administration handle. The in-memory implementation is
// com.galvitor.db.impl.AdminImpl.
package com.galvitor.db;

import com.galvitor.db.index.IndexDesc;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.fs.Path;

public interface Admin extends AutoCloseable {

  /** The secondary indexes of the table, in a new collection that the caller may change. */
  Collection<IndexDesc> getTableIndexes(Path tablePath) throws IOException;

  @Override
  void close();
}
