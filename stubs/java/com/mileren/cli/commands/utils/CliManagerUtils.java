/*
 * Stand-in for the grid platform's CLI helpers, which can't be had here: the planned number of
 * instances of a service.
 */
package com.mileren.cli.commands.utils;

import com.mileren.rest.client.java.model.ProcessingUnitTopology;

public class CliManagerUtils {

    /**
     * Partitions times one primary plus its backups for a partitioned topology, else the
     * topology's instance count.
     */
    public static int getPlannedInstances(ProcessingUnitTopology topology) {
        if (topology.getPartitions() != null) {
            int backups = topology.getBackupsPerPartition() != null ? topology.getBackupsPerPartition() : 0;
            return topology.getPartitions() * (1 + backups);
        }
        return topology.getInstances() != null ? topology.getInstances() : 0;
    }
}
