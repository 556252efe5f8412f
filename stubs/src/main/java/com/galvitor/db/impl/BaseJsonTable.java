// Stand-in for the database client's JSON table handle, over the in-memory table (MemTable): the
// OJAI document-store operations, the handle's options, tablets and tracked writes.
package com.galvitor.db.impl;

import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.google.common.collect.AbstractIterator;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.MutationOp;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;
import org.ojai.store.exceptions.FailedOp;
import org.ojai.store.exceptions.MultiOpException;
import org.ojai.util.DocumentReaderWithProjection;
import org.ojai.util.Documents;
import org.ojai.util.FieldProjector;
import org.ojai.util.Fields;
import org.ojai.util.Values;

/**
 * OJAI's rules: insert fails on an existing _id, replace on a missing one; update and increment
 * create a missing row; delete of a missing row does nothing; checkAnd* act only on an existing
 * row that matches the condition and say whether they did. A document without _id (or without the
 * field named as key) is refused with IllegalArgumentException.
 *
 * With BUFFERWRITE, writes (not checkAnd*, which first flush the handle) wait on the handle, unseen
 * by readers, until flush() or close(); their failures are thrown by flush(). With EXCLUDEID, read
 * documents have no _id field, though getId() still gives it. A projection always keeps _id
 * (subject to EXCLUDEID).
 */
public class BaseJsonTable implements JsonTable {

  /** The one column family of the stand-in tables, at the root. */
  private static final Map<Integer, String> FAMILY_NAMES = Collections.singletonMap(0, "default");

  private static final String COMMIT_CONTEXT_ERROR = "Not a writes context of table ";

  final MemTable table;
  private boolean bufferWrites;
  private boolean excludeId;
  private boolean tracking;
  private long lastTrackedWrite;

  BaseJsonTable(MemTable table) {
    this.table = table;
  }

  // ---- the handle ----

  /**
   * The table's name: the last segment of its path, as Path.getName() gives it. It is also the
   * name under which query results report a read of the table, the name that an index hint uses
   * for the table itself.
   */
  @Override
  public String getName() {
    return getPath().getName();
  }

  @Override
  public Path getPath() {
    return new Path(table.path);
  }

  public String getFidStr() {
    return table.fid;
  }

  public MapRFileSystem maprfs() {
    return MapRFileSystem.get();
  }

  public boolean isIndex() {
    return false;
  }

  /** Information on the index this handle reads; null for a table. */
  public Dbserver.SIndexInfo getIndexInfo() {
    return null;
  }

  public boolean isReadOnly() {
    return isIndex();
  }

  /** Column-family id to name. */
  public Map<Integer, String> idToCFNameMap() {
    return FAMILY_NAMES;
  }

  /** Column-family path to id. */
  public SortedMap<FieldPath, Integer> sortedByPath() {
    SortedMap<FieldPath, Integer> families = new TreeMap<>();
    families.put(FieldPath.EMPTY, 0);
    return families;
  }

  public boolean isExcludeId() {
    return excludeId;
  }

  @Override
  public BaseJsonTable setOption(Table.TableOption option, boolean value) {
    if (option == Table.TableOption.BUFFERWRITE) {
      if (!value) {
        flush();
      }
      bufferWrites = value;
    } else {
      excludeId = value;
    }
    return this;
  }

  @Override
  public MetaTable getMetaTable() {
    return new TabletMetaTable(tablets());
  }

  @Override
  public void flush() {
    table.flush(this);
  }

  @Override
  public void close() {
    flush();
  }

  // ---- reads ----

  /** The rows this handle reads, in key order. */
  Iterable<MemTable.Row> rows() {
    return table.rows.values();
  }

  /** What query results report as the table or index read. */
  String indexUsed() {
    return getName();
  }

