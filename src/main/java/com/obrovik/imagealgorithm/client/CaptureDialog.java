/*
 * Runs one camera scan inside a dialog and hands a single decoded result to a DecodeCallback. The
 * constructor copies launch options from a Bundle, onCreate builds the views and the message
 * handler, and onStart opens the camera through a LegacyCameraScanner, attaches its preview and
 * starts decoding. The scanner calls back into receivedMultipleDecodedData, which stops scanning,
 * turns the first result's bytes into text and posts it through CaptureDialogHandler, so success
 * reaches the callback on that handler's thread. Errors go to the callback directly. dismiss, also
 * reached through cancel, stops scanning and drops pending messages, so an undelivered result is
 * lost.
 */
package com.obrovik.imagealgorithm.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovik.device.decode.PropertyID;
import com.obrovik.imagealgorithm.camera.Resolution;
import com.obrovik.imagealgorithm.decode.LegacyCameraScanner;
import com.obrovik.imagealgorithm.decode.OnScannedListener;
import com.obrovik.imagealgorithm.decode.SymbologyData;
import com.selderix.file.logfile;
import com.selderix.sdk.scanner.utils.Constant;
import com.selderix.sdk.scanner.utils.ScannerErrorCode;
import com.selderix.sdk.scanner.utils.ScannerManager;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.urovosdklibs.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Full-screen scan dialog that opens a camera, decodes one barcode and reports through
 * DecodeCallback. Codes: 0 success, -1 empty result string, -2001 exit or cancel, -2002 no usable
 * data, no handler or a camera that failed to start.
 */
public class CaptureDialog extends Dialog implements OnScannedListener {

    private static final String TAG = "CaptureDialog===>";

    /**
     * Message.what codes that CaptureDialogHandler switches on; a message with any other code is
     * ignored.
     */
    private static final int MESSAGE_DECODE_SUCCESS = 1;
    private static final int MESSAGE_DECODE_CANCEL = 2;

    /**
     * Success-path result codes; DECODE_FAILED is reported when a success message arrives without
     * a text string.
     */
    private static final int DECODE_SUCCESS = 0;
    private static final int DECODE_FAILED = -1;

    private static final String BUNDLE_KEY_DATA = "data";
    private static final String BUNDLE_KEY_BY_DATA = "byData";
    private static final String BUNDLE_KEY_LENGTH = "length";
    private static final String BUNDLE_KEY_TIME_OUT = "timeOut";
    private static final String BUNDLE_KEY_SCANNER_TYPE = "scannerType";

    /**
     * Values written to the DECODE_WINDOW_CENTER property, chosen by decodeWindowCenterMode, and
     * the ILLUMINATION value that turns the lights off.
     */
    private static final int IMAGE_PICKLIST_MODE_OFF = 0;
    private static final int IMAGE_PICKLIST_MODE_ON = 1;
    private static final int LIGHTS_MODE_OFF = 0;
    private static final int DEFAULT_SCANNER_TYPE = 0;
    /**
     * Timeouts are in seconds: 30 when no Bundle is given, 60 when a Bundle lacks the timeOut key;
     * startDecoding multiplies by 1000, so 60 becomes 60000.
     */
    private static final int DEFAULT_TIMEOUT = 30;
    private static final int DEFAULT_TIMEOUT_FROM_BUNDLE = 60;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int DEFAULT_EXPOSURE_INDEX = 3;
    private static final int DEFAULT_RESOLUTION_INDEX = -1;

    /**
     * Indexed by the resolution field in the enum's declaration order, so index 3 selects
     * 1920x1080.
     */
    private static final Resolution[] RESOLUTION_MAP = {
        Resolution.Resolution_1280x720, Resolution.Resolution_1280x800,
        Resolution.Resolution_1280x960, Resolution.Resolution_1920x1080,
        Resolution.Resolution_640x480
    };

    /**
     * -1 lies outside RESOLUTION_MAP, so if processResolution did not replace it, setResolution
     * would fall back to 1280x720.
     */
    private int resolution = DEFAULT_RESOLUTION_INDEX;
    private int exposureIndex = DEFAULT_EXPOSURE_INDEX;
    private boolean decodeWindowCenterMode = false;
    private int scannerType = DEFAULT_SCANNER_TYPE;
    /**
     * Camera id as the caller gives it; processCameraId converts it into internalCameraId, which
     * the flash check and open use.
     */
    private int externalCameraId = Constant.CameraID.BACK;
    private int internalCameraId;
    private int timeOut = DEFAULT_TIMEOUT;

