/*
 * Runnable examples of the OJAI API against one fixed table path: inserting a document, iterating
 * a query's results, and receiving the same results through a listener. Each test gets a fresh
 * connection from a driver that is created lazily and shared across tests. Each test opens the
 * store inside try-with-resources, so the store and the connection are closed in reverse order.
 * The query examples expect documents like the one demoInsert writes, which has a = 17 and so
 * satisfies a >= 5.
 */
package com.galvitor.ojai.store.impl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.Driver;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;

public class DemoOjaiFragments {
  private static Driver ojaiDriver;

  // please change to a path you can write to in MapR-FS
  private static final String TABLE_NAME = "/user/exampleuser/demo_table";

  /**
   * Synchronized so that concurrent first calls create only one driver.
   */
  private static synchronized Driver getDriver() {
    if (ojaiDriver == null) {
      ojaiDriver = DriverManager.getDriver("ojai:mapr:");
    }
    return ojaiDriver;
  }

  private static Connection getConnection() {
    Driver ojaiDriver = getDriver();

    Document connectionOptions = ojaiDriver.newDocument();

    // Falls back to a default install directory when the environment variable is unset.
    String maprHome = System.getenv("MAPR_HOME");
    if (maprHome == null) {
      maprHome = "/opt/mapr";
    }

    connectionOptions.set("mapr.client.conf_file", maprHome + "/conf/mapr-clusters.conf");

    return ojaiDriver.connect("ojai:mapr:", connectionOptions);
  }

  @Test
  public void demoInsert() {
    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(TABLE_NAME)) {
      Document doc = connection.newDocument();
      doc.setId("1");
      doc.set("a", 17);
      doc.set("b", "foo");
      docStore.insert(doc);
    }
  }

  @Test
  public void demoQuery_iterate() {
    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(TABLE_NAME)) {
      // Projects only field b, from documents whose field a is at least 5.
      Query query = connection.newQuery().select("b")
        .where(connection.newCondition().is("a", QueryCondition.Op.GREATER_OR_EQUAL, 5).build()).build();

      // the DocumentStream may contain resources from the DocumentStore that need to be released
      try (DocumentStream docStream = docStore.findQuery(query)) {
        for(Document doc : docStream) {
          System.err.println("got doc: " + doc);
        }
      }
    }
  }

  @Test
  public void demoQuery_streamTo() throws InterruptedException {
    try (Connection connection = getConnection();
         DocumentStore docStore = connection.getStore(TABLE_NAME)) {
      Query query = connection.newQuery().select("b")
        .where(connection.newCondition().is("a", QueryCondition.Op.GREATER_OR_EQUAL, 5).build()).build();

      final CountDownLatch latch = new CountDownLatch(1);

      // the DocumentStream may contain resources from the DocumentStore that need to be released
      try (DocumentStream docStream = docStore.findQuery(query)) {
        docStream.streamTo(new DocumentListener() {
            // Returning true asks the stream to keep delivering documents.
            public boolean documentArrived(Document doc) {
              System.err.println("got doc: " + doc);
              return true;
            }

            // Only eos releases the latch. failed only prints and does not count down, so after a
            // failure the wait below ends only through eos or its timeout.
            public void eos() {
              latch.countDown();
            }

            public void failed(Exception ex) {
              System.err.println("got exception: " + ex);
            }
          }
          );
        // wait up to a minute for the end of the stream
        latch.await(60, TimeUnit.SECONDS);
      }
    }
  }
}
