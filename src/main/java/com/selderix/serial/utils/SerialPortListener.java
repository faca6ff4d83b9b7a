package com.selderix.serial.utils;

/**
 * Receives what a SerialPortTool reads, on the main looper.
 */
public interface SerialPortListener {
    /** A chunk of received bytes (at most 1026). */
    void onReceive(byte[] data);

    /** errCode is a GlobalConstant.SerialPortResp code as text, e.g. "7" with "Time out". */
    void onFail(String errCode, String errMsg);
}
