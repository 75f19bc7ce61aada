/*
 * Checks a string against one fixed https payment-link form ending in exactly 64 hex digits,
 * case-insensitively, at most 256 chars.
 */
package com.meltatec.mpm.shell;

import java.util.regex.Pattern;

final class PaymentLink {
    private static final Pattern LINK = Pattern.compile(
            "\\Ahttps://payments\\.vendor\\.example/(?:payment/)?#/pay/[a-f0-9]{64}\\z",
            Pattern.CASE_INSENSITIVE
    );

    private PaymentLink() {}

    static boolean isValid(String value) {
        return value != null && value.length() <= 256 && LINK.matcher(value).matches();
    }
}
