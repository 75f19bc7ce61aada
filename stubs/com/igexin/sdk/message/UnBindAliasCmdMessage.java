/*
 * Stand-in for the Getui push SDK (com.igexin.sdk, not served): the receipt of unbinding an alias.
 */
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends GTCmdMessage {
    public UnBindAliasCmdMessage(String sn, String code) {
        super(10011, sn, code);
    }
}
