// Stand-in for the terminal framework's stream-style serial port (com.android.hw.SerialPort). It opens
// the device file it is given (a tty or a pty) for reading and writing; the baud rate and
// flags are only logged. Logs under "SerialPort".
package com.android.hw;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private static final String TAG = "SerialPort";
    private final FileInputStream in;
    private final FileOutputStream out;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (device.exists() && !(device.canRead() && device.canWrite())) {
            throw new SecurityException("no read/write permission on " + device);
        }
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
        Log.i(TAG, "open " + device + " " + baudrate + " flags " + flags);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
        Log.i(TAG, "close");
    }
}
