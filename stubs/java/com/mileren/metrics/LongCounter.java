/*
 * Stand-in for the grid metrics library's LongCounter, which can't be had here.
 */
package com.mileren.metrics;

import java.util.concurrent.atomic.AtomicLong;

public class LongCounter {

    private final AtomicLong count = new AtomicLong();

    public void inc() {
        count.incrementAndGet();
    }

    public long getCount() {
        return count.get();
    }
}
