// Stand-in for the database client's document: an OJAI JSON document that can also be filled from
// the serialized column families of a row, and whose readers are the database's own.
package com.galvitor.db.rowcol;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.ojai.DBDOMDocumentReader;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * Family serialization: a row's fields other than `_id` are split among column families by the
 * family map (field path -> family id; a field goes to the family of its longest path prefix).
 * The buffer of a family holds the UTF-8 text of one JSON object with OJAI's type tags
 * ({"$numberInt":1}, {"$date":...}, {"$binary":...}, ...), whose fields are the family's fields
 * relative to the family's path. The row key holds `_id` (see IdCodec). The stand-in tables have
 * one family, id 0 at the root path, so toFamilies writes only that one.
 */
public class DBDocumentImpl extends JsonDocument {

  /** The only family of the stand-in tables: id 0, at the root. */
  private static final Integer DEFAULT_FAMILY = 0;

  /**
   * The `_id` of a document read with excludeId: not one of its fields, but still what getId()
   * gives.
   */
  private Value excludedId;

  public DBDocumentImpl() {
  }

  /**
   * Sets `_id` as the first field, or with excludeId keeps it out of the fields (getId() still
   * gives it). A null id leaves the document as it is (unless excludeId).
   */
  public DBDocumentImpl setId(Value id, boolean excludeId) {
    if (excludeId) {
      if (getValue(DocumentConstants.ID_FIELD) != null) {
        delete(DocumentConstants.ID_FIELD);
      }
      excludedId = id;
      return this;
    }
    if (id == null) {
      return this;
    }
    List<Map.Entry<String, Value>> fields = new ArrayList<>();
    for (Map.Entry<String, Value> field : this) {
      if (!DocumentConstants.ID_KEY.equals(field.getKey())) {
        fields.add(field);
      }
    }
    removeAll();
    set(DocumentConstants.ID_FIELD, id);
    for (Map.Entry<String, Value> field : fields) {
      set(child(FieldPath.EMPTY, field.getKey()), field.getValue());
    }
    return this;
  }

  /**
   * Replaces the content with the row given by its family buffers (family id -> buffer) and row
   * key, decoded at once. familyPaths gives the path of each family; the family names, the two
   * flags and the two objects after excludeId are not needed here (the callers pass false,
   * false, null, null). A null row key gives a document without `_id`; with excludeId,
   * `_id` is kept out of the fields as setId does.
   */
  public void setSerializedJson(Map<Integer, ByteBuffer> families,
      SortedMap<FieldPath, Integer> familyPaths, Map<Integer, String> familyNames,
      ByteBuffer rowKey, boolean excludeId, boolean flag1, boolean flag2, Object extra1,
      Object extra2) {
    removeAll();
    if (rowKey != null) {
      setId(IdCodec.decode(rowKey), excludeId);
    }
    // Parents come before their children in the sorted map.
    for (Map.Entry<FieldPath, Integer> family : familyPaths.entrySet()) {
      ByteBuffer buffer = families.get(family.getValue());
      if (buffer == null || !buffer.hasRemaining()) {
        continue;
      }
      byte[] json = new byte[buffer.remaining()];
      buffer.duplicate().get(json);
      try (DocumentStream stream = Json.newDocumentStream(new ByteArrayInputStream(json))) {
        for (Document familyDoc : stream) {
          for (Map.Entry<String, Value> field : familyDoc) {
            set(child(family.getKey(), field.getKey()), field.getValue());
          }
        }
      }
    }
  }

  // JsonDocument does not support clear().
  private void removeAll() {
    List<String> keys = new ArrayList<>();
    for (Map.Entry<String, Value> field : this) {
      keys.add(field.getKey());
    }
    for (String key : keys) {
      delete(child(FieldPath.EMPTY, key));
    }
  }

  /** The path of the field named name (taken as it is, not parsed) inside parent. */
  private static FieldPath child(FieldPath parent, String name) {
    return FieldPath.EMPTY.equals(parent)
        ? new FieldPath(new FieldSegment.NameSegment(name, null, false))
        : parent.cloneWithNewChild(name);
  }

  @Override
  public Value getId() {
    Value id = super.getId();
    return id != null ? id : excludedId;
  }

  @Override
  public String getIdString() {
    Value id = getId();
    return id != null ? id.getString() : null;
  }

  @Override
  public ByteBuffer getIdBinary() {
    Value id = getId();
    return id != null ? id.getBinary() : null;
  }

  /** A reader over this document in memory. */
  @Override
  public DocumentReader asReader() {
    return new DBDOMDocumentReader(super.asReader());
  }

  /** A deep copy: no container or binary of the copy is shared with the original. */
  public static DBDocumentImpl copyOf(Document doc) {
    DBDocumentImpl copy = new DBDocumentImpl();
    for (Map.Entry<String, Value> field : doc) {
      copy.set(child(FieldPath.EMPTY, field.getKey()),
          JsonValueBuilder.initFromObject(copyObject(field.getValue().getObject())));
    }
    return copy;
  }

  private static Object copyObject(Object object) {
    if (object instanceof Map) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
        map.put((String) entry.getKey(), copyObject(entry.getValue()));
      }
      return map;
    } else if (object instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object element : (List<?>) object) {
        list.add(copyObject(element));
      }
      return list;
    } else if (object instanceof Value) {
      return copyObject(((Value) object).getObject());
    } else if (object instanceof ByteBuffer) {
      ByteBuffer source = ((ByteBuffer) object).duplicate();
      ByteBuffer bytes = ByteBuffer.allocate(source.remaining());
      bytes.put(source);
      bytes.flip();
      return bytes;
    }
    // The other values (String, boxed numbers, BigDecimal, the OJAI date/time types) are immutable.
    return object;
  }

  /** The family buffers of a document for the stand-in tables: family 0, every field but `_id`. */
  public static Map<Integer, ByteBuffer> toFamilies(Document doc) {
    JsonDocument fields = new JsonDocument();
    for (Map.Entry<String, Value> field : doc) {
      if (!DocumentConstants.ID_KEY.equals(field.getKey())) {
        fields.set(child(FieldPath.EMPTY, field.getKey()), field.getValue());
      }
    }
    byte[] json = Json.toJsonString(fields, JsonOptions.WITH_TAGS).getBytes(StandardCharsets.UTF_8);
    Map<Integer, ByteBuffer> families = new HashMap<>();
    families.put(DEFAULT_FAMILY, ByteBuffer.wrap(json));
    return families;
  }
}
