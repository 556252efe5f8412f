package com.galvitor.ojai.store.impl;

import com.galvitor.tests.annotations.SimpleTest;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class TestQueryContext {

    /**
     * Each case checks only whether the SQL text selects all columns.
     */
    @Test
    public void testSqlStarQuery() {

        // check the simple case
        QueryContext ctx = QueryContext
                .newBuilder("Select * from t;")
                .build();

        Assert.assertTrue(ctx.isStarQuery());

        // check when table name matches
        ctx = QueryContext
                .newBuilder("Select t.* from t;")
                .build();

        Assert.assertTrue(ctx.isStarQuery());

        // check when table name is followed by newline character(s)
        ctx = QueryContext
                .newBuilder("Select\n t.* from t;")
                .build();

        Assert.assertTrue(ctx.isStarQuery());

        // it is select with projections
        ctx = QueryContext
                .newBuilder("Select a from t;")
                .build();

        Assert.assertFalse(ctx.isStarQuery());

        // it is select with projections
        ctx = QueryContext
                .newBuilder("Select t.a from t;")
                .build();

        Assert.assertFalse(ctx.isStarQuery());
    }
}
