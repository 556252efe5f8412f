package com.galvitor.ojai.store.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;

/**
 * Follows a DocumentReader's events to know the full path of the current field. Maps and arrays
 * are pushed on their start event and popped on their end event; a scalar is pushed and popped
 * around the use of its path. Paths come out in FieldPath.toString() form, e.g. "a.b[2]".
 */
public class ReaderPathBuilder {
  private final Deque<FieldPath> pathStack = new ArrayDeque<>();

  public void startMap(DocumentReader reader) {
    push(reader);
  }

  public void endMap() {
    // Every pop must follow its push; popping an empty ArrayDeque throws NoSuchElementException.
    pathStack.pop();
  }

  public void startArray(DocumentReader reader) {
    push(reader);
  }

  public void endArray() {
    pathStack.pop();
  }

  /**
   * Pushes the reader's current field and returns its full path.
   */
  public String pushField(DocumentReader reader) {
    // Call popField once done with the returned path.
    return push(reader).toString();
  }

  public void popField() {
    pathStack.pop();
  }

  private FieldPath push(DocumentReader reader) {
    final FieldPath path;
    // The root is pushed as the FieldPath.EMPTY constant itself, since the check below compares by
    // reference.
    if (pathStack.isEmpty()) {
      // The document's root map has no name.
      path = FieldPath.EMPTY;
    } else if (pathStack.peek() == FieldPath.EMPTY) {
      // A top-level field starts the path.
      path = new FieldPath(new FieldSegment.NameSegment(reader.getFieldName(), null, false));
    } else if (reader.inMap()) {
      // Inside map "a", field "b" gives "a.b".
      path = pathStack.peek().cloneWithNewChild(reader.getFieldName());
    } else {
      // In an array the index becomes the segment: element 2 of array "a.b" gives "a.b[2]".
      path = pathStack.peek().cloneWithNewChild(reader.getArrayIndex());
    }
    pathStack.push(path);
    return path;
  }

  /**
   * The value of the reader's current scalar event.
   */
  public static Value getValue(DocumentReader reader) {
    final DocumentReader.EventType eventType = reader.getCurrentEvent();
    switch (eventType) {
      case NULL:
        return Values.NULL;
      case BOOLEAN:
        return new Values.BooleanValue(reader.getBoolean());
      case STRING:
        return new Values.StringValue(reader.getString());
      case BYTE:
        return new Values.ByteValue(reader.getByte());
      case SHORT:
        return new Values.ShortValue(reader.getShort());
      case INT:
        return new Values.IntValue(reader.getInt());
      case LONG:
        return new Values.LongValue(reader.getLong());
      case FLOAT:
        return new Values.FloatValue(reader.getFloat());
      case DOUBLE:
        return new Values.DoubleValue(reader.getDouble());
      case DECIMAL:
        return new Values.DecimalValue(reader.getDecimal());
      case DATE:
        return new Values.DateValue(reader.getDate());
      case TIME:
        return new Values.TimeValue(reader.getTime());
      case TIMESTAMP:
        return new Values.TimestampValue(reader.getTimestamp());
      case INTERVAL:
        return new Values.IntervalValue(reader.getInterval());
      case BINARY:
        return new Values.BinaryValue(reader.getBinary());
      default:
        // Start and end events of maps and arrays are not scalars and land here.
        throw new IllegalStateException("Not a scalar event: " + eventType);
    }
  }
}
