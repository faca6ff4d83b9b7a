/*
 * Holds one contactless application's parameters as hex strings, one field per tag, with defaults
 * for most fields and null for four optional ones, and serializes them into a TLV hex string.
 * Setters store values directly, except the three amount limits, which ignore input that is not
 * exactly 12 characters long. formTLVFormat() calls the private helper once per field to build
 * tag-length-value pieces. It wraps most of those pieces in a 7F00 template, nests that template
 * with the 9F06 entry inside a 7F30 template, and puts the DF36 entry in front. Values are
 * expected to be hex-encoded already, and no conversion happens here.
 */
package com.selderix.i9000s.api.emv;

public class VAidData
{
	/**
	 * Serialized first, as a standalone TLV in front of the 7F30 template rather than inside it.
	 */
	private String strTransType_DF36="00";	 //tag：DF36    快付服务类型编号
    	/**
    	 * Placed inside the 7F30 template, ahead of and outside the 7F00 template that holds the
    	 * remaining fields.
    	 */
    	private String strApplicationIdentifier_9F06="A000000003";//指定POS金融服务的应用标示
    	private String strTerminalTransactionQualifiers_9F66="36004000";//终端交易性能指示信息
 //tag：9F92810D，Transaction Limit:任何情况下超过此金额不允许交易
    	private String strTransactionLimit_9F92810D="000000100000";
 //tag：9F92810F，Floor Limit(最低限额):本参数表示一个终端的最低限额
    private String strFloorLimit_9F92810F="000000008000";
 //tag：9F92810E，CVM Required Limit(CVM需要限额)
    private String strCvmRequiredLimit_9F92810E="000000010000";
    private String strLimitSwitch_9F92810A="FE00";//开关
 //tag：9F1B，EMVTerminalFloorLimit(EMV 终端最低限额):本参数表示一个终端的最低限额
    private String strEmvTerminalFloorLimit_9F1B="00002710";
//tag：9F928101, 内核使用标志
    private String strKernelToUse_9F928101="01";
    private String strProRestrictionDisable_9F928102="00";
    private String strAppSelIndicator_DF01="00";//应用选择标示
    private String strKernelID_DF02="03";	//内核ID
    private String strTerminalType_9F35="22";//终端类型
    /**
     * Null by default; formTLVFormat() leaves DF8502 out while it is null, and does the same for
     * 9F33, DF5A and 9F1A.
     */
    private String strDefaultTDOL_DF8502=null;//默认的TDOL
    /**
     * Three bytes, so it serializes as DF8501039F3704.
     */
    private String strDefaultDDOL_DF8501="9F3704";//默认的DDOL
 //tag：9F33，终端性能
    private String strTerminalCapabilities_9F33=null;
    private String strProgramID_DF5A=null;//项目ID
    private String strTerminalCountryCode_9F1A=null;   //9f1a, 2   终端所在国家代码
	public VAidData()
	{
	}
	
