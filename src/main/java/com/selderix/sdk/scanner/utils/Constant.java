/*
 * Shared constants for the scanner SDK, grouped as nested interfaces: numeric error codes,
 * caller-facing camera ids, symbology name strings and option key names. The camera ids here are
 * not device camera indices; ScannerManager.convertCameraId translates them using the number of
 * cameras present.
 */
package com.selderix.sdk.scanner.utils;

public interface Constant {
    /**
     * Positive codes numbered 1 to 5, kept apart from the negative codes in ScannerErrorCode.
     */
    interface ErrorCode {
        int ERROR_INIT_FAIL     = 1;
        int ERROR_ALREADY_INIT  = 2;
        int ERROR_INIT_ENGINE   = 3;
        int ERROR_AUTH_LICENSE  = 4;
        int ERROR_OPEN_CAMERA   = 5;
    }

    /**
     * BACK is 1 and FRONT is 0, the reverse of ScannerManager's local indices, so a value must go
     * through convertCameraId before it reaches Camera.open.
     */
    interface CameraID {
        //back camera id
        int BACK = 1;
        //front camera id
        int FRONT = 0;
        //top camera id
        int TOP = 2;
    }

    /**
     * Each value is the display or lookup text for one symbology; some differ from the field name,
     * so compare against the value, not the name.
     */
    interface CodeType {
        String CODE128 = "C128";
        String UPC_EAN_JAN = "UPC";
        String GS1_DATABAR = "GS1 DATABAR";
        String CODE39 = "C39";
        String I25 = "I25";
        String STRT25 = "STRAIGHT 25";
        String MATRIX2OF5 = "MATRIX 25";
        String CODE_11 = "C11";
        String CODE93 = "C93";
        String CODEBLOCK_F = "CODEBLOCK F";
        String AZTEC = "AZTEC";
        String DATA_MATRIX = "DATA MATRIX";
        String PDF417 = "PDF417";
        String MAXI_CODE = "MAXICODE";
        String QR_CODE = "QR CODE";
        String HANXIN = "HAXIN";
        String TELEPEN = "TELEPEN";
        String MICRO_PDF = "MICROPDF";
        String TRIOPTIC = "TRIOPTIC";
        String MSI_PLESSEY = "MSI";
    }

    /**
     * Option key strings; each value is spelled exactly like its field name.
     */
    interface Scankey {
       String cameraId="cameraId";
       String view_custom ="view_custom";
       String flash_enable ="flash_enable";
       String codeType_disable ="codeType_disable";
       String upPromptString = "upPromptString";
       String downPromptString = "downPromptString";
       String title="title";
       String timeOut = "timeOut";
    }

}
