/*
 * Runs the query pipeline's stream stages over in-memory documents: offset and limit, top-K
 * followed by an offset, deduplication and its row cap, the timeout filter, the blocking handoff,
 * the union over streams from a factory, and the commit-wait stream over a real table. ValueStream
 * is the common source. Its close counter lets a test check that a stage closed its upstream
 * exactly once. values() drains a stage into the list of its "v" fields. The timeout tests share
 * one cached pool of daemon threads, which is shut down after the class.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.Table;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.CommitContextHelper;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.proto.Dbserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.exceptions.OjaiException;
import org.ojai.exceptions.QueryTimeoutException;
import org.ojai.json.Json;
import org.ojai.store.SortOrder;

/**
 * The rules of the pipeline stages, on in-memory streams.
 */
public class TestPipelineStages {
  /**
   * Daemon threads keep a producer that is still sleeping in a stalled upstream (the 3000 ms
   * delays below) from holding the JVM open after the tests end.
   */
  private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    final Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    return thread;
  });

  @AfterClass
  public static void afterClass() {
    // shutdown() stops the pool from taking new tasks but does not interrupt a task that is still
    // running.
    executor.shutdown();
  }

  /** Documents {_id: "idN", v: N} for the given values; counts its closes. */
  private static class ValueStream extends QueryDocumentStream {
    /**
     * Filled once in the constructor, so each iterator() call walks the same list from its start.
     */
    private final List<Document> docs = new ArrayList<>();
    /**
     * closeDerived() increments this; the tests expect it to be 1 once a stage has closed its
     * source.
     */
    int closeCount;

    /**
     * Each value n becomes a document with _id "idn" and v = n, kept in argument order; with no
     * values the stream is empty, as the union test uses.
     */
    ValueStream(int... values) {
      for (int value : values) {
        docs.add(Json.newDocument().setId("id" + value).set("v", value));
      }
    }

    @Override
    public Iterator<Document> iterator() {
      checkState();
      return docs.iterator();
    }

    @Override
    protected void closeDerived() {
      closeCount++;
    }

    @Override
    public String getIndexUsed() {
      return "source";
    }

    @Override
    public void getQueryPlan(List<Map<String, Object>> planList) {
      // Adds one plan entry for the source, so a chain of stages yields one entry per stage.
      planList.add(Collections.<String, Object>singletonMap("streamName", "ValueStream"));
    }
  }

  /**
   * The for-each loop runs the stage's iterator to its end, which is what makes a limit stage
   * reach its limit and close upstream.
   */
  private static List<Integer> values(Iterable<Document> stream) {
    final List<Integer> values = new ArrayList<>();
    for (Document doc : stream) {
      values.add(doc.getInt("v"));
    }
    return values;
  }

  /**
   * range(3) gives {0, 1, 2}; range(0) gives an empty array.
   */
  private static int[] range(int n) {
    final int[] values = new int[n];
    for (int i = 0; i < n; i++) {
      values[i] = i;
    }
    return values;
  }

  @Test
  public void testLimitAndOffset() {
    final ValueStream source = new ValueStream(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
    // Offset 3 skips 1, 2 and 3, then limit 4 takes 4, 5, 6 and 7, leaving 8 to 10 unread.
    final LimitStream limited = new LimitStream(new OffsetStream(source, 3), 4);
    Assert.assertEquals(Arrays.asList(4, 5, 6, 7), values(limited));
    // Reaching the limit closes the upstream; the stages still report the source's index.
    Assert.assertEquals(1, source.closeCount);
    Assert.assertEquals("source", limited.getIndexUsed());
    final List<Map<String, Object>> plan = new ArrayList<>();
    limited.getQueryPlan(plan);
    // The chain has three stages, so the offset stage's entry is the middle one at index 1, and
    // its offset is stored as the Long 3.
    Assert.assertEquals(3L, ((Map<?, ?>) plan.get(1).get("parameters")).get("offset"));

    // An offset past the end and a limit of zero both give an empty result, not an error.
    Assert.assertEquals(Collections.emptyList(), values(new OffsetStream(new ValueStream(1, 2), 5)));
    Assert.assertEquals(Collections.emptyList(), values(new LimitStream(new ValueStream(1, 2), 0)));
  }

  @Test
  public void testTopKWithOffset() {
    // As decorateStream builds it: top-K keeps limit + offset rows, then the offset drops some.
    final List<SortKey> sortKeys =
        Collections.singletonList(new SortKey(FieldPath.parseFrom("v"), SortOrder.DESC));
    // Sorting DESC on v, the top 3 + 2 = 5 of 5, 9, 1, 7, 3, 8, 2 are 9, 8, 7, 5, 3. The offset of
    // 2 then drops 9 and 8, leaving 7, 5, 3.
    final DocumentStream topK = new OffsetStream(
        new TopKStream(new ValueStream(5, 9, 1, 7, 3, 8, 2), 3 + 2, sortKeys, null), 2);
    Assert.assertEquals(Arrays.asList(7, 5, 3), values(topK));
  }

  @Test
  public void testDedupAndItsLimit() {
    // 1000 values cycling through 0, 1 and 2. Each repeat equals an earlier document, so only the
    // first three pass, in arrival order.
    final int[] repeats = new int[1000];
    for (int i = 0; i < repeats.length; i++) {
      repeats[i] = i % 3;
    }
    Assert.assertEquals(Arrays.asList(0, 1, 2), values(new DedupStream(new ValueStream(repeats))));
    // Exactly MAX_QUERY_DEDUP_LIMIT distinct rows still pass without error.
    Assert.assertEquals(DedupStream.MAX_QUERY_DEDUP_LIMIT, values(new DedupStream(
        new ValueStream(range(DedupStream.MAX_QUERY_DEDUP_LIMIT)))).size());

    // With one row over the cap, every row up to the cap is delivered before the stage throws on
    // the extra one; passed counts them.
    int passed = 0;
    try {
      for (Document doc : new DedupStream(new ValueStream(range(DedupStream.MAX_QUERY_DEDUP_LIMIT + 1)))) {
        passed++;
      }
      Assert.fail();
    } catch (OjaiException expected) {
      Assert.assertEquals(DedupStream.MAX_QUERY_DEDUP_LIMIT, passed);
    }
  }

  @Test
  public void testTimeout() throws Exception {
    // A slow start: streamTo reports the timeout to failed(), unwrapped.
    final List<Document> docList = new LinkedList<>();
    // The listener releases this once streaming ends. The 2 s bound is shorter than the 3000 ms
    // delay, so success shows the 300 ms timeout ended the stream.
    final Semaphore doneSem = new Semaphore(0);
    final CollectingDocumentListener listener = new CollectingDocumentListener(docList, doneSem);
    try (TimeoutDocumentFilter filter = new TimeoutDocumentFilter(
        new DelayDocumentFilter(new ValueStream(1), 3000), executor, 300)) {
      filter.streamTo(listener);
      Assert.assertTrue(doneSem.tryAcquire(2, TimeUnit.SECONDS));
    }
    Assert.assertTrue(listener.getException() instanceof QueryTimeoutException);
    Assert.assertTrue(docList.isEmpty());

    // A stall after two documents: iteration throws after them.
    final DummyDocumentStream stalling = new DummyDocumentStream() {
      private int n;

      @Override
      protected Document nextDocument() {
        // Documents 1 and 2 come at once. The third call sleeps 3000 ms, ten times the 300 ms
        // timeout, so iteration throws after two documents.
        if (++n == 3) {
          try {
            Thread.sleep(3000);
          } catch (InterruptedException ie) {
            return null;
          }
        }
        return Json.newDocument().setId("s" + n).set("v", n);
      }
    };
    int docCount = 0;
    try (TimeoutDocumentFilter filter = new TimeoutDocumentFilter(stalling, executor, 300)) {
      for (Document doc : filter) {
        docCount++;
      }
      Assert.fail();
    } catch (QueryTimeoutException expected) {
      Assert.assertEquals(2, docCount);
    }

    // An upstream that fails to start: its error reaches the consumer, not a timeout.
    final ValueStream failing = new ValueStream() {
      @Override
      public Iterator<Document> iterator() {
        // Throwing from iterator() models an upstream that fails before its first row; the test
        // expects this same IllegalStateException from hasNext().
        throw new IllegalStateException("no upstream");
      }
    };
    try (TimeoutDocumentFilter filter = new TimeoutDocumentFilter(failing, executor, 300)) {
      filter.iterator().hasNext();
      Assert.fail();
    } catch (IllegalStateException expected) {
    }
  }

  /**
   * Both timeout hooks throw QueryTimeoutException, and setup marks the handoff ready at once, so
   * put() and iteration can run on the test thread alone.
   */
  private static BlockingHandoff<Integer> newHandoff() {
    return new BlockingHandoff<Integer>(10000) {
      @Override
      protected void iteratorTimeout() {
        throw new QueryTimeoutException();
      }

      @Override
      protected void itemTimeout(long timeoutMs) {
        throw new QueryTimeoutException();
      }

      @Override
      protected void setup(CountDownLatch readyLatch) {
        readyLatch.countDown();
      }
    };
  }

  @Test
  public void testHandoffPassesException() {
    // An exception handed over is thrown to the consumer after the items before it. (Many
    // producers and consumers: TestBlockingHandoff.)
    final BlockingHandoff<Integer> failing = newHandoff();
    // Both puts happen before iteration starts, so the item and the exception are queued in this
    // order on one thread.
    failing.put(1);
    failing.putException(new IllegalArgumentException());
    final Iterator<Integer> iter = failing.iterator();
    Assert.assertEquals(Integer.valueOf(1), iter.next());
    try {
      // The exception comes out of hasNext(), after item 1 has been taken with next().
      iter.hasNext();
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void testUnionOverSeveralRanges() {
    // The empty second range shows the union moving on past a stream with no rows.
    final LinkedList<ValueStream> ranges = new LinkedList<>(Arrays.asList(
        new ValueStream(1, 2), new ValueStream(), new ValueStream(3), new ValueStream(4, 5)));
    // A copy, because the factory polls the streams out of ranges; it is used to check each close
    // count afterwards.
    final List<ValueStream> created = new ArrayList<>(ranges);
    final UnionDocumentStream union = new UnionDocumentStream(new DocumentStreamFactory() {
      @Override
      public DocumentStream create() {
        // After the four streams have been handed out, poll() returns null.
        return ranges.poll();
      }

      @Override
      public Iterator<com.galvitor.db.impl.OjaiQueryProperties> iterator() {
        return new EmptyIterator<>();
      }
    });
    Assert.assertEquals(Arrays.asList(1, 2, 3, 4, 5), values(union));
    for (ValueStream range : created) {
      // Every source, including the empty one, is closed exactly once by the union.
      Assert.assertEquals(1, range.closeCount);
    }
  }

  @Test
  public void testCommitWaitAndClose() {
    final BaseJsonTable writer =
        (BaseJsonTable) DBTests.createOrReplaceTable("TestPipelineStages_commitWait");
    // id0 is written normally. id1 is written with buffered writes on and while writes are
    // tracked, so the returned commit context covers it.
    writer.insert(Json.newDocument().setId("id0").set("v", 0));
    writer.setOption(Table.TableOption.BUFFERWRITE, true);
    writer.beginTrackingWrites();
    writer.insert(Json.newDocument().setId("id1").set("v", 1));
    final Dbserver.CommitContext commitContext =
        CommitContextHelper.DecodeCommitContext(writer.endTrackingWrites());

    // The stream keeps its own reference to the table, taken in the constructor.
    final BaseJsonTable reader = (BaseJsonTable) DBTests.getTable("TestPipelineStages_commitWait");
    final SharedTable sharedTable = new SharedTable(reader);
    final CommitWaitStream stream =
        new CommitWaitStream(reader.find(), sharedTable, commitContext);
    // The test's own hold is released right after construction, so any later access goes through
    // the stream's reference alone.
    sharedTable.release();
    // The buffered write is waited for before the first row.
    Assert.assertEquals(Arrays.asList(0, 1), values(stream));

    // Closing twice releases the table once; a closed stream cannot be iterated.
    stream.close();
    // A second close must not release again. The get() below fails because no hold on the table is
    // left.
    stream.close();
    try {
      sharedTable.get();
      Assert.fail();
    } catch (IllegalStateException expected) {
    }
    try {
      stream.iterator();
      Assert.fail();
    } catch (IllegalStateException expected) {
    }
  }
}
