package com.obrovik.imagealgorithm.decode;

import static com.obrovik.imagealgorithm.ScanFrames.openedCamera;
import static com.obrovik.imagealgorithm.ScanFrames.cameras;
import static com.obrovik.imagealgorithm.ScanFrames.nv21;
import static com.obrovik.imagealgorithm.ScanFrames.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.obrovik.device.decode.DecodeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegacyCameraScannerTest {
    private final List<String> reads = new ArrayList<>();
    private LegacyCameraScanner scanner;

    @Before
    public void setUp() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        scanner = new LegacyCameraScanner(RuntimeEnvironment.getApplication());
        scanner.setScannedCallback(list -> reads.add(list.get(0).getmData()));
    }

    @After
    public void tearDown() {
        scanner.close();
        scanner.release();
    }

    @Test
    public void singleModeReadsOncePerStartAndAgainAfterReopen() throws Exception {
        assertEquals(Scanner.SUCCESS, scanner.open(0));
        assertEquals(Scanner.BUSY, scanner.open(0));
        assertEquals(Scanner.SUCCESS, scanner.startDecode(3000));
        assertEquals(Scanner.BUSY, scanner.startDecode(3000));
        show(nv21("FIRST", BarcodeFormat.QR_CODE), () -> reads.size() == 1);
        show(nv21("FIRST", BarcodeFormat.QR_CODE), () -> true);
        assertEquals(1, reads.size());

        assertEquals(Scanner.SUCCESS, scanner.startDecode(3000));
        show(nv21("SECOND", BarcodeFormat.CODE_128), () -> reads.size() == 2);
        assertEquals(Scanner.SUCCESS, scanner.stopDecode());
        show(nv21("UNREAD", BarcodeFormat.QR_CODE), () -> true);

        scanner.close();
        assertEquals(Scanner.SUCCESS, scanner.open(0));
        assertEquals(Scanner.SUCCESS, scanner.startDecode(3000));
        show(nv21("THIRD", BarcodeFormat.QR_CODE), () -> reads.size() == 3);
        assertEquals("[FIRST, SECOND, THIRD]", reads.toString());
    }

    @Test
    public void continuousModeReadsEveryBarcodeShown() throws Exception {
        scanner.setProperty(8, 4);
        scanner.open(0);
        scanner.startDecode(0);
        show(nv21("ONE", BarcodeFormat.QR_CODE), () -> reads.size() == 1);
        show(nv21("TWO", BarcodeFormat.CODE_128), () -> reads.size() == 2);
        show(nv21("THREE", BarcodeFormat.QR_CODE), () -> reads.size() == 3);
        assertEquals("[ONE, TWO, THREE]", reads.toString());
    }

    @Test
    public void settingsReachCameraAndDecoder() throws Exception {
        scanner.setExposureCompensation(3);
        scanner.open(0);
        scanner.startDecode(0);
        Camera cam = openedCamera();
        assertEquals(3, cam.getParameters().getExposureCompensation());
        scanner.setExposureCompensation(20);
        assertEquals(cam.getParameters().getMaxExposureCompensation(), cam.getParameters().getExposureCompensation());

        SurfaceView preview = (SurfaceView) scanner.getCameraPreview();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(cam).isPreviewing());
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());
        scanner.setFocusMode(2);
        assertFalse(shadowOf(cam).hasRequestedAutoFocus());
        scanner.setFocusMode(1);
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());

        DecodeManager dm = DecodeManager.getInstance();
        assertTrue(scanner.enableSymbology("C128", 0));
        assertEquals(0, dm.getNumParameter(1073807873));
        scanner.enableSymbology("C128", 1);
        // MICROPDF is MicroPDF417: micro QR (QR parameter bit 4) stays as it was.
        scanner.setProperty(2836, 1);
        scanner.setPropertyMy("MICROPDF", 0);
        assertEquals(5, dm.getNumParameter(1073809665));
        assertEquals(0, dm.getNumParameter(1073809154));
        scanner.setProperty(2836, 0);

        scanner.setNumberOfBarcodesToDecode(5, true);
        assertEquals(1, dm.getNumParameter(44));
        assertTrue(ShadowLog.getLogsForTag("UBXDCLAPI").stream().anyMatch(l -> l.msg.equals("multi-read count 5")));
        assertEquals("ZXing core", scanner.getScanEngineInfo());
    }
}
