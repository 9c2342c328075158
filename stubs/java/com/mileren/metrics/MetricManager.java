/*
 * Stand-in for the grid metrics library's MetricManager, which can't be had here. The configured
 * reporters are the class names listed, comma-separated, in the system property
 * com.mileren.metrics.reporters.
 */
package com.mileren.metrics;

import java.util.Arrays;

public class MetricManager {

    private static final MetricManager instance = new MetricManager();

    public static MetricManager acquire() {
        return instance;
    }

    public boolean isMetricReporterDefined(String reporterClassName) {
        return Arrays.asList(System.getProperty("com.mileren.metrics.reporters", "").split("\\s*,\\s*")).contains(reporterClassName);
    }
}
