/*
 * Starts the metrics HSQLDB server through DbConfig on a free port with its database in a temp
 * directory, and writes two CPU rows through an HsqlDbReporter. It then checks the server's defrag
 * limit, checks that the retention policy deletes the old row, and checks that close stops the
 * server while the kept row stays in the database files. puNames reads the PU_NAME column of
 * PROCESS_CPU_USED_PERCENT for both the server and the file connection.
 */
package com.mileren.newwebui.db;

import com.mileren.metrics.hsqldb.HsqlDbReporter;
import com.mileren.newwebui.UiTestSupport;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.mileren.metrics.hsqldb.SystemMetrics.PROCESS_CPU_USED_PERCENT;
import static com.mileren.newwebui.UiTestSupport.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HsqlServerBeanTest {

    /**
     * Returns names in the order the query gives them; the assertions only compare one-row lists,
     * so order never matters here.
     */
    private static List<String> puNames(Connection connection) throws SQLException {
        List<String> names = new ArrayList<>();
        try (ResultSet resultSet = connection.createStatement().executeQuery("SELECT PU_NAME FROM PROCESS_CPU_USED_PERCENT")) {
            while (resultSet.next()) {
                names.add(resultSet.getString(1));
            }
        }
        return names;
    }

    @Test
    void servesDeletesRowsPastRetentionAndShutsDownOnClose(@TempDir Path dir) throws Exception {
        int port = UiTestSupport.freePort();
        // Set before getHsqlServer so that the server listens on the same port the reporter and
        // the JDBC URL use.
        System.setProperty("com.gs.ui.metrics.db.port", String.valueOf(port));
        Properties properties = new Properties();
        properties.setProperty("server.database.0", dir.resolve("metricsdb").toString());
        // The "old" row is written 90 seconds back, which is older than both durations given here,
        // while the "new" row is written at the current time.
        HsqlServerBean server = new DbConfig().getHsqlServer(properties, new RetentionPolicy(Duration.ofMillis(200), Duration.ofMinutes(1)));

        HsqlDbReporter reporter = UiTestSupport.reporter(port);
        long now = System.currentTimeMillis();
        report(reporter, PROCESS_CPU_USED_PERCENT, now - 90000, 0.1, "pu_name", "old");
        report(reporter, PROCESS_CPU_USED_PERCENT, now, 0.2, "pu_name", "new");
        String url = "jdbc:hsqldb:hsql://localhost:" + port + "/metricsdb";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            try (ResultSet resultSet = connection.createStatement().executeQuery(
                    "SELECT PROPERTY_VALUE FROM INFORMATION_SCHEMA.SYSTEM_PROPERTIES WHERE PROPERTY_NAME = 'hsqldb.defrag_limit'")) {
                resultSet.next();
                // The server is expected to run with hsqldb.defrag_limit set to 50, read back
                // through INFORMATION_SCHEMA.SYSTEM_PROPERTIES.
                assertEquals("50", resultSet.getString(1));
            }
            long deadline = System.currentTimeMillis() + 5000;
            // Deletion happens in the background, so this polls every 100 ms until one row is left
            // or 5 seconds pass.
            while (puNames(connection).size() > 1 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(List.of("new"), puNames(connection));
        }

        server.close();
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", ""));
        // What was written before the shutdown is in the database files.
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + dir.resolve("metricsdb") + ";shutdown=true", "sa", "")) {
            // The file URL opens the same database in this process, and shutdown=true closes it
            // again when this connection closes.
            assertEquals(List.of("new"), puNames(connection));
        }
    }
}