    private Context mContext;
    private View mView;
    /**
     * Set in createDecoderManager and set back to null by releaseDecoderManager;
     * setPropertyLightsMode, setupCameraPreview, startDecoding and releaseDecoderManager check for
     * null first.
     */
    private LegacyCameraScanner mDecoderManager;
    private CheckBox lightCheckBox;
    private LinearLayout captureView;
    private Button exitScan;
    private TextView titleTextView;
    private TextView upTextView;
    private TextView downTextView;
    private DecodeCallback mDecodeCallback;
    /**
     * Created in onCreate and cleared by dismiss; when it is null, handleDecode reports a failure
     * instead of posting a result.
     */
    private CaptureDialogHandler mDialogHandler;
    private String title;
    private String upString;
    private String downString;

    /**
     * Symbology names handed to ScannerManager.setSymbologySettings; null when the Bundle has no
     * codeType_disable array.
     */
    private String[] codeTypeListDisable;
    /**
     * When true and the flash is supported, openCamera switches the lights on as soon as the
     * camera opens.
     */
    private boolean flashEnable = false;

    /**
     * Receives every outcome as a result code, a message and the raw barcode bytes; the bytes are
     * null on every failure path.
     */
    public interface DecodeCallback {
        void onDecodeComplete(int result, String msg, byte[] bytes);
    }

    /**
     * Options are read before onCreate and onStart run, so view and camera set-up see the caller's
     * values; a null Bundle keeps the field defaults.
     */
    public CaptureDialog(Context context, DecodeCallback callBack, Bundle bundle) {
        super(context, R.style.captureDialogStyle);
        mContext = context;
        mDecodeCallback = callBack;
        initializeFromBundle(bundle);
        logInitializationParams();
    }

    /**
     * Runs on the handler's thread; a missing text string is reported as DECODE_FAILED with no
     * bytes, otherwise the text goes out with whatever bytes the Bundle holds.
     */
    private void handleDecodeSuccess(Bundle bundle) {
        if (mDecodeCallback == null) {
            return;
        }

        final String data = bundle.getString(BUNDLE_KEY_DATA);
        final byte[] byData = bundle.getByteArray(BUNDLE_KEY_BY_DATA);

        if (data != null) {
            mDecodeCallback.onDecodeComplete(DECODE_SUCCESS, data, byData);
        } else {
            mDecodeCallback.onDecodeComplete(DECODE_FAILED, "The result is empty", null);
        }
    }

    /**
     * Called only from CaptureDialogHandler for MESSAGE_DECODE_CANCEL; reports the customer-exit
     * code with an empty message.
     */
    private void handleDecodeCancel() {
        if (mDecodeCallback != null) {
            mDecodeCallback.onDecodeComplete(ScannerErrorCode.Scanner_Customer_Exit, "", null);
        }
    }

