/*
 * Walks a projected reader over a document and records one map entry per scalar value, keyed by
 * the path that ReaderPathBuilder keeps for the current nesting. Map and array events only push or
 * pop path levels; every other event is a leaf.
 */
package com.galvitor.ojai.store.impl;

import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.DocumentReader.EventType;
import org.ojai.Value;
import org.ojai.util.DocumentReaderWithProjection;
import org.ojai.util.FieldProjector;

/**
 * Flattens the projected part of a document into full path strings, such as "a.b.c" or "a.d[1]",
 * each mapped to its scalar value.
 */
public class DocumentFlattener {
  private DocumentFlattener() {
  }

  public static void addToMap(Map<String, Value> map, Document doc, FieldProjector projector) {
    // Fields that the projector drops produce no events, so they never reach the map.
    DocumentReader reader = new DocumentReaderWithProjection(doc.asReader(), projector);
    ReaderPathBuilder pathBuilder = new ReaderPathBuilder();
    EventType eventType;
    while ((eventType = reader.next()) != null) {
      switch (eventType) {
      case START_MAP:
        pathBuilder.startMap(reader);
        break;
      case END_MAP:
        pathBuilder.endMap();
        break;
      case START_ARRAY:
        pathBuilder.startArray(reader);
        break;
      case END_ARRAY:
        pathBuilder.endArray();
        break;
      default:
        // A leaf's key is its parent path plus its own name or index; popField() drops that last
        // part so the next sibling starts from the parent path again. A key already in the map is
        // overwritten.
        map.put(pathBuilder.pushField(reader), ReaderPathBuilder.getValue(reader));
        pathBuilder.popField();
        break;
      }
    }
  }
}
