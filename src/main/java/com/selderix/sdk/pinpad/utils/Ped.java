/*
 * Loads master and work keys into a secure element (SE) through one shared
 * android.device.SEManager handle, and runs DES, AES and SM4 encryption and MAC operations with
 * the stored keys. The constructor opens the SE through Maxq1850init. All other static methods use
 * the shared mSeManager field, so Maxq1850init (directly or through getInstance) must run before
 * any key or crypto call, and close releases the handle. Key loading first gets the plain key,
 * decrypting it under a stored key where needed, and checks it against a supplied check value; it
 * then deletes and re-downloads the target slot. calcDes is the one route to the SE's encryptData
 * and decryptData, and the three MAC methods build their XOR and encrypt chains on it. Results use
 * 0 for success, -99 for a check value mismatch and -2 for an unknown MAC mode.
 */
package com.selderix.sdk.pinpad.utils;

import android.device.SEManager;

import com.selderix.file.logfile;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Funs;

import java.util.Arrays;

/**
 * Holds no instance state. getInstance only makes sure the constructor's SE open has run, and
 * every key and crypto method except pciWriteWorkKey is static.
 */
public class Ped {

    private static final String TAG = "Ped===>";
    /**
     * Shared handle for every SE call. It stays null until Maxq1850init runs, so any key or crypto
     * method called earlier throws a NullPointerException.
     */
    private static SEManager mSeManager = null;

    /**
     * The first call builds the Ped, which opens the SE session; later calls return the same
     * object without opening the SE again.
     */
    public static Ped getInstance() {

        if (pinPad == null) {

            pinPad = new Ped();
        }

        return pinPad;
    }

    /**
     * Cached single instance, assigned once by getInstance.
     */
    private static Ped pinPad = null;

    /**
     * Private, so instances only come from getInstance. The boolean from Maxq1850init is dropped,
     * so a failed open is not reported to the caller here.
     */
    private Ped() {

        Maxq1850init();
    }

    /**
     * Each call builds a fresh SEManager, overwrites the field and returns true only when open()
     * gives 0. An earlier handle is no longer reachable through this class afterwards.
     */
    public static boolean Maxq1850init() {

        mSeManager = new SEManager();
        if (mSeManager.open() == 0) {

            return true;
        }

        return false;

    }

    /**
     * Closes the handle if one was ever created. The field keeps its value, so later calls still
     * reach the closed handle.
     */
    public static void close() {

        if (mSeManager != null) {
            mSeManager.close();
        }
    }

