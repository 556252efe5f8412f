// Stand-in for the database client's table handle: the operations that callers make on a table
// by its path. The in-memory implementation is com.galvitor.db.impl.BaseJsonTable.
package com.galvitor.db;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;

public interface Table extends AutoCloseable {

  /** Options of one table handle; they persist on the handle until set again. */
  enum TableOption {
    /** Writes are kept on the handle and reach the table on flush(). */
    BUFFERWRITE,
    /** Documents read through the handle do not show _id. */
    EXCLUDEID
  }

  Table setOption(TableOption option, boolean value);

  String getName();

  Path getPath();

  MetaTable getMetaTable();

  void insert(Document document);

  void insert(String id, Document document);

  void insertOrReplace(Document document);

  void insertOrReplace(String id, Document document);

  void delete(String id);

  DocumentStream find();

  DocumentStream find(QueryCondition condition, String... fieldPaths);

  void flush();

  /** Writes still buffered on the handle are flushed first. */
  @Override
  void close();
}
