// Stand-in for the database client's error on opening or using a table that does not exist.
package com.galvitor.db.exceptions;

public class TableNotFoundException extends DBException {
  private static final long serialVersionUID = 1L;

  public TableNotFoundException(String path) {
    super("Table not found: " + path);
  }
}
