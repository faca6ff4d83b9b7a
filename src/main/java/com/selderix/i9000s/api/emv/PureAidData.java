/*
 * Holds the settings of one PURE contactless AID as hex strings with defaults, and serializes them
 * through the private helper and Funs.New_TLV, innermost first. The tag list becomes the value of
 * 7F00, then 9F06 followed by that element becomes the value of 7F30, and DF36 goes in front. Each
 * wrapper length is taken from the finished inner string, so the order of steps in formTLVFormat()
 * cannot change. Null fields are skipped, so the two capability fields, which start null, are
 * absent until set.
 */
package com.selderix.i9000s.api.emv;

/**
 * One PURE contactless AID (kernel 2D) as hex strings, turned into the kernel's TLV by
 * formTLVFormat(): DF36, then 7F30{9F06, 7F00{the other fields, DF01, DF02}}, with BER lengths.
 * A field that is null (also after a setter was given null) is left out. The callers give no tag
 * for the fields without a tag suffix; this class puts them in 9F928121 (application
 * capabilities) and 9F928122 (implementation options), which updateAID_TLV requires for this
 * kernel, 9F928129 (transaction type for AAT) and 9F928141 (MTOL), which it defaults to "90" and
 * "8C57", and 9F928142 (ATOL) and 9F928143 (ATDTOL).
 */
public class PureAidData {
    private String strTransType_DF36 = "00";
    /**
     * This is empty, not null: with no setter call, the output still holds the element 9F0600
     * inside 7F30.
     */
    private String strApplicationIdentifier_9F06 = "";
    private String strTransactionLimit_9F92810D = "000000100000";
    private String strFloorLimit_9F92810F = "000000008000";
    private String strCvmRequiredLimit_9F92810E = "000000010000";
    /**
     * Written as given; the default gives 9F92810A02FE00.
     */
    private String strLimitSwitch_9F92810A = "FE00";
    private String strEmvTerminalFloorLimit_9F1B = "00000000";
    private String strApplicationVersion_9F09 = "0001";
    private String strTerminalCountryCode_9F1A = null;
    private String strTerminalCapabilities_9F33 = null;
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";
    private String strTerminalActionCodesDenial_DF8121 = "0000000000";
    private String strTerminalActionCodesDefault_DF8120 = "0000000000";
    /**
     * The threshold is 12 hex digits (6 bytes) and each percentage is one byte; all three are
     * emitted by default.
     */
    private String strThresholdValue_DF810A = "000000000000";
    private String strTargetPercentage_DF810B = "00";
    private String strMaxTargetPercentage_DF810C = "00";
    /**
     * Both start null, so 9F928121 and 9F928122 appear only after their setters are given a
     * non-null value.
     */
    private String strContactlessApplicationCapabilities = null;
    private String strContactlessImplementationOptions = null;
    private String strDefaultDDOL_DF8501 = null;
    /**
     * With the defaults the list holds 9F9281290190 and 9F928141028C57; setting either field to
     * null drops its element.
     */
    private String strTransactionTypeValueforAAT = "90";
    private String strMandatoryTagObjectList = "8C57";
    private String strAdditionalTagObjectList = null;
    private String strAuthenticationTransactionDataTagObjectList = null;
    /**
     * No setter exists for these two, so every output ends with DF010100DF02012D.
     */
    private String strAppSelIndicator_DF01 = "00";
    private String strKernelID_DF02 = "2D";

