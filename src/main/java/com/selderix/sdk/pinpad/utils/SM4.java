package com.selderix.sdk.pinpad.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 in ECB mode without padding.
 */
public class SM4 {

	/** Encrypts data[0..len) (len a multiple of 16) with the 16-byte key. */
	public static byte[] SM4EncryptECB(byte[] key, byte[] data, int len) {
		SM4Engine engine = new SM4Engine();
		engine.init(true, new KeyParameter(key));
		byte[] out = new byte[len];
		for (int i = 0; i + 16 <= len; i += 16) {
			engine.processBlock(data, i, out, i);
		}
		return out;
	}
}
