/*
 * Holds one application's EMV terminal parameters as hex strings keyed by tag, and turns them into
 * a nested TLV string. Each field starts with a default that its setter overwrites. The
 * no-argument formTLVFormat reads every field at call time, so values must be set before it is
 * called. It emits the parameters through the private formTLVFormat helper in a fixed order,
 * skipping null fields where it checks for null. It then wraps that list in a 7F00 container, puts
 * the 9F06 entry in front, wraps both in 7F30, and puts the DF36 entry ahead of everything.
 */
package com.selderix.i9000s.api.emv;

/**
 * Mutable holder with no validation: each setter stores whatever string it gets, and each getter
 * returns the stored field unchanged.
 */
public class MAidData {
    /**
     * Every value is a hex string with two characters per byte, because the serializer takes each
     * length as the string length divided by two; for example, "00" gets length 01.
     */
    private String strTransType_DF36 = "00";                   //交易类型 Default contact transction type
    private String strApplicationIdentifier_9F06 = "A0000000041010"; //应用标识
    /**
     * Fields that default to null, like this one, are left out of the output until a setter gives
     * them a value, because formTLVFormat checks them for null first.
     */
    private String strAcquirerIdentifier_9F01 = null;          //受理机构标志 Acquirer ID
    private String strAdditionalTerminalCapabilities_9F40 = "0000000000"; //终端附加能力：power of the terminal to accept cardholder commands to its functional units
    private String strApplicationVersionNumber_9F09 = "0002";  //应用版本号
    private String strCardDataInputCapability_DF8117 = "00";//终端信息输入能力
    private String strCVMCapabilityPerCVMRequired_DF8118 = "60";     //持卡人认证方法能力对于需要持卡人认证
    private String strCVMCapabilityPerNoCVMRequired_DF8119 = "08";    //持卡人认证方法能力对于不需要持卡人认证
    private String strDefaultUDOL_DF811A = "9F6A04";     //默认UDOL
    /**
     * An empty default is still emitted as the tag followed by a zero length, so DF8108 comes out
     * as DF810800 until it is set.
     */
    private String strDSACType_DF8108 = "";           //数据存储类别
    private String strDSInput_DF60 = "";               //数据存储输入
    private String strDSInput_DF8109 = "";            //数据存储输入
    private String strDSODSInfo_DF62 = "";             //数据存储自定义数据对象
    private String strDSODSInfoForReader_DF810A = "";  //数据存储自定义数据对象读头
    private String strDSODSTerm_DF63 = "";             //数据存储终端输出数据
    private String strDSVNTerm_DF810D = "";            //数据存储终端版本号
    private String strInterfaceDeviceSerialNumber_9F1E = null;//接口设备序列号
    private String strKernelConfiguration_DF811B = "20"; //内核设置
    /**
     * DF810C and DF02 are separate fields with the same default. Changing one does not change the
     * other, and both appear in the output.
     */
    private String strKernelID_DF810C = "02";             //内核标识
    private String strMagStripeApplicationVersionNumber_9F6D = "0001";//磁条模式应用版本号
    private String strMagStripeCVMCapabilityPerCVMRequired_DF811E = "10";  //持卡人认证方法能力对于需要持卡人认证
    private String strMagStripeCVMCapabilityPerNoCVMRequired_DF812C = "00";    //持卡人认证方法能力对于不需要持卡人认证
    /**
     * Zero-filled defaults are emitted like any other value; "0000" here becomes DF811C020000.
     */
    private String strMaxLifetimeTransactLogRecord_DF811C = "0000";
    private String strMaxNumTransactLogRecords_DF811D = "00";//最大交易日志记录条数
    private String strMerchantCategoryCode_9F15 = null;
    private String strMerchantIdentifier_9F16 = null;
    private String strMerchantName_9F4E = null;           //商户名称
    private String strMobileSupportIndicator_9F7E = "";
    /**
     * The amount limits are twelve hex characters, so each is emitted with length 06; this one
     * becomes DF812306000000010000.
     */
    private String strReaderContactlessFloorLimit_DF8123 = "000000010000";//读头非接触底限
    private String strNoOnDeviceCVM_DF8124 = "000001000000";   //read digital pass limit(no mobile verification)
    private String strOnDeviceCVM_DF8125 = "000001000000";    //read digital pass limit(mobile verification)
    private String strReaderCVMRequiredLimit_DF8126 = "000000001000";//读头持卡人认证所需交易限额
    private String strSecurityCapability_DF811F = "08";//安全能力 
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";//终端行动代码联机
    private String strTerminalActionCodesDenial_DF8121 = "0000000000";//终端行动代码拒绝TAC Denial
    private String strTerminalActionCodesDefault_DF8120 = "0000000000";//终端行动代码缺省TAC Default
    /**
     * The null-defaulted terminal tags 9F33, 9F1A and 9F1C reach the output only once they are
     * set.
     */
    private String strTerminalCapabilities_9F33 = null;       //终端能力
    private String strTerminalCountryCode_9F1A = null;      //终端国家代码
    private String strTerminalIdentification_9F1C = null; //终端标识
    /**
     * Sixteen hex characters, so this is emitted with length 08.
     */
    private String strTerminalRiskManagement_9F1D = "6CFF000000000000";     //终端风险管理
    private String strTerminalType_9F35 = "22";            //终端类型
    private String strTerminalTransactionQualifiers_9F66 = "36004000";       //tag 9F66 terminal transaction qualifiers (TTQ)
    /**
     * Emitted inside the 7F00 container right after 9F66; with this default it is DF8132020022.
     */
    private String strMinRRPGracePeriod_DF8132 = "0022";
    private String strAppSelIndicator_DF01 = "00";              //应用选择指示 default:partial name selcection
    private String strKernelID_DF02 = "02";							//内核标识
    /**
     * DDOL and TDOL are appended last, DF8501 before DF8502, and only when they are non-null.
     */
    private String strDefaultTDOL_DF8502 = null;            //默认TDOL
    private String strDefaultDDOL_DF8501 = null;         //默认DDOL

    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    /**
     * DF36 is written outside both containers, at the very front of the result. The serializer
     * calls isEmpty on this value without a null check, so a null here makes formTLVFormat throw
     * NullPointerException.
     */
    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    /**
     * The AID is emitted between the 7F30 header and the 7F00 container, not inside 7F00. It too
     * is used without a null check, so it must not be null.
     */
    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrAcquirerIdentifier_9F01() {
        return strAcquirerIdentifier_9F01;
    }

