/*
 * Negative scanner result codes below a private base of -2000, with a catch-all of -2999; two
 * public names share the value -2001, so a caller cannot tell them apart by number.
 */
package com.selderix.sdk.scanner.utils;

public class ScannerErrorCode {
    private static final int Scanner_Base_Error = -2000;
    public static final int Scanner_TimeOut = -2001;
    public static final int Scanner_Customer_Exit = -2001;
    public static final int Scanner_Failed_InvalidParameter = -2004;
    public static final int Scanner_Failed_NoCamera = -2003;
    public static final int Scanner_Failed = -2002;
    public static final int Scanner_Other_Error = -2999;
}
