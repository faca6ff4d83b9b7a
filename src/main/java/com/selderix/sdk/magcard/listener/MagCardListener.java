package com.selderix.sdk.magcard.listener;

import android.os.Bundle;

/**
 * Result of MagCardReaderImpl.searchCard, delivered on the "MAG-CARD" looper thread.
 */
public interface MagCardListener {
    /**
     * @param track TRACK1, TRACK2, TRACK3, PAN, EXPIRED_DATE (YYMM) and SERVICE_CODE, "" where absent
     */
    void onSuccess(Bundle track);

    /**
     * The stripe could not be read; code is 90.
     */
    void onError(int code, String msg);

    void onTimeout();
}
