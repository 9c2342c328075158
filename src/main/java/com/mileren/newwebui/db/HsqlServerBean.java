/*
 * Runs an in-process HSQLDB network server for the metrics database and keeps it tidy. The
 * constructor configures and starts the server, waits until it is online and sets the file
 * defragmentation threshold. Given a retention policy, it also schedules a single-threaded task
 * that regularly deletes old rows from each metrics table. All SQL goes through one lazily opened
 * connection from the supplied data source. That connection is guarded by connectionLock and
 * dropped after a connection-level SQLException, so the next caller opens a new one. close stops
 * the scheduler, sends SHUTDOWN and waits for the shutdown state.
 */
package com.mileren.newwebui.db;

import com.mileren.internal.utils.GsEnv;
import com.mileren.metrics.hsqldb.SystemMetrics;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.time.SystemTime;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.hsqldb.Server;
import org.hsqldb.persist.HsqlProperties;
import org.hsqldb.server.ServerAcl;
import org.hsqldb.server.ServerConfiguration;
import org.hsqldb.server.ServerConstants;

public class HsqlServerBean implements Closeable {
    private static final Logger _logger = Logger.getLogger(HsqlServerBean.class.getName());

    private final Server hsqlServer;
    private final ScheduledExecutorService scheduler;
    private final DataSource dataSource;
    /**
     * volatile makes the double-checked null test in getOrCreateConnection see a fully set
     * connection from another thread.
     */
    private volatile Connection connection;
    private final Object connectionLock = new Object();

    private static final int FILES_DEFRAG_THRESHOLD_DEFAULT = 50;
    /**
     * Read once when the class loads; it falls back to 50 when the property is unset.
     */
    private static final int filesDefrag = GsEnv.propertyInt("com.gs.ui.metrics.db.files-defrag-threshold").get(FILES_DEFRAG_THRESHOLD_DEFAULT);

    HsqlServerBean(Properties properties, DataSource dataSource, RetentionPolicy retentionPolicy) throws IOException {
        this.dataSource = dataSource;
        //keep HSQLDB from reconfiguring logging
        System.setProperty("hsqldb.reconfig_logging", "false");

        HsqlProperties hsqlProperties = new HsqlProperties(properties);
        ServerConfiguration.translateDefaultDatabaseProperty(hsqlProperties);
        hsqlServer = new Server();
        hsqlServer.setRestartOnShutdown(false);
        //don't call System.exit() in case of error
        hsqlServer.setNoSystemExit(true);
        try {
            hsqlServer.setProperties(hsqlProperties);
        } catch (ServerAcl.AclFormatException e) {
            // A malformed ACL setting is rethrown as IOException, so construction fails before the
            // server starts.
            throw new IOException("Failed to set HSQL properties",e);
        }

        // The server is started before any scheduler exists. If start throws, no retention task is
        // ever created.
        start();

        if (retentionPolicy != null) {
            // The delay is both the initial delay and the gap between runs. With PT1M, the first
            // run comes one minute after startup, and each later run one minute after the previous
            // one ends.
            long durationInMillis = retentionPolicy.getDelayDuration().toMillis();
            _logger.info("Retention Policy activated [delayDuration=" + retentionPolicy.getDelayDuration() +
                    ", retainDuration=" + retentionPolicy.getRetainDuration() + "]");

            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleWithFixedDelay(
                    new DeleteTask(retentionPolicy.getRetainDuration()),
                    durationInMillis,
                    durationInMillis,
                    TimeUnit.MILLISECONDS);
        } else {
            scheduler = null;
        }
    }

