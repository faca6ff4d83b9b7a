/*
 * Holds contactless AID parameters as hex-digit strings with defaults and turns them into one
 * nested TLV hex string through the public formTLVFormat(). That method builds an inner tag list,
 * wraps it in a 7F00 container, prepends the 9F06 entry and wraps both in 7F30, then places a DF36
 * entry in front. Three limit setters accept only 12-character values and ignore anything else.
 * The optional 9F33, 9F1A and DF8502 fields are left out of the output while null.
 */
package com.selderix.i9000s.api.emv;

public class UPIAidData {
    private String strTransType_DF36 = "00";
    private String strApplicationIdentifier_9F06 = "A000000333";//M(M)
    private String strTerminalTransactionQualifiers_9F66 = "36004000";//M(M)
    private String strTransactionLimit_9F92810D = "000000100000";//M(M)
	private String strFloorLimit_9F92810F = "000000000000";    //M(M)
    private String strCvmRequiredLimit_9F92810E = "000000030000"; //M(M)
    private String strLimitSwitch_9F92810A = "FE00";//M(M)
	private String strEmvTerminalFloorLimit_9F1B = "00000000";//M(M)
	//Single Transaction Amount Upper Limit
	private String strEC_Single_TransLimit_9F78 = "000000100000";
	
	//support CTLS
	private String strAppSelIndicator_DF01 = "00"; //O(M)
	private String strKernelID_DF02 = "07";//O(M)
	private String strTerminalType_9F35 = "22";//M(M)
	/**
	 * The three null-defaulted fields are written to the TLV output only once a setter gives them
	 * a non-null value.
	 */
	private String strDefaultTDOL_DF8502 = null;// O
	/**
	 * Unlike the null-defaulted fields beside it, this default is always emitted, as entry
	 * "DF8501039F3704".
	 */
	private String strDefaultDDOL_DF8501 = "9F3704";// O
	private String strTerminalCapabilities_9F33 = null;// O
	private String strTerminalCountryCode_9F1A = null;// O

    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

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

