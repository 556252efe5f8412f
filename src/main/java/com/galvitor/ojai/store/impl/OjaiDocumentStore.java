/*
 * Adapts one JSON table to the OJAI DocumentStore interface. Writes, deletes, increments,
 * mutations and id lookups go straight to the table through applyTableFunction or
 * applyTableFunctionVoid, which turn table-not-found and table-exists errors into store exceptions
 * that name this store. Queries are copied into an OjaiQuery, and findQuery sends each one down a
 * single plan: an empty result, a single-id lookup, an id-IN lookup, a covering or non-covering
 * secondary-index scan, a direct scan of the primary table split into scan ranges, or an SQL query
 * run by the query service. The table and admin handles are reference-counted shared resources;
 * close drops this store's references, and multi-range streams hold their own reference until they
 * are closed. setIdReturn changes the EXCLUDEID option on the shared table object, so every read
 * path sets it again before it reads.
 */
package com.galvitor.ojai.store.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.TableClosedException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.ojai.store.impl.bean.DrillConnectionParams;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.exceptions.OjaiException;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;
import org.ojai.store.exceptions.MultiOpException;
import org.ojai.store.exceptions.StoreException;
import org.ojai.store.exceptions.StoreExistsException;
import org.ojai.store.exceptions.StoreNotFoundException;
import org.ojai.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements OJAI API to provide a document interface to MapR tables.
 */
@API.NotThreadSafe
public class OjaiDocumentStore implements DocumentStore {

  private static final Logger logger = LoggerFactory.getLogger(OjaiDocumentStore.class);

  private static final String TABLET_LIMIT_NAME = "ojai.mapr.query.tablet-scan-limit";
  private static final String TABLET_LIMIT_DEFAULT = "4";
  /**
   * Largest number of tablets a direct scan may touch before findQuery prefers the query service.
   * It is read once when the class loads, so setting the property later has no effect. A value
   * that is not an integer makes class initialization fail with a NumberFormatException.
   */
  private static final int TABLET_LIMIT =
      Integer.parseInt(System.getProperty(TABLET_LIMIT_NAME, TABLET_LIMIT_DEFAULT));

  private static final String HASHED_TABLET_LIMIT_NAME = "ojai.mapr.query.hashed-tablet-scan-limit";
  private static final String HASHED_TABLET_LIMIT_DEFAULT = "32";
  /**
   * Tablet limit used instead of TABLET_LIMIT when the scanned table is an index whose index info
   * reports it as hashed; see getTabletLimit.
   */
  private static final int HASHED_TABLET_LIMIT =
      Integer.parseInt(System.getProperty(HASHED_TABLET_LIMIT_NAME, HASHED_TABLET_LIMIT_DEFAULT));

  private static final String INDEX_SELECTIVITY_MAX_NAME = "ojai.mapr.query.index-selectivity-max";
  private static final String INDEX_SELECTIVITY_MAX_DEFAULT = "1";
  /**
   * Threshold used by getBestIndex. A candidate whose rowSelectivity is at most this value passes
   * the filter even when it is neither covering nor usable for the sort. With the default of 1, a
   * candidate with selectivity 0.3 passes and one with 1.5 does not.
   */
  private static final double INDEX_SELECTIVITY_MAX =
      Double.parseDouble(System.getProperty(INDEX_SELECTIVITY_MAX_NAME, INDEX_SELECTIVITY_MAX_DEFAULT));

  /* A reference to the connection */
  private final OjaiConnection ojaiConnection;

  /**
   * The path string as given. It builds tablePath, names the store in translated exceptions and is
   * the table name written into query-service SQL.
   */
  private final String tableName;

  /**
   * The path to the JSON table
   */
  private final Path tablePath;

  /* Encapsulates all the OJAI parameters */
  private final OjaiOptions ojaiOptions;


  /**
   * Resolved from the table path in the constructor. It is the key used to look up query-service
   * parameters on the connection.
   */
  private final String clusterName;
  /**
   * Stays null until getEngineName succeeds. If the query service is disabled, getEngineName
   * throws each time and nothing is cached.
   */
  private String engineName; // initialized lazily, use getEngineName()

  /**
   * Tracks whether store was explicitly closed.
   */
  private boolean isClosed = false;

  /**
   * Field visibility ANY lets the mapper serialize the fields, private ones included, of objects
   * placed in a query plan, even when they have no getters.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper()
                              .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  /**
   * Reference-counted handle on the primary table. close releases the store's own reference.
   * getSharedIndex for the id index and multi-range streams add references of their own.
   */
  private final SharedTable sharedTable;

  /**
   * Admin used only to list candidate indexes during query planning; close releases it.
   */
  private final SharedAdmin sharedAdmin;

  /**
   * Opens the table, wraps it and an admin on the same file system in shared handles, and maps a
   * missing table to StoreNotFoundException. Other IOExceptions go through ExceptionHandler.
   */
  public OjaiDocumentStore(OjaiConnection connection, String tableName, Document options) {
    this.ojaiConnection = connection;
    this.tableName = tableName;
    this.ojaiOptions = new OjaiOptions(options);
    this.tablePath = new Path(tableName);
    try {
      clusterName = ojaiConnection.getFileSystem().getClusterName(tablePath.toUri());
      // Buffered writes are off unless the store options set
      // "ojai.mapr.documentstore.buffer-writes". The cast requires the table returned for this
      // name to be a BaseJsonTable.
      BaseJsonTable jsonTable = (BaseJsonTable)MapRDBImpl.getTable(tableName)
          .setOption(Table.TableOption.BUFFERWRITE,
              ojaiOptions.getBoolean("ojai.mapr.documentstore.buffer-writes", false));
      sharedTable = new SharedTable(jsonTable);
      AdminImpl admin = new AdminImpl(jsonTable.maprfs());
      sharedAdmin = new SharedAdmin(admin);
    } catch (TableNotFoundException e) {
      throw new StoreNotFoundException(tableName, e);
    } catch (IOException e) {
      throw ExceptionHandler.handle(e, "OjaiDocumentStore.<init>()");
    }
    // The result is discarded. isClosed is still false at this point, so the call only invokes
    // sharedTable.get().
    getTable();
  }

  /**
   * Reads sharedTable directly and does not check isClosed the way getTable does.
   */
  public MapRFileSystem maprfs() {
    return sharedTable.get().maprfs();
  }

