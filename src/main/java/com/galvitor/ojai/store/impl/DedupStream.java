package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.OjaiQueryProperties;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.exceptions.OjaiException;

/**
 * Passes each row once: a document whose _id row key was seen before is dropped. The seen keys
 * are held in memory, so the query fails once more than MAX_QUERY_DEDUP_LIMIT distinct rows
 * arrive.
 */
public class DedupStream extends AbstractDocumentFilter {
  public static final int MAX_QUERY_DEDUP_LIMIT = 100000;

  public DedupStream(DocumentStream upstreamStream) {
    super(upstreamStream);
  }

  private class DedupIterator implements Iterator<Document> {
    /**
     * The set belongs to one iterator. A new iterator() starts with no ids seen.
     */
    private final Set<ByteArrayKey> seenIds = new HashSet<>();
    private Document nextDoc;

    @Override
    public boolean hasNext() {
      // Duplicates are skipped inside hasNext(), so a single call may read many upstream rows
      // before it finds a new one or reaches the end.
      while (nextDoc == null && docIter.hasNext()) {
        final Document doc = docIter.next();
        // Keyed by the encoded row key, so ids that name the same row are duplicates.
        final ByteBuffer idBuffer = IdCodec.encode(doc.getId());
        final byte[] idBytes = new byte[idBuffer.remaining()];
        // duplicate() leaves the encoded buffer's position untouched. Only the bytes from its
        // position onward are copied.
        idBuffer.duplicate().get(idBytes);
        // add() returns false for an id already seen, and such a row is dropped. Because the copy
        // is fresh, it is not copied again.
        if (seenIds.add(new ByteArrayKey(idBytes, false))) {
          // The check runs after adding, and duplicates never count. 100000 distinct rows pass,
          // and the 100001st throws.
          if (seenIds.size() > MAX_QUERY_DEDUP_LIMIT) {
            throw new OjaiException("Query returned more than " + MAX_QUERY_DEDUP_LIMIT
                + " distinct rows that need duplicate removal");
          }
          nextDoc = doc;
        }
      }
      return nextDoc != null;
    }

    @Override
    public Document next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      final Document doc = nextDoc;
      nextDoc = null;
      return doc;
    }
  }

  @Override
  public Iterator<Document> iterator() {
    checkState();
    // This call is made only to set docIter, which DedupIterator reads from.
    super.iterator();
    return new DedupIterator();
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    if (upstreamStream == null) {
      return;
    }
    ((OjaiQueryProperties) upstreamStream).getQueryPlan(planList);
    final Map<String, Object> myMap = new HashMap<>();
    myMap.put("streamName", getClass().getSimpleName());
    myMap.put("parameters", new HashMap<String, Object>());
    planList.add(myMap);
  }
}
