/*
 * Holds terminal-level EMV parameters as strings named after their tag numbers, each field
 * starting with a default and exposed through one plain getter and setter pair. None of the
 * methods checks length, format or null, so a getter returns exactly what the last setter stored,
 * or the default if no setter was called. Several defaults are empty strings, so a reader gets ""
 * and not null for those unless null was set explicitly. The class has no behaviour beyond storage
 * and no link between fields, so setters can be called in any order.
 */
package com.selderix.i9000s.api.emv;

public class TermParaData {

    /**
     * Starts empty even though it is marked (M), so getTermCode_9F1A returns "" until a value is
     * set.
     */
    private String termCode_9F1A = "";//Terminal Country Code (M)
    private String termTpye_9F35 = "22";//Terminal Type (M)
    private String termCap_9F33 = "E068C8";//Terminal Capabilities (M)
    private String termAddCap_9F40 = "6000F0B001";//Additional Terminal Capabilities (M)
    private String posEntryMode_9F39 = "07";//POS Entry Mode (M)
    /**
     * The mixed-case fields (AcquirerIdentifier_9F01, MerchantIdentifier_9F16, MerchantName_9F4E,
     * TerminalId_9F1C) are assigned in their setters without "this." because the parameter names
     * differ in the case of the first letter.
     */
    private String AcquirerIdentifier_9F01 = "123456789012";//Acquirer Identifier (M)
    private String IFDsn_9F1E = "3131323233333434";//Interface Device Serial Number (M)
    private String merchantCategoryCode_9F15 = "1234";//Merchant Category Code (M)
    private String MerchantIdentifier_9F16 = "313132323333343435353636373738";//Merchant Identifier (M)
    private String MerchantName_9F4E = "313132323333343435353636373738";//Merchant Name and Location (M)
    private String TerminalId_9F1C = "3132333435363738";// Terminal Identification(M)
    /**
     * The tag_ fields carry no description here; only the hex suffix in each name ties a value to
     * its tag, so keep the name and the getter and setter names in step when changing one.
     */
    private String tag_9F918401 = "00000003";
    private String tag_9F918404 = "01";
    private String tag_DF69 = "01";
    /**
     * Kept as a string like every other field; this class applies no unit or numeric conversion to
     * it.
     */
    private String tag_LongTapTimeout_9F928127 = "10";
    /**
     * Empty default; stays "" until its setter is called.
     */
    private String tag_9F928143 = "";
    private String tag_9F928144 = "";
    private String tag_9F928145 = "";
    private String tag_9F928146 = "";
    private String tag_9F928401 = "01";
    private String tag_9F928402 = "";
    private String tag_9F928403 = "";
    private String tag_9F928408 = "";
    /**
     * Its getter and setter sit among the other tag_ accessors rather than in field order, so
     * search by name rather than by position.
     */
    private String tag_9F928158 = "08";
    private String tag_DF7F = "";
    /**
     * DF04 and DF08 both default to "00" and, like the rest, accept any string.
     */
    private String tag_DF04 = "00";
    private String tag_DF08 = "00";
    /**
     * An exponent of "02" means amounts carry two minor-unit digits, for example 1000 minor units
     * being 10.00.
     */
    private String tag_5F36 = "02";//Transaction Currency Exponent

    public String getTermCode_9F1A() {
        return termCode_9F1A;
    }

    /**
     * Stores the reference as given, null included, with no check against the field's expected
     * length.
     */
    public void setTermCode_9F1A(String termCode_9F1A) {
        this.termCode_9F1A = termCode_9F1A;
    }

    public String getTermTpye_9F35() {
        return termTpye_9F35;
    }

    public void setTermTpye_9F35(String termTpye_9F35) {
        this.termTpye_9F35 = termTpye_9F35;
    }

    public String getTermCap_9F33() {
        return termCap_9F33;
    }

    public void setTermCap_9F33(String termCap_9F33) {
        this.termCap_9F33 = termCap_9F33;
    }

    public String getTermAddCap_9F40() {
        return termAddCap_9F40;
    }

    public void setTermAddCap_9F40(String termAddCap_9F40) {
        this.termAddCap_9F40 = termAddCap_9F40;
    }

    public String getPosEntryMode_9F39() {
        return posEntryMode_9F39;
    }

    public void setPosEntryMode_9F39(String posEntryMode_9F39) {
        this.posEntryMode_9F39 = posEntryMode_9F39;
    }

    public String getAcquirerIdentifier_9F01() {
        return AcquirerIdentifier_9F01;
    }

    public void setAcquirerIdentifier_9F01(String acquirerIdentifier_9F01) {
        // Assigns without "this." because the parameter differs from the field only in the case of
        // its first letter.
        AcquirerIdentifier_9F01 = acquirerIdentifier_9F01;
    }

