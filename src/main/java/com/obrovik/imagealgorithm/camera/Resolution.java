/*
 * Lists five camera capture sizes, each named by width and height.
 */
package com.obrovik.imagealgorithm.camera;

public enum Resolution {
    Resolution_1280x720,
    Resolution_1280x800,
    Resolution_1280x960,
    Resolution_1920x1080,
    Resolution_640x480,
}
