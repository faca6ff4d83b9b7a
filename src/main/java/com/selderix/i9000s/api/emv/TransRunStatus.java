/*
 * Carries the result of an EMV transaction step: two int codes, a 33-byte AID buffer, a 200-byte
 * TLV buffer with a length, a 100-byte message buffer and a status-word array. Only code in the
 * same package can construct it, and callers read it through getters or through toString.
 */
package com.selderix.i9000s.api.emv;

import com.selderix.utils.BytesUtil;

import java.util.Arrays;

public class TransRunStatus {
    private int whichPart;
    private int errCause;
    private byte[] AID = new byte[33];
    private int TLVlen;
    private byte[] TLV;
    private byte[] msgout;
    private byte[] SW1SW2;

    /**
     * Allocates and zero-fills the buffers; SW1SW2 is left null, which is why getSW1SW2 may return
     * null and toString checks for it.
     */
    TransRunStatus(){
        Arrays.fill(AID,(byte)0);
        msgout = new byte[100];
        Arrays.fill(msgout,(byte)0);
        TLV = new byte[200];
        Arrays.fill(TLV,(byte)0);
        whichPart = 0;
        errCause = 0;
        TLVlen = 0;
    }

    /**
     * Returns the internal array itself, so writes by the caller change this object's state.
     */
    public byte[] getMsgout(){
        return msgout;
    }
    public byte[] getTLV() {
        return TLV;
    }
    public int getErrCause() {
        return errCause;
    }
    public int getWhichPart() {
        return whichPart;
    }

    public byte[] getSW1SW2() {
        return SW1SW2;
    }

    @Override
    public String toString() {
        String aid = "";
        String tlv = "";
        String msg = "";
        String sw = "";
        if(AID!=null){
            // Converts all 33 bytes with the platform default charset, so unused zero bytes appear
            // as NUL characters in the output.
            aid = new String(AID);
        }
        if(TLV!=null){
            // Hex-prints the full 200-byte buffer, giving 400 characters whatever TLVlen holds.
            tlv = BytesUtil.bytes2HexString(TLV);
        }
        if(msgout!=null){
            msg = new String(msgout);
        }
        if(SW1SW2!=null){
            sw = BytesUtil.bytes2HexString(SW1SW2);
        }
        return "TransRunStatus{" +
                "whichPart=" + whichPart +
                ", errCause=" + errCause +
                ", AID=" + aid +
                ", TLVlen=" + TLVlen +
                ", TLV=" + tlv +
                ", msgout=" + msg +
                ", SW1SW2=" + sw +
                '}';
    }
}