    /**
     * Setters only store the value; formTLVFormat() reads them when it runs, and null removes the
     * tag.
     */
    public void setStrTransType_DF36(String v) { strTransType_DF36 = v; }
    public void setStrApplicationIdentifier_9F06(String v) { strApplicationIdentifier_9F06 = v; }
    public void setStrTransactionLimit_9F92810D(String v) { strTransactionLimit_9F92810D = v; }
    public void setStrFloorLimit_9F92810F(String v) { strFloorLimit_9F92810F = v; }
    public void setStrCvmRequiredLimit_9F92810E(String v) { strCvmRequiredLimit_9F92810E = v; }
    public void setStrLimitSwitch_9F92810A(String v) { strLimitSwitch_9F92810A = v; }
    public void setStrEmvTerminalFloorLimit_9F1B(String v) { strEmvTerminalFloorLimit_9F1B = v; }
    public void setStrStrApplicationVersion_9F09(String v) { strApplicationVersion_9F09 = v; }
    public void setStrTerminalCountryCode_9F1A(String v) { strTerminalCountryCode_9F1A = v; }
    public void setStrTerminalCapabilities_9F33(String v) { strTerminalCapabilities_9F33 = v; }
    public void setStrTerminalActionCodesOnLine_DF8122(String v) { strTerminalActionCodesOnLine_DF8122 = v; }
    public void setStrTerminalActionCodesDenial_DF8121(String v) { strTerminalActionCodesDenial_DF8121 = v; }
    public void setStrTerminalActionCodesDefault_DF8120(String v) { strTerminalActionCodesDefault_DF8120 = v; }
    public void setStrThresholdValue_DF810A(String v) { strThresholdValue_DF810A = v; }
    public void setStrTargetPercentage_DF810B(String v) { strTargetPercentage_DF810B = v; }
    public void setStrMaxTargetPercentage_DF810C(String v) { strMaxTargetPercentage_DF810C = v; }
    public void setStrContactlessApplicationCapabilities(String v) { strContactlessApplicationCapabilities = v; }
    public void setStrContactlessImplementationOptions(String v) { strContactlessImplementationOptions = v; }
    public void setStrDefaultDDOL_DF8501(String v) { strDefaultDDOL_DF8501 = v; }
    public void setStrTransactionTypeValueforAAT(String v) { strTransactionTypeValueforAAT = v; }
    public void setStrMandatoryTagObjectList(String v) { strMandatoryTagObjectList = v; }
    public void setStrAdditionalTagObjectList(String v) { strAdditionalTagObjectList = v; }
    public void setStrAuthenticationTransactionDataTagObjectList(String v) { strAuthenticationTransactionDataTagObjectList = v; }

    /**
     * Maps null to "" so an unset field adds nothing; any other string, "" included, becomes tag,
     * length and value.
     */
    private String formTLVFormat(String strInput, String strTag) {
        return strInput == null ? "" : Funs.New_TLV(strTag, strInput);
    }

    public String formTLVFormat() {
        // Limits come first, the tag object lists follow the options, and DF8501, DF01 and DF02
        // close the list; the kernel receives the elements in this order.
        String strTagList = formTLVFormat(strTransactionLimit_9F92810D, "9F92810D")
                + formTLVFormat(strFloorLimit_9F92810F, "9F92810F")
                + formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E")
                + formTLVFormat(strLimitSwitch_9F92810A, "9F92810A")
                + formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B")
                + formTLVFormat(strApplicationVersion_9F09, "9F09")
                + formTLVFormat(strTerminalCountryCode_9F1A, "9F1A")
                + formTLVFormat(strTerminalCapabilities_9F33, "9F33")
                + formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122")
                + formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121")
                + formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120")
                + formTLVFormat(strThresholdValue_DF810A, "DF810A")
                + formTLVFormat(strTargetPercentage_DF810B, "DF810B")
                + formTLVFormat(strMaxTargetPercentage_DF810C, "DF810C")
                + formTLVFormat(strContactlessApplicationCapabilities, "9F928121")
                + formTLVFormat(strContactlessImplementationOptions, "9F928122")
                + formTLVFormat(strTransactionTypeValueforAAT, "9F928129")
                + formTLVFormat(strMandatoryTagObjectList, "9F928141")
                + formTLVFormat(strAdditionalTagObjectList, "9F928142")
                + formTLVFormat(strAuthenticationTransactionDataTagObjectList, "9F928143")
                + formTLVFormat(strDefaultDDOL_DF8501, "DF8501")
                + formTLVFormat(strAppSelIndicator_DF01, "DF01")
                + formTLVFormat(strKernelID_DF02, "DF02");
        // 9F06 comes before the 7F00 element inside 7F30; once the list passes 127 bytes, the 7F00
        // length takes the 81xx form.
        String strDetail = formTLVFormat(strApplicationIdentifier_9F06, "9F06") + Funs.New_TLV("7F00", strTagList);
        // DF36 sits outside 7F30; a null transaction type leaves the result starting with 7F30.
        return formTLVFormat(strTransType_DF36, "DF36") + Funs.New_TLV("7F30", strDetail);
    }
}
