// Stand-in for the database client's byte-buffer helpers.
package com.galvitor.db.util;

import java.nio.ByteBuffer;

public final class ByteBufs {

  private ByteBufs() {
  }

  /** A buffer over the array itself (no copy), positioned at its start. */
  public static ByteBuffer wrap(byte[] bytes) {
    return ByteBuffer.wrap(bytes);
  }
}
