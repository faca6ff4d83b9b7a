/*
 * Exercises four print-side helpers under Robolectric: the mapping from printer status codes to
 * display text, typeface loading by asset name or by file path, the one-button result dialog, and
 * the text-to-speech singleton. Most tests use the application context, but the dialog test builds
 * a real Activity so a Dialog can be shown. The dialog and speech helpers keep static state
 * (PopUtil.popupWindow and the TtsUtil instance), and the tests read it back to check what was
 * shown or spoken.
 */
package com.selderix.sdk.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selderix.sdk.print.utils.PopUtil;
import com.selderix.sdk.print.utils.TtsUtil;
import com.selderix.urovosdklibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrintHelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void printerStatusTexts() {
        assertEquals("Battery too low to print,\nplease charge the terminal", PrintStatus.getPrinterStatusDes(ctx, PrintStatus.ERROR_LOWVOL));
        assertEquals("Out of paper,\nplease load paper", PrintStatus.getPrinterStatusDes(ctx, PrintStatus.ERROR_PAPERENDED));
        assertEquals("Printer hardware error", PrintStatus.getPrinterStatusDes(ctx, PrintStatus.ERROR_HARDERR));
        assertEquals("Printer overheated", PrintStatus.getPrinterStatusDes(ctx, PrintStatus.ERROR_OVERHEAT));
        assertEquals("Printer motor error", PrintStatus.getPrinterStatusDes(ctx, PrintStatus.ERROR_MOTORERR));
        assertEquals("Printer busy,\nplease wait a moment", PrintStatus.getPrinterStatusDes(ctx, PrintStatus.ERROR_BUSY));
        assertEquals("Print failed", PrintStatus.getPrinterStatusDes(ctx, PrintStatus.ERROR_NONE));
        // Any code without its own text, here 0x42, falls back to the same generic failure text as
        // ERROR_NONE.
        assertEquals("Print failed", PrintStatus.getPrinterStatusDes(ctx, 0x42));
    }

    @Test
    public void printTypefaceFromAssetOrFile() throws Exception {
        // A bare name is looked up among the assets, so simsun resolves to simsun.ttc, and the
        // true flag gives a bold style.
        Typeface simsun = TypefaceHelper.get(ctx, true, "simsun");
        assertEquals("simsun.ttc", shadowOf(simsun).getFontDescription().getFamilyName());
        assertEquals(Typeface.BOLD, simsun.getStyle());
        // A second request with the same name and flag returns the identical object, so typefaces
        // are cached rather than rebuilt.
        assertSame(simsun, TypefaceHelper.get(ctx, true, "simsun"));
        assertEquals(Typeface.NORMAL, TypefaceHelper.get(ctx, false, "simsun").getStyle());
        // A path is loaded from that file instead of the assets; the asset font is copied into the
        // files directory, so the family reported is the file's own name.
        File font = new File(ctx.getFilesDir(), "receipt.ttf");
        Files.copy(new File("src/main/assets/simsun.ttc").toPath(), font.toPath());
        assertEquals("receipt.ttf", shadowOf(TypefaceHelper.get(ctx, false, font.getPath())).getFontDescription().getFamilyName());
    }

    @Test
    public void oneButtonDialogShowsResultAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Single-element arrays let the lambda change values the test reads; the callback's return
        // value decides whether the dialog stays open.
        boolean[] keep = {true};
        int[] clicks = {0};
        PopUtil.showOneButtonDialog("Payment", "Approved", true, activity, () -> {
            clicks[0]++;
            return keep[0];
        });
        Dialog dialog = PopUtil.popupWindow;
        assertTrue(dialog.isShowing());
        assertEquals("Payment", ((TextView) dialog.findViewById(R.id.tittle)).getText().toString());
        assertEquals("Approved", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        ImageView image = dialog.findViewById(R.id.image_error);
        assertEquals(R.drawable.ic_succ_blue, shadowOf(image.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.confirm).performClick();
        // The callback returned true, so the first click leaves the dialog showing.
        assertTrue(dialog.isShowing());
        keep[0] = false;
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, clicks[0]);
        // Closing the dialog also clears the static popupWindow reference.
        assertNull(PopUtil.popupWindow);

        // An empty title hides the title view, false selects the red error icon, and a null
        // callback still lets the confirm button close the dialog.
        PopUtil.showOneButtonDialog("", "Declined", false, activity, null);
        dialog = PopUtil.popupWindow;
        assertEquals(View.GONE, dialog.findViewById(R.id.tittle).getVisibility());
        image = dialog.findViewById(R.id.image_error);
        assertEquals(R.drawable.ic_error_red, shadowOf(image.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void speaksTheLatestText() {
        TtsUtil.getInstance(ctx).initTTS("first");
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TtsUtil.getInstance(ctx).initTTS("Payment approved");
        // A second initTTS shuts down the engine created for the previous text before a new one is
        // made.
        assertTrue(shadowOf(first).isShutdown());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is bound
        // The text from the latest initTTS is spoken once that engine's init callback reports
        // SUCCESS.
        assertEquals("Payment approved", tts.getLastSpokenText());
        TtsUtil.getInstance(ctx).stopTts();
        assertTrue(tts.isStopped());
        assertTrue(tts.isShutdown());
    }
}
