// Stand-in for the Mir kernel library MirApi behind MirApiJni's natives (a Robolectric shadow; the
// library is not loaded). Its configuration natives keep the AIDs, CA public keys, terminal
// parameters and PPSE data they are given and list them back, in the layouts of the NfcApi
// stand-in. NativeProcessMirKernel waits for a tap and runs the Mir transaction through
// MirApiJni's callbacks (com.jniexport.ContactlessRun, without final select; PIN over the CVM limit
// it is given, online, result). Logged under the tag "MirApi".
package com.selderix.mirApi;

import android.device.PiccManager;
import android.util.Log;

import com.jniexport.ContactlessRun;
import com.jniexport.KernelStore;
import com.jniexport.UROPElibJni;
import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.paypassApi.ShadowPayPassApiJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(MirApiJni.class)
public class ShadowMirApiJni {
    private static final String TAG = "MirApi";
    /** How long the kernel waits for a tap and for each answer of the app, in seconds. */
    private static final int TIMEOUT_S = 30;
    static final KernelStore store = new KernelStore(TAG);
    static volatile boolean javaPicc, aborted;
    static volatile ContactlessRun run;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void NativeSetConfigInfor(int type, byte[] cfg, int cfgLen, byte[] logPath, int logLen) {
        Log.i(TAG, "config " + type + ": " + new String(cfg, 0, cfgLen) + ", log " + new String(logPath, 0, logLen));
    }

    @Implementation
    protected static int NativeInitialKernel() {
        aborted = false;
        run = null;
        Log.i(TAG, "kernel initialised");
        return 0;
    }

    @Implementation
    protected static void NativeAbortMir() {
        aborted = true;
        ContactlessRun r = run;
        if (r != null) {
            r.abort();
        }
        Log.i(TAG, "abort");
    }

    /**
     * Waits up to 30 s for a tap (16; 13 none, 17 several cards, 14 aborted) and runs the Mir
     * transaction on the card: amount, cashback, country and currency (BCD as int, 0x0643), the
     * payment type as 9C, PIN over cvmLimit; the floor limit is left to the host.
     */
    @Implementation
    protected static void NativeProcessMirKernel(int kernel, int cardMode, long amount, long cashback, int country,
                                                 int currency, int payType, int cvmLimit, int floorLimit) {
        Log.i(TAG, String.format("process kernel %d amount %d cashback %d country %04X currency %04X type %02X"
                + " CVM limit %d floor limit %d", kernel, amount, cashback, country, currency, payType, cvmLimit, floorLimit));
        PiccManager picc = new PiccManager();
        if (javaPicc) {
            MirApiJni.callBack_PiccReader_Open();
        } else {
            picc.open();
        }
        long end = System.currentTimeMillis() + TIMEOUT_S * 1000L;
        int msg = 0;
        while (msg == 0) {
            int r = javaPicc ? MirApiJni.callBack_PiccReader_Request() : picc.request(new byte[32], new byte[32]);
            msg = aborted ? 14 : r > 0 ? 16 : r == -10499 ? 17 : System.currentTimeMillis() > end ? 13 : 0;
            if (msg == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    aborted = true;
                }
            }
        }
        MirApiJni.callBackRequestTipsConfirm(msg, new byte[0]);
        if (msg != 16) {
            return;
        }
        Map<String, String> txn = new LinkedHashMap<>();
        txn.put("9F02", KernelStore.amount(amount));
        txn.put("9F03", KernelStore.amount(cashback));
        txn.put("9C", String.format("%02X", payType));
        txn.put("9F1A", String.format("%04X", country));
        txn.put("5F2A", String.format("%04X", currency));
        ContactlessRun t = new ContactlessRun(TAG, MirApiJni.class, javaPicc, false, TIMEOUT_S);
        run = t;
        if (aborted) {
            t.abort();
        }
        t.run(store, PiccManager.present(), txn, cvmLimit, false, 2);
    }

    @Implementation
    protected static int NativeImportPin(byte[] pin, int len) {
        return ContactlessRun.answerTo(run, TAG, "pin", KernelStore.hex(pin, 0, len));
    }

    /** The host's answer: respCode 1 approved / 0 declined (as NfcApi's), issuer data TLV, response code (8A) as ASCII. */
    @Implementation
    protected static int NativeImportOnlineResp(int respCode, byte[] issuer, int issuerLen, byte[] code, int codeLen) {
        return ContactlessRun.answerTo(run, TAG, "online", respCode, code == null ? "" : KernelStore.hex(code, 0, codeLen),
                issuer == null ? "" : KernelStore.hex(issuer, 0, issuerLen));
    }

    @Implementation
    protected static int NativeGetTagValue(int tag, byte[] out) {
        return ShadowPayPassApiJni.tagValue(store, run, tag, out);
    }

    @Implementation
    protected static void NativeLogOutEnable(int enable) {
        Log.i(TAG, "log output " + enable);
    }

    @Implementation
    protected static int IsNeedUseJavaPiccApi(int enable) {
        javaPicc = enable == 1;
        Log.i(TAG, "reader through MirApiJni callbacks " + enable);
        return 0;
    }

    @Implementation
    protected static int NativeClearKernelTransLog(int kernel, byte[] tags, int len) {
        Log.i(TAG, "clear transaction log " + kernel + " " + KernelStore.hex(tags, 0, len));
        return 0;
    }

    @Implementation
    protected static int NativeSetTermPara(byte[] tlv, int len) {
        return ShadowPayPassApiJni.setTermPara(store, tlv, len);
    }

    /** PPSE data as TLV: kept with the terminal parameters. */
    @Implementation
    protected static int NativeSetMirPPSE(byte[] tlv, int len) {
        if (KernelStore.parse(tlv, len) == null) {
            return -1;
        }
        synchronized (store) {
            store.terminal.put("PPSE", KernelStore.hex(tlv, 0, len));
        }
        Log.i(TAG, "PPSE data set");
        return 0;
    }

    @Implementation
    protected static int NativeUpdateAID(byte[] tlv, int len) {
        return ShadowPayPassApiJni.updateAID(store, tlv, len);
    }

    @Implementation
    protected static int NativeUpdateAIDList(byte[] tlv, int len) {
        return KernelStore.parse(tlv, len) == null ? -1 : 0;
    }

    @Implementation
    protected static int NativeAIDClear() {
        return store.clearAids();
    }

    @Implementation
    protected static int NativeAIDListClear() {
        return store.clearAids();
    }

    @Implementation
    protected static int NativeUpdateCAPK(byte[] tlv, int len) {
        return ShadowPayPassApiJni.updateCAPK(store, tlv, len);
    }

    @Implementation
    protected static int NativeCAPKClear() {
        return store.clearCapks();
    }

    @Implementation
    protected static int NativeDeleteCAPK(byte[] rid, int index) {
        return ShadowPayPassApiJni.deleteCAPK(store, rid, index);
    }

    @Implementation
    protected static int getAIDList(byte[] out) {
        return KernelStore.list(store.aidList(), out);
    }

    @Implementation
    protected static int getCAPKList(byte[] out) {
        return KernelStore.list(store.capkList(), out);
    }

    @Implementation
    protected static ArrayList<ContactlessAidData> getAIDDetail() {
        return ShadowPayPassApiJni.aidDetail(store);
    }

    @Implementation
    protected static ArrayList<CAPK> getCAPKDetail() {
        return new ArrayList<>(UROPElibJni.capkDetail(store, "DF34", "DF35"));
    }
}
