/*
 * Checks that the OJAI driver can open a MapR connection and run a Drill SQL query through it, and
 * that it can build an empty document. The cluster test connects using the client cluster config
 * file. It takes the Drill session for the default cluster and runs a count over the drillbits
 * system table. It then waits on a semaphore that the asynchronous result listener releases once
 * it has decoded the single result row. Values leave the listener through MutableInt holders and
 * are asserted on the test thread.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.security.MutableInt;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import io.netty.buffer.DrillBuf;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.drill.exec.proto.UserBitShared;
import org.apache.drill.exec.record.RecordBatchLoader;
import org.apache.drill.exec.record.VectorWrapper;
import org.apache.drill.exec.rpc.user.QueryDataBatch;
import org.apache.drill.exec.rpc.user.clusterclient.DrillSession;
import org.apache.drill.exec.vector.ValueVector;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.Connection;
import org.ojai.store.Driver;
import org.ojai.store.DriverManager;

public class TestOjaiDriver extends BaseTest {

  /**
   * Upper bound on how long the test thread waits for the listener to release the semaphore before
   * failing.
   */
  private static final int TIMEOUT_SECONDS = 5;

  private static final String DRILLBIT_QUERY = "select count(*) from sys.drillbits";

  @Test
  @Category(ClusterTest.class)
  public void testDrillClusterClient() throws IOException {
    Driver ojaiDriver = DriverManager.getDriver("ojai:mapr:@");
    Document connectionOptions = ojaiDriver.newDocument();
    // When MAPR_HOME is unset, the standard install root /opt/mapr is used to find
    // conf/mapr-clusters.conf.
    String maprHome = System.getenv("MAPR_HOME");
    if (maprHome == null) {
      maprHome = "/opt/mapr";
    }
    connectionOptions.set("mapr.client.conf_file",
        maprHome + "/conf/mapr-clusters.conf");

    Connection connection = ojaiDriver.connect("ojai:mapr:", connectionOptions);
    Assert.assertNotNull(connection);
    Assert.assertTrue("connection is not an OjaiConnection",
        connection instanceof OjaiConnection);
    // The cast is needed because getDrillSession belongs to OjaiConnection, not to the plain OJAI
    // Connection interface.
    final OjaiConnection ojaiConnection = (OjaiConnection) connection;
    Assert.assertNotNull(ojaiConnection);

    // Get the default cluster name
    final DrillSession session =
        ojaiConnection.getDrillSession(DBTests.maprfs().getDefaultClusterName());
    Assert.assertNotNull(session);

    // The listener runs on another thread and cannot assign captured locals, so results come back
    // through these final mutable holders.
    final MutableInt rowCount = new MutableInt();
    final MutableInt bitCount = new MutableInt();
    // The semaphore starts with zero permits, so tryAcquire below blocks until the listener has
    // handled the row.
    final Semaphore resultSem = new Semaphore(0);
    session.executeStatement(DRILLBIT_QUERY,
        new SingleRowListener<QueryDataBatch>() {
      @Override protected void rowArrived(QueryDataBatch queryDataBatch) {
        UserBitShared.QueryData queryData = queryDataBatch.getHeader();
        // The header row count must be 1 for the count(*) query; it is checked after the wait.
        rowCount.SetValue(queryData.getRowCount());

        DrillBuf drillBuf = queryDataBatch.getData();
        RecordBatchLoader loader = new RecordBatchLoader(session.getAllocator());
        try {
          loader.load(queryData.getDef(), drillBuf);

          // Each column vector must hold exactly one Long value, the count of drillbits, and
          // bitCount keeps it as an int.
          for (VectorWrapper<?> vw : loader) {
            ValueVector vv = vw.getValueVector();
            ValueVector.Accessor acc = vv.getAccessor();
            Assert.assertEquals(acc.getValueCount(), 1);
            Object obj = acc.getObject(0);
            Assert.assertTrue(obj instanceof Long);
            bitCount.SetValue(((Long)obj).intValue());
          }
        } catch (Exception e) {
          // rowArrived cannot throw checked exceptions, so load failures are rethrown unchecked;
          // the finally block still releases the semaphore.
          throw new RuntimeException("Unexpected exception", e);
        } finally {
          // The vectors and the buffer are released here, also on a failure, because the listener
          // is their last user; the semaphore is released after them so the test does not finish
          // before cleanup.
          loader.clear();
          drillBuf.release();
          resultSem.release();
        }
      }
    });

    try {
      // A false return means no row arrived within TIMEOUT_SECONDS.
      if (!resultSem.tryAcquire(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        Assert.fail("Drill query did not return within timeout");
      } else {
        Assert.assertTrue("We were able to query drill", rowCount.GetValue() == 1);
        Assert.assertTrue("There are drillbits running", bitCount.GetValue() >= 1);
      }
    } catch (InterruptedException ex) {
      Assert.fail("Interrupted while waiting for Drill query result");
    } finally {
      // The session is closed before the connection it was obtained from.
      session.close();
      connection.close();
    }
  }

  @Test
  public void testNewEmptyDocument() {
    // Parsing the JSON text {} must yield a document with zero top-level fields.
    Document doc = DriverManager.getDriver("ojai:mapr:@").newDocument("{}");
    Assert.assertNotNull(doc);
    Assert.assertEquals(0, doc.size());    
  }
}
