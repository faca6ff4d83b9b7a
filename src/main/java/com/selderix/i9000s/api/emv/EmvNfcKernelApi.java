/*
 * Wraps a contact EMV kernel (EmvApi) and a contactless kernel (PayPassApi) behind one
 * process-wide instance and routes each call to one or both of them. The first getInstance call
 * prepares the app's files directory, copies configuration from external storage when needed,
 * points both kernels at the internal path and prunes old Trace logs before it creates the two
 * kernels. Most transaction calls ask the contact kernel for the current card slot and forward to
 * the matching kernel. Calls that touch both kernels run the contact one first and stop at its
 * first failure. The file also builds and parses fixed-layout ES/EW/EZ/EX token strings through
 * RsaUtil, EncryptUtil and _3DES, and copies or deletes log files between internal and external
 * storage.
 */
package com.selderix.i9000s.api.emv;

import android.content.Context;
import android.device.DeviceManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.selderix.log.LogFile;
import com.selderix.utils.EncryptUtil;
import com.selderix.utils.IOUtil;
import com.selderix.utils.RsaUtil;
import com.selderix.utils._3DES;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Instances come only from getInstance; the kernel objects live in static fields, so every caller
 * in the process shares one pair of kernels.
 */
public class EmvNfcKernelApi {
	private static final String TAG = "EmvNfcKernelApi===>";
	/**
	 * Created once by the constructor, after mEmvApi, because PayPassApi receives the contact
	 * kernel in its constructor.
	 */
	private static PayPassApi mNfcApi;
	private static EmvApi mEmvApi;
	private static EmvNfcKernelApi KernelApi;

	/**
	 * Stays empty until a constructor call receives a non-null Context, and deleteExpiredLog
	 * returns at once for an empty path.
	 */
	private static String mInternelPath = "";
	/**
	 * Resolved once, when the class loads, from the external storage root; the file helpers below
	 * join file names to it directly, so it must end with a slash.
	 */
	private static final String mExternelPath = Environment.getExternalStorageDirectory() + "/UROPE/";
	private static final boolean NEED_COPY_CONFIGFILE = true;
	private static final boolean NEED_COPY_LOGFILE = true;

	/**
	 * 20 * 24 * 3600 * 1000 = 1,728,000,000 ms; the trailing L makes only the last factor long,
	 * and the int product before it is 1,728,000, which fits in an int.
	 */
	private static final long LOG_EXPIRED_DAYS = 20 * 24 * 3600 * 1000L; // 日志文件有效期(20天，毫秒)
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes; deleteExpiredLog removes any Trace file larger than this,
	 * whatever its date.
	 */
	private static final long LOG_MAX_SIZE = 3 * 1024 * 1024L; // 日志文件大小上限

	/**
	 * The Context is used only by the call that creates the instance; later calls ignore their
	 * argument and return the existing object.
	 */
	public static EmvNfcKernelApi getInstance(Context context) {
		if (KernelApi == null) {
			synchronized (EmvNfcKernelApi.class) {
				if (KernelApi == null) {
					KernelApi = new EmvNfcKernelApi(context);
				}
			}
		}
		return KernelApi;
	}

	/**
	 * Order matters: paths and config files are set up before either kernel object exists, so the
	 * kernels are built after setConfigPath/setLogPath have been called.
	 */
	private EmvNfcKernelApi(Context context) {

		try {
			if (context != null) {
				// /data/data/$pkg/files/路径
				mInternelPath = context.getFilesDir().getAbsolutePath() + "/UROPE/";
				IOUtil.setRootPath(context.getFilesDir().getAbsolutePath());
				if (NEED_COPY_CONFIGFILE) {
					// Paths switch to internal storage when the copy reports true or external
					// storage holds no config files. Trace: no external folder gives true from the
					// copy, so internal is used; a failed copy with config files still on external
					// storage leaves both kernels on their default paths.
					if (copyExternelConfigFileToInternel(mInternelPath) || !checkExternelConfigFile()) {
						EmvApi.setConfigPath(mInternelPath);
						PayPassApi.setConfigPath(mInternelPath);

						EmvApi.setLogPath(mInternelPath);
						PayPassApi.setLogPath(mInternelPath);
					}
				} else {
					if (copyExternalLogFileToInternal(mInternelPath) || !checkExternalLogFile()) {
						EmvApi.setLogPath(mInternelPath);
						PayPassApi.setLogPath(mInternelPath);
					}
				}

				// 删除过期的日志文件(/data/data/$pkg/files/路径)
				deleteExpiredLog(mInternelPath);
			}

			// 删除过期的日志文件(/sdcard/路径)
			deleteExpiredLog(mExternelPath);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The contact kernel is built first because the contactless kernel below is constructed
		// around it, and SetModelName runs only on this first creation.
		if (mEmvApi == null) {
			synchronized (EmvApi.class) {
				if (mEmvApi == null) {
					mEmvApi = new EmvApi();
					mEmvApi.SetModelName();
				}
			}
		}

		if (mNfcApi == null) {
			synchronized (PayPassApi.class) {
				if (mNfcApi == null) {
					mNfcApi = new PayPassApi(mEmvApi);
				}
			}
		}

	}

	/**
	 * 删除日志文件（内部存储和外部存储）
	 */
	public static boolean deleteLogFiles(Context context) {
		if (context == null) {
			Log.e(TAG, "deleteLogFiles: context is null");
			return false;
		}

		// Both deletions run before the result is combined, so a failure on internal storage does
		// not skip the external cleanup; true only when both return true.
		boolean internalDeleted = LogFile.deleteInternalLogFiles(context);
		boolean externalDeleted = LogFile.deleteExternalLogFiles(context);
		if (internalDeleted && externalDeleted) {
			return true;
		}

		return false;
	}

	/**
	 * The same listener goes to both kernels, so a single callback object sees events from contact
	 * and contactless flows.
	 */
	public void setListener(EmvListener emvListener) {
		mEmvApi.SetListener(emvListener);
		mNfcApi.SetListener(emvListener);
	}

	public void setContext(Context context) {
		mEmvApi.emv_setContext(context);
	}

	/**
	 *  更新AID：清除接触式/非接AID，或按CardType添加AID
	 */
	public boolean updateAID(ContantPara.Operation OpType, Hashtable<String, String> data) {
		// ADD needs a table, while the CLEAR variants ignore it; an unknown or null OpType falls
		// through to false.
		if ((OpType == ContantPara.Operation.ADD) && (data == null)) {
			return false;
		}

		if (OpType == ContantPara.Operation.CLEAR) {
			// 清除接触式AID
			mEmvApi.clearAID();
			// 清除非接AID
			mNfcApi.updateAID(3, null);
			return true;
		} else if (OpType == ContantPara.Operation.CLEAR_EMV_AID) {
			// 清除接触式AID
			mEmvApi.clearAID();
			return true;
		}  else if (OpType == ContantPara.Operation.CLEAR_NFC_AID) {
			// 清除非接AID
			mNfcApi.updateAID(3, null);
			return true;
		} else if (OpType == ContantPara.Operation.ADD) {
			// A missing CardType rejects the add. Only the exact value "IcCard" goes to the
			// contact kernel, and any other value, including different case, goes to the
			// contactless kernel.
			String cardType = data.get("CardType");
			if (null == cardType) {
				return false;
			}

			if (cardType.equals("IcCard")) {
				return mEmvApi.updateAID(data);
			} else {
				return mNfcApi.updateAID(data);
			}
		}

		return false;
	}

	public boolean updateExceptFile(int mode, String ExceptTLV) {
		return mEmvApi.updateExceptFile(mode, ExceptTLV);
	}

	public String GetField55ForSAMA() {
		return mEmvApi.GetField55ForSAMA();
	}

	/**
	 * 获取IC卡和非接卡55域信息
	 */
	public Hashtable<String, String> getField55ForJIO(int KeySetNum) {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return mEmvApi.getField55ForJIO(KeySetNum);
		} else {
			return mNfcApi.getField55ForJIO(KeySetNum);
		}
	}

