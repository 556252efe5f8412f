// Stand-in for the database client's value factories: only the Java-object-to-value conversion
// that query options use.
package com.galvitor.db.rowcol;

import org.ojai.json.impl.JsonValueBuilder;

public final class DBValueBuilderImpl {

  private DBValueBuilderImpl() {
  }

  public static final class KeyValueBuilder {

    private KeyValueBuilder() {
    }

    /**
     * Any Java value OJAI knows (null, boxed scalars, String, BigDecimal, ByteBuffer, the OJAI
     * date/time types, Map, List, Document, Value, Java arrays) as a Value; an OJAI TypeException
     * for anything else.
     */
    public static KeyValue initFromObject(Object value) {
      return new KeyValue(JsonValueBuilder.initFromObject(value));
    }
  }
}
