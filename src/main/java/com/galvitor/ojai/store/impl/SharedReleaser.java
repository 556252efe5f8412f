/*
 * Lets one reference to a SharedResource be handed out as an AutoCloseable; close releases that
 * reference once, and repeated closes do nothing.
 */
package com.galvitor.ojai.store.impl;

public class SharedReleaser<T extends AutoCloseable> implements AutoCloseable {
  private final SharedResource<T> sharedResource;
  private boolean isClosed = false;

  public SharedReleaser(final SharedResource<T> sharedResource) {
    this.sharedResource = sharedResource;
  }

  @Override
  public synchronized void close() {
    if (isClosed) {
      return;
    }

    sharedResource.release();
    isClosed = true;
  }

  public SharedResource<T> getSharedResource() {
    return sharedResource;
  }

  public T get() {
    return sharedResource.get();
  }
}
