/*
 * Drives the beeper and LED singletons and reads back the arrays SEManager keeps of their last
 * settings.
 */
package com.selderix.sdk.beeper;

import static org.junit.Assert.assertArrayEquals;

import android.device.SEManager;

import com.selderix.sdk.led.LEDDriverImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeeperAndLedTest {

    @Test
    public void beepStartsThePatternAndStopSilencesIt() {
        BeeperImpl.getInstance().startBeep(3, 200);
        // The first and last numbers follow the call's arguments; startBeep supplies the middle
        // 255 itself.
        assertArrayEquals(new int[] {3, 255, 200}, SEManager.beeper);
        BeeperImpl.getInstance().stopBeep();
        assertArrayEquals(new int[] {0, 0, 0}, SEManager.beeper);
    }

    @Test
    public void ledsOneToFourSwitchAndOthersAreIgnored() {
        LEDDriverImpl led = LEDDriverImpl.getInstance();
        led.turnOn(1);
        led.turnOn(4);
        // LED numbers 1 to 4 map to array slots 0 to 3; 5 and 0 change nothing.
        led.turnOn(5);
        led.turnOn(0);
        assertArrayEquals(new int[] {1, 0, 0, 1}, SEManager.leds);
        led.turnOff(4);
        assertArrayEquals(new int[] {1, 0, 0, 0}, SEManager.leds);
        // Switching LED 1 off again leaves the static array dark for later tests.
        led.turnOff(1);
    }
}
