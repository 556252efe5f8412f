package com.galvitor.ojai.store.impl;

import java.util.Arrays;

/**
 * A byte array usable as a hash key: equality and hash code follow the contents.
 */
public class ByteArrayKey {
  private final byte[] array;
  /**
   * The hash is computed once. With copyArray false, later writes to the array leave it stale, and
   * a hash set may then miss the key.
   */
  private final int hashCode;

  /**
   * copyArray protects the key from later changes to the caller's array; pass false when the
   * array is not touched again.
   */
  public ByteArrayKey(byte[] array, boolean copyArray) {
    this.array = copyArray ? Arrays.copyOf(array, array.length) : array;
    this.hashCode = Arrays.hashCode(this.array);
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ByteArrayKey)) {
      return false;
    }
    final ByteArrayKey that = (ByteArrayKey) other;
    // Comparing the cached hashes first rejects most unequal keys without comparing bytes.
    return hashCode == that.hashCode && Arrays.equals(array, that.array);
  }
}
