/*
 * Stand-in for the Getui push SDK (com.igexin.sdk, not served): the receipt of binding an alias.
 */
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {
    public BindAliasCmdMessage(String sn, String code) {
        super(10010, sn, code);
    }
}
