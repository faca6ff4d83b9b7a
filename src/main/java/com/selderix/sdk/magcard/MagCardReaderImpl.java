/*
 * Reads a magnetic-stripe card in the background and reports the parsed tracks to a
 * MagCardListener. searchCard opens the reader and posts a read request to a handler on its own
 * looper thread. That handler starts one polling thread, which calls checkCard until a card is
 * found, fills a shared byte buffer, and posts success or failure back to the handler. The handler
 * also holds a timeout message. Success, failure and timeout each end the poll before calling the
 * listener, and success and failure also drop the pending timeout. stopSearch clears the listener,
 * ends the poll, quits the looper and closes the reader.
 */
package com.selderix.sdk.magcard;

import android.device.MagManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.selderix.file.logfile;
import com.selderix.sdk.magcard.listener.MagCardListener;

import java.lang.ref.WeakReference;

public class MagCardReaderImpl {

    private static final String TAG = MagCardReaderImpl.class.getSimpleName() + "===>";
    /**
     * Size of stripInfo, the buffer that getAllStripInfo fills; trackLength keeps every track read
     * inside it.
     */
    private static final int STRIP_INFO_BUFFER_SIZE = 1024;

    private static final String BUNDLE_KEY_TRACK1 = "TRACK1";
    private static final String BUNDLE_KEY_TRACK2 = "TRACK2";
    private static final String BUNDLE_KEY_TRACK3 = "TRACK3";
    private static final String BUNDLE_KEY_PAN = "PAN";
    private static final String BUNDLE_KEY_EXPIRED_DATE = "EXPIRED_DATE";
    private static final String BUNDLE_KEY_SERVICE_CODE = "SERVICE_CODE";

    private static final String TRACK2_SEPARATOR = "=";
    /**
     * Offsets count from the '=' in track 2. The 4-character expiry starts 1 after it, and the
     * 3-character service code starts 5 after it, right behind the expiry.
     */
    private static final int TRACK2_EXPIRED_DATE_START_OFFSET = 1;
    private static final int TRACK2_EXPIRED_DATE_LENGTH = 4;
    private static final int TRACK2_SERVICE_CODE_START_OFFSET = 5;
    private static final int TRACK2_SERVICE_CODE_LENGTH = 3;
    /**
     * The checkCard result that means a card is present; any other value makes the poll try again.
     */
    private static final int CARD_CHECK_SUCCESS = 0;

    /**
     * Created lazily by getInstance, which does no locking.
     */
    public static MagCardReaderImpl mMagCardReader = null;
    private static final String WORK_THREAD_NAME = "MAG-CARD";
    /**
     * Used when searchCard gets a timeout of zero or less.
     */
    private static final int DEFAULT_TIMEOUT = 30; // In second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Created and opened by enableCardReader(true), then closed and set to null by stopSearch; the
     * poll loop ends once it is null.
     */
    private MagManager mMagReader;
    /**
     * Set by WorkHandlerThread.startThread and cleared by stopWorkThread, so searchCard must call
     * initializeWorkThread before using it.
     */
    private WorkHandler mWorkHandler;
    private WorkHandlerThread mWorkHandlerThread;

    /**
     * Read by the handler when it delivers results; once stopSearch sets it to null, later results
     * reach no listener.
     */
    private MagCardListener mOnSearchMagCardListener;

    public static MagCardReaderImpl getInstance() {
        if (mMagCardReader == null) {
            mMagCardReader = new MagCardReaderImpl();
        }
        return mMagCardReader;
    }

    /**
     * Opening reuses the current MagManager. Closing drops it, so the next open builds a new one.
     * Closing with no manager present creates one only to close it.
     */
    private void enableCardReader(boolean isEnable) {
        if (mMagReader == null) {
            mMagReader = new MagManager();
        }
        if (isEnable) {
            mMagReader.open();
        } else {
            mMagReader.close();
            mMagReader = null;
        }
    }

