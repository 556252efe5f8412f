/*
 * Concatenates the documents of a sequence of streams made by a factory, opening the next stream
 * only after the current one runs dry and closing each exhausted stream as it moves on. A null
 * return from the factory's create marks the end of the sequence. The iterator and cancelQuery
 * share the currentStream field, so cancelling closes whichever stream is open at that moment.
 */
package com.galvitor.ojai.store.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.ojai.Document;
import org.ojai.DocumentStream;

public class UnionDocumentStream extends QueryDocumentStream {
  private final DocumentStreamFactory streamFactory;
  private DocumentStream currentStream;

  private class UnionIterator implements Iterator<Document> {
    private Document nextDoc;
    private Iterator<Document> currentIter;

    public UnionIterator() {
      // Opens the first stream as soon as the iterator is built; a null here leaves currentIter
      // null, so the union yields nothing.
      currentStream = streamFactory.create();
      if (currentStream != null) {
        currentIter = currentStream.iterator();
      }
    }

    /**
     * Loops past empty streams, closing each before asking the factory for another; once the
     * factory returns null, nextDoc stays null and iteration ends.
     */
    private void advanceToNext() {
      while (currentIter != null && !currentIter.hasNext()) {
        if (currentStream != null) {
          currentStream.close();
        }
        currentStream = streamFactory.create();
        if (currentStream == null) {
          currentIter = null;
          return;
        }
        currentIter = currentStream.iterator();
      }
      if (currentIter == null) {
        return;
      }
      nextDoc = currentIter.next();
    }

    @Override
    public boolean hasNext() {
      // nextDoc is a one-document lookahead, so repeated hasNext calls never consume extra
      // documents.
      if (nextDoc == null) {
        advanceToNext();
      }
      return nextDoc != null;
    }

    @Override
    public Document next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      Document returnDocument = nextDoc;
      nextDoc = null;
      return returnDocument;
    }
  }

  public UnionDocumentStream(DocumentStreamFactory streamFactory) {
    this.streamFactory = streamFactory;
  }

  @Override
  public Iterator<Document> iterator() {
    return new UnionIterator();
  }

  protected void cancelQuery() {
    if (currentStream != null) {
      currentStream.close();
    }
  }

  @Override
  public String getIndexUsed() {
    return null;
  }

    @Override
    public void getQueryPlan(List<Map<String, Object>> planList) {
        final HashMap<String, Object> myMap = new HashMap<>();
        myMap.put("streamName", UnionDocumentStream.class.getSimpleName());
        final HashMap<String, Object> valueMap = new HashMap<>();
        myMap.put("parameters", valueMap);
        valueMap.put("streamFactoryClass", streamFactory.getClass().getName());
        planList.add(myMap);
    }
}
