/*
 * Counts references to one AutoCloseable, starting at one for its creator. addRef and release
 * adjust the count. The release that brings it to zero runs preCloseAction, then closes the
 * resource, wrapping any failure in OjaiException.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;

import org.ojai.annotation.API;
import org.ojai.exceptions.OjaiException;

@API.Internal
@API.NotThreadSafe
public class SharedResource<T extends AutoCloseable> {
  private int refCount;
  private final T resource;

  public SharedResource(final T resource) {
    Preconditions.checkArgument(resource != null);

    this.resource = resource;
    this.refCount = 1;
  }

  /** add another reference to the resource **/
  public synchronized void addRef() {
    Preconditions.checkState(refCount > 0);
    refCount++;
  }

  /** release (and potentially disconnect) the resource **/
  public synchronized void release() {
    // After the count reaches zero, addRef, release and get all fail their state check.
    Preconditions.checkState(refCount > 0);

    if (--refCount == 0) {
      try {
        preCloseAction(resource);
        resource.close();
      } catch (Exception ex) {
        throw new OjaiException(ex);
      }
    }
  }

  protected void preCloseAction(final T resource) {
    // to be overridden
  }

  /** get the shared resource */
  public T get() {
    Preconditions.checkState(refCount > 0);
    return resource;
  }
}
