/*
 * Stand-in for the Getui push SDK (com.igexin.sdk, not served): the receipt of setting the device's tags.
 */
package com.igexin.sdk.message;

public class SetTagCmdMessage extends GTCmdMessage {
    public SetTagCmdMessage(String sn, String code) {
        super(10009, sn, code);
    }
}
