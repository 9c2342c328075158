/*
 * Stand-in for the grid metrics library's MetricRegistry, which can't be had here: the registered
 * counters, each under a metric name and tags, and snapshots of their current values.
 */
package com.mileren.metrics;

import java.util.ArrayList;
import java.util.List;

public class MetricRegistry {

    private final String name;
    private final List<String> names = new ArrayList<>();
    private final List<MetricTags> tags = new ArrayList<>();
    private final List<LongCounter> counters = new ArrayList<>();

    public MetricRegistry(String name) {
        this.name = name;
    }

    public synchronized void register(String metricName, MetricTags metricTags, LongCounter counter) {
        names.add(metricName);
        tags.add(metricTags);
        counters.add(counter);
    }

    /**
     * Every registered metric's current value with its tags, stamped with the given time.
     */
    public synchronized MetricRegistrySnapshot snapshot(long timestamp) {
        List<MetricRegistrySnapshot.Sample> samples = new ArrayList<>(counters.size());
        for (int i = 0; i < counters.size(); i++) {
            samples.add(new MetricRegistrySnapshot.Sample(names.get(i), tags.get(i), counters.get(i).getCount()));
        }
        return new MetricRegistrySnapshot(timestamp, samples);
    }
}
