/*
 * Payload for one instance of a service. Every form carries the identity and host fields; the full
 * form adds space mode, usage, redo-log figures, alert flags and partition status. Every field is
 * boxed, so even the full form keeps any nulls it is given.
 */
package com.mileren.newwebui.websockets.events.instances;

/**
 * Payload for one service instance. The five-argument form, used for removals, leaves the usage,
 * alert and partition fields null.
 */
public class ServiceInstanceMessage {

    private String id;
    private String hostId;
    private String hostAddress;
    private String pid;
    private Long memoryHeapMaxInBytes;
    private String spaceMode;
    /**
     * ramUtilizationPercent and cpuUtilization are fractions: in the tests, a CPU of 0.9 is over
     * an 80% limit.
     */
    private Double ramUtilizationPercent;
    private Long ramUtilizationBytes;
    private Double cpuUtilization;
    private Double replicationRedoLogUsedPercent;
    /**
     * The redo-log size and maximum capacity are held next to the used percent; nothing here
     * checks that the size stays within the capacity.
     */
    private Long replicationRedoLogSize;
    private Long maxRedoLogCapacity;
    /**
     * In the tests an instance without an alert has no cpuAlert key at all, rather than false, so
     * a reader must treat a missing flag as no alert.
     */
    private Boolean ramAlert;
    private Boolean cpuAlert;
    private Boolean replicationRedoLogAlert;
    private String partitionStatus;
    private String partitionStatusDescription;

    public ServiceInstanceMessage(String id, String hostId, String hostAddress, String pid, Long memoryHeapMaxInBytes) {
        this.id = id;
        this.hostId = hostId;
        this.hostAddress = hostAddress;
        this.pid = pid;
        this.memoryHeapMaxInBytes = memoryHeapMaxInBytes;
    }

    public ServiceInstanceMessage(String id, String hostId, String hostAddress, String pid, Long memoryHeapMaxInBytes,
                                  String spaceMode, Double ramUtilizationPercent, Long ramUtilizationBytes,
                                  Double cpuUtilization, Double replicationRedoLogUsedPercent,
                                  Long replicationRedoLogSize, Long maxRedoLogCapacity, Boolean ramAlert, Boolean cpuAlert,
                                  Boolean replicationRedoLogAlert, String partitionStatus, String partitionStatusDescription) {
        // Chains to the short form so the five identity fields are assigned in one place.
        this(id, hostId, hostAddress, pid, memoryHeapMaxInBytes);
        this.spaceMode = spaceMode;
        this.ramUtilizationPercent = ramUtilizationPercent;
        this.ramUtilizationBytes = ramUtilizationBytes;
        this.cpuUtilization = cpuUtilization;
        this.replicationRedoLogUsedPercent = replicationRedoLogUsedPercent;
        this.replicationRedoLogSize = replicationRedoLogSize;
        this.maxRedoLogCapacity = maxRedoLogCapacity;
        this.ramAlert = ramAlert;
        this.cpuAlert = cpuAlert;
        this.replicationRedoLogAlert = replicationRedoLogAlert;
        this.partitionStatus = partitionStatus;
        this.partitionStatusDescription = partitionStatusDescription;
    }
}