  @VisibleForTesting
  public BaseJsonTable getTable() {
    // Every operation that reaches the table through getTable or getAdmin fails with
    // TableClosedException after close.
    if (isClosed) {
      throw new TableClosedException();
    } else {
      return sharedTable.get();
    }
  }

  private Admin getAdmin() {
    if (isClosed) {
      throw new TableClosedException();
    } else {
      return sharedAdmin.get();
    }
  }

  /**
   * JSON form of a plan built by getQueryPlan. Jackson's processing errors are IOExceptions, so
   * any serialization failure surfaces as StoreException.
   */
  public static String queryPlanToString(List<Map<String, Object>> queryPlan) {
    try {
      return objectMapper.writeValueAsString(queryPlan);
    } catch (IOException ioe) {
      throw new StoreException(ioe);
    }
  }

  public static void logQueryPlan(DocumentStream ds) {
    // Building the plan costs work, so it is skipped unless trace logging is on.
    if (!logger.isTraceEnabled()) {
      return;
    }
    if (!(ds instanceof OjaiQueryProperties)) {
      logger.trace("OjaiQueryProperties is not implemented in '{}',", ds.getClass().getSimpleName());
      return;
    }
    // The stream fills the list itself; ScanRangeProperties, for example, appends one map per
    // call.
    List<Map<String, Object>> planList = new ArrayList<>();
    ((OjaiQueryProperties)ds).getQueryPlan(planList);
    logger.trace("Ojai Query Plan: '{}'", queryPlanToString(planList));
  }

  /**
   * For the id index, the index is the primary table itself. The primary gets one more reference
   * before it is wrapped, so the store's own reference stays separate from the one the returned
   * releaser manages. Any other index is opened as its own table on the primary's file system and
   * gets a fresh SharedTable. findQuery closes the returned releaser with try-with-resources.
   */
  static SharedReleaser<BaseJsonTable> getSharedIndex(IndexDesc indexDesc, SharedTable sharedPrimaryTable) {
    SharedReleaser<BaseJsonTable> sharedReleaser;
    if (IdIndexDesc.isIdIndex(indexDesc)) {
      sharedPrimaryTable.addRef();
      sharedReleaser = new SharedReleaser<BaseJsonTable>(sharedPrimaryTable);
    } else {
      MapRFileSystem mfs = sharedPrimaryTable.get().maprfs();
      BaseJsonTable indexTable = (BaseJsonTable)MapRDBImpl.getIndexTable(mfs, indexDesc);
      logger.debug("getSharedIndex " + indexDesc.getIndexName() + " fid " + indexDesc.getIndexFid() +
          " table " + indexDesc.getPrimaryTablePath());
      SharedTable sharedIndex = new SharedTable(indexTable);
      sharedReleaser = new SharedReleaser<BaseJsonTable>(sharedIndex);
    }
    return sharedReleaser;
  }

  /**
   * On first use, reads the cluster's query-service parameters. It throws DBException when the
   * service is disabled, and otherwise caches the storage plugin name used to build SQL.
   */
  private String getEngineName() {
    if (engineName == null) {
      DrillConnectionParams connectParam = ojaiConnection.getQueryServiceParam(clusterName);
      if (!connectParam.isEnabled()) {
        throw new DBException("MapR-DB Query Service is not enabled for cluster: " + clusterName);
      }
      engineName = connectParam.getStoragePlugin();
    }
    return engineName;
  }

  @Override
  public boolean checkAndDelete(String _id, QueryCondition condition) throws StoreException {
    // The checkAnd* methods fetch the table before applyTableFunction's try block, so a closed
    // store throws TableClosedException directly. The table itself evaluates the condition and
    // applies the change.
    return applyTableFunction(getTable(), table -> table.checkAndDelete(_id, condition));
  }

  @Override
  public boolean checkAndDelete(Value value, QueryCondition condition) throws StoreException {
    return applyTableFunction(getTable(), table -> table.checkAndDelete(value, condition));
  }

  @Override
  public boolean checkAndMutate(String _id, QueryCondition condition, DocumentMutation mutation) throws StoreException {
    return applyTableFunction(getTable(), table -> table.checkAndMutate(_id, condition, mutation));
  }

  @Override
  public boolean checkAndMutate(Value value, QueryCondition condition, DocumentMutation mutation) throws StoreException {
    return applyTableFunction(getTable(), table -> table.checkAndMutate(value, condition, mutation));
  }

  @Override
  public boolean checkAndReplace(String _id, QueryCondition condition, Document document) throws StoreException {
    return applyTableFunction(getTable(), table -> table.checkAndReplace(_id, condition, document));
  }

  @Override
  public boolean checkAndReplace(Value value, QueryCondition condition, Document document) throws StoreException {
    return applyTableFunction(getTable(), table -> table.checkAndReplace(value, condition, document));
  }

  @Override
  public void close() throws StoreException {
    // Closing more than once does nothing. The first call releases the table and then the admin,
    // and only after both does it mark the store closed.
    if (isClosed) {
      return;
    } else {
      sharedTable.release();
      sharedAdmin.release();
      isClosed = true;
    }
  }

  @Override
  public void delete(String key) throws StoreException {
    // The delete, insert, insertOrReplace, replace, update and increment methods all delegate
    // through applyTableFunctionVoid. It fetches the table inside its try block and translates
    // only not-found and exists errors.
    applyTableFunctionVoid(table -> table.delete(key));
  }

  @Override
  public void delete(Value key) throws StoreException {
    applyTableFunctionVoid(table -> table.delete(key));
  }

