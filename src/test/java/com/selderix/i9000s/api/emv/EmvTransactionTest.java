/*
 * Runs EMV transactions through the facade under Robolectric, with the test class playing the app
 * that answers each kernel request. Before each test, setUp rebuilds the facade singleton,
 * installs the kit's proxy listener and fills answers with a default reply per request; tests swap
 * single entries to steer one run. Every listener call goes through answer(), which logs it and
 * runs the reply on the calling thread; a throwing reply is queued as an "error" event, so the
 * test's next kit.next fails. A test inserts a chip (chip) or taps a card (tap), starts the
 * kernel, waits for results with kit.next, then reads the log with last() and tag values through
 * the api. Host replies read hostApproves and hostTlv at call time, so a test may change them
 * between transactions.
 */
package com.selderix.i9000s.api.emv;

import static com.selderix.i9000s.api.emv.EmvTestKit.aid;
import static com.selderix.i9000s.api.emv.EmvTestKit.contactAid;
import static com.selderix.i9000s.api.emv.EmvTestKit.contactlessCard;
import static com.selderix.i9000s.api.emv.EmvTestKit.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.device.IccManager;
import android.device.PiccManager;
import android.device.SEManager;
import android.os.Looper;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.i9000s.api.emv.ContantPara.CheckCardMode;
import com.selderix.i9000s.api.emv.ContantPara.CheckCardResult;
import com.selderix.i9000s.api.emv.ContantPara.EmvOption;
import com.selderix.i9000s.api.emv.ContantPara.IssuerScriptResult;
import com.selderix.i9000s.api.emv.ContantPara.NfcErrMessageID;
import com.selderix.i9000s.api.emv.ContantPara.NfcTipMessageID;
import com.selderix.i9000s.api.emv.ContantPara.NfcTransResult;
import com.selderix.i9000s.api.emv.ContantPara.Operation;
import com.selderix.i9000s.api.emv.ContantPara.TransactionResult;
import com.selderix.mirApi.MirApiJni;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.utils.EncryptUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/** EMV transactions against the stand-in kernels, with an app-side listener answering each request. */
@RunWith(RobolectricTestRunner.class)
public class EmvTransactionTest {
    /**
     * The two AIDs loaded in setUp; selectApplication takes an index into the card's listing
     * order, so in the first test index 1 is ELECTRON.
     */
    private static final String CREDIT = "A0000000031010", ELECTRON = "A0000000032010";
    /**
     * Used by both chip and contactless cards; their track 2 data (tag 57) is this PAN followed by
     * D and the rest.
     */
    private static final String PAN = "4761739001010010";
    /** No CVM list, online PIN / signature / none, offline PIN / signature / none. */
    private static final String CVM_ONLINE_PIN = "0000000000000000" + "42031E031F00";
    /**
     * Differs from CVM_ONLINE_PIN only in the first rule's code, 41 instead of 42.
     */
    private static final String CVM_OFFLINE_PIN = "0000000000000000" + "41031E031F00";

    /**
     * Fetched after resetFacade in every setUp, so no test gets an earlier test's instance.
     */
    private EmvNfcKernelApi api;
    /** Every listener call, and the app's answer to it; log keeps those of the last contact transaction. */
    private final EmvTestKit kit = new EmvTestKit(this::answer);
    /**
     * Synchronized because listener calls arrive on the kernel's thread while the test thread
     * reads; only contact() clears it, so during contactless tests it keeps growing.
     */
    private final List<Object[]> log = Collections.synchronizedList(new ArrayList<>());
    /** The app's answer to each request, by listener method. */
    private final Map<String, Consumer<Object[]>> answers = new HashMap<>();
    /**
     * Volatile because the online answers read these on the listener's thread after the test
     * thread sets them; the default host TLV carries response code 3030 ("00"), the only code in
     * the approve list from setUp.
     */
    private volatile boolean hostApproves = true;
    private volatile String hostTlv = "8A023030";

