/*
 * Wraps a list of all-services usage points into one history event; the list is stored as passed,
 * not copied.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import java.util.List;

public class ServicesStatisticsUsageHistoryMessage {

    private List<ServicesStatisticsUsageMessage> history;

    public ServicesStatisticsUsageHistoryMessage(List<ServicesStatisticsUsageMessage> history) {
        this.history = history;
    }
}
