/*
 * Holds one set of contactless AID parameters as hex strings and encodes them as a single hex TLV
 * string. Each field starts with a default and has a getter and a setter. The public
 * formTLVFormat() reads the fields in a fixed order and passes each value with its tag to the
 * private formTLVFormat(String, String), then joins the resulting items. Fields that default to
 * null are emitted only once a setter gives them a value. The joined items are wrapped in a 7F00
 * template, that template in a 7F30 template, and the DF36 item is put in front.
 */
package com.selderix.i9000s.api.emv;

/**
 * Each instance describes one AID entry. The encoder reads the fields directly on every call, so a
 * value changed by a setter shows up the next time formTLVFormat() is called.
 */
public class JcbAidData {

    // TAG_EMV_TRANS_TYPE
    private String strTransType_DF36 = "00";

    // TAG_EMV_AID_9F06
    private String strApplicationIdentifier_9F06 = "A000000003";

    // TAG_EMV_CUSTOM_TAG_9F92810B
    private String strConfigurationCombinationOptions_9F92810B = "7B00";

    // TAG_EMV_EXACT_FALLBACK_INDICATOR_9F92810C
    private String strStaticTerminalInterchangeProfile_9F92810C = "708000";

    // TAG_EMV_CUSTOM_TAG_9F92810D
    private String strTransactionLimit_9F92810D = "000000015000";

    // TAG_EMV_CUSTOM_TAG_9F928120
    private String strOnDeviceCVM_9F928120 = null;

    // TAG_EMV_FLOOR_LIMIT_9F92810F
    private String strFloorLimit_9F92810F = "000000010000";

    // TAG_EMV_CVM_REQUIRED_LIMIT_9F92810E
    private String strCvmRequiredLimit_9F92810E = "000000005000";

    // TAG_EMV_APP_FLOOR_LIMIT_9F1B
    private String strEmvTerminalFloorLimit_9F1B = "00004E20";

    // TAG_EMV_APPLICATION_VERSION_NUMBER_TERMINAL_9F09
    private String strStrApplicationVersion_9F09 = "0001";

    // TAG_EMV_DEFAULT_ACTION_ONLINE_DF8122
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";

    // TAG_EMV_DEFAULT_ACTION_DENIAL_DF8121
    private String strTerminalActionCodesDenial_DF8121 ="0000000000";

    // TAG_EMV_DEFAULT_ACTION_DEFAULT_DF8120
    private String strTerminalActionCodesDefault_DF8120 ="0000000000";

    // TAG_EMV_CUSTOM_TAG_DF810A
    private String StrThresholdValue_DF810A ="000000002000";

    // TAG_EMV_CUSTOM_TAG_DF81X4
    // Target Percentage
    private String StrTargetPercentage_DF810B ="00";

    // TAG_EMV_CUSTOM_TAG_DF81X5
    // Maximum Target Percentage
    private String StrMaxTargetPercentage_DF810C ="00";

    // TAG_EMV_AID_9F01
    // Acquirer Identifier
    private String StrAcquirerIdentifier_9F01 = "000000000010";

    // TAG_EMV_MERCHANT_CATEGORY_CODE_9F15
    private String StrMerchantCategoryCode_9F15 =null;

    // TAG_EMV_TERMINAL_COUNTRY_CODE_9F1A
    private String strTerminalCountryCode_9F1A =null;

    // TAG_EMV_MERCHANT_NAME_LOCATION_9F4E
    // Merchant Name and Location
    private String StrMerchantNameAndLocation_9F4E =null;

    // TAG_EMV_CUSTOM_TAG_9F928121
    // Removal Timeout
    private String StrRemovalTimeout_9F928121 ="1000";

    // TAG_EMV_APP_SEL_INDICATOR_DF01
    private String strAppSelIndicator_DF01 = "00";

    // TAG_EMV_KERNEL_ID_DF02
    private String strKernelID_DF02 = "05";

    // TAG_EMV_TERMINAL_CAPABILITIES_9F33
    private String strTerminalCapabilities_9F33 = null;

    // TAG_EMV_TERMINAL_TYPE_9F35
    private String strTerminalType_9F35 = null;

