/*
 * Installs an APK file or removes a package through the device's system services and reports the
 * result to an InstallApkListener. Each call first checks the listener and its argument, and
 * answers bad input at once with code -1000. Otherwise it hands a callback to DeviceManager or
 * ApplicationManager, chosen by a local flag, and that callback later passes on the service's
 * return code and a text. A Throwable raised while starting the work is also reported as -1000. A
 * shared instance comes from getInstance, and the Context it keeps is static.
 */
package com.selderix.sdk.install;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.device.DeviceManager;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.udroid.content.pm.ApplicationManager;
import com.udroid.content.pm.OnFinishObserver;
import com.selderix.file.logfile;
import com.selderix.sdk.install.listener.InstallApkListener;
import com.selderix.sdk.install.utils.InstallAppCodeConstant;

import java.io.File;

public class InstallManagerImpl {
    private static final String TAG = InstallManagerImpl.class.getSimpleName() + "===>";
    /**
     * Created lazily by getInstance, which does no locking.
     */
    public static InstallManagerImpl mSystemManager = null;
    /**
     * Static, so each new instance replaces the Context seen by every instance; only the
     * ApplicationManager branch reads it.
     */
    private static Context mContext;
    /**
     * Created on first use by the ApplicationManager branch and reused by later install and
     * uninstall calls.
     */
    private ApplicationManager am;

    /**
     * Public, so callers can skip getInstance; doing so still overwrites the shared static
     * Context.
     */
    public InstallManagerImpl(Context context) {
        mContext = context;
    }

    /**
     * The first call fixes the instance; on later calls the constructor does not run again, so the
     * context passed then is not stored.
     */
    public static InstallManagerImpl getInstance(Context context) {
        if (mSystemManager == null) {
            mSystemManager = new InstallManagerImpl(context);
        }
        return mSystemManager;
    }

