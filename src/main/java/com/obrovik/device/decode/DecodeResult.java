package com.obrovik.device.decode;

/**
 * A decoded symbol as the decoder library fills it: payload bytes, decode time in ms, code id and
 * the four corners as x,y pairs in the order bottom-right, bottom-left, top-left, top-right.
 */
public class DecodeResult {
    public byte[] barcodeDataBytes = new byte[0];
    public int decodeTime;
    public char codeId;
    public int[] barcodeBounds = new int[8];

    public byte[] getBarcodeDataBytes() {
        return barcodeDataBytes;
    }

    public int getDecodeTime() {
        return decodeTime;
    }

    public char getCodeId() {
        return codeId;
    }

    public int[] getBarcodeBounds() {
        return barcodeBounds;
    }
}
