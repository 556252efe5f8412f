/*
 * Holds a query's rows back until the shared table reports that the writes tracked in a commit
 * context are applied, then passes the upstream rows through unchanged. The constructor takes a
 * reference on the shared table, iterator() waits before starting the upstream, and closeDerived()
 * gives the reference back before the upstream is closed.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.OjaiQueryProperties;
import com.galvitor.fs.proto.Dbserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentStream;

/**
 * Holds back the rows until the table has applied the writes tracked in the commit context. The
 * wait runs when the iterator is made, before the upstream iterator is started.
 */
public class CommitWaitStream extends AbstractDocumentFilter {
  private final SharedResource<BaseJsonTable> sharedTable;
  private final Dbserver.CommitContext commitContext;
  private final String tablePath;

  public CommitWaitStream(DocumentStream upstreamStream, SharedResource<BaseJsonTable> sharedTable,
                          Dbserver.CommitContext commitContext) {
    super(upstreamStream);
    this.sharedTable = sharedTable;
    this.commitContext = commitContext;
    // Paired with the release() in closeDerived(), which runs on the first close() only.
    sharedTable.addRef();
    // Kept as a string so that getQueryPlan() can report the table.
    tablePath = sharedTable.get().getPath().toString();
  }

  @Override
  public Iterator<Document> iterator() {
    // Checked first, so a closed stream fails before blocking on the wait.
    checkState();
    sharedTable.get().waitForTrackedWrites(commitContext);
    return super.iterator();
  }

  @Override
  protected void closeDerived() {
    sharedTable.release();
    super.closeDerived();
  }

  @Override
  public void getQueryPlan(List<Map<String, Object>> planList) {
    if (upstreamStream == null) {
      return;
    }
    ((OjaiQueryProperties) upstreamStream).getQueryPlan(planList);
    final Map<String, Object> myMap = new HashMap<>();
    myMap.put("streamName", getClass().getSimpleName());
    final Map<String, Object> valueMap = new HashMap<>();
    valueMap.put("table", tablePath);
    myMap.put("parameters", valueMap);
    planList.add(myMap);
  }
}
