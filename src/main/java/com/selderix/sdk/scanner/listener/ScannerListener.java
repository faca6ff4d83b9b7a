/*
 * Callbacks that report how a scan ended: decoded text with its raw bytes, a cancel, a timeout, or
 * a numbered error with a message.
 */
package com.selderix.sdk.scanner.listener;

public interface ScannerListener {
    void onSuccess(String barcodeData,byte[] bytes);
    void onCancel();
    void onTimeout();
    void onError(int errorCode, String message);
}
