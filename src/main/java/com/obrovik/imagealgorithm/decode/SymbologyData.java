package com.obrovik.imagealgorithm.decode;

/**
 * One decoded symbol: its text, raw bytes, symbology id (as a number string) and decode time.
 */
public class SymbologyData {
    private String mData;
    private String mName;
    private byte[] mBytes;
    private int decodeTime;

    public String getmData() {
        return mData;
    }

    public void setmData(String data) {
        mData = data;
    }

    public void setmName(String name) {
        mName = name;
    }

    public void setDecodeTime(int decodeTime) {
        this.decodeTime = decodeTime;
    }

    public void setmBytes(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public int getByteCount() {
        return mBytes == null ? 0 : mBytes.length;
    }
}
