/*
 * Base for test tables built once per instance and shared by the tests using it. prepare calls the
 * subclass's initialize under a fresh name root_N and registers that name for cleanup. It then
 * waits until the table reports getNumRows rows and its indexes are flushed, making up to three
 * attempts before the test fails. cleanup deletes every table registered by any instance.
 */
package com.galvitor.ojai.store.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.tests.utils.DBTests;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.ojai.store.Connection;

public abstract class SharedTestTable {
    private boolean isInitialized;
    private String tableName;

    /**
     * Static and shared by all instances; access is guarded by synchronizing on the list.
     */
    private static final List<String> tables = new LinkedList<String>();
    private final String tableNameRoot;
    private String tableNameId;

    /**
     * Process-wide counter, so each attempt gets a new name: root "bug29281" gives "bug29281_1",
     * then "bug29281_2".
     */
    private static final AtomicInteger tableId = new AtomicInteger(0);

    private static final int NUM_RETRIES = 3;

    public SharedTestTable(final String tableNameRoot) {
        this.tableNameRoot = tableNameRoot;
    }

    public synchronized String
    prepare(final Connection connection) {
        if (this.isInitialized) {
            return this.tableName;
        }

        for (int retry = 0; retry < NUM_RETRIES; retry++) {
            try {
                this.tableNameId = this.tableNameRoot + '_' + tableId.incrementAndGet();
                this.tableName = initialize(connection, this.tableNameId);
                synchronized (tables) {
                    tables.add(this.tableNameId);
                }
                // getNumRows is called after initialize, so a subclass may set its count there.
                DBTests.waitForRowCount(this.tableNameId, getNumRows());
                DBTests.waitForIndexFlush(this.tableNameId);

                this.isInitialized = true;
                break;
            } catch (Exception ex) {
                System.err.println("SharedTestTable " + this.tableNameRoot
                        + " setup failure " + ex);
            }
        }

        if (!this.isInitialized) {
            Assert.fail("SharedTestTable " + this.tableNameRoot
                    + " not set up after " + NUM_RETRIES);
        }

        return this.tableName;
    }

    public String
    getRawTableName() {
        // Throws IllegalStateException until prepare has succeeded.
        Preconditions.checkState(this.isInitialized);
        return this.tableNameId;
    }

    protected abstract String initialize(Connection connection,
            String rawTableName) throws Exception;

    public abstract long getNumRows();

    public static void cleanup() throws IOException {
        synchronized (tables) {
            for (String tableName : tables) {
                DBTests.deleteTables(new String[] {tableName});
            }
        }
    }

    /**
     * Drops the last underscore and what follows, so "bug29281_3" gives "bug29281"; a name with no
     * underscore makes substring throw.
     */
    public static String
    removeTrialSuffix(final String rawTableName) {
        int underPos = rawTableName.lastIndexOf("_");
        return rawTableName.substring(0, underPos);
    }
}