    public String getIFDsn_9F1E() {
        return IFDsn_9F1E;
    }

    public void setIFDsn_9F1E(String IFDsn_9F1E) {
        this.IFDsn_9F1E = IFDsn_9F1E;
    }

    public String getMerchantCategoryCode_9F15() {
        return merchantCategoryCode_9F15;
    }

    public void setMerchantCategoryCode_9F15(String merchantCategoryCode_9F15) {
        this.merchantCategoryCode_9F15 = merchantCategoryCode_9F15;
    }

    public String getMerchantIdentifier_9F16() {
        return MerchantIdentifier_9F16;
    }

    public void setMerchantIdentifier_9F16(String merchantIdentifier_9F16) {
        MerchantIdentifier_9F16 = merchantIdentifier_9F16;
    }

    public String getMerchantName_9F4E() {
        return MerchantName_9F4E;
    }

    public void setMerchantName_9F4E(String merchantName_9F4E) {
        MerchantName_9F4E = merchantName_9F4E;
    }

    public String getTerminalId_9F1C() {
        return TerminalId_9F1C;
    }

    public void setTerminalId_9F1C(String terminalId_9F1C) {
        TerminalId_9F1C = terminalId_9F1C;
    }

    public String getTag_9F918401() {
        return tag_9F918401;
    }

    public void setTag_9F918401(String tag_9F918401) {
        this.tag_9F918401 = tag_9F918401;
    }

    public String getTag_9F918404() {
        return tag_9F918404;
    }

    public void setTag_9F918404(String tag_9F918404) {
        this.tag_9F918404 = tag_9F918404;
    }

    public String getTag_DF69() {
        return tag_DF69;
    }

    public void setTag_DF69(String tag_DF69) {
        this.tag_DF69 = tag_DF69;
    }

    public String getTag_9F928143() {
        return tag_9F928143;
    }

    public void setTag_9F928143(String tag_9F928143) {
        this.tag_9F928143 = tag_9F928143;
    }

    public String getTag_9F928144() {
        return tag_9F928144;
    }

    public void setTag_9F928144(String tag_9F928144) {
        this.tag_9F928144 = tag_9F928144;
    }

    public String getTag_9F928145() {
        return tag_9F928145;
    }

    public void setTag_9F928145(String tag_9F928145) {
        this.tag_9F928145 = tag_9F928145;
    }

    public String getTag_9F928146() {
        return tag_9F928146;
    }

    public void setTag_9F928146(String tag_9F928146) {
        this.tag_9F928146 = tag_9F928146;
    }

    public String getTag_9F928401() {
        return tag_9F928401;
    }

    public void setTag_9F928401(String tag_9F928401) {
        this.tag_9F928401 = tag_9F928401;
    }

    public String getTag_9F928402() {
        return tag_9F928402;
    }

    public void setTag_9F928402(String tag_9F928402) {
        this.tag_9F928402 = tag_9F928402;
    }

    public String getTag_9F928403() {
        return tag_9F928403;
    }

    /**
     * The parameter is spelled with a lower-case "f", so it differs from the field name and the
     * assignment still writes the field.
     */
    public void setTag_9F928403(String tag_9f928403) {
        this.tag_9F928403 = tag_9f928403;
    }

    public String getTag_9F928408() {
        return tag_9F928408;
    }

    public void setTag_9F928408(String tag_9F928408) {
        this.tag_9F928408 = tag_9F928408;
    }

    public String getTag_LongTapTimeout_9F928127() {
        return tag_LongTapTimeout_9F928127;
    }

    /**
     * Accepts any string; nothing here checks that it holds a number.
     */
    public void setTag_LongTapTimeout_9F928127(String tag_LongTapTimeout_9F928127) {
        this.tag_LongTapTimeout_9F928127 = tag_LongTapTimeout_9F928127;
    }

    public String getTag_9F928158() {
        return tag_9F928158;
    }

    public void setTag_9F928158(String tag_9F928158) {
        this.tag_9F928158 = tag_9F928158;
    }

    public String getTag_DF7F() {
        return tag_DF7F;
    }

    public void setTag_DF7F(String tag_DF7F) {
        this.tag_DF7F = tag_DF7F;
    }

    public String getTag_DF04() {
        return tag_DF04;
    }

    public void setTag_DF04(String tag_DF04) {
        this.tag_DF04 = tag_DF04;
    }

    public String getTag_DF08() {
        return tag_DF08;
    }

    public void setTag_DF08(String tag_DF08) {
        this.tag_DF08 = tag_DF08;
    }

    public String getTag_5F36() {
        return tag_5F36;
    }

    /**
     * Overwrites the exponent with no range or format check.
     */
    public void setTag_5F36(String tag_5F36) {
        this.tag_5F36 = tag_5F36;
    }
}
