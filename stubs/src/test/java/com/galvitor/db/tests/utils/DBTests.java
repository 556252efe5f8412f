// Stand-in for the outside test framework's database helpers: test tables and indexes in the
// in-memory database of the stand-ins.
package com.galvitor.db.tests.utils;

import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.fs.MapRFileSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.SortOrder;

/**
 * A table is named by a bare name, which stands for a table in the test folder, or by its full
 * path. Writes are visible, and indexes up to date, as soon as a write call returns (buffered
 * writes: once flushed), so the waits return at once when the data is there.
 */
public final class DBTests {

  /** Folder of the test tables. */
  private static final String TEST_FOLDER = "/tmp/ojai-tests";

  /** How long waitForRowCount waits for another thread's writes. */
  private static final long WAIT_MILLIS = 10000;

  private static final AdminImpl ADMIN = new AdminImpl(MapRFileSystem.get());

  private DBTests() {
  }

  public static AdminImpl admin() {
    return ADMIN;
  }

  public static MapRFileSystem maprfs() {
    return MapRFileSystem.get();
  }

  /** The path of the test table of that name; a path is kept as it is. */
  public static String getFullPath(String name) {
    return name.startsWith("/") ? name : TEST_FOLDER + "/" + name;
  }

  public static Path getTablePath(String name) {
    return new Path(getFullPath(name));
  }

  /** The last segment of a path. */
  public static String getNameWithoutPath(String name) {
    return name.substring(name.lastIndexOf('/') + 1);
  }

  public static JsonTable getTable(String name) {
    return MapRDBImpl.getTable(getFullPath(name));
  }

  public static JsonTable createOrGetTable(String name) {
    String path = getFullPath(name);
    synchronized (ADMIN) {
      if (!ADMIN.tableExists(path)) {
        ADMIN.createTable(path);
      }
    }
    return MapRDBImpl.getTable(path);
  }

  /** A new, empty table in place of any table of that name. */
  public static JsonTable createOrReplaceTable(String name) {
    String path = getFullPath(name);
    synchronized (ADMIN) {
      if (ADMIN.tableExists(path)) {
        ADMIN.deleteTable(path);
      }
      ADMIN.createTable(path);
    }
    return MapRDBImpl.getTable(path);
  }

  /**
   * The stand-in tables have a single column family at the root, which holds every field; the
   * column families asked for (name to path) are all served by it.
   */
  public static Table createOrReplaceTable(String name, Map<String, String> columnFamilies) {
    return createOrReplaceTable(name);
  }

  /** Drops the tables that exist. */
  public static void deleteTables(String... names) {
    synchronized (ADMIN) {
      for (String name : names) {
        String path = getFullPath(name);
        if (ADMIN.tableExists(path)) {
          ADMIN.deleteTable(path);
        }
      }
    }
  }

  public static void createIndex(JsonTable table, String indexName, boolean hashed,
      int numHashPartitions, String[] indexedFields, SortOrder[] orders, String[] includedFields) {
    ADMIN.createIndex(table.getPath().toString(), indexName, indexedFields, orders, includedFields,
        hashed, numHashPartitions);
  }

  public static void createIndex(String tableName, String indexName, String[] indexedFields) {
    createIndex(tableName, indexName, indexedFields, null);
  }

  public static void createIndex(String tableName, String indexName, String[] indexedFields,
      String[] includedFields) {
    createIndex(tableName, indexName, indexedFields, includedFields, false, 0);
  }

  public static void createIndex(String tableName, String indexName, String[] indexedFields,
      String[] includedFields, boolean hashed, int numHashPartitions) {
    ADMIN.createIndex(getFullPath(tableName), indexName, indexedFields, null, includedFields,
        hashed, numHashPartitions);
  }

  /** Indexes are brought up to date by each write, so there is nothing to wait for. */
  public static void waitForIndexFlush(String tableName) {
    getTable(tableName).close();
  }

  public static void waitForIndexFlush(Path tablePath) {
    waitForIndexFlush(tablePath.toString());
  }

  /** Waits until the table holds at least that many rows, for a while; then the test fails. */
  public static void waitForRowCount(String tableName, long rowCount) {
    long deadline = System.currentTimeMillis() + WAIT_MILLIS;
    try (Table table = getTable(tableName)) {
      long count = countRows(table);
      while (count < rowCount && System.currentTimeMillis() < deadline) {
        Thread.sleep(10);
        count = countRows(table);
      }
      Assert.assertTrue("rows of " + table.getName() + ": " + count + ", expected at least "
          + rowCount, count >= rowCount);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new AssertionError("Interrupted while waiting for rows of " + tableName, e);
    }
  }

  public static void waitForRowCount(Path tablePath, long rowCount) {
    waitForRowCount(tablePath.toString(), rowCount);
  }

  private static long countRows(Table table) {
    return table.getMetaTable().getScanStats().getEstimatedNumRows();
  }

  public static List<Document> getAllDocumentsAndCloseStream(DocumentStream stream) {
    List<Document> docs = new ArrayList<>();
    try (DocumentStream toClose = stream) {
      for (Document doc : toClose) {
        docs.add(doc);
      }
    }
    return docs;
  }

  /** The one document of the stream; the test fails if there are more or none. */
  public static Document getSingleDocument(DocumentStream stream) {
    List<Document> docs = new ArrayList<>();
    for (Document doc : stream) {
      docs.add(doc);
    }
    Assert.assertEquals("documents in the stream", 1, docs.size());
    return docs.get(0);
  }
}
