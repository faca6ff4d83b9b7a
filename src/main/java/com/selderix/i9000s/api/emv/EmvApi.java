/*
 * Runs an EMV card transaction by wrapping a native kernel (UROPElibJni) and a contactless kernel
 * (PayPassApiJni), and reports each step to an EmvListener. checkCard polls the chip, stripe and
 * contactless readers. startEmv builds the candidate list, selectApplication reads the card,
 * sendConfirmCardnoResult starts card authentication and cardholder verification, and
 * sendFinalConfirmResult runs risk analysis that either ends offline or asks for
 * sendOnlineProcessResult. Most steps end by handing control to the app through a callback, and
 * the app must call the matching send or select method to go on. Static flags such as g_iret,
 * isRuningCheckCard, isEmvAbort and the bypass flags are shared by all instances and carry cancel,
 * busy and abort state between these calls. Other methods load AID, CAPK, exception and terminal
 * data into the kernel and compute MACs through SEManager.
 */
package com.selderix.i9000s.api.emv;

import android.app.Activity;
import android.content.Context;
import android.device.MagManager;
import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jniexport.UROPElibJni;
import com.selderix.i9000s.api.emv.ContantPara.CheckCardResult;
import com.selderix.i9000s.api.emv.ContantPara.DisplayText;
import com.selderix.i9000s.api.emv.ContantPara.EmvOption;
import com.selderix.i9000s.api.emv.ContantPara.IssuerScriptResult;
import com.selderix.i9000s.api.emv.ContantPara.PinEntrySource;
import com.selderix.i9000s.api.emv.ContantPara.TransactionResult;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.utils.EncryptUtil;
import com.selderix.utils.SystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Per-transaction data (amount, cashback, transaction type, CVM result, PIN type) lives in
 * instance fields, while the cancel, busy and abort flags are static. Two instances therefore
 * share one check-card busy state and one cancel flag.
 */
public class EmvApi {

	public static final int BUILD_INDIA = 0;
	public static final int BUILD_NORMAL = 1;

	// current build type
	public static final int BUILD_TYPE = BUILD_NORMAL;

	private static final String ACTIVITY_TAG = "";
	private EmvListener mEmvListener;

	/**
	 * Set by setTransParams. process_selectAppRet only checks whether the map holds a
	 * NeedFallBackTryTimes key; the try limit it compares against is
	 * PayPassApi.NeedFallBackTryTimes, not the value in this map.
	 */
	private volatile Hashtable<String, Object> mTransParams;
	Bundle param;
	public Context mContext;
	/**
	 * Amount in minor units as passed to initTrans and SetAmt. startEmv zeroes it when the amount
	 * is to be entered after the records are read.
	 */
	public long TransAmount = 0;
	public long backamt; // (Unit:point ,2point)
	/**
	 * Only the first bytes are written: Funs.AscToBcd packs four ASCII characters, a leading '0'
	 * followed by the first three characters of the currency code. For example, "978" becomes
	 * "0978" before packing.
	 */
	public byte[] TransCurrCode = new byte[6];
	/**
	 * Transaction type byte taken from the first two characters of the caller's text read as hex.
	 * For example, "20" gives 0x20, and a missing key gives 0.
	 */
	public byte T9C = 0;
	/**
	 * Holds the last nonzero CVM code from CVMStart or CVMContinue. Later steps compare it with
	 * _NEED_SIGNED to decide whether to show APPROVED_PLEASE_SIGN.
	 */
	public int g_CVMTYPE = 0;
	/**
	 * When true, startEmv passes zero amounts to initTrans. selectApplication then calls
	 * onRequestSetAmount instead of onRequestConfirmCardno, and the real amounts arrive through
	 * setAmountEx.
	 */
	public volatile static boolean isEnterAmtAfterReadRecord = false;
	/**
	 * Shared step and cancel flag. It is set to 1 just before a callback that waits on the app and
	 * by the cancel methods, which stop the polling loops. It is set back to 0 when the app
	 * confirms, and selectApplication briefly stores the AppSel return code in it.
	 */
	public volatile static int g_iret = 0;
	/**
	 * Set to 1 only when checkCard accepts a chip card with a valid ATR; checkCard and
	 * checkMaginEMVfallBack reset it to 0.
	 */
	public static int g_checkCardRun = 0;
	public static int g_CardInterfaceType = 0; /* 0=contact 1=contactless */
	public volatile static boolean isQpboc = false;
	/**
	 * isSupportByPass is true only when the supportBypass value parses to 1.
	 * isContainSupportByPass records that the key was present at all, and the keypad listener
	 * treats either flag as permission to bypass after an error result.
	 */
	public volatile static boolean isSupportByPass = false;
	public volatile static boolean isContainSupportByPass = false;
	/**
	 * Busy flag for the card-polling loops: a second checkCard while it is true gets DEVICE_BUSY.
	 * cancelCheckCard acts only while it is set.
	 */
	public volatile static boolean isRuningCheckCard = false;
	public ContantPara.PinEntryResult g_PinEntryPro;

	/**
	 * Every constructor sets this to 2. Mode 1 asks the app for the offline PIN through
	 * onRequestOfflinePinEntry and takes it back in sendPinEntryResult. Mode 2 lets the app verify
	 * through onRequestOfflinePINVerify and report through sendOfflinePINVerifyResult. Any other
	 * value opens the SEManager keypad from this class.
	 */
	public int PIN_PROCESS_ON_APP = 0;
	SEManager mSEManager;
	/**
	 * Static defaults that constructors read. setConfigPath and setLogPath affect only instances
	 * created after the change.
	 */
	private static String mConfigPath = "/sdcard/UROPE/";
	private static String mLogPath = "/sdcard/UROPE/";
	/**
	 * Set by abortEmv and cleared by startEmv. It makes the card-gone codes -201 and -202 report
	 * CANCELED instead of ICC_CARD_REMOVED.
	 */
	private static boolean isEmvAbort = false;

	/**
	 * Codes returned by CVMStart and CVMContinue that choose the next verification step. Signature
	 * and certificate codes fall through to the final confirm, and the three PIN codes open a PIN
	 * request.
	 */
	public byte _NEED_SIGNED = 0x30;
	public byte _NEED_SHOW_CERT = 0x31;
	public byte _NEED_INPUT_ONLINE_PIN = 0x32;
	public byte _NEED_INPUT_OFFPLAIN_PIN = 0x33;
	public byte _NEED_INPUT_OFFENCRY_PIN = 0x34;

	/**
	 * Comes from the enableUpdateDataByAid option. It forces the app-selection callback even when
	 * only one app is found, lets GetManyTag4F return a single entry, and is required before
	 * UpateTransTlv passes data to the kernel.
	 */
	boolean isEnableUpdateByAid = false;

	/**
	 * The kernel is set up at construction with the current static paths. Default AID and CAPK
	 * data are written only when neither directory existed yet.
	 */
	public EmvApi(EmvListener mEmvListener) {
		super();
		this.mEmvListener = mEmvListener;
		initEmv(mConfigPath, mLogPath);
		isRuningCheckCard = false;
		PIN_PROCESS_ON_APP = 2;
		LOG.d(ACTIVITY_TAG, "PIN_PROCESS_ON_APP=" + PIN_PROCESS_ON_APP);
	}

	/**
	 * Without a listener every on* forwarder drops its event until SetListener is called, because
	 * each forwarder checks for null.
	 */
	public EmvApi() {
		super();
		initEmv(mConfigPath, mLogPath);
		isRuningCheckCard = false;
		PIN_PROCESS_ON_APP = 2;
		LOG.d(ACTIVITY_TAG, "PIN_PROCESS_ON_APP=" + PIN_PROCESS_ON_APP);
	}

	/**
	 * Only the config directory is chosen here; logs still go to the static log path.
	 */
	public EmvApi(EmvListener mEmvListener, String strConfigFilePath) {
		super();
		this.mEmvListener = mEmvListener;
		initEmv(strConfigFilePath, mLogPath);
		isRuningCheckCard = false;
		PIN_PROCESS_ON_APP = 2;
		LOG.d(ACTIVITY_TAG, "PIN_PROCESS_ON_APP=" + PIN_PROCESS_ON_APP);
	}

	/**
	 * A null or empty path is ignored, so the previous path stays.
	 */
	public static void setConfigPath(String path) {
		LOG.d(ACTIVITY_TAG, "EmvApi setConfigPath:" + path);
		if (!TextUtils.isEmpty(path)) {
			mConfigPath = path;
		}
	}

	public static void setLogPath(String path) {
		LOG.d(ACTIVITY_TAG, "EmvApi setLogPath:" + path);
		if (!TextUtils.isEmpty(path)) {
			mLogPath = path;
		}
	}

	/**
	 * Replaces the listener for all later callbacks, including those of a transaction already in
	 * progress.
	 */
	public void SetListener(EmvListener mEmvListener) {
		this.mEmvListener = mEmvListener;
	}

