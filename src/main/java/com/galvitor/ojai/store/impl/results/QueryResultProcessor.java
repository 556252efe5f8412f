package com.galvitor.ojai.store.impl.results;

import org.apache.drill.exec.record.RecordBatchLoader;
import org.ojai.Document;

/**
 * Turns rows of a record batch into documents; extractFirst() must run before extractNext() on the
 * same batch.
 */
public interface QueryResultProcessor {

  /**
   * Extracts the first row present in the {@link RecordBatchLoader} as a {@link Document}
   * @param loader the record batch to read from
   * @return The extracted {@link Document}
   */
  public Document extractFirst(RecordBatchLoader loader);

  /**
   * Extracts the next document from the specified position in the {@link ValueVector}
   * contained in the record batch
   * @param rowNum Position in the {@link ValueVector}
   * @return Next {@link Document}
   */
  public Document extractNext(int rowNum);

}
