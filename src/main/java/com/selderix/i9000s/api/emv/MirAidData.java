/*
 * Holds one application's contactless parameter set as upper-case hex strings, each tied by its
 * field name to an EMV-style tag, and turns it into a single hex TLV string. The public
 * formTLVFormat() walks the fields in a fixed order. It passes each value with its tag to the
 * private overload, which puts the tag and a one-byte length in front. The joined entries are
 * wrapped in a 7F00 template, that is wrapped in a 7F30 template, and the DF36 entry goes in front
 * of the outer template. Setters only replace strings, so values must already be even-length hex
 * when formTLVFormat() is called.
 */
package com.selderix.i9000s.api.emv;

/**
 * Each instance starts with a complete default set. Callers override single values through setters
 * and then call formTLVFormat() once the set is complete, since nothing is encoded earlier.
 */
public class MirAidData {
    /**
     * Encoded on its own ahead of the 7F30 template rather than inside it, so changing it does not
     * alter the template's length bytes.
     */
    private String strTransType_DF36 = "00";
    private String strApplicationIdentifier_9F06 = "A0000006581010";
    private String strAcquirerIdentifier_9F01 = "121212121212";
    private String strAdditionalTerminalCapabilities_9F40 = "0000000000";
    private String strApplicationVersionNumber_9F09 = "0002";
    /**
     * Stored as four bytes, so it becomes 9F1B04 followed by this value.
     */
    private String strEmvTerminalFloorLimit_9F1B = "00004E20";              //20000
    private String strTermTPMCapabilities_DF55 = "E800";
    private String strDataExchangeTagList_DF04 = "5782";
    private String strMerchantCategoryCode_9F15 = "0000";
    private String strReaderContactlessFloorLimit_DF51 = "000000010000";    //100
    private String strNoOnDeviceCVM_DF53 = "000001000000";
    private String strOnDeviceCVM_DF54 = "000001000000";
    private String strReaderCVMRequiredLimit_DF52 = "000000001000";         //10
    private String strTerminalActionCodesOnLine_DF12 = "0000000000";
    private String strTerminalActionCodesDenial_DF13 = "0000000000";
    private String strTerminalActionCodesDefault_DF11 = "0000000000";
    private String strTerminalCapabilities_9F33 = "000000";
    /**
     * Null by default. formTLVFormat() writes 9F1A only after a setter gives it a value, because
     * the private encoder calls isEmpty() and would throw on null.
     */
    private String strTerminalCountryCode_9F1A = null;
    /**
     * These three fields start with an upper-case S. Their setters further down assign them
     * without this., which works because the parameter names differ in case.
     */
    private String StrThresholdValue_DF15 = "000000002000";
    private String StrTargetPercentage_DF17 = "00";
    private String StrMaxTargetPercentage_DF16 = "00";
    private String strTransactionRecoveryLimit_DF56 = "03";
    private String strTerminalType_9F35 = "22";
    private String strTerminalTransactionQualifiers_9F66 = "36004000";
    private String strAppSelIndicator_DF01 = "00";
    /**
     * Like 9F1A, the TDOL and DDOL fields are optional: while null they are left out of the
     * encoded data, while an empty string still emits the tag with length 00.
     */
    private String strDefaultTDOL_DF19 = null;
    private String strDefaultDDOL_DF14 = null;
    /**
     * Encoded as DF0201 followed by this value, after DF01 and before the optional tags.
     */
    private String strKernelID_DF02 = "3D";

    /**
     * All defaults come from the field initialisers, so a new instance can be encoded straight
     * away; the null optional fields are simply skipped.
     */
    public MirAidData() {
    }

    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    /**
     * Like every setter here, stores the string as given without checking length or hex digits. An
     * odd character count loses its last nibble from the computed length, since the encoder
     * divides by two, e.g. "123" gets length 01.
     */
    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrApplicationVersionNumber_9F09() {
        return strApplicationVersionNumber_9F09;
    }

    public void setStrApplicationVersionNumber_9F09(String strApplicationVersionNumber_9F09) {
        this.strApplicationVersionNumber_9F09 = strApplicationVersionNumber_9F09;
    }

