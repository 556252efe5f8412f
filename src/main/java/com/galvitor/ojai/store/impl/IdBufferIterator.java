package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.IdCodec;

import java.nio.ByteBuffer;
import java.util.Iterator;

import org.ojai.Document;

/**
 * Turns documents into the row keys of their _id, encoded as the table encodes them, e.g. the
 * index rows read ahead of a rowkey lookup.
 */
public class IdBufferIterator extends FilterIterator<ByteBuffer, Document> {
  public IdBufferIterator(Iterator<Document> docIter) {
    super(docIter);
  }

  @Override
  public ByteBuffer next() {
    // Each document must carry an _id; keys are encoded one at a time as documents are read.
    return IdCodec.encode(sourceIter.next().getId());
  }
}
