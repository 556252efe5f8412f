/*
 * Runs two ranged find queries against a reviews table to check end-to-end OJAI query results. The
 * whole class is marked @Ignore, so JUnit skips it. The count helper streams one Drill SQL count
 * row into a list through a listener and a semaphore. The query test first counts the table, then
 * builds two conditions on business_id ranges with the driver's query builder. It collects each
 * result stream with the same semaphore pattern and requires a non-empty result for each query.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.tests.annotations.ClusterTest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;

@Ignore
@Category(ClusterTest.class)
public class TestOjaiMilestones extends OjaiTest {
  /**
   * Driver used only to build the Query and QueryCondition objects; the store and streams come
   * from getConnection.
   */
  private final OjaiDriver driver = getDriver();

  private static final int TIMEOUT_SECONDS = 15;

  private static final String REVIEWS_TABLE = "/tables/review";

  /**
   * Collects every document the stream pushes into a list. It returns once the listener releases
   * the semaphore or once TIMEOUT_SECONDS pass, whichever comes first.
   */
  private List<Document> getDocuments(DocumentStream docStream) {
    List<Document> docList = new LinkedList<Document>();
    Semaphore doneSem = new Semaphore(0);
    docStream.streamTo(new CollectingDocumentListener(docList, doneSem));
    try {
      doneSem.tryAcquire(1, TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      throw new RuntimeException("timed out waiting for result", ex);
    }

    return docList;
  }

  private long countRecords(final String tableName) {

    final String countName = "theCount";
    // For "/tables/review" this gives: select count(*) theCount from dfs.`/tables/review`, so the
    // single result field is named theCount.
    final String countDocumentsSql =
        "select count(*) " + countName + " " + "from dfs.`" + tableName + "`";

    // Capacity 1 because the count query yields exactly one row, which is asserted below.
    final List<Document> docList = new ArrayList<Document>(1);
    final Semaphore doneSem = new Semaphore(0);

    // Try-with-resources closes the stream first and then the connection, in reverse order of
    // opening.
    try (OjaiConnection ojaiConnection = getConnection();
         DrillDocumentStream ods = new DrillDocumentStream(ojaiConnection,
             QueryContext.newBuilder(countDocumentsSql).build());) {
      // The base listener's failure handling runs first, then the test is failed with the
      // exception text.
      ods.streamTo(new CollectingDocumentListener(docList, doneSem) {
        @Override
        public void failed(Exception ex) {
          super.failed(ex);
          Assert.fail("Caught exception " + ex);
        }
      });
      try {
        doneSem.tryAcquire(1, TIMEOUT_SECONDS, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        Assert.fail("interrupted " + ex.toString());
      }
    }
    // Exactly one document with exactly one field, read as a long under the alias.
    Assert.assertEquals(1, docList.size());
    Document doc = docList.get(0);
    Assert.assertEquals(1, doc.size());
    long count = doc.getLong(countName);
    System.out.println(tableName + " has " + count + " documents");

    return count;

  }

  @Test
  public void testM2Queries() {

    // The returned count is only printed; calling it first checks that the table answers a Drill
    // query.
    countRecords(REVIEWS_TABLE);
    Connection connection = getConnection();

    DocumentStore docStore = connection.getStore(REVIEWS_TABLE);

    // Keeps only five-star reviews whose business_id falls in an inclusive string range,
    // projecting two fields.
    Query query1 = driver.newQuery().select("user_id")
        .select("business_id")
        .where(driver.newCondition().and().is("stars", QueryCondition.Op.EQUAL, 5.0)
              .is("business_id", QueryCondition.Op.GREATER_OR_EQUAL, "zoQBXHsDQYc7HDy5oJutvQ")
              .is("business_id", QueryCondition.Op.LESS_OR_EQUAL, "zofs5Ig8kgvtFyp3ySoSBA")
        .close().build()).build();

    DocumentStream docStream = docStore.findQuery(query1);
    List<Document> docList = getDocuments(docStream);
    docStream.close();

    Assert.assertTrue(docList.size() > 0);
    System.out.println("docList.size() => "+ docList.size());

    // Same shape as query1 but without the stars filter and over a different business_id range.
    Query query2 = driver.newQuery().select("user_id").select("review_id")
        .where(driver.newCondition().and().is("business_id", QueryCondition.Op.GREATER_OR_EQUAL, "zzUUj9BUNn0_0F5hwy7RRw")
              .is("business_id", QueryCondition.Op.LESS_OR_EQUAL, "zzucnDH33KlmbkI4rLyQTA").close().build()).build();

    docStream = docStore.findQuery(query2);
    docList = getDocuments(docStream);
    docStream.close();

    Assert.assertTrue(docList.size() > 0);
    System.out.println("docList.size() => "+ docList.size());
    docStore.close();
    connection.close();
  }
}
