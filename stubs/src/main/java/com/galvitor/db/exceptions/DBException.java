// Stand-in for the database client's base error: unchecked, and an OJAI error like every other
// failure that reaches the callers of the OJAI API.
package com.galvitor.db.exceptions;

import org.ojai.exceptions.OjaiException;

public class DBException extends OjaiException {
  private static final long serialVersionUID = 1L;

  public DBException(String message) {
    super(message);
  }

  public DBException(String message, Throwable cause) {
    super(message, cause);
  }

  public DBException(Throwable cause) {
    super(cause);
  }
}