	/**
	 * 下载CAPK（接触式和非接）
	 * @param OpType 操作类型
	 * @param capkData 数据
	 * @return 结果
	 */
	public boolean updateCAPK(ContantPara.Operation OpType, Hashtable<String, String> capkData) {

		// Any operation other than CLEAR needs data; CLEAR empties both kernels and reports true
		// without checking the kernel calls.
		if ((OpType != ContantPara.Operation.CLEAR) && (capkData == null)) {
			return false;
		}

		if (OpType == ContantPara.Operation.CLEAR) {
			mEmvApi.clearCAPK();
			mNfcApi.updateCAPK(3, null);
			return true;
		}

		if (OpType == ContantPara.Operation.ADD) {
			Boolean bRet = false;

			if (TextUtils.isEmpty(capkData.get("Rid"))) {
				return false;
			}

			// The contact kernel receives a CAPK object built from five table entries, while the
			// contactless kernel later receives the raw table with all of its keys.
			CAPK capk = new CAPK();
			capk.rid = capkData.get("Rid");
			capk.index = capkData.get("Index");
			capk.exponent = capkData.get("Exponent");
			capk.modulus = capkData.get("Modulus");
			capk.checksum = capkData.get("Checksum");

			String ArithInd = capkData.get("ArithInd");

			// ArithInd "04" selects the _SM update on both kernels; a missing or any other value
			// takes the regular update.
			if (!TextUtils.isEmpty(ArithInd) && ArithInd.equals("04")) {
				bRet = mEmvApi.updateCAPK_SM(capk);
				LOG.d("emvlog", "updateCAPK_SM:" + bRet);
				if (!bRet) {
					return bRet;
				}
				bRet = mNfcApi.updateCAPK_SM(capkData);
			}
			else {
				// Contact goes first; if it fails, the method returns false at once and the
				// contactless kernel is left unchanged, so the two key stores can differ only when
				// the contactless step fails.
				bRet = mEmvApi.updateCAPK(capk);
				if (!bRet) {
					return bRet;
				}
				bRet = mNfcApi.updateCAPK(capkData);
				if (!bRet) {
					return bRet;
				}
			}

			return bRet;
		}

		return false;
	}

	/**
	 * 按卡槽下载或清除CAPK
	 * @param CardMode 卡模式
	 * @param OpType 操作类型
	 * @param capkData 数据
	 * @return 结果
	 */
	public boolean updateCAPK(ContantPara.CardSlot CardMode, ContantPara.Operation OpType, Hashtable<String, String> capkData) {

		// Same rules as the two-argument version, but CardMode picks the kernel: ICC acts on
		// contact only, PICC on contactless only, and any other value, including null, acts on
		// both.
		if ((OpType != ContantPara.Operation.CLEAR) && (capkData == null)) {
			return false;
		}

		if (OpType == ContantPara.Operation.CLEAR) {
			if (CardMode == ContantPara.CardSlot.ICC) {
				mEmvApi.clearCAPK();
			} else if (CardMode == ContantPara.CardSlot.PICC) {
				mNfcApi.updateCAPK(3, null);
			} else {
				mEmvApi.clearCAPK();
				mNfcApi.updateCAPK(3, null);
			}

			return true;
		}

		if (OpType == ContantPara.Operation.ADD) {
			Boolean bRet = false;

			if (TextUtils.isEmpty(capkData.get("Rid"))) {
				return false;
			}

			CAPK capk = new CAPK();
			capk.rid = capkData.get("Rid");
			capk.index = capkData.get("Index");
			capk.exponent = capkData.get("Exponent");
			capk.modulus = capkData.get("Modulus");
			capk.checksum = capkData.get("Checksum");

			String ArithInd = capkData.get("ArithInd");

			if (!TextUtils.isEmpty(ArithInd) && ArithInd.equals("04")) {
				if (CardMode == ContantPara.CardSlot.ICC) {
					bRet = mEmvApi.updateCAPK_SM(capk);
					LOG.d("emvlog", "updateCAPK_SM:" + bRet);
				} else if (CardMode == ContantPara.CardSlot.PICC) {
					bRet = mNfcApi.updateCAPK_SM(capkData);
				} else {
					bRet = mEmvApi.updateCAPK_SM(capk);
					LOG.d("emvlog", "updateCAPK_SM:" + bRet);
					if (!bRet) {
						return bRet;
					}
					bRet = mNfcApi.updateCAPK_SM(capkData);
				}

				return bRet;
			}
			else {
				if (CardMode == ContantPara.CardSlot.ICC) {
					bRet = mEmvApi.updateCAPK(capk);
				} else if (CardMode == ContantPara.CardSlot.PICC) {
					bRet = mNfcApi.updateCAPK(capkData);
				} else {
					bRet = mEmvApi.updateCAPK(capk);
					if (!bRet) {
						return bRet;
					}
					bRet = mNfcApi.updateCAPK(capkData);
					if (!bRet) {
						return bRet;
					}
				}

				return bRet;
			}
		}
		return false;
	}

	/**
	 * 下载CAPK整个TLV数据
	 * @param CardMode 卡模式
	 * @param CapkTlv 数据
	 * @return 结果
	 */
	public boolean updateCAPK_TLV(ContantPara.CardSlot CardMode, String CapkTlv)
	{
		// The whole TLV string goes unchanged to the chosen kernel; for a mode other than
		// ICC/PICC, contact is written first and a contact failure skips contactless.
		if (CardMode == ContantPara.CardSlot.ICC) {
			return mEmvApi.updateCAPK_TLV(CapkTlv);
		} else if (CardMode == ContantPara.CardSlot.PICC) {
			return mNfcApi.updateCAPK_TLV(CapkTlv);
		} else {
			boolean bRet = false;
			bRet = mEmvApi.updateCAPK_TLV(CapkTlv);
			if (!bRet) {
				return bRet;
			}

			bRet = mNfcApi.updateCAPK_TLV(CapkTlv);
			if (!bRet) {
				return bRet;
			}
		}

		return true;
	}

