// Stand-in for the terminal framework's SEManager (secure element: keys, encryption, MAC, DUKPT,
// RSA and the PIN pad; beeper, indicator LEDs). State is process-wide because the SDK creates many
// instances; each call is logged under the tag "SEManager". Crypto runs through the JDK and Bouncy
// Castle. PIN digits, a cancel or a timeout reach the pad through typePin(...).
package android.device;

import android.os.Bundle;
import android.os.IInputActionListener;
import android.util.Log;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SEManager {
    private static final String TAG = "SEManager";
    /** Results: no key at that type and index (or no key set); any other failure. */
    private static final int ERR_NO_KEY = 39;
    private static final int ERR_FAIL = -1;
    /** Request-bundle key of the PIN key index (or DUKPT key set) the PIN block is made under. */
    public static final String PIN_KEY_NO = "PINKeyNo";

    /** The last beeper pattern: off dots, on dots, milliseconds. All zero = silent. */
    public static final int[] beeper = new int[3];
    /** Indicator LEDs 0-3: 1 = on. */
    public static final int[] leds = new int[4];

    /** Keys by (type << 16 | index). */
    private static final Map<Integer, byte[]> keys = new ConcurrentHashMap<>();
    private static final Map<Integer, Dukpt> dukptTdea = new ConcurrentHashMap<>();
    private static final Map<Integer, Dukpt> dukptAes = new ConcurrentHashMap<>();
    private static final Map<Integer, byte[]> dukptBlobs = new ConcurrentHashMap<>();
    private static final Map<Integer, KeyPair> rsaKeys = new ConcurrentHashMap<>();
    private static KeyPair deviceKey;

    /** A DUKPT key set: the key loaded and the KSN, whose counter (low 21 bits, or 32 for AES) advances on each use. */
    private static final class Dukpt {
        final byte[] key;
        final byte[] ksn;
        final boolean aes;

        Dukpt(byte[] key, byte[] ksn, boolean aes) {
            this.key = key;
            this.ksn = ksn;
            this.aes = aes;
        }

        byte[] advance() {
            int n = aes ? 4 : 3;
            long mask = aes ? 0xFFFFFFFFL : 0x1FFFFFL;
            long c = 0;
            for (int i = ksn.length - n; i < ksn.length; i++) c = c << 8 | (ksn[i] & 0xFF);
            c = (c & ~mask) | ((c + 1) & mask);
            for (int i = ksn.length - 1; i >= ksn.length - n; i--, c >>= 8) ksn[i] = (byte) c;
            return ksn;
        }
    }

    /** Callback of the PIN pad: result 0 ok (len PIN digits, pinBlock), 1 error, 2 cancel, 3 timeout. */
    public interface PedInputListener {
        void onChanged(int result, int len, byte[] pinBlock);
    }

    public int open() {
        return 0;
    }

    public int close() {
        return 0;
    }

    public int setBeeper(int offDots, int onDots, int msec) {
        beeper[0] = offDots;
        beeper[1] = onDots;
        beeper[2] = msec;
        Log.i(TAG, "setBeeper " + offDots + "," + onDots + "," + msec);
        return 0;
    }

    public int setIndicatorLED(int index, int on) {
        if (index < 0 || index >= leds.length) {
            return -1;
        }
        leds[index] = on;
        Log.i(TAG, "setIndicatorLED " + index + "=" + on);
        return 0;
    }

    // ---------------------------------------------------------------- keys

    private static int id(int type, int no) {
        return type << 16 | no;
    }

    /** Types 10-13 hold AES keys; the others DES/TDES (or SM4) keys. */
    private static boolean isAes(int type) {
        return type >= 10 && type <= 13;
    }

    private static int result(String what, int ret) {
        Log.i(TAG, what + " -> " + ret);
        return ret;
    }

    private static int copy(byte[] from, byte[] to) {
        int n = Math.min(from.length, to.length);
        System.arraycopy(from, 0, to, 0, n);
        return n;
    }

    /**
     * Encrypts or decrypts by algorithm code: 1 DES_ECB, 2 DES_CBC (DES or TDES by key length), 3 SM4
     * (ECB), 7 AES_ECB, 8 AES_CBC. No padding: in must fill whole blocks.
     */
    private static byte[] crypt(boolean enc, byte[] key, int alg, byte[] iv, byte[] in) throws Exception {
        if (alg == 3) {
            if (in.length % 16 != 0) throw new IllegalArgumentException("SM4 data length " + in.length);
            SM4Engine sm4 = new SM4Engine();
            sm4.init(enc, new KeyParameter(key));
            byte[] out = new byte[in.length];
            for (int i = 0; i < in.length; i += 16) sm4.processBlock(in, i, out, i);
            return out;
        }
        boolean aes = alg == 7 || alg == 8;
        boolean cbc = alg == 2 || alg == 8;
        if (!aes && alg != 1 && alg != 2) throw new IllegalArgumentException("algorithm " + alg);
        String name = aes ? "AES" : key.length == 8 ? "DES" : "DESede";
        byte[] k = key;
        if (key.length == 16 && name.equals("DESede")) {
            k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(name + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
        int mode = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (cbc) {
            cipher.init(mode, new SecretKeySpec(k, name), new IvParameterSpec(iv, 0, aes ? 16 : 8));
        } else {
            cipher.init(mode, new SecretKeySpec(k, name));
        }
        return cipher.doFinal(in);
    }

    /** Zero-pads data[0..len) to whole blocks. */
    private static byte[] blocks(byte[] data, int len, int block) {
        return Arrays.copyOf(data, (len + block - 1) / block * block);
    }

    public int deleteKey(int type, int no, byte[] rsp, byte[] rspLen) {
        return result("deleteKey " + type + "/" + no, keys.remove(id(type, no)) != null ? 0 : ERR_NO_KEY);
    }

    public int clearKey(byte[] rsp, byte[] rspLen) {
        keys.clear();
        dukptTdea.clear();
        dukptAes.clear();
        return result("clearKey", 0);
    }

    /** mkNo 0 stores the key as given; otherwise it is decrypted (DES/TDES ECB) under master key (4, mkNo). */
    public int downloadKey(int type, int no, int mkNo, byte[] key, int keyLen, byte[] rsp, byte[] rspLen) {
        return downloadKeyEx(type, no, 4, mkNo, 1, key, keyLen, 0, null, 0, rsp, rspLen);
    }

    /** Decrypts the key under (mkType, mkNo) with alg in ECB (mkNo 0: plain) and stores it. */
    public int downloadKeyEx(int type, int no, int mkType, int mkNo, int alg, byte[] key, int keyLen, int mode,
                             byte[] iv, int ivLen, byte[] rsp, byte[] rspLen) {
        String what = "downloadKey " + type + "/" + no + " under " + mkType + "/" + mkNo;
        byte[] plain = Arrays.copyOf(key, keyLen);
        if (mkNo != 0) {
            byte[] mk = keys.get(id(mkType, mkNo));
            if (mk == null) return result(what, ERR_NO_KEY);
            try {
                plain = crypt(false, mk, alg, iv, plain);
            } catch (Exception e) {
                return result(what + ": " + e, ERR_FAIL);
            }
        }
        keys.put(id(type, no), plain);
        return result(what, 0);
    }

    /**
     * Encrypts in[0..inLen) with the key at (type, no) by algorithm code (see crypt); AES codes go
     * only with AES key types and the others only with non-AES types. out gets as many bytes as
     * fit, outLen[0] the length.
     */
    public int encryptData(int type, int no, int alg, byte[] iv, int ivLen, int mode, byte[] in, int inLen,
                           byte[] out, byte[] outLen) {
        return cryptData(true, type, no, alg, iv, in, inLen, out, outLen);
    }

    public int decryptData(int type, int no, int alg, byte[] iv, int ivLen, int mode, byte[] in, int inLen,
                           byte[] out, byte[] outLen) {
        return cryptData(false, type, no, alg, iv, in, inLen, out, outLen);
    }

    private static int cryptData(boolean enc, int type, int no, int alg, byte[] iv, byte[] in, int inLen,
                                 byte[] out, byte[] outLen) {
        String what = (enc ? "encryptData " : "decryptData ") + type + "/" + no + " alg " + alg;
        byte[] key = keys.get(id(type, no));
        if (key == null) return result(what, ERR_NO_KEY);
        if (isAes(type) != (alg == 7 || alg == 8)) return result(what + ": algorithm does not fit the key", ERR_FAIL);
        try {
            byte[] r = crypt(enc, key, alg, iv, Arrays.copyOf(in, inLen));
            copy(r, out);
            if (outLen != null && outLen.length > 0) outLen[0] = (byte) r.length;
            return result(what, 0);
        } catch (Exception e) {
            return result(what + ": " + e, ERR_FAIL);
        }
    }

    /** Encrypts indata with the key (KbpkUsage, KbpkKeyNo) in ECB; mode is not read. */
    public int getKcv(Bundle b, byte[] out) {
        int type = b.getInt("KbpkUsage");
        return cryptData(true, type, b.getInt("KbpkKeyNo"), isAes(type) ? 7 : 1, null, b.getByteArray("indata"),
                b.getInt("inlen"), out, null);
    }

    /**
     * MAC of data[0..len) with the MAC key at keyNo (type 3; type 12 for mode 0x04). Modes: 0x00
     * ISO 9797-1 algorithm 1 (CBC-MAC, zero padding), 0x01 ANSI X9.19, 0x05 TDES CMAC, 0x04 AES CMAC.
     */
    public int pciGetMac(byte keyNo, int len, byte[] data, byte[] mac, byte mode) {
        return calculateMAC(mode == 0x04 ? 12 : 3, keyNo & 0xFF, mode, 0, data, len, mac, null);
    }

    /** As pciGetMac, with the key at (type, no) and mode read as pciGetMac's. */
    public int calculateMAC(int type, int no, int mode, int b, byte[] data, int len, byte[] mac, byte[] x) {
        String what = "MAC " + type + "/" + no + " mode " + mode;
        byte[] key = keys.get(id(type, no));
        if (key == null) return result(what, ERR_NO_KEY);
        try {
            copy(macOf(key, mode, Arrays.copyOf(data, len)), mac);
            return result(what, 0);
        } catch (Exception e) {
            return result(what + ": " + e, ERR_FAIL);
        }
    }

    private static byte[] macOf(byte[] key, int mode, byte[] data) {
        BlockCipher des = key.length == 8 ? new DESEngine() : new DESedeEngine();
        Mac m = mode == 0x04 ? new CMac(AESEngine.newInstance()) : mode == 0x05 ? new CMac(new DESedeEngine())
                : mode == 0x01 ? new ISO9797Alg3Mac(new DESEngine(), 64) : new CBCBlockCipherMac(des, 64);
        m.init(new KeyParameter(key));
        m.update(data, 0, data.length);
        byte[] r = new byte[m.getMacSize()];
        m.doFinal(r, 0);
        return r;
    }

    // ---------------------------------------------------------------- TR-31

    /**
     * The key in a TR-31 key block (ASCII): header of 16 characters (version, 4-digit length, ...,
     * number of optional blocks at 12-13), the optional blocks (ID, 2-hex-digit length), the
     * encrypted key field in hex and the MAC in hex (8 bytes, 16 for version D). The field is
     * decrypted with the KBPK in CBC (TDES, AES for version D) with the MAC as IV and holds a 2-byte
     * key length in bits, the key and padding. Key derivation and the MAC check are left out.
     */
    private static byte[] tr31Key(byte[] kbpk, byte[] block, int len) throws Exception {
        String s = new String(block, 0, len, StandardCharsets.US_ASCII);
        boolean aes = s.charAt(0) == 'D';
        int total = Integer.parseInt(s.substring(1, 5));
        int pos = 16;
        for (int i = Integer.parseInt(s.substring(12, 14)); i > 0; i--) {
            pos += Integer.parseInt(s.substring(pos + 2, pos + 4), 16);
        }
        int macEnd = total - (aes ? 32 : 16);
        byte[] clear = crypt(false, kbpk, aes ? 8 : 2, HexFormat.of().parseHex(s.substring(macEnd, total)),
                HexFormat.of().parseHex(s.substring(pos, macEnd)));
        return Arrays.copyOfRange(clear, 2, 2 + ((clear[0] & 0xFF) << 8 | clear[1] & 0xFF) / 8);
    }

    /** Stores the key of the TR-31 block content at (sKeyUsage, sKeyNo), unwrapped with (keyUsage, keyNo). */
    public int writeSKeyTR31(Bundle b) {
        String what = "writeSKeyTR31 " + b.getInt("sKeyUsage") + "/" + b.getInt("sKeyNo");
        byte[] kbpk = keys.get(id(b.getInt("keyUsage"), b.getInt("keyNo")));
        if (kbpk == null) return result(what, ERR_NO_KEY);
        try {
            keys.put(id(b.getInt("sKeyUsage"), b.getInt("sKeyNo")),
                    tr31Key(kbpk, b.getByteArray("content"), b.getInt("content_size")));
            return result(what, 0);
        } catch (Exception e) {
            return result(what + ": " + e, ERR_FAIL);
        }
    }

    // ---------------------------------------------------------------- DUKPT

    /** Stores the BDK (or, without one, the IPEK) as loaded with its KSN. */
    public int downloadKeyDukpt(int set, byte[] bdk, int bdkLen, byte[] ksn, int ksnLen, byte[] ipek, int ipekLen) {
        byte[] key = bdk != null && bdkLen > 0 ? Arrays.copyOf(bdk, bdkLen) : Arrays.copyOf(ipek, ipekLen);
        dukptTdea.put(set, new Dukpt(key, Arrays.copyOf(ksn, ksnLen), false));
        return result("downloadKeyDukpt " + set, 0);
    }

    public int DukptAesInitial(int set, byte[] bdk, int bdkLen, byte[] ipek, int ipekLen, int deriveType, byte[] ksn,
                               int ksnLen) {
        byte[] key = bdk != null && bdkLen > 0 ? Arrays.copyOf(bdk, bdkLen) : Arrays.copyOf(ipek, ipekLen);
        dukptAes.put(set, new Dukpt(key, Arrays.copyOf(ksn, ksnLen), true));
        return result("DukptAesInitial " + set, 0);
    }

    public int DukptInitialTr31(int kbpkType, int kbpkNo, int set, int isBdk, byte[] block, int len, byte[] ksn,
                                int ksnLen, int kcvAlg, byte[] kcvIv, int kcvIvLen, byte[] outKcv, int[] outKcvLen) {
        return initialTr31(false, kbpkType, kbpkNo, set, block, len, ksn, ksnLen, outKcv, outKcvLen);
    }

    public int DukptAesInitialTr31(int kbpkType, int kbpkNo, int set, int isBdk, int deriveType, byte[] block, int len,
                                   byte[] ksn, int ksnLen, int kcvAlg, byte[] kcvIv, int kcvIvLen, byte[] outKcv,
                                   int[] outLen) {
        return initialTr31(true, kbpkType, kbpkNo, set, block, len, ksn, ksnLen, outKcv, outLen);
    }

    /** Stores the key of the TR-31 block as the key set; the KCV is the key's encryption of a zero block. */
    private static int initialTr31(boolean aes, int kbpkType, int kbpkNo, int set, byte[] block, int len, byte[] ksn,
                                   int ksnLen, byte[] outKcv, int[] outKcvLen) {
        String what = (aes ? "DukptAesInitialTr31 " : "DukptInitialTr31 ") + set;
        byte[] kbpk = keys.get(id(kbpkType, kbpkNo));
        if (kbpk == null) return result(what, ERR_NO_KEY);
        try {
            byte[] key = tr31Key(kbpk, block, len);
            (aes ? dukptAes : dukptTdea).put(set, new Dukpt(key, Arrays.copyOf(ksn, ksnLen), aes));
            outKcvLen[0] = copy(crypt(true, key, aes ? 7 : 1, null, new byte[aes ? 16 : 8]), outKcv);
            return result(what, 0);
        } catch (Exception e) {
            return result(what + ": " + e, ERR_FAIL);
        }
    }

    public int DukptDeleteKey(int set) {
        boolean removed = dukptTdea.remove(set) != null | dukptAes.remove(set) != null;
        return result("DukptDeleteKey " + set, removed ? 0 : ERR_NO_KEY);
    }

    private static int ksn(Map<Integer, Dukpt> sets, int set, boolean advance, byte[] out, String what) {
        Dukpt d = sets.get(set);
        if (d == null) return result(what + " " + set, ERR_NO_KEY);
        copy(advance ? d.advance() : d.ksn, out);
        return result(what + " " + set, 0);
    }

    public int DukptGetKsn(int set, byte[] ksn) {
        return ksn(dukptTdea, set, false, ksn, "DukptGetKsn");
    }

    public int DukptUpdateKsn(int set, byte[] ksn) {
        return ksn(dukptTdea, set, true, ksn, "DukptUpdateKsn");
    }

    public int DukptAesGetKsn(int set, byte[] ksn) {
        return ksn(dukptAes, set, false, ksn, "DukptAesGetKsn");
    }

    public int DukptAesUpdateKsn(int set, byte[] ksn) {
        return ksn(dukptAes, set, true, ksn, "DukptAesUpdateKsn");
    }

    /** The key loaded into the AES key set. */
    public int DukptAesGetPEK(int set, byte[] out) {
        Dukpt d = dukptAes.get(set);
        if (d == null) return result("DukptAesGetPEK " + set, ERR_NO_KEY);
        copy(d.key, out);
        return result("DukptAesGetPEK " + set, 0);
    }

    /** Advances the KSN, then encrypts (ECB) or MACs (mac) in[0..inLen) with the key set's key. */
    private static int dukptUse(Map<Integer, Dukpt> sets, int set, boolean mac, boolean cbc, byte[] iv, byte[] in,
                                int inLen, byte[] out, int[] outLen, byte[] ksn, int[] ksnLen, String what) {
        Dukpt d = sets.get(set);
        if (d == null) return result(what + " " + set, ERR_NO_KEY);
        try {
            d.advance();
            byte[] r = mac ? macOf(d.key, 0x01, Arrays.copyOf(in, inLen))
                    : crypt(true, d.key, d.aes ? (cbc ? 8 : 7) : (cbc ? 2 : 1), iv, blocks(in, inLen, d.aes ? 16 : 8));
            copy(r, out);
            outLen[0] = r.length;
            ksnLen[0] = copy(d.ksn, ksn);
            return result(what + " " + set, 0);
        } catch (Exception e) {
            return result(what + " " + set + ": " + e, ERR_FAIL);
        }
    }

    /** Encrypts (ECB, zero-padded) with the TDEA key set's key; dukptKeyType is not read. */
    public int encryptWithPEK(int dukptKeyType, int set, byte[] in, int inLen, byte[] out, int[] outLen, byte[] ksn,
                              int[] ksnLen) {
        return dukptUse(dukptTdea, set, false, false, null, in, inLen, out, outLen, ksn, ksnLen, "encryptWithPEK");
    }

    /** encMode 1 encrypts in CBC with iv, otherwise in ECB. */
    public int DukptEncryptDataIV(int type, int set, int encMode, byte[] iv, int ivLen, byte[] in, int inLen,
                                  byte[] out, int[] outLen, byte[] ksn, int[] ksnLen) {
        return dukptUse(dukptTdea, set, false, encMode == 1, iv, in, inLen, out, outLen, ksn, ksnLen,
                "DukptEncryptDataIV");
    }

    public int DukptAesEncryptDataIV(int type, int set, int encMode, int workKeyType, byte[] iv, int ivLen, byte[] in,
                                     int inLen, byte[] out, int[] outLen, byte[] ksn, int[] ksnLen) {
        return dukptUse(dukptAes, set, false, encMode == 1, iv, in, inLen, out, outLen, ksn, ksnLen,
                "DukptAesEncryptDataIV");
    }

    /** ANSI X9.19 MAC with the TDEA key set's key. */
    public int calculateMACOfDUKPTExtend(int set, byte[] in, int inLen, byte[] out, int[] outLen, byte[] ksn,
                                         int[] ksnLen) {
        return dukptUse(dukptTdea, set, true, false, null, in, inLen, out, outLen, ksn, ksnLen,
                "calculateMACOfDUKPTExtend");
    }

    public int loadDukptBlob(int pciType, byte[] blob, int len) {
        dukptBlobs.put(pciType, Arrays.copyOf(blob, len));
        return result("loadDukptBlob " + pciType + " (" + len + " bytes)", 0);
    }

    // ---------------------------------------------------------------- RSA

    /** The device's own RSA key pair, made on first use. */
    static synchronized KeyPair deviceKey() throws Exception {
        if (deviceKey == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            deviceKey = g.generateKeyPair();
        }
        return deviceKey;
    }

    private static int unsigned(BigInteger v, byte[] out, int len) {
        byte[] b = v.toByteArray();
        int skip = b.length > len ? b.length - len : 0;
        Arrays.fill(out, 0, len, (byte) 0);
        System.arraycopy(b, skip, out, len - (b.length - skip), b.length - skip);
        return len;
    }

    private static int byteLen(BigInteger v) {
        return (v.bitLength() + 7) / 8;
    }

    public boolean getRSAPublicKeyModel(byte[] pk, int[] pkLen, int[] exp) {
        try {
            RSAPublicKey pub = (RSAPublicKey) deviceKey().getPublic();
            pkLen[0] = unsigned(pub.getModulus(), pk, byteLen(pub.getModulus()));
            exp[0] = pub.getPublicExponent().intValue();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "getRSAPublicKeyModel", e);
            return false;
        }
    }

    public int rsaDeleteKey(Bundle b) {
        return result("rsaDeleteKey " + b.getInt("secretKeyId"), rsaKeys.remove(b.getInt("secretKeyId")) != null ? 0 : ERR_NO_KEY);
    }

    public int rsaGenerateKey(Bundle b, byte[] mod, int[] modLen) {
        String what = "rsaGenerateKey " + b.getInt("secretKeyId") + " " + b.getInt("moduleBitLen") + " bits";
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(b.getInt("moduleBitLen"),
                    new BigInteger(1, Arrays.copyOf(b.getByteArray("expValue"), b.getInt("expLen")))));
            KeyPair kp = g.generateKeyPair();
            rsaKeys.put(b.getInt("secretKeyId"), kp);
            BigInteger n = ((RSAPublicKey) kp.getPublic()).getModulus();
            modLen[0] = unsigned(n, mod, byteLen(n));
            return result(what, 0);
        } catch (Exception e) {
            return result(what + ": " + e, ERR_FAIL);
        }
    }

    public int rsaReadPublicKey(Bundle b, byte[] mod, int[] modLen, byte[] exp, int[] expLen) {
        KeyPair kp = rsaKeys.get(b.getInt("secretKeyId"));
        if (kp == null) return result("rsaReadPublicKey " + b.getInt("secretKeyId"), ERR_NO_KEY);
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        modLen[0] = unsigned(pub.getModulus(), mod, byteLen(pub.getModulus()));
        expLen[0] = unsigned(pub.getPublicExponent(), exp, byteLen(pub.getPublicExponent()));
        return result("rsaReadPublicKey " + b.getInt("secretKeyId"), 0);
    }

    /** Raw RSA with the private exponent: input^d mod n, as long as the modulus. */
    public int rsaPrvKeyOps(Bundle b, byte[] out, int[] outLen) {
        return rsaOps(b, true, out, outLen);
    }

    /** Raw RSA with the public exponent: input^e mod n, as long as the modulus. */
    public int rsaPubKeyOps(Bundle b, byte[] out, int[] outLen) {
        return rsaOps(b, false, out, outLen);
    }

    private static int rsaOps(Bundle b, boolean prv, byte[] out, int[] outLen) {
        String what = (prv ? "rsaPrvKeyOps " : "rsaPubKeyOps ") + b.getInt("secretKeyId");
        KeyPair kp = rsaKeys.get(b.getInt("secretKeyId"));
        if (kp == null) return result(what, ERR_NO_KEY);
        BigInteger n = ((RSAPublicKey) kp.getPublic()).getModulus();
        BigInteger m = new BigInteger(1, Arrays.copyOf(b.getByteArray("input"), b.getInt("inputLen")));
        if (m.compareTo(n) >= 0) return result(what + ": input not below the modulus", ERR_FAIL);
        BigInteger x = prv ? ((RSAPrivateKey) kp.getPrivate()).getPrivateExponent()
                : ((RSAPublicKey) kp.getPublic()).getPublicExponent();
        outLen[0] = unsigned(m.modPow(x, n), out, byteLen(n));
        return result(what, 0);
    }

    // ---------------------------------------------------------------- PIN pad

    /** The running PIN entry; touched only on the pad thread. */
    private static Bundle pinRequest;
    private static IInputActionListener pinListener;
    private static PedInputListener pedListener;
    private static final StringBuilder pinDigits = new StringBuilder();
    private static final ExecutorService pad = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SEManager-PinPad");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts a PIN entry; the pad answers on its own thread through onInputChanged: type 2 with
     * result = digits so far and {"pinLen": 0} for each digit; on enter, type 2 with result 0 and
     * {"pinLen", "pinBlock"} (online), type 32 with {"pinBlock", "ksn"} (pinAlgMode 10/11, DUKPT),
     * type 3 (4 for inputType 4) with {"pinLen"} (onlinePin false), type 0 with no digits (bypass);
     * a non-zero result when the PIN key is missing; type 16 cancel, 17 timeout.
     */
    public int getPinBlockEx(Bundle request, IInputActionListener listener) {
        pad.execute(() -> start(request, listener, null));
        return 0;
    }

    /** The same entry, answered once through onChanged (len digits; the block, or the digits in ASCII offline). */
    public int getPinBlockEx(Bundle request, PedInputListener listener) {
        pad.execute(() -> start(request, null, listener));
        return 0;
    }

    public void endPinInputEvent(int event) {
        pad.execute(() -> {
            Log.i(TAG, "endPinInputEvent " + event + (pinRequest != null ? ": PIN entry ended" : ""));
            start(null, null, null);
        });
    }

    private static void start(Bundle request, IInputActionListener listener, PedInputListener ped) {
        pinRequest = request;
        pinListener = listener;
        pedListener = ped;
        pinDigits.setLength(0);
    }

    /**
     * The PIN pad's keys: '0'-'9' digits, 'E' enter, 'C' cancel, 'T' the entry times out. Each key
     * reaches the running PIN entry in order on the pad thread.
     */
    public static void typePin(String keys) {
        for (char c : keys.toCharArray()) {
            pad.execute(() -> press(c));
        }
    }

    private static void press(char c) {
        if (pinRequest == null) {
            Log.i(TAG, "key " + c + " with no PIN entry running");
            return;
        }
        if (c >= '0' && c <= '9') {
            pinDigits.append(c);
            Bundle data = new Bundle();
            data.putInt("pinLen", 0);
            if (pinListener != null) send(pinListener, 2, pinDigits.length(), data);
        } else if (c == 'C') {
            finish(16, 0, new Bundle(), 2, null);
        } else if (c == 'T') {
            finish(17, 0, new Bundle(), 3, null);
        } else if (c == 'E') {
            enter();
        }
    }

    private static void send(IInputActionListener listener, int type, int result, Bundle data) {
        Log.i(TAG, "onInputChanged " + type + ", " + result);
        try {
            listener.onInputChanged(type, result, data);
        } catch (Exception e) {
            Log.e(TAG, "onInputChanged", e);
        }
    }

    /** Ends the entry with its last callback. */
    private static void finish(int type, int result, Bundle data, int pedResult, byte[] pedBlock) {
        IInputActionListener listener = pinListener;
        PedInputListener ped = pedListener;
        int len = pinDigits.length();
        start(null, null, null);
        if (listener != null) {
            send(listener, type, result, data);
        } else if (ped != null) {
            Log.i(TAG, "onChanged " + pedResult + ", " + len);
            ped.onChanged(pedResult, pedResult == 0 ? len : 0, pedBlock);
        }
    }

    private static void enter() {
        Bundle req = pinRequest;
        String pin = pinDigits.toString();
        Bundle data = new Bundle();
        if (pin.isEmpty()) {
            finish(0, 0, data, 0, new byte[0]);
            return;
        }
        if (!req.getBoolean("onlinePin", true)) {
            data.putInt("pinLen", pin.length());
            finish(req.getInt("inputType") == 4 ? 4 : 3, 0, data, 0, pin.getBytes(StandardCharsets.US_ASCII));
            return;
        }
        int alg = req.getInt("pinAlgMode");
        int keyNo = req.getInt(PIN_KEY_NO, 1);
        boolean dukpt = alg == 10 || alg == 11;
        int type = dukpt ? 32 : 2;
        if (!dukpt) data.putInt("pinLen", pin.length());
        byte[] clear = pinBlockFormat0(pin, req.getString("cardNo"));
        try {
            byte[] block;
            if (dukpt) {
                Dukpt d = (alg == 11 ? dukptAes : dukptTdea).get(keyNo);
                if (d == null) {
                    finish(type, ERR_NO_KEY, data, 1, null);
                    return;
                }
                data.putByteArray("ksn", d.advance().clone());
                block = crypt(true, d.key, d.aes ? 7 : 1, null, blocks(clear, 8, d.aes ? 16 : 8));
            } else {
                int keyType = req.getInt("KeyUsage", 2);
                byte[] key = keys.get(id(keyType, keyNo));
                if (key == null) {
                    finish(type, ERR_NO_KEY, data, 1, null);
                    return;
                }
                int cipher = isAes(keyType) ? 7 : alg == 3 ? 3 : 1;
                block = crypt(true, key, cipher, null, blocks(clear, 8, cipher == 1 ? 8 : 16));
            }
            data.putByteArray("pinBlock", block);
            finish(type, 0, data, 0, block);
        } catch (Exception e) {
            Log.e(TAG, "PIN block", e);
            finish(type, ERR_FAIL, data, 1, null);
        }
    }

    /** ISO 9564 format 0: 0, PIN length, PIN, F fill, XOR 0000 and the 12 PAN digits before the check digit. */
    private static byte[] pinBlockFormat0(String pin, String pan) {
        String p = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String digits = pan == null || pan.length() < 2 ? "" : pan.substring(0, pan.length() - 1);
        digits = ("000000000000" + digits).substring(digits.length());
        byte[] a = HexFormat.of().parseHex(p);
        byte[] b = HexFormat.of().parseHex("0000" + digits);
        for (int i = 0; i < 8; i++) a[i] ^= b[i];
        return a;
    }
}
