/*
 * Runs a camera barcode scan through a LegacyCameraScanner decoder and reports the result to a
 * ScannerListener. startScan stores the listener and view, reads the camera id, timeout and
 * disabled symbologies from the Bundle, checks them, then posts a start message to a handler on
 * the main looper. That handler builds the decoder, adds its preview to the caller's view, and
 * starts decoding along with its own delayed timeout message. A decode callback tears the scan
 * down, turns the first result's bytes into a string and posts it back as a success message.
 * Cancel and timeout messages tear down the camera, preview and pending messages before notifying
 * the listener.
 */
package com.selderix.sdk.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.obrovik.device.decode.PropertyID;
import com.obrovik.imagealgorithm.camera.Resolution;
import com.obrovik.imagealgorithm.client.ChineseHandle;
import com.obrovik.imagealgorithm.decode.LegacyCameraScanner;
import com.obrovik.imagealgorithm.decode.OnScannedListener;
import com.obrovik.imagealgorithm.decode.SymbologyData;
import com.selderix.file.logfile;
import com.selderix.sdk.scanner.listener.ScannerListener;
import com.selderix.sdk.scanner.utils.Constant;
import com.selderix.sdk.scanner.utils.ScannerErrorCode;
import com.selderix.sdk.scanner.utils.ScannerManager;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.urovosdklibs.R;

import java.util.List;

public class InnerScannerCustomImpl implements OnScannedListener {
    /**
     * Created by the first getInstance call and returned by later ones, so the context passed on
     * that first call is the one kept.
     */
    public static InnerScannerCustomImpl mInnerScannerCustom;

    /**
     * Decoding resolution
     * 0:720
     * 1:800
     * 2:960
     * 3:1080
     * 4:480
     */
    private final static Resolution[] RESOLUTION_MAP = {
        Resolution.Resolution_1280x720,
        Resolution.Resolution_1280x800,
        Resolution.Resolution_1280x960,
        Resolution.Resolution_1920x1080,
        Resolution.Resolution_640x480
    };
    
    private static final String TAG = "InnerScannerCustomImpl===>";

    /**
     * These keys tie sendDecodeSuccessMessage, which fills the Bundle, to handleDecodeSuccess,
     * which reads it.
     */
    private static final String BUNDLE_KEY_DATA = "data";
    private static final String BUNDLE_KEY_LENGTH = "length";
    private static final String BUNDLE_KEY_BY_DATA = "byData";

    // Default values
    private static final int DEFAULT_TIMEOUT = 30;
    /**
     * Used when extras exist but lack "timeOut"; with no extras at all, timeOut keeps its previous
     * value, which is 30 seconds on a fresh instance.
     */
    private static final int DEFAULT_TIMEOUT_FROM_BUNDLE = 60;
    
    // Message types
    private static final int MESSAGE_DECODE_START = 1;
    private static final int MESSAGE_DECODE_SUCCESS = 2;
    private static final int MESSAGE_DECODE_CANCEL = 3;
    private static final int MESSAGE_DECODE_TIMEOUT = 4;

    private final static int DEFAULT_EXPOSURE_INDEX = 3;
    /**
     * -1 lies outside RESOLUTION_MAP, so setResolution would map it to 1280x720; initCamera
     * replaces it with ScannerManager.handleResolutionIndex() before it is used.
     */
    private final static int DEFAULT_RESOLUTION_INDEX = -1;
    
    public Context mContext;
    public ViewGroup mView;
    /** The view the running scan's preview was added to; a later startScan may change mView. */
    private ViewGroup mPreviewView;
    private LegacyCameraScanner mDecoderManager;
    private DecodeHandler mDecodeHandler;
    private ScannerListener mOnScannedListener;

    private int resolution = DEFAULT_RESOLUTION_INDEX;
    private int exposureIndex = DEFAULT_EXPOSURE_INDEX;
    private boolean decodeWindowCenterMode = false;
    private int externalCameraId = Constant.CameraID.BACK;
    /**
     * The camera id converted by ScannerManager from externalCameraId; open and the flash checks
     * use this value.
     */
    private int internalCameraId;
    /**
     * In seconds; startDecoding multiplies it by 1000 for both the decoder and the handler
     * timeout.
     */
    private int timeOut = DEFAULT_TIMEOUT;
    /**
     * May be null when the Bundle has no "codeType_disable" array; it is passed as is to
     * ScannerManager.setSymbologySettings.
     */
    private String[] codeTypeListDisable;

    /**
     * The handler is bound to the context's main looper, so start, success, cancel and timeout
     * messages are all handled on the main thread.
     */
    public InnerScannerCustomImpl(Context context) {
        mContext = context;
        mDecodeHandler = new DecodeHandler(mContext.getMainLooper());
    }

