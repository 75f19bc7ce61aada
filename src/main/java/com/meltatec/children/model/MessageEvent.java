package com.meltatec.children.model;

/**
 * EventBus event; code 200 asks the login screen to forget the saved account.
 */
public class MessageEvent {
    public final int code;

    public MessageEvent(int code) {
        this.code = code;
    }
}
