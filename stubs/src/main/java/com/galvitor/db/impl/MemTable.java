// Stand-in for the database itself: the in-memory store of one table (its rows in row-key order,
// its secondary indexes, and the writes still buffered on its handles). Handles on it are
// BaseJsonTable and MapRDBIndexImpl.
package com.galvitor.db.impl;

import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.Value;

/**
 * Rows are kept by the hex form of their row key (IdCodec), so the map's order is the row-key
 * order. Stored documents are never changed: every write stores a new one. Writes, and the upkeep
 * of the indexes that goes with them, run under the table's lock; reads take no lock and see the
 * rows as they are while they go.
 */
final class MemTable {

  /** Every table of this JVM by its path. */
  private static final Map<String, MemTable> TABLES = new ConcurrentHashMap<>();

  /** Source of the numbers in the file ids of tables and indexes. */
  private static final AtomicInteger FID_NUMBERS = new AtomicInteger(2048);

  /** A stored row: its key, its document and the document's size in bytes. */
  static final class Row {
    final String key;
    final Document doc;
    final long size;

    Row(String key, Document doc) {
      this(key, doc, doc.asJsonString().length());
    }

    Row(String key, Document doc, long size) {
      this.key = key;
      this.doc = doc;
      this.size = size;
    }
  }

  /** A write kept on a buffering handle until the handle flushes. */
  private static final class PendingWrite {
    final BaseJsonTable owner;
    final Runnable write;

    PendingWrite(BaseJsonTable owner, Runnable write) {
      this.owner = owner;
      this.write = write;
    }
  }

  final String path;
  final String fid;
  final ConcurrentSkipListMap<String, Row> rows = new ConcurrentSkipListMap<>();
  final List<MemIndex> indexes = new CopyOnWriteArrayList<>();

  /** Sequence number of the last write taken; guarded by this. */
  private long writeSeq;
  /** Buffered writes by sequence number; guarded by this. */
  private final TreeMap<Long, PendingWrite> pending = new TreeMap<>();
  /** The first failure of a buffered write that another caller applied, kept for its owner. */
  private final Map<BaseJsonTable, RuntimeException> failures = new HashMap<>();

  private MemTable(String path) {
    this.path = path;
    this.fid = newFid();
  }

  static String newFid() {
    return FID_NUMBERS.incrementAndGet() + ".32.131072";
  }

  /** The form in which a path names its table: that of Path ("/a//b/" is "/a/b"). */
  static String canonical(String path) {
    return new Path(path).toString();
  }

  static MemTable create(String path) {
    String name = canonical(path);
    MemTable table = new MemTable(name);
    if (TABLES.putIfAbsent(name, table) != null) {
      throw new TableExistsException(name);
    }
    return table;
  }

  /** The table at the path, or null. */
  static MemTable lookup(String path) {
    return TABLES.get(canonical(path));
  }

  static MemTable get(String path) {
    MemTable table = lookup(path);
    if (table == null) {
      throw new TableNotFoundException(canonical(path));
    }
    return table;
  }

  static void drop(String path) {
    String name = canonical(path);
    if (TABLES.remove(name) == null) {
      throw new TableNotFoundException(name);
    }
  }

  /** The hex form of a row key. */
  static String key(ByteBuffer rowKey) {
    ByteBuffer bytes = rowKey.duplicate();
    byte[] key = new byte[bytes.remaining()];
    bytes.get(key);
    return IndexRowKeyEncoder.toHex(key);
  }

  static String key(Value id) {
    return key(IdCodec.encode(id));
  }

  Row row(String key) {
    return rows.get(key);
  }

  MemIndex getIndex(String indexName) {
    for (MemIndex index : indexes) {
      if (index.desc.getIndexName().equals(indexName)) {
        return index;
      }
    }
    return null;
  }

  /** Stores the document (which holds its _id) in place of the row with the same _id. */
  synchronized void put(Document doc) {
    Row row = new Row(key(doc.getId()), doc);
    Row old = rows.put(row.key, row);
    for (MemIndex index : indexes) {
      if (old != null) {
        index.remove(old);
      }
      index.add(row);
    }
  }

  synchronized void remove(String key) {
    Row old = rows.remove(key);
    if (old != null) {
      for (MemIndex index : indexes) {
        index.remove(old);
      }
    }
  }

  /** A new index, filled from the rows there are. */
  synchronized void addIndex(IndexDescImpl desc) {
    if (getIndex(desc.getIndexName()) != null) {
      throw new TableExistsException(path + " index " + desc.getIndexName());
    }
    MemIndex index = new MemIndex(desc);
    for (Row row : rows.values()) {
      index.add(row);
    }
    indexes.add(index);
  }

  synchronized long nextWriteSeq() {
    return ++writeSeq;
  }

  synchronized void buffer(BaseJsonTable owner, long seq, Runnable write) {
    pending.put(seq, new PendingWrite(owner, write));
  }

  /**
   * Applies the owner's buffered writes in order. The first failure among them, or among those
   * of its writes that a waiter applied before, is thrown once all are applied.
   */
  synchronized void flush(BaseJsonTable owner) {
    applyPending(owner, Long.MAX_VALUE);
    RuntimeException failure = failures.remove(owner);
    if (failure != null) {
      throw failure;
    }
  }

  /**
   * Applies, in order, every buffered write (of any handle) up to the sequence number. Failures
   * are kept for the handle that made the write.
   */
  synchronized void flushUpTo(long seq) {
    applyPending(null, seq);
  }

  private void applyPending(BaseJsonTable owner, long maxSeq) {
    Iterator<PendingWrite> it = pending.headMap(maxSeq, true).values().iterator();
    while (it.hasNext()) {
      PendingWrite write = it.next();
      if (owner != null && write.owner != owner) {
        continue;
      }
      it.remove();
      try {
        write.write.run();
      } catch (RuntimeException e) {
        if (!failures.containsKey(write.owner)) {
          failures.put(write.owner, e);
        }
      }
    }
  }
}
