/*
 * Holds the per-transaction inputs as plain numbers, with defaults for the balances, category
 * code, currency exponent, card-check timeout and mode. Amounts can be given as strings, which are
 * converted to longs using the terminal's 5F36 value read through PayPassApiJni, or directly as
 * Long values. The object only carries values; its getters return exactly what was last stored.
 */
package com.selderix.i9000s.api.emv;

import android.text.TextUtils;

import com.selderix.paypassApi.PayPassApiJni;

public class PayPassTransData {
    private int bTranstype;
    private int TransCurrCode;
    private long lAmount;
    private long lAmountBack;
    private int accountType;
    /**
     * These defaults apply unless setters are called, and no field is checked when set.
     */
    private int balanceBeforeGac=100;
    private int balanceAferGac=100;
    private int transCategoryCode = 0x01;
    private int transCurrExp = 0x02;
    private int bForceInputPin = 0;
    private int iCheckCardTimeouts = 30;
    private int bSupportDRL = 0;
    private int iCheckCardMode = 7;

    public int getbTranstype() {
        return bTranstype;
    }

    public int getTransCurrCode() {
        return TransCurrCode;
    }

    public long getlAmount() {
        return lAmount;
    }

    public long getlAmountBack() {
        return lAmountBack;
    }

    public int getAccountType() {
        return accountType;
    }

    public int getBalanceBeforeGac() {
        return balanceBeforeGac;
    }

    public int getBalanceAferGac() {
        return balanceAferGac;
    }

    public int getTransCategoryCode() {
        return transCategoryCode;
    }

    public int getTransCurrExp() {
        return transCurrExp;
    }

    public void setbTranstype(int bTranstype) {
        this.bTranstype=bTranstype;
    }

    public void setTransCurrCode(int transCurrCode) {
        TransCurrCode=transCurrCode;
    }

    /**
     * Null or empty input (TextUtils.isEmpty covers both) gives 0. Otherwise the native call fills
     * the two-byte 5F36 buffer, which is turned into hex only when the call returns 0. That hex
     * goes with the amount string to Funs.strAmtToLongWith5F36; on a non-zero return the empty
     * S5F36 string is passed instead.
     */
    public void setlAmount(String iAmount) {
        if (TextUtils.isEmpty(iAmount)) {
            this.lAmount = 0L;
        }else {
            byte[] B5F36 = new byte[2];
            // The 5F36 value is read from the native layer on every call, so a change there
            // affects the next conversion.
            int ret=PayPassApiJni.NativeGetTerm5F36(B5F36);
            LOG.d("nfclog", "PayPassApiJni.NativeGetTerm5F36(B5F36):"+ret);
            String S5F36="";
            if(ret==0){
                S5F36= Funs.bytes2HexString(B5F36,1);
            }
            LOG.d("nfclog","S5F36:"+S5F36);
            this.lAmount =Funs.strAmtToLongWith5F36(S5F36,iAmount);
            LOG.d("nfclog","lAmount:"+this.lAmount);
        }
    }

    /**
     * Takes the value as is, skipping the 5F36 lookup. Null maps to 0 so that auto-unboxing cannot
     * throw.
     */
    public void setLongAmount(Long sAmount) {
        if (sAmount == null) {
            this.lAmount = 0L;
        }else {
            this.lAmount = sAmount;
        }
    }

    /**
     * Same conversion as setlAmount, writing lAmountBack instead. Each call repeats the native
     * 5F36 read.
     */
    public void setlAmountBack(String iAmountBack) {
        if (TextUtils.isEmpty(iAmountBack)) {
            this.lAmountBack = 0L;
        }else {
            byte[] B5F36 = new byte[2];
            int ret=PayPassApiJni.NativeGetTerm5F36(B5F36);
            LOG.d("nfclog", "PayPassApiJni.NativeGetTerm5F36(B5F36):"+ret);
            String S5F36="";
            if(ret==0){
                S5F36= Funs.bytes2HexString(B5F36,1);
            }
            LOG.d("nfclog","S5F36:"+S5F36);
            this.lAmountBack =Funs.strAmtToLongWith5F36(S5F36,iAmountBack);
            LOG.d("nfclog","lAmount:"+this.lAmountBack);
        }
    }

    /**
     * Direct counterpart of setLongAmount for lAmountBack, with null stored as 0.
     */
    public void setLongAountBack(Long sAountBack) {
        if (sAountBack == null) {
            this.lAmountBack = 0L;
        }else {
            this.lAmountBack = sAountBack;
        }
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setBalanceBeforeGac(int balanceBeforeGac) {
        this.balanceBeforeGac = balanceBeforeGac;
    }

    public void setBalanceAferGac(int balanceAferGac) {
        this.balanceAferGac = balanceAferGac;
    }

    public void setTransCategoryCode(int transCategoryCode) {
        this.transCategoryCode = transCategoryCode;
    }

    public void setTransCurrExp(int transCurrExp) {
        this.transCurrExp = transCurrExp;
    }

    public int getbForceInputPin() {
        return bForceInputPin;
    }

    public void setbForceInputPin(int bForceInputPin) {
        this.bForceInputPin = bForceInputPin;
    }

    public int getiCheckCardTimeouts() {
        return iCheckCardTimeouts;
    }

    public void setiCheckCardTimeouts(int iCheckCardTimeouts) {
        this.iCheckCardTimeouts = iCheckCardTimeouts;
    }

    public int getbSupportDRL() {
        return bSupportDRL;
    }

    public void setbSupportDRL(int bSupportDRL) {
        this.bSupportDRL = bSupportDRL;
    }

    public int getiCheckCardMode() {
        return iCheckCardMode;
    }

    public void setiCheckCardMode(int iCheckCardMode) {
        this.iCheckCardMode = iCheckCardMode;
    }
}