    @Override
    public void close() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        stop();
    }

    public void start() throws IOException {
        _logger.info("HSQL Server Startup sequence initiated");
        hsqlServer.start();
        // If the server is not online within 5 seconds, startup fails with IOException. A failure
        // of the defrag statement alone is only logged.
        if (waitForStatus(ServerConstants.SERVER_STATE_ONLINE)) {
            _logger.info("HSQL Server listening on port " + hsqlServer.getPort());
            Connection connection = null;
            try {
                connection = getOrCreateConnection();
                try (Statement statement = connection.createStatement()) {
                    _logger.info("Invoking [SET FILES DEFRAG " + filesDefrag + "]");
                    statement.execute("SET FILES DEFRAG " + filesDefrag);
                }
            } catch (SQLException e) {
                resetConnectionIfNeeded(e, connection);
                _logger.log(Level.SEVERE, "Invoking [SET FILES DEFRAG " + filesDefrag + "] failed due to " + e.getMessage(), e);
            }
        } else {
            throw new IOException("HSQL Server failed to start - state=" + hsqlServer.getState());
        }
    }

    private void stop() {
        _logger.info("HSQL Server Shutdown sequence initiated");

        Connection connection = null;
        try {
            connection = getOrCreateConnection();
            try (Statement statement = connection.createStatement()) {
                // The SQL SHUTDOWN closes the database first. If it fails, the error is logged and
                // the server is still stopped below.
                statement.execute("SHUTDOWN");
            }
        } catch (SQLException e) {
            resetConnectionIfNeeded(e, connection);
            _logger.log(Level.SEVERE, "HSQL Server Shutdown failed: " + e.getMessage(), e);
        }

        hsqlServer.signalCloseAllServerConnections();
        hsqlServer.stop();
        if (waitForStatus(ServerConstants.SERVER_STATE_SHUTDOWN)) {
            _logger.info("HSQL Server Shutdown completed");
        } else {
            _logger.warning("HSQL Server failed to shutdown properly");
        }
    }

    private Connection getOrCreateConnection() throws SQLException {
        if (connection == null) {
            synchronized (connectionLock) {
                if (connection == null) {
                    connection = dataSource.getConnection();
                }
            }
        }
        
        return connection;
    }

    private void resetConnectionIfNeeded(SQLException e, Connection connection) {
        // Only connection-level errors drop the cached connection. Other SQL errors, such as a bad
        // statement, leave it in use.
        if (connection != null && (e instanceof SQLTransientConnectionException || e instanceof SQLNonTransientConnectionException)) {
            synchronized (connectionLock) {
                // The comparison with the field ensures that a connection another thread has
                // already replaced is not cleared again, so the newer one survives.
                if (connection == this.connection) {
                    this.connection = null;
                    try {
                        connection.close();
                    } catch (SQLException ex) {
                        _logger.fine("Failed to close connection: " + ex);
                    }
                }
            }
        }
    }

    private boolean waitForStatus(int expectedStatus) {
        return waitForStatus(expectedStatus, 5000, 100);
    }

    /**
     * Polls the server state every pollingInterval ms until the deadline. With 5000 and 100, that
     * is about 50 checks. An interrupt restores the interrupt flag and returns false.
     */
    private boolean waitForStatus(int expectedStatus, long waitTimeout, long pollingInterval) {
        long deadline = SystemTime.timeMillis() + waitTimeout;
        while (SystemTime.timeMillis() < deadline) {
            try {
                int status = hsqlServer.getState();
                if (status != expectedStatus) {
                    Thread.sleep(pollingInterval);
                    continue;
                }

                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                _logger.warning("Interrupted while shutting down HSQL Server");
                return false;
            }
        }

        return false;
    }

    private class DeleteTask implements Runnable {
        private final long retainInSeconds;
        private final Map<SystemMetrics, String> queries;

        DeleteTask(Duration retainDuration) {
            // getSeconds drops any fraction, so PT10M gives 600.
            this.retainInSeconds = retainDuration.getSeconds();
            this.queries = new LinkedHashMap<>();
            for (SystemMetrics metric : SystemMetrics.values()) {
                // Rows whose TIME is older than now minus the retained seconds are deleted, at
                // most 10000 per table per run. With 600, a row written 700 s ago goes, and a
                // larger backlog is cleared over several runs. LinkedHashMap keeps the enum order
                // for the run.
                queries.put(metric,
                "DELETE FROM " + metric.getTableName() +
                " WHERE TIMESTAMP(UNIX_TIMESTAMP(TIME)) < TIMESTAMP(UNIX_TIMESTAMP(LOCALTIMESTAMP) - ?) and rownum() <= 10000");
            }
        }

        @Override
        public void run() {
            for (Map.Entry<SystemMetrics, String> entry : queries.entrySet()) {
                Connection connection = null;
                try {
                    connection = getOrCreateConnection();
                    String query = entry.getValue();
                    PreparedStatement statement = HsqlDbDataHandler.getPreparedStatement(connection, query);
                    // A null statement skips that table for this run.
                    if (statement != null) {
                        statement.setLong(1, retainInSeconds);
                        int count = statement.executeUpdate();
                        if (_logger.isLoggable(Level.FINE)) {
                            _logger.fine("Execute query: " + query + " , retained count=" + count);
                        }
                    }
                } catch (SQLException e) {
                    // Errors are caught per table, so one failing table does not stop the deletes
                    // for the remaining tables.
                    resetConnectionIfNeeded(e, connection);
                    _logger.log(Level.WARNING, "Failed to execute retention policy for " + entry.getKey().getTableName(), e);
                }
            }
        }
    }
}
