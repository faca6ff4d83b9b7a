package com.selderix.sdk.pinpad.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple DES in ECB mode without padding.
 */
public class _3DES {

	/** Single DES encryption of data with an 8-byte key. */
	public static byte[] des_Ecrypt(byte[] key, byte[] data) {
		return crypt("DES", key, data);
	}

	/** Triple DES (EDE) encryption of data with a 16-byte (K1 K2 K1) or 24-byte key. */
	public static byte[] ThreeDes_crypt16(byte[] key, byte[] data) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, key.length);
		if (key.length == 16) {
			System.arraycopy(key, 0, k, 16, 8);
		}
		return crypt("DESede", k, data);
	}

	private static byte[] crypt(String alg, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(alg + "/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