    /**
     * Passing null removes 9F01 from the output again; an empty string instead emits 9F0100.
     */
    public void setStrAcquirerIdentifier_9F01(String strAcquirerIdentifier_9F01) {
        this.strAcquirerIdentifier_9F01 = strAcquirerIdentifier_9F01;
    }

    public String getStrAdditionalTerminalCapabilities_9F40() {
        return strAdditionalTerminalCapabilities_9F40;
    }

    public void setStrAdditionalTerminalCapabilities_9F40(String strAdditionalTerminalCapabilities_9F40) {
        this.strAdditionalTerminalCapabilities_9F40 = strAdditionalTerminalCapabilities_9F40;
    }

    public String getStrApplicationVersionNumber_9F09() {
        return strApplicationVersionNumber_9F09;
    }

    public void setStrApplicationVersionNumber_9F09(String strApplicationVersionNumber_9F09) {
        this.strApplicationVersionNumber_9F09 = strApplicationVersionNumber_9F09;
    }

    public String getStrCardDataInputCapability_DF8117() {
        return strCardDataInputCapability_DF8117;
    }

    public void setStrCardDataInputCapability_DF8117(String strCardDataInputCapability_DF8117) {
        this.strCardDataInputCapability_DF8117 = strCardDataInputCapability_DF8117;
    }

    public String getStrCVMCapabilityPerCVMRequired_DF8118() {
        return strCVMCapabilityPerCVMRequired_DF8118;
    }

    public void setStrCVMCapabilityPerCVMRequired_DF8118(String strCVMCapabilityPerCVMRequired_DF8118) {
        this.strCVMCapabilityPerCVMRequired_DF8118 = strCVMCapabilityPerCVMRequired_DF8118;
    }

    public String getStrCVMCapabilityPerNoCVMRequired_DF8119() {
        return strCVMCapabilityPerNoCVMRequired_DF8119;
    }

