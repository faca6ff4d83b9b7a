package com.selderix.utils;

public class _3DES {

    /** Triple DES (EDE, ECB) encryption of data with a 16-byte key. */
    public static byte[] ThreeDes_crypt16(byte[] key16, byte[] data) {
        return com.selderix.sdk.pinpad.utils._3DES.ThreeDes_crypt16(key16, data);
    }
}
