// Stand-in for the database client's administration handle: tables made, found and dropped by
// path, and secondary indexes made on them, in the in-memory database of this JVM.
package com.galvitor.db.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.fs.MapRFileSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.ojai.FieldPath;
import org.ojai.store.SortOrder;

public class AdminImpl implements Admin {

  /** The tables of every cluster live in this JVM, so the file system is not needed. */
  public AdminImpl(MapRFileSystem fs) {
  }

  /** Throws TableExistsException if the path is taken. */
  public void createTable(String path) {
    MemTable.create(path);
  }

  public boolean tableExists(String path) {
    return MemTable.lookup(path) != null;
  }

  /** Throws TableNotFoundException if there is no table at the path. */
  public void deleteTable(String path) {
    MemTable.drop(path);
  }

  /**
   * Makes an index on the table and fills it from the rows there are. orders gives the order of
   * the first indexed fields (null or a shorter array: ascending for the rest); includedFields
   * may be null. A hashed index spreads its rows over numHashPartitions partitions (at least 1).
   * Throws TableExistsException if the table has an index of that name.
   */
  public void createIndex(String tablePath, String indexName, String[] indexedFields,
      SortOrder[] orders, String[] includedFields, boolean hashed, int numHashPartitions) {
    MemTable table = MemTable.get(tablePath);
    List<IndexFieldDesc> indexed = new ArrayList<>();
    for (int i = 0; i < indexedFields.length; i++) {
      boolean descending = orders != null && i < orders.length && orders[i] == SortOrder.DESC;
      indexed.add(new IndexFieldDescImpl(FieldPath.parseFrom(indexedFields[i]),
          descending ? IndexFieldDesc.Order.Desc : IndexFieldDesc.Order.Asc));
    }
    List<IndexFieldDesc> included = new ArrayList<>();
    if (includedFields != null) {
      for (String field : includedFields) {
        included.add(new IndexFieldDescImpl(FieldPath.parseFrom(field), IndexFieldDesc.Order.None));
      }
    }
    table.addIndex(new IndexDescImpl(indexName, table.path, MemTable.newFid(), indexed, included,
        hashed, hashed ? Math.max(1, numHashPartitions) : 0));
  }

  /** Throws TableNotFoundException if there is no table at the path. */
  @Override
  public Collection<IndexDesc> getTableIndexes(Path tablePath) {
    Collection<IndexDesc> indexes = new ArrayList<>();
    for (MemIndex index : MemTable.get(tablePath.toString()).indexes) {
      indexes.add(index.desc);
    }
    return indexes;
  }

  @Override
  public void close() {
  }
}
