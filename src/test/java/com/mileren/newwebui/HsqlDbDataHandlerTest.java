/*
 * Starts an in-memory HSQLDB server on a free loopback port and writes metric rows through the
 * same reporter the grid uses. It then checks the static readers of HsqlDbDataHandler against
 * averages, sums and groupings worked out by hand. All tests share one database that is never
 * cleared, so each test writes metrics that no other test reads. The bucketed tests use the fixed
 * BASE time; the alert and read-count tests use the wall clock, because those readers take no
 * start time. The server starts before the reporter and the connection are made, so both find it
 * listening.
 */
package com.mileren.newwebui;

import com.mileren.metrics.hsqldb.HsqlDbReporter;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.mileren.metrics.hsqldb.SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES;
import static com.mileren.metrics.hsqldb.SystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT;
import static com.mileren.metrics.hsqldb.SystemMetrics.PROCESS_CPU_USED_PERCENT;
import static com.mileren.metrics.hsqldb.SystemMetrics.SPACE_OPERATIONS_READ_TOTAL;
import static com.mileren.metrics.hsqldb.SystemMetrics.SPACE_REPLICATION_REDO_LOG_SIZE;
import static com.mileren.newwebui.UiTestSupport.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The metric readers on rows that the HSQLDB reporter writes into a real HSQLDB server, in time
 * order as the grid writes them.
 */
class HsqlDbDataHandlerTest {
    /** 2026-01-01T00:00:00Z, the start of a 5-second bucket. */
    private static final long BASE = 1767225600000L;

    private static Server server;
    private static HsqlDbReporter reporter;
    private static Connection connection;