    public static InnerScannerCustomImpl getInstance(Context context) {
        if (mInnerScannerCustom == null) {
            mInnerScannerCustom = new InnerScannerCustomImpl(context);
        }
        return mInnerScannerCustom;
    }
  
    /**
     * Setup runs synchronously, but the camera opens later, when the handler processes
     * MESSAGE_DECODE_START. A null listener makes it return with only a log line, since there is
     * nobody to report to. Every later failure goes to listener.onError.
     */
    public void startScan(Context context, View view, Bundle extras, ScannerListener listener) {
        logfile.getBundleStringLogOut(TAG + "===startScan", extras);

        if (listener == null) {
            logfile.printLog(TAG+"listener is null");
            return;
        }

        mOnScannedListener = listener;

        // A null or empty Bundle is only logged; the defaults and previously stored values still
        // apply.
        if(extras == null || extras.isEmpty()) {
            logfile.printLog(TAG+"bundle is null or empty");
        }
        
        if (view == null) {
            notifyError(ScannerErrorCode.Scanner_Failed_InvalidParameter, "view is null");
            return;
        }

        initializeContextAndView(context, view);
        initializeDecodeHandler();
        if(!validateCameraId(extras)) {
            return;
        }

        if(!validateCameraAvailability()) {
            return;
        }

        // Only read when extras exist; otherwise the previous scan's timeout and disabled list
        // carry over.
        if (extras != null) {
            timeOut = extras.getInt("timeOut", DEFAULT_TIMEOUT_FROM_BUNDLE);
            codeTypeListDisable = extras.getStringArray("codeType_disable");
        }
        
        logfile.printLog(TAG + "===codeTypeListDisable:" + codeTypeListDisable);

        // Posting instead of calling initCamera directly keeps camera creation on the handler's
        // looper thread.
        mDecodeHandler.sendEmptyMessage(MESSAGE_DECODE_START);
    }
    
    /**
     * The view must be a ViewGroup, because the camera preview is added to it as a child. The
     * context is only replaced when none is held, so an instance keeps its first context.
     */
    private void initializeContextAndView(Context context, View view) {
        if (view != null) {
            mView = (ViewGroup) view;
        }

        if (mContext == null && context != null) {
            mContext = context;
        }
    }

    private void initializeDecodeHandler() {
        if (mDecodeHandler == null && mContext != null) {
            mDecodeHandler = new DecodeHandler(mContext.getMainLooper());
        }
    }

    /**
     * A missing "cameraId" key falls back to BACK; with no extras, the id from the previous scan
     * is kept.
     */
    private boolean validateCameraId(Bundle extras) {
        if (extras != null) {
            externalCameraId = extras.getInt("cameraId", Constant.CameraID.BACK);
        }

        if (!ScannerManager.isValidCameraId(externalCameraId)) {
            logfile.printLog(TAG+"Invalid CameraID " + externalCameraId);
            notifyError(ScannerErrorCode.Scanner_Failed_InvalidParameter, "Invalid CameraID " + externalCameraId);
            return false;
        }

        return true;
    }

    private boolean validateCameraAvailability() {
        if (!ScannerManager.isCameraAvailable()) {
            notifyError(ScannerErrorCode.Scanner_Failed_NoCamera, "No camera available");
            return false;
        }

        return true;
    }

    /**
     * Errors are dropped when no listener is set.
     */
    private void notifyError(int errorCode, String message) {
        if (mOnScannedListener != null) {
            mOnScannedListener.onError(errorCode, message);
        }
    }

    private void initCamera() {
            try {
                // A scan still running gives way to this one: its preview comes off and its camera
                // and decoder are released before the new ones are made.
                if (mDecoderManager != null) {
                    if (mPreviewView != null) {
                        mPreviewView.removeAllViews();
                    }
                    releaseDecoderManager();
                }
                // An index outside RESOLUTION_MAP from handleResolutionIndex falls back to
                // 1280x720 in setResolution.
                internalCameraId = ScannerManager.convertCameraId(externalCameraId);
                resolution = ScannerManager.handleResolutionIndex();
                mDecoderManager = new LegacyCameraScanner(mContext);
                mDecoderManager.setScannedCallback(this);
                ScannerManager.setSymbologySettings(mDecoderManager, codeTypeListDisable);
                // The window mode, symbologies and exposure are set before open, so they are in
                // place when the camera starts.
                mDecoderManager.setProperty(PropertyID.DECODE_WINDOW_CENTER, decodeWindowCenterMode ? 1 : 0);
                mDecoderManager.setExposureCompensation(exposureIndex);
                mDecoderManager.open(internalCameraId, setResolution(resolution));
            } catch (Exception e) {
                e.printStackTrace();
                logfile.printLog(TAG+"Unexpected error initializing camera:" + e.getMessage());
                // After reporting, the partly built decoder is released, so mDecoderManager is
                // null again and a later scan starts fresh.
                notifyError(ScannerErrorCode.Scanner_Failed, "Failed to initialize camera: " + e.getMessage());
                releaseDecoderManager();
                return;
            }

            if (mDecoderManager == null) {
                logfile.printLog(TAG+"mDecoderManager is null after initialization");
                notifyError(ScannerErrorCode.Scanner_Failed, "Failed to create decoder manager");
                return;
            }

            setupCameraPreview();
            startDecoding();
    }

