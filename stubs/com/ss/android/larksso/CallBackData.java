/*
 * Stand-in for the Lark SSO SDK's result (com.ss.android.larksso, vendor AAR, not served): the one-time
 * code (or the error code) and the PKCE code verifier.
 */
package com.ss.android.larksso;

public class CallBackData {
    public String code;
    public String codeVerifier;
}
