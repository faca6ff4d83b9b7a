package com.selderix.sdk.system;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.device.DeviceManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Locale;

public class SystemProviderImpl  {

    private static final String TAG = SystemProviderImpl.class.getSimpleName();
    public Context mContext;
    public static  SystemProviderImpl mSytemProvider;

    //Singleton instantiation
    public static SystemProviderImpl getInstance(Context context) {
        // Only the first caller's context is kept. Later contexts passed here are ignored.
        if (mSytemProvider == null) {
            mSytemProvider = new SystemProviderImpl(context);
        }
        return mSytemProvider;
    }

    public SystemProviderImpl(Context context) {
        mContext = context;
    }

    /**
     * Set the default data SIM
     * @param simSlot
     * @return result of the device manager, -1 on failure
     */
    public int setDefaultDataSubId(int simSlot) {
        // Any Throwable from the device manager becomes -1. Otherwise its result is returned as
        // is.
        try {
            DeviceManager mDeviceManager = new DeviceManager();
            return mDeviceManager.setPreferData(simSlot);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * set Force LockScreen
     *
     * @param isEnable0RDisable1
     */
    public void setForceLockScreen(boolean isEnable0RDisable1){
        try {
            DeviceManager mDeviceManager = new DeviceManager();
            mDeviceManager.setForceLockScreen(isEnable0RDisable1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     *sets the system to unlock
     */
    public void setLockScreenNon() {
        try {
            DeviceManager mDeviceManager = new DeviceManager();
            mDeviceManager.setLockSreenNon();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Switch the default language to the user to set
     * @param user, language and country
     */
    public void setLanguage(Locale user) {

        try {
            // Builds language-country, for example Locale.US gives "en-US". A null locale throws
            // and is swallowed, leaving the setting unchanged.
            String country = user.getCountry();
            String language = user.getLanguage();
            DeviceManager mDeviceManager = new DeviceManager();
            mDeviceManager.setlanguage(language + "-" + country);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set up the home app
     *
     * @param pkg,className 包名
     */
    public boolean setDefaultLauncher(String pkg, String className) {
        try {
            DeviceManager mDeviceManager = new DeviceManager();
            // pkg and className are joined as "package/class" for unflattenFromString. A class
            // starting with '.' is taken relative to the package. Any failure returns false.
            return mDeviceManager.setDefaultLauncher(ComponentName.unflattenFromString(pkg + "/" + className));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turn on automatic startup
     *
     * @param pkg,className   pkg,skey
     */
    public void setAutoRunningApp(String pkg, String className,int keyCode) {
        try {
            DeviceManager mDeviceManager = new DeviceManager();
            // Uses the same "package/class" joining as setDefaultLauncher. Failures are only
            // printed.
            mDeviceManager.setAutoRunningApp(ComponentName.unflattenFromString(pkg + "/" + className),keyCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
     * Read the IMEI of SIM
     * @param context
     * @param slot 0 slot1 1:slot2
     * @return IMEI
     */
    @SuppressLint("MissingPermission")
    public String getImei(Context context, int slot) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei(int) is looked up by reflection on the runtime class. A missing method, a
            // missing permission or a null manager all end in the catch.
            Class<?> telephonyManagerClass = telephonyManager.getClass();
            Method getImei = telephonyManagerClass.getMethod("getImei", int.class);
            return (String) getImei.invoke(telephonyManager, slot);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The empty string means the IMEI could not be read.
        return "";
    }




}
