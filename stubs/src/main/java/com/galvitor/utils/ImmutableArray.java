// Stand-in for the client library's read-only array wrapper.
package com.galvitor.utils;

public final class ImmutableArray<T> {
  private final T[] items;

  private ImmutableArray(T[] items) {
    this.items = items;
  }

  /** Copies the given elements, so later changes to the argument array are not seen. */
  @SafeVarargs
  public static <T> ImmutableArray<T> from(T... items) {
    return new ImmutableArray<T>(items.clone());
  }

  public T get(int index) {
    return items[index];
  }

  public int length() {
    return items.length;
  }
}
