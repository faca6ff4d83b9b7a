/*
 * Groups constants for the contactless card reader: driver names, card type codes passed to
 * listeners, error codes and key selectors.
 */
package com.selderix.sdk.rfcard.utils;

public interface Constant {

    interface CardDriver {
        String S50 = "S50";
        String S70 = "S70";
        String PRO = "PRO";
        String CPU = "CPU";
    }


    interface CardType {
        int S50_CARD = 0;
        int S70_CARD = 1;
        int PRO_CARD = 2;
        int S50_PRO_CARD = 3;
        int S70_PRO_CARD = 4;
        int CPU_CARD = 5;
        int MF1 = 6;
        int OTHER = 99;
    }

    interface ErrorCode {
        int ERROR_PROTERR = 163;          // Protocol Error
        int ERROR_TRANSERR = 162;         // Transmission Error
        int ERROR_MULTIERR = 164;         // Multi-card error
        int ERROR_CARDTIMEOUT = 167;      // Card Timeout
        int ERROR_CARDNOACT = 179;      // Card no active

        /**
         * These codes start at 0xff00, above the single-byte values of the codes above, so the two
         * sets can't overlap.
         */
        int ERROR_INVALID_CALL = 0xff00;
        int ERROR_MCSERVICE_CRASH = 0xff01;
        int ERROR_REQUEST_EXCEPTION = 0xff02;
    }

    interface KeyType {
        int KEY_A = 0;
        int KEY_B = 1;
    }
}
