/*
 * Turns the literal _id values of a FieldInBundle into a stream of id buffers and, through
 * iterator(), into documents that carry only that id. Small iterator adapters are chained:
 * literals are read as binary or string, strings are encoded with IdCodec, and when an order is
 * requested the ids are first gathered and sorted. The element type is fixed once in the
 * constructor, and every later iterator relies on it. getQueryPlan reports the field path and
 * literal texts for plan output.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.index.IndexFieldDesc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.Value;

public class IdDocumentStream extends QueryDocumentStream implements IdByteBufferStream {
  private final OjaiConnection ojaiConnection;
  private final FieldInBundle fib;
  private final Value.Type idType;
  private final IndexFieldDesc.Order order;
  
  /**
   * The type is read from the first literal alone, so a bundle is expected to hold one type
   * throughout.
   */
  public IdDocumentStream(OjaiConnection ojaiConnection, FieldInBundle fib, IndexFieldDesc.Order order) {
    this.ojaiConnection = ojaiConnection;
    this.fib = fib;
    this.order = order;
    
    // Only BINARY and STRING _id values are accepted; an empty bundle defaults to BINARY.
    if (fib.values.size() == 0) {
      idType = Value.Type.BINARY;
    } else {
      LiteralExpression litExpr = fib.values.get(0);
      Value.Type litType = litExpr.getType();
      Preconditions.checkArgument(litType == Value.Type.BINARY || litType == Value.Type.STRING);
      idType = litType;
    }
  }
  
  /**
   * Each call to next asks the connection for a new empty document and sets the next id buffer as
   * its _id, so documents are created lazily, one per id.
   */
  private class IdToDocumentIterator extends FilterIterator<Document, ByteBuffer> {
    public IdToDocumentIterator(Iterator<ByteBuffer> idBufferIter) {
      super(idBufferIter);
    }

    @Override
    public Document next() {
      ByteBuffer idBuffer = sourceIter.next();
      Document doc = ojaiConnection.newDocument();
      doc.setId(idBuffer);
      return doc;
    }
  }

  @Override
  public Iterator<Document> iterator() {
    return new IdToDocumentIterator(idBufferIterator());
  }

  private static class AsIsBufferIterator extends FilterIterator<ByteBuffer, LiteralExpression> {
    public AsIsBufferIterator(Iterator<LiteralExpression> litIter) {
      super(litIter);
    }
    
    @Override
    public ByteBuffer next() {
      // This assumes that the literal type was checked in the constructor.
      return sourceIter.next().getBinary();
    }
  }
  
  private static class AsIsStringIterator extends FilterIterator<String, LiteralExpression> {
    public AsIsStringIterator(Iterator<LiteralExpression> litIter) {
      super(litIter);
    }

    @Override
    public String next() {
      return sourceIter.next().getString();
    }
  }
  
  private static class IdEncodingIterator extends FilterIterator<ByteBuffer, String> {
    public IdEncodingIterator(Iterator<String> stringIter) {
      super(stringIter);
    }
    
    @Override
    public ByteBuffer next() {
      return IdCodec.encode(sourceIter.next());
    }
  }
  
  /**
   * Drains the whole source into a list sized to the bundle, sorts by natural order, then reverses
   * for Desc; for example strings c, a, b become a, b, c, or c, b, a under Desc.
   */
  private <T extends Comparable<? super T>> List<T> getSortedIds(Iterator<T> idIter) {
    List<T> idArray = new ArrayList<T>(fib.values.size());
    while (idIter.hasNext()) {
      idArray.add(idIter.next());
    }
    
    Collections.sort(idArray);
    
    if (order == IndexFieldDesc.Order.Desc) {
      Collections.reverse(idArray);
    }
    
    return idArray;
  }
  
  /**
   * With order None the literals stream through lazily, while Asc or Desc reads all of them up
   * front; checkState runs on every call before any literal is read.
   */
  @Override
  public Iterator<ByteBuffer> idBufferIterator() {
    checkState();
    
    Iterator<LiteralExpression> litIter = fib.values.iterator();
    if (order == IndexFieldDesc.Order.None) {
      if (idType == Value.Type.BINARY) {
        return new AsIsBufferIterator(litIter);
      } else {
        // If we have a String _id, we cannot return an identity iterator
        return new IdEncodingIterator(new AsIsStringIterator(litIter));
      }
    } else {
      if (idType == Value.Type.BINARY) {
        // Binary ids sort with ByteBuffer's own compareTo, which compares the remaining bytes of
        // each buffer.
        List<ByteBuffer> idList = getSortedIds(new AsIsBufferIterator(litIter));
        return idList.iterator();
      } else {
        // Sort the strings, then ENCODE them into buffers
        List<String> idList = getSortedIds(new AsIsStringIterator(litIter));
        // Because sorting happened on the strings, the buffers come out in String.compareTo order,
        // not in the order of their encoded bytes.
        return new IdEncodingIterator(idList.iterator());
      }
    }
  }
  
  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    HashMap<String, Object> myMap = new HashMap<String, Object>();
    myMap.put("streamName", this.getClass().getSimpleName());

    // The parameters entry is added only when a bundle is present; the streamName entry is always
    // added.
    if (fib != null) {
      List<String> fieldBundle = new ArrayList<String>();

      for (LiteralExpression entry : fib.values) {
        fieldBundle.add(entry.getLiteral());
      }

      HashMap<String, Object> valueMap = new HashMap<String, Object>();
      valueMap.put("fieldPath", fib.fieldPath.toString());
      valueMap.put("fieldInBundle", fieldBundle);
      myMap.put("parameters", valueMap);
    }
    planList.add(myMap);
  }
}
