// Stand-in for the database client's reader over the serialized column families of a row: the row
// is decoded into a document (see DBDocumentImpl for the format), which is then read in memory.
package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValue;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.SortedMap;

import org.ojai.FieldPath;

public class DBDocumentReader2 extends DBDOMDocumentReader {

  /**
   * families: family id -> buffer; familyPaths: field path -> family id; id: the row's `_id`,
   * which the reader gives first unless noId (or id is null).
   */
  public DBDocumentReader2(Map<Integer, ByteBuffer> families,
      SortedMap<FieldPath, Integer> familyPaths, KeyValue id, boolean noId) {
    super(decode(families, familyPaths, id, noId).asReader());
  }

  private static DBDocumentImpl decode(Map<Integer, ByteBuffer> families,
      SortedMap<FieldPath, Integer> familyPaths, KeyValue id, boolean noId) {
    DBDocumentImpl doc = new DBDocumentImpl();
    doc.setSerializedJson(families, familyPaths, null, null, true, false, false, null, null);
    return doc.setId(id, noId);
  }
}
