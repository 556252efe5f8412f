// Stand-in for the database client's value class: an OJAI Value that hands every call on to an
// OJAI JSON value.
package com.galvitor.db.rowcol;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.DocumentReader;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class KeyValue implements Value {

  private final Value value;

  // Made only through DBValueBuilderImpl.KeyValueBuilder.
  KeyValue(Value value) {
    this.value = value;
  }

  @Override
  public Type getType() {
    return value.getType();
  }

  @Override
  public byte getByte() {
    return value.getByte();
  }

  @Override
  public short getShort() {
    return value.getShort();
  }

  @Override
  public int getInt() {
    return value.getInt();
  }

  @Override
  public long getLong() {
    return value.getLong();
  }

  @Override
  public float getFloat() {
    return value.getFloat();
  }

  @Override
  public double getDouble() {
    return value.getDouble();
  }

  @Override
  public BigDecimal getDecimal() {
    return value.getDecimal();
  }

  @Override
  public boolean getBoolean() {
    return value.getBoolean();
  }

  @Override
  public String getString() {
    return value.getString();
  }

  @Override
  public OTimestamp getTimestamp() {
    return value.getTimestamp();
  }

  @Override
  public long getTimestampAsLong() {
    return value.getTimestampAsLong();
  }

  @Override
  public ODate getDate() {
    return value.getDate();
  }

  @Override
  public int getDateAsInt() {
    return value.getDateAsInt();
  }

  @Override
  public OTime getTime() {
    return value.getTime();
  }

  @Override
  public int getTimeAsInt() {
    return value.getTimeAsInt();
  }

  @Override
  public OInterval getInterval() {
    return value.getInterval();
  }

  @Override
  public long getIntervalAsLong() {
    return value.getIntervalAsLong();
  }

  @Override
  public ByteBuffer getBinary() {
    return value.getBinary();
  }

  @Override
  public Map<String, Object> getMap() {
    return value.getMap();
  }

  @Override
  public List<Object> getList() {
    return value.getList();
  }

  @Override
  public Object getObject() {
    return value.getObject();
  }

  @Override
  public DocumentReader asReader() {
    return value.asReader();
  }

  @Override
  public String asJsonString() {
    return value.asJsonString();
  }

  @Override
  public String asJsonString(JsonOptions options) {
    return value.asJsonString(options);
  }

  @Override
  public String toString() {
    return value.asJsonString();
  }
}