	/**
	 *设置终端参数
	 * @param CardMode 卡模式
	 * @param tlvStr 终端参数TLV数据
	 * @return true 成功
	 */
	public boolean updateTerminalParamters(ContantPara.CardSlot CardMode, String tlvStr) {
		Boolean bRet = false;

		// The contact kernel gets the full TLV string, while the contactless kernel only gets the
		// tags copied below.
		if (CardMode == ContantPara.CardSlot.ICC) {
			return mEmvApi.updateTerminalSetting(tlvStr);
		}
		else if (CardMode == ContantPara.CardSlot.PICC) {
			// Each tag is searched in tlvStr and copied only when non-empty, so an absent tag
			// leaves that TermParaData field as constructed; tags not listed here never reach the
			// contactless kernel.
			TermParaData data = new TermParaData();
			if (!TextUtils.isEmpty(Funs.TLV_Find("9F01", tlvStr)))
				data.setAcquirerIdentifier_9F01(Funs.TLV_Find("9F01", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F1E", tlvStr)))
				data.setIFDsn_9F1E(Funs.TLV_Find("9F1E", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F40", tlvStr)))
				data.setTermAddCap_9F40(Funs.TLV_Find("9F40", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F33", tlvStr)))
				data.setTermCap_9F33(Funs.TLV_Find("9F33", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F1A", tlvStr)))
				data.setTermCode_9F1A(Funs.TLV_Find("9F1A", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F35", tlvStr)))
				data.setTermTpye_9F35(Funs.TLV_Find("9F35", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F1C", tlvStr)))
				data.setTerminalId_9F1C(Funs.TLV_Find("9F1C", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F15", tlvStr)))
				data.setMerchantCategoryCode_9F15(Funs.TLV_Find("9F15", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F16", tlvStr)))
				data.setMerchantIdentifier_9F16(Funs.TLV_Find("9F16", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F4E", tlvStr)))
				data.setMerchantName_9F4E(Funs.TLV_Find("9F4E", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("DF7F", tlvStr)))
				data.setTag_DF7F(Funs.TLV_Find("DF7F", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("DF04", tlvStr)))
				data.setTag_DF04(Funs.TLV_Find("DF04", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("DF08", tlvStr)))
				data.setTag_DF08(Funs.TLV_Find("DF08", tlvStr));
			LOG.d("emvlog","TextUtils.isEmpty(Funs.TLV_Find(\"5F36\", TLV)=" + TextUtils.isEmpty(Funs.TLV_Find("5F36", tlvStr)));
			if (!TextUtils.isEmpty(Funs.TLV_Find("5F36", tlvStr)))
			{
				LOG.d("emvlog","Funs.TLV_Find(\"5F36\", TLV)=" + Funs.TLV_Find("5F36", tlvStr) );
				data.setTag_5F36(Funs.TLV_Find("5F36", tlvStr));
			}
			// setTermPara reports success as 0, which is turned into true.
			int ret = mNfcApi.setTermPara(data);
			return (ret == 0);
		}
		else {
			// For a mode other than ICC/PICC, contact settings are applied first and a contact
			// failure returns before the contactless parameters are built.
			bRet = mEmvApi.updateTerminalSetting(tlvStr);
			if (!bRet) {
				return bRet;
			}
			TermParaData data = new TermParaData();
			if (!TextUtils.isEmpty(Funs.TLV_Find("9F01", tlvStr)))
				data.setAcquirerIdentifier_9F01(Funs.TLV_Find("9F01", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F1E", tlvStr)))
				data.setIFDsn_9F1E(Funs.TLV_Find("9F1E", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F40", tlvStr)))
				data.setTermAddCap_9F40(Funs.TLV_Find("9F40", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F33", tlvStr)))
				data.setTermCap_9F33(Funs.TLV_Find("9F33", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F1A", tlvStr)))
				data.setTermCode_9F1A(Funs.TLV_Find("9F1A", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F35", tlvStr)))
				data.setTermTpye_9F35(Funs.TLV_Find("9F35", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F1C", tlvStr)))
				data.setTerminalId_9F1C(Funs.TLV_Find("9F1C", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F15", tlvStr)))
				data.setMerchantCategoryCode_9F15(Funs.TLV_Find("9F15", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F16", tlvStr)))
				data.setMerchantIdentifier_9F16(Funs.TLV_Find("9F16", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("9F4E", tlvStr)))
				data.setMerchantName_9F4E(Funs.TLV_Find("9F4E", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("DF7F", tlvStr)))
				data.setTag_DF7F(Funs.TLV_Find("DF7F", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("DF04", tlvStr)))
				data.setTag_DF04(Funs.TLV_Find("DF04", tlvStr));

			if (!TextUtils.isEmpty(Funs.TLV_Find("DF08", tlvStr)))
				data.setTag_DF08(Funs.TLV_Find("DF08", tlvStr));
			LOG.d("emvlog","TextUtils.isEmpty(Funs.TLV_Find(\"5F36\", TLV)=" + TextUtils.isEmpty(Funs.TLV_Find("5F36", tlvStr)));
			if (!TextUtils.isEmpty(Funs.TLV_Find("5F36", tlvStr)))
			{
				LOG.d("emvlog","Funs.TLV_Find(\"5F36\", TLV)=" + Funs.TLV_Find("5F36", tlvStr) );
				data.setTag_5F36(Funs.TLV_Find("5F36", tlvStr));
			}
			int ret = mNfcApi.setTermPara(data);
			return (ret == 0);
		}
	}

	/**
	 * 启动交易内核：先清理过期日志，再传入交易参数并启动
	 * @param entyPointParam 交易参数
	 */
	public synchronized void startKernel(Hashtable<String, Object> entyPointParam) {
		// Synchronized with CheckCardIsOutDuringTrans on this instance. Logs are pruned on each
		// start, both kernels get the parameters, and only then is the contactless kernel started
		// with the same table.
		deleteExpiredLog(mExternelPath);
		deleteExpiredLog(mInternelPath);
		mNfcApi.setTransParams(entyPointParam);
		mEmvApi.setTransParams(entyPointParam); // 传入交易参数
		mNfcApi.startNfcKernel(entyPointParam);
		LOG.d("emvlog", "startKernel end------");
	}

	public void abortKernel() {
		// Both kernels are aborted whatever the current slot, so this can be called without
		// knowing which interface is active.
		mEmvApi.abortEmv();
		mNfcApi.abortPayPass();
	}

	public int calcMac(int LeftKeyNo, int RightKeyNo, int DataInLen, byte[] DataIn, byte[] MacOut, int Mode)
	{
		return mEmvApi.calcMac(LeftKeyNo, RightKeyNo,DataInLen,DataIn,MacOut,Mode);
	}

	public void ProcOnlinePinAgain() {
		// A slot other than ICC or PICC makes this a no-op.
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			mEmvApi.ProcOnlinePinAgain();
		} else if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC) {
			mNfcApi.ProcOnlinePinAgain();
		}
	}

	public void bypassPinEntry() {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			// Card-removal monitoring is stopped before the contact kernel is answered, as in the
			// other ICC PIN and confirmation paths; any non-ICC slot goes to the contactless
			// kernel.
			mEmvApi.CloseCheckCardIsOutDuringTrans();
			mEmvApi.bypassPinEntry();
		} else {
			mNfcApi.bypassPinEntry();
		}
	}

	public void cancelPinEntry() {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			mEmvApi.CloseCheckCardIsOutDuringTrans();
			mEmvApi.cancelPinEntry();
		} else {
			mNfcApi.cancelPinEntry();
		}
	}

	public void cancelSelectApplication(){
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			mEmvApi.cancelSelectApplication();
		}
	}

	public void sendPinEntry() {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			mEmvApi.CloseCheckCardIsOutDuringTrans();
			mEmvApi.sendPinEntryResult("");
		} else if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC) {
			// 非接卡如果涉及联机PIN 离线PIN 传入30 30 30 30 30 30 空密码
			mNfcApi.importPin("303030303030");
		}
	}

	public int sendOfflinePINVerifyResult(int bOfflinePinResult) {
		// Only a contact transaction can take this result; any other slot returns -1 without
		// calling a kernel.
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			mEmvApi.CloseCheckCardIsOutDuringTrans();
			return mEmvApi.sendOfflinePINVerifyResult(bOfflinePinResult);
		}
		return -1;
	}

	public TransRunStatus getContactFlowStatus() {
		return mEmvApi.getFlowStatus();
	}

	public TransRunStatus getNFCFlowStatus() {
		return mNfcApi.getFlowStatus();
	}

	public List<EmvAidData> getEmvAIDDetail() {
		return mEmvApi.getAIDDetail();
	}

	public List<ContactlessAidData> getNfcAIDDetail() {
		return mNfcApi.getAIDDetail();
	}

	/**
	 * The three list getters return null, not an empty list, for a mode other than ICC or PICC.
	 */
	public List<String> getAIDList(ContantPara.CardSlot CardMode) {
		if (CardMode == ContantPara.CardSlot.ICC) {
			return mEmvApi.getAIDList();
		}
		else if (CardMode == ContantPara.CardSlot.PICC) {
			return mNfcApi.getAIDList();
		}
		else {
			return null;
		}
	}
	
	public List<CAPK> getCAPKDetail(ContantPara.CardSlot CardMode) {
		if (CardMode == ContantPara.CardSlot.ICC) {
			return mEmvApi.getCAPKDetail();
		}
		else if (CardMode == ContantPara.CardSlot.PICC) {
			return mNfcApi.getCAPKDetail();
		}
		else {
			return null;
		}
	}

	public List<Hashtable<String, String>> getCAPKList(ContantPara.CardSlot CardMode) {
		if (CardMode == ContantPara.CardSlot.ICC) {
			return mEmvApi.getCAPKList();
		}
		else if (CardMode == ContantPara.CardSlot.PICC) {
			return mNfcApi.getCAPKList();
		}
		else {
			return null;
		}
	}

	public String getEMVjarVers() {
		return mEmvApi.getEMVjarVers();
	}

	/**
	 * Any non-ICC mode, including null, reports the contactless kernel's version.
	 */
	public String getEMVLibVers(ContantPara.CardSlot cardmode) {
		if (cardmode == ContantPara.CardSlot.ICC) {
			return mEmvApi.getNewEMVLibVers();
		} else {
			return mNfcApi.getEMVjarVers();
		}
	}

	public int getDeviceType() {
		// Contact transactions always report 0; otherwise the value is the contactless kernel's
		// card type.
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return 0;
		} else {
			return mNfcApi.getCardType();
		}
	}

	public String getNFCLibVers(byte KernelID) {
		return mNfcApi.getNFCLibVers(KernelID);
	}

	public boolean getIssuerScriptResult(){
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			// True only for a contact transaction whose issuer script result is 0; contactless
			// always gives false.
			int getIssuerResult = mEmvApi.getIssuerScriptResult();
			if(getIssuerResult == 0){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}

	public int getOfflinePinTryTimes(){
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return mEmvApi.getOfflinePinTryTimes();
		}
		else{
			return 0;
		}
	}

	public boolean CheckCardIsOut(long TimeOut_ms) {
		return mEmvApi.CheckCardIsOut(TimeOut_ms);
	}

	/**
	 * Shares the instance lock with startKernel, so a check cannot run while a kernel start is in
	 * progress, and a non-ICC slot returns false at once.
	 */
	public synchronized boolean CheckCardIsOutDuringTrans(long TimeOut_ms) {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return mEmvApi.CheckCardIsOutDuringTrans(TimeOut_ms);
		}
		else{
			return false;
		}
	}

	public boolean CloseCheckCardIsOutDuringTrans() {
		return mEmvApi.CloseCheckCardIsOutDuringTrans();
	}
	
	public String getTlvByTagLists(List<String> tagLists) {
		// Non-empty values are upper-cased; null or empty results are returned unchanged.
		String Val = mEmvApi.getTlvByTagLists(tagLists);
		if (!TextUtils.isEmpty(Val))
			return Val.toUpperCase();
		return Val;
	}

	public String getValByTag(int tag) {
		String Val = mEmvApi.getValByTag(tag);
		if (!TextUtils.isEmpty(Val))
			return Val.toUpperCase();
		return Val;
	}

	/**
	 * This getter and the two below return 0 for contact transactions and read the contactless
	 * kernel otherwise; GetTokenEZ relies on getMstripFlag() == 1 to choose its mStripe path.
	 */
	public int getMstripFlag() {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return 0;
		}
		else {
			return mNfcApi.GetMstripFlag();
		}
	}
	public int getNfcCvmCode() {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return 0;
		}
		else {
			return mNfcApi.GetNfcCvmCode();
		}
	}
	public byte getODAstatus() {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return 0;
		}
		else {
			return mNfcApi.GetNfcODAstatus();
		}
	}


	public void LogOutEnable(int enableflag) {

		mEmvApi.LogOutEnable(enableflag);
		mNfcApi.LogOutEnable(enableflag);
	}

	public void selectApplication(final int index) {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			// Selection runs on a new thread so the caller returns at once; nothing happens unless
			// the slot is ICC.
			new Thread(new Runnable() {

				@Override
				public void run() {
					mEmvApi.selectApplication(index);
				}
			}).start();
		}
	}

	public ArrayList GetManyTag4F() {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return mEmvApi.GetManyTag4F();
		}
		else{
			return null;
		}
	}

	public void sendConfirmCardnoResult(boolean isSucess) {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC)
			mEmvApi.sendConfirmCardnoResult(isSucess);
	}

	public void sendFinalConfirmResult(boolean isSucess) {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC)
			mEmvApi.sendFinalConfirmResult(isSucess);
	}

	/**
	 * Forwarded only during a contactless transaction; other slots drop the data.
	 */
	public void sendFinalSelect(final byte[] updateTlv) {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC)
			mNfcApi.sendFinlaSelect(updateTlv);
	}
	
	public boolean setApproveRespcodeList(String codeList) {
		return mEmvApi.setApproveRespcodeList(codeList);
	}

	/**
	 * 发送联机数据，并且决定是否授权
	 * @param transStatus 授权交易，授权为true，拒绝为false
	 * @param tlv 联机返回的TLV数据
	 * @return true为成功，false为失败
	 */
	public Boolean sendOnlineProcessResult(final Boolean transStatus, final String tlv) {
		Boolean bRet = false;
		Log.d(TAG,"sendOnlineProcessResult:  bOnlineResult:" + transStatus);
		Log.d(TAG,"sendOnlineProcessResult:  tlv:" + tlv);
		// The contact result is synchronous and maps a kernel return of 0 to true.
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			int iRet = mEmvApi.sendOnlineProcessResult(transStatus, tlv);
			return (iRet == 0);
		}
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC) {
			// The contactless reply runs on a new thread, with the value of tag 8A passed as
			// converted text beside the full TLV. True is returned as soon as the thread starts,
			// so it does not reflect the import result; a slot that is neither ICC nor PICC
			// returns false.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mNfcApi.importOnlineResp(transStatus, Funs.convertHexToString(Funs.TLV_Find("8A",tlv)), tlv);
				}
			}).start();
			bRet =  true;
		}
		return bRet;
	}

	/**
	 * 金额设置（仅接触式）
	 * @param amounts 交易金额
	 * @param cashBack_amounts 返现金额
	 * @return 如果成功 true
	 */
	public boolean setAmountEx(String amounts, String cashBack_amounts) {
		// Both overloads apply only to contact transactions; in any other slot the amounts are not
		// passed and false is returned.
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return mEmvApi.setAmountEx(amounts, cashBack_amounts);
		} else {
			return false;
		}
	}

	public boolean setAmountEx(Long amounts, Long cashBack_amounts) {
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return mEmvApi.setAmountEx(amounts, cashBack_amounts);
		} else {
			return false;
		}
	}

	/*自定义数据交互接口*/
	public int SetTLV(int tag, byte data[], int len)
	{
		// Stays -1 unless the slot is ICC, in which case the contact kernel's code is returned.
		int iRet = -1;
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			iRet = mEmvApi.SetTLV(tag,data,len);
		}
		return iRet;
	}

	public void UpateTransTlv(byte[] tlv)
	{
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC)
			mEmvApi.UpateTransTlv(tlv);
	}
	/*获取当前卡槽*/
	public ContantPara.CardSlot GetCardSlot()
	{
		return mEmvApi.getCardSlot();
	}

	/**
	 * 获取令牌ES
	 * @return 返回一个令牌String
	 */
	public String GetTokenES()
	{
		// The token is a straight concatenation: this 10-character header, a 20-character padded
		// version built from Build.MODEL, a fixed prefix joined to the device ID as formatted by
		// Funs.FormatvalueByLeft, and a fixed 20-character field.
		String TokenESFix="! ES00063 ";//ES令牌固定串，长度=10。
		String model = Build.MODEL;
		String SoftwareVersion = Funs.paddingStr("SELDERIX_" + model + "_V1  ", " ", 20, false);
		DeviceManager deviceManager = new DeviceManager();
		String SN =deviceManager.getDeviceId();
		String PINPADSerial = "SELDERIX" + Funs.FormatvalueByLeft(SN, "000000000000000");
		String AdvancedEncryptionAlgorithm = "50000000000000000001";  //定长20，高级别加密算法
		return TokenESFix + SoftwareVersion + PINPADSerial + AdvancedEncryptionAlgorithm;
	}

	/**
	 * 获取令牌EW：生成随机密钥，用RSA公钥加密，并附加校验值和CRC32
	 * @return 返回一个令牌String，公钥加密失败时返回null
	 */
	public String GetTokenEW()
	{
		String TokenEwFix = "! EW00538 "; // EW令牌固定串，长度=10。
		// A new plain key is generated on every call and then encrypted with the public key held
		// by RsaUtil, which DownLoadRSAPublicKey loads.
		String randomkey = RsaUtil.generateDoubleRomKeyPlain();
		String EncryptedRandomKey = RsaUtil.encrptWithPublicKey(randomkey);
		// When encryption yields null, the whole token is null, so callers must check before
		// sending it.
		if (EncryptedRandomKey == null)
			return null;
		// The check value comes from RsaUtil with no argument and is read after the key is
		// generated.
		String randomkeyKCV = RsaUtil.getDoubleRomKeyPlainCheckValue();
		String RSAPublicKeyVersion = "BCMER001  ";// 定长10
		String PaddingAlgorithm = "01";// 定长2
		// The CRC covers the encrypted key text only and is upper-cased when appended last;
		// SetTokenEX later checks its own key field the same way.
		String Crc32 = RsaUtil.getCRC32(EncryptedRandomKey);
		return TokenEwFix + EncryptedRandomKey
				+ randomkeyKCV
				+ RSAPublicKeyVersion
				+ PaddingAlgorithm
				+ Crc32.toUpperCase();
	}

	/**
	 * 获取令牌EZ
	 * @param DukptIndex DUKPT KeyIndex
	 * @param FailedEncryptCounter 失败计数器
	 * @param MagData 磁条卡数据，如果IC卡或非接卡，传null
	 * @param CVV2 CVV码
	 * @return 令牌数据
	 */
	public String GetTokenEZ(int DukptIndex, int FailedEncryptCounter, Hashtable<String, String> MagData, String CVV2)
	{
		String TokenEzFix = "! EZ00098 "; // EZ令牌固定串，长度=10。
		// These defaults are what the token carries when no track 2 is found or encryption fails:
		// KSN of twenty characters, empty encrypted data and PAN digits, and a CRC over the
		// placeholder string.
		String SerialNumberKsn="00000000000000000000";//定长20
		String RealCipherCounter = RsaUtil.GetCipherCounter();
		String ConsecutiveFailedEncryptionCounter = Funs.FormatvalueByLeft(""+FailedEncryptCounter, "00");
		String Track1="";
		String Track2="";
		String ReadMode="01";          //读卡方式
		String Track2Len = "00";       //Track2长度
		String CVC2Flag = "A";
		String CVC2ClearLength = "00";
		String Track1Flag="0";         //Track1标志: 0：无Track1；1：有Track1
		String LastPANdigits ="";     //卡号后四位
		String SensitivePlainData = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		String SensitiveEncrypteddata="";
		String Crc32 = RsaUtil.getCRC32(SensitivePlainData);
		String CVV="";
		if (!TextUtils.isEmpty(CVV2))
			CVV = CVV2;
		// Magnetic data: StripInfo is upper-cased and searched as TLV for D1 and D2, whose hex
		// values are turned into bytes and then into text tracks; POSEntryMode replaces the read
		// mode.
		if (MagData != null) //磁条卡
		{
			Log.d("applog", "POS Entry Mode:"+MagData.get("POSEntryMode"));
			String StripStr =  MagData.get("StripInfo").toUpperCase();
			ReadMode = MagData.get("POSEntryMode");
			String hstr1 = Funs.TLV_Find("D1", StripStr);

			String hstr2 = Funs.TLV_Find("D2", StripStr);
			if (!TextUtils.isEmpty(hstr1))
			{
				Track1 = new String(Funs.StrToHexByte(hstr1));
				Track1Flag="1";
			}

			if (!TextUtils.isEmpty(hstr2))
				Track2 = new String((Funs.StrToHexByte(hstr2)));
		}
		else {
			// mStripe contactless data: the value of tag 9F2A picks the tags used, "02" reading
			// 9F6B and 56 and "04" reformatting DF52 and DF51; any other value leaves both tracks
			// empty.
			if (getMstripFlag() == 1) //mStripe
			{
				ReadMode="91";
				if (getValByTag(0x9F2A).equals("02")) {
					Track2 =getValByTag(0x9F6B);
					LogFile.printLog("mStrip track2:"+LogFile.getPan(Track2));
					Track1 =getValByTag(0x56);
					LogFile.printLog("mStrip track1 len:"+(Track1 == null ? 0 : Track1.length()));
				}
				else if (getValByTag(0x9F2A).equals("04"))
				{
					Track2 = Funs.FormatTrack2StripeMode(getValByTag(0xDF52));
					LogFile.printLog("mStrip track2:"+LogFile.getPan(Track2));
					Track1 = Funs.FormatTrack1StripeMode(getValByTag(0xDF51));
					LogFile.printLog("mStrip track1 len:"+(Track1 == null ? 0 : Track1.length()));
				}
			}
			else { //接触式/非接触式
				// Chip data: the read mode follows the current slot, ICC giving "05" and PICC
				// "07", while other slots keep the default "01"; the tracks come from tags 57 and
				// 56.
				if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC){
					ReadMode = "05";
				}
				else if (mEmvApi.getCardSlot() == ContantPara.CardSlot.PICC)
					ReadMode="07";

				Track2 = getValByTag(0x57);
				Track1 = getValByTag(0x56);
			}
		}

		// Sets the flag for the chip and mStripe paths too, since only the magnetic path set it
		// earlier.
		if (!TextUtils.isEmpty(Track1))
		{
			Track1Flag="1";
		}

		String Track2Flag="0";//Track2标志: 0：无Track2；1：有Track2
		if (TextUtils.isEmpty(Track2))
		{
		}
		else {
			Track2Flag="1";
			// DecimalFormat("00") pads to at least two digits, e.g. a 37-character track gives
			// "37" and a 9-character one gives "09".
			Integer inTrace2Len = Track2.length();
			DecimalFormat df = new DecimalFormat("00");
			Track2Len = df.format(inTrace2Len);
			LogFile.printLog("Track2:"+LogFile.getPan(Track2));

			String CardNo = Funs.GetCardNoFromTrack2(Track2);
			LogFile.printLog("CardNo:"+LogFile.getPan(CardNo));
			// The last four characters of the PAN taken from track 2 are sent in clear, e.g. a PAN
			// ending 1234 gives "1234".
			LastPANdigits = CardNo.substring(CardNo.length() - 4, CardNo.length());/*取PAN后4位*/
			LogFile.printLog("LastPANdigits:"+LastPANdigits);
			// Plain data is the track 2 block followed by the CVV block from Funs, as a hex string
			// that is then turned into bytes.
			String SensitivePlainData1 = Funs.getTrack2Block(Track2) + Funs.getCvvBlock(CVV);/*组包敏感数据用于加密*/

			LogFile.printLog("SensitivePlainData len:"+SensitivePlainData1.length());
			byte[] bSensitivePlainData = Funs.StrToHexByte(SensitivePlainData1);

			// The output buffer has the input's size; bOutLen[0] gives the real length used for
			// the hex string, and the 10-byte KSN becomes 20 hex characters, matching the width of
			// the default.
			byte[] bSensitiveEncrypteddata = new byte[bSensitivePlainData.length];
			int[] bOutLen = new int[2];

			byte[] Ksn = new byte[10];
			int bKsnLen[] = new int[2];
			int ret = EncryptUtil.encryptWithPEK(3, DukptIndex, bSensitivePlainData, bSensitivePlainData.length, bSensitiveEncrypteddata, bOutLen,Ksn,bKsnLen);
			// Only on success are the encrypted data, KSN and CRC replaced. On failure the flag,
			// length and PAN digits still describe the track, but the placeholder values stay.
			if (ret == 0) {
				SensitiveEncrypteddata = Funs.bytes2HexString(bSensitiveEncrypteddata, bOutLen[0]).toUpperCase();
				SerialNumberKsn =Funs.bytes2HexString(Ksn,10).toUpperCase();
				Crc32 = RsaUtil.getCRC32(SensitiveEncrypteddata);
			}
		}

		LogFile.printLog(
				"TokenEzFix:"+TokenEzFix+
						"\nSerialNumberKsn:"+SerialNumberKsn+
						"\nRealCipherCounter:"+RealCipherCounter+
						"\nConsecutiveFailedEncryptionCounter:"+ConsecutiveFailedEncryptionCounter+
						"\nTrack2Flag:"+Track2Flag+
						"\nReadMode:"+ReadMode+
						"\nTrack2Len:"+Track2Len+
						"\nCVC2Flag:"+CVC2Flag+
						"\nCVC2ClearLength:"+CVC2ClearLength+
						"\nTrack1Flag:"+Track1Flag+
						"\nSensitiveEncrypteddata:"+SensitiveEncrypteddata+
						"\nLastPANdigits:"+LastPANdigits+
						"\nCrc32:"+Crc32
		);

		// Field order and widths make up the token layout a receiver parses, so fields must not be
		// reordered or resized.
		return TokenEzFix +
				SerialNumberKsn +
				RealCipherCounter +
				ConsecutiveFailedEncryptionCounter +
				Track2Flag +
				ReadMode +
				Track2Len +
				CVC2Flag +
				CVC2ClearLength +
				Track1Flag +
				SensitiveEncrypteddata +
				LastPANdigits +
				Crc32;
	}


	/**
	 * 设置令牌EX
	 * @param TokenEx 获取的令牌数据
	 * @param DukptIndex 令牌数据中的密钥会加载到对应的DukptIndex
	 * @return 成功 true 失败 false
	 */
	public boolean SetTokenEX(String TokenEx, int DukptIndex)
	{
		//EX字段长度必须为78
		//EX字段格式（0-9：固定串! EX00068 ，10-41：NewEncryptedKey，42-61：KSNInitial，62-67：NewkeyCheckValue，68-69：NewKeyStatus，70-77：Crc32）
		//检查NewKeyStatus状态，是否为00
		//检查NewEncryptedKey的CRC32校验和是否正确
		//解密NewEncryptedKey，计算并验证密钥校验值
		//将密钥导入DUKPT，并且传递KSNInitial信息
		if (TokenEx.length() != 78) {
			LogFile.printLog("TokenEx Len Err!");
			return false;
		}

		// After the length check, the first 10 characters must equal this exact header.
		if (!TokenEx.substring(0, 10).equals("! EX00068 ")){
			LogFile.printLog("TokenEx Head Err!");
			return false;
		}
		// Layout of the 78 characters: 10 header + 32 encrypted key + 20 initial KSN + 6 check
		// value + 2 status + 8 CRC = 78, sliced by the end-exclusive substring bounds below.
		String NewEncryptedKey = TokenEx.substring(10, 42);
		String KSNInitial = TokenEx.substring(42, 62);
		String NewkeyCheckValue = TokenEx.substring(62, 68);
		String NewKeyStatus = TokenEx.substring(68, 70);
		String Crc32 = TokenEx.substring(70, 78);
		LogFile.printLog("NewEncryptedKey:"+NewEncryptedKey);
		LogFile.printLog("KSNInitial:"+KSNInitial);
		LogFile.printLog("NewkeyCheckValue:"+NewkeyCheckValue);
		LogFile.printLog("NewKeyStatus:"+NewKeyStatus);
		LogFile.printLog("Crc32:"+Crc32);

		// Only status "00" is accepted; any other status returns false before any key work.
		if (NewKeyStatus.equals("00")) {
			// The CRC is computed over the 32-character encrypted key text and compared exactly,
			// so a CRC in lower case fails.
			if (!RsaUtil.getCRC32(NewEncryptedKey).equals(Crc32)) {
				LogFile.printLog("TokenEx CRC Err!");
				return false;
			}

			String Bdk = RsaUtil.decryptDataWithDoubleRomKeyPlain(NewEncryptedKey);
			// The check value is the 3DES encryption of eight zero bytes under the decrypted
			// 16-byte key; its first 3 bytes, as 6 upper-case hex characters, must equal the token
			// field.
			byte[] Kcv = _3DES.ThreeDes_crypt16(Funs.StrToHexByte(Bdk), new byte[8]);
			LogFile.printLog("Kcv\uff1a"+Funs.bytes2HexString(Kcv,3).toUpperCase());
			if (!Funs.bytes2HexString(Kcv,3).toUpperCase().equals(NewkeyCheckValue)) {
				LogFile.printLog("TokenEx KCV Err!");
				return false;
			}

			// The decrypted key (16 bytes) and initial KSN (10 bytes) are loaded into the given
			// DUKPT slot, with no extra data.
			int ret = EncryptUtil.downloadKeyDukpt(
					DukptIndex,
					Funs.StrToHexByte(Bdk),
					16,
					Funs.StrToHexByte(KSNInitial),
					10,
					null,
					0);
			// Only after a successful load is RsaUtil.ResetCipherCounter called; GetTokenEZ puts
			// RsaUtil.GetCipherCounter into its token.
			if (ret == 0) {
				RsaUtil.ResetCipherCounter();
				return true;
			}
			LogFile.printLog("TokenEx Load Key Err!");
			return false;
		}
		else{
			LogFile.printLog("TokenEx status Err!");
			return false;
		}
	}

	public boolean DownLoadRSAPublicKey(String modulus, String Exponent)
	{
		return RsaUtil.LoadPublicKey(modulus,Exponent);
	}

	/**
	 * 获取L1版本
	 * @param CardMode 卡模式，ICC返回ICCR版本，其他返回PCD版本
	 * @return L1版本Hashtable集合，Hashtable<String, String>，包含版本号
	 */
	public Hashtable<String, String> GetL1Version(ContantPara.CardSlot CardMode)
	{
		// Both branches ask the contactless kernel, with different labels. Hashtable rejects null
		// values, so a null version string would make put throw NullPointerException.
		Hashtable<String, String> hashMap = new Hashtable<String, String>();
		if (CardMode == ContantPara.CardSlot.ICC) {
            String iccr_ver = mNfcApi.getL1CertVers("ICCR");
            String iccr_hwver = mNfcApi.getL1CertVers("ICCR-HW");
            String iccr_swver = mNfcApi.getL1CertVers("ICCR-SW");
			hashMap.put("IFM", iccr_ver);
            hashMap.put("Hardware", iccr_hwver);
            hashMap.put("Software", iccr_swver);
		}
		else {
            String pcd_ver = mNfcApi.getL1CertVers("PCD");
            String pcd_hwver = mNfcApi.getL1CertVers("PCD-HW");
            String pcd_swver = mNfcApi.getL1CertVers("PCD-SW");
			hashMap.put("PCD", pcd_ver);
            hashMap.put("Hardware", pcd_hwver);
            hashMap.put("Software", pcd_swver);
		}
		return hashMap;
		
	}

	/**
	 * 获取PSE协议的AID
	 * @return 返回String类型的List
	 */
	public List<String> GetPSEAid()
	{
		// Unlike getAIDList, a non-ICC slot gives an empty list rather than null.
		if (mEmvApi.getCardSlot() == ContantPara.CardSlot.ICC) {
			return mEmvApi.GetPSEAid();
		}
		return new ArrayList<String>();
	}

	/**
	 * 导入整包AID TLV数据
	 * @param AidTlv AID TLV数据
	 * @return 成功 true 失败 false
	 */
	public boolean updateContactAID_TLV(String AidTlv)
	{
		return mEmvApi.updateAID_TLV(AidTlv);
	}

	public boolean updateContactlessAID_TLV(ContantPara.NfcCardType cardtype,String AidTLV)
	{
		return mNfcApi.updateAID_TLV(cardtype,AidTLV);
	}


	private static boolean checkExternelConfigFile() {
		Log.e(TAG, "checkExternelConfigFile");
		// True only if the external folder holds at least one entry whose name does not start with
		// "Trace", which is how config files are told apart from logs.
		File dir = new File(mExternelPath);
		if (!dir.exists()) {
			Log.e(TAG, "the UROPE folder does not exist in sdcard/");
			return false;
		}

		File[] files = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return !(filename.startsWith("Trace") || filename.startsWith("TraceCL"));
			}
		});

		return files != null && files.length > 0;
	}

	/**
	 * Counts only entries whose names start with "Trace"; a missing folder or an empty listing
	 * gives false.
	 */
	private static boolean checkExternalLogFile() {
		Log.e(TAG, "checkExternalLogFiles");

		File dir = new File(mExternelPath);
		if (!dir.exists()) {
			Log.e(TAG, "the UROPE folder does not exist in sdcard/");
			return false;
		}

		File[] files = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("Trace") || filename.startsWith("TraceCL");
			}
		});

		boolean ret = (files != null && files.length > 0);
		if (ret) {
			Log.e(TAG, "found " + files.length + " log files in UROPE folder");
		} else {
			Log.e(TAG, "no log files found in UROPE folder");
		}
		return ret;
	}

