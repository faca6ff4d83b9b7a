/*
 * Drives one serial port through the Serial_Utils singleton. open maps a numeric parity code to a
 * character, stores the settings and keeps the returned descriptor in mFD. clearInputBuffer and
 * isBufferEmpty refuse to work until open has produced a non-negative descriptor, and close resets
 * it to -1, so calls go open, then I/O, then close. read and write pass straight to Serial_Utils
 * without checking mFD, and turn any negative native result into -1.
 */
package com.selderix.smartpos.device.core;

import android.text.TextUtils;
import android.util.Log;

import com.selderix.sdk.utils.Funs;
import com.selderix.sdk.utils.Serial_Utils;

public class SerialPortDriverImpl {

    private static final String TAG = SerialPortDriverImpl.class.getSimpleName();

    private int port = -1;
    private int mFD = -1;
    private int bps = 115200;
    private int dbits = 8;
    private char par = 'N';
    private int stop = 1;

    /**
     * Creates the shared instance on the first call and hands back that same object on every later
     * call.
     */
    public static SerialPortDriverImpl getInstance() {
        if (mSerialPortDriverImpl == null) {
            mSerialPortDriverImpl = new SerialPortDriverImpl();
        }
        return mSerialPortDriverImpl;
    }

    public static SerialPortDriverImpl mSerialPortDriverImpl;

    public boolean open(String portPath, int bps, int par, int dbs) throws Exception {
        Log.d(TAG, "portPath: " + portPath);
        Log.d(TAG, "init，" + "bps：" + bps + "，par：" + par + "，dbs：" + dbs);
        if (TextUtils.isEmpty(portPath)) {
            return false;
        }
        // Parity code 0 gives 'N', 1 gives 'E' and 2 gives 'O'; any other value, such as 5, keeps
        // the default 'N'.
        char pars = 'N';
        if (par == 0) {
            pars = 'N';
        } else if (1 == par) {
            pars = 'E';
        } else if (2 == par) {
            pars = 'O';
        }
        this.bps = bps;
        this.par = pars;
        this.dbits = dbs;
        // Stop bits go down as a fixed 1 here rather than from the stop field.
        mFD = Serial_Utils.getInstance().openSerial(portPath, bps, 0, dbs, 1, pars);
        Log.d(TAG, "nativeOpen：" + mFD);
        if (mFD < 0) {
            return false;
        }
        return true;
    }

    public boolean close() throws Exception {
        Log.d(TAG, "：close");
        int iRet = Serial_Utils.getInstance().close();
        Log.d(TAG, "===close：" + iRet);
        // mFD is cleared even when the native close fails, and the method reports true in every
        // case.
        mFD = -1;
        return true;
    }

    public boolean clearInputBuffer() throws Exception {
        Log.d(TAG, "===clearInputBuffer()");
        if (mFD < 0) {
            return false;
        }
        int iRet = Serial_Utils.getInstance().flush();
        Log.d(TAG, "===nativeFlush：" + iRet);
        if (iRet != 0) {
            return false;
        }
        return true;
    }

    public boolean isBufferEmpty(boolean input) throws Exception {
        Log.d(TAG, "：isBufferEmpty，arg0：" + input);
        if (mFD < 0) {
            return false;
        }
        int iRet = Serial_Utils.getInstance().isEmpty(input ? 1 : 0);
        Log.d(TAG, "：nativeIsEmpty：" + iRet);
        // A positive native result means data is still waiting, so the answer is false; zero or a
        // negative code both count as empty.
        if (iRet > 0) {
            return false;
        }
        return true;
    }

    public int read(byte[] buffer, int timeOut) throws Exception {
        if (buffer == null || buffer.length <= 0) {
            Log.d(TAG, "：read===buffer is null");
            return -1;
        }
        Log.d(TAG, "：read===buff in===length：" + buffer.length + "，value：" + Funs.bytesToHexString(buffer) + "，timeOut：" + timeOut);
        // The whole buffer length is the most bytes asked for, and the native count comes back as
        // is, for example 4 from a 16-byte buffer.
        int iRet = Serial_Utils.getInstance().readSerial(buffer, buffer.length, timeOut);
        Log.d(TAG, "：nativeRecv：" + iRet);
        Log.d(TAG, "：read===buffer out===length：" + buffer.length
                + "，value：" + Funs.bytesToHexString(buffer));
        if (iRet < 0) {
            return -1;
        }
        return iRet;
    }

    public int write(byte[] data, int timeOut) throws Exception {
        Log.d(TAG, "：write===data：" + Funs.bytesToHexString(data) + "，timeOut：" + timeOut);
        if (data != null && data.length > 0) {
            Log.d(TAG, "write length: " + data.length);
            int iRet = Serial_Utils.getInstance().writeSerial(data, data.length);
            Log.d(TAG, "nativeSend：" + iRet);
            if (iRet < 0) {
                return -1;
            }
        } else {
            return -1;
        }
        // On success the caller's full length is reported, not the count returned by writeSerial.
        return data.length;
    }


}
