/*
 * Holds the settings of one RuPay contactless AID as hex strings with defaults, and turns them
 * into the kernel's TLV through the private helper and Funs.New_TLV. formTLVFormat() concatenates
 * the non-null fields in a fixed order into the 7F00 value, puts 9F06 and that element into 7F30,
 * and prefixes DF36. The lengths are taken from the finished inner strings, so the wrapping must
 * run innermost first. Setters only store values, and a null value removes its tag.
 */
package com.selderix.i9000s.api.emv;

/**
 * One RuPay contactless AID (kernel 0D) as hex strings, turned into the kernel's TLV by
 * formTLVFormat(): DF36, then 7F30{9F06, 7F00{the other fields, DF01, DF02}}, with BER lengths.
 * A field that is null (also after a setter was given null) is left out. The terminal transaction
 * qualifiers go in 9F66.
 */
public class RupayAidData {
    private String strTransType_DF36 = "00";
    /**
     * Null by default; only setStrTerminalTransactionQualifiers fills it, and 9F66 then opens the
     * 7F00 list.
     */
    private String strTerminalTransactionQualifiers_9F66 = null;
    private String strApplicationIdentifier_9F06 = "A000000524";
    private String strCvmRequiredLimit_9F92810E = "000000010000";
    private String strEmvTerminalFloorLimit_9F1B = "00000000";
    /**
     * Written as given, 6 bytes: the default gives 9F92810D06000000100000.
     */
    private String strTransactionLimit_9F92810D = "000000100000";
    private String strApplicationVersion_9F09 = "0001";
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";
    private String strTerminalActionCodesDenial_DF8121 = "0000000000";
    private String strTerminalActionCodesDefault_DF8120 = "0000000000";
    private String strThresholdValue_DF810A = "000000000000";
    private String strTargetPercentage_DF810B = "00";
    private String strMaxTargetPercentage_DF810C = "00";
    private String strTerminalCountryCode_9F1A = null;
    private String strAdditionalTerminalCapabilities_9F40 = null;
    private String strTerminalCapabilities_9F33 = null;
    /**
     * One of the few capability fields with a default; it gives DF3A050040000000.
     */
    private String strAdditionalTerminalCapabilitiesExtension_DF3A = "0040000000";
    private String strServiceFormatData_DF44 = null;
    /**
     * The default TDOL gives DF8102039F0802.
     */
    private String strDefaultTDOL_DF8102 = "9F0802";
    /**
     * No setter writes these two, so every output ends with DF010100DF02010D.
     */
    private String strAppSelIndicator_DF01 = "00";
    private String strKernelID_DF02 = "0D";

    /**
     * The values are not checked here; formTLVFormat() uses whatever is stored when it runs.
     */
    public void setStrTransType_DF36(String v) { strTransType_DF36 = v; }
    public void setStrTerminalTransactionQualifiers(String v) { strTerminalTransactionQualifiers_9F66 = v; }
    public void setStrApplicationIdentifier_9F06(String v) { strApplicationIdentifier_9F06 = v; }
    public void setStrCvmRequiredLimit_9F92810E(String v) { strCvmRequiredLimit_9F92810E = v; }
    public void setStrEmvTerminalFloorLimit_9F1B(String v) { strEmvTerminalFloorLimit_9F1B = v; }
    public void setStrTransactionLimit_9F92810D(String v) { strTransactionLimit_9F92810D = v; }
    public void setStrStrApplicationVersion_9F09(String v) { strApplicationVersion_9F09 = v; }
    public void setStrTerminalActionCodesOnLine_DF8122(String v) { strTerminalActionCodesOnLine_DF8122 = v; }
    public void setStrTerminalActionCodesDenial_DF8121(String v) { strTerminalActionCodesDenial_DF8121 = v; }
    public void setStrTerminalActionCodesDefault_DF8120(String v) { strTerminalActionCodesDefault_DF8120 = v; }
    public void setStrThresholdValue_DF810A(String v) { strThresholdValue_DF810A = v; }
    public void setStrTargetPercentage_DF810B(String v) { strTargetPercentage_DF810B = v; }
    public void setStrMaxTargetPercentage_DF810C(String v) { strMaxTargetPercentage_DF810C = v; }
    public void setStrTerminalCountryCode_9F1A(String v) { strTerminalCountryCode_9F1A = v; }
    public void setStrAdditionalTerminalCapabilities_9F40(String v) { strAdditionalTerminalCapabilities_9F40 = v; }
    public void setStrTerminalCapabilities_9F33(String v) { strTerminalCapabilities_9F33 = v; }
    public void setStrAdditionalTerminalCapabilitiesExtension_DF3A(String v) { strAdditionalTerminalCapabilitiesExtension_DF3A = v; }
    public void setStrServiceFormatData_DF44(String v) { strServiceFormatData_DF44 = v; }
    public void setStrDefaultTDOL_DF8102(String v) { strDefaultTDOL_DF8102 = v; }

    /**
     * Null yields "" so the field drops out; an empty string still yields the tag with length 00.
     */
    private String formTLVFormat(String strInput, String strTag) {
        return strInput == null ? "" : Funs.New_TLV(strTag, strInput);
    }

    public String formTLVFormat() {
        // The elements appear inside 7F00 in this order, with DF8102, DF01 and DF02 last.
        String strTagList = formTLVFormat(strTerminalTransactionQualifiers_9F66, "9F66")
                + formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E")
                + formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B")
                + formTLVFormat(strTransactionLimit_9F92810D, "9F92810D")
                + formTLVFormat(strApplicationVersion_9F09, "9F09")
                + formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122")
                + formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121")
                + formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120")
                + formTLVFormat(strThresholdValue_DF810A, "DF810A")
                + formTLVFormat(strTargetPercentage_DF810B, "DF810B")
                + formTLVFormat(strMaxTargetPercentage_DF810C, "DF810C")
                + formTLVFormat(strTerminalCountryCode_9F1A, "9F1A")
                + formTLVFormat(strAdditionalTerminalCapabilities_9F40, "9F40")
                + formTLVFormat(strTerminalCapabilities_9F33, "9F33")
                + formTLVFormat(strAdditionalTerminalCapabilitiesExtension_DF3A, "DF3A")
                + formTLVFormat(strServiceFormatData_DF44, "DF44")
                + formTLVFormat(strDefaultTDOL_DF8102, "DF8102")
                + formTLVFormat(strAppSelIndicator_DF01, "DF01")
                + formTLVFormat(strKernelID_DF02, "DF02");
        // The 7F00 length is value.length() / 2, written as 81xx once the list exceeds 127 bytes.
        String strDetail = formTLVFormat(strApplicationIdentifier_9F06, "9F06") + Funs.New_TLV("7F00", strTagList);
        // DF36 stays outside 7F30; when it is null, the result starts with 7F30.
        return formTLVFormat(strTransType_DF36, "DF36") + Funs.New_TLV("7F30", strDetail);
    }
}
