/*
 * Presents a table's own _id key as an IndexDesc: a single ascending, unique, full, non-hashed
 * index on _id with no included fields. The path and fid come from the table at construction, and
 * the name is the last segment of that path. The field descriptor is one shared instance held in
 * an immutable one-element list built once in a static block. JSON output is produced by turning
 * the descriptor into a document, while getIndexInfo and the field descriptor's JSON methods throw
 * UnsupportedOperationException.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.collect.ImmutableList;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.fs.proto.Dbserver;

import java.util.Collection;
import java.util.List;

import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.json.JsonOptions;

public class IdIndexDesc implements IndexDesc {
  private final String primaryTablePath;
  private final String indexFid;
  private final String indexName;
  
  public IdIndexDesc(BaseJsonTable table) {
    primaryTablePath = table.getName();
    indexFid = table.getFidStr();
    // For "/apps/users" lastIndexOf gives 5 and the name is "users"; a path with no slash yields
    // -1, so the whole path is kept.
    indexName = primaryTablePath.substring(1 + primaryTablePath.lastIndexOf('/'));
  }

  public static boolean isIdIndex(IndexDesc indexDesc) {
    return indexDesc instanceof IdIndexDesc;
  }
  
  public String asJsonString() {
    return asJsonString(JsonOptions.DEFAULT);
  }
  
  /**
   * Serializes by building a document from this descriptor with MapRDBImpl.newDocument and
   * rendering it with the given options.
   */
  public String asJsonString(JsonOptions jsonOptions) {
    return MapRDBImpl.newDocument(this).asJsonString(jsonOptions);
  }
  
  /**
   * Describes the _id field as plain, ascending and not functional; it holds no state, so one
   * instance serves every IdIndexDesc.
   */
  private static class IdIndexFieldDesc implements IndexFieldDesc {
    public String asJsonString() {
      throw new UnsupportedOperationException();
    }
    public String asJsonString(JsonOptions jsonOptions) {
      throw new UnsupportedOperationException();
    }
    @Override public FieldPath getFieldPath() {
      return DocumentConstants.ID_FIELD;
    }
    @Override public IndexFieldDesc.Order getSortOrder() {
      return IndexFieldDesc.Order.Asc;
    }
    @Override public boolean isFunctional() {
      return false;
    }
    public String getFunctionName() {
      return null;
    }
    public boolean isOnMTime() {
      return false;
    }
}
  
  public static final IndexFieldDesc ID_INDEX_FIELD_DESC = new IdIndexFieldDesc();
  
  /**
   * Guava ImmutableList rejects mutation, so callers cannot alter these shared lists.
   */
  private static final ImmutableList<IndexFieldDesc> idIndexFieldList;
  private static final ImmutableList<IndexFieldDesc> emptyFieldList;
  
  static {
    ImmutableList.Builder<IndexFieldDesc> builder;
    
    builder = ImmutableList.builder();
    idIndexFieldList = builder.add(ID_INDEX_FIELD_DESC).build();
    
    builder = ImmutableList.builder();
    emptyFieldList = builder.build();
  }

  @Override
  public List<IndexFieldDesc> getIndexedFields() {
    return idIndexFieldList;
  }

  @Override
  public Collection<IndexFieldDesc> getIncludedFields() {
    return emptyFieldList;
  }

  @Override
  public boolean isHashed() {
    return false;
  }

  public boolean isUnique() {
    return true;
  }

  public boolean isExternal() {
    return false;
  }

  @Override
  public boolean isDisabled() {
    return false;
  }

  @Override
  public String getPrimaryTablePath() {
    return primaryTablePath;
  }

  @Override
  public String getIndexFid() {
    return indexFid;
  }

  @Override
  public String getIndexName() {
    return indexName;
  }

  public String getSystem() {
    return "maprdb";
  }

  public String getCluster() {
    return null;
  }

  public String getConnectionString() {
    return null;
  }

  /**
   * Zero partitions matches isHashed returning false.
   */
  @Override
  public int getNumHashPartitions() {
    return 0;
  }

  public Dbserver.SIndexInfo getIndexInfo() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Dbserver.SIndexInfo.Version getIndexVersion() {
    return Dbserver.SIndexInfo.Version.v6dot1;
  }

  public boolean isFullIndex() {
    return true;
  }

  public boolean isArrayIndex() {
    return false;
  }

  public IndexDesc.MissingAndNullOrdering getMissingAndNullOrdering() {
    return IndexDesc.MissingAndNullOrdering.MissingAndNullLast;
  }
}
