package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.OjaiQueryProperties;

import org.ojai.DocumentStream;

/**
 * Hands out the streams of a union one at a time. Iterating the factory describes each stream it
 * creates or will create, without using up the streams still to be created.
 */
public interface DocumentStreamFactory extends Iterable<OjaiQueryProperties> {
  /**
   * Returns the next stream, or null once every stream has been handed out.
   */
  DocumentStream create();
}
