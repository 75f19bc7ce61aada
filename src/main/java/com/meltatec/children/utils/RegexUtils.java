package com.meltatec.children.utils;

/**
 * Input rules: phone numbers (AndroidUtilCode) and the app's own password and number rules.
 */
public class RegexUtils {

    /** 6 to 20 characters, no spaces, of at least two kinds: letters, digits, other signs. */
    private static final String PASSWORD_TWO_KINDS =
            "^(?![0-9]+$)(?![a-zA-Z]+$)(?![^0-9a-zA-Z]+$)\\S{6,20}$";

    public static boolean isMobileExact(CharSequence input) {
        return com.blankj.utilcode.util.RegexUtils.isMobileExact(input);
    }

    public static boolean isMobileSimple(CharSequence input) {
        return com.blankj.utilcode.util.RegexUtils.isMobileSimple(input);
    }

    public static boolean isURL(CharSequence input) {
        return com.blankj.utilcode.util.RegexUtils.isURL(input);
    }

    public static boolean isUsername(CharSequence input) {
        return com.blankj.utilcode.util.RegexUtils.isUsername(input);
    }

    /** Digits only. */
    public static boolean isNumberStrengthen(String input) {
        return input != null && input.matches("^[0-9]+$");
    }

    public static boolean isPasswordTwoStrengthen(String input) {
        return input != null && input.matches(PASSWORD_TWO_KINDS);
    }

    /** The number without the spaces and dashes of its display form. */
    public static String getPhoneNumber(String phone) {
        return phone == null ? "" : phone.replaceAll("[\\s-]", "");
    }

    /** Display form of a number: 138 1234 5678. */
    public static String setPhoneStyle(String phone) {
        String number = getPhoneNumber(phone);
        StringBuilder styled = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            if (i == 3 || (i > 3 && (i - 3) % 4 == 0)) {
                styled.append(' ');
            }
            styled.append(number.charAt(i));
        }
        return styled.toString();
    }
}
