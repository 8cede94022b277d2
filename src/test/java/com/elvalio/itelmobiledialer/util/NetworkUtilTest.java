/*
 * Checks number normalisation, with and without a home country code, and the MD5 hashing of plain
 * text and of credentials.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Numbers are brought to the form the switch names subscribers by, and credentials are hashed as
 * the web API expects.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Test
    public void normalizeNumberKeepsDigitsWithoutTheInternationalPrefix() {
        assertEquals("996555123456", NetworkUtil.normalizeNumber("+996 (555) 12-34-56"));
        // A leading 00 is taken as the international prefix and dropped, like the plus in the line
        // above.
        assertEquals("996555123456", NetworkUtil.normalizeNumber("00996555123456"));
    }

    @Test
    public void normalizeNumberWithACountryCodeCompletesNationalNumbers() {
        // The national 0 is replaced by the given country code, so 0555 123 456 becomes
        // 996555123456, while a number with its own + code, as below, keeps that code.
        assertEquals("996555123456", NetworkUtil.normalizeNumber("0555 123 456", 996));
        assertEquals("77011234567", NetworkUtil.normalizeNumber("+7 701 123 45 67", 996));
    }

    @Test
    public void getHashIsTheLowerCaseHexMd5OfTheText() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NetworkUtil.getHash("abc"));
        assertEquals(NetworkUtil.getHash("n0nce" + "996555123456" + "secret"),
                NetworkUtil.hashCredentials("n0nce", "996555123456", "secret"));
    }
}
