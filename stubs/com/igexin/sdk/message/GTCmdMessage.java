/*
 * Stand-in for the Getui push SDK (com.igexin.sdk, not served): the receipt of a command the app sent
 * (set tag 10009, bind alias 10010, unbind alias 10011), with the request's sn and its result code ("0" = done).
 */
package com.igexin.sdk.message;

public class GTCmdMessage {
    private final int action;
    private final String sn;
    private final String code;

    public GTCmdMessage(int action, String sn, String code) {
        this.action = action;
        this.sn = sn;
        this.code = code;
    }

    public int getAction() {
        return action;
    }

    public String getSn() {
        return sn;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{action=" + action + ", sn=" + sn + ", code=" + code + "}";
    }
}
