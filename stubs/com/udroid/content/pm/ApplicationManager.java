// Stand-in, compile only: the vendor's application manager. Its only caller sits in a branch that
// InstallManagerImpl switches off, so every call here refuses.
package com.udroid.content.pm;

import android.content.Context;

public class ApplicationManager {
    public ApplicationManager(Context context) {
    }

    public void installPackage(Context context, String path, int flags) {
        throw new UnsupportedOperationException("stand-in: not available here");
    }

    public void deletePackage(String packageName, int flags) {
        throw new UnsupportedOperationException("stand-in: not available here");
    }

    public void setOnInstalledPackaged(OnFinishObserver observer) {
        throw new UnsupportedOperationException("stand-in: not available here");
    }
}