    /**
     * Null by default, so the DF8502 item is left out of the output until a value is set.
     */
    private String strDefaultTDOL_DF8502 = null;

    /**
     * Null by default and optional like DF8502, but it is emitted before DF8502 even though it is
     * declared after it.
     */
    private String strDefaultDDOL_DF8501 =null;

    /**
     * Getters and setters in this class only read or replace the field and check nothing, so a
     * setter accepts null, empty or odd-length text.
     */
    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    public void setStrApplicationIdentifier_9F06(
            String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    /**
     * TAG_EMV_CUSTOM_TAG_9F928109 TAG_EMV_CUSTOM_TAG_9F92810B
     */
    public String getStrConfigurationCombinationOptions_9F92810B() {
        return strConfigurationCombinationOptions_9F92810B;
    }

    /**
     * TAG_EMV_CUSTOM_TAG_9F928109 TAG_EMV_CUSTOM_TAG_9F92810B
     */
    public void setStrConfigurationCombinationOptions_9F92810B(
            String conbinationOptions) {
        // The stored value is encoded with no null check, so a null here makes formTLVFormat()
        // throw NullPointerException.
        this.strConfigurationCombinationOptions_9F92810B = conbinationOptions;
    }

    /**
     * TAG_EMV_CUSTOM_TAG_9F92810A TAG_EMV_EXACT_FALLBACK_INDICATOR_9F92810C
     */
    public String getStaticTerminalInterchangeProfile_9F92810C() {
        return strStaticTerminalInterchangeProfile_9F92810C;
    }

    /**
     * TAG_EMV_CUSTOM_TAG_9F92810A TAG_EMV_EXACT_FALLBACK_INDICATOR_9F92810C
     */
    public void SetStaticTerminalInterchangeProfile_9F92810C(
            String staticTerminalInterchangeProfile) {
        this.strStaticTerminalInterchangeProfile_9F92810C = staticTerminalInterchangeProfile;

    }

    public String getStrTransactionLimit_9F92810D() {
        return strTransactionLimit_9F92810D;
    }

    /**
     * TAG_EMV_CUSTOM_TAG_9F92810D
     */
    public void setStrTransactionLimit_9F92810D(
            String strTransactionLimit_9F92810D) {
        // 9F92810D is encoded unconditionally, so this value must not be null. Its byte length
        // comes from half its character count, so it should hold an even number of hex digits.
        this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
    }

    public String getStrFloorLimit_9F92810F() {
        return strFloorLimit_9F92810F;
    }

    /**
     * TAG_EMV_FLOOR_LIMIT_9F92810F
     */
    public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
        this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
    }

    public String getStrCvmRequiredLimit_9F92810E() {
        return strCvmRequiredLimit_9F92810E;
    }

    /**
     * TAG_EMV_CVM_REQUIRED_LIMIT_9F92810E
     */

    public void setStrCvmRequiredLimit_9F92810E(
            String strCvmRequiredLimit_9F92810E) {
        this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
    }

    /**
     * Returns the field named strStrApplicationVersion_9F09; the getter and setter names drop the
     * doubled prefix.
     */
    public String getStrApplicationVersion_9F09() {
        return strStrApplicationVersion_9F09;
    }

    /**
     * TAG_EMV_APPLICATION_VERSION_NUMBER_TERMINAL_9F09
     */
    public void setStrApplicationVersion_9F09(String StrApplicationVersion) {
        this.strStrApplicationVersion_9F09 = StrApplicationVersion;
    }

    public String getStrEmvTerminalFloorLimit_9F1B() {
        return strEmvTerminalFloorLimit_9F1B;
    }

