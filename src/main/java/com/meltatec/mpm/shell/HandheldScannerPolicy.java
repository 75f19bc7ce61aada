/*
 * Holds the identifiers of the scanner package, service, broadcast action and extra, plus the
 * expected signing-certificate digest, and the side-effect-free checks the scanner module uses to
 * judge support, availability and pickup text.
 */
package com.meltatec.mpm.shell;

final class HandheldScannerPolicy {
    static final String PACKAGE = "com.olc.scan";
    static final String ACTION = "com.barcode.sendBroadcast";
    static final String EXTRA = "BARCODE";
    static final String SERVICE = "com.olc.scan.ScanServer";
    static final String CERT_SHA256 =
            "f5aeab01188e792f646ef1b948be3009bda9b4ed724cb525520453370981d7f1";

    private HandheldScannerPolicy() {}

    static boolean isPickupResult(String content) {
        // Null and oversized text are rejected before any pattern runs.
        if (content == null || content.length() > HandheldScannerModule.MAX_TEXT_LENGTH) return false;
        // String.matches needs the whole text to match: a shard code link ending in /108/ and a
        // positive integer with no leading zero, or a voucher pickup link with a 64-character
        // lowercase hex token.
        if (content.matches("https://codes(-dev|-test)?\\.merchant\\.example/shard/[A-Za-z0-9_-]+/108/[1-9][0-9]*"))
            return true;
        return content.matches("https://(store(-dev|-test)?\\.merchant\\.example|staging\\.merchant-cn\\.example)/\\?mall=voucher#/voucher/pickup/verify\\?token=[a-f0-9]{64}");
    }

    static boolean supports(String product, boolean systemApp, boolean trustedSigner, boolean componentExists) {
        // All four conditions must hold, including the one exact product string.
        return "full_H104XO_C5X_ALL_R".equals(product) && systemApp && trustedSigner && componentExists;
    }

    static String unavailableReason(
            boolean enabled, String action, String extra, Integer outputMode, Integer left, Integer right) {
        // Checks run in order and the first failure wins; a disabled service with a wrong action
        // reports SERVICE_DISABLED. Unknown output mode or key settings do not block.
        if (!enabled) return "SERVICE_DISABLED";
        if (!ACTION.equals(action) || !EXTRA.equals(extra)) return "OUTPUT_PROTOCOL_MISMATCH";
        if (outputMode != null && outputMode != 2) return "BROADCAST_MODE_REQUIRED";
        if (left != null && right != null && left == 0 && right == 0) return "SIDE_KEYS_DISABLED";
        return null;
    }
}
