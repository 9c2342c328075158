/*
 * Stand-in for the manager's REST model, which can't be had here: an object type's counts. Equal counts are equal statistics.
 */
package com.mileren.rest.client.java.model;

import java.util.Objects;

public class SpaceTypeStatistics {

    private Integer entries;
    private Integer notifyTemplates;

    public Integer getEntries() {
        return entries;
    }

    public Integer getNotifyTemplates() {
        return notifyTemplates;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpaceTypeStatistics)) {
            return false;
        }
        SpaceTypeStatistics other = (SpaceTypeStatistics) o;
        return Objects.equals(entries, other.entries) && Objects.equals(notifyTemplates, other.notifyTemplates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, notifyTemplates);
    }
}
