/*
 * Stand-in for the manager's REST model, which can't be had here: one service instance's place
 * and usage. Its id ends, after its last '~', with the instance id that the metrics tables hold
 * in PU_INSTANCE_ID, such as "my-pu~2_1" for partition 2, backup 1. Its container id is the host
 * id, one separator and the process id.
 */
package com.mileren.rest.client.java.model;

public class ProcessingUnitInstanceUtilization {

    private String id;
    private String containerId;
    private String hostId;
    private String hostAddress;
    private String mode;
    private Double cpuUsedPerc;
    private Double memoryHeapUsedPerc;
    private Long memoryHeapUsedInBytes;
    private Long memoryHeapMaxInBytes;
    private Double redoLogSizePercent;
    private Long redoLogSize;
    private Long maxRedoLogCapacity;
    private PartitionStatusEnum partitionStatus;
    private String partitionStatusDescription;

    public String getId() {
        return id;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getMode() {
        return mode;
    }

    public Double getCpuUsedPerc() {
        return cpuUsedPerc;
    }

    public Double getMemoryHeapUsedPerc() {
        return memoryHeapUsedPerc;
    }

    public Long getMemoryHeapUsedInBytes() {
        return memoryHeapUsedInBytes;
    }

    public Long getMemoryHeapMaxInBytes() {
        return memoryHeapMaxInBytes;
    }

    public Double getRedoLogSizePercent() {
        return redoLogSizePercent;
    }

    public Long getRedoLogSize() {
        return redoLogSize;
    }

    public Long getMaxRedoLogCapacity() {
        return maxRedoLogCapacity;
    }

    public PartitionStatusEnum getPartitionStatus() {
        return partitionStatus;
    }

    public String getPartitionStatusDescription() {
        return partitionStatusDescription;
    }

    /**
     * The states that the service's partition counts count.
     */
    public enum PartitionStatusEnum {
        HEALTHY,
        UNHEALTHY,
        DISCONNECTED,
        NOT_AVAILABLE
    }
}
