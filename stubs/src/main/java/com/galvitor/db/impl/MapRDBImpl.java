// Stand-in for the database client's factories of conditions, documents, builders and mutations.
package com.galvitor.db.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.ojai.DBDocumentBuilder;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.FieldPath;
import org.ojai.beans.jackson.DocumentGenerator;
import org.ojai.beans.jackson.JacksonHelper;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.Json;

public final class MapRDBImpl {

  /**
   * OJAI's own bean mapper (it knows the OJAI value types), which also writes a FieldPath as its
   * path string and leaves out a property whose getter throws.
   */
  private static final ObjectMapper BEAN_MAPPER = JacksonHelper.MAPPER.copy()
      .registerModule(new SimpleModule("DBBeanModule")
          .addSerializer(FieldPath.class, ToStringSerializer.instance)
          .setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config,
                BeanDescription beanDesc, List<BeanPropertyWriter> writers) {
              List<BeanPropertyWriter> changed = new ArrayList<>();
              for (BeanPropertyWriter writer : writers) {
                changed.add(new SkipIfGetterFails(writer));
              }
              return changed;
            }
          }));

  private MapRDBImpl() {
  }

  /** A new handle on the table at the path; TableNotFoundException if there is none. */
  public static JsonTable getTable(String path) {
    return new BaseJsonTable(MemTable.get(path));
  }

  /** A new handle on the index; TableNotFoundException if the table has no such index. */
  public static Table getIndexTable(MapRFileSystem fs, IndexDesc indexDesc) {
    MemTable table = MemTable.get(indexDesc.getPrimaryTablePath());
    MemIndex index = table.getIndex(indexDesc.getIndexName());
    if (index == null) {
      throw new TableNotFoundException(table.path + " index " + indexDesc.getIndexName());
    }
    return new MapRDBIndexImpl(table, index);
  }

  public static ConditionImpl newCondition() {
    return new ConditionImpl();
  }

  public static Document newDocument() {
    return new DBDocumentImpl();
  }

  public static Document newDocument(String json) {
    return DBDocumentImpl.copyOf(Json.newDocument(json));
  }

  /**
   * A map becomes a document of its entries (values as OJAI takes them: boxed scalars, OJAI
   * types, maps, lists, documents, ...). Any other object is written as a Java bean through
   * Jackson, so its Jackson annotations (e.g. @JsonIgnore) apply.
   */
  public static Document newDocument(Object bean) {
    if (bean instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> map = (Map<String, Object>) bean;
      return DBDocumentImpl.copyOf(Json.newDocument(map));
    }
    DocumentGenerator generator = new DocumentGenerator(new DBDocumentBuilder());
    try {
      BEAN_MAPPER.writeValue(generator, bean);
    } catch (IOException e) {
      throw new DecodingException("Failed to convert the java bean to Document", e);
    }
    return generator.getDocument();
  }

  public static DocumentBuilder newDocumentBuilder() {
    return new DBDocumentBuilder();
  }

  public static MutationImpl newMutation() {
    return new MutationImpl();
  }

  /** Writes a bean property only when its getter returns. */
  private static final class SkipIfGetterFails extends BeanPropertyWriter {
    private static final long serialVersionUID = 1L;

    SkipIfGetterFails(BeanPropertyWriter writer) {
      super(writer);
    }

    @Override
    public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider provider)
        throws Exception {
      try {
        get(bean);
      } catch (Exception e) {
        return;
      }
      super.serializeAsField(bean, gen, provider);
    }
  }
}
