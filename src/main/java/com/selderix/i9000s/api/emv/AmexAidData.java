/*
 * Holds one American Express contactless AID's settings as hex strings with working defaults, and
 * serialises them on request. Setters only replace a field. Nothing is built until the public
 * formTLVFormat() is called, which passes each field through the private helper and nests the
 * results by concatenation. Output order is fixed by that method, not by the order in which
 * setters are called, and calling it twice without changes gives the same string.
 */
package com.selderix.i9000s.api.emv;

/**
 * One American Express contactless AID (kernel 04) as hex strings, turned into the kernel's TLV by
 * formTLVFormat(): DF36, then 7F30{9F06, 7F00{the other fields, DF01, DF02}}, with BER lengths.
 * A field that is null (also after a setter was given null) is left out.
 */
public class AmexAidData {
    private String strTransType_DF36 = "00";
    private String strApplicationIdentifier_9F06 = "A000000025";
    /**
     * Null by default, so 9F6E is absent from the TLV unless a setter gives it a value; the same
     * holds for every other field initialised to null here.
     */
    private String strTerminalTransactionQualifiers_9F6E = null;
    private String strContactlessReaderCapabilities_9F6D = "C8";
    /**
     * The three limits are 12 hex digits each; the setters take any string and check neither
     * length nor digits.
     */
    private String strTransactionLimit_9F92810D = "000000100000";
    private String strFloorLimit_9F92810F = "000000008000";
    private String strCvmRequiredLimit_9F92810E = "000000010000";
    private String strLimitSwitch_9F92810A = "FE00";
    private String strTerminalCountryCode_9F1A = null;
    private String strEmvTerminalFloorLimit_9F1B = "00000000";
    private String strApplicationVersion_9F09 = "0001";
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";
    private String strTerminalActionCodesDenial_DF8121 = "0000000000";
    private String strTerminalActionCodesDefault_DF8120 = "0000000000";
    private String strAmexRandom_9F928102 = null;
    private String strAdditionalTerminalCapabilities_9F40 = null;
    private String strTerminalCapabilities_9F33 = null;
    private String strAppSelIndicator_DF01 = "00";
    /**
     * No setter exists for this field, so DF02 is always written as 04 and always closes the 7F00
     * list.
     */
    private String strKernelID_DF02 = "04";
    private String strTerminalType_9F35 = null;
    private String strDefaultTDOL_DF8502 = null;
    private String strDefaultDDOL_DF8501 = null;
    private String strDRLDefault_3F01 = null;
    private String strDRLNormal_3F02 = null;

    public void setStrTransType_DF36(String v) { strTransType_DF36 = v; }
    public void setStrApplicationIdentifier_9F06(String v) { strApplicationIdentifier_9F06 = v; }
    public void setTerminalTransactionQualifiers_9F6E(String v) { strTerminalTransactionQualifiers_9F6E = v; }
    public void setStrContactlessReaderCapabilities_9F6D(String v) { strContactlessReaderCapabilities_9F6D = v; }
    public void setStrTransactionLimit_9F92810D(String v) { strTransactionLimit_9F92810D = v; }
    public void setStrFloorLimit_9F92810F(String v) { strFloorLimit_9F92810F = v; }
    public void setStrCvmRequiredLimit_9F92810E(String v) { strCvmRequiredLimit_9F92810E = v; }
    public void setStrLimitSwitch_9F92810A(String v) { strLimitSwitch_9F92810A = v; }
    public void setStrTerminalCountryCode_9F1A(String v) { strTerminalCountryCode_9F1A = v; }
    public void setStrEmvTerminalFloorLimit_9F1B(String v) { strEmvTerminalFloorLimit_9F1B = v; }
    public void setStrApplicationVersion_9F09(String v) { strApplicationVersion_9F09 = v; }
    public void setStrTerminalActionCodesOnLine_DF8122(String v) { strTerminalActionCodesOnLine_DF8122 = v; }
    public void setStrTerminalActionCodesDenial_DF8121(String v) { strTerminalActionCodesDenial_DF8121 = v; }
    public void setStrTerminalActionCodesDefault_DF8120(String v) { strTerminalActionCodesDefault_DF8120 = v; }
    public void SetStrAmexRandom_9F928102(String v) { strAmexRandom_9F928102 = v; }
    public void setStrAdditionalTerminalCapabilities_9F40(String v) { strAdditionalTerminalCapabilities_9F40 = v; }
    public void setStrTerminalCapabilities_9F33(String v) { strTerminalCapabilities_9F33 = v; }
    public void setStrAppSelIndicator_DF01(String v) { strAppSelIndicator_DF01 = v; }
    public void setStrTerminalType_9F35(String v) { strTerminalType_9F35 = v; }
    public void setStrDefaultTDOL_DF8502(String v) { strDefaultTDOL_DF8502 = v; }
    public void setStrDefaultDDOL_DF8501(String v) { strDefaultDDOL_DF8501 = v; }
    public void setStrDRLDefault_3F01(String v) { strDRLDefault_3F01 = v; }
    public void setStrDRLNormal_3F02(String v) { strDRLNormal_3F02 = v; }

