/*
 * Switches the device's indicator LEDs on or off through SEManager. Callers number the LEDs 1 to
 * 4, and setLight shifts them to the 0-based index that SEManager takes. Numbers out of range are
 * logged and ignored.
 */
package com.selderix.sdk.led;

import android.device.SEManager;

import com.selderix.file.logfile;

public class LEDDriverImpl {

    private static final String TAG = LEDDriverImpl.class.getSimpleName() + "===>";
    public static LEDDriverImpl ledDriver = null;
    private static SEManager mSeManager = null;

    /**
     * Also creates the shared SEManager, so setLight depends on getInstance having run first.
     */
    public static LEDDriverImpl getInstance() {

        if (ledDriver == null) {

            ledDriver = new LEDDriverImpl();
        }
        if (mSeManager == null) {
            mSeManager = new SEManager();
        }
        return ledDriver;
    }

    /**
     * @param led led indicator ID. The range is [1~4].
     *            If the input is not in range, it will do nothing.
     */
    public void turnOff(int led) {
        logfile.printLog(TAG + "turnOff: led=" + led);
        if (led >= 1 && led <= 4) {
            setLight(led, false);
        }
    }

    /**
     * Uses the same 1 to 4 range as turnOff; turnOn(5) only logs.
     */
    public void turnOn(int led) {
        logfile.printLog(TAG + "turnOn: led=" + led);
        if (led >= 1 && led <= 4) {
            setLight(led, true);
        }
    }

    /**
     * Example: turnOn(3) calls setIndicatorLED(2, 1). Any Throwable from SEManager is only
     * printed.
     */
    private void setLight(int light, boolean isOn) {
        try {
            mSeManager.setIndicatorLED(light - 1, isOn ? 1 : 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
