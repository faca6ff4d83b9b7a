/*
 * Drives barcode scanning from a camera preview. Frames arrive on a background looper and each one
 * is decoded by the decode library on a new worker thread. Hits go to a main-looper handler, which
 * passes them to the scanned listener. open() records the camera id and opens the camera on a
 * separate thread; the preview starts once both the camera is open and a surface exists.
 * startDecode() hands the frame handler to the camera manager and moves state to DECODING. The UI
 * handler then either ends the scan or, in scan mode 4, re-arms the frame handler. DECODE_STATUS
 * and DECODE_STOP decide whether a frame is decoded at once or buffered, and release() tears down
 * the decoder and the background looper.
 */
package com.obrovik.imagealgorithm.decode;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.obrovik.device.decode.DecodeManager;
import com.obrovik.device.decode.DecodeResult;
import com.obrovik.device.decode.PropertyID;
import com.obrovik.imagealgorithm.camera.CameraManager;
import com.obrovik.imagealgorithm.camera.Resolution;
import com.obrovik.imagealgorithm.util.ECICharUtils;
import com.obrovik.imagealgorithm.util.TimeUtil;
import com.selderix.file.logfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the camera manager's surface listener, so surface creation, destruction and
 * state changes arrive through the three callbacks below.
 */
public class LegacyCameraScanner extends Scanner implements SurfaceListener {
    private static String TAG = "DECODELegacyCameraScanner";

    /**
     * Static, so every instance shares one decoder: release() or disconnectDecoderLibrary() on any
     * instance nulls it for all of them.
     */
    private static DecodeManager mDecodeManager;
    public static boolean currentDecodeFinish = true;
    public static boolean stopDecode = false;
    /**
     * Time of the last preview activity. A value of 0 means the inactivity timer has not been
     * armed since the last close() or disconnect, and startDecode() arms it only in that case.
     */
    private long workPreviewTime = 0;
    /**
     * Gates whether connectDecoderLibrary() and startDecode() arm the BCRDR_MSG_TIMER_PREVIEW
     * timer.
     */
    private boolean workDecodeTimeOutSleep = false;
    /**
     * 4 makes the UI handler keep decoding after each hit, and 2 makes startDecode() arm a decode
     * timeout; other values end the scan on the first hit.
     */
    private int scanMode = 8;
    /**
     * Last id given to open(); startDecode() reuses it when it finds the camera closed.
     */
    private int openCameraId = 0;
    private int delayMillis = 0;
    private String decoderVersion = "";
    private long waitRepeatStartTime = 0;
    private int ignoreRepeatMode = 0;
    private int waitRepeatTimeOut = 10000;
    private int cotinuousMultiReadCount = 2;
    private byte[] preDecodeData = null;
    /**
     * 1 makes init() apply the multi-decode properties; setNumberOfBarcodesToDecode() writes it.
     */
    private int multiDecodeMode = 0;
    private int fullReadMode = 1;
    private int g_nMultiReadResultCount = 0;
    private int g_nMaxMultiReadCount = 30;
    private int transmitCodeID = 0;
    private int enableGroupSeperator = 0;
    /**
     * 1 turns the torch on each time the preview starts, in onWindowCreated and onOpened.
     */
    private int aimerIllumMode = 0;
    /**
     * In scan mode 4, the delay in ms after a hit before the frame handler is re-registered; 0
     * re-registers it at once.
     */
    private int intervalTime = 0;
    private int decodeWindowPicklistMode = 0; //为0时禁用截取解码
    private int orientationDegress = 90;
    /**
     * Frames held back by DecodeHandler while a decode is busy. It is read and written only in
     * DecodeHandler.handleMessage, that is, on the decode looper thread.
     */
    private List<byte[]> bytes = new ArrayList<>();
    /**
     * Size of the most recently buffered frame; each buffered frame overwrites it.
     */
    private int width = 0;
    private int height= 0;
    public CameraManager mCameraManager;
    /**
     * Receives camera frames on the decode looper once setDecodeHandler hands it to the camera
     * manager. startThread() creates it.
     */
    private DecodeHandler mDecodeHandler;
    private DecodeHandlerThread mDecodeHandlerThread;

    /**
     * Runs on the main looper. open, startDecode, stopDecode and release also lock on it, and
     * release() sets it to null.
     */
    private CaptureHandler mUiHandler;
    /**
     * Inactivity delay for scan mode 4: 60000 ms.
     */
    private static final long InactivityTimer__DURATION_CONTINUOUS_MODE_MS = 1 * 60000;
    /**
     * Inactivity delay for every other scan mode: 15000 ms.
     */
    private static long InactivityTimer_DURATION_MS = 15000;

    /**
     * Sent to DecodeHandler after each decode so it can decode the newest buffered frame.
     */
    public static final int DECODE_COMPLETE = 17;

    /**
     * Overwritten with the camera's preview size in onOpened.
     */
    private static int MAX_FRAME_WIDTH = 1280;
    private static int MAX_FRAME_HEIGHT = 720;

