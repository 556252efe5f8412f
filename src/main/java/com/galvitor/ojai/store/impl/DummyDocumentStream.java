package com.galvitor.ojai.store.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.ojai.Document;

// base class for a dummy DocumentStream whose documents are supplied by nextDocument()
public abstract class DummyDocumentStream extends QueryDocumentStream {
  /**
   * Holds at most one document fetched ahead, so hasNext() can be called repeatedly without using
   * up documents.
   */
  private class DocumentIterator implements Iterator<Document> {
    private Document nextDoc;

    @Override
    public boolean hasNext() {
      // fetch the next document if none is pending; null means the end of the stream
      if (nextDoc == null) {
        nextDoc = nextDocument();
      }
      return (nextDoc != null);
    }

    @Override
    public Document next() {
      // Calling hasNext() here lets next() work without a preceding hasNext() call.
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      Document returnDoc = nextDoc;
      // Cleared so the following hasNext() fetches a fresh document.
      nextDoc = null;
      return returnDoc;
    }
  }

  // return the next Document, or null if at the end
  protected abstract Document nextDocument();

  @Override
  public Iterator<Document> iterator() {
    return new DocumentIterator();
  }

  /**
   * Leaf stream: it adds a single plan entry with an empty parameter map and has no upstream to
   * visit.
   */
  public void getQueryPlan(List<Map<String, Object>> planList) {
    final Map<String, Object> myMap = new HashMap<String, Object>();
    myMap.put("streamName", getClass().getSimpleName());
    final Map<String, Object> valueMap = new HashMap<String, Object>();
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }
}
