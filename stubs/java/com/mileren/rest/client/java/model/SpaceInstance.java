/*
 * Stand-in for the manager's REST model, which can't be had here: one space instance and the container that holds it.
 */
package com.mileren.rest.client.java.model;

public class SpaceInstance {

    private String id;
    private String containerId;

    public String getId() {
        return id;
    }

    public String getContainerId() {
        return containerId;
    }
}
