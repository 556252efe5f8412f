/*
 * Shared table whose rows come from OjaiTest.loadTable, chosen by the base name with the trial
 * suffix removed, while the table itself is created under the trial name. The row count loadTable
 * returns is kept and later given by getNumRows for prepare's wait.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.db.Table;
import com.galvitor.db.tests.utils.DBTests;

import org.ojai.store.Connection;

public class SharedTestTableLoader extends SharedTestTable {
    private int numRows;

    public SharedTestTableLoader(final String tableNameRoot) {
        super(tableNameRoot);
    }

    @Override
    protected String
    initialize(final Connection connection, final String trialRawTableName)
            throws Exception {
        final String rawTableName = removeTrialSuffix(trialRawTableName);
        final String tableName = DBTests.getFullPath(trialRawTableName);

        try (Table table = DBTests.createOrGetTable(trialRawTableName)) {
            this.numRows = OjaiTest.loadTable(table, rawTableName);
        }

        return tableName;
    }

    @Override
    public long getNumRows() {
        return this.numRows;
    }
}
