// Stand-in for the database client's translation of I/O errors into unchecked errors.
package com.galvitor.db.exceptions;

import java.io.IOException;

public final class ExceptionHandler {

  private ExceptionHandler() {
  }

  /** Wraps the I/O error, naming the place it came from; the caller throws the result. */
  public static RuntimeException handle(IOException e, String where) {
    return new DBException(where + ": " + e.getMessage(), e);
  }
}
