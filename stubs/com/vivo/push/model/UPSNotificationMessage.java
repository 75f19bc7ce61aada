/*
 * Stand-in for the vivo push SDK (com.vivo.push, vendor AAR, not served): a notification the user tapped.
 */
package com.vivo.push.model;

import java.util.Map;

public class UPSNotificationMessage {
    private final String title;
    private final String content;
    private final String skipContent;
    private final Map<String, String> params;

    public UPSNotificationMessage(String title, String content, String skipContent, Map<String, String> params) {
        this.title = title;
        this.content = content;
        this.skipContent = skipContent;
        this.params = params;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getSkipContent() {
        return skipContent;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
