/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, not served): the answer to setting an alias.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus extends StatusMessage {
    private final String alias;

    public SubAliasStatus(String code, String message, String alias) {
        super(code, message);
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
