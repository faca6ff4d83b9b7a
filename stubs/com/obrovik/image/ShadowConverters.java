// Stand-in for the image library (libImgConverters) behind Converters' native methods: a
// Robolectric shadow that skips the library load and reads image files through javax.imageio
// into 8-bit gray.
package com.obrovik.image;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Converters.class)
public class ShadowConverters {
    private static final String TAG = "ImgConverters";

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The file as gray (0.299 R + 0.587 G + 0.114 B), or null when it can't be read. */
    @Implementation
    protected static ImageInfo loadImageFile(String imageFile) {
        try {
            BufferedImage image = ImageIO.read(new File(imageFile));
            if (image == null) {
                return null;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            byte[] gray = new byte[w * h];
            for (int i = 0; i < gray.length; i++) {
                int rgb = image.getRGB(i % w, i / w);
                gray[i] = (byte) ((306 * (rgb >> 16 & 0xFF) + 601 * (rgb >> 8 & 0xFF) + 117 * (rgb & 0xFF)) >> 10);
            }
            ImageInfo info = new ImageInfo();
            info.setWidth(w);
            info.setHeight(h);
            info.setRawBytes(gray);
            Log.i(TAG, "loaded " + imageFile + " " + w + "x" + h);
            return info;
        } catch (IOException e) {
            Log.e(TAG, "loadImageFile " + e);
            return null;
        }
    }
}
