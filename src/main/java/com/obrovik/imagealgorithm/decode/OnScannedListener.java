package com.obrovik.imagealgorithm.decode;

import java.util.List;

/**
 * Receives the symbols of a successful decode, or none when the camera can't be opened, on the
 * main looper.
 */
public interface OnScannedListener {
    void receivedMultipleDecodedData(List<SymbologyData> data);
}
