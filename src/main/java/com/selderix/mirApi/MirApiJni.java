/*
 * Bridges Java and the native MirApi library. Static native methods cover terminal parameters, AID
 * and CAPK tables, kernel setup and processing, PIN and online-response import, and tag reads.
 * Public static callBack methods pass events to one shared listener and operate one shared
 * PiccManager contactless reader. Because both are static fields, every caller in the process
 * shares them. Event callbacks do nothing until setPayPassListener has supplied a listener.
 */
package com.selderix.mirApi;

import android.device.PiccManager;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.Funs;
import com.selderix.i9000s.api.emv.LOG;
import com.selderix.paypassApi.PayPassApiJni;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MirApiJni {
    /**
     * Read by the event callbacks; while it is null, those callbacks return without doing
     * anything.
     */
    static PayPassApiJni.JniPayPassListener mJniPayPassListener;

    static {
        // A load failure is caught as an Error and only logged, so the class still initializes,
        // but any native method called afterwards throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("MirApi");
            LOG.d("emvlog","load  MirApi lib so OK");
        }  catch(Error e){
            e.printStackTrace();
            LOG.e("emvlog","load  MirApi lib so fail="+e.toString());
        }
    }
    public  static native int NativeSetTermPara(byte[] pbaTermInfo, int nTermInfoLen);

    public  native static int IsNeedUseJavaPiccApi(int nNeedJavaApiCmd);
    public native static void NativeCheckCard( int nCheckCardType);
    public native static void NativeAbortMir();

    //Set Callback Listener
    public static void setPayPassListener(PayPassApiJni.JniPayPassListener listener) {
        // Replaces any earlier listener; passing null turns the event callbacks into no-ops.
        mJniPayPassListener = listener;
    }

    public static void callBackOnErrorInfor(int nErrCode,byte[] sErrInfo) {
        if (mJniPayPassListener!=null) {
            String errInfor = null;
            try {
                // The message bytes are decoded as GBK. If that charset is unsupported, the
                // exception is printed and the listener receives null. A null byte array throws
                // NullPointerException here.
                errInfor = new String(sErrInfo, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.onErrorInfor(nErrCode, errInfor);
        }
    }

    public static void callBackRequestTipsConfirm(int nMsgID,byte[] sErrInfo) {
        if (mJniPayPassListener!=null) {
            String tips = null;
            try {
                // Decoded the same way as in callBackOnErrorInfor, with the same null outcome on
                // failure.
                tips = new String(sErrInfo, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestTipsConfirm(nMsgID, tips);
        }
    }

    public static void callBackOnTransResult(int status) {
        if (mJniPayPassListener!=null) {
            // Only the low 8 bits are kept, so status 0x102 arrives as 2 and 0xFF arrives as the
            // byte -1.
            byte result=(byte)(status & 0xff);
            mJniPayPassListener.onTransResult(result);
        }
    }


    public static void callBackOnRequestOnline() {
        if (mJniPayPassListener!=null) {
            mJniPayPassListener.onRequestOnline();
        }
    }

    public static void callBackRequestImportPin(int bIsOnlineFlag,int nRemainCounter,byte[] sInputTips) {
        if (mJniPayPassListener!=null) {
          String tips = null;
            try {
                // Decoded as GBK like the other message callbacks; the flag and counter are passed
                // through unchanged.
                tips = new String(sInputTips, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestImportPin(bIsOnlineFlag, nRemainCounter, tips);
        }
    }

    //射频读卡器回调接口
    static PiccManager piccManager;
    public static int callBack_PiccReader_Open() {
        if (piccManager==null)  piccManager=new PiccManager();
        return piccManager.open();//打开射频模块
    }
    public static int callBack_PiccReader_Close() {
        if (piccManager==null)  piccManager=new PiccManager();
        return piccManager.close();//关闭射频模块
    }
    public static int callBack_PiccReader_Request() {
        // The mode and ATQA buffers are discarded; only the return code reaches the caller.
        byte[] mode = new byte[32];
        byte[] Atqa = new byte[32];
        if (piccManager==null)  piccManager=new PiccManager();
        return piccManager.request(mode,Atqa);
    }
    public static int callBack_PiccReader_AntiSel() {
        // Unlike most reader callbacks, this one does not create piccManager, so an earlier
        // callback must have created it or a NullPointerException is thrown. The serial number and
        // SAK outputs are discarded.
        byte[] sak=new byte[]{0x01};
        byte[] sn = new byte[32];
        return piccManager.antisel( sn, sak);
    }
    public static int callBack_PiccReader_Active() {
        // Also relies on piccManager already existing.
        return piccManager.activate();
    }

    public static int callBack_PiccReader_ApduTransmit(byte[] cAPDU, int cAPDULen, byte[] rAPDU, byte sw[]) {
        if (piccManager==null)  piccManager=new PiccManager();
        LOG.d("nfclog","cAPDU:"+Funs.bytes2HexString(cAPDU,cAPDULen));
        int ret=piccManager.apduTransmit(cAPDU, cAPDULen, rAPDU, sw);//数据交换
        LOG.d("nfclog","apduTransmit ret:"+ret);
        // The response is logged only for a positive return, which is used as the number of rAPDU
        // bytes to print; the return value itself is passed back unchanged.
        if(ret>0){
            LOG.d("nfclog","rAPDU:"+Funs.bytes2HexString(rAPDU,ret)+"   sw:"+Funs.bytesToHexString(sw));
        }
        return ret;
    }

    //密码输入
    public static native int NativeImportPin(byte pbaData[], int nDataLen);
  //读取卡内存储的加密磁道2的数据
	public static native int NativeGetEncryptEmvTrack( byte pbaCT[], int pnCTLen[],byte pbaExtraData_AID[]);
	//导入联机响应数据
  public static native int NativeImportOnlineResp(int respCode, byte[] baOnlineRespBuff, int nOnlineRespBuffLen, byte[] bAuthCode, int nAuthCodeHtxtLen);

  //获取tag 值
  public static native int NativeGetTagValue(int tag,byte result[]);

    public  native static int getAIDList(byte list[]);
    public  native static ArrayList<ContactlessAidData> getAIDDetail();
    public  native static ArrayList<CAPK> getCAPKDetail();
    public  native static int getCAPKList(byte list[]);
    public  native static int NativeUpdateAIDList(byte[] data,int dataLen);

    //mir
    public native static int NativeUpdateAID(byte[] data, int len);
    public native static int NativeAIDClear();
    public native static int NativeAIDListClear();
    public native static int NativeUpdateCAPK(byte[] data,int dataLen);
    public native static int NativeCAPKClear();
    public native static int NativeDeleteCAPK(byte[] RID,int index);
    public native static int NativeSetMirPPSE(byte[] data,int dataLen);
    public native static int NativeClearKernelTransLog(int kernelNo, byte[] pbaTags, int nTagLen);
    public native static void NativeLogOutEnable(int nEnable);
    public native static void NativeProcessMirKernel(int nKernelNo,int nCardMode,long nTransAmount, long nCashbackAmount,int nCountryCode,int nCurrencyCode,int nPayType,int nCVMLimit,int nFloorLimit);
    public native static void NativeSetConfigInfor(int nObjType, byte[] pbInput, int nInputCount, byte[] pbOutput, int nOutputCount);
    public native static int NativeInitialKernel();

}
