package com.selderix.hwserial;

import com.android.hw.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Holds the serial port of one SerialPortTool: opened on the first request, then reused until
 * closeSerialPort().
 */
public class ApplicationPort {
    private SerialPort mSerialPort = null;

    public SerialPort getSerialPort(String path, int baudrate) throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            // No readable node was found, or the caller gave none
            if (path == null || path.length() == 0) {
                throw new InvalidParameterException();
            }
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }
}
