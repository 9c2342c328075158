/*
 * Stand-in for the grid metrics library's MetricRegistry, which can't be had here: the registered
 * counters, each under a metric name and tags, and snapshots of their current values.
 */
package com.mileren.metrics;

import java.util.ArrayList;
import java.util.List;

public class MetricRegistry {

    private final String name;
    private final List<Registration> registrations = new ArrayList<>();

    public MetricRegistry(String name) {
        this.name = name;
    }

    public synchronized void register(String metricName, MetricTags metricTags, LongCounter counter) {
        registrations.add(new Registration(metricName, metricTags, counter));
    }

    /**
     * Every registered metric's current value with its tags, stamped with the given time.
     */
    public synchronized MetricRegistrySnapshot snapshot(long timestamp) {
        List<MetricRegistrySnapshot.Sample> samples = new ArrayList<>(registrations.size());
        for (Registration registration : registrations) {
            samples.add(new MetricRegistrySnapshot.Sample(registration.metricName(), registration.tags(), registration.counter().getCount()));
        }
        return new MetricRegistrySnapshot(timestamp, samples);
    }

    private record Registration(String metricName, MetricTags tags, LongCounter counter) {
    }
}
