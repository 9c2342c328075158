/*
 * Payload with one server timestamp, set once and exposed by no getter.
 */
package com.mileren.newwebui.websockets.events;

public class ServerTimestampMessage {

    private long timestamp;

    public ServerTimestampMessage(long timestamp) {
        this.timestamp = timestamp;
    }
}