	/**
	 * Polls only the stripe reader, for up to 30 s. It returns on cancel (g_iret set to 1), on
	 * timeout, or on a readable swipe reported as MSR. A bad swipe reports BAD_SWIPE and keeps
	 * polling.
	 */
	private void checkMaginEMVfallBack() {
		MagManager mMagManager = new MagManager();
		Hashtable<String, String> dataout = new Hashtable<String, String>();
		icoutMG = 0;
		g_iret = 0;
		g_checkCardRun = 0;
		boolean bGetCardNo = false;
		mMagManager.open();
		long lcheckCardTimeout = 30000;
		Funs.startTimer(lcheckCardTimeout);

		do {
			isRuningCheckCard = true;
			byte[] StripInfo = new byte[1024];
			byte[] CardNo = new byte[25];
			byte[] chipTag = new byte[2];
			int iret = 0;
			// cancelled by the caller
			if (g_iret == 1) {

				// Clears the busy flag so a new checkCard can start; no callback is sent on this
				// cancel path.
				isRuningCheckCard = false;
				return;
			}
			iret = mMagManager.checkCard();
			if (iret == 0) {
				// Funs.getAllStripInfo fills StripInfo and returns the total length. The card
				// number is searched for only when more than 8 bytes came back.
				int allLen = mMagManager.getAllStripInfo(StripInfo);
				if (allLen > 8) {
					// StripInfo[1] gives an offset, and the card number starts at len + 4. The
					// loop looks for '=' within the next 23 positions, and a number counts only if
					// '=' comes after position 11. For example, with len 0 and '=' at i = 16,
					// CardNo takes StripInfo[4..19] and chipTag takes StripInfo[25].
					int len = StripInfo[1] & 0xff;
					int i = 1;
					for (i = 1; i < 24; i++) {
						if (StripInfo[len + 4 + i] == '=') {
							if (i > 11) {
								bGetCardNo = true;
							}
							break;
						}
					}
					// chipTag is the byte five places after the '=' separator. If no '=' was
					// found, i is 24 and the byte is taken relative to that position.
					chipTag[0] = StripInfo[len + 4 + i + 5];
					System.arraycopy(StripInfo, len + 4, CardNo, 0, i);
				}
				// A short read (under 16 bytes) or no card number gives BAD_SWIPE, and the loop
				// waits for another swipe.
				if (allLen < 16 || !bGetCardNo) {
					dataout = new Hashtable();
					onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, dataout);
				}
				else {
					Hashtable<String, String> dataout1 = new Hashtable<String, String>();
					dataout1.put("StripInfo", Funs.bytes2HexString(StripInfo, allLen));
					dataout1.put("CardNo", new String(CardNo).trim());
					onReturnCheckCardResult(CheckCardResult.MSR, dataout1);
					isRuningCheckCard = false;
					return;
				}

			}
			// A zero from Funs.checkTimer means the 30 s started above has run out.
			if (Funs.checkTimer() == 0) {
				LOG.d(ACTIVITY_TAG, "time out");
				onReturnCheckCardResult(CheckCardResult.TIMEOUT, dataout);
				isRuningCheckCard = false;
				return;
			}
		} while (true);
	}

	/**
	 * Maps native select or list errors to transaction results. -216 is the empty-candidate case,
	 * which may turn into a fallback request instead.
	 */
	private void process_selectAppRet(int iret) {

		switch (iret) {
			case -230:
				onReturnTransactionResult(ContantPara.TransactionResult.SELECT_APP_FAIL);
				break;

			case -217:
				onReturnTransactionResult(ContantPara.TransactionResult.APPLICATION_BLOCKED_APP_FAIL);
				break;

			case -216:
				// With G_FallbackSwitch set, fallback is requested at once. Otherwise icoutMG
				// counts the failures and fallback is sent only when the trans-params map has the
				// try-times key and the count exceeds PayPassApi.NeedFallBackTryTimes. For
				// example, with a limit of 3 the fourth failure falls back and resets the counter,
				// and earlier ones report NO_EMV_APPS.
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				PayPassApi.G_POSEntryMode = "80";
				hashtable.put("POSEntryMode", PayPassApi.G_POSEntryMode);
				hashtable.put("FallbackType", "NOT_SUPPORT_AID");
				//check FallbackSwitch
				if (PayPassApi.G_FallbackSwitch == 1) {
					LOG.d(ACTIVITY_TAG, "Empty Candidate List Need Fallback!!!!");
					onReturnCheckCardResult(CheckCardResult.NEED_FALLBACK, hashtable);
				} else {
					icoutMG++;
					if (mTransParams != null && mTransParams.containsKey("NeedFallBackTryTimes") && icoutMG > PayPassApi.NeedFallBackTryTimes) {
						icoutMG = 0;
						onReturnCheckCardResult(CheckCardResult.NEED_FALLBACK, hashtable);
					} else {
						onReturnTransactionResult(ContantPara.TransactionResult.NO_EMV_APPS);
					}
				}
				break;

			case -214:
				onReturnTransactionResult(ContantPara.TransactionResult.CARD_BLOCKED_APP_FAIL);
				break;

			default:
				onReturnTransactionResult(ContantPara.TransactionResult.SELECT_APP_FAIL);
				break;
		}

	}

	/**
	 * Creates the config and log directories, gives their paths to the kernel, opens it and
	 * initialises its data. Only on a first run does it clear and reload AID and CAPK data and the
	 * terminal settings. It returns the last update result, or 0 when the stored configuration is
	 * kept.
	 */
	private int initEmv(String configPath, String logPath) {
		LOG.d(ACTIVITY_TAG, "emv path, EmvApi configPath=" + configPath + ", logPath=" + logPath);
		int ret = 0;
		int idx = 0;
		int len;
		int iflag = 0;
		// default capk list
		String[] CapkList = { "" };

		// default aid list
		String[] AIDList = {
				"",
				"",
				""
		};

		// iflag becomes 1 if either directory already exists, which makes initEmv keep what the
		// kernel has stored instead of writing the built-in lists.
		File configDir = new File(configPath);
		if (!configDir.exists()) {
			configDir.mkdirs();
		} else {
			iflag = 1;
		}

		File logDir = new File(logPath);
		if (!logDir.exists()) {
			logDir.mkdirs();
		} else {
			iflag = 1;
		}


		// The paths go to the kernel before any other native call, so the later open and init
		// steps use these directories.
		UROPElibJni.SETPath(configPath.getBytes(), configPath.getBytes().length,
				logPath.getBytes(), logPath.getBytes().length);

		byte[] bvers = new byte[100];
		UROPElibJni.GetVers(bvers);

		UROPElibJni.GMax3250Open();

		// init emv
		UROPElibJni.PEDatasInit();

		// This early return skips ClearAID, ClearCAPK and initTermConfig, so settings loaded
		// earlier survive a new EmvApi.
		if (iflag == 1) {
			return 0;
		}
		// The old lists are cleared first, so the built-in entries replace rather than add to what
		// the kernel held.
		UROPElibJni.ClearAID();
		ret = UROPElibJni.ClearCAPK();
		byte[] ASC = null, BCD;

		// Each list entry is hex text. The byte buffer is half its character count, so a
		// 10-character entry becomes 5 bytes before updateCAPK or updateAID.
		for (idx = 0, len = CapkList.length; idx < len; idx++) {
			ASC = CapkList[idx].getBytes();
			BCD = new byte[ASC.length / 2];
			Funs.AscToBcd(BCD, ASC, ASC.length);
			ret = UROPElibJni.updateCAPK(BCD, BCD.length);
		}

		for (idx = 0, len = AIDList.length; idx < len; idx++) {
			ASC = AIDList[idx].getBytes();
			BCD = new byte[ASC.length / 2];
			Funs.AscToBcd(BCD, ASC, ASC.length);
			ret = UROPElibJni.updateAID(BCD, BCD.length);
		}

		byte[] IFD = new byte[] { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38 };
		byte[] termID = new byte[] { 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38 };

		// Empty arrays and the fixed byte flags are passed to the kernel as they stand; IFD and
		// termID are the only filled identifiers.
		UROPElibJni.initTermConfig(new byte[] {}, new byte[] {}, IFD, IFD.length, new byte[] {}, termID,
				(byte) 0x22, new byte[] {}, (byte) 2, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 0);

		return ret;

	}

	/**
	 * Turns concatenated BER-TLV tag bytes into one int per tag and returns how many it wrote. A
	 * first byte whose low five bits are all set starts a multi-byte tag, and continuation bytes
	 * follow while their high bit is set. For example, 9F 1E gives 0x9F1E. A tag needing four or
	 * more bytes returns -1. iOutPut must hold one slot per input byte.
	 */
	private static int byteToInt(byte[] bInPut, int[] iOutPut) {
		int idx = 0;
		int i = 0;

		while (idx < bInPut.length) {
			int iTagName = 0;
			// The multi-byte branch shifts the leading byte into the high byte; the final byte is
			// ORed into the low byte after the loop.
			if ((bInPut[idx] & 0x1F) == 0x1F) // need to check second byte of
												// TAG
			{
				int j = 0;
				do {
					iTagName |= (0xff & bInPut[idx++]) << 8;

					// j counts the bytes taken in this branch; reaching 4 aborts the whole parse
					// with -1.
					if (++j == 4) {
						return -1;
					}
				} while ((bInPut[idx] & 0x80) == 0x80);
			}
			iTagName |= 0xff & bInPut[idx++];
			iOutPut[i++] = iTagName;

		}
		return i;
	}

	/**
	 * Builds contactless field 55 as uppercase hex text. Each tag in bsTags is read from the
	 * contactless kernel and written as tag, one length byte and value, each in hex. Tag 9F1E is
	 * then appended from CCgetIFD. It returns an empty string when nothing was collected.
	 */
	private String getNfcField55() {
		byte[] bsTags = new byte[] {};
		Log.i(ACTIVITY_TAG, "getNfcField55----");

		byte[] bsTlvs = new byte[1024];
		byte[] tmptag = new byte[10];
		byte[] tmptag2 = new byte[10];
		byte[] tmplen = new byte[10];
		byte[] tlvDataBcd = new byte[256];
		byte[] tlvDataAsc = new byte[512];

		// The output array is sized to the number of input bytes, which is enough because each tag
		// uses at least one byte.
		int[] iTags = new int[bsTags.length];

		int iTagsLen = byteToInt(bsTags, iTags);

		int len = 0;
		int iBufferLen = 0;
		int i = 0;

		// Only tags whose value length is between 1 and 255 are written, so the single length byte
		// below can hold it.
		for (i = 0; i < iTagsLen; i++) {
			byte[] bVal = new byte[256];
			 len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);
			if (len > 0 && len < 256) {

				// Tags above 0xFF use four hex characters and one-byte tags use two. The third
				// argument of BcdToAsc is the number of characters produced.
				if (iTags[i] > 0xff) {
					tmptag[0] = (byte) ((iTags[i] >> 8) & 0xff);
					tmptag[1] = (byte) ((iTags[i] >> 0) & 0xff);
					Funs.BcdToAsc(tmptag2, tmptag, 4);
					
					System.arraycopy(tmptag2, 0,bsTlvs, iBufferLen, 4);
					iBufferLen += 4;
				}
				else {
					tmptag[0] = (byte) ((iTags[i] >> 0) & 0xff);
					Funs.BcdToAsc(tmptag2, tmptag, 2);
					
					System.arraycopy(tmptag2, 0,bsTlvs, iBufferLen, 2);
					iBufferLen += 2;
				}

				// Fill in tlv data length
				tmplen[0] = (byte) (len & 0xff);
				// The length is written as one byte, two hex characters. For example, a 3-byte
				// value gives "03".
				Funs.BcdToAsc(tmptag2, tmplen, 2);
				System.arraycopy(tmptag2, 0, bsTlvs,iBufferLen, 2);
				iBufferLen += 2;

				// Fill in tlv data
				System.arraycopy(bVal, 0, tlvDataBcd, 0, len);
				// The value takes twice its byte count in characters, and iBufferLen advances by
				// the same amount so the next tag follows directly.
				Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, len * 2);
				System.arraycopy(tlvDataAsc, 0, bsTlvs,iBufferLen, len * 2);
				iBufferLen += (len * 2);
			}
		}

		byte[] bVal = new byte[256];
		// 9F1E is taken from CCgetIFD instead of the contactless kernel. Its tag and length are
		// packed into three bytes and expanded to six characters; an 8-byte value gives "9F1E08"
		// followed by 16 hex characters.
		len = UROPElibJni.CCgetIFD(bVal);
		if (len > 0 && len < 256) {
			tmptag[0] = (byte)(0x9F);
			tmptag[1] = (byte)(0x1E);
			tmptag[2] = (byte)(len);
			Funs.BcdToAsc(tmptag2, tmptag, 6);
			
			System.arraycopy(tmptag2, 0,bsTlvs, iBufferLen, 6);
			iBufferLen += 6;
			// Fill in tlv data
			System.arraycopy(bVal, 0, tlvDataBcd, 0, len);
			Funs.BcdToAsc(tlvDataAsc, tlvDataBcd, len * 2);
			System.arraycopy(tlvDataAsc, 0, bsTlvs,iBufferLen, len * 2);
			iBufferLen += (len * 2);
		}


		// An empty result is returned as "" so callers need not handle a string of unused buffer
		// characters.
		if (iBufferLen == 0) {
			return "";
		}
		// The 1024-byte buffer is turned into a String and cut to iBufferLen, which drops the
		// unused tail.
		String strdata = new String(bsTlvs);
		strdata = strdata.substring(0, iBufferLen);

		return strdata.toUpperCase();
	}

	/**
	 * Contact cards read field 55 from the native kernel and return "" if that call fails;
	 * contactless cards build it with getNfcField55.
	 */
	public String GetField55ForSAMA() {
		//Contact
		if (g_CardInterfaceType == 0) {
			byte ICdatas[] = new byte[1024];
			int[] IClen = new int[2];

			// IClen[0] receives the byte count written into ICdatas.
			int ret = UROPElibJni.GetF55ForOnlineTxForSAMA(ICdatas, IClen);
			if (ret == 0) {
				return Funs.bytes2HexString(ICdatas, IClen[0]).toUpperCase();
			}
		} else {
			//Contactless
			return getNfcField55();
		}
		return "";
	}

	/**
	 * Lists the AIDs from the card's PSE as uppercase hex strings. The kernel fills retByte with
	 * entries ending in CR LF and returns their count. Parsing stops early if no further CR LF is
	 * found.
	 */
	public List<String> GetPSEAid() {
		byte[] retByte = new byte[256];
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		int index_start = 0;
		List<String> list = new ArrayList<String>();
		subByte[0] = 0x0d;
		subByte[1] = 0x0a;
		int ret = UROPElibJni.GetPSEAid(retByte);
		Log.d(ACTIVITY_TAG, "" + ret);
		// Each entry runs from index_start to the next CR LF. The start then moves past the two
		// separator bytes. Entries must fit the 50-byte tmpByte buffer.
		for (int i = 0; i < ret; i++) {
			int index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if (index_end == -1)
				break;
			int appnamelen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
			byte[] appByte = new byte[appnamelen];
			System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);
			String app = Funs.bytes2HexString(tmpByte, appnamelen);

			index_start += (appnamelen + 2);

			index_end += 2;
			list.add(app.toUpperCase());
		}
		return list;
	}

	/**
	 * Tells sendPinEntryResult and the keypad listener which native call gets the PIN. It is set
	 * by the CVM dispatch code before each PIN request.
	 */
	int pinType = 0; /* 0=online 1=offPlain 2=offEncry */

	/**
	 * Receives the result of SEManager.getPinBlockEx for offline PINs. result 0 is an entered PIN,
	 * 1 an error, 2 a cancel key, 3 a timeout, and anything else is reported as
	 * CANCELED_OR_TIMEOUT.
	 */
	private SEManager.PedInputListener mPedInputListenerOFP = new SEManager.PedInputListener() {

		@Override
		public void onChanged(int result, int len, byte[] pinBlock) {
			int ret = -198;
			LOG.i(ACTIVITY_TAG, "pinType = " + pinType + ", result：" +result);
			// With a PIN entered, the block goes to the plain or encrypted offline-PIN call chosen
			// by pinType. A return of 2 to 15 is treated as a wrong PIN with that many tries left,
			// and the keypad reopens with that number as the tryAgainFlag. Any other return lets
			// the CVM go on.
			if (result == 0) {   /*ok*/
				if (pinType == 1) {
					// An empty entry with bypass allowed marks the PIN as bypassed and continues.
					// An empty entry without bypass keeps ret at -198, which also ends in
					// procCVMcontinue.
					if(len>0) {
						ret = UROPElibJni.ProcOfflinePlantPin(pinBlock, len);
					}else if(isSupportByPass){
						LOG.i("ContentValues", "onChanged: do bypass");
						g_PinEntryPro = ContantPara.PinEntryResult.BYPASS;
						UROPElibJni.SetPinCVR(2);//必须得设
						procCVMcontinue();
						return;
					}

					if (ret > 1 && ret <= 15) {

						emv_proc_offplain(ret);
					} else {
						procCVMcontinue();
					}
				} else if (pinType == 2) {
					if(len>0) {
						ret = UROPElibJni.ProcEncryptPin(pinBlock, len);
					}
					else if(isSupportByPass){
						LOG.i("ContentValues", "onChanged: do bypass");
						g_PinEntryPro = ContantPara.PinEntryResult.BYPASS;
						UROPElibJni.SetPinCVR(2);//必须得设
						procCVMcontinue();
						return;
					}
					if (ret > 1 && ret <= 15) {
						emv_proc_offencryp(ret);
					} else {
						procCVMcontinue();
					}
				}
			} else if (result == 1) { /*Err*/
				// On a keypad error the PIN is bypassed if the caller set the supportBypass key at
				// all; otherwise the transaction ends as CANCELED_OR_TIMEOUT.
				if(isSupportByPass || isContainSupportByPass) {
					LOG.i("ContentValues", "onChanged: do bypass");
					g_PinEntryPro = ContantPara.PinEntryResult.BYPASS;
					UROPElibJni.SetPinCVR(2);//必须得设
					procCVMcontinue();
				}else {
					onReturnTransactionResult(TransactionResult.CANCELED_OR_TIMEOUT);
				}
			} else if (result == 2) { /*BTN_CANCEL*/

			} else if (result == 3) { /*TIMEOUT*/
				// A timeout and any unlisted result end the transaction. The cancel-key result
				// reports nothing from this listener.
				onReturnTransactionResult(TransactionResult.CANCELED_OR_TIMEOUT);
			} else { /*ret < 0*/
				onReturnTransactionResult(TransactionResult.CANCELED_OR_TIMEOUT);
			}
		}
	};

	/**
	 * Tells the contactless kernel whether to use the Java PICC API. The choice depends on
	 * Build.MODEL, the pwv.project property and the ro.vendor.build.id property. The flag is set
	 * to 1 only when the project or build test matches and the build number also passes
	 * Funs.isValidDate; every other path sets 0.
	 */
	public void SetModelName() {
		String model = "";
		if (!TextUtils.isEmpty(Build.MODEL))
			model = Build.MODEL;

		if (model.contains("")) {
			PayPassApiJni.IsI9100Mode(1);
		}

		// SystemProperties.getSystemProperty returns the given default "" when the property is
		// missing, so the empty checks below cover absent properties.
		String projectName = SystemProperties.getSystemProperty("pwv.project","");
		Log.e(ACTIVITY_TAG, "Project name:" + projectName);

		String buildNumber = SystemProperties.getSystemProperty("ro.vendor.build.id","");
		buildNumber = buildNumber.toUpperCase();
		Log.e(ACTIVITY_TAG, "Build number:" + buildNumber);

		if ((!TextUtils.isEmpty(projectName) && projectName.equals("")) ||
				(!TextUtils.isEmpty(buildNumber) && buildNumber.contains(""))) {
			if (!TextUtils.isEmpty(buildNumber)) {
				// The build id is upper-cased before this date test.
				if (Funs.isValidDate(buildNumber)) {
					Log.e(ACTIVITY_TAG, "IsNeedUseJavaPiccApi is true");
					PayPassApiJni.IsNeedUseJavaPiccApi(1);
				}else {
					PayPassApiJni.IsNeedUseJavaPiccApi(0);
				}
			} else {
				PayPassApiJni.IsNeedUseJavaPiccApi(0);
			}
		} else {
			PayPassApiJni.IsNeedUseJavaPiccApi(0);
		}
	}

	/**
	 * Wraps a hex value as tag, one length field and value, where the length is half the character
	 * count written as at least two hex digits. For example, "000100" with a tag gives tag + "03"
	 * + "000100", and an empty value gives tag + "00".
	 */
	private String formTLVFormat(String strInput, String strTag) {
		if (strInput.isEmpty())
			return strTag + "00";

		String strLen = Integer.toHexString(strInput.length() / 2);
		if (strLen.length() < 2)
			strLen = "0" + strLen;

		return strTag + strLen + strInput;
	}

	/* ********************* API implement ********************* */
	public void abortEmv() {
		// The flag is set before the native abort, so any -201 or -202 that the abort causes is
		// already reported as CANCELED.
		isEmvAbort = true;
		UROPElibJni.AbortEmv();
	}

	/**
	 * Starts a transaction from an option map. It resets the shared flags, reads amounts, type and
	 * currency, and calls initTrans and CreateAppLists. It then either selects the only app itself
	 * or asks the app to choose with onRequestSelectApplication, after which the app calls
	 * selectApplication or cancelSelectApplication.
	 */
	public void startEmv(Hashtable<String, Object> data) {
		int ret = 0;
		g_iret = 0;
		isQpboc = false;
		isRuningCheckCard = false;
		isSupportByPass = false;
		isContainSupportByPass = false;
		isEnterAmtAfterReadRecord = false;
		isEnableUpdateByAid = false;
		isEmvAbort = false;

		Object value;
		String text;
		String strParas;
		String S5F36;

		// A missing emvOption gives null, which leaves force-online at 0; only
		// START_WITH_FORCE_ONLINE sets it to 1.
		value = data.get("emvOption");
		EmvOption emvOption = (EmvOption) value;
		byte isForceOnline = 0;
		if (emvOption == EmvOption.START)
			isForceOnline = 0;
		else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE)
			isForceOnline = 1;
		// These entries are cast directly, so they must be Boolean objects in the map; other types
		// throw ClassCastException.
		if (data.containsKey("isEnterAmtAfterReadRecord")) {
			value = data.get("isEnterAmtAfterReadRecord");
			isEnterAmtAfterReadRecord = (boolean) value;
		} else
			isEnterAmtAfterReadRecord = false;

		if (data.containsKey("enableUpdateDataByAid")) {
			value = data.get("enableUpdateDataByAid");
			isEnableUpdateByAid = (boolean) value;
		}

		// The refund flag is formatted by Funs.FormatvalueByLeft against a four-character
		// template, then wrapped as TLV. The resulting hex goes to initTrans with a byte length of
		// half its character count.
		if (data.containsKey("refundProcessFlag")) {
			value = data.get("refundProcessFlag");
			text = value.toString();
			text = Funs.FormatvalueByLeft(text, "0000");
			strParas = formTLVFormat(text, "");
		} else {
			strParas = "";
		}
		LOG.d(ACTIVITY_TAG, "strParas:" + strParas);

		// The key's presence alone sets isContainSupportByPass. The value must parse as an int, so
		// non-numeric text throws NumberFormatException, and only 1 enables bypass.
		if (data.containsKey("supportBypass")) {
			isContainSupportByPass = true;
			value =  data.get("supportBypass");
			text = value.toString();
			int bypassflag = Integer.parseInt(text);
			if (bypassflag == 1)
				isSupportByPass = true;
			else
				isSupportByPass = false;
		} else {
			isContainSupportByPass = false;
		}

		// cashbackAmount is decimal text converted to minor units using the currency exponent read
		// from the kernel, while cashbackAmountEx is already a minor-unit integer. Both become 0
		// when the amount is to be entered after reading records.
		if (data.containsKey("cashbackAmount")) {
			value = data.get("cashbackAmount");
			text = value.toString();
			byte[] B5F36 = new byte[2];
			S5F36 = "";
			ret = UROPElibJni.CCgetTransCurrExp5F36(B5F36);
			LOG.d(ACTIVITY_TAG, "UROPElibJni.NativeGetTerm5F36(B5F36):" + ret);
			if (ret >= 0) {
				S5F36 = Funs.bytes2HexString(B5F36,1);
			}
			LOG.d(ACTIVITY_TAG, "" + S5F36);

			// S5F36 stays "" if the exponent read fails, and the conversion then runs with that
			// empty exponent text.
			backamt = Funs.strAmtToLongWith5F36(S5F36, text);
			LOG.d(ACTIVITY_TAG, "backamt:" + backamt);
			if (isEnterAmtAfterReadRecord)
				backamt = 0;
		} else if (data.containsKey("cashbackAmountEx")) {
			value = data.get("cashbackAmountEx");
			text = value.toString();
			if(!TextUtils.isEmpty(text))
				backamt = Long.parseLong(text);
			else
				backamt = 0;
			if (isEnterAmtAfterReadRecord)
				backamt = 0;
		} else {
			backamt = 0;
		}

		if (data.containsKey("transactionType")) {
			value = data.get("transactionType");
			// At least two characters are needed: substring(0, 2) throws on shorter text and
			// parseInt throws on non-hex text.
			T9C = (byte) Integer.parseInt(value.toString().substring(0, 2), 16);
		} else {
			T9C = 0;
		}

		if (data.containsKey("checkCardTimeout")) {
			value = data.get("checkCardTimeout");
			text = value.toString();
			Double x = Double.parseDouble(text);
			long checkCardTimeout = (long) (x * 100.0);
		}

		// The value is cast to String and its first three characters are used, so shorter text
		// throws ArrayIndexOutOfBoundsException.
		if (data.containsKey("currencyCode")) {
			value = data.get("currencyCode");
			text = (String) value;
			byte[] srtbyte = text.getBytes();
			byte[] tmpCode = new byte[6];
			tmpCode[0] = '0';
			for (int i = 0; i < 3; i++) {
				tmpCode[i + 1] = srtbyte[i];
			}
			// The packed code is also stored in TransCurrCode, so setAmount and startEmv leave the
			// same field state after a currency change.
			Funs.AscToBcd(TransCurrCode, tmpCode, 4);
			UROPElibJni.setCurrencyCode(TransCurrCode);
		}
		LOG.d(ACTIVITY_TAG, "isEnterAmtAfterReadRecord=" + isEnterAmtAfterReadRecord);
		if (data.containsKey("amount")) {

			value = data.get("amount");
			text = value.toString();
			byte[] B5F36 = new byte[2];
			S5F36 = "";
			ret = UROPElibJni.CCgetTransCurrExp5F36(B5F36);
			LOG.d(ACTIVITY_TAG, "UROPElibJni.NativeGetTerm5F36(B5F36):" + ret);
			if (ret >= 0) {
				S5F36 = Funs.bytes2HexString(B5F36, 1);
			}
			LOG.d(ACTIVITY_TAG, "" + S5F36);
			TransAmount = Funs.strAmtToLongWith5F36(S5F36, text);
			LOG.d(ACTIVITY_TAG, "TransAmount:" + TransAmount);
			if (isEnterAmtAfterReadRecord)
				TransAmount = 0;

		} else if (data.containsKey("amountEx")) {
			value = data.get("amountEx");
			text = value.toString();
			if(!TextUtils.isEmpty(text))
				TransAmount = Long.parseLong(text);
			else
				TransAmount = 0;
			if (isEnterAmtAfterReadRecord)
				TransAmount = 0;
		} else {
			TransAmount = 0;
		}
		LOG.d(ACTIVITY_TAG, "g_checkCardRun=" + g_checkCardRun);
		// Amounts are already zero here when isEnterAmtAfterReadRecord is set. The kernel receives
		// the real values later through SetAmt.
		UROPElibJni.initTrans((byte) 0, (byte) 1, (byte) 0, (byte) 1, T9C, isForceOnline, TransAmount,
				backamt, Funs.StrToHexByte(strParas), strParas.length() / 2);

		// at create app lists
		ret = UROPElibJni.CreateAppLists();
		LOG.d(ACTIVITY_TAG, "UROPElibJni.CreateAppLists ret=" + ret);

		// -201 and -202 mean the card went away or the abort flag was set. In the card-gone case
		// USE_MAG_STRIPE is shown before ICC_CARD_REMOVED; other codes go through
		// process_selectAppRet.
		if (ret != 0) {
			if(ret ==  -201 || ret ==  -202) {
				if(isEmvAbort) {
					onReturnTransactionResult(TransactionResult.CANCELED);
				}else {
					onRequestDisplayText(DisplayText.USE_MAG_STRIPE);
					onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED);
				}
			}else {
				process_selectAppRet(ret);
			}
			return;
		}

		byte[] retByte = new byte[256];
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		int index_start = 0;
		ArrayList<String> list = new ArrayList<String>();
		subByte[0] = 0x0d;
		subByte[1] = 0x0a;
		// GetManyApps returns the number of candidate apps and writes their names separated by CR
		// LF into retByte.
		ret = UROPElibJni.GetManyApps(retByte);
		LOG.d(ACTIVITY_TAG, "UROPElibJni.GetManyApps ret=" + ret);
		// With no candidates the POS entry mode is set to "80". Fallback is asked for only when
		// G_FallbackSwitch is 1; otherwise NO_EMV_APPS ends the transaction.
		if (ret <= 0) {
			PayPassApi.G_POSEntryMode = "80";
			if (PayPassApi.G_FallbackSwitch == 1) {
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("POSEntryMode", PayPassApi.G_POSEntryMode);
				hashtable.put("FallbackType", "NOT_SUPPORT_AID");
				LOG.d(ACTIVITY_TAG, "Empty Candidate List Need Fallback!!!!");
				onReturnCheckCardResult(CheckCardResult.NEED_FALLBACK, hashtable);
			} else
				onReturnTransactionResult(ContantPara.TransactionResult.NO_EMV_APPS);
			return;

		}

		// A single candidate is selected at once without asking the app, unless per-AID updates
		// are enabled, because the app then needs the choice point.
		if (ret == 1 && !isEnableUpdateByAid) {
			selectApplication(0);
			return;
		}

		int i = 0;
		// At most seven names are parsed; the loop stops early when no further CR LF is found, and
		// i then holds the number of names taken.
		for (i = 0; i < 7; i++) {
			int index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if (index_end == -1)
				break;
			int appnamelen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
			byte[] appByte = new byte[appnamelen];
			System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);
			String appName = new String(appByte);

			index_start += (appnamelen + 2);

			index_end += 2;
			list.add(appName);
		}

		// If the kernel reported apps but none could be parsed, the empty-candidate handling above
		// is repeated.
		if (i == 0) {
			PayPassApi.G_POSEntryMode = "80";
			if (PayPassApi.G_FallbackSwitch == 1) {
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("POSEntryMode", PayPassApi.G_POSEntryMode);
				hashtable.put("FallbackType", "NOT_SUPPORT_AID");
				LOG.d(ACTIVITY_TAG, "Empty Candidate List Need Fallback!!!!");
				onReturnCheckCardResult(CheckCardResult.NEED_FALLBACK, hashtable);
			} else
				onReturnTransactionResult(ContantPara.TransactionResult.NO_EMV_APPS);
			return;
		}

		// g_iret is set before the callback so the step is marked as waiting on the app; its
		// answer is selectApplication(index) with an index into this list.
		g_iret = 1;
		onRequestSelectApplication(list);

	}

	/**
	 * Returns the candidate names as text, up to seven of them. It returns null when the kernel
	 * reports none, when it reports exactly one and per-AID updates are off, or when no name could
	 * be parsed.
	 */
	public ArrayList GetManyTag4F() {
		byte[] retByte = new byte[256];
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		int index_start = 0;
		ArrayList list = new ArrayList<String>();
		subByte[0] = 0x0d;
		subByte[1] = 0x0a;
		int ret = UROPElibJni.GetManyTag4F(retByte);
		LOG.d(ACTIVITY_TAG, "" + ret);

		// Unlike startEmv, no fallback or result callback is sent here; callers must handle the
		// null.
		if (ret <= 0) {
			return null;
		}

		if (ret == 1 && !isEnableUpdateByAid) {
			return null;
		}

		int i = 0;
		for (i = 0; i < 7; i++) {
			int index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if (index_end == -1)
				break;
			int appnamelen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
			byte[] appByte = new byte[appnamelen];
			System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);
			String appName = new String(appByte);

			index_start += (appnamelen + 2);

			list.add(appName);
		}

		if (i == 0) {
			return null;
		}

		return list;
	}

	/**
	 * Handles the app's answer to onRequestOfflinePINVerify. 1 means bypass, -202 ends as
	 * ICC_CARD_REMOVED, -199 ends as CANCELED_OR_TIMEOUT, and any other value goes to
	 * CVMContinueOfflinePIN. The returned CVM code is then dispatched as in StartCardAuth, and the
	 * method always returns 0.
	 */
	public int sendOfflinePINVerifyResult(int iResult) {
		int ret = -1, offpintrycnt;

		LOG.i(ACTIVITY_TAG, "sendOfflinePINVerifyResult iResult=" + iResult);
		// For a bypass the PIN CVR is set to 2 before CVMContinue runs below, so the kernel
		// records the bypass.
		if (iResult == 1) { // 1 bypass
			LOG.i(ACTIVITY_TAG, "sendOfflinePINVerifyResult bypass");
			UROPElibJni.SetPinCVR(2);
		}

		if (iResult == -202) {
			onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED);
			return 0;
		} else if (iResult == -199) {
			onReturnTransactionResult(TransactionResult.CANCELED_OR_TIMEOUT);
			return 0;
		}
		if (iResult == 1)
			ret = UROPElibJni.CVMContinue();
		else {
			ret = UROPElibJni.CVMContinueOfflinePIN(iResult);
		}
		LOG.i(ACTIVITY_TAG, "procCVMcontinue:" + ret);
		// A zero code, a signature or certificate code, and any other code except -201 and -202
		// all drop through to the final confirm at the end.
		if(0 != ret) {
			g_CVMTYPE = ret;

			if (ret ==  _NEED_INPUT_ONLINE_PIN) {
				onRequestPinEntry(PinEntrySource.KEYPAD);
				return 0;
			} else if (ret ==  _NEED_INPUT_OFFPLAIN_PIN) {
				// Only in mode 1 does the offline plain PIN request carry the kernel's try count
				// from CheckPinCnt.
				if (PIN_PROCESS_ON_APP == 1) {
					pinType = 1;
					offpintrycnt = UROPElibJni.CheckPinCnt();
					LOG.d(ACTIVITY_TAG, "PinTryCount:" + offpintrycnt);
					onRequestOfflinePinEntry(PinEntrySource.KEYPAD, offpintrycnt);
				} else if (PIN_PROCESS_ON_APP == 2){
					Bundle bundle = new Bundle();
					onRequestOfflinePINVerify(PinEntrySource.KEYPAD, 0, bundle);
				} else {
					emv_proc_offplain(0);
				}
				return 0;
			} else if (ret ==  _NEED_INPUT_OFFENCRY_PIN) {
				if (PIN_PROCESS_ON_APP == 1) {
					pinType = 2;
					onRequestOfflinePinEntry(PinEntrySource.KEYPAD, 0);
				} else if (PIN_PROCESS_ON_APP == 2){
					LOG.i(ACTIVITY_TAG, "Encryp Offline PIN:" );
					// The card's public key is read into a 256-byte modulus buffer and an 8-byte
					// exponent buffer. Each length goes in element 0 of its int array, and the
					// bundle is sent with pinEntryType 1, while the plain case uses 0.
					byte[] byModul = new byte[256];
					int[] iModulLen = new int[2];
					byte[] byExponent = new byte[8];
					int[] iExponentLen = new int[2];
					Bundle bundle = new Bundle();
					int retGetKey =  UROPElibJni.GetPublicKey(byModul, iModulLen, byExponent, iExponentLen);
					LOG.i(ACTIVITY_TAG, "UROPElibJni.GetPublicKey = " + retGetKey);
					bundle.putByteArray("", byModul);
					bundle.putIntArray("publen", iModulLen);
					bundle.putByteArray("exp", byExponent);
					bundle.putIntArray("explen", iExponentLen);
					LOG.i(ACTIVITY_TAG, "put array end!!!");
					onRequestOfflinePINVerify(PinEntrySource.KEYPAD, 1, bundle);
				} else {
					emv_proc_offencryp(0);
				}
				return 0;
			} else if (ret ==  _NEED_SIGNED || ret == _NEED_SHOW_CERT) {

			} else {
				if (ret == -201 || ret == -202) {
					if (isEmvAbort) {
						onReturnTransactionResult(TransactionResult.CANCELED);
					} else {
						onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED);
					}
					return 0;
				}
			}
		}
		// g_iret is set before the final-confirm callback. The app answers with
		// sendFinalConfirmResult.
		g_iret = 1;
		onRequestFinalConfirm();

		return 0;
	}

	/**
	 * Asks the kernel for the next CVM and acts on the code. Here any PIN_PROCESS_ON_APP value
	 * other than 1, mode 2 included, opens the built-in keypad, unlike StartCardAuth. It is called
	 * after a PIN is entered or bypassed and by the keypad listener, and it always returns 0.
	 */
	public int procCVMcontinue() {
		int ret = UROPElibJni.CVMContinue();
		LOG.i(ACTIVITY_TAG, "procCVMcontinue:" + ret);

		// The online-PIN code sets pinType 0, so the PIN the app returns is treated as online in
		// sendPinEntryResult.
		if (ret != 0) {
			g_CVMTYPE = ret;
			if (ret == _NEED_INPUT_ONLINE_PIN){
				pinType = 0;
				onRequestPinEntry(PinEntrySource.KEYPAD);
				return 0;
			} else if (ret == _NEED_INPUT_OFFPLAIN_PIN) {
				if (PIN_PROCESS_ON_APP == 1) {
					pinType = 1;
					onRequestOfflinePinEntry(PinEntrySource.KEYPAD, 0);
				} else {
					emv_proc_offplain(0);
				}
				return 0;
			} else if (ret == _NEED_INPUT_OFFENCRY_PIN) {
				if (PIN_PROCESS_ON_APP == 1) {
					pinType = 2;
					onRequestOfflinePinEntry(PinEntrySource.KEYPAD, 0);
				} else {
					emv_proc_offencryp(0);
				}
				return 0;
			} else if (ret == _NEED_SIGNED || ret == _NEED_SHOW_CERT) {
			}
		}

		// Reached for a zero code, for signature and certificate codes, and for any other code not
		// matched above.
		g_iret = 1;
		onRequestFinalConfirm();
		return 0;
	}

	/**
	 * Opens the SEManager secure keypad for an offline plain PIN and leaves the result to
	 * mPedInputListenerOFP. mContext must be an Activity set through emv_setContext, because it is
	 * cast to Activity to run the keypad on the UI thread.
	 */
	public void emv_proc_offplain(int tryAgainFlag) {
		mSEManager = new SEManager();
		int timeout = 60000;

		param = new Bundle();
		// The bundle asks for key usage 3, PIN algorithm mode 1, an offline PIN, sound, full
		// screen and a 60 s timeout.
		param.putInt("KeyUsage", 3);
		param.putInt("", 1);
		param.putInt("pinAlgMode", 1);
		param.putString("cardNo", "");
		param.putBoolean("sound", true);
		param.putBoolean("onlinePin", false);
		param.putBoolean("FullScreen", true);
		param.putLong("timeOutMS", timeout);
		if(isContainSupportByPass) {
			if (isSupportByPass) {
				param.putString("supportPinLen", "");
			}
			else if(!isSupportByPass){
				param.putString("supportPinLen", "");
			}
		}
		else {
			param.putString("supportPinLen", "");
		}
		param.putString("title","Security Keyboard");
		// tryAgainFlag is the try count from the listener. 0 shows the first prompt, 2 shows the
		// last-try warning, and more than 2 shows a plain retry prompt. A value of 1 puts no
		// message in the bundle.
		if (tryAgainFlag == 0) {
			param.putString("message", "Please Enter PIN ");
		} else if (2 == tryAgainFlag) {
			param.putString("message", "INCORRECT PIN" +
					"(Last PIN Try)"+ "\n Please Enter PIN ");
		} else if (tryAgainFlag > 2) {
			param.putString("message",  "INCORRECT PIN" +
					"\n Please Enter PIN ");
		}
		// pinType is set before the keypad opens so the listener routes the block to the plain-PIN
		// native call.
		pinType = 1;

		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// The keypad call runs on the UI thread through runOnUiThread; this method returns
				// before any PIN is entered.
				SEManager mSEManager = new SEManager();
				mSEManager.getPinBlockEx(param, mPedInputListenerOFP);
			}
		});


	}

	/**
	 * Must be given an Activity before any built-in keypad path runs, because both keypad methods
	 * cast it.
	 */
	public void emv_setContext(Context context) {
		mContext = context;
	}

	/**
	 * Same keypad setup as emv_proc_offplain, but the PIN goes to the encrypted offline-PIN call.
	 * With a tryAgainFlag of 1 the "(offline encrypt)" message stays, because none of the later
	 * branches overwrites it.
	 */
	public void emv_proc_offencryp(int tryAgainFlag) {
		mSEManager = new SEManager();
		int timeout = 60000;

		param = new Bundle();
		param.putInt("KeyUsage", 3);
		param.putInt("", 1);
		param.putInt("pinAlgMode", 1);
		param.putString("cardNo", "");
		param.putBoolean("sound", true);
		param.putBoolean("onlinePin", false);
		param.putBoolean("FullScreen", true);
		param.putLong("timeOutMS", timeout);
		if(isContainSupportByPass) {
			if (isSupportByPass) {
				param.putString("supportPinLen", "");
			}
			else if(!isSupportByPass){
				param.putString("supportPinLen", "");
			}
		}
		else {
			param.putString("supportPinLen", "");
		}
		param.putString("title","Security Keyboard");
		// This message is overwritten below when tryAgainFlag is 0, 2 or more than 2.
		param.putString("message", "Please Enter PIN \n (offline encrypt)");
		pinType = 2;

		if (tryAgainFlag == 0) {
			param.putString("message", "Please Enter PIN ");
		} else if (2 == tryAgainFlag) {
			param.putString("message", "INCORRECT PIN" +
					"(Last PIN Try)"+ "\n Please Enter PIN ");
		} else if (tryAgainFlag > 2) {
			param.putString("message",  "INCORRECT PIN" +
					"\n Please Enter PIN ");
		}
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// This runnable uses the mSEManager field, while the plain-PIN path creates its
				// own local SEManager.
				mSEManager.getPinBlockEx(param, mPedInputListenerOFP);
			}
		});

	}

	/**
	 * Runs after the final confirm. It calls ProcRiskActAnalyse and maps the result. 223 goes
	 * online with field 55, 203 is approved offline with batch data, and the card-gone codes and
	 * decline codes end the transaction. Any other code ends as TERMINATED.
	 */
	private void emv_proc_afterEnterPin() {
		LOG.i(ACTIVITY_TAG, "emv_proc_afterEnterPin---");
		int ret;
		// complete transaction
		ret = UROPElibJni.ProcRiskActAnalyse();
		// For 204, if tag 0x9F79 is present the method returns without a result. Otherwise only
		// the signature prompt may be shown, and no transaction result is sent from this branch.
		if (ret == 204) {
			byte[] buff = new byte[12];
			int retlen = UROPElibJni.GetTlv(0x9f79, buff);
			if (retlen > 0) {
				LOG.i(ACTIVITY_TAG, "");
				return;
			}
			if (g_CVMTYPE == _NEED_SIGNED) {
				onRequestDisplayText(DisplayText.APPROVED_PLEASE_SIGN);
			}
		} else if (ret == 223) {
			// go online with field 55
			byte[] ICdatas = new byte[1024];
			int IClen[] = new int[2];

			// If field 55 cannot be built the transaction is declined offline instead of going
			// online.
			int retGet = UROPElibJni.GetF55ForOnlineTx(ICdatas, IClen);
			if (retGet == 0) {

				onRequestOnlineProcess(Funs.bytes2HexString(ICdatas, IClen[0]).toUpperCase(), null);
			} else {
				onReturnTransactionResult(TransactionResult.OFFLINE_DECLINED);
			}
		} else if (ret == -229) {
			// -229, -225 and -7055 all end as OFFLINE_DECLINED.
			onReturnTransactionResult(TransactionResult.OFFLINE_DECLINED);
		} else if (ret == -225 || ret == -7055) {
			onReturnTransactionResult(TransactionResult.OFFLINE_DECLINED);
		} else if (ret == 203) {
			// approved offline
			byte[] ICdatas = new byte[520];
			int IClen[] = new int[2];

			// Batch data is sent only if field 55 could be read, but OFFLINE_APPROVAL is reported
			// either way.
			int retGet = UROPElibJni.GetF55ForOnlineTx(ICdatas, IClen);
			if (retGet == 0) {
				onReturnBatchData(Funs.bytes2HexString(ICdatas, IClen[0]).toUpperCase());
			}
			if (g_CVMTYPE == _NEED_SIGNED) {
				onRequestDisplayText(DisplayText.APPROVED_PLEASE_SIGN);
			}
			onReturnTransactionResult(TransactionResult.OFFLINE_APPROVAL);
		} else if (ret == -201 || ret == -202) {
			if (isEmvAbort) {
				onReturnTransactionResult(TransactionResult.CANCELED);
			} else {
				onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED);
			}
			return;
		} else {
			// Any code not listed ends as TERMINATED.
			onReturnTransactionResult(TransactionResult.TERMINATED);
		}

	}

	/**
	 * Builds field 55 text plus encrypted track data for online use. It reads field 55 and the
	 * formatted track, encrypts the track with EncryptUtil.encryptWithPEK under KeySetNum, and
	 * appends the first 10 KSN bytes and the encrypted track as hex. If either native step fails
	 * it returns an empty map.
	 */
	public Hashtable<String, String> getField55ForJIO(int KeySetNum) {
		byte ICdatas[] = new byte[1024];
		byte track[] = new byte[200];
		int tracklen[] = new int[2];
		byte entrack[] = new byte[200];
		int entracklen[] = new int[2];
		byte ksn[] = new byte[20];
		int ksnlen[] = new int[2];

		String strdata;
		String strdataold;
		int IClen[] = new int[2];
		Hashtable<String, String> mBundle = new Hashtable<String, String>();
		int ret = UROPElibJni.GetF55ForOnlineTxForJio(ICdatas, IClen);
		LOG.i(ACTIVITY_TAG, "" + ret);
		if (ret == 0) {
			UROPElibJni.GetFormatEmvTrack(track, tracklen);
			LOG.d(ACTIVITY_TAG, "GetFormatEmvTrack track:" + Funs.bytes2HexString(track,tracklen[0]));
			// Field 55 from this call is taken as text, not hex-encoded, and cut to IClen[0]
			// characters.
			strdataold = new String(ICdatas);
			strdata = strdataold.substring(0, 0 + IClen[0]);
			LOG.d(ACTIVITY_TAG, "" + strdata);
			int ret1 = EncryptUtil.encryptWithPEK(3, KeySetNum, track, tracklen[0], entrack, entracklen, ksn, ksnlen);
			LOG.i(ACTIVITY_TAG, "encryptWithPEK ret:" + ret1);
			if (ret1 == 0) {
				strdata += "";
				// The KSN is always written as 10 bytes, which is 20 hex characters, whatever
				// ksnlen holds.
				strdata += Funs.bytes2HexString(ksn, 10);
				strdata += "";
				strdata += Funs.bytes2HexString(entrack, entracklen[0]);

				LOG.d(ACTIVITY_TAG, "" + Funs.bytes2HexString(ksn, 10));
				LOG.d(ACTIVITY_TAG, "TRACKDATA:" + Funs.bytes2HexString(entrack, entracklen[0]));
				mBundle.put("", strdata.toUpperCase());
				mBundle.put("", Funs.bytes2HexString(ksn, 10));
				mBundle.put("TRACKDATA", Funs.bytes2HexString(entrack, entracklen[0]).toUpperCase());
				return mBundle;
			}
		}

		return mBundle;
	}

	public int SetTLV(int tag, byte[] value, int valueLen) {
		return UROPElibJni.SetTlv(tag,value,valueLen);
	}

	/**
	 * The kernel's count is reduced by one before it is returned. For example, a count of 3
	 * returns 2.
	 */
	public int getOfflinePinTryTimes() {
		int count = UROPElibJni.CheckPinCnt();
		return count - 1;
	}

	/**
	 * Returns a tag's value as hex text, or "" when it is unavailable. Contact cards read from the
	 * native kernel, and contactless cards read from the contactless kernel except 0x9F1E, which
	 * comes from CCgetIFD.
	 */
	public String getValByTag(int tag) {

		String strVal = "";

		if (g_CardInterfaceType == 0) {
			// For contact cards 0x9F39 always returns "05" without asking the kernel.
			if (tag == 0x9F39) {/*0x9F39*/
				return "05";
			} else {
				byte[] buff = new byte[256];
				int retlen = UROPElibJni.GetTlv(tag, buff);
				if (retlen == -1)
					return strVal;
				return Funs.bytes2HexString(buff, retlen);
			}
		} else {
			int len;
			byte[] bVal = new byte[256];
			if (tag == 0x9f1e) {
				len = UROPElibJni.CCgetIFD(bVal);
			} else {
				len = PayPassApiJni.NativeGetTagValue(tag, bVal);
			}

			// Contactless values are accepted only with lengths from 1 to 255 bytes; anything else
			// gives "".
			if (len > 0 && len < 256) {
				return Funs.bytes2HexString(bVal, len);
			}
		}

		return "";

	}
	
	/**
	 * Builds a TLV hex string for a list of hex tag names. Tags with an empty value are left out.
	 * Each length is half the value's character count in at least two hex digits. For example,
	 * "9F02" with "000000001000" gives "9F0206000000001000". A name that is not hex throws
	 * NumberFormatException.
	 */
	public String getTlvByTagLists(List<String> TagList) {
		String strTag;
		String strTlv = "";
		String lenStr;
		for (int i = 0; i < TagList.size(); i++) {
			strTag = TagList.get(i);
			int iTag = Integer.parseInt(strTag, 16);
			
			String strVal = getValByTag(iTag);
			if (!strVal.isEmpty()) {
				strTlv += strTag;
				lenStr = Integer.toHexString((strVal.length() / 2));
				if (lenStr.length() < 2) {
					strTlv += "0";
					strTlv += lenStr;
				} else {
					strTlv += lenStr;
				}
				strTlv += strVal;
			}
		}
		
		return strTlv;
	}
	
	/**
	 * Empty on purpose in this implementation: the terminal time is not passed anywhere.
	 */
	public void sendTerminalTime(String terminalTime) {		
	}

	/**
	 * Works only after selectApplication asked for the amount (isEnterAmtAfterReadRecord);
	 * otherwise it returns false and changes nothing. Decimal texts are converted with the
	 * kernel's currency exponent and set with SetAmt, then onRequestConfirmCardno fires on a new
	 * thread instead of the caller's.
	 */
	public boolean setAmountEx(String amount, String cashbackAmount) {
		if (isEnterAmtAfterReadRecord) {

			String S5F36;

			byte[] B5F36 = new byte[2];
			S5F36 = "";
			int ret = UROPElibJni.CCgetTransCurrExp5F36(B5F36);
			LOG.d(ACTIVITY_TAG, "UROPElibJni.NativeGetTerm5F36(B5F36):" + ret);
			if (ret >= 0) {
				S5F36 = Funs.bytes2HexString(B5F36, 1);
			}
			LOG.d(ACTIVITY_TAG, "" + S5F36);
			if(!TextUtils.isEmpty(amount)) {
				TransAmount = Funs.strAmtToLongWith5F36(S5F36, amount);
				LOG.d(ACTIVITY_TAG, "TransAmount:" + TransAmount);
			}
			else{
				TransAmount = 0;
			}
			if(!TextUtils.isEmpty(cashbackAmount)) {
				backamt = Funs.strAmtToLongWith5F36(S5F36,cashbackAmount);
				LOG.d(ACTIVITY_TAG, "backamt:" + backamt);
			}
			else{
				backamt = 0;
			}
			// Empty amount texts count as 0 before they reach the kernel.
			UROPElibJni.SetAmt(TransAmount, backamt);

			// g_iret is set inside the thread just before the callback, as in the other waiting
			// steps.
			new Thread(new Runnable() {

				@Override
				public void run() {
					g_iret = 1;
					onRequestConfirmCardno();
				}
			}).start();
			return true;
		} else {
			return false;

		}

	}


	/**
	 * Same flow as the String overload, but the values are already minor units; null becomes 0.
	 */
	public boolean setAmountEx(Long amount, Long cashbackAmount) {
		if (isEnterAmtAfterReadRecord) {

			if(amount!=null) {
				TransAmount = amount;
			}
			else{
				TransAmount = 0;
			}
			if(cashbackAmount!=null) {
				backamt = cashbackAmount;
			}
			else{
				backamt = 0;
			}
			UROPElibJni.SetAmt(TransAmount, backamt);

			new Thread(new Runnable() {

				@Override
				public void run() {
					g_iret = 1;
					onRequestConfirmCardno();
				}
			}).start();
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Stores amount, cashback and transaction type in fields using Funs.StrAmtToLong, without the
	 * currency exponent, and always returns true. Only the currency code is sent to the kernel
	 * here. A transaction type shorter than two characters throws.
	 */
	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, String transactionType) {

		if (amount != null) {
			TransAmount = Funs.StrAmtToLong(amount);
		} else {
			TransAmount = 0;
		}

		if (cashbackAmount != null) {
			backamt = Funs.StrAmtToLong(cashbackAmount);
		} else {
			backamt = 0;
		}

		if (transactionType != null) {
			this.T9C = (byte) Integer.parseInt(transactionType.substring(0, 2), 16);
		} else {
			this.T9C = 0;
		}

		if (currencyCode != null) {
			byte[] srtbyte = currencyCode.getBytes();
			byte[] tmpCode = new byte[6];
			tmpCode[0] = '0';
			for (int i = 0; i < 3; i++) {
				tmpCode[i + 1] = srtbyte[i];
			}
			Funs.AscToBcd(TransCurrCode, tmpCode, 4);

			UROPElibJni.setCurrencyCode(TransCurrCode);
		}

		return true;
	}

	/**
	 * Sets only the shared cancel flag; no callback or native call follows.
	 */
	public void cancelSetAmount() {
		g_iret = 1;
		return;
	}

	/**
	 * Acts only while a poll loop runs. The loop sees g_iret on its next pass and reports CANCEL.
	 */
	public void cancelCheckCard() {
		if (isRuningCheckCard) {
			g_iret = 1;
			isRuningCheckCard = false;
		}
	}

	/**
	 * 0 maps to ICC and 1 or 2 to PICC; checkCard only ever sets 0 or 1.
	 */
	public ContantPara.CardSlot getCardSlot() {
		switch (g_CardInterfaceType) {
			case 0:
				return ContantPara.CardSlot.ICC;
			case 1:
			case 2:
				return ContantPara.CardSlot.PICC;
		}

		return ContantPara.CardSlot.UNKNOWN;
	}

	/**
	 * Selects the candidate at index in the kernel and reads its records. It then asks for the
	 * amount or for card number confirmation, depending on isEnterAmtAfterReadRecord. The app
	 * answers with setAmountEx or sendConfirmCardnoResult.
	 */
	public void selectApplication(int index) {
		int ret = UROPElibJni.AppSel(index);
		LOG.d(ACTIVITY_TAG, "" + ret);

		// The AppSel code is kept in the shared g_iret, so a cancel check in another thread sees a
		// nonzero value until the next callback resets it.
		g_iret = ret;
		if (g_iret != 0) {
			if (g_iret == -201 || g_iret == -202) {
				if (isEmvAbort) {
					onReturnTransactionResult(TransactionResult.CANCELED);
				} else {
					onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED);
				}
			} else {
				process_selectAppRet(g_iret);
			}
			return;
		}

		ret = UROPElibJni.ReadApp();
		LOG.d(ACTIVITY_TAG, "UROPElibJni.ReadApp ret=" + ret);

		if (ret != 0) {
			if (ret == -201 || ret == -202) {
				if (isEmvAbort) {
					onReturnTransactionResult(TransactionResult.CANCELED);
				} else {
					onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED);
				}
			} else {
				// Read failures other than card removal end as INVALID_ICC_DATA, except -7055,
				// which is an offline decline.
				if(ret == -7055) {
					onReturnTransactionResult(TransactionResult.OFFLINE_DECLINED);
				}
				else{
					onReturnTransactionResult(TransactionResult.INVALID_ICC_DATA);
				}
			}
			return;
		}

			if (isEnterAmtAfterReadRecord) {
				g_iret = 1;
				onRequestSetAmount();
		} else {
			g_iret = 1;
			onRequestConfirmCardno();
		}
	}

	/**
	 * Runs after the card number is confirmed. It calls CardAuth, runs ProcRestric, resets
	 * g_CVMTYPE and starts cardholder verification. A PIN code opens a PIN request that later
	 * continues through procCVMcontinue or sendOfflinePINVerifyResult; other codes go to the final
	 * confirm.
	 */
	private void StartCardAuth() {
		int ret = -1;
		LOG.i(ACTIVITY_TAG, "StartCardAuth ");
		ret = UROPElibJni.CardAuth();
		LOG.d(ACTIVITY_TAG, "UROPElibJni.CardAuth ret=" + ret);

		if (ret != 0) {
			if (ret == -201 || ret == -202) {
				if (isEmvAbort) {
					onReturnTransactionResult(TransactionResult.CANCELED);
				} else {
					onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED);
				}
			} else {
				onReturnTransactionResult(TransactionResult.TERMINATED);
			}
		} else {
			// The result of ProcRestric is not checked; processing always goes on to CVMStart.
			UROPElibJni.ProcRestric();
			g_CVMTYPE = 0;
			// check CVM
			ret = UROPElibJni.CVMStart();
			LOG.d(ACTIVITY_TAG, "" + ret);

			// Here mode 2 hands offline PIN checks to the app through onRequestOfflinePINVerify;
			// the same split appears in sendOfflinePINVerifyResult.
			if (0 != ret) {
				g_CVMTYPE = ret;

				if (ret == _NEED_INPUT_ONLINE_PIN) {
					pinType = 0;
					onRequestPinEntry(PinEntrySource.KEYPAD);
					return;
				} else if (ret == _NEED_INPUT_OFFPLAIN_PIN) {
					if (PIN_PROCESS_ON_APP == 1) {
						pinType = 1;
						onRequestOfflinePinEntry(PinEntrySource.KEYPAD, 0);
					} else if (PIN_PROCESS_ON_APP == 2){
						Bundle bundle = new Bundle();
						onRequestOfflinePINVerify(PinEntrySource.KEYPAD, 0, bundle);
					} else {
						emv_proc_offplain(0);
					}
					return;
				} else if (ret == _NEED_INPUT_OFFENCRY_PIN) {
					if (PIN_PROCESS_ON_APP == 1) {
						pinType = 2;
						onRequestOfflinePinEntry(PinEntrySource.KEYPAD, 0);
					} else if (PIN_PROCESS_ON_APP == 2){
						LOG.i(ACTIVITY_TAG, "Encryp Offline PIN:" );
						byte[] byModul = new byte[256];
						int[] iModulLen = new int[2];
						byte[] byExponent = new byte[8];
						int[] iExponentLen = new int[2];
						Bundle bundle = new Bundle();
						int retGetKey =  UROPElibJni.GetPublicKey(byModul, iModulLen, byExponent, iExponentLen);
						LOG.i(ACTIVITY_TAG, "UROPElibJni.GetPublicKey = " + retGetKey);
						bundle.putByteArray("", byModul);
						bundle.putIntArray("publen", iModulLen);
						bundle.putByteArray("exp", byExponent);
						bundle.putIntArray("explen", iExponentLen);
						LOG.i(ACTIVITY_TAG, "put array end!!!");
						onRequestOfflinePINVerify(PinEntrySource.KEYPAD, 1, bundle);
					} else {
						emv_proc_offencryp(0);
					}
					return;
				} else if (ret == _NEED_SIGNED || ret == _NEED_SHOW_CERT) {

				} else {
					if (ret == -201 || ret == -202) {
						if (isEmvAbort) {
							onReturnTransactionResult(TransactionResult.CANCELED);
						} else {
							onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED);
						}
						return;
					}
				}
			}
			// Reached for a zero CVM code, signature or certificate codes, and any other code
			// except -201 and -202.
			g_iret = 1;
			onRequestFinalConfirm();
		}
	}

	/**
	 * Only reports CANCELED; the kernel is not told to abort.
	 */
	public void cancelSelectApplication() {
		onReturnTransactionResult(TransactionResult.CANCELED);
		return;
	}

	/**
	 * Resets g_iret before StartCardAuth, which ends with its own callback that sets it again.
	 */
	public void sendConfirmCardnoResult(boolean isConfirmed) {
		if (isConfirmed) {
			g_iret = 0;
			StartCardAuth();
		} else if (!isConfirmed) {
			onReturnTransactionResult(TransactionResult.CANCELED);
		}
	}

	/**
	 * The one- and two-argument forms run the same steps: confirm leads to risk analysis, refusal
	 * to CANCELED.
	 */
	public void sendFinalConfirmResult(boolean isConfirmed) {
		if (isConfirmed) {
			g_iret = 0;
			emv_proc_afterEnterPin();
		} else if (!isConfirmed) {
			onReturnTransactionResult(TransactionResult.CANCELED);
		}

	}

	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
		if (isConfirmed) {
			g_iret = 0;
			emv_proc_afterEnterPin();
		} else if (!isConfirmed) {
			onReturnTransactionResult(TransactionResult.CANCELED);
		}

	}

	/**
	 * Passes the host reply to the kernel with SetProcF55, using 0 for a reached host and 1
	 * otherwise, and returns the kernel's code. -223 ends as OFFLINE_DECLINED and any other
	 * nonzero code as ONLINE_DECLINED. Zero is approved, and offline approval is reported only
	 * when the host was not reached and tag 0x8A reads "5933".
	 */
	public int sendOnlineProcessResult(Boolean bOnlineResult, String tlv) {
		int iResult = 0;
		int iret = 0;
		if (bOnlineResult) {
			iResult = 0;
		} else {
			iResult = 1;
		}
		// The TLV hex is converted to bytes with a length of half its character count; a null or
		// empty reply passes no data.
		if (tlv != null && !tlv.equals("")) {
			byte[] buff = Funs.StrToHexByte(tlv);
			iret = UROPElibJni.SetProcF55(buff, tlv.length() / 2, iResult);
		} else {
			iret = UROPElibJni.SetProcF55(null, 0, iResult);
		}
		Log.d(ACTIVITY_TAG, "SetProcF55 ret=" + iret);

		if (iret == -223)
		{
			Log.d(ACTIVITY_TAG, "unable go online, offline decline(Z3)");
			onReturnTransactionResult(TransactionResult.OFFLINE_DECLINED);
		} else if (iret != 0) {
			onReturnTransactionResult(TransactionResult.ONLINE_DECLINED);
		} else {
			if (g_CVMTYPE == _NEED_SIGNED) {
				onRequestDisplayText(DisplayText.APPROVED_PLEASE_SIGN);
			}
			// The response code is read through getValByTag, so its source follows the current
			// card interface type.
			String respCode = getValByTag(0x8A).toUpperCase();
			if (!bOnlineResult && respCode.equals("5933"/* "Y3" */)) {
				Log.d(ACTIVITY_TAG, "Unable to go online, offline approved (Y3)");
				onReturnTransactionResult(TransactionResult.OFFLINE_APPROVAL);
			} else {
				onReturnTransactionResult(TransactionResult.ONLINE_APPROVAL);
			}
		}

		return iret;
	}

	public void enableInputAmount(Hashtable<String, Object> data) {
		return;
	}

	public void disableInputAmount() {
		return;
	}

	/**
	 * Records the cancel, sets the shared flag and reports CANCELED; the kernel is not called.
	 */
	public void cancelPinEntry() {
		g_PinEntryPro = ContantPara.PinEntryResult.CANCEL;
		LOG.d(ACTIVITY_TAG, "PinEntryResult.CANCEL");
		g_iret = 1;
		onReturnTransactionResult(TransactionResult.CANCELED);
		return;
	}

	public void ProcOnlinePinAgain() {
		onRequestPinEntry(PinEntrySource.KEYPAD);
	}

	/**
	 * For an online PIN (pinType 0) the PIN text is not forwarded: only the CVR is set to 1 and
	 * the CVM continues. Offline PIN text is sent to the kernel only in mode 1. A return of 2 to
	 * 15 asks again with that try count, and any other return continues the CVM.
	 */
	public void sendPinEntryResult(String pin) {
		int iret = 0;

		if (pinType == 0) {
			g_PinEntryPro = ContantPara.PinEntryResult.ENTERED;
			UROPElibJni.SetPinCVR(1);
			procCVMcontinue();
		} else {
			if (PIN_PROCESS_ON_APP == 1) {
				int len = pin.length();
				byte pinBlock[] = pin.getBytes();
				int plantPinTryTime = 0;
				if (pinType == 1) {
					iret = UROPElibJni.ProcOfflinePlantPin(pinBlock, len);
					if (iret > 1 && iret <= 15) {
						plantPinTryTime = iret;
						onRequestOfflinePinEntry(PinEntrySource.KEYPAD, plantPinTryTime);
					} else {
						procCVMcontinue();
					}

				} else if (pinType == 2) {
					iret = UROPElibJni.ProcEncryptPin(pinBlock, len);
					if (iret > 1 && iret <= 15) {
						plantPinTryTime = iret;
						onRequestOfflinePinEntry(PinEntrySource.KEYPAD, plantPinTryTime);
					} else {
						procCVMcontinue();
					}

				}
			}
		}

	}

	/**
	 * Marks the PIN as bypassed with CVR 2, then continues the CVM like an entered PIN.
	 */
	public void bypassPinEntry() {
		g_PinEntryPro = ContantPara.PinEntryResult.BYPASS;
		UROPElibJni.SetPinCVR(2);
		procCVMcontinue();
	}

	/**
	 * Blocks while polling the chip reader every 100 ms. It returns silently once ICCCheck is
	 * nonzero, which checkCard treats as no card. If g_iret becomes 1 while the card is still in,
	 * it reports CANCEL instead.
	 */
	public void onCheckCardisOut() {
		int iret;
		byte[] buf = new byte[100];
		do {
			// Removed ICC card
			iret = UROPElibJni.ICCCheck(buf);

			 LOG.i(ACTIVITY_TAG, "ICCCheck onCheckCardisOut ret:" +
			 iret);
			// The card leaving ends the wait without a callback; checkCard then keeps polling.
			if ((iret != 0)) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (g_iret != 1);

		// Reached only through a cancel while the card was still in place.
		onReturnCheckCardResult(CheckCardResult.CANCEL, new Hashtable());
		return;
	}

	/**
	 * Opens the chip reader and polls every 200 ms for up to ms milliseconds. It returns true as
	 * soon as no card is seen and false on timeout, and closes the reader in both cases.
	 */
	public boolean CheckCardIsOut(long ms) {
		int iret;
		byte[] buf = new byte[100];
		iret = UROPElibJni.ICCOpen();
		LOG.i(ACTIVITY_TAG, "CheckCardIsOut ICCOpen() ret:" + iret);
		Funs.startTimer(ms);
		do {
			iret = UROPElibJni.ICCCheck(buf);
			LOG.i(ACTIVITY_TAG, "CheckCardIsOut ret:" + iret);
			if (iret != 0) {
				UROPElibJni.ICCClose();
				return true;
			}
			if (Funs.checkTimer() == 0) {
				UROPElibJni.ICCClose();
				return false;
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		} while (true);
	}

	/**
	 * True when no CheckCardIsOutDuringTrans wait is running; that method clears it and
	 * CloseCheckCardIsOutDuringTrans sets it again.
	 */
	private static volatile boolean CloseFlag = true;

	/**
	 * Stops a running wait and returns true; returns false when no wait was running.
	 */
	public boolean CloseCheckCardIsOutDuringTrans() {
		if (CloseFlag == false) {
			CloseFlag = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Waits up to ms milliseconds for card removal during a transaction, polling every 500 ms. It
	 * returns true on removal and false on timeout or when CloseCheckCardIsOutDuringTrans is
	 * called. It is synchronized, so only one such wait runs per instance at a time, and it does
	 * not open or close the reader.
	 */
	public synchronized boolean CheckCardIsOutDuringTrans(long ms) {
		int iret;
		byte[] buf = new byte[100];
		CloseFlag = false;
		Funs.startTimer(ms);
		do {
			iret = UROPElibJni.ICCCheck(buf);
			LOG.i(ACTIVITY_TAG, "CheckCardIsOutDuringTrans ret:" + iret);
			if (iret != 0) {
				return true;
			}
			if (Funs.checkTimer() == 0) {
				LOG.i(ACTIVITY_TAG, "CheckCardIsOutDuringTrans Timeout!!!");
				return false;
			}

			if (CloseFlag) {
				LOG.i(ACTIVITY_TAG, "CheckCardIsOutDuringTrans User cancel!!!");
				return false;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		} while (true);
	}

	/**
	 * Static failure counter shared by checkCard and process_selectAppRet. checkCard starts it at
	 * -1, and it counts failed chip reads toward the fallback limit.
	 */
	static int icoutMG = 0;
	/**
	 * Polls the selected readers until a card is found, cancelled or timed out, and reports
	 * through onReturnCheckCardResult. Each pass checks the chip, then cancellation, then the
	 * stripe, then contactless, then the timer. Chip failures wait for card removal and, after
	 * enough tries, ask for fallback to the stripe.
	 */
	public void checkCard(Hashtable<String, Object> data) {
		MagManager mMagManager = new MagManager();
		Hashtable<String, String> dataout = new Hashtable<String, String>();
		boolean bCardMode_ICC = false;
		boolean bCardMode_PICC = false;
		boolean bCardMode_MAG = false;
		boolean bSetTimeout = false;
		boolean bGetCardNo = false;
		boolean bIsYISELIE = false;
		icoutMG = -1;
		g_iret = 0;
		g_checkCardRun = 0;
		int FallbackSwitch = 0;
		int iret = 0;
		byte[] buf = new byte[100];
		Object value;
		String text;
		// The busy check comes after the counters and cancel flag are reset, so a rejected second
		// call still clears g_iret.
		if (isRuningCheckCard == true) {
			onReturnCheckCardResult(CheckCardResult.DEVICE_BUSY, new Hashtable<String, String>());
			return;
		}

		long lcheckCardTimeout = 30000;

		// supportYSL must be a Boolean; when true, every chip-failure and use-chip result returns
		// at once instead of waiting for the card to be removed.
		if(data.containsKey("supportYSL")) {
			value = data.get("supportYSL");
			bIsYISELIE = (boolean) value;
		}

		// The limit must be numeric text; Integer.valueOf throws on anything else.
		int NeedFallBackTryTimes = 3;
		if(data.containsKey("NeedFallBackTryTimes")){
			value = data.get("NeedFallBackTryTimes");
			text =  value.toString();
			NeedFallBackTryTimes = Integer.valueOf(text);
		}
		LOG.d(ACTIVITY_TAG, "NeedFallBackTryTimes:" + NeedFallBackTryTimes);

		// A caller timeout also enables the TIMEOUT result. Without this key the 30 s timer still
		// runs, but the loop keeps polling after it ends until a card or a cancel arrives.
		if (data.containsKey("checkCardTimeout")) {
			value = data.get("checkCardTimeout");
			text = value.toString();
			lcheckCardTimeout = Long.valueOf(text);
			bSetTimeout = true;
		}
		
		if (data.containsKey("FallbackSwitch")) {
			value = data.get("FallbackSwitch");
			text = value.toString();
			if (text.equals("1")) {
				FallbackSwitch = 1;
			}
		}

		// Timeouts outside 1000 to 60000 ms fall back to 30000. For example, 90000 and 500 both
		// become 30000, while 45000 is kept.
		if (lcheckCardTimeout > 60000 || lcheckCardTimeout < 1000) {
			lcheckCardTimeout = 30000;
		}
		Funs.startTimer(lcheckCardTimeout);

		// A missing mode or an unlisted one enables all three readers.
		if (data.containsKey("checkCardMode")) {
			
			value = data.get("checkCardMode");
			ContantPara.CheckCardMode mCheckCardMode = (ContantPara.CheckCardMode) value;

			switch (mCheckCardMode) {
			case INSERT:
				bCardMode_ICC = true;
				break;
			case TAP:
				bCardMode_PICC = true;
				break;
			case SWIPE:
				bCardMode_MAG = true;
				break;
			case SWIPE_OR_TAP:
				bCardMode_MAG = true;
				bCardMode_PICC = true;
				break;
			case INSERT_OR_TAP:
				bCardMode_ICC = true;
				bCardMode_PICC = true;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				bCardMode_ICC = true;
				bCardMode_PICC = true;
				bCardMode_MAG = true;
				break;
			case SWIPE_OR_INSERT:
				bCardMode_ICC = true;
				bCardMode_MAG = true;
				break;
			default:
				bCardMode_ICC = true;
				bCardMode_PICC = true;
				bCardMode_MAG = true;
				break;
			}
		} else {
			bCardMode_ICC = true;
			bCardMode_PICC = true;
			bCardMode_MAG = true;
		}
		
		// Only the readers in use are opened; the success paths close the contactless and stripe
		// readers that were opened.
		if (bCardMode_MAG) {
			mMagManager.open();
		}
		
		if (bCardMode_PICC) {
			UROPElibJni.PIccOpen();
		}
		LOG.d(ACTIVITY_TAG, "bCardMode_ICC = " + bCardMode_ICC);
		LOG.d(ACTIVITY_TAG, "bCardMode_MAG = " + bCardMode_MAG);
		LOG.d(ACTIVITY_TAG, "bCardMode_PICC = " + bCardMode_PICC);

		do {
			isRuningCheckCard = true;
			// iret starts at 1 so that, with the chip reader off, the chip branch is skipped as if
			// no card were present.
			iret = 1;
			// check ICC card
			if (bCardMode_ICC) {
				iret = UROPElibJni.ICCCheck(buf);
			}
			LOG.d(ACTIVITY_TAG, "" + iret);

			byte[] atr = new byte[100];
			int[] atrlen = new int[10];

			// A nonzero ICCCheck means no chip card, so the loop sleeps 100 ms and goes on to the
			// other readers.
			if ((iret) != 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();

					isRuningCheckCard = false;

				}
			} else {
				// The card is reset and its ATR is checked with the ATR class; atrlen[0] holds the
				// ATR length.
				iret = UROPElibJni.IccReset(atr, atrlen);
				LOG.i(ACTIVITY_TAG, "" + Funs.bytes2HexString(atr, atrlen[0]));
				if (iret == 0) {
					ATR atrChecker = new ATR();
					iret = atrChecker.checkATR(atr, atrlen[0]);
					LOG.i(ACTIVITY_TAG, "checkATR iret:" + iret);
					// A rejected ATR sets the counter straight to the limit, so the next stripe
					// swipe of a chip card is accepted as MSR. NEED_FALLBACK is reported, then the
					// loop waits for removal.
					if(iret != 0){
						icoutMG = NeedFallBackTryTimes;
						onReturnCheckCardResult(CheckCardResult.NEED_FALLBACK, dataout);
						if(bIsYISELIE){
							isRuningCheckCard = false;
							return;
						}
						onCheckCardisOut();
						continue;
					}else{
						// A good ATR selects the contact interface and resets the counter. The
						// other readers are closed before INSERTED_CARD returns control.
						icoutMG = -1;
						g_checkCardRun = 1;
						g_CardInterfaceType = 0; /* 0=contact */
						dataout = new Hashtable();
						onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, dataout);

						isRuningCheckCard = false;
						if (bCardMode_PICC) {
							UROPElibJni.PIccClose();
						}
						if (bCardMode_MAG) {
							mMagManager.close();
						}
						return;
					}

				}else {
					// A failed reset reports NOT_ICC, waits for removal and counts the failure.
					// Starting from -1 with a limit of 3, the fourth failure reaches 3 and sends
					// NEED_FALLBACK.
					dataout = new Hashtable();
					onReturnCheckCardResult(CheckCardResult.NOT_ICC, dataout);
					if(bIsYISELIE){
						isRuningCheckCard = false;
						return;
					}
					onCheckCardisOut();
					icoutMG++;
					if (icoutMG >= NeedFallBackTryTimes){

						dataout = new Hashtable();
						onReturnCheckCardResult(CheckCardResult.NEED_FALLBACK, dataout);
						if(bIsYISELIE){
							isRuningCheckCard = false;
							return;
						}
					}
				}

			}
			byte[] StripInfo = new byte[1024];
			byte[] CardNo = new byte[24];
			byte[] chipTag = new byte[2];
			// The cancel flag is checked once per pass, after the chip check; CANCEL closes the
			// other readers.
			if (g_iret == 1) {
				onReturnCheckCardResult(CheckCardResult.CANCEL, new Hashtable<String, String>());
				if (bCardMode_PICC) {
					UROPElibJni.PIccClose();
				}
				if (bCardMode_MAG) {
					mMagManager.close();
				}
				isRuningCheckCard = false;
				return;
			}
			// check magnetic stripe card
			if (bCardMode_MAG) {
				// checkCard returns 0 when a swipe has been read.
				iret = mMagManager.checkCard();
			} else {
				iret = 1;
			}
			if (iret == 0) {
				int allLen = mMagManager.getAllStripInfo(StripInfo);
				bGetCardNo = false;
				if (allLen > 8) {
					// Same card-number parsing as checkMaginEMVfallBack: the number starts at the
					// offset in StripInfo[1] plus 4 and must reach '=' after position 11. chipTag
					// is the byte five places after the separator.
					int len = StripInfo[1] & 0xff;
					int i = 1;
					for (i = 1; i < 24; i++) {
						if (StripInfo[len + 4 + i] == '=') {
							if (i > 11) {
								bGetCardNo = true;
							}
							break;
						}
					}
					chipTag[0] = StripInfo[len + 4 + i + 5];
					System.arraycopy(StripInfo, len + 4, CardNo, 0, i);
				}

				LOG.d(ACTIVITY_TAG, "mMagManager.checkCard allLen:" + allLen);
				LOG.i(ACTIVITY_TAG, "FallbackSwitch:" + FallbackSwitch);
				// Here a bad swipe ends polling with BAD_SWIPE instead of waiting for another
				// swipe.
				if (allLen < 16 || !bGetCardNo) {
					
					Hashtable<String, String> dataout1 = new Hashtable<String, String>();
					onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, dataout1);
				
					isRuningCheckCard = false;
					if (bCardMode_PICC) {
						UROPElibJni.PIccClose();
					}
					return;
				} else {
					// With fallback not forced and chipTag '2' or '6', the swipe is refused with
					// USE_ICC_CARD until the counter reaches the limit. After that it is accepted
					// as MSR and the counter is reset to 0.
					if( (FallbackSwitch == 0) && (chipTag[0] == '2' || chipTag[0] == '6')){
						LOG.i(ACTIVITY_TAG, "(FallbackSwitch==0)&&(chipTag[0] == '2' || chipTag[0] == '6') icoutMG:" + icoutMG);
						if(icoutMG >= NeedFallBackTryTimes){
							icoutMG = 0;
							Hashtable<String, String> dataout1 = new Hashtable<String, String>();
							dataout1.put("StripInfo", Funs.bytes2HexString(StripInfo, allLen));
							dataout1.put("CardNo", new String(CardNo).trim());
							onReturnCheckCardResult(CheckCardResult.MSR, dataout1);
						    isRuningCheckCard = false;
							if (bCardMode_PICC) {
								UROPElibJni.PIccClose();
							}
							return;
						}
						// After USE_ICC_CARD the loop keeps polling, unless supportYSL is set.
						dataout = new Hashtable();
						onReturnCheckCardResult(CheckCardResult.USE_ICC_CARD,dataout);
						if(bIsYISELIE){
							isRuningCheckCard = false;
							return;
						}
					} else {
						// Stripe cards not marked '2' or '6', or any card when FallbackSwitch is
						// 1, are returned as MSR with the strip hex and the card number.
						Hashtable<String, String> dataout1 = new Hashtable<String, String>();
						dataout1.put("StripInfo", Funs.bytes2HexString(StripInfo, allLen));
						dataout1.put("CardNo", new String(CardNo).trim());
						onReturnCheckCardResult(CheckCardResult.MSR, dataout1);
						isRuningCheckCard = false;
						if (bCardMode_PICC) {
							UROPElibJni.PIccClose();
						}
						return;
					}
				}

			}
			// check PICC card
			if (bCardMode_PICC) {
				// 0 means one contactless card was found and -2 more than one; other values keep
				// the loop going.
				iret = UROPElibJni.PIccCheck();
			} else {
				iret = 1;
			}
			if (iret == 0) {
				dataout = new Hashtable();
				g_CardInterfaceType = 1; /* contactless */
				LOG.i(ACTIVITY_TAG, "card is ContantPara.CheckCardResult.TAP_CARD_DETECTED---");
				onReturnCheckCardResult(CheckCardResult.TAP_CARD_DETECTED, dataout);
				isRuningCheckCard = false;
				return;
			}
			// MULT_CARD ends polling, so the caller must call checkCard again after the extra
			// cards are taken away.
			if (iret == -2) {
				onReturnCheckCardResult(CheckCardResult.MULT_CARD, dataout);
				isRuningCheckCard = false;
				if (bCardMode_PICC) {
					UROPElibJni.PIccClose();
				}
				if (bCardMode_MAG) {
					mMagManager.close();
				}
				return;
			}
			// check TIMEOUT
			if (Funs.checkTimer() == 0) {

				if (bSetTimeout) {// only when the caller gave a timeout
					LOG.i(ACTIVITY_TAG, "time out");
					onReturnCheckCardResult(CheckCardResult.TIMEOUT, dataout);
					isRuningCheckCard = false;
					if (bCardMode_PICC) {
						UROPElibJni.PIccClose();
					}
					if (bCardMode_MAG) {
						mMagManager.close();
					}
					return;
				}

			}
		} while (true);
	}

	/**
	 * The map is not read; this only opens the chip reader, and powerOffIcc closes it.
	 */
	public void powerOnIcc(Hashtable<String, Object> data) {
		UROPElibJni.ICCOpen();
	}

	public void powerOffIcc() {
		UROPElibJni.ICCClose();
	}

	/**
	 * Sends one APDU and returns the response, or null when sendApdu fails. The APDU comes from
	 * its map entry as hex text. apduLength counts hex characters and is halved, so "00A4040000"
	 * with 10 sends 5 bytes. The returned apduLength is the response's byte count.
	 */
	public Hashtable<String, Object> sendApdu(Hashtable<String, Object> data) {
		byte[] apdu = new byte[300];
		int apdulen = 0;
		Object value;
		if(data.containsKey("")) {
			value = data.get("");
			String ssApdu = value.toString();
			apdu = Funs.StrToHexByte(ssApdu);
		}

		if(data.containsKey("apduLength")) {
			value = data.get("apduLength");
			// The map value is cast to int, so it must be an Integer.
			apdulen = (int) data.get("apduLength");
		}
		
		int iret = UROPElibJni.sendApdu(apdu, apdulen / 2);
		if (iret != 0) {
			return null;
		}
		byte[] respApdu = new byte[300];
		int rApdulen[] = new int[5];
		UROPElibJni.responseApdu(respApdu, rApdulen);
		String ssApdu = Funs.bytes2HexString(respApdu, rApdulen[0]);

		Hashtable<String, Object> ApduData = new Hashtable<String, Object>();
		ApduData.put("", ssApdu);
		ApduData.put("apduLength", ssApdu.length() / 2);

		return ApduData;
	}

	/**
	 * Reads one terminal setting by hex tag name. Only the first two bytes form the tag, so "9F1A"
	 * gives 0x9F1A and "95" gives 0x95. The 100-byte result is turned into text and trimmed, which
	 * also removes trailing NUL padding.
	 */
	public String readTerminalSetting(String tag) {
		byte strvalue[] = new byte[100];
		String value;
		int itag = 0;

		byte[] byteArray = Funs.StrToHexByte(tag);
		if(byteArray.length > 1){
			itag = (byteArray[0] & 0xff) << 8;
			itag |= (byteArray[1] & 0xff) << 0;
		}else{
			itag = byteArray[0] & 0xff;
		}
		
		LOG.i(ACTIVITY_TAG, String.format("readTerminalSetting itag:%02x", itag));
		UROPElibJni.EmvGetTerminalSeting(itag, strvalue);
		value = new String(strvalue);
		value = value.trim();
		LOG.d(ACTIVITY_TAG, "EmvGetTerminalSeting:" + value);
		return value;
	}

	/**
	 * The TLV text goes to the kernel as its ASCII bytes, not converted from hex, with its
	 * character count as the length. Only a 0 return counts as success.
	 */
	public boolean updateTerminalSetting(String tlv) {
		int iret;
		iret = UROPElibJni.EmvUpdateTerminalSetting(tlv.getBytes(), tlv.length());
		if (iret == 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Reports the script-result field 55 through onReturnIssuerScriptResult: SUCCESS with hex data
	 * on 0, NO_OR_FAIL with null otherwise. The native code is also returned.
	 */
	public int getIssuerScriptResult() {
		int iRet = 0;
		byte[] byICCData = new byte[256];
		int[] len = new int[2];
		iRet = UROPElibJni.GetF55ForScript(byICCData, len);
		if (iRet == 0) {
			onReturnIssuerScriptResult(IssuerScriptResult.SUCCESS,
					Funs.bytes2HexString(byICCData, len[0]));
		} else {
			onReturnIssuerScriptResult(IssuerScriptResult.NO_OR_FAIL, null);
		}
		return iRet;
	}

	/**
	 * Lists the terminal's AIDs as hex strings. The kernel returns the count and CR LF-separated
	 * binary entries, and each entry must fit the 50-byte tmpByte.
	 */
	public List<String> getAIDList() {
		List<String> list = new ArrayList<String>();
		byte[] retByte = new byte[1024];
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		int index_start = 0;
		subByte[0] = 0x0d;
		subByte[1] = 0x0a;
		int appnum = UROPElibJni.getAIDList(retByte);
		// entries are separated by CR LF
		for (int i = 0; i < appnum; i++) {
			int index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if (index_end == -1)
				break;
			int appnamelen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start, tmpByte, 0, appnamelen);
			byte[] appByte = new byte[appnamelen];
			System.arraycopy(tmpByte, 0, appByte, 0, appnamelen);

			index_start += (appnamelen + 2);

			list.add(Funs.bytesToHexString(appByte));
		}
		return list;
	}

	/**
	 * Builds one map per CAPK from the kernel's CR LF-separated list. entryLen is used only to
	 * move to the next entry, so bytes after the sixth are not read.
	 */
	public List<Hashtable<String, String>> getCAPKList() {
		List<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
		byte[] retByte = new byte[1024];
		byte[] subByte = new byte[5];
		byte[] tmpByte = new byte[50];
		int index_start = 0;
		subByte[0] = 0x0d;
		subByte[1] = 0x0a;
		int capknum = UROPElibJni.getCAPKList(retByte);
		// entries are separated by CR LF; each starts with 5 bytes followed by the index byte
		for (int i = 0; i < capknum; i++) {
			int index_end = Funs.findSub(retByte, index_start, retByte.length, subByte, 2);
			if (index_end == -1)
				break;
			int entryLen = index_end - index_start;
			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start, tmpByte, 0, 5);
			byte[] headByte = new byte[5];
			System.arraycopy(tmpByte, 0, headByte, 0, 5);
			Hashtable<String, String> capk = new Hashtable<String, String>();
			capk.put("", Funs.bytesToHexString(headByte));

			Arrays.fill(tmpByte, (byte) 0);
			System.arraycopy(retByte, index_start + 5, tmpByte, 0, 1);
			byte[] indexByte = new byte[1];
			System.arraycopy(tmpByte, 0, indexByte, 0, 1);
			capk.put("Index", Funs.bytesToHexString(indexByte));

			index_start += (entryLen + 2);
			list.add(capk);
		}
		return list;
	}

	/**
	 * Passes the kernel's current flow status straight through.
	 */
	public TransRunStatus getFlowStatus() {
		return UROPElibJni.NativeGetFlowStatus();
	}

	/**
	 * Get AID list detail of all the AIDs set.
	 *
	 * @return The AID list of terminal, empty if none
	 */
	public List<EmvAidData> getAIDDetail(){
		// A null from the kernel becomes a new empty list; otherwise the kernel's list is returned
		// as it is.
		List<EmvAidData> list = UROPElibJni.getAIDDetail();
		if(list == null)
			return new ArrayList<EmvAidData>();
		return list;
	}

	/**
	 * Get CAPK list detail of all the CAPKs set.
	 *
	 * @return The CAPK list of terminal, empty if none
	 */
	public List<CAPK> getCAPKDetail(){
		List<CAPK> list = UROPElibJni.getCAPKDetail();
		if(list == null)
			return new ArrayList<CAPK>();
		return list;
	}

	/**
	 * Append a TLV with a two-byte tag and a hex string value to a buffer.
	 *
	 * @param ptr		Buffer to fill TLV
	 * @param ptrlen	Current length of data in the buffer
	 * @param tag		TLV tag
	 * @param str		TLV value as hex string
	 * @return			Return the filled buffer's length
	 */
	public static int tag_str_toTLV(byte[] ptr, int ptrlen, int tag, String str){
		int lenlen=1;
		int strlen = str.length();
		// Funs.StrToHexByte turns the hex text into bytes; strlen/2 below is the byte count used
		// for both the length field and the copy.
		byte[] tmpbuf = Funs.StrToHexByte(str);
		ptr[ptrlen++] = (byte) ((tag>>8)&0xff);
		ptr[ptrlen++] = (byte) (tag&0xff);
		if(strlen/2 >= 256)
		{
			ptr[ptrlen++]=(byte) 0x82;
			ptr[ptrlen++]=(byte) ((strlen/2)/256);
			ptr[ptrlen++]=(byte) ((strlen/2)%256);
			lenlen=3;
		}
		else if(0x80<=(strlen/2))
		{
			ptr[ptrlen++]=(byte) 0x81;
			ptr[ptrlen++]=(byte) (strlen/2);
			lenlen=2;
		}
		else
		{
			ptr[ptrlen++]=(byte) (strlen/2);
			lenlen=1;
		}
		System.arraycopy(tmpbuf, 0, ptr, ptrlen, strlen/2);
		ptrlen+=(strlen/2);

		return ptrlen;
	}

	/**
	 * Update CAPK(SM) to Terminal.
	 *
	 * @param capk		The CAPK to update
	 * @return			The CAPK update result
	 */
	public boolean updateCAPK_SM(CAPK capk){

		String strExptime = "";
		String strCks = "00000000000000000000000000000000000000";//default cks
		int len=0;
		byte[] pkbuf = new byte[500];

		len= tag_str_toTLV(pkbuf,len,0x9f06,capk.rid);
		len= tag_str_toTLV(pkbuf,len,0x9f22,capk.index);
		len= tag_str_toTLV(pkbuf,len,0xDF06,"01");
		len= tag_str_toTLV(pkbuf,len,0xDF05,strExptime);//expTime
		len= tag_str_toTLV(pkbuf,len,0xDF02,capk.modulus);//modulus
		len= tag_str_toTLV(pkbuf,len,0xDF07,"04");
		if (!TextUtils.isEmpty(capk.checksum)) {//checksum
			len= tag_str_toTLV(pkbuf,len,0xDF03,capk.checksum);
		}
		else{
			len= tag_str_toTLV(pkbuf,len,0xDF03,strCks);
		}

		// Only a 0 return from updateCAPK counts as success.
		int iret = UROPElibJni.updateCAPK(pkbuf,len);
		if(iret==0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Update CAPK to Terminal.
	 *
	 * @param capk		The CAPK to update
	 * @return			The CAPK update result
	 */
	public boolean updateCAPK(CAPK capk){

		String strExptime = "";
		String strCks = "00000000000000000000000000000000000000";//default cks
		int len=0;
		byte[] pkbuf = new byte[500];

		len= tag_str_toTLV(pkbuf,len,0x9f06,capk.rid);
		len= tag_str_toTLV(pkbuf,len,0x9f22,capk.index);
		len= tag_str_toTLV(pkbuf,len,0xDF04,capk.exponent);//exponent
		len= tag_str_toTLV(pkbuf,len,0xDF05,strExptime);//expTime
		len= tag_str_toTLV(pkbuf,len,0xDF02,capk.modulus);//modulus
		if (!TextUtils.isEmpty(capk.checksum)) {//checksum
			len= tag_str_toTLV(pkbuf,len,0xDF03,capk.checksum);
		}
		else{

			len= tag_str_toTLV(pkbuf,len,0xDF03,strCks);
		}

		int iret = UROPElibJni.updateCAPK(pkbuf,len);
		if(iret==0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Update CAPK to terminal by TLV.
	 *
	 * @param TLV		The CAPK's TLV to update
	 * @return			The CAPK update result
	 */
	public boolean updateCAPK_TLV(String TLV){
		byte[] capk;
		int ret;

//		check required tags
		if(TextUtils.isEmpty(Funs.TLV_Find("",TLV)) || TextUtils.isEmpty(Funs.TLV_Find("",TLV))
				||TextUtils.isEmpty(Funs.TLV_Find("",TLV))){

			LOG.d(ACTIVITY_TAG, "updateCAPK_TLV Miss TAG!!!");
			return false;
		}

		if(TextUtils.isEmpty(Funs.TLV_Find("",TLV))){
			TLV = Funs.AddChild_TLV(TLV,"","");
		}
		if(TextUtils.isEmpty(Funs.TLV_Find("",TLV))){
			TLV = Funs.AddChild_TLV(TLV,"","00000000000000000000000000000000000000");
		}

		// Funs.TLV_Find is called twice here; the empty check runs first, so equals is only
		// reached with a value.
		if(!TextUtils.isEmpty(Funs.TLV_Find("",TLV)) && Funs.TLV_Find("",TLV).equals("04")){
			LOG.d(ACTIVITY_TAG, "updateCAPK_TLV is SM!!!");
			TLV = Funs.AddChild_TLV(TLV,"","01");
		}
		else{
			if(TextUtils.isEmpty(Funs.TLV_Find("",TLV))){
				LOG.d(ACTIVITY_TAG, "updateCAPK_TLV Miss TAG!!!");
				return false;
			}
			TLV = Funs.Remove_TLV("",TLV);
		}

		LOG.d(ACTIVITY_TAG, "updateCAPK_TLV:" + TLV );
		capk = Funs.StrToHexByte(TLV);


		ret = UROPElibJni.updateCAPK(capk,capk.length);
		if(ret == 0)
			return true;
		else
			return false;
	}

	/**
	 * Not supported; does nothing.
	 */
	public void findCAPKLocation(Hashtable<String, String> data) {
	}

	/**
	 * Not supported; does nothing.
	 */
	public void getEmvReportList() {
	}

	/**
	 * Not supported; does nothing.
	 */
	public void getEmvReport(String applicationIndex) {
	}

	/**
	 * Not supported; does nothing.
	 */
	public void readAID(String appIndex) {
	}

	/**
	 * Byte-array form of the TLV writer. It uses one length byte under 128 and 0x81 plus a byte
	 * from 128 up. The value is copied from the caller's array for valueLen bytes.
	 */
	private static int tag_str_toTLV(byte[] ptr, int ptrlen, int tag, byte[] value,int valueLen) {
		int lenlen = 1;
		ptr[ptrlen++] = (byte) ((tag >> 8) & 0xff);
		ptr[ptrlen++] = (byte) (tag & 0xff);
		if (0x80 <= valueLen) {
			ptr[ptrlen++] = (byte) 0x81;
			ptr[ptrlen++] = (byte) valueLen;
			lenlen = 2;
		} else {
			ptr[ptrlen++] = (byte) valueLen;
			lenlen = 1;
		}
		System.arraycopy(value, 0, ptr, ptrlen, valueLen);
		ptrlen += valueLen;
		return ptrlen;
	}

	/**
	 * Update exception file to terminal.
	 *
	 * @param mode 3 empties the file; other modes pass ExcepTLV to the library
	 * @param ExcepTLV	The exception entry as hex TLV
	 * @return The result of update exception
	 */
	public boolean updateExceptFile(int mode,String ExcepTLV) {
		int ret;
		// Mode 3 passes no data and ignores ExcepTLV. Every other mode requires a non-empty
		// ExcepTLV.
		if(mode == 3){
			ret = UROPElibJni.updateExceptFile(3,null,0);

			if(ret == 0)
				return true;
			else{
				return false;
			}
		}

		if(TextUtils.isEmpty(ExcepTLV))
			return false;

		// The hex text becomes bytes for the kernel; only a 0 return counts as success.
		byte[] bExcept = Funs.StrToHexByte(ExcepTLV);
		ret = UROPElibJni.updateExceptFile(mode,bExcept,bExcept.length);
		if(ret == 0)
			return true;
		else
			return false;


	}

	/**
	 * Update AID to Terminal by TLV.
	 *
	 * @param TLV		TLVlist of AID
	 * @return The result of update AID
	 */
	public boolean updateAID_TLV(String TLV) {
		byte[] aid;
		int ret;

//		check required tags
		if (TextUtils.isEmpty(Funs.TLV_Find("", TLV))
				|| TextUtils.isEmpty(Funs.TLV_Find("", TLV))
				|| TextUtils.isEmpty(Funs.TLV_Find("", TLV))
				|| TextUtils.isEmpty(Funs.TLV_Find("", TLV))
				|| TextUtils.isEmpty(Funs.TLV_Find("", TLV))
				|| TextUtils.isEmpty(Funs.TLV_Find("", TLV))) {

			LOG.d(ACTIVITY_TAG, "updateAID_TLV Miss Tag!!!");
			return false;
		}

		if(TextUtils.isEmpty(Funs.TLV_Find("", TLV))){
			TLV = Funs.AddChild_TLV(TLV,"","00");
		}
		if(TextUtils.isEmpty(Funs.TLV_Find("", TLV))){
			TLV = Funs.AddChild_TLV(TLV,"","00");
		}
		if(TextUtils.isEmpty(Funs.TLV_Find("", TLV))){
			TLV = Funs.AddChild_TLV(TLV,"","00000000");
		}
		if(TextUtils.isEmpty(Funs.TLV_Find("", TLV))){
			TLV = Funs.AddChild_TLV(TLV,"","01");
		}
		LOG.d(ACTIVITY_TAG, "" + TLV);
		aid = Funs.StrToHexByte(TLV);

		ret = UROPElibJni.updateAID(aid,aid.length);
		if(ret == 0)
			return true;
		else
			return false;
	}

	/**
	 * Update AID to Terminal.
	 *
	 * @param data		AID parameters by name
	 * @return The result of update AID
	 */
	public boolean updateAID(Hashtable<String, String> data)
	{
		byte[] aidbuf = new byte[1000];
		int len=0;
		String str;

		// The AID comes from its primary key, with ApplicationIdentifier as the second choice; if
		// both are missing the TLV writer gets null.
		str = data.get("");
		LOG.d(ACTIVITY_TAG, "str = data.get(\"aid\"):" + str);
		if(str == null){
			str = data.get("ApplicationIdentifier");
			LOG.d(ACTIVITY_TAG, "str = data.get(\"ApplicationIdentifier\"):" + str);
		}
		len= tag_str_toTLV(aidbuf,len,0x9f06,str);//tag9f06

		str = data.get("appVersion");
		len= tag_str_toTLV(aidbuf,len,0x9f09,str);//appVersion

		str = data.get("AppSelIndicator");
		// Missing selection indicator and priority both default to "00"; the floor limit defaults
		// to "00000000" and the floor-limit check to "01" further down.
		if(str == null)
			str ="00";
		len= tag_str_toTLV(aidbuf,len,0xdf01,str);

		str = data.get("TerminalAppPriority");
		if(str == null)
			str = "00";

		len= tag_str_toTLV(aidbuf,len,0xdf02,str);


		str = data.get("contactTACDefault");
		len= tag_str_toTLV(aidbuf,len,0xdf11,str);

		str = data.get("contactTACDenial");
		len= tag_str_toTLV(aidbuf,len,0xdf13,str);

		str = data.get("contactTACOnline");
		len= tag_str_toTLV(aidbuf,len,0xdf12,str);

		str = data.get("defaultTDOL");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0xdf22,str);

		str = data.get("defaultDDOL");
		len= tag_str_toTLV(aidbuf,len,0xdf14,str);

		str = data.get("ThresholdValue");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0xdf15,str);

		str = data.get("TargetPercentage");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0xdf17,str);

		str = data.get("MaxTargetPercentage");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0xdf16,str);

		str = data.get("contactlessCVMRequiredLimit");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0xdf21,str);

		str = data.get("contactlessFloorLimit");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0xdf19,str);

		str = data.get("contactlessTransactionLimit");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0xdf20,str);

		str = data.get("terminalFloorLimit");
		if(str==null)
			str = "00000000";
		len= tag_str_toTLV(aidbuf,len,0x9f1b,str);//terminalFloorLimit

		str = data.get("AcquirerIdentifier");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f01,str);

		str = data.get("TerminalCapabilities");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f33,str);

		str = data.get("terminalCountryCode");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f1a,str);

		str = data.get("terminalFloorLimitCheck");
		if(str==null)
			str="01";
		len= tag_str_toTLV(aidbuf,len,0xdf23,str);

		str = data.get("TransactionCurrencyCode");
 		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x5f2a,str);

		str = data.get("TransactionCurrencyCodeExponent");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x5f36,str);

		str = data.get("ApplicationDefaultLabel");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0xdf24,str);

		str = data.get("MerchantID");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f16,str);

		str = data.get("MerchantName");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f4e,str);

		str = data.get("TerminalID");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f1c,str);

		str = data.get("MerchantCategoryCode");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f15,str);

		str = data.get("AdditionalTerminalCapabilities");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f40,str);

		str = data.get("TerminalType");
		if(str!=null)
			len= tag_str_toTLV(aidbuf,len,0x9f35,str);


		// Only a 0 return counts as success.
		int iret = UROPElibJni.updateAID(aidbuf,len);
		if(iret==0)
			return true;
		else
			return false;

	}

	/**
	 * Returns true only when the kernel reports 0.
	 */
	public Boolean clearAID(){

		int ret = UROPElibJni.ClearAID();

		if(ret==0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Returns true only when the kernel reports 0.
	 */
	public Boolean clearCAPK(){
		int ret = UROPElibJni.ClearCAPK();

		if(ret==0){
			return true;
		}
		else{
			return false;
		}
	}

	/* ********************* Callback implement ********************* */
	public void onRequestSetAmount() {
		// Each callback forwarder below checks for a null listener and drops the event silently
		// when none is set.
		if (null != mEmvListener) {
			mEmvListener.onRequestSetAmount();
		}
	}

	/**
	 * tlv is null for NO_OR_FAIL results.
	 */
	void onReturnIssuerScriptResult(ContantPara.IssuerScriptResult scriptResult, String tlv) {
		if (null != mEmvListener) {
			mEmvListener.onReturnIssuerScriptResult(scriptResult, tlv);
		}
	}

	public void onRequestOfflinePINVerify(PinEntrySource pinEntrySource, int pinEntryType, Bundle bundle){
		if (null != mEmvListener) {
			mEmvListener.onRequestOfflinePINVerify(pinEntrySource, pinEntryType, bundle);
		}
	}

	void onReturnCheckCardResult(ContantPara.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		if (null != mEmvListener) {
			mEmvListener.onReturnCheckCardResult(checkCardResult, decodeData);
		}
	}

	void onRequestSelectApplication(ArrayList<String> appList) {
		if (null != mEmvListener) {
			mEmvListener.onRequestSelectApplication(appList);
		}
	}

	void onRequestPinEntry(PinEntrySource pinEntrySource) {
		if (null != mEmvListener) {
			mEmvListener.onRequestPinEntry(pinEntrySource);
		}
	}

	void onRequestOfflinePinEntry(ContantPara.PinEntrySource pinEntrySource, int PinTryCount) {
		if (null != mEmvListener) {
			mEmvListener.onRequestOfflinePinEntry(pinEntrySource, PinTryCount);
		}
	}

	void onRequestConfirmCardno() {
		if (null != mEmvListener) {
			mEmvListener.onRequestConfirmCardno();
		}
	}

	void onRequestFinalConfirm() {
		if (null != mEmvListener) {
			mEmvListener.onRequestFinalConfirm();
		}
	}

	void onRequestOnlineProcess(String tlv, String dataKsn) {
		if (null != mEmvListener) {
			mEmvListener.onRequestOnlineProcess(tlv, dataKsn);
		}
	}

	void onReturnBatchData(String tlv) {
		if (null != mEmvListener) {
			mEmvListener.onReturnBatchData(tlv);
		}
	}

	void onReturnTransactionResult(ContantPara.TransactionResult transResult) {
		if (null != mEmvListener) {
			mEmvListener.onReturnTransactionResult(transResult);
		}
	}

	void onRequestDisplayText(ContantPara.DisplayText displayText) {
		if (null != mEmvListener) {
			mEmvListener.onRequestDisplayText(displayText);
		}
	}

	/* ********************* API for developer ********************* */
	public String getEMVLibVers() {
		byte[] bvers = new byte[100];
		// The kernel's return value is used as the text length.
		int len = UROPElibJni.GetVers(bvers);
		String buff = new String(bvers,0,len);
		LOG.d(ACTIVITY_TAG, "" + buff);
		return buff;
	}

	/**
	 * Chooses a native library variant index from the model name, the pwv.project property and the
	 * Android release, and returns that variant's version text. The release defaults to "8.1" when
	 * Build.VERSION.RELEASE is empty. A recognised project name replaces the model name before
	 * matching.
	 */
	public String getNewEMVLibVers() {
		byte[] bvers = new byte[100];
		String model = "";
		String AndroidVer = "8.1";
		int len = 0;

		if (!TextUtils.isEmpty(Build.VERSION.RELEASE))
			AndroidVer = Build.VERSION.RELEASE;

		if (!TextUtils.isEmpty(Build.MODEL)) {
			model = Build.MODEL;
			Log.d(ACTIVITY_TAG, "model name:" + model);
		}

		String projectName = SystemProperties.getSystemProperty("pwv.project","");
		Log.d(ACTIVITY_TAG, "Project name:" + projectName);

		// The project name is upper-cased before these tests, and the first match wins.
		if (!TextUtils.isEmpty(projectName)) {
			projectName = projectName.toUpperCase();
			if (projectName.contains(""))
				model = "";
			else if (projectName.contains(""))
				model = "";
			else if (projectName.contains(""))
				model = "";
			else if (projectName.contains("") || projectName.contains("") || projectName.contains(""))
				model = "";
			else if (projectName.contains(""))
				model = "";
			else if (projectName.contains(""))
				model = "";
			else if (projectName.contains(""))
				model = "";
		}

		// pick the library variant by model and Android version
		if (model.contains("") && AndroidVer.contains("8.1")) {
			len = UROPElibJni.GetEMVLibVers(0, bvers);
		}else if (model.contains("") && AndroidVer.contains("8.1")) {
			len = UROPElibJni.GetEMVLibVers(1,bvers);
		}else if (model.contains("") ) {
			len = UROPElibJni.GetEMVLibVers(2,bvers);
		}else if (model.contains("") && (AndroidVer.contains("12") || AndroidVer.contains("13"))) {
			len = UROPElibJni.GetEMVLibVers(3,bvers);
		}else if (model.contains("") && AndroidVer.contains("13")) {
			len = UROPElibJni.GetEMVLibVers(4,bvers);
		}else if(model.contains("")){
			len = UROPElibJni.GetEMVLibVers(5,bvers);
		}else if(model.contains("")){
			len = UROPElibJni.GetEMVLibVers(7,bvers);
		}else if(model.contains("")){
			len = UROPElibJni.GetEMVLibVers(8,bvers);
		}else if(model.contains("")){
			len = UROPElibJni.GetEMVLibVers(9,bvers);
		}else{
			// When no branch matches, 255 is passed as the variant index.
			len = UROPElibJni.GetEMVLibVers(255,bvers);
		}
		String buff = new String(bvers,0,len);
		LOG.d(ACTIVITY_TAG, "" + buff);
		return buff;
	}

	/**
	 * Fixed text for the Java layer's version, separate from the native version above.
	 */
	public String getEMVjarVers() {
		return "EMV2-nfc-jar V2.5";
	}

	/**
	 * Stores the map for process_selectAppRet, which only checks a key's presence, and asks the
	 * kernel to show its contact version.
	 */
	public void setTransParams(Hashtable<String, Object> transParams) {
		mTransParams = transParams;
		UROPElibJni.ShowContactVer();
	}

	/**
	 * Always returns -1 in this implementation.
	 */
	public int CheckKeyStatus() {
		return -1;
	}

	/**
	 * 1 turns on both the Java LOG output and native logging; any other value turns both off.
	 */
	public void LogOutEnable(int enable) {
		if (enable == 1) {
			LOG.isLogEnable = true;
		}else{
			LOG.isLogEnable = false;
		}
		UROPElibJni.LogOutEnable(enable);
	}

	/**
	 * Passes data only when the current transaction enabled per-AID updates in startEmv and the
	 * array is not null.
	 */
	public void UpateTransTlv(byte[] transTlv){
		if (transTlv != null && isEnableUpdateByAid){
			UROPElibJni.UpdateTransTLV(transTlv, transTlv.length);
		}
	}

	/**
	 * Sets the list of response codes the kernel treats as approval. Codes are separated by "|"
	 * and trimmed, and each must be exactly two characters or the method returns false without
	 * calling the kernel. For example, "00|Y3" sends count 2 and the four bytes "00Y3". A trailing
	 * separator adds no empty code because split drops trailing empties, and null input throws.
	 */
	public boolean setApproveRespcodeList(String respList) {
		// Split the respList string by "|"
		String[] codeArray = respList.split("\\|");

		// Determine the actual number of codes
		int actualCodeCount = codeArray.length;
		Log.e("ContentValues", "SetApproveRespcodeList: respList:" + respList);

		// Populate the rsplist array with the RespCode in byte format
		byte[] rsplist = new byte[actualCodeCount * 2];
		int position = 0;
		for (int i = 0; i < actualCodeCount; i++) {
			String code = codeArray[i].trim();
			if (code.isEmpty()) {
				Log.e("ContentValues", "SetApproveRespcodeList: length of resp code " + i + "is not 0");
				return false;
			}
			if (code.length() != 2) {
				Log.e("ContentValues", "SetApproveRespcodeList: length of resp code " + i + "is not 2");
				return false;
			}
			System.arraycopy(code.getBytes(), 0, rsplist, position, code.length());
			position += code.length();
		}

		// The count sent is the number of pieces from split; every piece has passed the
		// two-character check by this point.
		UROPElibJni.SetApproveRespcodeList(actualCodeCount, rsplist);
		return true;
	}

	/**
	 * Passes straight to the contactless kernel's DUKPT encryption; out-lengths and the KSN are
	 * filled through the arrays.
	 */
	public int DukptEcryptData(int mode,  int iKeyType,  byte[] datain,  int datainLen,  byte[] outdata, int[] outlen, byte[] KSN) {
		return PayPassApiJni.NativeDukptEcryptData(mode, iKeyType, datain, datainLen, outdata, outlen, KSN);
	}

	/**
	 * Passes straight to the contactless kernel's DUKPT setup.
	 */
	public int DukptInitial(int iKeyType,  byte[] bsBdk,  int bsBdkLen,  byte[] bsKsn,  int bsKsnLen,  byte[] iPek,  int iPekLen) {
		return PayPassApiJni.NativeDukptInitial(iKeyType, bsBdk, bsBdkLen, bsKsn, bsKsnLen, iPek, iPekLen);
	}

	/**
	 * Computes an 8-byte MAC over DataIn with SEManager keys. Data is zero-padded up to a multiple
	 * of 8, so 13 bytes give 2 blocks. Modes 0 to 4 choose different chaining, unknown modes
	 * return -2, and any failing key call returns its error code. In modes 0, 1, 3 and 4 each
	 * encryption that fails with LeftKeyNo is retried with RightKeyNo.
	 */
	public int calcMac(int LeftKeyNo, int RightKeyNo, int DataInLen,  byte[] DataIn,  byte[] MacOut, int mode) {
		byte[] buf = new byte[17];
		byte[] tmpbuf = new byte[17];
		int blockCount;
		int iRet = 0;
		// The extra 8 bytes start as zeros, so the last partial block is padded with 0x00.
		byte[] inbuf = new byte[DataInLen+8];
		byte[] Macbuf = new byte[9];
		System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);
		// blockCount rounds up; an empty input gives 0 blocks.
		if ((DataInLen % 8) != 0)
			blockCount = DataInLen /8+1;
		else
			blockCount = DataInLen /8;
		// Mode 0 XORs all blocks together and encrypts the result once.
		if(mode == 0){
			Arrays.fill(buf, (byte)0);
			for(int i = 0; i < blockCount; i++){
				for(int k = 0; k < 8; k++){
					buf[k] ^= inbuf[i*8+k];
				}
				buf[8] = '\0';
			}
			int iret;
			iret = pciDes(3,LeftKeyNo,8, buf,  tmpbuf,1);
			if(iret != 0){
				iret = pciDes(3,RightKeyNo,8, buf,  tmpbuf,1);
				if(iret != 0){
					return iret;
				}
			}
			System.arraycopy(tmpbuf,0, MacOut, 0, 8);
			return 0;
		}
		else if(mode == 1) {
			// Mode 1 encrypts the first block, then XORs each next block into the running value
			// and encrypts again, so the last result is the MAC.
			buf= new byte[8];
			tmpbuf= new byte[8];
			Arrays.fill(buf, (byte)0);
			Arrays.fill(tmpbuf, (byte)0);
			for(int i = 0; i < blockCount; i++){
				System.arraycopy(inbuf,0, tmpbuf, 0, 8);
				if(i == 0){
					iRet = pciDes(3,LeftKeyNo,8,tmpbuf,buf,1);
					if(iRet != 0){
						iRet = pciDes(3,RightKeyNo,8,tmpbuf,buf,1);
						if(iRet != 0){
							return iRet;
						}
					}
				}else{
					for(int k = 0; k < 8; k++){
						buf[k] ^= inbuf[i*8+k];
					}
					iRet = pciDes(3,LeftKeyNo,8,buf,tmpbuf,1);
					if(iRet != 0){
						iRet = pciDes(3,RightKeyNo,8,buf,tmpbuf,1);
						if(iRet != 0){
							return iRet;
						}
					}
					System.arraycopy(tmpbuf,0,buf,0,8);
				}
			}
			System.arraycopy(buf,0,MacOut,0,8);
		}else if(mode == 4) {
			// Mode 4 starts the running value at zero, XORs in every block including the first,
			// and encrypts after each XOR; the result equals mode 1's.
			buf = new byte[8];
			tmpbuf = new byte[8];
			Arrays.fill(buf, (byte)0);
			Arrays.fill(tmpbuf, (byte)0);
			for(int i = 0; i < blockCount; i++){
				System.arraycopy(inbuf,0,tmpbuf,0,8);
				for(int k = 0; k < 8; k++){
					buf[k] ^= inbuf[i*8+k];
				}

				iRet = pciDes(3,LeftKeyNo,8,buf,tmpbuf,1);

				if(iRet != 0){
					iRet = pciDes(3,RightKeyNo,8,buf,tmpbuf,1);
					if(iRet != 0){
						return iRet;
					}
				}
				System.arraycopy(tmpbuf,0,buf,0,8);
			}
			System.arraycopy(tmpbuf,0,MacOut,0,8);
		}else if(mode == 2) {
			// Mode 2 chains with LeftKeyNo only, with no retry. It then decrypts the result with
			// RightKeyNo and encrypts again with LeftKeyNo straight into MacOut.
			byte[] buf1= new byte[8];
			byte[] tmpbuf1= new byte[8];
			Arrays.fill(buf1, (byte)0);
			Arrays.fill(tmpbuf1, (byte)0);
			for(int i = 0; i < blockCount; i++){
				System.arraycopy(inbuf,0,tmpbuf1,0,8);
				if(i == 0){
					iRet = pciDes(3,LeftKeyNo,8,tmpbuf1,buf1,1);
					if(iRet != 0){
						return iRet;
					}
				}else{
					for(int k = 0; k < 8; k++){
						buf1[k] ^= inbuf[i*8+k];
					}

					iRet = pciDes(3,LeftKeyNo,8,buf1,tmpbuf1,1);

					if(iRet != 0){
						return iRet;
					}
					System.arraycopy(tmpbuf1,0,buf1,0,8);
				}
			}
			iRet = pciDes(3,RightKeyNo,8,buf1,tmpbuf1,0);

			if(iRet != 0){

				return iRet;
			}

			iRet = pciDes(3,LeftKeyNo,8,tmpbuf1,MacOut,1);

			if(iRet != 0){
				return iRet;
			}
		}else if(mode == 3) {
			// Mode 3 XORs all blocks and expands the 8 bytes to 16 hex characters. It encrypts the
			// first 8 characters, XORs the result with the last 8, encrypts again, and outputs the
			// first 8 hex characters of that result.
			Arrays.fill(buf, (byte)0);
			buf = new byte[8];
			for(int i = 0; i < blockCount; i++){
				for(int k = 0; k < 8; k++){
					buf[k] ^= inbuf[i*8+k];
				}
			}
			LOG.d(ACTIVITY_TAG, "calcMac " + Funs.bytes2HexString(buf, 8));
			// BcdToAsc writes 16 characters into tmpbuf; index 16 is then set to 0, which is why
			// tmpbuf is 17 bytes.
			Funs.BcdToAsc(tmpbuf, buf, 16);
			LOG.d(ACTIVITY_TAG, "" + Funs.bytes2HexString(tmpbuf, 16));
			tmpbuf[16] = '\0';


			System.arraycopy(tmpbuf, 0, buf, 0, 8);

			if(pciDes(3,LeftKeyNo,8,buf,Macbuf,1) != 0){
				iRet =  pciDes(3,RightKeyNo,8,buf,Macbuf,1);
				if(iRet != 0){
					return iRet;
				}
			}
			LOG.d(ACTIVITY_TAG, "calcMac BcdToAsc des Macbuf" + Funs.bytes2HexString(Macbuf, 8));

			// The first encryption's result is XORed with the second half of the hex text,
			// characters 8 to 15.
			Arrays.fill(buf, (byte)0);
			System.arraycopy(Macbuf, 0, buf, 0, 8);
			for(int k = 0; k < 8; k++){
				buf[k] ^= tmpbuf[k+8];
			}

			LOG.d(ACTIVITY_TAG, "calcMac^= buf" + Funs.bytes2HexString(buf, 8));

			Arrays.fill(Macbuf, (byte)0);
			iRet = pciDes(3,LeftKeyNo,8,buf,Macbuf,1);


			LOG.d(ACTIVITY_TAG, " calcMac BcdToAsc des 2 Macbuf" + Funs.bytes2HexString(Macbuf, 8));

			if(iRet != 0){
				iRet = pciDes(3,RightKeyNo,8,buf,Macbuf,1);
				if(iRet != 0){
					return iRet;
				}
			}
			Arrays.fill(buf, (byte)0);
			System.arraycopy(Macbuf, 0, buf, 0, 8);

			Arrays.fill(tmpbuf, (byte)0);
			// The final MAC bytes are expanded to hex and only the first 8 characters are copied
			// to MacOut.
			Funs.BcdToAsc(tmpbuf, buf, 16);
			LOG.d(ACTIVITY_TAG, "calcMac BcdToAsc des result Macbuf" + Funs.bytes2HexString(tmpbuf, 16));
			System.arraycopy(tmpbuf, 0, MacOut,0, 8);
			return 0;
		}else {
			// Any mode other than 0 to 4 returns -2 without touching MacOut.
			return -2;
		}

		return iRet;
	}

	/**
	 * Encrypts when mode is 1 and decrypts otherwise, through a new SEManager that also replaces
	 * the mSEManager field. An 8-byte zero start value is passed, along with KeyType and key_no as
	 * given.
	 */
	private int pciDes(int KeyType, int key_no, int inlen,  byte[] indata,  byte[] desout, int mode )
	{
		int iRet;
		byte[] reslen = new byte[1];
		mSEManager = new SEManager();
		byte[] dStartValue;
		dStartValue = Funs.StrToHexByte("0000000000000000");
		// reslen receives the output length from SEManager but is not returned; callers read
		// desout directly.
		if(mode == 1){
			iRet=mSEManager.encryptData(KeyType, key_no, 1, dStartValue, 8, 0, indata, inlen, desout, reslen);
		}else{
			iRet=mSEManager.decryptData(KeyType, key_no, 1, dStartValue, 8, 0, indata, inlen, desout, reslen);
		}
		return iRet;

	}

	/**
	 * Configure the EMV test server used for bank card emulation tests.
	 *
	 * @param	ipAddress The IP address of the test server
	 * @param	port The port of the test server
	 * @param	jsonConfig The test configuration
	 */
	public void enableBankCardEmulationTest(String ipAddress, int port, String jsonConfig) {
		// The address is sent as UTF-8 bytes; the port and the JSON text are passed unchanged.
		UROPElibJni.setTestServerConfiguration(ipAddress.getBytes(StandardCharsets.UTF_8), port, jsonConfig);
	}
}
