// Stand-in for the terminal framework's IccManager (contact IC card slot 0 and PSAM slots 1-8). A card
// is inserted into or removed from a slot through insert(slot, card); the slots are process-wide (the
// SDK makes a new IccManager per power-up or probe). Calls are logged under the tag "IccManager".
package android.device;

import android.util.Log;

import java.util.Arrays;

public class IccManager {
    private static final String TAG = "IccManager";

    /** A contact card: its ATR, and what it answers to a command APDU. */
    public static class Card {
        /** What the EMV kernels read: the card's data elements as hex TLV (4F AID, 50 label, 5A PAN, 57 track 2 ...). */
        public String emv = "";
        public final byte[] atr;

        public Card(byte[] atr) {
            this.atr = atr;
        }

        /** The command's data field (short or extended Lc) followed by SW 90 00. */
        public byte[] answer(byte[] apdu) {
            return dataAndOk(apdu);
        }
    }

    /** The data field of a command APDU (short or extended Lc) followed by SW 90 00; the contactless cards answer alike. */
    static byte[] dataAndOk(byte[] apdu) {
        int off = 5, lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (lc == 0 && apdu.length > 7) {
            lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            off = 7;
        }
        int n = Math.max(0, Math.min(lc, apdu.length - off));
        byte[] rsp = new byte[n + 2];
        if (n > 0) {
            System.arraycopy(apdu, off, rsp, 0, n);
        }
        rsp[n] = (byte) 0x90;
        return rsp;
    }

    private static final Card[] slots = new Card[9];

    private int slot = -1;
    private Card active;

    /** Inserts card into slot 0-8; null removes the card there. */
    public static synchronized void insert(int slot, Card card) {
        slots[slot] = card;
        Log.i(TAG, (card == null ? "remove " : "insert ") + slot);
    }

    /** The card in the slot (read by the EMV kernel stand-ins); null when none. */
    public static synchronized Card cardIn(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    /** 0 when a card is in the slot, -1 otherwise. */
    public int open(byte slot, byte cardType, byte volt) {
        this.slot = slot;
        int ret = cardIn(slot) != null ? 0 : -1;
        Log.i(TAG, "open slot " + slot + " type " + cardType + " volt " + volt + ": " + ret);
        return ret;
    }

    public int detect() {
        return cardIn(slot) != null ? 0 : -1;
    }

    /** Powers the card up and writes its ATR; the ATR length, or -1 without a card. */
    public int activate(byte[] atr) {
        active = cardIn(slot);
        if (active == null) {
            return -1;
        }
        System.arraycopy(active.atr, 0, atr, 0, Math.min(active.atr.length, atr.length));
        Log.i(TAG, "activate slot " + slot);
        return active.atr.length;
    }

    /**
     * Sends the first len bytes of apdu to the powered card. out gets the answer (data and SW, as
     * much as fits), sw the SW; returns the answer's length, or -1 when no powered card is there.
     */
    public int apduTransmit(byte[] apdu, int len, byte[] out, byte[] sw) {
        if (active == null || cardIn(slot) != active) {
            return -1;
        }
        byte[] rsp = active.answer(Arrays.copyOf(apdu, len));
        System.arraycopy(rsp, 0, out, 0, Math.min(rsp.length, out.length));
        sw[0] = rsp[rsp.length - 2];
        sw[1] = rsp[rsp.length - 1];
        Log.i(TAG, "apduTransmit slot " + slot + ": " + len + " -> " + rsp.length + " bytes");
        return rsp.length;
    }

    public int deactivate() {
        active = null;
        return 0;
    }

    public int close() {
        Log.i(TAG, "close slot " + slot);
        active = null;
        return 0;
    }

    public int setParameter(int slot, int vol, int rate, int autoResp, int pps) {
        Log.i(TAG, "setParameter slot " + slot + " vol " + vol + " rate " + rate + " autoResp " + autoResp + " pps " + pps);
        return 0;
    }
}
