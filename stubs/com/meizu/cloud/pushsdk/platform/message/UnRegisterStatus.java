/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, not served): the answer to an unregistration.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus extends StatusMessage {
    public UnRegisterStatus(String code, String message) {
        super(code, message);
    }

    public boolean isUnRegisterSuccess() {
        return "200".equals(getCode());
    }
}
