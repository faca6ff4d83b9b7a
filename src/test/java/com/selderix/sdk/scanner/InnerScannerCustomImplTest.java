/*
 * Tests the camera barcode scanner singleton under Robolectric, with ScanFrames helpers that set
 * the available cameras, build encoded preview frames and feed them to the open camera until a
 * condition holds. setUp clears the static instance, so every test gets a fresh scanner with one
 * back camera. A scan starts with a Bundle of camera id, timeout and disabled symbologies, and the
 * main looper is idled so the preview and camera open. Results come back through a ScannerListener
 * that records each callback as a string in events. The HeldDecoder shadow lets one test pause a
 * decode to check that stopScan does not release the decoder mid-frame.
 */
package com.selderix.sdk.scanner;

import static com.obrovik.imagealgorithm.ScanFrames.H;
import static com.obrovik.imagealgorithm.ScanFrames.W;
import static com.obrovik.imagealgorithm.ScanFrames.camera;
import static com.obrovik.imagealgorithm.ScanFrames.cameras;
import static com.obrovik.imagealgorithm.ScanFrames.nv21;
import static com.obrovik.imagealgorithm.ScanFrames.openedCamera;
import static com.obrovik.imagealgorithm.ScanFrames.show;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.obrovik.device.decode.Decoder;
import com.obrovik.device.decode.ShadowDecoder;
import com.selderix.sdk.scanner.listener.ScannerListener;
import com.selderix.sdk.scanner.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class InnerScannerCustomImplTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final FrameLayout view = new FrameLayout(ctx);
    private final List<String> events = new ArrayList<>();
    /**
     * Raw bytes from the last onSuccess, compared with the UTF-8 encoding of the decoded text.
     */
    private byte[] bytes;
    private final ScannerListener listener = new ScannerListener() {
        public void onSuccess(String data, byte[] b) { events.add("success " + data); bytes = b; }
        public void onCancel() { events.add("cancel"); }
        public void onTimeout() { events.add("timeout"); }
        public void onError(int code, String message) { events.add("error " + code); }
    };
    private InnerScannerCustomImpl scanner;

    @Before
    public void setUp() {
        InnerScannerCustomImpl.mInnerScannerCustom = null;
        scanner = InnerScannerCustomImpl.getInstance(ctx);
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Timeout is in seconds: extras(2) gives a timeout that fires between 1.9 and 2.1 seconds of
     * looper time.
     */
    private Bundle extras(int timeOut, String... disabled) {
        Bundle b = new Bundle();
        b.putInt(Constant.Scankey.cameraId, Constant.CameraID.BACK);
        b.putInt(Constant.Scankey.timeOut, timeOut);
        b.putStringArray(Constant.Scankey.codeType_disable, disabled);
        return b;
    }

    @Test
    public void scanInViewReadsBarcodeAndStopScanCancels() throws Exception {
        scanner.startScan(ctx, view, extras(30), listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper lets startScan add its single preview view to the container.
        assertEquals(1, view.getChildCount());
        show(nv21("收款 QR 12345", BarcodeFormat.QR_CODE), () -> !events.isEmpty());
        assertEquals("[success 收款 QR 12345]", events.toString());
        assertArrayEquals("收款 QR 12345".getBytes(StandardCharsets.UTF_8), bytes);
        // A successful read ends the scan by itself: the preview is removed and no camera is left
        // open.
        assertEquals(0, view.getChildCount());
        assertEquals(null, camera());

        scanner.startScan(ctx, view, extras(30), listener);
        shadowOf(Looper.getMainLooper()).idle();
        Camera open = openedCamera();
        // Stopping a running scan reports cancel, the second event after the earlier success, and
        // releases the camera it had opened.
        scanner.stopScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", events.get(1));
        assertTrue(shadowOf(open).isReleased());
    }

    @Test
    public void secondStartScanReleasesTheFirstScansPreviewAndDecoder() throws Exception {
        FrameLayout first = new FrameLayout(ctx);
        scanner.startScan(ctx, first, extras(30), listener);
        shadowOf(Looper.getMainLooper()).idle();
        scanner.startScan(ctx, view, extras(30), listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The second start takes the preview out of the first container, and the decoder log shows
        // one release for each setup line.
        assertEquals(0, first.getChildCount());
        assertEquals(1, view.getChildCount());
        show(nv21("AGAIN", BarcodeFormat.QR_CODE), () -> !events.isEmpty());
        assertEquals("[success AGAIN]", events.toString());
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("UBXDCLAPI");
        assertEquals(log.stream().filter(l -> l.msg.startsWith("setup")).count(), log.stream().filter(l -> l.msg.equals("release")).count());
    }

    /**
     * The decoder stand-in, held inside decodeImage until the test lets it go on; notes a release
     * between the worker's decodeImage and its stopDecode.
     */
    @Implements(Decoder.class)
    public static class HeldDecoder extends ShadowDecoder {
        /**
         * go holds decodeImage until counted down; worker is the thread that entered decodeImage;
         * inUse is set there and cleared only by that same thread's stopDecode; releasedInUse
         * records a native release that came while inUse was still set.
         */
        static final CountDownLatch go = new CountDownLatch(1);
        static volatile Thread worker;
        static volatile boolean inUse, releasedInUse;

        @Implementation
        @Override
        protected int decodeImage(byte[] pixels, int width, int height) {
            worker = Thread.currentThread();
            inUse = true;
            try {
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, which the test's default
                // uncaught-exception handler collects.
                throw new AssertionError(e);
            }
            return super.decodeImage(pixels, width, height);
        }

        @Implementation
        @Override
        protected void stopDecode() {
            inUse &= Thread.currentThread() != worker;
        }

        @Implementation
        @Override
        protected int native_release() {
            releasedInUse |= inUse;
            return super.native_release();
        }
    }

    @Test
    @Config(shadows = HeldDecoder.class)
    public void stopScanWhileFrameDecodesWaitsForItAndThrowsOnNoThread() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on scanner threads are gathered instead of lost, and the finally block
        // puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            scanner.startScan(ctx, view, extras(30), listener);
            shadowOf(Looper.getMainLooper()).idle();
            // A blank frame is enough, because the shadow catches the worker in decodeImage before
            // any decoding happens.
            show(new byte[W * H * 3 / 2], () -> HeldDecoder.worker != null);
            Thread main = Thread.currentThread();
            new Thread(() -> { // lets the decode go on once stopScan waits for it (2 s at most)
                // A BLOCKED state shows stopScan waiting on a monitor while the decode is held.
                for (int i = 0; i < 200 && main.getState() != Thread.State.BLOCKED; i++) LockSupport.parkNanos(10_000_000);
                HeldDecoder.go.countDown();
            }).start();
            scanner.stopScan();
            shadowOf(Looper.getMainLooper()).idle();
            // Counting down again has no effect if the helper already did, and frees the worker if
            // stopScan returned without blocking.
            HeldDecoder.go.countDown();
            HeldDecoder.worker.join(10000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Passing means no uncaught exception, no native release while a decode was still under
        // way, and a single cancel event.
        assertEquals("[]", thrown.toString());
        assertFalse(HeldDecoder.releasedInUse);
        assertEquals("[cancel]", events.toString());
    }

    @Test
    public void noBarcodeWithinTimeOutGivesTimeout() throws Exception {
        scanner.startScan(ctx, view, extras(2), listener);
        // At 1900 ms of the 2-second timeout nothing has been reported and the camera is still
        // open; 200 ms later the timeout has fired and the camera is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        Camera open = openedCamera();
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("[timeout]", events.toString());
        assertTrue(shadowOf(open).isReleased());
    }

    @Test
    public void badViewCameraIdOrNoCameraGiveErrorCodes() {
        // All three failures are reported without idling the looper: a null view and an unknown
        // camera id 5 each give -2004, and no camera at all gives -2003.
        scanner.startScan(ctx, null, extras(30), listener);
        Bundle unknown = extras(30);
        unknown.putInt(Constant.Scankey.cameraId, 5);
        scanner.startScan(ctx, view, unknown, listener);
        cameras();
        scanner.startScan(ctx, view, extras(30), listener);
        assertEquals("[error -2004, error -2004, error -2003]", events.toString());
    }

    @Test
    public void disabledSymbologyIsNotRead() throws Exception {
        scanner.startScan(ctx, view, extras(30, Constant.CodeType.QR_CODE), listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The QR frame reaches the decoder first; only the Code 128 frame after it is read.
        show(nv21("QR-OFF", BarcodeFormat.QR_CODE), () -> true);
        show(nv21("C128-ON", BarcodeFormat.CODE_128), () -> !events.isEmpty());
        assertEquals("[success C128-ON]", events.toString());
    }

    @Test
    public void switchFlashTurnsTorchAndFlashSupportFollowsCamera() throws Exception {
        // Two cameras: the back one lists off and torch as flash modes, and the front one lists
        // none.
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera back = Camera.open(0);
        back.getParameters().set("flash-mode-values", "off,torch");
        Camera.open(1).getParameters().remove("flash-mode-values");
        scanner.startScan(ctx, view, extras(30), listener);
        openedCamera();
        // switchFlash sets the open camera's flash mode to torch or to off.
        scanner.switchFlash(true);
        assertEquals("torch", camera().getParameters().getFlashMode());
        scanner.switchFlash(false);
        assertEquals("off", camera().getParameters().getFlashMode());
        assertTrue(scanner.isFlashSupported(Constant.CameraID.BACK));
        assertFalse(scanner.isFlashSupported(Constant.CameraID.FRONT));
        scanner.stopScan();
        shadowOf(Looper.getMainLooper()).idle();
        // Flash support is answered the same after the scan stops, so it does not depend on an
        // open camera.
        assertTrue(scanner.isFlashSupported(Constant.CameraID.BACK));
        assertFalse(scanner.isFlashSupported(Constant.CameraID.FRONT));
    }
}