    public void setStrCVMCapabilityPerNoCVMRequired_DF8119(String strCVMCapabilityPerNoCVMRequired_DF8119) {
        this.strCVMCapabilityPerNoCVMRequired_DF8119 = strCVMCapabilityPerNoCVMRequired_DF8119;
    }

    public String getStrDefaultUDOL_DF811A() {
        return strDefaultUDOL_DF811A;
    }

    public void setStrDefaultUDOL_DF811A(String strDefaultUDOL_DF811A) {
        this.strDefaultUDOL_DF811A = strDefaultUDOL_DF811A;
    }

    public String getStrDSACType_DF8108() {
        return strDSACType_DF8108;
    }

    /**
     * For fields the serializer appends without a null check, use an empty string rather than null
     * to send a zero-length entry.
     */
    public void setStrDSACType_DF8108(String strDSACType_DF8108) {
        this.strDSACType_DF8108 = strDSACType_DF8108;
    }

    public String getStrDSInput_DF60() {
        return strDSInput_DF60;
    }

    public void setStrDSInput_DF60(String strDSInput_DF60) {
        this.strDSInput_DF60 = strDSInput_DF60;
    }

    public String getStrDSInput_DF8109() {
        return strDSInput_DF8109;
    }

    public void setStrDSInput_DF8109(String strDSInput_DF8109) {
        this.strDSInput_DF8109 = strDSInput_DF8109;
    }

    public String getStrDSODSInfo_DF62() {
        return strDSODSInfo_DF62;
    }

    public void setStrDSODSInfo_DF62(String strDSODSInfo_DF62) {
        this.strDSODSInfo_DF62 = strDSODSInfo_DF62;
    }

    public String getStrDSODSInfoForReader_DF810A() {
        return strDSODSInfoForReader_DF810A;
    }

    public void setStrDSODSInfoForReader_DF810A(String strDSODSInfoForReader_DF810A) {
        this.strDSODSInfoForReader_DF810A = strDSODSInfoForReader_DF810A;
    }

    public String getStrDSODSTerm_DF63() {
        return strDSODSTerm_DF63;
    }

    public void setStrDSODSTerm_DF63(String strDSODSTerm_DF63) {
        this.strDSODSTerm_DF63 = strDSODSTerm_DF63;
    }

    public String getStrDSVNTerm_DF810D() {
        return strDSVNTerm_DF810D;
    }

    public void setStrDSVNTerm_DF810D(String strDSVNTerm_DF810D) {
        this.strDSVNTerm_DF810D = strDSVNTerm_DF810D;
    }

    public String getStrInterfaceDeviceSerialNumber_9F1E() {
        return strInterfaceDeviceSerialNumber_9F1E;
    }

    public void setStrInterfaceDeviceSerialNumber_9F1E(String strInterfaceDeviceSerialNumber_9F1E) {
        this.strInterfaceDeviceSerialNumber_9F1E = strInterfaceDeviceSerialNumber_9F1E;
    }

    public String getStrKernelConfiguration_DF811B() {
        return strKernelConfiguration_DF811B;
    }

    public void setStrKernelConfiguration_DF811B(String strKernelConfiguration_DF811B) {
        this.strKernelConfiguration_DF811B = strKernelConfiguration_DF811B;
    }

    public String getStrKernelID_DF810C() {
        return strKernelID_DF810C;
    }

    public void setStrKernelID_DF810C(String strKernelID_DF810C) {
        this.strKernelID_DF810C = strKernelID_DF810C;
    }

    public String getStrMagStripeApplicationVersionNumber_9F6D() {
        return strMagStripeApplicationVersionNumber_9F6D;
    }

    public void setStrMagStripeApplicationVersionNumber_9F6D(String strMagStripeApplicationVersionNumber_9F6D) {
        this.strMagStripeApplicationVersionNumber_9F6D = strMagStripeApplicationVersionNumber_9F6D;
    }

    public String getStrMagStripeCVMCapabilityPerCVMRequired_DF811E() {
        return strMagStripeCVMCapabilityPerCVMRequired_DF811E;
    }

    public void setStrMagStripeCVMCapabilityPerCVMRequired_DF811E(String strMagStripeCVMCapabilityPerCVMRequired_DF811E) {
        this.strMagStripeCVMCapabilityPerCVMRequired_DF811E = strMagStripeCVMCapabilityPerCVMRequired_DF811E;
    }