    @Before
    public void setUp() throws Exception {
        // Nulls the facade's static fields and empties both card slots before the instance is
        // fetched.
        EmvTestKit.resetFacade();
        api = EmvNfcKernelApi.getInstance(RuntimeEnvironment.getApplication());
        api.setListener(kit.listener);
        // Default replies: first application, amount 60.00, card number confirmed, PIN entered,
        // offline PIN result 0, final confirm yes; when the amount is asked, 60.00 shows up as
        // 9F02 000000006000, as the first test checks.
        answers.put("onRequestSelectApplication", a -> api.selectApplication(0));
        answers.put("onRequestSetAmount", a -> api.setAmountEx("60.00", "0"));
        answers.put("onRequestConfirmCardno", a -> api.sendConfirmCardnoResult(true));
        answers.put("onRequestPinEntry", a -> api.sendPinEntry());
        answers.put("onRequestOfflinePINVerify", a -> api.sendOfflinePINVerifyResult(0));
        answers.put("onRequestFinalConfirm", a -> api.sendFinalConfirmResult(true));
        answers.put("onRequestOnlineProcess", a -> api.sendOnlineProcessResult(hostApproves, hostTlv));
        // No extra data on final select; the contactless reader test replaces this to inject 9F1A.
        answers.put("onNFCrequestFinalSelect", a -> api.sendFinalSelect(null));
        answers.put("onNFCrequestImportPin", a -> api.sendPinEntry());
        answers.put("onNFCrequestOnline", a -> api.sendOnlineProcessResult(hostApproves, hostTlv));
        // Contact terminal data as TLV: 9F33 capabilities E0F8C8, 9F1A country 0840, 5F36 exponent
        // 02.
        api.updateTerminalParamters(CardSlot.ICC, "9F3303E0F8C89F1A0208405F360102");
        api.updateAID(Operation.CLEAR, null);
        // Both contact AIDs get a zero floor limit; the offline test re-adds CREDIT with 00002710
        // (0x2710 = 10000, i.e. 100.00).
        for (String aid : new String[] {CREDIT, ELECTRON}) {
            api.updateAID(Operation.ADD, contactAid(aid, "00000000"));
        }
        // Only response code "00" approves until a test widens the list, as
        // hostAnswerDecidesTheOnlineOutcome does with "00|10".
        api.setApproveRespcodeList("00");
    }

    /** Logs the listener call and gives the app's answer to it. */
    private void answer(String method, Object[] args) {
        // Logged before the reply runs, so last() finds the request even when the reply throws.
        log.add(new Object[] {method, args});
        Consumer<Object[]> answer = answers.get(method);
        try {
            if (answer != null) {
                // Runs on the thread that made the listener call and calls straight back into the
                // api.
                answer.accept(args);
            }
        } catch (Throwable t) {
            // Turns a failing reply into an "error" event, so the test's pending kit.next throws
            // with this cause instead of the failure staying on the kernel's thread.
            kit.events.add(new Object[] {"error", new Object[] {t}});
        }
    }

    /** The arguments of the last call of method in the log. */
    private Object[] last(String method) {
        // Iterating a synchronizedList needs an explicit lock on the list itself.
        synchronized (log) {
            // Scans from the end, so the latest call wins; contact() clears the log, so a match
            // comes from the latest contact transaction.
            for (int i = log.size() - 1; i >= 0; i--) {
                if (log.get(i)[0].equals(method)) {
                    return (Object[]) log.get(i)[1];
                }
            }
        }
        // A missing request fails the test, so calls whose result is unused, like
        // last("onRequestSetAmount"), assert that the request was made.
        throw new AssertionError("no " + method);
    }

