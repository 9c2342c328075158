/*
 * Stand-in for the grid metrics library's registry snapshot, which can't be had here: the values
 * of a registry's metrics at one time.
 */
package com.mileren.metrics;

import java.util.List;

public class MetricRegistrySnapshot {

    private final long timestamp;
    private final List<Sample> samples;

    public MetricRegistrySnapshot(long timestamp, List<Sample> samples) {
        this.timestamp = timestamp;
        this.samples = samples;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public static class Sample {
        private final String name;
        private final MetricTags tags;
        private final Object value;

        public Sample(String name, MetricTags tags, Object value) {
            this.name = name;
            this.tags = tags;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public MetricTags getTags() {
            return tags;
        }

        public Object getValue() {
            return value;
        }
    }
}