    /**
     * mPreviewView records which view actually holds the preview, so the next initCamera clears
     * that view even if mView has since changed.
     */
    private void setupCameraPreview() {
        View preview = mDecoderManager.getCameraPreview();
        if (preview != null && mView != null) {
            logfile.printLog(TAG+"initCamera getCameraPreview");
            mView.addView(preview);
            mPreviewView = mView;
        }
    }

    private void startDecoding() {
        // The decoder takes milliseconds: a timeOut of 30 becomes 30000.
        int ret = mDecoderManager.startDecode(timeOut * 1000);
        logfile.printLog(TAG+"startDecode:" + ret);

        // An earlier scan's pending timeout is removed first so it cannot end this scan early. The
        // handler's own timeout then fires after the same delay, stops scanning and calls
        // onTimeout. A timeOut of zero or less posts none.
        mDecodeHandler.removeMessages(MESSAGE_DECODE_TIMEOUT);
        if (timeOut > 0 && mDecodeHandler != null) {
            mDecodeHandler.sendEmptyMessageDelayed(MESSAGE_DECODE_TIMEOUT, timeOut * 1000);
        }
    }
    
    /**
     * Teardown is asynchronous: the handler runs stopScanning and then onCancel on the main
     * looper.
     */
    public void stopScan() {
        logfile.printLog(TAG + "===stopScan");
        if (mDecodeHandler != null) {
            mDecodeHandler.sendEmptyMessage(MESSAGE_DECODE_CANCEL);
        }
    }

    /**
     * The request is ignored when no decoder exists or the current camera reports no flash
     * support.
     */
    public void switchFlash(boolean open) {
        logfile.printLog(TAG + "===switchFlash:" + open);
        if (mDecoderManager != null && 
            mDecoderManager.isFlashSupportedSys(internalCameraId)) {
            ScannerManager.setPropertyLightsMode(mDecoderManager, open);
        } 
    }

    /**
     * With a decoder open, its own check is used; before a scan starts, ScannerManager's static
     * check answers for the converted id.
     */
    public boolean isFlashSupported(int cameraId) {
        logfile.printLog(TAG + "===isFlashSupported");
        int internalCameraId = ScannerManager.convertCameraId(cameraId);
        if (mDecoderManager != null) {
            return mDecoderManager.isFlashSupportedSys(internalCameraId);
        } else {
            return ScannerManager.isFlashSupportedSys(internalCameraId);
        }
    }

    /**
     * Turns the light off, clears every pending handler message (the timeout included), removes
     * all children of mView and releases the decoder. It is called from the cancel and timeout
     * handlers and from handleDecode.
     */
    synchronized void stopScanning() {
        logfile.printLog(TAG + "===stopScanning");
        
        ScannerManager.setPropertyLightsMode(mDecoderManager, false);  
        
        if (mDecodeHandler != null) {
            mDecodeHandler.removeCallbacksAndMessages(null);
        }

        if (mView != null) {
            mView.removeAllViews();
        }
        
        releaseDecoderManager();
    }

    /**
     * close runs before release; the finally block nulls the field even if either throws, so later
     * calls see no decoder.
     */
    private void releaseDecoderManager() {
        if (mDecoderManager != null) {
            try {
                mDecoderManager.close();
                mDecoderManager.release();
            } catch (Exception e) {
                logfile.printLog(TAG + "Error releasing decoder manager: " + e.getMessage());
            } finally {
                mDecoderManager = null;
            }
        }
    }

    /**
     * Example: index 2 gives 1280x960, while -1 or 5 gives 1280x720.
     */
    private Resolution setResolution(int resolutionIndex) {
        if (resolutionIndex < 0 || resolutionIndex >= RESOLUTION_MAP.length) {
            return RESOLUTION_MAP[0];
        }
        return RESOLUTION_MAP[resolutionIndex];
    }

    public final class DecodeHandler extends Handler {
        public DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes are ignored.
            switch (msg.what) {
                case MESSAGE_DECODE_START:
                    initCamera();
                    break;
                case MESSAGE_DECODE_SUCCESS:
                    handleDecodeSuccess(msg.getData());
                    break;
                case MESSAGE_DECODE_CANCEL:
                    stopScanning();
                    notifyCancel();
                    break;
                case MESSAGE_DECODE_TIMEOUT:
                    stopScanning();
                    notifyTimeout();
                    break;
            }
        }

