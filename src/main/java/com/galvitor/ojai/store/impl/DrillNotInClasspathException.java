package com.galvitor.ojai.store.impl;

import org.ojai.exceptions.OjaiException;

/**
 * The query needs the query service, but the classes of its client are missing from the
 * classpath.
 */
public class DrillNotInClasspathException extends OjaiException {
  private static final long serialVersionUID = 1L;

  /**
   * The cause is kept for its stack trace.
   */
  public DrillNotInClasspathException(Throwable cause) {
    super("The Drill client classes needed for this query are not on the classpath", cause);
  }
}
