/*
 * Plain holder of an 8-bit gray image's size and pixel bytes.
 */
package com.obrovik.image;

/**
 * An 8-bit gray image: width * height bytes, row by row.
 */
public class ImageInfo {
    private int width;
    private int height;
    private byte[] rawBytes;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    /**
     * The array is stored as given, not copied, and its length is not checked against width times
     * height.
     */
    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }
}
