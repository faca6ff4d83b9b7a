/*
 * Opens a serial device, reads from it on a background thread and reports received bytes and
 * timeouts to one SerialPortListener on the main thread. Each open method picks a device path,
 * gets the port from ApplicationPort, then starts ReadThread; send methods write to the port's
 * output stream only while that thread is alive. The path is either given, scanned from fixed /dev
 * nodes, or taken as the first readable and writable entry of a list. ReadThread and the timer
 * both post to SerialPortHandler, whose message code selects onReceive or onFail. close and
 * removeTimerCallbacks stop the thread through interrupt and the shared volatile isClose flag, and
 * discard pending messages.
 */
package com.selderix.serial.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.hw.SerialPort;
import com.selderix.hwserial.ApplicationPort;
import com.selderix.serial.common.GlobalConstant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.List;

public class SerialPortTool {
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * The reader thread doubles as connection state: send methods treat a null or dead thread as
     * not connected.
     */
    private ReadThread mReadThread;
    private SerialPortHandler mHandler;
    private final String TAG = SerialPortTool.class.getSimpleName();
    /**
     * Code for the timeout message; received data uses code 0, so the two must stay distinct.
     */
    private final int TimerMessageWhat = 1000;//计时器消息
    protected SerialPortListener mPortListener;//接口对象
    protected ApplicationPort mApplication;
    /**
     * Written by close and removeTimerCallbacks on the caller's thread and read by ReadThread's
     * loop, hence volatile.
     */
    private volatile boolean isClose = false;//是否已经关闭连接
    /**
     * A null or empty path makes open and the no-argument openSerialPort scan device nodes.
     */
    protected String mPathName = null;
    /**
     * Values below 1 are replaced with 9600 when opening.
     */
    protected int mSpeed = 9600;

    /**
     * Only stores the path and baud rate for a later open call. The handler is bound to the main
     * looper, so listener callbacks from this class run on the main thread.
     */
    public SerialPortTool(String pathName, int speed) {
        mApplication = new ApplicationPort();
        this.mPathName = pathName;
        this.mSpeed = speed;
        if (mHandler == null) {
            mHandler = new SerialPortHandler(this, Looper.getMainLooper());
        }
    }

    /**
     * Leaves the path null and speed 9600, so a later open scans for a device unless the list
     * overload of openSerialPort is used.
     */
    public SerialPortTool() {
        mApplication = new ApplicationPort();
        if (mHandler == null) {
            mHandler = new SerialPortHandler(this, Looper.getMainLooper());
        }
    }

