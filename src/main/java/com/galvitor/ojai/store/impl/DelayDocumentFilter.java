/*
 * Wraps an upstream DocumentStream and sleeps delayMs each time iterator() is called, then returns
 * the inherited iterator. getQueryPlan first lets the upstream stream append its plan entries,
 * then appends one entry named after this class with delayMs as its only parameter. Plan entries
 * are therefore ordered from upstream to this filter.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.exceptions.OjaiException;

public class DelayDocumentFilter extends AbstractDocumentFilter {
  private final int delayMs;

  public DelayDocumentFilter(DocumentStream upstreamStream, int delayMs) {
    super(upstreamStream);
    this.delayMs = delayMs;
  }

  @Override
  public Iterator<Document> iterator() {
    try {
      Thread.sleep(delayMs);
    } catch (InterruptedException iex) {
      // An interrupted sleep is rethrown as the unchecked OjaiException, because iterator() cannot
      // declare InterruptedException.
      throw new OjaiException(iex);
    }

    return super.iterator();
  }

  public void getQueryPlan(List<Map<String, Object>> planList) {
    if (upstreamStream == null) {
      return;
    }

    ((OjaiQueryProperties) upstreamStream).getQueryPlan(planList);

    final Map<String, Object> myMap = new HashMap<String, Object>();
    myMap.put("streamName", getClass().getSimpleName());
    Map<String, Object> valueMap = new HashMap<String, Object>();
    valueMap.put("delayMs", delayMs);
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }
}
