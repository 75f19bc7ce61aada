package com.meltatec.children.model;

/**
 * EventBus event: open a third-party app by its URL.
 */
public class ThirdSelect {
    public final String url;

    public ThirdSelect(String url) {
        this.url = url;
    }
}
