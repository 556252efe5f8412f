/*
 * Query stream that yields no documents and reports no index; its plan entry is its class name
 * with an empty parameters map.
 */
package com.galvitor.ojai.store.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;

public class EmptyQueryStream extends QueryDocumentStream {
    @Override
    public Iterator<Document> iterator() {
        return new EmptyIterator<Document>();
    }
    
    @Override
    public String getIndexUsed() {
        return null;
    }
    
    @Override
    public void getQueryPlan(List<Map<String, Object>> planList) {
      // Appends one entry to the caller's list rather than returning a plan.
      HashMap<String, Object> myMap = new HashMap<String, Object>();
      myMap.put("streamName", this.getClass().getSimpleName());
      HashMap<String, Object> valueMap = new HashMap<String, Object>();
      myMap.put("parameters", valueMap);
      planList.add(myMap);
    }
}
