// Stand-in for the database client's codec of tracked-writes contexts: the string that
// endTrackingWrites() gives and waitForTrackedWrites() takes.
package com.galvitor.db.impl;

import com.galvitor.fs.proto.Dbserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The string is Base64 of "ctx1:<last write number>:<table path>". */
public final class CommitContextHelper {

  private static final String PREFIX = "ctx1:";

  private CommitContextHelper() {
  }

  public static String EncodeCommitContext(Dbserver.CommitContext context) {
    String text = PREFIX + context.getLastWriteSeq() + ":" + context.getTablePath();
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /** Throws IllegalArgumentException for a string that EncodeCommitContext did not make. */
  public static Dbserver.CommitContext DecodeCommitContext(String writesContext) {
    String text = new String(Base64.getDecoder().decode(writesContext), StandardCharsets.UTF_8);
    int colon = text.indexOf(':', PREFIX.length());
    if (!text.startsWith(PREFIX) || colon < 0) {
      throw new IllegalArgumentException("Not a writes context: " + writesContext);
    }
    try {
      long lastWriteSeq = Long.parseLong(text.substring(PREFIX.length(), colon));
      return new Dbserver.CommitContext(text.substring(colon + 1), lastWriteSeq);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Not a writes context: " + writesContext, e);
    }
  }
}
