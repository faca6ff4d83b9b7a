package com.selderix.utils;

import com.selderix.log.LogFile;
import com.selderix.sdk.utils.BytesUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Host key exchange: the host's RSA public key, the terminal's random double-length (16-byte) key
 * sent under it, and the counter of encryptions. All three are kept in the files IOUtil names, as
 * hex text (the key as modulus and exponent on two lines).
 */
public class RsaUtil {
    private static final int COUNTER_DIGITS = 7;

    /** Keeps the host's public key (hex modulus and exponent); false when they are not a valid key. */
    public static boolean LoadPublicKey(String modulus, String exponent) {
        try {
            publicKey(modulus, exponent);
        } catch (Exception e) {
            LogFile.printLog("LoadPublicKey: " + e);
            return false;
        }
        return IOUtil.writeContentIntoFile(IOUtil.PATH_PUBLIC_KEY, modulus + "\n" + exponent + "\n");
    }

    private static PublicKey publicKey(String modulus, String exponent) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
    }

    private static String read(String path) {
        try {
            String s = IOUtil.readFileContent(path);
            return s == null ? null : s.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** A new random 16-byte key as hex; it is kept for the check value and decryption below. */
    public static String generateDoubleRomKeyPlain() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String hex = BytesUtil.bytes2HexString(key);
        IOUtil.writeContentIntoFile(IOUtil.PATH_ROM_KEY, hex);
        return hex;
    }

    /** The hex data encrypted with the host's public key (PKCS#1 v1.5) as hex; null without a key. */
    public static String encrptWithPublicKey(String hex) {
        String key = read(IOUtil.PATH_PUBLIC_KEY);
        if (key == null) {
            return null;
        }
        try {
            String[] parts = key.split("\n");
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, publicKey(parts[0].trim(), parts[1].trim()));
            return BytesUtil.bytes2HexString(c.doFinal(BytesUtil.hexString2Bytes(hex)));
        } catch (Exception e) {
            LogFile.printLog("encrptWithPublicKey: " + e);
            return null;
        }
    }

    /** The first 3 bytes (6 hex characters) of the random key's encryption of 8 zero bytes. */
    public static String getDoubleRomKeyPlainCheckValue() {
        String key = read(IOUtil.PATH_ROM_KEY);
        if (key == null) {
            return "";
        }
        return BytesUtil.bytes2HexString(_3DES.ThreeDes_crypt16(BytesUtil.hexString2Bytes(key), new byte[8]), 3);
    }

    /** The hex data decrypted with the random key (triple DES, ECB) as hex; null without a key. */
    public static String decryptDataWithDoubleRomKeyPlain(String hex) {
        String key = read(IOUtil.PATH_ROM_KEY);
        if (key == null) {
            return null;
        }
        try {
            byte[] k = BytesUtil.hexString2Bytes(key + key.substring(0, 16));
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return BytesUtil.bytes2HexString(c.doFinal(BytesUtil.hexString2Bytes(hex)));
        } catch (Exception e) {
            LogFile.printLog("decryptDataWithDoubleRomKeyPlain: " + e);
            return null;
        }
    }

    /** CRC-32 of the text's characters as 8 upper-case hex characters. */
    public static String getCRC32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.US_ASCII));
        return String.format("%08X", crc.getValue());
    }

    /** Counts one more encryption and returns the count as 7 digits. */
    public static synchronized String GetCipherCounter() {
        String s = read(IOUtil.PATH_COUNTER_KEY);
        long n = (s == null || s.isEmpty() ? 0 : Long.parseLong(s)) + 1;
        String counter = String.format("%0" + COUNTER_DIGITS + "d", n);
        IOUtil.writeContentIntoFile(IOUtil.PATH_COUNTER_KEY, counter);
        return counter;
    }

    public static synchronized void ResetCipherCounter() {
        IOUtil.writeContentIntoFile(IOUtil.PATH_COUNTER_KEY, "0");
    }
}
