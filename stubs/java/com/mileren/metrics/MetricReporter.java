/*
 * Stand-in for the grid metrics library's MetricReporter, which can't be had here.
 */
package com.mileren.metrics;

import java.util.List;

public interface MetricReporter {

    void report(List<MetricRegistrySnapshot> snapshots);
}