    /**
     * Returns before the install finishes; the result arrives later through
     * listener.onInstallFinished from the observer callback. A null listener is only logged and
     * nothing is ever reported for that call. An empty path or a file that does not exist is
     * answered at once with code -1000 and an empty package name.
     */
    public void install(String apkPath, InstallApkListener listener) throws Exception {
        logfile.printLog(TAG + "install, apkPath:" + apkPath);
        // Fixed at false, so the DeviceManager branch below is the one taken.
        boolean isAndroidV6 = false;

        try {
            logfile.printLog(TAG + "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
            // Checked first because every later error path reports through the listener.
            if (listener == null) {
                logfile.printLog(TAG + "listener is null");
                return;
            }
            if (TextUtils.isEmpty(apkPath)) {
                listener.onInstallFinished("", -1000, "Invalid apkPath, apkPath is empty");
                return;
            }
            // Only existence is checked here; whether the file is a usable APK is left to the
            // installer, which reports it as a return code.
            File file = new File(apkPath);
            if (!file.exists()) {
                listener.onInstallFinished("", -1000, "Apk file does not exist");
                return;
            }

            if (isAndroidV6) {
                if (am == null) {
                    am = new ApplicationManager(mContext);
                }
                // The observer registered next passes packageInstalled on to the listener and only
                // logs packageDeleted.
                am.installPackage(mContext, apkPath, 2);
                am.setOnInstalledPackaged(new OnFinishObserver() {
                    public void packageInstalled(String packageName, int returnCode) {
                        logfile.printLog(TAG + "packageInstalled, packageName:" + packageName + ", returnCode:" + returnCode);
                        try {
                            listener.onInstallFinished(packageName, returnCode, InstallAppCodeConstant.returnRspMsg(returnCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                            logfile.printLog(TAG + "packageInstalled Exception:" + e.getMessage());
                            // Reached when the first listener call throws, so the listener can be
                            // called twice for one install, the second time with -1000 and the
                            // exception text.
                            listener.onInstallFinished(packageName, -1000, "Install Failed:" + e.getMessage());
                        }

                    }

                    public void packageDeleted(String packageName, int returnCode) {
                        logfile.printLog(TAG + "packageDeleted, packageName:" + packageName + ", returnCode:" + returnCode);
                    }
                });
            } else {
                DeviceManager dm = new DeviceManager();
                // The observer turns returnCode into text with
                // InstallAppCodeConstant.returnRspMsg. For example, 1 becomes "Install
                // successfully" and the unlisted code -13 becomes "Other error：-13".
                dm.installApplication(apkPath, false, new IPackageInstallObserver.Stub() {
                    public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                        logfile.printLog(TAG + "packageInstalled, packageName:" + packageName + ", returnCode:" + returnCode);
                        try {
                            listener.onInstallFinished(packageName, returnCode, InstallAppCodeConstant.returnRspMsg(returnCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled:" + e.getMessage());
                            // As in the other branch, a throwing listener is called again with
                            // -1000.
                            listener.onInstallFinished(packageName, -1000, "Install failed:" + e.getMessage());
                        }

                    }
                });
            }
        } catch (Throwable e) {
            // Catches Throwable, not only Exception, so Errors raised while starting the install
            // are also turned into a -1000 report instead of propagating.
            e.printStackTrace();
            logfile.printLog(TAG + "Install, Throwable:" + e.getMessage());
            listener.onInstallFinished("", -1000, "Install, Throwable:" + e.getMessage());
        }

    }

    /**
     * Follows the same steps as install: a null listener is only logged, an empty name is answered
     * with -1000, and otherwise the result comes later through onUnInstallFinished. Return code 1
     * is reported as "Uninstall successfully" and every other code as "Uninstall failed", with the
     * code itself passed on unchanged.
     */
    public void uninstall(String packageName, InstallApkListener listener) throws Exception {
        logfile.printLog(TAG + "uninstall, packageName:" + packageName);
        boolean isAndroidV6 = false;
        try {
            if (listener == null) {
                logfile.printLog(TAG + "listener is null");
                return;
            }
            if (TextUtils.isEmpty(packageName)) {
                listener.onUnInstallFinished("", -1000, "Invalid packageName, packageName is empty");
                return;
            }
            if (isAndroidV6) {
                if (am == null) {
                    am = new ApplicationManager(mContext);
                }
                am.deletePackage(packageName, 1);
                am.setOnInstalledPackaged(new OnFinishObserver() {
                    public void packageInstalled(String packageName, int returnCode) {
                        logfile.printLog(TAG + "packageInstalled, packageName:" + packageName + ", returnCode:" + returnCode);
                    }

                    public void packageDeleted(String packageName, int returnCode) {
                        logfile.printLog(TAG + "packageDeleted, packageName:" + packageName + ", returnCode:" + returnCode);
                        try {
                            listener.onUnInstallFinished(packageName, returnCode, returnCode == 1 ? "Uninstall successfully" : "Uninstall failed");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled:" + e.getMessage());
                            listener.onUnInstallFinished(packageName, -1000, "Uninstall Failed:" + e.getMessage());
                        }

                    }
                });
            } else {
                DeviceManager dm = new DeviceManager();
                // Only a delete observer is needed here; its callback uses the same rule that 1
                // means success.
                dm.uninstallApplication(packageName, false, new IPackageDeleteObserver.Stub() {
                    public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                        logfile.printLog(TAG + "packageDeleted, packageName:" + packageName + ", returnCode:" + returnCode);
                        try {
                            listener.onUnInstallFinished(packageName, returnCode, returnCode == 1 ? "Uninstall successfully" : "Uninstall failed");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled:" + e.getMessage());
                            listener.onUnInstallFinished(packageName, -1000, "Uninlstall failed:" + e.getMessage());
                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
            e.printStackTrace();
            logfile.printLog(TAG + "Install, Throwable:" + e.getMessage());
            // Reports -1000 with an empty package name when starting the uninstall throws.
            listener.onUnInstallFinished("", -1000, "Install, Throwable:" + e.getMessage());
        }
    }
}
