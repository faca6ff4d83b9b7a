package com.obrovik.imagealgorithm.decode;

import android.content.Context;

/**
 * Base of the camera scan engines: session state, result listener and the session calls.
 */
public abstract class Scanner {
    public static final int SUCCESS = 0;
    public static final int NONE = -1;
    public static final int BUSY = -2;

    /** DONE: no session; PREVIEW: camera open; DECODING: frames go to the decoder. */
    public enum State { DONE, PREVIEW, DECODING }

    protected Context mContextWrapper;
    protected final Object mDecodeLock = new Object();
    protected State state = State.DONE;
    protected OnScannedListener mOnScannedListener;

    public Scanner(Context context) {
        mContextWrapper = context;
    }

    public void setScannedCallback(OnScannedListener listener) {
        mOnScannedListener = listener;
    }

    public abstract String getScanEngineInfo();

    public abstract int open(int cameraId);

    public abstract int close();

    public abstract int startDecode(int timeoutMs);

    public abstract int stopDecode();
}
