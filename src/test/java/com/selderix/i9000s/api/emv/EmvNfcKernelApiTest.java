/*
 * Robolectric tests drive the EmvNfcKernelApi facade, which the tests show feeding both a contact
 * kernel (logging as UROPElibJni) and a contactless kernel (logging as NfcApi), against simulated
 * ICC, magnetic-stripe and PICC readers. setUp clears static state shared between tests, namely
 * the facade through EmvTestKit, the native kernel, the icoutMG counter and
 * PayPassApi.G_POSEntryMode, then wires the kit's listener and the context. Card tests run the
 * blocking startKernel on a worker thread while the test thread reads listener callbacks in order
 * through kit.next. Configuration tests push AIDs, keys and settings through the api and read them
 * back through the same api or the kernel classes.
 */
package com.selderix.i9000s.api.emv;

import static com.selderix.i9000s.api.emv.EmvTestKit.aid;
import static com.selderix.i9000s.api.emv.EmvTestKit.contactAid;
import static com.selderix.i9000s.api.emv.EmvTestKit.contactlessCard;
import static com.selderix.i9000s.api.emv.EmvTestKit.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.device.IccManager;
import android.device.MagManager;
import android.device.PiccManager;
import android.os.Environment;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.i9000s.api.emv.ContantPara.CheckCardMode;
import com.selderix.i9000s.api.emv.ContantPara.CheckCardResult;
import com.selderix.i9000s.api.emv.ContantPara.NfcCardType;
import com.selderix.i9000s.api.emv.ContantPara.Operation;
import com.selderix.i9000s.api.emv.ContantPara.TransactionResult;
import com.selderix.paypassApi.PayPassApiJni;
import com.selderix.utils.EncryptUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The runner supplies the Application, Environment and the ShadowLog, ShadowSystemProperties and
 * ShadowEnvironment state the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvNfcKernelApiTest {
    private static final String VISA = "A0000000031010";
    /**
     * TS byte 3B with T0 00, so no interface or historical bytes follow; the empty ATR in the
     * fallback test is the contrasting case.
     */
    private static final byte[] ATR = {0x3B, 0x00};

    private Application app;
    private EmvNfcKernelApi api;
    /**
     * Tests take callback arguments through kit.next(name), which returns them as an array in the
     * order the callbacks were made.
     */
    private final EmvTestKit kit = new EmvTestKit();

    @Before
    public void setUp() throws Exception {
        EmvTestKit.resetFacade();
        PayPassApiJni.NativeInitialKernel();   // no data of an earlier transaction in the kernel
        // Static counter of insert attempts that the fallback test measures against
        // NeedFallBackTryTimes; a count left over from an earlier test would change whether
        // NOT_ICC or NEED_FALLBACK comes back.
        EmvApi.icoutMG = 0;
        // Static, so it is set back to "05", the value the inserted-card test expects, before each
        // test.
        PayPassApi.G_POSEntryMode = "05";
        app = RuntimeEnvironment.getApplication();
        // getInstance hands back the same object each time (asserted in the first test), so
        // listener and context are set again for every test.
        api = EmvNfcKernelApi.getInstance(app);
        api.setListener(kit.listener);
        api.setContext(app);
    }

    /** The check-card result of startKernel, its data in data[0]; a tapped card's transaction is aborted. */
    private CheckCardResult detect(Hashtable<String, Object> params, List<Map<String, String>> data) throws Exception {
        // startKernel does not return until the transaction ends, so it runs on its own thread
        // while this thread waits for the check-card callback.
        Thread kernel = new Thread(() -> api.startKernel(params));
        kernel.start();
        Object[] a = kit.next("onReturnCheckCardResult");
        // After a tap the kernel goes on to read the card; waiting for the "read card" log makes
        // abortKernel hit that running read instead of racing ahead of it.
        if (a[0] == CheckCardResult.TAP_CARD_DETECTED) {
            waitLog("NfcApi", "read card");
            api.abortKernel();
        }
        // The join is bounded to 5 s so a stuck kernel cannot hang the suite; whether the thread
        // ended is not checked here.
        kernel.join(5000);
        // Each call appends one map, so callers read results by call order: the first detect lands
        // in data.get(0), the second in data.get(1).
        if (data != null) {
            data.add((Map<String, String>) a[1]);
        }
        return (CheckCardResult) a[0];
    }

    private static boolean logged(String tag, String text) {
        // Substring match over every entry logged under the tag so far, so a message from an
        // earlier step of the same test also counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void waitLog(String tag, String text) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 s, and returns silently on timeout,
        // leaving the failure to the caller's next assertion.
        for (int i = 0; i < 500 && !logged(tag, text); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * The emv string is the TLV the simulated chip answers with, for example
     * "4F07A0000000031010…", which is tag 4F with the 7-byte VISA AID.
     */
    private static IccManager.Card chip(byte[] atr, String emv) {
        IccManager.Card card = new IccManager.Card(atr);
        card.emv = emv;
        return card;
    }

    private static PiccManager.Card contactless(String aid) {
        // Wraps the AID as a 4F TLV, so VISA becomes "4F07A0000000031010", the same form the chip
        // cards use.
        return contactlessCard(Funs.New_TLV("4F", aid));
    }

    @Test
    public void startUpSetsPathsAndStartsBothKernels() {
        // Both kernels are expected to take the UROPE directory under the app's files directory as
        // config and log path, and the directory must already exist.
        String dir = app.getFilesDir().getAbsolutePath() + "/UROPE/";
        assertSame(api, EmvNfcKernelApi.getInstance(app));
        assertTrue(new File(dir).isDirectory());
        assertTrue(logged("UROPElibJni", "config path " + dir + ", log path " + dir));
        assertTrue(logged("NfcApi", "config 1: " + dir + ", log " + dir));
    }

    @Test
    public void terminalParametersReachBothKernels() {
        EmvApi emv = new EmvApi();
        // 9F1A 02 0840, 5F36 01 02, 9C 01 00; a freshly built EmvApi reads the values back, so
        // they are not held per EmvApi instance.
        assertTrue(api.updateTerminalParamters(CardSlot.ICC, "9F1A0208405F3601029C0100"));
        assertEquals("0840", emv.readTerminalSetting("9F1A"));
        assertEquals("00", emv.readTerminalSetting("9C"));
        // defaults without 9F1A give a 128-byte 7F00 body; DF04 is its own tag
        assertTrue(api.updateTerminalParamters(CardSlot.PICC, "9F1E083837363534333231DF040101"));
        assertEquals("3837363534333231", emv.readTerminalSetting("9F1E"));
        // Set to 1 so getValByTag reads the store the PICC update wrote DF04 into; a tag never
        // written, DF7F, gives an empty string.
        EmvApi.g_CardInterfaceType = 1;
        assertEquals("01", api.getValByTag(0xDF04));
        assertEquals("", api.getValByTag(0xDF7F));
        // a four-byte kernel tag (long tap timeout, default 10) is asked for and written back whole
        byte[] out = new byte[32];
        PayPassApi nfc = new PayPassApi(1);
        // The request lists tags 9F928127 and 9F35; the output repeats each tag with a one-byte
        // length and its value, 9F928127 01 10 then 9F35 01 22, and the count returned bounds the
        // hex dump.
        int n = nfc.readKernelData(Funs.StrToHexByte("9F9281279F35"), out);
        assertEquals("9F92812701109F350122", Funs.bytes2HexString(out, n));
        // The format-1 reader renders the same tags as "tag=value, " pairs in request order.
        assertTrue(nfc.readKernelDataFormat1(Funs.StrToHexByte("9F9281279F35")).startsWith("9F928127=10, 9F35=22, "));
    }

    @Test
    public void atrCheckReadsEachNewAtrToItsLastHistoricalByte() {
        ATR atr = new ATR();
        // category 80 ending in card service data (tag 3, one byte) on the last byte
        assertEquals(0, atr.checkATR(new byte[] {0x3B, 0x03, (byte) 0x80, 0x31, (byte) 0xC0}, 5));
        // the same checker on the next card, whose historical bytes hold an unknown tag 9
        assertEquals(-1, atr.checkATR(new byte[] {0x3B, 0x02, (byte) 0x80, (byte) 0x91}, 4));
    }

    @Test
    public void brandAidTemplatesCarryEverySetItemWithUpperCaseLengths() {
        // 11 bytes is 0x0B, so each template must carry "9F4E0B" followed by the name, with the
        // length in upper-case hex.
        String name = "53454C4445524958204E59";   // 11 bytes
        MAidData m = new MAidData();
        m.setStrTerminalCapabilities_9F33("E0F8C8");
        m.setStrMerchantName_9F4E(name);
        // Items sit inside 7F00 inside 7F30; 9F66 was never set, so 36004000 is the value the
        // template fills in by default.
        String items = Funs.TLV_Find("7F00", Funs.TLV_Find("7F30", m.formTLVFormat()));
        assertEquals("E0F8C8", Funs.TLV_Find("9F33", items));
        assertEquals("36004000", Funs.TLV_Find("9F66", items));
        assertTrue(items.contains("9F4E0B" + name));
        JcbAidData j = new JcbAidData();
        j.SetStrMerchantNameAndLocation9F4E(name);
        assertTrue(j.formTLVFormat().contains("9F4E0B" + name));
    }

    @Test
    public void aidsForContactAndEveryContactlessBrand() {
        // Cleared first so AIDs from other tests do not change the counts and positions asserted
        // below.
        api.updateAID(Operation.CLEAR, null);
        assertTrue(api.updateAID(Operation.ADD, contactAid(VISA, null)));
        // Each row holds brand name, AID and the kernelId the detail list is expected to report
        // for it.
        String[][] brands = {{"MasterCard", "A0000000041010", "02"}, {"VisaCard", VISA, "03"},
                {"AmexCard", "A00000002501", "04"}, {"JcbCard", "A0000000651010", "05"},
                {"DiscoverCard", "A0000001523010", "06"}, {"UpiCard", "A000000333010101", "07"},
                {"PureCard", "D9999999991010", "2D"}, {"RupayCard", "A0000005241010", "0D"},
                {"MirCard", "A0000006581010", "3D"}};
        for (String[] b : brands) {
            assertTrue(b[0], api.updateAID(Operation.ADD, aid(b[0], b[1])));
        }
        // Tenth contactless AID, given as raw TLV; its 9C of 20 shows up as transType of detail
        // entry 9.
        assertTrue(api.updateContactlessAID_TLV(NfcCardType.VisaCard,
                "9C01209F0607A00000000320109F660436004000"
                        + "9F92810D060000001000009F92810E060000000050009F92810F060000000100009F92810A02FE00"));
        // Expected to return false, and the ICC list below still holds only the one VISA entry.
        assertFalse(api.updateContactAID_TLV("9F0607A00000000320109F0902008C"));

        assertEquals(List.of(VISA), api.getAIDList(CardSlot.ICC));
        // contactAid was given a null version, and the detail reports 0096.
        assertEquals("0096", api.getEmvAIDDetail().get(0).appVersion);
        List<String> nfc = api.getAIDList(CardSlot.PICC);
        // Nine brands plus the TLV entry make 10, listed in the order they were added.
        assertEquals(10, nfc.size());
        List<ContactlessAidData> detail = api.getNfcAIDDetail();
        for (int i = 0; i < brands.length; i++) {
            assertEquals(brands[i][1], nfc.get(i));
            assertEquals(brands[i][0], brands[i][2], detail.get(i).kernelId);
        }
        assertEquals("20", detail.get(9).transType);
        // Only the contactless list is emptied; the contact VISA AID stays.
        api.updateAID(Operation.CLEAR_NFC_AID, null);
        assertEquals(0, api.getAIDList(CardSlot.PICC).size());
        assertEquals(1, api.getAIDList(CardSlot.ICC).size());
    }

    @Test
    public void caPublicKeysLoadListAndClear() {
        // 248 bytes, 496 hex characters.
        String modulus = "C1".repeat(248);
        api.updateCAPK(Operation.CLEAR, null);
        Hashtable<String, String> k = new Hashtable<>();
        k.put("Rid", "A000000003");
        k.put("Index", "92");
        k.put("Exponent", "03");
        k.put("Modulus", modulus);
        k.put("Checksum", "429C954A3859CEF91295F663C963E582ED6EB253");
        assertTrue(api.updateCAPK(Operation.ADD, k));
        Hashtable<String, String> sm = new Hashtable<>();
        sm.put("Rid", "A000000333");
        sm.put("Index", "01");
        sm.put("Modulus", "AB".repeat(64));
        sm.put("ArithInd", "04");
        // Added without Exponent or Checksum, with ArithInd 04, through the UNKNOWN slot.
        assertTrue(api.updateCAPK(CardSlot.UNKNOWN, Operation.ADD, sm));
        // Key as TLV: 9F06 RID, 9F22 index, DF02 a 176-byte modulus, DF04 exponent; the PICC slot
        // takes it and the ICC slot refuses it.
        String tlv = Funs.New_TLV("9F06", "A000000004") + Funs.New_TLV("9F22", "F1")
                + Funs.New_TLV("DF02", "A5".repeat(176)) + Funs.New_TLV("DF04", "03");
        assertTrue(api.updateCAPK_TLV(CardSlot.PICC, tlv));
        assertFalse(api.updateCAPK_TLV(CardSlot.ICC, tlv));

        // ICC holds the plain ADD key and the UNKNOWN-slot key; the PICC list holds those two plus
        // the TLV key at position 2. The two lists also name fields differently, "Index" versus
        // "RID".
        assertEquals(2, api.getCAPKList(CardSlot.ICC).size());
        assertEquals("92", api.getCAPKList(CardSlot.ICC).get(0).get("Index"));
        List<Hashtable<String, String>> nfc = api.getCAPKList(CardSlot.PICC);
        assertEquals("A000000004", nfc.get(2).get("RID"));
        assertEquals(modulus, api.getCAPKDetail(CardSlot.PICC).get(0).modulus);
        assertEquals(modulus, api.getCAPKDetail(CardSlot.ICC).get(0).modulus);
        // a key is deleted by its RID and index
        assertTrue(new PayPassApi(1).updateCAPK(2, "A00000000392"));
        assertEquals("A000000333", api.getCAPKList(CardSlot.PICC).get(0).get("RID"));

        // A plain CLEAR empties the lists of both slots.
        assertTrue(api.updateCAPK(Operation.CLEAR, null));
        assertEquals(0, api.getCAPKList(CardSlot.ICC).size());
        assertEquals(0, api.getCAPKDetail(CardSlot.PICC).size());
    }

    @Test
    public void exceptionFileTakesEntriesAndEmpties() {
        // Code 3 empties the file and code 1 adds one entry; each entry is 5A with an 8-byte PAN
        // and 5F34 01 01, and the two PANs differ in their last digits, giving 2 entries.
        assertTrue(api.updateExceptFile(3, null));
        assertTrue(api.updateExceptFile(1, "5A0847617390010100105F340101"));
        assertTrue(api.updateExceptFile(1, "5A0847617390010100285F340101"));
        assertTrue(logged("UROPElibJni", "exception file: 2 entries"));
        // An empty entry is refused.
        assertFalse(api.updateExceptFile(1, ""));
        assertTrue(api.updateExceptFile(3, null));
        assertTrue(logged("UROPElibJni", "exception file: 0 entries"));
    }

    @Test
    public void versions() throws Exception {
        assertEquals("EMV2-nfc-jar V2.5", api.getEMVjarVers());
        assertEquals("UROPElibJni stand-in 1.0, library 2", api.getEMVLibVers(CardSlot.ICC));
        assertEquals("NFC-L2-jar V2.5", api.getEMVLibVers(CardSlot.PICC));
        // Empty until the pwv.project system property is set, after which the kernel and library
        // numbers appear.
        assertEquals("", api.getNFCLibVers((byte) 3));
        ShadowSystemProperties.override("pwv.project", "SQ29");
        assertEquals("NfcApi stand-in 1.0, kernel 03, library 3", api.getNFCLibVers((byte) 3));
        assertEquals("ICCR-HW NfcApi stand-in 1.0", api.GetL1Version(CardSlot.ICC).get("Hardware"));
        assertEquals("PCD NfcApi stand-in 1.0", api.GetL1Version(CardSlot.PICC).get("PCD"));
        api.updateAID(Operation.ADD, aid("VisaCard", VISA));
        // The card's AID is the loaded VISA AID with 01 appended and is still detected.
        PiccManager.tap(contactless(VISA + "01"));
        assertEquals(CheckCardResult.TAP_CARD_DETECTED, detect(params(CheckCardMode.TAP), null));
        // Asserted after a card was detected.
        assertEquals(3, api.getDeviceType());
    }

    @Test
    public void insertedCardStartsTheContactFlow() throws Exception {
        // With no contact AID loaded the chip's VISA application finds no candidate, so
        // INSERTED_CARD is followed by NO_EMV_APPS.
        api.updateAID(Operation.CLEAR_EMV_AID, null);
        IccManager.insert(0, chip(ATR, "4F07A0000000031010500456495341"));
        List<Map<String, String>> data = new ArrayList<>();
        assertEquals(CheckCardResult.INSERTED_CARD, detect(params(CheckCardMode.SWIPE_OR_INSERT_OR_TAP), data));
        assertEquals("05", data.get(0).get("POSEntryMode"));
        assertEquals(CardSlot.ICC, api.GetCardSlot());
        // no AID loaded for the card's application: empty candidate list
        assertEquals(TransactionResult.NO_EMV_APPS, kit.next("onReturnTransactionResult")[0]);
        assertTrue(logged("UROPElibJni", "initTrans 9C=00 amount 1234"));
    }

    @Test
    public void tappedAndSwipedCards() throws Exception {
        List<Map<String, String>> data = new ArrayList<>();
        // A tap gives POSEntryMode 07 and the PICC slot; tap() with no cards then empties the
        // field so later detections do not see it.
        PiccManager.tap(contactless(VISA));
        assertEquals(CheckCardResult.TAP_CARD_DETECTED, detect(params(CheckCardMode.INSERT_OR_TAP), data));
        assertEquals("07", data.get(0).get("POSEntryMode"));
        assertEquals(CardSlot.PICC, api.GetCardSlot());
        PiccManager.tap();

        // Tracks 1, 2 and 3; CardNo is the PAN before '=' in track 2, and StripInfo holds track 2
        // in hex under tag D2.
        MagManager.swipe("B4761739001010010^TEST/CARD^25121011000", "4761739001010010=25121011234567890", null);
        assertEquals(CheckCardResult.MSR, detect(params(CheckCardMode.SWIPE), data));
        assertEquals("4761739001010010", data.get(1).get("CardNo"));
        assertEquals("02", data.get(1).get("POSEntryMode"));
        assertEquals("4761739001010010=25121011234567890",
                new String(Funs.StrToHexByte(Funs.TLV_Find("D2", data.get(1).get("StripInfo")))));
        // enableEncMagStripe: the tracks encrypted under DUKPT key set MSRKeyIndex, expiry and service code
        assertEquals(0, EncryptUtil.downloadKeyDukpt(2, Funs.StrToHexByte("0123456789ABCDEFFEDCBA9876543210"), 16,
                Funs.StrToHexByte("FFFF9876543210E00000"), 10, null, 0));
        MagManager.swipe(null, "4761739001010010=25121011234567890", null);
        assertEquals(CheckCardResult.MSR,
                detect(params(CheckCardMode.SWIPE, "enableEncMagStripe", "1", "MSRKeyIndex", "2"), data));
        Map<String, String> msr = data.get(2);
        assertEquals("4761739001010010", msr.get("CardNo"));
        assertEquals("2512", msr.get("ExpiredDate"));
        assertEquals("101", msr.get("ServiceCode"));
        assertTrue(msr.get("KSN").startsWith("FFFF9876543210E"));
        // The plain PAN's hex must not appear in StripInfo once encrypted.
        assertFalse(msr.get("StripInfo").contains(Funs.bytesToHexString("4761739001010010".getBytes())));
        // unchecked swipe: the raw tracks, with POSEntryMode
        MagManager.swipe(null, "4761", null);
        assertEquals(CheckCardResult.MSR, detect(params(CheckCardMode.SWIPE, "DisableCheckMSRFormat", "1"), data));
        assertEquals("02", data.get(3).get("POSEntryMode"));
    }

    @Test
    public void badSwipeTwoCardsTimeoutAndAbort() throws Exception {
        // Track 2 too short to hold PAN, expiry and service code, then a swipe with no track at
        // all: both BAD_SWIPE.
        MagManager.swipe(null, "47617390=2512101", null);
        assertEquals(CheckCardResult.BAD_SWIPE, detect(params(CheckCardMode.SWIPE), null));
        MagManager.swipe(null, null, null);
        assertEquals(CheckCardResult.BAD_SWIPE, detect(params(CheckCardMode.SWIPE), null));

        // Two cards in the field at once give MULT_CARD; tap() then clears them.
        PiccManager.tap(contactless(VISA), contactless("A0000000041010"));
        assertEquals(CheckCardResult.MULT_CARD, detect(params(CheckCardMode.TAP), null));
        PiccManager.tap();

        long t0 = System.currentTimeMillis();
        // checkCardTimeout is in seconds, so a value of 1 must take at least 1000 ms.
        assertEquals(CheckCardResult.TIMEOUT,
                detect(params(CheckCardMode.SWIPE_OR_INSERT_OR_TAP, "checkCardTimeout", "1"), null));
        assertTrue(System.currentTimeMillis() - t0 >= 1000);

        Thread kernel = new Thread(() -> api.startKernel(params(CheckCardMode.TAP, "checkCardTimeout", "30")));
        // Log cleared before start so waitLog matches this run's "process 9C=" and not one from an
        // earlier detect; abortKernel while waiting for a card gives CANCEL and ends the thread.
        ShadowLog.clear();
        kernel.start();
        waitLog("NfcApi", "process 9C=");
        api.abortKernel();
        assertEquals(CheckCardResult.CANCEL, kit.next("onReturnCheckCardResult")[0]);
        kernel.join(5000);
        assertFalse(kernel.isAlive());
    }

    @Test
    public void fallbackFollowsFallbackSwitchAndTryTimes() throws Exception {
        List<Map<String, String>> data = new ArrayList<>();
        // Service code 201; its leading 2 marks a chip card under the track 2 service-code rules.
        String chipTrack2 = "4761739001010010=25122011234567890";
        // without fallback settings a chip card's swipe is taken
        MagManager.swipe(null, chipTrack2, null);
        assertEquals(CheckCardResult.MSR, detect(params(CheckCardMode.SWIPE), null));
        // with FallbackSwitch it is refused until a fallback happened
        MagManager.swipe(null, chipTrack2, null);
        assertEquals(CheckCardResult.USE_ICC_CARD, detect(params(CheckCardMode.SWIPE, "FallbackSwitch", "1"), null));

        // a card without ATR: NOT_ICC until more than NeedFallBackTryTimes, then NEED_FALLBACK
        EmvApi.icoutMG = 0;
        // Empty ATR, so the card is not treated as an ICC.
        IccManager.insert(0, chip(new byte[0], ""));
        assertEquals(CheckCardResult.NOT_ICC, detect(params(CheckCardMode.INSERT, "NeedFallBackTryTimes", "1"), null));
        assertEquals(CheckCardResult.NEED_FALLBACK, detect(params(CheckCardMode.INSERT, "NeedFallBackTryTimes", "1"), data));
        assertEquals("NOT_ICC", data.get(0).get("FallbackType"));
        // with FallbackSwitch at once, and the chip card's swipe is then taken as fallback ("80")
        assertEquals(CheckCardResult.NEED_FALLBACK, detect(params(CheckCardMode.INSERT, "FallbackSwitch", "1"), null));
        // The chip is taken out so only the swipe is seen.
        IccManager.insert(0, null);
        MagManager.swipe(null, chipTrack2, null);
        assertEquals(CheckCardResult.MSR, detect(params(CheckCardMode.SWIPE, "FallbackSwitch", "1"), data));
        assertEquals("80", data.get(1).get("POSEntryMode"));

        // a chip without a loaded AID falls back when FallbackSwitch is on
        api.updateAID(Operation.CLEAR_EMV_AID, null);
        IccManager.insert(0, chip(ATR, "4F07A0000000031010"));
        assertEquals(CheckCardResult.INSERTED_CARD, detect(params(CheckCardMode.INSERT, "FallbackSwitch", "1"), null));
        // detect consumed INSERTED_CARD; the same insert then sends a second check-card callback,
        // NEED_FALLBACK with type NOT_SUPPORT_AID.
        Object[] fallback = kit.next("onReturnCheckCardResult");
        assertEquals(CheckCardResult.NEED_FALLBACK, fallback[0]);
        assertEquals("NOT_SUPPORT_AID", ((Map<?, ?>) fallback[1]).get("FallbackType"));
    }

    @Test
    public void cardRemoval() throws Exception {
        IccManager.insert(0, chip(ATR, ""));
        // The argument is a wait time; with the card still in, false comes back once it runs out.
        assertFalse(api.CheckCardIsOut(300));
        IccManager.insert(0, null);
        assertTrue(api.CheckCardIsOut(300));

        IccManager.insert(0, chip(ATR, ""));
        EmvApi.g_CardInterfaceType = 0;
        boolean[] out = {true};
        // Waits up to 10 s on a worker thread; the "open slot 0" log shows the wait has begun, so
        // the close that follows ends it early with false.
        Thread wait = new Thread(() -> out[0] = api.CheckCardIsOutDuringTrans(10000));
        ShadowLog.clear();
        wait.start();
        waitLog("IccManager", "open slot 0");
        assertTrue(api.CloseCheckCardIsOutDuringTrans());
        wait.join(5000);
        assertFalse(out[0]);
        // With no wait running the close returns false.
        assertFalse(api.CloseCheckCardIsOutDuringTrans());
        IccManager.insert(0, null);
        assertTrue(api.CheckCardIsOutDuringTrans(1000));
    }

    @Test
    public void switchesAndLogs() throws Exception {
        // Codes are split on '|' and logged joined; "00|1" holds a one-character code and is
        // refused.
        assertTrue(api.setApproveRespcodeList("00|Y1|10"));
        assertTrue(logged("UROPElibJni", "approve response codes: 00Y110"));
        assertFalse(api.setApproveRespcodeList("00|1"));

        EmvApi.g_CardInterfaceType = 0;
        // With interface 0 SetTLV returns 0 and the value is read back from the same store.
        assertEquals(0, api.SetTLV(0x9F53, new byte[] {0x52}, 1));
        assertEquals("52", api.getValByTag(0x9F53));

        // Switches LOG.isLogEnable and the log output of both kernels.
        api.LogOutEnable(0);
        assertFalse(LOG.isLogEnable);
        assertTrue(logged("NfcApi", "log output 0") && logged("UROPElibJni", "log output 0"));
        api.LogOutEnable(1);
        assertTrue(LOG.isLogEnable);

        // /sdcard is a new directory for each test here: keep the one the facade took at start
        Field sdcard = EmvNfcKernelApi.class.getDeclaredField("mExternelPath");
        sdcard.setAccessible(true);
        ShadowEnvironment.setExternalStorageDirectory(new File((String) sdcard.get(null)).getParentFile().toPath());
        File internal = new File(app.getFilesDir(), "UROPE/TraceCL_20240101.log");
        File external = new File(Environment.getExternalStorageDirectory(), "UROPE/Trace_20240101.log");
        assertTrue(internal.createNewFile());
        // Export copies the internal trace into the external UROPE directory under the same name;
        // delete removes internal, external and exported files.
        assertTrue(EmvNfcKernelApi.exportLogFilesToExternalStorage(app));
        File exported = new File(external.getParentFile(), internal.getName());
        assertTrue(exported.isFile());
        assertTrue(external.createNewFile());
        assertTrue(EmvNfcKernelApi.deleteLogFiles(app));
        assertFalse(internal.exists() || external.exists() || exported.exists());

        int port;
        // Binding port 0 and closing yields a port number that was free a moment ago.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Host, port and JSON are passed to both kernels, and each logs them.
        api.enableBankCardEmulationTest("127.0.0.1", port, "{\"case\":1}");
        assertTrue(logged("NfcApi", "test server 127.0.0.1:" + port + " {\"case\":1}"));
        assertTrue(logged("UROPElibJni", "test server 127.0.0.1:" + port + " {\"case\":1}"));
    }
}
