// Stand-in for the query-service cluster client (not part of Apache Drill 1.15): turns rows of the
// database stand-in into the record batches that a drillbit sends, with Drill's own vector
// writers. Fields become nullable vectors, maps become map vectors and arrays repeated vectors, as
// Drill's JSON reader makes them (a field whose type changes from row to row, or a null inside an
// array, fails as it does there).
package org.apache.drill.exec.rpc.user.clusterclient;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.rowcol.DBDocumentImpl;

import io.netty.buffer.DrillBuf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.drill.exec.memory.BufferAllocator;
import org.apache.drill.exec.proto.UserBitShared.QueryData;
import org.apache.drill.exec.proto.UserBitShared.QueryId;
import org.apache.drill.exec.record.WritableBatch;
import org.apache.drill.exec.rpc.user.QueryDataBatch;
import org.apache.drill.exec.vector.ValueVector;
import org.apache.drill.exec.vector.complex.MapVector;
import org.apache.drill.exec.vector.complex.impl.SingleMapWriter;
import org.apache.drill.exec.vector.complex.writer.BaseWriter.ListWriter;
import org.apache.drill.exec.vector.complex.writer.BaseWriter.MapWriter;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentReader;
import org.ojai.DocumentReader.EventType;
import org.ojai.types.OInterval;

final class RecordBatches {
  private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

  private RecordBatches() {
  }

  /**
   * One batch holding the rows, in order. With documentColumn, its only column is the map
   * "$$document": "_id" holds the encoded row key and each column family's serialized buffer sits
   * under the family id as a string; else each top-level field is a column. The batch body is one
   * buffer of the allocator, as it comes off the wire; the caller owns the batch.
   */
  static QueryDataBatch toBatch(BufferAllocator allocator, QueryId queryId, List<Document> rows,
                                boolean documentColumn) {
    final MapVector root = new MapVector("", allocator, null);
    final RowWriter rowWriter = new RowWriter(allocator);
    try {
      final SingleMapWriter writer = new SingleMapWriter(root, null, false);
      for (int i = 0; i < rows.size(); i++) {
        writer.setPosition(i);
        writer.start();
        if (documentColumn) {
          rowWriter.writeDocumentColumn(rows.get(i), writer.map(DocumentConstants.DOCUMENT_KEY));
        } else {
          rowWriter.writeFields(rows.get(i).asReader(), writer);
        }
        writer.end();
      }
      writer.setValueCount(rows.size());

      final List<ValueVector> columns = new ArrayList<>();
      for (ValueVector column : root) {
        columns.add(column);
      }
      // Takes the buffers over from the vectors.
      final WritableBatch writableBatch = WritableBatch.getBatchNoHV(rows.size(), columns, false);
      try {
        int length = 0;
        for (DrillBuf buffer : writableBatch.getBuffers()) {
          length += buffer.readableBytes();
        }
        final DrillBuf body = allocator.buffer(length);
        for (DrillBuf buffer : writableBatch.getBuffers()) {
          body.writeBytes(buffer, buffer.readerIndex(), buffer.readableBytes());
        }
        final QueryData header = QueryData.newBuilder()
            .setQueryId(queryId)
            .setRowCount(rows.size())
            .setDef(writableBatch.getDef())
            .build();
        final QueryDataBatch batch = new QueryDataBatch(header, body);
        // The batch keeps its own reference, like one made from a message read off the wire.
        body.release();
        return batch;
      } finally {
        writableBatch.clear();
      }
    } finally {
      rowWriter.release();
      root.close();
    }
  }

  /**
   * Writes rows through Drill's complex writers; strings and binaries are staged in a work buffer.
   */
  private static final class RowWriter {
    private final BufferAllocator allocator;
    private DrillBuf work;

    RowWriter(BufferAllocator allocator) {
      this.allocator = allocator;
      work = allocator.buffer(256);
    }

    void release() {
      work.release();
    }

    void writeDocumentColumn(Document doc, MapWriter documentMap) {
      documentMap.start();
      putBinary(IdCodec.encode(doc.getId()));
      documentMap.varBinary(DocumentConstants.ID_KEY).writeVarBinary(0, work.writerIndex(), work);
      for (Map.Entry<Integer, ByteBuffer> family : DBDocumentImpl.toFamilies(doc).entrySet()) {
        putBinary(family.getValue());
        documentMap.varBinary(String.valueOf(family.getKey())).writeVarBinary(0, work.writerIndex(), work);
      }
      documentMap.end();
    }

    /**
     * The reader stands at the start of a document; each of its fields is written into the map.
     */
    void writeFields(DocumentReader reader, MapWriter map) {
      reader.next(); // START_MAP of the document
      writeMapBody(reader, map);
    }

