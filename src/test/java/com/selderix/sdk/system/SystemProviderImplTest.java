/*
 * Checks that SystemProviderImpl forwards system settings to DeviceManager, whose record(...)
 * stores each one as a string in the settings map, and that it reads the IMEI of each SIM slot
 * from TelephonyManager.
 */
package com.selderix.sdk.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.device.DeviceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemProviderImplTest {

    @Test
    public void settingsReachTheDeviceManager() {
        SystemProviderImpl system = SystemProviderImpl.getInstance(RuntimeEnvironment.getApplication());
        // The slot number is stored as text, so 1 is read back below as "1".
        assertEquals(0, system.setDefaultDataSubId(1));
        system.setForceLockScreen(true);
        system.setLockScreenNon();
        // The Locale arrives as its language tag, fr-FR for Locale.FRANCE, not as the underscore
        // form fr_FR.
        system.setLanguage(Locale.FRANCE);
        // A class name starting with a dot is resolved against the package, giving the full
        // com.example.home/com.example.home.Home form in the settings.
        assertTrue(system.setDefaultLauncher("com.example.home", ".Home"));
        // Stored as the flattened component, a comma and the key code, so the value ends in
        // ",131".
        system.setAutoRunningApp("com.example.pos", "com.example.pos.Main", 131);

        assertEquals("1", DeviceManager.settings.get("preferData"));
        assertEquals("true", DeviceManager.settings.get("forceLockScreen"));
        assertEquals("none", DeviceManager.settings.get("lockScreen"));
        assertEquals("fr-FR", DeviceManager.settings.get("language"));
        assertEquals("com.example.home/com.example.home.Home", DeviceManager.settings.get("defaultLauncher"));
        assertEquals("com.example.pos/com.example.pos.Main,131", DeviceManager.settings.get("autoRunningApp"));
    }

    @Test
    public void imeiOfEachSlot() {
        Context ctx = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Different IMEIs on slots 0 and 1 show that getImei returns the slot it is asked for
        // rather than always the first.
        shadowOf(tm).setImei(0, "356938035643809");
        shadowOf(tm).setImei(1, "490154203237518");
        SystemProviderImpl system = SystemProviderImpl.getInstance(ctx);
        assertEquals("356938035643809", system.getImei(ctx, 0));
        assertEquals("490154203237518", system.getImei(ctx, 1));
    }
}
