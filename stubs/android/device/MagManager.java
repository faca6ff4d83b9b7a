// Stand-in for the terminal framework's MagManager (magnetic stripe reader). A card reaches it through
// swipe(track1, track2, track3); the swipe is process-wide (the SDK makes a new MagManager per search)
// and is handed out once by getAllStripInfo. Calls are logged under the tag "MagManager".
package android.device;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public class MagManager {
    private static final String TAG = "MagManager";
    private static final long POLL_WAIT_MS = 5;

    /** The tracks of the last swipe not read yet; null = nothing swiped. */
    private static String[] swiped;

    /**
     * A card is swiped. A null track was not on the stripe or could not be decoded; with all three
     * null the swipe gives a read failure.
     */
    public static synchronized void swipe(String track1, String track2, String track3) {
        swiped = new String[] {track1, track2, track3};
        Log.i(TAG, "swipe");
    }

    public int open() {
        Log.i(TAG, "open");
        return 0;
    }

    public int close() {
        Log.i(TAG, "close");
        return 0;
    }

    /** 0 once a card was swiped; otherwise waits a moment and returns -1. */
    public int checkCard() {
        synchronized (MagManager.class) {
            if (swiped != null) {
                return 0;
            }
        }
        try {
            Thread.sleep(POLL_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /**
     * Writes track k (1-3) as [0xD0 + k][length][ASCII text], the D1/D2/D3 TLV (length 0 for a missing
     * track), and returns the bytes written, or -1 when nothing was swiped or no track could be read.
     */
    public int getAllStripInfo(byte[] buf) {
        String[] tracks;
        synchronized (MagManager.class) {
            tracks = swiped;
            swiped = null;
        }
        if (tracks == null || (tracks[0] == null && tracks[1] == null && tracks[2] == null)) {
            Log.i(TAG, "getAllStripInfo: no track read");
            return -1;
        }
        int pos = 0;
        for (int k = 0; k < tracks.length; k++) {
            byte[] text = tracks[k] == null ? new byte[0] : tracks[k].getBytes(StandardCharsets.US_ASCII);
            buf[pos++] = (byte) (0xD1 + k);
            buf[pos++] = (byte) text.length;
            System.arraycopy(text, 0, buf, pos, text.length);
            pos += text.length;
        }
        Log.i(TAG, "getAllStripInfo: " + pos + " bytes");
        return pos;
    }
}
