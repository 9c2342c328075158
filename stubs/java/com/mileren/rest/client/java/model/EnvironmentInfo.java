/*
 * Stand-in for the manager's REST model, which can't be had here: the environment information.
 */
package com.mileren.rest.client.java.model;

public class EnvironmentInfo {

    private String version;

    public String getVersion() {
        return version;
    }
}
