package com.mileren.newwebui.db;

import com.mileren.internal.utils.GsEnv;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.start.SystemInfo;
import com.mileren.start.SystemLocations;
import com.mileren.start.manager.XapManagerClusterInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.Properties;

import org.hsqldb.jdbc.JDBCDriver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Spring configuration for the metrics database. It builds an HSQLDB JDBC data source from a host,
 * port and name, each overridable through com.gs.ui.metrics.db.* properties. The host defaults to
 * the first manager server, or localhost when there is none. An embedded HSQL server with a
 * retention policy is started only outside dev mode, when an HSQLDB metrics reporter is defined,
 * and on the first manager server.
 */
@Configuration
public class DbConfig {
    private static final String dbHost = GsEnv.property("com.gs.ui.metrics.db.host").get(getDefaultDbHost());
    private static final String dbPort = GsEnv.property("com.gs.ui.metrics.db.port").get("9101");
    private static final String dbName = GsEnv.property("com.gs.ui.metrics.db.name").get("metricsdb");

    /**
     * These are ISO-8601 durations. PT1M means one minute between deletion runs, and PT10M means
     * rows older than ten minutes are deleted. A malformed value makes Duration.parse throw when
     * the server bean is created.
     */
    private static final String dbRetentionDelay = GsEnv.property("com.gs.ui.metrics.db.retention.delay-duration").get("PT1M");
    private static final String dbRetentionRetain = GsEnv.property("com.gs.ui.metrics.db.retention.retain-duration").get("PT10M");


    private static final boolean devMode = Boolean.getBoolean("com.mileren.newwebui.dev-mode");

    @Bean(name = "dataSource")
    DriverManagerDataSource getDataSource() {
        DriverManagerDataSource result = new DriverManagerDataSource();
        result.setDriverClassName(JDBCDriver.class.getName());
        result.setUrl("jdbc:hsqldb:hsql://" + dbHost + ":" + dbPort + "/" + dbName);
        result.setUsername("sa");
        result.setPassword("");
        return result;
    }

    @Bean
    HsqlServerBean getHsqlServer() throws IOException {
        if (!shouldStartDb()) {
            return null;
        }
        return getHsqlServer(new Properties(), new RetentionPolicy(Duration.parse(dbRetentionDelay), Duration.parse(dbRetentionRetain)));
    }

    HsqlServerBean getHsqlServer(Properties properties, RetentionPolicy retentionPolicy) throws IOException {
        // putIfAbsent lets a caller preset any server property, and only the gaps are filled. The
        // database files live under the work "db" directory, in a folder named after dbName.
        properties.putIfAbsent("server.address", dbHost);
        properties.putIfAbsent("server.port", dbPort);
        properties.putIfAbsent("server.database.0", SystemLocations.singleton().work("db").resolve(dbName).toString());
        properties.putIfAbsent("server.dbname.0", dbName);
        return new HsqlServerBean(properties, getDataSource(), retentionPolicy);
    }

    private static String getDefaultDbHost() {
        XapManagerClusterInfo cluster = SystemInfo.singleton().getManagerClusterInfo();
        return !cluster.isEmpty() ? cluster.getServers()[0].getHost() : "localhost";
    }

    private boolean shouldStartDb() {
        if (devMode) {
            return false;
        }
        if (!HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {
            return false;
        }
        XapManagerClusterInfo cluster = SystemInfo.singleton().getManagerClusterInfo();
        // Example: with manager servers [h1, h2], only the process on h1 starts the database. An
        // empty cluster starts none.
        return !cluster.isEmpty() && cluster.getServers()[0].equals(cluster.getCurrServer());

    }
}
