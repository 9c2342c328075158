/*
 * Reads stored metric samples out of HSQLDB tables and reshapes the rows into maps for charts and
 * utilization alerts: time series keyed by epoch-millisecond bucket, per-process series keyed by
 * "host:pid", per-service alert wrappers, and space read counts grouped by space and partition.
 * SQL text is built from each SystemMetrics table name, mostly once into static constants and, for
 * throughput, on each call; the history queries bucket TIME into 5-second segments. Public getters
 * choose a query, a value type and a lower time bound, then hand off to a few shared readers that
 * run through executeQuery and getPreparedStatement. These share one static cache of prepared
 * statements keyed by SQL text, which a shutdown hook registered at class load closes. Readers log
 * SQL failures and return whatever rows they collected, so a failed query yields an empty or
 * partial map rather than an exception.
 */
package com.mileren.newwebui;

import com.mileren.metrics.MetricManager;
import com.mileren.metrics.hsqldb.HsqlDbReporter;
import com.mileren.metrics.hsqldb.SystemMetrics;
import com.mileren.newwebui.utils.Constants;
import com.mileren.newwebui.websockets.WebSocketEventTypes;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.mileren.start.SystemBoot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static and the class keeps no per-instance state, so all callers share the
 * statement cache and the time-frame settings below.
 */
public class HsqlDbDataHandler implements WebSocketEventTypes {

    /**
     * Bucket width in seconds that is concatenated into every time-grouped SQL string, so changing
     * it changes all of those queries. In SQL a sample at UNIX second 17 maps to 17 - (17 mod 5) =
     * 15, and every sample from 15 through 19 lands in the bucket labelled 15.
     */
    public static final long TIME_SEGMENT_IN_SECONDS_FOR_METRICS = 5;
    /**
     * Look-back window of 300000 ms used by the getExisting* methods, by the space read-count
     * methods and by the space-instance RAM alert query. It is public and not final, and each call
     * reads it afresh, so a change takes effect on the next call.
     */
    public static long HISTORY_TIME_FRAME = TimeUnit.MINUTES.toMillis(5);
    /**
     * One-minute (60000 ms) window used by the per-service CPU, RAM and redo-log alert queries.
     */
    private static long UTILIZATION_TIME_FRAME = TimeUnit.MINUTES.toMillis(1);

    /**
     * Per-instance averages over a single time parameter. The inner GROUP BY on PU_NAME,
     * PU_INSTANCE_ID and VALUE collapses repeated equal values before AVG, so samples 10, 10 and
     * 40 for one instance give AVG over {10, 40} = 25, not 20.
     */
    private static final String SELECT_PROCESS_CPU_USED_PERCENT_QUERY = createSelectServicesUtilizationQuery(SystemMetrics.PROCESS_CPU_USED_PERCENT);
    private static final String SELECT_JVM_MEMORY_HEAP_USED_PERCENT_QUERY = createSelectServicesUtilizationQuery(SystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT);
    private static final String SELECT_JVM_MEMORY_HEAP_USED_BYTES_QUERY = createSelectServicesUtilizationQuery(SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);
    private static final String SELECT_SPACE_REPLICATION_REDO_LOG_USED_PERCENT_QUERY = createSelectServicesUtilizationQuery(SystemMetrics.SPACE_REPLICATION_REDO_LOG_USED_PERCENT);
    private static final String SELECT_SPACE_REPLICATION_REDO_LOG_SIZE_QUERY = createSelectServicesUtilizationQuery(SystemMetrics.SPACE_REPLICATION_REDO_LOG_SIZE);

