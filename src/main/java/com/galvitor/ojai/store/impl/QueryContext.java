package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.regex.Pattern;

import org.ojai.FieldPath;

/**
 * What a query sent to the query service needs besides its SQL: the cluster to run it on, the
 * OJAI query it was built from (absent for raw SQL) and the table's column-family maps that turn
 * the returned "$$document" column back into documents.
 */
public class QueryContext {
  // "select *" or "select <alias>.*" directly followed by "from", across lines and in any case.
  private static final Pattern STAR_QUERY = Pattern.compile(
      "^\\s*select\\s+(?:\\w+\\s*\\.\\s*)?\\*\\s+from\\b",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final String sql;
  private final String clusterName;
  private final OjaiQuery query;
  private final SortedMap<FieldPath, Integer> fieldPathToFamilyIdMap;
  private final Map<Integer, String> familyIdToFieldPathMap;
  private final boolean starQuery;

  private QueryContext(Builder builder) {
    this.sql = builder.sql;
    this.clusterName = builder.clusterName;
    this.query = builder.query;
    // Both maps are kept as given, not copied, and stay null unless the builder set them.
    this.fieldPathToFamilyIdMap = builder.fieldPathToFamilyIdMap;
    this.familyIdToFieldPathMap = builder.familyIdToFieldPathMap;
    // Decided from the SQL text alone. "  SELECT t . * FROM x" matches; "select a, * from x",
    // "select *from x" and "select * fromage" do not.
    this.starQuery = STAR_QUERY.matcher(sql).find();
  }

  public static Builder newBuilder(String sql) {
    return new Builder(sql);
  }

  public String getSql() {
    return sql;
  }

  /**
   * The OJAI query the SQL was built from, or null for raw SQL.
   */
  public OjaiQuery getQuery() {
    return query;
  }

  /**
   * Null means the connection's default cluster.
   */
  public String getClusterName() {
    return clusterName;
  }

  /**
   * True when the SQL selects every column ("select *" or "select t.*").
   */
  public boolean isStarQuery() {
    // Reads the SQL while isNeedFieldProjection reads the query, so the two answers can differ for
    // one context.
    return starQuery;
  }

  /**
   * The "$$document" column holds whole rows, so a query that selects some fields must have the
   * rest cut away on this side. A query without a select list, or with "*", keeps the whole row.
   */
  public boolean isNeedFieldProjection() {
    // Raw SQL (no query) never gets projected here, even when it names fields.
    return query != null && !query.isStarQuery();
  }

  public Collection<FieldPath> getProjectedFields() {
    // Null for raw SQL.
    return query != null ? query.getProjectedFieldSet() : null;
  }

  public SortedMap<FieldPath, Integer> fieldPathToFamilyIdMap() {
    return fieldPathToFamilyIdMap;
  }

  public Map<Integer, String> familyIdToFieldPathMap() {
    return familyIdToFieldPathMap;
  }

  /**
   * The query's own choice; raw SQL returns whatever _id its select list names.
   */
  public boolean excludeId() {
    // Raw SQL never has _id removed here.
    return query != null && !query.includeId();
  }

  public static class Builder {
    private final String sql;
    private String clusterName;
    private OjaiQuery query;
    private SortedMap<FieldPath, Integer> fieldPathToFamilyIdMap;
    private Map<Integer, String> familyIdToFieldPathMap;

    private Builder(String sql) {
      // A null SQL fails here with NullPointerException, before the star pattern would run on it.
      this.sql = Preconditions.checkNotNull(sql);
    }

    public Builder clusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    public Builder query(OjaiQuery query) {
      this.query = query;
      return this;
    }

    public Builder fieldPathToFamilyIdMap(SortedMap<FieldPath, Integer> fieldPathToFamilyIdMap) {
      this.fieldPathToFamilyIdMap = fieldPathToFamilyIdMap;
      return this;
    }

    public Builder familyIdToFieldPathMap(Map<Integer, String> familyIdToFieldPathMap) {
      this.familyIdToFieldPathMap = familyIdToFieldPathMap;
      return this;
    }

    public QueryContext build() {
      return new QueryContext(this);
    }
  }
}
