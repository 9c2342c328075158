/*
 * Holds per-type counts of entries and notify templates, plus an optional id, routing and index
 * names; only the two counts have getters.
 */
package com.mileren.newwebui.websockets.events.spaces;

public class SpaceTypeStatistics {

    private Integer entries;
    private Integer notifyTemplates;
    private String id;
    private String routing;
    private String[] indexes;

    public SpaceTypeStatistics(Integer entries, Integer notifyTemplates) {
        // Counts-only form: id, routing and indexes stay null.
        this(entries, notifyTemplates, null, null, null);
    }

    public SpaceTypeStatistics(Integer entries, Integer notifyTemplates, String id, String routing, String[] indexes) {
        this.entries = entries;
        this.notifyTemplates = notifyTemplates;

        this.id =id;
        this.routing = routing;

        // The array reference is stored as passed, so the caller's later writes to it are visible
        // here.
        this.indexes = indexes;
    }

    public Integer getEntries() {
        return entries;
    }

    public Integer getNotifyTemplates() {
        return notifyTemplates;
    }
}
