/*
 * Payload with the system version string, set once and exposed by no getter.
 */
package com.mileren.newwebui.websockets.events;

public class SystemVersionMessage {

    private String version;

    public SystemVersionMessage(String version) {
        this.version = version;
    }
}
