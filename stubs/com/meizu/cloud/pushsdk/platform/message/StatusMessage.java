/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, not served): what every status report carries,
 * a result code ("200" when done) and a message.
 */
package com.meizu.cloud.pushsdk.platform.message;

public abstract class StatusMessage {
    private final String code;
    private final String message;

    protected StatusMessage(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
