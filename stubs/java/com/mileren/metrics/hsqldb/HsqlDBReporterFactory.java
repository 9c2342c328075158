/*
 * Stand-in for the grid metrics library's HSQLDB reporter factory, which can't be had here. It
 * takes dbname, username, an optional password (empty by default), host and an optional port
 * (9101 by default).
 */
package com.mileren.metrics.hsqldb;

import java.util.Properties;

public class HsqlDBReporterFactory {

    private Properties properties = new Properties();

    public void load(Properties properties) {
        this.properties = properties;
    }

    public HsqlDbReporter create() {
        String url = "jdbc:hsqldb:hsql://" + properties.getProperty("host", "localhost") + ":" +
                properties.getProperty("port", "9101") + "/" + properties.getProperty("dbname");
        return new HsqlDbReporter(url, properties.getProperty("username"), properties.getProperty("password", ""));
    }
}
