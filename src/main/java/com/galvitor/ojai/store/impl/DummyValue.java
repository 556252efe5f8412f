/*
 * Holds a value type tag and nothing else: getType returns the type fixed at construction, and
 * every other accessor, conversion, JSON rendering and reader throws
 * UnsupportedOperationException. The no-argument constructor defaults the tag to Type.NULL. Code
 * that receives one can safely ask only for its type.
 */
package com.galvitor.ojai.store.impl;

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

public class DummyValue implements Value {

  /**
   * Set once by the constructor and never changed; it is not checked, so passing null to the
   * one-argument constructor leaves getType returning null.
   */
  private final Type type;

  public DummyValue(Type type) {
    this.type = type;
  }

  public DummyValue() {
    // Delegates to the one-argument constructor, so a default instance reports Type.NULL rather
    // than a null type.
    this(Type.NULL);
  }

  @Override
  public String asJsonString() {
    // The throw does not depend on the stored type, so even an instance built with STRING cannot
    // render itself as JSON.
    throw new UnsupportedOperationException();
  }

  @Override
  public String asJsonString(JsonOptions options) {
    throw new UnsupportedOperationException();
  }

  @Override
  public DocumentReader asReader() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ByteBuffer getBinary() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getBoolean() {
    // Throws even when the tag is BOOLEAN; the type and the accessors are not linked.
    throw new UnsupportedOperationException();
  }

  @Override
  public byte getByte() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ODate getDate() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getDateAsInt() {
    throw new UnsupportedOperationException();
  }

  @Override
  public BigDecimal getDecimal() {
    throw new UnsupportedOperationException();
  }

  @Override
  public double getDouble() {
    throw new UnsupportedOperationException();
  }

  @Override
  public float getFloat() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getInt() {
    throw new UnsupportedOperationException();
  }

  @Override
  public OInterval getInterval() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getIntervalAsLong() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Object> getList() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getLong() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<String, Object> getMap() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getObject() {
    // Throws even for a Type.NULL instance instead of returning null.
    throw new UnsupportedOperationException();
  }

  @Override
  public short getShort() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getString() {
    throw new UnsupportedOperationException();
  }

  @Override
  public OTime getTime() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getTimeAsInt() {
    throw new UnsupportedOperationException();
  }

  @Override
  public OTimestamp getTimestamp() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getTimestampAsLong() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Type getType() {
    // This is the only method that returns normally.
    return type;
  }
}
