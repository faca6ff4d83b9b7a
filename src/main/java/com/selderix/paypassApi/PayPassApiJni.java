/*
 * Bridges Java and the NfcApi native library for a contactless payment kernel. A static block
 * loads the library once when the class initializes. The native methods then drive kernel setup,
 * AID and CAPK tables, transactions and DUKPT operations. The static callBack methods go the other
 * way: they pass kernel events to the single registered JniPayPassListener, decoding GBK message
 * bytes to strings, and operate a lazily created PiccManager for the card reader. All state is
 * static, so every caller shares one listener and one reader instance, and a later setter call
 * replaces the earlier listener.
 */
package com.selderix.paypassApi;

import android.device.PiccManager;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.Funs;
import com.selderix.i9000s.api.emv.LOG;
import com.selderix.i9000s.api.emv.TransRunStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PayPassApiJni
{
    //声明使用JNI函数的so库，如果不加载会找不到so文件,so文件需要放在libs目录下
    static
    {
        // Only Error is caught, so if the library is missing or incompatible the class still
        // loads, but each native method then fails with UnsatisfiedLinkError when called.
        try
        {
            System.loadLibrary("NfcApi");//libs目录下
            LOG.d("emvlog", "load  NfcApi lib so OK");
        }
        catch (Error e)
        {
            e.printStackTrace();
            LOG.e("emvlog", "load  NfcApi lib so fail=" + e.toString());
        }
    }

    //检测到卡片回调
    public interface JniCheckCardListener
    {

    }

    //设置监听，收到卡片事件后的回调
    static JniCheckCardListener mJniCheckCardListener;

    /**
     * Stores the listener in a static field; the interface declares no methods.
     */
    public static void setCheckCardListener(JniCheckCardListener mListener)
    {
        mJniCheckCardListener = mListener;
    }

    //支付业务回调接口
    public interface JniPayPassListener
    {
        public void onErrorInfor(int nErrorCode, String errMsg);

        public void requestTipsConfirm(int nMsgID, String sMessage);

        public void onTransResult(byte bResult);

        public void onRequestOnline();

        public void requestImportPin(int nOfflineFlag, int nLastTimeFlag, String sMessage);

        public void requestFinalSelect(byte[] sAidInfo);
    }

    /**
     * Only one payment listener is held; any callback that arrives while it is null is dropped
     * silently.
     */
    static JniPayPassListener mJniPayPassListener;

    public static void setPayPassListener(JniPayPassListener mListener)
    {
        mJniPayPassListener = mListener;
    }

    //以下回调由native层调用，消息内容为GBK编码
    public static void callBackOnErrorInfor(int nErrorCode, byte[] sMessage)
    {
        if (mJniPayPassListener != null)
        {
            // If GBK is unsupported the listener is still called, with a null message; a null
            // sMessage array would instead throw NullPointerException from the String constructor.
            String str = null;
            try
            {
                str = new String(sMessage, "GBK");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            mJniPayPassListener.onErrorInfor(nErrorCode, str);
        }
    }

    public static void callBackRequestTipsConfirm(int nMsgID, byte[] sMessage)
    {
        if (mJniPayPassListener != null)
        {
            String str = null;
            try
            {
                str = new String(sMessage, "GBK");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            mJniPayPassListener.requestTipsConfirm(nMsgID, str);
        }
    }

    public static void callBackOnTransResult(int nResult)
    {
        // Reading the field once into a local keeps the null check and the call on the same object
        // even if setPayPassListener runs at the same time.
        JniPayPassListener listener = mJniPayPassListener;
        if (listener != null)
        {
            // Only the low eight bits survive: 0x1FF becomes 0xFF, which as a Java byte is -1, and
            // 256 becomes 0.
            byte bResult = (byte) (nResult & 0xff);
            listener.onTransResult(bResult);
        }
    }

    public static void callBackOnRequestOnline()
    {
        JniPayPassListener listener = mJniPayPassListener;
        if (listener != null)
        {
            listener.onRequestOnline();
        }
    }

    public static void callBackRequestImportPin(int nType, int nLastTimeFlag, byte[] sMessage)
    {
        if (mJniPayPassListener != null)
        {
            // nType is forwarded as the listener's nOfflineFlag argument; the message is decoded
            // as in callBackOnErrorInfor, with the same null outcomes.
            String str = null;
            try
            {
                str = new String(sMessage, "GBK");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            mJniPayPassListener.requestImportPin(nType, nLastTimeFlag, str);
        }
    }

    public static void callBackRequestFinalSelect(byte[] sAidInfo)
    {
        JniPayPassListener listener = mJniPayPassListener;
        if (listener != null)
        {
            // The AID bytes are passed to the listener as received, with no decoding or copying in
            // this method.
            listener.requestFinalSelect(sAidInfo);
        }
    }

    //非接读卡器操作，由native层回调
    static PiccManager piccManager;

    public static int callBack_PiccReader_Open()
    {
        // Open and Close create the reader on first use; Request, AntiSel, Active and ApduTransmit
        // do not, so one of these two must run first or those calls throw NullPointerException.
        if (piccManager == null)
        {
            piccManager = new PiccManager();
        }
        return piccManager.open();
    }

    public static int callBack_PiccReader_Close()
    {
        if (piccManager == null)
        {
            // Calling Close before Open still creates a reader, so later reader calls find a
            // non-null instance.
            piccManager = new PiccManager();
        }
        return piccManager.close();
    }

    public static int callBack_PiccReader_Request()
    {
        // The 32-byte buffers receive the mode and ATQA but are discarded, so only the status code
        // reaches the caller.
        byte[] mode = new byte[32];
        byte[] atqa = new byte[32];
        return piccManager.request(mode, atqa);
    }

    public static int callBack_PiccReader_AntiSel()
    {
        // The SAK buffer is one byte preset to 1 and the serial number buffer is 32 bytes; both
        // results are discarded after the call.
        byte[] sak = {1};
        byte[] sn = new byte[32];
        return piccManager.antisel(sn, sak);
    }

    public static int callBack_PiccReader_Active()
    {
        return piccManager.activate();
    }

    /**
     * rAPDU and sw are buffers supplied by the caller and passed straight to PiccManager, which
     * writes the reply into them.
     */
    public static int callBack_PiccReader_ApduTransmit(byte[] cAPDU, int cAPDULen, byte[] rAPDU, byte[] sw)
    {
        LOG.d("nfclog", "cAPDU:" + Funs.bytes2HexString(cAPDU, cAPDULen));
        int ret = piccManager.apduTransmit(cAPDU, cAPDULen, rAPDU, sw);
        LOG.d("nfclog", "apduTransmit ret:" + ret);
        // A positive ret is treated as the response length, and that many rAPDU bytes are logged
        // along with the status word; a zero or negative ret is returned unchanged without further
        // logging.
        if (ret > 0)
        {
            LOG.d("nfclog", "rAPDU:" + Funs.bytes2HexString(rAPDU, ret) + "   sw:" + Funs.bytesToHexString(sw));
        }
        return ret;
    }

    /**
     * The native declarations below have no Java bodies; each one binds through JNI naming to a
     * function in NfcApi, so renaming a method or changing its signature or package breaks the
     * link.
     */
    public static native void setTestServerConfiguration(byte[] sTAC, int nTACExpirydays, String sPassWord);

    //Native Method native method begin
    public static native int NativeInitialKernel();

    public static native void NativeAbortPayPass();

    public static native TransRunStatus NativeGetFlowStatus();

    public static native void NativeLogOutEnable(int nLogOutput);

    //将当前模式的字符串传入NfcApi库里
    public static native void ImportModelNameToKernel(String modename);

    public static native void NativeShowContactlessVer();

    public static native String NativeGetApduList();

    public static native String NativeGetL1CertVersion(byte[] cLength);

    public static native int EnableRefundCVMForVisa(int nEnable);

    public static native int IsI9100Mode(int nI9100Mode);

    public static native int NativeGetTerm5F36(byte[] exponent);

    public static native void NativeCheckCard(int checkmode);

    public static native int GetCardType();

    public static native int GetKernelVersion(int ikernalid, int nkernaltype, byte[] sVersion);

    public static native void NativeProcessPayPassKernel(
        int nTransFlowID,       //交易流程ID
        int nCardType,          //卡片类型

        long nAmount,           //授权金额, 不含小数位
        long nOtherAmount,      //其它金额, 不含小数位
        int nCurrencyCode,      //交易货币代码
        int nCountryCode,       //终端国家代码

        int nTerminalType,      //终端类型

        int nCVMLimit,          //CVM Required限额
        int nTransLimit,        //非接交易限额

        byte[] sExtraInfor,     //额外的输入信息

        int nExtraInforLen      //额外的输入信息长度
    );

    public static native void NativeSetConfigInfor(
        int nConfigType,
        byte[] sConfigInfor,
        int nConfigInforLen,
        byte[] sExtraInfor,     //额外的输入信息
        int nExtraInforLen      //额外的输入信息长度
    );

    //根据输入的交易值，来判断和Kernel里找到的支持AID列表是否匹配
    public static native int IsTransTypeMatchAID(int nCardNo);

    public static native int GetFormatEmvTrack(byte[] sTrack1, int[] nTrack1Len);

    public static native int GetTLV(int nInputLen, byte[] tlvInfo);

    public static native int NativeGetTagValue(int nTagCode, byte[] sTagValue);

    public static native int NativeAIDClear();

    public static native int NativeAIDListClear();

    public static native int NativeUpdateAID(byte[] event, int nEventLength);

    public static native int NativeCAPKClear();

    public static native int NativeUpdateCAPK(byte[] event, int nEventLength);

    public static native int NativeDukptInitial(int nKeyFrom, byte[] sBDK, int nBDKLen, byte[] sBDK_TR31, int lengthOfBDK_TR31, byte[] sInitialKSN, int lengthOfKSN);

    public static native int NativeDukptEcryptData(int nKeyFrom, int nKeyType, byte[] sSource, int sSourceLen, byte[] sOut, int[] sOutLen, byte[] sKSN);

    public static native int NativeUpdateCapkSM(byte[] capk, int capkLength);

    public static native int NativeDeleteCAPK(byte[] rid, int capkindex);

    public static native int NativeUpdateAIDList(byte[] eventWithList, int eventWithListLength);

    public static native int NativeClearKernelTransLog(int nClearTimeByte, byte[] sEx, int nExLen);

    public static native int IsNeedUseJavaPiccApi(int nNeedUseFlag);

    public static native int IsRupayLegacyMode();

    public static native int getCAPKList(byte[] sCapk);

    public static native int getAIDList(byte[] sAID);

    public static native void NativeFinalSelect(byte[] sAIDSelect, int nAIDSelectLen);

    public static native int NativeImportPin(byte[] sPin, int nPinLen);

    public static native int NativeImportOnlineResp(int nOnlineRst, byte[] sAuthorCode, int nAuthorCodeLen, byte[] sIssuerAuthData, int nIssuerAuthDataLen);

    public static native int NativeGetMstripFlag();

    public static native byte NativeGetODAstatus();

    public static native int NativeGetCvmCode();

    public static native ArrayList<ContactlessAidData> getAIDDetail();

    public static native ArrayList<CAPK> getCAPKDetail();

    public static native int NativeSetTermPara(byte[] sTerminalPara, int nTerminalParaLen);

    public static native int EnableBeeper(int nEnableBeeper);

    public static native int NativeGetEncryptEmvTrack(byte[] sEncryptEmvTrack, int[] nEncryptEmvTrackLen, byte[] sKSN);

    //Native Method native method end
}
