// Stand-in for the database client's document builder: OJAI's JSON document builder whose result
// is a database document.
package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.DBDocumentImpl;

import org.ojai.json.impl.JsonDocumentBuilder;

public class DBDocumentBuilder extends JsonDocumentBuilder {

  public DBDocumentBuilder() {
  }

  @Override
  public DBDocumentImpl getDocument() {
    return DBDocumentImpl.copyOf(super.getDocument());
  }
}
