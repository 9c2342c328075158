/*
 * Both fields are set once; data may be any payload object, such as the classes of the events
 * packages.
 */
package com.mileren.newwebui.websockets;

/**
 * Envelope of every event sent over the web socket: the event id and its payload.
 */
public class Message {

    private String id;
    private Object data;

    public Message(String id, Object data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }
}
