/*
 * Stand-in for the manager's REST model, which can't be had here: an object type's id, routing and indexes.
 */
package com.mileren.rest.client.java.model;

import java.util.List;

public class ObjectTypeMetadata {

    private String id;
    private String routing;
    private List<String> indexes;

    public String getId() {
        return id;
    }

    public String getRouting() {
        return routing;
    }

    public List<String> getIndexes() {
        return indexes;
    }
}
