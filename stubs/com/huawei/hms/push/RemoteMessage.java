/*
 * Stand-in for Huawei HMS Push (com.huawei.hms.push, not served): a pass-through message, its data as sent.
 */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
