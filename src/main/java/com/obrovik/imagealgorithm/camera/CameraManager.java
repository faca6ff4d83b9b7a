package com.obrovik.imagealgorithm.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.obrovik.imagealgorithm.decode.SurfaceListener;

import java.io.IOException;
import java.util.List;

/**
 * The one camera of the process, shared by every scanner: opens and sets it up, gives the preview
 * view, and hands preview frames to the decode handler, one frame per setDecodeHandler call.
 */
public class CameraManager implements Camera.PreviewCallback, Camera.AutoFocusCallback {
    private static final String TAG = "CameraManager";
    /** The decode handler's frame message (LegacyCameraScanner's BCRDR_MSG_DECODE): arg1 width, arg2 height, obj NV21 bytes. */
    private static final int MSG_DECODE = 4;
    /** When the last frame was handed to the decoder, for the scanner's timing logs. */
    public static long onceDecodeStartTime;
    private static CameraManager sInstance;

    /** Told once the camera is open; a null camera means it could not be used. */
    public interface StateCallback {
        void onOpened(Camera camera);
    }

    private final Context mContext;
    private volatile Camera mCamera;
    private int mCameraId;
    private SurfaceListener mSurfaceListener;
    private int mWantedWidth = 1280;
    private int mWantedHeight = 720;
    private final Point mPreviewResolution = new Point();
    private int mDisplayOrientation;
    private int mExposure;
    private String mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    private boolean mPreviewing;
    private volatile boolean mDecoding;
    private volatile Handler mDecodeHandler;

    private CameraManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CameraManager sharedObject(Context context) {
        if (sInstance == null) {
            sInstance = new CameraManager(context);
        }
        return sInstance;
    }

    public void setSurfaceListener(SurfaceListener listener) {
        mSurfaceListener = listener;
    }

    public boolean isOpen() {
        return mCamera != null;
    }

    /** Opens the camera and sets it up; does nothing while it is open. */
    public void openDriver(int cameraId, StateCallback callback) {
        Camera camera;
        synchronized (this) {
            if (mCamera != null) {
                return;
            }
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (best == null || Math.abs(size.width - mWantedWidth) + Math.abs(size.height - mWantedHeight)
                        < Math.abs(best.width - mWantedWidth) + Math.abs(best.height - mWantedHeight)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            mPreviewResolution.set(best.width, best.height);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
            mDisplayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(mDisplayOrientation);
            mCameraId = cameraId;
            mCamera = camera;
            setExposureCompensation(mExposure);
            if (mDecoding) {
                camera.setPreviewCallback(this);
            }
            Log.d(TAG, "opened camera " + cameraId + " preview " + best.width + "x" + best.height);
        }
        callback.onOpened(camera);
    }

    public void initializeCamera(SurfaceHolder holder) throws IOException {
        Camera camera = mCamera;
        if (camera != null) {
            camera.setPreviewDisplay(holder);
        }
    }

    public void startPreview() {
        Camera camera = mCamera;
        if (camera != null && !mPreviewing) {
            camera.startPreview();
            mPreviewing = true;
            setAutofocus(mFocusMode);
        }
    }

    public void stopPreview() {
        Camera camera = mCamera;
        if (camera != null && mPreviewing) {
            camera.cancelAutoFocus();
            camera.stopPreview();
            mPreviewing = false;
        }
    }

    /** Torch on or off where the camera has that flash mode; nothing while the camera is closed. */
    public void setTorch(boolean on) {
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            Log.d(TAG, "flash mode " + mode);
        }
    }

    public void killAutofocus() {
        mFocusMode = null;
        Camera camera = mCamera;
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    /** Sets the focus mode; auto focus runs once preview is on. */
    public void setAutofocus(String focusMode) {
        mFocusMode = focusMode;
        Camera camera = mCamera;
        if (camera == null || focusMode == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
            camera.setParameters(parameters);
        }
        if (mPreviewing && Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
            camera.autoFocus(this);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, "auto focus " + success);
    }

    /** False only for a front camera without flash modes, or a camera that can't be asked. */
    public boolean isFlashSupportedSys(int cameraId) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
            boolean own = mCamera != null && mCameraId == cameraId;
            Camera camera = own ? mCamera : Camera.open(cameraId);
            try {
                List<String> modes = camera.getParameters().getSupportedFlashModes();
                return modes != null && !modes.isEmpty();
            } finally {
                if (!own) {
                    camera.release();
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "isFlashSupportedSys " + e);
            return false;
        }
    }

    public Point getPreviewResolution() {
        return new Point(mPreviewResolution);
    }

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    /** A new preview view; its surface drives the scanner that was current when it was made. */
    public View getCameraPreview() {
        final SurfaceListener listener = mSurfaceListener;
        SurfaceView view = new SurfaceView(mContext);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                listener.onWindowCreated(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                listener.onWindowDestroyed();
            }
        });
        return view;
    }

    /** The preview size wanted at the next open; the nearest size the camera has is taken. */
    public void setPreviewResolution(Resolution resolution) {
        String[] size = resolution.name().substring("Resolution_".length()).split("x");
        mWantedWidth = Integer.parseInt(size[0]);
        mWantedHeight = Integer.parseInt(size[1]);
    }

    /** Kept for the next open and applied now if open, within the camera's range. */
    public void setExposureCompensation(int exposure) {
        mExposure = exposure;
        Camera camera = mCamera;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setExposureCompensation(Math.max(parameters.getMinExposureCompensation(),
                    Math.min(parameters.getMaxExposureCompensation(), exposure)));
            camera.setParameters(parameters);
        }
    }

    /** Starts frame delivery (mode is unused); frames go to the handler given by setDecodeHandler. */
    public void startDecoding(int mode) {
        mDecoding = true;
        Camera camera = mCamera;
        if (camera != null) {
            camera.setPreviewCallback(this);
        }
    }

    public void stopDecoding() {
        mDecoding = false;
        mDecodeHandler = null;
        Camera camera = mCamera;
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
    }

    /** The next frame goes to this handler, once. */
    public void setDecodeHandler(Handler handler) {
        mDecodeHandler = handler;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Handler handler = mDecodeHandler;
        if (!mDecoding || handler == null || data == null) {
            return;
        }
        mDecodeHandler = null;
        onceDecodeStartTime = System.currentTimeMillis();
        Message.obtain(handler, MSG_DECODE, mPreviewResolution.x, mPreviewResolution.y, data).sendToTarget();
    }

    public synchronized void closeDriver() {
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        mCamera = null;
        mDecodeHandler = null;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        mPreviewing = false;
        camera.release();
        Log.d(TAG, "closed camera " + mCameraId);
    }

    /** The centre quarter of the frame's gray plane; its width and height go to rect[0], rect[1]. */
    public byte[] renderThumbnail(byte[] data, int width, int height, int[] rect) {
        int w = width / 2;
        int h = height / 2;
        byte[] gray = new byte[w * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(data, (height / 4 + y) * width + width / 4, gray, y * w, w);
        }
        rect[0] = w;
        rect[1] = h;
        return gray;
    }
}
