/*
 * Wraps the device's secure element and PED services for a PIN pad. It covers loading and deleting
 * master/session keys, TR-31 and DUKPT key injection, DES/AES/SM4 encryption and MAC, PIN entry
 * with callback translation, and RSA key operations. Public methods check their inputs with the
 * private verify helpers and map the caller's key type 0-4 to the internal type through
 * convertKeyTypeToInternel, based on the static mAlg. They then call SEManager or Ped and record
 * the outcome with setLastError. The singleton, mSeManager, mAlg and the last error code and
 * message are static and shared, so getLastErrorCode reflects whichever call ran last. getInstance
 * should run before key calls, because several methods use mSeManager without creating it.
 */
package com.selderix.sdk.pinpad;

import android.device.DeviceManager;
import android.device.SEManager;
import android.os.Bundle;
import android.os.IInputActionListener;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.listener.OfflinePinInputListener;
import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.pinpad.utils.Constant;
import com.selderix.sdk.pinpad.utils.KeyUsage;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;
import com.selderix.sdk.utils.SystemProperties;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class PinPadProviderImpl {

    /**
     * Prefix put before every log line written through logfile.printLog here, so entries read as
     * the simple class name, then ===>, then the message.
     */
    private static final String TAG = PinPadProviderImpl.class.getSimpleName() + "===>";

    /**
     * Lazily created instance handed out by getInstance. The constructor is public, so other
     * instances can exist, but all of them share the static state below.
     */
    public static PinPadProviderImpl pinPadProvider;
    /**
     * Secure-element handle shared by every instance. Some methods create it on demand when it is
     * null. Others, such as deleteKey, loadDukptBlob, the KSN readers and the RSA calls,
     * dereference it directly and depend on getInstance or an earlier call having created it.
     */
    public static SEManager mSeManager = null;

    /**
     * Local error codes 100-106, returned or stored by the validation helpers. They go into the
     * same lastErrorCode as the raw return values of the secure element and PED.
     */
    private static final int ERR_PARAM_NULL = 100;
    private static final int ERR_LENGTH_MISMATCH = 101;
    private static final int ERR_LENGTH_INVALID = 102;
    private static final int ERR_KEY_INDEX_INVALID = 103;
    private static final int ERR_TYPE_INVALID = 104;
    private static final int ERR_RSA_PUBKEY_INVALID = 105;
    private static final int ERR_RUNTIME_EXCEPTION = 106;

    /**
     * Outcome of the most recent call that reached setLastError. It is static, so it is shared by
     * all instances and overwritten by each later call. Successful calls usually store 0 with an
     * empty message.
     */
    public static int lastErrorCode = 0;
    public static String lastErrorMsg = "";

    /**
     * Creates the singleton and the shared SEManager on first use; later calls return the same
     * object. Both null checks run on every call, so a null mSeManager is recreated even when the
     * singleton already exists.
     */
    public static PinPadProviderImpl getInstance() {
        if (pinPadProvider == null) {
            pinPadProvider = new PinPadProviderImpl();
        }
        if (mSeManager == null) {
            mSeManager = new SEManager();
        }
        return pinPadProvider;
    }

    /**
     * Instance flag that, when true, adds verbose logs of key blocks, request and PIN-block
     * bundles, and RSA input and output. The static helpers never read it.
     */
    public boolean LogOutEnable = false;
    /**
     * Algorithm family for master/session keys, shared by all instances. It selects the internal
     * key-type mapping, the allowed key lengths, the MAC routine and the PIN-block defaults.
     * Changing it after keys are loaded changes which internal types later calls address.
     */
    public static int mAlg = Constant.KeyAlgorithm.DES;//0:TDEA, 1:SM4, 2:AES

    /**
     * Does not create mSeManager; only getInstance and the lazy checks inside some methods do.
     */
    public PinPadProviderImpl() {

    }

    public void LogOutEnable(boolean enable) {
        logfile.printLog(TAG + "LogOutEnable:" + enable);
        LogOutEnable = enable;
    }

    public int getLastErrorCode() {
        logfile.printLog(TAG + "getLastErrorCode:" + lastErrorCode);
        return lastErrorCode;
    }

    public String getLastErrorMsg() {
        logfile.printLog(TAG + "getLastErrorMsg:" + lastErrorMsg);
        return lastErrorMsg;
    }

    /**
     * Stores the code and message together. The log line is skipped only for an empty message, so
     * a success (0 with an empty message) leaves no log entry, while errors are logged with their
     * text.
     */
    private static void setLastError(int errCode, String errMsg) {
        if (!TextUtils.isEmpty(errMsg)) {
            logfile.printLog(TAG + "errCode=" + errCode + ", errMsg=" + errMsg);
        }
        lastErrorCode = errCode;
        lastErrorMsg = errMsg;
    }

    /**
     * Takes effect for every later call on any instance, since mAlg is static, and no range check
     * is made here. Values other than DES, SM4 and AES fall into the non-AES, non-SM4 branches of
     * most helpers, while calcMAC then calls no routine and returns null.
     */
    public void setKeyAlgorithm(int algorithm) {
        logfile.printLog(TAG + "setKeyAlgorithm():" + algorithm);
        mAlg = algorithm;
    }

    /**
     * load transport encrypt key -- TEK
     */
    public boolean loadTEK(int _KeyId, byte[] key, byte[] checkValue) {
        // Writes the TEK as a plain main key at _KeyId. Its length is checked for mAlg, MAIN_KEY
        // is mapped to the internal master type, and the writer receives source slot 0 and false.
        // The call matches loadMainKey exactly, so a TEK shares the main-key slot range 1-256.
        logfile.printLog(TAG + "loadTEK");

        int keyType = Constant.KeyType.MAIN_KEY;
        if (!verifyMKSKKey(keyType, key, checkValue, _KeyId)) {
            return false;
        }
        // Once verifyMKSKKey has accepted the type, the mapping cannot return -1.
        keyType = convertKeyTypeToInternel(keyType);
        int iRet = Ped.getInstance().Selderix_PCIWriteMKey(keyType, _KeyId, 0, key.length, key, checkValue, false, mAlg);
        // A success is recorded too, which resets lastErrorCode to 0 after an earlier failure.
        setLastError(iRet, iRet == 0 ? "" : "loadTEK:" + iRet);
        return iRet == 0 ? true : false;
    }

    public boolean loadEncryptMainKey(int _TEKId, int _MKeyId, byte[] key, byte[] checkValue) {
        // Both the TEK slot and the new main-key slot must lie in 1-256. The writer gets _TEKId as
        // the source slot and true, in the positions where loadTEK and loadMainKey pass 0 and
        // false. Key bytes and check value are handed over as received.
        logfile.printLog(TAG + "loadEncryptMainKey");

        int keyType = Constant.KeyType.MAIN_KEY;
        if (!verifyMKSKKey(keyType, key, checkValue, _TEKId, _MKeyId)) {
            return false;
        }
        keyType = convertKeyTypeToInternel(keyType);
        int iRet = Ped.getInstance().Selderix_PCIWriteMKey(keyType, _MKeyId, _TEKId, key.length, key, checkValue, true, mAlg);
        setLastError(iRet, iRet == 0 ? "" : "loadEncryptMainKey:" + iRet);
        return iRet == 0 ? true : false;
    }

    public boolean loadMainKey(int _MKeyId, byte[] key, byte[] checkValue) {
        logfile.printLog(TAG + "loadMainKey");

        int keyType = Constant.KeyType.MAIN_KEY;
        if (!verifyMKSKKey(keyType, key, checkValue, _MKeyId)) {
            return false;
        }
        keyType = convertKeyTypeToInternel(keyType);
        int iRet = Ped.getInstance().Selderix_PCIWriteMKey(keyType, _MKeyId, 0, key.length, key, checkValue, false, mAlg);
        setLastError(iRet, iRet == 0 ? "" : "loadMainKey:" + iRet);
        return iRet == 0 ? true : false;
    }

    public boolean loadWorkKey(int tKeyType, int _MKeyId, int _SKeyId, byte[] workKey, byte[] checkValue) {
        // Checks the caller's type 0-4, the master slot and the work slot (both 1-256), and the
        // key length for mAlg, then writes the work key under the main key at _MKeyId. For
        // example, under AES a 24-byte key passes while an 8-byte key fails with
        // ERR_LENGTH_INVALID. checkValue may be null, as diversifiedKey passes.
        logfile.printLog(TAG + "loadWorkKey");

        int keyType = tKeyType;
        if (!verifyMKSKKey(keyType, workKey, checkValue, _MKeyId, _SKeyId)) {
            return false;
        }
        keyType = convertKeyTypeToInternel(keyType);
        int iRet = Ped.getInstance().pciWriteWorkKey(keyType, _SKeyId, workKey.length, workKey, _MKeyId, checkValue, 0x01, mAlg);
        setLastError(iRet, iRet == 0 ? "" : "loadWorkKey:" + iRet);
        return iRet == 0 ? true : false;
    }

    public boolean downloadKeyTR31(int _MKeyUsage, int _SKeyUsage, Bundle bundle) {
        // Reads the slot numbers and the TR-31 block from the bundle entries keyNo, sKeyNo,
        // content and content_size. It overwrites keyUsage and sKeyUsage in that same bundle with
        // internal types and sends the bundle to the secure element. The caller's bundle is
        // therefore changed on return.
        logfile.printLog(TAG + "downloadKeyTR31: mKeyType=" + _MKeyUsage + ",wKeyType=" + _SKeyUsage);

        // Both usages are mapped first. An unknown type gives -1, with ERR_TYPE_INVALID already
        // stored by the mapper, so the method returns false before the bundle is read.
        int masterKeyType = convertKeyTypeToInternel(_MKeyUsage);
        if (masterKeyType == -1) {
            return false;
        }
        logfile.printLog(TAG + "dstMKeyType:" + masterKeyType);

        int workKeyType = convertKeyTypeToInternel(_SKeyUsage);
        if (workKeyType == -1) {
            return false;
        }
        logfile.printLog(TAG + "dstWKeyType:" + workKeyType);

        int _MKeyId = bundle.getInt("keyNo", 0);
        int _SKeyId = bundle.getInt("sKeyNo", 0);
        // A missing keyNo or sKeyNo defaults to 0, which the 1-256 range check rejects with
        // ERR_KEY_INDEX_INVALID.
        if (!verifyMKSK_type_index(_MKeyUsage, _MKeyId, _SKeyId)) {
            return false;
        }

        byte[] content = bundle.getByteArray("content");
        int content_size = bundle.getInt("content_size", 0);

        if (content == null || content.length <= 0) {
            setLastError(ERR_PARAM_NULL, "The TR31 Key Block is null");
            return false;
        }

        logfile.printLog(TAG + "content length:" + content.length);
        logfile.printLog(TAG + "content_size:" + content_size);

        // content_size may be smaller than the array but not larger. For a 120-byte array, 100
        // passes, while 0 or 130 fail with ERR_LENGTH_MISMATCH.
        if (content.length < content_size || content_size <= 0) {
            setLastError(ERR_LENGTH_MISMATCH, "The content length does not match content_size");
            return false;
        }

        if (mSeManager == null) mSeManager = new SEManager();
        // Only the exact string true skips the delete below; a null or any other value keeps it.
        String selfupdate = new DeviceManager().getSettingProperty("ro.urv.allow.selfupdate.kbpk");
        logfile.printLog(TAG + "selfupdate:" + selfupdate);

        // delete the old work key first unless self update of the KBPK is allowed
        if (!TextUtils.equals("true", selfupdate)) {
            byte[] data = new byte[16];
            byte[] len = new byte[1];
            // Return codes of these deletes are only logged, so a slot that was already empty does
            // not stop the write.
            int ret = mSeManager.deleteKey(workKeyType, _SKeyId, data, len);
            logfile.printLog(TAG + "deleteKey:" + ret);

            // A PIN work key is also removed from the PIN_KEY_FORMAT4 slot with the same index,
            // matching the second write further down.
            if (KeyUsage.MKSK.PIN_KEY == workKeyType) {
                logfile.printLog(TAG + "deleteKey start keyType=6");
                int iRet = mSeManager.deleteKey(KeyUsage.MKSK.PIN_KEY_FORMAT4, _SKeyId, data, len);
                logfile.printLog(TAG + "deleteKey keyType=6:" + iRet);
            }
        }

        // These puts replace whatever usages the caller placed in the bundle with the mapped
        // internal types.
        bundle.putInt("keyUsage", masterKeyType);
        bundle.putInt("sKeyUsage", workKeyType);

        if (LogOutEnable) {
            logfile.getBundleStringLogOut(TAG + "writeSKeyTR31", bundle);
            logfile.printLog(TAG + "content:" + new String(bundle.getByteArray("content")));
        }
        // Only this first write decides the result. Its code becomes the last error, and a failure
        // returns false before the format-4 copy is attempted.
        int iRet = mSeManager.writeSKeyTR31(bundle);
        logfile.printLog(TAG + "writeSKeyTR31:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "writeSKeyTR31:" + iRet);
        if (iRet != 0) return false;

        // For PIN keys the same block is written again with sKeyUsage switched to PIN_KEY_FORMAT4.
        // iRet2 is only logged, so this second write changes neither the result nor lastErrorCode,
        // and the bundle keeps the format-4 usage afterwards.
        if (KeyUsage.MKSK.PIN_KEY == workKeyType) {
            bundle.putInt("sKeyUsage", KeyUsage.MKSK.PIN_KEY_FORMAT4);
            if (LogOutEnable) {
                logfile.getBundleStringLogOut(TAG + "writeSKeyTR31 keyType=6", bundle);
                logfile.printLog(TAG + "content keyType=6:" + new String(bundle.getByteArray("content")));
            }
            int iRet2 = mSeManager.writeSKeyTR31(bundle);
            logfile.printLog(TAG + "writeSKeyTR31 keyType=6:" + iRet2);
        }
        return iRet == 0 ? true : false;
    }

    public int DukptInitialTr31(int KbpkUsage, int KbpkKeyNo, int keySetNum, int isBdk, byte[] KeyInfo,
                                int KeyLen, byte[] Ksn, int KsnLen,
                                int Kcv_Alg, byte[] Kcv_IV, int Kcv_IVLen, byte[] out_kcv, int[] outKcvLen) {
        // Loads a TDEA DUKPT key set from a TR-31 block protected by the KBPK at KbpkKeyNo. Checks
        // run in this order: block present, KeyLen within the block, KBPK type 0-4 and slot 1-256,
        // then key set 1-4 with a 10-byte Ksn and KsnLen 10. The first failing check's code is
        // both stored and returned.
        logfile.printLog(TAG + "DukptInitialTr31: KbpkUsage=" + KbpkUsage + ", KbpkKeyNo=" + KbpkKeyNo + ", keySetNum=" + keySetNum
                + ", isBdk=" + isBdk + ", KeyLen=" + KeyLen + ", KsnLen=" + KsnLen + ", Kcv_Alg=" + Kcv_Alg
                + ", Kcv_IVLen=" + Kcv_IVLen);
        byte[] internalOutKcv = null;

        if (KeyInfo == null || KeyInfo.length <= 0) {
            setLastError(ERR_PARAM_NULL, "keyInfo is null");
            return ERR_PARAM_NULL;
        }

        logfile.printLog(TAG + "KeyInfo length:" + KeyInfo.length);
        if (KeyInfo.length < KeyLen || KeyLen <= 0) {
            setLastError(ERR_LENGTH_MISMATCH, "KeyInfo length does not match the KeyLen");
            return ERR_LENGTH_MISMATCH;
        }

        // The helper has already stored its code, so returning lastErrorCode hands that same code
        // back.
        if (!verifyMKSK_type_index(KbpkUsage, KbpkKeyNo)) return lastErrorCode;

        int kbpkKeyType = convertKeyTypeToInternel(KbpkUsage);

        if (mSeManager == null) mSeManager = new SEManager();

        logfile.printLog(TAG + "kbpkKeyType:" + kbpkKeyType);

        if (!verifyDukptKey_index_ksn(false, keySetNum, Ksn, KsnLen)) return lastErrorCode;

        // The secure element fills a private buffer the size of out_kcv, or 16 bytes when out_kcv
        // is null or empty. The second check covers an empty array, which the ternary alone would
        // size as 0.
        internalOutKcv = out_kcv == null ? new byte[16] : new byte[out_kcv.length];
        if (out_kcv == null || out_kcv.length <= 0) {
            internalOutKcv = new byte[16];
        }

        // outKcvLen is passed straight through, so the length the secure element reports reaches
        // the caller without a copy.
        int iRet = mSeManager.DukptInitialTr31(kbpkKeyType, KbpkKeyNo, keySetNum, isBdk, KeyInfo,
                KeyLen, Ksn, KsnLen, Kcv_Alg, Kcv_IV, Kcv_IVLen, internalOutKcv, outKcvLen);
        logfile.printLog(TAG + "DukptInitialTr31:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptInitialTr31:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalOutKcv:" + BytesUtil.bytes2HexString(internalOutKcv));
        if (out_kcv != null && out_kcv.length > 0) {
            // Copies the shorter of the two lengths. Because the buffer was sized from out_kcv,
            // all of out_kcv is filled, for example 3 bytes for a 3-byte array.
            System.arraycopy(internalOutKcv, 0, out_kcv, 0, out_kcv.length > internalOutKcv.length ? internalOutKcv.length : out_kcv.length);
            logfile.printLog(TAG + "out_kcv:" + BytesUtil.bytes2HexString(out_kcv));
        }

        return iRet;
    }

    public int DukptAesInitialTr31(int KbpkUsage, int KbpkKeyNo, int keySetNum, int isBdk, int driveKeyType, byte[] KeyInfo,
                                   int KeyLen, byte[] Ksn, int KsnLen,
                                   int Kcv_Alg, byte[] Kcv_IV, int Kcv_IVLen, byte[] out_kcv, int[] outLen) {
        // Same flow as DukptInitialTr31 but for AES DUKPT. The key set must be 1-3, Ksn and KsnLen
        // must both be 12, and driveKeyType must be AES128, AES192 or AES256. Otherwise
        // ERR_KEY_INDEX_INVALID, ERR_LENGTH_INVALID or ERR_TYPE_INVALID is stored and returned.
        logfile.printLog(TAG + "DukptAesInitialTr31: KbpkUsage=" + KbpkUsage + ", KbpkKeyNo=" + KbpkKeyNo + ", keySetNum=" + keySetNum + ", isBdk=" + isBdk
                + ", driveKeyType=" + driveKeyType
                + ", KeyLen=" + KeyLen + ", KsnLen=" + KsnLen + ", Kcv_Alg=" + Kcv_Alg
                + ", Kcv_IVLen=" + Kcv_IVLen + ", outLen=" + outLen);
        byte[] internalOutKcv = null;

        if (KeyInfo == null || KeyInfo.length <= 0) {
            setLastError(ERR_PARAM_NULL, "keyInfo is null");
            return ERR_PARAM_NULL;
        }

        logfile.printLog(TAG + "KeyInfo length:" + KeyInfo.length);
        if (KeyInfo.length < KeyLen || KeyLen <= 0) {
            setLastError(ERR_LENGTH_MISMATCH, "KeyInfo length does not match the KeyLen");
            return ERR_LENGTH_MISMATCH;
        }

        if (!verifyMKSK_type_index(KbpkUsage, KbpkKeyNo)) return lastErrorCode;
        int kbpkKeyType = convertKeyTypeToInternel(KbpkUsage);

        if (mSeManager == null) mSeManager = new SEManager();
        logfile.printLog(TAG + "kbpkKeyType:" + kbpkKeyType);

        if (!verifyDukptKey_index_ksn(true, keySetNum, Ksn, KsnLen, driveKeyType)) return lastErrorCode;

        // Sized as in DukptInitialTr31, so out_kcv receives exactly its own length on success.
        internalOutKcv = out_kcv == null ? new byte[16] : new byte[out_kcv.length];
        if (out_kcv == null || out_kcv.length <= 0) {
            internalOutKcv = new byte[16];
        }

        int iRet = mSeManager.DukptAesInitialTr31(kbpkKeyType, KbpkKeyNo, keySetNum, isBdk, driveKeyType, KeyInfo,
                KeyLen, Ksn, KsnLen, Kcv_Alg, Kcv_IV, Kcv_IVLen, internalOutKcv, outLen);
        logfile.printLog(TAG + "DukptAesInitialTr31:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptAesInitialTr31:" + iRet);
        if (iRet != 0) return iRet;

        if (out_kcv != null && out_kcv.length > 0) {
            System.arraycopy(internalOutKcv, 0, out_kcv, 0, out_kcv.length > internalOutKcv.length ? internalOutKcv.length : out_kcv.length);
            logfile.printLog(TAG + "out_kcv:" + BytesUtil.bytes2HexString(out_kcv));
        }

        return iRet;
    }

    public boolean isKeyExist(int keyType, int keyId) {
        // Tests for a key by encrypting one freshly allocated block with it: 8 bytes under DES, 16
        // under AES or SM4, in the ECB mode that matches mAlg. A zero return from the PED counts
        // as the key being present. Any failure returns false and leaves the PED code in
        // lastErrorCode.
        logfile.printLog(TAG + "isKeyExist: keyType=" + keyType + ", keyId=" + keyId);

        if (!verifyMKSK_type_index(keyType, keyId)) return false;

        byte[] data = new byte[8];
        byte[] out = new byte[16];
        //0:TDEA, 1:SM4, 2:AES
        if (mAlg == Constant.KeyAlgorithm.AES || mAlg == Constant.KeyAlgorithm.SM4) {
            data = new byte[16];
        }

        keyType = convertKeyTypeToInternel(keyType);
        // Mode 1 is the value calculateDes uses for encryption. The nested ternary picks AES_ECB,
        // SM4 or DES_ECB from mAlg.
        int iRet = Ped.getInstance().calcDes(keyType, keyId, 1, mAlg == Constant.KeyAlgorithm.AES ? Constant.Algorithm.AES_ECB
                : mAlg == Constant.KeyAlgorithm.SM4 ? Constant.Algorithm.SM4 : Constant.Algorithm.DES_ECB, data, out);
        setLastError(iRet, iRet == 0 ? "" : "encryptData:" + iRet);

        if (iRet == 0) {
            logfile.printLog(Funs.bytesToHexString(out));
        }
        return iRet == 0 ? true : false;

    }

    public int deleteKey(int keyType, int keyId) {
        // Removes one master/session key. The type is mapped for mAlg and passed along with
        // scratch buffers of 8 bytes, or 16 under AES or SM4. No range check is made, and the
        // result is not stored with setLastError, so the caller gets the raw code of the first
        // delete.
        logfile.printLog(TAG + "deleteKey() start: keyType=" + keyType + ", keyId=" + keyId);

        byte[] data = new byte[8];
        byte[] len = new byte[2];

        keyType = convertKeyTypeToInternel(keyType);
        //0:TDEA, 1:SM4, 2:AES
        if (mAlg == Constant.KeyAlgorithm.AES || mAlg == Constant.KeyAlgorithm.SM4) {
            data = new byte[16];
        }

        logfile.printLog(TAG + "deleteKey:" + keyType);
        int iRet = mSeManager.deleteKey(keyType, keyId, data, len);
        logfile.printLog(TAG + "deleteKey:" + iRet);

        // A PIN key is also cleared from its PIN_KEY_FORMAT4 slot; that result is only logged.
        if (KeyUsage.MKSK.PIN_KEY == keyType) {
            logfile.printLog(TAG + "deleteKey start keyType=6");
            int ret = mSeManager.deleteKey(KeyUsage.MKSK.PIN_KEY_FORMAT4, keyId, data, len);
            logfile.printLog(TAG + "deleteKey keyType=6:" + ret);
        }

        return iRet;
    }

    public int diversifiedKey(int _MKeyIndex, int _SourceIndex, int _DestIndex, String diversifying_data) {
        // Derives a new PIN key in three steps. The diversifying data is encrypted with the PIN
        // key at _SourceIndex, and that result is encrypted with the main key at _MKeyIndex. The
        // result is then loaded as a PIN work key at _DestIndex under that main key. Every step
        // uses ECB: AES when mAlg is AES, DES otherwise.
        logfile.printLog(TAG + "diversifiedKe, sourceKeyInde:" + _SourceIndex + ", destKeyIndex:" + _DestIndex);

        int keyType = Constant.KeyType.PIN_KEY;
        int performType = Constant.Algorithm.DES_ECB;
        if (mAlg == Constant.KeyAlgorithm.AES) {
            performType = Constant.Algorithm.AES_ECB;//aes128
        }

        // Hex text becomes bytes, so 32 hex digits give a 16-byte block, and every later block
        // keeps that length. loadWorkKey finally rejects a length not allowed for mAlg.
        byte[] diversifyingDataBuff = BytesUtil.hexString2Bytes(diversifying_data);
        byte[] newKeyBuff = new byte[diversifyingDataBuff.length];
        // keyType here is the caller-facing PIN_KEY, which calculateDes validates and maps itself.
        // The two arrays serve as its input and output.
        int iRet = calculateDes(Constant.DesMode.ENC, performType, keyType, _SourceIndex, diversifyingDataBuff, newKeyBuff);
        setLastError(iRet, iRet == 0 ? "" : "calculateDes:" + iRet);
        if (iRet != 0) {
            return iRet;
        }

        byte[] newKeyENCBuff = new byte[newKeyBuff.length];
        iRet = calculateDes(Constant.DesMode.ENC, performType, Constant.KeyType.MAIN_KEY, _MKeyIndex, newKeyBuff, newKeyENCBuff);
        setLastError(iRet, iRet == 0 ? "" : "calculateDes:" + iRet);
        if (iRet != 0) {
            return iRet;
        }
        logfile.printLog(TAG + "newKeyENCBuff:" + BytesUtil.bytes2HexString(newKeyENCBuff));

        // No check value is supplied. The boolean is turned into 0 or -1, while the detailed code
        // stays in lastErrorCode.
        boolean status = loadWorkKey(keyType, _MKeyIndex, _DestIndex, newKeyENCBuff, null);

        return status ? 0 : -1;
    }

    public int genKeyHashValue(int KeyUsage, int KeyNo, byte[] DataIn, int inLen, byte[] outData, byte[] outLen) {
        // Hashes data with a key held in the secure element and writes the result to outData and
        // outLen. KeyUsage and KeyNo are passed unchanged, without the 0-4 mapping used elsewhere.
        // outLen must be non-null with at least one element, since its first entry is logged
        // before any check.
        logfile.printLog(TAG + "genKeyHashValue: inLen=" + inLen + ", outLen=" + outLen[0]);
        if (LogOutEnable) {
            logfile.printLog(TAG + "DataIn=" + BytesUtil.bytes2HexString(DataIn));
        }
        int iRet = -1;

        if (DataIn == null || DataIn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "DataIn is null");
            return ERR_PARAM_NULL;
        }

        // inLen may be shorter than DataIn but not zero, negative or longer.
        if (DataIn.length < inLen || inLen <= 0) {
            setLastError(ERR_LENGTH_MISMATCH, "dataIn length length does not match inLen");
            return ERR_LENGTH_MISMATCH;
        }

        try {
            if (mSeManager == null) mSeManager = new SEManager();
            // The method is looked up by name at run time, so an SEManager without it raises a
            // caught exception instead of a link failure. In that case the method returns -1 while
            // lastErrorCode holds ERR_RUNTIME_EXCEPTION.
            Class<?> cls = Class.forName("android.device.SEManager");
            Method m = cls.getMethod("genKeyHashValue", int.class, int.class, byte[].class, int.class, byte[].class, byte[].class);
            iRet = (Integer) m.invoke(mSeManager, KeyUsage, KeyNo, DataIn, inLen, outData, outLen);
            logfile.printLog(TAG + "genKeyHashValue:" + iRet);
            setLastError(iRet, iRet == 0 ? "" : "genKeyHashValue:" + iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, TAG + "genKeyHashValue Throwable:" + e.getMessage());
        }
        return iRet;
    }

    public int DukptDeleteKey(int keySetNum) {
        // keySetNum is not range-checked. Any Throwable from the secure element leaves -1 as the
        // return value, with ERR_RUNTIME_EXCEPTION stored.
        logfile.printLog(TAG + "DukptDeleteKey:" + keySetNum);
        if (mSeManager == null) mSeManager = new SEManager();

        int iRet = -1;
        try {
            iRet = mSeManager.DukptDeleteKey(keySetNum);
            logfile.printLog(TAG + "DukptDeleteKey:" + iRet);
            setLastError(iRet, iRet == 0 ? "" : "DukptDeleteKey:" + iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, TAG + "DukptDeleteKey Throwable:" + e.getMessage());
        }

        return iRet;
    }

    public int clearKey() {
        // Clears keys through one secure-element call that receives 16-byte and 2-byte scratch
        // buffers. As in DukptDeleteKey, a thrown error returns -1 and stores
        // ERR_RUNTIME_EXCEPTION.
        logfile.printLog(TAG + "clearKey");

        if (mSeManager == null) mSeManager = new SEManager();

        int iRet = -1;
        try {
            byte[] data = new byte[16];
            byte[] len = new byte[2];

            iRet = mSeManager.clearKey(data, len);
            logfile.printLog(TAG + "clearKey:" + iRet);
            setLastError(iRet, iRet == 0 ? "" : "clearKey:" + iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, TAG + "clearKey Throwable:" + e.getMessage());
        }
        return iRet;
    }

    public int downloadKeyDukpt(int keySetNum, byte[] bdk, int bdkLen, byte[] ksn, int ksnLen, byte[] ipek, int ipekLen) {
        // Plain, non-TR-31 TDEA DUKPT load. verifyDukptKey requires at least one of bdk or ipek,
        // each 16 or 24 bytes when present, a 10-byte KSN with ksnLen 10, and a key set of 1-4.
        // For example, a 32-byte BDK is rejected with ERR_LENGTH_INVALID.
        logfile.printLog(TAG + "downloadKeyDukpt");

        if (!verifyDukptKey(false, keySetNum, bdk, bdkLen, ipek, ipekLen, ksn, ksnLen)) return lastErrorCode;

        int iRet = mSeManager.downloadKeyDukpt(keySetNum, bdk, bdkLen, ksn, ksnLen, ipek, ipekLen);
        logfile.printLog(TAG + "downloadKeyDukpt:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "downloadKeyDukpt:" + iRet);
        return iRet;
    }

    public int DukptAesInitial(int keySetNum, byte[] bdk, int bdkLen, byte[] ipek, int ipekLen, int _DeriveKeyType, byte[] ksn, int ksnLen) {
        // AES variant. bdk or ipek may be 16, 24 or 32 bytes, the KSN must be 12 bytes, and the
        // key set 1-3. The derive type may be no longer than the supplied key: a 16-byte BDK
        // allows only AES128, while a 32-byte one allows AES128, AES192 or AES256.
        logfile.printLog(TAG + "DukptAesInitial");

        if (!verifyDukptKey(true, keySetNum, bdk, bdkLen, ipek, ipekLen, ksn, ksnLen, _DeriveKeyType))
            return lastErrorCode;

        int iRet = mSeManager.DukptAesInitial(keySetNum, bdk, bdkLen, ipek, ipekLen, _DeriveKeyType, ksn, ksnLen);
        logfile.printLog(TAG + "DukptAesInitial:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptAesInitial:" + iRet);
        return iRet;
    }

    public int calculateMACOfDUKPTExtend(int keyIndex, byte[] DataIn, int inLen, byte[] DataOut, int[] DataOutLen, byte[] outKsn, int[] ksnLen) {
        // Computes a DUKPT MAC for key set keyIndex. The secure element writes into a 4096-byte
        // output buffer and a 10-byte KSN buffer, and it sets DataOutLen[0] and ksnLen. The method
        // then copies into the caller's arrays, trimmed to their sizes.
        logfile.printLog(TAG + "calculateMACOfDUKPTExtend: keyIndex=" + keyIndex);

        if (!verifyDukptParameter(false, keyIndex, DataIn, inLen, DataOut, outKsn)) return lastErrorCode;

        byte[] internalDataOut = new byte[4096];
        byte[] internalKsn = new byte[10];

        int iRet = mSeManager.calculateMACOfDUKPTExtend(keyIndex, DataIn, inLen, internalDataOut, DataOutLen, internalKsn, ksnLen);
        logfile.printLog(TAG + "calculateMACOfDUKPTExtend:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "calculateMACOfDUKPTExtend:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalDataOut:" + BytesUtil.bytes2HexString(internalDataOut, DataOutLen[0]));
        // Copies the smaller of DataOut.length and the reported length. With DataOutLen[0] at 8,
        // an 8-byte DataOut gets all 8 bytes and a 4-byte one only the first 4.
        System.arraycopy(internalDataOut, 0, DataOut, 0, DataOut.length > DataOutLen[0] ? DataOutLen[0] : DataOut.length);
        logfile.printLog(TAG + "dataOut:" + BytesUtil.bytes2HexString(DataOut, DataOut.length));

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        // The KSN copy stops at 10 bytes, so a longer outKsn keeps its own bytes beyond the tenth.
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }


    /**
     * DUKPT 2009/TDEA
     */
    public int DukptGetKsn(int keySetNum, byte[] outKsn) {
        // Reads the 10-byte TDEA KSN of a key set into outKsn, truncated when outKsn is shorter.
        // keySetNum is not range-checked.
        logfile.printLog(TAG + "DukptGetKsn: keySetNum=" + keySetNum);

        if (outKsn == null || outKsn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "outKsn is null");
            return ERR_PARAM_NULL;
        }

        byte[] internalKsn = new byte[10];

        int iRet = mSeManager.DukptGetKsn(keySetNum, internalKsn);
        logfile.printLog(TAG + "DukptGetKsn:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptGetKsn:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }

    /**
     * DUKPT 2009/TDEA
     */
    private int DukptUpdateKsn(int keyIndex, byte[] outKsn) {
        // Same copy-out rules as DukptGetKsn, but internalKsn is filled by the secure element's
        // DukptUpdateKsn routine instead of DukptGetKsn.
        logfile.printLog(TAG + "DukptUpdateKsn: keySetNum=" + keyIndex);

        if (outKsn == null || outKsn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "outKsn is null");
            return ERR_PARAM_NULL;
        }

        byte[] internalKsn = new byte[10];

        int iRet = mSeManager.DukptUpdateKsn(keyIndex, internalKsn);
        logfile.printLog(TAG + "DukptUpdateKsn:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptUpdateKsn:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }

    /**
     * DUKPT 2009/TDEA
     */
    private int DukptGetKsnNoInc(int keyIndex, byte[] outKsn) {
        // Calls the same secure-element DukptGetKsn routine as the public DukptGetKsn; only the
        // log and error texts differ.
        logfile.printLog(TAG + "DukptGetKsnNoInc: keySetNum=" + keyIndex);

        if (outKsn == null || outKsn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "outKsn is null");
            return ERR_PARAM_NULL;
        }

        byte[] internalKsn = new byte[10];

        int iRet = mSeManager.DukptGetKsn(keyIndex, internalKsn);
        logfile.printLog(TAG + "DukptGetKsn:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptGetKsnNoInc:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }

    /**
     * DUKPT 2017/AES
     */
    public int DukptAesGetKsn(int keySetNum, byte[] outKsn) {
        // AES counterpart with a 12-byte buffer. A 10-byte outKsn receives only the first 10
        // bytes.
        logfile.printLog(TAG + "DukptAesGetKsn: keySetNum=" + keySetNum);

        if (outKsn == null || outKsn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "outKsn is null");
            return ERR_PARAM_NULL;
        }

        byte[] internalKsn = new byte[12];

        int iRet = mSeManager.DukptAesGetKsn(keySetNum, internalKsn);
        logfile.printLog(TAG + "DukptAesGetKsn:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptAesGetKsn:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }

    public int DukptAesGetPEK(int keyIndex, byte[] outIPEK) {
        // The secure element writes the PEK straight into outIPEK, with no intermediate buffer, so
        // no truncation or length check happens here. The bytes reach the log only when
        // LogOutEnable is on.
        logfile.printLog(TAG + "DukptAesGetPEK: keySetNum:" + keyIndex);

        if (outIPEK == null || outIPEK.length <= 0) {
            setLastError(ERR_PARAM_NULL, "outIPEK is null");
            return ERR_PARAM_NULL;
        }

        int iRet = mSeManager.DukptAesGetPEK(keyIndex, outIPEK);
        logfile.printLog(TAG + "DukptAesGetPEK:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptAesGetPEK:" + iRet);

        if (iRet != 0) return iRet;

        if (LogOutEnable) {
            logfile.printLog(TAG + "outIPEK:" + Funs.bytesToHexString(outIPEK));
        }
        return iRet;
    }

    /**
     * DUKPT 2017
     */
    public int DukptAesUpdateKsn(int keySetNum, byte[] outKsn) {
        // AES KSN update. Output handling matches DukptAesGetKsn, including the 12-byte buffer.
        logfile.printLog(TAG + "DukptAesUpdateKsn: keySetNum=" + keySetNum);

        if (outKsn == null || outKsn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "outKsn is null");
            return ERR_PARAM_NULL;
        }

        byte[] internalKsn = new byte[12];

        int iRet = mSeManager.DukptAesUpdateKsn(keySetNum, internalKsn);
        logfile.printLog(TAG + "DukptAesUpdateKsn:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptAesUpdateKsn:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }


    public int encryptWithPEK(int keyType, int keyIndex, byte[] DataIn, int inLen, byte[] DataOut, int[] DataOutLen, byte[] outKsn, int[] ksnLen) {
        // Encrypts with the DUKPT key of set keyIndex; keyType is forwarded unmapped. Validation
        // and the trimmed copies of output and the 10-byte KSN follow calculateMACOfDUKPTExtend.
        logfile.printLog(TAG + "encryptWithPEK: keyType=" + keyType);

        if (!verifyDukptParameter(false, keyIndex, DataIn, inLen, DataOut, outKsn)) return lastErrorCode;

        byte[] internalDataOut = new byte[4096];
        byte[] internalKsn = new byte[10];

        int iRet = mSeManager.encryptWithPEK(keyType, keyIndex, DataIn, inLen, internalDataOut, DataOutLen, internalKsn, ksnLen);
        logfile.printLog(TAG + "encryptWithPEK:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "encryptWithPEK:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalDataOut:" + BytesUtil.bytes2HexString(internalDataOut, DataOutLen[0]));
        System.arraycopy(internalDataOut, 0, DataOut, 0, DataOut.length > DataOutLen[0] ? DataOutLen[0] : DataOut.length);
        logfile.printLog(TAG + "dataOut:" + BytesUtil.bytes2HexString(DataOut, DataOut.length));

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }

    public int DukptEncryptDataIV(int keyType, int keyIndex, int encMode, byte[] ICVData, int ICVLen, byte[] DataIn, int inLen, byte[] DataOut, int[] DataOutLen, byte[] outKsn, int[] ksnLen) {
        // A null ICVData is replaced by a new 8-byte array before the call, while ICVLen is passed
        // as given. Everything else follows encryptWithPEK.
        logfile.printLog(TAG + "DukptEncryptDataIV: keyType=" + keyType + ", encMode=" + encMode);

        if (!verifyDukptParameter(false, keyIndex, DataIn, inLen, DataOut, outKsn)) return lastErrorCode;

        byte[] internalDataOut = new byte[4096];
        byte[] internalKsn = new byte[10];

        int iRet = mSeManager.DukptEncryptDataIV(keyType, keyIndex, encMode,
                ICVData == null ? new byte[8] : ICVData, ICVLen, DataIn, inLen, internalDataOut, DataOutLen, internalKsn, ksnLen);
        logfile.printLog(TAG + "DukptEncryptDataIV:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptEncryptDataIV:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalDataOut:" + BytesUtil.bytes2HexString(internalDataOut, DataOutLen[0]));
        System.arraycopy(internalDataOut, 0, DataOut, 0, DataOut.length > DataOutLen[0] ? DataOutLen[0] : DataOut.length);
        logfile.printLog(TAG + "dataOut:" + BytesUtil.bytes2HexString(DataOut, DataOut.length));

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }

    public int DukptAesEncryptDataIV(int keyType, int keyIndex, int encMode, int workKeyType, byte[] ICVData, int ICVLen, byte[] DataIn, int inLen, byte[] DataOut, int[] DataOutLen, byte[] outKsn, int[] ksnLen) {
        // Uses a 16-byte default ICV and a 12-byte KSN buffer, so up to 12 KSN bytes reach outKsn.
        // workKeyType is forwarded to the secure element.
        logfile.printLog(TAG + "DukptAesEncryptDataIV: keyType=" + keyType + ", encMode=" + encMode);

        if (!verifyDukptParameter(false, keyIndex, DataIn, inLen, DataOut, outKsn)) return lastErrorCode;

        byte[] internalDataOut = new byte[4096];
        byte[] internalKsn = new byte[12];

        int iRet = mSeManager.DukptAesEncryptDataIV(keyType, keyIndex, encMode, workKeyType,
                ICVData == null ? new byte[16] : ICVData, ICVLen, DataIn, inLen, internalDataOut, DataOutLen, internalKsn, ksnLen);
        logfile.printLog(TAG + "DukptAesEncryptDataIV:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "DukptAesEncryptDataIV:" + iRet);

        if (iRet != 0) return iRet;

        logfile.printLog(TAG + "internalDataOut:" + BytesUtil.bytes2HexString(internalDataOut, DataOutLen[0]));
        System.arraycopy(internalDataOut, 0, DataOut, 0, DataOut.length > DataOutLen[0] ? DataOutLen[0] : DataOut.length);
        logfile.printLog(TAG + "dataOut:" + BytesUtil.bytes2HexString(DataOut, DataOut.length));

        logfile.printLog(TAG + "internalKsn:" + Funs.bytesToHexString(internalKsn));
        System.arraycopy(internalKsn, 0, outKsn, 0, outKsn.length > internalKsn.length ? internalKsn.length : outKsn.length);
        logfile.printLog(TAG + "outKsn:" + Funs.bytesToHexString(outKsn));
        return iRet;
    }

    public int loadDukptBlob(int pcitype, byte[] blob, int bloblen) {
        // Forwards the blob as is to slot pcitype, after checking that bloblen is positive and no
        // longer than the array.
        logfile.printLog(TAG + "loadDukptBlob: keySlot=" + pcitype + ", blobLen=" + bloblen);

        if (blob == null || blob.length <= 0) {
            setLastError(ERR_PARAM_NULL, "blob is null");
            return ERR_PARAM_NULL;
        }

        if (blob.length < bloblen || bloblen <= 0) {
            setLastError(ERR_LENGTH_MISMATCH, "blob length dose not match blobLen");
            return ERR_LENGTH_MISMATCH;
        }

        int iRet = mSeManager.loadDukptBlob(pcitype, blob, bloblen);
        logfile.printLog(TAG + "loadDukptBlob:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "loadDukptBlob:" + iRet);
        return iRet;
    }

    public boolean getRSAPublicKeyModel(byte[] publickey, int[] publickeyLen, int[] exponent) {
        // The secure element answers with a boolean, which is stored as lastErrorCode 0 or -1.
        // publickeyLen and exponent are filled by that same call.
        logfile.printLog(TAG + "getRSAPublicKeyModel");

        if (publickey == null || publickey.length <= 0) {
            setLastError(ERR_PARAM_NULL, "publickey is null");
            return false;
        }

        boolean iRet = mSeManager.getRSAPublicKeyModel(publickey, publickeyLen, exponent);
        logfile.printLog(TAG + "getRSAPublicKeyModel:" + iRet);
        setLastError(iRet ? 0 : -1, iRet ? "" : "getRSAPublicKeyModel:" + iRet);
        return iRet;
    }

    public int downloadKeyDukptByPrvDec(int KeyIndex, byte[] FormatKeyBlock) throws RemoteException {
        // Uses its own SEManager rather than the shared one and calls downloadKeyDukptByPrvDec by
        // reflection. Every Throwable from the lookup or the call is caught, giving -1 with
        // ERR_RUNTIME_EXCEPTION stored.
        logfile.printLog(TAG + "downloadKeyDukptByPrvDec(): KeyIndex=" + KeyIndex);
        int iRet = -1;

        if (FormatKeyBlock == null || FormatKeyBlock.length <= 0) {
            setLastError(ERR_PARAM_NULL, "FormatKeyBlock is null");
            return ERR_PARAM_NULL;
        }

        if (LogOutEnable) {
            logfile.printLog(TAG + "FormatKeyBlock:" + BytesUtil.bytes2HexString(FormatKeyBlock));
        }

        SEManager seManager = new SEManager();
        try {
            Method method = seManager.getClass().getMethod("downloadKeyDukptByPrvDec", int.class, byte[].class);
            iRet = (Integer) method.invoke(seManager, KeyIndex, FormatKeyBlock);
            logfile.printLog(TAG + "downloadKeyDukptByPrvDec:" + iRet);
            setLastError(iRet, iRet == 0 ? "" : "downloadKeyDukptByPrvDec:" + iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, "downloadKeyDukptByPrvDec Throwable:" + e.getMessage());
        }
        return iRet;
    }

    public byte[] getPEDCrt() throws RemoteException {
        // Fetches the device certificate through DeviceManager by reflection. The final check
        // overrides any error from the catch: an exception leaves PEDCrt null, so lastErrorCode
        // ends as -1 rather than ERR_RUNTIME_EXCEPTION. A null or empty certificate is still
        // returned to the caller.
        logfile.printLog(TAG + "getPEDCrt");
        byte[] PEDCrt = null;

        DeviceManager deviceManager = new DeviceManager();
        try {
            Method method = deviceManager.getClass().getMethod("getPEDCrt");
            PEDCrt = (byte[]) method.invoke(deviceManager);
        } catch (Throwable e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, "getPEDCrt Throwable:" + e.getMessage());
        }

        if (PEDCrt == null || PEDCrt.length <= 0) {
            setLastError(-1, "PEDCrt is null");
        } else {
            setLastError(0, "");
        }

        return PEDCrt;
    }

    public byte[] calcMAC(int keyId, byte[] data, int macMode) {
        // Computes a MAC with the MAC key at keyId (1-256), using the routine for mAlg. DES and
        // SM4 both use KeyUsage.MKSK.MAC_KEY with an 8-byte output, while AES uses
        // KeyUsage.AES.MAC_KEY with 16 bytes. Any failure returns null, and non-zero PED codes
        // stay in lastErrorCode.
        logfile.printLog(TAG + "calcMAC: keyId=" + keyId + ", mode=" + macMode);

        if (data == null || data.length <= 0) {
            setLastError(ERR_PARAM_NULL, "data is null");
            return null;
        }

        if (keyId < 1 || keyId > 256) {
            setLastError(ERR_KEY_INDEX_INVALID, "key index must be 1-256");
            return null;
        }

        if (LogOutEnable) {
            logfile.printLog(TAG + "data:" + Funs.bytesToHexString(data));
        }

        byte[] MacOut = new byte[8];
        int iRet = -1;
        int keyType = KeyUsage.MKSK.MAC_KEY; //0:TDEA, 1:SM4, 2:AES
        if (mAlg == Constant.KeyAlgorithm.AES) {
            keyType = KeyUsage.AES.MAC_KEY;//aes
            MacOut = new byte[16];
        }

        // An mAlg outside the three families calls nothing, so iRet stays -1 and the method
        // returns null.
        if (mAlg == Constant.KeyAlgorithm.DES) {
            iRet = Ped.getInstance().calcMac(keyType, keyId, data.length, data, MacOut, macMode);
        } else if (mAlg == Constant.KeyAlgorithm.AES) {
            iRet = Ped.getInstance().calcMac_AES(keyType, keyId, data.length, data, MacOut, macMode);
        } else if (mAlg == Constant.KeyAlgorithm.SM4) {
            iRet = Ped.getInstance().calcMac_SM4(keyType, keyId, data.length, data, MacOut, macMode);
        }
        setLastError(iRet, iRet == 0 ? "" : "calcMac:" + iRet);

        if (iRet == 0) {
            logfile.printLog(TAG + "calcMAC()->MacOut:" + Funs.bytesToHexString(MacOut));
            return MacOut;
        } else {
            return null;
        }

    }

    public int calculateDes(int des_mode, int performType, int keyType, int keyIndex, byte[]... datas) {
        // Encrypts or decrypts with a master/session key. datas[0] is the input, datas[1] the
        // output buffer, and an optional datas[2] the IV; without it the IV is a new 8-byte array.
        // The caller's key type 0-4 and slot 1-256 are validated and mapped for mAlg, and
        // performType selects the cipher and mode.
        logfile.printLog(TAG + "calculateDes() start:desMode=" + des_mode + ", algorithm:" + performType
                + ", keyType=" + keyType + ", keyId=" + keyIndex);

        if (des_mode != Constant.DesMode.DEC && des_mode != Constant.DesMode.ENC) {
            setLastError(ERR_TYPE_INVALID, "desMode must be 0/1");
            return ERR_TYPE_INVALID;
        }

        if (datas == null || datas.length <= 0) {
            setLastError(ERR_PARAM_NULL, "datas is null");
            return ERR_PARAM_NULL;
        }

        if (!verifyMKSK_type_index(keyType, keyIndex)) return lastErrorCode;
        keyType = convertKeyTypeToInternel(keyType);

        byte[] data = datas[0];
        byte[] dataOut = datas[1];
        byte[] iv = new byte[8];
        if (datas.length == 3) iv = datas[2];
        // The PED takes 0 for decryption and 1 for encryption, so the DesMode value is translated
        // here rather than passed through.
        int iRet = Ped.getInstance().calcDes(keyType, keyIndex, des_mode == Constant.DesMode.DEC ? 0 : 1, performType, data, dataOut, iv);
        setLastError(iRet, iRet != 0 ? "calcDes:" + iRet : "");

        return iRet;
    }

    public void getOfflinePinBlock(Bundle reqParam, final OfflinePinInputListener listener) {
        // Starts offline PIN entry through the secure element's getPinBlockEx and turns each
        // (type, result) callback into one listener call. With a null listener the method only
        // records ERR_PARAM_NULL, since no one can be notified; other start-up problems go to
        // listener.onError.
        logfile.printLog(TAG + "getOfflinePinBlock");
        if (listener == null) {
            setLastError(ERR_PARAM_NULL, "listener is null");
            return;
        }

        if (reqParam == null || reqParam.isEmpty()) {
            setLastError(ERR_PARAM_NULL, "bundle is null");
            listener.onError(ERR_PARAM_NULL);
            return;
        }

        try {
            if (LogOutEnable) {
                logfile.getBundleStringLogOut(TAG + "getOfflinePinBlock", reqParam);
            }

            final int inputType = reqParam.getInt("inputType");

            // inputType 4 also needs non-zero ModuleLen and ExponentLen and non-empty Module and
            // Exponent strings. Any missing item ends with onError(-198) before the secure element
            // is asked.
            if (inputType == 4) {
                int ModuleLen = reqParam.getInt("ModuleLen", 0);
                int ExponentLen = reqParam.getInt("ExponentLen", 0);

                logfile.printLog(TAG + "ModuleLen:" + ModuleLen + ", ModuleLen:" + ModuleLen);
                if (ModuleLen == 0 || ExponentLen == 0) {
                    listener.onError(-198);
                    return;
                }

                String Module = reqParam.getString("Module", "");
                String Exponent = reqParam.getString("Exponent", "");

                if (TextUtils.isEmpty(Module) || TextUtils.isEmpty(Exponent)) {
                    listener.onError(-198);
                    return;
                }
            }

            if (mSeManager == null) mSeManager = new SEManager();
            mSeManager.getPinBlockEx(reqParam, new IInputActionListener.Stub() {

                @Override
                public void onInputChanged(int type, int result, Bundle mPinBlockData) throws RemoteException {
                    Log.e(TAG, TAG + "onOfflinePinChanged, onInputChanged:type=" + type + ", result=" + result);
                    logfile.printLog(TAG + "GetDukptPinBlock===onInputChanged:type=" + type + ", result=" + result);

                    try {
                        // pinEntryType is 1 for inputType 4 and 0 otherwise; it is passed on only
                        // with retries. The callback never updates lastErrorCode.
                        int pinEntryType = 0;
                        if (inputType == 4) {
                            pinEntryType = 1;
                        }

                        if (type == 2) {//INPUT
                            listener.onInput(result, type);
                        } else if (type == 0) {//confirm
                            if (result != 0) {
                                listener.onError(-198);
                            } else {
                                listener.onConfirm(1);
                            }
                        } else if (type == 3 || type == 4 || type == 7 || type == 8) {//confirm
                            // For these types a result of 0 confirms. Results 7100-7199 other than
                            // 7101 report a retry with the last two digits minus one, so 7103
                            // gives onRetry(pinEntryType, 2). Results 7101, 7074 and 7072 map to
                            // fixed error codes.
                            if (result == 0) {
                                listener.onConfirm(0);
                            } else if (7101 == result) {
                                listener.onError(-192);
                            } else if (result / 100 == 71) {// last two digits carry the remaining tries
                                if (7101 == result) {
                                    listener.onError(-192);
                                } else {
                                    listener.onRetry(pinEntryType, result % 100 - 1);
                                }
                            } else if (result == 7074) {
                                listener.onError(-192);
                            } else if (result == 7072) {
                                listener.onError(-202);
                            } else {
                                listener.onError(-198);
                            }
                        } else if (type == 16) {//PinPadCancel
                            listener.onCancel(-199);
                        } else if (type == 17) {//PinPadTimeOut
                            listener.onTimeOut(-199);
                        } else {//PinPadError
                            listener.onError(-198);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError(-198);
                    }
                }
            });

        } catch (Exception e) {
            // A throw while starting the request reports onError(-198) and stores
            // ERR_RUNTIME_EXCEPTION.
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, "getOfflinePinBlock Exception:" + e.getMessage());
            listener.onError(-198);
        }

    }

    public void getPinBlockEx(Bundle reqParam, final PinInputListener pinInputListener) {
        // Starts PIN entry with the master/session PIN key and forwards the callbacks to
        // pinInputListener, usually handing back the PIN block as hex text. Missing KeyUsage and
        // pinAlgMode entries are filled from mAlg into the caller's bundle before it is passed on,
        // so the bundle is changed on return.
        logfile.printLog(TAG + "getPinBlockEx");
        if (pinInputListener == null) {
            setLastError(ERR_PARAM_NULL, "listener is null");
            return;
        }

        if (reqParam == null || reqParam.isEmpty()) {
            setLastError(ERR_PARAM_NULL, "bundle is null");
            pinInputListener.onError(ERR_PARAM_NULL);
            return;
        }

        try {
            boolean andVer8 = true;
            logfile.printLog(TAG + "android版本号是否大于8:" + andVer8);

            // KeyUsage defaults to the AES PIN key under AES and to the MK/SK PIN key otherwise,
            // SM4 included.
            if (!reqParam.containsKey("KeyUsage")) {
                if (mAlg == Constant.KeyAlgorithm.AES) {
                    reqParam.putInt("KeyUsage", KeyUsage.AES.PIN_KEY);
                } else {
                    reqParam.putInt("KeyUsage", KeyUsage.MKSK.PIN_KEY);
                }
            }

            if (!reqParam.containsKey("pinAlgMode")) {
                if (mAlg == Constant.KeyAlgorithm.AES) {
                    reqParam.putInt("pinAlgMode", 8);
                } else if (mAlg == Constant.KeyAlgorithm.SM4) {
                    reqParam.putInt("pinAlgMode", 3);
                } else {
                    if (andVer8) {
                        reqParam.putInt("pinAlgMode", 0);
                    } else {
                        reqParam.putInt("pinAlgMode", 1);
                    }
                }
            } else {
                // A caller-supplied pinAlgMode of 2 under DES forces KeyUsage to PIN_KEY_FORMAT4,
                // even over a KeyUsage the caller set. That is the slot downloadKeyTR31 fills with
                // its second write.
                if (reqParam.getInt("pinAlgMode") == 2 && mAlg == Constant.KeyAlgorithm.DES) {
                    reqParam.putInt("KeyUsage", KeyUsage.MKSK.PIN_KEY_FORMAT4);
                }
            }

            final boolean isOnlinePin = reqParam.getBoolean("onlinePin" , true);

            if (LogOutEnable) {
                logfile.getBundleStringLogOut(TAG + "getPinBlockEx MK/SK, param", reqParam);
            }

            final String tpSW = SystemProperties.getSystemProperty("urv.hw.tpsw", "");
            logfile.printLog(TAG + "urv.hw.tpsw:" + tpSW);
            final boolean needTPSW = TextUtils.equals("true", tpSW);

            if (mSeManager == null) mSeManager = new SEManager();
            mSeManager.getPinBlockEx(reqParam, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle mPinBlockData) {
                    logfile.printLog(TAG + "getPinBlockEx===onInputChanged:type=" + type + ", result=" + result);
                    if (LogOutEnable) {
                        logfile.getBundleStringLogOut(TAG + "getPinBlockEx MK/SK===onInputChanged", mPinBlockData);
                    }

                    if (andVer8) {
                        // When pinLen is 0 the event only relays result through onInput. When
                        // pinLen is above 0 it carries the finished block, and a non-zero result
                        // turns it into onError. A type 2 event with a null bundle calls nothing.
                        if (type == 2) {//输入密码长度
                            if (mPinBlockData != null) {
                                int pinLen = mPinBlockData.getInt("pinLen");
                                if (pinLen > 0) {
                                    if (result != 0) {
                                        setLastError(result, "Pinpad Error: result=" + result);
                                        pinInputListener.onError(result);
                                        return;
                                    }

                                    byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                                    if (pinBlock != null && pinBlock.length > 0) {
                                        byte[] pinBlockAsc = new byte[pinBlock.length * 2];
                                        // BcdToAsc writes two characters per byte, which is why
                                        // the buffer is twice the block length: an 8-byte block
                                        // becomes 16 characters.
                                        Funs.BcdToAsc(pinBlockAsc, pinBlock, pinBlockAsc.length);
                                        pinInputListener.onConfirm(pinBlockAsc, false);
                                    } else {
                                        pinInputListener.onConfirm(null, true);
                                    }
                                } else {
                                    pinInputListener.onInput(result, type);
                                }
                            }
                        } else if (type == 0) {//confirm
                            // lastErrorCode becomes 0 here. Unlike types 1 and 3, this event hands
                            // the block to onConfirm as raw bytes, without hex conversion. A
                            // result of 0, or an absent or empty block, reports no PIN with bypass
                            // true.
                            setLastError(type, "");
                            if (mPinBlockData.containsKey("pinBlock")) {
                                if (result == 0) {//无密码
                                    pinInputListener.onConfirm(null, true);
                                } else {//有密码
                                    byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                                    if (pinBlock != null && pinBlock.length > 0) {
                                        pinInputListener.onConfirm(pinBlock, false);
                                    } else {//无密码
                                        pinInputListener.onConfirm(null, true);
                                    }
                                }
                            } else {//无密码
                                pinInputListener.onConfirm(null, true);
                            }
                        } else if (type == 1) {//confirm
                            // Types 1 and 3 are handled alike. A non-zero result goes to onError
                            // with that result; otherwise the block is converted to hex text, or
                            // reported as bypass when empty. On success lastErrorCode is left
                            // equal to the type, 1 or 3.
                            setLastError(type, "");
                            if (result != 0) {
                                setLastError(result, "Pinpad Error: result=" + result);
                                pinInputListener.onError(result);
                                return;
                            }

                            byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                            if (pinBlock != null && pinBlock.length > 0) {
                                byte[] pinBlockAsc = new byte[pinBlock.length * 2];
                                Funs.BcdToAsc(pinBlockAsc, pinBlock, pinBlockAsc.length);
                                pinInputListener.onConfirm(pinBlockAsc, false);
                            } else {
                                pinInputListener.onConfirm(null, true);
                            }
                        } else if (type == 3) {
                            setLastError(type, "");
                            if (result != 0) {
                                setLastError(result, "Pinpad Error: result=" + result);
                                pinInputListener.onError(result);
                                return;
                            }

                            byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                            if (pinBlock != null && pinBlock.length > 0) {
                                byte[] pinBlockAsc = new byte[pinBlock.length * 2];
                                Funs.BcdToAsc(pinBlockAsc, pinBlock, pinBlockAsc.length);
                                pinInputListener.onConfirm(pinBlockAsc, false);
                            } else {
                                pinInputListener.onConfirm(null, true);
                            }
                        } else if (type == 16) {//PinPadCancel
                            // Cancel and timeout store the event type as the code, with a message,
                            // before calling the listener. Any other type reaches onError with the
                            // type itself as the code.
                            setLastError(type, "Pinpad Cancel: type=" + type);
                            pinInputListener.onCancel();
                        } else if (type == 17) {//PinPadTimeOut
                            setLastError(type, "Pinpad Time out: type=" + type);
                            pinInputListener.onTimeOut();
                        } else {//PinPadError
                            setLastError(type, "Pinpad Error: type=" + type);
                            pinInputListener.onError(type);
                        }
                    } else if (!needTPSW || !isOnlinePin) {
                        if (type == 2) {//输入密码长度
                            pinInputListener.onInput(result, type);
                        } else if (type == 0) {//confirm
                            setLastError(type, "");
                            if (result == 0) {//无密码
                                pinInputListener.onConfirm(null, true);
                            } else {//有密码
                                byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");
                                if (pinBlock != null && pinBlock.length > 0) {
                                    pinInputListener.onConfirm(pinBlock, false);
                                } else {//无密码
                                    pinInputListener.onConfirm(null, true);
                                }
                            }
                        } else if (type == 1) {//PinPadCancel
                            setLastError(type, "Pinpad Cancel: type=" + type);
                            pinInputListener.onCancel();
                        } else if (type == -1) {//PinPadTimeOut
                            setLastError(type, "Pinpad Time out: type=" + type);
                            pinInputListener.onTimeOut();
                        } else {//PinPadError
                            setLastError(type, "Pinpad Error: type=" + type);
                            pinInputListener.onError(type);
                        }

                    } else {
                        if (type == 2) {//输入密码长度
                            pinInputListener.onInput(result, type);
                        } else if (type == 0) {//confirm
                            setLastError(type, "");
                            if (result == 0) {//无密码
                                pinInputListener.onConfirm(null, true);
                            } else {//有密码
                                byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                                if (pinBlock != null && pinBlock.length > 0) {
                                    pinInputListener.onConfirm(pinBlock, false);
                                } else {//无密码
                                    pinInputListener.onConfirm(null, true);
                                }
                            }
                        } else if (type == 16) {//PinPadCancel
                            setLastError(type, "Pinpad Cancel: type=" + type);
                            pinInputListener.onCancel();
                        } else if (type == 17) {//PinPadTimeOut
                            setLastError(type, "Pinpad Time out: type=" + type);
                            pinInputListener.onTimeOut();
                        } else {//PinPadError
                            setLastError(type, "Pinpad Error: type=" + type);
                            pinInputListener.onError(type);
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, "getPinBlockEx Exception:" + e.getMessage());
            pinInputListener.onError(ERR_RUNTIME_EXCEPTION);
        }
    }

    public void EndPinInputEvent(int event) {
        // Passes event to the secure element's endPinInputEvent, creating the shared SEManager
        // first if needed. The value is not checked and lastError is not touched.
        logfile.printLog(TAG + "EndPinInputEvent event:" + event);

        if (mSeManager == null) mSeManager = new SEManager();
        mSeManager.endPinInputEvent(event);
    }

    public void GetDukptPinBlock(Bundle reqParam, final PinInputListener pinInputListener) {
        // DUKPT PIN entry. KeyUsage is forced to 2 and pinAlgMode to 10, overwriting the caller's
        // values, and results arrive through onConfirm_dukpt. Only a type 32 event delivers a KSN,
        // read from the ksn entry, alongside the hex-converted block. A type 0 event passes the
        // raw block with a null KSN.
        logfile.printLog(TAG + "GetDukptPinBlock");
        if (pinInputListener == null) {
            setLastError(ERR_PARAM_NULL, "listener is null");
            return;
        }

        if (reqParam == null || reqParam.isEmpty()) {
            setLastError(ERR_PARAM_NULL, "bundle is null");
            pinInputListener.onError(ERR_PARAM_NULL);
            return;
        }

        try {
            reqParam.putInt("KeyUsage", 2);
            reqParam.putInt("pinAlgMode", 10);
            if (LogOutEnable) {
                logfile.getBundleStringLogOut(TAG + "GetDukptPinBlock", reqParam);
            }

            if (mSeManager == null) mSeManager = new SEManager();
            mSeManager.getPinBlockEx(reqParam, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle mPinBlockData) {
                    logfile.printLog(TAG + "GetDukptPinBlock===onInputChanged:type=" + type + ", result=" + result);
                    if (LogOutEnable) {
                        logfile.getBundleStringLogOut(TAG + "GetDukptPinBlock===onInputChanged", mPinBlockData);
                    }

                    if (type == 2) {//输入密码长度
                        pinInputListener.onInput(result, type);
                    } else if (type == 0) {//confirm
                        setLastError(type, "");
                        if (mPinBlockData.containsKey("pinBlock")) {
                            if (result == 0) {//无密码
                                pinInputListener.onConfirm_dukpt(null, null);
                            } else {//有密码
                                byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                                if (pinBlock != null && pinBlock.length > 0) {
                                    pinInputListener.onConfirm_dukpt(pinBlock, null);
                                } else {//无密码
                                    pinInputListener.onConfirm_dukpt(null, null);
                                }
                            }
                        } else {
                            pinInputListener.onConfirm_dukpt(null, null);
                        }
                    } else if (type == 32) {//confirm
                        setLastError(type, "");
                        if (result != 0) {
                            setLastError(result, "Pinpad Error: result=" + result);
                            pinInputListener.onError(result);
                            return;
                        }

                        byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                        if (pinBlock != null && pinBlock.length > 0) {
                            byte[] pinBlockAsc = new byte[pinBlock.length * 2];
                            byte[] ksn = mPinBlockData.getByteArray("ksn");
                            Funs.BcdToAsc(pinBlockAsc, pinBlock, pinBlockAsc.length);
                            pinInputListener.onConfirm_dukpt(pinBlockAsc, ksn);
                        } else {
                            pinInputListener.onConfirm_dukpt(null, null);
                        }
                    } else if (type == 16) {//PinPadCancel
                        // Cancel, timeout and the fallback error store result rather than type as
                        // the code, unlike getPinBlockEx.
                        setLastError(result, "Pinpad Cancel: type=" + type);
                        pinInputListener.onCancel();
                    } else if (type == 17) {//PinPadTimeOut
                        setLastError(result, "Pinpad Time out: type=" + type);
                        pinInputListener.onTimeOut();
                    } else {//PinPadError
                        setLastError(result, "Pinpad Error: type=" + type);
                        pinInputListener.onError(type);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, "GetDukptPinBlock Exception:" + e.getMessage());
            pinInputListener.onError(ERR_RUNTIME_EXCEPTION);
        }

    }

    public void GetDukptAesPinBlock(Bundle reqParam, final PinInputListener pinInputListener) {
        // Same flow as GetDukptPinBlock, but only pinAlgMode is forced, to 11, so KeyUsage stays
        // whatever the caller put in the bundle. The fallback error branch stores type instead of
        // result.
        logfile.printLog(TAG + "GetDukptAesPinBlock");
        if (pinInputListener == null) {
            setLastError(ERR_PARAM_NULL, "listener is null");
            return;
        }

        if (reqParam == null || reqParam.isEmpty()) {
            setLastError(ERR_PARAM_NULL, "bundle is null");
            pinInputListener.onError(ERR_PARAM_NULL);
            return;
        }

        try {
            reqParam.putInt("pinAlgMode", 11);
            if (LogOutEnable) {
                logfile.getBundleStringLogOut(TAG + "GetDukptAesPinBlock", reqParam);
            }

            if (mSeManager == null) mSeManager = new SEManager();
            mSeManager.getPinBlockEx(reqParam, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle mPinBlockData) {
                    logfile.printLog(TAG + "GetDukptAesPinBlock===onInputChanged:type=" + type + ", result=" + result);
                    if (LogOutEnable) {
                        logfile.getBundleStringLogOut(TAG + "GetDukptAesPinBlock===onInputChanged", mPinBlockData);
                    }

                    if (type == 2) {//输入密码长度
                        pinInputListener.onInput(result, type);
                    } else if (type == 0) {//confirm
                        setLastError(type, "");
                        if (mPinBlockData.containsKey("pinBlock")) {
                            if (result == 0) {//无密码
                                pinInputListener.onConfirm_dukpt(null, null);
                            } else {//有密码
                                byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                                if (pinBlock != null && pinBlock.length > 0) {
                                    pinInputListener.onConfirm_dukpt(pinBlock, null);
                                } else {//无密码
                                    pinInputListener.onConfirm_dukpt(null, null);
                                }
                            }
                        } else {
                            pinInputListener.onConfirm_dukpt(null, null);
                        }
                    } else if (type == 32) {//confirm
                        setLastError(type, "");
                        if (result != 0) {
                            setLastError(result, "Pinpad Error: result=" + result);
                            pinInputListener.onError(result);
                            return;
                        }

                        byte[] pinBlock = mPinBlockData.getByteArray("pinBlock");

                        if (pinBlock != null && pinBlock.length > 0) {
                            byte[] pinBlockAsc = new byte[pinBlock.length * 2];
                            byte[] ksn = mPinBlockData.getByteArray("ksn");
                            Funs.BcdToAsc(pinBlockAsc, pinBlock, pinBlockAsc.length);
                            pinInputListener.onConfirm_dukpt(pinBlockAsc, ksn);
                        } else {
                            pinInputListener.onConfirm_dukpt(null, null);
                        }
                    } else if (type == 16) {//PinPadCancel
                        setLastError(result, "Pinpad Cancel: type=" + type);
                        pinInputListener.onCancel();
                    } else if (type == 17) {//PinPadTimeOut
                        setLastError(result, "Pinpad Time out: type=" + type);
                        pinInputListener.onTimeOut();
                    } else {//PinPadError
                        setLastError(type, "Pinpad Error: type=" + type);
                        pinInputListener.onError(type);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, "GetDukptAesPinBlock Exception:" + e.getMessage());
            pinInputListener.onError(ERR_RUNTIME_EXCEPTION);
        }

    }

    public boolean isDukptKeyExist(boolean isAES, int keyIndex, byte[] outKsn) {
        // Treats a successful KSN read as proof that the key set exists: AES sets go through
        // DukptAesGetKsn, TDEA sets through DukptGetKsn. A null or empty outKsn makes the answer
        // false. On success outKsn also receives the KSN.
        logfile.printLog(TAG + "isDukptKeyExist: aesAlg=" + isAES + ", keyIndex=" + keyIndex);
        if (mSeManager == null) mSeManager = new SEManager();
        int iRet = isAES ? DukptAesGetKsn(keyIndex, outKsn) : DukptGetKsn(keyIndex, outKsn);
        return iRet == 0 ? true : false;
    }

    public int getKcv(int KeyType, int key_no, byte[] DataIn, int inLen, byte[] DataOut, int mode) {
        // Computes a key check value for a master/session key. It sends a bundle with KbpkUsage,
        // KbpkKeyNo, mode, inlen and indata to the secure element, which writes the KCV into
        // DataOut. The type mapping repeats convertKeyTypeToInternel inline and stores
        // ERR_TYPE_INVALID itself for an unknown type.
        logfile.printLog(TAG + "getKcv: keyType=" + KeyType + ", key_no=" + key_no + ", mode=" + mode);

        if (DataIn == null || DataIn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "inData is null");
            return ERR_PARAM_NULL;
        }
        if (DataOut == null || DataOut.length <= 0) {
            setLastError(ERR_PARAM_NULL, "kcvOut is null");
            return ERR_PARAM_NULL;
        }

        if (!verifyMKSK_type_index(KeyType, key_no)) return lastErrorCode;

        if (mAlg == Constant.KeyAlgorithm.AES) {//mAlg=2时，keyType为AES相应的type
            if (KeyType == Constant.KeyType.MAIN_KEY) KeyType = KeyUsage.AES.MASTER_KEY;
            else if (Constant.KeyType.MAC_KEY == KeyType) KeyType = KeyUsage.AES.MAC_KEY;
            else if (Constant.KeyType.PIN_KEY == KeyType) KeyType = KeyUsage.AES.PIN_KEY;
            else if (Constant.KeyType.TD_KEY == KeyType || Constant.KeyType.ENCDEC_KEY == KeyType) KeyType = KeyUsage.AES.TD_KEY;
            else {
                setLastError(ERR_TYPE_INVALID, "key type must be 0-4");
                return ERR_TYPE_INVALID;
            }
        } else {
            if (KeyType == Constant.KeyType.MAIN_KEY) KeyType = KeyUsage.MKSK.MASTER_KEY;
            else if (Constant.KeyType.MAC_KEY == KeyType) KeyType = KeyUsage.MKSK.MAC_KEY;
            else if (Constant.KeyType.PIN_KEY == KeyType) KeyType = KeyUsage.MKSK.PIN_KEY;
            else if (Constant.KeyType.TD_KEY == KeyType || Constant.KeyType.ENCDEC_KEY == KeyType) KeyType = KeyUsage.MKSK.TD_KEY;
            else {
                setLastError(ERR_TYPE_INVALID, "key type must be 0-4");
                return ERR_TYPE_INVALID;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("KbpkUsage", KeyType);
        bundle.putInt("KbpkKeyNo", key_no);
        bundle.putInt("mode", mode);
        bundle.putInt("inlen", inLen);
        bundle.putByteArray("indata", DataIn);

        int iRet = mSeManager.getKcv(bundle, DataOut);
        logfile.printLog(TAG + "getKcv:" + iRet);
        setLastError(iRet, iRet == 0 ? "" : "getKcv:" + iRet);

        if (iRet == 0) { logfile.printLog(TAG + "kcvOut:" + BytesUtil.bytes2HexString(DataOut)); }

        return iRet;
    }

    public int generateRSAKey(int keyIndex, int keySize, String publicExponent) throws Exception {
        // Regenerates the RSA key pair in slot keyIndex. The existing key is deleted first, with
        // that result only logged, and a new key of keySize bits is generated with the given
        // exponent. The modulus written by the generator is not returned; readRSAPublicKey fetches
        // it. lastError is not updated, and a throw from either call is rethrown as a plain
        // Exception.
        logfile.printLog(TAG + "generateRSAKey: rsaIndex=" + keyIndex + ", keySize=" + keySize);

        if (LogOutEnable) {
            logfile.printLog(TAG + "exponent=" + publicExponent);
        }

        // An empty or null exponent becomes 010001; six hex digits give 3 bytes, so expLen is 3.
        String strPublicExponent = TextUtils.isEmpty(publicExponent) ? "010001" : publicExponent;
        byte[] exponent = BytesUtil.hexString2Bytes(strPublicExponent);
        int exponentLen = exponent.length;

        Bundle bundle = new Bundle();
        bundle.putInt("secretKeyId", keyIndex);
        bundle.putInt("moduleBitLen", keySize);
        bundle.putInt("expLen", exponentLen);
        bundle.putByteArray("expValue", exponent);

        byte[] modules = new byte[4096];
        int[] moduleLen = new int[2];

        int iRet = 0;
        try {
            iRet = mSeManager.rsaDeleteKey(bundle);
            logfile.printLog(TAG + "rsaDeleteKey:" + iRet);
            iRet = mSeManager.rsaGenerateKey(bundle, modules, moduleLen);
            logfile.printLog(TAG + "rsaGenerateKey:" + iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            logfile.printLog(TAG + "rsaGenerateKey exception:" + iRet);
            throw new Exception("rsaGenerateKey exception:" + e.getMessage());
        }

        return iRet;
    }

    public RSAPublicKey readRSAPublicKey(int keyIndex) throws Exception {
        // Reads the modulus and exponent from the secure element, trims each to its reported
        // length and builds a java.security RSAPublicKey. Every failure path throws. A non-zero
        // secure-element code throws with that code left in lastErrorCode, and zero lengths store
        // ERR_RSA_PUBKEY_INVALID first.
        logfile.printLog(TAG + "readRSAPublicKey: rsaIndex=" + keyIndex);

        Bundle bundle = new Bundle();
        bundle.putInt("secretKeyId", keyIndex);

        byte[] modules = new byte[4096];
        int[] modulesLen = new int[2];
        byte[] exponent = new byte[4096];
        int[] exponentLen = new int[2];

        int iRet = -1;
        try {
            iRet = mSeManager.rsaReadPublicKey(bundle, modules, modulesLen, exponent, exponentLen);
            logfile.printLog(TAG + "rsaReadPublicKey:" + iRet);
            setLastError(iRet, iRet == 0 ? "" : "rsaPubKeyOps:" + iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, "rsaReadPublicKey exception:" + e.getMessage());
            throw new Exception("rsaReadPublicKey exception:" + e.getMessage());
        }

        if (iRet != 0) {
            throw new Exception("Failed to read RSA public key:" + iRet);
        }

        if (modulesLen[0] <= 0) {
            setLastError(ERR_RSA_PUBKEY_INVALID, "Failed to read RSA public key, invalid modulesLen:" + modulesLen[0]);
            throw new Exception("Failed to read RSA public key, invalid modulesLen:" + modulesLen[0]);
        }

        if (exponentLen[0] <= 0) {
            setLastError(ERR_RSA_PUBKEY_INVALID, "Failed to read RSA public key, invalid expLen:" + exponentLen[0]);
            throw new Exception("Failed to read RSA public key, invalid expLen:" + exponentLen[0]);
        }

        byte[] ms = new byte[modulesLen[0]];
        System.arraycopy(modules, 0, ms, 0, ms.length);

        byte[] es = new byte[exponentLen[0]];
        System.arraycopy(exponent, 0, es, 0, es.length);

        // Going through hex text makes BigInteger read the bytes as an unsigned big-endian number,
        // so a leading byte of 0x80 or more still gives a positive value. For example, 256 modulus
        // bytes with the top bit set give a 2048-bit key.
        BigInteger modulus = new BigInteger(BytesUtil.bytes2HexString(ms, ms.length), 16);
        BigInteger publicExponent = new BigInteger(BytesUtil.bytes2HexString(es, es.length), 16);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
        RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

        logfile.printLog(TAG + "publicKey.getModulus().bitLength:" + publicKey.getModulus().bitLength());

        return publicKey;
    }

    public byte[] calculateWithRSAPrivateKey(int keyIndex, byte[] data) throws Exception {
        // Runs the private-key operation of slot keyIndex on data and returns exactly outLen[0]
        // bytes of a 2048-byte buffer. A non-zero code is thrown inside the try and caught by the
        // same handler, so lastErrorCode ends as ERR_RUNTIME_EXCEPTION rather than the
        // secure-element code. Null or empty data returns null instead of throwing.
        logfile.printLog(TAG + "calculateWithRSAPrivateKey: rsaIndex=" + keyIndex);

        if (LogOutEnable) {
            logfile.printLog(TAG + "data:" + BytesUtil.bytes2HexString(data));
        }

        if (data == null || data.length <= 0) {
            setLastError(ERR_PARAM_NULL, "data is null");
            return null;
        }

        Bundle ins = new Bundle();
        ins.putInt("secretKeyId", keyIndex);
        ins.putInt("inputLen", data.length);
        ins.putByteArray("input", data);

        byte[] outData = new byte[2048];
        int[] outLen = new int[2];

        try {
            int iRet = mSeManager.rsaPrvKeyOps(ins, outData, outLen);
            logfile.printLog(TAG + "rsaPrvKeyOps:" + iRet);
            logfile.printLog(TAG + "outLen:" + outLen[0]);
            setLastError(iRet, iRet == 0 ? "" : "rsaPubKeyOps:" + iRet);
            if (iRet != 0) throw new Exception("rsaPrvKeyOps exception:" + iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            setLastError(ERR_RUNTIME_EXCEPTION, "rsaPrvKeyOps Throwable:" + e.getMessage());
            throw new Exception("rsaPrvKeyOps Throwable:" + e.getMessage());
        }

        byte[] result = new byte[outLen[0]];
        System.arraycopy(outData, 0, result, 0, result.length);

        if (LogOutEnable) {
            logfile.printLog(TAG + "result:" + BytesUtil.bytes2HexString(result));
        }

        return result;
    }

    public byte[] calculateWithRSAPublicKey(int keyIndex, byte[] data) throws Exception {
        // Mirror of calculateWithRSAPrivateKey using rsaPubKeyOps, with the same 2048-byte buffer,
        // trimming to outLen[0] and exception handling.
        logfile.printLog(TAG + "calculateWithRSAPublicKey: rsaIndex=" + keyIndex);

        if (LogOutEnable) {
            logfile.printLog(TAG + "data:" + BytesUtil.bytes2HexString(data));
        }

        if (data == null || data.length <= 0) {
            setLastError(ERR_PARAM_NULL, "data is null");
            return null;
        }

        Bundle ins = new Bundle();
        ins.putInt("secretKeyId", keyIndex);
        ins.putInt("inputLen", data.length);
        ins.putByteArray("input", data);

        byte[] outData = new byte[2048];
        int[] outLen = new int[2];

        try {
            int iRet = mSeManager.rsaPubKeyOps(ins, outData, outLen);
            logfile.printLog(TAG + "rsaPubKeyOps:" + iRet);
            logfile.printLog(TAG + "outLen:" + outLen[0]);
            setLastError(iRet, iRet == 0 ? "" : "rsaPubKeyOps:" + iRet);
            if (iRet != 0) throw new Exception("rsaPubKeyOps exception:" + iRet);
        } catch (Throwable e) {
            e.printStackTrace();
            logfile.printLog(TAG + "rsaPubKeyOps Throwable:" + e.getMessage());
            setLastError(ERR_RUNTIME_EXCEPTION, "rsaPubKeyOps Throwable:" + e.getMessage());
            throw new Exception("rsaPubKeyOps Throwable:" + e.getMessage());
        }

        byte[] result = new byte[outLen[0]];
        System.arraycopy(outData, 0, result, 0, result.length);

        if (LogOutEnable) {
            logfile.printLog(TAG + "result:" + BytesUtil.bytes2HexString(result));
        }

        return result;
    }

    /*
     * Maps the public key type 0-4 to the secure element key type, depending on mAlg.
     * Returns -1 for an invalid key type.
     */
    private static int convertKeyTypeToInternel(int keyType) {
        // TD_KEY and ENCDEC_KEY collapse into one internal TD_KEY type, so keys loaded under
        // either caller type share it. A valid type does not clear an error stored by an earlier
        // call.
        logfile.printLog(TAG + "convertKeyTypeToInternel:" + keyType);
        int internelKeyType = -1;

        if (mAlg == Constant.KeyAlgorithm.AES) {//mAlg=2时，keyType为AES相应的type
            if (keyType == Constant.KeyType.MAIN_KEY) internelKeyType = KeyUsage.AES.MASTER_KEY;
            else if (Constant.KeyType.MAC_KEY == keyType) internelKeyType = KeyUsage.AES.MAC_KEY;
            else if (Constant.KeyType.PIN_KEY == keyType) internelKeyType = KeyUsage.AES.PIN_KEY;
            else if (Constant.KeyType.TD_KEY == keyType || Constant.KeyType.ENCDEC_KEY == keyType) internelKeyType = KeyUsage.AES.TD_KEY;
            else
                setLastError(ERR_TYPE_INVALID, "key type must be 0-4");
        } else {
            if (keyType == Constant.KeyType.MAIN_KEY) internelKeyType = KeyUsage.MKSK.MASTER_KEY;
            else if (Constant.KeyType.MAC_KEY == keyType) internelKeyType = KeyUsage.MKSK.MAC_KEY;
            else if (Constant.KeyType.PIN_KEY == keyType) internelKeyType = KeyUsage.MKSK.PIN_KEY;
            else if (Constant.KeyType.TD_KEY == keyType || Constant.KeyType.ENCDEC_KEY == keyType) internelKeyType = KeyUsage.MKSK.TD_KEY;
            else
                setLastError(ERR_TYPE_INVALID, "key type must be 0-4");
        }

        logfile.printLog(TAG + "internelKeyType:" + internelKeyType);
        return internelKeyType;
    }

    private static boolean verifyMKSK_type_index(int keyType, int... keyId) {
        // Accepts only the five caller key types and checks at most the first two slot numbers
        // against 1-256. For example, MAIN_KEY with slots 5 and 300 fails on the second slot with
        // ERR_KEY_INDEX_INVALID. Extra slots beyond two are ignored, and an empty list passes.
        logfile.printLog(TAG + "verifyMKSK_type_index: keyType=" + keyType);
        if (keyType != Constant.KeyType.MAIN_KEY && keyType != Constant.KeyType.MAC_KEY && keyType != Constant.KeyType.PIN_KEY
                && keyType != Constant.KeyType.TD_KEY && keyType != Constant.KeyType.ENCDEC_KEY) {
            setLastError(ERR_TYPE_INVALID, "key type must be 0-4");
            return false;
        }

        if (keyId != null) {
            if (keyId.length >= 1) {
                logfile.printLog(TAG + "keyId1=" + keyId[0]);
                if (keyId[0] < 1 || keyId[0] > 256) {
                    setLastError(ERR_KEY_INDEX_INVALID, "key index 1 must be 1-256");
                    return false;
                }
            }
            if (keyId.length >= 2) {
                logfile.printLog(TAG + "keyId2=" + keyId[1]);
                if (keyId[1] < 1 || keyId[1] > 256) {
                    setLastError(ERR_KEY_INDEX_INVALID, "key index 2 must be 1-256");
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean verifyMKSKKey(int keyType, byte[] key, byte[] checkValue, int... keyId) {
        // Checks type and slots, then key length for mAlg: 16, 24 or 32 bytes under AES, 16 under
        // SM4, and 8, 16 or 24 otherwise. A 32-byte key under DES fails with ERR_LENGTH_INVALID.
        // The check value is only logged, never compared here.
        logfile.printLog(TAG + "verifyMKSK: keyType=" + keyType);
        if (checkValue != null) logfile.printLog(TAG + "checkValue:" + Funs.bytesToHexString(checkValue));

        if (!verifyMKSK_type_index(keyType, keyId)) return false;

        if (key == null || key.length == 0) {
            setLastError(ERR_PARAM_NULL, "key is null");
            return false;
        }
        if (mAlg == Constant.KeyAlgorithm.AES) {
            if (key.length != 16 && key.length != 24 && key.length != 32) {
                setLastError(ERR_LENGTH_INVALID, "key length must be 16/24/32, current length=" + key.length);
                return false;
            }
        } else if (mAlg == Constant.KeyAlgorithm.SM4) {
            if (key.length != 16) {
                setLastError(ERR_LENGTH_INVALID, "key length must be 16, current length=" + key.length);
                return false;
            }
        } else {
            if (key.length != 8 && key.length != 16 && key.length != 24) {
                setLastError(ERR_LENGTH_INVALID, "key length must be 8/16/24, current length=" + key.length);
                return false;
            }
        }

        return true;
    }

    private static boolean verifyDukptKey_index_ksn(boolean isAes, int keySetNum, byte[] ksn, int ksnLen, int... DeriveKeyType) {
        // Checks the KSN and key set for TR-31 DUKPT loads. AES sets must be 1-3 with a 12-byte
        // KSN and an AES128, AES192 or AES256 derive type; TDEA sets must be 1-4 with a 10-byte
        // KSN. Both the array length and the declared ksnLen must match exactly, so a 12-byte
        // array with ksnLen 10 fails.
        logfile.printLog(TAG + "verifyDukptKey_index_ksn: aes=" + isAes + ", keyIndex=" + keySetNum + ", KsnLen=" + ksnLen);

        if (ksn == null || ksn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "Ksn is null");
            return false;
        }

        if (isAes) {
            if (keySetNum < 1 || keySetNum > 3) {
                setLastError(ERR_KEY_INDEX_INVALID, "key index must be 1-3");
                return false;
            }

            if (ksn.length != 12) {
                setLastError(ERR_LENGTH_INVALID, "ksn length must be 12, current length=" + ksn.length);
                return false;
            }

            if (ksnLen != 12) {
                setLastError(ERR_LENGTH_INVALID, "KsnLen must be 12");
                return false;
            }

            int deriveKeyType = 0;
            if (DeriveKeyType != null && DeriveKeyType.length >= 1) deriveKeyType = DeriveKeyType[0];
            logfile.printLog(TAG + "DeriveKeyType:" + deriveKeyType);
            if (deriveKeyType != Constant.DukptKeyType.AES128 && deriveKeyType != Constant.DukptKeyType.AES192
                    && deriveKeyType != Constant.DukptKeyType.AES256) {
                setLastError(ERR_TYPE_INVALID, "DeriveKeyType must be AES128=0x02/AES192=0x03/AES256=0x04");
                return false;
            }
        } else {
            if (keySetNum < 1 || keySetNum > 4) {
                setLastError(ERR_KEY_INDEX_INVALID, "key index must be 1-4");
                return false;
            }

            if (ksn.length != 10) {
                setLastError(ERR_LENGTH_INVALID, "ksn length must be 10, current length=" + ksn.length);
                return false;
            }

            if (ksnLen != 10) {
                setLastError(ERR_LENGTH_INVALID, "KsnLen must be 10");
                return false;
            }
        }
        return true;
    }

    private static boolean verifyDukpt_bdk_ipek(boolean isAes, byte[] bdk, int bdkLen, byte[] ipek, int ipekLen) {

        // At least one of bdk and ipek must be non-empty. Each non-null one must have an allowed
        // length both as an array and as declared: 16 or 24 for TDEA, plus 32 for AES. The final
        // check then rejects a declared length longer than the array, such as bdkLen 24 with a
        // 16-byte bdk.
        logfile.printLog(TAG + "verifyDukpt_bdk_ipek: aes=" + isAes + ", bdkLen=" + bdkLen + ", ipekLen=" + ipekLen);

        if ((bdk == null || bdk.length <= 0) && (ipek == null || ipek.length <= 0)) {
            setLastError(ERR_PARAM_NULL, "bdk is null, ipek is null");
            return false;
        }

        if (bdk != null) {
            if (isAes) {
                if (bdk.length != 16 && bdk.length != 24 && bdk.length != 32) {
                    setLastError(ERR_LENGTH_INVALID, "bdk length must be 16/24/32");
                    return false;
                }
                if (bdkLen != 16 && bdkLen != 24 && bdkLen != 32) {
                    setLastError(ERR_LENGTH_INVALID, "bdkLen must be 16/24/32");
                    return false;
                }
            } else {
                if (bdk.length != 16 && bdk.length != 24) {
                    setLastError(ERR_LENGTH_INVALID, "bdk length must be 16/24/32");
                    return false;
                }
                if (bdkLen != 16 && bdkLen != 24) {
                    setLastError(ERR_LENGTH_INVALID, "bdkLen must be 16/24");
                    return false;
                }
            }
            if (bdk.length < bdkLen || bdkLen <= 0) {
                setLastError(ERR_LENGTH_MISMATCH, "bdk length does not match bdkLen");
                return false;
            }
        }
        if (ipek != null) {
            if (isAes) {
                if (ipek.length != 16 && ipek.length != 24 && ipek.length != 32) {
                    setLastError(ERR_LENGTH_INVALID, "ipek length must be 16/24/32");
                    return false;
                }
                if (ipekLen != 16 && ipekLen != 24 && ipekLen != 32) {
                    setLastError(ERR_LENGTH_INVALID, "ipekLen must be 16/24/32");
                    return false;
                }
            } else {
                if (ipek.length != 16 && ipek.length != 24) {
                    setLastError(ERR_LENGTH_INVALID, "ipek length must be 16/24");
                    return false;
                }
                if (ipekLen != 16 && ipekLen != 24) {
                    setLastError(ERR_LENGTH_INVALID, "ipekLen must be 16/24");
                    return false;
                }
            }
            if (ipek.length < ipekLen || ipekLen <= 0) {
                setLastError(ERR_LENGTH_MISMATCH, "ipek length does not match ipekLen");
                return false;
            }
        }

        return true;
    }

    private static boolean verifyDukptKey(boolean isAes, int keySetNum, byte[] bdk, int bdkLen, byte[] ipek,
                                          int ipekLen, byte[] ksn, int ksnLen, int... DeriveKeyType) {
        // Full check for plain DUKPT loads: keys first, then KSN presence, then key set and KSN
        // size for the family. Under AES it also keeps the derive type no longer than each
        // supplied key. A 24-byte key allows AES128 or AES192, a 16-byte key only AES128, and a
        // 32-byte key adds no limit.
        logfile.printLog(TAG + "verifyDukptKey: aes=" + isAes + ", keyIndex=" + keySetNum + ", bdkLen=" + bdkLen
                + ", ipekLen=" + ipekLen + ", KsnLen=" + ksnLen);

        if (!verifyDukpt_bdk_ipek(isAes, bdk, bdkLen, ipek, ipekLen)) {
            return false;
        }

        if (ksn == null || ksn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "Ksn is null");
            return false;
        }

        if (isAes) {
            if (keySetNum < 1 || keySetNum > 3) {
                setLastError(ERR_KEY_INDEX_INVALID, "key index must be 1-3");
                return false;
            }

            if (ksn.length != 12) {
                setLastError(ERR_LENGTH_INVALID, "ksn length must be 12, current length=" + ksn.length);
                return false;
            }
            if (ksnLen != 12) {
                setLastError(ERR_LENGTH_INVALID, "KsnLen must be 12");
                return false;
            }

            int deriveKeyType = 0;
            if (DeriveKeyType != null && DeriveKeyType.length >= 1) deriveKeyType = DeriveKeyType[0];
            logfile.printLog(TAG + "DeriveKeyType:" + deriveKeyType);

            if (deriveKeyType != Constant.DukptKeyType.AES128 && deriveKeyType != Constant.DukptKeyType.AES192
                    && deriveKeyType != Constant.DukptKeyType.AES256) {
                setLastError(ERR_TYPE_INVALID, "DeriveKeyType must be AES128=0x02/AES192=0x03/AES256=0x04");
                return false;
            }

            // the derived key may not be longer than the initial key
            if (bdk != null) {
                if (bdk.length == 16 && deriveKeyType != Constant.DukptKeyType.AES128) {
                    setLastError(ERR_TYPE_INVALID, "DeriveKeyType must be AES128=0x02");
                    return false;
                }
                if (bdk.length == 24 && deriveKeyType != Constant.DukptKeyType.AES128
                        && deriveKeyType != Constant.DukptKeyType.AES192) {
                    setLastError(ERR_TYPE_INVALID, "DeriveKeyType must be AES128=0x02/AES192=0x03");
                    return false;
                }
            }

            if (ipek != null) {
                if (ipek.length == 16 && deriveKeyType != Constant.DukptKeyType.AES128) {
                    setLastError(ERR_TYPE_INVALID, "DeriveKeyType must be AES128=0x02");
                    return false;
                }
                if (ipek.length == 24 && deriveKeyType != Constant.DukptKeyType.AES128
                        && deriveKeyType != Constant.DukptKeyType.AES192) {
                    setLastError(ERR_TYPE_INVALID, "DeriveKeyType must be AES128=0x02/AES192=0x03");
                    return false;
                }
            }
        } else {
            if (keySetNum < 1 || keySetNum > 4) {
                setLastError(ERR_KEY_INDEX_INVALID, "key index must be 1-4");
                return false;
            }

            if (ksn.length != 10) {
                setLastError(ERR_LENGTH_INVALID, "ksn length must be 10, current length=" + ksn.length);
                return false;
            }

            if (ksnLen != 10) {
                setLastError(ERR_LENGTH_INVALID, "KsnLen must be 10");
                return false;
            }
        }
        return true;
    }

    private static boolean verifyDukptParameter(boolean isAes, int keySetNum, byte[] DataIn, int inLen,
                                                byte[] DataOut, byte[] outKsn, int... WorkKeyType) {
        // Checks the operands of DUKPT data operations. DataIn, DataOut and outKsn must be
        // non-empty, and inLen must be positive and no longer than DataIn. The key set must be 1-4
        // for TDEA, or 1-3 for AES, where a work key type from the five listed constants is also
        // required.
        logfile.printLog(TAG + "verifyDukptParameter: aes=" + isAes + ", keyIndex=" + keySetNum + ", inLen=" + inLen);
        if (DataIn == null || DataIn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "dataIn is null");
            return false;
        }

        if (DataOut == null || DataOut.length <= 0) {
            setLastError(ERR_PARAM_NULL, "dataOut is null");
            return false;
        }

        if (outKsn == null || outKsn.length <= 0) {
            setLastError(ERR_PARAM_NULL, "outKsn is null");
            return false;
        }

        if (DataIn.length < inLen || inLen <= 0) {
            setLastError(ERR_LENGTH_MISMATCH, "dataIn length does not match requirements"
                    + ", outData len=" + DataOut.length + ", inLen=" + inLen);
            return false;
        }

        if (isAes) {
            if (keySetNum < 1 || keySetNum > 3) {
                setLastError(ERR_KEY_INDEX_INVALID, "key index must be 1-3");
                return false;
            }

            int workKeyType = 0;
            if (WorkKeyType != null && WorkKeyType.length >= 1) workKeyType = WorkKeyType[0];
            logfile.printLog(TAG + "workKeyType:" + workKeyType);
            //only support 0x00 0x01 0x02 0x03 0x04
            if (workKeyType != Constant.DukptKeyType.TDEA_2 && workKeyType != Constant.DukptKeyType.TDEA_3
                    && workKeyType != Constant.DukptKeyType.AES128 && workKeyType != Constant.DukptKeyType.AES192
                    && workKeyType != Constant.DukptKeyType.AES256) {
                setLastError(ERR_TYPE_INVALID, "workKeyType must be TDEA_2=0x02/TDEA_3=0x02/AES128=0x02/AES192=0x03/AES256=0x04");
                return false;
            }
        } else {
            if (keySetNum < 1 || keySetNum > 4) {
                setLastError(ERR_KEY_INDEX_INVALID, "key index must be 1-4");
                return false;
            }
        }
        return true;
    }
}