    public String getStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C() {
        return strMagStripeCVMCapabilityPerNoCVMRequired_DF812C;
    }

    public void setStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C(String strMagStripeCVMCapabilityPerNoCVMRequired_DF812C) {
        this.strMagStripeCVMCapabilityPerNoCVMRequired_DF812C = strMagStripeCVMCapabilityPerNoCVMRequired_DF812C;
    }

    public String getStrMaxLifetimeTransactLogRecord_DF811C() {
        return strMaxLifetimeTransactLogRecord_DF811C;
    }

    public void setStrMaxLifetimeTransactLogRecord_DF811C(String strMaxLifetimeTransactLogRecord_DF811C) {
        this.strMaxLifetimeTransactLogRecord_DF811C = strMaxLifetimeTransactLogRecord_DF811C;
    }

    public String getStrMaxNumTransactLogRecords_DF811D() {
        return strMaxNumTransactLogRecords_DF811D;
    }

    public void setStrMaxNumTransactLogRecords_DF811D(String strMaxNumTransactLogRecords_DF811D) {
        this.strMaxNumTransactLogRecords_DF811D = strMaxNumTransactLogRecords_DF811D;
    }

    public String getStrMerchantCategoryCode_9F15() {
        return strMerchantCategoryCode_9F15;
    }

    public void setStrMerchantCategoryCode_9F15(String strMerchantCategoryCode_9F15) {
        this.strMerchantCategoryCode_9F15 = strMerchantCategoryCode_9F15;
    }

    public String getStrMerchantIdentifier_9F16() {
        return strMerchantIdentifier_9F16;
    }

    public void setStrMerchantIdentifier_9F16(String strMerchantIdentifier_9F16) {
        this.strMerchantIdentifier_9F16 = strMerchantIdentifier_9F16;
    }

    public String getStrMerchantName_9F4E() {
        return strMerchantName_9F4E;
    }

    public void setStrMerchantName_9F4E(String strMerchantName_9F4E) {
        this.strMerchantName_9F4E = strMerchantName_9F4E;
    }

    public String getStrMobileSupportIndicator_9F7E() {
        return strMobileSupportIndicator_9F7E;
    }

    public void setStrMobileSupportIndicator_9F7E(String strMobileSupportIndicator_9F7E) {
        this.strMobileSupportIndicator_9F7E = strMobileSupportIndicator_9F7E;
    }

    public String getStrReaderContactlessFloorLimit_DF8123() {
        return strReaderContactlessFloorLimit_DF8123;
    }

    public void setStrReaderContactlessFloorLimit_DF8123(String strReaderContactlessFloorLimit_DF8123) {
        this.strReaderContactlessFloorLimit_DF8123 = strReaderContactlessFloorLimit_DF8123;
    }

    public String getStrNoOnDeviceCVM_DF8124() {
        return strNoOnDeviceCVM_DF8124;
    }

    public void setStrNoOnDeviceCVM_DF8124(String strNoOnDeviceCVM_DF8124) {
        this.strNoOnDeviceCVM_DF8124 = strNoOnDeviceCVM_DF8124;
    }

    public String getStrOnDeviceCVM_DF8125() {
        return strOnDeviceCVM_DF8125;
    }

    public void setStrOnDeviceCVM_DF8125(String strOnDeviceCVM_DF8125) {
        this.strOnDeviceCVM_DF8125 = strOnDeviceCVM_DF8125;
    }

    public String getStrReaderCVMRequiredLimit_DF8126() {
        return strReaderCVMRequiredLimit_DF8126;
    }

    public void setStrReaderCVMRequiredLimit_DF8126(String strReaderCVMRequiredLimit_DF8126) {
        this.strReaderCVMRequiredLimit_DF8126 = strReaderCVMRequiredLimit_DF8126;
    }

    public String getStrSecurityCapability_DF811F() {
        return strSecurityCapability_DF811F;
    }

    public void setStrSecurityCapability_DF811F(String strSecurityCapability_DF811F) {
        this.strSecurityCapability_DF811F = strSecurityCapability_DF811F;
    }

    public String getStrTerminalActionCodesOnLine_DF8122() {
        return strTerminalActionCodesOnLine_DF8122;
    }

