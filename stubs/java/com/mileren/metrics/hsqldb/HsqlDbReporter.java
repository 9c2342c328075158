/*
 * Stand-in for the grid metrics library's HSQLDB reporter, which can't be had here. It connects
 * at its first report, creates a metric's table when it is missing, and inserts one row per value
 * of a SystemMetrics metric, with the columns of the tags of the same names in lower case.
 * Other metrics are left out.
 */
package com.mileren.metrics.hsqldb;

import com.mileren.metrics.MetricRegistrySnapshot;
import com.mileren.metrics.MetricReporter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HsqlDbReporter implements MetricReporter {
    private static final Logger _logger = Logger.getLogger(HsqlDbReporter.class.getName());

    private static final String[] TAG_COLUMNS = {"HOST", "IP", "PID", "PU_NAME", "PU_INSTANCE_ID", "SPACE_NAME", "SPACE_INSTANCE_ID"};

    private static final Map<String, SystemMetrics> metricsByName = new HashMap<>();

    static {
        for (SystemMetrics metric : SystemMetrics.values()) {
            metricsByName.put(metric.getMetricName(), metric);
        }
    }

    private final String url;
    private final String username;
    private final String password;
    private Connection connection;
    private final Map<SystemMetrics, PreparedStatement> inserts = new HashMap<>();

    HsqlDbReporter(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public synchronized void report(List<MetricRegistrySnapshot> snapshots) {
        try {
            Set<PreparedStatement> batches = new LinkedHashSet<>();
            for (MetricRegistrySnapshot snapshot : snapshots) {
                Timestamp time = new Timestamp(snapshot.getTimestamp());
                for (MetricRegistrySnapshot.Sample sample : snapshot.getSamples()) {
                    SystemMetrics metric = metricsByName.get(sample.getName());
                    if (metric == null) {
                        continue;
                    }
                    PreparedStatement insert = getInsert(metric);
                    Map<String, Object> tags = sample.getTags().getTags();
                    insert.setTimestamp(1, time);
                    insert.setDouble(2, ((Number) sample.getValue()).doubleValue());
                    for (int i = 0; i < TAG_COLUMNS.length; i++) {
                        Object tag = tags.get(TAG_COLUMNS[i].toLowerCase(Locale.ROOT));
                        insert.setString(i + 3, tag != null ? tag.toString() : null);
                    }
                    Object spaceActive = tags.get("space_active");
                    if (spaceActive != null) {
                        insert.setBoolean(TAG_COLUMNS.length + 3, Boolean.parseBoolean(spaceActive.toString()));
                    } else {
                        insert.setNull(TAG_COLUMNS.length + 3, Types.BOOLEAN);
                    }
                    insert.addBatch();
                    batches.add(insert);
                }
            }
            for (PreparedStatement insert : batches) {
                insert.executeBatch();
            }
        } catch (SQLException e) {
            _logger.log(Level.WARNING, "Failed to report metrics to " + url + ": " + e, e);
            // The next report connects again.
            close();
        }
    }

    private PreparedStatement getInsert(SystemMetrics metric) throws SQLException {
        PreparedStatement insert = inserts.get(metric);
        if (insert == null) {
            if (connection == null) {
                connection = DriverManager.getConnection(url, username, password);
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE CACHED TABLE IF NOT EXISTS " + metric.getTableName() +
                        " (TIME TIMESTAMP, VALUE DOUBLE, HOST VARCHAR(256), IP VARCHAR(64), PID VARCHAR(32)," +
                        " PU_NAME VARCHAR(256), PU_INSTANCE_ID VARCHAR(256), SPACE_NAME VARCHAR(256)," +
                        " SPACE_INSTANCE_ID VARCHAR(256), SPACE_ACTIVE BOOLEAN)");
            }
            insert = connection.prepareStatement("INSERT INTO " + metric.getTableName() +
                    " (TIME, VALUE, " + String.join(", ", TAG_COLUMNS) + ", SPACE_ACTIVE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            inserts.put(metric, insert);
        }
        return insert;
    }

    private void close() {
        inserts.clear();
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                _logger.fine("Failed to close connection: " + e);
            }
            connection = null;
        }
    }
}
