/*
 * One point of a service's off-heap series. percent is a fraction such as 0.2, while bytes adds up
 * across instances in the tests: 1000 from each of two primaries gives 2000.
 */
package com.mileren.newwebui.websockets.events.instances;

/**
 * One point of a MemoryXtend service's off-heap use: percent and bytes.
 */
public class MemoryXtendStatisticsMessage {

    private String serviceName;
    private long timestamp;
    private double percent;
    private long bytes;

    public MemoryXtendStatisticsMessage(String serviceName, long timestamp, double percent, long bytes) {
        this.serviceName = serviceName;
        this.timestamp = timestamp;
        this.percent = percent;
        this.bytes = bytes;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
