/*
 * Checks that ScannerManager maps the logical camera ids BACK, FRONT and TOP onto indices
 * according to how many entries cameras(...) sets up, and that its resolution index follows the
 * pwv.project system property.
 */
package com.selderix.sdk.scanner.utils;

import static com.obrovik.imagealgorithm.ScanFrames.cameras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {

    @Test
    public void cameraIdsMapByCameraCountAndResolutionByProject() {
        // With no cameras none is available, and TOP still maps to 0.
        cameras();
        assertFalse(ScannerManager.isCameraAvailable());
        assertEquals(0, ScannerManager.convertCameraId(Constant.CameraID.TOP));
        // With two entries TOP shares index 1 with FRONT; a third entry gives TOP its own index 2.
        cameras(0, 1);
        assertTrue(ScannerManager.isCameraAvailable());
        assertEquals("0 1 1", ScannerManager.convertCameraId(Constant.CameraID.BACK) + " "
                + ScannerManager.convertCameraId(Constant.CameraID.FRONT) + " " + ScannerManager.convertCameraId(Constant.CameraID.TOP));
        cameras(0, 1, 0);
        assertEquals("0 1 2", ScannerManager.convertCameraId(Constant.CameraID.BACK) + " "
                + ScannerManager.convertCameraId(Constant.CameraID.FRONT) + " " + ScannerManager.convertCameraId(Constant.CameraID.TOP));
        // Validity follows the camera count: with three cameras 2 passes and 3 does not.
        assertTrue(ScannerManager.isValidCameraId(2));
        assertFalse(ScannerManager.isValidCameraId(3));

        // The index is 0 by default and becomes 1 once the property names this project.
        assertEquals(0, ScannerManager.handleResolutionIndex());
        ShadowSystemProperties.override("pwv.project", "sq29m-v2");
        assertEquals(1, ScannerManager.handleResolutionIndex());
    }
}
