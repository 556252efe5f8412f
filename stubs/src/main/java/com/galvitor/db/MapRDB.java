// Stand-in for the database client's public entry point: only the document factory the tests use.
package com.galvitor.db;

import com.galvitor.db.impl.MapRDBImpl;

import org.ojai.Document;

public final class MapRDB {

  private MapRDB() {
  }

  /** A new, empty, mutable document. */
  public static Document newDocument() {
    return MapRDBImpl.newDocument();
  }
}
