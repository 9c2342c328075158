/*
 * Collects one average per instance id for one service. A second add for the same id replaces the
 * first. The getter returns the live map, so callers can change its contents. Values are Numbers:
 * in the tests, doubles for percent metrics and Longs for byte and count metrics.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import java.util.HashMap;
import java.util.Map;

/**
 * One service's average utilization per PU instance id, as read from the metrics DB.
 */
public class ServiceUtilizationAlertsWrapper {

    private final String puName;
    private final Map<String, Number> instancesAvgUtilization = new HashMap<>();

    public ServiceUtilizationAlertsWrapper(String puName) {
        this.puName = puName;
    }

    public String getPuName() {
        return puName;
    }

    public void addInstanceAvgUtilization(String puInstanceId, Number avgUtilization) {
        instancesAvgUtilization.put(puInstanceId, avgUtilization);
    }

    public Map<String, Number> getInstancesAvgUtilization() {
        return instancesAvgUtilization;
    }
}
