/*
 * Declares a source of document ids delivered as an iterator of ByteBuffers.
 */
package com.galvitor.ojai.store.impl;

import java.nio.ByteBuffer;
import java.util.Iterator;

public interface IdByteBufferStream {
  Iterator<ByteBuffer> idBufferIterator();
}