    /**
     * Writes a key into slot key_no of type KeyType. When isEncKey is set, key_data is first
     * decrypted in the SE under key tekId of the same KeyType, using the ECB cipher picked by
     * cAlg; otherwise it is copied as is. DES and SM4 check values are computed locally before
     * anything is deleted. The AES check runs in the SE after the download, so an AES mismatch
     * leaves the new key stored.
     */
    public static int Selderix_PCIWriteMKey(int KeyType, int key_no, int tekId, int key_len, byte[] key_data,
                                         byte[] checkValue, boolean isEncKey, int cAlg) {

        int iRet = -1;
        // Scratch response and zero block are sized to the cipher block: 8 bytes for DES, widened
        // to 16 below for AES and SM4.
        byte[] response = new byte[8];
        byte[] zeroBlock = new byte[8];
        byte[] reslen = new byte[1];
        // Same length as key_data, for example 16 bytes for a two-part DES key; it receives the
        // decrypted or copied key.
        byte[] plainKeyBuff = new byte[key_data.length];

        if (cAlg == Constant.KeyAlgorithm.AES || cAlg == Constant.KeyAlgorithm.SM4) {
            response = new byte[16];
            zeroBlock = new byte[16];
        }

        if (isEncKey) {
            if (cAlg == Constant.KeyAlgorithm.AES) {
                // desMode 0 means decrypt, so tekId must hold a key stored under the same KeyType
                // as the key being written.
                iRet = calcDes(KeyType, tekId, 0, Constant.Algorithm.AES_ECB, key_data, plainKeyBuff);
            } else if (cAlg == Constant.KeyAlgorithm.SM4) {
                iRet = calcDes(KeyType, tekId, 0, Constant.Algorithm.SM4, key_data, plainKeyBuff);
            } else {
                iRet = calcDes(KeyType, tekId, 0, Constant.Algorithm.DES_ECB, key_data, plainKeyBuff);
            }
            // A failed decryption returns before the SE slot is deleted.
            if (iRet != 0) {
                return iRet;
            }
        } else {
            System.arraycopy(key_data, 0, plainKeyBuff, 0, plainKeyBuff.length);
        }

        // The check value is a zero block encrypted with the plain key. AES is left out here
        // because its check needs the key already loaded in the SE.
        if (checkValue != null && checkValue.length > 0 && cAlg != Constant.KeyAlgorithm.AES) {
            byte[] computedCheckValue;
            if (cAlg == Constant.KeyAlgorithm.SM4) {
                computedCheckValue = SM4.SM4EncryptECB(plainKeyBuff, zeroBlock, zeroBlock.length);
            } else {
                // An 8-byte key goes to des_Ecrypt; every other length goes to ThreeDes_crypt16.
                if (plainKeyBuff.length == 8) {
                    computedCheckValue = _3DES.des_Ecrypt(plainKeyBuff, zeroBlock);
                } else {
                    computedCheckValue = _3DES.ThreeDes_crypt16(plainKeyBuff, zeroBlock);
                }
            }

            logfile.printLog(TAG + "checkValue2(encrypt 0):" + Funs.bytesToHexString(computedCheckValue));

            // checkValue.length is passed as the compare length. A nonzero result returns -99
            // while the old key is still in place.
            if (Funs.comparabytes(checkValue, computedCheckValue, checkValue.length) != 0) {

                return -99;
            }
        }

        logfile.printLog(TAG + "deleteKey start");
        // The deleteKey result is only logged, and the download runs whatever it was. response and
        // reslen serve as scratch output for both calls.
        iRet = mSeManager.deleteKey(KeyType, key_no, response, reslen);
        logfile.printLog(TAG + "deleteKey---" + iRet);

        logfile.printLog(TAG + "downloadKey start");
        // Passes 0 where pciWriteWorkKey passes the master key index, together with the decrypted
        // plainKeyBuff instead of key_data.
        iRet = mSeManager.downloadKey(KeyType, key_no, 0, plainKeyBuff, key_len, response, reslen);
        logfile.printLog(TAG + "downloadKey---" + iRet);

        // Generate AES key check value
        if (checkValue != null && checkValue.length > 0 && cAlg == Constant.KeyAlgorithm.AES) {
            logfile.printLog(TAG + "Generate AES key check value");
            response = new byte[16];
            zeroBlock = new byte[16];
            // The SE encrypts a 16-byte zero block (desMode 1) with the key just stored in key_no.
            // When this runs, its result replaces the downloadKey result as the return value.
            iRet = calcDes(KeyType, key_no, 1, Constant.Algorithm.AES_ECB, zeroBlock, response);    // 1->Encrypt
            if (iRet != 0) {
                return iRet;
            }

            logfile.printLog(TAG + "checkValue2(encrypt 0):" + Funs.bytesToHexString(response));

            if (Funs.comparabytes(checkValue, response, checkValue.length) != 0) {

                return -99;
            }
        }
        // Returns the downloadKey result, or the result of the AES check encryption when that ran.
        return iRet;
    }

