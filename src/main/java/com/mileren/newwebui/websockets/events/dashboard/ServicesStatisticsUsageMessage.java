/*
 * One point of the all-services CPU and RAM series, extended by the per-service subclass. In the
 * tests, cpu is the mean CPU fraction over all instances and ramBytes is the sum of their heap
 * bytes, for example 2850 from six instances.
 */
package com.mileren.newwebui.websockets.events.dashboard;

/**
 * One CPU and RAM point of all services together.
 */
public class ServicesStatisticsUsageMessage {

    private long timestamp;
    private double cpu;
    private double ramPercent;
    private long ramBytes;

    public ServicesStatisticsUsageMessage(long timestamp, double cpu, double ramPercent, long ramBytes) {
        this.timestamp = timestamp;
        this.cpu = cpu;
        this.ramPercent = ramPercent;
        this.ramBytes = ramBytes;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
