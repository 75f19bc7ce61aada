/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, not served): whether notification messages are on.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus extends StatusMessage {
    private final boolean notificationOn;

    public PushSwitchStatus(String code, String message, boolean notificationOn) {
        super(code, message);
        this.notificationOn = notificationOn;
    }

    public boolean isSwitchNotificationMessage() {
        return notificationOn;
    }
}
