/*
 * Converts rows of a Drill record batch into OJAI documents. extractFirst finds the map column
 * named "$$document", keeps its accessor and decodes row 0. extractNext reuses that accessor for
 * later rows, so extractFirst must be called first. Each row map holds the encoded id under "_id"
 * and byte arrays keyed by numeric family-id strings. With projection, these bytes are read
 * through a projecting reader into a new document; otherwise they are handed over as serialized
 * data.
 */
package com.galvitor.ojai.store.impl.results;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.ojai.DBDocumentReader2;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.ojai.store.impl.QueryContext;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.drill.common.types.TypeProtos;
import org.apache.drill.exec.proto.UserBitShared;
import org.apache.drill.exec.record.RecordBatchLoader;
import org.apache.drill.exec.record.VectorWrapper;
import org.apache.drill.exec.vector.ValueVector;
import org.apache.drill.exec.vector.complex.MapVector;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.DocumentReader;
import org.ojai.util.DocumentReaderWithProjection;
import org.ojai.util.Documents;
import org.ojai.util.FieldProjector;

public class OjaiResultProcessor implements QueryResultProcessor {

  private final QueryContext queryContext;
  private final boolean needFieldProjection;
  private final FieldProjector projector;
  /**
   * Null until extractFirst finds the document column; extractNext checks this.
   */
  private MapVector.Accessor mapAccessor;

  public OjaiResultProcessor(QueryContext queryContext) {
    this.queryContext = queryContext;
    this.needFieldProjection = queryContext.isNeedFieldProjection();
    // Built once per processor from the query's projected fields, and null when no projection is
    // needed.
    this.projector =
        needFieldProjection
            ? new FieldProjector(queryContext.getProjectedFields())
            : null;
  }

  public Document extractFirst(RecordBatchLoader loader) {
    for (VectorWrapper<?> vw : loader) {
      final ValueVector vv = vw.getValueVector();
      final UserBitShared.SerializedField serializedField = vv.getMetadata();
      String fieldName = serializedField.getNamePart().getName();
      // Only the first column with this name is used, and every other column in the batch is
      // ignored.
      if ("$$document".equals(fieldName)) {
        assert serializedField.getMajorType().getMinorType() == TypeProtos.MinorType.MAP;
        mapAccessor = (MapVector.Accessor) vv.getAccessor();
        return extractDoc(0);
      }
    }

    throw new IllegalStateException("No ValueVector containing OJAI documents was found in the record"
        + " batch");
  }

  @Override
  public Document extractNext(int rowNum) {
    Preconditions.checkState(mapAccessor != null, "extractFirst() must be called before calling extractNext().");
    return extractDoc(rowNum);
  }

  @SuppressWarnings("unchecked")
  private Document extractDoc(int iRow) {
    final Map<String, Object> rowMap = (Map<String, Object>) mapAccessor.getObject(iRow);
    // An empty row map counts as a missing row and leads to the exception at the end.
    if (rowMap.size() > 0) {
      final Map<Integer, ByteBuffer> cfIdDataMap = Maps.newHashMap();
      ByteBuffer rowkeyBuffer = null;
      for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
        if ("_id".equals(entry.getKey())) {
          rowkeyBuffer = ByteBufs.wrap((byte[])entry.getValue());
          continue;
        }
        // Each key other than "_id" must parse as an integer, or Integer.valueOf throws
        // NumberFormatException. For example, key "3" maps family id 3 to its bytes.
        cfIdDataMap.put(Integer.valueOf(entry.getKey()), ByteBufs.wrap((byte[])entry.getValue()));
      }

      final DBDocumentImpl dbDoc;
      if (needFieldProjection) {
        assert projector != null;
        // Without an "_id" entry, idValue is null and the reader's last argument becomes true.
        final KeyValue idValue = rowkeyBuffer != null ? IdCodec.decode(rowkeyBuffer) : null;
        final DocumentReader innerReader = new DBDocumentReader2(cfIdDataMap, queryContext.fieldPathToFamilyIdMap(), idValue, idValue == null);
        // Each row gets a clone of the projector rather than the shared field itself.
        final DocumentReader reader = new DocumentReaderWithProjection(innerReader, projector.cloneWithSharedProjectionTree());
        final DocumentBuilder builder = MapRDBImpl.newDocumentBuilder();

        // Copying the projecting reader into the builder yields a document that holds only the
        // projected fields.
        Documents.writeReaderToBuilder(reader, builder);

        dbDoc = (DBDocumentImpl)builder.getDocument();
        dbDoc.setId(idValue, queryContext.excludeId());
      } else {
        dbDoc = new DBDocumentImpl();
        // The raw buffers and both mapping tables are passed on unread; no decoding happens in
        // this branch.
        dbDoc.setSerializedJson(cfIdDataMap, queryContext.fieldPathToFamilyIdMap(), queryContext.familyIdToFieldPathMap(), rowkeyBuffer, queryContext.excludeId(), false, false, null, null);
      }
      return dbDoc;
    }

    // Reached only when the row map is empty.
    throw new IllegalStateException(String.format("Row %d does not exist in the ValueVector of size %d.", iRow, rowMap.size()));
  }

}
