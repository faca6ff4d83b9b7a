/*
 * Enumerates barcode symbology kinds; inserting a constant shifts the ordinal of every constant
 * after it.
 */
package com.obrovik.imagealgorithm.client;

public enum BarcodeFormat {
    AZTEC,

    CODABAR,

    CODE_39,

    CODE_93,

    CODE_128,

    DATA_MATRIX,

    EAN_13,

    ITF,

    M25,

    S25,

    TRIOPIIC,

    MAXICODE,

    PDF_417,

    QR_CODE,

    RSS_14,

    RSS_EXPANDED,

    UPC,

    MSI,

    MICROPDF,

    GS1,

    HAXIN,

    TELEPEN,

    C11;
}