    // Decrypts the work key under the master key to check it, then stores it in the SE
    public int pciWriteWorkKey(int KeyType, int key_no, int key_len, byte[] key_data,
                               int mkey_no, byte[] checkValue, int iCheckMode, int cAlg) {
        // Check value handling depends on cAlg and iCheckMode. For DES and SM4 the value is
        // computed locally from the decrypted key and enforced only when iCheckMode is 1. For AES
        // the check always runs in the SE after the download when a check value is given.
        int iRet = 0, mainKeyType;
        logfile.printLog(TAG + "写工作密钥, cAlg:" + cAlg);

        // dStartValue is the zero block for the check value and response is SE scratch; both
        // become 16 bytes for AES and SM4.
        byte[] dStartValue = new byte[8];
        byte[] response = new byte[8];
        byte[] reslen = new byte[1];

        if (cAlg == Constant.KeyAlgorithm.AES || cAlg == Constant.KeyAlgorithm.SM4) {
            dStartValue = new byte[16];
            response = new byte[16];
        }
        // The master key is looked up under the MKSK master type for DES and SM4, and under the
        // AES master type for AES.
        mainKeyType = KeyUsage.MKSK.MASTER_KEY;
        if (cAlg == Constant.KeyAlgorithm.AES) {
            mainKeyType = KeyUsage.AES.MASTER_KEY;
        }

        // plainKeyBuff is used only for the check value and for the PIN format-4 copy. The main
        // download still sends the encrypted key_data together with the master key index.
        byte[] plainKeyBuff = new byte[key_data.length];
        if (cAlg == Constant.KeyAlgorithm.AES) {
            iRet = calcDes(mainKeyType, mkey_no, 0, Constant.Algorithm.AES_ECB, key_data, plainKeyBuff);
        } else if (cAlg == Constant.KeyAlgorithm.SM4) {
            iRet = calcDes(mainKeyType, mkey_no, 0, Constant.Algorithm.SM4, key_data, plainKeyBuff);
        } else {
            iRet = calcDes(mainKeyType, mkey_no, 0, Constant.Algorithm.DES_ECB, key_data, plainKeyBuff);
        }
        // A decryption failure, such as a missing master key, returns before any slot is deleted.
        if (iRet != 0) {
            return iRet;
        }
        // check the key
        if (checkValue != null && checkValue.length > 0 && cAlg != Constant.KeyAlgorithm.AES) {
            byte[] computedCheckValue;
            if (cAlg == Constant.KeyAlgorithm.SM4) {
                computedCheckValue = SM4.SM4EncryptECB(plainKeyBuff, dStartValue, dStartValue.length);
            } else {
                if (plainKeyBuff.length == 8) {
                    computedCheckValue = _3DES.des_Ecrypt(plainKeyBuff, dStartValue);
                } else {
                    computedCheckValue = _3DES.ThreeDes_crypt16(plainKeyBuff, dStartValue);
                }
            }

            logfile.printLog(TAG + "checkValue(encrypt 0):" + BytesUtil.bytes2HexString(computedCheckValue));
            // With any iCheckMode other than 1, the computed value is only logged.
            if (iCheckMode == 1 && Funs.comparabytes(checkValue, computedCheckValue, checkValue.length) != 0) {
                return -99;
            }
        }

        logfile.printLog(TAG + "deleteKey start");
        // Both delete results are only logged; the next iRet assignment overwrites them.
        iRet = mSeManager.deleteKey(KeyType, key_no, response, reslen);
        logfile.printLog(TAG + "deleteKey:" + iRet);
        // A PIN key has a companion slot of type PIN_KEY_FORMAT4 at the same index, which is
        // cleared here and loaded again below.
        if (KeyType == KeyUsage.MKSK.PIN_KEY) {
            logfile.printLog(TAG + "deleteKey start keyType=6");
            iRet = mSeManager.deleteKey(KeyUsage.MKSK.PIN_KEY_FORMAT4, key_no, response, reslen);
            logfile.printLog(TAG + "deleteKey keyType=6:" + iRet);
        }

        logfile.printLog(TAG + "downloadKeyEx start");

        if (cAlg == Constant.KeyAlgorithm.AES) {
            // AES and SM4 go through downloadKeyEx with the master key type, the master key index
            // and the cipher. The zero-filled buffer is 16 bytes for AES and 8 for SM4 and is
            // passed with its length.
            iRet = mSeManager.downloadKeyEx(KeyType, key_no, mainKeyType, mkey_no,
                    Constant.Algorithm.AES_ECB, key_data, key_len, 0, new byte[16], 16, response, reslen);
        } else if (cAlg == Constant.KeyAlgorithm.SM4) {
            iRet = mSeManager.downloadKeyEx(KeyType, key_no, mainKeyType, mkey_no,
                    Constant.Algorithm.SM4, key_data, key_len, 0, new byte[8], 8, response, reslen);
        } else {
            // DES path: the SE gets the encrypted key_data with mkey_no. For a PIN key, the
            // format-4 slot is loaded from plainKeyBuff with index 0, and its result is only
            // logged, so a failure there does not change the return value.
            iRet = mSeManager.downloadKey(KeyType, key_no, mkey_no, key_data, key_len, response, reslen);
            if (KeyType == KeyUsage.MKSK.PIN_KEY) {
                int ret;
                ret = mSeManager.downloadKey(KeyUsage.MKSK.PIN_KEY_FORMAT4, key_no, 0, plainKeyBuff, key_len, response, reslen);
                logfile.printLog(TAG + "downloadKey keyType=6:" + ret);
            }
        }
        logfile.printLog(TAG + "downloadKey:" + iRet);


        // Generate AES key check value
        if (checkValue != null && checkValue.length > 0 && cAlg == Constant.KeyAlgorithm.AES) {
            logfile.printLog(TAG + "Generate AES key check value");
            dStartValue = new byte[16];
            response = new byte[16];
            // Same SE-side AES check as in Selderix_PCIWriteMKey: a zero block encrypted with the
            // newly stored work key.
            iRet = calcDes(KeyType, key_no, 1, Constant.Algorithm.AES_ECB, dStartValue, response);    // 1->Encrypt
            if (iRet != 0) {
                return iRet;
            }

            logfile.printLog(TAG + "checkValue2(encrypt 0):" + Funs.bytesToHexString(response));

            if (Funs.comparabytes(checkValue, response, checkValue.length) != 0) {

                return -99;
            }
        }
        // Returns the download result, or the AES check result when that ran.
        return iRet;

    }

