// Stand-in for the database client's reader of a document held in memory; it reads through OJAI's
// own reader of JSON documents.
package com.galvitor.db.ojai;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.ojai.DocumentReader;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class DBDOMDocumentReader implements DocumentReader {

  private final DocumentReader reader;

  /** inMemoryReader: OJAI's reader of the document's value tree. */
  public DBDOMDocumentReader(DocumentReader inMemoryReader) {
    this.reader = inMemoryReader;
  }

  @Override
  public EventType next() {
    return reader.next();
  }

  @Override
  public EventType getCurrentEvent() {
    return reader.getCurrentEvent();
  }

  @Override
  public DocumentReader skipChildren() {
    reader.skipChildren();
    return this;
  }

  @Override
  public boolean inMap() {
    return reader.inMap();
  }

  @Override
  public String getFieldName() {
    return reader.getFieldName();
  }

  @Override
  public int getArrayIndex() {
    return reader.getArrayIndex();
  }

  @Override
  public byte getByte() {
    return reader.getByte();
  }

  @Override
  public short getShort() {
    return reader.getShort();
  }

  @Override
  public int getInt() {
    return reader.getInt();
  }

  @Override
  public long getLong() {
    return reader.getLong();
  }

  @Override
  public float getFloat() {
    return reader.getFloat();
  }

  @Override
  public double getDouble() {
    return reader.getDouble();
  }

  @Override
  public BigDecimal getDecimal() {
    return reader.getDecimal();
  }

  @Override
  public int getDecimalPrecision() {
    return reader.getDecimalPrecision();
  }

  @Override
  public int getDecimalScale() {
    return reader.getDecimalScale();
  }

  @Override
  public int getDecimalValueAsInt() {
    return reader.getDecimalValueAsInt();
  }

  @Override
  public long getDecimalValueAsLong() {
    return reader.getDecimalValueAsLong();
  }

  @Override
  public ByteBuffer getDecimalValueAsBytes() {
    return reader.getDecimalValueAsBytes();
  }

  @Override
  public boolean getBoolean() {
    return reader.getBoolean();
  }

  @Override
  public String getString() {
    return reader.getString();
  }

  @Override
  public long getTimestampLong() {
    return reader.getTimestampLong();
  }

  @Override
  public OTimestamp getTimestamp() {
    return reader.getTimestamp();
  }

  @Override
  public int getDateInt() {
    return reader.getDateInt();
  }

  @Override
  public ODate getDate() {
    return reader.getDate();
  }

  @Override
  public int getTimeInt() {
    return reader.getTimeInt();
  }

  @Override
  public OTime getTime() {
    return reader.getTime();
  }

  @Override
  public OInterval getInterval() {
    return reader.getInterval();
  }

  @Override
  public int getIntervalDays() {
    return reader.getIntervalDays();
  }

  @Override
  public long getIntervalMillis() {
    return reader.getIntervalMillis();
  }

  @Override
  public ByteBuffer getBinary() {
    return reader.getBinary();
  }
}
