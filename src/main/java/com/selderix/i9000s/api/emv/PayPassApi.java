/*
 * Drives a contactless card kernel in native code through PayPassApiJni and relays its events to
 * an EmvListener. Configuration methods turn AID, CA public key and terminal data into hex TLV
 * text, decode it to bytes and load it into the kernel; processPayPassKernel, reached directly or
 * from setAmount on a worker thread, starts a transaction from the options table given to
 * setTransParams. The kernel answers through the JniCheckCardListener and JniPayPassListener
 * callbacks implemented here, which turn numeric codes into ContantPara enums, read tag values
 * back and pass card data to the listener. setTransParams must come before any transaction or
 * callback, since the table is read without a null check, and SetListener must come before the
 * kernel reports card events. Static fields such as G_POSEntryMode, EmvApi.g_CardInterfaceType and
 * EmvApi.icoutMG hold state shared with EmvApi across transactions.
 */
package com.selderix.i9000s.api.emv;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jniexport.UROPElibJni;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.utils.EncryptUtil;
import com.selderix.utils.SystemProperties;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class PayPassApi implements PayPassApiJni.JniCheckCardListener, PayPassApiJni.JniPayPassListener {
	/**
	 * Holds the transaction data last handed to the kernel; it is set in processPayPassKernel just
	 * before the native start call.
	 */
	private PayPassTransData mTransParam;
	/**
	 * Set by setTransParams and read by processPayPassKernel, by setAmount and its worker thread,
	 * and by the kernel callbacks, so it is volatile. The caller's table is kept by reference, so
	 * the put calls in setAmount land in that same table.
	 */
	private volatile Hashtable<String, Object> mEmvTransParams;
	private EmvListener mPayPassListener;
	/**
	 * Result of the last NativeInitialKernel call; a negative value stops processPayPassKernel
	 * before any parameter is sent.
	 */
	private int iRet = -1;

	/**
	 * Default configuration and log directories, read by the constructors at construction time;
	 * setConfigPath and setLogPath only affect instances built after they are called.
	 */
	private static String mConfigPath = "/sdcard/UROPE/";
	private static String mLogPath = "/sdcard/UROPE/";
	private static boolean mEnableUpdateDataByAId = false;
	/**
	 * Entry-mode code shared across transactions. requestTipsConfirm sets it to 05 on an inserted
	 * card, 07 on a tap and 80 on a non-chip card, onErrorInfor sets 80 when no AID matches, and a
	 * reported swipe resets it to 02. An 80 left over from an earlier event decides, on the next
	 * swipe, whether the chip-card refusal is skipped and whether 80 is reported.
	 */
	public static String G_POSEntryMode = "05";
	/**
	 * These four are reset to their defaults at the start of each requestTipsConfirm call and then
	 * reloaded from mEmvTransParams, so a value set elsewhere lasts only until the next kernel
	 * tip.
	 */
	public static int G_FallbackSwitch = 0;
	public static int G_IsEncMagStripe = 0;
	public static int NeedFallBackTryTimes = 3;
	public static int G_MSRKeyIndex = 1;

	private EmvApi mEmvApi;

	/**
	 * Passes the language code and the static configuration and log directories to the native
	 * layer as byte arrays in the platform default charset, each with its byte length; no
	 * terminating zero is added, only the length tells the native side where the text ends.
	 */
	public PayPassApi(int languageType) {
		String strConfigFilePath = mConfigPath;
		LOG.d("emvlog","strConfigFilePath=" + strConfigFilePath);
		byte[] bConfigFilePath = strConfigFilePath.getBytes();
		String strLogFilePath = mLogPath;
		LOG.d("emvlog","strLogFilePath=" + strLogFilePath);
		byte[] bLogFilePath = strLogFilePath.getBytes();
		PayPassApiJni.NativeSetConfigInfor(languageType, bConfigFilePath, bConfigFilePath.length, bLogFilePath, bLogFilePath.length);
		String VerStr = getEMVjarVers();
		LOG.d("emvlog","VerStr:" + VerStr);
	}

	/**
	 * Same as the first constructor, but the configuration directory comes from the argument while
	 * the log directory still comes from the static field. mEmvApi stays null here, as in the
	 * first constructor.
	 */
	public PayPassApi(int languageType, String strConfigFilePath) {
		LOG.d("emvlog","strConfigFilePath=" + strConfigFilePath);
		byte[] bConfigFilePath = strConfigFilePath.getBytes();
		String strLogFilePath = mLogPath;
		LOG.d("emvlog","strLogFilePath=" + strLogFilePath);
		byte[] bLogFilePath = strLogFilePath.getBytes();
		PayPassApiJni.NativeSetConfigInfor(languageType, bConfigFilePath, bConfigFilePath.length, bLogFilePath, bLogFilePath.length);
		String VerStr = getEMVjarVers();
		LOG.d("emvlog","VerStr:" + VerStr);
	}

	/**
	 * The only constructor that stores an EmvApi, which requestTipsConfirm uses to start the
	 * contact flow when a card is inserted. The language code sent to the native layer is fixed at
	 * 1.
	 */
	public PayPassApi(EmvApi emvApi) {
		mEmvApi = emvApi;
		String strConfigPath = mConfigPath;
	    LOG.d("emvlog","emv path, PayPassApiJni strConfigPath=" + strConfigPath);
		byte[] bConfigPath = strConfigPath.getBytes();
		String strLogPath = mLogPath;
	    LOG.d("emvlog","emv path, PayPassApiJni strLogPath=" + strLogPath);
		byte[] bLogPath = strLogPath.getBytes();
		PayPassApiJni.NativeSetConfigInfor(1, bConfigPath, bConfigPath.length, bLogPath, bLogPath.length);
		String VerStr = getEMVjarVers();
		LOG.d("emvlog","VerStr:" + VerStr);
	}

	/**
	 * A null or empty path is ignored and the previous directory is kept. Because the field is
	 * static, the new path applies to every PayPassApi constructed afterwards, not to existing
	 * ones.
	 */
	public static void setConfigPath(String path) {
		LOG.d("emvlog","PayPassApi setConfigPath:" + path);
		if (!TextUtils.isEmpty(path)) {
			mConfigPath = path;
		}
	}

	/**
	 * Same rule as setConfigPath, for the log directory.
	 */
	public static void setLogPath(String path) {
		LOG.d("emvlog","PayPassApi setLogPath:" + path);
		if (!TextUtils.isEmpty(path)) {
			mLogPath = path;
		}
	}

	/**
	 * Stores the caller's table by reference, so later changes by either side are seen by the
	 * other, then asks the native layer to show the contactless version. This must run before
	 * processPayPassKernel, setAmount or requestTipsConfirm, which read the table without a null
	 * check.
	 */
	public void setTransParams(Hashtable<String, Object> transParams) {
		mEmvTransParams = transParams;
        PayPassApiJni.NativeShowContactlessVer();
	}

	public void SetListener(EmvListener PayPassListener) {
		mPayPassListener = PayPassListener;
	}

	/**
	 * Builds tag, one-byte length and value from hex text, the length being half the character
	 * count. For tag DF8273 and value 1234 the length is 4 / 2 = 2, written 02, giving
	 * DF8273021234; an empty value gives the tag followed by 00.
	 */
	private String formTLVFormat(String strInput, String strTag) {
		if (strInput.isEmpty()) {
			return strTag + "00";
		}
		String strLen = Integer.toHexString(strInput.length() / 2);
		// Integer.toHexString drops the leading zero, so lengths below 16 bytes get one prepended;
		// lengths of 16 to 255 already have two digits, and only this short two-digit length form
		// is produced.
		if (strLen.length() < 2) {
			strLen = "0" + strLen;
		}
		return strTag + strLen + strInput;
	}

	/**
	 * Prepares and starts one contactless transaction: registers this object for native callbacks,
	 * resets the kernel, builds a dynamic parameter string from mEmvTransParams, sends several
	 * on/off switches straight to the native layer, fixes the card-read mode in payPassTransData
	 * and finally hands everything to NativeProcessPayPassKernel. A null argument or a negative
	 * initialisation result returns early without starting anything; outcomes arrive later through
	 * the callbacks.
	 */
	public void processPayPassKernel(PayPassTransData payPassTransData) {
		if (payPassTransData == null) {
			LOG.e("emvlog","payPassTransData==null");
			return;
		}
		LOG.i("emvlog"," mEmvTransParams:" + mEmvTransParams);
		PayPassApiJni.setPayPassListener(this);
		// Marks the shared state as contactless before the kernel runs; importPin,
		// importOnlineResp and the card-data readers check that EmvApi.g_CardInterfaceType is 1
		// before talking to this kernel.
		EmvApi.isQpboc = false;
		EmvApi.g_CardInterfaceType = 1;
		iRet = PayPassApiJni.NativeInitialKernel();
		if (iRet < 0) {
			LOG.e("emvlog"," iRet =  PayPassApiJni.NativeInitialKernel()<0");
			return;
		}
		// Concatenation of hex TLVs. Its byte length is taken as half its character count when it
		// is passed to the kernel, so every piece appended must be whole hex bytes.
		String dynamicParamStr = "";

		// The option object must be a ContantPara.EmvOption; only START_WITH_FORCE_ONLINE appends
		// anything, a fixed DF8272 TLV with the single byte 01.
		if (mEmvTransParams.containsKey("emvOption")) {
			ContantPara.EmvOption emvOption = (ContantPara.EmvOption)mEmvTransParams.get("emvOption");
			if (emvOption == ContantPara.EmvOption.START_WITH_FORCE_ONLINE) {
				String forceOnlineTlv = "DF82720101";
				dynamicParamStr += forceOnlineTlv;
			}
		}

		// Any object is accepted through toString, normalised by Funs.FormatvalueByLeft and
		// wrapped as a DF8273 TLV by formTLVFormat.
		if (mEmvTransParams.containsKey("test_UNPRE_NUM")) {
			Object valueObj = mEmvTransParams.get("test_UNPRE_NUM");
			String strValue = valueObj.toString();
			LOG.d("emvlog","test_UNPRE_NUM-->" + strValue);
			strValue = Funs.FormatvalueByLeft(strValue, "00");
			dynamicParamStr += formTLVFormat(strValue, "DF8273");
		}

		// The value is cast to Boolean and unboxed, so it must be a non-null Boolean; only true
		// appends the fixed DF8274 TLV.
		if (mEmvTransParams.containsKey("enableUpdateDataByAid")) {
			Boolean bValue = (Boolean) mEmvTransParams.get("enableUpdateDataByAid");
			if (bValue) {
				String updateTlv = "DF82740101";
				dynamicParamStr += updateTlv;
			}
		}

		// A present key with a null value is only logged; otherwise the value must be an Integer,
		// whose decimal digits are normalised and wrapped as DF8275.
		if (mEmvTransParams.containsKey("customerId")) {
			Object valueObj = mEmvTransParams.get("customerId");
			if (valueObj != null) {
				int intValue = (int)valueObj;
				String strValue = String.valueOf(intValue);
				LOG.d("emvlog", "customerId-->:" + strValue);
				strValue = Funs.FormatvalueByLeft(strValue, "00");
				dynamicParamStr += formTLVFormat(strValue, "DF8275");
			} else {
				LOG.e("emvlog", "customerId is null");
			}
		}

		// Each CR LF separated AID in the text becomes a 9F06 TLV, and all of them go inside one
		// 7F00 TLV. The single entry A1B2C3D4E5F6, twelve characters or six bytes, gives
		// 9F0606A1B2C3D4E5F6, and the wrapper gives 7F00099F0606A1B2C3D4E5F6 since the inner part
		// is nine bytes. When every entry is skipped, 7F0000 is still appended.
		if (mEmvTransParams.containsKey("prioritizedCandidateApp")) {
			Object valueObj = mEmvTransParams.get("prioritizedCandidateApp");
			String appListStr = valueObj.toString();
			LOG.d("emvlog","prioritizedCandidateApp:" + appListStr);
			// The regular expression matches a carriage return followed by a line feed; entries
			// separated by a bare line feed stay in one string and are judged as one entry.
			String[] appList = appListStr.split("\\r\\n");
			String app9F06;
			StringBuilder apps9F06Builder = new StringBuilder();
			for (String app : appList) {
				// Ten hex characters is five bytes, the shortest entry accepted; odd lengths are
				// rejected because they cannot be split into whole bytes.
				if (app.length() < 10) {
					LOG.e("emvlog","App length is less than 10 characters, skipping: " + app);
					continue;
				}
				if (app.length() % 2 != 0) {
					LOG.e("emvlog","App length is not even, skipping: " + app);
					continue;
				}
				app9F06 = formTLVFormat(app, "9F06");
				apps9F06Builder.append(app9F06);
			}
			String apps7F00 = formTLVFormat(apps9F06Builder.toString(), "7F00");
			dynamicParamStr += apps7F00;
		}

		// The beeper switch is sent only when the key is present; without it no call is made here.
		if(mEmvTransParams.containsKey("enableBeeper")){
			if((boolean)mEmvTransParams.get("enableBeeper")){
				PayPassApiJni.EnableBeeper(1);
			}else{
				PayPassApiJni.EnableBeeper(0);
			}
		}

		// Unlike the beeper, the AID match switch is sent on every run, with 0 when the key is
		// absent.
		if (mEmvTransParams.containsKey("enableTransTypeMatchAID")) {
			if ((boolean) mEmvTransParams.get("enableTransTypeMatchAID")) {
				PayPassApiJni.IsTransTypeMatchAID(1);
			} else {
				PayPassApiJni.IsTransTypeMatchAID(0);
			}
		} else {
			PayPassApiJni.IsTransTypeMatchAID(0);
		}

		// The value must be a Boolean; the native mode switch below is sent only when the key is
		// present, and the same holds for the refund CVM switch after it.
		if(mEmvTransParams.containsKey("enableTapSwipeCollision")){
			if((boolean)mEmvTransParams.get("enableTapSwipeCollision")){
				PayPassApiJni.IsI9100Mode(1);
			}else{
				PayPassApiJni.IsI9100Mode(0);
			}
		}

		if(mEmvTransParams.containsKey("enableRefundCVM")){
			if((boolean)mEmvTransParams.get("enableRefundCVM")){
				PayPassApiJni.EnableRefundCVMForVisa(1);
			}else{
				PayPassApiJni.EnableRefundCVMForVisa(0);
			}
		}

		// The mode values combine 1 for insert, 2 for tap and 4 for swipe: SWIPE_OR_TAP is 4 + 2 =
		// 6 and all three together are 7. An enum value not listed keeps the mode already in
		// payPassTransData, and a missing key selects 7.
		if (mEmvTransParams.containsKey("checkCardMode")) {
			ContantPara.CheckCardMode mCheckCardMode = (ContantPara.CheckCardMode) mEmvTransParams.get("checkCardMode");
			switch (mCheckCardMode) {
				case SWIPE:
					payPassTransData.setiCheckCardMode(4);
					break;
				case INSERT:
					payPassTransData.setiCheckCardMode(1);
					break;
				case TAP:
					payPassTransData.setiCheckCardMode(2);
					break;
				case SWIPE_OR_TAP:
					payPassTransData.setiCheckCardMode(6);
					break;
				case INSERT_OR_TAP:
					payPassTransData.setiCheckCardMode(3);
					break;
				case SWIPE_OR_INSERT_OR_TAP:
					payPassTransData.setiCheckCardMode(7);
					break;
				case SWIPE_OR_INSERT:
					payPassTransData.setiCheckCardMode(5);
					break;
				default:
					break;
			}

		} else {
			payPassTransData.setiCheckCardMode(7);
		}

		// Overrides the PIN flag only when the key is present; otherwise the value already in
		// payPassTransData is used.
		if(mEmvTransParams.containsKey("forceInputPIN")){
			if((boolean)mEmvTransParams.get("forceInputPIN")){
				payPassTransData.setbForceInputPin(1);
			}else{
				payPassTransData.setbForceInputPin(0);
			}
		}

		LOG.d("emvlog","dynamic parameter:" + dynamicParamStr);
		mTransParam = payPassTransData;
		// Passes the transaction fields plus the dynamic parameters as bytes; the length argument
		// is the hex character count halved, matching what Funs.StrToHexByte is given.
		PayPassApiJni.NativeProcessPayPassKernel(payPassTransData.getbTranstype(),
				payPassTransData.getTransCurrCode(), payPassTransData.getlAmount(), payPassTransData.getlAmountBack(),
				payPassTransData.getbForceInputPin(), payPassTransData.getbSupportDRL(), payPassTransData.getiCheckCardTimeouts(),
				payPassTransData.getiCheckCardMode(), payPassTransData.getTransCurrExp(),
				Funs.StrToHexByte(dynamicParamStr), dynamicParamStr.length() / 2);
	}

	public void abortPayPass() {
		PayPassApiJni.NativeAbortPayPass();
	}

	/**
	 * A null or empty input returns false with no native call. Otherwise the hex text is turned
	 * into bytes and true is returned after the native call, whatever that call reports.
	 */
	public boolean clearKernelTransLog(int iType, String strInput) {
		if (TextUtils.isEmpty(strInput)) {
			return false;
		}
		byte[] bInPutBcd = Funs.StrToHexByte(strInput);
		PayPassApiJni.NativeClearKernelTransLog(iType, bInPutBcd, bInPutBcd.length);
		return true;
	}

	/**
	 * Splits concatenated tag bytes into ints. A byte whose low five bits are all set starts a
	 * multi-byte tag, continued while the next byte has its top bit set. For 9F 02 the loop shifts
	 * 9F to 0x9F00, sees that 02 lacks the top bit, and ORs it in for 0x9F02; DF 81 0C gives
	 * 0xDF810C. Returns the tag count, or -1 for a tag of five or more bytes, which makes every
	 * caller's loop run zero times. The input must not end inside a multi-byte tag.
	 */
	private static int byteToInt(byte[] bInPut, int[] iOutPut) {
		int iTagName;
		int iTagLen = 0;
		for (int i = 0; i < bInPut.length;) {
			iTagName = 0;
			if ((bInPut[i] & 0x1f) == 0x1f) {
				for (int j = 0;;) {
					// Each pass adds the current byte and shifts left by 8, leaving the low eight
					// bits free for the final byte, which is ORed in after the loop.
					iTagName = (iTagName | (bInPut[i] & 0xff)) << 8;
					if (++j == 4) {
						// tag too long
						return -1;
					}
					// Moves to the next byte; a clear top bit means it is the last byte of the
					// tag.
					if ((bInPut[++i] & 0x80) != 0x80) {
						break;
					}
				}
			}
			// Callers size iOutPut to the input byte count, which is enough because each tag uses
			// at least one byte.
			iTagName |= (bInPut[i++] & 0xff);
			iOutPut[iTagLen] = iTagName;
			iTagLen++;
		}
		return iTagLen;
	}

	/**
	 * Writes binary tag, one-byte length and value for each requested tag the kernel holds, and
	 * returns the number of bytes written. The caller sizes bsTlvs; it must hold every value plus
	 * 2 to 5 header bytes per tag.
	 */
	public int readKernelData(byte[] bsTags, byte[] bsTlvs) {
		int[] iTags = new int[bsTags.length];
		int iTagsLen = byteToInt(bsTags, iTags);

		byte[] bVal;
		int iBufferLen = 0;
		for (int i = 0; i < iTagsLen; i++) {
			// A fresh 256-byte buffer per tag. A value of 0 or of 256 or more bytes, or a failed
			// read, is left out entirely, since the length is written as a single byte.
			bVal = new byte[256];
			int len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
			if (len > 0 && len < 256) {
				// Tags above 0xFF are written as two to four bytes, high byte first.
				if ((iTags[i] >>> 8) != 0) {
					// Writes the bytes above the low two, skipping zero ones. For 0xDF810C the
					// pass at 24 finds nothing and the pass at 16 writes DF, then the next lines
					// add 81 and 0C; for 0x9F928127 both passes write, giving 9F then 92.
					for (int s = 24; s > 8; s -= 8) {
						if ((iTags[i] >>> s) != 0) {
							bsTlvs[iBufferLen] = (byte) (iTags[i] >>> s);
							iBufferLen++;
						}
					}
					bsTlvs[iBufferLen] = (byte) (((iTags[i] >> 8) & 0xff));
					iBufferLen++;
					bsTlvs[iBufferLen] = (byte) (((iTags[i] >> 0) & 0xff));
					iBufferLen++;
				} else {
					bsTlvs[iBufferLen] = (byte) ((iTags[i] & 0xff));
					iBufferLen++;
				}
				// The len < 256 check above makes the length fit this single byte.
				bsTlvs[iBufferLen] = (byte) (len & 0xff);
				iBufferLen++;
				System.arraycopy(bVal, 0, bsTlvs, iBufferLen, len & 0xff);
				iBufferLen += (len & 0xff);
			}
		}
		return iBufferLen;
	}

	/**
	 * Builds readable text of entries "TAG=VALUE, " for each requested tag the kernel holds, tag
	 * and value in hex except tag 0x50, which is copied as raw bytes. It then appends 00C0 with
	 * the first ten KSN bytes and 00C2 with the track from NativeGetEncryptEmvTrack, passes KSN
	 * and track to the listener as a side effect, and returns the text. Null is returned, without
	 * calling the listener, when no tag had a value. All entries must fit the 1024-byte buffer.
	 */
	public String readKernelDataFormat1(byte[] bsTags) {
		byte[] bsTlvs = new byte[1024];
		byte[] tmptag = new byte[10];
		byte[] tmptag2 = new byte[10];
		byte[] bVal;
		byte[] tlvDataBcd = new byte[256];
		byte[] tlvDataAsc = new byte[512];

		int[] iTags = new int[bsTags.length];
		int iTagsLen = byteToInt(bsTags, iTags);

		int iBufferLen = 0;
		for (int i = 0; i < iTagsLen; i++) {
			bVal = new byte[256];
			int len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
			if (len > 0 && len < 256) {
				// Single-byte tags get a zero high byte so every tag prints as at least four hex
				// digits, for example 0x82 as "0082"; longer tags print all theirs ("9F928127").
				int n = 2;
				if ((iTags[i] >>> 16) != 0) {
					// For 0xDF810C the shift by 16 is non-zero and the shift by 24 is zero, so n
					// is 3 and the loop writes DF, 81 and 0C, printed as DF810C.
					n = (iTags[i] >>> 24) != 0 ? 4 : 3;
					for (int k = 0; k < n; k++) {
						tmptag[k] = (byte) (iTags[i] >>> (8 * (n - 1 - k)));
					}
				} else if (iTags[i] > 0xff) {
					tmptag[0] = (byte) (((iTags[i] >> 8) & 0xff));
					tmptag[1] = (byte) ((0xff & (iTags[i] >> 0)));
				} else {
					tmptag[0] = 0;
					tmptag[1] = (byte) ((0xff & (iTags[i])));
				}
				// The length argument counts hex digits, two per tag byte, which is why n * 2
				// characters are then copied.
				Funs.BcdToAsc(tmptag2, tmptag, n * 2);
				System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, n * 2);
				iBufferLen += n * 2;
				bsTlvs[iBufferLen] = '=';
				iBufferLen++;

				System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xff);
				// Tag 0x50 is copied byte for byte instead of as hex, so its value appears as text
				// taking one character per byte; every other value takes two characters per byte.
				if (iTags[i] == 0x50) {
					System.arraycopy(tlvDataBcd, 0, bsTlvs, iBufferLen, len & 0xff);
					iBufferLen += (len & 0xff);
				} else {
					Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xff) * 2);
					System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xff) * 2);
					iBufferLen += ((len & 0xff) * 2);
				}
				bsTlvs[iBufferLen] = ',';
				iBufferLen++;
				bsTlvs[iBufferLen] = 0x20; // space
				iBufferLen++;
			}
		}
		// Nothing was found, so no track is fetched and the listener is not called.
		if(iBufferLen == 0){
			return null;
		}

		// The native call fills the track, its length in tracklen[0], and the KSN; only the first
		// 10 KSN bytes are printed.
		byte[] track = new byte[200];
		int[] tracklen = new int[2];
		byte[] ksn = new byte[20];
		PayPassApiJni.NativeGetEncryptEmvTrack(track, tracklen, ksn);
		String strdataold = new String(bsTlvs);
		// The whole buffer was converted, so the string is cut back to the bytes actually written.
		String strdata = strdataold.substring(0, iBufferLen);
		String strResult = strdata + "00C0=";
		strResult += Funs.bytes2HexString(ksn, 10);
		strResult += ", 00C2=";
		strResult += Funs.bytes2HexString(track, tracklen[0]);
		Hashtable<String, String> data = new Hashtable<>();
		data.put("KSN", Funs.bytes2HexString(ksn, 10));
		data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
		onReturnNfcCardData(data);
		return strResult;
	}

	/**
	 * Sends the PIN text as bytes, with its character count as length, to the contactless kernel.
	 * Null or empty text returns false. When the interface is not contactless nothing is sent and
	 * iRet stays 0, so true is returned.
	 */
	public boolean importPin(String pinblock) {
		int iRet = 0;
		if (TextUtils.isEmpty(pinblock)) {
			return false;
		}
		LOG.d("emvlog","g_CardInterfaceType=" + EmvApi.g_CardInterfaceType);
		if (EmvApi.g_CardInterfaceType == 1) {
			iRet = PayPassApiJni.NativeImportPin(pinblock.getBytes(), pinblock.length());
		}
		return iRet == 0;
	}

	/**
	 * Returns true without any kernel call; the argument has no effect here.
	 */
	public boolean importMsgConfirmRes(boolean confirm) {
		return true;
	}

	/**
	 * When the interface type is 2 this returns 0 without asking the kernel; the two methods below
	 * follow the same rule.
	 */
	public int GetNfcCvmCode() {
		if (EmvApi.g_CardInterfaceType==2)
			return 0;
		return PayPassApiJni.NativeGetCvmCode();
	}

	public byte GetNfcODAstatus() {
		if (EmvApi.g_CardInterfaceType==2)
			return 0;
		return PayPassApiJni.NativeGetODAstatus();
	}
	public int GetMstripFlag() {
		if (EmvApi.g_CardInterfaceType==2)
			return 0;
		return PayPassApiJni.NativeGetMstripFlag();
	}

	/**
	 * Collects the kernel's tag values and passes them to the listener through returnNfcCardData.
	 */
	public void sendPinEntryResult(String pin) {
		returnNfcCardData();
	}

	/**
	 * Code 0x03 maps to NfcTransResult.TERMINATE in onTransResult, which reports it to the
	 * listener.
	 */
	public void cancelPinEntry() {
		LOG.i("emvlog","paypass cancelPinEntry");
		onTransResult((byte) 0x03);
	}

	/**
	 * Skipping the PIN goes straight to the online step: onRequestOnline sends the card data and
	 * then asks the listener to go online.
	 */
	public void bypassPinEntry() {
		LOG.i("emvlog","paypass bypassPinEntry");
		onRequestOnline();
	}

	/**
	 * Re-issues the PIN request to the listener with type 0, flag 0 and amount "0".
	 */
	public void ProcOnlinePinAgain() {
		LOG.i("emvlog","paypass ProcOnlinePinAgain");
		requestImportPin(0, 0, "0");
	}

	/**
	 * Hands the host's answer to the contactless kernel: the response code as its text bytes and
	 * the field 55 data as hex decoded to bytes. A null or empty response code or field 55 is sent
	 * as a null array with length 0. Nothing is sent unless the interface type is 1.
	 */
	public void importOnlineResp(Boolean bOnlineResult, String respCode, String icc55) {
		int iRespCodeLen = 0;
		byte[] respCodeAsc = null;
		int iIcc55AscLen = 0;
		byte[] icc55Asc = null;
		int onlineRes = 0;
		if (!TextUtils.isEmpty(respCode)) {
			respCodeAsc = respCode.getBytes();
			iRespCodeLen = respCodeAsc.length;
		}
		if (!TextUtils.isEmpty(icc55)) {
			icc55Asc = Funs.StrToHexByte(icc55);
			iIcc55AscLen = icc55Asc.length;
		}
		onlineRes = bOnlineResult ? 1 : 0;
		if (EmvApi.g_CardInterfaceType == 1) {
			PayPassApiJni.NativeImportOnlineResp(onlineRes, respCodeAsc, iRespCodeLen, icc55Asc, iIcc55AscLen);
		}
	}

	/**
	 * Loads one AID from a flat hex TLV list. The AID (9F06) is required; each card type needs its
	 * own set of tags, otherwise false is returned before anything reaches the kernel, and some
	 * missing tags get default values. The result is laid out as a DF36 header followed by a 7F30
	 * TLV holding the 9F06 TLV and then a 7F00 TLV with all other tags plus a kernel ID TLV, and
	 * it is loaded through updateAID with flag 1. A card type without a branch returns false.
	 */
	public boolean updateAID_TLV(ContantPara.NfcCardType nfcCardType,String TLV){
		// The DF36 header carries the 9C value when the input has one, so 9C = 20 gives DF360120;
		// otherwise it carries 00. The header's length byte is fixed at 01.
		String HeadTlv = "DF360100";
		if(!TextUtils.isEmpty(Funs.TLV_Find("9C", TLV)))
			HeadTlv = "DF3601" + Funs.TLV_Find("9C", TLV);

		if(TextUtils.isEmpty(Funs.TLV_Find("9F06", TLV)))
		{
			LOG.d("nfclog","updateAID_TLV Miss AID!!!");
			return false;
		}
		// The AID is taken out of the list so it can be placed first inside 7F30, ahead of the
		// 7F00 block.
		String AidTlv = Funs.New_TLV("9F06",Funs.TLV_Find("9F06", TLV));
		String TLV1 = Funs.Remove_TLV("9F06", TLV);

		//All
		if(TextUtils.isEmpty(Funs.TLV_Find("DF01", TLV1)))
			TLV1 = Funs.AddChild_TLV(TLV1,"DF01","00");

		String KernelIDTlv;
		// Each branch sets a DF02 kernel ID TLV and checks its own required tags. Defaults are
		// added only when a tag is absent, so values from the caller take precedence.
		if( nfcCardType == ContantPara.NfcCardType.MasterCard)
		{
			KernelIDTlv = "DF020102DF810C0102";
			// Any of these tags missing makes the whole update fail; this branch adds no defaults
			// of its own beyond the shared DF01.
			if(TextUtils.isEmpty(Funs.TLV_Find("9F09", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8123", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8124", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8125", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8126", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF811A", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8120", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8121", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8122", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F1D", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8126", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF811A", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF811B", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8117", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8118", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF8119", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF811E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF811F", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF812C", TLV1))){
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}
		}else if( nfcCardType == ContantPara.NfcCardType.VisaCard )
		{
			KernelIDTlv = "DF020103";
			if(TextUtils.isEmpty(Funs.TLV_Find("9F66", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810D", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810F", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810A", TLV1))){
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}
			 //0x9f1b
			if(TextUtils.isEmpty(Funs.TLV_Find("9F1B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F1B","00000000");
		}else if( nfcCardType == ContantPara.NfcCardType.AmexCard )
		{
			// Besides the required tags, this branch fills 9F6D and 9F1B when the caller left them
			// out.
			KernelIDTlv = "DF020104";
			if(TextUtils.isEmpty(Funs.TLV_Find("9F6E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810D", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810F", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810A", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F09", TLV1))||
							TextUtils.isEmpty(Funs.TLV_Find("DF8120", TLV1))|
									TextUtils.isEmpty(Funs.TLV_Find("DF8121", TLV1))||
									TextUtils.isEmpty(Funs.TLV_Find("DF8122", TLV1))){
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}
			if(TextUtils.isEmpty(Funs.TLV_Find("9F6D", TLV1))) //9F6D
				TLV1 = Funs.AddChild_TLV(TLV1,"9F6D","C8");
			if(TextUtils.isEmpty(Funs.TLV_Find("9F1B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F1B","00000000");
		}else if( nfcCardType == ContantPara.NfcCardType.JcbCard )
		{
			// Absent 9F1B, DF810A, DF810B and DF810C are filled with zero values, so only the tags
			// in the check must come from the caller.
			KernelIDTlv = "DF020105";
			if(TextUtils.isEmpty(Funs.TLV_Find("9F92810B", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810C", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810F", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810D", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F09", TLV1))||
							TextUtils.isEmpty(Funs.TLV_Find("DF8120", TLV1))|
									TextUtils.isEmpty(Funs.TLV_Find("DF8121", TLV1))||
									TextUtils.isEmpty(Funs.TLV_Find("DF8122", TLV1))){
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}
			//0x9f1b
			if(TextUtils.isEmpty(Funs.TLV_Find("9F1B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F1B","00000000");
			//0xDF810A
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810A", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810A","000000000000");
			//0xDF810B
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810B","00");
			//0xDF810C
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810C", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810C","00");
		}else if( nfcCardType == ContantPara.NfcCardType.DiscoverCard )
		{
			KernelIDTlv = "DF020106";
			if(
					TextUtils.isEmpty(Funs.TLV_Find("9F92810D", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810F", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F09", TLV1))||
							TextUtils.isEmpty(Funs.TLV_Find("DF8120", TLV1))|
									TextUtils.isEmpty(Funs.TLV_Find("DF8121", TLV1))||
									TextUtils.isEmpty(Funs.TLV_Find("DF8122", TLV1)))
			{
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}

			//0x9f1b
			if(TextUtils.isEmpty(Funs.TLV_Find("9F1B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F1B","00000000");
			//0x9F928402
			if(TextUtils.isEmpty(Funs.TLV_Find("9F928402", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F928402","00");
			//0x9F928466
			if(TextUtils.isEmpty(Funs.TLV_Find("9F928466", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F928466","00");
			//0x9F928403
			if(TextUtils.isEmpty(Funs.TLV_Find("9F928403", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F928403","00");
		}else if( nfcCardType == ContantPara.NfcCardType.UpiCard )
		{
			KernelIDTlv = "DF020107";
			if(
					TextUtils.isEmpty(Funs.TLV_Find("9F66", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810D", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810F", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810A", TLV1)))
			{
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}

			//0x9f1b
			if(TextUtils.isEmpty(Funs.TLV_Find("9F1B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F1B","00000000");
		}else if( nfcCardType == ContantPara.NfcCardType.PureCard )
		{
			KernelIDTlv = "DF02012D";
			if(
					TextUtils.isEmpty(Funs.TLV_Find("9F928121", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810D", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810F", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810A", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F09", TLV1))||
							TextUtils.isEmpty(Funs.TLV_Find("DF8120", TLV1))|
									TextUtils.isEmpty(Funs.TLV_Find("DF8121", TLV1))||
									TextUtils.isEmpty(Funs.TLV_Find("DF8122", TLV1))||
									TextUtils.isEmpty(Funs.TLV_Find("9F928122", TLV1)))
			{
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}

			//0x9F928129
			if(TextUtils.isEmpty(Funs.TLV_Find("9F928129", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F928129","90");
			//0x9F928141
			if(TextUtils.isEmpty(Funs.TLV_Find("9F928141", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F928141","8C57");
			//0x9f1b
			if(TextUtils.isEmpty(Funs.TLV_Find("9F1B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F1B","00000000");
			//0xDF810A
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810A", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810A","000000000000");
			//0xDF810B
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810B","00");
			//0xDF810C
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810C", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810C","00");
		}else if( nfcCardType == ContantPara.NfcCardType.RupayCard )
		{
			// This branch requires 9F1B instead of adding it, and fills DF3A, DF8102 and the
			// DF810A to DF810C group when they are missing.
			KernelIDTlv = "DF02010D";
			if(
					TextUtils.isEmpty(Funs.TLV_Find("9F92810D", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F92810E", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F1B", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("9F09", TLV1))||
							TextUtils.isEmpty(Funs.TLV_Find("DF8120", TLV1))|
									TextUtils.isEmpty(Funs.TLV_Find("DF8121", TLV1))||
									TextUtils.isEmpty(Funs.TLV_Find("DF8122", TLV1)))
			{
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}
			//0xDF3A
			if(TextUtils.isEmpty(Funs.TLV_Find("DF3A", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF3A","0040000000");
			//0xDF8102
			if(TextUtils.isEmpty(Funs.TLV_Find("DF8102", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF8102","9F0802");
			//0xDF810A
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810A", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810A","000000000000");
			//0xDF810B
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810B","00");
			//0xDF810C
			if(TextUtils.isEmpty(Funs.TLV_Find("DF810C", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF810C","00");
		}else if( nfcCardType == ContantPara.NfcCardType.MirCard )
		{
			// This branch checks DF-range tags instead of the 9F9281 limit tags, and adds defaults
			// for 9F66, 9F1B, DF04 and DF15 to DF17.
			KernelIDTlv = "DF02013D";
			if(
					TextUtils.isEmpty(Funs.TLV_Find("9F09", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF55", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF56", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF51", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF52", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF53", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF54", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF11", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF12", TLV1))||
					TextUtils.isEmpty(Funs.TLV_Find("DF13", TLV1)))
			{
				LOG.d("nfclog","updateAID_TLV Miss TAG!!!");
				return false;
			}
			//0x9F66
			if(TextUtils.isEmpty(Funs.TLV_Find("9F66", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F66","36004000");
			//0x9F1B
			if(TextUtils.isEmpty(Funs.TLV_Find("9F1B", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"9F1B","00000000");
			//0xDF04
			if(TextUtils.isEmpty(Funs.TLV_Find("DF04", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF04","5782");
			//0xDF15
			if(TextUtils.isEmpty(Funs.TLV_Find("DF15", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF15","000000000000");
			//0xDF16
			if(TextUtils.isEmpty(Funs.TLV_Find("DF16", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF16","00");
			//0xDF17
			if(TextUtils.isEmpty(Funs.TLV_Find("DF17", TLV1)))
				TLV1 = Funs.AddChild_TLV(TLV1,"DF17","00");
		}else{
			return false;
		}


		// Wraps the remaining tags plus the kernel ID in 7F00, then puts the AID TLV in front and
		// wraps both in 7F30, with Funs.New_TLV building each tag, length and value.
		TLV1 = Funs.New_TLV("7F00", TLV1 + KernelIDTlv);
		TLV1 = Funs.New_TLV("7F30", AidTlv + TLV1);
		// The DF36 header goes outside 7F30, so the text given to updateAID starts with DF36.
		TLV1 = HeadTlv + TLV1;
		LOG.d("nfclog","updateAID_TLV:" + TLV1);
		return updateAID(1, TLV1);

	}

	/**
	 * Loads one AID from named fields. The CardType string selects a typed AID data object; each
	 * key present is copied into the matching setter, and that object's formTLVFormat text is
	 * loaded with updateAID flag 1. Some fields accept two key spellings, the first one found
	 * winning. An unrecognised CardType string leaves ErrorType, matches no branch, and returns
	 * false.
	 */
	public boolean updateAID(Hashtable<String, String> data) {
		String strnfcCardType = data.get("CardType");
		ContantPara.NfcCardType nfcCardType = ContantPara.NfcCardType.ErrorType;
		// Matching is exact and case-sensitive; the VccsCard string selects the same enum value as
		// the string before it, so both share one branch below.
		if (strnfcCardType == "MasterCard" || strnfcCardType.equals("MasterCard")) {
			nfcCardType = ContantPara.NfcCardType.MasterCard;
		}else if (strnfcCardType == "VisaCard" || strnfcCardType.equals("VisaCard")) {
			nfcCardType = ContantPara.NfcCardType.VisaCard;
		}else if (strnfcCardType == "AmexCard" || strnfcCardType.equals("AmexCard")) {
			nfcCardType = ContantPara.NfcCardType.AmexCard;
		}else if (strnfcCardType == "JcbCard" || strnfcCardType.equals("JcbCard")) {
			nfcCardType = ContantPara.NfcCardType.JcbCard;
		}else if (strnfcCardType == "DiscoverCard" || strnfcCardType.equals("DiscoverCard")) {
			nfcCardType = ContantPara.NfcCardType.DiscoverCard;
		}else if (strnfcCardType == "PureCard" || strnfcCardType.equals("PureCard")) {
			nfcCardType = ContantPara.NfcCardType.PureCard;
		}else if (strnfcCardType == "VccsCard" || strnfcCardType.equals("VccsCard")) {
			nfcCardType = ContantPara.NfcCardType.PureCard;
		}else if (strnfcCardType == "RupayCard" || strnfcCardType.equals("RupayCard")) {
			nfcCardType = ContantPara.NfcCardType.RupayCard;
		}else if (strnfcCardType == "MirCard" || strnfcCardType.equals("MirCard")) {
			nfcCardType = ContantPara.NfcCardType.MirCard;
		}else if (strnfcCardType == "UpiCard" || strnfcCardType.equals("UpiCard")) {
			nfcCardType = ContantPara.NfcCardType.UpiCard;
		}
		boolean blRet = false;
		// Setters without a containsKey check, such as the AID and the three action codes, are
		// called with whatever data.get returns, null included.
		if( nfcCardType == ContantPara.NfcCardType.MasterCard){
			MAidData aidData = new MAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06
			if (data.containsKey("AcquirerIdentifier"))
				aidData.setStrAcquirerIdentifier_9F01(data.get("AcquirerIdentifier")); //0x9F01
			if (data.containsKey("AdditionalTerminalCapabilities"))
				aidData.setStrAdditionalTerminalCapabilities_9F40(data.get("AdditionalTerminalCapabilities")); //0x9F40
			if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersionNumber_9F09(data.get("ApplicationVersionNumber")); //0x9F09
			else if(data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersionNumber_9F09(data.get("ApplicationVersion")); //0x9F09

			if (data.containsKey("CardDataInputCapability"))
				aidData.setStrCardDataInputCapability_DF8117(data.get("CardDataInputCapability")); //0xDF8117
			if (data.containsKey("KernelConfiguration"))
				aidData.setStrKernelConfiguration_DF811B(data.get("KernelConfiguration")); //0xDF811B
			if (data.containsKey("CVMCapabilityPerCVMRequired"))
				aidData.setStrCVMCapabilityPerCVMRequired_DF8118(data.get("CVMCapabilityPerCVMRequired")); //0xDF8118
			if (data.containsKey("MagStripeCVMCapabilityCVMRequired"))
				aidData.setStrMagStripeCVMCapabilityPerCVMRequired_DF811E(data.get("MagStripeCVMCapabilityCVMRequired")); //0xDF811E
			if (data.containsKey("SecurityCapability"))
				aidData.setStrSecurityCapability_DF811F(data.get("SecurityCapability")); //0xDF811F
			if (data.containsKey("MagStripeCVMCapabilityPerNoCVMRequired"))
				aidData.setStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C(data.get("MagStripeCVMCapabilityPerNoCVMRequired")); //0xDF812C
			if (data.containsKey("CVMCapabilityNoCVMRequired"))
				aidData.setStrCVMCapabilityPerNoCVMRequired_DF8119(data.get("CVMCapabilityNoCVMRequired")); //0xDF8119
			if (data.containsKey("IFDsn"))
				aidData.setStrInterfaceDeviceSerialNumber_9F1E(data.get("IFDsn")); //0x9F1E

			if (data.containsKey("MerchantCategoryCode"))
				aidData.setStrMerchantCategoryCode_9F15(data.get("MerchantCategoryCode")); //0x9F15
			if (data.containsKey("MerchantIdentifier"))
				aidData.setStrMerchantIdentifier_9F16(data.get("MerchantIdentifier")); //0x9F16
			if (data.containsKey("MerchantNameAndLocation"))
				aidData.setStrMerchantName_9F4E(data.get("MerchantNameAndLocation")); //0x9F4E

			if (data.containsKey("DefaultUDOL"))
				aidData.setStrDefaultUDOL_DF811A(data.get("DefaultUDOL"));  //0xDF811A
			if (data.containsKey("FloorLimit"))
				aidData.setStrReaderContactlessFloorLimit_DF8123(data.get("FloorLimit")); //0xDF8123
			else if (data.containsKey("ReaderContactlessFloorLimit"))
				aidData.setStrReaderContactlessFloorLimit_DF8123(data.get("ReaderContactlessFloorLimit")); //0xDF8123
			if (data.containsKey("NoOnDeviceCVM"))
				aidData.setStrNoOnDeviceCVM_DF8124(data.get("NoOnDeviceCVM")); //0xDF8124
			// Without OnDeviceCVM the value set just above for NoOnDeviceCVM is reused, so that
			// key must be read first.
			if (data.containsKey("OnDeviceCVM"))
				aidData.setStrOnDeviceCVM_DF8125(data.get("OnDeviceCVM")); //0xDF8125
			else
				aidData.setStrOnDeviceCVM_DF8125(aidData.getStrNoOnDeviceCVM_DF8124());
			if (data.containsKey("CvmRequiredLimit"))
				aidData.setStrReaderCVMRequiredLimit_DF8126(data.get("CvmRequiredLimit")); //0xDF8126
			else if (data.containsKey("ReaderCVMRequiredLimit"))
				aidData.setStrReaderCVMRequiredLimit_DF8126(data.get("ReaderCVMRequiredLimit")); //0xDF8126
			aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine")); //0xDF8122
			aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));  //0xDF8121
			aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault")); //0xDF8120

			if (data.containsKey("TerminalRiskManagement"))
				aidData.setStrTerminalRiskManagement_9F1D(data.get("TerminalRiskManagement")); //0x9F1D
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode")); //0x9F1A
			if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType")); //0x9F35
			if (data.containsKey("DSVNTerm"))
				aidData.setStrDSVNTerm_DF810D(data.get("DSVNTerm")); //0xDF810D

			if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator")); //0xDF01
			if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL")); //0xDF8502
			if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL")); //0xDF8501

			// The typed object turns its fields into hex TLV text; updateAID decodes it and
			// returns true only when the native call returns 0.
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if( nfcCardType == ContantPara.NfcCardType.VisaCard){
			VAidData aidData = new VAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06
			aidData.setStrTerminalTransactionQualifiers_9F66(data.get("TerminalTransactionQualifiers")); //0x9F66
			if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit")); //0x9F92810D
			else if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit")); //0x9F92810D
			aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit")); //0x9F92810F
			aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit")); //0x9F92810E
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode")); //0x9F1A
			if (data.containsKey("ProRestrictionDisable"))
				aidData.setStrProRestrictionDisable_9F928102(data.get("ProRestrictionDisable")); //0x9F928102
			if (data.containsKey("LimitSwitch"))
				aidData.setStrLimitSwitch_9F92810A(data.get("LimitSwitch")); //0x9F92810A

			// Without EmvTerminalFloorLimit, 9F1B is derived from FloorLimit through
			// Funs.DecNumStrToHexNumStr, so the same FloorLimit feeds both this tag and the one
			// set above. The later branches repeat this rule.
			if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit")); //0x9F1B
			else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
			if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator")); //0xDF01
			if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));	//0x9F35
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));  //0x9F33
			if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL")); //0xDF8502
			if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL")); //0xDF8501

			if (data.containsKey("ProgramID"))
				aidData.setStrProgramID_DF5A(data.get("ProgramID")); //0xDF5A
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if( nfcCardType == ContantPara.NfcCardType.UpiCard){
			UPIAidData aidData = new UPIAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06
			aidData.setStrTerminalTransactionQualifiers_9F66(data.get("TerminalTransactionQualifiers")); //0x9F66
			if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit")); //0x9F92810D
			else if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit")); //0x9F92810D
			aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit")); //0x9F92810F
			aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit")); //0x9F92810E
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode")); //0x9F1A
			if (data.containsKey("LimitSwitch"))
				aidData.setStrLimitSwitch_9F92810A(data.get("LimitSwitch")); //0x9F92810A

			if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit")); //0x9F1B
			else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
			if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator")); //0xDF01
			if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));	//0x9F35
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));  //0x9F33
			if (data.containsKey("ECTransactionLimit"))
				aidData.setStrEC_Single_TransLimit_9F78(data.get("ECTransactionLimit"));  //0x9F78
			if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL")); //0xDF8502
			if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL")); //0xDF8501
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if( nfcCardType == ContantPara.NfcCardType.AmexCard){
			AmexAidData aidData = new AmexAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06
			aidData.setTerminalTransactionQualifiers_9F6E(data.get("TerminalTransactionQualifiers")); //0x9F6E
			if (data.containsKey("Terminallimit"))
				aidData.setStrContactlessReaderCapabilities_9F6D(data.get("Terminallimit")); //0x9F6D
			else if (data.containsKey("ContactlessReaderCapabilities"))
				aidData.setStrContactlessReaderCapabilities_9F6D(data.get("ContactlessReaderCapabilities"));
			if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit")); //0x9F92810D
			else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit")); //0x9F92810D
			aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit")); //0x9F92810F
			aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit")); //0x9F92810E
			if (data.containsKey("LimitSwitch"))
				aidData.setStrLimitSwitch_9F92810A(data.get("LimitSwitch")); //0x9F92810A
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode"));

			if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit")); //0x9F1B
			else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
			if (data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersion")); //0x9F09
			else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersionNumber")); //0x9F09
			aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine")); //0xDF8122
			aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));  //0xDF8121
			aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault")); //0xDF8120

			if (data.containsKey("AmexRandom"))
				aidData.SetStrAmexRandom_9F928102(data.get("AmexRandom")); //0x9F928102
			if (data.containsKey("AdditionalTerminalCapabilities"))
				aidData.setStrAdditionalTerminalCapabilities_9F40(data.get("AdditionalTerminalCapabilities")); //0x9F40
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));  //0x9F33
			if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator")); //0xDF01
			if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));	//0x9F35
			if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL")); //0xDF8502
			if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL")); //0xDF8501
			if (data.containsKey("DefaultDRL"))
				aidData.setStrDRLDefault_3F01(data.get("DefaultDRL")); //0x3F01
			if (data.containsKey("DRLSet"))
				aidData.setStrDRLNormal_3F02(data.get("DRLSet")); //0x3F02
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if( nfcCardType == ContantPara.NfcCardType.JcbCard){
			JcbAidData aidData = new JcbAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06

			if (data.containsKey("ConfigurationCombinationOptions"))
				aidData.setStrConfigurationCombinationOptions_9F92810B(data.get("ConfigurationCombinationOptions"));
			if (data.containsKey("StaticTerminalInterchangeProfile"))
				aidData.SetStaticTerminalInterchangeProfile_9F92810C(data.get("StaticTerminalInterchangeProfile"));
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode")); //0x9F1A
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));  //0x9F33
			if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit")); //0x9F92810D
			else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit")); //0x9F92810D
			aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit")); //0x9F92810F
			aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit")); //0x9F92810E

			if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit")); //0x9F1B
			else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
			if (data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersion")); //0x9F09
			else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersionNumber")); //0x9F09
			aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine")); //0xDF8122
			aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));  //0xDF8121
			aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault")); //0xDF8120

			if (data.containsKey("ThresholdValue"))
				aidData.SetStrThresholdValue_DF810A(data.get("ThresholdValue")); //0xDF810A
			if (data.containsKey("TargetPercentage"))
				aidData.SetStrTargetPercentage_DF810B(data.get("TargetPercentage")); //0xDF810B
			if (data.containsKey("MaxTargetPercentage"))
				aidData.SetStrMaxTargetPercentage_DF810C(data.get("MaxTargetPercentage")); //0xDF810C
			if (data.containsKey("AcquirerIdentifier"))
				aidData.SetStrAcquirerIdentifier_9F01(data.get("AcquirerIdentifier")); //0x9F01
			if (data.containsKey("MerchantCategoryCode"))
				aidData.SetStrMerchantCategoryCode9F15(data.get("MerchantCategoryCode")); //0x9F15
			if (data.containsKey("MerchantNameAndLocation"))
				aidData.SetStrMerchantNameAndLocation9F4E(data.get("MerchantNameAndLocation")); //0x9F4E
			if (data.containsKey("RemovalTimeout"))
				aidData.SetStrRemovalTimeout_9F928121(data.get("RemovalTimeout"));  //0x9F928121
			if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator")); //0xDF01
			if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));	//0x9F35
			if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL")); //0xDF8502
			if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL")); //0xDF8501
			if (data.containsKey("OnDeviceCVM"))
				aidData.setStrOnDeviceCVM_9F928120(data.get("OnDeviceCVM"));
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if( nfcCardType == ContantPara.NfcCardType.DiscoverCard){
			DiscoverAidData aidData = new DiscoverAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06
			aidData.setTerminalTransactionQualifiers_9F66(data.get("TerminalTransactionQualifiers")); //0x9F66
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode")); //0x9F1A

			if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit")); //0x9F92810D
			else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit")); //0x9F92810D
			aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit")); //0x9F92810F
			aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit")); //0x9F92810E

			if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit")); //0x9F1B
			else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
			if (data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersion")); //0x9F09
			else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersion_9F09(data.get("ApplicationVersionNumber")); //0x9F09
			aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine")); //0xDF8122
			aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));  //0xDF8121
			aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault")); //0xDF8120

			if (data.containsKey("ZeroAmountCheckFlag"))
				aidData.setStrZeroAmountCheckFlag(data.get("ZeroAmountCheckFlag"));
			if (data.containsKey("ZeroAmountAllowedOfflineFlag"))
				aidData.setStrZeroAmountAllowedOfflineFlag(data.get("ZeroAmountAllowedOfflineFlag"));
			if (data.containsKey("StatusCheckFlag"))
				aidData.setStrStatusCheckFlag(data.get("StatusCheckFlag"));
			if (data.containsKey("MerchantCategoryCode"))
				aidData.SetStrMerchantCategoryCode9F15(data.get("MerchantCategoryCode")); //0x9F15
			if (data.containsKey("MerchantNameAndLocation"))
				aidData.SetStrMerchantNameAndLocation9F4E(data.get("MerchantNameAndLocation")); //0x9F4E
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));  //0x9F33
			if (data.containsKey("AppSelIndicator"))
				aidData.setStrAppSelIndicator_DF01(data.get("AppSelIndicator")); //0xDF01
			if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8502(data.get("DefaultTDOL")); //0xDF8502
			if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL")); //0xDF8501
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if( nfcCardType == ContantPara.NfcCardType.PureCard){
			PureAidData aidData = new PureAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06

			if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit")); //0x9F92810D
			else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit")); //0x9F92810D
			aidData.setStrFloorLimit_9F92810F(data.get("FloorLimit")); //0x9F92810F
			aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit")); //0x9F92810E

			if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit")); //0x9F1B
			else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
			if (data.containsKey("ApplicationVersion"))
				aidData.setStrStrApplicationVersion_9F09(data.get("ApplicationVersion")); //0x9F09
			else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrStrApplicationVersion_9F09(data.get("ApplicationVersionNumber")); //0x9F09
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode")); //0x9F1A
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));  //0x9F33

			aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine")); //0xDF8122
			aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));  //0xDF8121
			aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault")); //0xDF8120

			if (data.containsKey("ThresholdValue"))
				aidData.setStrThresholdValue_DF810A(data.get("ThresholdValue")); //0xDF810A
			if (data.containsKey("TargetPercentage"))
				aidData.setStrTargetPercentage_DF810B(data.get("TargetPercentage")); //0xDF810B
			if (data.containsKey("MaxTargetPercentage"))
				aidData.setStrMaxTargetPercentage_DF810C(data.get("MaxTargetPercentage")); //0xDF810C

			aidData.setStrContactlessApplicationCapabilities(data.get("ContactlessApplicationCapabilities"));
			aidData.setStrDefaultDDOL_DF8501(data.get("DefaultDDOL"));
			aidData.setStrContactlessImplementationOptions(data.get("ContactlessImplementationOptions"));
			aidData.setStrLimitSwitch_9F92810A(data.get("LimitSwitch")); //0x9F92810A

			if (data.containsKey("AdditionalTagObjectList"))
				aidData.setStrAdditionalTagObjectList(data.get("AdditionalTagObjectList"));
			else if(data.containsKey("ATOL"))
				aidData.setStrAdditionalTagObjectList(data.get("ATOL"));

			if (data.containsKey("AuthenticationTransactionDataTagObjectList"))
				aidData.setStrAuthenticationTransactionDataTagObjectList(data.get("AuthenticationTransactionDataTagObjectList"));
			else if (data.containsKey("ATDTOL"))
				aidData.setStrAuthenticationTransactionDataTagObjectList(data.get("ATDTOL"));

			if (data.containsKey("MandatoryTagObjectList"))
				aidData.setStrMandatoryTagObjectList(data.get("MandatoryTagObjectList"));
			else if (data.containsKey("MTOL"))
				aidData.setStrMandatoryTagObjectList(data.get("MTOL"));

			if (data.containsKey("TransactionTypeValueforAAT"))
				aidData.setStrTransactionTypeValueforAAT(data.get("TransactionTypeValueforAAT"));
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if( nfcCardType == ContantPara.NfcCardType.RupayCard){
			RupayAidData aidData = new RupayAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36

			if (data.containsKey("TerminalTransactionQualifiers"))
				aidData.setStrTerminalTransactionQualifiers(data.get("TerminalTransactionQualifiers"));
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06
			aidData.setStrCvmRequiredLimit_9F92810E(data.get("CvmRequiredLimit")); //0x9F92810E

			if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit")); //0x9F1B
			else
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
			if (data.containsKey("Transactionlimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("Transactionlimit")); //0x9F92810D
			else if (data.containsKey("TransactionLimit"))
				aidData.setStrTransactionLimit_9F92810D(data.get("TransactionLimit")); //0x9F92810D
			if (data.containsKey("ApplicationVersion"))
				aidData.setStrStrApplicationVersion_9F09(data.get("ApplicationVersion")); //0x9F09
			else if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrStrApplicationVersion_9F09(data.get("ApplicationVersionNumber")); //0x9F09

			aidData.setStrTerminalActionCodesOnLine_DF8122(data.get("TerminalActionCodesOnLine")); //0xDF8122
			aidData.setStrTerminalActionCodesDenial_DF8121(data.get("TerminalActionCodesDenial"));  //0xDF8121
			aidData.setStrTerminalActionCodesDefault_DF8120(data.get("TerminalActionCodesDefault")); //0xDF8120

			if (data.containsKey("ThresholdValue"))
				aidData.setStrThresholdValue_DF810A(data.get("ThresholdValue")); //0xDF810A
			if (data.containsKey("TargetPercentage"))
				aidData.setStrTargetPercentage_DF810B(data.get("TargetPercentage")); //0xDF810B
			if (data.containsKey("MaxTargetPercentage"))
				aidData.setStrMaxTargetPercentage_DF810C(data.get("MaxTargetPercentage")); //0xDF810C
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode")); //0x9F1A
			if (data.containsKey("AdditionalTerminalCapabilities"))
				aidData.setStrAdditionalTerminalCapabilities_9F40(data.get("AdditionalTerminalCapabilities")); //0x9F40
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));  //0x9F33
			if (data.containsKey("AdditionalTerminalCapabilitiesExtension"))
				aidData.setStrAdditionalTerminalCapabilitiesExtension_DF3A(data.get("AdditionalTerminalCapabilitiesExtension")); //0xDF3A
			if (data.containsKey("ServiceFormatData"))
				aidData.setStrServiceFormatData_DF44(data.get("ServiceFormatData")); //0xDF44
			if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF8102(data.get("DefaultTDOL")); //0xDF8102
			blRet = updateAID(1, aidData.formTLVFormat());
		}else if( nfcCardType == ContantPara.NfcCardType.MirCard) {
			MirAidData aidData = new MirAidData();
			if (data.containsKey("TransactionType"))
				aidData.setStrTransType_DF36(data.get("TransactionType"));  //0xDF36
			aidData.setStrApplicationIdentifier_9F06(data.get("ApplicationIdentifier")); //0x9F06
			if (data.containsKey("TerminalTransactionQualifiers"))
				aidData.setStrTerminalTransactionQualifiers_9F66(data.get("TerminalTransactionQualifiers")); //0x9F66
			// Here the 9F1B fallback checks each key first, trying FloorLimit and then
			// ReaderContactlessFloorLimit.
			if (data.containsKey("EmvTerminalFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(data.get("EmvTerminalFloorLimit")); //0x9F1B
			else if (data.containsKey("FloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("FloorLimit")));
			else if (data.containsKey("ReaderContactlessFloorLimit"))
				aidData.setStrEmvTerminalFloorLimit_9F1B(Funs.DecNumStrToHexNumStr(data.get("ReaderContactlessFloorLimit")));
			if (data.containsKey("ApplicationVersionNumber"))
				aidData.setStrApplicationVersionNumber_9F09(data.get("ApplicationVersionNumber")); //0x9F09
			else if(data.containsKey("ApplicationVersion"))
				aidData.setStrApplicationVersionNumber_9F09(data.get("ApplicationVersion"));
			aidData.setStrTerminalActionCodesOnLine_DF12(data.get("TerminalActionCodesOnLine")); //0xDF12
			aidData.setStrTerminalActionCodesDenial_DF13(data.get("TerminalActionCodesDenial"));  //0xDF13
			aidData.setStrTerminalActionCodesDefault_DF11(data.get("TerminalActionCodesDefault")); //0xDF11
			if (data.containsKey("ThresholdValue"))
				aidData.setStrThresholdValue_DF15(data.get("ThresholdValue")); //0xDF15
			if (data.containsKey("TargetPercentage"))
				aidData.setStrTargetPercentage_DF17(data.get("TargetPercentage")); //0xDF17
			if (data.containsKey("MaxTargetPercentage"))
				aidData.setStrMaxTargetPercentage_DF16(data.get("MaxTargetPercentage")); //0xDF16

			// DF51 and the 9F1B fallback above can both come from the same FloorLimit key, the
			// first as given and the second converted.
			if (data.containsKey("FloorLimit"))
				aidData.setStrReaderContactlessFloorLimit_DF51(data.get("FloorLimit")); //0xDF51
			else if (data.containsKey("ReaderContactlessFloorLimit"))
				aidData.setStrReaderContactlessFloorLimit_DF51(data.get("ReaderContactlessFloorLimit")); //0xDF51
			if (data.containsKey("NoOnDeviceCVM"))
				aidData.setStrNoOnDeviceCVM_DF53(data.get("NoOnDeviceCVM")); //0xDF53
			// As in the first branch, a missing OnDeviceCVM copies the NoOnDeviceCVM value set
			// just above.
			if (data.containsKey("OnDeviceCVM"))
				aidData.setStrOnDeviceCVM_DF54(data.get("OnDeviceCVM")); //0xDF54
			else
				aidData.setStrOnDeviceCVM_DF54(aidData.getStrNoOnDeviceCVM_DF53());
			if (data.containsKey("CvmRequiredLimit"))
				aidData.setStrReaderCVMRequiredLimit_DF52(data.get("CvmRequiredLimit")); //0xDF52
			else if (data.containsKey("ReaderCVMRequiredLimit"))
				aidData.setStrReaderCVMRequiredLimit_DF52(data.get("ReaderCVMRequiredLimit")); //0xDF52
			if (data.containsKey("TerminalCountryCode"))
				aidData.setStrTerminalCountryCode_9F1A(data.get("TerminalCountryCode")); //0x9F1A
			if (data.containsKey("TerminalType"))
				aidData.setStrTerminalType_9F35(data.get("TerminalType"));	//0x9F35
			if (data.containsKey("DefaultTDOL"))
				aidData.setStrDefaultTDOL_DF19(data.get("DefaultTDOL")); //0xDF19
			if (data.containsKey("DefaultDDOL"))
				aidData.setStrDefaultDDOL_DF14(data.get("DefaultDDOL")); //0xDF14

			if (data.containsKey("TPMCapabilities"))
				aidData.setStrTermTPMCapabilities_DF55(data.get("TPMCapabilities")); //0xDF55
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities"));  //0x9F33
			if (data.containsKey("AdditionalTerminalCapabilities"))
				aidData.setStrAdditionalTerminalCapabilities_9F40(data.get("AdditionalTerminalCapabilities")); //0x9F40
			if (data.containsKey("TransactionRecoveryLimit"))
				aidData.setStrTransactionRecoveryLimit_DF56(data.get("TransactionRecoveryLimit")); //0xDF56
			if (data.containsKey("DataExchangeTagList"))
				aidData.setStrDataExchangeTagList_DF04(data.get("DataExchangeTagList")); //0xDF04
			if (data.containsKey("AcquirerIdentifier"))
				aidData.setStrAcquirerIdentifier_9F01(data.get("AcquirerIdentifier")); //0x9F01
			if (data.containsKey("TerminalCapabilities"))
				aidData.setStrTerminalCapabilities_9F33(data.get("TerminalCapabilities")); //0x9F33

			blRet = updateAID(1, aidData.formTLVFormat());
		}
		return blRet;
	}

	/**
	 * Flag 1 adds one AID and flag 2 loads an AID list, both from hex text decoded to one byte per
	 * two characters; flags 3 and 4 clear them with no data. Any other flag leaves iRet at -1 and
	 * returns false. True means the native call returned 0.
	 */
	public boolean updateAID(int optFlag, String aid) {
		int iRet = -1;
		byte[] Asc;
		byte[] bcd;
		if (optFlag == 1) {
			Asc = aid.getBytes();
			// Eight characters such as 9F0601AB give a four-byte buffer; an odd character count is
			// rounded down.
			bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			iRet = PayPassApiJni.NativeUpdateAID(bcd, bcd.length);
		} else if (optFlag == 2) {
			Asc = aid.getBytes();
			bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			iRet = PayPassApiJni.NativeUpdateAIDList(bcd, bcd.length);
		} else if (optFlag == 3) {
			iRet = PayPassApiJni.NativeAIDClear();
		} else if (optFlag == 4) {
			iRet = PayPassApiJni.NativeAIDListClear();
		}
		return iRet == 0;
	}

	/**
	 * Rid, Index, Modulus and Exponent must all be present; the first one missing returns false
	 * before the kernel is touched. The collected fields become hex TLV text through CapkData and
	 * are added with updateCAPK flag 1.
	 */
	public boolean updateCAPK(Hashtable<String, String> data) {
		String rid = data.get("Rid");
		CapkData capkData = new CapkData();
		if (true == data.containsKey("Rid")) {
			capkData.setStrRid_9F06(data.get("Rid"));
		}else{
			return false;
		}
		if (true == data.containsKey("Index")) {
			capkData.setStrIndex_DF33(data.get("Index"));
		}else{
			return false;
		}
		if (true == data.containsKey("Modulus")) {
			capkData.setStrMode_DF34(data.get("Modulus"));
		}else{
			return false;
		}
		if (true == data.containsKey("Exponent")) {
			capkData.setStrExp_DF35(data.get("Exponent"));
		}else{
			return false;
		}
		boolean blRet = updateCAPK(1, capkData.formTLVFormat());
		LOG.d("nfclog","NFC updateCAPK: " + blRet);
		return blRet;
	}

	/**
	 * Loads one CA public key from a flat hex TLV list. 9F06, 9F22 and DF02 are required. When
	 * DF07 holds 04 the key goes to the SM path with no exponent; otherwise DF04 is also required.
	 * Input tags 9F22, DF02 and DF04 are renamed to DF33, DF34 and DF35, the tags named by the
	 * CapkData setters, and the group is wrapped in 7F11. True means the native call returned 0.
	 */
	public boolean updateCAPK_TLV(String TLV) {
		if(TextUtils.isEmpty(Funs.TLV_Find("9F06", TLV))||
				TextUtils.isEmpty(Funs.TLV_Find("9F22", TLV))||
				TextUtils.isEmpty(Funs.TLV_Find("DF02", TLV)))
		{
			LOG.d("nfclog","updateCAPK_TLV Miss TAG!!!");
			return false;
		}else{
			// The SM check runs before the DF04 check, so an SM key without DF04 is still
			// accepted.
			if(!TextUtils.isEmpty(Funs.TLV_Find("DF07", TLV)) && Funs.TLV_Find("DF07", TLV).equals("04") ){
				String newTLV  = Funs.New_TLV("9F06",Funs.TLV_Find("9F06", TLV))+
						Funs.New_TLV("DF33",Funs.TLV_Find("9F22", TLV))+
						Funs.New_TLV("DF34",Funs.TLV_Find("DF02", TLV));
				newTLV = Funs.New_TLV("7F11", newTLV);
				LOG.d("nfclog","updateCAPK_TLV_SM:" + newTLV);
				byte[] capk = Funs.StrToHexByte(newTLV);
				int ret = PayPassApiJni.NativeUpdateCapkSM(capk, capk.length);
				return ret == 0?true:false;
			}

			if(TextUtils.isEmpty(Funs.TLV_Find("DF04", TLV)))
			{
				LOG.d("nfclog","updateCAPK_TLV Miss TAG!!!");
				return false;
			}
			// DF07 is removed before the values are looked up again; the rebuilt TLV carries only
			// the four renamed tags.
			String s = Funs.Remove_TLV("DF07", TLV);
			String newTLV  = Funs.New_TLV("9F06",Funs.TLV_Find("9F06", s))+
					Funs.New_TLV("DF33",Funs.TLV_Find("9F22", s))+
					Funs.New_TLV("DF34",Funs.TLV_Find("DF02", s))+
					Funs.New_TLV("DF35",Funs.TLV_Find("DF04", s));

			newTLV = Funs.New_TLV("7F11", newTLV);
			LOG.d("nfclog","updateCAPK_TLV:" + newTLV);
			byte[] capk = Funs.StrToHexByte(newTLV);
			int ret = PayPassApiJni.NativeUpdateCAPK(capk, capk.length);
			return ret == 0?true:false;
		}
	}

	/**
	 * Same as the table form of updateCAPK without the Exponent, loaded with flag 4.
	 */
	public boolean updateCAPK_SM(Hashtable<String, String> data) {
		CapkData capkData = new CapkData();
		if (true == data.containsKey("Rid")) {
			capkData.setStrRid_9F06(data.get("Rid"));
		}else{
			return false;
		}
		if (true == data.containsKey("Index")) {
			capkData.setStrIndex_DF33(data.get("Index"));
		}else{
			return false;
		}
		if (true == data.containsKey("Modulus")) {
			capkData.setStrMode_DF34(data.get("Modulus"));
		}else{
			return false;
		}
		boolean blRet = updateCAPK(4, capkData.formTLVFormat());
		LOG.d("emvlog","NFC updateCAPK_SM: " + blRet);
		return blRet;
	}

	/**
	 * optFlag 1 adds a key, 2 deletes one (RID and index, as getCAPKList lists them), 3 clears all,
	 * 4 adds an SM key; any other flag returns
	 * false. As in updateAID, hex text becomes one byte per two characters.
	 */
	public boolean updateCAPK(int optFlag, String capk) {
		int iRet = -1;
		byte[] Asc;
		byte[] bcd;
		if (optFlag == 1) {
			Asc = capk.getBytes();
			bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			iRet = PayPassApiJni.NativeUpdateCAPK(bcd, bcd.length);
		} else if (optFlag == 2) {
			Asc = capk.getBytes();
			bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			// The second argument is the last decoded byte as a value from 0 to 255, so text
			// ending in F3 gives 243.
			iRet = PayPassApiJni.NativeDeleteCAPK(bcd, bcd[bcd.length - 1] & 0xff);
		} else if (optFlag == 3) {
			iRet = PayPassApiJni.NativeCAPKClear();
		} else if (optFlag == 4) {
			Asc = capk.getBytes();
			bcd = new byte[Asc.length / 2];
			Funs.AscToBcd(bcd, Asc, Asc.length);
			iRet = PayPassApiJni.NativeUpdateCapkSM(bcd, bcd.length);
		}
		boolean blRet = iRet == 0;
		if (!blRet) {
			LOG.e("emvlog","iRet =%d" + iRet);
		}
		return blRet;
	}

	/**
	 * The native call fills a 1024-byte buffer with entries each ended by CR LF (0x0D 0x0A) and
	 * returns how many there are. Each pass finds the next separator from index_start, copies the
	 * bytes before it, adds them as hex, and moves past the two separator bytes. For A1 B2 C3 D4
	 * E5 0D 0A the separator is at 5, the entry is five bytes and the next search starts at 7. A
	 * missing separator stops the loop early. Each entry must be at most 50 bytes, the size of
	 * tmpByte.
	 */
	public List<String> getAIDList() {
		List<String> list = new ArrayList<String>();
		byte[] retByte = new byte[1024];
		int index_start = 0;
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		// Only the first two bytes are used, since findSub is told the pattern length is 2.
		subByte[0] = 0x0D;
		subByte[1] = 0x0A;
		int appnum = PayPassApiJni.getAIDList(retByte);
		LOG.d("nfctag","AID List:" + Funs.bytesToHexString(retByte));
		for(int i = 0; i < appnum; i++){
			int index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if(index_end == -1){
				break;
			}
			int appnamelen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
			byte[] appByte = new byte[appnamelen];
			System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);
			index_start = index_start + appnamelen + 2;
			list.add(Funs.bytesToHexString(appByte));
		}
		return list;
	}

	/**
	 * A null from the native side becomes an empty list, so callers get a list in both cases;
	 * getCAPKDetail below follows the same rule.
	 */
	public List<ContactlessAidData> getAIDDetail(){
		List<ContactlessAidData> list = PayPassApiJni.getAIDDetail();
		if(list == null){
			return new ArrayList<ContactlessAidData>();
		}else {
			return list;
		}
	}

	public List<CAPK> getCAPKDetail(){
		List<CAPK> list = PayPassApiJni.getCAPKDetail();
		if(list == null){
			return new ArrayList<CAPK>();
		}else {
			return list;
		}
	}

	/**
	 * Reads key entries like getAIDList, but each entry is taken as a five-byte RID followed by a
	 * one-byte index; the separator only marks where the next entry starts. For 11 22 33 44 55 07
	 * 0D 0A the table holds RID 1122334455 and Index 07, and the next search starts at 8.
	 */
	public List<Hashtable<String, String>> getCAPKList() {
		List<Hashtable<String,String>> list = new ArrayList<Hashtable<String,String>>();
		byte[] retByte = new byte[1024];
		int index_start = 0;
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		subByte[0] = 0x0D;
		subByte[1] = 0x0A;
		int capknum = PayPassApiJni.getCAPKList(retByte);
		for(int i = 0; i < capknum; i++){
			int index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if(index_end == -1){
				break;
			}
			int appnamelen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start, tmpByte, 0, 5);
			byte[] appByte = new byte[5];
			System.arraycopy(tmpByte, 0, appByte, 0, 5);
			Hashtable<String,String> capk = new Hashtable<String,String>();
			capk.put("RID",Funs.bytesToHexString(appByte));

			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start + 5, tmpByte, 0, 1);
			byte[] ridByte = new byte[1];
			System.arraycopy(tmpByte, 0, ridByte, 0, 1);

			capk.put("Index",Funs.bytesToHexString(ridByte));
			index_start = index_start + appnamelen + 2;
			list.add(capk);
		}
		return list;
	}

	public void LogOutEnable(int enable) {
		PayPassApiJni.NativeLogOutEnable(enable);
	}

	/**
	 * Builds the terminal parameter TLVs and loads them with NativeSetTermPara, returning its
	 * result. Tags guarded by an equals("") check are left out when empty; the others are written
	 * even when empty, with length 00. The getters must not return null. The whole is wrapped in a
	 * 7F00 TLV whose length form depends on the total size.
	 */
	public int setTermPara(TermParaData termPara) {
		String strTemp;
		String strTermPara = "";
		String Shi, Ge;
		String strLen;
		if (!termPara.getTermCode_9F1A().equals("")) {
            strTemp = termPara.getTermCode_9F1A();
			strTermPara += "9F1A";
			// The length is written as hex digits: below 16 bytes a 0 is prepended, so 3 bytes
			// gives 03; from 16 bytes the quotient and remainder by 16 are written, so 20 bytes
			// gives 1 and 4, that is 14. From 256 bytes the quotient alone needs two digits, so
			// 256 gives 100. Every block below follows the same steps.
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
				Shi = Integer.toHexString(strTemp.length()/2/16);
				Ge = Integer.toHexString(strTemp.length()/2%16);
				strTermPara += Shi;
				strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

        strTemp = termPara.getTermTpye_9F35();
        strTermPara += "9F35";
        if (strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length()/2/16);
            Ge = Integer.toHexString(strTemp.length()/2%16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        strTemp = termPara.getTermCap_9F33();
        strTermPara += "9F33";
        if (strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length()/2/16);
            Ge = Integer.toHexString(strTemp.length()/2%16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        strTemp = termPara.getTermAddCap_9F40();
        strTermPara += "9F40";
        if (strTemp.length() / 2 < 16){
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length()/2/16);
            Ge = Integer.toHexString(strTemp.length()/2%16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        strTemp = termPara.getPosEntryMode_9F39();
        strTermPara += "9F39";
        if (strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length()/2/16);
            Ge = Integer.toHexString(strTemp.length()/2%16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        strTemp = termPara.getAcquirerIdentifier_9F01();
        strTermPara += "9F01";
        if (strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length()/2/16);
            Ge = Integer.toHexString(strTemp.length()/2%16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        strTemp = termPara.getIFDsn_9F1E();
        strTermPara += "9F1E";
        if (strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length()/2/16);
            Ge = Integer.toHexString(strTemp.length()/2%16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;
		// The 9F1E bytes are also stored through UROPElibJni.CCsetIFD; GetEmvCLTagValue and the
		// card-data builders read 9F1E back from there, not from the kernel.
		UROPElibJni.CCsetIFD(Funs.StrToHexByte(strTemp), strTemp.length()/2);

        strTemp = termPara.getMerchantCategoryCode_9F15();
        strTermPara += "9F15";
        if(strTemp.length() / 2 < 16) {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length()/2/16);
            Ge = Integer.toHexString(strTemp.length()/2%16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        strTemp = termPara.getMerchantIdentifier_9F16();
        strTermPara += "9F16";
        if(strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length() / 2 / 16);
            Ge = Integer.toHexString(strTemp.length() / 2 % 16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        strTemp = termPara.getMerchantName_9F4E();
        strTermPara += "9F4E";
        if(strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length() / 2 / 16);
            Ge = Integer.toHexString(strTemp.length() / 2 % 16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        strTemp = termPara.getTerminalId_9F1C();
        strTermPara += "9F1C";
        if (strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length() / 2 / 16);
            Ge = Integer.toHexString(strTemp.length() / 2 % 16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

        if (!termPara.getTag_5F36().equals("")) {
            strTemp = termPara.getTag_5F36();
			strTermPara += "5F36";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
				Shi = Integer.toHexString(strTemp.length()/2/16);
				Ge = Integer.toHexString(strTemp.length()/2%16);
				strTermPara += Shi;
				strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

        if (!termPara.getTag_9F928144().equals("")) {
            strTemp = termPara.getTag_9F928144();
			strTermPara += "9F928144";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }
        if (!termPara.getTag_9F928145().equals("")) {
            strTemp = termPara.getTag_9F928145();
			strTermPara += "9F928145";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }
        if (!termPara.getTag_9F928146().equals("")) {
            strTemp = termPara.getTag_9F928146();
			strTermPara += "9F928146";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

		strTemp = termPara.getTag_LongTapTimeout_9F928127();
		strTermPara += "9F928127";
		if (strTemp.length() / 2 < 16) {
			strTermPara += "0";
			strTermPara += Integer.toHexString(strTemp.length() / 2);
		} else {
			Shi = Integer.toHexString(strTemp.length()/2/16);
			Ge = Integer.toHexString(strTemp.length()/2%16);
			strTermPara += Shi;
			strTermPara += Ge;
		}
		strTermPara += strTemp;

	    if (!termPara.getTag_9F928401().equals("")) {
            strTemp = termPara.getTag_9F928401();
			strTermPara += "9F928401";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

        if (!termPara.getTag_9F928402().equals("")) {
            strTemp = termPara.getTag_9F928402();
			strTermPara += "9F928402";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

        if (!termPara.getTag_9F928403().equals("")) {
            strTemp = termPara.getTag_9F928403();
			strTermPara += "9F928403";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }
        if (!termPara.getTag_9F928408().equals("")) {
            strTemp = termPara.getTag_9F928408();
			strTermPara += "9F928408";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

        if (!termPara.getTag_9F928158().equals("")) {
            strTemp = termPara.getTag_9F928158();
			strTermPara += "9F928158";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

        strTemp = termPara.getTag_DF69();
        strTermPara += "DF69";
        if (strTemp.length() / 2 < 16) {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        } else {
            Shi = Integer.toHexString(strTemp.length()/2/16);
            Ge = Integer.toHexString(strTemp.length()/2%16);
            strTermPara += Shi;
            strTermPara += Ge;
        }
		strTermPara += strTemp;

		if (!termPara.getTag_DF7F().equals("")) {
            strTemp = termPara.getTag_DF7F();
			strTermPara += "DF7F";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
		}

        if (!termPara.getTag_DF04().equals("")) {
            strTemp = termPara.getTag_DF04();
			strTermPara += "DF04";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

        if (!termPara.getTag_DF08().equals("")) {
            strTemp = termPara.getTag_DF08();
			strTermPara += "DF08";
			if (strTemp.length() / 2 < 16) {
				strTermPara += "0";
				strTermPara += Integer.toHexString(strTemp.length() / 2);
			} else {
                Shi = Integer.toHexString(strTemp.length()/2/16);
                Ge = Integer.toHexString(strTemp.length()/2%16);
                strTermPara += Shi;
                strTermPara += Ge;
			}
			strTermPara += strTemp;
        }

		// Outer length in hex: 40 bytes gives 40/16 = 2 and 40%16 = 8, so the string starts
		// "7F0028". From 128 bytes an 81 prefix is inserted, so 200 bytes gives "7F0081c8", and
		// above 255 bytes 82 and four digits.
		if (strTermPara.length() / 2 < 128) {
			strTemp = "7F00";
			Shi = Integer.toHexString((strTermPara.length() / 2) / 16);
			Ge = Integer.toHexString((strTermPara.length() / 2) % 16);
			strLen = Shi;
			strLen += Ge;
			strTermPara = strTemp + strLen + strTermPara;
		} else {
			// For 300 bytes, 300 / 16 = 18 gives 12 and 300 % 16 = 12 gives c, so the prefix
			// 7F00820 plus 12c reads 7F0082012c.
			strTemp = strTermPara.length() / 2 > 255 ? "7F00820" : "7F0081";
			Shi = Integer.toHexString((strTermPara.length() / 2) / 16);
			Ge = Integer.toHexString((strTermPara.length() / 2) % 16);
			strLen = Shi;
			strLen += Ge;
			strTermPara = strTemp + strLen + strTermPara;
		}

		LOG.d("emvlog","strTermPara:" + strTermPara);
		byte[] bTermPara = Funs.StrToHexByte(strTermPara);
		// Returns the native result unchanged.
		return PayPassApiJni.NativeSetTermPara(bTermPara, bTermPara.length);
	}

	public void onReturnNfcCardData(Hashtable<String, String> hashtable) {
		if (mPayPassListener != null) {
			mPayPassListener.onReturnNfcCardData(hashtable);
		}
	}

	/**
	 * Writes the amounts and transaction type into the shared parameter table, putting "0", "0"
	 * and "00" in place of nulls and leaving the currency out when it is null, then runs
	 * startNfcKernel on a new thread. It returns true at once, before the kernel runs; results
	 * come through the callbacks. The writes land in the table passed to setTransParams.
	 */
	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, String transactionType) {
		if(amount != null){
			mEmvTransParams.put("amount", amount);
		}else {
			mEmvTransParams.put("amount","0");
		}
		if(cashbackAmount != null){
			mEmvTransParams.put("cashbackAmount", cashbackAmount);
		}else {
			mEmvTransParams.put("cashbackAmount","0");
		}
		if(transactionType != null){
			mEmvTransParams.put("transactionType", transactionType);
		}else {
			mEmvTransParams.put("transactionType","00");
		}
		if(currencyCode != null){
			mEmvTransParams.put("currencyCode", currencyCode);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				startNfcKernel(mEmvTransParams);
				LOG.d("emvlog","setAmount----------end");
			}
		}).start();
		return true;
	}

	/**
	 * Turns the parameter table into a PayPassTransData and calls processPayPassKernel. The text
	 * keys amount and cashbackAmount win over the Ex keys, which carry a long parsed from decimal
	 * text, an empty Ex value giving 0. Values must be Strings, as they are cast.
	 */
	public void startNfcKernel(Hashtable<String, Object> transParams) {
		PayPassTransData transData = new PayPassTransData();
		if(transParams.containsKey("cashbackAmount")){
			transData.setlAmountBack((String) transParams.get("cashbackAmount"));
		}else if(transParams.containsKey("cashbackAmountEx")){
			String cashAmt = (String) transParams.get("cashbackAmountEx");
			if(!TextUtils.isEmpty(cashAmt)){
				transData.setLongAountBack(Long.parseLong(cashAmt));
			}else {
				transData.setLongAountBack(0L);
			}
		}else {
			transData.setlAmountBack(null);
		}

		if(transParams.containsKey("transactionType")){
			String transty = (String) transParams.get("transactionType");
			// Only the first two characters are read, as hex: "00" gives 0 and "20" gives 32. The
			// text must have at least two characters.
			transData.setbTranstype((byte) Integer.parseInt(transty.substring(0, 2), 16));
		}else {
			transData.setbTranstype(0);
		}

		// A 0 is put in front of the first three characters and the four are packed by
		// Funs.AscToBcd into two bytes, so 123 becomes 0123, bytes 01 23, which Funs.BytesToInt
		// then reads as an int. The code must have at least three characters.
		if(transParams.containsKey("currencyCode")){
			byte[] TransCurrCode =new byte[2];
			String strCur = (String) transParams.get("currencyCode");
			byte[] srtbyte = strCur.getBytes();
			byte[] tmpCode = new byte[6];
			tmpCode[0] = 0x30;
			for (int i = 0; i < 3; i++){
				tmpCode[i+1] = srtbyte[i];
			}
			Funs.AscToBcd(TransCurrCode, tmpCode, 4);
			transData.setTransCurrCode( Funs.BytesToInt(TransCurrCode));
		}

		if(transParams.containsKey("amount")){
			transData.setlAmount((String) transParams.get("amount"));
		}else if(transParams.containsKey("amountEx")){
			String Amt = (String) transParams.get("amountEx");
			if(!TextUtils.isEmpty(Amt)){
				transData.setLongAmount(Long.parseLong(Amt));
			}else {
				transData.setLongAmount(0L);
			}
		}else {
			transData.setlAmount(null);
		}

		// Only true sets DRL support; false or absence leaves the value PayPassTransData starts
		// with.
		if(transParams.containsKey("supportDRL")) {
			if ((boolean) transParams.get("supportDRL")) {
				transData.setbSupportDRL(0x01);
			}
		}

		// The timeout must be a String of decimal digits, parsed by Integer.valueOf.
		if(transParams.containsKey("checkCardTimeout")){
			transData.setiCheckCardTimeouts(Integer.valueOf((String) transParams.get("checkCardTimeout")));
		}
		processPayPassKernel(transData);
	}

	public int getCardType() {
		return PayPassApiJni.GetCardType();
	}

	/**
	 * Chooses a device index from the model name and the project system property, then asks the
	 * kernel for the version of the given kernel ID under that index. Built-in defaults stand in
	 * when the Build values are empty, and a model with no index returns an empty string without a
	 * native call.
	 */
	public String getNFCLibVers(byte KernelID) {
		int imode;
		String model = "i9100";
		String AndroidVer = "12";
		if (!TextUtils.isEmpty(Build.MODEL)) {
			model = android.os.Build.MODEL;
		}
		if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
			AndroidVer = android.os.Build.VERSION.RELEASE;
		}

		if (!TextUtils.isEmpty(android.os.Build.MODEL)) {
			model = android.os.Build.MODEL;
			Log.d("emvlog", "model name:" + model);
		}
		String projectName = SystemProperties.getSystemProperty("pwv.project", "");
		Log.d("emvlog","Project name:" + projectName);
		if(!TextUtils.isEmpty(projectName)) {
			projectName = projectName.toUpperCase();

			// Matches are by substring on the upper-cased property, so the two longer codes are
			// tested before the shorter code they contain; reversing that order would send them to
			// the wrong model.
			if (projectName.contains("SQ29")) {
				model = "i9100";
			} else if (projectName.contains("SQ27")) {
				model = "i9000S";
			} else if (projectName.contains("SQ28")) {
				model = "i2000";
			} else if (projectName.contains("SQ65B") || projectName.contains("SQ65F")) {
				model = "i5300";
			} else if (projectName.contains("SQ65")) {
				model = "i5000";
			}else if (projectName.contains("SQ68")) {
				model = "i9200";
			}else if (projectName.contains("SQ69")) {
				model = "i9600";
			}

		}

		// The first two tests also need the Android release to contain 8.1; they come before the
		// model-only tests, which would otherwise catch the same models.
		if (model.contains("i9100") && AndroidVer.contains("8.1")) {
			imode = 0;
		} else if (model.contains("i9000S") && AndroidVer.contains("8.1")) {
			imode = 1;
		} else if (model.contains("i2000")) {
			imode = 2;
		} else if (model.contains("i9100")) {
			imode = 3;
		} else if (model.contains("i9000S")) {
			imode = 4;
		} else if (model.contains("i5000")) {
			imode = 5;
		}else if (model.contains("i9200")) {
			imode = 7;
		} else if (model.contains("i5300")) {
			imode = 8;
		} else if (model.contains("i9600")) {
			imode = 9;
		}else {
			return "";
		}

		byte[] bvers = new byte[100];
		int len;
		// The returned length is used directly to build the string from the 100-byte buffer.
		len = PayPassApiJni.GetKernelVersion(KernelID, imode, bvers);
		String buff = new String(bvers, 0, len);
		LOG.d("emvlog","version:" + buff);
		return buff;
	}
	public String getL1CertVers(String type) {
		return PayPassApiJni.NativeGetL1CertVersion(type.getBytes());
	}

	/**
	 * A null TLV is allowed and sent with length 0; requestFinalSelect relies on this when no
	 * listener is set.
	 */
	public void sendFinlaSelect(byte[] updateTlv) {
		int tlvlen = 0;
		if(updateTlv != null){
			tlvlen = updateTlv.length;
		}
		PayPassApiJni.NativeFinalSelect(updateTlv, tlvlen);
	}

	/**
	 * Reads a fixed list of tags from the kernel and builds one continuous hex string of tag,
	 * length and value with no separators, then adds 9F1E from the UROPElibJni store. With the
	 * track and KSN it goes to the listener under EMVDATA, KSN and TRACKDATA. Returns -1 without
	 * calling the listener when nothing was read, else 0. A tag 9F02 with six value bytes comes
	 * out as 9F0206 followed by twelve hex digits.
	 */
	private int returnNfcCardData() {
		byte[] bsTags = new byte[] { (byte) 0x9f, (byte) 0x02, (byte) 0x9f, (byte) 0x03, (byte) 0x9f, (byte) 0x26,
				(byte) 0x5f, (byte) 0x24, (byte) 0x82, (byte) 0x50, (byte) 0x5f, (byte) 0x34, (byte) 0x9f, (byte) 0x36,
				(byte) 0x9f, (byte) 0x07, (byte) 0x9f, (byte) 0x09, (byte) 0x9f, (byte) 0x27, (byte) 0x9f, (byte) 0x34,
				(byte) 0x84, (byte) 0x9f, (byte) 0x10, (byte) 0x9f, (byte) 0x33, (byte) 0x9f, (byte) 0x1a, (byte) 0x9f,
				(byte) 0x35, (byte) 0x95, (byte) 0x9f, (byte) 0x53, (byte) 0x5f, (byte) 0x2a, (byte) 0x9a, (byte) 0x9c,
				(byte) 0x9f, (byte) 0x37, (byte) 0x9f, (byte) 0x41, (byte) 0x9f, (byte) 0x63, (byte) 0x98, (byte) 0x4F,
				(byte) 0x5f, (byte) 0x20, (byte) 0x9f, (byte) 0x1d, (byte) 0x9f, (byte) 0x6e, (byte) 0x9f, (byte) 0x24,
				(byte) 0xdf, (byte) 0x7c, (byte) 0x9f, (byte) 0x06, (byte) 0x9f, (byte) 0x11, (byte) 0x9f, (byte) 0x12,
				(byte) 0x9f, (byte) 0x19, (byte) 0x9f, (byte) 0x4c, (byte) 0x9f, (byte) 0x70, (byte) 0xdf, (byte) 0x70,
				(byte) 0xdf, (byte) 0x71, (byte) 0xdf, (byte) 0x74 };
		LOG.i("emvlog","getNfcCardData----");
		byte[] bsTlvs = new byte[1024];
		byte[] tmptag = new byte[10], tmptag2 = new byte[10], tmplen = new byte[10];
		byte[] bVal;
		byte[] tlvDataBcd = new byte[256];
		byte[] tlvDataAsc = new byte[512];

		int[] iTags = new int[bsTags.length];
		int iTagsLen = byteToInt(bsTags, iTags);

		int iBufferLen = 0;
		for (int i = 0; i < iTagsLen; i++) {
			bVal = new byte[256];
			int len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
			if (len > 0 && len < 256) {
				// Every tag in this list is one or two bytes, so these two cases cover them; 0x82
				// is written as 82, two characters.
				if (iTags[i] > 0xff) {
					tmptag[0] = (byte) (((iTags[i] >> 8) & 0xff));
					tmptag[1] = (byte) ((0xff & (iTags[i] >> 0)));
					Funs.BcdToAsc(tmptag2, tmptag, 4);
					System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
					iBufferLen += 4;
				} else {
					tmptag[0] = (byte) ((iTags[i] & 0xff));
					Funs.BcdToAsc(tmptag2, tmptag, 2);
					System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
					iBufferLen += 2;
				}

				// The length byte is written as two hex digits as well.
				tmplen[0] = (byte) (len & 0xff);
				Funs.BcdToAsc(tmptag2, tmplen, 2);
				System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
				iBufferLen += 2;

				System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xff);
				Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xff) * 2);
				System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xff) * 2);
				iBufferLen += ((len & 0xff) * 2);
			}
		}

		// tmptag is reused with 9F, 1E and the length in its first three bytes, giving six hex
		// digits such as 9F1E08 for eight bytes.
		bVal = new byte[256];
		int len = UROPElibJni.CCgetIFD(bVal);
		if (len > 0 && len < 256) {
			tmptag[0] = (byte) (0x9f);
			tmptag[1] = (byte) (0x1e);
			tmptag[2] = (byte) len;
			Funs.BcdToAsc(tmptag2, tmptag, 6);
			System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 6);
			iBufferLen += 6;

			System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xff);
			Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xff) * 2);
			System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xff) * 2);
			iBufferLen += ((len & 0xff) * 2);
		}
		if(iBufferLen == 0){
			return -1;
		}
		byte[] track = new byte[200];
		int[] tracklen = new int[2];
		byte[] ksn = new byte[20];
		// Only a contactless read fills the track and KSN; for other interface types TRACKDATA is
		// empty because tracklen[0] stays 0.
		if (EmvApi.g_CardInterfaceType == 1) {
			PayPassApiJni.NativeGetEncryptEmvTrack(track, tracklen, ksn);
		} else if (EmvApi.g_CardInterfaceType == 2) {
			tracklen[0] = 0;
		}

		// The whole buffer is converted and then cut to the written length.
		String strdataold = new String(bsTlvs);
		String strdata = strdataold.substring(0, iBufferLen);
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("EMVDATA", strdata);
		data.put("KSN", Funs.bytes2HexString(ksn, 10));
		data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
		LOG.i("emvlog","onReturnNfcCardData");

		onReturnNfcCardData(data);
		return 0;
	}

	/**
	 * Builds "TAG=VALUE, " text from the same fixed tag list plus 9F1E, asks the contactless
	 * kernel for a formatted track, encrypts that track with EncryptUtil.encryptWithPEK under key
	 * set KeySetNum, and returns EMVDATA, KSN and TRACKDATA. Each failure, whether no tag read, a
	 * non-zero track result or a failed encryption, returns the empty table. EMVDATA is
	 * upper-cased as a whole, raw text values included.
	 */
	public Hashtable<String, String> getField55ForJIO(int KeySetNum) {
		byte[] bsTags = new byte[] { (byte) 0x9f, (byte) 0x02, (byte) 0x9f, (byte) 0x03, (byte) 0x9f, (byte) 0x26,
				(byte) 0x5f, (byte) 0x24, (byte) 0x82, (byte) 0x50, (byte) 0x5f, (byte) 0x34, (byte) 0x9f, (byte) 0x36,
				(byte) 0x9f, (byte) 0x07, (byte) 0x9f, (byte) 0x09, (byte) 0x9f, (byte) 0x27, (byte) 0x9f, (byte) 0x34,
				(byte) 0x84, (byte) 0x9f, (byte) 0x10, (byte) 0x9f, (byte) 0x33, (byte) 0x9f, (byte) 0x1a, (byte) 0x9f,
				(byte) 0x35, (byte) 0x95, (byte) 0x9f, (byte) 0x53, (byte) 0x5f, (byte) 0x2a, (byte) 0x9a, (byte) 0x9c,
				(byte) 0x9f, (byte) 0x37, (byte) 0x9f, (byte) 0x41, (byte) 0x9f, (byte) 0x63, (byte) 0x98, (byte) 0x4F,
				(byte) 0x5f, (byte) 0x20, (byte) 0x9f, (byte) 0x1d, (byte) 0x9f, (byte) 0x6e, (byte) 0x9f, (byte) 0x24,
				(byte) 0xdf, (byte) 0x7c, (byte) 0x9f, (byte) 0x06, (byte) 0x9f, (byte) 0x11, (byte) 0x9f, (byte) 0x12,
				(byte) 0x9f, (byte) 0x19, (byte) 0x9f, (byte) 0x4c, (byte) 0x9f, (byte) 0x70, (byte) 0xdf, (byte) 0x70,
				(byte) 0xdf, (byte) 0x71, (byte) 0xdf, (byte) 0x74 };
		byte[] bsTlvs = new byte[1024];
		byte[] tmptag = new byte[10], tmptag2 = new byte[10];
		byte[] bVal;
		byte[] tlvDataBcd = new byte[256];
		byte[] tlvDataAsc = new byte[512];
		byte[] track = new byte[200];
		int[] tracklen = new int[2];
		byte[] entrack = new byte[200];
		int[] entracklen = new int[2];
		byte[] ksn = new byte[20];
		int[] ksnlen = new int[2];
		int ret;
		String strdata;
		Hashtable<String, String> mBundle = new Hashtable<String, String>();

		int[] iTags = new int[bsTags.length];
		int iTagsLen = byteToInt(bsTags, iTags);

		int iBufferLen = 0;
		for (int i = 0; i < iTagsLen; i++) {
			bVal = new byte[256];
			int len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
			if (len > 0 && len < 256) {
				// Tags are printed as four hex digits, single-byte tags with a leading 00, so 0x82
				// prints as 0082.
				if (iTags[i] > 0xff) {
					tmptag[0] = (byte) (((iTags[i] >> 8) & 0xff));
					tmptag[1] = (byte) ((iTags[i] >> 0) & 0xff);
				} else {
					tmptag[0] = 0;
					tmptag[1] = (byte) (iTags[i] & 0xff);
				}
				Funs.BcdToAsc(tmptag2, tmptag, 4);
				System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
				iBufferLen += 4;
				bsTlvs[iBufferLen] = '=';
				iBufferLen++;

				System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xff);
				// Tags 0x50 and 0x5F20 are copied byte for byte; all other values become two hex
				// characters per byte. The 9F1E value below is copied raw as well.
				if ((iTags[i] != 0x50) && (iTags[i] != 0x5f20)) {
					Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xff) * 2);
					System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xff) * 2);
					iBufferLen += ((len & 0xff) * 2);
				} else {
					System.arraycopy(tlvDataBcd, 0, bsTlvs, iBufferLen, len & 0xff);
					iBufferLen += (len & 0xff);
				}

				bsTlvs[iBufferLen] = ',';
				iBufferLen++;
				bsTlvs[iBufferLen] = 0x20; // space
				iBufferLen++;
			}
		}
		bVal = new byte[256];
		int len = UROPElibJni.CCgetIFD(bVal);
		if (len > 0 && len < 256) {
			tmptag[0] = (byte) (0x9f);
			tmptag[1] = (byte) (0x1e);
			Funs.BcdToAsc(tmptag2, tmptag, 4);
			System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
			iBufferLen += 4;
			bsTlvs[iBufferLen] = '=';
			iBufferLen++;

			System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xff);
			System.arraycopy(tlvDataBcd, 0, bsTlvs, iBufferLen, len & 0xff);
			iBufferLen += (len & 0xff);

			bsTlvs[iBufferLen] = ',';
			iBufferLen++;
			bsTlvs[iBufferLen] = 0x20; // space
			iBufferLen++;
		}
		if(iBufferLen == 0){
			return mBundle;
		}
		// For interface type 2 the track length is 0 and encryption runs on an empty track.
		if (EmvApi.g_CardInterfaceType == 1) {
			ret = PayPassApiJni.GetFormatEmvTrack(track, tracklen);
			LOG.d("nfclog","GetFormatEmvTrack ret:" + ret);
			if (ret != 0) {
				return mBundle;
			}
			LOG.d("nfclog","GetFormatEmvTrack len:" + tracklen[0]);
		} else if (EmvApi.g_CardInterfaceType == 2) {
			tracklen[0] = 0;
		}

		String strdataold = new String(bsTlvs);
		strdata = strdataold.substring(0, iBufferLen);
		LOG.d("nfclog","EMVDATA:" + strdata);

		// The track and its length go in; the encrypted track, its length and the KSN come back in
		// the arrays.
		ret = EncryptUtil.encryptWithPEK(0x03, KeySetNum, track, tracklen[0], entrack, entracklen, ksn, ksnlen);
		LOG.i("nfclog","encryptWithPEK ret:" + ret);
		if (ret == 0) {
			strdata += "00C0=";
			strdata += Funs.bytes2HexString(ksn, 10);
			strdata += ", 00C2=";
			strdata += Funs.bytes2HexString(entrack, entracklen[0]);
			LOG.d("nfclog","KSN:" + Funs.bytes2HexString(ksn, 10));
			LOG.d("nfclog","TRACKDATA:" + Funs.bytes2HexString(entrack, entracklen[0]));
			mBundle.put("EMVDATA", strdata.toUpperCase());
			mBundle.put("KSN", Funs.bytes2HexString(ksn, 10));
			mBundle.put("TRACKDATA", Funs.bytes2HexString(entrack, entracklen[0]).toUpperCase());

			return mBundle;
		}
		return mBundle;
	}

	/**
	 * Builds the same continuous hex TLV string as returnNfcCardData from a shorter tag list and
	 * fetches the encrypted track; returns -1 when nothing was read and 0 otherwise.
	 */
	private int returnOnlineCardData(EmvListener PayPassListener) {
		byte[] bsTags = new byte[] { (byte) 0x9f, (byte) 0x02, (byte) 0x9f, (byte) 0x03, (byte) 0x9f, (byte) 0x26,
				(byte) 0x5f, (byte) 0x24, (byte) 0x82, (byte) 0x50, (byte) 0x5f, (byte) 0x34, (byte) 0x9f, (byte) 0x36,
				(byte) 0x9f, (byte) 0x07, (byte) 0x9f, (byte) 0x09, (byte) 0x9f, (byte) 0x27, (byte) 0x9f, (byte) 0x34,
				(byte) 0x84, (byte) 0x9f, (byte) 0x10, (byte) 0x9f, (byte) 0x33, (byte) 0x9f, (byte) 0x1a, (byte) 0x9f,
				(byte) 0x35, (byte) 0x95, (byte) 0x9f, (byte) 0x53, (byte) 0x5f, (byte) 0x2a, (byte) 0x9a, (byte) 0x9c,
				(byte) 0x9f, (byte) 0x37, (byte) 0x9f, (byte) 0x41, (byte) 0x9f, (byte) 0x63, (byte) 0x98, (byte) 0x4F,
				(byte) 0x5f, (byte) 0x20, (byte) 0x9f, (byte) 0x1d, (byte) 0x9f, (byte) 0x6e, (byte) 0x9f, (byte) 0x24,
				(byte) 0xdf, (byte) 0x7c, (byte) 0x9f, (byte) 0x06 };
		LOG.i("emvlog","returnOnlineCardData----");
		byte[] bsTlvs = new byte[1024];
		byte[] tmptag = new byte[10], tmptag2 = new byte[10], tmplen = new byte[10];
		byte[] bVal;
		byte[] tlvDataBcd = new byte[256];
		byte[] tlvDataAsc = new byte[512];

		int[] iTags = new int[bsTags.length];
		int iTagsLen = byteToInt(bsTags, iTags);

		int iBufferLen = 0;
		for (int i = 0; i < iTagsLen; i++) {
			bVal = new byte[256];
			int len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
			if (len > 0 && len < 256) {
				if (iTags[i] > 0xff) {
					tmptag[0] = (byte) (((iTags[i] >> 8) & 0xff));
					tmptag[1] = (byte) ((0xff & (iTags[i] >> 0)));
					Funs.BcdToAsc(tmptag2, tmptag, 4);
					System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 4);
					iBufferLen += 4;
				} else {
					tmptag[0] = (byte) ((iTags[i] & 0xff));
					Funs.BcdToAsc(tmptag2, tmptag, 2);
					System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
					iBufferLen += 2;
				}

				tmplen[0] = (byte) (len & 0xff);
				Funs.BcdToAsc(tmptag2, tmplen, 2);
				System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 2);
				iBufferLen += 2;

				System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xff);
				Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xff) * 2);
				System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xff) * 2);
				iBufferLen += ((len & 0xff) * 2);
			}
		}
		bVal = new byte[40];
		int len = UROPElibJni.CCgetIFD(bVal);
		if (len > 0 && len < 256) {
			tmptag[0] = (byte) (0x9f);
			tmptag[1] = (byte) (0x1e);
			tmptag[2] = (byte) len;
			Funs.BcdToAsc(tmptag2, tmptag, 6);
			System.arraycopy(tmptag2, 0, bsTlvs, iBufferLen, 6);
			iBufferLen += 6;

			System.arraycopy(bVal, 0, tlvDataBcd, 0, len & 0xff);
			Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, (len & 0xff) * 2);
			System.arraycopy(tlvDataAsc, 0, bsTlvs, iBufferLen, (len & 0xff) * 2);
			iBufferLen += ((len & 0xff) * 2);
		}
		if(iBufferLen == 0){
			return -1;
		}
		byte[] track = new byte[200];
		int[] tracklen = new int[2];
		byte[] ksn = new byte[20];
		PayPassApiJni.NativeGetEncryptEmvTrack(track, tracklen, ksn);

		String strdataold = new String(bsTlvs);
		String strdata = strdataold.substring(0, iBufferLen);
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("EMVDATA", strdata);
		data.put("KSN", Funs.bytes2HexString(ksn, 10));
		data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
		LOG.i("emvlog","onNFCrequestOnline");
		return 0;
	}

	/**
	 * Takes field 55 data from UROPElibJni.GetF55ForOnlineTx and the value of tag 0x57 as the
	 * track, passes them to the listener with the QpbocType text, then asks for card removal
	 * unless that text is "online pin". A failed field 55 read leaves EMVDATA empty, and a
	 * non-positive tag read leaves TRACKDATA empty.
	 */
	private int returnUPINfcCardData(String QpbocType) {
		String strdata = "";
		byte[] track = new byte[200];
		int[] tracklen = new int[2];
		byte[] ICdatas = new byte[520];
		int[] IClen = new int[2];
		byte[] ksn = new byte[20];
		int ret = UROPElibJni.GetF55ForOnlineTx(ICdatas, IClen);
		if (ret == 0) {
			strdata = Funs.bytes2HexString(ICdatas, IClen[0]);
		}

		ret = UROPElibJni.GetTlv(0x57, track);
		if (ret > 0) {
			tracklen[0] = ret;
		} else {
			tracklen[0] = 0;
		}

		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("EMVDATA", strdata);
		data.put("KSN", Funs.bytes2HexString(ksn, 10));
		data.put("TRACKDATA", Funs.bytes2HexString(track, tracklen[0]));
		data.put("QPBOCTYPE", QpbocType);

		onReturnNfcCardData(data);
		// Message ID 0 falls to the last branch of requestTipsConfirm, which maps it to
		// PLS_REMOVE_CARD and calls onNFCrequestTipsConfirm; that call also resets and reloads the
		// shared fallback fields.
		if (!QpbocType.equals("online pin")) {
			requestTipsConfirm(0, "PLS_REMOVE_CARD");
		}
		return 0;
	}

	/**
	 * Returns the tag value as hex, or null when nothing between 1 and 255 bytes was read. Tag
	 * 0x9F1E comes from the UROPElibJni store filled by setTermPara, every other tag from the
	 * kernel.
	 */
	public String GetEmvCLTagValue(int tag) {
		byte[] bVal = new byte[256];
		String valstr = null;
		int len;
		if (tag == 0x9f1e) {
			len = UROPElibJni.CCgetIFD(bVal);
			if (len > 0 && len < 256) {
				valstr = Funs.bytes2HexString(bVal, len);
			}
		} else {
			len = PayPassApiJni.NativeGetTagValue(tag, bVal);
			if (len > 0 && len < 256) {
				valstr = Funs.bytes2HexString(bVal, len);
			}
		}
		return valstr;
	}

	/**
	 * Fixed version text, logged by each constructor.
	 */
	public String getEMVjarVers() {
		return "NFC-L2-jar V2.5";
	}

	/**
	 * Kernel callback for card events and messages. IDs 11 to 19 are card-detection events handled
	 * by the if chain below and reported through onReturnCheckCardResult or onRequestSetAmount;
	 * any other ID goes to onNFCrequestTipsConfirm with the tip enum chosen by the switch. Only
	 * that last branch checks the listener for null, so SetListener must have been called.
	 */
	@Override
	public void requestTipsConfirm(int msgID, String msg) {
		ContantPara.NfcTipMessageID id = ContantPara.NfcTipMessageID.UNKNOW;
		Hashtable<String, String> hashtable = new Hashtable<>();
		boolean bGetCardNo = false;

		// Reset first so values from an earlier call do not persist when the parameter table lacks
		// the key.
		G_FallbackSwitch = 0;
		G_IsEncMagStripe = 0;
		NeedFallBackTryTimes = 3;
		G_MSRKeyIndex = 1;
		// IDs not listed map to UNKNOW; the mapping is used only by the final else branch.
		switch (msgID) {
			case 0:
				id = ContantPara.NfcTipMessageID.PLS_REMOVE_CARD;
				break;
			case 1:
				id = ContantPara.NfcTipMessageID.PLS_USE_CONTACT_IC_CARD;
				break;
			case 2:
				id = ContantPara.NfcTipMessageID.NEED_SIGNATURE;
				break;
			case 3:
				id = ContantPara.NfcTipMessageID.END_APPLICATION;
				break;
			case 4:
				id = ContantPara.NfcTipMessageID.SEE_PHONE_REMOVE_AND_PRESENT_CARD;
				break;
			case 5:
				id = ContantPara.NfcTipMessageID.DISPLAY_BALANCE;
				break;
			case 6:
				id = ContantPara.NfcTipMessageID.CARD_READ_OK;
				break;
			case 7:
				id = ContantPara.NfcTipMessageID.PLS_SECOND_TAP_CARD;
				break;
			case 8:
				id = ContantPara.NfcTipMessageID.APPLICATION_BLOCKED;
				break;
			case 9:
				id = ContantPara.NfcTipMessageID.TRY_AGAIN_RESENT_CARD;
				break;
			case 10:
				id = ContantPara.NfcTipMessageID.USE_MAG_STRIPE;
				break;
			case 20:
				id = ContantPara.NfcTipMessageID.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			case 21:
				id = ContantPara.NfcTipMessageID.TERMINATE;
				break;
			case 22:
				id = ContantPara.NfcTipMessageID.CARD_ERROR;
				break;
			case 23:
				id = ContantPara.NfcTipMessageID.PROCESSING_ERROR;
				break;
			default:
				id = ContantPara.NfcTipMessageID.UNKNOW;
				break;
		}

		// toString lets an Integer 1 or the String "1" switch fallback on; any other value leaves
		// it 0. The encrypted-stripe switch below follows the same rule.
		if (mEmvTransParams.containsKey("FallbackSwitch")) {
			String strValue = mEmvTransParams.get("FallbackSwitch").toString();
			if (strValue.equals("1")) {
				G_FallbackSwitch = 1;
			}
		}

		if (mEmvTransParams.containsKey("enableEncMagStripe")) {
			String strValue = mEmvTransParams.get("enableEncMagStripe").toString();
			if (strValue.equals("1")) {
				G_IsEncMagStripe = 1;
			}
		}

		// A number outside 0 to 4 falls back to key index 1; text that is not a number makes
		// Integer.valueOf throw.
		if (mEmvTransParams.containsKey("MSRKeyIndex")) {
			String strValue = mEmvTransParams.get("MSRKeyIndex").toString();
			G_MSRKeyIndex = Integer.valueOf(strValue);
			if (G_MSRKeyIndex < 0 | G_MSRKeyIndex > 4) {
				G_MSRKeyIndex = 1;
			}
		}
		LOG.d("emvlog","G_MSRKeyInex:" + G_MSRKeyIndex);

		// Later checks test whether this key exists, not its value, so the try limit only counts
		// when the caller set it.
		if (mEmvTransParams.containsKey("NeedFallBackTryTimes")) {
			String strValue = mEmvTransParams.get("NeedFallBackTryTimes").toString();
			NeedFallBackTryTimes = Integer.valueOf(strValue);
		} else {
			NeedFallBackTryTimes = 3;
		}
		LOG.d("emvlog","NeedFallBackTryTimes:" + NeedFallBackTryTimes);

		// Inserted card: reports entry mode 05, switches the shared interface type to contact,
		// clears the swipe counter and starts the contact flow on a new thread with the same
		// parameter table; mEmvApi comes only from the EmvApi constructor.
		if (msgID == 11) { // inserted card
			G_POSEntryMode = "05";
			hashtable.put("POSEntryMode", G_POSEntryMode);
			mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.INSERTED_CARD, hashtable);
			EmvApi.g_CardInterfaceType = 0;
			EmvApi.icoutMG = 0;
			new Thread(new Runnable() {
				@Override
				public void run() {
					mEmvApi.startEmv(mEmvTransParams);
				}
			}).start();
		} else if (msgID == 12) { // MSR
			// msg is hex text of the stripe data, decoded here to bytes.
			byte[] StripInfo = Funs.StrToHexByte(msg);
			byte[] chipTag = new byte[2];
			byte[] CardNo = new byte[25];
			// With DisableCheckMSRFormat set to 1 the stripe is returned as upper-case hex with
			// entry mode 02, skipping every format check below.
			if (mEmvTransParams.containsKey("DisableCheckMSRFormat")) {
				String strValue = mEmvTransParams.get("DisableCheckMSRFormat").toString();
				LOG.d("emvlog","DisableCheckMSRFormat:" + strValue);
				if (strValue.equals("1")) {
					Hashtable<String, String> dataout = new Hashtable<String, String>();
					dataout.put("StripInfo", Funs.bytes2HexString(StripInfo, StripInfo.length).toUpperCase());
					G_POSEntryMode = "02";
					dataout.put("POSEntryMode", G_POSEntryMode);
					mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.MSR, dataout);
					return;
				}
			}
			// Without a D2 block the swipe is reported as BAD_SWIPE.
			String hstr2 = Funs.TLV_Find("D2", msg);
			if (hstr2.equals("")) {
				LOG.d("emvlog","Not Found TRACK2");
				Hashtable<String, String> dataout = new Hashtable<String, String>();
				mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE, dataout);
				return;
			}

			// Nine bytes or fewer skips parsing; bGetCardNo stays false, so the swipe ends in
			// BAD_SWIPE below.
			int allLen = StripInfo.length;
			if (allLen > 9) {
				// Byte 1 is read as the one-byte length of the first block; past that block and
				// the next tag and length bytes, the second block's value starts at len + 4. With
				// len 32 the card number starts at byte 36.
				int len = StripInfo[1] & 0xff;
				int i = 1;
				// look for the '=' separator after the card number
				for (; i < 24; i++) {
					if (len + 4 + i <= allLen - 1) {
						// Searches for '=' (0x3D) at offsets 1 to 23 from that start. It counts as
						// a card number only when more than 11 bytes precede it: a '=' at offset
						// 16 gives a 16-digit number, one at offset 10 is rejected.
						if (StripInfo[len + 4 + i] == 0x3d) {
							if (i > 11) {
								bGetCardNo = true;
							}
							break;
						}
					} else {
						break;
					}
				}
				if (bGetCardNo == false) {
					LOG.d("emvlog","Not Found CARD NUMBER");
					Hashtable<String, String> dataout = new Hashtable<String, String>();
					mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE, dataout);
					return;
				}
				// The service code is 5 bytes past '=': one for '=' and four for the expiry. With
				// len 32 and i 16 it sits at 32 + 4 + 16 + 5 = 57 and must lie inside the data.
				if (len + 4 + i + 5 >= allLen) {
					LOG.d("emvlog","Not Found SERVICE CODE");
					Hashtable<String, String> dataout = new Hashtable<String, String>();
					mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE, dataout);
					return;
				}

				// Only the first service-code digit is kept; 2 or 6 sends the swipe into the
				// chip-card check below.
				chipTag[0] = StripInfo[len + 4 + i + 5];
				// CardNo has room for 25 bytes; the unused zero bytes are removed later by trim,
				// which drops characters up to the space.
				System.arraycopy(StripInfo, len + 4, CardNo, 0, i);
			}

			LOG.i("emvlog","G_FallbackSwitch:" + G_FallbackSwitch);
			LOG.i("emvlog","icoutMG:" + EmvApi.icoutMG);
			LOG.i("emvlog","NeedFallBackTryTimes:" + NeedFallBackTryTimes);
			LOG.i("emvlog","mEmvTransParams.containsKey(\"NeedFallBackTryTimes\"):" + mEmvTransParams.containsKey("NeedFallBackTryTimes"));

			if ((allLen >= 16) && (bGetCardNo == true)) {
				// A chip card, one whose first service-code digit is 2 or 6, is refused with
				// USE_ICC_CARD while fallback is configured and the last entry mode is not 80.
				// Each refusal counts in EmvApi.icoutMG; once the count passes
				// NeedFallBackTryTimes, with that key present, the swipe is accepted and the count
				// reset. With a limit of 3, swipes one to three are refused and the fourth
				// accepted. With FallbackSwitch on but no limit key, such swipes are refused every
				// time.
				if (((G_FallbackSwitch == 1) || (mEmvTransParams.containsKey("NeedFallBackTryTimes")))
						&& ((chipTag[0] == '2') || (chipTag[0] == '6')) && (!G_POSEntryMode.equals("80"))) {
					hashtable.put("POSEntryMode", G_POSEntryMode);
					EmvApi.icoutMG++;
					LOG.i("emvlog","(G_FallbackSwitch == 1) && (chipTag[0] == '2' || chipTag[0] == '6') icoutMG:" + EmvApi.icoutMG);
					if (mEmvTransParams.containsKey("NeedFallBackTryTimes") && (EmvApi.icoutMG > NeedFallBackTryTimes)) {
						EmvApi.icoutMG = 0;
						if (!G_POSEntryMode.equals("80")) {
							G_POSEntryMode = "02";
						} else {
							if (G_FallbackSwitch == 0) {
								G_POSEntryMode = "02";
							}
						}
						Hashtable<String, String> dataout = new Hashtable<String, String>();
						// Encrypted mode rebuilds tracks 1, 2 and 3 from the D1, D2 and D3 blocks
						// as 56, 57 and 58 TLVs, an absent track becoming a zero-length TLV,
						// encrypts them with key index G_MSRKeyIndex, and returns the encrypted
						// data, card number, service code, expiry and KSN; a failed encryption is
						// reported as BAD_SWIPE.
						if (G_IsEncMagStripe == 1) {
							String ASCStripInfo = Funs.bytes2HexString(StripInfo, allLen).toUpperCase();
							String ExpiredDate = "";
							String ServiceCode = "";
							hstr2 = Funs.TLV_Find("D2", ASCStripInfo);
							String s;
							if (hstr2.equals("")){
								s = "";
							}else{
								s = new String(Funs.StrToHexByte(hstr2));
							}
							// In the decoded D2 text the four characters after '=' are taken as
							// the expiry and the next three as the service code; without '=' both
							// stay empty.
							int index = s.indexOf("=");
							if (index != -1) {
								ExpiredDate = s.substring(index + 1, index + 1 + 4);
								ServiceCode = s.substring(index + 1 + 4, index + 1 + 4 + 3);
							}
							String AscTrack1 = Funs.TLV_Find("D1", ASCStripInfo);
							if (AscTrack1.equals("")) {
								AscTrack1 = "5600";
							} else {
								AscTrack1 = Funs.New_TLV("56", "25" + AscTrack1 + "3F");
							}
							String AscTrack2 = Funs.TLV_Find("D2", ASCStripInfo);
							if (AscTrack2.equals("")) {
								AscTrack2 = "5700";
							} else {
								AscTrack2 = Funs.New_TLV("57", "3B" + AscTrack2 + "3F");
							}
							String AscTrack3 = Funs.TLV_Find("D3", ASCStripInfo);
							if (AscTrack3.equals("")) {
								AscTrack3 = "5800";
							} else {
								AscTrack3 = Funs.New_TLV("58", AscTrack3);
							}
							ASCStripInfo = AscTrack1 + AscTrack2 + AscTrack3;
							int[] tracklen = new int[2];
							byte[] entrack = new byte[200];
							int[] entracklen = new int[2];
							byte[] ksn = new byte[20];
							int[] ksnlen = new int[2];
							byte[] track = Funs.StrToHexByte(ASCStripInfo);
							tracklen[0] = track.length;
							int ret = EncryptUtil.encryptWithPEK(0x03, G_MSRKeyIndex, track, tracklen[0], entrack,
									entracklen, ksn, ksnlen);
							LOG.i("emvlog","encryptWithPEK ret:" + ret);
							if (ret != 0) {
								mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE, dataout);
								return;
							}
							dataout.put("StripInfo", Funs.bytes2HexString(entrack, entracklen[0]).toUpperCase());
							dataout.put("CardNo", new String(CardNo).trim());
							dataout.put("ServiceCode", ServiceCode);
							dataout.put("ExpiredDate", ExpiredDate);
							dataout.put("KSN", Funs.bytes2HexString(ksn, 10));
						} else {
							dataout.put("StripInfo", Funs.bytes2HexString(StripInfo, allLen).toUpperCase());
							dataout.put("CardNo", new String(CardNo).trim());
						}
						dataout.put("POSEntryMode", G_POSEntryMode);
						mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.MSR, dataout);
						// Entry mode goes back to 02 after each reported swipe, so a leftover 80
						// does not carry into the next one.
						G_POSEntryMode = "02";
					} else {
						mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.USE_ICC_CARD, hashtable);
					}
				} else {
					// 80 is kept only when the fallback switch is on, so a swipe after a non-chip
					// or unmatched-AID event reports 80 in that case and 02 otherwise.
					if (!G_POSEntryMode.equals("80")) {
						G_POSEntryMode = "02";
					} else {
						if (G_FallbackSwitch == 0) {
							G_POSEntryMode = "02";
						}
					}
					Hashtable<String, String> dataout = new Hashtable<String, String>();
					if (G_IsEncMagStripe == 1) {
						String ASCStripInfo = Funs.bytes2HexString(StripInfo, allLen).toUpperCase();
						String ExpiredDate = "";
						String ServiceCode = "";
						hstr2 = Funs.TLV_Find("D2", ASCStripInfo);
						String s;
						if (hstr2.equals("")){
							s = "";
						}else{
							s = new String(Funs.StrToHexByte(hstr2));
						}
						int index = s.indexOf("=");
						if (index != -1) {
							ExpiredDate = s.substring(index + 1, index + 1 + 4);
							ServiceCode = s.substring(index + 1 + 4, index + 1 + 4 + 3);
						}
						String AscTrack1 = Funs.TLV_Find("D1", ASCStripInfo);
						if (AscTrack1.equals("")) {
							AscTrack1 = "5600";
						} else {
							AscTrack1 = Funs.New_TLV("56", "25" + AscTrack1 + "3F");
						}
						String AscTrack2 = Funs.TLV_Find("D2", ASCStripInfo);
						if (AscTrack2.equals("")) {
							AscTrack2 = "5700";
						} else {
							AscTrack2 = Funs.New_TLV("57", "3B" + AscTrack2 + "3F");
						}
						String AscTrack3 = Funs.TLV_Find("D3", ASCStripInfo);
						if (AscTrack3.equals("")) {
							AscTrack3 = "5800";
						} else {
							AscTrack3 = Funs.New_TLV("58", AscTrack3);
						}
						ASCStripInfo = AscTrack1 + AscTrack2 + AscTrack3;
						int[] tracklen = new int[2];
						byte[] entrack = new byte[200];
						int[] entracklen = new int[2];
						byte[] ksn = new byte[20];
						int[] ksnlen = new int[2];
						byte[] track = Funs.StrToHexByte(ASCStripInfo);
						tracklen[0] = track.length;
						int ret = EncryptUtil.encryptWithPEK(0x03, G_MSRKeyIndex, track, tracklen[0], entrack,
								entracklen, ksn, ksnlen);
						LOG.i("emvlog","encryptWithPEK ret:" + ret);
						if (ret != 0) {
							mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE, dataout);
							return;
						}
						dataout.put("StripInfo", Funs.bytes2HexString(entrack, entracklen[0]).toUpperCase());
						dataout.put("CardNo", new String(CardNo).trim());
						dataout.put("ServiceCode", ServiceCode);
						dataout.put("ExpiredDate", ExpiredDate);
						dataout.put("KSN", Funs.bytes2HexString(ksn, 10));
					} else {
						dataout.put("StripInfo", Funs.bytes2HexString(StripInfo, allLen).toUpperCase());
						dataout.put("CardNo", new String(CardNo).trim());
					}
					dataout.put("POSEntryMode", G_POSEntryMode);
					mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.MSR, dataout);
					G_POSEntryMode = "02";
				}
			} else {
				Hashtable<String, String> dataout = new Hashtable<String, String>();
				mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.BAD_SWIPE, dataout);
			}
		} else if (msgID == 13) { // timeout
			// This and the next three IDs pass straight through to the listener; IDs 17 and 18
			// also clear the swipe counter.
			mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.TIMEOUT, hashtable);
		} else if (msgID == 14) { // USER CANCEL
			mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.CANCEL, hashtable);
		} else if (msgID == 15) { // NOT ICC CARD
			// A card that is not a chip card sets entry mode 80. With the fallback switch on,
			// NEED_FALLBACK is reported at once; otherwise the counter shared with the swipe path
			// counts attempts, and past NeedFallBackTryTimes, with that key present, NEED_FALLBACK
			// is reported and the count reset, else NOT_ICC.
			G_POSEntryMode = "80";
			hashtable.put("POSEntryMode", G_POSEntryMode);
			hashtable.put("FallbackType", "NOT_ICC");
			if (G_FallbackSwitch == 1) {
				mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK, hashtable);
			} else {
				EmvApi.icoutMG++;
				if (mEmvTransParams.containsKey("NeedFallBackTryTimes") && EmvApi.icoutMG > NeedFallBackTryTimes) {
					EmvApi.icoutMG = 0;
					mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK, hashtable);
				} else {
					mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NOT_ICC, hashtable);
				}
			}
		} else if (msgID == 16) { // tap card
			// A tap sets entry mode 07 and marks the shared interface type as contactless, which
			// the PIN, online and card-data methods check.
			G_POSEntryMode = "07";
			hashtable.put("POSEntryMode", G_POSEntryMode);
			mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.TAP_CARD_DETECTED, hashtable);
			EmvApi.g_CardInterfaceType = 1;
			EmvApi.icoutMG = 0;
		} else if (msgID == 17) { // multiple cards
			EmvApi.icoutMG = 0;
			mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.MULT_CARD, hashtable);
		} else if (msgID == 18) { // no card
			EmvApi.icoutMG = 0;
			mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NO_CARD, hashtable);
		} else if (msgID == 19) { // set amount
			// Asks the listener for an amount; no shared state changes on this path.
			mPayPassListener.onRequestSetAmount();
		} else {
			if (mPayPassListener != null) {
				mPayPassListener.onNFCrequestTipsConfirm(id, msg);
			}
		}
	}

	/**
	 * Card data is delivered first so the listener already has it when asked to go online.
	 */
	@Override
	public void onRequestOnline() {
		returnNfcCardData();
		if (mPayPassListener != null) {
			mPayPassListener.onNFCrequestOnline();
			LOG.d("emvlog","onRequestOnline end");
		}
	}

	/**
	 * Maps the kernel's result code to NfcTransResult and reports it. Codes 1 to 9 map to distinct
	 * results; 0x0A and any unknown code give DECLINE_OFFLINE, the starting value. An offline
	 * approval also sends the card data first, as onRequestOnline does on the online path.
	 */
	@Override
	public void onTransResult(byte result) {
		ContantPara.NfcTransResult res = ContantPara.NfcTransResult.DECLINE_OFFLINE;
		switch (result) {
			case 0x01:
				res = ContantPara.NfcTransResult.ONLINE_APPROVAL;
				break;
			case 0x02:
				res = ContantPara.NfcTransResult.DECLINE_ONLINE;
				break;
			case 0x03:
				res = ContantPara.NfcTransResult.TERMINATE;
				break;
			case 0x04:
				res = ContantPara.NfcTransResult.OFFLINE_APPROVAL;
				break;
			case 0x05:
				res = ContantPara.NfcTransResult.OTHER_INTERFACES;
				break;
			case 0x06:
				res = ContantPara.NfcTransResult.RETRY;
				break;
			case 0x07:
				res = ContantPara.NfcTransResult.CARD_REMOVED;
				break;
			case 0x08:
				res = ContantPara.NfcTransResult.ISSUER_SCRIPT_UPDATE_SUCCESSFUL;
				break;
			case 0x09:
				res = ContantPara.NfcTransResult.ISSUER_SCRIPT_UPDATE_FAILED;
				break;
			case 0x0a:
				res = ContantPara.NfcTransResult.DECLINE_OFFLINE;
				break;
			default:
				break;
		}
		if (res == ContantPara.NfcTransResult.OFFLINE_APPROVAL) {
			returnNfcCardData();
		}
		if (mPayPassListener != null) {
			LOG.d("emvlog","onTransResult result=" + res);
			mPayPassListener.onNFCTransResult(res);
		}

	}

	/**
	 * Maps the kernel's error code to NfcErrMessageID. Codes 9 and 10 produce no callback at all.
	 * Code 6, no matching AID, sets entry mode 80; with the fallback switch on it reports
	 * NEED_FALLBACK through the card-check callback, otherwise it reports the error, waits 500 ms
	 * through Funs.SleepMS and reports TERMINATE. Every other code goes to onNFCErrorInfor. The
	 * fallback switch read here is whatever the last requestTipsConfirm loaded.
	 */
	@Override
	public void onErrorInfor(int erroCode, String strErrInfo) {
		ContantPara.NfcErrMessageID id = ContantPara.NfcErrMessageID.UNKNOW;
		switch (erroCode) {
			case 0:
				id = ContantPara.NfcErrMessageID.ERR_LOAD_CALLBACK;
				break;
			case 1:
				id = ContantPara.NfcErrMessageID.ICS_PARAM_NOT_FIND;
				break;
			case 2:
				id = ContantPara.NfcErrMessageID.KERNEL_ERR;
				break;
			case 3:
				id = ContantPara.NfcErrMessageID.ERR_PIN_LENTH;
				break;
			case 4:
				id = ContantPara.NfcErrMessageID.ERR_MULT_CARD;
				break;
			case 5:
				id = ContantPara.NfcErrMessageID.ERR_CHECK_CARD;
				break;
			case 6:
				id = ContantPara.NfcErrMessageID.AID_PARAM_NOT_FIND;
				break;
			case 7:
				id = ContantPara.NfcErrMessageID.CAPK_PARAM_NOT_FIND;
				break;
			case 8:
				id = ContantPara.NfcErrMessageID.GET_KERNEL_DATA_FAILED;
				break;
			case 9:
				id = ContantPara.NfcErrMessageID.QPBOC_APPLICATION;
				break;
			default:
				id = ContantPara.NfcErrMessageID.UNKNOW;
				break;
		}
		if ((erroCode == 9) || (erroCode == 10)) {

		} else {

			if (erroCode == 6) {

				G_POSEntryMode = "80";
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("POSEntryMode", G_POSEntryMode);
				hashtable.put("FallbackType", "NOT_SUPPORT_AID");

				if (G_FallbackSwitch == 1) {

					mPayPassListener.onReturnCheckCardResult(ContantPara.CheckCardResult.NEED_FALLBACK, hashtable);
				} else {

					if (mPayPassListener != null) {
						mPayPassListener.onNFCErrorInfor(id, strErrInfo);
					}
					Funs.SleepMS(500);

					if (mPayPassListener != null) {
						mPayPassListener.onNFCTransResult(ContantPara.NfcTransResult.TERMINATE);
					}
				}
			} else {

				if (mPayPassListener != null) {
					mPayPassListener.onNFCErrorInfor(id, strErrInfo);
				}
			}
		}
	}

	/**
	 * Forwards the PIN request when a listener is set; otherwise the request is dropped.
	 */
	@Override
	public void requestImportPin(int type, int lasttimeFlag, String amt) {
		LOG.i("emvlog","requestImportPin");
		if (mPayPassListener != null) {
			mPayPassListener.onNFCrequestImportPin(type, lasttimeFlag, amt);
		}
	}

	/**
	 * Runs the listener on a new thread so this kernel callback returns at once. The AID array is
	 * cloned first, so later changes to the caller's array do not reach the thread. Without a
	 * listener the final select is sent back with no update data.
	 */
	@Override
	public void requestFinalSelect(byte[] aid) {
		byte[] aidCopy = null;
		if(aid != null){
			aidCopy = aid.clone();
		}
		final byte[] aidArg = aidCopy;
		new Thread(new Runnable() {
			@Override
			public void run() {
				LOG.i("emvlog","requestFinalSelect");
				if (mPayPassListener != null) {
					mPayPassListener.onNFCrequestFinalSelect(aidArg);
				} else {
					sendFinlaSelect(null);
				}
			}
		}).start();
	}

	public TransRunStatus getFlowStatus() {
		return PayPassApiJni.NativeGetFlowStatus();
	}

	/**
	 * Passes the host address as UTF-8 bytes, with the port and JSON text, to the native test
	 * configuration.
	 */
	public void enableBankCardEmulationTest(String ipAddress, int port, String jsonConfig){
		PayPassApiJni.setTestServerConfiguration(ipAddress.getBytes(StandardCharsets.UTF_8),port,jsonConfig);
	}
}
