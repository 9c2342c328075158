/*
 * Pairs a service name with the REST client's per-host utilization entries; the list is kept as
 * passed, so later changes to it show in the message.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;

import java.util.List;

public class ServiceHostsUtilization {

    private String serviceName;
    private List<ProcessingUnitHostUtilization> hosts;

    public ServiceHostsUtilization(String serviceName, List<ProcessingUnitHostUtilization> hosts) {
        this.serviceName = serviceName;
        this.hosts = hosts;
    }
}
