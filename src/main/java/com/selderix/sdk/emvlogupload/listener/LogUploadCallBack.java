/*
 * Interface through which a log upload result is handed back as a LogUploadResponse.
 */
package com.selderix.sdk.emvlogupload.listener;

import com.selderix.sdk.emvlogupload.model.LogUploadResponse;

public interface LogUploadCallBack {
    void callBack(LogUploadResponse mResponse);
}
