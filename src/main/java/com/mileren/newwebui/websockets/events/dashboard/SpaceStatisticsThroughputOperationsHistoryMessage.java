/*
 * Wraps a list of throughput points into one history event; the list is stored as passed, not
 * copied.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import java.util.List;

public class SpaceStatisticsThroughputOperationsHistoryMessage {

    private List<SpaceStatisticsThroughputOperationsMessage> history;

    public SpaceStatisticsThroughputOperationsHistoryMessage(List<SpaceStatisticsThroughputOperationsMessage> history) {
        this.history = history;
    }
}
