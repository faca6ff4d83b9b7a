/*
 * Wraps two secure-element calls of SEManager, building a new SEManager for each call, logging the
 * inputs and result through LogFile, and passing the result code back unchanged. encryptWithPEK
 * fills the caller's out, outLen, ksn and ksnLen arrays and then logs what they hold.
 * downloadKeyDukpt loads DUKPT key material into the given key index. Neither method checks its
 * result code, so callers must test it themselves.
 */
package com.selderix.utils;

import android.device.SEManager;

import com.selderix.i9000s.api.emv.Funs;
import com.selderix.log.LogFile;

public class EncryptUtil {

    private static final String TAG = "PinPadProviderImpl===>";

    /**
     * Encrypts data with the PEK through SEManager.
     *
     * @param keyType
     *            key type
     * @param keySetNum
     *            key set id
     * @param data
     *            data to be encrypted
     * @param dataLen
     *            data length
     * @param out
     *            encrypted data output
     * @return result code of SEManager
     */
    public static int encryptWithPEK(int keyType, int keySetNum, byte[] data, int dataLen, byte[] out, int[] outLen, byte[] ksn, int[] ksnLen) {
        LogFile.printLog(TAG + "encryptWithPEK, keyType:" + keyType  + ", keySetNum:" + keySetNum);
        // out and ksn are filled in place, so the caller must size them beforehand; the length
        // logged afterwards is the array size, not outLen[0].
        int iRet = (new SEManager()).encryptWithPEK(keyType, keySetNum, data, dataLen, out, outLen, ksn, ksnLen);
        LogFile.printLog(TAG + "encryptWithPEK:" + iRet);
        if (out == null) {
            LogFile.printLog(TAG + "encryptWithPEK, outKsn: NULL");
        } else {
            LogFile.printLog(TAG + "encryptWithPEK, outData length:" + out.length);
        }
        if (ksn == null) {
            LogFile.printLog(TAG + "encryptWithPEK, outKsn: NULL");
        } else {
            LogFile.printLog(TAG + "encryptWithPEK, outKsn:" + Funs.bytesToHexString(ksn));
        }
        return iRet;
    }

    public static int downloadKeyDukpt(int keyIndex, byte[] BDK, int lenBDK, byte[] KSN, int lenKSN, byte[] IPEK, int lenIPEK) {
        LogFile.printLog(TAG + "downloadKeyDukpt, keyIndex:" + keyIndex);
        // These null checks only log, and the download still goes ahead with the null arrays.
        if (BDK == null) {
            LogFile.printLog(TAG + "downloadKeyDukpt, Bdk:NULL");
        }
        if (KSN == null) {
            LogFile.printLog(TAG + "downloadKeyDukpt, Ksn:NULL");
        }
        if (IPEK == null) {
            LogFile.printLog(TAG + "downloadKeyDukpt, bsIpek:NULL");
        }
        int iRet = (new SEManager()).downloadKeyDukpt(keyIndex, BDK, lenBDK, KSN, lenKSN, IPEK, lenIPEK);
        LogFile.printLog(TAG + "downloadKeyDukpt:" + iRet);
        return iRet;
    }
}