    /**
     * All-services history queries take only the time parameter; rows whose PU_NAME is empty are
     * left out.
     */
    private static final String SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY = createAllServicesSelectAverageUtilizationHistoryQuery(SystemMetrics.PROCESS_CPU_USED_PERCENT);
    /**
     * Both RAM history queries keep each host/pid series apart, while the SUM query below adds the
     * per-process values into a single series.
     */
    private static final String SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY = createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp(SystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT);
    private static final String SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY = createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp(SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);
    private static final String SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY = createAllServicesSelectSumUtilizationHistoryQuery(SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    /**
     * Per-service queries add PU_NAME=? as the second placeholder, which executeQuery fills from
     * the service name.
     */
    private static final String SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE = createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService(SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    private static final String SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE = createSelectAverageUtilizationHistoryQueryPerService(SystemMetrics.PROCESS_CPU_USED_PERCENT);
    private static final String SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE = createSelectSumUtilizationHistoryQueryPerService(SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    private static final String SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE = createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService(SystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT);

    private static final String SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE = createSelectAverageUtilizationHistoryQueryPerService(SystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT);
    private static final String SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE = createSelectSumUtilizationHistoryQueryPerService(SystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL);
    private static final String SELECT_AVG_SPACE_BLOBSTORE_CACHE_HIT_PERCENT_QUERY_BY_SERVICE = createSelectAverageUtilizationHistoryQueryPerService(SystemMetrics.SPACE_BLOBSTORE_CACHE_HIT_PERCENT);

    /**
     * Read-count queries return raw rows from active spaces with no grouping, so each stored
     * sample becomes one wrapper entry.
     */
    private static final String SELECT_READ_TOTAL_COUNT_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY = createSelectSpaceOperationCountBySpaceAndLstTime(SystemMetrics.SPACE_OPERATIONS_READ_TOTAL);
    private static final String SELECT_READ_MULTIPLE_TOTAL_COUNT_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY = createSelectSpaceOperationCountBySpaceAndLstTime(SystemMetrics.SPACE_OPERATIONS_READ_MULTIPLE_TOTAL);
    /**
     * Same SQL text as the heap-bytes query above, so both constants resolve to the same cached
     * PreparedStatement.
     */
    private static final String SELECT_JVM_MEMORY_HEAP_USED_BYTES_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY = createSelectServicesUtilizationQuery(SystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    /**
     * Cache of prepared statements keyed by exact SQL text. An entry is prepared on whichever
     * Connection is passed the first time that query runs, and later calls reuse it whatever
     * Connection they pass. It holds only successfully prepared statements and is emptied by
     * nothing here; the shutdown hook closes the entries.
     */
    private static Map<String, PreparedStatement> preparedStatements = new HashMap<>();

    /**
     * Computed once during class initialization; later changes to the dev-mode property or to the
     * reporter setup are not seen.
     */
    private final static boolean isHsqlDbMetricsReporterDefined = checkHsqlDbMetricsReporterDefinition();

    /**
     * True if dev mode is on or if MetricManager reports the HsqlDbReporter class name as a
     * defined reporter; dev mode is checked first.
     */
    private static boolean checkHsqlDbMetricsReporterDefinition() {
        MetricManager metricManager = MetricManager.acquire();
        return isDevMode() || metricManager.isMetricReporterDefined(HsqlDbReporter.class.getName());
    }

    /**
     * Returns the value fixed at class load and does not check again.
     */
    public static boolean isHsqlDbMetricsReporterDefined() {
        return isHsqlDbMetricsReporterDefined;
    }

    static {
        // Closes each cached statement when the hook runs. A close that fails is logged at WARNING
        // and the loop moves on, so one bad statement does not keep the rest open.
        SystemBoot.addShutdownHook(new Thread(HsqlDbDataHandler.class.getName()) {
            @Override
            public void run() {
                Collection<PreparedStatement> preparedStatementsCollection = preparedStatements.values();
                for (PreparedStatement preparedStatement : preparedStatementsCollection) {
                    if (preparedStatement != null) {
                        try {
                            preparedStatement.close();

                        } catch (SQLException e) {
                            if (_logger.isLoggable(Level.WARNING)) {
                                _logger.log(Level.WARNING, "Caught exception closing prepare statement", e);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Produces PU_NAME, PU_INSTANCE_ID and VALUE columns, exactly the names
     * getAlertsUtilizationInfoFromHsqlDb reads. It has one placeholder, the lower TIME bound, and
     * skips rows with an empty PU_NAME.
     */
    private static String createSelectServicesUtilizationQuery(SystemMetrics metric) {
        StringBuilder builder = new StringBuilder("SELECT PU_NAME,PU_INSTANCE_ID,AVG(VALUE) AS VALUE FROM ");
        builder.append("( ");
        builder.append("SELECT PU_NAME,PU_INSTANCE_ID,VALUE FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND PU_NAME!='' GROUP BY PU_NAME,PU_INSTANCE_ID,VALUE) GROUP BY PU_NAME,PU_INSTANCE_ID");

        return builder.toString();
    }

    /**
     * The inner query de-duplicates identical (PID, HOST, TIME, VALUE) rows; the outer one
     * averages all processes together per 5-second bucket. Process A at 20 (second 16) and process
     * B at 40 (second 18) give one bucket 15 with value 30.
     */
    private static String createAllServicesSelectAverageUtilizationHistoryQuery(SystemMetrics metric) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT AVG(VALUE) AS VALUE,");
        builder.append("TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME FROM ");
        builder.append("( SELECT PID, HOST, TIME, VALUE ");
        builder.append("FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND PU_NAME!='' GROUP BY PID, HOST, TIME, VALUE ");
        builder.append(") ");
        builder.append("GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + "))");

        return builder.toString();
    }

    /**
     * Same bucketed average as the all-services form, with PU_NAME=? as the second parameter in
     * place of the empty-name filter.
     */
    private static String createSelectAverageUtilizationHistoryQueryPerService(SystemMetrics metric) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT AVG(VALUE) AS VALUE,");
        builder.append("TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME FROM ");
        builder.append("( SELECT PID, HOST, TIME, VALUE ");
        builder.append("FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND PU_NAME=? GROUP BY PID, HOST, TIME, VALUE ");
        builder.append(") ");
        builder.append("GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + "))");

        return builder.toString();
    }

    /**
     * Two-stage aggregate: first each host/pid is averaged inside a bucket, then those averages
     * are summed per bucket. Process A with 100 and 200 in bucket 15 gives 150, process B with 50
     * gives 50, so bucket 15 totals 200, and a process sampled twice is not counted twice.
     */
    private static String createAllServicesSelectSumUtilizationHistoryQuery(SystemMetrics metric) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT SUM(VALUE) AS VALUE, TIME FROM ");
        builder.append("( SELECT PID, AVG(VALUE) AS VALUE,HOST,TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME FROM ");
        builder.append("( SELECT TIME,VALUE,HOST,PID FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND PU_NAME!='' ) GROUP BY HOST,PID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ) GROUP BY TIME");

        return builder.toString();
    }

    /**
     * Per-service form of the summed two-stage aggregate; the second parameter binds PU_NAME.
     */
    private static String createSelectSumUtilizationHistoryQueryPerService(SystemMetrics metric) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT SUM(VALUE) AS VALUE, TIME FROM ");
        builder.append("( SELECT PID, AVG(VALUE) AS VALUE,HOST,TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME FROM ");
        builder.append("( SELECT TIME,VALUE,HOST,PID FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND PU_NAME=? ) GROUP BY HOST,PID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ) GROUP BY TIME");

        return builder.toString();
    }

    /**
     * Returns SPACE_NAME, PU_INSTANCE_ID, SPACE_INSTANCE_ID and VALUE from rows with SPACE_ACTIVE
     * true after the single time parameter; getSpaceValuesMetricsFromHsqlDb reads these names.
     */
    private static String createSelectSpaceOperationCountBySpaceAndLstTime(SystemMetrics metrics) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT SPACE_NAME,PU_INSTANCE_ID,SPACE_INSTANCE_ID,VALUE from ")
                .append(metrics.getTableName())
                .append(" WHERE SPACE_ACTIVE=true AND TIME>?");
        return builder.toString();
    }

    /**
     * Averages per host, pid and 5-second bucket without merging processes, so one bucket yields
     * one row per process; getExtendedMetricsFromHsqlDb needs the PID and HOST columns to build
     * its "host:pid" keys.
     */
    private static String createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp(SystemMetrics metric) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT PID,AVG(VALUE) AS VALUE,");
        builder.append("HOST,TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME FROM ");
        builder.append("( SELECT TIME,VALUE,HOST,PID FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND PU_NAME!='' ) GROUP BY HOST,PID,");
        builder.append("TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + "))");
        return builder.toString();
    }

    /**
     * Per-service form of the per-process bucketed average; the second parameter binds PU_NAME.
     */
    private static String createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService(SystemMetrics metric) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT PID,AVG(VALUE) AS VALUE,");
        builder.append("HOST,TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME FROM ");
        builder.append("( SELECT TIME,VALUE,HOST,PID FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND PU_NAME=? ) GROUP BY HOST,PID,");
        builder.append("TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + "))");
        return builder.toString();
    }

    /**
     * Last five minutes of the all-services CPU average, read as doubles with the newest bucket
     * dropped.
     */
    public static Map<Long, Number> getExistingAllServicesCpuMetricsFromHsqlDb(Connection connection) {
        return getExistingPercentageMetricsFromHsqlDb(connection, SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY, true);
    }

    /**
     * Last five minutes of summed heap bytes, read as longs with the newest bucket dropped.
     */
    public static Map<Long, Number> getExistingAllServicesRamSumBytesMetricsFromHsqlDb(Connection connection) {
        return getExistingWholeMetricsFromHsqlDb(connection, SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true);
    }

    /**
     * Keyed by bucket, then by "host:pid"; the newest bucket is dropped.
     */
    public static Map<Long, Map<String, Number>> getExistingAllServicesRamPercentageMetricsFromHsqlDb(Connection connection) {
        return getExtendedMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, (System.currentTimeMillis() - HISTORY_TIME_FRAME), SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY, true);
    }

