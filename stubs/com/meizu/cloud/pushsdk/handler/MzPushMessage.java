/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, not served): a notification as the receiver gets it.
 */
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String title;
    private final String content;
    private final String selfDefineContent;

    public MzPushMessage(String title, String content, String selfDefineContent) {
        this.title = title;
        this.content = content;
        this.selfDefineContent = selfDefineContent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getSelfDefineContentString() {
        return selfDefineContent;
    }
}
