/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, not served): the answer to a registration, with
 * the device's push id when it succeeded.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus extends StatusMessage {
    private final String pushId;

    public RegisterStatus(String code, String message, String pushId) {
        super(code, message);
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
