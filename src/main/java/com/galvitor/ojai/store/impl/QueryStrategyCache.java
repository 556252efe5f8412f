package com.galvitor.ojai.store.impl;

import com.google.common.base.Equivalence;
import com.galvitor.ojai.store.impl.doublylinked.DoublyLinked;
import com.galvitor.ojai.store.impl.doublylinked.DoublyLinkedList;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A least-recently-used cache of query strategies, keyed by query shape (OjaiQuery.EQUIVALENCE),
 * so queries that differ only in their literal values share one strategy. A miss asks the loader.
 * Each get pins its mapping until the mapping is closed; only unpinned mappings are evicted, the
 * least recently used first, whenever the cache holds more than maxSize of them.
 */
public class QueryStrategyCache {
  public interface StrategyLoader {
    QueryStrategy load(OjaiQuery query);
  }

  /**
   * One cached strategy. The list runs from the most recently used mapping to the least.
   */
  public class Mapping extends DoublyLinked<Mapping> implements AutoCloseable {
    private final Equivalence.Wrapper<OjaiQuery> key;
    private final QueryStrategy strategy;
    private int pinCount;

    private Mapping(Equivalence.Wrapper<OjaiQuery> key, QueryStrategy strategy) {
      this.key = key;
      this.strategy = strategy;
    }

    public QueryStrategy getStrategy() {
      return strategy;
    }

    /**
     * Releases the pin taken by get.
     */
    @Override
    public void close() {
      synchronized (QueryStrategyCache.this) {
        pinCount--;
        evict();
      }
    }
  }

  private final int maxSize;
  private final StrategyLoader loader;
  private final HashMap<Equivalence.Wrapper<OjaiQuery>, Mapping> mappings =
      new HashMap<Equivalence.Wrapper<OjaiQuery>, Mapping>();
  private final DoublyLinkedList<Mapping> lruList = new DoublyLinkedList<Mapping>();

  public QueryStrategyCache(int maxSize, StrategyLoader loader) {
    this.maxSize = maxSize;
    this.loader = loader;
  }

  /**
   * Returns the pinned mapping for the query's shape; the caller closes it after use.
   */
  public synchronized Mapping get(OjaiQuery query) {
    Equivalence.Wrapper<OjaiQuery> key = OjaiQuery.EQUIVALENCE.wrap(query);
    Mapping mapping = mappings.get(key);
    if (mapping == null) {
      // The loader runs under the cache lock, so other gets and closes wait for it.
      mapping = new Mapping(key, loader.load(query));
      mappings.put(key, mapping);
    } else {
      // A hit is unlinked first so addFirst moves it to the front instead of linking it twice.
      mapping.remove();
    }
    lruList.addFirst(mapping);
    // Pinned before evict so the mapping about to be returned cannot be evicted.
    mapping.pinCount++;
    evict();
    return mapping;
  }

  /**
   * The queries whose strategies are cached, most recently used first.
   */
  public synchronized Set<OjaiQuery> getCached() {
    Set<OjaiQuery> cached = new LinkedHashSet<OjaiQuery>();
    for (Mapping mapping = lruList.getFirst(); mapping != null; mapping = mapping.getNext(lruList)) {
      // key.get() is the query from the miss that loaded the mapping, not later queries of its
      // shape.
      cached.add(mapping.key.get());
    }
    return cached;
  }

  private void evict() {
    Mapping mapping = lruList.getLast();
    // With maxSize 2 and three pinned mappings nothing goes, and the cache stays over size until a
    // close unpins one.
    while (mappings.size() > maxSize && mapping != null) {
      // Taken before remove, which unlinks the mapping from the list.
      Mapping previous = mapping.getPrevious(lruList);
      if (mapping.pinCount == 0) {
        mapping.remove();
        mappings.remove(mapping.key);
      }
      mapping = previous;
    }
  }
}