    /**
     * Returns an empty string for null, so the concatenation in formTLVFormat() simply skips that
     * tag; for example, null with 9F1A adds nothing, while C8 with 9F6D adds Funs.New_TLV of 9F6D
     * and C8.
     */
    private String formTLVFormat(String strInput, String strTag) {
        return strInput == null ? "" : Funs.New_TLV(strTag, strInput);
    }

    /**
     * With only the defaults, 12 of the 22 tags in this list are written, from 9F6D to DF02. The
     * 10 null ones (9F6E, 9F1A, 9F928102, 9F40, 9F33, 9F35, DF8502, DF8501, 3F01, 3F02) are
     * skipped.
     */
    public String formTLVFormat() {
        String strTagList = formTLVFormat(strTerminalTransactionQualifiers_9F6E, "9F6E")
                + formTLVFormat(strContactlessReaderCapabilities_9F6D, "9F6D")
                + formTLVFormat(strTransactionLimit_9F92810D, "9F92810D")
                + formTLVFormat(strFloorLimit_9F92810F, "9F92810F")
                + formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E")
                + formTLVFormat(strLimitSwitch_9F92810A, "9F92810A")
                + formTLVFormat(strTerminalCountryCode_9F1A, "9F1A")
                + formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B")
                + formTLVFormat(strApplicationVersion_9F09, "9F09")
                + formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122")
                + formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121")
                + formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120")
                + formTLVFormat(strAmexRandom_9F928102, "9F928102")
                + formTLVFormat(strAdditionalTerminalCapabilities_9F40, "9F40")
                + formTLVFormat(strTerminalCapabilities_9F33, "9F33")
                + formTLVFormat(strTerminalType_9F35, "9F35")
                + formTLVFormat(strDefaultTDOL_DF8502, "DF8502")
                + formTLVFormat(strDefaultDDOL_DF8501, "DF8501")
                + formTLVFormat(strDRLDefault_3F01, "3F01")
                + formTLVFormat(strDRLNormal_3F02, "3F02")
                + formTLVFormat(strAppSelIndicator_DF01, "DF01")
                + formTLVFormat(strKernelID_DF02, "DF02");
        // 9F06 goes through the helper and may vanish, but 7F00 is built with Funs.New_TLV
        // directly and is never empty, since DF02 is always in strTagList.
        String strDetail = formTLVFormat(strApplicationIdentifier_9F06, "9F06") + Funs.New_TLV("7F00", strTagList);
        // DF36 stands outside 7F30 and is dropped if set to null, while the 7F30 wrapper is always
        // written.
        return formTLVFormat(strTransType_DF36, "DF36") + Funs.New_TLV("7F30", strDetail);
    }
}