    public void setStrTerminalActionCodesOnLine_DF8122(String strTerminalActionCodesOnLine_DF8122) {
        this.strTerminalActionCodesOnLine_DF8122 = strTerminalActionCodesOnLine_DF8122;
    }

    public String getStrTerminalActionCodesDenial_DF8121() {
        return strTerminalActionCodesDenial_DF8121;
    }

    public void setStrTerminalActionCodesDenial_DF8121(String strTerminalActionCodesDenial_DF8121) {
        this.strTerminalActionCodesDenial_DF8121 = strTerminalActionCodesDenial_DF8121;
    }

    public String getStrTerminalActionCodesDefault_DF8120() {
        return strTerminalActionCodesDefault_DF8120;
    }

    public void setStrTerminalActionCodesDefault_DF8120(String strTerminalActionCodesDefault_DF8120) {
        this.strTerminalActionCodesDefault_DF8120 = strTerminalActionCodesDefault_DF8120;
    }

    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    /**
     * The country code is appended near the end of the inner list, after DF02, rather than next to
     * the other 9F1x terminal tags.
     */
    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    public String getStrTerminalIdentification_9F1C() {
        return strTerminalIdentification_9F1C;
    }

    public void setStrTerminalIdentification_9F1C(String strTerminalIdentification_9F1C) {
        this.strTerminalIdentification_9F1C = strTerminalIdentification_9F1C;
    }

    public String getStrTerminalRiskManagement_9F1D() {
        return strTerminalRiskManagement_9F1D;
    }