  @Override
  public void delete(Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.delete(document));
  }

  @Override
  public void delete(DocumentStream stream) throws MultiOpException {
    // Stream variants declare MultiOpException; anything the table throws other than the two
    // translated table errors propagates unchanged.
    applyTableFunctionVoid(table -> table.delete(stream));
  }

  @Override
  public void delete(Document document, FieldPath fp) throws StoreException {
    applyTableFunctionVoid(table -> table.delete(document, fp));
  }

  @Override
  public void delete(Document document, String fieldAsKey) throws StoreException {
    applyTableFunctionVoid(table -> table.delete(document, fieldAsKey));
  }

  @Override
  public void delete(DocumentStream stream, FieldPath field) throws MultiOpException {
    applyTableFunctionVoid(table -> table.delete(stream, field));
  }

  @Override
  public void delete(DocumentStream stream, String fieldAsKey) throws MultiOpException {
    applyTableFunctionVoid(table -> table.delete(stream, fieldAsKey));
  }



  @Override
  public DocumentStream find() throws StoreException {
    // An empty built query has no condition and no projection, so it reaches findQuery's later
    // steps as a full scan of the primary table.
    Query query = new OjaiQuery().build();
    return findQuery(query);
  }

  @Override
  public DocumentStream find(String... includeFieldPath) throws StoreException {
    Query query = new OjaiQuery().select(includeFieldPath).build();
    return findQuery(query);
  }

  @Override
  public DocumentStream find(FieldPath... includeFieldPath) throws StoreException {
    Query query = new OjaiQuery().select(includeFieldPath).build();
    return findQuery(query);
  }

  // findQuery vs. find:
  // The find methods that take arguments other than a Query, such as
  // QueryCondition and FieldPaths, convert those arguments to a Query
  // and run it through findQuery.


  @Override
  public DocumentStream findQuery(String jsonQuery) throws StoreException {
    // The parsed query is serialized and parsed once more inside findQuery(Query), which works on
    // its own copy.
    QueryParser queryParser = new QueryParser();
    return findQuery(queryParser.parseQuery(jsonQuery));
  }

  /**
   * A hinted index is returned as soon as its name matches, even if it would fail the cost filter
   * below. If the hint matches nothing, selection falls back to cost. Example: a hint "idx_b" with
   * candidates named idx_a and idx_b returns idx_b without any filtering.
   */
  private EligibleIndex getBestIndex(OjaiQuery ojaiQuery, List<EligibleIndex> eligibleIndexes) {
    if (logger.isDebugEnabled()) {
      for (EligibleIndex eligibleIndex : eligibleIndexes) {
        logger.debug("Eligible indexes candidate:\n{}", eligibleIndex.toString());
      }
    }

    String indexHint = ojaiQuery.getIndexHint();
    if (indexHint != null) {
      for (EligibleIndex eligibleIndex : eligibleIndexes) {
        if (indexHint.equals(eligibleIndex.indexDesc.getIndexName())) {
          logger.debug("Using hinted index " + indexHint);
          return eligibleIndex;
        }
      }
      logger.debug("Hinted index " + indexHint + " not found");
    }
    int nIndexes = eligibleIndexes.size();
    // PriorityQueue rejects an initial capacity below 1, so an empty list must return here before
    // the queue is built.
    if (nIndexes == 0) {
      return null;
    }
    PriorityQueue<EligibleIndex> heap = new PriorityQueue<EligibleIndex>(nIndexes, EligibleIndex.COST_COMPARATOR);
    for (EligibleIndex eligibleIndex : eligibleIndexes) {
      // A candidate is kept when it is covering, selective enough or usable for the sort. With the
      // default threshold of 1, a non-covering candidate with selectivity 1.5 that cannot serve
      // the sort is dropped.
      if (  eligibleIndex.isCovering
         || eligibleIndex.rowSelectivity <= INDEX_SELECTIVITY_MAX
         || eligibleIndex.canBeUsedForSort) {
        heap.add(eligibleIndex);
      }
    }
    // The head is the cheapest candidate under COST_COMPARATOR. The result is null when every
    // candidate was filtered out, and findQuery then tries the direct scan or the query service.
    return heap.peek();
  }

  /**
   * A condition on the row key skips index selection. It builds a synthetic candidate on the
   * primary table's id index: covering, with no scan fields, not an array index and not usable for
   * sort, with the primary's scan stats. Otherwise the query lists candidates through the admin
   * and getBestIndex picks one. IOExceptions from either path become StoreException.
   */
  private EligibleIndex getEligibleIndex(OjaiQuery ojaiQuery) {
    try {
      if (ojaiQuery.hasRowKeyCondition()) {
        logger.debug("Query has a condition on {} field. Forcing scan on the primary table.",
            "$$row_key");
        int scanFields = 0;
        boolean isCovering = true;
        boolean isArrayIndex = false;
        boolean needsSort = ojaiQuery.needsSort();
        boolean canUseIndexForSort = false;

        BaseJsonTable table = sharedTable.get();
        IndexDesc idIndexDesc = new IdIndexDesc(table);

        List<FieldPath> sortLimitExtras = ojaiQuery.getSortLimitExtras();
        ScanStats tableStats;
        // try-with-resources closes the meta table once the stats are read.
        try (MetaTable metaTable = table.getMetaTable()) {
          tableStats = metaTable.getScanStats();
        }

        return new EligibleIndex(idIndexDesc,
            scanFields, isCovering, isArrayIndex, needsSort, canUseIndexForSort, sortLimitExtras, ojaiConnection, ojaiQuery, null, tableStats, sharedTable);
      }
      List<EligibleIndex> eligibleIndexes = ojaiQuery.getEligibleIndexes(getAdmin(), tablePath, sharedTable, ojaiConnection);
      return getBestIndex(ojaiQuery, eligibleIndexes);
    } catch (IOException ioe) {
      throw new StoreException(ioe);
    }
  }

  /**
   * Combines one scan range's bounds with the user's condition. Example: range "a >= 10" and user
   * "b = 3" become "a >= 10 AND b = 3". With a null or empty user condition the range condition
   * alone is used; with an empty range condition the user condition alone is used.
   */
  private static QueryCondition getCompleteScanCondition(QueryCondition userCond, ScanRange scanRange) {
    QueryCondition rangeCondition = scanRange.getCondition();
    if (userCond == null || userCond.isEmpty()) {
      return rangeCondition;
    } else if (rangeCondition.isEmpty()) {
      return userCond;
    } else {
      QueryCondition scanCondition = MapRDBImpl.newCondition()
          .and()
          .condition(rangeCondition, false)
          .condition(userCond, false)
          .close()
          .build();

      // Set the useIdxFieldTill from the user condition
      ((ConditionImpl)scanCondition).setUseIdxFieldTill(((ConditionImpl) userCond).getUseIdxFieldTill());
      return scanCondition;
    }
  }

  /**
   * Plan entry for one range of a multi-range scan. It reports the DIRECT path, the index name for
   * an index table or the table name otherwise, and the range's condition and locations.
   */
  private static class ScanRangeProperties implements OjaiQueryProperties {

    private final String indexUsed;
    private final ScanRange scanRange;

    public ScanRangeProperties(JsonTable table, ScanRange scanRange) {
      BaseJsonTable baseTable = (BaseJsonTable) table;
      if (baseTable.isIndex()) {
        indexUsed = baseTable.getIndexInfo().getIndexName();
      } else {
        indexUsed = baseTable.getName();
      }
      this.scanRange = scanRange;
    }

    @Override
    public OjaiQueryProperties.QueryPath getQueryPath() {
      return OjaiQueryProperties.QueryPath.DIRECT;
    }

    @Override
    public String getIndexUsed() {
      return indexUsed;
    }

    @Override
    public void getQueryPlan(List<Map<String, Object>> planList) {
      // Each call appends exactly one map of the form {"ScanRange": {"cond": ..., "locations":
      // ...}} to the caller's list.
      Map<String, Object> queryPlan = new HashMap<>();
      planList.add(queryPlan);
      Map<String, Object> scan = new HashMap<>();
      queryPlan.put("ScanRange", scan);
      scan.put("cond", scanRange.getCondition());
      scan.put("locations", scanRange.getLocations());
    }
  }

  @FunctionalInterface
  interface TableOperation<T> {
    T apply(BaseJsonTable table);
  }
  @FunctionalInterface
  interface TableOperationVoid {
    void apply(BaseJsonTable table);
  }

  /**
   * Appends the fields the sort and limit step needs to the user's projection. Example: select [a,
   * b] with extras [c] gives [a, b, c], and duplicates are kept. Null extras return the projection
   * unchanged. When both sides are empty, or the projection is null and the extras are empty, the
   * result is null, which createDocumentStream treats as no projection.
   */
  private static FieldPath[] addExtraFields(FieldPath[] selectFieldPaths, List<FieldPath> extras) {
    int arraySize = 0;
    if (extras == null) {
      return selectFieldPaths;
    }
    arraySize += extras.size();
    if (selectFieldPaths != null) {
      arraySize += selectFieldPaths.length;
    }
    if (arraySize == 0) {
      return null;
    }
    FieldPath[] fieldPaths = new FieldPath[arraySize];
    int destPosition = 0;
    if (selectFieldPaths != null) {
      System.arraycopy(selectFieldPaths, 0, fieldPaths, 0, selectFieldPaths.length);
      destPosition = selectFieldPaths.length;
    }
    for (FieldPath extra : extras) {
      fieldPaths[destPosition++] = extra;
    }
    return fieldPaths;

  }

  /**
   * Asks the meta table for scan ranges: all ranges when cond is null, otherwise those the
   * condition may touch. Zero ranges give an empty stream. One range gives a single find on that
   * range's combined condition. Several give a UnionDocumentStream that opens one find per range,
   * lazily and in list order.
   */
  private static QueryResult createDocumentStream(final SharedResource<BaseJsonTable> sharedTable, FieldPath[] fieldPaths, QueryCondition cond) {
    final BaseJsonTable table = sharedTable.get();
    List<ScanRange> scanRanges;

    try (MetaTable metaTable = table.getMetaTable()) {
      scanRanges = cond == null
          ? metaTable.getScanRanges()
          : metaTable.getScanRanges(cond);
    } catch (IOException ex) {
      // A failure while reading ranges surfaces as OjaiException, not StoreException.
      throw new OjaiException(ex);
    }

    int nRanges = scanRanges.size();
    if (nRanges == 0) {
      return new EmptyQueryStream();

    } else if (nRanges == 1) {
      QueryCondition scanCondition = getCompleteScanCondition(cond, scanRanges.get(0));

      final QueryResult docStream;
      if (fieldPaths == null) {
        docStream = table.find(scanCondition);
      } else {
        docStream = table.find(scanCondition, fieldPaths);
      }
      return docStream;

    } else {
      // The union stream keeps reading the table after findQuery's try-with-resources has closed
      // the index releaser, so it holds its own reference until it is closed.
      sharedTable.addRef(); // released in closeDerived() below
      final String indexUsed;
      // Reported through getIndexUsed. Index tables report the index name, and the primary reports
      // the table name.
      if (table instanceof MapRDBIndexImpl) {
        indexUsed = ((MapRDBIndexImpl) table).getIndexName();
      } else {
        indexUsed = table.getName();
      }
      // Shared by successive create calls: each call consumes the next range, and null tells the
      // union that no ranges remain. Reading the ranges from more than one thread at a time is not
      // supported.
      final Iterator<? extends ScanRange> rangeIter = scanRanges.iterator();
      return new UnionDocumentStream(
          new DocumentStreamFactory() {
            @Override
            public DocumentStream create() {
              if (!rangeIter.hasNext()) {
                return null;
              }
              ScanRange scanRange = rangeIter.next();
              QueryCondition scanCondition = OjaiDocumentStore.getCompleteScanCondition(cond, scanRange);
              final DocumentStream docStream;
              if (fieldPaths == null) {
                docStream = table.find(scanCondition);
              } else {
                docStream = table.find(scanCondition, fieldPaths);
              }
              return docStream;
            }

            @Override
            public Iterator<OjaiQueryProperties> iterator() {
              return new Iterator<OjaiQueryProperties>() {
                // A fresh iterator over the same list, separate from rangeIter, so listing plan
                // properties never consumes ranges the union still has to read.
                private final Iterator<? extends ScanRange> ri = scanRanges.iterator();
                @Override
                public boolean hasNext() {
                  return ri.hasNext();
                }
                @Override
                public OjaiQueryProperties next() {
                  ScanRange scanRange = ri.next();
                  return new ScanRangeProperties(table, scanRange);
                }
              };
            }
          }) {
        @Override
        protected void closeDerived() {
          // Balances the addRef taken when this stream was created; it runs before the union's own
          // cleanup.
          sharedTable.release(); // addRef() when UnionDocumentStream created.
          super.closeDerived();
        }

        @Override
        public String getIndexUsed() {
          return indexUsed;
        }
      };
    }
  }

  /**
   * No document and no table name, but the projection is kept. Callers return this for
   * always-false conditions and for an id lookup with no usable id.
   */
  private static QueryResult createEmptyStream(FieldPath[] fieldPaths) {
    return new MaterializedDocumentStream(null, OjaiQueryProperties.QueryPath.DIRECT, null, fieldPaths);
  }

  /**
   * Hashed indexes get the larger HASHED_TABLET_LIMIT. Every other table, including the primary,
   * gets TABLET_LIMIT. The index info is read through applyTableFunction, so table errors are
   * translated.
   */
  private int getTabletLimit(BaseJsonTable table) {
    if (table.isIndex()) {
      Dbserver.SIndexInfo indexInfo = applyTableFunction(table, jsonTable -> jsonTable.getIndexInfo());
      if (indexInfo.getHashed()) {
        return HASHED_TABLET_LIMIT;
      }
    }
    return TABLET_LIMIT;
  }


  /**
   * Projection for the index side of a non-covering plan, which needs only each row's _id to look
   * the row up in the primary table.
   */
  private static final FieldPath[] SELECT_ROWKEY = new FieldPath[]{DocumentConstants.ID_FIELD};


  @Override
  public QueryResult find(Query query) throws StoreException {
    // The cast throws ClassCastException if the chosen plan returns a stream that is not a
    // QueryResult.
    return (QueryResult) findQuery(query);
  }

  /**
   * Plans are tried in a fixed order: always-false, id equality, id IN, secondary index, direct
   * scan, and finally the query service. The first plan that applies returns, so reordering these
   * steps changes which plan a query gets.
   */
  @Override
  public DocumentStream findQuery(Query userQuery) throws StoreException {
    Preconditions.checkNotNull(userQuery, "Query must be non-null");
    Preconditions.checkArgument(userQuery.isBuilt(), "Query is not built");
    Preconditions.checkArgument(
        userQuery instanceof OjaiQuery,
        "Query argument is not a MapR OJAI query");

    // Work on a copy re-parsed from the query's JSON form,
    // carrying over the commit context of the user's query.
    String jsonQuery = userQuery.asJsonString();
    // Later planning works on this private copy. The user's query object is read only for its
    // commit context.
    OjaiQuery ojaiQuery = (OjaiQuery) new QueryParser().parseQuery(jsonQuery);
    OjaiQuery userOjaiQuery = (OjaiQuery) userQuery;
    ojaiQuery.setCommitContext(userOjaiQuery.getCommitContext());

    // Fetched before any planning, so a closed store fails before the query is analysed.
    BaseJsonTable table = getTable();  // throws if the store was closed.

    QueryAnalyzer queryAnalyzer = ojaiQuery.getQueryAnalyzer();

    FieldPath[] fieldPaths = ojaiQuery.getSelectListAsArray();

    // A condition that can never match returns at once, without touching the table.
    if (queryAnalyzer.isAlwaysFalse()) {
      return createEmptyStream(fieldPaths);
    }

    Map<FieldPath, List<NaryOperator>> topRelations = queryAnalyzer.getTopRelations();
    // The shortcuts below apply only when _id appears among the top-level relations and no
    // predicate involves another field.
    if (topRelations.get(DocumentConstants.ID_FIELD) != null) {
      Set<Expression> otherPredicates = queryAnalyzer.getOtherPredicates();
      // The rowkey is used only when there are no predicates on other fields.
      if (otherPredicates.size() == 0) {
        if (queryAnalyzer.isIdEquals()) {
          Value id = queryAnalyzer.getIdForLookup();
          // An id equality whose lookup value comes back null matches nothing, so the result is an
          // empty stream rather than a table read.
          if (id == null) {
            return createEmptyStream(fieldPaths);
          }
          return _findById(id, ojaiQuery.includeId(), fieldPaths);
        }

        // IdDocumentStream returns docs by rowkey order, not by user-specified order.
        // So, if there is a user-specified sort order, then we must not take this path.
        // Note that we only support the sort on id combined with id IN.
        Set<FieldPath> sortFields = ojaiQuery.getOrderByFields();
        int nSortFields = sortFields.size();
        boolean hasSort = nSortFields > 0;
        // Example: order by _id alone gives true and keeps the id-IN path open; order by _id then
        // name gives false, and the query falls through to index and scan planning.
        boolean sortOnId = nSortFields == 1 && sortFields.contains(DocumentConstants.ID_FIELD);

        // The ids from the IN list are streamed in the ordering requested for _id. RowkeyLookup
        // fetches each row from the primary table with no extra condition.
        if (ojaiQuery.isIdIn() && (!hasSort || sortOnId)) {
          setIdReturn(table, ojaiQuery.includeId());
          IdDocumentStream idDocStream = new IdDocumentStream(
              ojaiConnection, queryAnalyzer.getFieldInBundle(), ojaiQuery.getFieldOrdering(DocumentConstants.ID_FIELD));
          RowkeyLookup rowkeyLookup = new RowkeyLookup(idDocStream, sharedTable, null, fieldPaths);
          logQueryPlan(rowkeyLookup);
          return rowkeyLookup;
        }
      }
    }
    // The full original condition. The direct scan uses it for tablet stats and scanning, and a
    // non-covering lookup uses it as the final filter.
    QueryCondition queryCondition = ojaiQuery.getCondition();

    // Try secondary index find if all predicates are on indexed fields
    // If getForceDrill() is true, then clearly, we should not look for an index,
    // and just run the query in Drill.
    if (queryAnalyzer.canUseOneIndex() && !ojaiQuery.getForceDrill()) {
      // Null means no candidate passed getBestIndex, and planning continues with the direct scan.
      EligibleIndex bestIndex = getEligibleIndex(ojaiQuery);
      if (bestIndex != null) {
        logger.debug("Selected Index:\n{}", bestIndex.toString());
        IndexDesc indexDesc = bestIndex.indexDesc;
        // The releaser is closed when this block ends, even though the returned stream may still
        // be reading the index.
        try (SharedReleaser<BaseJsonTable> autoReleasedIndex = getSharedIndex(indexDesc, sharedTable)) {
          SharedResource<BaseJsonTable> sharedIndex = autoReleasedIndex.getSharedResource();
          // A covering index holds every field the query needs, so the whole answer, sort and
          // limit extras included, is read from the index alone.
          if (bestIndex.isCovering) {
            setIdReturn(sharedIndex.get(), ojaiQuery.includeId());
            QueryResult docStream = createDocumentStream(sharedIndex,
                addExtraFields(fieldPaths, bestIndex.sortLimitExtras),
                bestIndex.prunedCondition);
            // Results from an array index are passed through DedupStream before decoration.
            if (bestIndex.isArrayIndex) {
              docStream = new DedupStream(docStream);
            }
            // The decorator receives whether the index order satisfies the sort, the extra fields
            // added to the projection, and the shared index handle.
            return ojaiQuery.decorateStream(docStream, ojaiConnection, bestIndex.canBeUsedForSort, bestIndex.sortLimitExtras,
                sharedIndex);
          } else if (!ojaiQuery.getForceNonCoveringSort() || ojaiQuery.isSortLimit()) {
            // Non-covering plan: read the rowkeys from the index,
            // then look up the rows in the primary table.
            setIdReturn(sharedIndex.get(), ojaiQuery.includeId());
            // This branch runs unless forceNonCoveringSort is set on a query that is not a
            // sort-limit. In that case the index is skipped and the query goes on to the direct
            // scan or query-service steps.
            DocumentStream indexStream = createDocumentStream(sharedIndex, SELECT_ROWKEY,
                bestIndex.prunedCondition);
            // The lookup reads from the primary table, so its _id option is set as well,
            // separately from the index's.
            setIdReturn(table, ojaiQuery.includeId());

            if (bestIndex.isArrayIndex) {
              indexStream = new DedupStream(indexStream);
            }
            // The lookup gets the original query condition as well, so that
            // rows allowed only by the pruned condition are not returned.
            RowkeyLookup rowkeyLookup = new RowkeyLookup(indexStream, sharedTable,
                queryCondition,
                addExtraFields(fieldPaths, bestIndex.sortLimitExtras));
            // Decorated against the primary table's shared handle, because the rows come from the
            // primary.
            return ojaiQuery.decorateStream(rowkeyLookup, ojaiConnection, bestIndex.canBeUsedForSort, bestIndex.sortLimitExtras, sharedTable);
          }
        }
      }
    }

    // Queries with multiple open array fields in their condition's field path,
    // e.g. 'a[][]' or 'a[].b[]', are run with the direct API.

    boolean runDirect = false;
    // Only array queries whose condition opens more than one array level force the direct path.
    // The query service cannot run them, so forcing it is rejected with DBException.
    if(ojaiQuery.isArrayQuery() && ojaiQuery.hasMultiLevelArrayCondition()) {
        if (ojaiQuery.getForceDrill()) {
            throw new DBException("Queries with multiple open array fields in " +
                "its condition's field path, e.g. 'a[][]' or 'a[].b[]', " +
                "can not be executed by Drill");
        }
        runDirect = true;
    }

    // && binds tighter than ||. Example: a query with an order by but no limit and no force flags
    // fails every part of this test and skips straight to the query service.
    if (ojaiQuery.getForceDirect() || runDirect || !ojaiQuery.getForceDrill() &&
            (ojaiQuery.isSortLimit() || !ojaiQuery.hasOrderBy())) {
      // try-with-resources closes the primary's meta table. getScanStats counts the tablets the
      // condition touches.
      try (MetaTable primaryMetaTable = applyTableFunction(table, jsonTable -> jsonTable.getMetaTable())) {
        ScanStats scanStats = primaryMetaTable.getScanStats(queryCondition);
        int nTablets = scanStats.getTabletCount();
        // table is the primary here, so this is TABLET_LIMIT unless the table reports itself as a
        // hashed index.
        int tabletLimit = getTabletLimit(table);
        // The tablet limit only matters while the query service is enabled. With the default of 4,
        // a scan touching 5 tablets goes to Drill if Drill is available and is scanned directly
        // otherwise. A forced direct query or a multi-level array condition always scans directly,
        // whatever the count.
        if (ojaiQuery.getForceDirect() || runDirect || nTablets <= tabletLimit || !isQueryServiceEnabled()) {
          // The option is set on the shared primary table that createDocumentStream will read.
          setIdReturn(sharedTable.get(), ojaiQuery.includeId());
          List<FieldPath> sortLimitExtras = ojaiQuery.getSortLimitExtras();

          QueryResult docStream = createDocumentStream(sharedTable,
              addExtraFields(fieldPaths, sortLimitExtras),
              queryCondition);
          // ojaiQuery.isSortOnId() takes the place of the index's sort flag that the index paths
          // pass.
          return ojaiQuery.decorateStream(docStream, ojaiConnection, ojaiQuery.isSortOnId(), sortLimitExtras, sharedTable);
        }
      } catch (IOException ex) {
        // Errors from reading scan stats become StoreException.
        throw new StoreException(ex);
      }
    }

    // Reached when no earlier plan returned. getEngineName throws DBException here if the query
    // service is disabled for this cluster.
    try {
      // If all else fails, use Drill.
      String sql = ojaiQuery.buildSqlString(getEngineName(), tableName);
      // The context carries the SQL text, the cluster, and both directions of the table's mapping
      // between column family ids and field paths.
      QueryContext queryContext = QueryContext.newBuilder(sql)
          .clusterName(clusterName)
          .familyIdToFieldPathMap(table.idToCFNameMap())
          .fieldPathToFamilyIdMap(table.sortedByPath())
          .query(ojaiQuery)
          .build();
      // The stream is given the shared primary table handle along with the query context.
      QueryResult drillStream = ojaiQuery.createDrillStream(ojaiConnection, sharedTable, queryContext);
      logQueryPlan(drillStream);
      return drillStream;
    } catch(NoClassDefFoundError e) {
      // Thrown when the classes needed for the query service are not on the classpath.
      throw new DrillNotInClasspathException(e);
    }
  }

  private boolean isQueryServiceEnabled() {
    // Asked on every call, unlike engineName, which is cached after the first success.
    return ojaiConnection.getQueryServiceParam(clusterName).isEnabled();
  }

  /**
   * Sets EXCLUDEID to the opposite of includeId on the table object, where it stays until the next
   * call changes it. It returns what setOption returns, so the findById methods can pass it
   * straight to applyTableFunction.
   */
  private static BaseJsonTable setIdReturn(BaseJsonTable table, boolean includeId) {
    return table.setOption(Table.TableOption.EXCLUDEID, !includeId);
  }



  private QueryResult _findById(Value idValue, boolean includeId, FieldPath... fieldPaths) {
    BaseJsonTable table = getTable();
    setIdReturn(table, includeId);
    final Document doc;
    // A null or empty projection reads the whole document; otherwise only the listed fields are
    // read.
    if (fieldPaths == null || fieldPaths.length == 0) {
      doc = applyTableFunction(table, jsonTable -> jsonTable.findById(idValue));
    } else {
      doc = applyTableFunction(table, jsonTable -> jsonTable.findById(idValue, fieldPaths));
    }
    // The single lookup result is wrapped as a one-document DIRECT stream, so callers get the same
    // stream type as from a scan.
    MaterializedDocumentStream mds = new MaterializedDocumentStream(
        doc, OjaiQueryProperties.QueryPath.DIRECT, table.getName());
    logQueryPlan(mds);
    return mds;
  }

  @Override
  public DocumentStream find(QueryCondition condition) throws StoreException {
    // The condition is wrapped in a built query, so the same checks and planning in findQuery
    // apply.
    OjaiQuery ojaiQuery = new OjaiQuery().where(condition).build();
    return findQuery(ojaiQuery);
  }

  @Override
  public DocumentStream find(QueryCondition condition, String... includeFieldPath) throws StoreException {
    OjaiQuery ojaiQuery = new OjaiQuery().select(includeFieldPath).where(condition).build();
    return findQuery(ojaiQuery);
  }

  @Override
  public DocumentStream find(QueryCondition condition, FieldPath... fieldPath) throws StoreException {
    OjaiQuery ojaiQuery = new OjaiQuery().select(fieldPath).where(condition).build();
    return findQuery(ojaiQuery);
  }

  @Override
  public void flush() throws StoreException {
    // Sends any buffered writes to the table; the table was opened with buffer-writes from the
    // store options.
    applyTableFunctionVoid(table -> table.flush());
  }

  @Override
  public void increment(String key, String field, byte inc) throws StoreException {
    // Each increment overload keeps its numeric type by passing inc to the table method of the
    // same signature.
    applyTableFunctionVoid(table -> table.increment(key, field, inc));
  }

  @Override
  public void increment(String key, String field, short inc) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, inc));
  }

  @Override
  public void increment(String key, String field, int inc) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, inc));
  }

  @Override
  public void increment(String key, String field, long inc) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, inc));
  }

  @Override
  public void increment(String key, String field, float inc) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, inc));
  }

  @Override
  public void increment(String key, String field, double inc) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, inc));
  }

  @Override
  public void increment(String key, String field, BigDecimal inc) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, inc));
  }

  @Override
  public void increment(Value key, String field, byte v) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, v));
  }

  @Override
  public void increment(Value key, String field, short v) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, v));
  }

  @Override
  public void increment(Value key, String field, int v) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, v));
  }

  @Override
  public void increment(Value key, String field, long v) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, v));
  }

  @Override
  public void increment(Value key, String field, float v) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, v));
  }

  @Override
  public void increment(Value key, String field, double v) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, v));
  }

  @Override
  public void increment(Value key, String field, BigDecimal v) throws StoreException {
    applyTableFunctionVoid(table -> table.increment(key, field, v));
  }

  @Override
  public void insert(Document document) throws StoreException {
    // Inserts delegate unchanged; a stream insert may fail with MultiOpException as well as the
    // two translated table errors.
    applyTableFunctionVoid(table -> table.insert(document));
  }

  @Override
  public void insert(DocumentStream stream) throws MultiOpException {
    applyTableFunctionVoid(table -> table.insert(stream));
  }

  @Override
  public void insert(String key, Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.insert(key, document));
  }

  @Override
  public void insert(Value key, Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.insert(key, document));
  }

  @Override
  public void insert(Document document, FieldPath field) throws StoreException {
    applyTableFunctionVoid(table -> table.insert(document, field));
  }

  @Override
  public void insert(Document document, String fieldAsKey) throws StoreException {
    applyTableFunctionVoid(table -> table.insert(document, fieldAsKey));
  }

  @Override
  public void insert(DocumentStream stream, FieldPath field) throws MultiOpException {
    applyTableFunctionVoid(table -> table.insert(stream, field));
  }

  @Override
  public void insert(DocumentStream stream, String fieldAsKey) throws MultiOpException {
    applyTableFunctionVoid(table -> table.insert(stream, fieldAsKey));
  }


  @Override
  public void insertOrReplace(Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.insertOrReplace(document));
  }

  @Override
  public void insertOrReplace(DocumentStream stream) throws MultiOpException {
    applyTableFunctionVoid(table -> table.insertOrReplace(stream));
  }

  @Override
  public void insertOrReplace(String key, Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.insertOrReplace(key, document));
  }

  @Override
  public void insertOrReplace(Value _id, Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.insertOrReplace(_id, document));
  }

  @Override
  public void insertOrReplace(Document document, FieldPath field) throws StoreException {
    applyTableFunctionVoid(table -> table.insertOrReplace(document, field));
  }

  @Override
  public void insertOrReplace(Document document, String fieldAsKey) throws StoreException {
    applyTableFunctionVoid(table -> table.insertOrReplace(document, fieldAsKey));
  }

  @Override
  public void insertOrReplace(DocumentStream stream, FieldPath field) throws MultiOpException {
    applyTableFunctionVoid(table -> table.insertOrReplace(stream, field));
  }

  @Override
  public void insertOrReplace(DocumentStream stream, String fieldAsKey) throws MultiOpException {
    applyTableFunctionVoid(table -> table.insertOrReplace(stream, fieldAsKey));
  }

  @Override
  public boolean isReadOnly() {
    // Reads the table's flag through applyTableFunction, so a closed store throws before the
    // lambda runs.
    return applyTableFunction(getTable(), table -> table.isReadOnly());
  }

  @Override
  public void replace(Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.replace(document));
  }

  @Override
  public void replace(DocumentStream stream) throws MultiOpException {
    applyTableFunctionVoid(table -> table.replace(stream));
  }

  @Override
  public void replace(String _id, Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.replace(_id, document));
  }

  @Override
  public void replace(Value value, Document document) throws StoreException {
    applyTableFunctionVoid(table -> table.replace(value, document));
  }

  @Override
  public void replace(Document document, FieldPath field) throws StoreException {
    applyTableFunctionVoid(table -> table.replace(document, field));
  }

  @Override
  public void replace(Document document, String fieldAsKey) throws StoreException {
    applyTableFunctionVoid(table -> table.replace(document, fieldAsKey));
  }

  @Override
  public void replace(DocumentStream stream, FieldPath field) throws MultiOpException {
    applyTableFunctionVoid(table -> table.replace(stream, field));
  }

  @Override
  public void replace(DocumentStream stream, String fieldAsKey) throws MultiOpException {
    applyTableFunctionVoid(table -> table.replace(stream, fieldAsKey));
  }

  @Override
  public void update(String _id, DocumentMutation mutation) throws StoreException {
    applyTableFunctionVoid(table -> table.update(_id, mutation));
  }

  @Override
  public void update(Value value, DocumentMutation mutation) throws StoreException {
    applyTableFunctionVoid(table -> table.update(value, mutation));
  }

  @Override
  public String endTrackingWrites() throws StoreException {
    // Returns the writes context string the table produces; a later beginTrackingWrites(String)
    // can take it.
    return applyTableFunction(getTable(), table -> table.endTrackingWrites());
  }

  @Override
  public void beginTrackingWrites() throws StoreException {
    applyTableFunctionVoid(table -> table.beginTrackingWrites());
  }

  @Override
  public void beginTrackingWrites(String previousWritesContext) throws StoreException,
      IllegalArgumentException, IllegalStateException {
    // A null context is rejected with NullPointerException before the table is reached.
    Preconditions.checkNotNull(previousWritesContext);
    applyTableFunctionVoid(table -> table.beginTrackingWrites(previousWritesContext));
  }

  @Override
  public void clearTrackedWrites() throws StoreException {
    applyTableFunctionVoid(table -> table.clearTrackedWrites());
  }

  public OjaiOptions getStoreOptions() {
    // Returns the options object itself, not a copy.
    return ojaiOptions;
  }

  @Override
  public Document findById(String key) throws StoreException {
    Preconditions.checkNotNull(key);
    // Lookups without a projection always include _id, so EXCLUDEID is cleared first.
    return applyTableFunction(setIdReturn(getTable(), true), table -> table.findById(key));
  }

  @Override
  public Document findById(Value key) throws StoreException {
    Preconditions.checkNotNull(key);
    return applyTableFunction(setIdReturn(getTable(), true), table -> table.findById(key));
  }

  /**
   * Decides whether a projected lookup returns _id. A null projection means all fields, so the
   * answer is true. Example: [a, _id] gives true, while [a] or an empty array gives false, and the
   * lookup then excludes _id.
   */
  private static boolean hasId(FieldPath[] fieldPaths) {
    if (fieldPaths == null) {
      return true;
    }
    for (FieldPath fieldPath : fieldPaths) {
      if (fieldPath.equals(DocumentConstants.ID_FIELD)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Document findById(String key, FieldPath... fieldPaths) throws StoreException {
    Preconditions.checkNotNull(key);
    return applyTableFunction(setIdReturn(getTable(), hasId(fieldPaths)), table -> table.findById(key, fieldPaths));
  }

  @Override
  public Document findById(String key, String... fieldPaths) throws StoreException {
    // The String form converts its names with Fields.toFieldPathArray and reuses the FieldPath
    // overload's checks.
    return findById(key, Fields.toFieldPathArray(fieldPaths));
  }

  @Override
  public Document findById(Value key, String... fieldPaths) throws StoreException {
    return findById(key, Fields.toFieldPathArray(fieldPaths));
  }

  @Override
  public Document findById(Value key, FieldPath... fieldPaths) throws StoreException {
    Preconditions.checkNotNull(key);
    return applyTableFunction(setIdReturn(getTable(), hasId(fieldPaths)), table -> table.findById(key, fieldPaths));
  }

  @Override
  public Document findById(String key, QueryCondition condition) throws StoreException {
    Preconditions.checkNotNull(key);
    // A null condition is allowed and means no filter; a non-null one must already be built.
    if (condition != null) {
      Preconditions.checkArgument(condition.isBuilt(), "QueryCondition is not built");
    }
    return applyTableFunction(setIdReturn(getTable(), true), table -> table.findById(key, condition));
  }

  @Override
  public Document findById(Value key, QueryCondition condition) throws StoreException {
    Preconditions.checkNotNull(key);
    if (condition != null) {
      Preconditions.checkArgument(condition.isBuilt(), "QueryCondition is not built");
    }
    return applyTableFunction(setIdReturn(getTable(), true), table -> table.findById(key, condition));
  }

  @Override
  public Document findById(String key, QueryCondition condition, String... fieldPaths) throws StoreException {
    return findById(key, condition, Fields.toFieldPathArray(fieldPaths));
  }

  @Override
  public Document findById(String key, QueryCondition condition, FieldPath... fieldPaths) throws StoreException {
    Preconditions.checkNotNull(key);
    if (condition != null) {
      Preconditions.checkArgument(condition.isBuilt(), "QueryCondition is not built");
    }
    return applyTableFunction(setIdReturn(getTable(), hasId(fieldPaths)), table -> table.findById(key, condition, fieldPaths));
  }

  @Override
  public Document findById(Value key, QueryCondition condition, String... fieldPaths) throws StoreException {
    return findById(key, condition, Fields.toFieldPathArray(fieldPaths));
  }

  @Override
  public Document findById(Value key, QueryCondition condition, FieldPath... fieldPaths) throws StoreException {
    Preconditions.checkNotNull(key);
    if (condition != null) {
      Preconditions.checkArgument(condition.isBuilt(), "QueryCondition is not built");
    }
    return applyTableFunction(setIdReturn(getTable(), hasId(fieldPaths)), table -> table.findById(key, condition, fieldPaths));
  }

  /**
   * The caller supplies the table, so any closed-store check happens before this try block. Only
   * TableNotFoundException and TableExistsException are translated, into store exceptions naming
   * this store's table; every other exception propagates unchanged.
   */
  private <T> T applyTableFunction(BaseJsonTable table, TableOperation<T> function) {
    try {
      return function.apply(table);
    } catch (TableNotFoundException e) {
      throw new StoreNotFoundException(tableName, e);
    } catch (TableExistsException e) {
      throw new StoreExistsException(tableName, e);
    }
  }

  private void applyTableFunctionVoid(TableOperationVoid function) {
    try {
      // getTable runs inside the try, but TableClosedException is not one of the caught types, so
      // a closed store still propagates it unchanged.
      BaseJsonTable table = getTable();
      function.apply(table);
    } catch (TableNotFoundException e) {
      throw new StoreNotFoundException(tableName, e);
    } catch (TableExistsException e) {
      throw new StoreExistsException(tableName, e);
    }
  }
}
