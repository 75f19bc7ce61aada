/*
 * Stand-in for the vivo push SDK (com.vivo.push, vendor AAR, not served): the settings the app starts it with.
 */
package com.vivo.push;

public class PushConfig {
    private final boolean privacyStatementAgreed;

    private PushConfig(boolean privacyStatementAgreed) {
        this.privacyStatementAgreed = privacyStatementAgreed;
    }

    public boolean isPrivacyStatementAgreed() {
        return privacyStatementAgreed;
    }

    public static class Builder {
        private boolean privacyStatementAgreed;

        public Builder agreePrivacyStatement(boolean agreed) {
            privacyStatementAgreed = agreed;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(privacyStatementAgreed);
        }
    }
}
