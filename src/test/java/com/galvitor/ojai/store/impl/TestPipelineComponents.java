/*
 * Tests ByteArrayKey equality and hashing, and DedupStream, which wraps a DocumentStream and is
 * expected to pass on only one document per row key. Two in-memory generators feed it through
 * iterator() alone: one cycles a few ids well past DedupStream.MAX_QUERY_DEDUP_LIMIT rows, and the
 * other emits more distinct ids than that limit and expects an OjaiException. A third test feeds
 * string and binary ids with the same bytes through MaterializedDocumentStream and expects all of
 * them to pass.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.tests.annotations.ClusterTest;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.exceptions.OjaiException;

@Category(ClusterTest.class)
public class TestPipelineComponents extends OjaiTest {
  private static final byte[] testArray1 = { 1, 2, 3, 4, 5, 6 };
  private static final byte[] testArray2 = { 1, 2, 3, 4, 5, 6, 7 };
  private static final byte[] testArray3 = { 10, 2, 3 };

  @Test
  public void testByteArrayKey() {
    // Without the copy, k1 shares testArray1, while k1Copy may hold its own copy. Equal contents
    // must still give equal hash codes and equal keys.
    ByteArrayKey k1 = new ByteArrayKey(testArray1, /* copyArray= */ false);
    ByteArrayKey k1Copy = new ByteArrayKey(testArray1, /* copyArray= */ true);
    Assert.assertEquals(k1.hashCode(), k1Copy.hashCode());
    Assert.assertTrue(k1.equals(k1Copy));
    Assert.assertTrue(k1.equals(k1));
    Assert.assertFalse(k1.equals(null));

    ByteArrayKey k2 = new ByteArrayKey(testArray2, /* copyArray= */ false);
    ByteArrayKey k3 = new ByteArrayKey(testArray3, /* copyArray= */ false);
    // testArray2 matches testArray1 in its first six bytes and has one more, so equality has to
    // compare lengths as well as contents.
    Assert.assertFalse(k1.equals(k2));
    Assert.assertFalse(k1.equals(k3));
    Assert.assertFalse(k2.equals(k3));

    ByteArrayKey k4 = new ByteArrayKey("foo".getBytes(), /* copyArray= */ false);
    ByteArrayKey k5 = new ByteArrayKey("bar".getBytes(), /* copyArray= */ true);
    // This relies on the hashes of these two inputs not colliding, which is not something any hash
    // guarantees in general.
    Assert.assertFalse(k4.hashCode() == k5.hashCode());
    Assert.assertFalse(k4.equals(k5));
  }

  /**
   * A primitive document stream for testing that constantly repeats documents from a list of ids.
   */
  private static class CyclicIdGenerator implements DocumentStream {
    /**
     * The DocGenerator inner class reads these fields directly.
     */
    private final String[] ids;
    private final int totalRows;

    public CyclicIdGenerator(String[] ids, int totalRows) {
      this.ids = ids;
      this.totalRows = totalRows;
    }

    @Override
    public void close() throws OjaiException {
    }

    @Override
    public Iterable<DocumentReader> documentReaders() {
      // DedupStream is only iterated in these tests, so only iterator() is implemented.
      throw new UnsupportedOperationException();
    }

    private class DocGenerator implements Iterator<Document> {
      /**
       * Each iterator() call gets a new DocGenerator with zeroed counters, so every iteration
       * starts again from the first id.
       */
      private int nRows;
      private int nextId;

      @Override
      public boolean hasNext() {
        return nRows < totalRows;
      }

      @Override
      public Document next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        final Document doc = MapRDBImpl.newDocument();
        doc.setId(ids[nextId]);
        doc.set(ids[nextId], "blah");  // insert something for debugging

        // The id index wraps around: with three ids the sequence is foo, bar, zing, foo, and so
        // on, until totalRows documents have been produced.
        nextId = (nextId + 1) % ids.length;
        nRows++;
        return doc;
      }
    }

    @Override
    public Iterator<Document> iterator() {
      return new DocGenerator();
    }

    @Override
    public void streamTo(DocumentListener listener) {
      throw new UnsupportedOperationException();
    }
  }

  @Test
  public void testDedupStream_mostlyDupes() {
    String[] ids = {"foo", "bar", "zing"};

    // The stream yields limit + 103 rows but only three distinct ids. The dedup state never holds
    // more than three keys, so the limit is not reached and exactly three documents should pass.
    DocumentStream docStream =
        new CyclicIdGenerator(ids, DedupStream.MAX_QUERY_DEDUP_LIMIT + 103);
    int uniqueDocs = 0;
    try (DedupStream dedupStream = new DedupStream(docStream)) {
      for (Document doc : dedupStream) {
        Assert.assertNotNull(doc.getId());
        uniqueDocs++;
      }
    }
    Assert.assertEquals(ids.length, uniqueDocs);
  }

  /**
   * A primitive document stream for testing that will generate 'totalRows' documents,
   * with sequential ids.
   */
  private static class SequentialIdGenerator implements DocumentStream {
    private final int totalRows;

    public SequentialIdGenerator(int totalRows) {
      this.totalRows = totalRows;
    }

    @Override
    public void close() throws OjaiException {
    }

    @Override
    public Iterable<DocumentReader> documentReaders() {
      throw new UnsupportedOperationException();
    }

    private class DocGenerator implements Iterator<Document> {
      private int nRows;

      @Override
      public boolean hasNext() {
        return nRows < totalRows;
      }

      @Override
      public Document next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        // Ids are "0", "1", "2" and so on, each distinct, so every row adds a new key to the dedup
        // state.
        final String id = Integer.toString(nRows);
        final Document doc = MapRDBImpl.newDocument();
        doc.setId(id);
        doc.set("foo", 42);  // insert something for debugging

        nRows++;
        return doc;
      }
    }

    @Override
    public Iterator<Document> iterator() {
      return new DocGenerator();
    }

    @Override
    public void streamTo(DocumentListener listener) {
      throw new UnsupportedOperationException();
    }
  }

  @Test (expected = OjaiException.class)
  public void testDedupStream_exceedLimit() {
    // limit + 119 distinct ids is more than DedupStream may track, so iteration is expected to
    // throw OjaiException.
    SequentialIdGenerator docStream =
        new SequentialIdGenerator(DedupStream.MAX_QUERY_DEDUP_LIMIT + 119);

    try (DedupStream dedupStream = new DedupStream(docStream)) {
      for (Document doc : dedupStream) {
        Assert.assertNotNull(doc.getId());
      }
    }
    // This is reached only if the loop finishes without the expected exception.
    Assert.fail();
  }

  /**
   * Adds two documents for one id, one keyed by the string and one by a ByteBuffer of its
   * default-charset bytes.
   */
  private static void testDedupStream_addDocsForId(List<Document> docList, String stringId) {
    Document doc = MapRDBImpl.newDocument();
    doc.setId(stringId);
    docList.add(doc);
    doc = MapRDBImpl.newDocument();
    doc.setId(ByteBuffer.wrap(stringId.getBytes()));
    docList.add(doc);
  }

  @Test
  public void testDedupStream_mixedIdTypes() {
    List<Document> docList = new LinkedList<>();
    testDedupStream_addDocsForId(docList, "2010");
    testDedupStream_addDocsForId(docList, "foo");

    // Each id comes as a string and as a binary id, which are different row keys, so none should
    // be dropped.
    MaterializedDocumentStream docStream =
        new MaterializedDocumentStream(docList, false, null, null, new FieldPath[0]);
    int uniqueDocs = 0;
    try (DedupStream dedupStream = new DedupStream(docStream)) {
      for (Document doc : dedupStream) {
        Assert.assertNotNull(doc.getId());
        uniqueDocs++;
      }
    }
    // Two ids with two id types each give four documents, and all four are expected to come
    // through.
    Assert.assertEquals(docList.size(), uniqueDocs);
  }
}