    @BeforeAll
    static void start() throws Exception {
        // The OS picks the port, so parallel runs on the same machine do not collide on a fixed
        // number.
        int port = UiTestSupport.freePort();
        server = new Server();
        server.setAddress("127.0.0.1");
        server.setPort(port);
        server.setDatabaseName(0, "metricsdb");
        // Database 0 is named metricsdb and held in memory, so every run starts empty and nothing
        // is written to disk.
        server.setDatabasePath(0, "mem:metricsdb");
        server.setSilent(true);
        // Keeps shutdown from calling System.exit, which would end the test JVM.
        server.setNoSystemExit(true);
        server.start();
        // The reporter writes to the same port and database name as this server.
        reporter = UiTestSupport.reporter(port);
        // The readers get this JDBC connection over the HSQL network protocol, so they read
        // exactly the rows the reporter wrote.
        connection = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port + "/metricsdb", "sa", "");
    }

    @AfterAll
    static void stop() throws Exception {
        // The connection is closed before the server it talks to goes away.
        connection.close();
        server.shutdown();
    }

    @Test
    void averagesInFiveSecondBucketsAndDropsTheLastOpenOne() {
        // Bucket BASE gets 0.2, 0.6, 0.4 and 0.8 from named PUs, plus 0.6 with no PU. Bucket BASE
        // + 5000 gets 0.5. The 0.9 at BASE + 14999 opens bucket BASE + 10000, the last one, which
        // is dropped.
        report(reporter, PROCESS_CPU_USED_PERCENT, BASE + 1000, 0.2, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");
        report(reporter, PROCESS_CPU_USED_PERCENT, BASE + 2000, 0.6, "host", "h", "pid", "2", "pu_name", "p", "pu_instance_id", "2");
        report(reporter, PROCESS_CPU_USED_PERCENT, BASE + 3000, 0.4, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");
        report(reporter, PROCESS_CPU_USED_PERCENT, BASE + 4000, 0.8, "host", "h", "pid", "3", "pu_name", "q", "pu_instance_id", "1");
        // No pu_name tag: if this row counted, bucket BASE would average 2.6 / 5 = 0.52 instead of
        // 0.5.
        report(reporter, PROCESS_CPU_USED_PERCENT, BASE + 4999, 0.6, "host", "h", "pid", "4");
        report(reporter, PROCESS_CPU_USED_PERCENT, BASE + 5000, 0.5, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");
        report(reporter, PROCESS_CPU_USED_PERCENT, BASE + 14999, 0.9, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");

        // Rows without a PU name are left out.
        Map<Long, Number> all = HsqlDbDataHandler.getAllServicesCpuMetricsFromHsqlDb(connection, BASE - 1);
        // Keys come back in ascending time order, each the start of its five-second bucket, so
        // BASE + 1000 and BASE + 4000 both fall under BASE.
        assertEquals(List.of(BASE, BASE + 5000), new ArrayList<>(all.keySet()));
        // (0.2 + 0.6 + 0.4 + 0.8) / 4 = 0.5 is a plain mean of the rows across services; a mean of
        // per-process means would give (0.3 + 0.6 + 0.8) / 3.
        assertEquals(0.5, all.get(BASE).doubleValue(), 1e-9);
        assertEquals(0.5, all.get(BASE + 5000).doubleValue(), 1e-9);
        // Service p alone averages (0.2 + 0.6 + 0.4) / 3 = 0.4 in bucket BASE and 0.5 in BASE +
        // 5000; its open bucket is dropped too, which leaves two entries.
        Map<Long, Number> service = HsqlDbDataHandler.getCpuMetricsFromHsqlDbByService(connection, BASE - 1, "p");
        assertEquals(0.4, service.get(BASE).doubleValue(), 1e-9);
        assertEquals(2, service.size());
        // Only rows after the start time count.
        assertEquals(List.of(BASE + 5000), new ArrayList<>(HsqlDbDataHandler.getAllServicesCpuMetricsFromHsqlDb(connection, BASE + 4999).keySet()));
    }

    @Test
    void sumsThePerProcessAveragesOfABucket() {
        // Process h:1 reports 100 then 200 and h:2 reports 300 twice, all in bucket BASE; the 10
        // at BASE + 6000 alone opens bucket BASE + 5000.
        report(reporter, JVM_MEMORY_HEAP_USED_BYTES, BASE + 1000, 100, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");
        report(reporter, JVM_MEMORY_HEAP_USED_BYTES, BASE + 1000, 300, "host", "h", "pid", "2", "pu_name", "p", "pu_instance_id", "2");
        report(reporter, JVM_MEMORY_HEAP_USED_BYTES, BASE + 3000, 200, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");
        report(reporter, JVM_MEMORY_HEAP_USED_BYTES, BASE + 3000, 300, "host", "h", "pid", "2", "pu_name", "p", "pu_instance_id", "2");
        report(reporter, JVM_MEMORY_HEAP_USED_BYTES, BASE + 6000, 10, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");

        // The last bucket is dropped, so the second of two is the open one.
        assertEquals(Map.of(BASE, 450L), HsqlDbDataHandler.getAllServicesRamSumBytesMetricsFromHsqlDb(connection, BASE - 1));
        // The per-process map is keyed host:pid and holds each process's mean in the bucket: (100
        // + 200) / 2 = 150, and 300. Their sum, 450, is what the sum reader gave; a plain sum of
        // the rows would be 900. Values come back as Longs.
        assertEquals(Map.of(BASE, Map.of("h:1", 150L, "h:2", 300L)), HsqlDbDataHandler.getAllServicesRamBytesMetricsFromHsqlDb(connection, BASE - 1));
    }

    @Test
    void averagesEachInstanceOverTheLastMinuteForAlerts() {
        // Uses the wall clock because the alert readers take only the connection and measure their
        // window back from the current time.
        long now = System.currentTimeMillis();
        // Two minutes old, so outside the window: if it counted, instance 1 would average (1.0 +
        // 0.2 + 0.4) / 3 instead of 0.3.
        report(reporter, JVM_MEMORY_HEAP_USED_PERCENT, now - 120000, 1.0, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");
        report(reporter, JVM_MEMORY_HEAP_USED_PERCENT, now - 20000, 0.2, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");
        report(reporter, JVM_MEMORY_HEAP_USED_PERCENT, now - 10000, 0.4, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");
        // The backup 1_1 of the same service is kept apart by its pu_instance_id.
        report(reporter, JVM_MEMORY_HEAP_USED_PERCENT, now - 10000, 0.7, "host", "h", "pid", "2", "pu_name", "p", "pu_instance_id", "1_1");
        // No pu_name, so this row belongs to no service and adds no key.
        report(reporter, JVM_MEMORY_HEAP_USED_PERCENT, now - 10000, 0.9, "host", "h", "pid", "3");
        report(reporter, SPACE_REPLICATION_REDO_LOG_SIZE, now - 10000, 1200, "host", "h", "pid", "1", "pu_name", "p", "pu_instance_id", "1");

        Map<String, ServiceUtilizationAlertsWrapper> ram = HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb(connection);
        assertEquals(List.of("p"), new ArrayList<>(ram.keySet()));
        Map<String, Number> instances = ram.get("p").getInstancesAvgUtilization();
        assertEquals(2, instances.size());
        // (0.2 + 0.4) / 2 = 0.3 for instance 1, whose two rows both fall inside the window.
        assertEquals(0.3, instances.get("1").doubleValue(), 1e-9);
        assertEquals(0.7, instances.get("1_1").doubleValue(), 1e-9);
        // Byte and count metrics come as longs.
        assertEquals(Map.of("1", 1200L), HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb(connection).get("p").getInstancesAvgUtilization());
    }

    @Test
    void groupsActiveReadCountsBySpaceAndPartition() {
        long now = System.currentTimeMillis();
        // The primary of partition 1 reports 100, then 160 ten seconds later.
        report(reporter, SPACE_OPERATIONS_READ_TOTAL, now - 20000, 100, "pu_name", "p", "pu_instance_id", "1", "space_name", "s", "space_instance_id", "s~1", "space_active", true);
        // space_active is false, so the row is left out; otherwise partition 1 would hold three
        // samples.
        report(reporter, SPACE_OPERATIONS_READ_TOTAL, now - 20000, 999, "pu_name", "p", "pu_instance_id", "1_1", "space_name", "s", "space_instance_id", "s~1_1", "space_active", false);
        // An active instance whose ids end in 2_1 still lands under partition "2", the number
        // before the underscore.
        report(reporter, SPACE_OPERATIONS_READ_TOTAL, now - 20000, 50, "pu_name", "p", "pu_instance_id", "2_1", "space_name", "s", "space_instance_id", "s~2_1", "space_active", true);
        report(reporter, SPACE_OPERATIONS_READ_TOTAL, now - 10000, 160, "pu_name", "p", "pu_instance_id", "1", "space_name", "s", "space_instance_id", "s~1", "space_active", true);

        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> partitions = HsqlDbDataHandler.getSpaceInstancesReadMetrics(connection).get("s");
        // Partition keys come in ascending order, and only partitions with an active row appear.
        assertEquals(List.of("1", "2"), new ArrayList<>(partitions.keySet()));
        List<SpaceInstanceReadOperationsCountWrapper> first = partitions.get("1");
        // The samples of one partition are listed in time order, oldest first.
        assertEquals(List.of(100L, 160L), List.of(first.get(0).getReadTotalCount(), first.get(1).getReadTotalCount()));
        assertEquals("2_1", partitions.get("2").get(0).getPuInstanceId());
        // No read-multiple rows were written, so that reader returns an empty map rather than
        // null.
        assertTrue(HsqlDbDataHandler.getSpaceInstancesReadMultipleMetrics(connection).isEmpty());
    }
}