    /**
     * Code 0 carries the received byte array in obj. The timer code reports TimeOut as the string
     * "7" with "Time out". Other codes are ignored, and both cases are dropped when no listener is
     * set.
     */
    private void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                LogHelper.i(TAG, "" + "SerialPortTool onReceive start !!!");
                if (null != mPortListener) {
                    mPortListener.onReceive((byte[]) msg.obj);
                }
                break;
            case TimerMessageWhat://计时器消息
                LogHelper.v(TAG, "" + "SerialPortTool Time Out !!!");
                if (null != mPortListener) {
                    mPortListener.onFail(String.valueOf(GlobalConstant.SerialPortResp.TimeOut), GlobalConstant.getErrorMessage(GlobalConstant.SerialPortResp.TimeOut));
                }
                break;
        }
    }

    /**
     * Replaces any earlier listener; close sets it back to null, so a reopened port needs it set
     * again.
     */
    public void setOnListener(SerialPortListener listener) {
        this.mPortListener = listener;
    }

    /**
     * Returns null when the port is open and the reader has started, otherwise a Chinese text
     * chosen by exception type. With no path it tries /dev/ttyUSB0 to /dev/ttyUSB9, then
     * /dev/ttyHSL0 and /dev/ttyHSL1, keeping the first node that is both readable and writable. If
     * none qualifies, the empty path is passed to getSerialPort as is.
     */
    public String open() {
        String ret = null;
        try {
            if (mSpeed < 1) {
                mSpeed = 9600;
            }
            if (TextUtils.isEmpty(mPathName)) {
                for (int i = 0; i < 10; i++) {
                    File file = new File("/dev/ttyUSB" + i);
                    if (file.canRead() && file.canWrite()) {
                        mPathName = "/dev/ttyUSB" + i;
                        LogHelper.e("SerialPort", "3 canRead() and  canWrite()   mPathName == " + mPathName);
                        break;
                    }
                }
                if (TextUtils.isEmpty(mPathName)) {
                    for (int i = 0; i < 2; i++) {
                        File file = new File("/dev/ttyHSL" + i);
                        if (file.canRead() && file.canWrite()) {
                            mPathName = "/dev/ttyHSL" + i;
                            LogHelper.e("SerialPort", "4 canRead() and  canWrite()   mPathName == " + mPathName);
                            break;
                        }
                    }
                }
            }
            // Any exception here skips starting the reader. InvalidParameterException extends
            // IllegalArgumentException, so it is caught first to keep its own message.
            mSerialPort = mApplication.getSerialPort(mPathName, mSpeed);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            /* Create a receiving thread */
            mReadThread = new ReadThread();
            // Started only after mInputStream is assigned, since the thread returns at once if it
            // finds the stream null.
            mReadThread.start();
            return ret;
        } catch (InvalidParameterException e) {
            e.printStackTrace();
            ret = "无效的串口参数";
        } catch (SecurityException e) {
            e.printStackTrace();
            ret = "无串口读写权限";
        } catch (IOException e) {
            e.printStackTrace();
            ret = "IO异常";
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ret = "串口参数不正确";
        } catch (Exception e) {
            e.printStackTrace();
            ret = "异常";
        }
        return ret;
    }


    /**
     * 打开串口
     *
     * @return int 0:success,other error;
     **/
    public int openSerialPort() {
        // Same flow as open, but scans only /dev/ttyUSB0 to /dev/ttyUSB8 before the two ttyHSL
        // nodes. It returns Success, the code matching the exception type, or Unknown for any
        // other exception.
        int iRet = GlobalConstant.SerialPortResp.Unknown;
        try {
            if (mSpeed < 1) {
                mSpeed = 9600;
            }
            if (TextUtils.isEmpty(mPathName)) {
                for (int i = 0; i < 9; i++) {
                    File file = new File("/dev/ttyUSB" + i);
                    if (file.canRead() && file.canWrite()) {
                        mPathName = "/dev/ttyUSB" + i;
                        LogHelper.e("SerialPort", "3 canRead() and  canWrite()   mPathName == " + mPathName);
                        break;
                    }
                }
                if (TextUtils.isEmpty(mPathName)) {
                    for (int i = 0; i < 2; i++) {
                        File file = new File("/dev/ttyHSL" + i);
                        if (file.canRead() && file.canWrite()) {
                            mPathName = "/dev/ttyHSL" + i;
                            LogHelper.e("SerialPort", "4 canRead() and  canWrite()   mPathName == " + mPathName);
                            break;
                        }
                    }
                }
            }

            mSerialPort = mApplication.getSerialPort(mPathName, mSpeed);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            /* Create a receiving thread */
            mReadThread = new ReadThread();
            mReadThread.start();
            iRet = GlobalConstant.SerialPortResp.Success;
        } catch (InvalidParameterException e) {
            e.printStackTrace();
            iRet = GlobalConstant.SerialPortResp.InvalidParameter;
        } catch (SecurityException e) {
            e.printStackTrace();
            iRet = GlobalConstant.SerialPortResp.PermissionDenied;
        } catch (IOException e) {
            e.printStackTrace();
            iRet = GlobalConstant.SerialPortResp.IoException;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            iRet = GlobalConstant.SerialPortResp.ParameterError;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iRet;
    }

    /**
     * 打开串口
     *
     * @return int 0:success,other error;
     **/
    public int openSerialPort(List<String> pathNameList, int speed) {
        // Returns Unknown for a null or empty list, and PermissionDenied when no entry is both
        // readable and writable.
        int iRet = GlobalConstant.SerialPortResp.Unknown;
        try {
            // Clearing the path first means a path from an earlier open is not reused when no list
            // entry qualifies.
            this.mPathName = "";
            this.mSpeed = speed;
            if (mSpeed < 1) {
                mSpeed = 9600;
            }
            if (pathNameList == null || pathNameList.size() == 0) {
                //参数异常
                return iRet;
            } else {
                //轮询串口节点，取第一个可读写的
                for (int i = 0; i < pathNameList.size(); i++) {
                    LogHelper.e(TAG, "item " + i + ":" + pathNameList.get(i));
                    File file;
                    // If checking one entry throws, for example when a null element makes File
                    // throw, the error is logged and the scan moves on to the next entry.
                    try {
                        file = new File(pathNameList.get(i));
                        // For ["/dev/ttyS1", "/dev/ttyS3"] with only the second readable and
                        // writable, mPathName becomes /dev/ttyS3. The port then opens at speed, or
                        // at 9600 if speed is below 1.
                        if (file.canRead() && file.canWrite()) {
                            this.mPathName = pathNameList.get(i);
                            LogHelper.e("SerialPort", "3 canRead() and  canWrite()   mPathName == " + mPathName);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (TextUtils.isEmpty(mPathName)) {
                    //未打开成功或者未找到
                    return GlobalConstant.SerialPortResp.PermissionDenied;
                }

                mSerialPort = mApplication.getSerialPort(mPathName, mSpeed);
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                /* Create a receiving thread */
                mReadThread = new ReadThread();
                mReadThread.start();
                iRet = GlobalConstant.SerialPortResp.Success;
            }
        } catch (InvalidParameterException e) {
            e.printStackTrace();
            iRet = GlobalConstant.SerialPortResp.InvalidParameter;
        } catch (SecurityException e) {
            e.printStackTrace();
            iRet = GlobalConstant.SerialPortResp.PermissionDenied;
        } catch (IOException e) {
            e.printStackTrace();
            iRet = GlobalConstant.SerialPortResp.IoException;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            iRet = GlobalConstant.SerialPortResp.ParameterError;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iRet;
    }

    /**
     * 关闭串口
     *
     * @return 0:成功，-1:异常
     */
    public int close() {
        // Sets isClose and interrupts the reader, which ends when its loop next checks them or
        // when its sleep is interrupted. The port itself is closed through ApplicationPort.
        LogHelper.e("close", "close start");
        try {
            isClose = true;
            if (mReadThread != null) {
                mReadThread.interrupt();
            }
            LogHelper.e("close", "closeSerialPort start");
            if (mApplication != null) {
                mApplication.closeSerialPort();
            }
            LogHelper.e("close", "closeSerialPort end");
            mPortListener = null;
            mSerialPort = null;
            mReadThread = null;
            // Drops queued receive messages and any pending timeout along with the listener, so
            // nothing more is reported after close.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            LogHelper.e("close", "close end");
            return GlobalConstant.SerialPortResp.Success;
        } catch (Exception e) {
            e.printStackTrace();
            return GlobalConstant.SerialPortResp.Unknown;
        }

    }

    /**
     * 发送数据
     *
     * @param SendBuff 发送的数据
     * @param len      发送数据长度
     * @return 成功返回null，否则返回错误信息
     */
    public String sendData(byte[] SendBuff, int len) {
        // Rejects a null array, an empty array or a non-positive length. len must not exceed
        // SendBuff.length, or arraycopy throws an IndexOutOfBoundsException that is not caught
        // here.
        if (SendBuff == null || SendBuff.length <= 0 || len <= 0) {
            return GlobalConstant.getErrorMessage(GlobalConstant.SerialPortResp.InvalidParameter);
        }

        //尚未初始化读取线程，或者读取线程已结束
        if (mReadThread == null || !mReadThread.isAlive()) {
            return GlobalConstant.getErrorMessage(GlobalConstant.SerialPortResp.NotConnected);
        }
        // Only the first len bytes are written: for a 10-byte array and len 4, bytes 0 to 3 go out
        // in one write followed by flush.
        byte[] wBuff = new byte[len];
        System.arraycopy(SendBuff, 0, wBuff, 0, len);
        try {
            mOutputStream.write(wBuff);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // On write failure the result is "Failed to send: " plus the exception text; null
            // means the bytes were written.
            return GlobalConstant.getErrorMessage(GlobalConstant.SerialPortResp.FailedToSend) + ": " + e.getMessage();
        }

        return null;
    }

    /**
     * 发送数据
     *
     * @param SendBuff 发送的数据
     * @param len      发送数据长度
     * @return GlobalConstant.SerialPortResp 中的结果码
     */
    public int sendBuffData(byte[] SendBuff, int len) {
        if (SendBuff == null || SendBuff.length <= 0 || len <= 0) {
            return GlobalConstant.SerialPortResp.InvalidParameter;
        }
        // Stays NotConnected unless the reader is alive, so a closed port returns 5 without
        // touching the stream.
        int iRet = GlobalConstant.SerialPortResp.NotConnected;
        //尚未初始化读取线程，或者读取线程已结束
        if (mReadThread != null && mReadThread.isAlive()) {
            byte[] wBuff = new byte[len];
            System.arraycopy(SendBuff, 0, wBuff, 0, len);
            try {
                mOutputStream.write(wBuff);
                mOutputStream.flush();
                iRet = GlobalConstant.SerialPortResp.Success;
            } catch (IOException e) {
                e.printStackTrace();
                iRet = GlobalConstant.SerialPortResp.FailedToSend;
                LogHelper.e(TAG, "" + "sendBuffData ee:" + e.toString());
            }
        }

        return iRet;
    }


    /**
     * 发送数据
     *
     * @param SendBuff 发送的数据
     * @param len      发送数据长度
     * @param timeOut  超时时间（未使用）
     * @return GlobalConstant.SerialPortResp 中的结果码
     */
    public int sendBuffData(byte[] SendBuff, int len, int timeOut) {
        // Gives the same result codes as the two-argument overload for the same input.
        if (SendBuff == null || SendBuff.length <= 0 || len <= 0) {
            return GlobalConstant.SerialPortResp.InvalidParameter;
        }
        int iRet = GlobalConstant.SerialPortResp.NotConnected;
        //尚未初始化读取线程，或者读取线程已结束
        if (mReadThread != null && mReadThread.isAlive()) {
            byte[] wBuff = new byte[len];
            System.arraycopy(SendBuff, 0, wBuff, 0, len);
            try {
                mOutputStream.write(wBuff);
                mOutputStream.flush();
                iRet = GlobalConstant.SerialPortResp.Success;
            } catch (IOException e) {
                e.printStackTrace();
                iRet = GlobalConstant.SerialPortResp.FailedToSend;
                LogHelper.e(TAG, "" + "sendBuffData ee:" + e.toString());
            }
        }
        return iRet;
    }

    /**
     * 启动计时器，超时后通过监听器的 onFail 回调超时
     *
     * @param timeOut 超时时间，单位秒
     */
    public void startTimer(int timeOut) {
        LogHelper.e(TAG, "startTimer" + timeOut);
        if (mHandler != null) {
            // The delay is timeOut times 1000 ms, so 5 gives 5000 ms. Handler treats a negative
            // delay as zero. Each call queues another timeout message rather than replacing an
            // earlier one.
            mHandler.sendEmptyMessageDelayed(TimerMessageWhat, timeOut * 1000);
        }
    }

    /**
     * 清除计时器任务
     */
    public void cancelTimer() {
        LogHelper.e(TAG, "cancelTimer");
        if (mHandler != null) {
            // Removes every queued timeout message, however many startTimer calls are pending.
            mHandler.removeMessages(TimerMessageWhat);
        }
    }

    /**
     * Each pass reads up to 1026 bytes and posts a copy trimmed to the bytes read as message code
     * 0, so the listener never sees unused buffer bytes.
     */
    protected class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Clears a flag left by an earlier close or removeTimerCallbacks, so the reader of a
            // newly opened port can loop.
            isClose = false;
            while (!isInterrupted() && !isClose) {
                try {
                    int RecvLen = 0;
                    byte[] buffer = new byte[1026];
                    if (mInputStream == null) return;
                    // A result of 0 or -1 leads to a 100 ms sleep before the next read.
                    RecvLen = mInputStream.read(buffer);
                    if (RecvLen > 0 && mHandler != null) {
                        byte[] resultByte = new byte[RecvLen];
                        System.arraycopy(buffer, 0, resultByte, 0, RecvLen);
                        Message recvMsg = new Message();
                        recvMsg.what = 0;
                        recvMsg.obj = resultByte;
                        mHandler.sendMessage(recvMsg);
                    } else {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // Any exception ends the thread, including InterruptedException when the
                    // thread is interrupted during the sleep. After that, send methods report
                    // NotConnected.
                    e.printStackTrace();
                    LogHelper.e(TAG, "" + "ReadThread e:" + e.toString());
                    return;
                }
            }
        }
    }

    /**
     * 防止Handler泄露的句柄，通过弱引用方式调用外部类
     */
    private static class SerialPortHandler extends Handler {
        /**
         * Holding the tool weakly lets it be collected while messages are still queued; messages
         * handled after that are dropped.
         */
        private WeakReference<SerialPortTool> mSerialPortToolWR;

        public SerialPortHandler(SerialPortTool mSerialPortTool, Looper looper) {
            super(looper);
            mSerialPortToolWR = new WeakReference<SerialPortTool>(mSerialPortTool);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mSerialPortToolWR.get() != null) {
                mSerialPortToolWR.get().onHandleMessage(msg);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Stops the reader and discards all queued messages, the timer included. Unlike close, it
     * keeps the listener and does not call closeSerialPort.
     */
    public void removeTimerCallbacks() {
        LogHelper.w(TAG, "removeTimerCallbacks");
        try {
            isClose = true;
            if (mHandler != null) {
                mHandler.removeMessages(TimerMessageWhat);
                mHandler.removeCallbacksAndMessages(null);
            }
            if (mReadThread != null) {
                mReadThread.interrupt();
                mReadThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored speed, which the open methods change to 9600 when it was below 1.
     */
    public int getCurrentSpeed() {
        return mSpeed;
    }

    /**
     * After a scan this is the chosen node; it is empty when the list overload of openSerialPort
     * found no usable entry.
     */
    public String getPathName() {
        return mPathName;
    }
}
