/*
 * Runs a sample client against the document store: it creates a table with two secondary indexes,
 * opens a connection through DriverManager, writes and updates a few documents, then runs queries
 * chosen to take different execution paths, printing each stream's path, index, plan and rows. It
 * ends with a write tracked on a buffered store and with asynchronous delivery to a listener.
 * try-with-resources closes the stores before the connection.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.fs.MapRFileSystem;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.DocumentStream;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition.Op;
import org.ojai.store.QueryResult;

/**
 * The README example: a caller of the library, against the in-memory database and query service
 * of the stand-ins (see README). Run with the README's command.
 */
public class OjaiExample {

  private static final String TABLE = "/apps/example/people";

  public static void main(String[] args) throws Exception {
    // Settings of the stand-ins: the query service is on.
    System.setProperty("galvitor.queryservice.enabled", "true");

    // The database administrator's part: a table and its secondary indexes.
    AdminImpl admin = new AdminImpl(MapRFileSystem.get());
    admin.createTable(TABLE);
    // The "covering index" query below filters on city and selects only age, the two fields named
    // in this index.
    admin.createIndex(TABLE, "byCity", new String[]{"city"}, null, new String[]{"age"}, false, 0);
    admin.createIndex(TABLE, "bySkill", new String[]{"skills[]"}, null, null, false, 0);

    try (Connection connection = DriverManager.getConnection("ojai:mapr:");
         DocumentStore store = connection.getStore(TABLE)) {
      // Writes, a point read and an update.
      String[] cities = {"Oslo", "Lima", "Oslo", "Pune", "Lima", "Oslo"};
      for (int i = 0; i < cities.length; i++) {
        // Age is 20 + 5 * i, so p0 to p5 get 20, 25, 30, 35, 40, 45; even i get "sql" and odd i
        // get "go", with "java" twice in every list.
        store.insert(connection.newDocument().setId("p" + i).set("name", "person" + i)
            .set("age", 20 + 5 * i).set("city", cities[i])
            .set("skills", Arrays.asList("java", i % 2 == 0 ? "sql" : "go", "java")));
      }
      // After this p1 is in Oslo with age 26, so Oslo holds p0, p1, p2 and p5, and Lima holds only
      // p4.
      store.update("p1", connection.newMutation().set("city", "Oslo").increment("age", 1));
      System.out.println("findById p1: " + store.findById("p1"));

      // Queries of each kind.
      run(store, "direct scan, order by + limit + offset", connection.newQuery().select("name", "age")
          .where(connection.newCondition().is("age", Op.GREATER, 22).build())
          .orderBy("age").offset(1).limit(2).build());
      // Ages above 22 sorted give 26, 30, 35, 40, 45; skipping one and taking two leaves p2 (30)
      // and p3 (35).
      run(store, "_id equality", connection.newQuery()
          .where(connection.newCondition().is("_id", Op.EQUAL, "p2").build()).build());
      run(store, "_id IN", connection.newQuery()
          .where(connection.newCondition().in("_id", Arrays.asList("p4", "p0")).build()).build());
      run(store, "covering index", connection.newQuery().select("age")
          .where(connection.newCondition().is("city", Op.EQUAL, "Lima").build()).build());
      run(store, "non-covering index, hinted", connection.newQuery().select("name")
          .where(connection.newCondition().is("city", Op.EQUAL, "Oslo").build())
          .setOption("ojai.mapr.query.hint-using-index", "byCity").build());
      // Only odd i got "go", so p1, p3 and p5 match.
      run(store, "array index", connection.newQuery().select("name")
          .where(connection.newCondition().is("skills[]", Op.EQUAL, "go").build())
          .setOption("ojai.mapr.query.hint-using-index", "bySkill").build());
      run(store, "query service: order by without limit", connection.newQuery().select("name", "age")
          .orderBy("age").build());
      run(store, "query service: forced, with a session option", connection.newQuery().select("name")
          .setOption("ojai.mapr.query.force-drill", true)
          .setOption("ojai.mapr.drill.exec.queue.enable", false).build());
      // The same JSON keys that QueryParser reads; only p3 is in Pune, and the limit keeps at most
      // one row.
      run(store, "JSON query", connection.newQuery(
          "{\"$select\":[\"name\"],\"$where\":{\"$eq\":{\"city\":\"Pune\"}},\"$limit\":1}"));
      run(store, "with a timeout", connection.newQuery().select("name").setTimeout(2000).build());

      // Tracked writes: a buffered write, seen by a query that waits for it.
      try (DocumentStore writer = connection.getStore(TABLE,
          connection.newDocument().set("ojai.mapr.documentstore.buffer-writes", true))) {
        writer.beginTrackingWrites();
        writer.insert(connection.newDocument().setId("p9").set("name", "late"));
        // The returned context goes to the query's waitForTrackedWrites, so the query waits for
        // the buffered insert before reading.
        String writesContext = writer.endTrackingWrites();
        // Ids compare as strings: "p0" to "p5" sort below "p8", so only "p9" passes.
        run(store, "waiting for tracked writes", connection.newQuery().select("name")
            .where(connection.newCondition().is("_id", Op.GREATER, "p8").build())
            .waitForTrackedWrites(writesContext).build());
      }

      // Asynchronous delivery.
      CountDownLatch done = new CountDownLatch(1);
      store.findQuery(connection.newQuery().select("name").limit(2).build()).streamTo(new DocumentListener() {
        @Override
        public boolean documentArrived(Document doc) {
          System.out.println("  streamed: " + doc);
          // Returning true asks for more documents; the limit stops delivery after two.
          return true;
        }

        @Override
        public void failed(Exception e) {
          // The exception is dropped; failure only releases the waiting main thread.
          done.countDown();
        }

        @Override
        public void eos() {
          done.countDown();
        }
      });
      // Waits at most five seconds; if neither eos nor failed arrives by then, main goes on and
      // the connection is closed.
      done.await(5, TimeUnit.SECONDS);
    }
  }

  private static void run(DocumentStore store, String title, Query query) {
    try (DocumentStream stream = store.findQuery(query)) {
      // Both casts need the store's stream to implement OjaiQueryProperties and QueryResult, or a
      // ClassCastException is thrown.
      OjaiQueryProperties properties = (OjaiQueryProperties) stream;
      System.out.println(title + ": path " + properties.getQueryPath()
          + ", index " + properties.getIndexUsed());
      System.out.println("  plan: " + ((QueryResult) stream).getQueryPlan());
      for (Document doc : stream) {
        System.out.println("  " + doc);
      }
    }
  }
}