    public String getStrTerminalActionCodesOnLine_DF12() {
        return strTerminalActionCodesOnLine_DF12;
    }

    public void setStrTerminalActionCodesOnLine_DF12(String strTerminalActionCodesOnLine_DF12) {
        this.strTerminalActionCodesOnLine_DF12 = strTerminalActionCodesOnLine_DF12;
    }

    public String getStrTerminalActionCodesDenial_DF13() {
        return strTerminalActionCodesDenial_DF13;
    }

    public void setStrTerminalActionCodesDenial_DF13(String strTerminalActionCodesDenial_DF13) {
        this.strTerminalActionCodesDenial_DF13 = strTerminalActionCodesDenial_DF13;
    }

    public String getStrTerminalActionCodesDefault_DF11() {
        return strTerminalActionCodesDefault_DF11;
    }

    public void setStrTerminalActionCodesDefault_DF11(String strTerminalActionCodesDefault_DF11) {
        this.strTerminalActionCodesDefault_DF11 = strTerminalActionCodesDefault_DF11;
    }

    public String getStrEmvTerminalFloorLimit_9F1B() {
        return strEmvTerminalFloorLimit_9F1B;
    }

    public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B) {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrNoOnDeviceCVM_DF53() {
        return strNoOnDeviceCVM_DF53;
    }

    public void setStrNoOnDeviceCVM_DF53(String strNoOnDeviceCVM_DF53) {
        this.strNoOnDeviceCVM_DF53 = strNoOnDeviceCVM_DF53;
    }

    public String getStrOnDeviceCVM_DF54() {
        return strOnDeviceCVM_DF54;
    }

    public void setStrOnDeviceCVM_DF54(String strOnDeviceCVM_DF54) {
        this.strOnDeviceCVM_DF54 = strOnDeviceCVM_DF54;
    }

    public String getStrReaderCVMRequiredLimit_DF52() {
        return strReaderCVMRequiredLimit_DF52;
    }

    public void setStrReaderCVMRequiredLimit_DF52(String strReaderCVMRequiredLimit_DF52) {
        this.strReaderCVMRequiredLimit_DF52 = strReaderCVMRequiredLimit_DF52;
    }

    public String getStrReaderContactlessFloorLimit_DF51() {
        return strReaderContactlessFloorLimit_DF51;
    }

    public void setStrReaderContactlessFloorLimit_DF51(String strReaderContactlessFloorLimit_DF51) {
        this.strReaderContactlessFloorLimit_DF51 = strReaderContactlessFloorLimit_DF51;
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    /**
     * Passing null again removes 9F1A from the next encoding, while passing an empty string keeps
     * it as 9F1A00.
     */
    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    public String getStrMerchantCategoryCode_9F15() {
        return strMerchantCategoryCode_9F15;
    }

    public void setStrMerchantCategoryCode_9F15(String strMerchantCategoryCode_9F15) {
        this.strMerchantCategoryCode_9F15 = strMerchantCategoryCode_9F15;
    }

    public String getStrDefaultDDOL_DF14() {
        return strDefaultDDOL_DF14;
    }

    public void setStrDefaultDDOL_DF14(String strDefaultDDOL_DF14) {
        this.strDefaultDDOL_DF14 = strDefaultDDOL_DF14;
    }

    public String getStrAdditionalTerminalCapabilities_9F40() {
        return strAdditionalTerminalCapabilities_9F40;
    }

    public void setStrAdditionalTerminalCapabilities_9F40(String strAdditionalTerminalCapabilities_9F40) {
        this.strAdditionalTerminalCapabilities_9F40 = strAdditionalTerminalCapabilities_9F40;
    }

    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }

    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }

    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
    }

    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }

    public String getStrTermTPMCapabilities_DF55() {
        return strTermTPMCapabilities_DF55;
    }

    public void setStrTermTPMCapabilities_DF55(String strTermTPMCapabilities_DF55) {
        this.strTermTPMCapabilities_DF55 = strTermTPMCapabilities_DF55;
    }

    public String getStrDataExchangeTagList_DF04() {
        return strDataExchangeTagList_DF04;
    }

    public void setStrDataExchangeTagList_DF04(String strDataExchangeTagList_DF04) {
        this.strDataExchangeTagList_DF04 = strDataExchangeTagList_DF04;
    }

    public String getStrAcquirerIdentifier_9F01() {
        return strAcquirerIdentifier_9F01;
    }

    public void setStrAcquirerIdentifier_9F01(String strAcquirerIdentifier_9F01) {
        this.strAcquirerIdentifier_9F01 = strAcquirerIdentifier_9F01;
    }

    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }

    public void setStrTerminalTransactionQualifiers_9F66(String strTerminalTransactionQualifiers_9F66) {
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    /**
     * Builds tag, one length byte, then value. The length is the hex character count halved,
     * written in upper-case hex and padded to two digits. For example, "00004E20" has 8 characters,
     * giving "9F1B0400004E20". An empty value yields the tag with length "00". strInput must not
     * be null, because isEmpty() would throw.
     */
    private String formTLVFormat(String strInput, String strTag) {
        if (strInput.isEmpty())
            return strTag + "00";

        String strLen = Integer.toHexString(strInput.length() / 2).toUpperCase();
        if (strLen.length() < 2)
            strLen = "0" + strLen;

        return strTag + strLen + strInput;
    }

    /**
     * Builds the full output: ordered TLV entries for the fixed fields, then 9F1A, DF14 and DF19
     * only when non-null, wrapped as 7F00 then 7F30, with DF36 in front. For example, with 100
     * bytes of entries the data becomes 7F0064 plus those bytes (103 bytes), the template becomes
     * 7F3067 plus that, and the default DF36 adds DF360100 in front. The string is rebuilt from
     * the fields on every call, so it reflects all setter calls made before it.
     */
    public String formTLVFormat() {
        // strTemplate starts empty and only ever receives the wrapped 7F00 data, so the outer
        // length below equals that data's byte count.
        String strTemplate = "";
        String strData = "";

        // The order of these calls fixes the order of tags in the output, so moving a line changes
        // the encoded bytes even though the values stay the same.
        strData = strData + formTLVFormat(strApplicationIdentifier_9F06, "9F06");
        strData = strData + formTLVFormat(strAcquirerIdentifier_9F01, "9F01");
        strData = strData + formTLVFormat(strAdditionalTerminalCapabilities_9F40, "9F40");

        strData = strData + formTLVFormat(strApplicationVersionNumber_9F09,"9F09");

        strData = strData + formTLVFormat(strEmvTerminalFloorLimit_9F1B,"9F1B");
        strData = strData + formTLVFormat(strTermTPMCapabilities_DF55,"DF55");

        strData = strData + formTLVFormat(strDataExchangeTagList_DF04,"DF04");

        strData = strData + formTLVFormat(strMerchantCategoryCode_9F15,"9F15");

        strData = strData + formTLVFormat(strReaderContactlessFloorLimit_DF51,"DF51");
        strData = strData + formTLVFormat(strNoOnDeviceCVM_DF53,"DF53");
        strData = strData + formTLVFormat(strOnDeviceCVM_DF54,"DF54");
        strData = strData + formTLVFormat(strReaderCVMRequiredLimit_DF52,"DF52");

        strData = strData + formTLVFormat(strTerminalActionCodesOnLine_DF12,"DF12");
        strData = strData + formTLVFormat(strTerminalActionCodesDenial_DF13,"DF13");
        strData = strData + formTLVFormat(strTerminalActionCodesDefault_DF11,"DF11");

        strData = strData + formTLVFormat(strTerminalCapabilities_9F33,"9F33");

        strData = strData + formTLVFormat(strTerminalType_9F35,"9F35");

        strData = strData + formTLVFormat(strTerminalTransactionQualifiers_9F66,"9F66");

        // These three use the upper-case-S fields and are written as DF15, DF16, DF17, so the
        // maximum target percentage comes before the target percentage.
        strData = strData + formTLVFormat(StrThresholdValue_DF15,"DF15");
        strData = strData + formTLVFormat(StrMaxTargetPercentage_DF16,"DF16");
        strData = strData + formTLVFormat(StrTargetPercentage_DF17,"DF17");

        strData = strData + formTLVFormat(strTransactionRecoveryLimit_DF56, "DF56");

        strData = strData + formTLVFormat(strAppSelIndicator_DF01, "DF01");

        strData = strData + formTLVFormat(strKernelID_DF02, "DF02");

        // The null checks keep the private encoder from calling isEmpty() on null. With the
        // defaults, all three optional tags are skipped.
        if (strTerminalCountryCode_9F1A != null) {
            strData = strData + formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
        }

        if (strDefaultDDOL_DF14 != null) {
            strData = strData + formTLVFormat(strDefaultDDOL_DF14, "DF14");
        }

        if (strDefaultTDOL_DF19 != null) {
            strData = strData + formTLVFormat(strDefaultTDOL_DF19, "DF19");
        }

        // The length is the data's byte count (hex characters halved). Up to 127 it follows 7F00
        // directly as hex, 128 to 255 gets a preceding 81, and larger counts get 820 before the
        // hex count. For example, 200 bytes gives 7F0081C8.
        if ((strData.length() / 2) <= 127) {
            strData = "7F00" + Integer.toHexString(strData.length() / 2).toUpperCase() + strData;
        } else if ((strData.length() / 2) <= 255) {
            strData = "7F0081" + Integer.toHexString(strData.length() / 2).toUpperCase() + strData;
        } else
            strData = "7F00820" + Integer.toHexString(strData.length() / 2).toUpperCase() + strData;

        strTemplate = strTemplate + strData;

        // Same length scheme for the outer 7F30 wrapper, measured over the complete 7F00 structure
        // including its own tag and length.
        if ((strTemplate.length() / 2) <= 127) {
            strTemplate = "7F30" + Integer.toHexString(strTemplate.length() / 2).toUpperCase() + strTemplate;
        } else if ((strTemplate.length() / 2) <= 255) {
            strTemplate = "7F3081" + Integer.toHexString(strTemplate.length() / 2).toUpperCase() + strTemplate;
        } else
            strTemplate = "7F30820" + Integer.toHexString(strTemplate.length() / 2).toUpperCase() + strTemplate;
        // DF36 is encoded with the same private helper and placed before 7F30, outside both
        // lengths.
        return formTLVFormat(strTransType_DF36, "DF36") + strTemplate;
    }

    public String getStrDefaultTDOL_DF19() {
        return strDefaultTDOL_DF19;
    }

    public void setStrDefaultTDOL_DF19(String strDefaultTDOL_DF19) {
        this.strDefaultTDOL_DF19 = strDefaultTDOL_DF19;
    }

    public String getStrMaxTargetPercentage_DF16() {
        return StrMaxTargetPercentage_DF16;
    }

    public void setStrMaxTargetPercentage_DF16(String strMaxTargetPercentage_DF16) {
        StrMaxTargetPercentage_DF16 = strMaxTargetPercentage_DF16;
    }


    public String getStrTargetPercentage_DF17() {
        return StrTargetPercentage_DF17;
    }

    public void setStrTargetPercentage_DF17(String strTargetPercentage_DF17) {
        StrTargetPercentage_DF17 = strTargetPercentage_DF17;
    }

    public String getStrThresholdValue_DF15() {
        return StrThresholdValue_DF15;
    }

    public void setStrThresholdValue_DF15(String strThresholdValue_DF15) {
        StrThresholdValue_DF15 = strThresholdValue_DF15;
    }

    public String getStrTransactionRecoveryLimit_DF56() {
        return strTransactionRecoveryLimit_DF56;
    }

    /**
     * Encoded as DF56 just before DF01 and DF02, and stored unchecked like the other values.
     */
    public void setStrTransactionRecoveryLimit_DF56(String strTransactionRecoveryLimit_DF56) {
        this.strTransactionRecoveryLimit_DF56 = strTransactionRecoveryLimit_DF56;
    }
}
