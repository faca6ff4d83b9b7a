/*
 * Tests the contactless card handler singleton, with PiccManager.tap placing cards in the field.
 * searchCard runs on a work thread and reports through an RFSearchListener; the listener here
 * pushes each event onto a blocking queue so tests can wait for it. After a card is found, the
 * same singleton activates it, exchanges APDUs, runs MIFARE block and value commands, and halts
 * it. The @After hook stops the search and taps with no cards, so each test starts with an empty
 * field and no running search.
 */
package com.selderix.sdk.rfcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.PiccManager;

import com.selderix.file.logfile;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.CardInfo;
import com.selderix.sdk.rfcard.utils.Constant.CardType;
import com.selderix.sdk.rfcard.utils.RFCardType;
import com.selderix.sdk.utils.BytesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RFCardHandlerImplTest {
    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
    /**
     * Arguments run mode, UID, SAK, ATQA, and then the bytes that activate and cardReset hand back
     * for this card; the S50 card has none of these.
     */
    private static final PiccManager.Card S50 =
            new PiccManager.Card('A', UID, 0x08, new byte[] {0x04, 0x00}, new byte[0]);
    private static final PiccManager.Card PRO = new PiccManager.Card('A',
            new byte[] {1, 2, 3, 4, 5, 6, 7}, 0x20, new byte[] {0x44, 0x03}, BytesUtil.hexString2Bytes("067577810280"));

    /**
     * Holds an Object[] of type, UID and CardInfo for a pass, or an "error message" string for a
     * failure, so failures compare as plain text.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final RFSearchListener listener = new RFSearchListener() {
        @Override
        public void onCardPass(int cardType, byte[] uid, CardInfo cardInfo) {
            events.add(new Object[] {cardType, uid, cardInfo});
        }

        @Override
        public void onFail(int error, String message) {
            events.add(error + " " + message);
        }
    };

    /** Taps the cards, searches, and returns the listener's first event. */
    private Object tapAndSearch(PiccManager.Card... cards) throws Exception {
        PiccManager.tap(cards);
        RFCardHandlerImpl.getInstance().searchCard(listener);
        // poll returns null after five seconds without an event, so a missing callback fails the
        // caller's cast or assertion instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @After
    public void stop() throws Exception {
        RFCardHandlerImpl.getInstance().stopSearch();
        PiccManager.tap();
    }

    @Test
    public void searchReportsTheTappedCard() throws Exception {
        Object[] pass = (Object[]) tapAndSearch(S50);
        assertEquals(CardType.S50_CARD, pass[0]);
        assertArrayEquals(UID, (byte[]) pass[1]);
        CardInfo info = (CardInfo) pass[2];
        assertEquals(0x08, info.SAK);
        assertEquals('A', info.MODE);
        assertArrayEquals(new byte[] {0x04, 0x00}, info.ATQA);
    }

    @Test
    public void twoCardsInTheFieldFail() throws Exception {
        // With both the S50 and the PRO card in the field, the search fails with code -10499
        // instead of picking one.
        assertEquals("-10499 Multi card", tapAndSearch(S50, PRO));
    }

    @Test
    public void cardTypeFollowsSakAndMode() {
        // Paired by index: SAK 0x88 also maps to S50_CARD, 0x28 to S50_PRO_CARD, and an unlisted
        // 0x00 to OTHER, with the other three arguments fixed at 4, 0 and 'A'.
        int[] saks = {0x08, 0x88, 0x18, 0x09, 0x28, 0x38, 0x20, 0x00};
        int[] types = {CardType.S50_CARD, CardType.S50_CARD, CardType.S70_CARD, CardType.MF1,
                CardType.S50_PRO_CARD, CardType.S70_PRO_CARD, CardType.PRO_CARD, CardType.OTHER};
        for (int i = 0; i < saks.length; i++) {
            assertEquals(types[i], RFCardType.getCardType((byte) saks[i], (byte) 4, (byte) 0, (byte) 'A'));
        }
        // With mode 'B' and 0x50 as the second argument, a zero SAK gives CPU_CARD rather than the
        // OTHER it gives in mode A.
        assertEquals(CardType.CPU_CARD, RFCardType.getCardType((byte) 0, (byte) 0x50, (byte) 0, (byte) 'B'));
    }

    @Test
    public void activatedCardExchangesApdus() throws Exception {
        assertEquals(CardType.PRO_CARD, ((Object[]) tapAndSearch(PRO))[0]);
        RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();
        // Activating a PRO card under the MIFARE name fails with -1; the PRO name returns 6, the
        // length of the card's reply bytes, and copies them into the start of the buffer.
        assertEquals(-1, rf.activate("MIFARE", null));
        byte[] ats = new byte[32];
        assertEquals(6, rf.activate("PRO", ats));
        assertEquals("067577810280", BytesUtil.bytes2HexString(ats, 6));
        assertEquals("067577810280", BytesUtil.bytes2HexString(rf.cardReset()));
        byte[] select = BytesUtil.hexString2Bytes("00A404000E325041592E5359532E444446303100");
        assertEquals("325041592E5359532E44444630319000", BytesUtil.bytes2HexString(rf.exchangeApdu(select)));
        // Only the expected length of data, then the SW.
        assertEquals("325041599000", BytesUtil.bytes2HexString(rf.exchangeApdu(select, 4)));
        assertNull(rf.exchangeApdu(select, -1));
        // Both overloads log the command masked.
        assertTrue(ShadowLog.getLogsForTag(logfile.TAG).stream().noneMatch(l -> l.msg.contains("325041592E535953")));
        assertNull(rf.exchangeApdu(new byte[] {0, (byte) 0xA4, 4}));
        // Raw MIFARE READ of block 0, which holds the UID.
        assertEquals("01020304050607000000000000000000",
                BytesUtil.bytes2HexString(rf.exchangeApdu_M1(new byte[] {0x30, 0, 0, 0}, 1, 0)));
        assertEquals(0, rf.idcard_init());
        assertEquals("12349000", BytesUtil.bytes2HexString(rf.exchangeApdu_idcard(
                BytesUtil.hexString2Bytes("0036000002123408"))));
        // After halt the card is still in the field but APDU exchanges return null; only the empty
        // tap makes isExist false.
        assertTrue(rf.isExist());
        rf.halt();
        assertNull(rf.exchangeApdu(select));
        PiccManager.tap();
        assertFalse(rf.isExist());
        rf.stopSearch(); // isExist on a closed reader dropped the singleton; stop this instance's thread
    }

    @Test
    public void mifareBlocksAndValues() throws Exception {
        tapAndSearch(S50);
        RFCardHandlerImpl rf = RFCardHandlerImpl.getInstance();
        // authBlock with a different key gives -1 and with the all-0xFF KEY gives 0; the block
        // reads and writes below follow that success.
        assertEquals(-1, rf.authBlock(4, 0, new byte[] {1, 2, 3, 4, 5, 6}));
        assertEquals(0, rf.authBlock(4, 0, KEY));
        byte[] data = BytesUtil.hexString2Bytes("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, rf.writeBlock(5, data));
        byte[] read = new byte[16];
        assertEquals(0, rf.readBlock(5, read));
        assertArrayEquals(data, read);
        // Block 8 lies past blocks 4 to 7, the sector authenticated above, and reading it gives
        // -1.
        assertEquals(-1, rf.readBlock(8, read));

        // Each increase or decrease is followed by a transfer before reading: 100 + 25 = 125, then
        // 125 - 40 = 85.
        assertEquals(0, rf.m1_amount_init(6, 100));
        assertEquals(100, rf.m1_amount_read(6));
        assertEquals(0, rf.increaseValue(6, 25));
        assertEquals(0, rf.m1_amount_transfer(6));
        assertEquals(125, rf.m1_amount_read(6));
        assertEquals(0, rf.decreaseValue(6, 40));
        assertEquals(0, rf.m1_amount_transfer(6));
        assertEquals(85, rf.m1_amount_read(6));
        // Restore + transfer copies the value into another block of the sector.
        assertEquals(0, rf.m1_amount_restore(6));
        assertEquals(0, rf.m1_amount_transfer(4));
        assertEquals(85, rf.m1_amount_read(4));
        // Block 5 holds the plain 16 bytes written above, and reading it as an amount gives -1.
        assertEquals(-1, rf.m1_amount_read(5));
    }

    @Test
    public void stopSearchWhileTheListenerStopsItToo() throws Exception {
        // called shows the callback has begun; stopped shows that the callback's own stopSearch
        // returned instead of hanging or throwing, and a throw would land the exception in events.
        CountDownLatch called = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        PiccManager.tap(S50);
        RFCardHandlerImpl.getInstance().searchCard(new RFSearchListener() {
            @Override
            public void onCardPass(int cardType, byte[] uid, CardInfo cardInfo) {
                called.countDown();
                try {
                    // By now the caller's stopSearch below is under way.
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                    // stopSearch interrupts the work thread.
                }
                try {
                    RFCardHandlerImpl.getInstance().stopSearch();
                    stopped.countDown();
                } catch (Exception e) {
                    events.add(e);
                }
            }

            @Override
            public void onFail(int error, String message) {
            }
        });
        assertTrue(called.await(5, TimeUnit.SECONDS));
        // Runs on the test thread while the callback is still sleeping, so two stopSearch calls
        // overlap on the same instance.
        RFCardHandlerImpl.getInstance().stopSearch();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }
}
