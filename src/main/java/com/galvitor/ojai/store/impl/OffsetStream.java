/*
 * Wraps the upstream stream's document iterator and discards its first offset documents the first
 * time the new iterator is asked for anything, then passes the rest through unchanged. Its plan
 * entry follows the upstream's entries and records the offset.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentStream;

/**
 * Drops the first offset documents of the upstream and passes the rest through. The documents are
 * skipped on the first hasNext() or next(), not when the iterator is made.
 */
public class OffsetStream extends AbstractDocumentFilter {
  private final long offset;

  public OffsetStream(DocumentStream upstreamStream, long offset) {
    super(upstreamStream);
    this.offset = offset;
  }

  private class OffsetIterator implements Iterator<Document> {
    /**
     * Per iterator, so each call to iterator() skips afresh.
     */
    private boolean skipped;

    private void skip() {
      if (skipped) {
        return;
      }
      skipped = true;
      // Stops early when upstream runs out, e.g. offset 3 over 2 documents leaves nothing; an
      // offset of 0 or less skips nothing.
      for (long i = 0; i < offset && docIter.hasNext(); i++) {
        docIter.next();
      }
    }

    @Override
    public boolean hasNext() {
      skip();
      return docIter.hasNext();
    }

    @Override
    public Document next() {
      skip();
      return docIter.next();
    }
  }

  @Override
  public Iterator<Document> iterator() {
    checkState();
    super.iterator();
    return new OffsetIterator();
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    // With no upstream, no plan entries are added at all.
    if (upstreamStream == null) {
      return;
    }
    ((OjaiQueryProperties) upstreamStream).getQueryPlan(planList);
    final Map<String, Object> myMap = new HashMap<>();
    myMap.put("streamName", getClass().getSimpleName());
    final Map<String, Object> valueMap = new HashMap<>();
    valueMap.put("offset", offset);
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }
}