    /**
     * Missing keys fall back to defaults: the title, the two prompts and the disabled-symbology
     * list become null, and flash_enable becomes false.
     */
    private void initializeFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        externalCameraId = bundle.getInt("cameraId", Constant.CameraID.BACK);
        scannerType = bundle.getInt("scannerType", DEFAULT_SCANNER_TYPE);
        title = bundle.getString("title");
        upString = bundle.getString("upPromptString");
        downString = bundle.getString("downPromptString");
        timeOut = bundle.getInt("timeOut", DEFAULT_TIMEOUT_FROM_BUNDLE);
        codeTypeListDisable = bundle.getStringArray("codeType_disable");
        flashEnable = bundle.getBoolean("flash_enable");
    }

    private void logInitializationParams() {
        logfile.printLog(TAG + "cameraId=" + externalCameraId
                + ", scannerType=" + scannerType
                + ", title=" + title
                + ", upString=" + upString
                + ", downString=" + downString
                + ", timeOut=" + timeOut);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logfile.printLog(TAG + "===onCreate");
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);

        // The no-argument Handler binds to the looper of the thread running onCreate, so posted
        // results are handled there.
        mDialogHandler = new CaptureDialogHandler(this);

        initView();
    }

    private void initView() {
        inflateLayout();
        initializeViews();
        setupTextViews();
        setupLightCheckBox();
        setupExitButton();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        setContentView(mView = inflater.inflate(R.layout.dialog_scan_capture, null));
    }

    /**
     * An id missing from the layout leaves its field null, and each later use of these fields
     * checks for that.
     */
    private void initializeViews() {
        captureView = mView.findViewById(R.id.capture_preview_scan);
        exitScan = mView.findViewById(R.id.scan_exit);
        lightCheckBox = mView.findViewById(R.id.light);
        titleTextView = mView.findViewById(R.id.title_tv);
        upTextView = mView.findViewById(R.id.up_tv);
        downTextView = mView.findViewById(R.id.down_tv);
    }

    private void setupTextViews() {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
        if (upTextView != null) {
            upTextView.setText(upString);
        }
        if (downTextView != null) {
            downTextView.setText(downString);
        }
    }

    private void setupLightCheckBox() {
        if (lightCheckBox == null) {
            return;
        }

        lightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logfile.printLog(TAG + "lightCheckBox  onCheckedChanged " + isChecked
                        + "    " + buttonView.isPressed());
                // Acts only on changes made by touch, so the programmatic setChecked calls in
                // openCamera and receivedMultipleDecodedData never reach ScannerManager through
                // this listener.
                if (buttonView.isPressed()) {
                    ScannerManager.setPropertyLightsMode(mDecoderManager, isChecked);
                }
            }
        });
    }

    private void setupExitButton() {
        if (exitScan != null) {
            exitScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the customer-exit code but neither dismisses the dialog nor stops
                    // scanning here.
                    if (mDecodeCallback != null) {
                        mDecodeCallback.onDecodeComplete(ScannerErrorCode.Scanner_Customer_Exit, "", null);
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        logfile.printLog(TAG + "===onStart");
        super.onStart();
        // The camera is opened on every start; dismiss is where it is closed and released.
        initCamera();
    }

    /**
     * Order matters: the internal id is needed by the flash check and open, and the decoder is
     * configured before open. On any exception nothing is previewed or started, and the callback
     * gets -2002.
     */
    private void initCamera() {
        try {
            processCameraId();
            processResolution();
            processFlashLight();
            createDecoderManager();
            configureDecoderManager();
            openCamera();
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "Unexpected error initializing camera:" + e.getMessage());
            notifyError(ScannerErrorCode.Scanner_Failed, mContext.getString(R.string.error_failed));
            return;
        }
        setupCameraPreview();
        startDecoding();
    }

    private void processCameraId() {
        internalCameraId = ScannerManager.convertCameraId(externalCameraId);
    }

    private void processResolution() {
        // Replaces the -1 default with the index ScannerManager picks; setResolution later maps
        // that index to a size.
        resolution = ScannerManager.handleResolutionIndex();
    }

    private void processFlashLight() {
        if (lightCheckBox == null) {
            return;
        }

        // Shows the light switch only when the system reports a flash for the converted id;
        // openCamera relies on this visibility.
        boolean isSupported = ScannerManager.isFlashSupportedSys(internalCameraId);
        if (isSupported) {
            lightCheckBox.setVisibility(View.VISIBLE);
        } else {
            lightCheckBox.setVisibility(View.GONE);
        }
    }

    private void createDecoderManager() {
        mDecoderManager = new LegacyCameraScanner(mContext);
        mDecoderManager.setScannedCallback(this);
    }

    private void configureDecoderManager() {
        ScannerManager.setSymbologySettings(mDecoderManager, codeTypeListDisable);
        mDecoderManager.setProperty(PropertyID.DECODE_WINDOW_CENTER, decodeWindowCenterMode ? IMAGE_PICKLIST_MODE_ON : IMAGE_PICKLIST_MODE_OFF);
        mDecoderManager.setExposureCompensation(exposureIndex);
    }

    private void openCamera() {
        // setResolution turns the index into a Resolution, so an out-of-range index still opens at
        // 1280x720.
        mDecoderManager.open(internalCameraId, setResolution(resolution));

        // Visible means processFlashLight found a flash; ticking the box programmatically does not
        // trigger the listener, so the lights are switched on explicitly.
        if (lightCheckBox != null && lightCheckBox.getVisibility() == View.VISIBLE && flashEnable) {
            lightCheckBox.setChecked(true);
            ScannerManager.setPropertyLightsMode(mDecoderManager, true);
        }
    }

    private void setupCameraPreview() {
        if (mDecoderManager == null) {
            return;
        }

        View preview = mDecoderManager.getCameraPreview();
        // The preview is added only when both views exist; otherwise decoding still starts with no
        // visible preview.
        if (preview != null && captureView != null) {
            logfile.printLog(TAG + "initCamera getCameraPreview");
            captureView.addView(preview);
        }
    }

    private void startDecoding() {
        if (mDecoderManager == null) {
            return;
        }

        // timeOut is in seconds, so for example 60 gives startDecode(60000); the return value is
        // only logged.
        int ret = mDecoderManager.startDecode(timeOut * MILLISECONDS_PER_SECOND);
        logfile.printLog(TAG + "startDecode:" + ret);
    }

    /**
     * Can run twice per scan, from handleDecode and again from dismiss; the second call finds
     * mDecoderManager null and only clears the views. Lights go off before release because
     * afterwards the lights call is skipped.
     */
    synchronized void stopScanning() {
        logfile.printLog(TAG + "===stopScanning");
        setPropertyLightsMode(LIGHTS_MODE_OFF);
        cleanupViews();
        releaseDecoderManager();
    }

    private void cleanupViews() {
        if (captureView != null) {
            captureView.removeAllViews();
        }
    }

    private void releaseDecoderManager() {
        if (mDecoderManager == null) {
            return;
        }

        // The finally block nulls the field even when close or release throws, so a later call
        // skips release instead of retrying it.
        try {
            mDecoderManager.close();
            mDecoderManager.release();
        } catch (Exception e) {
            logfile.printLog(TAG + "Error releasing decoder manager: " + e.getMessage());
        } finally {
            mDecoderManager = null;
        }
    }

    /**
     * Maps an index to a size, for example 3 gives 1920x1080, while -1 or 5 gives the first entry,
     * 1280x720.
     */
    private Resolution setResolution(int resolutionIndex) {
        if (resolutionIndex >= 0 && resolutionIndex < RESOLUTION_MAP.length) {
            return RESOLUTION_MAP[resolutionIndex];
        }
        return RESOLUTION_MAP[0];
    }

    private void setPropertyLightsMode(int lightsMode) {
        logfile.printLog(TAG + "setPropertyLightsMode()   lightsMode :" + lightsMode);
        if (mDecoderManager != null) {
            mDecoderManager.setProperty(PropertyID.ILLUMINATION, lightsMode);
        }
    }

    @Override
    public void cancel() {
        logfile.printLog(TAG + "===cancel");
        // Dialog.cancel ends by calling dismiss, so the scan cleanup in dismiss also runs on
        // cancel.
        super.cancel();
    }

    @Override
    public void dismiss() {
        logfile.printLog(TAG + "===dismiss internalCameraId="
                + internalCameraId + ", externalCameraId=" + externalCameraId);
        // Skips the window dismissal when the Activity is finishing or destroyed or the window is
        // not attached; an IllegalArgumentException from the dismissal is logged and swallowed.
        if (canDismissDialogWindowSafely()) {
            try {
                super.dismiss();
            } catch (IllegalArgumentException e) {
                logfile.printLog(TAG + ">>> dismiss suppressed IllegalArgumentException: " + e.getMessage());
            }
        } else {
            logfile.printLog(TAG + ">>> skip super.dismiss(): activity/window not attached, run cleanup only");
        }
        // Runs whether or not the window was dismissed, so the camera is released and pending
        // messages, including an undelivered result, are removed.
        stopScanning();
        cleanupHandler();
    }

    private boolean canDismissDialogWindowSafely() {
        // Contexts that are not an Activity skip the lifecycle checks and rely on the window state
        // alone.
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if (activity.isFinishing()) {
                return false;
            }
            if (activity.isDestroyed()) {
                return false;
            }
        }

        Window win = getWindow();
        if (win == null) {
            return false;
        }
        View decor = win.getDecorView();
        if (decor == null) {
            return false;
        }
        return decor.isAttachedToWindow();
    }

    private void cleanupHandler() {
        if (mDialogHandler != null) {
            // A null token removes every pending message and callback; nulling the field makes a
            // later handleDecode report failure rather than post.
            mDialogHandler.removeCallbacksAndMessages(null);
            mDialogHandler = null;
        }
    }

    @Override
    public void receivedMultipleDecodedData(List<SymbologyData> decodeDataArray) {
        // Unticking here does not trigger the listener, so the lights are left for stopScanning to
        // switch off.
        if (lightCheckBox != null) {
            lightCheckBox.setChecked(false);
        }
        int size = decodeDataArray != null ? decodeDataArray.size() : 0;
        logfile.printLog(TAG + "handleDecode() == receivedMultipleDecodedData() decodeDataArray.size() == " + size);
        handleDecode(decodeDataArray);
    }

    public void handleDecode(List<SymbologyData> decodeDataArray) {
        logfile.printLog(TAG + "===handleDecode");
        // Scanning stops before any check, so every outcome below, success or failure, is reported
        // with the camera already released.
        stopScanning();

        if (!validateDecodeData(decodeDataArray)) {
            return;
        }

        // Only the first result is used; any further entries are ignored.
        SymbologyData data = decodeDataArray.get(0);
        if (data == null) {
            logfile.printLog(TAG + "===data is null");
            notifyError(ScannerErrorCode.Scanner_Failed, mContext.getString(R.string.error_empty));
            return;
        }

        if (mDialogHandler == null) {
            logfile.printLog(TAG + "===mDialogHandler is null");
            notifyError(ScannerErrorCode.Scanner_Failed, mContext.getString(R.string.error_failed));
            return;
        }

        processDecodedData(data);
    }

    private boolean validateDecodeData(List<SymbologyData> decodeDataArray) {
        if (decodeDataArray == null || decodeDataArray.isEmpty()) {
            logfile.printLog(TAG + "===decodeDataArray is null or empty");
            notifyError(ScannerErrorCode.Scanner_Failed, mContext.getString(R.string.error_empty));
            return false;
        }
        return true;
    }

    private void notifyError(int errorCode, String errorMessage) {
        if (mDecodeCallback != null) {
            mDecodeCallback.onDecodeComplete(errorCode, errorMessage, null);
        }
    }

    /**
     * A null byte array is reported as empty; otherwise the bytes become unsigned ints for
     * ChineseHandle.chineseBarcode and the text is posted together with the raw bytes.
     */
    private void processDecodedData(SymbologyData data) {
        byte[] byteBarcodeData = data.getBytes();
        if (byteBarcodeData == null) {
            notifyError(ScannerErrorCode.Scanner_Failed, mContext.getString(R.string.error_empty));
            return;
        }

        logfile.printLog(TAG + "byteBarcodeData:" + BytesUtil.bytes2HexString(byteBarcodeData));

        // The count comes from the decoder rather than the array length and sets how many bytes
        // are converted.
        int length = data.getByteCount();
        logfile.printLog(TAG + "ByteCount:" + length);

        int[] unsignedBytes = convertBytesToIntArray(byteBarcodeData, length);

        String result = ChineseHandle.chineseBarcode(unsignedBytes);
        sendDecodeSuccessMessage(result, length, byteBarcodeData);
    }

    /**
     * Copies the first length bytes as unsigned values, so byte 0xFF, which is -1 in Java, becomes
     * 255 and every value lies in 0 to 255.
     */
    private int[] convertBytesToIntArray(byte[] byteBarcodeData, int length) {
        int[] unsignedBytes = new int[length];
        for (int i = 0; i < unsignedBytes.length; i++) {
            unsignedBytes[i] = byteBarcodeData[i] & 0xFF;
        }
        return unsignedBytes;
    }

    private void sendDecodeSuccessMessage(String result, int length, byte[] byteBarcodeData) {
        // The message is addressed to mDialogHandler, which handleDecode has just checked is not
        // null.
        Message message = Message.obtain(mDialogHandler, MESSAGE_DECODE_SUCCESS);

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_DATA, result);
        bundle.putInt(BUNDLE_KEY_LENGTH, length);
        bundle.putByteArray(BUNDLE_KEY_BY_DATA, byteBarcodeData);

        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Static so it holds no implicit reference to the dialog; the weak reference lets a discarded
     * dialog be collected, after which arriving messages are dropped.
     */
    public static class CaptureDialogHandler extends Handler {

        private final WeakReference<CaptureDialog> mDialogRef;

        public CaptureDialogHandler(CaptureDialog dialog) {
            mDialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message message) {
            CaptureDialog dialog = mDialogRef.get();
            if (dialog == null) {
                return;
            }

            switch (message.what) {
                case MESSAGE_DECODE_SUCCESS:
                    dialog.handleDecodeSuccess(message.getData());
                    break;
                case MESSAGE_DECODE_CANCEL:
                    dialog.handleDecodeCancel();
                    break;
                default:
                    break;
            }
        }
    }
}
