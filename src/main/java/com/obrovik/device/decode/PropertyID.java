/*
 * Named int ids for the scanner properties, in three groups: the scan session, the decoder and the
 * symbologies. Most symbologies have an enable id, and some add inverse, check-digit or
 * send-check-digit ids. The values are all distinct and are not ordered by group, so an id's group
 * can't be told from its range. A new property needs a value not used here, because setProperty
 * and getProperty receive only the int and two equal values would name one property.
 */
package com.obrovik.device.decode;

/**
 * Ids of the scanner properties (DecodeManager.setProperty / getProperty). Every public static
 * field must be an int: DecodeManager reads them all by reflection for isPropertyID.
 */
public class PropertyID {
    // scan session, handled by LegacyCameraScanner
    public static final int SCAN_MODE = 8;
    public static final int DECODE_WINDOW_CENTER = 12;
    /**
     * CONTINUOUS_INTERVAL and ILLUMINATION are in the session group with the small ids 8 and 12,
     * yet their values lie among the decoder and symbology ids.
     */
    public static final int CONTINUOUS_INTERVAL = 2602;
    public static final int ILLUMINATION = 2851;
    // decoder
    public static final int DECODE_ATTEMPT_LIMIT = 2603;
    /**
     * The three multi-decode ids are consecutive, 44 to 46, while DECODE_ATTEMPT_LIMIT in the same
     * group is 2603.
     */
    public static final int MULTI_DECODE_MODE = 44;
    public static final int MULTI_DECODE_COUNT = 45;
    public static final int MULTI_DECODE_FULL_READ = 46;
    // symbologies
    public static final int QR_ENABLE = 2832;
    public static final int QR_INVERSE = 2837;
    public static final int MICRO_QR_ENABLE = 2836;
    public static final int DATAMATRIX_ENABLE = 2816;
    public static final int DATAMATRIX_INVERSE = 2850;
    public static final int AZTEC_ENABLE = 2840;
    public static final int AZTEC_INVERSE = 2841;
    public static final int MAXICODE_ENABLE = 2824;
    public static final int HANXIN_ENABLE = 2626;
    public static final int PDF417_ENABLE = 2560;
    public static final int MICROPDF417_ENABLE = 2568;
    public static final int CODE128_ENABLE = 1032;
    public static final int GS1_128_ENABLE = 1036;
    public static final int CODE39_ENABLE = 256;
    public static final int CODE39_CHECK_DIGIT = 258;
    public static final int CODE39_SEND_CHECK_DIGIT = 259;
    public static final int TRIOPTIC_ENABLE = 264;
    public static final int CODE93_ENABLE = 1024;
    public static final int CODABAR_ENABLE = 768;
    public static final int I25_ENABLE = 528;
    public static final int I25_CHECK_DIGIT = 530;
    public static final int I25_SEND_CHECK_DIGIT = 531;
    public static final int MATRIX25_ENABLE = 520;
    public static final int MATRIX25_CHECK_DIGIT = 521;
    public static final int MATRIX25_SEND_CHECK_DIGIT = 525;
    public static final int IATA25_ENABLE = 546;
    public static final int UPCA_ENABLE = 1280;
    public static final int UPCE_ENABLE = 1288;
    public static final int UPCE1_ENABLE = 1292;
    public static final int EAN13_ENABLE = 1296;
    public static final int EAN8_ENABLE = 1304;
    public static final int EAN_EXT_2_5_DIGIT = 1308;
    public static final int MSI_ENABLE = 1544;
    /**
     * MSI has four ids here, 1544 and 1546 to 1548; 1545 is not used in this class.
     */
    public static final int MSI_CHECK_DIGIT_MODE = 1546;
    public static final int MSI_SEND_CHECK_DIGIT = 1547;
    public static final int MSI_CHECK_DIGIT_ALGORITHM = 1548;
    public static final int GS1_DATABAR_ENABLE = 2048;
    public static final int GS1_DATABAR_LIMITED_ENABLE = 2056;
    public static final int GS1_DATABAR_EXPANDED_ENABLE = 2064;
}
