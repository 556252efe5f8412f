/*
 * Passes upstream documents through until limit of them have been returned, after which hasNext
 * closes the upstream stream. When the upstream implements PipelineControl it is given a live
 * count of remaining rows, and the query plan gets this stream's entry after the upstream's
 * entries.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentStream;

public class LimitStream extends AbstractDocumentFilter {
  private final long limit;
  private long docCount;

  public LimitStream(DocumentStream upstreamStream, long limit) {
    super(upstreamStream);
    this.limit = limit;

    if (upstreamStream instanceof PipelineControl) {
      ((PipelineControl) upstreamStream).setDesiredRows(new RemainingRows());
    }
  }

  private class RemainingRows implements LongValue {
    @Override
    public long getLongValue() {
      // Computed on each call: with limit 10 and 3 documents returned, upstream is told 7.
      return limit - docCount;
    }
  }

  private class LimitIterator implements Iterator<Document> {
    @Override
    public boolean hasNext() {
      // docCount is a field of the stream, not of the iterator, so the count carries across
      // iterators; with limit 0 the first hasNext closes upstream and returns false.
      if (docCount >= limit) {
        upstreamStream.close();
        return false;
      }

      return docIter.hasNext();
    }

    @Override
    public Document next() {
      Document doc = docIter.next();
      ++docCount;
      return doc;
    }

  }

  @Override
  public Iterator<Document> iterator() {
    super.iterator();
    return new LimitIterator();
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    if (upstreamStream == null) {
      return;
    }
    ((OjaiQueryProperties) upstreamStream).getQueryPlan(planList);
    HashMap<String, Object> myMap = new HashMap<String, Object>();
    myMap.put("streamName", this.getClass().getSimpleName());

    HashMap<String, Object> valueMap = new HashMap<String, Object>();
    valueMap.put("limit", limit);
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }
}
