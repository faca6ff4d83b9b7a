/*
 * Drives contact card readers through android.device.IccManager: slot 0 is the user card, and
 * slots 1 to 8 all go through the single PSAM reader. Callers power up a slot first; openIcc tries
 * each level in VOLT until activation returns an ATR. Then exchangeApdu sends commands, and
 * powerDown closes the reader, nulls it and clears the matching power-up flag. The readers and the
 * lock are static, while the power-up flags and buffers belong to the lazily created singleton.
 * Only powerUp and isCardIn take the lock; exchangeApdu, powerDown and setPsamParameter run
 * without it.
 */
package com.selderix.sdk.insertcard;

import android.device.IccManager;
import android.os.RemoteException;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.SystemProperties;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class InsertCardHandlerImpl {
    private static final String TAG = InsertCardHandlerImpl.class.getSimpleName() + "===>";
    /**
     * Card type passed to every IccManager.open call.
     */
    private static final byte CARD_TYPE = 1;
    /**
     * A transmit result under 2 counts as failure, so any response returned holds at least two
     * bytes.
     */
    private static final int RETURN_SUCCESS_THRESHOLD = 2;
    public static final byte VOLT_3 = 1;
    public static final byte VOLT_5 = 2;
    public static final byte VOLT_18 = 3;
    /**
     * Order in which openIcc tries levels; the first one that activates ends the loop.
     */
    public static final byte[] VOLT = {VOLT_3, VOLT_5, VOLT_18};

    private static final byte ARRAY_FILL_VALUE = 0x00;
    private static final int STATUS_WORD_SIZE = 2;
    /**
     * The ATR buffer size also bounds valid power-up results: only 1 to 128 counts as powered.
     */
    private static final int ATR_BUFFER_SIZE = 128;
    private static final int APDU_SIZE_MAX_ICC = 65535;
    private static final int APDU_SIZE_MAX_PSAM = 258;
    /**
     * The output sizes bound the accepted apduTransmit result: a PSAM result above 258, or a
     * user-card result above 65538, yields null.
     */
    private static final int DATA_OUT_BUFFER_SIZE_PSAM = 258;
    private static final int DATA_OUT_BUFFER_SIZE_ICC = 65538;


    /**
     * Created on first getInstance call, with no lock around the null check.
     */
    public static InsertCardHandlerImpl insertCardHandler;

    public static InsertCardHandlerImpl getInstance() {
        if (insertCardHandler == null) {
            insertCardHandler = new InsertCardHandlerImpl();
        }
        return insertCardHandler;
    }

    /**
     * Shared by all instances; null means no reader is open for that kind of slot.
     */
    private static IccManager mICReader;
    private static IccManager mPSAMRreader;
    private byte[] dataOut;
    /**
     * Set only after a power-up that returns 1 to 128 ATR bytes; both exchangeApdu variants return
     * null while the slot's flag is false.
     */
    private boolean IS_PSAM_POWER_UP = false;
    private boolean IS_USER_POWER_UP = false;

    /**
     * Filled by activate in openIcc; isPSAMCardExists also passes it as the caller's atr array.
     */
    private byte[] atrBuffer = new byte[ATR_BUFFER_SIZE];
    /**
     * Status word written by apduTransmit; it is logged but never returned.
     */
    private byte[] sw = new byte[STATUS_WORD_SIZE];
    private static ReentrantLock lock = new ReentrantLock();


    /**
     * @param cardSlot 卡槽
     * @param atr      上电返回的atr数据
     * @return <p>--大于0: 表示上电后返回的 atr 长度，值为[1,128]</p>
     * <p>--小于0: 表示上电失败</p>
     */
    public int powerUp(byte cardSlot, byte[] atr) throws RemoteException {
        try {
            // Serialises powerUp with isCardIn; the reentrant lock lets the nested powerDown calls
            // run inside it.
            lock.lock();
            if (!validCardslot(cardSlot)) {
                return -1;
            }
            logfile.printLog(TAG + "powerUp:" + cardSlot);
            // If either flag is set, the requested slot's reader is closed before reopening. With
            // the user card up and slot 2 requested, only the PSAM reader is closed.
            if (IS_USER_POWER_UP || IS_PSAM_POWER_UP) {
                powerDown(cardSlot);
            }
            // Clears ATR bytes left from an earlier power-up.
            Arrays.fill(atrBuffer, ARRAY_FILL_VALUE);
            int ret = -1;
            if (cardSlot == 0) {//用户卡
                mICReader = new IccManager();
                ret = openIcc(mICReader, cardSlot, atr);
                // openIcc returns -1 for anything outside 0 to 128, so a result of 0 leaves the
                // flag false and is closed below.
                IS_USER_POWER_UP = ret > 0 && ret <= ATR_BUFFER_SIZE;
            } else if (cardSlot >= 1 && cardSlot <= 8) {
                mPSAMRreader = new IccManager();
                ret = openIcc(mPSAMRreader, cardSlot, atr);
                IS_PSAM_POWER_UP = ret > 0 && ret <= ATR_BUFFER_SIZE;
            }
            // A failed power-up closes the reader it opened, so no unpowered reader stays open.
            if (ret <= 0) {
                powerDown(cardSlot);
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the first ret bytes apduTransmit wrote, or null on a bad slot, an APDU that
     * verifyApdu rejects, an absent or unpowered reader, or an out-of-range result.
     */
    public byte[] exchangeApdu(byte cardSlot, byte[] apdu) throws RemoteException {
        logfile.printLog(TAG + "exchangeApdu: cardSlot=" + cardSlot);
        byte[] response;
        if (!validCardslot(cardSlot)) {
            return null;
        }
        if (cardSlot == 0) {//用户卡
            // The user-card APDU limit is 65535 bytes; the PSAM branch uses 258.
            if (!BytesUtil.verifyApdu(apdu, APDU_SIZE_MAX_ICC)) {
                return null;
            }
            logfile.printLog(TAG + "apdu:" + logfile.blockData(BytesUtil.bytes2HexString(apdu)));
            if (mICReader == null) {
                logfile.printLog(TAG + "mICReader is null");
                return null;
            }
            if (!IS_USER_POWER_UP) {
                logfile.printLog(TAG + "mICReader is not power up");
                return null;
            }
            // A new buffer is allocated on each call; resetDataBuff then zeroes it and sw, so a
            // status word from an earlier exchange is never logged here.
            dataOut = new byte[DATA_OUT_BUFFER_SIZE_ICC];
            resetDataBuff();
            int ret = mICReader.apduTransmit(apdu, apdu.length, dataOut, sw);
            logfile.printLog(TAG + "apduTransmit:" + ret);
            // ret 14 copies the first 14 bytes of dataOut. Because ret already stays within the
            // buffer size, the minimum below always picks ret.
            if (ret >= RETURN_SUCCESS_THRESHOLD && ret <= DATA_OUT_BUFFER_SIZE_ICC) {
                logfile.printLog(TAG + "sw:" + BytesUtil.bytes2HexString(sw));
                int length = ret < DATA_OUT_BUFFER_SIZE_ICC ? ret : DATA_OUT_BUFFER_SIZE_ICC;
                response = new byte[length];
                System.arraycopy(dataOut, 0, response, 0, response.length);
                logfile.printLog(TAG + "response:" + logfile.blockData(BytesUtil.bytes2HexString(response)));
                return response;
            } else {
                return null;
            }
        } else if (cardSlot >= 1 && cardSlot <= 8) {
            if (!BytesUtil.verifyApdu(apdu, APDU_SIZE_MAX_PSAM)) {
                return null;
            }
            logfile.printLog(TAG + "apdu:" + logfile.blockData(BytesUtil.bytes2HexString(apdu)));
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "mPSAMRreader is null");
                return null;
            }
            if (!IS_PSAM_POWER_UP) {
                logfile.printLog(TAG + "mPSAMRreader is not power up");
                return null;
            }
            dataOut = new byte[DATA_OUT_BUFFER_SIZE_PSAM];
            resetDataBuff();
            int ret = mPSAMRreader.apduTransmit(apdu, apdu.length, dataOut, sw);
            logfile.printLog(TAG + "apduTransmit:" + ret);
            // ret is capped at 258 here, so comparing it with the user-card size below still
            // yields ret.
            if (ret >= RETURN_SUCCESS_THRESHOLD && ret <= DATA_OUT_BUFFER_SIZE_PSAM) {
                logfile.printLog(TAG + "sw:" + BytesUtil.bytes2HexString(sw));
                int length = ret < DATA_OUT_BUFFER_SIZE_ICC ? ret : DATA_OUT_BUFFER_SIZE_ICC;
                response = new byte[length];
                System.arraycopy(dataOut, 0, response, 0, response.length);
                logfile.printLog(TAG + "response:" + logfile.blockData(BytesUtil.bytes2HexString(response)));
                return response;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * expectRspLen sizes the output buffer, and the response is min(ret, expectRspLen) bytes: 256
     * expected with ret 12 gives 12 bytes. A negative expectRspLen returns null.
     */
    public byte[] exchangeApdu(byte cardSlot, byte[] apdu, int expectRspLen) throws RemoteException {
        logfile.printLog(TAG + "exchangeApdu");
        byte[] response;
        if (!validCardslot(cardSlot)) {
            return null;
        }
        // The first check applies the user-card limit to every slot; PSAM slots are checked again
        // against 258 below. An expectRspLen of 0 gives an empty buffer and an empty response.
        if (!BytesUtil.verifyApdu(apdu, APDU_SIZE_MAX_ICC) || expectRspLen < 0) {
            return null;
        }
        // This local array hides the field, so resetDataBuff clears the field's earlier buffer and
        // sw, not this new zero-filled array.
        byte[] dataOut = new byte[expectRspLen];
        resetDataBuff();
        if (cardSlot == 0) {//用户卡
            if (!BytesUtil.verifyApdu(apdu, APDU_SIZE_MAX_ICC)) {
                return null;
            }
            logfile.printLog(TAG + "apdu:" + logfile.blockData(BytesUtil.bytes2HexString(apdu)));
            if (mICReader == null) {
                logfile.printLog(TAG + "mICReader is null");
                return null;
            }
            if (!IS_USER_POWER_UP) {
                logfile.printLog(TAG + "mICReader is not power up");
                return null;
            }
            int ret = mICReader.apduTransmit(apdu, apdu.length, dataOut, sw);
            logfile.printLog(TAG + "apduTransmit:" + ret);
            // The range check uses the fixed output size, not expectRspLen. ret 300 with 256
            // expected returns 256 bytes.
            if (ret >= RETURN_SUCCESS_THRESHOLD && ret <= DATA_OUT_BUFFER_SIZE_ICC) {
                logfile.printLog(TAG + "sw:" + BytesUtil.bytes2HexString(sw));
                int length = ret < expectRspLen ? ret : expectRspLen;
                response = new byte[length];
                System.arraycopy(dataOut, 0, response, 0, response.length);
                logfile.printLog(TAG + "response:" + logfile.blockData(BytesUtil.bytes2HexString(response)));
                return response;
            } else {
                return null;
            }
        } else if (cardSlot >= 1 && cardSlot <= 8) {
            if (!BytesUtil.verifyApdu(apdu, APDU_SIZE_MAX_PSAM)) {
                return null;
            }
            logfile.printLog(TAG + "apdu:" + logfile.blockData(BytesUtil.bytes2HexString(apdu)));
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "mPSAMRreader is null");
                return null;
            }
            if (!IS_PSAM_POWER_UP) {
                logfile.printLog(TAG + "PSAM1 is not power up");
                return null;
            }
            int ret = mPSAMRreader.apduTransmit(apdu, apdu.length, dataOut, sw);
            logfile.printLog(TAG + "apduTransmit:" + ret);
            // Same as the user-card path, but ret is bounded by 258.
            if (ret >= RETURN_SUCCESS_THRESHOLD && ret <= DATA_OUT_BUFFER_SIZE_PSAM) {
                logfile.printLog(TAG + "sw:" + BytesUtil.bytes2HexString(sw));
                int length = ret < expectRspLen ? ret : expectRspLen;
                response = new byte[length];
                System.arraycopy(dataOut, 0, response, 0, response.length);
                logfile.printLog(TAG + "response:" + logfile.blockData(BytesUtil.bytes2HexString(response)));
                return response;
            } else {
                return null;
            }
        }
        return null;

    }

    /**
     * @return <p>true: 表示卡存在</p>
     * <p>false: 表示卡不存在</p>
     */
    public boolean isCardIn() throws RemoteException {
        try {
            lock.lock();
            logfile.printLog(TAG + "isCardIn");
            // An unpowered user slot is opened at VOLT_3 just for detection and closed again
            // below. The open result is only logged, and detect runs either way. A powered reader
            // is reused as is.
            if (mICReader == null || !IS_USER_POWER_UP) {
                mICReader = new IccManager();
                int ret = mICReader.open((byte) 0, CARD_TYPE, VOLT_3);
                logfile.printLog(TAG + "open:" + ret);
            }
            int ret = mICReader.detect();
            logfile.printLog(TAG + "detect:" + ret);
            if (!IS_USER_POWER_UP) {
                powerDown((byte) 0);
            }
            // A detect result of 0 means a card is present.
            return ret == 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return <p>true: PSAM存在</p>
     * <p>false: PSAM不存在</p>
     */
    public boolean isPSAMCardExists(byte cardSlot) throws RemoteException {
        logfile.printLog(TAG + "isPSAMCardExists, cardSlot:" + cardSlot);
        if (cardSlot >= 1 && cardSlot <= 8) {
            // A powered PSAM reader is only asked to detect.
            if (mPSAMRreader != null && IS_PSAM_POWER_UP) {
                int ret = mPSAMRreader.detect();
                logfile.printLog(TAG + "detect:" + ret);
                return ret == 0;
            } else {
                // Otherwise it probes with a full power-up (locked inside powerUp) and always
                // powers down afterwards. Any ATR length above 0 counts as present.
                int ret = powerUp(cardSlot, atrBuffer);
                powerDown(cardSlot);
                return ret > 0;
            }
        } else {
            return false;
        }
    }

    /**
     * @param cardSlot 卡槽
     * @return <p>true: 表示通知成功</p>
     * <p>false: 表示通知失败</p>
     */
    public boolean powerDown(byte cardSlot) throws RemoteException {
        // Runs both nested in powerUp under the lock and directly without it.
        logfile.printLog(TAG + "powerDown, cardSlot:" + cardSlot);
        if (!validCardslot(cardSlot)) {
            return false;
        }
        if (cardSlot == 0) {//用户卡
            if (mICReader == null) {
                logfile.printLog(TAG + "mICReader is null");
                return false;
            }
            // The deactivate result is only logged; the return value reflects close alone. The
            // reader is nulled and the flag cleared even when close fails, so exchanges return
            // null until the next powerUp.
            int ret = mICReader.deactivate();
            logfile.printLog(TAG + "deactivate:" + ret);
            ret = mICReader.close();
            logfile.printLog(TAG + "close:" + ret);
            mICReader = null;
            IS_USER_POWER_UP = false;
            return ret == 0;
        } else if (cardSlot >= 1 && cardSlot <= 8) {
            if (mPSAMRreader == null) {
                logfile.printLog(TAG + "mPSAMRreader is null");
                return false;
            }
            // Closing the shared PSAM reader clears the power-up state for all of slots 1 to 8 at
            // once.
            int ret = mPSAMRreader.deactivate();
            logfile.printLog(TAG + "deactivate:" + ret);
            ret = mPSAMRreader.close();
            logfile.printLog(TAG + "close:" + ret);
            mPSAMRreader = null;
            IS_PSAM_POWER_UP = false;
            return ret == 0;
        }
        return false;
    }

    /**
     * psam 卡参数设置接口
     *
     * @param slot     psam卡槽。psam卡取值范围是[1,8]
     * @param vol      参数1：加电的电平，PSAM_VLOT_5表示加电电平为5V，PSAM_VOLT_3表示加电电平为3V
     * @param dataRate 参数2：数据传输的波特率，PSAM_RATE_9600表示波特率为9600bps，PSAM_RATE_38400表示波特率为38400bps，PSAM_RATE_115200表示波特率为115200bps
     * @param autoResp 参数3：PPS次数，建议设置为1
     * @param pps      参数4：PPS类型，0表示异步卡 / 自协商卡，1表示同步卡
     */
    public int setPsamParameter(int slot, int vol, int dataRate, int autoResp, int pps) {
        logfile.printLog(TAG + "setPsamParameter: slot=" + slot + ", vol=" + vol + ", dataRate=" + dataRate + ", autoResp=" + autoResp + ", pps=" + pps);
        int ret = -1;
        try {
            // If no reader exists, one is created without opening; a later powerUp on a PSAM slot
            // replaces it with a new IccManager instance.
            if (mPSAMRreader == null) {
                mPSAMRreader = new IccManager();
            }
            ret = mPSAMRreader.setParameter(slot, vol, dataRate, autoResp, pps);
            logfile.printLog(TAG + "setParameter:" + ret);
        } catch (Throwable e) {
            e.printStackTrace();
            logfile.printLog(TAG + "setParameter Throwable:" + e.getMessage());
        }
        return ret;
    }

    /**
     * For each level: open; for slot 0 require detect to return 0; then activate into atrBuffer,
     * stopping at the first result from 0 to 128. If VOLT_3 opening fails but VOLT_5 opens,
     * detects and activates with 19, the result is 19.
     */
    private int openIcc(IccManager iccManager, byte cardSlot, byte[] atr) {
        int ret = -1;
        for (int i = 0; i < VOLT.length; i++) {
            ret = iccManager.open(cardSlot, CARD_TYPE, VOLT[i]);
            logfile.printLog(TAG + "open volt=" + VOLT[i] + ":" + ret);
            if (ret == 0) {
                ret = iccManager.detect();
                logfile.printLog(TAG + "detect:" + ret);
                // PSAM slots go on to activate whatever detect returned; only the user card
                // requires detect to return 0.
                if (cardSlot != 0 || ret == 0) {
                    ret = iccManager.activate(atrBuffer);
                    logfile.printLog(TAG + "activate:" + ret);
                    if (ret >= 0 && ret <= ATR_BUFFER_SIZE) {
                        break;
                    } else {
                        logfile.printLog(TAG + "invalid activate code");
                        continue;
                    }
                }
            }
        }
        // Any final value outside 0 to 128, whichever step produced it, becomes -1. Zero is passed
        // through, and powerUp treats it as failure.
        if (ret < 0 || ret > ATR_BUFFER_SIZE) {
            return -1;
        }
        logfile.printLog(TAG + "atrBuffer:" + BytesUtil.bytes2HexString(atrBuffer, ret));
        if (atr != null) {
            // Copies min(atr.length, ret) bytes: a 32-byte atr with a 40-byte ATR receives 32. A
            // null atr skips the copy.
            int atrLen = atr.length < ret ? atr.length : ret;
            System.arraycopy(atrBuffer, 0, atr, 0, atrLen);
            logfile.printLog(TAG + "atr:" + BytesUtil.bytes2HexString(atr));
        }
        return ret;
    }

    private boolean validCardslot(int cardSlot) {
        logfile.printLog("validCardslot: cardSlot=" + cardSlot);
        // Valid slots are 0 to 8 inclusive.
        if (cardSlot < 0 || cardSlot > 8) {
            logfile.printLog(TAG + "invalid card slot:" + cardSlot + ", must be 0-8");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 重置数据缓冲区
     */
    private void resetDataBuff() {
        // Zeroes whatever buffer the dataOut field currently holds, plus sw.
        if (dataOut != null) {
            Arrays.fill(dataOut, ARRAY_FILL_VALUE);
        }
        if (sw != null) {
            Arrays.fill(sw, ARRAY_FILL_VALUE);
        }

    }

    public String getSIMConfig() {
        // Reads persist.radio.multisim.config with an empty default and upper-cases the result; it
        // does not touch any reader state.
        String simConfig = SystemProperties.getSystemProperty("persist.radio.multisim.config", "").toUpperCase();
        logfile.printLog(TAG + "getSIMConfig:" + simConfig);
        return simConfig;
    }

}
