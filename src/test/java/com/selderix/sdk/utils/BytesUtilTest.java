/*
 * Checks the byte helpers: hex conversion both ways, the APDU length check, Funs' byte comparison
 * and BCD-to-ASCII conversion, and the system property wrapper's fallback to its default.
 */
package com.selderix.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BytesUtilTest {

    @Test
    public void hexIsNullSafeAndRoundTrips() {
        // Null input gives an empty string instead of throwing, with or without a length.
        assertEquals("", BytesUtil.bytes2HexString(null));
        assertEquals("", BytesUtil.bytes2HexString(null, 4));
        // The length limits how many bytes are converted and is clamped to the array: 2 gives the
        // first two bytes, 9 gives all three, and hex digits come out in upper case.
        assertEquals("00A0", BytesUtil.bytes2HexString(new byte[] {0, (byte) 0xA0, 1}, 2));
        assertEquals("00A001", BytesUtil.bytes2HexString(new byte[] {0, (byte) 0xA0, 1}, 9));
        assertArrayEquals(new byte[] {1, 0, 1}, BytesUtil.hexString2Bytes("010001"));
        assertNull(BytesUtil.hexString2Bytes(null));
        // An odd number of digits and non-hex characters both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BytesUtil.hexString2Bytes("ABC"));
        assertThrows(IllegalArgumentException.class, () -> BytesUtil.hexString2Bytes("ZZ"));
    }

    @Test
    public void apduNeedsAHeaderAndStaysWithinItsLimit() {
        // A command needs at least the four header bytes CLA INS P1 P2, and its length may not
        // exceed the limit: 259 fails against 258.
        assertFalse(BytesUtil.verifyApdu(null, 258));
        assertFalse(BytesUtil.verifyApdu(new byte[3], 258));
        assertTrue(BytesUtil.verifyApdu(new byte[4], 258));
        assertFalse(BytesUtil.verifyApdu(new byte[259], 258));
    }

    @Test
    public void comparingAndBcdHelpers() {
        // Only the first n bytes are compared, giving 0 when they match and 1 when they differ; a
        // second array shorter than n also gives 1.
        assertEquals(0, Funs.comparabytes(new byte[] {1, 2, 3}, new byte[] {1, 2, 4}, 2));
        assertEquals(1, Funs.comparabytes(new byte[] {1, 2, 3}, new byte[] {1, 2, 4}, 3));
        assertEquals(1, Funs.comparabytes(new byte[] {1, 2, 3}, new byte[] {1}, 3));
        byte[] asc = new byte[4];
        // Each nibble becomes one hex character, so two bytes give four: 0x1A gives "1A", 0xF0
        // gives "F0".
        Funs.BcdToAsc(asc, new byte[] {0x1A, (byte) 0xF0}, 4);
        assertEquals("1AF0", new String(asc));
    }

    @Test
    public void systemPropertyFallsBackToTheDefault() {
        // An unset key with a null default gives "" rather than null.
        assertEquals("", com.selderix.sdk.utils.SystemProperties.getSystemProperty("no.such.key", null));
        SystemProperties.set("persist.radio.multisim.config", "dsds");
        assertEquals("dsds", com.selderix.sdk.utils.SystemProperties.getSystemProperty("persist.radio.multisim.config", ""));
    }
}
