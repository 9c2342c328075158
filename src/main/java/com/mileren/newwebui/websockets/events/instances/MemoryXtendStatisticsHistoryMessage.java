/*
 * Wraps a list of off-heap points into one history event; the list is stored as passed, not
 * copied.
 */
package com.mileren.newwebui.websockets.events.instances;

import java.util.List;

public class MemoryXtendStatisticsHistoryMessage {

    private List<MemoryXtendStatisticsMessage> history;

    public MemoryXtendStatisticsHistoryMessage(List<MemoryXtendStatisticsMessage> history) {
        this.history = history;
    }
}