	public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    /**
     * Unlike the three limit setters, this and the other plain setters store any value unchecked.
     * Setting null on a field that formTLVFormat() always emits makes that call throw.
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

    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }

    public void setStrTerminalTransactionQualifiers_9F66(String strTerminalTransactionQualifiers_9F66) {
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    public String getStrTransactionLimit_9F92810D() {
        return strTransactionLimit_9F92810D;
    }

    public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D) {
        // A string of any other length is ignored without error and the previous value stays; a
        // null argument throws NullPointerException at length().
        if(strTransactionLimit_9F92810D.length()!=12)
            return;
        this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
    }

    public String getStrFloorLimit_9F92810F() {
        return strFloorLimit_9F92810F;
    }

    public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
        // Same 12-character rule as the transaction-limit setter.
        if(strFloorLimit_9F92810F.length()!=12)
            return;
        this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
    }

    public String getStrCvmRequiredLimit_9F92810E() {
        return strCvmRequiredLimit_9F92810E;
    }

    public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E) {
        // Same 12-character rule as the transaction-limit setter.
        if(strCvmRequiredLimit_9F92810E.length()!=12)
            return;
        this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
    }

    public String getStrLimitSwitch_9F92810A() {
        return strLimitSwitch_9F92810A;
    }

    public void setStrLimitSwitch_9F92810A(String strLimitSwitch_9F92810A) {
        this.strLimitSwitch_9F92810A = strLimitSwitch_9F92810A;
    }

    public String getStrEmvTerminalFloorLimit_9F1B() {
        return strEmvTerminalFloorLimit_9F1B;
    }

    public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B) {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrKernelToUse_9F928101() {
        return strKernelToUse_9F928101;
    }

    public void setStrKernelToUse_9F928101(String strKernelToUse_9F928101) {
        this.strKernelToUse_9F928101 = strKernelToUse_9F928101;
    }

    @Override
    public String toString() {
        // Labels itself AidData and shows only the first nine fields; 9F928102, DF01, DF02, 9F35,
        // both DOLs, 9F33, DF5A and 9F1A are not printed.
        return "AidData{" +
                "strTransType_DF36='" + strTransType_DF36 + '\'' +
                ", strApplicationIdentifier_9F06='" + strApplicationIdentifier_9F06 + '\'' +
                ", strTerminalTransactionQualifiers_9F66='" + strTerminalTransactionQualifiers_9F66 + '\'' +
                ", strTransactionLimit_9F92810D='" + strTransactionLimit_9F92810D + '\'' +
                ", strFloorLimit_9F92810F='" + strFloorLimit_9F92810F + '\'' +
                ", strCvmRequiredLimit_9F92810E='" + strCvmRequiredLimit_9F92810E + '\'' +
                ", strLimitSwitch_9F92810A='" + strLimitSwitch_9F92810A + '\'' +
                ", strEmvTerminalFloorLimit_9F1B='" + strEmvTerminalFloorLimit_9F1B + '\'' +
                ", strKernelToUse_9F928101='" + strKernelToUse_9F928101 + '\'' +
                '}';
    }
	//格式化转化为TLV格式
    private String formTLVFormat(String strInput,String strTag)
    {
    	// An empty value yields the tag followed by a 00 length; a null value throws
    	// NullPointerException here.
    	if(strInput.isEmpty())
    		return strTag+"00";
    	
    	// Integer division leaves a trailing odd character out of the count. The digits are
    	// upper-cased like the values, and padded to two below.
    	String strLen=Integer.toHexString(strInput.length()/2).toUpperCase();
    	// Example: "9F3704" gives 6/2 = 3, which is hex "3" and is padded to "03". A value over
    	// 255 bytes gives three hex digits, which are kept as they are.
    	if(strLen.length()<2)
    		strLen="0"+strLen;
    	return strTag+strLen+strInput;
    }
    public String formTLVFormat()
    {
        
        // The output is the DF36 TLV, then a 7F30 template holding the 9F06 TLV followed by a 7F00
        // template with every other field in this fixed order. strDetail builds the 7F30 content
        // and strTagList the 7F00 content.
        String strDetail="";
        String strTagList="";       
        // The fields from here through DF8501 are passed without a null check, so each of them
        // must hold a string.
        strDetail+=formTLVFormat(strApplicationIdentifier_9F06,"9F06");
        strTagList+=formTLVFormat(strTerminalTransactionQualifiers_9F66,"9F66");
        strTagList+=formTLVFormat(strTransactionLimit_9F92810D,"9F92810D");
        strTagList+=formTLVFormat(strFloorLimit_9F92810F,"9F92810F");
        strTagList+=formTLVFormat(strCvmRequiredLimit_9F92810E,"9F92810E");
        strTagList+=formTLVFormat(strLimitSwitch_9F92810A,"9F92810A");
        strTagList+=formTLVFormat(strEmvTerminalFloorLimit_9F1B,"9F1B");
        strTagList+=formTLVFormat(strKernelToUse_9F928101,"9F928101");
        strTagList+=formTLVFormat(strProRestrictionDisable_9F928102,"9F928102");
        strTagList+=formTLVFormat(strAppSelIndicator_DF01,"DF01");
        strTagList+=formTLVFormat(strKernelID_DF02,"DF02");
        strTagList+=formTLVFormat(strTerminalType_9F35,"9F35");
        strTagList+=formTLVFormat(strDefaultDDOL_DF8501,"DF8501");
        // These four are optional: a null field is left out entirely, while an empty string would
        // still emit its tag with length 00.
        if (strTerminalCapabilities_9F33!=null)
            strTagList+=formTLVFormat(strTerminalCapabilities_9F33,"9F33");
        if (strTerminalCountryCode_9F1A!=null)
            strTagList+=formTLVFormat(strTerminalCountryCode_9F1A,"9F1A");

        if(strDefaultTDOL_DF8502!=null)
            strTagList+=formTLVFormat(strDefaultTDOL_DF8502,"DF8502");
        if(strProgramID_DF5A!=null)
            strTagList+=formTLVFormat(strProgramID_DF5A,"DF5A");

        // The length counts the bytes of the joined TLVs before the header is added. With all
        // defaults the content is 170 hex chars, or 85 bytes, which gives the header 7F0055. Above
        // 127 bytes the length follows an 81 byte, so 200 bytes gives 7F0081C8.
        if(strTagList.length()/2<=127)
            strTagList="7F00"+Integer.toHexString(strTagList.length()/2).toUpperCase()+strTagList;
        else
            strTagList="7F0081"+Integer.toHexString(strTagList.length()/2).toUpperCase()+strTagList;
        // Appending only after 7F00 is wrapped makes the outer 7F30 length include the inner
        // header. With defaults, the 16-char 9F06 entry plus the 176-char 7F00 template is 96
        // bytes, so the header is 7F3060.
        strDetail+=strTagList;
        if(strDetail.length()/2<=127)
            strDetail="7F30"+Integer.toHexString(strDetail.length()/2).toUpperCase()+strDetail;
        else
        	strDetail="7F3081"+Integer.toHexString(strDetail.length()/2).toUpperCase()+strDetail;

       
        // With defaults the result starts DF360100, followed by 7F3060 and the template content.
        return formTLVFormat(strTransType_DF36,"DF36")+strDetail;
    }

    public String getStrAppSelIndicator_DF01() {
        return strAppSelIndicator_DF01;
    }

    public void setStrAppSelIndicator_DF01(String strAppSelIndicator_DF01) {
        this.strAppSelIndicator_DF01 = strAppSelIndicator_DF01;
    }

    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }

    public String getStrDefaultTDOL_DF8502() {
        return strDefaultTDOL_DF8502;
    }

    public void setStrDefaultTDOL_DF8502(String strDefaultTDOL_DF8502) {
        this.strDefaultTDOL_DF8502 = strDefaultTDOL_DF8502;
    }

    public String getStrDefaultDDOL_DF8501() {
        return strDefaultDDOL_DF8501;
    }

    public void setStrDefaultDDOL_DF8501(String strDefaultDDOL_DF8501) {
        this.strDefaultDDOL_DF8501 = strDefaultDDOL_DF8501;
    }

    public String getStrProgramID_DF5A() {
        return strProgramID_DF5A;
    }

    public void setStrProgramID_DF5A(String strProgramID_DF5A) {
        this.strProgramID_DF5A = strProgramID_DF5A;
    }

    public String getStrKernelID_DF02() {
        return strKernelID_DF02;
    }

    public void setStrKernelID_DF02(String strKernelID_DF02) {
        this.strKernelID_DF02 = strKernelID_DF02;
    }

    public String getStrProRestrictionDisable_9F928102() {
        return strProRestrictionDisable_9F928102;
    }

    public void setStrProRestrictionDisable_9F928102(String strProRestrictionDisable_9F928102) {
        this.strProRestrictionDisable_9F928102 = strProRestrictionDisable_9F928102;
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }
}
