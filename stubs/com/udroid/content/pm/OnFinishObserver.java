// Stand-in, compile only: the vendor's install-result observer. Its only caller sits in a branch
// that InstallManagerImpl switches off.
package com.udroid.content.pm;

public interface OnFinishObserver {
    void packageInstalled(String packageName, int returnCode);

    void packageDeleted(String packageName, int returnCode);
}