  /**
   * The table cut into tablets of up to rowsPerTablet rows, and also where the kind of _id
   * (string, integer, binary) changes. A tablet's condition bounds _id by
   * the first ids of this and the next tablet of the same kind; a kind held by one tablet alone is
   * selected by its type when the table holds other kinds too. An empty table is one tablet.
   */
  List<TabletMetaTable.Tablet> tablets() {
    int rowsPerTablet = TabletMetaTable.rowsPerTablet();
    List<List<MemTable.Row>> groups = new ArrayList<>();
    List<String> kinds = new ArrayList<>();
    List<MemTable.Row> group = null;
    for (MemTable.Row row : rows()) {
      Value.Type type = row.doc.getId().getType();
      String kind = type == Value.Type.STRING || type == Value.Type.BINARY ? type.name() : "INTEGER";
      if (group == null || group.size() >= rowsPerTablet
          || !kind.equals(kinds.get(kinds.size() - 1))) {
        group = new ArrayList<>();
        groups.add(group);
        kinds.add(kind);
      }
      group.add(row);
    }
    List<TabletMetaTable.Tablet> tablets = new ArrayList<>();
    if (groups.isEmpty()) {
      tablets.add(new TabletMetaTable.Tablet(Collections.<MemTable.Row>emptyList(),
          new ConditionImpl().build(), tabletName(0)));
      return tablets;
    }
    boolean oneKind = new HashSet<>(kinds).size() == 1;
    for (int i = 0; i < groups.size(); i++) {
      String kind = kinds.get(i);
      Value lower = kinds.subList(0, i).contains(kind) ? groups.get(i).get(0).doc.getId() : null;
      int next = kinds.subList(i + 1, kinds.size()).indexOf(kind);
      Value upper = next < 0 ? null : groups.get(i + 1 + next).get(0).doc.getId();
      Value.Type ownKind = oneKind || lower != null || upper != null
          ? null : groups.get(i).get(0).doc.getId().getType();
      tablets.add(new TabletMetaTable.Tablet(groups.get(i), idRange(ownKind, lower, upper),
          tabletName(i)));
    }
    return tablets;
  }

  String tabletName(int i) {
    return table.path + ":tablet-" + i;
  }

