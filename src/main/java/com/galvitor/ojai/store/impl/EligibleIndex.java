/*
 * Estimates the cost of answering a query through one index or through the primary table, so that
 * candidates can be ranked. The constructor does all the work. It derives the part of the query
 * condition the index can evaluate, reads scan statistics from the index's meta table, and
 * combines them into I/O, CPU and sort costs and a single simpleCost. The results are final
 * fields, read by COST_COMPARATOR and toString.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.collect.ImmutableSet;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.ClonedCondition;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.CorrelationTracker;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.scan.ScanStats;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;

public class EligibleIndex {
    private static final String PARTITION_FACTOR_NAME = "ojai.mapr.query.hashed-partition-cost-factor";
    private static final String PARTITION_FACTOR_DEFAULT = "0.5";
    /**
     * Read once at class load; a non-numeric property value makes Double.parseDouble throw and
     * class initialization fail. A hashed index's I/O cost is divided by its partition count times
     * this factor, so 4 partitions at 0.5 divide it by 2.
     */
    private static final double PARTITION_FACTOR = Double.parseDouble(System.getProperty(PARTITION_FACTOR_NAME, PARTITION_FACTOR_DEFAULT));
    
    private static final DecimalFormat DOUBLE_FORMATTER;
    
    public final IndexDesc indexDesc;
    public final int scanFields; // Number of "prefix fields" scanned in the index.
    public final boolean isPrimaryTable;
    public final boolean isCovering;
    public final boolean isArrayIndex; 
    public final boolean canBeUsedForSort;
    public final List<FieldPath> sortLimitExtras;
    /**
     * Condition to run against this index; it is the same object as the query's full condition
     * when that condition is fully covered.
     */
    public final QueryCondition prunedCondition;
    /**
     * True when the pruned condition equals the full query condition; always true for the primary
     * table.
     */
    public final boolean conditionCovered;
    
    public final ScanStats indexStats;
    public final ScanStats fullIndexStats;
    

    // Cost related members.
    public final double rowSelectivity; // Estimated index rows scanned relative to all index rows.
    /**
     * Estimated bytes read, after the limit, hash-partition and row-fetch adjustments.
     */
    public final double ioCost;
    /**
     * Estimated rows processed, doubled for non-covering indexes.
     */
    public final double cpuCost;
    public final double sortCpuCost;
    /**
     * ioCost weighted by the query's row CPU/IO ratio, plus cpuCost and sortCpuCost; this is the
     * main ranking key.
     */
    public final double simpleCost;
    
    // Demultiplexer comparison related members.
    public final int nIndexedFields;
    /**
     * Integer.MAX_VALUE for the primary table, otherwise the count of included fields.
     */
    public final int nIncludedFields;
    
    static {
      DOUBLE_FORMATTER = new DecimalFormat("#");
      // Costs print with no fixed decimal places and at most ten fraction digits.
      DOUBLE_FORMATTER.setMaximumFractionDigits(10);
    }
    
    /**
     * Returns true as soon as one field path is an open array path.
     */
    private static boolean hasArrayFields(Collection<IndexFieldDesc> descriptors) {
        for (Iterator<IndexFieldDesc> iter = descriptors.iterator(); iter.hasNext();) {
            IndexFieldDesc fieldDesc = iter.next(); 
            FieldPath fieldPath = fieldDesc.getFieldPath();
            if (CorrelationTracker.isOpenArrayPath(fieldPath)) {
                return true;
            }
        }
        return false;
    }
    

    public EligibleIndex(IndexDesc indexDesc, 
                         int scanFields, 
                         boolean isCovering, 
                         boolean isArrayIndex, 
                         boolean needsSort, 
                         boolean canBeUsedForSort,
                         List<FieldPath> sortLimitExtras,
                         OjaiConnection ojaiConnection,
                         OjaiQuery ojaiQuery,
                         ClonedCondition clonedCondition,
                         ScanStats tableStats,
                         SharedTable sharedPrimaryTable) throws IOException {
        
        this.indexDesc = indexDesc;
        this.scanFields = scanFields;
        this.isArrayIndex = isArrayIndex; 
        this.canBeUsedForSort = canBeUsedForSort;
        this.sortLimitExtras = sortLimitExtras;
        
        // Primary-table candidates skip pruning and use the whole query condition.
        this.isPrimaryTable = IdIndexDesc.isIdIndex(indexDesc);
        
        List<IndexFieldDesc> indexedFields = indexDesc.getIndexedFields();
        Collection<IndexFieldDesc> includedFields = indexDesc.getIncludedFields();
 
        QueryCondition fullCondition = ojaiQuery.getCondition(); // The complete user condition.
        
        QueryCondition prunedCondition;
        if (!this.isPrimaryTable) { 
            // Secondary index.
            Set<FieldPath> keyFields = new HashSet<FieldPath>();
            // _id is part of every key field set.
            keyFields.add(DocumentConstants.ID_FIELD);

            int usableFields = 0;
            boolean mutableIsCovering = isCovering;
            
            for (Iterator<IndexFieldDesc> ifdIter = indexedFields.iterator(); ifdIter.hasNext(); ) {
                IndexFieldDesc ifd = ifdIter.next();
                 // Only the first scanFields indexed fields are considered: with scanFields 2,
                 // fields 0 and 1 are processed and the third ends the loop.
                 if (usableFields++ >= scanFields) {
                     break;
                 }

                 FieldPath fieldPath = ifd.getFieldPath();
                 String fieldPathStr = fieldPath.toString();
                 // When a cloned condition exists, open array fields are left out of the key
                 // fields.
                 if (CorrelationTracker.isOpenArrayPath(fieldPathStr) && clonedCondition != null) {
                     continue;
                 }
                 keyFields.add(ifd.getFieldPath());
            }
             
            QueryAnalyzer queryAnalyzer = ojaiQuery.getQueryAnalyzer();
           
            // Raw Set holding either nothing or just the cloned condition, passed to pruning as
            // conditions to keep.
            Set keepConditions = 
                    clonedCondition == null ? 
                            Collections.EMPTY_SET : 
                            ImmutableSet.of(clonedCondition);
            ExpressionPruner.PartialElementAndMatch pElementAndMatchHolder = 
                    new ExpressionPruner.PartialElementAndMatch(); 
            
            Expression prunedRawExpr = queryAnalyzer.getPrunedExpression(keyFields, keepConditions, pElementAndMatchHolder);
            boolean partialElementAndMatch = false;
            // A partial elementAnd() match makes the index non-covering and is remembered for the
            // included-field check below.
            if (pElementAndMatchHolder.partialElementAndMatch) {
                mutableIsCovering = false;
                partialElementAndMatch = true;
            }
            
            final ElementAndToAnd.PartialMatchHolder partialMatchHolder =  new ElementAndToAnd.PartialMatchHolder();
            // Only array indexes rewrite element operators into plain "and" nodes, and that
            // rewrite can raise a second partial-match flag.
            final boolean needElementAndConversion = (isArrayIndex && (prunedRawExpr != null));
            Expression prunedKeyExpr = needElementAndConversion?  ElementAndToAnd.convert(prunedRawExpr, partialMatchHolder) : prunedRawExpr;
            QueryCondition prunedKeyCondition = ExpressionToCondition.convert(prunedKeyExpr, (OjaiDriver)ojaiConnection.getDriver());
            if (partialMatchHolder.partialMatch) {
                mutableIsCovering = false;
                partialElementAndMatch = true;
            }
            this.isCovering = mutableIsCovering;
            // Second, prune the condition comprising of included fields only.
            // We can make use of the condition on included fields even if the index
            // does not fully covers the query condition.
            // Unless the index is covering, conditions on included fields are skipped
            // when a cloned condition is present or there are partial elementAnd() matches.
            QueryCondition prunedIncludeCondition;
            // The three tests reduce to this: included fields exist, and either the index is
            // covering or there is neither a cloned condition nor a partial match. Otherwise an
            // empty condition is used.
            if (!includedFields.isEmpty() &&
                   (this.isCovering || clonedCondition == null) &&
                   (this.isCovering || !partialElementAndMatch)) {
                HashSet<FieldPath> indexIncludedFields = new HashSet<FieldPath>(includedFields.size());
                for (Iterator<IndexFieldDesc> ifdIter = includedFields.iterator(); ifdIter.hasNext(); ) {
                    IndexFieldDesc ifd = ifdIter.next();
                    indexIncludedFields.add(ifd.getFieldPath());
                }
                // Pruning to included fields keeps no extra conditions and passes no partial-match
                // holder.
                final Expression prunedIncludeExpr = queryAnalyzer.getPrunedExpression(indexIncludedFields, Collections.EMPTY_SET, null);
                prunedIncludeCondition = ExpressionToCondition.convert(prunedIncludeExpr, (OjaiDriver) ojaiConnection.getDriver());
            } else {
                prunedIncludeCondition = ojaiConnection.newCondition();
            }
            
            // With no usable included-field condition, the key condition alone is used.
            if ((prunedIncludeCondition == null || prunedIncludeCondition.isEmpty()) && 
                    prunedRawExpr != null) {
                prunedCondition = prunedKeyCondition;
            }  else if (prunedRawExpr != null) {
                // Both parts are ANDed, and the combined condition is told to use index fields
                // only up to scanFields.
                prunedCondition = ojaiConnection.newCondition().and()
                            .condition(prunedKeyCondition)
                            .condition(prunedIncludeCondition).close().build();
                ((ConditionImpl)prunedCondition).setUseIdxFieldTill(scanFields);
            } else {
                // When nothing was pruned, the full condition is used and any included-field
                // condition is discarded.
                prunedCondition = fullCondition;  // Scan whole index.
            }
        
            this.conditionCovered = prunedCondition.equals(fullCondition);
            this.prunedCondition = conditionCovered ? fullCondition : prunedCondition; // Maintain a single identity for a fully covered condition.
        } else {
            this.conditionCovered = true;
            this.prunedCondition = fullCondition;  // Scan whole primary table.
            this.isCovering = isCovering;
        }
        
        final long limit = ojaiQuery.getLimit(); 
        boolean possiblyNeedFullIndexScan = false;
        long averageRowSize;
        
        // Both the shared index and its meta table are released when their blocks end, even on
        // exceptions.
        try (SharedReleaser<BaseJsonTable> autoReleasedIndex = OjaiDocumentStore.getSharedIndex(indexDesc, sharedPrimaryTable)) {
	        final SharedResource<BaseJsonTable> sharedIndex = autoReleasedIndex.getSharedResource();
	        final Table indexTable = sharedIndex.get();
	        try (MetaTable metaTable = indexTable.getMetaTable()) {
	            this.indexStats = metaTable.getScanStats(this.prunedCondition);
	            this.fullIndexStats = metaTable.getScanStats();
	            averageRowSize = metaTable.getAverageRowSize();
	            // A zero average row size is raised to 1 so the non-covering I/O term below stays
	            // nonzero.
	            averageRowSize = averageRowSize == 0L ? 1 : averageRowSize;
	            // Equal estimates with and without the condition mean the condition did not narrow
	            // the estimate; the limit adjustment is then skipped.
	            possiblyNeedFullIndexScan = indexStats.getEstimatedNumRows() == fullIndexStats.getEstimatedNumRows();
	        }
        }
        
        long indexEstRows = this.indexStats.getEstimatedNumRows();
        double ioCost = this.indexStats.getEstimatedSize();
     
        // The limit scaling applies only when a limit exists, the index evaluates the whole
        // condition, this is not a primary-table scan with a condition, the two estimates differ,
        // and any needed sort comes from the index order.
        if ((limit != OjaiQuery.LIMIT_NONE) && 
            this.conditionCovered && 
            !(isPrimaryTable && ojaiQuery.hasCondition()) &&
            !possiblyNeedFullIndexScan &&
            !(needsSort && !canBeUsedForSort)) {
            // IF LIMIT IS PRESENT, THEN ADJUST THE ESTIMATED dataSize TO 
            // MEASURE the portion of the complete index scan. This will
            // cause better comparison estimates for index comparison
            // when the ratio of q to the current value of dataSize is
            // already high.
            // For example, say that LIMIT = 100 and estRows = 550.
            // Say complete scan estimated dataSize = 5000 => 10 bytes / row.
            // Obviously, if we try to estimate the some query cost comparison
            // with the expected dataSize of 5000, the LIMIT does not factor
            // in it, and it may have been chosen to be significantly better
            // than a scan estimated 2500 or 3000 bytes which factor in the
            // LIMIT completely. So, we adjust this estimate before formulating
            // the actual demultiplexer.
            if (indexEstRows > 0) {
                // Using the example above, limit 100, 550 rows and 5000 bytes give (100 / 550) *
                // 5000, about 909 bytes, and indexEstRows becomes 100. With zero estimated rows,
                // ioCost is not scaled.
                ioCost = ((double)limit / (double)indexEstRows) * ioCost;
            }
            indexEstRows = limit;
        }

        if (this.indexDesc.isHashed()) {
            final int nHashPartitions = this.indexDesc.getNumHashPartitions();
            if (nHashPartitions > 1) {
                // Only hashed indexes with more than one partition are scaled.
                ioCost /= (nHashPartitions * PARTITION_FACTOR);
            }
        }
        long tableEstRows = tableStats.getEstimatedNumRows();
        // Selectivity is computed only when the table has rows and this estimate is smaller; for
        // example, 100 of 1000 full-index rows give 0.1, and any ratio above 1.0 is capped.
        if (tableEstRows != 0 && tableEstRows > indexEstRows) {
            double rowSelectivity = (double)indexEstRows / (double)fullIndexStats.getEstimatedNumRows();
            this.rowSelectivity =  rowSelectivity > 1.0? 1.0 : rowSelectivity;
        } else {
            this.rowSelectivity = 1.0;
        }

        double cpuCost = indexEstRows;
        if (!isCovering) {
            // A non-covering index also fetches each matching row: 100 rows of 200 bytes add 20000
            // bytes, and cpuCost doubles from 100 to 200.
            ioCost = (indexEstRows * averageRowSize) + ioCost;
            cpuCost += cpuCost;
        } 
        
        this.ioCost = ioCost;
        this.cpuCost = cpuCost;

        double sortCpuCost = 0.0;
        // Sort cost is charged only when a sort is needed that the index order cannot supply.
        if (needsSort && (!canBeUsedForSort) && indexEstRows > 0) {
            double expectedRowsToSort = indexEstRows;
            if (limit != OjaiQuery.LIMIT_NONE) {
                // A limit of 1 or less uses 1.1, so the logarithm stays above zero (ln 1 is 0).
                expectedRowsToSort = limit > 1 ? limit : 1.1;
            }
            // Rows times the natural log of rows to sort: 1000 rows with limit 100 give 1000 * ln
            // 100, about 4605.
            sortCpuCost = indexEstRows * Math.log(expectedRowsToSort);
        }
        this.sortCpuCost = sortCpuCost;
        
        this.simpleCost = (ioCost * ojaiQuery.getRowCpuIoRatio()) + cpuCost + sortCpuCost;
        
        nIndexedFields = indexedFields.size();
        nIncludedFields = this.isPrimaryTable? Integer.MAX_VALUE : includedFields.size();
   }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        
        // JSON-like summary; prunedCondition appears through its own toString, and costs use
        // DOUBLE_FORMATTER.
        sb.append("\"EligibleIndex:{");
        sb.append("\"indexName\":\"" + this.indexDesc.getIndexName() + "\", ");
        sb.append("\"indexType\":\"" + (this.isPrimaryTable? "primary" : "secondary") + "\", ");
        sb.append("\"scanFields\":" + this.scanFields + ", ");
        sb.append("\"isCovering\":" + Boolean.toString(this.isCovering) + ", ");
        sb.append("\"prunedCondition\":\"" + this.prunedCondition + "\", ");
        sb.append("\"rowSelectivity\":" + DOUBLE_FORMATTER.format(this.rowSelectivity) + ", ");
        sb.append("\"ioCost\":" + DOUBLE_FORMATTER.format(this.ioCost) + ", ");
        sb.append("\"cpuCost\":" + DOUBLE_FORMATTER.format(this.cpuCost) + ", ");
        sb.append("\"sortCpuCost\":" + DOUBLE_FORMATTER.format(this.sortCpuCost) + ", ");
        sb.append("\"simpleCost\":" + DOUBLE_FORMATTER.format(this.simpleCost));
        sb.append("}");
        
        return sb.toString();
    }
    
    /**
     * Orders by ascending simpleCost. On equal cost, a covering index wins over a non-covering
     * one, and then a secondary index wins over the primary table.
     */
    public static final Comparator<EligibleIndex> COST_COMPARATOR = new Comparator<EligibleIndex>() {
        @Override
        public int compare(EligibleIndex o1, EligibleIndex o2) {
            // Lower simple cost first.
            if (o1.simpleCost < o2.simpleCost) {
                return -1;
            }
            if (o1.simpleCost > o2.simpleCost) {
                return 1;
            }
            
            // The simple cost is the same. Choose in this order.
            // 1) Covering indexes.
            // 2) Secondary indexes over primary scans.
            if (o1.isCovering) {
                if (!o2.isCovering) {
                    return -1;  // Prefer the covering index.
                }
            } else if (o2.isCovering) {
                return 1;  // Prefer the covering index.
            }
            // Reached only when both are covering or both are not.
            if (o1.isPrimaryTable) {
                return 1;  // Lowest preference to table scans.
            }
            if (o2.isPrimaryTable) {
                return -1;  // This is the lowest preference in the current order between o1 and o2.
            }
            // Both are secondary indexes with same cost.
            return 0; 
        }
    };
} // End EligibleIndex class.