    public void setStrTerminalRiskManagement_9F1D(String strTerminalRiskManagement_9F1D) {
        this.strTerminalRiskManagement_9F1D = strTerminalRiskManagement_9F1D;
    }

    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }


    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }


    /**
     * Four bytes by default, emitted as 9F660436004000.
     */
    public void setStrTerminalTransactionQualifiers_9F66(String strTerminalTransactionQualifiers_9F66) {
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    /**
     * Builds one tag-length-value string from a hex value and a hex tag. The input must not be
     * null, because isEmpty is called on it directly.
     */
    private String formTLVFormat(String strInput, String strTag) {
        String strTemp;
        // Empty input gives the tag plus a zero length byte, so "9F7E" becomes "9F7E00".
        if (strInput.isEmpty()) {
            strTemp = strTag + "00";
            return strTemp;
        } else {
            // The length is the byte count: hex characters divided by two. An odd count loses the
            // last half-byte, so "ABC" counts as 1. "A0000000041010" has 14 characters, which
            // gives 7, written in hex as "7".
            strTemp = Integer.toHexString(strInput.length() / 2).toUpperCase();
            // A single hex digit is padded to two, so "7" becomes "07". Counts of 256 and above
            // give three digits, which are used as they are.
            if (strTemp.length() < 2) {
                strTemp = "0" + strTemp;
            }
            // Joins tag, length and value, for example 9F06 + 07 + A0000000041010.
            strTemp = strTag + strTemp + strInput;
            return strTemp;
        }
    }

    /**
     * Returns the full parameter block for this application as one hex string. Field values are
     * inserted exactly as stored, with no case change; only the computed lengths are uppercased.
     */
    public String formTLVFormat() {
        // Collects the inner tag list that ends up inside the 7F00 container.
        String strActiveTLVFormat = "";
        String strTemp = "";

        // Fields behind a null check are skipped when null. All the others are appended
        // unconditionally, so they must hold a string.
        if (strAcquirerIdentifier_9F01 != null)
            strActiveTLVFormat += formTLVFormat(strAcquirerIdentifier_9F01, "9F01");
        // The appends run in a fixed order, and that order becomes the tag order in the output.
        // With the default value this entry is 9F40050000000000.
        strActiveTLVFormat += formTLVFormat(strAdditionalTerminalCapabilities_9F40, "9F40");
        strActiveTLVFormat += formTLVFormat(strApplicationVersionNumber_9F09, "9F09");
        strActiveTLVFormat += formTLVFormat(strCardDataInputCapability_DF8117, "DF8117");
        strActiveTLVFormat += formTLVFormat(strCVMCapabilityPerCVMRequired_DF8118, "DF8118");
        strActiveTLVFormat += formTLVFormat(strCVMCapabilityPerNoCVMRequired_DF8119, "DF8119");
        strActiveTLVFormat += formTLVFormat(strDefaultUDOL_DF811A, "DF811A");
        // Each empty data-storage value still takes up its tag plus a 00 length: four bytes for
        // the DF81xx tags and three for the DF6x tags.
        strActiveTLVFormat += formTLVFormat(strDSACType_DF8108, "DF8108");
        strActiveTLVFormat += formTLVFormat(strDSInput_DF60, "DF60");
        strActiveTLVFormat += formTLVFormat(strDSInput_DF8109, "DF8109");
        strActiveTLVFormat += formTLVFormat(strDSODSInfo_DF62, "DF62");
        strActiveTLVFormat += formTLVFormat(strDSODSInfoForReader_DF810A, "DF810A");
        strActiveTLVFormat += formTLVFormat(strDSODSTerm_DF63, "DF63");
        strActiveTLVFormat += formTLVFormat(strDSVNTerm_DF810D, "DF810D");
        if (strInterfaceDeviceSerialNumber_9F1E != null)
            strActiveTLVFormat += formTLVFormat(strInterfaceDeviceSerialNumber_9F1E, "9F1E");
        strActiveTLVFormat += formTLVFormat(strKernelConfiguration_DF811B, "DF811B");
        strActiveTLVFormat += formTLVFormat(strKernelID_DF810C, "DF810C");
        strActiveTLVFormat += formTLVFormat(strMagStripeApplicationVersionNumber_9F6D, "9F6D");
        strActiveTLVFormat += formTLVFormat(strMagStripeCVMCapabilityPerCVMRequired_DF811E, "DF811E");
        strActiveTLVFormat += formTLVFormat(strMagStripeCVMCapabilityPerNoCVMRequired_DF812C, "DF812C");
        strActiveTLVFormat += formTLVFormat(strMaxLifetimeTransactLogRecord_DF811C, "DF811C");
        strActiveTLVFormat += formTLVFormat(strMaxNumTransactLogRecords_DF811D, "DF811D");
        if (strMerchantCategoryCode_9F15 != null)
            strActiveTLVFormat += formTLVFormat(strMerchantCategoryCode_9F15, "9F15");
        if (strMerchantIdentifier_9F16 != null)
            strActiveTLVFormat += formTLVFormat(strMerchantIdentifier_9F16, "9F16");
        if (strMerchantName_9F4E != null)
            strActiveTLVFormat += formTLVFormat(strMerchantName_9F4E, "9F4E");
        strActiveTLVFormat += formTLVFormat(strMobileSupportIndicator_9F7E, "9F7E");
        strActiveTLVFormat += formTLVFormat(strReaderContactlessFloorLimit_DF8123, "DF8123");
        strActiveTLVFormat += formTLVFormat(strNoOnDeviceCVM_DF8124, "DF8124");
        strActiveTLVFormat += formTLVFormat(strOnDeviceCVM_DF8125, "DF8125");
        strActiveTLVFormat += formTLVFormat(strReaderCVMRequiredLimit_DF8126, "DF8126");
        strActiveTLVFormat += formTLVFormat(strSecurityCapability_DF811F, "DF811F");
        strActiveTLVFormat += formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122");
        strActiveTLVFormat += formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121");
        strActiveTLVFormat += formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120");
        if (strTerminalCapabilities_9F33 != null)
            strActiveTLVFormat += formTLVFormat(strTerminalCapabilities_9F33, "9F33");
        if (strTerminalIdentification_9F1C != null)
            strActiveTLVFormat = strActiveTLVFormat + formTLVFormat(strTerminalIdentification_9F1C, "9F1C");
        // From here the code uses explicit concatenation instead of +=, which has the same effect.
        strActiveTLVFormat = strActiveTLVFormat + formTLVFormat(strTerminalRiskManagement_9F1D, "9F1D");
        strActiveTLVFormat = strActiveTLVFormat + formTLVFormat(strTerminalType_9F35, "9F35");
        strActiveTLVFormat = strActiveTLVFormat + formTLVFormat(strTerminalTransactionQualifiers_9F66, "9F66");
        strActiveTLVFormat = strActiveTLVFormat + formTLVFormat(strMinRRPGracePeriod_DF8132, "DF8132");
        strActiveTLVFormat = strActiveTLVFormat + formTLVFormat(strAppSelIndicator_DF01, "DF01");
        strActiveTLVFormat = strActiveTLVFormat + formTLVFormat(strKernelID_DF02, "DF02");
        // 9F1A comes after DF02 here, so it follows all the unconditional entries.
        if (strTerminalCountryCode_9F1A != null)
            strActiveTLVFormat += formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
        if (strDefaultDDOL_DF8501 != null)
            strActiveTLVFormat += formTLVFormat(strDefaultDDOL_DF8501, "DF8501");
        // After this last optional tag the inner list is complete. Its byte count (hex length over
        // two) picks the 7F00 header below. Above 255 bytes the header is 7F0082, then a 0, then
        // the three-digit hex count, so 300 = 0x12C gives 7F0082012C. Otherwise it is 7F0081 plus
        // the hex count, so 200 gives 7F0081C8.
        if (strDefaultTDOL_DF8502 != null)
            strActiveTLVFormat += formTLVFormat(strDefaultTDOL_DF8502, "DF8502");

        //tag7f00
        if (strActiveTLVFormat.length() / 2 > 255)        //大于255说明超出一个字节表示范围
            strActiveTLVFormat = "7F00820" + Integer.toHexString(strActiveTLVFormat.length() / 2).toUpperCase() + strActiveTLVFormat;
        else
            strActiveTLVFormat = "7F0081" + Integer.toHexString(strActiveTLVFormat.length() / 2).toUpperCase() + strActiveTLVFormat;

        //tag9f06
        strTemp = formTLVFormat(strApplicationIdentifier_9F06, "9F06");
        // At this point the inner list has been wrapped in 7F00. The AID entry goes in front of
        // that container, so both end up together inside the 7F30 container built next under the
        // same 255-byte rule. With the default AID this prefix is 9F0607A0000000041010.
        strActiveTLVFormat = strTemp + strActiveTLVFormat;

        //tag7f30
        if (strActiveTLVFormat.length() / 2 > 255)
            strActiveTLVFormat = "7F30820" + Integer.toHexString(strActiveTLVFormat.length() / 2).toUpperCase() + strActiveTLVFormat;
        else
            strActiveTLVFormat = "7F3081" + Integer.toHexString(strActiveTLVFormat.length() / 2).toUpperCase() + strActiveTLVFormat;

        //tagdf36
        strTemp = formTLVFormat(strTransType_DF36, "DF36");
        // DF36 goes before the 7F30 container and stays outside it. With the default "00" the
        // result starts with DF360100, followed by 7F30.
        strActiveTLVFormat = strTemp + strActiveTLVFormat;


        // Final layout: the DF36 entry, then a 7F30 container holding the 9F06 entry and the 7F00
        // container with all the other tags.
        return strActiveTLVFormat;

    }

    /**
     * DF01 is appended after DF8132 and before DF02 in the inner list.
     */
    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }

    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
    }

    public String getStrDefaultTDOL_DF8502() {
        return strDefaultTDOL_DF8502;
    }

    /**
     * Setting this back to null drops DF8502 from the output.
     */
    public void setStrDefaultTDOL_DF8502(String strDefaultTDOL_DF8502) {
        this.strDefaultTDOL_DF8502 = strDefaultTDOL_DF8502;
    }

    public String getStrDefaultDDOL_DF8501() {
        return strDefaultDDOL_DF8501;
    }

    public void setStrDefaultDDOL_DF8501(String strDefaultDDOL_DF8501) {
        this.strDefaultDDOL_DF8501 = strDefaultDDOL_DF8501;
    }

    /**
     * Independent of DF810C; both fields are serialized.
     */
    public String getStrKernelID_DF02() {
        return strKernelID_DF02;
    }

    public void setStrKernelID_DF02(String strKernelID_DF02) {
        this.strKernelID_DF02 = strKernelID_DF02;
    }
    /**
     * DF8132 is appended with no null check, so it must not be set to null.
     */
    public String getStrMinRRPGracePeriod_DF8132() {
        return strMinRRPGracePeriod_DF8132;
    }

    public void setStrMinRRPGracePeriod_DF8132(String strMinRRPGracePeriod_DF8132) {
        this.strMinRRPGracePeriod_DF8132 = strMinRRPGracePeriod_DF8132;
    }
}