  /** lower <= _id < upper (a null bound is left out), of the kind of ids of type ownKind. */
  private static QueryCondition idRange(Value.Type ownKind, Value lower, Value upper) {
    ConditionImpl range = new ConditionImpl();
    boolean both = lower != null && upper != null;
    if (both) {
      range.and();
    }
    if (lower != null) {
      is(range, DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, lower);
    }
    if (upper != null) {
      is(range, DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, upper);
    }
    if (both) {
      range.close();
    }
    if (ownKind == Value.Type.STRING || ownKind == Value.Type.BINARY) {
      range.typeOf(DocumentConstants.ID_FIELD, ownKind);
    } else if (ownKind != null) {
      // Every integer type of _id shares one kind.
      range.is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, Long.MIN_VALUE);
    }
    return range.build();
  }

  /** The condition "field op value" for an _id value. */
  private static void is(QueryCondition condition, FieldPath field, QueryCondition.Op op,
      Value value) {
    switch (value.getType()) {
    case STRING:
      condition.is(field, op, value.getString());
      break;
    case BINARY:
      condition.is(field, op, value.getBinary());
      break;
    default:
      condition.is(field, op, Values.asLong(value));
      break;
    }
  }

  /** An empty or null condition matches every document. */
  static boolean matches(QueryCondition condition, Document doc) {
    return condition == null || ((ConditionImpl) condition).evaluate(doc);
  }

  @Override
  public DBDocumentStream find() {
    return find((QueryCondition) null);
  }

  @Override
  public DBDocumentStream find(QueryCondition condition, String... fieldPaths) {
    return find(condition, fieldPaths == null ? null : Fields.toFieldPathArray(fieldPaths));
  }

  public DBDocumentStream find(QueryCondition condition) {
    return find(condition, (FieldPath[]) null);
  }

  /** The matching rows in key order, projected (null or no paths: every field). */
  public DBDocumentStream find(final QueryCondition condition, final FieldPath... fieldPaths) {
    final boolean exclude = excludeId;
    final Iterator<MemTable.Row> rows = rows().iterator();
    Iterator<Document> docs = new AbstractIterator<Document>() {
      @Override
      protected Document computeNext() {
        while (rows.hasNext()) {
          MemTable.Row row = rows.next();
          if (matches(condition, row.doc)) {
            return toResult(row, fieldPaths, exclude);
          }
        }
        return endOfData();
      }
    };
    return new DBDocumentStream(docs, indexUsed(), condition, fieldPaths);
  }

  /** The row with the encoded id if it matches, projected; else null. */
  Document findByKey(ByteBuffer rowKey, QueryCondition condition, FieldPath[] fieldPaths,
      boolean exclude) {
    MemTable.Row row = table.row(MemTable.key(rowKey));
    if (row == null || !matches(condition, row.doc)) {
      return null;
    }
    return toResult(row, fieldPaths, exclude);
  }

  public Document findById(Value id, QueryCondition condition, FieldPath... fieldPaths) {
    return findByKey(IdCodec.encode(id), condition, fieldPaths, excludeId);
  }

  public Document findById(Value id) {
    return findById(id, (QueryCondition) null);
  }

  public Document findById(Value id, FieldPath... fieldPaths) {
    return findById(id, null, fieldPaths);
  }

  public Document findById(Value id, QueryCondition condition) {
    return findById(id, condition, (FieldPath[]) null);
  }

  public Document findById(String id) {
    return findById(idValue(id));
  }

  public Document findById(String id, FieldPath... fieldPaths) {
    return findById(idValue(id), fieldPaths);
  }

  public Document findById(String id, QueryCondition condition) {
    return findById(idValue(id), condition);
  }

  public Document findById(String id, QueryCondition condition, FieldPath... fieldPaths) {
    return findById(idValue(id), condition, fieldPaths);
  }

  /** A new document of the row's fields, projected, for the reader. */
  private Document toResult(MemTable.Row row, FieldPath[] fieldPaths, boolean exclude) {
    DBDocumentImpl result;
    if (fieldPaths == null || fieldPaths.length == 0) {
      result = DBDocumentImpl.copyOf(row.doc);
    } else {
      FieldPath[] withId = Arrays.copyOf(fieldPaths, fieldPaths.length + 1);
      withId[fieldPaths.length] = DocumentConstants.ID_FIELD;
      DocumentBuilder builder = Json.newDocumentBuilder();
      Documents.writeReaderToBuilder(new DocumentReaderWithProjection(row.doc.asReader(),
          new FieldProjector(withId)), builder);
      result = DBDocumentImpl.copyOf(builder.getDocument());
    }
    if (isIndex()) {
      result.delete(MemIndex.ROW_KEY_FIELD);
    }
    return exclude ? result.setId(row.doc.getId(), true) : result;
  }

  // ---- writes ----

  private static Value idValue(String id) {
    return JsonValueBuilder.initFrom(id);
  }

  /** The value of the field, which serves as _id. */
  private static Value idOf(Document doc, FieldPath field) {
    Value id = DocumentConstants.ID_FIELD.equals(field) ? doc.getId() : doc.getValue(field);
    if (id == null) {
      throw new IllegalArgumentException("The document has no field " + field + ": " + doc);
    }
    return id;
  }

  private static Value idOf(Document doc) {
    return idOf(doc, DocumentConstants.ID_FIELD);
  }

  private static FieldPath pathOf(String field) {
    return FieldPath.parseFrom(field);
  }

  /** A copy of the document, to be stored, with the given _id. */
  private static Document newRow(Value id, Document doc) {
    DBDocumentImpl row = DBDocumentImpl.copyOf(doc);
    row.setId(id, false);
    return row;
  }

  /**
   * Runs the write now, or keeps it on the handle with BUFFERWRITE. Either way it takes the next
   * write number of the table, which tracked writes record.
   */
  private void write(Runnable write) {
    if (isReadOnly()) {
      throw new IllegalStateException("An index is read-only: " + indexUsed());
    }
    synchronized (table) {
      long seq = table.nextWriteSeq();
      if (tracking) {
        lastTrackedWrite = seq;
      }
      if (bufferWrites) {
        table.buffer(this, seq, write);
      } else {
        write.run();
      }
    }
  }

  /** One write per document; the documents that fail are reported together. */
  private void writeAll(DocumentStream stream, Function<Document, Runnable> writeOf) {
    List<FailedOp> failed = new ArrayList<>();
    for (Document doc : stream) {
      try {
        write(writeOf.apply(doc));
      } catch (RuntimeException e) {
        failed.add(new FailedOp(doc, e));
      }
    }
    if (!failed.isEmpty()) {
      throw new MultiOpException(failed);
    }
  }

  private Runnable insertWrite(final Value id, Document doc) {
    final Document row = newRow(id, doc);
    return () -> {
      if (table.row(MemTable.key(id)) != null) {
        throw new DocumentExistsException("A document with _id " + id + " exists in " + table.path);
      }
      table.put(row);
    };
  }

  private Runnable insertOrReplaceWrite(Value id, Document doc) {
    final Document row = newRow(id, doc);
    return () -> table.put(row);
  }

  private Runnable replaceWrite(final Value id, Document doc) {
    final Document row = newRow(id, doc);
    return () -> {
      if (table.row(MemTable.key(id)) == null) {
        throw new DocumentNotFoundException("No document with _id " + id + " in " + table.path);
      }
      table.put(row);
    };
  }

  private Runnable deleteWrite(final Value id) {
    final String key = MemTable.key(id);
    return () -> table.remove(key);
  }

  /** Applies the mutation to a copy of the row, or to a new row with just the _id. */
  private Runnable updateWrite(final Value id, DocumentMutation mutation) {
    final MutationImpl ops = mutationImpl(mutation);
    return () -> {
      MemTable.Row row = table.row(MemTable.key(id));
      DBDocumentImpl doc = row == null ? new DBDocumentImpl() : DBDocumentImpl.copyOf(row.doc);
      ops.applyTo(doc);
      doc.setId(id, false);
      table.put(doc);
    };
  }

  /** The mutation itself, or a MutationImpl with the same operations. */
  private static MutationImpl mutationImpl(DocumentMutation mutation) {
    if (mutation instanceof MutationImpl) {
      return (MutationImpl) mutation;
    }
    MutationImpl copy = new MutationImpl();
    for (MutationOp op : mutation) {
      FieldPath path = op.getFieldPath();
      Value value = op.getOpValue();
      switch (op.getType()) {
      case SET:
        copy.set(path, value);
        break;
      case SET_OR_REPLACE:
        copy.setOrReplace(path, value);
        break;
      case DELETE:
        copy.delete(path);
        break;
      case MERGE:
        copy.merge(path, value.getMap());
        break;
      case APPEND:
        if (value.getType() == Value.Type.ARRAY) {
          copy.append(path, value.getList());
        } else if (value.getType() == Value.Type.STRING) {
          copy.append(path, value.getString());
        } else {
          copy.append(path, value.getBinary());
        }
        break;
      default:
        increment(copy, path, value);
        break;
      }
    }
    return copy;
  }

  /** Adds "increment the field by the value" (of the value's own numeric type). */
  private static void increment(MutationImpl mutation, FieldPath path, Value inc) {
    switch (inc.getType()) {
    case BYTE:
      mutation.increment(path, inc.getByte());
      break;
    case SHORT:
      mutation.increment(path, inc.getShort());
      break;
    case INT:
      mutation.increment(path, inc.getInt());
      break;
    case LONG:
      mutation.increment(path, inc.getLong());
      break;
    case FLOAT:
      mutation.increment(path, inc.getFloat());
      break;
    case DOUBLE:
      mutation.increment(path, inc.getDouble());
      break;
    default:
      mutation.increment(path, inc.getDecimal());
      break;
    }
  }

  /**
   * Runs a conditional write now (after the handle's buffered writes): only when the row exists
   * and matches the condition.
   */
  private boolean checkAnd(Value id, QueryCondition condition,
      Function<Document, Runnable> writeOf) {
    flush();
    synchronized (table) {
      MemTable.Row row = table.row(MemTable.key(id));
      if (row == null || !matches(condition, row.doc)) {
        return false;
      }
      boolean buffering = bufferWrites;
      bufferWrites = false;
      try {
        write(writeOf.apply(row.doc));
      } finally {
        bufferWrites = buffering;
      }
      return true;
    }
  }

  @Override
  public void insert(Document doc) {
    write(insertWrite(idOf(doc), doc));
  }

  @Override
  public void insert(String id, Document doc) {
    insert(idValue(id), doc);
  }

  public void insert(Value id, Document doc) {
    write(insertWrite(id, doc));
  }

  public void insert(Document doc, FieldPath fieldAsKey) {
    write(insertWrite(idOf(doc, fieldAsKey), doc));
  }

  public void insert(Document doc, String fieldAsKey) {
    insert(doc, pathOf(fieldAsKey));
  }

  public void insert(DocumentStream stream) {
    insert(stream, DocumentConstants.ID_FIELD);
  }

  public void insert(DocumentStream stream, FieldPath fieldAsKey) {
    writeAll(stream, doc -> insertWrite(idOf(doc, fieldAsKey), doc));
  }

  public void insert(DocumentStream stream, String fieldAsKey) {
    insert(stream, pathOf(fieldAsKey));
  }

  @Override
  public void insertOrReplace(Document doc) {
    write(insertOrReplaceWrite(idOf(doc), doc));
  }

  @Override
  public void insertOrReplace(String id, Document doc) {
    insertOrReplace(idValue(id), doc);
  }

  public void insertOrReplace(Value id, Document doc) {
    write(insertOrReplaceWrite(id, doc));
  }

  public void insertOrReplace(Document doc, FieldPath fieldAsKey) {
    write(insertOrReplaceWrite(idOf(doc, fieldAsKey), doc));
  }

  public void insertOrReplace(Document doc, String fieldAsKey) {
    insertOrReplace(doc, pathOf(fieldAsKey));
  }

  public void insertOrReplace(DocumentStream stream) {
    insertOrReplace(stream, DocumentConstants.ID_FIELD);
  }

  public void insertOrReplace(DocumentStream stream, FieldPath fieldAsKey) {
    writeAll(stream, doc -> insertOrReplaceWrite(idOf(doc, fieldAsKey), doc));
  }

  public void insertOrReplace(DocumentStream stream, String fieldAsKey) {
    insertOrReplace(stream, pathOf(fieldAsKey));
  }

  public void replace(Document doc) {
    write(replaceWrite(idOf(doc), doc));
  }

  public void replace(String id, Document doc) {
    replace(idValue(id), doc);
  }

  public void replace(Value id, Document doc) {
    write(replaceWrite(id, doc));
  }

  public void replace(Document doc, FieldPath fieldAsKey) {
    write(replaceWrite(idOf(doc, fieldAsKey), doc));
  }

  public void replace(Document doc, String fieldAsKey) {
    replace(doc, pathOf(fieldAsKey));
  }

  public void replace(DocumentStream stream) {
    replace(stream, DocumentConstants.ID_FIELD);
  }

  public void replace(DocumentStream stream, FieldPath fieldAsKey) {
    writeAll(stream, doc -> replaceWrite(idOf(doc, fieldAsKey), doc));
  }

  public void replace(DocumentStream stream, String fieldAsKey) {
    replace(stream, pathOf(fieldAsKey));
  }

  public void update(String id, DocumentMutation mutation) {
    update(idValue(id), mutation);
  }

  public void update(Value id, DocumentMutation mutation) {
    write(updateWrite(id, mutation));
  }

  public void increment(String id, String field, byte inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(String id, String field, short inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(String id, String field, int inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(String id, String field, long inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(String id, String field, float inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(String id, String field, double inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(String id, String field, BigDecimal inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(Value id, String field, byte inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(Value id, String field, short inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(Value id, String field, int inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(Value id, String field, long inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(Value id, String field, float inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(Value id, String field, double inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  public void increment(Value id, String field, BigDecimal inc) {
    update(id, new MutationImpl().increment(field, inc));
  }

  @Override
  public void delete(String id) {
    delete(idValue(id));
  }

  public void delete(Value id) {
    write(deleteWrite(id));
  }

  public void delete(Document doc) {
    delete(idOf(doc));
  }

  public void delete(Document doc, FieldPath fieldAsKey) {
    delete(idOf(doc, fieldAsKey));
  }

  public void delete(Document doc, String fieldAsKey) {
    delete(doc, pathOf(fieldAsKey));
  }

  public void delete(DocumentStream stream) {
    delete(stream, DocumentConstants.ID_FIELD);
  }

  public void delete(DocumentStream stream, FieldPath fieldAsKey) {
    writeAll(stream, doc -> deleteWrite(idOf(doc, fieldAsKey)));
  }

  public void delete(DocumentStream stream, String fieldAsKey) {
    delete(stream, pathOf(fieldAsKey));
  }

  public boolean checkAndMutate(String id, QueryCondition condition, DocumentMutation mutation) {
    return checkAndMutate(idValue(id), condition, mutation);
  }

  public boolean checkAndMutate(Value id, QueryCondition condition, DocumentMutation mutation) {
    return checkAnd(id, condition, doc -> updateWrite(id, mutation));
  }

  public boolean checkAndReplace(String id, QueryCondition condition, Document doc) {
    return checkAndReplace(idValue(id), condition, doc);
  }

  public boolean checkAndReplace(Value id, QueryCondition condition, Document doc) {
    return checkAnd(id, condition, old -> insertOrReplaceWrite(id, doc));
  }

  public boolean checkAndDelete(String id, QueryCondition condition) {
    return checkAndDelete(idValue(id), condition);
  }

  public boolean checkAndDelete(Value id, QueryCondition condition) {
    return checkAnd(id, condition, doc -> deleteWrite(id));
  }

  // ---- tracked writes ----

  /** Starts recording the writes of this handle. */
  public void beginTrackingWrites() {
    if (tracking) {
      throw new IllegalStateException("Writes are tracked already on " + table.path);
    }
    tracking = true;
    lastTrackedWrite = 0;
  }

  /** Starts recording, on top of the writes of a context from endTrackingWrites(). */
  public void beginTrackingWrites(String previousWritesContext) {
    if (tracking) {
      throw new IllegalStateException("Writes are tracked already on " + table.path);
    }
    Dbserver.CommitContext previous =
        CommitContextHelper.DecodeCommitContext(previousWritesContext);
    if (!previous.getTablePath().equals(table.path)) {
      throw new IllegalArgumentException(COMMIT_CONTEXT_ERROR + table.path);
    }
    tracking = true;
    lastTrackedWrite = previous.getLastWriteSeq();
  }

  /** Stops recording; the context names the last write recorded. */
  public String endTrackingWrites() {
    if (!tracking) {
      throw new IllegalStateException("Writes are not tracked on " + table.path);
    }
    tracking = false;
    return CommitContextHelper.EncodeCommitContext(
        new Dbserver.CommitContext(table.path, lastTrackedWrite));
  }

  public void clearTrackedWrites() {
    tracking = false;
    lastTrackedWrite = 0;
  }

  /**
   * Returns once every write of the context is visible: the writes still buffered on any handle
   * of its table, up to the context's last write, are applied now.
   */
  public void waitForTrackedWrites(Dbserver.CommitContext context) {
    MemTable contextTable = MemTable.lookup(context.getTablePath());
    (contextTable == null ? table : contextTable).flushUpTo(context.getLastWriteSeq());
  }
}
