// Stand-in for the database client's error on creating a table whose path is taken.
package com.galvitor.db.exceptions;

public class TableExistsException extends DBException {
  private static final long serialVersionUID = 1L;

  public TableExistsException(String path) {
    super("Table already exists: " + path);
  }
}