    /**
     * TAG_EMV_APP_FLOOR_LIMIT_9F1B
     */
    public void setStrEmvTerminalFloorLimit_9F1B(
            String strEmvTerminalFloorLimit_9F1B) {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrTerminalActionCodesOnLine_DF8122() {
        return strTerminalActionCodesOnLine_DF8122;
    }

    /**
     * TAG_EMV_DEFAULT_ACTION_ONLINE_DF8122
     */
    public void setStrTerminalActionCodesOnLine_DF8122(
            String strTerminalActionCodesOnLine_DF8122) {
        this.strTerminalActionCodesOnLine_DF8122 = strTerminalActionCodesOnLine_DF8122;
    }

    public String getStrTerminalActionCodesDenial_DF8121() {
        return strTerminalActionCodesDenial_DF8121;
    }

    /**
     * TAG_EMV_DEFAULT_ACTION_DENIAL_DF8121
     */
    public void setStrTerminalActionCodesDenial_DF8121(
            String strTerminalActionCodesDenial_DF8121) {
        this.strTerminalActionCodesDenial_DF8121 = strTerminalActionCodesDenial_DF8121;
    }

    public String getStrTerminalActionCodesDefault_DF8120() {
        return strTerminalActionCodesDefault_DF8120;
    }

    /**
     * TAG_EMV_DEFAULT_ACTION_DEFAULT_DF8120
     */
    public void setStrTerminalActionCodesDefault_DF8120(
            String strTerminalActionCodesDefault_DF8120) {
        this.strTerminalActionCodesDefault_DF8120 = strTerminalActionCodesDefault_DF8120;
    }

    public String getStrThresholdValue_DF810A() {
        return StrThresholdValue_DF810A;
    }

    /**
     * TAG_EMV_CUSTOM_TAG_DF810A
     */
    public void SetStrThresholdValue_DF810A(String StrThresholdValue_DF810A) {
        this.StrThresholdValue_DF810A = StrThresholdValue_DF810A;
    }

    public String getStrTargetPercentage_DF810B() {
        return StrTargetPercentage_DF810B;
    }

    /**
     * TAG_EMV_CUSTOM_TAG_DF81X4
     */
    public void SetStrTargetPercentage_DF810B(String StrTargetPercentage_DF810B) {
        this.StrTargetPercentage_DF810B = StrTargetPercentage_DF810B;
    }

    public String getStrMaxTargetPercentage_DF810C() {
        return StrMaxTargetPercentage_DF810C;
    }
    /**
     * TAG_EMV_CUSTOM_TAG_DF81X5
     */
    public void SetStrMaxTargetPercentage_DF810C(
            String StrMaxTargetPercentage_DF810C) {
        this.StrMaxTargetPercentage_DF810C = StrMaxTargetPercentage_DF810C;
    }

    public String getStrAcquirerIdentifier_9F01() {
        return StrAcquirerIdentifier_9F01;
    }

    /**
     * TAG_EMV_AID_9F01
     */
    public void SetStrAcquirerIdentifier_9F01(String StrAcquirerIdentifier_9F01) {
        this.StrAcquirerIdentifier_9F01 = StrAcquirerIdentifier_9F01;
    }

    public String getStrMerchantCategoryCode9F15() {
        return StrMerchantCategoryCode_9F15;
    }
    /**
     * TAG_EMV_MERCHANT_CATEGORY_CODE_9F15
     */
    public void SetStrMerchantCategoryCode9F15(
            String StrMerchantCategoryCode_9F15) {
        this.StrMerchantCategoryCode_9F15 = StrMerchantCategoryCode_9F15;
    }

    public String getStrMerchantNameAndLocation9F4E() {
        return StrMerchantNameAndLocation_9F4E;
    }

    /**
     * TAG_EMV_MERCHANT_NAME_LOCATION_9F4E
     */
    public void SetStrMerchantNameAndLocation9F4E(
            String StrMerchantNameAndLocation_9F4E) {
        this.StrMerchantNameAndLocation_9F4E = StrMerchantNameAndLocation_9F4E;
    }

    public String getStrRemovalTimeout_9F928121() {
        return StrRemovalTimeout_9F928121;
    }

    /**
     * TAG_EMV_CUSTOM_TAG_9F928121
     */
    public void SetStrRemovalTimeout_9F928121(String StrRemovalTimeout_9F928121) {
        this.StrRemovalTimeout_9F928121 = StrRemovalTimeout_9F928121;
    }

    @Override
    public String toString() {
        // Returns an empty string rather than any field values; the encoded form comes only from
        // formTLVFormat().
        return "";
    }

    /**
     * Forms one TLV item from a tag and a hex value; the length is the
     * value's byte count in hex.
     */
    private String formTLVFormat(String strInput, String strTag) {

        // An empty value still yields the tag with a zero length, so "" under 9F4E gives "9F4E00".
        // A null value throws NullPointerException here, which is why optional fields are checked
        // by the caller.
        if (strInput.isEmpty()) {
            return strTag + "00";
        }
        // The length is counted in bytes, taken as half the number of hex characters, and an odd
        // count loses its last half byte. For example, "A000000003" has 10 characters, so the
        // length is 5 and prints as "5".
        String strLen = Integer.toHexString(strInput.length() / 2).toUpperCase();
        // Pads a one-digit length to two digits, so the AID above becomes "9F0605A000000003".
        if (strLen.length() < 2)
            strLen = "0" + strLen;

        return strTag + strLen + strInput;
    }

    /**
     * TLV format: the DF36 item followed by the 7F30 template that wraps
     * the 7F00 template holding the AID parameters.
     */
    public String formTLVFormat() {
        // strTemp stays empty until the 7F00 template is finished; strOutput collects the inner
        // items in the order the calls below make them.
        String strTemp = "";
        String strOutput = "";

        // Items that are always emitted come first, in this fixed order, starting with the AID.
        // Each of these fields must be non-null.
        strOutput += formTLVFormat(strApplicationIdentifier_9F06, "9F06");
        strOutput += formTLVFormat(
                strConfigurationCombinationOptions_9F92810B, "9F92810B");
        strOutput += formTLVFormat(
                strStaticTerminalInterchangeProfile_9F92810C, "9F92810C");
        strOutput += formTLVFormat(strTransactionLimit_9F92810D, "9F92810D");
        strOutput += formTLVFormat(strFloorLimit_9F92810F, "9F92810F");
        strOutput += formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E");
        strOutput += formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B");
        strOutput += formTLVFormat(strStrApplicationVersion_9F09, "9F09");

        strOutput += formTLVFormat(strTerminalActionCodesOnLine_DF8122,
                "DF8122");
        strOutput += formTLVFormat(strTerminalActionCodesDenial_DF8121,
                "DF8121");
        strOutput += formTLVFormat(strTerminalActionCodesDefault_DF8120,
                "DF8120");
        strOutput += formTLVFormat(StrThresholdValue_DF810A, "DF810A");
        strOutput += formTLVFormat(StrTargetPercentage_DF810B, "DF810B");
        strOutput += formTLVFormat(StrMaxTargetPercentage_DF810C, "DF810C");
        strOutput += formTLVFormat(StrAcquirerIdentifier_9F01, "9F01");

        // The merchant items are skipped only when null; an empty string is still emitted as a
        // zero-length item, for example "9F1500".
        if (StrMerchantCategoryCode_9F15 != null) {
            strOutput += formTLVFormat(StrMerchantCategoryCode_9F15, "9F15");
        }
        if (StrMerchantNameAndLocation_9F4E != null) {
            strOutput += formTLVFormat(StrMerchantNameAndLocation_9F4E, "9F4E");
        }

        // Always emitted; with the default "1000" this gives "9F928121021000".
        strOutput += formTLVFormat(StrRemovalTimeout_9F928121, "9F928121");

        // DF01 and DF02 are always present; with their defaults "00" and "05" they encode as
        // "DF010100" and "DF020105".
        strOutput += formTLVFormat(strAppSelIndicator_DF01, "DF01");
        strOutput += formTLVFormat(strKernelID_DF02, "DF02");


        // Terminal capabilities, country code and terminal type have no defaults, so each appears
        // only after its setter has been given a non-null value.
        if (strTerminalCapabilities_9F33 != null) {
            strOutput += formTLVFormat(strTerminalCapabilities_9F33, "9F33");
        }
        if (strTerminalCountryCode_9F1A != null) {
            strOutput += formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
        }

        if (strTerminalType_9F35 != null) {
            strOutput += formTLVFormat(strTerminalType_9F35, "9F35");
        }

        // DF8501 is written before DF8502 whatever order the setters were called in.
        if (strDefaultDDOL_DF8501 != null) {
            strOutput += formTLVFormat(strDefaultDDOL_DF8501, "DF8501");
        }

        if (strDefaultTDOL_DF8502 != null) {
            strOutput += formTLVFormat(strDefaultTDOL_DF8502, "DF8502");
        }
        // 9F928120 is the last item inside the 7F00 template when it is set.
        if (strOnDeviceCVM_9F928120 != null) {
            strOutput += formTLVFormat(strOnDeviceCVM_9F928120, "9F928120");
        }
        // End part Inner TLV

        if ((strOutput.length() / 2) <= 0xFF)
            strOutput = "7F0081"
                    + Integer.toHexString(strOutput.length() / 2).toUpperCase()
                    + strOutput;
        else
            strOutput = "7F00820"
                    + Integer.toHexString(strOutput.length() / 2).toUpperCase()
                    + strOutput;

        // The 7F00 header above uses 81 plus a one-byte length for up to 255 bytes, so 200 bytes
        // gives "7F0081C8". Above that it uses 82 plus a two-byte length, where the literal 0 pads
        // a three-digit hex count, so 300 bytes gives "7F0082012C". strTemp was empty, so after
        // this line it holds only that template.
        strTemp += strOutput;

        // outside part
        if ((strTemp.length() / 2) <= 0xFF)
            strTemp = "7F3081"
                    + Integer.toHexString(strTemp.length() / 2).toUpperCase()
                    + strTemp;
        else
            strTemp = "7F30820"
                    + Integer.toHexString(strTemp.length() / 2).toUpperCase()
                    + strTemp;

        // TAG_EMV_TRANS_TYPE
        String strTransType = formTLVFormat(strTransType_DF36, "DF36");
        // The 7F30 header is built the same way, and its length includes the 7F00 header. The DF36
        // item is prepended afterwards, so it sits outside both templates and is not counted in
        // either length. With the default "00" the output starts "DF360100".
        strTemp = strTransType + strTemp;

        return strTemp;
    }

    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }

