package com.obrovik.imagealgorithm.decode;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

/**
 * Told by CameraManager when the preview surface comes and goes.
 */
public interface SurfaceListener {
    void onWindowCreated(SurfaceTexture surfaceTexture, int width, int height);

    void onWindowCreated(SurfaceHolder surfaceHolder);

    void onWindowDestroyed();

    /** 1000: light on, -1000: light off. */
    void onStateChanged(int state);
}
