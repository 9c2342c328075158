/*
 * One timestamped throughput point, reused by the per-service subclass. In the tests the rates add
 * up over a 5-second bucket: read 4 plus read-multiple 1 per sample, with five samples from each
 * of two primaries, gives (4 + 1) × 10 = 50.
 */
package com.mileren.newwebui.websockets.events.dashboard;

/**
 * One point of space operation throughput: writes, reads (read and read-multiple), takes (take
 * and take-multiple) and executes.
 */
public class SpaceStatisticsThroughputOperationsMessage {

    private long timestamp;
    private double write;
    private double read;
    private double take;
    private double execute;

    public SpaceStatisticsThroughputOperationsMessage(long timestamp, double write, double read, double take, double execute) {
        this.timestamp = timestamp;
        this.write = write;
        this.read = read;
        this.take = take;
        this.execute = execute;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
