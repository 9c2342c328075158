/*
 * Stand-in for the manager's REST model, which can't be had here: a service with its partition counts.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExtendedProcessingUnit {

    private String name;
    private ProcessingUnitTypeEnum processingUnitType;
    private ProcessingUnitLabelEnum processingUnitLabel;
    private ProcessingUnitLabelTypeEnum processingUnitLabelType;
    private ProcessingUnitTopology topology;
    private List<String> instances;
    private Integer disconnectedPartitionsCount;
    private Integer notAvailablePartitionsCount;
    private Integer unhealthyPartitionsCount;

    public String getName() {
        return name;
    }

    public ProcessingUnitTypeEnum getProcessingUnitType() {
        return processingUnitType;
    }

    public ProcessingUnitLabelEnum getProcessingUnitLabel() {
        return processingUnitLabel;
    }

    public ProcessingUnitLabelTypeEnum getProcessingUnitLabelType() {
        return processingUnitLabelType;
    }

    public ProcessingUnitTopology getTopology() {
        return topology;
    }

    public List<String> getInstances() {
        return instances;
    }

    public Integer getDisconnectedPartitionsCount() {
        return disconnectedPartitionsCount;
    }

    public Integer getNotAvailablePartitionsCount() {
        return notAvailablePartitionsCount;
    }

    public Integer getUnhealthyPartitionsCount() {
        return unhealthyPartitionsCount;
    }

    public enum ProcessingUnitTypeEnum {
        @SerializedName("stateful") STATEFUL("stateful"),
        @SerializedName("stateless") STATELESS("stateless"),
        @SerializedName("mirror") MIRROR("mirror"),
        @SerializedName("web") WEB("web"),
        @SerializedName("wan") WAN("wan");

        private final String value;

        ProcessingUnitTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ProcessingUnitLabelEnum {
        @SerializedName("memoryxtend") MEMORYXTEND
    }

    public enum ProcessingUnitLabelTypeEnum {
    }
}
