/*
 * Turns a stream of row ids from upstream into the matching documents of a primary table. It
 * fetches them in batches through MultiGet, with the query condition and projection applied.
 * hasNext serves the current result list and, once it is used up, fills batchId from the id
 * iterator and issues one multi-get, repeating while a batch yields no documents. Each batch is
 * sized from the desired row count, the hit rate so far and the attempt number, capped at
 * MAX_BATCH_SIZE. The shared table gains a reference in the constructor and gives it back in
 * closeDerived.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MultiGet;
import com.galvitor.db.impl.OjaiQueryProperties;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;

public class RowkeyLookup extends AbstractDocumentFilter {
  private final MultiGet multiGet;

  private final static String MAX_BATCH_SIZE_NAME =
      "ojai.mapr.driver.rowkey_lookup.max_batch_size";
  private final static String MAX_BATCH_SIZE_DEFAULT = "500";
  /**
   * Read once when the class loads, from a system property that falls back to 500; it also sizes
   * the reusable id array, so no batch can be larger.
   */
  public final static int MAX_BATCH_SIZE =
      Integer.parseInt(System.getProperty(MAX_BATCH_SIZE_NAME, MAX_BATCH_SIZE_DEFAULT));
  /**
   * Default for desiredRows, so until setDesiredRows is called every batch asks for the full
   * maximum.
   */
  private final static LongValue MAX_BATCH_SIZE_VALUE = new LongValue() {
    @Override
    public long getLongValue() {
      return MAX_BATCH_SIZE;
    }
  };

  private LongValue desiredRows = MAX_BATCH_SIZE_VALUE;
  private final Iterator<ByteBuffer> idIter;
  /**
   * Reused for every batch; only the first batchSize entries belong to the current fetch.
   */
  private final ByteBuffer[] batchId = new ByteBuffer[MAX_BATCH_SIZE];
  private int batchSize = 0;
  private List<Document> resultList = Collections.emptyList();
  /**
   * Starts past the end of the empty list, so the first hasNext fetches a batch.
   */
  private int resultIdx = MAX_BATCH_SIZE;

  private final SharedTable sharedTable;
  private final String priTablePath;
  private final QueryCondition condition;
  private final FieldPath[] projList;
  /**
   * Running totals of ids sent and documents returned over the whole stream; their ratio is the
   * hit rate used by getBatchSize.
   */
  private long requestedRows;
  private long gotRows;

  public RowkeyLookup(DocumentStream upstreamStream, SharedTable sharedTable,
      QueryCondition queryCond, FieldPath... fieldPaths) {
    super(upstreamStream);
    this.sharedTable = sharedTable;
    sharedTable.addRef();

    String[] fieldStrings;

    // A null projection is passed to MultiGet as null rather than as an empty array.
    if (fieldPaths == null) {
      fieldStrings = null;
    } else {
      fieldStrings = new String[fieldPaths.length];
      int nextIdx = 0;
      for (FieldPath fieldPath : fieldPaths) {
        fieldStrings[nextIdx] = fieldPath.toString();
        nextIdx++;
      }
    }

    final BaseJsonTable jsonTable = sharedTable.get();

    priTablePath = jsonTable.getPath().toString();
    condition = queryCond;
    projList = fieldPaths;

    multiGet = new MultiGet(jsonTable, queryCond, jsonTable.isExcludeId(), fieldStrings);

    // An upstream that already yields id buffers is read directly; any other stream has its
    // documents wrapped by IdBufferIterator.
    if (upstreamStream instanceof IdByteBufferStream) {
      idIter = ((IdByteBufferStream) upstreamStream).idBufferIterator();
    } else {
      idIter = new IdBufferIterator(super.iterator());
    }
  }

  /**
   * Example: desiredRows 100 with 400 ids requested and 100 documents returned gives a hit rate of
   * 0.25 and a batch of 400. Before any document has come back, the size grows with attempt: 100
   * becomes 300 on the third try, and 600 on the sixth is cut to 500. gotRows above zero implies
   * requestedRows above zero, so the ratio never divides by zero.
   */
  private int getBatchSize(final int attempt) {
    long lBatchSize = desiredRows.getLongValue();

    if (lBatchSize > MAX_BATCH_SIZE) {
      // limit
      return MAX_BATCH_SIZE;
    }

    if (gotRows > 0) {
      final double selectivity = ((double)gotRows) / ((double)requestedRows);

      lBatchSize = (long)Math.ceil(lBatchSize / selectivity);
    } else {
      // extend batch size while on unproductive cycles
      lBatchSize *= attempt;
    }

    if (lBatchSize > MAX_BATCH_SIZE) {
      // limit
      return MAX_BATCH_SIZE;
    }

    return (int)lBatchSize;
  }

  /**
   * Returns false only when the id iterator runs dry; a batch whose ids all miss is followed by a
   * larger one on the next pass of the loop.
   */
  private boolean hasNext() {
    if (resultIdx < resultList.size()) {
      // we have a batch not been consumed yet
      return true;
    }

    int attempt = 0;
    int resultSize;

    do {
      // batch is exhausted.
      // fetch next
      attempt++;

      final int thisBatchMax = getBatchSize(attempt);

      batchSize = 0;

      while (batchSize < thisBatchMax && idIter.hasNext()) {
        batchId[batchSize] = idIter.next();
        batchSize++;
      }

      if (batchSize == 0) {
        // secondary was exhausted
        return false;
      }

      // Counted before the fetch, so the hit rate includes ids that matched nothing.
      requestedRows += batchSize;
      resultList = multiGet.doGet(batchId, batchSize);
      resultIdx = 0;
      resultSize = resultList.size();
      gotRows += resultSize;
    } while (resultSize == 0);

    return true;
  }

  private Document next() {
    if (hasNext()) {
      return resultList.get(resultIdx++);
    }

    // upstream was exhausted
    throw new NoSuchElementException();
  }

  private class ResultIterator implements Iterator<Document> {
    @Override
    public boolean hasNext() {
      return RowkeyLookup.this.hasNext();
    }

    @Override
    public Document next() {
      return RowkeyLookup.this.next();
    }
  }

  @Override
  public Iterator<Document> iterator() {
    checkState();
    return new ResultIterator();
  }

  @Override
  protected void closeDerived() {
    sharedTable.release();

    super.closeDerived();
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    if (upstreamStream == null) {
      return;
    }

    ((OjaiQueryProperties)upstreamStream).getQueryPlan(planList);

    // This stage's entry goes after the upstream entries, so the list runs from the source to this
    // lookup.
    Map<String, Object> myMap = new HashMap<>();

    myMap.put("streamName", this.getClass().getSimpleName());

    Map<String, Object> valueMap = new HashMap<>();
    valueMap.put("primaryTable", priTablePath);

    if (projList != null) {
      List<String> projectionList = new ArrayList<>();
      for (FieldPath fp : projList) {
        projectionList.add(fp.toString());
      }
      valueMap.put("projection", projectionList);
    }
    if (condition != null) {
      valueMap.put("condition", condition.toString());
    }
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }

  /**
   * The value is read anew each time a batch is sized, so later changes to it affect the next
   * fetch.
   */
  @Override
  public void setDesiredRows(LongValue longValue) {
    Preconditions.checkNotNull(longValue);
    desiredRows = longValue;
  }
}