    // desMode 1 encrypts, otherwise decrypts; datas = {input, output[, iv]}
    public static int calcDes(int KeyType, int key_no, int desMode, int Algorithm, byte[]... datas) {

        logfile.printLog(TAG + "calcDes: "+ "keyType=" + KeyType + ", key_no=" + key_no + ", desMode=" + desMode + ", Algorithm=" + Algorithm);
        int iRet = -1;
        byte[] indata, desout;
        // The default IV is 8 zero bytes, or 16 for SM4 and AES_ECB. AES_CBC keeps the 8-byte
        // default unless the caller passes its own IV as the third array.
        byte[] iv = new byte[8];
        // Receives the output length from the SE. The value is not passed back, so callers size
        // desout themselves.
        byte[] ResLen = new byte[4];
        if (Algorithm == Constant.Algorithm.SM4 || Algorithm == Constant.Algorithm.AES_ECB) {
            iv = new byte[16];
        }

        // datas must hold at least two arrays, or this throws ArrayIndexOutOfBoundsException. The
        // IV is taken only when there are exactly three.
        indata = datas[0];
        desout = datas[1];
        if (datas.length == 3) {
            iv = datas[2];
        }
        logfile.printLog(TAG + "calcDes start");
        // An Algorithm value outside DES_ECB, DES_CBC, SM4, AES_ECB and AES_CBC reaches no SE call
        // and returns -1.
        if (Algorithm == Constant.Algorithm.DES_ECB || Algorithm == Constant.Algorithm.DES_CBC) {
            if (desMode == 1) {
                // Every branch makes the same call: IV and its length, a 0 flag, the whole input
                // with its length, the output buffer and ResLen.
                iRet = mSeManager.encryptData(KeyType, key_no, Algorithm, iv,
                        iv.length, 0, indata, indata.length, desout, ResLen);
            } else {
                iRet = mSeManager.decryptData(KeyType, key_no, Algorithm, iv,
                        iv.length, 0, indata, indata.length, desout, ResLen);
            }
        } else if (Algorithm == Constant.Algorithm.SM4) {
            if (desMode == 1) {
                iRet = mSeManager.encryptData(KeyType, key_no, Constant.Algorithm.SM4, iv,
                        iv.length, 0, indata, indata.length, desout, ResLen);
            } else {
                iRet = mSeManager.decryptData(KeyType, key_no, Constant.Algorithm.SM4, iv,
                        iv.length, 0, indata, indata.length, desout, ResLen);
            }
        } else if (Algorithm == Constant.Algorithm.AES_ECB || Algorithm == Constant.Algorithm.AES_CBC) {
            if (desMode == 1) {
                iRet = mSeManager.encryptData(KeyType, key_no, Algorithm, iv,
                        iv.length, 0, indata, indata.length, desout, ResLen);
            } else {
                iRet = mSeManager.decryptData(KeyType, key_no, Algorithm, iv,
                        iv.length, 0, indata, indata.length, desout, ResLen);
            }
        }

        logfile.printLog(TAG + "calcDes:" + iRet);

        return iRet;
    }

