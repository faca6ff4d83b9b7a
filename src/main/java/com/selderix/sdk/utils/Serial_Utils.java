/*
 * Static wrapper around one native serial object and one shared file descriptor, fd, so only one
 * port is open at a time. openSerial must run first: it creates the native object and sets fd, and
 * every later read, write, flush, isEmpty or close works on that fd. Called before openSerial,
 * those methods throw on the null object internally and return -1. Each method reports -1 when an
 * exception occurs.
 */
package com.selderix.sdk.utils;

import android.util.Log;

import com.android.device.serial;
import com.selderix.file.logfile;

import java.io.File;

public class Serial_Utils {
    private static final String TAG = "SerialUtils";

    private static serial mSerial = null;
    private static Serial_Utils mSerialUtils = null;
    /**
     * Descriptor of the open port, shared by all methods; -1 means no port is open.
     */
    static int fd = -1;

    public static Serial_Utils getInstance() {
        if (mSerialUtils == null) {
            mSerialUtils = new Serial_Utils();
        }
        return mSerialUtils;
    }

    public static int openSerial(String port_path, int bps, int flow_ctrl, int databits, int stopbits, int parity) {
        if (mSerial == null) {
            mSerial = new serial();
        }
        Log.e(TAG, "PORT_PATH: " + port_path + ", bps: " + bps + ", flow_ctrl: " + flow_ctrl + ", databits: " + databits + ", stopbits: " + stopbits + ", parity: " + parity);

        try {
            File portFile = new File(port_path);
            if (mSerial != null) {
                // Any previously opened port is closed first, so a second openSerial replaces the
                // old port instead of leaking it; fd is then -1 until a new open succeeds.
                mSerial.close(fd);
                fd = -1;
            }
            // If the path cannot be both read and written, no open is attempted and -1 is
            // returned.
            if (portFile.canRead() && portFile.canWrite()) {
                fd = mSerial.open(port_path, bps, flow_ctrl, databits, stopbits, parity);
            }
            Log.e(TAG, "openSerialPort: fd = " + fd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fd;
    }

    public static int writeSerial(byte[] sendbuf, int sendlen) {
        int write = -1;
        try {
            logfile.printLog(TAG + "===writeSerial: start");
            // Uses whatever port the last openSerial left in fd; if that open failed, fd is -1.
            write = mSerial.write(fd, sendbuf, sendlen);
            logfile.printLog(TAG + "===writeSerial: write ret = " + write);
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "===Exception: " + e.getMessage());
        }
        return write;
    }

    // timeOut is given in milliseconds and rounded up to whole seconds for the native read
    public static int readSerial(byte[] rbuf, int readlen, int timeOut) {
        int RecBufLen = -1;
        try {
            logfile.printLog(TAG + "===readSerial: start");
            // timeSec holds whole seconds. For example, 1500 ms gives 2, 1000 gives 1, 0 gives 0,
            // and -1500 gives 0.
            int timeSec = timeOut / 1000;
            if (timeOut % 1000 != 0) {
                timeSec = timeSec + 1;
            }
            // timeSec is passed on to the native read as whole seconds.
            RecBufLen = mSerial.read(fd, rbuf, readlen, timeSec);
            // The whole buffer is logged as hex, not just the RecBufLen bytes that were read.
            logfile.printLog(TAG + "===readSerial: read len = " + RecBufLen + ", read rbuf = " + BytesUtil.bytes2HexString(rbuf));
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "===Exception: " + e.getMessage());
        }
        return RecBufLen;
    }

    /**
     * flush
     */
    public static int flush() {
        int iRet = -1;
        try {
            iRet = mSerial.flush(fd);
            logfile.printLog(TAG + "===flush: " + iRet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }

    /**
     * Queries whether the serial buffer is empty, -1 on failure
     */
    public static int isEmpty(int input) {
        int iRet = -1;
        try {
            // input is passed through unchanged together with the shared fd.
            iRet = mSerial.isEmpty(fd, input);
            logfile.printLog(TAG + "===isEmpty: " + iRet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }

    /**
     *  Closing serial port
     */
    public static int close() {
        int iRet = -1;
        try {
            // fd is reset, so a later openSerial does not close the number again once it is reused.
            iRet = mSerial.close(fd);
            fd = -1;
            logfile.printLog(TAG + "===close: " + iRet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }
}
