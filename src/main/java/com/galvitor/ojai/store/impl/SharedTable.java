/*
 * SharedResource for a table or an index that logs its name and fid when it is shared, and again
 * just before the final release closes it.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBIndexImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedTable extends SharedResource<BaseJsonTable> {
  private static final Logger logger = LoggerFactory.getLogger(SharedTable.class);

  public SharedTable(final BaseJsonTable jsonTable) {
    super(jsonTable);
    if (!jsonTable.isIndex()) {
      logger.debug("shareTable " + jsonTable.getName() + " fid " + jsonTable.getFidStr());
    } else {
      // Index names come from MapRDBIndexImpl, so a table reporting isIndex is cast to it; the log
      // line also names the table the index belongs to.
      logger.debug("shareIndex " + ((MapRDBIndexImpl)jsonTable).getIndexName() + " fid " +
          jsonTable.getFidStr() + " table " + jsonTable.getName());
    }
  }

  @Override
  protected void preCloseAction(BaseJsonTable jsonTable) {
    if (!jsonTable.isIndex()) {
      logger.debug("closeTable " + jsonTable.getName() + " fid " + jsonTable.getFidStr());
    } else {
      logger.debug("closeIndex " + ((MapRDBIndexImpl)jsonTable).getIndexName() + " fid " +
          jsonTable.getFidStr() + " table " + jsonTable.getName());
    }
  }
}
