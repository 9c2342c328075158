/*
 * Stand-in for the manager's REST model, which can't be had here: a service's or a space's topology.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

public class ProcessingUnitTopology {

    private SchemaEnum schema;
    private Integer partitions;
    private Integer backupsPerPartition;
    private Integer instances;

    public SchemaEnum getSchema() {
        return schema;
    }

    public Integer getPartitions() {
        return partitions;
    }

    public Integer getBackupsPerPartition() {
        return backupsPerPartition;
    }

    public Integer getInstances() {
        return instances;
    }

    public enum SchemaEnum {
        @SerializedName("partitioned") PARTITIONED("partitioned");

        private final String value;

        SchemaEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
