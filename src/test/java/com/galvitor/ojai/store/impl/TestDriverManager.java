/*
 * Checks that DriverManager resolves the test driver URL both to a driver and to an open
 * connection, and that each reports the expected driver name. The connection is closed by
 * try-with-resources when the second test ends.
 */
package com.galvitor.ojai.store.impl;

import com.galvitor.tests.BaseTest;

import org.junit.Assert;
import org.junit.Test;
import org.ojai.store.Connection;
import org.ojai.store.Driver;
import org.ojai.store.DriverManager;

public class TestDriverManager extends BaseTest {

    @Test
    public void testDriverManager_getDriver() {
        Driver ojaiDriver = DriverManager.getDriver("ojai:mapr:@");
        Assert.assertNotNull(ojaiDriver);
        Assert.assertEquals("MapR OJAI Driver", ojaiDriver.getName());
    }

    @Test
    public void testDriverManager_getConnection() {
        try (Connection ojaiConnection = DriverManager.getConnection("ojai:mapr:@")) {
            Assert.assertNotNull(ojaiConnection);
            Assert.assertEquals("MapR OJAI Driver", ojaiConnection.getDriver().getName());
        }
    }
}
