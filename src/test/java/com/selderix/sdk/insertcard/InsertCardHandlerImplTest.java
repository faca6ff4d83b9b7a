/*
 * Exercises InsertCardHandlerImpl over the slots of IccManager. An IC card in slot 0 and PSAM
 * cards in other slots are inserted with a given ATR, powered up, sent APDUs and powered down. The
 * singleton and the inserted cards outlive a test, so each test ends by powering down and emptying
 * the slots.
 */
package com.selderix.sdk.insertcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.IccManager;

import com.selderix.sdk.utils.BytesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InsertCardHandlerImplTest {
    private static final byte[] ATR = BytesUtil.hexString2Bytes("3B6800000073C84013009000");
    private final InsertCardHandlerImpl ic = InsertCardHandlerImpl.getInstance();

    @After
    public void removeCards() throws Exception {
        // The handler keeps its state between tests, so the cards are powered down and every slot
        // from 0 to 8 is emptied.
        ic.powerDown((byte) 0);
        ic.powerDown((byte) 1);
        for (int slot = 0; slot <= 8; slot++) {
            IccManager.insert(slot, null);
        }
    }

    @Test
    public void icAndPsamCardsPowerUpAndExchangeApdus() throws Exception {
        IccManager.insert(0, new IccManager.Card(ATR));
        assertTrue(ic.isCardIn());
        byte[] atr = new byte[32];
        // powerUp returns the ATR length and copies the ATR into the front of the buffer.
        assertEquals(ATR.length, ic.powerUp((byte) 0, atr));
        assertArrayEquals(ATR, Arrays.copyOf(atr, ATR.length));
        byte[] select = BytesUtil.hexString2Bytes("00A4040007A000000003101000");
        assertEquals("A00000000310109000", BytesUtil.bytes2HexString(ic.exchangeApdu((byte) 0, select)));
        // A length argument cuts the answer: 3 keeps only the first three bytes.
        assertEquals("A00000", BytesUtil.bytes2HexString(ic.exchangeApdu((byte) 0, select, 3)));
        // A negative length gives no answer.
        assertNull(ic.exchangeApdu((byte) 0, select, -1));
        assertTrue(ic.powerDown((byte) 0));
        // After powerDown the slot takes no APDU.
        assertNull(ic.exchangeApdu((byte) 0, select));

        IccManager.insert(1, new IccManager.Card(new byte[] {0x3B, 0x02, 0x14, 0x50}));
        assertTrue(ic.isPSAMCardExists((byte) 1));
        // Slot 2 holds no card.
        assertFalse(ic.isPSAMCardExists((byte) 2));
        assertEquals(0, ic.setPsamParameter(1, 2, 9600, 1, 0));
        // The parameters reach IccManager, which logs them in this form.
        assertTrue(ShadowLog.getLogsForTag("IccManager").stream()
                .anyMatch(l -> l.msg.equals("setParameter slot 1 vol 2 rate 9600 autoResp 1 pps 0")));
        // A null ATR buffer is allowed; the return value is still the ATR length, 4 here.
        assertEquals(4, ic.powerUp((byte) 1, null));
        assertEquals("11229000", BytesUtil.bytes2HexString(ic.exchangeApdu((byte) 1,
                BytesUtil.hexString2Bytes("0084000002112208"))));

        ShadowSystemProperties.override("persist.radio.multisim.config", "dsds");
        // The system property's value comes back in upper case.
        assertEquals("DSDS", ic.getSIMConfig());
    }

    @Test
    public void badApdusMissingCardsAndLongAnswers() throws Exception {
        // With no card, or with slot 9 past the slots in use, powerUp returns -1.
        assertEquals(-1, ic.powerUp((byte) 0, new byte[32]));
        assertFalse(ic.isCardIn());
        assertEquals(-1, ic.powerUp((byte) 9, new byte[32]));

        IccManager.insert(0, new IccManager.Card(ATR));
        IccManager.insert(3, new IccManager.Card(ATR));
        ic.powerUp((byte) 0, null);
        ic.powerUp((byte) 3, null);
        // Shorter than CLA INS P1 P2.
        assertNull(ic.exchangeApdu((byte) 0, new byte[] {0, (byte) 0xA4, 4}));
        assertNull(ic.exchangeApdu((byte) 0, new byte[3], 10));
        // The short APDU is refused on a PSAM slot too.
        assertNull(ic.exchangeApdu((byte) 3, new byte[3]));
        // An extended APDU to the IC card gets its whole answer; a PSAM takes at most 258 bytes.
        byte[] ext = new byte[7 + 300];
        // After a zero byte 4, bytes 5 and 6 give the data length 0x012C = 300, and the last data
        // byte, at index 306, is 0x55.
        ext[1] = (byte) 0xD6;
        ext[5] = 0x01;
        ext[6] = 0x2C;
        ext[306] = 0x55;
        byte[] rsp = ic.exchangeApdu((byte) 0, ext);
        // 300 data bytes plus the status 9000 make 302; the tail is 55 followed by 90 00.
        assertEquals(302, rsp.length);
        assertEquals("559000", BytesUtil.bytes2HexString(Arrays.copyOfRange(rsp, 299, 302)));
        assertNull(ic.exchangeApdu((byte) 3, ext));
        // The card removed: no answer.
        IccManager.insert(0, null);
        assertNull(ic.exchangeApdu((byte) 0, BytesUtil.hexString2Bytes("00B0000000")));
    }
}
