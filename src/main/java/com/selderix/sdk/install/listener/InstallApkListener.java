package com.selderix.sdk.install.listener;

/**
 * Result of InstallManagerImpl.install / uninstall. returnCode 1 is success, -1000 a local error,
 * other negative values the platform's install failure codes.
 */
public interface InstallApkListener {
    void onInstallFinished(String packageName, int returnCode, String msg);

    void onUnInstallFinished(String packageName, int returnCode, String msg);
}