	/**
	 * 拷贝配置文件到/data/data/$pkg/files/UROPE
	 * @param to 目标目录
	 * @return 拷贝失败返回false
	 */
	private static boolean copyExternelConfigFileToInternel(String to) {

		Log.e(TAG, "copyExternelConfigFileToInternel");

		// True means nothing needs to change or the copy worked: a missing external folder, config
		// already in the internal folder, or no config files outside all return true, so existing
		// internal config is never overwritten.
		File fromDir = new File(mExternelPath);
		if (!fromDir.exists()) {
			Log.e(TAG, "the UROPE folder does not exist in sdcard/");
			return true;
		}

		File toDir = new File(to);
		if (toDir.exists()) {
			File[] files = toDir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return !(filename.startsWith("Trace") || filename.startsWith("TraceCL"));
				}
			});

			if (files != null && files.length > 0) {
				Log.e(TAG, "the internel config folder exist in data/data");
				return true;
			}
		}

		File[] files = fromDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return !(filename.startsWith("Trace") || filename.startsWith("TraceCL"));
			}
		});
		if (files != null && files.length > 0) {
			boolean ret = false;
			FileInputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				Log.e(TAG, "create internel config folder start");
				// mkdirs returns false when the folder already exists, so isDirectory keeps an
				// existing but config-free internal folder usable.
				ret = toDir.mkdirs() || toDir.isDirectory();
				Log.e(TAG, "create internel config folder finish:" + ret);

				if (ret) {
					Log.e(TAG, "copy files start");
					for (File file : files) {
						String name = file.getName();
						Log.e(TAG, "copy file start, fileName:" + name);

						// Each file is copied by name from the external root to the target in 1 KB
						// chunks; the first exception stops the loop and the result becomes false.
						inputStream = new FileInputStream(mExternelPath + name);
						fileOutputStream = new FileOutputStream(to + name);
						int len = 0;
						byte[] bytes = new byte[1024];
						while ((len = inputStream.read(bytes)) != -1) {
							fileOutputStream.write(bytes, 0, len);
						}

						// Closing and nulling each stream before the next file leaves the finally
						// block to close only the streams of a file that failed midway.
						inputStream.close();
						inputStream = null;
						fileOutputStream.close();
						fileOutputStream = null;

						Log.e(TAG, "copy file finish");
					}
					Log.e(TAG, "copy files finish");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}

					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ret;

		}
		return true;
	}

	/**
	 * 拷贝日志文件到/data/data/$pkg/files/UROPE
	 * @param to 目标目录
	 * @return 拷贝失败返回false
	 */
	private static boolean copyExternalLogFileToInternal(String to) {

		Log.e(TAG, "copyExternalLogFileToInternal");

		File fromDir = new File(mExternelPath);
		if (!fromDir.exists()) {
			Log.e(TAG, "the UROPE folder does not exist in sdcard/");
			return true;
		}

		// Unlike the config copy, an existing internal folder is enough to skip the copy, whatever
		// it contains.
		File toDir = new File(to);
		if (toDir.exists()) {
			Log.e(TAG, "the internal log folder exist in data/data");
			return true;
		}

		File[] files = fromDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("Trace") || filename.startsWith("TraceCL");
			}
		});
		if (files != null && files.length > 0) {
			boolean ret = false;
			FileInputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				Log.e(TAG, "create internal log folder start");
				// Here only mkdirs is checked; because the folder was absent just above, false
				// means it could not be created.
				ret = toDir.mkdirs();
				Log.e(TAG, "create internal log folder finish:" + ret);

				if (ret) {
					Log.e(TAG, "copy log files start");
					for (File file : files) {
						String name = file.getName();
						Log.e(TAG, "copy log file start, fileName:" + name);

						inputStream = new FileInputStream(mExternelPath + name);
						fileOutputStream = new FileOutputStream(to + name);
						int len = 0;
						byte[] bytes = new byte[1024];
						while ((len = inputStream.read(bytes)) != -1) {
							fileOutputStream.write(bytes, 0, len);
						}

						inputStream.close();
						inputStream = null;
						fileOutputStream.close();
						fileOutputStream = null;

						Log.e(TAG, "copy log file finish");
					}

					Log.e(TAG, "copy log files finish");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}

					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ret;

		}
		return true;
	}

	/**
	 * 导出应用内部存储的日志文件到外部存储（UROPE文件夹）
	 * 
	 * @param context 应用上下文
	 * @return true表示成功，false表示失败
	 */
	public static boolean exportLogFilesToExternalStorage(Context context) {
		// Static and independent of the instance: it builds the internal path from the given
		// Context instead of reading mInternelPath.
		if (context == null) {
			Log.e(TAG, "exportLogFilesToExternalStorage: context is null");
			return false;
		}

		Log.e(TAG, "exportLogFilesToExternalStorage start");

		// 内部存储日志文件路径 (/data/data/$pkg/files/UROPE/)
		String internalPath = context.getFilesDir().getAbsolutePath() + "/UROPE/";
		
		// 检查内部存储的日志文件夹是否存在
		File fromDir = new File(internalPath);
		// A missing internal folder counts as success, as does finding no log files at the end.
		if (!fromDir.exists()) {
			Log.e(TAG, "exportLogFilesToExternalStorage: internal UROPE folder does not exist");
			return true;
		}

		// 检查外部存储目录是否存在，不存在则创建
		File toDir = new File(mExternelPath);
		if (!toDir.exists()) {
			Log.e(TAG, "exportLogFilesToExternalStorage: create external UROPE folder");
			boolean created = toDir.mkdirs();
			if (!created) {
				Log.e(TAG, "exportLogFilesToExternalStorage: failed to create external UROPE folder");
				return false;
			}
		}

		// 获取内部存储中的日志文件（Trace、TraceCL、logcat开头的文件）
		File[] files = fromDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Export also takes files starting with "logcat", which the copy and delete
				// helpers ignore.
				return filename.startsWith("Trace") || filename.startsWith("TraceCL") || filename.startsWith("logcat");
			}
		});

		if (files != null && files.length > 0) {
			boolean ret = false;
			FileInputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				Log.e(TAG, "exportLogFilesToExternalStorage: export " + files.length + " files start");
				int successCount = 0;

				for (File file : files) {
					String name = file.getName();
					Log.e(TAG, "exportLogFilesToExternalStorage: export file start, fileName:" + name);

					inputStream = new FileInputStream(internalPath + name);
					// An external file with the same name is overwritten.
					fileOutputStream = new FileOutputStream(mExternelPath + name);
					
					int len = 0;
					byte[] bytes = new byte[1024];
					while ((len = inputStream.read(bytes)) != -1) {
						fileOutputStream.write(bytes, 0, len);
					}

					Log.e(TAG, "exportLogFilesToExternalStorage: export file finish, fileName:" + name);
					successCount++;

					// 关闭流，准备处理下一个文件
					inputStream.close();
					inputStream = null;
					fileOutputStream.close();
					fileOutputStream = null;
				}

				Log.e(TAG, "exportLogFilesToExternalStorage: export files finish, success count:" + successCount);
				ret = true;
			} catch (Exception e) {
				Log.e(TAG, "exportLogFilesToExternalStorage: exception occurred");
				e.printStackTrace();
				ret = false;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failure while closing streams also turns the result into false.
					ret = false;
				}
			}

			return ret;
		}

		Log.e(TAG, "exportLogFilesToExternalStorage: no log files found in internal storage");
		return true;
	}


	/*网络测试*/
	public void enableBankCardEmulationTest(String ipAddress,int port,String jsonConfig)
	{
		// The same test settings go to both kernels, contactless first.
		mNfcApi.enableBankCardEmulationTest(ipAddress,port,jsonConfig);
		mEmvApi.enableBankCardEmulationTest(ipAddress,port,jsonConfig);
	}
	
	/**
	 * 删除过期或超过大小上限的日志文件
	 * @param path     日志所在的目录
	 */
	private static void deleteExpiredLog(final String path) {
		final long maxdays = LOG_EXPIRED_DAYS;
		final long maxsize = LOG_MAX_SIZE;

		Log.e(TAG, "deleteExpiredLog: logPath=" + path + ", maxDays=" + maxdays + ", maxSize=" + maxsize);

		// An empty path, such as mInternelPath before a Context was given, ends the method before
		// any file is touched.
		if (TextUtils.isEmpty(path)) {
			Log.e(TAG, "logPath is empty");
			return;
		}
		
		File dir = new File(path);
		if (!dir.exists()) {
			Log.e(TAG, "deleteExpiredLog: the folder does not exist");
			return;
		}
		
		File[] files = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("Trace") || filename.startsWith("TraceCL");
			}
		}); // 筛选出日志文件
		
		if(files == null || files.length <= 0){
			Log.e(TAG, "deleteExpiredLog: fileList is empty");
			return;
		}
		
		try {
			// currmiss becomes the cutoff instant: now minus 20 days; expiredDate is only logged.
			long currmiss = System.currentTimeMillis();
			currmiss = currmiss-maxdays;
			
			String expiredDate = dateFormat("yyyyMMdd", currmiss);
			Log.e(TAG, "deleteExpiredLog: expiredDate=" + expiredDate);

			for(int j = 0; j < files.length; j++){
				
				String fName = files[j].getName();	
				
				// The name holds a yyyyMMdd date right after its prefix: "TraceCL_" is 8
				// characters, so substring(8,16) takes the next 8; "Trace_" is 6, giving
				// substring(6,14).
				if (fName.startsWith("TraceCL_")) {
					String logtime = fName.substring(8,16);
					long flen = files[j].length();
					
					// The date parses to local midnight. Run at noon: a file stamped 20 days
					// earlier has midnight 12 hours before the cutoff and is deleted, while one
					// stamped 19 days earlier is kept unless it exceeds 3,145,728 bytes. An
					// unparsable date yields 0, which is below the cutoff, so that file is
					// deleted.
					if (currmiss > getLongTimeMillis(logtime) || flen > maxsize) {
						Log.e(TAG, "deleteExpiredLog: delete=" + fName + ", fileLen=" + flen);
						files[j].delete();
					}

				} else if (fName.startsWith("Trace_")) {
					String logtime = fName.substring(6, 14);
					long flen = files[j].length();
					
					if (currmiss > getLongTimeMillis(logtime) || flen > maxsize) {
						Log.e(TAG, "deleteExpiredLog: delete=" + fName + ", fileLen=" + flen);
						files[j].delete();
					}

				} else if (fName.startsWith("TraceCL.") || fName.startsWith("Trace.")) {
					// Names with a dot after the prefix carry no date and are deleted only for
					// size; other "Trace" names are left alone.
					long flen = files[j].length();
					
					if (flen > maxsize) {
						Log.e(TAG, "deleteExpiredLog: delete=" + fName + ", fileLen=" + flen);
						files[j].delete();
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats the current time with the given pattern; the two-argument overload formats a chosen
	 * instant instead.
	 */
	private static String dateFormat(String str) {
		SimpleDateFormat SimpleDate = new SimpleDateFormat(str, Locale.ENGLISH);
		Date date = new Date();
		return SimpleDate.format(date);
	}

	private static String dateFormat(String str, long currmiss) {
		SimpleDateFormat SimpleDate = new SimpleDateFormat(str, Locale.ENGLISH);
		Date date = new Date(currmiss);
		return SimpleDate.format(date);
	}

	/**
	 * Uses the default locale and time zone, so the result is midnight local time; a parse failure
	 * is printed and 0 is returned.
	 */
	private static long getLongTimeMillis(String time) {

		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			Date date = simpleDateFormat.parse(time);
			return date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0L;
	}

}
