/*
 * Groups one service's instance payloads under its name so that one event carries them all; the
 * list is kept as passed, not copied.
 */
package com.mileren.newwebui.websockets.events.instances;

import java.util.List;

public class ServiceInstancesMessage {

    private String serviceName;
    private List<ServiceInstanceMessage> instances;

    public ServiceInstancesMessage(String serviceName, List<ServiceInstanceMessage> instances) {
        this.serviceName = serviceName;
        this.instances = instances;
    }
}
