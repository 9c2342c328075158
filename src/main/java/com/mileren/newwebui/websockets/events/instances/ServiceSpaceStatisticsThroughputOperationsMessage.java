/*
 * Adds a service name to the shared throughput point, so one service's series has the same rates
 * and timestamp getter as the all-services series; the rates go to the super constructor
 * unchanged.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;

/**
 * One point of space operation throughput of a single service.
 */
public class ServiceSpaceStatisticsThroughputOperationsMessage extends SpaceStatisticsThroughputOperationsMessage {

    private String serviceName;

    public ServiceSpaceStatisticsThroughputOperationsMessage(String serviceName, long timestamp, double write, double read, double take, double execute) {
        super(timestamp, write, read, take, execute);
        this.serviceName = serviceName;
    }
}
