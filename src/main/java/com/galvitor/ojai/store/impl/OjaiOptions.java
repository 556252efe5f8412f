package com.galvitor.ojai.store.impl;

import org.ojai.Document;
import org.ojai.Value;

/**
 * Read-only view of the options a store was opened with. A null options document means that every
 * option takes its default.
 */
public class OjaiOptions {

  private final Document options;

  public OjaiOptions(Document options) {
    this.options = options;
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    if (options == null) {
      return defaultValue;
    }
    Value value = options.getValue(name);
    // A missing option and an explicit JSON null both give the default; any other value is read
    // with getBoolean.
    return (value == null || value.getType() == Value.Type.NULL) ? defaultValue : value.getBoolean();
  }
}
