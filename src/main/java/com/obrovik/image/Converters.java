/*
 * Declares two static native methods for image compression and image-file loading, backed by the
 * ImgConverters library that the static initializer loads.
 */
package com.obrovik.image;

public class Converters {

    static {
        System.loadLibrary("ImgConverters");
    }

    public static native byte[] compressImage(int imageChannel, int imageFormat, int quality, int streamFormat, byte[] imgData,
                                              int imgWidth, int imgHeight);

    public static native ImageInfo loadImageFile(String imageFile);
}
