/*
 * Robolectric test of CaptureDialog on a host with one back camera. It builds the dialog from a
 * Bundle of prompt texts and checks the views. It then feeds a QR frame until the callback fires
 * and finally presses the exit button.
 */
package com.obrovik.imagealgorithm.client;

import static com.obrovik.imagealgorithm.ScanFrames.cameras;
import static com.obrovik.imagealgorithm.ScanFrames.nv21;
import static com.obrovik.imagealgorithm.ScanFrames.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.selderix.urovosdklibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureDialogTest {

    @Test
    public void dialogShowsLayoutReadsBarcodeAndExitGivesMinus2001() throws Exception {
        // cameras also closes any camera an earlier test left open, so the dialog opens camera 0
        // afresh.
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        Bundle bundle = new Bundle();
        bundle.putString("title", "Pay by code");
        bundle.putString("upPromptString", "Hold the code inside");
        bundle.putString("downPromptString", "Scanning...");
        // The callback records code, message and byte count; null bytes count as 0.
        CaptureDialog dialog = new CaptureDialog(activity,
                (code, msg, bytes) -> results.add(code + " " + msg + " " + (bytes == null ? 0 : bytes.length)), bundle);
        dialog.show();

        assertEquals("Pay by code", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Hold the code inside", ((TextView) dialog.findViewById(R.id.up_tv)).getText().toString());
        assertEquals("Scanning...", ((TextView) dialog.findViewById(R.id.down_tv)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.light).getVisibility());
        LinearLayout preview = dialog.findViewById(R.id.capture_preview_scan);
        assertTrue(preview.getChildAt(0) instanceof SurfaceView);

        // show repeats the frame until a result arrives; the reply is code 0, the text and its 15
        // UTF-8 bytes, after which the preview holds no child view.
        show(nv21("ORDER-2024-0001", BarcodeFormat.QR_CODE), () -> !results.isEmpty());
        assertEquals("[0 ORDER-2024-0001 15]", results.toString());
        assertEquals(0, preview.getChildCount());

        // Exit reports -2001 with an empty message and no bytes, as the second entry.
        dialog.findViewById(R.id.scan_exit).performClick();
        assertEquals("-2001  0", results.get(1));
        dialog.dismiss();
    }
}
