/*
 * Immutable record of one stored read-count row; the space name and space instance id have no
 * getter. The readers group these by partition in time order, for example 100 then 160 for
 * partition "1" in the tests, so growth is a later count minus an earlier one.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

/**
 * One stored read-count sample of an active space instance.
 */
public class SpaceInstanceReadOperationsCountWrapper {

    private final String spaceName;
    private final String partitionId;
    private final String spaceInstanceId;
    private final String puInstanceId;
    private final long readTotalCount;

    public SpaceInstanceReadOperationsCountWrapper(String spaceName, String partitionId, String spaceInstanceId, String puInstanceId, long readTotalCount) {
        this.spaceName = spaceName;
        this.partitionId = partitionId;
        this.spaceInstanceId = spaceInstanceId;
        this.puInstanceId = puInstanceId;
        this.readTotalCount = readTotalCount;
    }

    public String getPartitionId() {
        return partitionId;
    }

    public String getPuInstanceId() {
        return puInstanceId;
    }

    public long getReadTotalCount() {
        return readTotalCount;
    }
}
