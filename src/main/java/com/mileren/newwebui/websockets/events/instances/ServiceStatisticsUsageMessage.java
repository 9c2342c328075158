/*
 * Adds the service name and the heap maximum to the shared CPU and RAM point. In the tests
 * memoryHeapMax comes from the manager's REST answer, because the reported metrics carry no heap
 * maximum.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageMessage;

/**
 * One CPU and RAM point of a single service, with its heap maximum.
 */
public class ServiceStatisticsUsageMessage extends ServicesStatisticsUsageMessage {

    private String serviceName;
    private long memoryHeapMax;

    public ServiceStatisticsUsageMessage(String serviceName, long timestamp, double cpu, double ramPercent, long ramBytes, long memoryHeapMax) {
        super(timestamp, cpu, ramPercent, ramBytes);
        this.serviceName = serviceName;
        this.memoryHeapMax = memoryHeapMax;
    }
}