    /**
     * Silently ignores any value that is not exactly 12 characters: "100000" leaves the old limit
     * in place. A null argument throws NullPointerException from length().
     */
    public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D) {
        if(strTransactionLimit_9F92810D.length()!=12)
            return;
        this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
    }
    public String getStrFloorLimit_9F92810F() {
        return strFloorLimit_9F92810F;
    }

    /**
     * Same 12-character rule as the transaction limit; shorter or longer input is dropped without
     * notice.
     */
    public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
        if(strFloorLimit_9F92810F.length()!=12)
            return;
        this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
    }

    public String getStrCvmRequiredLimit_9F92810E() {
        return strCvmRequiredLimit_9F92810E;
    }

    /**
     * Same 12-character rule; a rejected value leaves the current CVM limit unchanged.
     */
    public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E) {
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

    @Override
    public String toString() {
        // Prints a fixed empty value for strKernelToUse_9F928101 and leaves out DF01, DF02, 9F35,
        // the DOLs, 9F78, 9F33 and 9F1A, so it does not mirror what formTLVFormat emits.
        return "AidData{" +
                "strTransType_DF36='" + strTransType_DF36 + '\'' +
                ", strApplicationIdentifier_9F06='" + strApplicationIdentifier_9F06 + '\'' +
                ", strTerminalTransactionQualifiers_9F66='" + strTerminalTransactionQualifiers_9F66 + '\'' +
                ", strTransactionLimit_9F92810D='" + strTransactionLimit_9F92810D + '\'' +
				", strFloorLimit_9F92810F='" + strFloorLimit_9F92810F + '\'' +
				", strCvmRequiredLimit_9F92810E='" + strCvmRequiredLimit_9F92810E + '\'' +
                ", strLimitSwitch_9F92810A='" + strLimitSwitch_9F92810A + '\'' +
                ", strEmvTerminalFloorLimit_9F1B='" + strEmvTerminalFloorLimit_9F1B + '\'' +
                ", strKernelToUse_9F928101='" + "" + '\'' +
                '}';
    }

	/**
	 * Builds one entry as tag + one length byte in hex + value, where the length is the character
	 * count divided by two. For example, "A000000333" with "9F06" gives "9F0605A000000333". An
	 * odd-length value loses its last half-byte in the count through integer division, and a null
	 * value throws on isEmpty().
	 */
	private String formTLVFormat(String strInput, String strTag)
	{
		String strOutput= "";
		String strTemp= "";

		// An empty value still produces the tag with a zero length, e.g. "DF3600".
		if(strInput.isEmpty())
			return strTag + "00";

		strTemp = Integer.toHexString(strInput.length()/2).toUpperCase();
		// Pads a single hex digit to two: a 5-byte value gives "5", which becomes "05".
		if(strTemp.length() < 2)
			strTemp = "0" + strTemp;
		strOutput = strTag + strTemp + strInput;

		return strOutput;
	}

	public String formTLVFormat()
	{
		String strDetail = "";
		String strTerminalTLV = "";
		String strTagList = "";
		String strOuter = "";

		// 9F06 is kept apart from the tag list because it goes outside the 7F00 container but
		// inside 7F30.
		strDetail = formTLVFormat(strApplicationIdentifier_9F06, "9F06");
		// These entries are always emitted, in this fixed order, whatever their values.
		strTagList = strTagList + formTLVFormat(strTerminalTransactionQualifiers_9F66, "9F66");
		strTagList = strTagList + formTLVFormat(strTransactionLimit_9F92810D, "9F92810D");
		strTagList = strTagList + formTLVFormat(strFloorLimit_9F92810F, "9F92810F");
		strTagList = strTagList + formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E");
		strTagList = strTagList + formTLVFormat(strLimitSwitch_9F92810A, "9F92810A");
        strTagList = strTagList + formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B");
		strTagList = strTagList + formTLVFormat(strAppSelIndicator_DF01, "DF01");
		strTagList = strTagList + formTLVFormat(strKernelID_DF02, "DF02");
		strTagList = strTagList + formTLVFormat(strTerminalType_9F35, "9F35");
		strTagList = strTagList + formTLVFormat(strDefaultDDOL_DF8501, "DF8501");
        strTagList = strTagList + formTLVFormat(strEC_Single_TransLimit_9F78, "9F78");

		// A null optional field is skipped, but an empty string still emits its tag with length
		// "00".
		if(strTerminalCapabilities_9F33!=null)
            strTagList = strTagList + formTLVFormat(strTerminalCapabilities_9F33, "9F33");
		if(strTerminalCountryCode_9F1A!=null)
		    strTagList = strTagList + formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");

		if(strDefaultTDOL_DF8502!=null)
		    strTagList += formTLVFormat(strDefaultTDOL_DF8502,"DF8502");

		// With all defaults the list is 82 bytes (0x52), so the container starts "7F0052". The
		// count is not zero-padded, so the code relies on the list being at least 16 bytes to keep
		// two digits.
		if((strTagList.length()/2) <= 127)
		{
			strTerminalTLV = "7F00" + Integer.toHexString(strTagList.length()/2).toUpperCase() + strTagList;
		}
		else
		{
			// Above 127 bytes a 0x81 marker precedes the count, e.g. 200 bytes gives "7F0081C8".
			strTerminalTLV = "7F0081" + Integer.toHexString(strTagList.length()/2).toUpperCase() + strTagList;
		}
		strDetail = strDetail + strTerminalTLV;
		// With defaults, the 8-byte 9F06 entry plus the 85-byte 7F00 block gives 93 bytes (0x5D),
		// so the result starts "7F305D".
		if((strDetail.length()/2) <= 127)
		{
			strDetail = "7F30" + Integer.toHexString(strDetail.length()/2).toUpperCase() + strDetail;
		}
		else
		{
			strDetail = "7F3081" + Integer.toHexString(strDetail.length()/2).toUpperCase() + strDetail;
		}
		// The DF36 entry comes first and is not counted in either container; with the default "00"
		// it is "DF360100".
		strOuter = formTLVFormat(strTransType_DF36, "DF36");
		strOuter = strOuter + strDetail;

		return strOuter;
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

    public String getStrKernelID_DF02() {
        return strKernelID_DF02;
    }

    public void setStrKernelID_DF02(String strKernelID_DF02) {
        this.strKernelID_DF02 = strKernelID_DF02;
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

    public String getStrEC_Single_TransLimit_9F78() {
        return strEC_Single_TransLimit_9F78;
    }

    public void setStrEC_Single_TransLimit_9F78(String strEC_Single_TransLimit_9F78) {
        this.strEC_Single_TransLimit_9F78 = strEC_Single_TransLimit_9F78;
    }

}
