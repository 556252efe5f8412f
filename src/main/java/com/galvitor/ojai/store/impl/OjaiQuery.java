/*
 * Holds a query assembled through chained calls (projection, condition, sort keys, offset, limit,
 * timeout and options) and then used for planning and execution. build() must follow every
 * mutator: it builds the condition, analyzes it into top-level relations and element groups, and
 * derives includeId, the sort-limit flag and the row cost ratio. After that, each mutator fails
 * its not-built check. Planning methods turn the table's indexes, plus an _id pseudo-index, into
 * EligibleIndex candidates, test covering and derive scan conditions. Execution wraps a result
 * stream in offset, limit or top-k, commit-wait and timeout layers, or builds a Drill stream
 * wrapped with session-option statements.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.galvitor.db.Admin;
import com.galvitor.db.MetaTable;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.ClonedCondition;
import com.galvitor.db.impl.CommitContextHelper;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.CorrelationTracker;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.ojai.DBDocumentBuilder;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.scan.ScanStats;
import com.galvitor.db.util.ConditionParser;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.utils.CommaSeparated;
import com.galvitor.utils.SeparatorWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.exceptions.OjaiException;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;
import org.ojai.store.SortOrder;
import org.ojai.util.Documents;
import org.ojai.util.FieldProjector;
import org.ojai.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OjaiQuery implements Query {
  private static final Logger _logger = LoggerFactory.getLogger(OjaiQuery.class);

  /*
  Ratio of the time to process 1 row to the time to get 1 row from storage.
  The default can be overridden by a system property or by a query option of the same name.
  */
  private static final String ROW_CPU_IO_RATIO_NAME = "ojai.mapr.query.row-time-to-io-ratio";
  /**
   * Used only when the system property is absent. It is parsed once, at class load, together with
   * the property value.
   */
  private static final String ROW_CPU_IO_RATIO_DEFAULT = "1.0";
  /**
   * A property value that is not a number makes Double.parseDouble throw during static
   * initialization, so the class then fails to load. readRowCpuIoRatio copies this value and may
   * override it per query.
   */
  private static final double ROW_CPU_IO_RATIO = Double.parseDouble(System.getProperty(ROW_CPU_IO_RATIO_NAME,
      ROW_CPU_IO_RATIO_DEFAULT));

  /**
   * Stays null until setOption creates it on first use. setOptions replaces it with the caller's
   * document as given, with no copy. Every option reader treats null as "no options set".
   */
  private Document options = null;
  /**
   * Set by where, by orderBy and by selecting a path with an array index below its root. It is
   * never cleared.
   */
  private boolean possiblyNeedProjection = false;
  /**
   * Latches on the first selected path with an indexed segment below the root. After that, select
   * skips the segment scan for the remaining paths.
   */
  private boolean hasProjectionWithArrayIndex = false;
  /**
   * Set when a selected path's root name is "*". isStarQuery() also reports true when nothing was
   * selected.
   */
  private boolean isStarQuery = false;
  /**
   * A HashSet, so iteration order follows hashing, not call order. toString, asJsonString and
   * structuralEquals all walk it in that order. A "*" path is stored here too.
   */
  private final HashSet<FieldPath> projectedFieldSet = new HashSet<FieldPath>();
  private boolean includeId = false;
  /**
   * Starts empty. where() either fills it in place or replaces it with an AND of the old and the
   * new condition.
   */
  private ConditionImpl condition = MapRDBImpl.newCondition();
  /**
   * Sentinel for "no limit". limit() rejects negative values, so -1 can never be a real limit.
   */
  public static final long LIMIT_NONE = -1L;
  private long limit = LIMIT_NONE;
  private static final String MAX_CLIENT_SORT_LIMIT_NAME = "ojai.mapr.query.max-client-sort-limit";
  private static final String MAX_CLIENT_SORT_LIMIT_DEFAULT = "5000";

  /**
   * Returns LIMIT_NONE when limit() was never called.
   */
  public long getLimit() {
    return limit;
  }

  /**
   * Caps offset + limit for client-side top-k sorting. With the default 5000, offset 50 and limit
   * 100 give 150, which qualifies as sort-limit in build(). A non-integer property value fails
   * class initialization.
   */
  @VisibleForTesting
  public static final int MAX_CLIENT_SORT_LIMIT = Integer.parseInt(
                                                         System.getProperty(MAX_CLIENT_SORT_LIMIT_NAME,
                                                                            MAX_CLIENT_SORT_LIMIT_DEFAULT));

  /**
   * Zero doubles as "no offset", so offset(0) and never calling offset() cannot be told apart.
   */
  public static final long OFFSET_NONE = 0L;
  private long offset = OFFSET_NONE;
  /**
   * Null unless waitForTrackedWrites decoded a context or setCommitContext supplied one. When it
   * is non-null, result streams get a commit-wait layer.
   */
  private Dbserver.CommitContext commitContext;

  public long getOffset() {
    return offset;
  }

  public Dbserver.CommitContext getCommitContext() {
    return commitContext;
  }

  /**
   * Unlike waitForTrackedWrites, this setter has no not-built check, so it can still be called
   * after build().
   */
  public void setCommitContext(Dbserver.CommitContext val) {
    commitContext = val;
  }

  public boolean hasCondition() {
    return !condition.isEmpty();
  }

  boolean hasRowKeyCondition() {
    return condition.hasRowKeyCondition();
  }

  public ConditionImpl getCondition() {
    return condition;
  }

  private static final FieldPath[] EMPTY_FIELD_PATH_ARRAY = new FieldPath[0];

  /**
   * Returns null, meaning all fields, when nothing was selected or "*" was among the selections.
   * Otherwise it returns the selected paths in hash-set order.
   */
  public FieldPath[] getSelectListAsArray() {
    if (projectedFieldSet.size() == 0 || isStarQuery) {
      return null;
    }

    return projectedFieldSet.toArray(EMPTY_FIELD_PATH_ARRAY);
  }

  /**
   * Null until the first orderBy call. It is a LinkedList so the keys keep the order they were
   * added, which is the sort precedence.
   */
  private List<SortKey> sortKeys;
  /**
   * Filled by the static block at the end of the class with the symbols for the six comparison
   * operators.
   */
  static final ImmutableMap<QueryCondition.Op, String> OP_TO_NAME;
  /**
   * Created lazily by getQueryAnalyzer and shared by reference with copies made through the copy
   * constructor.
   */
  private QueryAnalyzer queryAnalyzer;

  public static final Equivalence<OjaiQuery> EQUIVALENCE = new QueryEquivalence();
  /**
   * Bits rotated left before each XOR in blendHash.
   */
  private static final int HASH_ROTATION = 5;
  /**
   * Keeps the low 32 bits of a long when blendHash splits it into two ints.
   */
  private static final long INTEGER_MASK = 0xFFFFFFFFl;
  /**
   * Starting value for structuralHashCode before anything is blended in.
   */
  private static final int HASH_SEED = 0xf0af1397;

  /* (non-Javadoc)
   * @see org.ojai.store.Query#setOption(java.lang.String, java.lang.Object)
   */
  @Override
  public OjaiQuery setOption(String optionName, Object value) throws IllegalArgumentException {
    // Like every mutator here, this fails with IllegalStateException once build() has run.
    checkNotBuilt();
    if (options == null) {
      options = MapRDBImpl.newDocument();
    }
    // The value is converted to a document Value, so any type that initFromObject accepts can be
    // stored. Setting the same name again overwrites the earlier value.
    options.set(optionName, DBValueBuilderImpl.KeyValueBuilder.initFromObject(value));
    return this;
  }

  public Object getOption(String optionName) {
    // Absent options and absent names both yield null rather than an exception.
    Value optionValue = options == null ? null : options.getValue(optionName);
    return optionValue == null ? null : optionValue.getObject();
  }

  /* (non-Javadoc)
   * @see org.ojai.store.Query#setOptions(org.ojai.Document)
   */
  @Override
  public OjaiQuery setOptions(Document options) throws IllegalArgumentException {
    checkNotBuilt();
    this.options = options;
    return this;
  }

  public Document getOptions() {
    return options;
  }

  /* (non-Javadoc)
   * @see org.ojai.store.Query#select(java.lang.String[])
   */
  @Override
  public OjaiQuery select(String... fieldPaths) throws IllegalArgumentException {
    Preconditions.checkNotNull(fieldPaths);
    checkNotBuilt();
    // Delegates to the FieldPath overload. A malformed path string fails inside toFieldPathArray
    // before anything is recorded.
    select(Fields.toFieldPathArray(fieldPaths));
    return this;
  }

  /* (non-Javadoc)
   * @see org.ojai.store.Query#select(org.ojai.FieldPath[])
   */
  @Override
  public OjaiQuery select(FieldPath... fieldPaths) throws IllegalArgumentException {
    Preconditions.checkNotNull(fieldPaths);
    checkNotBuilt();
    for (FieldPath fieldPath : fieldPaths) {
      // Only the root segment's name is compared, so "*" anywhere else in a path is treated as an
      // ordinary name.
      if ("*".equals(fieldPath.getRootSegment().getNameSegment().getName())) {
        isStarQuery = true;
      } else if (!hasProjectionWithArrayIndex) {
        FieldSegment seg = fieldPath.getRootSegment();
        // The loop starts from the root's child, so an index on the root segment itself does not
        // set the flags.
        while ((seg = seg.getChild()) != null) {
          if (seg.isIndexed()) {
            possiblyNeedProjection = true;
            hasProjectionWithArrayIndex = true;
            break;
          }
        }
      }
      // Each path is stored even when it is "*". Duplicate paths collapse because this is a set.
      projectedFieldSet.add(fieldPath);
    }
    return this;
  }

  /* (non-Javadoc)
   * @see org.ojai.store.Query#where(java.lang.String)
   */
  @Override
  public OjaiQuery where(String conditionJson) throws OjaiException, IllegalArgumentException {
    checkNotBuilt();
    ConditionParser conditionParser = new ConditionParser();
    // A null string goes to where(null), which leaves the condition unchanged.
    return conditionJson != null ? where(conditionParser.parseCondition(conditionJson)) : where((QueryCondition) null);
    }

  /* (non-Javadoc)
   * @see org.ojai.store.Query#where(org.ojai.store.QueryCondition)
   */
  @Override
  public OjaiQuery where(QueryCondition queryCond) throws OjaiException, IllegalArgumentException {
    checkNotBuilt();
    // Null and empty conditions are both ignored, so they neither trigger projection nor replace
    // anything.
    if (queryCond != null && !queryCond.isEmpty()) {
      /* Have to project here in case the condition has '$field' expressions in it. */
      possiblyNeedProjection = true;
      if (condition.isEmpty()) {
        // The first real condition is merged into the existing empty condition object, so the
        // field keeps its identity.
        condition.condition(queryCond);
      } else {
          // Create conjunction of the previous condition and the given condition.
        // Normally, this method will be invoked just once.  But, for completeness,
        // we'll AND the query condition with the previous condition.
        QueryCondition previousCondition = condition;
        // The earlier condition has to be built before it can be nested in a new AND node.
        // Building it here is a no-op if that already happened.
        if (!previousCondition.isBuilt()) {
          previousCondition.build();
        }
        // The new conjunction is closed but not built; build() builds it later.
        condition = MapRDBImpl.newCondition().and().condition(previousCondition).condition(queryCond).close();
      }
    }
    return this;
  }

  /** (non-Javadoc)
   * @see org.ojai.store.Query#orderBy(java.lang.String[])
   */
  @Override
  public OjaiQuery orderBy(String... stringPaths) throws IllegalArgumentException {
    checkNotBuilt();
    // Rejects both null and zero-length arrays, so orderBy() with no arguments fails instead of
    // silently adding nothing.
    Preconditions.checkArgument(stringPaths != null && stringPaths.length > 0, "no sort keys specified");
    orderBy(Fields.toFieldPathArray(stringPaths));
    return this;
  }

  /** (non-Javadoc)
   * @see org.ojai.store.Query#orderBy(org.ojai.FieldPath[])
   */
  @Override
  public OjaiQuery orderBy(FieldPath... fieldPaths) throws IllegalArgumentException {
    checkNotBuilt();
    // Default sort order is ascending.
    Preconditions.checkArgument(fieldPaths != null && fieldPaths.length > 0, "no sort keys specified");
    // Each path gets ascending order and is appended after any keys already present.
    for (FieldPath fieldPath : fieldPaths) {
      orderBy(fieldPath, SortOrder.ASC);
    }
    return this;
  }

  /** (non-Javadoc)
   * @see org.ojai.store.Query#orderBy(java.lang.String, java.lang.String)
   */
  @Override
  public OjaiQuery orderBy(String field, String order) throws IllegalArgumentException {
    // The order string must exactly match a SortOrder constant name; otherwise Enum.valueOf throws
    // IllegalArgumentException.
    return orderBy(FieldPath.parseFrom(field), SortOrder.valueOf(order));
  }

  @Override
  public OjaiQuery orderBy(String field, SortOrder order) throws IllegalArgumentException {
    return orderBy(FieldPath.parseFrom(field), order);
  }

  /**
   * True only when at least one sort key exists, so a null list and an empty list are treated the
   * same.
   */
  boolean needsSort() {
    return sortKeys != null && sortKeys.size() > 0;
  }

  @Override
  public OjaiQuery orderBy(FieldPath fieldPath, SortOrder sortOrder) throws IllegalArgumentException {
    checkNotBuilt();
    Preconditions.checkArgument(fieldPath != null, "fieldPath must be non-null");
    Preconditions.checkArgument(sortOrder != null, "sortOrder must be non-null");
    // Open-array paths, those with a negative array index, cannot be sort keys because one
    // document could produce several sort values.
    Preconditions.checkArgument(!isOpenArrayPath(fieldPath), "cannot sort by an open array expression");
    if (sortKeys == null) {
      sortKeys = new LinkedList<SortKey>();
    }
    // Have to project the sort key. So as if projection is requested.
    possiblyNeedProjection = true;
    // Keys are appended, so repeated calls add lower-precedence keys and never replace earlier
    // ones. The same path can be added twice.
    sortKeys.add(new SortKey(fieldPath, sortOrder));
    return this;
  }

  /* (non-Javadoc)
   * @see org.ojai.store.Query#offset(long)
   */
  @Override
  public OjaiQuery offset(long offset) throws IllegalArgumentException {
    checkNotBuilt();
    // Zero is allowed and means no offset, the same as OFFSET_NONE.
    Preconditions.checkArgument(offset >= 0, "offset must be non-negative");
    this.offset = offset;
    return this;
  }

  /* (non-Javadoc)
   * @see org.ojai.store.Query#limit(long)
   */
  @Override
  public OjaiQuery limit(long limit) throws IllegalArgumentException {
    checkNotBuilt();
    // Zero is a valid limit distinct from LIMIT_NONE. decorateStream then applies a limit of zero
    // rows.
    Preconditions.checkArgument(limit >= 0, "limit must be non-negative");
    this.limit = limit;
    return this;
  }

  /**
   * Built once by visiting the condition, and only while the query is unbuilt. After that the
   * cached instance is returned, so build() must call this before setting built. Otherwise the
   * state check fails on first use.
   */
  QueryAnalyzer getQueryAnalyzer() {
    if (queryAnalyzer == null) {
      Preconditions.checkState(!built);
      queryAnalyzer = new QueryAnalyzer();
      condition.visit(queryAnalyzer);
    }
    return queryAnalyzer;
  }

  public String buildSqlString(String engineName, String tableName)
  {
    QueryAnalyzer queryAnalyzer = getQueryAnalyzer();
    // The SQL text is produced by the analyzer from the sort keys, offset and limit passed here.
    return queryAnalyzer.buildSql(this, engineName, tableName, sortKeys, offset, limit);
  }

  /**
   * True only for a pure _id lookup: a union in the analyzer, no other predicates, exactly one
   * top-level field and that field is _id.
   */
  public boolean isIdIn() {
    QueryAnalyzer queryAnalyzer = getQueryAnalyzer();
    if (!queryAnalyzer.isUnion()) {
      return false;
    }
    Set<Expression> otherPredicates = queryAnalyzer.getOtherPredicates();
    if (otherPredicates.size() > 0) {
      return false;
    }
    Map<FieldPath, List<NaryOperator>> topRelations = queryAnalyzer.getTopRelations();
    if (topRelations.size() != 1) {
      return false;
    }
    List<NaryOperator> relOps =  topRelations.get(DocumentConstants.ID_FIELD);
    if (relOps == null) {
      return false;
    }
    int notEquality = 0;
    for (NaryOperator relOp : relOps) {
      String opName = relOp.opName;
      // sizeOf(_id) = n is no id lookup.
      if (!opName.equals("=") && !opName.equals("in") || !(relOp.arg[0] instanceof FieldExpression)) {
        notEquality++;
      }
    }
    return notEquality == 0;
  }

  /**
   * Compares the shape of two queries rather than their literal values. Limit and offset only need
   * to be both present or both absent, so limit 10 and limit 500 match.
   */
  public boolean structuralEquals(OjaiQuery otherQuery) {
    if ((this.limit == LIMIT_NONE) != (otherQuery.limit == LIMIT_NONE)) {
      return false;
    }
    if ((this.offset == OFFSET_NONE) != (otherQuery.offset == OFFSET_NONE)) {
      return false;
    }
    if (this.projectedFieldSet.size() != otherQuery.projectedFieldSet.size()) {
      return false;
    }
    // Pairs the two projection sets by iteration position, so matching depends on both hash sets
    // yielding equal paths in the same order.
    Iterator<FieldPath> otherIter = otherQuery.projectedFieldSet.iterator();
    for (FieldPath fieldPath : this.projectedFieldSet) {
      FieldPath otherFieldPath = otherIter.next();
      if (!fieldPath.equals(otherFieldPath)) {
        return false;
      }
    }
    if (this.options == null) {
      if (otherQuery.options != null) {
        return false;
      }
    } else {
      if (otherQuery.options == null) {
        return false;
      }
      if (!this.options.equals(otherQuery.options)) {
        return false;
      }
    }
    // Condition shape is judged entirely by the two analyzers, which are created here if they do
    // not exist yet. That creation throws if either query is already built.
    if (!this.getQueryAnalyzer().structuralEquals(otherQuery.getQueryAnalyzer())) {
      return false;
    }
    // A null sort list here matches an empty list on the other side.
    if (this.sortKeys == null && otherQuery.sortKeys != null && otherQuery.sortKeys.size() != 0) {
      return false;
    }
    if (this.sortKeys != null) {
      if (otherQuery.sortKeys == null || otherQuery.sortKeys.size() == 0) {
        return false;
      }
      if (this.sortKeys.size() != otherQuery.sortKeys.size()) {
        return false;
      }
      Iterator<SortKey> otherSortIter = otherQuery.sortKeys.iterator();
      // Keys are compared pairwise in precedence order, by both path and direction.
      for (SortKey sortKey : this.sortKeys) {
        SortKey otherKey = otherSortIter.next();
        if (!sortKey.fieldPath.equals(otherKey.fieldPath)) {
          return false;
        }
        if (sortKey.sortOrder != otherKey.sortOrder) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The Java "long" type is 64 bits
   * The Java "int" type is 32 bits
   */
  private static int blendHash(int hash, int toBlend) {
    // Rotates the 32-bit hash left by 5 and XORs in the new value. For example, hash 1 becomes 32,
    // and blending in 3 gives 35. The rotation makes the result depend on the order values are
    // blended in.
    int rotatedHash = (hash << HASH_ROTATION) | (hash >>> (Integer.SIZE - HASH_ROTATION));
    return rotatedHash ^ toBlend;
  }

  /**
   * Blends a long as two ints, high half first. For -1L both halves are -1. For 7L the high half
   * is 0 and the low half is 7.
   */
  private static int blendHash(int hash, long toBlend) {
    int highBits = (int) (toBlend >> Integer.SIZE);
    hash = blendHash(hash, highBits);
    int lowBits = (int) (toBlend & INTEGER_MASK);
    hash = blendHash(hash, lowBits);
    return hash;
  }

  /**
   * Mirrors structuralEquals so that structurally equal queries get equal hashes. Each input is
   * blended in the same order.
   */
  public int structuralHashCode() {
    int hash = HASH_SEED;
    // Only the presence of a limit matters. The ternary's type is long, so the long overload runs:
    // a set limit blends 0 then 7, and no limit blends -1 then -1.
    hash = blendHash(hash, this.limit != LIMIT_NONE ? 7 : LIMIT_NONE);
    // Likewise for the offset: a set offset blends 0 then 11, and no offset blends 0 then 0.
    hash = blendHash(hash, this.offset != OFFSET_NONE ? 11 : OFFSET_NONE);
    for (FieldPath fieldPath : this.projectedFieldSet) {
      hash = blendHash(hash, fieldPath.hashCode());
    }
    if (this.options != null) {
      hash = blendHash(hash, this.options.hashCode());
    }
    // Calling this on a built query whose analyzer was never created would fail the state check in
    // getQueryAnalyzer.
    hash = blendHash(hash, this.getQueryAnalyzer().structuralHashCode());
    if (this.sortKeys != null) {
      for (SortKey sortKey : this.sortKeys) {
        hash = blendHash(hash, sortKey.fieldPath.hashCode());
        hash = blendHash(hash, sortKey.sortOrder.hashCode());
      }
    }
    return hash;
  }

  /**
   * Gives the anonymous visitor in isCoveringIndex a result it can change, since captured locals
   * must be effectively final.
   */
  private static class MutableBoolean {
    boolean value;
    public MutableBoolean(boolean value) {
      this.value = value;
    }
  }

  /**
   * Determines whether the covered map (used as a set) contains a prefix of
   * the given field path that ends with an array segment.
   */
  @VisibleForTesting
  public static boolean includesCoveringArray(Map<String, ?> coveredMap, String fieldPathStr) {
    // Don't want to check the full path
    while (fieldPathStr.length() > 2) {
      // Find the last ']' before the final character
      int rBracketPos = fieldPathStr.lastIndexOf(']', fieldPathStr.length() - 2);
      // No bracket remains before the last character, so no shorter array prefix can exist.
      if (rBracketPos < 0) {
        return false;
      }
      // Cuts the path just after that bracket. For "a[].b" the search starts before the final 'b',
      // finds ']' at position 2, and yields "a[]" to look up. The next round finds no earlier ']'
      // and returns false.
      fieldPathStr = fieldPathStr.substring(0, rBracketPos + 1);
      if (coveredMap.containsKey(fieldPathStr)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Built from the analyzer's expression tree in build(). getEligibleIndexes uses it to decide
   * whether two open-array index fields must correlate.
   */
  private ElementGroups elementGroups;

  /**
   * Returns true only when selected fields, sort keys and condition fields are all available from
   * the index. scanFields limits which indexed fields may satisfy the condition, because only that
   * many leading index fields actually drive the scan.
   */
  private boolean isCoveringIndex(final QueryAnalyzer queryAnalyzer,
                                           IndexDesc indexDesc, final int scanFields) {

    // An unprojected query needs whole documents, which an index cannot supply.
    if (this.projectedFieldSet == null || this.projectedFieldSet.size() == 0) {
      // If no projection has been requested, this cannot be a covering index
      return false;
    }

    Collection<IndexFieldDesc> indexedFields = indexDesc.getIndexedFields();
    Collection<IndexFieldDesc> coveredFields = indexDesc.getIncludedFields();
    final HashSet<String> coveredSetForCondition = new HashSet<String>(indexedFields.size() + coveredFields.size());
    final HashMap<String, IndexFieldDesc> coveredMapForSortSelect = new HashMap<String, IndexFieldDesc>(indexedFields.size() + coveredFields.size());
    // _id is always available from any index entry, so it counts as covered for both the condition
    // and the projection.
    coveredSetForCondition.add(DocumentConstants.ID_KEY);
    coveredMapForSortSelect.put(DocumentConstants.ID_KEY, IdIndexDesc.ID_INDEX_FIELD_DESC);
    int usableFields = 0;
    for (IndexFieldDesc ifd : indexedFields) {
      FieldPath fieldPath = ifd.getFieldPath();
      // Condition and sort/select coverage are tracked in separate collections
      if (usableFields++ < scanFields) {
        // only allow usable fields to affect the condition
        coveredSetForCondition.add(fieldPath.toString());
      }
      // Open-array indexed fields are left out of the projection map, because a single index entry
      // holds one element, not the whole array.
      if (!isOpenArrayPath(fieldPath)) {
        // We can always put non-open array paths into the sort select Map
        coveredMapForSortSelect.put(fieldPath.toString(), ifd);
      }
    }

    boolean hasIncludedArrays = false;
    for (IndexFieldDesc ifd : coveredFields) {
      FieldPath fieldPath = ifd.getFieldPath();
      String fieldPathStr = fieldPath.toString();
      coveredSetForCondition.add(fieldPathStr);
      coveredMapForSortSelect.put(fieldPathStr, ifd);
      // Remembers whether any included field is an open array so that the prefix lookup below is
      // only attempted when it can succeed.
      if (isOpenArrayPath(fieldPath)) {
        hasIncludedArrays = true;
      }
    }
    for (FieldPath fieldPath : this.projectedFieldSet) {
      String fieldPathString = fieldPath.asPathString();
      // A selected path is covered by an exact match, or by an included array whose prefix ends in
      // a bracket. For example, an included "a[]" covers a selection of "a[].b".
      if (!coveredMapForSortSelect.containsKey(fieldPathString) &&
          (!hasIncludedArrays || !includesCoveringArray(coveredMapForSortSelect, fieldPathString))) {
        return false;
      }
    }

    if (this.sortKeys != null && this.sortKeys.size() > 0) {
      // For our sorts to be covered, we need to have all sorts
      // covered amongst the indexed and included
      for (SortKey sortKey : this.sortKeys) {
        // Sort keys are looked up by their stored string form in the same map as the projection.
        if (!coveredMapForSortSelect.containsKey(sortKey.fieldString)) {
          return false;
        }
      }
    }
    final MutableBoolean isCovering = new MutableBoolean(true);
    this.condition.visit(
      new QueryAnalyzer() {
        @Override
        public void field(FieldPath leafPath, FieldPath fullPath, boolean isBlock) {
          // Block nodes carry no own field to check; they are passed on so the visitor continues
          // into their children.
          if (isBlock) {
            super.field(leafPath, fullPath, isBlock);
            return;
          }
          String fieldPathStr = fullPath.asPathString();
          // Any condition field not in the usable set clears the flag, but the visit still runs to
          // the end.
          if (!coveredSetForCondition.contains(fieldPathStr)) {
            isCovering.value = false;
          }
          super.field(leafPath, fullPath, isBlock);
        }
      }
      );
    return isCovering.value;
  }

  /**
   * True only for exactly one ascending sort key on _id. The direction is checked through the
   * key's index-order value.
   */
  public boolean isSortOnId() {
    if (this.sortKeys == null) {
      return false;
    }
    int sortKeySize = this.sortKeys.size();
    if (sortKeySize != 1) {
      return false;
    }
    SortKey sortKey = this.sortKeys.get(0);
    if (sortKey.order != IndexFieldDesc.Order.Asc) {
      return false;
    }
    if (!sortKey.fieldPath.equals(DocumentConstants.ID_FIELD)) {
      return false;
    }
    return true;
  }

  /**
   * Precondition: sortKeys is non-empty, since the first next() call has no guard. Index fields
   * before the first sort key must carry only equality predicates. The sort keys must then occupy
   * the following index fields in the same order and direction. For example, with index (a, b, c),
   * the condition a = 1 and sort b ASC, c ASC, a counts as an equality key, b matches and c
   * follows, so the result is true.
   */
  private boolean isSortKeyIndexEqualitySuffix(List<IndexFieldDesc> fieldDescriptors,
                                               Map<FieldPath, List<NaryOperator>> topFieldRelations) {
    // The sort keys must follow, in index order, a prefix of index fields
    // that only have equality predicates
    Iterator<SortKey> sortKeyIter = sortKeys.iterator();
    SortKey sortKey = sortKeyIter.next();
    int equalityKeys = 0;
    Iterator<IndexFieldDesc> fieldDescIter = fieldDescriptors.iterator();
    while (fieldDescIter.hasNext()) {
      IndexFieldDesc fieldDesc = fieldDescIter.next();
      FieldPath fieldPath = fieldDesc.getFieldPath();
      // A functional index field never matches a sort key here; it has to be bridged by equality
      // predicates like any other non-matching field.
      if (!sortKey.fieldPath.equals(fieldPath) || fieldDesc.isFunctional()) {
        List<NaryOperator> relOps =  topFieldRelations.get(fieldPath);
        if (relOps== null) {
          // Return false if no equality predicate on this field
          return false;
        }
        for (NaryOperator relOp : relOps) {
          // sizeOf(a) = n leaves the values of a open.
          if (!relOp.opName.equals("=") || !(relOp.arg[0] instanceof FieldExpression)) {
            return false;
          }
        }
        equalityKeys++;
      }
      else {
        // Found where sort key starts in index
        if (sortKey.order != fieldDesc.getSortOrder()) {
          return false;
        }
        else {
          // Found the sort_key and order match. Continue to see if the rest of them match.
          break;
        }
      }
    }

    // If the scan ran past every index field without finding the first sort key, equalityKeys
    // equals the field count and this check rejects the index. It also ensures the loop below
    // never calls next() past the end.
    if (sortKeys.size() > fieldDescriptors.size() - equalityKeys) {
      // More sort keys than possible in index at this point
      return false;
    }

    // The remaining keys must line up one by one with the index fields right after the first
    // match.
    while (sortKeyIter.hasNext()) {
      sortKey = sortKeyIter.next();
      IndexFieldDesc fieldDesc = fieldDescIter.next();
      if (sortKey.order != fieldDesc.getSortOrder() ||
               !sortKey.fieldPath.equals(fieldDesc.getFieldPath())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns true when any relation on the field rules out an index scan. Index version v6dot1
   * skips every check and always allows use.
   */
  private static boolean cantUseIndex(List<NaryOperator> relOps,
                                       int fieldPos,
                                       Dbserver.SIndexInfo.Version ver) {
    if (ver == Dbserver.SIndexInfo.Version.v6dot1) {
      // Older versions
      return false;
    }
    for (NaryOperator nOp : relOps) {
      // Every relation is expected to hold a literal as its second argument; the cast throws
      // otherwise.
      LiteralExpression litExpr = (LiteralExpression)nOp.arg[1];
      Value.Type litType = litExpr.getType();
      // A map or array literal compared directly against the field disqualifies the index whatever
      // the operator.
      if (nOp.arg[0] instanceof FieldExpression && (litType == Value.Type.MAP || litType == Value.Type.ARRAY)) {
        return true;
      }
      String opName = nOp.opName;
      switch (opName) {
      case "=":
        // NULL equality searches can't use the index
        if (litType == Value.Type.NULL) {
          return true;
        }
        break;
      case "notMatches":
      case "ojai_condition":
        // Fancy stuff that is not currently supported
        return true;
        /*
          Non-Equality scans as first part of index not supported, but OK
          after initial equality scan unless applied to sizeOf
         */
      case "<>":
        // Not-equal on the leading index field (position 0) is rejected; on later fields it is
        // allowed unless it applies to sizeOf.
        if (fieldPos == 0) {
          return true;
        } else if (nOp.arg[0] instanceof UnaryOperator) {
          UnaryOperator unOp = (UnaryOperator)nOp.arg[0];
          switch (unOp.opName) {
          case "sizeOf":
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * A path counts as open when any indexed segment has a negative index, which denotes all
   * elements rather than one.
   */
  private static boolean isOpenArrayPath(FieldPath fieldPath) {
    // Does it contain an "open" array?
    for (FieldSegment fieldSegment : fieldPath) {
      if (fieldSegment.isIndexed()) {
        FieldSegment.IndexSegment indexSegment = fieldSegment.getIndexSegment();
        if (indexSegment.getIndex() < 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns null unless the query is a sort-limit with explicit projections. Otherwise it lists
   * the sort-key paths missing from the selection, in sort order, so they can be fetched for
   * client-side sorting. The list may be empty.
   */
  public List<FieldPath> getSortLimitExtras() {
    boolean needsSort = this.sortKeys != null && this.sortKeys.size() > 0;
    List<FieldPath> sortLimitExtras = null;
    if (needsSort && isSortLimit && !isStarQuery()) {
      ImmutableList.Builder<FieldPath> listBuilder = ImmutableList.<FieldPath>builder();
      // Find the sort keys that aren't in the selected fields
      for (SortKey sortKey : this.sortKeys) {
        if (!this.projectedFieldSet.contains(sortKey.fieldPath)) {
          listBuilder.add(sortKey.fieldPath);
        }
      }
      sortLimitExtras = listBuilder.build();
    }
    return sortLimitExtras;
  }

  /**
   * Requires a built query. The answer comes from the analyzer alone.
   */
  public boolean canUseIndexForQuery(Admin admin,
                                     Path tablePath,
                                     SharedTable sharedPrimaryTable,
                                     OjaiConnection ojaiConnection) throws IOException {

    Preconditions.checkState(built);
    QueryAnalyzer queryAnalyzer = getQueryAnalyzer();
    return queryAnalyzer.canUseOneIndex();
  }

  /**
   * Requires a built query. For each enabled index, and for an _id pseudo-index appended to the
   * list returned by admin, the method works out how many leading fields the condition can scan,
   * whether the index covers the query and whether it yields the sort order. It then emits one
   * candidate, or one per cloned condition set for array queries.
   */
  public List<EligibleIndex> getEligibleIndexes(Admin admin,
                                                Path tablePath,
                                                SharedTable sharedPrimaryTable,
                                                OjaiConnection ojaiConnection) throws IOException {
    Preconditions.checkState(built);
    _logger.trace("getEligibleIndexes ojaiQuery:{}", this.toString());
    Collection<IndexDesc> indexes = admin.getTableIndexes(tablePath);
    BaseJsonTable table = sharedPrimaryTable.get();
    IndexDesc idIndexDesc = new IdIndexDesc(table);
    indexes.add(idIndexDesc);

    // Fetched lazily at most once, only when some index survives the filters, and then shared by
    // all candidates.
    ScanStats tableStats = null;

    LinkedList<EligibleIndex> eligibleIndexes = new LinkedList<EligibleIndex>();
    QueryAnalyzer queryAnalyzer = getQueryAnalyzer();
    Map<FieldPath, List<NaryOperator>> topFieldRelations = queryAnalyzer.getTopRelations();
    // Reused across indexes and cleared per index. It holds the open-array fields that already
    // count toward the scan, for correlation checks.
    Set<String> arrayFields = new HashSet<String>();
    indexloop:
    for (IndexDesc indexDesc : indexes) {
      if (indexDesc.isDisabled()) {
        continue;
      }
      List<IndexFieldDesc> fieldDescriptors = indexDesc.getIndexedFields();
      boolean canUseIndexForSort = false;
      if (this.needsSort()) {
        // An index with fewer fields than sort keys can never provide the order, so the suffix
        // check is skipped for it.
        if (sortKeys.size() <= fieldDescriptors.size()) {
          if (!indexDesc.isHashed() && isSortKeyIndexEqualitySuffix(fieldDescriptors, topFieldRelations)) {
            canUseIndexForSort = true;
          }
        }
        // When the index cannot sort, only a sort-limit query may still use it, since the top-k
        // stream sorts on the client.
        if (!canUseIndexForSort && !isSortLimit) {
          // If there is no sort possibility in this index and it is not sort limit order by => skip this index.
          continue;
        }
      }
      boolean isArrayIndex = false;
      int scanFields = 0;
      arrayFields.clear();
      if (topFieldRelations.size() > 0) {
        int fieldPos = 0;
        // Counts the leading run of usable index fields. For index (a, b, c) with relations on a
        // and c, a gives scanFields 1, b adds nothing, and the check scanFields <= fieldPos (1 <=
        // 1) stops the walk, so scanFields is 1.
        for (IndexFieldDesc fieldDesc : fieldDescriptors) {
          FieldPath fieldPath = fieldDesc.getFieldPath();
          boolean isOpenArrayPath = isOpenArrayPath(fieldPath);
          List<NaryOperator> relOps = topFieldRelations.get(fieldPath);
          if (isOpenArrayPath) {
            isArrayIndex = true;
          }
          // If this field is functional, its relations will not be used by the index
          if (!fieldDesc.isFunctional() &&
              (relOps != null) &&
              !cantUseIndex(relOps, fieldPos, indexDesc.getIndexVersion()) &&
              // For array fields we need to check correlation
              (!isOpenArrayPath || arrayFields.size() == 0 ||
               elementGroups.mustCorrelate(fieldPath, arrayFields))) {
            scanFields++;
            if (isOpenArrayPath) {
              arrayFields.add(fieldPath.toString());
            }
          }
          // A non-_id index whose first field is unusable is dropped outright. The _id
          // pseudo-index goes on with zero scan fields.
          if (fieldPos == 0 && scanFields == 0) {
            if (indexDesc != idIndexDesc) {
              // Can't use any field of this index
              continue indexloop;
            }
            // Else this is the _id index and we'll just hope for the best
          }
          if (scanFields <= fieldPos) {
            break;
          }
          fieldPos++;
        }
      }

      // The _id index is always treated as covering.
      boolean isCovering = ((indexDesc == idIndexDesc) || isCoveringIndex(queryAnalyzer, indexDesc, scanFields));

      // An index that scans nothing, covers nothing and sorts nothing would offer no benefit, so
      // it is skipped.
      if (scanFields <= 0 && !isCovering && !canUseIndexForSort) {
        // Sorry we can't use that index.  Move on ...
        continue;
      }
      if (tableStats == null) {
        // The metadata table is closed by try-with-resources as soon as the stats are read.
        try (MetaTable metaTable = table.getMetaTable()) {
          tableStats = metaTable.getScanStats();
        }
      }
      // The counting loop may stop early, so the remaining index fields are checked for open
      // arrays to set the array flag correctly.
      if (!isArrayIndex && scanFields < fieldDescriptors.size()) {
        int nDesc = fieldDescriptors.size();
        for (int i = scanFields; i < nDesc; i++) {
          IndexFieldDesc fieldDesc = fieldDescriptors.get(i);
          FieldPath fieldPath = fieldDesc.getFieldPath();
          if (isOpenArrayPath(fieldPath)) {
            isArrayIndex = true;
            break;
          }
        }
      }
      boolean needsSort = this.needsSort();
      List<FieldPath> sortLimitExtras = this.getSortLimitExtras();
      CorrelationTracker correlationTracker = this.condition.getCorrelationTracker();
      Set<ClonedCondition> conditionSets;
      int tcCount;
      // Without a counted open-array field there are no condition sets, and a single candidate
      // with a null condition set is produced.
      if (arrayFields.size() == 0) {
        conditionSets = null;
        tcCount = 0;
      } else {
        // Only the condition sets of the first array field are used
        String arrayField = arrayFields.iterator().next();
        conditionSets = correlationTracker.getClonedConditions(arrayField);
        tcCount = correlationTracker.getTrackedConditionCount(arrayField);
      }
      if (conditionSets == null || conditionSets.isEmpty()) {
        EligibleIndex ei = new EligibleIndex(
          indexDesc,
          scanFields,
          isCovering,
          isArrayIndex,
          needsSort,
          canUseIndexForSort,
          sortLimitExtras,
          ojaiConnection,
          this,
          null,
          tableStats,
          sharedPrimaryTable
          );
        eligibleIndexes.add(ei);
      } else {
        // One index possibility per cloned condition set
        for (ClonedCondition conditionSet : conditionSets) {
          EligibleIndex ei = new EligibleIndex(
            indexDesc,
            scanFields,
            tcCount == 1 && isCovering, // Covering not OK unless all leaf conditions included
            isArrayIndex,
            needsSort,
            canUseIndexForSort,
            sortLimitExtras,
            ojaiConnection,
            this,
            conditionSet,
            tableStats,
            sharedPrimaryTable
            );
          eligibleIndexes.add(ei);
        }
      }
    }

    return eligibleIndexes;
  }

  public boolean isArrayQuery() {
    return condition.isArrayQuery();
  }

  boolean hasMultiLevelArrayCondition() {
    return condition.hasMultiLevelArray();
  }

  /**
   * Precondition: eligibleIndex came from getEligibleIndexes on this query, so each of its first
   * scanFields index fields has relations. The method ANDs every relation on those fields, in
   * index order. It returns null when scanFields is 0.
   */
  public QueryCondition getScanCondition(OjaiDriver ojaiDriver,
                                         EligibleIndex eligibleIndex) {
    QueryAnalyzer queryAnalyzer = getQueryAnalyzer();
    Map<FieldPath, List<NaryOperator>> topRelations = queryAnalyzer.getTopRelations();
    IndexDesc indexDesc = eligibleIndex.indexDesc;
    Collection<IndexFieldDesc> fieldDescs = indexDesc.getIndexedFields();
    QueryCondition queryCondition = null;

    int fieldIdx = 0;
    for (IndexFieldDesc fieldDesc : fieldDescs) {
      if (fieldIdx >= eligibleIndex.scanFields) {
        break;
      }
      List<NaryOperator> relOps = topRelations.get(fieldDesc.getFieldPath());
      for (NaryOperator relOp : relOps) {
        QueryCondition newCond = ExpressionToCondition.convert(relOp, ojaiDriver);
        if (queryCondition == null) {
          queryCondition = newCond;
        } else {
          // Each new relation is nested with the running condition under a fresh AND, which is
          // built immediately, so the result grows left-deep.
          queryCondition = ojaiDriver.newCondition().and().condition(queryCondition).condition(newCond).close().build();
        }
      }
      fieldIdx++;
    }
    return queryCondition;
  }

  public Set<FieldPath> getProjectedFieldSet() {
    return this.projectedFieldSet;
  }

  public boolean isStarQuery() {
    // Also true when no fields were selected, since that returns whole documents as well.
    return this.isStarQuery || this.projectedFieldSet.isEmpty();
  }

  public boolean isPossiblyNeedProjection() {
    return this.possiblyNeedProjection;
  }

  /* (non-Javadoc)
   * @see org.ojai.store.Query#waitForTrackedWrites(java.lang.String)
   */
  @Override
  public OjaiQuery waitForTrackedWrites(final String writesContext)
      throws IllegalArgumentException {

    Preconditions.checkNotNull(writesContext);

    checkNotBuilt();

    try {
      // Decoding failures of any type are rethrown as IllegalArgumentException carrying only the
      // original message; the cause is not attached.
      this.commitContext = CommitContextHelper.DecodeCommitContext(writesContext);
    }
    catch (Exception ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }

    return this;
  }

  /**
   * Wraps the raw stream in layers whose order matters: offset/limit or top-k first, then commit
   * wait, then timeout as the outermost layer. The finished pipeline is logged before it is
   * returned.
   */
  public QueryResult decorateStream(QueryResult docStream,
                                    OjaiConnection ojaiConnection,
                                    boolean isIndexSorted,
                                    List<FieldPath> sortLimitExtras,
                                    SharedResource<BaseJsonTable> sharedTable) {
    QueryResult resultStream = docStream;

    boolean useLimitStream = false;
    boolean useTopKStream = false;
    // Client-side limiting applies only when a limit was set; otherwise the stream passes through
    // apart from offset, commit wait and timeout.
    if (limit != LIMIT_NONE) {
      // Either there is limit and no need to sort => LimitStream
      // Or there is limit and sort, but we can use index for sort => LimitStream
      // Or there is limit and sort, which cannot be satisfied by index => TopKStream
      // Or there is limit and sort, which can be satisfied by the index, but 'planner.index.force_sort_noncovering'
      //   is true => TopKStream.
      if (sortKeys == null || (isIndexSorted && !getForceNonCoveringSort())) {
        useLimitStream = true;
      } else {
        // Makes sure limit + offset fits in an int for TopKStream. For example, offset 10 with
        // limit Integer.MAX_VALUE - 5 exceeds Integer.MAX_VALUE - 10 and throws.
        if (limit > Integer.MAX_VALUE - offset) {
          throw new OjaiException("Limit (" + limit + ") is too large for client-side execution");
        }
        useTopKStream = true;
      }
    }
    // Without top-k, the offset is skipped before the limit is applied, so offset 5 with limit 10
    // returns rows 6 through 15.
    if (!useTopKStream && offset > 0) {
      resultStream = new OffsetStream(resultStream, offset);
    }
    if (useLimitStream) {
      resultStream = new LimitStream(resultStream, limit);
    }
    if (useTopKStream) {
      // Keeps the best limit + offset rows and then drops the first offset of them. For example,
      // limit 10 and offset 5 keep 15 sorted rows and return the last 10.
      resultStream = new TopKStream(resultStream, (int) (limit + offset), sortKeys, sortLimitExtras);
      if (offset > 0) {
        resultStream = new OffsetStream(resultStream, offset);
      }
    }
    if (commitContext != null) {
      resultStream = waitForSync(resultStream, ojaiConnection, sharedTable);
    }

    resultStream = addTimeout(resultStream, ojaiConnection);

    OjaiDocumentStore.logQueryPlan(resultStream);

    return resultStream;
  }

  /**
   * Adds a layer that waits for the tracked commit context when one is set. The connection
   * parameter is not read here.
   */
  private QueryResult waitForSync(QueryResult docStream,
                                  OjaiConnection ojaiConnection,
                                  SharedResource<BaseJsonTable> sharedTable) {
    QueryResult resultStream = docStream;
    if (commitContext != null) {
      resultStream = new CommitWaitStream(resultStream, sharedTable, commitContext);
    }
    return resultStream;
  }

  /**
   * Adds a timeout layer, driven by the connection's executor, only when setTimeout was called.
   */
  private QueryResult addTimeout(QueryResult docStream, OjaiConnection ojaiConnection) {
    QueryResult resultStream = docStream;
    long timeoutMs = this.getTimeout();
    if (timeoutMs != TIMEOUT_NONE) {
      ExecutorService executorService = ojaiConnection.getExecutorService();
      resultStream = new TimeoutDocumentFilter(resultStream, executorService, timeoutMs);
    }
    return resultStream;
  }

  /**
   * Holds one Drill session option, a name and a value already rendered as SQL text, until the
   * alter and reset statements are built.
   */
  private static class DrillOption {
    final String name;
    final Object value;

    DrillOption(String name, Object value) {
      this.name = name;
      this.value = value;
    }
  }
  /**
   * Builds a stream that runs the query through Drill over a new shared session, with commit wait
   * applied directly to that stream. Each collected option then adds a set-statement layer and a
   * matching reset-statement layer.
   */
  public QueryResult createDrillStream(OjaiConnection ojaiConnection,
                                       SharedTable sharedTable,
                                       QueryContext queryContext) {
    SharedDrillSession sharedDrillSession = new SharedDrillSession(ojaiConnection, queryContext.getClusterName());
    QueryResult drillStream = new DrillDocumentStream(ojaiConnection, queryContext, sharedDrillSession);
    drillStream = waitForSync(drillStream, ojaiConnection, sharedTable);

    // Process Drill options
    List<DrillOption> drillOptions = new LinkedList<DrillOption>();
    // The force-noncovering-sort query option becomes the equivalent Drill planner option.
    if (getForceNonCoveringSort()) {
      drillOptions.add(new DrillOption(DRILL_FORCE_SORT_NONCOVERING, true));
    }
    if (options != null) {
      FieldProjector fieldProjector = new FieldProjector(new String[]{DRILL_OPTIONS_PREFIX});

      HashMap<String, Value> optionMap = new HashMap<>();
      // Flattens the options document into dotted keys, limited by the projector to the Drill
      // options subtree.
      DocumentFlattener.addToMap(optionMap, options, fieldProjector);
      for (Map.Entry<String, Value> entry : optionMap.entrySet()) {
        String key = entry.getKey();
        // The key prefix check keeps only the Drill subtree. For example,
        // "ojai.mapr.drill.planner.width" becomes the option name "planner.width".
        if (!key.startsWith("ojai.mapr.drill.")) {
          continue;
        }
        String optionName = key.substring("ojai.mapr.drill.".length());
        Value value = entry.getValue();
        String stringValue = value.toString();
        if (value.getType() == Value.Type.STRING) {
          // String values become SQL literals by doubling embedded quotes, so a value of it's is
          // written as 'it''s'. Other types use their toString form unquoted.
          stringValue = "'" + stringValue.replace("'", "''") + "'";
        }
        drillOptions.add(new DrillOption(optionName, stringValue));
      }
    }
    if (drillOptions.size() > 0) {
      // Each filter wraps the stream built so far, so the last option added becomes the outermost
      // prelude layer.
      for (DrillOption drillOption : drillOptions) {
        String alterSession = "alter session set " + quoteDrillIdentifier(drillOption.name) + " = " + drillOption.value;
        drillStream = new DrillPreludeFilter(drillStream, ojaiConnection, sharedDrillSession, alterSession);
      }
      // The resets use the same names, so every option altered above is also reset on the shared
      // session.
      for (DrillOption drillOption : drillOptions) {
        String resetSession = "alter session reset " + quoteDrillIdentifier(drillOption.name);
        drillStream = new DrillPostludeFilter(drillStream, ojaiConnection, sharedDrillSession, resetSession);
      }
    }
    return drillStream;
  }

  /**
   * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
   */
  private static String quoteDrillIdentifier(String name) {
    return "`" + name.replace("`", "``") + "`";
  }

  /**
   * Returns 0.0 until build() has run readRowCpuIoRatio.
   */
  public double getRowCpuIoRatio() {
    return this.rowCpuIoRatio;
  }

  /**
   * Returns null when no options exist or the hint option is absent.
   */
  public String getIndexHint() {
    if (this.options == null) {
      return null;
    }
    return options.getString("ojai.mapr.query.hint-using-index");
  }

  /**
   * Returns the default when options are missing or the named value is absent. A present value of
   * a non-boolean type is not handled here.
   */
  private boolean getOption(String name, boolean defaultValue) {
    if (options == null) {
      return defaultValue;
    }
    Boolean optionVal = options.getBooleanObj(name);
    if (optionVal == null) {
      return defaultValue;
    }
    return optionVal.booleanValue();
  }

  public boolean getForceNonCoveringSort() {
    final boolean DEFAULT_FORCE_NON_COVERING_SORT = false;
    return this.getOption("ojai.mapr.query.force-noncovering-sort", DEFAULT_FORCE_NON_COVERING_SORT);
  }

  public boolean getForceDrill() {
    final boolean DEFAULT_FORCE_DRILL = false;
    return this.getOption("ojai.mapr.query.force-drill", DEFAULT_FORCE_DRILL);
  }

  public boolean getForceDirect() {
    final boolean DEFAULT_FORCE_DIRECT = false;
    return this.getOption("ojai.mapr.query.force-direct", DEFAULT_FORCE_DIRECT);
  }

  // How long should a client wait for scans.
  private long timeout = TIMEOUT_NONE;
  /**
   * Once true, every mutator guarded by checkNotBuilt fails. The flag is copied by the copy
   * constructor.
   */
  private boolean built;
  /**
   * Set in build(). It is true only with a limit, at least one sort key, and offset + limit no
   * larger than MAX_CLIENT_SORT_LIMIT.
   */
  private boolean isSortLimit;
  /**
   * Sentinel meaning no timeout layer. setTimeout accepts only positive values, so -1 cannot be
   * set by mistake.
   */
  public static final long TIMEOUT_NONE = -1;

  long getTimeout() {
    return timeout;
  }

  @Override
  public OjaiQuery setTimeout(final long timeoutInMilliseconds) throws IllegalArgumentException {

    checkNotBuilt();
    // Zero and negative timeouts are rejected, so there is no way to reset to TIMEOUT_NONE.
    Preconditions.checkArgument(timeoutInMilliseconds > 0, "timeout must be positive");
    timeout = timeoutInMilliseconds;
    return this;
  }

  @Override
  public boolean isBuilt() {
    return built;
  }

  public boolean isSortLimit() {
    return isSortLimit;
  }

  /**
   * Starts from the system-wide ratio, and a numeric option overrides it. Only numeric value types
   * are accepted; any other type throws.
   */
  private void readRowCpuIoRatio() {
    rowCpuIoRatio = ROW_CPU_IO_RATIO;
    if (options != null) {
      Value optionVal = options.getValue(ROW_CPU_IO_RATIO_NAME);
      if (optionVal != null) {
        switch (optionVal.getType()) {
        case INT:
          rowCpuIoRatio = optionVal.getInt();
          break;
        case LONG:
          rowCpuIoRatio = optionVal.getLong();
          break;
        case SHORT:
          rowCpuIoRatio = optionVal.getShort();
          break;
        case FLOAT:
          rowCpuIoRatio = optionVal.getFloat();
          break;
        case DOUBLE:
          rowCpuIoRatio = optionVal.getDouble();
          break;
        default:
          throw new IllegalArgumentException(ROW_CPU_IO_RATIO_NAME +
                                             " must be a type that can fit in a double");
        }
      }
      // The positivity check runs only when options exist, after any override has been applied.
      if (rowCpuIoRatio <= 0.0) {
        throw new IllegalArgumentException(ROW_CPU_IO_RATIO_NAME +
                                           " must be a positive number");
      }
    }
  }

  @Override
  public OjaiQuery build() {
    // The order here is required: the condition must be built before analysis, the analyzer must
    // exist before built becomes true, and element groups need the analyzer's expression tree.
    checkNotBuilt();
    if (!condition.isBuilt()) {
      condition.build();
    }
    QueryAnalyzer queryAnalyzer = getQueryAnalyzer();
    queryAnalyzer.build();
    // The _id field is returned when the query is unprojected, selects "*" or names _id
    // explicitly.
    this.includeId = this.isStarQuery || this.projectedFieldSet.size() == 0 ||
      this.projectedFieldSet.contains(DocumentConstants.ID_FIELD);
    this.isSortLimit = this.limit != LIMIT_NONE &&
      (this.offset + this.limit) <= MAX_CLIENT_SORT_LIMIT &&
      this.sortKeys != null && this.sortKeys.size() > 0;
    this.readRowCpuIoRatio();
    // Element groups are derived from the expression tree so that index selection can check
    // array-element correlation.
    elementGroups = new ElementGroups(queryAnalyzer.getExpressionTree());
    built = true;
    return this;
  }

  private void checkNotBuilt() {
    Preconditions.checkState(!built, "The OJAI Query is already built!");
  }

  public boolean includeId() {
    return includeId;
  }

  public boolean hasOrderBy() {
    return sortKeys != null && sortKeys.size() > 0;
  }

  public Set<FieldPath> getOrderByFields() {
    Set<FieldPath> fields = Sets.newHashSet();
    if (hasOrderBy()) {
      for (SortKey sortKey : sortKeys) {
        fields.add(sortKey.fieldPath);
      }
    }
    return fields;
  }

  /**
   * Returns the order value of the first sort key on this path, or None when no such key exists.
   */
  public IndexFieldDesc.Order getFieldOrdering(FieldPath fieldPath) {
    if (sortKeys == null) {
      return IndexFieldDesc.Order.None;
    }
    for (SortKey sortKey : sortKeys) {
      if (sortKey.fieldPath.equals(fieldPath)) {
        return sortKey.order;
      }
    }
    return IndexFieldDesc.Order.None;
  }

  public boolean hasProjectionWithArrayIndex() {
    return hasProjectionWithArrayIndex;
  }

  /**
   * Makes a deep copy by streaming the document through a reader into a fresh builder, so later
   * changes to one side do not reach the other.
   */
  private static Document copy(Document doc) {
    Preconditions.checkNotNull(doc);
    DocumentBuilder docBuilder = new DBDocumentBuilder();
    Documents.writeReaderToBuilder(doc.asReader(), docBuilder);
    return docBuilder.getDocument();
  }

  OjaiQuery() {
  }

  /**
   * Accepts only OjaiQuery instances; any other Query fails the argument check.
   */
  public OjaiQuery(Query theQuery) {
    Preconditions.checkArgument(theQuery instanceof OjaiQuery);
    OjaiQuery query = (OjaiQuery)theQuery;
    built = query.built;
    commitContext = query.commitContext;
    // The condition is cloned unbuilt and rebuilt only if the source was built. The analyzer and
    // the element groups, by contrast, are shared with the source, not copied.
    elementGroups = query.elementGroups;
    condition = query.condition.cloneUnbuilt(true);
    if (query.condition.isBuilt()) {
      condition.build();
    }
    hasProjectionWithArrayIndex = query.hasProjectionWithArrayIndex;
    includeId = query.includeId;
    isSortLimit = query.isSortLimit;
    isStarQuery = query.isStarQuery;
    limit = query.limit;
    offset = query.offset;
    // Options are deep-copied, so setOption on the copy cannot change the source's document.
    options = query.options == null ? null : copy(query.options);
    possiblyNeedProjection = query.possiblyNeedProjection;
    // The set is copied into this query's own set; the FieldPath objects themselves are shared.
    projectedFieldSet.addAll(query.projectedFieldSet);
    queryAnalyzer = query.queryAnalyzer;
    rowCpuIoRatio = query.rowCpuIoRatio;
    // The list is copied, but the SortKey objects in it are shared with the source.
    sortKeys = query.sortKeys == null ? null : new LinkedList<SortKey>(query.sortKeys);
    timeout = query.timeout;
  }

  @Override
  public String toString() {
    CommaSeparated queryArgs = new CommaSeparated("OjaiQuery(", ")");
    // A null projection set is not possible here, since the field is final and initialized.
    if (projectedFieldSet != null && projectedFieldSet.size() > 0) {
      CommaSeparated selectList = new CommaSeparated("select = {", "}");
      for (FieldPath fieldPath : projectedFieldSet) {
        selectList.append(fieldPath.toString());
      }
      queryArgs.append(selectList.build());
    }
    if (condition != null) {
      // Printed even when the condition is empty, using the condition's own toString.
      queryArgs.append("condition = " + condition);
    }
    if (sortKeys != null && sortKeys.size() > 0) {
      CommaSeparated orderBy = new CommaSeparated("orderBy = {", "}");
      for (SortKey sortKey : sortKeys) {
        // Each key is shown as its path string, a slash and its direction.
        orderBy.append(sortKey.fieldString + "/" + sortKey.sortOrder);
      }
      queryArgs.append(orderBy.build());
    }
    if (limit != LIMIT_NONE) {
      queryArgs.append("limit = " + limit);
    }
    if (offset != OFFSET_NONE) {
      queryArgs.append("offset = " + offset);
    }
    if (options != null && options.size() > 0) {
      queryArgs.append("options = " + options.toString());
    }
    return queryArgs.build();
  }

  @Override
  public boolean equals(Object o) {
    // Timeout and commit context are not compared, so queries that differ only in those are equal.
    if (o == null || !(o instanceof OjaiQuery)) {
      return false;
    }
    if (o == this) {
      return true;
    }

    OjaiQuery other = (OjaiQuery) o;

    if (this.projectedFieldSet != null) {
      if (other.projectedFieldSet == null || (!this.projectedFieldSet.equals(other.projectedFieldSet))) {
        return false;
      }
    } else if (other.projectedFieldSet != null) {
      return false;
    }

    if (this.condition != null) {
      if (!this.condition.equals(other.condition)) {
        return false;
      }
    } else if (other.condition != null) {
      return false;
    }

    if (this.sortKeys != null) {
      if (other.sortKeys == null || (!this.sortKeys.equals(other.sortKeys))) {
        return false;
      }
    } else if (other.sortKeys != null) {
      return false;
    }

    if (this.limit != other.limit) {
      return false;
    }

    if (this.offset != other.offset) {
      return false;
    }

    if (this.options != null) {
      // Options are compared by document contents through Documents.equals, not by identity.
      if (!Documents.equals(this.options, other.options)) {
        return false;
      }
    } else if (other.options != null) {
      return false;
    }

    return true;
  }

  /**
   * Hashes what equals compares, options aside, so equal queries hash alike.
   */
  @Override
  public int hashCode() {
    // Equal queries still hash alike because every field hashed here is also compared by equals.
    return Objects.hash(projectedFieldSet, condition, sortKeys, limit, offset);
  }

  public ConditionNode getRoot() {
    return condition.getRoot();
  }

  private static final String EMPTY_COND = "<EMPTY>";

  /**
   * Builds a JSON object whose members appear in a fixed order: $where, $select, $orderby,
   * $offset, $limit, $timeout, $options. Only present parts are written. For example, a limit of
   * 10 with no other parts gives {"$limit":10}.
   */
  @Override
  public String asJsonString() {
    final String COMMA_SPACE = ", ";
    StringBuilder sb = new StringBuilder("{");
    SeparatorWriter sw = new SeparatorWriter(sb, COMMA_SPACE);
    String cond = condition.asJsonString();
    // The condition signals an empty condition with this marker string, in which case $where is
    // left out.
    if (!cond.equals(EMPTY_COND)) {
      // The separator writer emits a comma only after some member has been marked as written, so
      // the first member has no leading comma.
      sw.writeSeparator();
      sb.append("\"$where\":");
      sb.append(cond);
      sw.needSeparator();
    }
    if (projectedFieldSet != null && !projectedFieldSet.isEmpty()) {
      sw.writeSeparator();
      sb.append("\"$select\":[");
      SeparatorWriter itemSeparator = new SeparatorWriter(sb, COMMA_SPACE);
      for (FieldPath fieldPath : projectedFieldSet) {
        itemSeparator.writeSeparator();
        sb.append('"');
        // Paths are written between quotes with no escaping.
        sb.append(fieldPath.toString());
        sb.append('"');
        itemSeparator.needSeparator();
      }
      sb.append(']');
      sw.needSeparator();
    }
    if (sortKeys != null && !sortKeys.isEmpty()) {
      sw.writeSeparator();
      sb.append("\"$orderby\":[");
      SeparatorWriter itemSeparator = new SeparatorWriter(sb, COMMA_SPACE);
      for (SortKey sortKey : sortKeys) {
        itemSeparator.writeSeparator();
        sb.append("{\"");
        sb.append(sortKey.fieldPath.toString());
        sb.append("\":\"");
        // The direction is written using its enum constant name.
        sb.append(sortKey.sortOrder.name());
        sb.append("\"}");
        itemSeparator.needSeparator();
      }
      sb.append(']');
      sw.needSeparator();
    }
    if(offset != OFFSET_NONE) {
      sw.writeSeparator();
      sb.append("\"$offset\":");
      sb.append(offset);
      sw.needSeparator();
    }
    if(limit != LIMIT_NONE) {
      sw.writeSeparator();
      sb.append("\"$limit\":");
      sb.append(limit);
      sw.needSeparator();
    }
    if(timeout != TIMEOUT_NONE) {
      sw.writeSeparator();
      sb.append("\"$timeout\":");
      sb.append(timeout);
      sw.needSeparator();
    }
    if (options != null) {
      sw.writeSeparator();
      sb.append("\"$options\":");
      sb.append(options.asJsonString());
      sw.needSeparator();
    }
    sb.append('}');
    return sb.toString();
  }

  static {
    // Maps the six comparison operators to the same symbols that the opName checks in this class
    // compare against, such as "=" and "<>".
    ImmutableMap.Builder<QueryCondition.Op, String> builder = ImmutableMap.builder();
    OP_TO_NAME = builder
            .put(QueryCondition.Op.EQUAL, "=")
            .put(QueryCondition.Op.GREATER, ">")
            .put(QueryCondition.Op.GREATER_OR_EQUAL, ">=")
            .put(QueryCondition.Op.LESS, "<")
            .put(QueryCondition.Op.LESS_OR_EQUAL, "<=")
            .put(QueryCondition.Op.NOT_EQUAL, "<>")
            .build();
  }

  /**
   * The Drill planner option that createDrillStream sets when force-noncovering-sort is on.
   */
  private static final String DRILL_FORCE_SORT_NONCOVERING = "planner.index.force_sort_noncovering";
  /**
   * Passed to the FieldProjector in createDrillStream to select the Drill options subtree before
   * flattening.
   */
  private static final String DRILL_OPTIONS_PREFIX = "ojai.mapr.drill.".substring(0, "ojai.mapr.drill.".length() - 1); // Leave off the trailing dot
  /**
   * Set by readRowCpuIoRatio during build(), and copied by the copy constructor.
   */
  private double rowCpuIoRatio;
}
