package com.meltatec.children.model;

/**
 * Answer of oauth/check_token: exp is the token's expiry in seconds since the epoch.
 */
public class CheckTokenModel {
    public long exp;
}