    private void writeMapBody(DocumentReader reader, MapWriter map) {
      EventType event;
      while ((event = reader.next()) != EventType.END_MAP) {
        final String name = reader.getFieldName();
        switch (event) {
          case NULL:
            break; // the nullable vector stays null in this row
          case START_MAP:
            final MapWriter child = map.map(name);
            child.start();
            writeMapBody(reader, child);
            child.end();
            break;
          case START_ARRAY:
            final ListWriter list = map.list(name);
            list.startList();
            writeListBody(reader, list);
            list.endList();
            break;
          case BOOLEAN:
            map.bit(name).writeBit(reader.getBoolean() ? 1 : 0);
            break;
          case STRING:
            putString(reader.getString());
            map.varChar(name).writeVarChar(0, work.writerIndex(), work);
            break;
          case BYTE:
            map.tinyInt(name).writeTinyInt(reader.getByte());
            break;
          case SHORT:
            map.smallInt(name).writeSmallInt(reader.getShort());
            break;
          case INT:
            map.integer(name).writeInt(reader.getInt());
            break;
          case LONG:
            map.bigInt(name).writeBigInt(reader.getLong());
            break;
          case FLOAT:
            map.float4(name).writeFloat4(reader.getFloat());
            break;
          case DOUBLE:
            map.float8(name).writeFloat8(reader.getDouble());
            break;
          case DECIMAL:
            // Decimals are read as doubles, as Drill does while its decimal type is switched off.
            map.float8(name).writeFloat8(reader.getDecimal().doubleValue());
            break;
          case DATE:
            map.date(name).writeDate(reader.getDate().toDaysSinceEpoch() * MILLIS_PER_DAY);
            break;
          case TIME:
            map.time(name).writeTime(reader.getTime().toTimeInMillis());
            break;
          case TIMESTAMP:
            map.timeStamp(name).writeTimeStamp(reader.getTimestamp().getMillis());
            break;
          case INTERVAL:
            final OInterval interval = reader.getInterval();
            map.interval(name).writeInterval(months(interval), interval.getDays(), millis(interval));
            break;
          case BINARY:
            putBinary(reader.getBinary());
            map.varBinary(name).writeVarBinary(0, work.writerIndex(), work);
            break;
          default:
            throw new IllegalStateException("Unexpected event " + event + " in a document");
        }
      }
    }

    private void writeListBody(DocumentReader reader, ListWriter list) {
      EventType event;
      while ((event = reader.next()) != EventType.END_ARRAY) {
        switch (event) {
          case NULL:
            throw new IllegalStateException("Null values are not supported in lists");
          case START_MAP:
            final MapWriter child = list.map();
            child.start();
            writeMapBody(reader, child);
            child.end();
            break;
          case START_ARRAY:
            final ListWriter inner = list.list();
            inner.startList();
            writeListBody(reader, inner);
            inner.endList();
            break;
          case BOOLEAN:
            list.bit().writeBit(reader.getBoolean() ? 1 : 0);
            break;
          case STRING:
            putString(reader.getString());
            list.varChar().writeVarChar(0, work.writerIndex(), work);
            break;
          case BYTE:
            list.tinyInt().writeTinyInt(reader.getByte());
            break;
          case SHORT:
            list.smallInt().writeSmallInt(reader.getShort());
            break;
          case INT:
            list.integer().writeInt(reader.getInt());
            break;
          case LONG:
            list.bigInt().writeBigInt(reader.getLong());
            break;
          case FLOAT:
            list.float4().writeFloat4(reader.getFloat());
            break;
          case DOUBLE:
            list.float8().writeFloat8(reader.getDouble());
            break;
          case DECIMAL:
            list.float8().writeFloat8(reader.getDecimal().doubleValue());
            break;
          case DATE:
            list.date().writeDate(reader.getDate().toDaysSinceEpoch() * MILLIS_PER_DAY);
            break;
          case TIME:
            list.time().writeTime(reader.getTime().toTimeInMillis());
            break;
          case TIMESTAMP:
            list.timeStamp().writeTimeStamp(reader.getTimestamp().getMillis());
            break;
          case INTERVAL:
            final OInterval interval = reader.getInterval();
            list.interval().writeInterval(months(interval), interval.getDays(), millis(interval));
            break;
          case BINARY:
            putBinary(reader.getBinary());
            list.varBinary().writeVarBinary(0, work.writerIndex(), work);
            break;
          default:
            throw new IllegalStateException("Unexpected event " + event + " in an array");
        }
      }
    }

    private static int months(OInterval interval) {
      return interval.getYears() * 12 + interval.getMonths();
    }

    private static int millis(OInterval interval) {
      return interval.getSeconds() * 1000 + interval.getMilliseconds();
    }

    private void putString(String value) {
      put(ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8)));
    }

    private void putBinary(ByteBuffer value) {
      put(value.duplicate());
    }

    /**
     * Leaves the bytes at [0, writerIndex) of the work buffer.
     */
    private void put(ByteBuffer bytes) {
      if (work.capacity() < bytes.remaining()) {
        work.release();
        work = allocator.buffer(Math.max(bytes.remaining(), 2 * work.capacity()));
      }
      work.clear();
      work.writeBytes(bytes);
    }
  }
}
