/*
 * Stand-in for the grid metrics library's system metrics, which can't be had here. A metric is
 * registered under its name in lower case with dots, such as process.cpu.used.percent, and
 * stored in the table of its constant's name, such as PROCESS_CPU_USED_PERCENT.
 */
package com.mileren.metrics.hsqldb;

import java.util.Locale;

public enum SystemMetrics {
    PROCESS_CPU_USED_PERCENT,
    JVM_MEMORY_HEAP_USED_PERCENT,
    JVM_MEMORY_HEAP_USED_BYTES,
    SPACE_REPLICATION_REDO_LOG_USED_PERCENT,
    SPACE_REPLICATION_REDO_LOG_SIZE,
    SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT,
    SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL,
    SPACE_BLOBSTORE_CACHE_HIT_PERCENT,
    SPACE_OPERATIONS_READ_TOTAL,
    SPACE_OPERATIONS_READ_MULTIPLE_TOTAL,
    SPACE_TP_WRITE,
    SPACE_TP_READ,
    SPACE_TP_READ_MULTIPLE,
    SPACE_TP_TAKE,
    SPACE_TP_TAKE_MULTIPLE,
    SPACE_TP_EXECUTE;

    public String getMetricName() {
        return name().toLowerCase(Locale.ROOT).replace('_', '.');
    }

    public String getTableName() {
        return name();
    }
}
