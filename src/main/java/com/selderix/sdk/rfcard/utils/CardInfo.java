/*
 * Plain holder for a detected card's mode, ATQA, SAK and UID bytes.
 */
package com.selderix.sdk.rfcard.utils;

public class CardInfo {
    /**
     * Mode
     */
    public byte MODE;
    /**
     * ATQA
     */
    public byte[] ATQA;
    /**
     * SAK
     */
    public byte SAK;
    /**
     * UID
     */
    public byte[] UID;
}
