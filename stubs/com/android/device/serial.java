// Stand-in for the terminal framework's fd-style serial port driver (com.android.device.serial). It
// opens the device path it is given (a tty or a pty) and reads/writes it with plain file
// streams; line settings are only logged. Descriptors are process-wide and, as the kernel's, take the
// lowest free number, so a closed one is reused. Logs under "serial".
package com.android.device;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class serial {
    private static final String TAG = "serial";
    private static final Map<Integer, FileInputStream> INS = new HashMap<>();
    private static final Map<Integer, FileOutputStream> OUTS = new HashMap<>();

    public int open(String path, int bps, int flowCtrl, int dataBits, int stopBits, int parity) {
        try {
            FileInputStream in = new FileInputStream(path);
            FileOutputStream out = new FileOutputStream(path);
            synchronized (INS) {
                int fd = 3;
                while (INS.containsKey(fd)) {
                    fd++;
                }
                INS.put(fd, in);
                OUTS.put(fd, out);
                Log.i(TAG, "open " + path + " " + bps + " " + dataBits + (char) parity + stopBits + " flow " + flowCtrl + " -> " + fd);
                return fd;
            }
        } catch (IOException e) {
            Log.e(TAG, "open " + path + ": " + e.getMessage());
            return -1;
        }
    }

    public int close(int fd) {
        FileInputStream in;
        FileOutputStream out;
        synchronized (INS) {
            in = INS.remove(fd);
            out = OUTS.remove(fd);
        }
        if (in == null) {
            return -1;
        }
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            return -1;
        }
        Log.i(TAG, "close " + fd);
        return 0;
    }

    public int write(int fd, byte[] buf, int len) {
        try {
            FileOutputStream out = stream(OUTS, fd);
            out.write(buf, 0, len);
            out.flush();
            Log.i(TAG, "write " + fd + " " + len);
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Waits up to timeoutSeconds for input; returns the bytes read, 0 on timeout, -1 on error. */
    public int read(int fd, byte[] buf, int len, int timeoutSeconds) {
        try {
            FileInputStream in = stream(INS, fd);
            long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
            while (in.available() <= 0) {
                if (System.currentTimeMillis() >= end) {
                    return 0;
                }
                Thread.sleep(10);
            }
            int n = in.read(buf, 0, Math.min(len, in.available()));
            Log.i(TAG, "read " + fd + " " + n);
            return n;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    /** Drops pending input. */
    public int flush(int fd) {
        try {
            FileInputStream in = stream(INS, fd);
            in.read(new byte[in.available()]);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Input bytes pending (> 0), 0 when empty, -1 on error; output is never held back. */
    public int isEmpty(int fd, int input) {
        try {
            stream(OUTS, fd);
            return input == 1 ? stream(INS, fd).available() : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static <T> T stream(Map<Integer, T> map, int fd) throws IOException {
        synchronized (INS) {
            T s = map.get(fd);
            if (s == null) {
                throw new IOException("bad fd " + fd);
            }
            return s;
        }
    }
}