        /**
         * The raw byte array is passed on as stored and may be null; only a missing string is
         * reported as an empty-result error.
         */
        private void handleDecodeSuccess(Bundle bundle) {
            if (mOnScannedListener == null) return;

            String data = bundle.getString(BUNDLE_KEY_DATA);
            byte[] byData = bundle.getByteArray(BUNDLE_KEY_BY_DATA);

            if (data != null) {
                mOnScannedListener.onSuccess(data, byData);
            } else {
                 mOnScannedListener.onError(ScannerErrorCode.Scanner_Failed,mContext.getString(R.string.error_empty));
            }
        }

        private void notifyCancel() {
            if (mOnScannedListener != null) {
                mOnScannedListener.onCancel();
            }
        }

        private void notifyTimeout() {
            if (mOnScannedListener != null) {
                mOnScannedListener.onTimeout();
            }
        }
    }

    @Override
    public void receivedMultipleDecodedData(List<SymbologyData> decodeDataArray) {
        logfile.printLog(TAG + "handleDecode() == receivedMultipleDecodedData()"+" decodeDataArray.size() == " + (decodeDataArray != null ? decodeDataArray.size() : 0));
        handleDecode(decodeDataArray);
    }

    /**
     * stopScanning runs before anything else, so the camera is closed and the pending timeout is
     * cleared before a success or error is reported. Because it clears messages before
     * sendDecodeSuccessMessage posts, the new success message is not removed.
     */
    public void handleDecode(List<SymbologyData> decodeDataArray) {
        logfile.printLog(TAG + "===handleDecode");
        
        stopScanning();

        if (!validateDecodeData(decodeDataArray)) {
            return;
        }

        // Only the first decoded symbol is used; any further entries in the list are ignored.
        SymbologyData data = decodeDataArray.get(0);

        if (data == null) {
            logfile.printLog(TAG + "===data is null");
            notifyEmptyError();
            return;
        }

        if (mDecodeHandler == null) {
            logfile.printLog(TAG + "===mDecodeHandler is null");
            notifyEmptyError();
            return;
        }

        processDecodedData(data);
    }

    private boolean validateDecodeData(List<SymbologyData> decodeDataArray) {
        if (decodeDataArray == null || decodeDataArray.isEmpty()) {
            logfile.printLog(TAG + "===decodeDataArray is null or empty");
            notifyEmptyError();
            return false;
        }
        return true;
    }

    private void notifyEmptyError() {
        if (mOnScannedListener != null && mContext != null) {
            mOnScannedListener.onError(ScannerErrorCode.Scanner_Failed,
                    mContext.getString(R.string.error_empty));
        }
    }

    /**
     * The length comes from getByteCount, not from the array, and convertBytesToIntArray reads
     * that many entries. The count must not exceed the array length.
     */
    private void processDecodedData(SymbologyData data) {
        byte[] byteBarcodeData = data.getBytes();

        if (byteBarcodeData == null) {
            logfile.printLog(TAG + "byteBarcodeData is null");
            notifyEmptyError();
            return;
        }

        logfile.printLog(TAG + "byteBarcodeData:" + BytesUtil.bytes2HexString(byteBarcodeData));

        int length = data.getByteCount();
        logfile.printLog(TAG + "ByteCount:" + length);

        int[] unsignedBytes = convertBytesToIntArray(byteBarcodeData, length);
        // The unsigned values are passed to ChineseHandle.chineseBarcode, and its return value
        // becomes the string delivered to onSuccess.
        String result = ChineseHandle.chineseBarcode(unsignedBytes);

        sendDecodeSuccessMessage(result, length, byteBarcodeData);
    }

    /**
     * Masking turns signed bytes into the range 0 to 255: byte -1 (0xFF) becomes 255, and 0x41
     * stays 65.
     */
    private int[] convertBytesToIntArray(byte[] byteBarcodeData, int length) {
        int[] unsignedBytes = new int[length];
        for (int i = 0; i < length; i++) {
            unsignedBytes[i] = 0x000000ff & byteBarcodeData[i];
        }
        return unsignedBytes;
    }

    /**
     * The result is posted to the handler rather than delivered directly, so the listener's
     * onSuccess runs on the main looper.
     */
    private void sendDecodeSuccessMessage(String result, int length, byte[] byteBarcodeData) {
        Message message = Message.obtain(mDecodeHandler, MESSAGE_DECODE_SUCCESS);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_DATA, result);
        bundle.putInt(BUNDLE_KEY_LENGTH, length);
        bundle.putByteArray(BUNDLE_KEY_BY_DATA, byteBarcodeData);
        message.setData(bundle);
        message.sendToTarget();
    }
}
