/*
 * Immutable pair of durations fixed in the constructor: the pause between cleanup runs and the age
 * past which rows are removed. Nothing rejects null, zero or negative values, so callers must pass
 * usable ones.
 */
package com.mileren.newwebui.db;

import java.time.Duration;

/**
 * How often old metric rows are deleted, and how long rows are kept.
 */
public class RetentionPolicy {

    private final Duration delayDuration;
    private final Duration retainDuration;

    public RetentionPolicy(Duration delayDuration, Duration retainDuration) {
        this.delayDuration = delayDuration;
        this.retainDuration = retainDuration;
    }

    public Duration getDelayDuration() {
        return delayDuration;
    }

    public Duration getRetainDuration() {
        return retainDuration;
    }
}
