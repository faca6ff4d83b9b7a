package com.obrovik.imagealgorithm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import com.obrovik.imagealgorithm.camera.CameraManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Test frames and camera set-up for the scanner tests. */
public final class ScanFrames {
    /** Robolectric's camera gives 640x480 preview frames. */
    public static final int W = 640;
    public static final int H = 480;

    /** A W x H NV21 frame (gray plane first) with the barcode drawn black on white in its middle. */
    public static byte[] nv21(String text, BarcodeFormat format) throws WriterException {
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX;
        BitMatrix m = new MultiFormatWriter().encode(text, format, square ? 240 : 400, square ? 240 : 120,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) 0xFF);
        Arrays.fill(frame, W * H, frame.length, (byte) 0x80);
        int left = (W - m.getWidth()) / 2;
        int top = (H - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    frame[(top + y) * W + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The host's cameras, by facing, ids from 0; a camera an earlier test left open is closed. */
    public static void cameras(int... facings) {
        CameraManager.sharedObject(RuntimeEnvironment.getApplication()).closeDriver();
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The camera the scanner holds now, or null. */
    public static Camera camera() {
        try {
            Field field = CameraManager.class.getDeclaredField("mCamera");
            field.setAccessible(true);
            return (Camera) field.get(CameraManager.sharedObject(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The camera once the scanner's open thread has opened it (5 s at most). */
    public static Camera openedCamera() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (camera() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return camera();
    }

    /** Shows the frame to the open camera and runs the main looper, until done (10 s at most). */
    public static void show(byte[] frame, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > end) {
                fail("no result in time");
            }
            Camera camera = camera();
            if (frame != null && camera != null) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean());
    }
}