    /**
     * Codes handled by CaptureHandler, apart from BCRDR_MSG_DECODE, which DecodeHandler treats as
     * a frame: obj is the byte array, arg1 the width and arg2 the height.
     */
    private final static int BCRDR_MSG_DECODE_COMPLETE = 1;
    private final static int BCRDR_MSG_DECODE_TIMEOUT = 2;
    private final static int BCRDR_MSG_DECODE_CANCELED = 3;
    private final static int BCRDR_MSG_DECODE = 4;
    private final static int BCRDR_MSG_DECODE_PREVIEW = 5;
    private final static int BCRDR_MSG_DECODE_REPREVIEW = 6;
    private final static int BCRDR_MSG_FRAME_ERROR = 7;
    private final static int BCRDR_MSG_INIT = 8;
    private final static int BCRDR_MSG_RELEASE = 9;
    private final static int BCRDR_MSG_INIT_DECODE = 10;
    private final static int BCRDR_MSG_TIMER_PREVIEW = 11;
    private SurfaceHolder surfaceHolder;
    /**
     * True after initDecoder returns 0; disconnectDecoderLibrary() sets it back to false.
     */
    private static boolean status = false;
    public static final int MESSAGE_CAPTURE_IMAGE = 12;
    public static final int MESSAGE_MULTI_DECODE_COMPLETE = 13;
    public static final int MESSAGE_CONTINUOUS_MULTI_DECODE_COMPLETE = 14;
    /**
     * Tells DecodeHandler to stop its looper.
     */
    public static final int MESSAGE_RELEASE_QUIT = 15;
    /**
     * True while a decode runs, and after a hit until continuous mode or the next startDecode
     * clears it. While it is true, frames are buffered instead of decoded.
     */
    private boolean DECODE_STATUS = false;
    /**
     * Set by close() and cleared by startDecode(); while it is set, incoming frames are only
     * buffered.
     */
    private boolean DECODE_STOP = false;
    private long decodeStartTime;
    private long decodeEndTime;
    private long decodeTime;

    /**
     * The order matters. The UI handler comes first because later steps lock on it. The decode
     * thread is then started and DecodeHandler is built on its looper. After that come the shared
     * camera manager and decoder initialisation, and only last does the scanner register for
     * surface callbacks.
     */
    public LegacyCameraScanner(Context context) {
        super(context);
        this.mContextWrapper = context;
        this.mUiHandler = new CaptureHandler(mContextWrapper.getMainLooper());
        mDecodeHandlerThread = new DecodeHandlerThread("Overlay-scan");
        mDecodeHandlerThread.startThread();
        mCameraManager = CameraManager.sharedObject(mContextWrapper);
        init(mContextWrapper);
        mCameraManager.setSurfaceListener(this);
    }
    /**
     * initDecoder returning 0 counts as success. Only then are the revision strings read and the
     * multi-decode properties applied.
     */
    public void init(Context context) {
        mDecodeManager = DecodeManager.getInstance();
        if (mDecodeManager != null) {
            int result = mDecodeManager.initDecoder(context, 1, "sdcard/Decode/");
            if (result == 0) {
                status = true;
                String version =mDecodeManager.getAPIRevision();
                Log.e(TAG, "version " + version);
                byte[] revision = new byte[32];
                // new String over all 32 bytes keeps any unused trailing zero bytes;
                // getScanEngineInfo() removes them with trim(), which drops every character up to
                // U+0020.
                if (mDecodeManager.getDecoderRevision(revision) == 0) decoderVersion = new String(revision);
                if (multiDecodeMode == 1) { //多码解码
                    // The same four settings that setNumberOfBarcodesToDecode() applies.
                    mDecodeManager.setProperty(PropertyID.DECODE_ATTEMPT_LIMIT, 20000);
                    mDecodeManager.setProperty(PropertyID.MULTI_DECODE_MODE, multiDecodeMode);
                    mDecodeManager.setProperty(PropertyID.MULTI_DECODE_COUNT, g_nMaxMultiReadCount);
                    mDecodeManager.setProperty(PropertyID.MULTI_DECODE_FULL_READ, 0);
                }
            } else {
                status = false;
            }
        }
    }


