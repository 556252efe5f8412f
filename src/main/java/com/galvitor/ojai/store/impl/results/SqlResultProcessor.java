/*
 * Builds documents column by column from a Drill record batch. extractFirst makes one value
 * extractor per vector, keeps those with at least one value and fills the first document from row
 * 0. extractNext fills a fresh document for a row from the kept extractors. Without a prior
 * extractFirst, extractNext returns empty documents.
 */
package com.galvitor.ojai.store.impl.results;

import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.ojai.store.impl.ValueExtractor;
import com.galvitor.ojai.store.impl.ValueExtractors;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.drill.exec.record.RecordBatchLoader;
import org.apache.drill.exec.record.VectorWrapper;
import org.apache.drill.exec.vector.ValueVector;
import org.ojai.Document;

public class SqlResultProcessor implements QueryResultProcessor {

  /**
   * Filled by extractFirst and shrunk by extractNext as columns run out of values.
   */
  private final List<ValueExtractor> extractors = new LinkedList<ValueExtractor>();
  private final boolean excludeId;

  public SqlResultProcessor(boolean excludeId) {
    this.excludeId = excludeId;
  }

  public Document extractFirst(RecordBatchLoader loader) {
    final DBDocumentImpl firstDocument = new DBDocumentImpl();
    for (VectorWrapper<?> vw : loader) {
      final ValueVector vv = vw.getValueVector();
      final ValueExtractor ve = ValueExtractors.fromValueVector(vv, excludeId);
      // Columns with no values never become extractors, so they appear in no document.
      if (ve.valueCount > 0) {
        extractors.add(ve);
        ve.extract(firstDocument, 0);
      }
    }

    return firstDocument;
  }

  @Override
  public Document extractNext(int rowNum) {
    final DBDocumentImpl dbDoc = new DBDocumentImpl();
    for (Iterator<ValueExtractor> iter = extractors.iterator(); iter.hasNext(); /*increment handled in the loop body*/) {
      final ValueExtractor ve = iter.next();
      // Once rowNum reaches a column's value count, its extractor is dropped for good. A column
      // with 3 values is removed at rowNum 3, and later calls with a smaller rowNum no longer see
      // it.
      if (rowNum >= ve.valueCount) {
        iter.remove();
        continue;
      }
      ve.extract(dbDoc, rowNum);
    }

    return dbDoc;
  }

}
