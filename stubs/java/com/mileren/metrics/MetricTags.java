/*
 * Stand-in for the grid metrics library's MetricTags, which can't be had here: a copy of the tags
 * given, so the caller may go on changing its map.
 */
package com.mileren.metrics;

import java.util.HashMap;
import java.util.Map;

public class MetricTags {

    private final Map<String, Object> tags;

    public MetricTags(Map<String, Object> tags) {
        this.tags = new HashMap<>(tags);
    }

    public Map<String, Object> getTags() {
        return tags;
    }
}
