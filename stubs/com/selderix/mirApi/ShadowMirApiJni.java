// Stand-in for the Mir kernel library MirApi behind MirApiJni's natives (a Robolectric shadow; the
// library is not loaded). Its configuration natives keep the AIDs, CA public keys, terminal
// parameters and PPSE data they are given and list them back, in the layouts of the NfcApi
// stand-in; a Mir transaction comes with the EMV transactions work. Logged under the tag "MirApi".
package com.selderix.mirApi;

import android.util.Log;

import com.jniexport.KernelStore;
import com.jniexport.UROPElibJni;
import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.paypassApi.ShadowPayPassApiJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(MirApiJni.class)
public class ShadowMirApiJni {
    private static final String TAG = "MirApi";
    static final KernelStore store = new KernelStore(TAG);

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void NativeSetConfigInfor(int type, byte[] cfg, int cfgLen, byte[] logPath, int logLen) {
        Log.i(TAG, "config " + type + ": " + new String(cfg, 0, cfgLen) + ", log " + new String(logPath, 0, logLen));
    }

    @Implementation
    protected static int NativeInitialKernel() {
        Log.i(TAG, "kernel initialised");
        return 0;
    }

    @Implementation
    protected static void NativeLogOutEnable(int enable) {
        Log.i(TAG, "log output " + enable);
    }

    @Implementation
    protected static int IsNeedUseJavaPiccApi(int enable) {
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
