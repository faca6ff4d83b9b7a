/*
 * Checks the static helpers of Funs against fixed inputs. It covers BER-TLV building, searching,
 * removing and appending with multi-byte tags and long-form lengths. It then covers amount
 * scaling, decimal-to-hex conversion, BCD packing, track 2, byte search and date checks inside
 * build strings.
 */
package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FunsTest {

    @Test
    public void tlvWithLongLengthsAndMultiByteTags() {
        String v200 = "11".repeat(200), v300 = "22".repeat(300);
        // A 200-byte value needs the long length form: 81 announces one length byte, and 200 is
        // C8.
        assertEquals("DF3681C8" + v200, Funs.New_TLV("DF36", v200));
        // 300 bytes is 012C, so the length after the four-byte tag takes the two-byte form 82 01
        // 2C.
        assertEquals("9F9281038201" + "2C" + v300, Funs.New_TLV("9F928103", v300));
        String tlv = Funs.New_TLV("DF36", v200) + Funs.New_TLV("9F928103", v300) + "9F92810D06000000100000";
        // The lowercase tag still matches the uppercase tag in the data.
        assertEquals(v300, Funs.TLV_Find("9f928103", tlv));
        assertEquals("000000100000", Funs.TLV_Find("9F92810D", tlv));
        // A tag matches only as a whole; the first bytes of a longer tag find nothing.
        assertEquals("", Funs.TLV_Find("9F92", tlv));
        assertEquals("", Funs.TLV_Find("", tlv));
        assertEquals(Funs.New_TLV("DF36", v200) + "9F92810D06000000100000", Funs.Remove_TLV("9F928103", tlv));
        // An empty value is appended with the length byte 00.
        assertEquals(tlv + "DF0100", Funs.AddChild_TLV(tlv, "DF01", ""));
        // a length running past the data or the indefinite form 80 is not TLV
        assertEquals("", Funs.TLV_Find("9F06", "9F0608A000000003"));
        assertEquals("", Funs.TLV_Find("DF04", "7F0080DF040101"));
    }

    @Test
    public void amountsAndNumbers() {
        assertEquals(1234, Funs.strAmtToLongWith5F36("02", "12.34"));
        // An empty exponent counts as two decimals here, so 5 becomes 500.
        assertEquals(500, Funs.strAmtToLongWith5F36("", "5"));
        assertEquals(1500, Funs.strAmtToLongWith5F36("03", "1.5"));
        // Only two decimals count: 12.345 gives 1234.
        assertEquals(1234, Funs.StrAmtToLong("12.345"));
        // Decimal 10000 is hex 2710, written here as eight hex digits.
        assertEquals("00002710", Funs.DecNumStrToHexNumStr("000000010000"));
        assertEquals(null, Funs.DecNumStrToHexNumStr(null));
        assertEquals(0x0840, Funs.BytesToInt(new byte[] {0x08, 0x40}));
        byte[] bcd = new byte[2];
        Funs.AscToBcd(bcd, "0840".getBytes(), 4);
        assertEquals(0x0840, Funs.BytesToInt(bcd));
        assertEquals("4761739001010010", Funs.GetCardNoFromTrack2("4761739001010010=2512101"));
        byte[] list = {0x41, 0x0D, 0x0A, 0x42, 0x0D, 0x0A};
        // The search starts at offset 2, so the CR LF at index 1 is skipped and the next one, at
        // index 4, is found; the index counts from the start of the array.
        assertEquals(4, Funs.findSub(list, 2, list.length, new byte[] {0x0D, 0x0A}, 2));
        assertTrue(Funs.isValidDate("TP1A.220624.014"));
        // The middle six digits are read as year, month and day; a thirteenth month fails.
        assertFalse(Funs.isValidDate("TP1A.221324.014"));
    }
}
