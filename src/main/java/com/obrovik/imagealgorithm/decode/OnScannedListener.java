package com.obrovik.imagealgorithm.decode;

import java.util.List;

/**
 * Receives the symbols of a successful decode, on the main looper.
 */
public interface OnScannedListener {
    void receivedMultipleDecodedData(List<SymbologyData> data);
}
