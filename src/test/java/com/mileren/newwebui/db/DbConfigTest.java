/*
 * Checks that DbConfig gives no HSQLDB server while HsqlDbReporter is not a configured metrics
 * reporter.
 */
package com.mileren.newwebui.db;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

class DbConfigTest {

    @Test
    void startsNoServerWithoutTheHsqlDbReporter() throws Exception {
        System.setProperty("com.mileren.manager.servers", "localhost");
        assertNull(new DbConfig().getHsqlServer());
    }
}
