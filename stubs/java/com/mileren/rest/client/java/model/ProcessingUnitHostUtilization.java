/*
 * Stand-in for the manager's REST model, which can't be had here: one host of a service, with its CPU and memory use.
 */
package com.mileren.rest.client.java.model;

public class ProcessingUnitHostUtilization {

    private String hostId;
    private String hostAddress;
    private Double cpuUsedPerc;
    private Double memoryUsedPerc;
}
