// Stand-in for the database client's error on the use of a closed table or store.
package com.galvitor.db.exceptions;

public class TableClosedException extends DBException {
  private static final long serialVersionUID = 1L;

  public TableClosedException() {
    super("The table has been closed");
  }
}
