/*
 * Checks that abandoning indexed query streams part way does not leave the connection's thread
 * pool grown beyond its core size. The test creates a table with an index on field a and inserts
 * 29 documents that all share a = 10. It then runs twice the pool's core size of hinted index
 * queries, each reading only half the rows before closing its stream. After waiting past the
 * pool's keep-alive time, it asserts that the pool has shrunk back to at most its core size.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.ClusterTest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;

@Category(ClusterTest.class)
public class TestOjaiPipeline_bug28510 extends OjaiTest {

  /**
   * Reads documents from one query until half of nRows have been seen, then closes the stream
   * early. It asserts that the direct query path and the named index were used.
   */
  private static void bug28510_query(final DocumentStore docStore, final int nRows,
                                     Query query, int aKey, final String indexName) {
    try (DocumentStream docStream = docStore.find(query);) {
      int docCount = 0;
      for (Document doc : docStream) {
        final String id = doc.getIdString();
        Assert.assertTrue(Integer.parseInt(id) > 0);
        final int a = doc.getInt("a");
        Assert.assertEquals(aKey, a);
        // With nRows = 29, nRows / 2 is 14, so the loop stops after the 14th document and leaves
        // the rest unread.
        if (++docCount >= (nRows / 2)) {
          break;
        }
      }
      assertQueryPath(docStream, OjaiQueryProperties.QueryPath.DIRECT);
      Assert.assertEquals(indexName, getIndexUsed(docStream));
    }
  }

  @Test
  public void testQuery_bug28510() throws Exception {
    final String rawTableName = "bug28510";
    // Registers the table so the base test class can remove it afterwards.
    addCleanupTable(rawTableName);
    try (JsonTable table = DBTests.createOrGetTable(rawTableName)) {
      String tableName = DBTests.getFullPath(rawTableName);
      final String indexName = rawTableName + "_idx";

      DBTests.createIndex(table, indexName, false, 0, new String[] {"a"}, null, null);

      try (Connection connection = getConnection();
          DocumentStore docStore = connection.getStore(tableName);) {

        // get the connection's thread pool
        ExecutorService executorService = ((OjaiConnection) connection).getExecutorService();
        // The cast gives access to pool-size and keep-alive getters; it fails if the executor is
        // not a ThreadPoolExecutor.
        ThreadPoolExecutor tpe = (ThreadPoolExecutor)executorService;

        // add some test data
        final int nRows = 29;
        final int aKey = 10;
        // Ids run "1" to "29", which keeps the Integer.parseInt(id) > 0 check in bug28510_query
        // true.
        for (int i = 1; i <= nRows; ++i) {
          Document doc = connection.newDocument();
          doc.setId(Integer.toString(i));
          doc.set("a", aKey);
          doc.set("b", i);
          docStore.insert(doc);
        }

        // Queries must not start until all rows and their index entries are visible, or the index
        // scan could return fewer rows.
        DBTests.waitForRowCount(rawTableName, nRows);
        DBTests.waitForIndexFlush(rawTableName);

        // Test queries.
        connection.newQuery().select("a", "b")
            .where(connection.newCondition().is("a", QueryCondition.Op.EQUAL, aKey).build())
            .build();

        // The hint option names the index to use, and bug28510_query asserts that this index was
        // the one chosen.
        Query queryIndex = connection.newQuery().setOption(
            "ojai.mapr.query.hint-using-index", indexName)
            .select("a", "b")
            .where(connection.newCondition().is("a", QueryCondition.Op.EQUAL, aKey).build())
            .build();

        // For example, a core size of 4 gives 8 partially read queries.
        int nQueries = tpe.getCorePoolSize() * 2;
        for (int iQuery = 0; iQuery < nQueries; ++iQuery) {
          bug28510_query(docStore, nRows, queryIndex, aKey, indexName);
        }

        // wait past the keep-alive time to allow idle threads to go away
        Thread.sleep(tpe.getKeepAliveTime(TimeUnit.MILLISECONDS) + 5000);
        int poolSize = tpe.getPoolSize();
        int corePoolSize = tpe.getCorePoolSize();
        // A pool still larger than its core size means extra threads stayed alive after the
        // abandoned streams were closed.
        if (poolSize > corePoolSize) {
          Assert.fail("poolSize " + poolSize + " exceeds corePoolSize " + corePoolSize);
        }
      }
    }
  }
}
