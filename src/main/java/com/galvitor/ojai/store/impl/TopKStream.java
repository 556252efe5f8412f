package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.util.DocumentReaderWithProjection;
import org.ojai.util.FieldProjector;

/**
 * This class implements the heap algorithm for Top K.
 * Conceptually it sits between the upstream stream and the downstream consumer
 * of this stream's document sequence.  The heap sorting algorithm is done on
 * the projected sort key data extracted from the upstream document stream.
 * Once sorted, documents are emitted to the consuming code from the heap
 * until the heap is exhausted.
 */
public class TopKStream extends AbstractDocumentFilter {
  /**
   * Heap holding the current top K documents.
   */
  private final PriorityQueue<UndecodedDocument> heap;

  /**
   * The limit integer parameter from the query API
   */
  private final int limit;

  /**
   * The sort keys and direction provided by the query API
   */
  private final List<SortKey> sortKeys;

  /**
   * Extra fields fetched in addition to the sort keys; removed from the returned documents.
   */
  private final FieldPath[] extras;

  /**
   * Projects each document down to the sort key fields.
   */
  private final FieldProjector fieldProjector;

  /**
   * A list of comparison senses for ordering in the heap.
   */
  private final int[] cmpSense; // -1 or +1

    /**
     * Maps sort key field paths to their ordinal positions in the sort key.
     */
  private final TObjectIntHashMap<String> sortKeyFieldToIndex;

    private final static FieldPath[] FIELD_PATH_ARRAY = new FieldPath[0];

    private final ReaderPathBuilder pathBuilder = new ReaderPathBuilder();

    /**
   * Instances of this class allow us to save state about an upstream document during
   * in-memory sorting of Top K processing.
   */
  private class UndecodedDocument implements Comparable<UndecodedDocument> {
    private final Value[] sortKey; // sort key as a list of values, one per sort key field
    private Document doc; // the upstream document
    
    UndecodedDocument(int n) {
      sortKey = new Value[n];
    }
    
    public Document getDocument() {
      return doc;
    }
    
    public void wrap(Document doc, FieldProjector fieldProjector) {
      this.doc = doc;
      // zero out all values
      for (int i = 0; i < sortKey.length; i++) {
        sortKey[i] = null;
      }
      // Project out the sort keys
        DocumentReader docReader = new DocumentReaderWithProjection(doc.asReader(), fieldProjector);
      DocumentReader.EventType eventType;
      while (true) {
        eventType = docReader.next();
        if (eventType == null) {
          break;
        }

        Value value = null;
        switch (eventType) {
          case START_MAP:
              pathBuilder.startMap(docReader);
              break;
          case END_MAP:
              pathBuilder.endMap();
              break;
          case START_ARRAY:
              pathBuilder.startArray(docReader);
              break;
          case END_ARRAY:
              pathBuilder.endArray();
              break;
          default:
              // Scalar value; kept if its path is one of the sort keys.
              value = ReaderPathBuilder.getValue(docReader);
              break;
        }

        if (value != null)  {
            // The field is pushed only to build its full path string and is popped right after,
            // keeping the builder depth balanced with the reader.
            final String fieldName = pathBuilder.pushField(docReader);
            final int index = sortKeyFieldToIndex.get(fieldName);
            pathBuilder.popField();
            if (index != -1) {
                sortKey[index] = value;
            }
        }
      }
    }

    @Override
    public int compareTo(UndecodedDocument o) {
      if (this == o) {
        return 0;
      }
      // cycle through sort keys
      for (int i = 0; i < sortKey.length; i++) {
        // A missing sort field leaves a null slot here, so the comparator is handed null values.
        int cmp = IndexRowKeyEncoder.VALUE_COMPARATOR.compare(sortKey[i], o.sortKey[i]);
        if (cmp != 0) {
          return cmpSense[i] * cmp;
        }
      }
      return 0;
    }
  }