    /**
     * Only the SurfaceHolder variant starts the preview; the texture variant does nothing.
     */
    @Override
    public void onWindowCreated(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * The preview starts here only if the camera is already open; otherwise onOpened starts it
     * when the camera arrives. Both paths lock mDecodeLock, so they don't initialise the camera at
     * the same time.
     */
    @Override
    public void onWindowCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "onWindowCreated");
        if (null != surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
            synchronized (mDecodeLock) {
                if (mCameraManager != null && mCameraManager.isOpen()) {
                    try {
                        mCameraManager.initializeCamera(this.surfaceHolder);
                        mCameraManager.startPreview();
                        if (aimerIllumMode == 1) {
                            mCameraManager.setTorch(true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Dropping the holder means a later onOpened won't start a preview on a destroyed surface.
     */
    @Override
    public void onWindowDestroyed() {
        Log.d(TAG, "onWindowDestroyed");
        if (mCameraManager != null) {
            mCameraManager.setTorch(false);
            mCameraManager.stopPreview();
        }
        this.surfaceHolder = null;
    }

    /**
     * 1000 turns the torch on and -1000 turns it off; any other state is only logged.
     */
    @Override
    public void onStateChanged(int state) {
        Log.d(TAG, "onStateChanged = " + state);
        if (mCameraManager != null) {
            if (state == 1000) {
                mCameraManager.setTorch(true);
            } else if (state == -1000) {
                mCameraManager.setTorch(false);
            }
        }
    }

    /**
     * Mode 2 switches autofocus off; every other value selects auto focus.
     */
    public void setFocusMode(int Mode ) {
        Log.d(TAG, " setFocusMode ===================="+" Mode:"+ Mode);
        if (Mode==2){
            mCameraManager.killAutofocus();
        }else {
            mCameraManager.setAutofocus(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    public boolean isFlashSupportedSys(int cameraId) {
        logfile.printLog(TAG + "isFlashSupportedSys: cameraId=" + cameraId);
        return mCameraManager.isFlashSupportedSys(cameraId);
    }

    /**
     * Runs from connectDecoderLibrary's thread and from startDecode(). openDriver only starts the
     * open, and the camera arrives later in onOpened. Locking on this keeps two callers from both
     * passing the isOpen() check.
     */
    public synchronized void openCamera(int openCameraId) {
        if (mCameraManager != null && mCameraManager.isOpen()) //Already opened
        {
            return;
        }
        try {
            Log.d(TAG, "openDriver = " + state + " cameraId " + openCameraId);
            mCameraManager.openDriver(openCameraId, new CameraManager.StateCallback() {
                @Override
                public void onOpened(Camera camera) {
                    // A null camera means the open failed or the camera disconnected, so nothing
                    // is set up. Otherwise the preview size and orientation are copied, and the
                    // preview starts if a surface already exists.
                    synchronized (mDecodeLock) {
                        if (null == camera) { //error or disconnect state
                            return;
                        }
                        Point previewSize = mCameraManager.getPreviewResolution();
                        orientationDegress = mCameraManager.getDisplayOrientation();
                        Log.e(TAG, "onOpened orientationDegress: " + orientationDegress);
                        MAX_FRAME_WIDTH = previewSize.x;
                        MAX_FRAME_HEIGHT = previewSize.y;
                        if (null != surfaceHolder) {
                            try {
                                mCameraManager.initializeCamera(surfaceHolder);
                                mCameraManager.startPreview();
                                if (aimerIllumMode == 1) {
                                    mCameraManager.setTorch(true);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            Log.d(TAG, "openDriver end ===================");
        } catch (Exception e) {
            e.printStackTrace();
            // A camera that can't be opened (busy, say) ends the scan with no symbols, which the
            // listener reports as an error; once, as the scan is released on the first.
            CaptureHandler uiHandler = mUiHandler;
            if (uiHandler != null) {
                uiHandler.post(() -> {
                    // Checked again when the post runs, so a release() in between suppresses the
                    // report.
                    if (mUiHandler != null && mOnScannedListener != null) {
                        mOnScannedListener.receivedMultipleDecodedData(new ArrayList<>());
                    }
                });
            }
        }
    }

    /**
     * Called from release() while it holds the UI handler's lock. quitSafely lets messages that
     * are already due run, and join() then blocks the caller until the decode looper thread ends.
     * Decode worker threads are not joined.
     */
    private void quitHandlerThreadLocked() {
        try {
            // Set first, so DecodeHandler drops any frame that arrives during teardown.
            decodeHandlerReleased = true;
            if (mDecodeHandlerThread != null) {
                if (mDecodeHandler != null) {
                    mDecodeHandler.removeCallbacksAndMessages(null);
                    Message msg = Message.obtain(mDecodeHandler, MESSAGE_RELEASE_QUIT);
                    try {
                        mDecodeHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "quitHandlerThread sendMessage on dead thread", e);
                    }
                }
                mDecodeHandlerThread.getLooper().quitSafely();
                try {
                    mDecodeHandlerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mDecodeHandler = null;
                mDecodeHandlerThread.interrupt();
            }
        } catch (Exception e) {
            Log.e(TAG, "quitHandlerThread " + e.getMessage());
            e.printStackTrace();
        }
        // Runs even if teardown threw, so neither field keeps pointing at a dead thread.
        mDecodeHandlerThread = null;
        mDecodeHandler = null;
    }

    /**
     * Volatile because the main thread and the decode looper both write it and DecodeHandler reads
     * it.
     */
    private volatile boolean decodeHandlerReleased = false;

    private void setDECODE_STATUS(boolean status) {
        DECODE_STATUS = status;
    }

    private void setDECODE_STOP() {
        DECODE_STOP = true;
    }

    /**
     * Runs on the main looper after a hit. It fetches one result from the decoder and reports it
     * as a list with exactly one entry; a null result only logs.
     */
    private void paseDatas() {
        if (mDecodeManager != null) {
            List<SymbologyData> symbologyDatas = new ArrayList<SymbologyData>();
            DecodeResult result = mDecodeManager.getDecodeData();
            if (result != null) {

                SymbologyData barcodeModel = new SymbologyData();
                // Decoded with the platform default charset, while setmBytes keeps the raw bytes.
                // The name is the code id written as a decimal number.
                String barcodeStr = new String(result.getBarcodeDataBytes());
                barcodeModel.setmData(barcodeStr);
                barcodeModel.setDecodeTime(result.getDecodeTime());
                barcodeModel.setmName("" + (int) result.getCodeId());
                barcodeModel.setmBytes(result.getBarcodeDataBytes());
                // getBarcodeBounds() is read as four x,y pairs, so it must hold at least eight
                // ints. Indices 0–1 are bottom-right, 2–3 bottom-left, 4–5 top-left and 6–7
                // top-right.
                Point TL = new Point();
                TL.x  = result.getBarcodeBounds()[4];
                TL.y  = result.getBarcodeBounds()[5];

                Point TR = new Point();
                TR.x  = result.getBarcodeBounds()[6];
                TR.y  = result.getBarcodeBounds()[7];

                Point BL = new Point();
                BL.x  = result.getBarcodeBounds()[2];
                BL.y  = result.getBarcodeBounds()[3];

                Point BR = new Point();
                BR.x  = result.getBarcodeBounds()[0];
                BR.y  = result.getBarcodeBounds()[1];

                //ECI字符转换
                boolean isneed = ECICharUtils.isNeedReplace(barcodeStr);
                // When replacement applies, both the text and the bytes are replaced. The new
                // bytes come from the replaced string's default-charset encoding, not from the
                // decoder's original bytes.
                if (isneed) {
                    String barcodeResult = ECICharUtils.stringToReplace(barcodeStr);
                    Log.d(TAG, "barcodeResult: " + barcodeResult);
                    barcodeModel.setmData(barcodeResult);
                    byte[] barcodeByte = ECICharUtils.byteToReplace(barcodeResult.getBytes());
                    barcodeModel.setmBytes(barcodeByte);
                }

                symbologyDatas.add(barcodeModel);
                if (mOnScannedListener != null) {
                    mOnScannedListener.receivedMultipleDecodedData(symbologyDatas);
                }
                Log.e(TAG, "paseDatas()         " + new String(result.getBarcodeDataBytes()));

            } else {
                Log.e(TAG, "paseDatas()   HSMDecodeResult    result == null ");
            }
        }
    }

    public View getCameraPreview() {
        return mCameraManager.getCameraPreview();
    }

    @Override
    public String getScanEngineInfo() {
        // Trims the stored field in place, so later calls return the trimmed value.
        if (decoderVersion != null) {
            decoderVersion = decoderVersion.trim();
        }
        return decoderVersion;
    }

    /**
     * Returns BUSY while a decoder exists and state is anything but DONE. For example, after
     * stopDecode() state is PREVIEW, so open() stays BUSY until close().
     */
    @Override
    public int open(int cameraId) {
        synchronized (mUiHandler) {
            if (mDecodeManager != null && state != State.DONE) {
                Log.d(TAG, "open State=" + state);
                return BUSY;
            }
            return connectDecoderLibrary(cameraId);
        }
    }

    /**
     * The resolution is set before the camera opens, so onOpened reads the new preview size.
     */
    public int open(int cameraId, Resolution resolution) {
        synchronized (mUiHandler) {
            if (mDecodeManager != null && state != State.DONE) {
                Log.d(TAG, "open State=" + state);
                return BUSY;
            }
            mCameraManager.setPreviewResolution(resolution);
            return connectDecoderLibrary(cameraId);
        }
    }

    /**
     * Unlike release(), this keeps the decoder initialised and the threads running. Setting
     * DECODE_STOP first makes frames that are still arriving go to the buffer instead of being
     * decoded. State DONE lets the next open() through.
     */
    @Override
    public int close() {
        Log.d(TAG, "close State=" + state);
        setDECODE_STOP();
        synchronized (mUiHandler) {
            mUiHandler.removeMessages(BCRDR_MSG_TIMER_PREVIEW);
        }
        mUiHandler.removeMessages(BCRDR_MSG_FRAME_ERROR);
        mUiHandler.removeMessages(BCRDR_MSG_RELEASE);
        if (mCameraManager != null) {
            mCameraManager.stopDecoding();
            mCameraManager.closeDriver();
        }
        state = State.DONE;
        workPreviewTime = 0;
        g_nMultiReadResultCount = 0;
        preDecodeData = null;
        surfaceHolder = null;
        return SUCCESS;
    }

    /**
     * Setting DECODE_STATUS makes DecodeHandler buffer frames instead of starting new decodes. The
     * decoder is cancelled and de-initialised under the UI handler's lock, and then the decode
     * looper is stopped. The UI handler field is nulled last; decode worker threads and the
     * openCamera error path check it before posting.
     */
    public void release() {
        Log.d(TAG, "release");
        setDECODE_STATUS(true);
        CaptureHandler uiHandler = mUiHandler;
        if (uiHandler != null) {
            synchronized (uiHandler) {
                mUiHandler.removeMessages(BCRDR_MSG_TIMER_PREVIEW);
                mUiHandler.removeMessages(BCRDR_MSG_DECODE_TIMEOUT);
                if (mDecodeManager != null) {
                    // Any running decode is cancelled before decInitDecoder, which waits for it.
                    mDecodeManager.cancelDecoding();
                    mDecodeManager.decInitDecoder();
                    mDecodeManager = null;
                }
                state = State.DONE;
                quitHandlerThreadLocked();
            }
            mUiHandler = null;
        }
    }

    public void setExposureCompensation(int exposure) {
        if (mCameraManager != null) {
            mCameraManager.setExposureCompensation(exposure);
        }
    }

    /**
     * Returns NONE with no decoder and BUSY while already DECODING. Otherwise it clears the stop
     * flags, opens the camera if needed and hands the frame handler to the camera manager. Opening
     * here returns once openDriver has started, so frames may begin only after onOpened.
     */
    @Override
    public int startDecode(int decodetime) {
        synchronized (mUiHandler) {
            if (mDecodeManager == null) {
                state = State.DONE;
                Log.d(TAG, "startDecode mBarcodeReader");
                return NONE;
            }
            if (state == State.DECODING || mDecodeManager == null) {
                return BUSY;
            }
            g_nMultiReadResultCount = 0;
            preDecodeData = null;
            DECODE_STATUS = DECODE_STOP = false;
            decodeStartTime = System.currentTimeMillis();
            if (!mCameraManager.isOpen())
                openCamera(openCameraId);
            mCameraManager.startDecoding(0);
            mCameraManager.setDecodeHandler(mDecodeHandler);
            state = State.DECODING;
            if (scanMode == 2) {
                mUiHandler.removeMessages(BCRDR_MSG_DECODE_TIMEOUT);
                // The timeout is decodetime when that exceeds 1000 ms, otherwise 1500 ms. For
                // example, 800 gives 1500 and 3000 gives 3000.
                mUiHandler.sendEmptyMessageDelayed(BCRDR_MSG_DECODE_TIMEOUT, decodetime > 1000 ? decodetime : 1500);
            }
            // Only armed when workPreviewTime is 0, so repeated startDecode() calls don't restart
            // a running inactivity timer.
            if (mUiHandler != null && workDecodeTimeOutSleep && workPreviewTime == 0) {
                mUiHandler.removeMessages(BCRDR_MSG_TIMER_PREVIEW);
                mUiHandler.sendEmptyMessageDelayed(BCRDR_MSG_TIMER_PREVIEW, scanMode == 4 ? InactivityTimer__DURATION_CONTINUOUS_MODE_MS : InactivityTimer_DURATION_MS);
                workPreviewTime = System.currentTimeMillis();
            }
        }
        return SUCCESS;
    }
    public boolean enableSymbology(String symbologyName, int enable) {
        return setPropertyMy(symbologyName, enable);
    }


    /**
     * Maps a symbology name to decoder properties. "UPC" sets three properties, and "MICROPDF" and
     * "MICROPDF417" set the same one. Unknown names change nothing. It returns true in every case,
     * even with no decoder, and ignores the setProperty results.
     */
    public boolean setPropertyMy(String propertyName, int propertyValue) {
        if (mDecodeManager != null) {
            switch (propertyName) {
                case "AZTEC":
                    mDecodeManager.setProperty(PropertyID.AZTEC_ENABLE, propertyValue);
                    break;
                case "UPC":
                    mDecodeManager.setProperty(PropertyID.UPCA_ENABLE, propertyValue);    //UPC-A
                    mDecodeManager.setProperty(PropertyID.UPCE_ENABLE, propertyValue);    //UPC-E
                    mDecodeManager.setProperty(PropertyID.UPCE1_ENABLE, propertyValue);    //UPC-E1
                    break;
                case "EAN-13":
                    mDecodeManager.setProperty(PropertyID.EAN13_ENABLE, propertyValue);
                    break;
                case "EAN-8":
                    mDecodeManager.setProperty(PropertyID.EAN8_ENABLE, propertyValue);
                    break;
                case "C39":
                    mDecodeManager.setProperty(PropertyID.CODE39_ENABLE, propertyValue);
                    break;
                case "C128":
                    mDecodeManager.setProperty(PropertyID.CODE128_ENABLE, propertyValue);
                    break;
                case "IATA25":
                    mDecodeManager.setProperty(PropertyID.IATA25_ENABLE, propertyValue);
                    break;
                case "I25":
                    mDecodeManager.setProperty(PropertyID.I25_ENABLE, propertyValue);
                    break;
                case "C93":
                    mDecodeManager.setProperty(PropertyID.CODE93_ENABLE, propertyValue);
                    break;
                case "GS1 DATABAR":
                    mDecodeManager.setProperty(PropertyID.GS1_DATABAR_ENABLE, propertyValue);
                    break;
                case "MSI":
                    mDecodeManager.setProperty(PropertyID.MSI_ENABLE, propertyValue);
                    break;
                case "PDF417":
                    mDecodeManager.setProperty(PropertyID.PDF417_ENABLE, propertyValue);
                    break;
                case "CODABAR":
                    mDecodeManager.setProperty(PropertyID.CODABAR_ENABLE, propertyValue);
                    break;
                case "MICROPDF":
                    mDecodeManager.setProperty(PropertyID.MICROPDF417_ENABLE, propertyValue);
                    break;
                case "MICROPDF417":
                    mDecodeManager.setProperty(PropertyID.MICROPDF417_ENABLE, propertyValue);
                    break;
                case "MAXICODE":
                    mDecodeManager.setProperty(PropertyID.MAXICODE_ENABLE, propertyValue);
                    break;
                case "QR CODE":
                    mDecodeManager.setProperty(PropertyID.QR_ENABLE, propertyValue);
                    break;
                case "DATA MATRIX":
                    mDecodeManager.setProperty(PropertyID.DATAMATRIX_ENABLE, propertyValue);
                    break;
                case "HAXIN":
                    mDecodeManager.setProperty(PropertyID.HANXIN_ENABLE, propertyValue);
                    break;
                case "MATRIX 25":
                    mDecodeManager.setProperty(PropertyID.MATRIX25_ENABLE, propertyValue);
                    break;
                case "TRIOPTIC":
                    mDecodeManager.setProperty(PropertyID.TRIOPTIC_ENABLE, propertyValue);
                    break;
                case "EAN_EXT_ENABLE_2_5_DIGIT":
                    mDecodeManager.setProperty(PropertyID.EAN_EXT_2_5_DIGIT, propertyValue);
                    break;
            }
        }
        return true;
    }





    public SymbologySettingItem[] getAllSymbologiesSetting() {
        return null;
    }

    /**
     * Keys 8 (scan mode), 12 (picklist mode), 2602 (continuous interval) and 2851 (aimer mode)
     * are handled locally; all other keys are forwarded to the decoder.
     */
    public boolean setProperty(int key, int value) {

        // Stays -1 when there is no decoder, so forwarded keys then return false.
        int ret = -1;

        switch(key) {
            // The four local keys only update fields (ILLUMINATION also sets the torch) and return
            // true without touching the decoder.
            case PropertyID.SCAN_MODE:
                scanMode = value;
                break;
            case PropertyID.DECODE_WINDOW_CENTER:
                decodeWindowPicklistMode = value;
                break;
            case PropertyID.CONTINUOUS_INTERVAL:
                intervalTime = value;
                break;
            // Takes effect at once: 1 turns the torch on and any other value turns it off. The
            // stored value also decides the torch at the next preview start.
            case PropertyID.ILLUMINATION:
                aimerIllumMode = value;
                if (mCameraManager != null) {
                    mCameraManager.setTorch(value == 1 ? true : false);
                }
                break;
            default:
                if (mDecodeManager != null) {
                    ret = mDecodeManager.setProperty(key, value);
                    Log.e(TAG, "setSymbologySettings  setProperty()   ret == " + ret + "  key: " + key + "    value: " + value);
                }
                // Only a decoder result of 0 counts as success.
                return ret == 0 ? true : false;
        }

        return true;
    }

    /**
     * Returns false with no decoder; otherwise true only when the decoder returns 0.
     */
    public boolean setNumParameter(int key, int value) {

        int ret = -1;

        if (mDecodeManager != null) {
            ret = mDecodeManager.setNumParameter(key, value);
            Log.e(TAG, " setNumParameter()   ret == " + ret + "  key: " + key + "    value: " + value);
        }

        return ret == 0 ? true : false;
    }

    /**
     * The fields are stored even with no decoder; in that case the properties are not sent until
     * something applies them, as init() does when multiDecodeMode is 1.
     */
    public void setNumberOfBarcodesToDecode(int num, boolean multiDecodePicklistMode) {
        multiDecodeMode = multiDecodePicklistMode ? 1 : 0;
        g_nMaxMultiReadCount = num;
        if (mDecodeManager != null) {
            mDecodeManager.setProperty(PropertyID.DECODE_ATTEMPT_LIMIT, 20000);
            mDecodeManager.setProperty(PropertyID.MULTI_DECODE_MODE, multiDecodeMode);
            mDecodeManager.setProperty(PropertyID.MULTI_DECODE_COUNT, g_nMaxMultiReadCount);
            mDecodeManager.setProperty(PropertyID.MULTI_DECODE_FULL_READ, 0);
        }
    }


    /**
     * Stops the torch, frame delivery and preview but leaves the camera open. State becomes
     * PREVIEW, not DONE, so open() keeps returning BUSY until close().
     */
    @Override
    public int stopDecode() {
        synchronized (mUiHandler) {
            Log.d(TAG, "stopDecode state=" + state);
            if (mDecodeManager == null) {
                state = State.DONE;
                g_nMultiReadResultCount = 0;
                return NONE;
            }
            if (mCameraManager != null) {
                mCameraManager.setTorch(false);
                mCameraManager.stopDecoding();
                mCameraManager.stopPreview();
            }
            mUiHandler.removeMessages(BCRDR_MSG_DECODE_TIMEOUT);
            state = State.PREVIEW;
        }

        return SUCCESS;
    }

    /**
     * State becomes PREVIEW before the camera is open. The open runs on its own thread so the
     * caller never waits on openDriver. SUCCESS is returned at once; an open failure reaches the
     * listener through openCamera's error path.
     */
    private int connectDecoderLibrary(final int cameraId) {
        openCameraId = cameraId;
        state = State.PREVIEW;
        new Thread(new Runnable() {
            @Override
            public void run() {
                openCamera(openCameraId);
            }
        }).start();
        if (mUiHandler != null && workDecodeTimeOutSleep) {
            mUiHandler.removeMessages(BCRDR_MSG_TIMER_PREVIEW);
            mUiHandler.sendEmptyMessageDelayed(BCRDR_MSG_TIMER_PREVIEW, scanMode == 4 ? InactivityTimer__DURATION_CONTINUOUS_MODE_MS : InactivityTimer_DURATION_MS);
            workPreviewTime = System.currentTimeMillis();
        }

        return SUCCESS;
    }

    /**
     * Runs when the UI handler receives BCRDR_MSG_RELEASE. Unlike release(), it de-initialises
     * without cancelDecoding first and leaves the decode looper running.
     */
    private void disconnectDecoderLibrary() {
        status = false;
        if (mDecodeManager != null) {
            mDecodeManager.decInitDecoder();
        }
        mDecodeManager = null;
        state = State.DONE;
        preDecodeData = null;
        g_nMultiReadResultCount = 0;
        workPreviewTime = 0;
    }

    /**
     * Runs on the main looper. Every state change that follows a decode result happens here.
     */
    class CaptureHandler extends Handler {
        public CaptureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                // Scan mode 4 keeps state DECODING: it clears DECODE_STATUS so frames decode again
                // and re-registers the frame handler, after intervalTime or at once. Any other
                // mode ends the scan here, cancels the timeout and leaves DECODE_STATUS set until
                // the next startDecode().
                case BCRDR_MSG_DECODE_COMPLETE:
                    workPreviewTime = System.currentTimeMillis();
                    if (msg.arg1 > 0) {
                        paseDatas();
                    }
                    if (scanMode == 4) {
                        setDECODE_STATUS(false);
                        if (intervalTime > 0) {
                            // For example, with intervalTime 500 the frame handler is
                            // re-registered 500 ms after the hit.
                            sendEmptyMessageDelayed(BCRDR_MSG_DECODE_PREVIEW, intervalTime);
                        } else {
                            if (mCameraManager != null) {
                                mCameraManager.setDecodeHandler(mDecodeHandler);
                            }
                        }
                        return;
                    }
                    removeMessages(BCRDR_MSG_DECODE_TIMEOUT);
                    state = State.DONE;
                    if (mCameraManager != null) {
                        mCameraManager.stopDecoding();
                    }
                    break;
                // Ends the scan without any callback to the listener.
                case BCRDR_MSG_DECODE_TIMEOUT:
                    state = State.DONE;
                    if (mCameraManager != null) {
                        mCameraManager.stopDecoding();
                    }
                    break;
                case BCRDR_MSG_DECODE_PREVIEW:
                    workPreviewTime = System.currentTimeMillis();
                    // Checks state so that a stopDecode() during the interval is not undone.
                    if (mCameraManager != null && state == State.DECODING) {
                        mCameraManager.setDecodeHandler(mDecodeHandler);
                    }
                    break;
                case BCRDR_MSG_FRAME_ERROR:     //Reset DecodeHandler
                    Log.d(TAG, "BCRDR_MSG_FRAME_ERROR " + state);
                    // A miss re-registers the frame handler while the scan is still DECODING, as a
                    // continuous-mode hit does; a hit in any other mode does not.
                    if (state == State.DECODING) {
                        mCameraManager.setDecodeHandler(mDecodeHandler);
                    }
                    break;
                case BCRDR_MSG_INIT:
                    connectDecoderLibrary(openCameraId);
                    break;
                case BCRDR_MSG_RELEASE:
                    disconnectDecoderLibrary();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the decode looper. For each frame it either starts a decode or buffers the frame.
     * Each decode runs on its own thread so the looper stays free, and its DECODE_COMPLETE message
     * later decodes the newest buffered frame.
     */
    final class DecodeHandler extends Handler {
        /**
         * Cleared by MESSAGE_RELEASE_QUIT or by a failed send; after that, every message is
         * dropped.
         */
        private volatile boolean running = true;

        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (!canAcceptMessage()) {
                return;
            }
            if (message.what == BCRDR_MSG_DECODE) {
                Log.i(TAG, "handleMessage: BCRDR_MSG_DECODE");
                // Example: frames A, B and C arrive while X decodes, so bytes becomes [A, B, C].
                // If X misses, DECODE_COMPLETE decodes only C and discards A and B. The stored
                // width and height are C's.
                if (DECODE_STATUS || DECODE_STOP) {
                    // A decode is in progress: keep the frame for later
                    bytes.add((byte[]) message.obj);
                    width = message.arg1;
                    height = message.arg2;
                } else {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            } else if (message.what == DECODE_COMPLETE) {
                Log.i(TAG, "handleMessage: DECODE_COMPLETE");
                if (bytes == null || bytes.isEmpty()) {
                    return;
                }
                // Decode only the most recent buffered frame
                byte[] data = bytes.get(bytes.size() - 1);
                bytes.clear();
                // After a hit DECODE_STATUS is still set, so the buffer is emptied without
                // decoding.
                if (!DECODE_STATUS && !DECODE_STOP) {
                    Log.v(TAG, " decode()  use  buffer  ");
                    decode(data, width, height);
                }
            } else if (message.what == MESSAGE_RELEASE_QUIT) {
                // Sets the shared release flag as well, so safeSendDecodeComplete() from a running
                // worker also stops sending.
                decodeHandlerReleased = true;
                running = false;
                removeCallbacksAndMessages(null);
                Looper looper = getLooper();
                if (looper != null) {
                    looper.quitSafely();
                }
            }
        }

        /**
         * Refuses messages after release, after running is cleared, or when the looper thread has
         * a null looper or is no longer alive.
         */
        private boolean canAcceptMessage() {
            if (!running || decodeHandlerReleased) {
                return false;
            }
            Looper looper = getLooper();
            if (looper == null || looper.getThread() == null || !looper.getThread().isAlive()) {
                return false;
            }
            return true;
        }

        /**
         * Called from a decode worker thread. Catching IllegalStateException marks the handler as
         * not running, so later messages are dropped.
         */
        private void safeSendDecodeComplete() {
            if (!canAcceptMessage()) {
                return;
            }
            try {
                sendEmptyMessage(DECODE_COMPLETE);
            } catch (IllegalStateException e) {
                running = false;
                Log.e(TAG, "safeSendDecodeComplete failed: handler thread already dead", e);
            }
        }

        /**
         * DECODE_STATUS is set on the looper thread before the worker starts, so the next frame
         * message already sees the decode as busy. The worker uses the width and height
         * parameters, not the buffered-frame fields.
         */
        private void decode(byte[] imageData, int width, int height) {
            setDECODE_STATUS(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int resultval = 0;
                    // Read once: release() on the main looper may null the field meanwhile.
                    DecodeManager decodeManager = mDecodeManager;
                    Log.d(TAG, "decode width=" + width + " height = " + height);
                    long startTime = System.currentTimeMillis();
                    Log.e("LocalLog:", "解码-开始时间点:" + TimeUtil.getCurrentTime(startTime) + " 图片 width = " + width + " height = " + height);
                    // renderRect is read after renderThumbnail returns, so any size it writes into
                    // the array is the size the decoder is given with the thumbnail.
                    if (decodeWindowPicklistMode == 1) {
                        Log.e(TAG, "run-1: decodeWindowPicklistMode == 1");
                        int renderRect[] = new int[]{width, height};
                        Log.e(TAG, "run-2: decodeWindowPicklistMode == 1");
                        byte[] thumbnail = mCameraManager.renderThumbnail(imageData, width, height, renderRect);
                        Log.e(TAG, "run-3: decodeWindowPicklistMode == 1");
                        if (decodeManager != null) {
                            resultval = decodeManager.decodeImage(thumbnail, renderRect[0], renderRect[1]);
                        }
                        Log.e(TAG, "run-4: decodeWindowPicklistMode == 1");
                    } else {
                        if (decodeManager != null) {
                            // Held over both calls: release() de-initialises the decoder only after them.
                            synchronized (decodeManager) {
                                resultval = decodeManager.decodeImage(imageData, width, height);
                                decodeManager.cancelDecoding();
                            }
                        }
                    }
                    long endTime = System.currentTimeMillis();
                    Log.e("LocalLog:", "解码-结束时间点:" + TimeUtil.getCurrentTime(endTime));
                    Log.e("LocalLog:", "解码-耗时: " + resultval + " dec=" + (endTime - startTime) + " ms");
                    // A value above 0 is a hit and is passed on as arg1; the branch itself only
                    // logs timings.
                    if (resultval > 0) {
                        if (CameraManager.onceDecodeStartTime != 0) {
                            Log.e("LocalLog:", "取图==>解码-开始时间: " + TimeUtil.getCurrentTime(CameraManager.onceDecodeStartTime));
                            Log.e("LocalLog:", "取图==>解码-完成时间: " + TimeUtil.getCurrentTime(endTime));
                            Log.e("LocalLog:", "取图==>解码-总耗时: " + resultval + " dec=" + (endTime - CameraManager.onceDecodeStartTime) + " ms");
                        }
                        Log.e("LocalLog:", "===================================结束===================================");
                    } else {
                        // A miss clears DECODE_STATUS here. After a hit it stays set until the
                        // UI looper has taken the result (continuous mode clears it there) or the
                        // next startDecode, so the DECODE_COMPLETE posted below empties the buffer
                        // without decoding.
                        setDECODE_STATUS(false);
                    }
                    // Read once as well: release() nulls the field once the decode has ended.
                    CaptureHandler uiHandler = LegacyCameraScanner.this.mUiHandler;
                    if (uiHandler != null) {
                        // DECODE_COMPLETE goes to the decode looper and the result to the UI
                        // looper. The two run independently, so their order of handling is not
                        // fixed.
                        safeSendDecodeComplete();
                        if (resultval > 0) {
                            Message msg = uiHandler.obtainMessage(BCRDR_MSG_DECODE_COMPLETE);
                            msg.arg1 = resultval;
                            // Elapsed decode time in ms; for example, a decode from 1000 to 2234
                            // gives 1234.
                            msg.arg2 = (int) (endTime - startTime);//Decoding time
                            msg.sendToTarget();
                        } else {
                            // A miss is reported as a frame error, which re-registers the frame
                            // handler if the scan is still DECODING.
                            Message msg = Message.obtain(uiHandler, BCRDR_MSG_FRAME_ERROR);
                            msg.sendToTarget();
                        }
                    }
                }
            }).start();
        }
    }


    /**
     * start() runs in the constructor, and HandlerThread.getLooper() waits until the new thread
     * has prepared its looper, so myLooper is set once construction finishes. startThread() clears
     * the release flag and builds a new DecodeHandler on that looper.
     */
    private final class DecodeHandlerThread extends HandlerThread {

        private Looper myLooper;

        public DecodeHandlerThread(String name) {
            super(name);
            start();
            myLooper = getLooper();
        }

        public void startThread() {
            decodeHandlerReleased = false;
            mDecodeHandler = new DecodeHandler(myLooper);
        }
    }

}
