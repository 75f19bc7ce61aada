/*
 * Checks the phone and password rules of RegexUtils: phone numbers are shown in groups with spaces
 * and checked without them, and a new password is accepted only with the right length and two
 * kinds of characters.
 */
package com.meltatec.children.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone and password rules of the sign-in, register and password screens. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    @Test
    public void aPhoneIsCheckedWithoutTheSpacesOfItsDisplayForm() {
        // Eleven digits are shown in groups of 3, 4 and 4.
        String shown = RegexUtils.setPhoneStyle("13812345678");
        assertEquals("138 1234 5678", shown);
        assertEquals("13812345678", RegexUtils.getPhoneNumber(shown));
        assertTrue(RegexUtils.isMobileExact(RegexUtils.getPhoneNumber(shown)));
        // Ten digits are not an exact mobile number, and a null input reads as an empty string.
        assertFalse(RegexUtils.isMobileExact(RegexUtils.getPhoneNumber("138 1234 567")));
        assertEquals("", RegexUtils.getPhoneNumber(null));
        // sign-in: digits that are no mobile number are refused, a user name is not
        assertTrue(RegexUtils.isNumberStrengthen("1381234") && !RegexUtils.isMobileSimple("1381234"));
        assertFalse(RegexUtils.isNumberStrengthen("alice01"));
    }

    @Test
    public void aNewPasswordNeedsSixToTwentyCharactersOfTwoKinds() {
        // Letters with digits, and digits with a symbol, pass at 6 and 7 characters.
        assertTrue(RegexUtils.isPasswordTwoStrengthen("abc123"));
        assertTrue(RegexUtils.isPasswordTwoStrengthen("123456!"));
        // One kind of character alone fails, as do 4 characters, a space, and 21 characters.
        assertFalse(RegexUtils.isPasswordTwoStrengthen("12345678"));
        assertFalse(RegexUtils.isPasswordTwoStrengthen("abcdefgh"));
        assertFalse(RegexUtils.isPasswordTwoStrengthen("ab12"));
        assertFalse(RegexUtils.isPasswordTwoStrengthen("abc 123"));
        assertFalse(RegexUtils.isPasswordTwoStrengthen("abc123abc123abc123abc"));
    }
}