    /**
     * Computes a DES-based MAC over the first DataInLen bytes of DataIn with key keyIndex of
     * keyType. Mode 0 XORs all 8-byte blocks and encrypts once; modes 1, 7 and 0x11 hand the data
     * to the SE's pciGetMac with different mode bytes; mode 2 encrypts DataIn directly; mode 0x10
     * runs the hex-expansion scheme. Any other mode returns -2.
     */
    public static int calcMac(int keyType, int keyIndex, int DataInLen, byte[] DataIn, byte[] MacOut, int mode) {

        logfile.printLog(TAG + "calcMac");
        byte[] buf = new byte[8];
        byte[] tmpbuf = new byte[8];
        byte[] inbuf;
        int iRet = 0;
        int blockCount;
        // inbuf is DataIn followed by 8 zero bytes, so a short last block reads zero padding.
        // Example: DataInLen 13 gives blockCount 2 and reads bytes 0 to 15, where bytes 13 to 15
        // are zero.
        inbuf = new byte[DataInLen + 8];
        byte[] Macbuf = new byte[8];

        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
        // DataInLen 0 gives blockCount 0, and the XOR loops below do not run.
        if ((DataInLen % 8) != 0) {
            blockCount = DataInLen / 8 + 1;//按8字节计算块数
        } else {
            blockCount = DataInLen / 8;//按8字节计算块数
        }
        if (mode == 0) {
            Arrays.fill(buf, (byte) 0);//置零
            for (int i = 0; i < blockCount; i++) {
                for (int k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];//异或8字节
                }
            }
            logfile.printLog(TAG + "calcMac XOR:" + Funs.bytesToHexString(buf));

            // Encrypts the XOR of all blocks once with DES_ECB; the 8-byte result is the MAC.
            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.DES_ECB, buf, tmpbuf);
            if (iRet != 0)
                return iRet;
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            return 0;
        } else if (mode == 1) {
        	boolean andVer8 = true;
			if(andVer8){
				// The SE builds the MAC itself with mode byte 0x00. Only keyIndex is passed, cast
				// to a byte, so an index above 127 becomes negative, for example 200 becomes -56.
				iRet = mSeManager.pciGetMac((byte)keyIndex, DataInLen, DataIn, MacOut, (byte) 0x00);
			}else{
				byte[] xorBuf = new byte[8];
				tmpbuf = new byte[8];
				Arrays.fill(xorBuf, (byte) 0);//置零
				Arrays.fill(tmpbuf, (byte) 0);//置零
				for (int i = 0; i < blockCount; i++) {
					System.arraycopy(tmpbuf, 0, xorBuf, 0, 8);
					for (int k = 0; k < 8; k++) {
						xorBuf[k] ^= inbuf[i * 8 + k];//异或8字节
					}
					logfile.printLog(TAG + "XOR:" + Funs.bytesToHexString(xorBuf));
					iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.DES_ECB, xorBuf, tmpbuf);
					logfile.printLog(TAG + "DES:" + Funs.bytesToHexString(tmpbuf));
					if (iRet != 0) {
						return iRet;
					}
				}
				System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
			}
            logfile.printLog(TAG + "calculateMAC:" + iRet);
            if (iRet == 0) {
                logfile.printLog(TAG + "calculateMAC result data:" + Funs.bytesToHexString(MacOut));
            }
            return iRet;
        } else if (mode == 2) {
            // Encrypts DataIn as is and ignores DataInLen. The copy runs even when calcDes failed,
            // and a MacOut longer than the 8-byte Macbuf makes it throw.
            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.DES_ECB, DataIn, Macbuf);
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return iRet;
        } else if (mode == 7) {
            // Mode 7 passes mode byte 0x05 to pciGetMac, again with only the byte-cast keyIndex.
            iRet = mSeManager.pciGetMac((byte) keyIndex, DataInLen, DataIn, MacOut, (byte) 0x05);
            logfile.printLog(TAG + "pciGetMac mode->0x05:" + iRet);
            if (iRet == 0) {
                logfile.printLog(TAG + "pciGetMac result:" + Funs.bytesToHexString(MacOut));
            }
            return iRet;
        } else if (mode == 0x11) {
        	boolean andVer8 = true;
        	if(andVer8){
		         // Mode 0x11 passes mode byte 0x01 to pciGetMac.
		         iRet = mSeManager.pciGetMac((byte)keyIndex, DataInLen, DataIn, MacOut, (byte) 0x01);
			}else{
				iRet = mSeManager.calculateMAC(keyType, keyIndex, 0x01, 0x02, DataIn, DataInLen, MacOut, new byte[]{0x00, 0x00});
			}

            logfile.printLog(TAG + "calculateMAC:" + iRet);
            if (iRet == 0) {
                logfile.printLog(TAG + "calculateMAC result data:" + Funs.bytesToHexString(MacOut));
            }
            return iRet;
        } else if (mode == 0x10) {// MAC over the hex expansion of the XOR result

            Arrays.fill(buf, (byte) 0);//置零
            // Starts from a fresh zeroed buffer and accumulates the XOR of all blocks, as in mode
            // 0.
            buf = new byte[8];
            byte[] ascBuf = new byte[16];
            for (int i = 0; i < blockCount; i++) {
                for (int k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];//异或8字节
                }
            }
            logfile.printLog(TAG + "calcMac XOR 1:" + Funs.bytesToHexString(buf));

            // Expands the 8-byte XOR into 16 bytes. The first 8 are encrypted; the last 8 are
            // XORed into that result below.
            Funs.BcdToAsc(ascBuf, buf, 16);
            logfile.printLog(TAG + "calcMac BcdToAsc:" + Funs.bytesToHexString(ascBuf));

            System.arraycopy(ascBuf, 0, buf, 0, 8);

            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.DES_ECB, buf, Macbuf);
            if (iRet != 0)
                return iRet;

            logfile.printLog(TAG + "calcMac BcdToAsc DES 1:" + Funs.bytesToHexString(Macbuf));

            Arrays.fill(buf, (byte) 0);//置零
            System.arraycopy(Macbuf, 0, buf, 0, 8);

            // The second block is the first ciphertext XOR the trailing 8 expanded bytes, and it
            // is encrypted again to give the MAC.
            for (int k = 0; k < 8; k++) {
                buf[k] ^= ascBuf[k + 8];//异或8字节
            }
            logfile.printLog(TAG + "calcMac XOR 2:" + Funs.bytesToHexString(buf));

            Arrays.fill(Macbuf, (byte) 0);//置零

            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.DES_ECB, buf, Macbuf);
            if (iRet != 0)
                return iRet;
            logfile.printLog(TAG + "calcMac BcdToAsc DES 2:" + Funs.bytesToHexString(Macbuf));

            // Copies MacOut.length bytes, so MacOut may be shorter than 8 bytes but not longer.
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return 0;
        }
        return -2;
    }

    /**
     * Same schemes as calcMac for modes 0, 2, 7 and 0x10, using 16-byte blocks and AES_ECB. Mode 7
     * sends pciGetMac mode byte 0x04. Modes 1 and 0x11 are not handled here and return -2.
     */
    public static int calcMac_AES(int keyType, int keyIndex, int DataInLen, byte[] DataIn, byte[] MacOut, int mode) {

        logfile.printLog(TAG + "calcMac_AES");
        byte[] buf = new byte[16];
        byte[] tmpbuf = new byte[16];
        byte[] inbuf;
        int iRet = 0;
        int blockCount;
        // Adds 16 zero bytes of padding. Example: DataInLen 20 gives blockCount 2 over bytes 0 to
        // 31, with bytes 20 to 31 zero.
        inbuf = new byte[DataInLen + 16];
        byte[] Macbuf = new byte[16];

        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
        if ((DataInLen % 16) != 0) {
            blockCount = DataInLen / 16 + 1;//按16字节计算块数
        } else {
            blockCount = DataInLen / 16;//按16字节计算块数
        }
        if (mode == 0) {
            Arrays.fill(buf, (byte) 0);//置零
            for (int i = 0; i < blockCount; i++) {
                for (int k = 0; k < 16; k++) {
                    buf[k] ^= inbuf[i * 16 + k];//异或16字节
                }
            }
            logfile.printLog(TAG + "calcMac XOR:" + Funs.bytesToHexString(buf));

            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.AES_ECB, buf, tmpbuf);
            if (iRet != 0)
                return iRet;
            // Mode 0 copies the whole 16-byte AES result, so MacOut must hold at least 16 bytes.
            System.arraycopy(tmpbuf, 0, MacOut, 0, 16);
            return 0;
        } else if (mode == 2) {
            // As in calcMac mode 2, DataInLen is ignored and the copy runs even when the
            // encryption failed.
            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.AES_ECB, DataIn, Macbuf);
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return iRet;
        } else if (mode == 7) {
            iRet = mSeManager.pciGetMac((byte) keyIndex, DataInLen, DataIn, MacOut, (byte) 0x04);
            logfile.printLog(TAG + "pciGetMac mode->0x04:" + iRet);
            if (iRet == 0) {
                logfile.printLog(TAG + "pciGetMac result:" + Funs.bytesToHexString(MacOut));
            }
            return iRet;
        } else if (mode == 0x10) {// MAC over the hex expansion of the XOR result

            Arrays.fill(buf, (byte) 0);//置零
            // This mode accumulates into a fresh zeroed xorBuf; buf is not used.
            byte[] xorBuf = new byte[16];
            byte[] ascBuf = new byte[32];
            for (int i = 0; i < blockCount; i++) {
                for (int k = 0; k < 16; k++) {
                    xorBuf[k] ^= inbuf[i * 16 + k];//异或16字节
                }
            }
            logfile.printLog(TAG + "calcMac XOR 1:" + Funs.bytesToHexString(xorBuf));

            // Expands the 16-byte XOR into 32 bytes. The first 16 are encrypted, then the result
            // is XORed with the last 16 and encrypted again.
            Funs.BcdToAsc(ascBuf, xorBuf, 32);
            logfile.printLog(TAG + "calcMac BcdToAsc:" + Funs.bytesToHexString(ascBuf));

            System.arraycopy(ascBuf, 0, xorBuf, 0, 16);

            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.AES_ECB, xorBuf, Macbuf);
            if (iRet != 0)
                return iRet;

            logfile.printLog(TAG + "calcMac BcdToAsc DES 1:" + Funs.bytesToHexString(Macbuf));

            Arrays.fill(xorBuf, (byte) 0);//置零
            System.arraycopy(Macbuf, 0, xorBuf, 0, 16);

            logfile.printLog(TAG + "calcMac XOR 2:" + Funs.bytesToHexString(xorBuf));
            logfile.printLog(TAG + "calcMac XOR 3:" + Funs.bytesToHexString(ascBuf));

            for (int k = 0; k < 16; k++) {
                xorBuf[k] ^= ascBuf[k + 16];//异或16字节
            }
            logfile.printLog(TAG + "calcMac XOR 2:" + Funs.bytesToHexString(xorBuf));

            Arrays.fill(Macbuf, (byte) 0);//置零

            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.AES_ECB, xorBuf, Macbuf);
            logfile.printLog(TAG + "calcMac BcdToAsc DES 2:" + Funs.bytesToHexString(Macbuf));
            if (iRet != 0)
                return iRet;
            // Copies MacOut.length bytes from the 16-byte Macbuf, so MacOut may be shorter than 16
            // bytes but not longer.
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return 0;
        }
        return -2;
    }

    /**
     * SM4 version with 16-byte blocks for modes 0, 2 and 0x10; every other mode returns -2.
     */
    public static int calcMac_SM4(int keyType, int keyIndex, int DataInLen, byte[] DataIn, byte[] MacOut, int mode) {

        logfile.printLog(TAG + "calcMac_SM4");
        byte[] buf = new byte[16];
        byte[] tmpbuf = new byte[16];
        byte[] inbuf;
        int iRet = 0;
        int blockCount;
        // Adds 16 zero bytes of padding so a short last block reads zeros. For example, DataInLen
        // 16 gives exactly one block.
        inbuf = new byte[DataInLen + 16];
        byte[] Macbuf = new byte[16];

        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
        if ((DataInLen % 16) != 0) {
            blockCount = DataInLen / 16 + 1;//按16字节计算块数
        } else {
            blockCount = DataInLen / 16;//按16字节计算块数
        }
        if (mode == 0) {
            Arrays.fill(buf, (byte) 0);//置零
            for (int i = 0; i < blockCount; i++) {
                for (int k = 0; k < 16; k++) {
                    buf[k] ^= inbuf[i * 16 + k];//异或16字节
                }
            }
            logfile.printLog(TAG + "calcMac XOR:" + Funs.bytesToHexString(buf));

            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.SM4, buf, tmpbuf);
            if (iRet != 0)
                return iRet;
            // Mode 0 keeps only the first 8 of the 16 SM4 output bytes, whereas calcMac_AES keeps
            // all 16.
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            return 0;
        } else if (mode == 2) {
            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.SM4, DataIn, Macbuf);
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return iRet;
        } else if (mode == 0x10) {// MAC over the hex expansion of the XOR result

            Arrays.fill(buf, (byte) 0);//置零
            buf = new byte[16];
            // tmpbuf is reused as the 32-byte expansion buffer for this mode.
            tmpbuf = new byte[32];
            for (int i = 0; i < blockCount; i++) {
                for (int k = 0; k < 16; k++) {
                    buf[k] ^= inbuf[i * 16 + k];//异或16字节
                }
            }
            logfile.printLog(TAG + "calcMac XOR 1:" + Funs.bytesToHexString(buf));

            Funs.BcdToAsc(tmpbuf, buf, 32);
            logfile.printLog(TAG + "calcMac BcdToAsc:" + Funs.bytesToHexString(tmpbuf));

            // Only the first 16 expanded bytes go into the first encryption.
            System.arraycopy(tmpbuf, 0, buf, 0, 16);

            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.SM4, buf, Macbuf);
            if (iRet != 0)
                return iRet;

            logfile.printLog(TAG + "calcMac BcdToAsc DES 1:" + Funs.bytesToHexString(Macbuf));

            Arrays.fill(buf, (byte) 0);//置零
            System.arraycopy(Macbuf, 0, buf, 0, 16);

            logfile.printLog(TAG + "calcMac XOR 2:" + Funs.bytesToHexString(buf));
            logfile.printLog(TAG + "calcMac XOR 3:" + Funs.bytesToHexString(tmpbuf));

            // tmpbuf still holds the expansion here, so its last 16 bytes are XORed into the first
            // ciphertext before the second encryption.
            for (int k = 0; k < 16; k++) {
                buf[k] ^= tmpbuf[k + 16];//异或16字节
            }

            logfile.printLog(TAG + "calcMac XOR 4:" + Funs.bytesToHexString(buf));
            Arrays.fill(Macbuf, (byte) 0);//置零

            iRet = Ped.calcDes(keyType, keyIndex, 1, Constant.Algorithm.SM4, buf, Macbuf);
            logfile.printLog(TAG + "calcMac BcdToAsc DES 2:" + Funs.bytesToHexString(Macbuf));
            if (iRet != 0)
                return iRet;
            // MacOut may take up to 16 bytes of the final SM4 block; a longer MacOut makes the
            // copy throw.
            System.arraycopy(Macbuf, 0, MacOut, 0, MacOut.length);
            return 0;
        }
        return -2;
    }

}
