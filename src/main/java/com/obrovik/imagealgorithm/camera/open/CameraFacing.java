/*
 * Names the two directions a camera can face, front or back.
 */
package com.obrovik.imagealgorithm.camera.open;

public enum CameraFacing {
    FRONT,
    BACK
}