  /**
   * Constructor
   * @param upstreamStream - the parent stream for which we process the Top K heap algorithm
   * @param limit - a limiting integer that the query API allows the caller to provide
   * @param sortKeys - a list of one or more sort keys and their associated sense/directionality
   * @param extras - fields fetched in addition to the sort keys, which are
   * removed from each returned document.
   */
  public TopKStream(DocumentStream upstreamStream, int limit, List<SortKey> sortKeys,
                    List<FieldPath> extras) {
    super(upstreamStream);
    Preconditions.checkNotNull(sortKeys);
    // At least one sort key is required, since ordering with zero keys would make every document
    // compare equal.
    Preconditions.checkArgument(sortKeys.size() > 0);
    this.limit = limit;
    this.sortKeys = sortKeys;
    // Null means there are no extras, and nothing is deleted from the returned documents.
    this.extras = extras == null ? null :extras.toArray(FIELD_PATH_ARRAY);
    final int nKeys = sortKeys.size();
    final FieldPath[] sortPaths = new FieldPath[nKeys];
    cmpSense = new int[nKeys];
      // Absent paths read back as -1, which wrap uses to skip fields that are not sort keys.
      sortKeyFieldToIndex = new TObjectIntHashMap<>(nKeys, 0.75F, -1);
      // The first loop makes a list of field paths for the sort keys. These are
      // EXCLUSIVE of the extras, which are not sort keys.
    int i = 0;
    for (SortKey sortKey : sortKeys) {
      sortPaths[i] = sortKey.fieldPath;
      // Ascending keys negate the comparator so the largest value sits at the heap head and is
      // evicted first; e.g. with limit 2 and values 5, 1, 3, ascending keeps 1 and 3.
      cmpSense[i] = sortKey.order == IndexFieldDesc.Order.Asc ? -1 : +1;
      sortKeyFieldToIndex.put(sortKey.fieldPath.toString(), i++);
    }
    fieldProjector = new FieldProjector(sortPaths);
    // The queue is a min-heap under compareTo, so its head is the entry to evict once more than
    // limit are held; capacity must be positive, so limit must be at least zero.
    heap = new PriorityQueue<>(limit + 1 /* one extra entry before eviction */);
  }

  @Override
  public Iterator<Document> iterator() {
    checkState();
    isUsed = true;
    docIter = upstreamStream.iterator();
    // First we process the upstream document stream
    UndecodedDocument wrapper = new UndecodedDocument(cmpSense.length); // initial container
    while (docIter.hasNext()) {
      final Document doc = docIter.next();
      wrapper.wrap(doc, fieldProjector);
      // The evicted wrapper is reused as the next container, so at most limit plus one wrappers
      // are ever allocated.
      heap.add(wrapper);
      // Once the heap exceeds limit, the head is the worst of the retained documents under
      // cmpSense, and it is dropped.
      if (heap.size() > limit) {
        wrapper = heap.remove();
      } else {
        wrapper = new UndecodedDocument(cmpSense.length);
      }
    }
    // Reverse the list. This is the least complicated way to get it done ...
    LinkedList<Document> reversedList = new LinkedList<>();
    Document doc;
    // Polling yields the worst-ranked document first, so addFirst leaves the list in final order,
    // best first.
    while ((wrapper = heap.poll()) != null) {
      doc = wrapper.getDocument();
      reversedList.addFirst(doc);
      // Extras are removed only after the documents leave the heap, so they never affect the
      // comparison.
      if (extras != null) {
          for (FieldPath fieldPath : extras) {
              doc.delete(fieldPath);
          }
      }
    }
    return reversedList.iterator();
  }

    private static Map<String, Object> makeSortKey (SortKey sortKey) {
        final HashMap<String, Object> sk = new HashMap<>(2);
        sk.put("fieldName", sortKey.fieldString);
        sk.put("sortOrder", sortKey.order.name());
        return sk;
    }

    @Override
    public void getQueryPlan(List<Map<String, Object>> planList) {
        if (upstreamStream == null) {
            return;
        }
        // The upstream stream must implement OjaiQueryProperties or this cast throws
        // ClassCastException.
        ((OjaiQueryProperties) upstreamStream).getQueryPlan(planList);
        final HashMap<String, Object> myMap = new HashMap<>();
        myMap.put("streamName", this.getClass().getSimpleName());
        final HashMap<String, Object> valueMap = new HashMap<>();
        valueMap.put("limit", limit);
        if (sortKeys != null) {
            final List<Map<String, Object>> keys = new ArrayList<>(sortKeys.size());
            for (SortKey sortKey : sortKeys) {
                keys.add(makeSortKey(sortKey));
            }
            valueMap.put("sortKeys", keys);
        }
        if (extras != null) {
            final List<String> fieldNames = new ArrayList<>(extras.length);
            for (FieldPath extra : extras) {
                fieldNames.add(extra.asPathString());
            }
            valueMap.put("extras", fieldNames);
        }
        myMap.put("parameters", valueMap);
        planList.add(myMap);
    }
}