    /**
     * DF01 is always encoded, so a null set here makes formTLVFormat() throw NullPointerException.
     */
    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
    }

    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    /**
     * Setting null again removes 9F35 from the next encoding.
     */
    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }

    public String getStrDefaultTDOL_DF8502() {
        return strDefaultTDOL_DF8502;
    }

    /**
     * Setting null again removes DF8502 from the next encoding.
     */
    public void setStrDefaultTDOL_DF8502(String strDefaultTDOL_DF8502) {
        this.strDefaultTDOL_DF8502 = strDefaultTDOL_DF8502;
    }

    public String getStrDefaultDDOL_DF8501() {
        return strDefaultDDOL_DF8501;
    }

    /**
     * Setting null again removes DF8501 from the next encoding.
     */
    public void setStrDefaultDDOL_DF8501(String strDefaultDDOL_DF8501) {
        this.strDefaultDDOL_DF8501 = strDefaultDDOL_DF8501;
    }

    public String getStrKernelID_DF02() {
        return strKernelID_DF02;
    }

    /**
     * DF02 is always encoded, so this value must not be null.
     */
    public void setStrKernelID_DF02(String strKernelID_DF02) {
        this.strKernelID_DF02 = strKernelID_DF02;
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    /**
     * Optional: 9F1A is added after 9F33 and before 9F35 when the value is non-null.
     */
    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    /**
     * Optional: when the value is non-null, 9F33 is the first of the terminal items placed after
     * DF02.
     */
    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }

    public String getStrOnDeviceCVM_9F928120() {
        return strOnDeviceCVM_9F928120;
    }

    /**
     * Optional: when the value is non-null, 9F928120 becomes the final item of the inner 7F00
     * template.
     */
    public void setStrOnDeviceCVM_9F928120(String strOnDeviceCVM_9F928120) {
        this.strOnDeviceCVM_9F928120 = strOnDeviceCVM_9F928120;
    }
}