    /**
     * Each call restarts the timer: the old READ_TIMEOUT is removed and a new one is queued.
     * Example: a timeout of 0 becomes 30 s, queued 30000 ms ahead. A call made while a poll is
     * running replaces the listener but does not start a second poll (see cardFeedback).
     */
    public void searchCard(int timeout, MagCardListener listener) throws RemoteException {
        logfile.printLog(TAG + "searchCard: timeout=" + timeout);

        mOnSearchMagCardListener = listener;
        initializeWorkThread();
        enableCardReader(true);

        mWorkHandler.removeMessages(WorkHandler.MESSAGE_READ_TIMEOUT);

        // Sent before the timeout is queued, so polling begins at once on the work thread.
        Message message = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ);
        mWorkHandler.sendMessage(message);
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT;
        }
        if (timeout > 0) {
            mWorkHandler.sendEmptyMessageDelayed(WorkHandler.MESSAGE_READ_TIMEOUT, timeout *
                    MILLISECONDS_PER_SECOND);
        }
    }

    /**
     * Order matters: the listener is cleared first so no later result is delivered, then the poll
     * is stopped, and only then is the reader closed.
     */
    public synchronized void stopSearch() throws RemoteException {
        logfile.printLog(TAG + "stopSearch");
        mOnSearchMagCardListener = null;
        stopWorkThread();
        enableCardReader(false);
    }

    /**
     * Reuses a running work thread. After stopSearch the field is null, so the next search builds
     * a new thread and handler, whose workStopped starts out false.
     */
    private void initializeWorkThread() {
        if (mWorkHandlerThread == null) {
            mWorkHandlerThread = new WorkHandlerThread(WORK_THREAD_NAME);
            mWorkHandlerThread.startThread(this);
        }
    }

    private void stopWorkThread() {
        if (mWorkHandlerThread != null) {
            if (mWorkHandler != null) {
                // The poll is ended here, so stopSearch closes the reader only after it. The work
                // thread is not waited for: its listener may itself be stopping a search.
                mWorkHandler.handleStopWork();
                // Sent after the direct call so that the work thread also runs handleStopWork
                // before its looper quits.
                Message message = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK);
                mWorkHandler.sendMessage(message);
            }
            // quitSafely still delivers the STOP_WORK just posted, since it is already due, and
            // drops messages timed later.
            mWorkHandlerThread.getLooper().quitSafely();
            mWorkHandler = null;
            mWorkHandlerThread.interrupt();
            mWorkHandlerThread = null;
        }
    }

    /**
     * Starts itself in its constructor. HandlerThread.getLooper waits until the thread has
     * prepared its looper, so myLooper is set before startThread can use it.
     */
    private class WorkHandlerThread extends HandlerThread {
        private Looper myLooper;

        public WorkHandlerThread(String name) {
            super(name);
            start();
            myLooper = getLooper();
        }

        /**
         * Gives the reader a new handler bound to this thread's looper, so every WorkHandler
         * message runs on this thread.
         */
        public void startThread(MagCardReaderImpl reader) {
            reader.mWorkHandler = new WorkHandler(myLooper, reader);
        }
    }

    private static class WorkHandler extends Handler {
        public static final int MESSAGE_CARD_READ = 1;
        public static final int MESSAGE_STOP_WORK = 2;
        public static final int MESSAGE_MSRCARD_DATA_OK = 3;
        public static final int MESSAGE_MSRCARD_DATA_FAIL = 4;
        public static final int MESSAGE_SHOW_READ_CARD = 5;
        public static final int MESSAGE_READ_TIMEOUT = 6;

        /**
         * Lock guarding cardNotifyThread and workStopped, so starting and stopping the poll thread
         * never overlap.
         */
        private final Object cardReadEvent = new Object();
        /**
         * Weak, so queued messages do not keep the reader alive; handleMessage drops messages once
         * the reader is gone.
         */
        private final WeakReference<MagCardReaderImpl> mReaderRef;
        /**
         * Filled and parsed by the poll thread. Each track is stored as a length byte followed by
         * that many bytes of text.
         */
        private byte[] stripInfo = new byte[STRIP_INFO_BUFFER_SIZE];
        /**
         * Volatile because the poll thread loops on it while the handler and stopSearch threads
         * clear it; clearing it is what ends the poll.
         */
        private volatile boolean cardReadNotified = false;
        private CardNotifyThread cardNotifyThread;
        /** Set under cardReadEvent once stopSearch ends the poll; no read starts after it. */
        private boolean workStopped = false;

        public WorkHandler(Looper looper, MagCardReaderImpl reader) {
            super(looper);
            mReaderRef = new WeakReference<>(reader);
        }

        /**
         * Layout as read here: byte 1 holds the track 1 length, and its text starts at byte 2.
         * Each later track has one skipped byte, then its length byte, then its text. Example:
         * with a track 1 length of 0 and a track 2 length of 37, track 2 is bytes 4 to 40 and the
         * track 3 length is at byte 42. Every key starts as "" so missing tracks read as empty.
         */
        private Bundle parseCardInfo() {
            Bundle cardInfo = new Bundle();
            cardInfo.putString(BUNDLE_KEY_TRACK1, "");
            cardInfo.putString(BUNDLE_KEY_TRACK2, "");
            cardInfo.putString(BUNDLE_KEY_TRACK3, "");
            cardInfo.putString(BUNDLE_KEY_PAN, "");
            cardInfo.putString(BUNDLE_KEY_EXPIRED_DATE, "");
            cardInfo.putString(BUNDLE_KEY_SERVICE_CODE, "");

            int len;
            int len1 = trackLength(1);
            if (len1 != 0) {
                len = len1;
                // Bytes become text in the platform default charset; track 1 is stored untrimmed,
                // unlike tracks 2 and 3.
                cardInfo.putString(BUNDLE_KEY_TRACK1, new String(stripInfo, 2, len));
            } else {
                len = 0;
            }
            // When track 1 is absent, len is 0, so the track 2 length is read from byte 3.
            int len2 = trackLength(len + 3);

            String trackTwo = "";
            if (len2 != 0) {
                trackTwo = new String(stripInfo, len + 4, len2);
            }

            cardInfo.putString(BUNDLE_KEY_TRACK2, trackTwo.trim());
            // The empty check uses the untrimmed text; both branches end up reading track 3.
            if (TextUtils.isEmpty(trackTwo)) {
                parseTrack3(cardInfo, len, len2);
            } else {
                parseTrack2Info(cardInfo, trackTwo, len, len2);
            }
            return cardInfo;
        }

        /**
         * Splits track 2 at the first '=': the PAN comes before it, then a 4-character expiry,
         * then a 3-character service code. Example: "123=ABCDEFG" gives PAN "123", expiry "ABCD"
         * and service code "EFG". "123=AB" is too short for the expiry, so both expiry and service
         * code stay empty. With no '=', only track 3 is parsed.
         */
        private void parseTrack2Info(Bundle cardInfo, String trackTwo, int len1, int len2) {
            int index = trackTwo.indexOf(TRACK2_SEPARATOR);
            if (index != -1) {
                String pan = trackTwo.substring(0, index);
                cardInfo.putString(BUNDLE_KEY_PAN, pan);

                String expiredDate = trackTwo.substring(index + TRACK2_EXPIRED_DATE_START_OFFSET);
                if (TextUtils.isEmpty(expiredDate)) {
                    cardInfo.putString(BUNDLE_KEY_EXPIRED_DATE, "");
                    cardInfo.putString(BUNDLE_KEY_SERVICE_CODE, "");
                } else {
                    // The expiry needs index+5 characters, which is 8 in the example above.
                    if (trackTwo.length() < (index + TRACK2_EXPIRED_DATE_START_OFFSET +
                            TRACK2_EXPIRED_DATE_LENGTH)) {
                        cardInfo.putString(BUNDLE_KEY_EXPIRED_DATE, "");
                        cardInfo.putString(BUNDLE_KEY_SERVICE_CODE, "");
                    } else {
                        String validTime =
                                trackTwo.substring(index + TRACK2_EXPIRED_DATE_START_OFFSET,
                                        (index + TRACK2_EXPIRED_DATE_START_OFFSET +
                                                TRACK2_EXPIRED_DATE_LENGTH));
                        cardInfo.putString(BUNDLE_KEY_EXPIRED_DATE, validTime);
                        // The service code needs index+8 characters, which is 11 in the example.
                        if (trackTwo.length() < (index + TRACK2_SERVICE_CODE_START_OFFSET +
                                TRACK2_SERVICE_CODE_LENGTH)) {
                            cardInfo.putString(BUNDLE_KEY_SERVICE_CODE, "");
                        } else {
                            String serviceCode =
                                    trackTwo.substring(index + TRACK2_SERVICE_CODE_START_OFFSET,
                                            (index + TRACK2_SERVICE_CODE_START_OFFSET +
                                                    TRACK2_SERVICE_CODE_LENGTH));
                            cardInfo.putString(BUNDLE_KEY_SERVICE_CODE, serviceCode);
                        }
                    }
                }
            }
            parseTrack3(cardInfo, len1, len2);
        }

        private void parseTrack3(Bundle cardInfo, int len1, int len2) {
            // len1 and len2 are the track 1 and track 2 lengths already read, and 0 when a track
            // is absent.
            int len3 = trackLength(len1 + 5 + len2);
            if (len3 != 0) {
                cardInfo.putString(BUNDLE_KEY_TRACK3, new String(stripInfo,
                        len1 + 6 + len2, len3).trim());
            }
        }

        /**
         * Returns 0 for an offset outside the buffer, for a negative length byte (any value above
         * 127, since Java bytes are signed), or for a length that would run past the end. Callers
         * read the text from offset+1, so any nonzero result fits. Example: at offset 1020 a
         * length of 5 is rejected, because only 3 bytes follow.
         */
        private int trackLength(int offset) {
            if (offset < 0 || offset >= stripInfo.length) {
                return 0;
            }
            int length = stripInfo[offset];
            if (length < 0 || length > stripInfo.length - offset - 1) {
                return 0;
            }
            return length;
        }

        @Override
        public void handleMessage(Message msg) {
            MagCardReaderImpl reader = mReaderRef.get();
            if (reader == null) {
                return;
            }

            logfile.printLog(TAG + "handleMessage Sub Thread ID------------>" +
                    Thread.currentThread().getId() + "--msg----------->" + msg.what);
            switch (msg.what) {
                case MESSAGE_CARD_READ:
                    cardFeedback(reader);
                    break;
                case MESSAGE_STOP_WORK:
                    handleStopWork();
                    break;
                case MESSAGE_MSRCARD_DATA_OK:
                    handleReadSuccess(msg, reader);
                    break;
                case MESSAGE_MSRCARD_DATA_FAIL:
                    handleReadFail(reader);
                    break;
                case MESSAGE_READ_TIMEOUT:
                    handleReadTimeout(reader);
                    break;
                default:
                    break;
            }
        }

        /**
         * Clears the poll flag and joins the poll thread before calling onTimeout, so polling has
         * ended when the listener runs.
         */
        private void handleReadTimeout(MagCardReaderImpl reader) {
            cardReadNotified = false;
            stopCardNotifyThread();
            notifyTimeout(reader);
        }

        /**
         * Runs twice per stopSearch: once directly on the caller's thread and again from
         * MESSAGE_STOP_WORK, where it finds no thread left to join. Removing all messages drops
         * the pending timeout and any queued read.
         */
        private void handleStopWork() {
            removeCallbacksAndMessages(null);
            synchronized (cardReadEvent) {
                workStopped = true;
                cardReadNotified = false;
                stopCardNotifyThread();
            }
        }

        /**
         * Removing all messages first cancels the pending timeout, so onTimeout does not follow
         * onSuccess. The join returns quickly because the poll thread cleared cardReadNotified
         * before posting.
         */
        private void handleReadSuccess(Message msg, MagCardReaderImpl reader) {
            removeCallbacksAndMessages(null);
            cardReadNotified = false;
            stopCardNotifyThread();
            Bundle cardInfo = (Bundle) msg.obj;
            if (reader.mOnSearchMagCardListener != null) {
                try {
                    reader.mOnSearchMagCardListener.onSuccess(cardInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same order as success: cancel the timeout, end the poll, then report.
         */
        private void handleReadFail(MagCardReaderImpl reader) {
            removeCallbacksAndMessages(null);
            cardReadNotified = false;
            stopCardNotifyThread();
            notifyError(reader);
        }

        /**
         * Interrupts and joins while holding cardReadEvent, so cardFeedback cannot start a new
         * poll until the old one has ended. If the caller is interrupted during the join, its
         * interrupt flag is set again.
         */
        private void stopCardNotifyThread() {
            synchronized (cardReadEvent) {
                if (cardNotifyThread != null) {
                    cardNotifyThread.interrupt();
                    try {
                        cardNotifyThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    cardNotifyThread = null;
                }
            }
        }

        private void notifyTimeout(MagCardReaderImpl reader) {
            if (reader.mOnSearchMagCardListener != null) {
                try {
                    reader.mOnSearchMagCardListener.onTimeout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reports code 90 with an empty message for every read failure.
         */
        private void notifyError(MagCardReaderImpl reader) {
            if (reader.mOnSearchMagCardListener != null) {
                try {
                    reader.mOnSearchMagCardListener.onError(90, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Starts at most one polling thread. A CARD_READ while one is live is ignored, so repeated
         * searchCard() calls never poll in parallel; a finished thread is replaced.
         */
        private void cardFeedback(MagCardReaderImpl reader) {
            synchronized (cardReadEvent) {
                if (workStopped) {
                    return;
                }
                // A terminated thread cannot be restarted, so a new one is built.
                if (cardNotifyThread == null || cardNotifyThread.getState() == Thread.State.TERMINATED) {
                    cardNotifyThread = new CardNotifyThread(reader);
                } else if (cardReadNotified || cardNotifyThread.isAlive()) {
                    logfile.printLog(TAG + "CardNotify is working " + cardReadNotified);
                    return;
                }

                if (cardNotifyThread != null) {
                    // Set before start because run loops only while this flag is true.
                    cardReadNotified = true;
                    cardNotifyThread.start();
                }
            }
        }

        /**
         * An inner class, so it works on the enclosing handler's stripInfo, cardReadNotified and
         * parse methods.
         */
        private class CardNotifyThread extends Thread {

            private final WeakReference<MagCardReaderImpl> mReaderRef;

            public CardNotifyThread(MagCardReaderImpl reader) {
                mReaderRef = new WeakReference<>(reader);
            }

            @Override
            public void run() {
                MagCardReaderImpl reader = mReaderRef.get();
                if (reader == null) {
                    return;
                }

                // Polls without sleeping while the flag is set and the reader is open; a nonzero
                // checkCard result simply repeats the loop.
                while (cardReadNotified && (reader.mMagReader != null)) {
                    int ret = reader.mMagReader.checkCard();
                    logfile.printLog(TAG + "checkCard:" + ret);
                    if (ret == CARD_CHECK_SUCCESS) {
                        // Returns the number of bytes written into stripInfo; zero or less is
                        // posted as a read failure.
                        int allLen = reader.mMagReader.getAllStripInfo(stripInfo);
                        logfile.printLog(TAG + "getAllStripInfo:" + allLen);
                        if (allLen > 0) {
                            Bundle cardInfo = parseCardInfo();
                            logfile.getBundleStringLogOut(TAG + "onCardSwiped:", cardInfo);
                            // Cleared before posting, so the continue below leaves the loop and
                            // the handler's join can finish.
                            cardReadNotified = false;
                            WorkHandler handler = WorkHandler.this;
                            if (handler != null) {
                                Message message = handler.obtainMessage(MESSAGE_MSRCARD_DATA_OK);
                                message.obj = cardInfo;
                                handler.sendMessage(message);
                            }
                            continue;
                        } else {
                            // Cleared in the same way so that the loop ends after posting the
                            // failure.
                            cardReadNotified = false;
                            WorkHandler handler = WorkHandler.this;
                            if (handler != null) {
                                handler.sendEmptyMessage(MESSAGE_MSRCARD_DATA_FAIL);
                            }
                            continue;
                        }
                    }
                }
            }
        }
    }
}
