// Stand-in for the terminal framework's PiccManager (contactless reader, ISO 14443 A/B, MIFARE
// Classic). Cards enter or leave the field through tap(cards...); the field, the card in use and the
// MIFARE session are process-wide (the SDK and the kernels each make their own PiccManager). MIFARE
// blocks live in the card's memory. Calls are logged under the tag "PiccManager".
package android.device;

import android.util.Log;

import java.util.Arrays;

public class PiccManager {
    private static final String TAG = "PiccManager";
    private static final int MULTI_CARD = -10499;
    private static final long POLL_WAIT_MS = 5;

    /**
     * A contactless card: type 'A' or 'B', UID, SAK, ATQA (lowest byte first), ATS (empty for a
     * card without ISO 14443-4), and MIFARE memory of 16-byte blocks (256 when SAK bit 0x10 is set,
     * else 64), sector trailers holding the transport keys FF..FF.
     */
    public static class Card {
        /** What the EMV kernels read: the card's data elements as hex TLV (4F AID, 50 label, 5A PAN, 57 track 2 ...). */
        public String emv = "";
        public final char type;
        public final byte[] uid;
        public final byte sak;
        public final byte[] atqa;
        public final byte[] ats;
        private final byte[][] blocks;

        public Card(char type, byte[] uid, int sak, byte[] atqa, byte[] ats) {
            this.type = type;
            this.uid = uid;
            this.sak = (byte) sak;
            this.atqa = atqa;
            this.ats = ats;
            blocks = new byte[(sak & 0x10) != 0 ? 256 : 64][16];
            for (int b = 0; b < blocks.length; b++) {
                if (b == trailer(b)) {
                    Arrays.fill(blocks[b], (byte) 0xFF);
                    System.arraycopy(new byte[] {(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, blocks[b], 6, 4);
                }
            }
            System.arraycopy(uid, 0, blocks[0], 0, Math.min(uid.length, 16));
        }

        /** The command's data field (short or extended Lc) followed by SW 90 00. */
        public byte[] answer(byte[] apdu) {
            return IccManager.dataAndOk(apdu);
        }
    }

    private static volatile Card[] field = {};
    /** The card activated for APDUs; null when none. */
    private static volatile Card active;
    /** MIFARE session: the authenticated card and sector, and the transfer buffer. */
    private static volatile Card authCard;
    private static volatile int authSector = -1;
    private static volatile Integer transferValue;

    /** These cards are now in the field (none: the field is empty). Any session ends. */
    public static synchronized void tap(Card... cards) {
        field = cards.clone();
        active = null;
        authCard = null;
        transferValue = null;
        Log.i(TAG, "tap: " + cards.length + " card(s) in the field");
    }

    /** The one card in the field (read by the EMV kernel stand-ins); null for none or several. */
    public static Card present() {
        Card[] cards = field;
        return cards.length == 1 ? cards[0] : null;
    }

    private static boolean inField(Card card) {
        return card != null && Arrays.asList(field).contains(card);
    }

    private static int trailer(int block) {
        return block < 128 ? block | 3 : block | 15;
    }

    public int open() {
        Log.i(TAG, "open");
        return 0;
    }

    public int close() {
        Log.i(TAG, "close");
        active = null;
        authCard = null;
        return 0;
    }

    /** ATQA length with mode[0] = 'A'/'B'; -10499 for several cards; -1 (after a moment) for none. */
    public int request(byte[] mode, byte[] atqa) {
        Card[] cards = field;
        if (cards.length == 1) {
            mode[0] = (byte) cards[0].type;
            System.arraycopy(cards[0].atqa, 0, atqa, 0, cards[0].atqa.length);
            return cards[0].atqa.length;
        }
        try {
            Thread.sleep(POLL_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return cards.length > 1 ? MULTI_CARD : -1;
    }

    /** The UID length, with the UID in sn and the SAK in sak[0]; -1 without a single card. */
    public int antisel(byte[] sn, byte[] sak) {
        Card card = present();
        if (card == null) {
            return -1;
        }
        System.arraycopy(card.uid, 0, sn, 0, card.uid.length);
        sak[0] = card.sak;
        Log.i(TAG, "antisel: " + card.uid.length + "-byte UID");
        return card.uid.length;
    }

    /** Activates the card in the field: 0, or -1 without a single card. */
    public int activate() {
        active = present();
        Log.i(TAG, "activate: " + (active != null));
        return active != null ? 0 : -1;
    }

    /** Activates the card in the field and writes its ATS: the ATS length, or -1. */
    public int activateEx(byte[] atr) {
        if (activate() != 0) {
            return -1;
        }
        System.arraycopy(active.ats, 0, atr, 0, active.ats.length);
        return active.ats.length;
    }

    public int deactivate(byte mode) {
        Log.i(TAG, "deactivate " + mode);
        active = null;
        authCard = null;
        return 0;
    }

    /** APDU to the active card: data in out (as much as fits), SW in sw; the data length, or -1. */
    public int apduTransmit(byte[] apdu, int len, byte[] out, byte[] sw) {
        Card card = active;
        if (!inField(card)) {
            return -1;
        }
        byte[] rsp = card.answer(Arrays.copyOf(apdu, len));
        int n = rsp.length - 2;
        System.arraycopy(rsp, 0, out, 0, Math.min(n, out.length));
        sw[0] = rsp[n];
        sw[1] = rsp[n + 1];
        Log.i(TAG, "apduTransmit: " + len + " -> " + n + " bytes + SW");
        return n;
    }

    /** Raw frame: READ (30 nn) answers the 16 bytes of block nn; the card answers nothing else (-1). */
    public int apduTransmit(byte[] frame, int len, byte[] out) {
        Card card = present();
        if (card == null || len < 2 || frame[0] != 0x30 || (frame[1] & 0xFF) >= card.blocks.length) {
            return -1;
        }
        System.arraycopy(card.blocks[frame[1] & 0xFF], 0, out, 0, 16);
        Log.i(TAG, "raw READ block " + (frame[1] & 0xFF));
        return 16;
    }

    public int apduTransmit(byte[] frame, int len, byte[] out, int crc, int speed) {
        Log.i(TAG, "raw frame crc=" + crc + " speed=" + speed);
        return apduTransmit(frame, len, out);
    }

    public int idcard_init() {
        return activate();
    }

    /** APDU to the active card; out gets data and SW; their length, or -1. */
    public int idcard_apduTransmit(byte[] apdu, int len, byte[] out) {
        Card card = active;
        if (!inField(card)) {
            return -1;
        }
        byte[] rsp = card.answer(Arrays.copyOf(apdu, len));
        System.arraycopy(rsp, 0, out, 0, Math.min(rsp.length, out.length));
        return rsp.length;
    }

    private static int sector(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    /** Authenticates the sector of block with key A (0) or B (1) against its trailer: 0 or -1. */
    public int m1_keyAuth(int keyType, int block, int keyLen, byte[] key, int uidLen, byte[] uid) {
        Card card = present();
        authCard = null;
        if (card == null || block >= card.blocks.length || keyLen != 6
                || !Arrays.equals(Arrays.copyOf(uid, uidLen), card.uid)
                || !Arrays.equals(Arrays.copyOfRange(card.blocks[trailer(block)], keyType == 0 ? 0 : 10,
                keyType == 0 ? 6 : 16), Arrays.copyOf(key, 6))) {
            Log.i(TAG, "m1_keyAuth block " + block + ": refused");
            return -1;
        }
        authCard = card;
        authSector = sector(block);
        Log.i(TAG, "m1_keyAuth sector " + authSector);
        return 0;
    }

    /** The block's 16 bytes when its sector is authenticated on the card in the field; else null. */
    private static byte[] authed(int block) {
        Card card = authCard;
        return inField(card) && block < card.blocks.length && sector(block) == authSector ? card.blocks[block] : null;
    }

    public int m1_readBlock(int block, byte[] data) {
        byte[] b = authed(block);
        if (b == null) {
            return -1;
        }
        System.arraycopy(b, 0, data, 0, Math.min(16, data.length));
        return 0;
    }

    public int m1_writeBlock(int block, int len, byte[] data) {
        byte[] b = authed(block);
        if (b == null) {
            return -1;
        }
        System.arraycopy(Arrays.copyOf(data, 16), 0, b, 0, 16);
        Log.i(TAG, "m1_writeBlock " + block);
        return 0;
    }

    /** Value block layout: value, ~value, value (4 bytes each, little-endian), adr, ~adr, adr, ~adr. */
    private static void putValue(byte[] b, int block, int value) {
        for (int i = 0; i < 4; i++) {
            b[i] = b[8 + i] = (byte) (value >> (8 * i));
            b[4 + i] = (byte) ~b[i];
        }
        b[12] = b[14] = (byte) block;
        b[13] = b[15] = (byte) ~block;
    }

    /** The value held by a value block; null when the block is not one. */
    private static Integer getValue(byte[] b) {
        int v = 0, inv = 0, copy = 0;
        for (int i = 3; i >= 0; i--) {
            v = (v << 8) | (b[i] & 0xFF);
            inv = (inv << 8) | (b[4 + i] & 0xFF);
            copy = (copy << 8) | (b[8 + i] & 0xFF);
        }
        return v == copy && v == ~inv ? v : null;
    }

    public int m1_init(int block, int value) {
        byte[] b = authed(block);
        if (b == null) {
            return -1;
        }
        putValue(b, block, value);
        Log.i(TAG, "m1_init " + block + " = " + value);
        return 0;
    }

    /** The value of a value block, or -1. */
    public int m1_amount(int block) {
        byte[] b = authed(block);
        Integer v = b == null ? null : getValue(b);
        return v == null ? -1 : v;
    }

    /** Loads the block's value plus delta into the transfer buffer: 0, or -1. */
    private static int load(int block, int delta) {
        byte[] b = authed(block);
        Integer v = b == null ? null : getValue(b);
        if (v == null) {
            return -1;
        }
        transferValue = v + delta;
        Log.i(TAG, "transfer buffer = " + transferValue);
        return 0;
    }

    public int m1_increment(int block, int value) {
        return load(block, value);
    }

    public int m1_decrement(int block, int value) {
        return load(block, -value);
    }

    public int m1_restore(int block) {
        return load(block, 0);
    }

    /** Writes the transfer buffer into block as a value block: 0, or -1. */
    public int m1_transfer(int block) {
        byte[] b = authed(block);
        Integer v = transferValue;
        if (b == null || v == null) {
            return -1;
        }
        putValue(b, block, v);
        transferValue = null;
        Log.i(TAG, "m1_transfer " + block + " = " + v);
        return 0;
    }
}