    /**
     * Takes tag, value pairs and concatenates Funs.New_TLV of each; an odd argument count throws
     * ArrayIndexOutOfBoundsException at the last tag.
     */
    private static String tlv(String... tagValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(Funs.New_TLV(tagValues[i], tagValues[i + 1]));
        }
        return sb.toString();
    }

    /** A chip card: common data, then per application 4F, 50, AIP 82 and CVM list 8E. */
    private static IccManager.Card chip(String... apps) {
        // ATR bytes 3B 00.
        IccManager.Card card = new IccManager.Card(new byte[] {0x3B, 0x00});
        // Shared card data: PAN, expiry 5F24 271231, sequence 01, track 2, ATC 0012, app version
        // 0096 (matching the AIDs' appVersion), 9F17 03, 9F7F 4750 and 8F 92, the index of the key
        // the offline test loads; per-application TLVs follow, and with no apps only this part
        // remains.
        card.emv = tlv("5A", PAN, "5F24", "271231", "5F34", "01", "57", PAN + "D27122011234567890", "9F36", "0012",
                "9F08", "0096", "9F10", "06010A03A00000", "9F17", "03", "9F7F", "4750", "8F", "92") + String.join("", apps);
        // Slot 0 is what the next INSERT check finds; the card is returned so a test can put it
        // back.
        IccManager.insert(0, card);
        return card;
    }

    private static String app(String aid, String label, String aip, String cvmList) {
        // The label goes into tag 50 as the hex of its bytes.
        return tlv("4F", aid, "50", Funs.bytesToHexString(label.getBytes()), "82", aip, "8E", cvmList);
    }

    /** Inserts the card, starts the kernel and returns the transaction's result. */
    private TransactionResult contact(Object... keyValues) throws InterruptedException {
        // Clears the log so last() only sees this transaction.
        log.clear();
        api.startKernel(params(CheckCardMode.INSERT, keyValues));
        // The check-card result must come first; kit.next drops the requests seen before it.
        assertEquals(CheckCardResult.INSERTED_CARD, kit.next("onReturnCheckCardResult")[0]);
        // Intermediate requests are dropped here too; the log still holds them for last().
        return (TransactionResult) kit.next("onReturnTransactionResult")[0];
    }

    private static byte[] bytes(String hex) {
        return Funs.StrToHexByte(hex);
    }

    @Test
    public void contactTransactionSelectsAppAsksAmountPinAndGoesOnline() throws Exception {
        // Two applications, both online PIN, so the app must choose one.
        chip(app(CREDIT, "VISA CREDIT", "1C00", CVM_ONLINE_PIN), app(ELECTRON, "VISA ELECTRON", "1C00", CVM_ONLINE_PIN));
        String[] pan = new String[1];
        // Index 1 picks ELECTRON, which 84 in field 55 confirms below.
        answers.put("onRequestSelectApplication", a -> api.selectApplication(1));
        // Reads the PAN while the card number is being confirmed, then confirms.
        answers.put("onRequestConfirmCardno", a -> {
            pan[0] = api.getValByTag(0x5A);
            api.sendConfirmCardnoResult(true);
        });
        // Host reply: response code 3030, tag 91 of 10 bytes (eight bytes then 3030), and script
        // template 72 holding script ID 9F18 00000001 and command 86.
        hostTlv = "8A023030" + "910A0102030405060708" + "3030" + tlv("72", tlv("9F18", "00000001", "86", "841E000004AABBCCDD"));
        // With isEnterAmtAfterReadRecord the amount comes from onRequestSetAmount, so 9F02 is
        // 60.00 rather than the params' 12.34.
        assertEquals(TransactionResult.ONLINE_APPROVAL, contact("isEnterAmtAfterReadRecord", true));

        assertEquals(Arrays.asList("VISA CREDIT", "VISA ELECTRON"), last("onRequestSelectApplication")[0]);
        last("onRequestSetAmount");
        last("onRequestPinEntry");
        String f55 = (String) last("onRequestOnlineProcess")[0];
        assertEquals(PAN, pan[0]);
        assertEquals("000000006000", Funs.TLV_Find("9F02", f55));
        assertEquals(ELECTRON, Funs.TLV_Find("84", f55));
        assertEquals("420300", Funs.TLV_Find("9F34", f55));   // online PIN, result unknown
        assertEquals("80", Funs.TLV_Find("9F27", f55));       // ARQC
        // TVR byte 3 is characters 4 and 5 of the hex string.
        assertEquals("04", Funs.TLV_Find("95", f55).substring(4, 6));   // TVR: online PIN entered
        assertEquals("3030", api.getValByTag(0x8A));
        assertEquals("40", api.getValByTag(0x9F27));          // TC after the host's approval

        assertTrue(api.getIssuerScriptResult());
        // Only after getIssuerScriptResult does the script result event get checked; 9F5B is one
        // result byte 20 then the script ID 00000001 from 9F18.
        Object[] script = kit.next("onReturnIssuerScriptResult");
        assertEquals(IssuerScriptResult.SUCCESS, script[0]);
        assertEquals("2000000001", Funs.TLV_Find("9F5B", (String) script[1]));
    }

    @Test
    public void hostAnswerDecidesTheOnlineOutcome() throws Exception {
        // CVM list with only rule 1F00, so no PIN request interrupts these runs.
        chip(app(CREDIT, "VISA CREDIT", "1C00", "0000000000000000" + "1F00"));
        hostApproves = false;
        hostTlv = "8A023035";
        // Response code 3035 ("05") is not in the approve list, and the card's final cryptogram
        // 9F27 is 00.
        assertEquals(TransactionResult.ONLINE_DECLINED, contact());
        assertEquals("00", api.getValByTag(0x9F27));
        // no answer from the host: TAC default matches "ODA not performed", Z3
        hostTlv = null;
        assertEquals(TransactionResult.OFFLINE_DECLINED, contact());
        assertEquals("5A33", api.getValByTag(0x8A));
        // "10" approves only once it is in the approve list
        hostApproves = true;
        // Response code 3130 ("10") with approval on still declines while only "00" is listed.
        hostTlv = "8A023130";
        assertEquals(TransactionResult.ONLINE_DECLINED, contact());
        assertTrue(api.setApproveRespcodeList("00|10"));
        assertEquals(TransactionResult.ONLINE_APPROVAL, contact());
        // This host reply has no script template, so there is no script result to report.
        assertFalse(api.getIssuerScriptResult());
        assertEquals(IssuerScriptResult.NO_OR_FAIL, kit.next("onReturnIssuerScriptResult")[0]);
    }

    @Test
    public void offlineApprovalNeedsAmountUnderFloorLimitAndCleanTvr() throws Exception {
        // Re-adding CREDIT replaces the zero floor limit with 100.00 for this test.
        api.updateAID(Operation.ADD, contactAid(CREDIT, "00002710"));   // floor limit 100.00
        Hashtable<String, String> key = new Hashtable<>();
        key.put("Rid", "A000000003");
        key.put("Index", "92");
        key.put("Exponent", "03");
        // 176 repetitions of C1 make a 176-byte modulus; RID A000000003 and index 92 match the
        // AIDs and the card's 8F.
        key.put("Modulus", "C1".repeat(176));
        key.put("Checksum", "429C954A3859CEF91295F663C963E582ED6EB253");
        api.updateCAPK(Operation.ADD, key);
        chip(app(CREDIT, "VISA CREDIT", "5C00", CVM_OFFLINE_PIN));   // SDA
        // 12.34 is under the 100.00 limit and the AIP 5C00 card passes SDA, so the run ends
        // offline.
        assertEquals(TransactionResult.OFFLINE_APPROVAL, contact());
        assertEquals(0, (int) last("onRequestOfflinePINVerify")[1]);
        String batch = (String) last("onReturnBatchData")[0];
        assertEquals("40", Funs.TLV_Find("9F27", batch));
        assertEquals("5931", Funs.TLV_Find("8A", batch));    // Y1
        assertEquals("410302", Funs.TLV_Find("9F34", batch)); // offline PIN verified
        // A TVR of all zeros is what lets the offline approval through.
        assertEquals("0000000000", Funs.TLV_Find("95", batch));

        // forced online, over the floor limit, PIN not verified (signature then), exception file
        assertEquals(TransactionResult.ONLINE_APPROVAL, contact("emvOption", EmvOption.START_WITH_FORCE_ONLINE));
        // 100.00 equals the 10000 limit, so it is not under it and the transaction goes online.
        assertEquals(TransactionResult.ONLINE_APPROVAL, contact("amount", "100.00"));
        // A nonzero verify result sends the kernel on to the next CVM rule, signature 1E, giving
        // 9F34 1E0300.
        answers.put("onRequestOfflinePINVerify", a -> api.sendOfflinePINVerifyResult(-192));
        assertEquals(TransactionResult.ONLINE_APPROVAL, contact());
        assertEquals(ContantPara.DisplayText.APPROVED_PLEASE_SIGN, last("onRequestDisplayText")[0]);
        assertEquals("1E0300", api.getValByTag(0x9F34));
        // Answers persist across contact() calls within a test, so each override is put back once
        // it has served.
        answers.put("onRequestOfflinePINVerify", a -> api.sendOfflinePINVerifyResult(0));
        // a card in the exception file: online with the usual TACs, declined when TAC denial has the bit
        assertTrue(api.updateExceptFile(1, tlv("5A", PAN, "5F34", "01")));
        assertEquals(TransactionResult.ONLINE_APPROVAL, contact());
        // TVR byte 1 bit 10 marks the card as found in the exception file; with the usual TACs it
        // still goes online.
        assertEquals("1000000000", Funs.TLV_Find("95", (String) last("onRequestOnlineProcess")[0]));
        Hashtable<String, String> hot = contactAid(CREDIT, "00002710");
        // Setting that same bit in TAC denial makes the kernel decline offline with Z1.
        hot.put("contactTACDenial", "1000000000");
        api.updateAID(Operation.ADD, hot);
        assertEquals(TransactionResult.OFFLINE_DECLINED, contact());
        assertEquals("5A31", api.getValByTag(0x8A));        // Z1
        assertTrue(api.updateExceptFile(3, null));
    }

    @Test
    public void cancelAbortAndPulledCardEndTheTransaction() throws Exception {
        IccManager.Card card = chip(app(CREDIT, "VISA CREDIT", "1C00", CVM_ONLINE_PIN));
        // Cancelling PIN entry ends the run as CANCELED.
        answers.put("onRequestPinEntry", a -> api.cancelPinEntry());
        assertEquals(TransactionResult.CANCELED, contact());
        answers.put("onRequestPinEntry", a -> api.sendPinEntry());

        answers.put("onRequestConfirmCardno", a -> {
            // The abort comes before the confirmation, and the result is still CANCELED.
            api.abortKernel();
            api.sendConfirmCardnoResult(true);
        });
        assertEquals(TransactionResult.CANCELED, contact());
        answers.put("onRequestConfirmCardno", a -> api.sendConfirmCardnoResult(true));

        answers.put("onRequestFinalConfirm", a -> {
            // Pulls the card during final confirm; the flow status then reports error cause -201.
            IccManager.insert(0, null);
            api.sendFinalConfirmResult(true);
        });
        // Puts the same card object back before the run so it starts with the card present.
        IccManager.insert(0, card);
        assertEquals(TransactionResult.ICC_CARD_REMOVED, contact());
        assertEquals(-201, api.getContactFlowStatus().getErrCause());
    }

    @Test
    public void transactionDataOfADirectContactTransaction() throws Exception {
        // The second application has an empty CVM list.
        chip(app(CREDIT, "VISA CREDIT", "1C00", "0000000000000000" + "1F00"), app(ELECTRON, "VISA ELECTRON", "1C00", ""));
        // EmvApi is driven directly with the kit's listener, so the replies here must call emv,
        // not api.
        EmvApi emv = new EmvApi(kit.listener);
        answers.put("onRequestSelectApplication", a -> emv.selectApplication(0));
        answers.put("onRequestConfirmCardno", a -> emv.sendConfirmCardnoResult(true));
        answers.put("onRequestFinalConfirm", a -> emv.sendFinalConfirmResult(true));
        answers.put("onRequestOnlineProcess", a -> emv.sendOnlineProcessResult(true, "8A023030"));
        Hashtable<String, Object> p = params(CheckCardMode.INSERT);
        // checkCard must report the inserted card before startEmv is called with the same params.
        emv.checkCard(p);
        assertEquals(CheckCardResult.INSERTED_CARD, kit.next("onReturnCheckCardResult")[0]);
        emv.startEmv(p);
        assertEquals(TransactionResult.ONLINE_APPROVAL, kit.next("onReturnTransactionResult")[0]);

        assertEquals(CardSlot.ICC, api.GetCardSlot());
        // Amount 12.34 from params gives 9F02 000000001234; 9A is today's date as yyMMdd.
        assertEquals("000000001234", api.getValByTag(0x9F02));
        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()), api.getValByTag(0x9A));
        assertEquals(CREDIT, api.getValByTag(0x4F));
        assertEquals("05", api.getValByTag(0x9F39));
        assertEquals("4750", api.getValByTag(0x9F7F));   // not "05"
        // Lengths in bytes: the 16-digit PAN is 08, the amount 06, the 14-digit AID 07.
        assertEquals("5A08" + PAN + "9F020600000000123484" + "07" + CREDIT,
                api.getTlvByTagLists(Arrays.asList("5A", "9F02", "84")));
        String f55 = api.GetField55ForSAMA();
        // Rule 1F with result 02, matching the card's 1F00 list.
        assertEquals("1F0002", Funs.TLV_Find("9F34", f55));
        assertEquals(api.getValByTag(0x9F37), Funs.TLV_Find("9F37", f55));
        assertEquals(Arrays.asList(CREDIT, ELECTRON), api.GetPSEAid());
        assertEquals(Arrays.asList(CREDIT, ELECTRON), api.GetManyTag4F());
        assertEquals(2, api.getOfflinePinTryTimes());
        assertEquals(0, api.getMstripFlag());
        assertEquals(0, api.getNfcCvmCode());
        assertEquals(0, api.getODAstatus());
        TransRunStatus status = api.getContactFlowStatus();
        assertEquals(6, status.getWhichPart());
        assertEquals(0, status.getErrCause());
        assertTrue(status.toString().contains("AID=" + CREDIT));
        // JIO: field 55 and KSN share the blank key, so only the KSN and the encrypted track remain
        assertEquals(0, EncryptUtil.downloadKeyDukpt(3, bytes("0123456789ABCDEFFEDCBA9876543210"), 16,
                bytes("FFFF9876543210E00000"), 10, null, 0));
        // Key slot 3 was loaded just above with a 16-byte key and a 10-byte KSN; TRACKDATA is 48
        // hex digits, i.e. 24 bytes.
        Hashtable<String, String> jio = api.getField55ForJIO(3);
        assertTrue(jio.get("").startsWith("FFFF9876543210E"));
        assertEquals(48, jio.get("TRACKDATA").length());

        // none of the card's applications loaded: this path too ends with no application
        api.updateAID(Operation.CLEAR_EMV_AID, null);
        // Static switch, set before the second run starts.
        PayPassApi.G_FallbackSwitch = 0;
        emv.checkCard(p);
        kit.next("onReturnCheckCardResult");
        emv.startEmv(p);
        assertEquals(TransactionResult.NO_EMV_APPS, kit.next("onReturnTransactionResult")[0]);
    }

    @Test
    public void offlinePinLeftEmptyOnTheTerminalPadIsABypassOnlyWhereAllowed() throws Exception {
        // An activity context is given so the PIN pad can open on it.
        api.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        // Bypasses the online PIN, the first rule, each run.
        answers.put("onRequestPinEntry", a -> api.bypassPinEntry());
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        // online PIN bypassed, then plain or enciphered offline PIN on the terminal's own pad
        for (String offlinePin : new String[] {"4103", "4403"}) {
            // CVM list: online PIN 4203, then the offline PIN rule under test, then 1F00.
            chip(app(CREDIT, "VISA CREDIT", "1C00", "00000000000000004203" + offlinePin + "1F00"));
            for (String allowed : new String[] {"1", "0"}) {
                ShadowLog.clear();
                api.startKernel(params(CheckCardMode.INSERT, "supportBypass", allowed));
                // Waits at most 500 × 10 ms = 5 s for the main looper to get the pad's work.
                for (int i = 0; i < 500 && ui.isIdle(); i++) {
                    Thread.sleep(10);
                }
                ui.idle();   // the pad opens on the UI thread
                SEManager.typePin("E");
                assertEquals(TransactionResult.ONLINE_APPROVAL, kit.next("onReturnTransactionResult")[0]);
                // With bypass allowed both the online and the offline PIN are bypassed (2 log
                // lines); otherwise only the online one (1); both end in online approval.
                assertEquals(allowed.equals("1") ? 2 : 1, ShadowLog.getLogsForTag("UROPElibJni").stream()
                        .filter(l -> l.msg.contains("PIN bypassed")).count());
            }
        }
    }

    @Test
    public void rawApduReachesTheCard() {
        // A card with only the common data, enough for raw APDUs.
        chip();
        EmvApi emv = new EmvApi(kit.listener);
        emv.powerOnIcc(new Hashtable<>());
        Hashtable<String, Object> apdu = new Hashtable<>();
        // The command is 38 hex digits (19 bytes) and its length is given in those digits; the
        // reply's length 16 counts bytes of its 32 hex digits.
        apdu.put("", "00A404000E315041592E5359532E4444463031");
        apdu.put("apduLength", 38);
        Hashtable<String, Object> rsp = emv.sendApdu(apdu);
        assertEquals("315041592E5359532E44444630319000", rsp.get(""));
        assertEquals(16, rsp.get("apduLength"));
        emv.powerOffIcc();
        // After power-off no APDU gets through and null comes back.
        assertNull(emv.sendApdu(apdu));
    }

    private static PiccManager.Card tap(String aid) {
        PiccManager.Card card = contactlessCard(tlv("4F", aid, "50", "56495341", "5A", PAN, "57", PAN + "D27122011234567890", "5F24", "271231",
                "82", "2000", "9F36", "0031", "9F10", "06011203A00000"));
        // Puts the card in the contactless field for the next TAP check.
        PiccManager.tap(card);
        return card;
    }

    @Test
    public void contactlessTransactionThroughTheJavaReader() throws Exception {
        // The build id is read by SetModelName, which picks the reader path.
        ShadowSystemProperties.override("ro.vendor.build.id", "AB1.20240101");
        new EmvApi().SetModelName();   // dated build: the kernel drives the reader through PayPassApiJni
        api.updateAID(Operation.CLEAR_NFC_AID, null);
        api.updateAID(Operation.ADD, aid("VisaCard", CREDIT));
        // DUKPT key in slot 1 supplies the KSN and encrypted track checked below.
        assertEquals(0, EncryptUtil.downloadKeyDukpt(1, bytes("0123456789ABCDEFFEDCBA9876543210"), 16,
                bytes("FFFF9876543210E00000"), 10, null, 0));
        tap(CREDIT);
        ShadowLog.clear();
        answers.put("onNFCrequestFinalSelect", a -> api.sendFinalSelect(bytes("9F1A020643")));
        // test_UNPRE_NUM fixes 9F37 to 12345678 so it can be asserted.
        api.startKernel(params(CheckCardMode.TAP, "test_UNPRE_NUM", "12345678"));

        assertEquals(CheckCardResult.TAP_CARD_DETECTED, kit.next("onReturnCheckCardResult")[0]);
        assertEquals(CREDIT, Funs.bytesToHexString((byte[]) kit.next("onNFCrequestFinalSelect")[0]));
        assertEquals(NfcTipMessageID.CARD_READ_OK, kit.next("onNFCrequestTipsConfirm")[0]);
        Map<String, String> data = (Map<String, String>) kit.next("onReturnNfcCardData")[0];
        kit.next("onNFCrequestOnline");
        assertEquals(NfcTransResult.ONLINE_APPROVAL, kit.next("onNFCTransResult")[0]);
        String emvData = data.get("EMVDATA");
        assertEquals("000000001234", Funs.TLV_Find("9F02", emvData));
        assertEquals("12345678", Funs.TLV_Find("9F37", emvData));   // the test unpredictable number
        assertEquals("0643", Funs.TLV_Find("9F1A", emvData));       // from the final select answer
        // 12.34 is under the AID's CvmRequiredLimit 000000005000 (50.00), so no CVM is needed.
        assertEquals("1F0002", Funs.TLV_Find("9F34", emvData));     // under the CVM limit
        assertTrue(data.get("KSN").startsWith("FFFF9876543210E"));
        assertEquals(48, data.get("TRACKDATA").length());
        boolean reader = false;
        // An nfclog line starting with a SELECT command header shows APDUs went through the
        // reader.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nfclog")) {
            reader |= item.msg.startsWith("cAPDU:00A40400");
        }
        assertTrue(reader);

        assertEquals(CardSlot.PICC, api.GetCardSlot());
        assertEquals("3030", api.getValByTag(0x8A));
        assertEquals(PAN, api.getValByTag(0x5A));
        assertEquals(0x1F, api.getNfcCvmCode());
        assertEquals(0, api.getODAstatus());
        assertEquals(0, api.getMstripFlag());
        assertEquals(3, api.getDeviceType());
        assertEquals(5, api.getNFCFlowStatus().getWhichPart());
    }

    @Test
    public void contactlessPinOverCvmLimitBypassCancelAndUnknownAid() throws Exception {
        api.updateAID(Operation.CLEAR_NFC_AID, null);
        api.updateAID(Operation.ADD, aid("VisaCard", CREDIT));
        tap(CREDIT);
        hostApproves = false;
        hostTlv = "8A023035";
        // 60.00 is over the 50.00 CVM limit, so the kernel asks for a PIN; argument 2 of that
        // request is the amount.
        api.startKernel(params(CheckCardMode.TAP, "amount", "60.00"));
        assertEquals("60.00", kit.next("onNFCrequestImportPin")[2]);
        assertEquals(NfcTransResult.DECLINE_ONLINE, kit.next("onNFCTransResult")[0]);
        // 9F34 020000 records online PIN for this declined run.
        assertEquals("020000", api.getValByTag(0x9F34));

        hostApproves = true;
        hostTlv = "8A023030";
        answers.put("onNFCrequestImportPin", a -> api.bypassPinEntry());
        api.startKernel(params(CheckCardMode.TAP, "amount", "60.00"));
        kit.next("onNFCrequestOnline");
        assertEquals(NfcTransResult.ONLINE_APPROVAL, kit.next("onNFCTransResult")[0]);

        answers.put("onNFCrequestImportPin", a -> {
            api.cancelPinEntry();
            api.abortKernel();
        });
        // forceInputPIN asks for a PIN, and the reply both cancels it and aborts, each ending with
        // TERMINATE.
        api.startKernel(params(CheckCardMode.TAP, "amount", "60.00", "forceInputPIN", true));
        assertEquals(NfcTransResult.TERMINATE, kit.next("onNFCTransResult")[0]);
        assertEquals(NfcTransResult.TERMINATE, kit.next("onNFCTransResult")[0]);   // the kernel, aborted

        // An AID not loaded on the terminal yields an error report before the terminating result.
        tap("A0000000041010");
        api.startKernel(params(CheckCardMode.TAP));
        assertEquals(NfcErrMessageID.AID_PARAM_NOT_FIND, kit.next("onNFCErrorInfor")[0]);
        assertEquals(NfcTransResult.TERMINATE, kit.next("onNFCTransResult")[0]);
    }

    @Test
    public void mirTransactionThroughMirApiJni() throws Exception {
        String mir = "A0000006581010";
        // The Mir kernel calls its own listener, so events are collected here in order.
        BlockingQueue<Object[]> mirEvents = new LinkedBlockingQueue<>();
        String[] amount = new String[1];
        MirApiJni.setPayPassListener(new PayPassApiJni.JniPayPassListener() {
            public void onErrorInfor(int code, String msg) {
                mirEvents.add(new Object[] {"error", code});
            }

            public void requestTipsConfirm(int id, String msg) {
                mirEvents.add(new Object[] {"tips", id});
            }

            public void onTransResult(byte result) {
                mirEvents.add(new Object[] {"result", result});
            }

            public void onRequestOnline() {
                byte[] v = new byte[16];
                // NativeGetTagValue returns the value's length, which bytes2HexString takes to cut
                // v.
                amount[0] = Funs.bytes2HexString(v, MirApiJni.NativeGetTagValue(0x9F02, v));
                mirEvents.add(new Object[] {"online", 0});
                // Online reply: tag 91 data of eight bytes plus 3030, and response code "00".
                MirApiJni.NativeImportOnlineResp(1, bytes("910A01020304050607083030"), 12, "00".getBytes(), 2);
            }

            public void requestImportPin(int online, int tries, String msg) {
                mirEvents.add(new Object[] {"pin", msg});
                // Answers the PIN request with 1234.
                MirApiJni.NativeImportPin("1234".getBytes(), 4);
            }

            public void requestFinalSelect(byte[] aid) {
                mirEvents.add(new Object[] {"select", 0});
            }
        });
        // Order: initialise, terminal params, AID, tap, then process.
        assertEquals(0, MirApiJni.NativeInitialKernel());
        byte[] term = bytes(tlv("7F00", tlv("9F33", "E0F8C8", "9F35", "22")));
        assertEquals(0, MirApiJni.NativeSetTermPara(term, term.length));
        byte[] aid = bytes(tlv("DF36", "00", "7F30", tlv("9F06", mir, "7F00", tlv("DF02", "3D"))));
        assertEquals(0, MirApiJni.NativeUpdateAID(aid, aid.length));
        tap(mir);
        // The amount argument 150000 comes back as 9F02 000000150000 and in the PIN message as
        // 1500.00; 0x0643 comes back as 9F1A 0643.
        MirApiJni.NativeProcessMirKernel(0x3D, 2, 150000, 0, 0x0643, 0x0643, 0x00, 100000, 0);

        StringBuilder order = new StringBuilder();
        for (Object[] e : mirEvents) {
            order.append(e[0]).append(e[1]).append(' ');
        }
        // Each event is its name and value joined, separated by spaces, in arrival order.
        assertEquals("tips16 tips6 pin1500.00 online0 result1 ", order.toString());
        assertEquals("000000150000", amount[0]);
        byte[] v = new byte[16];
        assertEquals("0643", Funs.bytes2HexString(v, MirApiJni.NativeGetTagValue(0x9F1A, v)));
        // Tag 91 keeps the data sent in the online reply.
        assertEquals("0102030405060708" + "3030", Funs.bytes2HexString(v, MirApiJni.NativeGetTagValue(0x91, v)));
    }
}