    public static Map<Long, Map<String, Number>> getExistingAllServicesRamBytesMetricsFromHsqlDb(Connection connection) {
        return getExtendedMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, (System.currentTimeMillis() - HISTORY_TIME_FRAME), SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true);
    }

    /**
     * Goes through the five-argument overload, which passes false, so unlike the all-services
     * getExisting* methods the newest bucket is kept.
     */
    public static Map<Long, Number> getExistingCpuMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        return getExistingPercentageMetricsFromHsqlDbPerService(connection, serviceName, SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE);
    }

    public static Map<Long, Number> getExistingRamSumBytesMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        return getExistingWholeMetricsFromHsqlDbPerService(connection, serviceName, SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE);
    }

    /**
     * Passes false explicitly, so the newest, possibly partial bucket stays in the result.
     */
    public static Map<Long, Map<String, Number>> getExistingRamBytesMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        return getExtendedMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, (System.currentTimeMillis() - HISTORY_TIME_FRAME), serviceName, SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE, false);
    }

    public static Map<Long, Map<String, Number>> getExistingRamPercentageMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        return getExtendedMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, (System.currentTimeMillis() - HISTORY_TIME_FRAME), serviceName, SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE, false);
    }

    /**
     * Same window and kept newest bucket as the per-service CPU history, applied to the off-heap
     * used-percent table.
     */
    public static Map<Long, Number> getExistingBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        return getExistingPercentageMetricsFromHsqlDbPerService(connection, serviceName, SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE);
    }

    public static Map<Long, Number> getExistingSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        return getExistingWholeMetricsFromHsqlDbPerService(connection, serviceName, SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE);
    }

    /**
     * Caller-chosen start time instead of the five-minute window; the newest bucket is dropped.
     */
    public static Map<Long, Number> getAllServicesRamSumBytesMetricsFromHsqlDb(Connection connection, long fromTime) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, fromTime, SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true);
    }

    public static Map<Long, Number> getRamSumBytesMetricsFromHsqlDbByService(Connection connection, long fromTime, String serviceName) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, fromTime, serviceName, SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE, true);
    }

    public static Map<Long, Number> getAllServicesCpuMetricsFromHsqlDb(Connection connection, long fromTime) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, fromTime, SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY, true);
    }

    /**
     * Second parameter binds the service name; values read as doubles.
     */
    public static Map<Long, Number> getCpuMetricsFromHsqlDbByService(Connection connection, long fromTime, String serviceName) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, fromTime, serviceName, SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE, true);
    }

    /**
     * The window is computed at call time, so each call covers the five minutes before that
     * moment.
     */
    public static Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceInstancesReadMetrics(Connection connection) {
        long fromTime = (System.currentTimeMillis() - HISTORY_TIME_FRAME);
        return getSpaceValuesMetricsFromHsqlDb(connection, fromTime, SELECT_READ_TOTAL_COUNT_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY);
    }

    public static Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceInstancesReadMultipleMetrics(Connection connection) {
        long fromTime = (System.currentTimeMillis() - HISTORY_TIME_FRAME);
        return getSpaceValuesMetricsFromHsqlDb(connection, fromTime, SELECT_READ_MULTIPLE_TOTAL_COUNT_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY);
    }

    /**
     * Variants with an explicit fromTime; every one of them drops the newest bucket.
     */
    public static Map<Long, Map<String, Number>> getAllServicesRamPercentageMetricsFromHsqlDb(Connection connection, long fromTime) {
        return getExtendedMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, fromTime, SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY, true);
    }

    public static Map<Long, Map<String, Number>> getRamPercentageMetricsFromHsqlDbByService(Connection connection, long fromTime, String serviceName) {
        return getExtendedMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, fromTime, serviceName, SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE, true);
    }

    public static Map<Long, Map<String, Number>> getAllServicesRamBytesMetricsFromHsqlDb(Connection connection, long fromTime) {
        return getExtendedMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, fromTime, SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true);
    }

    public static Map<Long, Map<String, Number>> getRamBytesMetricsFromHsqlDbByService(Connection connection, long fromTime, String serviceName) {
        return getExtendedMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, fromTime, serviceName, SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE, true);
    }

    /**
     * Off-heap percent, read as doubles; the newest bucket is dropped.
     */
    public static Map<Long, Number> getBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(Connection connection, long fromTime, String serviceName)
    {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, fromTime, serviceName, SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE, true);
    }

    public static Map<Long, Number> getSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(Connection connection, long fromTime, String serviceName) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, fromTime, serviceName, SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE, true);
    }

    /**
     * Uses a fixed 10000 ms window instead of HISTORY_TIME_FRAME. With now at second 27 the bound
     * is 17, rows can fall into buckets 15, 20 and 25, and the bucket of the final row read is
     * then removed.
     */
    public static Map<Long, Number> getAvgBlobStoreCacheHitPercentMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        long fromTime = (System.currentTimeMillis() - (10 * 1000));
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, fromTime, serviceName, SELECT_AVG_SPACE_BLOBSTORE_CACHE_HIT_PERCENT_QUERY_BY_SERVICE, true);
    }

    /**
     * Helpers that fix the window at five minutes before now and choose the value type:
     * "Percentage" reads doubles, "Whole" reads longs.
     */
    private static Map<Long, Number> getExistingPercentageMetricsFromHsqlDb(Connection connection, String query, boolean removeLatestTimestamp) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, (System.currentTimeMillis() - HISTORY_TIME_FRAME), query, removeLatestTimestamp);
    }

    /**
     * The per-service helpers use the overload that never drops the newest bucket.
     */
    private static Map<Long, Number> getExistingPercentageMetricsFromHsqlDbPerService(Connection connection, String serviceName, String query) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, (System.currentTimeMillis() - HISTORY_TIME_FRAME), serviceName, query);
    }

    private static Map<Long, Number> getExistingWholeMetricsFromHsqlDb(Connection connection, String query, boolean removeLatestTimestamp) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, (System.currentTimeMillis() - HISTORY_TIME_FRAME), query, removeLatestTimestamp);
    }

    private static Map<Long, Number> getExistingWholeMetricsFromHsqlDbPerService(Connection connection, String serviceName, String query) {
        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, (System.currentTimeMillis() - HISTORY_TIME_FRAME), serviceName, query);
    }

    /**
     * Each throughput getter only chooses the SystemMetrics table; summing and bucketing happen in
     * getSpaceOperationThroughput.
     */
    public static Map<Long, Number> getSpaceWriteOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, SystemMetrics.SPACE_TP_WRITE);
    }

    public static Map<Long, Number> getSpaceReadOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, SystemMetrics.SPACE_TP_READ);
    }

    public static Map<Long, Number> getSpaceReadMultipleOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, SystemMetrics.SPACE_TP_READ_MULTIPLE);
    }

    public static Map<Long, Number> getSpaceTakeOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, SystemMetrics.SPACE_TP_TAKE);
    }

    public static Map<Long, Number> getSpaceTakeMultipleOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, SystemMetrics.SPACE_TP_TAKE_MULTIPLE);
    }

    public static Map<Long, Number> getSpaceExecuteOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, SystemMetrics.SPACE_TP_EXECUTE);
    }

    /**
     * Per-service throughput getters differ only by table; the service name becomes the second
     * query parameter.
     */
    public static Map<Long, Number> getSpaceWriteOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, SystemMetrics.SPACE_TP_WRITE);
    }

    public static Map<Long, Number> getSpaceReadOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, SystemMetrics.SPACE_TP_READ);
    }

    public static Map<Long, Number> getSpaceReadMultipleOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, SystemMetrics.SPACE_TP_READ_MULTIPLE);
    }

    public static Map<Long, Number> getSpaceTakeOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, SystemMetrics.SPACE_TP_TAKE);
    }

    public static Map<Long, Number> getSpaceTakeMultipleOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, SystemMetrics.SPACE_TP_TAKE_MULTIPLE);
    }

    public static Map<Long, Number> getSpaceExecuteOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, SystemMetrics.SPACE_TP_EXECUTE);
    }

    /**
     * Builds the SQL on every call, but equal metrics produce equal text, so the statement cache
     * reuses one PreparedStatement per table. It sums the values of active spaces in the service
     * per 5-second bucket, reads them as doubles and drops the newest bucket.
     */
    private static Map<Long, Number> getSpaceOperationThroughputPerService(Connection connection, long fromTime, String serviceName, SystemMetrics metric) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT SUM(VALUE) AS VALUE, ");
        builder.append("TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")");
        builder.append(" ) AS TIME FROM (SELECT TIME, VALUE FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND SPACE_ACTIVE=true AND PU_NAME=?)");
        builder.append(" GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), ").append(TIME_SEGMENT_IN_SECONDS_FOR_METRICS).append(")");
        builder.append(")");
        String query = builder.toString();

        return getValueMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, fromTime, serviceName, query, true);
    }


    /**
     * Same sum per bucket across every active space in the table, with no service filter and only
     * the time parameter.
     */
    private static Map<Long, Number> getSpaceOperationThroughput(Connection connection, long fromTime, SystemMetrics metric) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT SUM(VALUE) AS VALUE, ");
        builder.append("TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")");
        builder.append(" ) AS TIME FROM (SELECT TIME, VALUE FROM ");
        builder.append(metric.getTableName());
        builder.append(" WHERE TIME > ? AND SPACE_ACTIVE=true ) GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), ").append(TIME_SEGMENT_IN_SECONDS_FOR_METRICS).append("))");
        String query = builder.toString();

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Space metric, table name [" + metric.getTableName() + "]");
        }

        Map<Long, Number> metrics =  getValueMetricsFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, fromTime, query, true);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("AFTER getting space metric, table name [" + metric.getTableName() + "]");
        }

        return metrics;
    }

    /**
     * A null service name makes executeQuery bind only the first parameter, which suits queries
     * with a single placeholder.
     */
    private static Map<Long, Number> getValueMetricsFromHsqlDb(Connection connection, Constants.ValueType type, long fromTime, String query, boolean removeLastTimestamp) {
        return getValueMetricsFromHsqlDb(connection, type, fromTime, null, query, removeLastTimestamp);
    }

    /**
     * Always keeps the newest bucket, since it passes false for removeLastTimestamp.
     */
    private static Map<Long, Number> getValueMetricsFromHsqlDb(Connection connection, Constants.ValueType type, long fromTime, String serviceName, String query) {
        return getValueMetricsFromHsqlDb(connection, type, fromTime, serviceName, query, false);
    }

    /**
     * Builds space name -> partition id -> wrappers. Partition maps are LinkedHashMaps, so
     * partitions keep the order in which they first appear in the rows. If the statement cannot be
     * prepared, the result set stays null and an empty map is returned.
     */
    private static Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceValuesMetricsFromHsqlDb(Connection connection, long fromTime, String query) {
        Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> retMap = new HashMap<>();

        try {
            ResultSet resultSet = null;
            PreparedStatement preparedStatement = getPreparedStatement(connection, query);

            if (preparedStatement != null) {
                // Binds only parameter 1, since the read-count queries have no service
                // placeholder; this path does not use executeQuery.
                preparedStatement.setTimestamp(1, new Timestamp(fromTime));
                long startTimestamp = System.currentTimeMillis();
                resultSet = preparedStatement.executeQuery();

                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Executing query [" + query + "] from time [" + new Date(fromTime) + "] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
                }
            }

            if (resultSet != null) {
                while (resultSet.next()) {
                    try {
                        // Under JDBC getLong returns 0 for SQL NULL, so a missing VALUE is stored
                        // as 0.
                        Long value = resultSet.getLong("VALUE");

                        String spaceName = resultSet.getString("SPACE_NAME");
                        String spaceInstanceId = resultSet.getString("SPACE_INSTANCE_ID");
                        String puInstanceId= resultSet.getString("PU_INSTANCE_ID");
                        String partitionId;

                        //TODO - check for better way to extract partition id
                        partitionId = puInstanceId.contains("_") ? puInstanceId.substring(0, puInstanceId.indexOf('_')) : puInstanceId;

                        if (_logger.isLoggable(Level.FINEST)) {
                            _logger.finest(value + " | " + spaceName + " | " + puInstanceId + " | " + spaceInstanceId + " | " + partitionId);
                        }
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> spaceInstancesWrappersMap = retMap.computeIfAbsent(spaceName, k -> new LinkedHashMap<>());
                        // Every row for the same space and partition is appended to one list; the
                        // initial capacity of 30 only sizes the list up front.
                        List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappersList =  spaceInstancesWrappersMap.computeIfAbsent(partitionId, k -> new ArrayList<>(30));
                        spaceInstanceReadOperationsCountWrappersList.add(new SpaceInstanceReadOperationsCountWrapper(spaceName, partitionId, spaceInstanceId, puInstanceId, value));

                    } catch (SQLException e) {
                        if (_logger.isLoggable(Level.SEVERE)) {
                            _logger.log(Level.SEVERE, e.toString(), e);
                        }
                    }
                }
            }
        } catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        } catch (SQLException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, e.toString(), e);
            }
        }
        return retMap;
    }

    /**
     * Core reader for single-series results: bucket epoch ms -> value. A later row with the same
     * TIME replaces the earlier value. If a statement cannot be prepared, executeQuery returns
     * null and the map comes back empty.
     */
    private static Map<Long, Number> getValueMetricsFromHsqlDb(Connection connection, Constants.ValueType type, long fromTime, String serviceName, String query, boolean removeLastTimestamp) {
        Map<Long, Number> retValue = new LinkedHashMap<>();

        try {
            // For per-service queries serviceName must be non-null, because executeQuery binds the
            // second parameter only when it is given.
            ResultSet resultSet = executeQuery(connection, query, fromTime, serviceName);

            if (resultSet != null) {
                Long timestamp = null;
                while (resultSet.next()) {
                    try {

                        Timestamp time = resultSet.getTimestamp("TIME");
                        // Records the time of the row just read, so after the loop it holds the
                        // final row's bucket, or stays null if there were no rows.
                        timestamp = time.getTime();
                        Number value;
                        // LONG_VALUE reads VALUE with getLong; any other type reads it with
                        // getDouble.
                        if (type.equals(Constants.ValueType.LONG_VALUE)) {
                            value = resultSet.getLong("VALUE");
                        } else {
                            value = resultSet.getDouble("VALUE");
                        }
                        if (_logger.isLoggable(Level.FINEST)) {
                            _logger.finest(time + " | " + value);
                        }

                        retValue.put(timestamp, value);

                    } catch (SQLException e) {
                        if (_logger.isLoggable(Level.SEVERE)) {
                            _logger.log(Level.SEVERE, e.toString(), e);
                        }
                    }
                }
                //Drop the last timestamp, as it may represents latest value but not completed yet.
                if (removeLastTimestamp && timestamp != null) {
                    // The key comes from the final row read, so which bucket is dropped follows
                    // the database's row order, and these queries have no ORDER BY.
                    retValue.remove(timestamp);
                }
            }
        } catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        } catch (SQLException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, e.toString(), e);
            }
        }
        return retValue;
    }

    /**
     * Joins with a colon, e.g. host "h1" and pid "4120" give "h1:4120"; a null part is
     * concatenated as the text "null".
     */
    private static String createHostPidKey(String host, String pid) {
        return host + ":" + pid;
    }

    /**
     * Passes a null service name, so only the time parameter is bound.
     */
    private static Map<Long, Map<String, Number>> getExtendedMetricsFromHsqlDb(Connection connection, Constants.ValueType type, long fromTime, String query, boolean removeLastTimestamp) {
        return getExtendedMetricsFromHsqlDb(connection, type, fromTime, null, query, removeLastTimestamp);
    }

    /**
     * Core reader for per-process results: bucket epoch ms -> ("host:pid" -> value). Outer keys
     * keep row order, inner maps are HashMaps with no order, and two rows with the same bucket and
     * host:pid leave the later value.
     */
    private static Map<Long, Map<String, Number>> getExtendedMetricsFromHsqlDb(Connection connection, Constants.ValueType type, long fromTime, String serviceName, String query, boolean removeLastTimestamp) {
        Map<Long, Map<String, Number>> retValue = new LinkedHashMap<>();

        try {
            ResultSet resultSet = executeQuery(connection, query, fromTime, serviceName);

            if (resultSet != null) {
                Timestamp time = null;
                while (resultSet.next()) {
                    try {
                        time = resultSet.getTimestamp("TIME");
                        long timestamp = time.getTime();
                        Number value;

                        if (type.equals(Constants.ValueType.LONG_VALUE)) {
                            value = resultSet.getLong("VALUE");
                        } else {
                            value = resultSet.getDouble("VALUE");
                        }

                        String host = resultSet.getString("HOST");
                        String pid = resultSet.getString("PID");

                        if (_logger.isLoggable(Level.FINEST)) {
                            _logger.finest(time + " | " + value + " | " + host + " | " + pid);
                        }

                        // Creates the inner map the first time a bucket is seen, so every bucket
                        // that has rows also has a non-null map.
                        Map<String, Number> internalMap = retValue.computeIfAbsent(timestamp, k -> new HashMap<>());
                        internalMap.put(createHostPidKey(host, pid), value);

                    } catch (SQLException e) {
                        if (_logger.isLoggable(Level.SEVERE)) {
                            _logger.log(Level.SEVERE, e.toString(), e);
                        }
                    }
                }
                //Drop the last timestamp, as it may represents latest value but not completed yet.
                if (removeLastTimestamp && time != null) {
                    // Drops the whole inner map of the final row's bucket, so every process's
                    // value for that bucket goes.
                    retValue.remove(time.getTime());
                }
            }
        } catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        } catch (SQLException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, e.toString(), e);
            }
        }
        return retValue;
    }

    /**
     * A missing object or column is logged at WARNING and any other syntax error at SEVERE;
     * neither is rethrown, so the calling reader returns what it has.
     */
    private static void handleSqlSyntaxErrorException(SQLSyntaxErrorException exc) {
        String message = exc.getMessage();

        if (message != null && (message.contains("user lacks privilege or object not found") || message.contains("Column not found:"))) {
            if (_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, exc.toString(), exc);
            }
        } else {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, exc.toString(), exc);
            }
        }
    }

    /**
     * CPU percent averaged per instance over the last minute, grouped by service.
     */
    public static Map<String, ServiceUtilizationAlertsWrapper> getCpuUtilizationInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, SELECT_PROCESS_CPU_USED_PERCENT_QUERY, (System.currentTimeMillis() - UTILIZATION_TIME_FRAME));
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getRamUtilizationPercentInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, SELECT_JVM_MEMORY_HEAP_USED_PERCENT_QUERY, (System.currentTimeMillis() - UTILIZATION_TIME_FRAME));
    }

    /**
     * Heap bytes read as longs, so getLong supplies the averaged values.
     */
    public static Map<String, ServiceUtilizationAlertsWrapper> getRamUtilizationBytesInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, SELECT_JVM_MEMORY_HEAP_USED_BYTES_QUERY, (System.currentTimeMillis() - UTILIZATION_TIME_FRAME));
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getReplicationRedologSizeUtilizationInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, Constants.ValueType.LONG_VALUE, SELECT_SPACE_REPLICATION_REDO_LOG_SIZE_QUERY, (System.currentTimeMillis() - UTILIZATION_TIME_FRAME));
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, Constants.ValueType.DOUBLE_VALUE, SELECT_SPACE_REPLICATION_REDO_LOG_USED_PERCENT_QUERY, (System.currentTimeMillis() - UTILIZATION_TIME_FRAME));
    }

    /**
     * Same SQL as the one-minute heap-bytes query but with the five-minute window, and it shares
     * that query's cached statement.
     */
    public static Map<String, ServiceUtilizationAlertsWrapper> getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb(Connection connection)
    {
        return getAlertsUtilizationInfoFromHsqlDb(connection, Constants.ValueType.LONG_VALUE,
                SELECT_JVM_MEMORY_HEAP_USED_BYTES_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY, (System.currentTimeMillis() - HISTORY_TIME_FRAME));
    }

    /**
     * Groups rows by PU_NAME into one wrapper per service and hands each instance's average to
     * that wrapper. The LinkedHashMap keeps services in first-seen order. It passes a null service
     * name because the utilization queries have only the time placeholder.
     */
    private static Map<String, ServiceUtilizationAlertsWrapper> getAlertsUtilizationInfoFromHsqlDb(Connection connection, Constants.ValueType utilizationAlertType, String query, long fromTimestamp) {
        Map<String, ServiceUtilizationAlertsWrapper> resultsMap = new LinkedHashMap<>();

        try {
            ResultSet resultSet = executeQuery(connection, query, fromTimestamp, null);

            if (resultSet != null) {
                if (_logger.isLoggable(Level.FINER)) {
                    _logger.finer("Select alerts query, utilizationAlertType=" + utilizationAlertType + ", fromTimestamp=" + fromTimestamp + ", fromTimestamp date:" + new Date(fromTimestamp) + ", query=" + query);
                }

                while (resultSet.next()) {
                    try {
                        Number avgUtilization;
                        if (utilizationAlertType.equals(Constants.ValueType.LONG_VALUE)) {
                            avgUtilization = resultSet.getLong("VALUE");
                        } else {
                            avgUtilization = resultSet.getDouble("VALUE");
                        }

                        String puName = resultSet.getString("PU_NAME");
                        String puInstanceId = resultSet.getString("PU_INSTANCE_ID");

                        if (_logger.isLoggable(Level.FINEST)) {
                            _logger.finest(puName + " | " + avgUtilization + " | " + puInstanceId);
                        }

                        // The wrapper is created on the first row of a service and reused for its
                        // later rows.
                        ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper = resultsMap.get(puName);

                        if (serviceUtilizationAlertsWrapper == null) {
                            serviceUtilizationAlertsWrapper = new ServiceUtilizationAlertsWrapper(puName);
                            resultsMap.put(puName, serviceUtilizationAlertsWrapper);
                        }

                        serviceUtilizationAlertsWrapper.addInstanceAvgUtilization(puInstanceId, avgUtilization);

                    } catch (SQLException e) {
                        if (_logger.isLoggable(Level.SEVERE)) {
                            _logger.log(Level.SEVERE, e.toString(), e);
                        }
                    }
                }
            }
        } catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        } catch (SQLException e) {
            if (_logger.isLoggable(Level.SEVERE)) {
                _logger.log(Level.SEVERE, e.toString(), e);
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            // Copies the entries into an array only so that Arrays.toString can print them; this
            // runs only when FINER is enabled.
            _logger.finer("Select alerts query, results=" + Arrays.toString(resultsMap.entrySet().toArray(new Map.Entry[resultsMap.size()])));
        }
        return resultsMap;
    }

    /**
     * Binds the lower time bound as parameter 1 and the service name as parameter 2 when one is
     * given, then executes. Returns null when no statement could be prepared, and every reader
     * treats null as having no rows.
     */
    private static ResultSet executeQuery(Connection connection, String query, long fromTimestamp, String serviceName) throws SQLException {
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = getPreparedStatement(connection, query);

        if (preparedStatement != null) {
            preparedStatement.setTimestamp(1, new Timestamp(fromTimestamp));
            // Under JDBC a bound parameter stays set on a reused statement until changed or
            // cleared, so the second parameter is filled in whenever the query contains it.
            if( serviceName != null ) {
                preparedStatement.setString(2, serviceName);
            }

            long startTimestamp = System.currentTimeMillis();
            // The statement is shared through the cache, and under JDBC re-executing it closes the
            // ResultSet it returned earlier, so each reader finishes its rows before the same
            // query runs again.
            resultSet = preparedStatement.executeQuery();

            if (_logger.isLoggable(Level.FINER)) {
                _logger.finer("Executing query [" + query + "] with service name [" + (serviceName==null?"-":serviceName) + "] from time [" + new Date(fromTimestamp) + "] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }
        }
        return resultSet;
    }

    /**
     * Returns the cached statement for this exact SQL text, preparing and caching it on first use.
     * A syntax error is logged (FINE for a missing object, SEVERE otherwise) and null is returned
     * without caching, so the next call tries to prepare again. Any other SQLException goes to the
     * caller.
     */
    public static PreparedStatement getPreparedStatement(Connection connection, String query) throws SQLException {
        PreparedStatement preparedStatement = preparedStatements.get(query);

        if (preparedStatement == null) {
            try {
                preparedStatement = connection.prepareStatement(query);
                preparedStatements.put(query, preparedStatement);

            } catch (SQLSyntaxErrorException e) {
                if (e.getMessage() != null && e.getMessage().contains("user lacks privilege or object not found")) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.log(Level.FINE, e.toString());
                    }
                } else {
                    if (_logger.isLoggable(Level.SEVERE)) {
                        _logger.log(Level.SEVERE, e.toString(), e);
                    }
                }
            }
        }
        return preparedStatement;
    }

    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
     * unset or any other value gives false.
     */
    private static boolean isDevMode() {
        return Boolean.getBoolean("com.mileren.newwebui.dev-mode");
    }

    /**
     * Static fields initialize in textual order and this one is last, so it is still null while
     * the earlier initializers run; nothing run from them may log. The shutdown hook only uses it
     * once the hook runs.
     */
    private static Logger _logger = Logger.getLogger(HsqlDbDataHandler.class.getName());
}
