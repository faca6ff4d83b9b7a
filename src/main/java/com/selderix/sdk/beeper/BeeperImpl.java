/*
 * Drives the device beeper through a shared SEManager. getInstance lazily creates both the
 * singleton and the SEManager, so it must run before startBeep or stopBeep, which use the static
 * mSeManager directly. Each beep request is logged first, and any failure, including an Error, is
 * printed and not rethrown.
 */
package com.selderix.sdk.beeper;

import android.device.SEManager;

import com.selderix.file.logfile;

public class BeeperImpl
{
    private static final String TAG = BeeperImpl.class.getSimpleName() + "===>";

    public static BeeperImpl mBeeper = null;

    public static SEManager mSeManager = null;

    public static BeeperImpl getInstance()
    {
        if(mBeeper == null)
        {
            mBeeper = new BeeperImpl();
        }
        if(mSeManager == null)
        {
            mSeManager = new SEManager();
        }
        return mBeeper;
    }

    public void startBeep(int cnt, int msecTime)
    {
        logfile.printLog(TAG + "startBeep: cnt=" + cnt + ", msecTime=" + msecTime);
        try
        {
            mSeManager.setBeeper(cnt,255,  msecTime);//cnt： 蜂鸣器关闭时刻    点的个数； 255：蜂鸣器打开时刻    点的个数；cnt和点的个数决定了开关的时间
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public void stopBeep()
    {
        logfile.printLog(TAG + "stopBeep");
        try
        {
            mSeManager.setBeeper(0, 0, 0);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
