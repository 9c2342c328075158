/*
 * Carries a space's name and, optionally, its service, topology and statistics fields. There are
 * no accessors, so fields are set only through the three constructors, which chain into one
 * another, and any field not passed stays null.
 */
package com.mileren.newwebui.websockets.events.spaces;

import java.util.Map;

public class SpaceMessage {

    private String name;
    private String serviceName;
    private Boolean persistent;
    private Boolean secured;
    private String clusterSchema;
    private Integer numOfPartitions;
    private Integer backupsPerPartition;
    private Double cacheHitPercent;
    private Long totalRamBytes;
    private Map<String, SpaceTypeStatistics> objectTypes;
    private Map<String, Long> instancesReadOperationsDelta;
    private Map<String, Number> instancesUsedRam;

    public SpaceMessage(String name) {
        this.name = name;
    }

    /**
     * Statistics-only form: service name, persistence, security, cluster schema and partition
     * counts go to the full constructor as null.
     */
    public SpaceMessage(String name, Double cacheHitPercent, Long totalRamBytes,
                        Map<String, SpaceTypeStatistics> objectTypes,
                        Map<String, Long> instancesReadOperationsDelta,
                        Map<String, Number> instancesUsedRam) {
        this(name, null, null, null, null, null, null,
                cacheHitPercent, totalRamBytes, objectTypes, instancesReadOperationsDelta, instancesUsedRam);
    }

    public SpaceMessage(String name, String serviceName, Boolean persistent, Boolean secured, String clusterSchema,
                        Integer numOfPartitions, Integer backupsPerPartition, Double cacheHitPercent, Long totalRamBytes,
                        Map<String, SpaceTypeStatistics> objectTypes,
                        Map<String, Long> instancesReadOperationsDelta,
                        Map<String, Number> instancesUsedRam) {
        // Delegates the name to the one-argument constructor; the maps are stored by reference, so
        // the caller's later changes to them show through.
        this(name);
        this.serviceName = serviceName;
        this.persistent = persistent;
        this.secured = secured;
        this.clusterSchema = clusterSchema;
        this.numOfPartitions = numOfPartitions;
        this.backupsPerPartition = backupsPerPartition;
        this.cacheHitPercent = cacheHitPercent;
        this.totalRamBytes = totalRamBytes;
        this.objectTypes = objectTypes;
        this.instancesReadOperationsDelta = instancesReadOperationsDelta;
        this.instancesUsedRam = instancesUsedRam;
    }

}
