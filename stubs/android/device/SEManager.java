// Stand-in for the terminal framework's SEManager (secure element, beeper, indicator LEDs). State
// is process-wide because the SDK creates many instances; each call is logged under the tag
// "SEManager".
package android.device;

import android.util.Log;

public class SEManager {
    private static final String TAG = "SEManager";

    /** The last beeper pattern: off dots, on dots, milliseconds. All zero = silent. */
    public static final int[] beeper = new int[3];
    /** Indicator LEDs 0-3: 1 = on. */
    public static final int[] leds = new int[4];

    public int setBeeper(int offDots, int onDots, int msec) {
        beeper[0] = offDots;
        beeper[1] = onDots;
        beeper[2] = msec;
        Log.i(TAG, "setBeeper " + offDots + "," + onDots + "," + msec);
        return 0;
    }

    public int setIndicatorLED(int index, int on) {
        if (index < 0 || index >= leds.length) {
            return -1;
        }
        leds[index] = on;
        Log.i(TAG, "setIndicatorLED " + index + "=" + on);
        return 0;
    }
}
