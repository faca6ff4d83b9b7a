package com.selderix.i9000s.api.emv;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Events of the contact (EmvApi) and contactless (PayPassApi) kernels, implemented by the app and
 * set with EmvNfcKernelApi.setListener.
 */
public interface EmvListener {
    void onRequestSetAmount();

    void onReturnIssuerScriptResult(ContantPara.IssuerScriptResult result, String tlv);

    /** pinEntryType 0 plain, 1 enciphered (the bundle then carries the card's public key). */
    void onRequestOfflinePINVerify(ContantPara.PinEntrySource source, int pinEntryType, Bundle bundle);

    void onReturnCheckCardResult(ContantPara.CheckCardResult result, Hashtable<String, String> data);

    void onRequestSelectApplication(ArrayList<String> appList);

    void onRequestPinEntry(ContantPara.PinEntrySource source);

    void onRequestOfflinePinEntry(ContantPara.PinEntrySource source, int pinTryCount);

    void onRequestConfirmCardno();

    void onRequestFinalConfirm();

    void onRequestOnlineProcess(String field55, String dataKsn);

    void onReturnBatchData(String field55);

    void onReturnTransactionResult(ContantPara.TransactionResult result);

    void onRequestDisplayText(ContantPara.DisplayText text);

    /** Keys EMVDATA, KSN and TRACKDATA. */
    void onReturnNfcCardData(Hashtable<String, String> data);

    void onNFCrequestTipsConfirm(ContantPara.NfcTipMessageID id, String msg);

    void onNFCrequestOnline();

    void onNFCTransResult(ContantPara.NfcTransResult result);

    void onNFCErrorInfor(ContantPara.NfcErrMessageID id, String msg);

    void onNFCrequestImportPin(int type, int lastTimeFlag, String amount);

    void onNFCrequestFinalSelect(byte[] aid);
}
