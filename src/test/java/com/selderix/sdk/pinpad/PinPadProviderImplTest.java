/*
 * Exercises PinPadProviderImpl, a singleton over SEManager, through key loading, encryption, MAC,
 * DUKPT, PIN entry and RSA. Each result is compared with the same operation done by the JCE
 * helpers at the end on the clear keys. setKeyAlgorithm sets the rules for later loads and
 * operations; the tests use 0 with TDES keys, 1 with SM4 and 2 with AES. Keys sit in numbered
 * slots per key type, with main keys under type 0, so a work key load names its type, its main key
 * and its slot. SEManager.typePin drives PIN entry, where digits are typed, E enters, C cancels
 * and T times out, and Pin collects the listener's callbacks.
 */
package com.selderix.sdk.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.SEManager;
import android.os.Bundle;

import com.selderix.sdk.pinpad.listener.OfflinePinInputListener;
import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.pinpad.utils.SM4;
import com.selderix.sdk.utils.BytesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PinPadProviderImplTest {
    /** K1 is the usual TDES test key: its KCV is 08D7B4. */
    private static final byte[] K1 = h("0123456789ABCDEFFEDCBA9876543210");
    /**
     * Like K1, these are 16 bytes: two-key TDES keys that the SM4 and AES tests also use as
     * 128-bit keys.
     */
    private static final byte[] K2 = h("11223344556677888877665544332211");
    private static final byte[] K3 = h("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
    /** The FIPS-197 AES-128 key: it encrypts DATA to 69C4E0D86A7B0430D8CDB78070B4C55A. */
    private static final byte[] AK = h("000102030405060708090A0B0C0D0E0F");
    private static final byte[] DATA = h("00112233445566778899AABBCCDDEEFF");
    /**
     * Each DUKPT operation below adds one to the low end of this KSN, so the first use gives
     * E00001.
     */
    private static final String KSN = "FFFF9876543210E00000";
    /** PIN 1234 with PAN 4000001234567899 in ISO 9564 format 0. */
    private static final byte[] PIN_FORMAT0 = h("041234FEDCBA9876");

    private PinPadProviderImpl pp;

    /**
     * The singleton keeps its keys and algorithm between tests, so each test starts from algorithm
     * 0 with no keys.
     */
    @Before
    public void setUp() {
        pp = PinPadProviderImpl.getInstance();
        pp.setKeyAlgorithm(0);
        pp.clearKey();
    }

    @Test
    public void keyAlgorithmSetsTheKeyRulesAndLastErrorTellsTheOutcome() {
        pp.setKeyAlgorithm(1);
        // Under algorithm 1 an 8-byte main key is refused with 102 and a message asking for 16
        // bytes.
        assertFalse(pp.loadMainKey(1, h("0123456789ABCDEF"), null));
        assertEquals(102, pp.getLastErrorCode());
        assertTrue(pp.getLastErrorMsg().contains("must be 16"));
        pp.setKeyAlgorithm(0);
        // The same key passes under algorithm 0, and the success clears the last error code and
        // message.
        assertTrue(pp.loadMainKey(1, h("0123456789ABCDEF"), null));
        assertEquals(0, pp.getLastErrorCode());
        assertEquals("", pp.getLastErrorMsg());
        pp.setKeyAlgorithm(2);
        // Algorithm 2 takes a 32-byte key.
        assertTrue(pp.loadMainKey(1, concat(K1, K2), null));
    }

    @Test
    public void keysLoadUnderTekAndMasterKeyAndAreManaged() throws Exception {
        // loadEncryptMainKey then sends main key 2 as K2 encrypted under this TEK, together with
        // K2's check value.
        assertTrue(pp.loadTEK(1, K1, h("08D7B4")));
        assertTrue(pp.loadEncryptMainKey(1, 2, tdes(K1, K2), kcv(K2)));
        assertTrue(pp.loadMainKey(3, K3, kcv(K3)));
        // Work key 1 of type 2 comes encrypted under main key 2, that is, under K2.
        assertTrue(pp.loadWorkKey(2, 2, 1, tdes(K2, K3), kcv(K3)));
        assertTrue(pp.isKeyExist(2, 1));
        byte[] kcv = new byte[8];
        // getKcv encrypts the given eight zero bytes under the work key and returns the whole
        // block, not three bytes.
        assertEquals(0, pp.getKcv(2, 1, new byte[8], 8, kcv, 0));
        assertArrayEquals(tdes(K3, new byte[8]), kcv);
        // Deleting one key leaves the others: main key 3 stays until clearKey.
        assertEquals(0, pp.deleteKey(2, 1));
        assertFalse(pp.isKeyExist(2, 1));
        assertTrue(pp.isKeyExist(0, 3));
        assertEquals(0, pp.clearKey());
        assertFalse(pp.isKeyExist(0, 3));
    }

    @Test
    public void wrongCheckValueAndMissingKeysFail() throws Exception {
        // A check value that does not match gives -99 and stores nothing.
        assertFalse(pp.loadMainKey(1, K1, h("000000")));
        assertEquals(-99, pp.getLastErrorCode());
        assertFalse(pp.isKeyExist(0, 1));
        assertTrue(pp.loadMainKey(1, K1, h("08D7B4")));
        // The block decrypts to K2, but the check value is K3's, so the load fails.
        assertFalse(pp.loadWorkKey(2, 1, 1, tdes(K1, K2), kcv(K3)));
        assertEquals(-99, pp.getLastErrorCode());
        assertFalse(pp.isKeyExist(2, 1));
        // Main key 9 was never loaded.
        assertFalse(pp.loadWorkKey(2, 9, 1, tdes(K1, K2), kcv(K2)));
        assertNotEquals(0, pp.getLastErrorCode());
        // Nothing is loaded under type 4, slot 7, so the call returns an error code.
        assertNotEquals(0, pp.calculateDes(0, 1, 4, 7, new byte[8], new byte[8]));
        // calcMAC answers null when its key is missing.
        assertNull(pp.calcMAC(7, new byte[8], 0));
    }

    @Test
    public void tr31KeyBlockIsUnwrappedWithTheKbpk() throws Exception {
        // Main key 5 is the KBPK, and the block wraps K2.
        assertTrue(pp.loadMainKey(5, K1, null));
        byte[] block = tr31('B', K1, K2);
        Bundle b = new Bundle();
        b.putInt("keyNo", 5);
        b.putInt("sKeyNo", 3);
        b.putByteArray("content", block);
        b.putInt("content_size", block.length);
        // keyNo names the KBPK slot and sKeyNo names the slot the unwrapped key goes to, here of
        // type 4.
        assertTrue(pp.downloadKeyTR31(0, 4, b));
        byte[] out = new byte[8];
        assertEquals(0, pp.calculateDes(0, 1, 4, 3, new byte[8], out));
        // The stored key encrypts like K2, so the block was unwrapped.
        assertArrayEquals(tdes(K2, new byte[8]), out);
    }

    @Test
    public void dataEncryptsAndDecryptsBackInEcbAndCbc() throws Exception {
        assertTrue(pp.loadMainKey(1, K1, null));
        assertTrue(pp.loadWorkKey(4, 1, 2, tdes(K1, K2), kcv(K2)));
        byte[] iv = h("0102030405060708");
        // Sixteen bytes, that is, two TDES blocks.
        byte[] ecb = new byte[16], cbc = new byte[16], back = new byte[16];
        assertEquals(0, pp.calculateDes(0, 1, 4, 2, DATA, ecb));
        assertArrayEquals(tdes(K2, DATA), ecb);
        // A first argument of 0 encrypts and 1 decrypts; a second argument of 1 is ECB and 2 is
        // CBC with the IV.
        assertEquals(0, pp.calculateDes(1, 1, 4, 2, ecb, back));
        assertArrayEquals(DATA, back);
        assertEquals(0, pp.calculateDes(0, 2, 4, 2, DATA, cbc, iv));
        assertArrayEquals(cipher("DESede/CBC/NoPadding", K2, iv, DATA), cbc);
        assertEquals(0, pp.calculateDes(1, 2, 4, 2, cbc, back, iv));
        assertArrayEquals(DATA, back);
    }

    @Test
    public void macOfEachModeFollowsTheDataAndTheLoadedKey() throws Exception {
        assertTrue(pp.loadMainKey(1, K1, null));
        assertTrue(pp.loadWorkKey(1, 1, 1, tdes(K1, K2), kcv(K2)));
        byte[] d1 = h("0011223344556677"), d2 = h("0011223344556678");
        // Each mode must give a MAC that changes when the last data byte changes.
        for (int mode : new int[] {0, 1, 2, 7, 0x10, 0x11}) {
            byte[] m1 = pp.calcMAC(1, d1, mode);
            assertNotNull("mode " + mode, m1);
            assertFalse("mode " + mode, Arrays.equals(m1, pp.calcMAC(1, d2, mode)));
        }
        // For one 8-byte block, modes 0 and 2 both equal the TDES encryption of that block.
        assertArrayEquals(tdes(K2, d1), pp.calcMAC(1, d1, 0));
        assertArrayEquals(tdes(K2, d1), pp.calcMAC(1, d1, 2));
    }

    @Test
    public void aesAndSm4KeysMacInFullAndAreFoundAndDiversified() throws Exception {
        pp.setKeyAlgorithm(2);
        assertTrue(pp.loadMainKey(1, K1, null));
        // Under algorithm 2 the work key AK travels AES-encrypted under main key K1.
        assertTrue(pp.loadWorkKey(1, 1, 1, cipher("AES/ECB/NoPadding", K1, null, AK), null));
        byte[] fips = h("69C4E0D86A7B0430D8CDB78070B4C55A");
        // AES MACs are a whole 16-byte block: for a single block, modes 0 and 2 give its
        // encryption, the value named in AK's comment.
        assertArrayEquals(fips, pp.calcMAC(1, DATA, 0));
        assertArrayEquals(fips, pp.calcMAC(1, DATA, 2));
        assertTrue(pp.isKeyExist(1, 1));
        assertTrue(pp.loadWorkKey(2, 1, 3, cipher("AES/ECB/NoPadding", K1, null, AK), null));
        // Slot 4 gets a key derived from the slot 3 key and DATA: the AES of DATA under AK, which
        // is fips.
        assertEquals(0, pp.diversifiedKey(1, 3, 4, BytesUtil.bytes2HexString(DATA)));
        byte[] out = new byte[16];
        assertEquals(0, pp.calculateDes(0, 7, 2, 4, new byte[16], out));
        // So encrypting zeros with slot 4 equals AES of zeros under fips.
        assertArrayEquals(cipher("AES/ECB/NoPadding", fips, null, new byte[16]), out);

        pp.setKeyAlgorithm(1);
        assertTrue(pp.loadMainKey(2, K2, null));
        // Under algorithm 1 the work key is K1, SM4-encrypted under main key K2; its MAC below is
        // eight bytes long, unlike the sixteen of AES.
        assertTrue(pp.loadWorkKey(1, 2, 2, SM4.SM4EncryptECB(K2, K1, 16), null));
        assertTrue(pp.isKeyExist(1, 2));
        // the GB/T 32907 example: SM4 of K1 under K1
        assertArrayEquals(h("681EDF34D206965E"), pp.calcMAC(2, K1, 2));
    }

    @Test
    public void dukptKeysLoadAndEncryptWithAnAdvancingKsn() throws Exception {
        byte[] ksn = new byte[10], out = new byte[16];
        int[] outLen = new int[1], ksnLen = new int[1];
        // A TDES DUKPT key K1 with the ten-byte KSN goes to slot 1.
        assertEquals(0, pp.downloadKeyDukpt(1, K1, 16, h(KSN), 10, null, 0));
        // Loading stores the KSN unchanged.
        assertEquals(0, pp.DukptGetKsn(1, ksn));
        assertEquals(KSN, hex(ksn));
        assertEquals(0, pp.encryptWithPEK(1, 1, DATA, 8, out, outLen, ksn, ksnLen));
        // The result matches TDES under K1 itself, and the KSN counter has moved on to E00001.
        assertArrayEquals(tdes(K1, Arrays.copyOf(DATA, 8)), Arrays.copyOf(out, outLen[0]));
        assertEquals("FFFF9876543210E00001", hex(ksn));
        byte[] iv = h("0102030405060708");
        // Each DUKPT operation advances the KSN: this one to E00002, and the MAC below to E00003.
        assertEquals(0, pp.DukptEncryptDataIV(3, 1, 1, iv, 8, DATA, 16, out, outLen, ksn, ksnLen));
        assertArrayEquals(cipher("DESede/CBC/NoPadding", K1, iv, DATA), out);
        assertEquals(0, pp.calculateMACOfDUKPTExtend(1, DATA, 16, out, outLen, ksn, ksnLen));
        assertEquals("FFFF9876543210E00003", hex(ksn));
        assertEquals(0, pp.DukptDeleteKey(1));
        // Once deleted, the key is no longer found.
        assertFalse(pp.isDukptKeyExist(false, 1, ksn));

        byte[] kcv = new byte[3];
        int[] kcvLen = new int[1];
        assertTrue(pp.loadMainKey(5, K2, null));
        byte[] block = tr31('B', K2, K3);
        // Main key 5, that is K2, unwraps K3 as a DUKPT key, and K3's three-byte check value comes
        // back.
        assertEquals(0, pp.DukptInitialTr31(0, 5, 2, 1, block, block.length, h(KSN), 10, 0, null, 0, kcv, kcvLen));
        assertArrayEquals(kcv(K3), kcv);

        byte[] aesKsn = h("0123456789ABCDEF00000000"), ksn12 = new byte[12];
        // The AES DUKPT key AK loads with a 12-byte KSN.
        assertEquals(0, pp.DukptAesInitial(1, null, 0, AK, 16, 2, aesKsn, 12));
        assertEquals(0, pp.DukptAesUpdateKsn(1, ksn12));
        // DukptAesUpdateKsn advances the counter by one before it is read.
        assertEquals("0123456789ABCDEF00000001", hex(ksn12));
        assertEquals(0, pp.DukptAesEncryptDataIV(3, 1, 0, 2, null, 0, DATA, 16, out, outLen, ksn12, ksnLen));
        // The result equals AES of DATA under AK, the value named in AK's comment.
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", hex(out));
        pp.setKeyAlgorithm(2);
        assertTrue(pp.loadMainKey(6, AK, null));
        block = tr31('D', AK, K1);
        // Version D blocks use AES; the check value is the first three bytes of AES of a zero
        // block under the unwrapped K1.
        assertEquals(0, pp.DukptAesInitialTr31(0, 6, 3, 1, 2, block, block.length, aesKsn, 12, 0, null, 0, kcv, kcvLen));
        assertArrayEquals(Arrays.copyOf(cipher("AES/ECB/NoPadding", K1, null, new byte[16]), 3), kcv);
        assertTrue(pp.isDukptKeyExist(true, 3, ksn12));
    }

    @Test
    public void typedPinReachesTheListenerAsCountsThenABlockUnderThePinKey() throws Exception {
        assertTrue(pp.loadMainKey(1, K1, null));
        // The PIN key is work key 1 of type 2, that is, K2 under main key 1.
        assertTrue(pp.loadWorkKey(2, 1, 1, tdes(K1, K2), kcv(K2)));
        Pin online = new Pin();
        pp.getPinBlockEx(request(), online);
        SEManager.typePin("1234E");
        // Each digit reports the length typed so far; confirm false means a PIN was entered.
        assertEquals(List.of("input 1", "input 2", "input 3", "input 4", "confirm false"), online.await());
        // The block arrives as hex text of the format-0 block encrypted under K2.
        assertEquals(hex(tdes(K2, PIN_FORMAT0)), new String(online.block));

        assertEquals(0, pp.downloadKeyDukpt(1, K3, 16, h(KSN), 10, null, 0));
        Pin dukpt = new Pin();
        pp.GetDukptPinBlock(request(), dukpt);
        SEManager.typePin("1234E");
        assertEquals("dukpt", dukpt.await().get(4));
        // The DUKPT PIN block comes with the advanced KSN and is encrypted under K3.
        assertEquals("FFFF9876543210E00001", hex(dukpt.ksn));
        assertEquals(hex(tdes(K3, PIN_FORMAT0)), new String(dukpt.block));

        assertEquals(0, pp.DukptAesInitial(1, null, 0, AK, 16, 2, h("0123456789ABCDEF00000000"), 12));
        Pin aes = new Pin();
        pp.GetDukptAesPinBlock(request(), aes);
        SEManager.typePin("1234E");
        assertEquals("dukpt", aes.await().get(4));
        // AES pads the eight-byte format-0 block with zeros to sixteen bytes.
        assertEquals(hex(cipher("AES/ECB/NoPadding", AK, null, Arrays.copyOf(PIN_FORMAT0, 16))), new String(aes.block));

        Bundle offlineRequest = new Bundle();
        offlineRequest.putBoolean("onlinePin", false);
        Pin offline = new Pin();
        pp.getOfflinePinBlock(offlineRequest, offline);
        SEManager.typePin("98E");
        // Offline entry ends with onConfirm(int), here with 0.
        assertEquals(List.of("input 1", "input 2", "offline 0"), offline.await());
    }

    @Test
    public void pinEntryEndsOnCancelTimeoutBypassMissingKeyOrEndEvent() throws Exception {
        // C after a digit cancels the entry.
        assertEquals(List.of("input 1", "cancel"), pin("1C"));
        assertEquals(List.of("timeout"), pin("T"));
        // Enter with no digits confirms with isNonePin true.
        assertEquals(List.of("confirm true"), pin("E"));
        // setUp loaded no PIN key, so a digit followed by enter ends in an error.
        List<String> noKey = pin("1E");
        assertEquals(2, noKey.size());
        assertTrue(noKey.get(1).startsWith("error"));

        Pin ended = new Pin();
        pp.getPinBlockEx(request(), ended);
        SEManager.typePin("1");
        // Ending the input event detaches this listener, so the later keys no longer reach it.
        pp.EndPinInputEvent(0);
        SEManager.typePin("2E");
        // A fresh entry still works and times out on T, while the ended listener got only its
        // first digit.
        assertEquals(List.of("timeout"), pin("T"));
        assertEquals(List.of("input 1"), ended.events);

        Bundle offlineRequest = new Bundle();
        offlineRequest.putBoolean("onlinePin", false);
        for (String key : new String[] {"C", "T"}) {
            Pin offline = new Pin();
            pp.getOfflinePinBlock(offlineRequest, offline);
            SEManager.typePin(key);
            // Offline cancel and timeout both carry -199.
            assertEquals(List.of(key.equals("C") ? "cancel -199" : "timeout -199"), offline.await());
        }
    }

    @Test
    public void rsaKeyWorksInTheSecureElementAndTheCertificateHoldsTheDeviceKey() throws Exception {
        // 010001 is the hex of 65537.
        assertEquals(0, pp.generateRSAKey(1, 1024, "010001"));
        RSAPublicKey pub = pp.readRSAPublicKey(1);
        assertEquals(1024, pub.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), pub.getPublicExponent());
        byte[] m = new byte[128];
        // A leading byte of 1 keeps m below the 1024-bit modulus.
        m[0] = 1;
        m[127] = 0x2A;
        byte[] s = pp.calculateWithRSAPrivateKey(1, m);
        // Raising the private result to the public exponent gives m back.
        assertEquals(new BigInteger(1, m), new BigInteger(1, s).modPow(pub.getPublicExponent(), pub.getModulus()));
        assertArrayEquals(m, pp.calculateWithRSAPublicKey(1, s));

        byte[] pk = new byte[512];
        int[] pkLen = new int[1], exp = new int[1];
        // Reads the device key's modulus and exponent.
        assertTrue(pp.getRSAPublicKeyModel(pk, pkLen, exp));
        X509Certificate crt = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pp.getPEDCrt()));
        // The PED certificate verifies under its own key, and that key is the device key read
        // above.
        crt.verify(crt.getPublicKey());
        assertEquals(new BigInteger(1, Arrays.copyOf(pk, pkLen[0])), ((RSAPublicKey) crt.getPublicKey()).getModulus());
        assertEquals(exp[0], ((RSAPublicKey) crt.getPublicKey()).getPublicExponent().intValue());
    }

    // ------------------------------------------------------------------ helpers

    /** Records the callbacks of both PIN listeners; the entry's last callback ends the wait. */
    private static class Pin implements PinInputListener, OfflinePinInputListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile, since these are set on the callback thread and read by the test thread after
         * await.
         */
        volatile byte[] block, ksn;

        @Override public void onInput(int inputLen, int eventType) { events.add("input " + inputLen); }
        @Override public void onConfirm(byte[] pinBlock, boolean isNonePin) { block = pinBlock; end("confirm " + isNonePin); }
        @Override public void onConfirm_dukpt(byte[] pinBlock, byte[] k) { block = pinBlock; ksn = k; end("dukpt"); }
        @Override public void onConfirm(int inputResult) { end("offline " + inputResult); }
        @Override public void onCancel() { end("cancel"); }
        @Override public void onCancel(int inputResult) { end("cancel " + inputResult); }
        @Override public void onTimeOut() { end("timeout"); }
        @Override public void onTimeOut(int inputResult) { end("timeout " + inputResult); }
        @Override public void onError(int errorCode) { end("error " + errorCode); }
        /**
         * A retry is recorded without ending the wait.
         */
        @Override public void onRetry(int tryCount, int verifyCount) { events.add("retry"); }

        private void end(String event) {
            events.add(event);
            done.countDown();
        }

        List<String> await() throws InterruptedException {
            // Fails the test after ten seconds without an ending callback.
            assertTrue("no end of the PIN entry", done.await(10, TimeUnit.SECONDS));
            return events;
        }
    }

    private List<String> pin(String keys) throws InterruptedException {
        Pin p = new Pin();
        pp.getPinBlockEx(request(), p);
        SEManager.typePin(keys);
        return p.await();
    }

    private static Bundle request() {
        Bundle b = new Bundle();
        // The card number feeds the format-0 PIN block.
        b.putString("cardNo", "4000001234567899");
        return b;
    }

    /** A TR-31 block as the stand-in reads it: the key field encrypted with the KBPK in CBC, the MAC field as IV. */
    private static byte[] tr31(char version, byte[] kbpk, byte[] key) throws Exception {
        boolean aes = version == 'D';
        int bs = aes ? 16 : 8;
        // Two length bytes plus the key, padded to whole blocks: a 16-byte TDES key needs
        // (2+16+7)/8 = 3 blocks, 24 bytes.
        byte[] clear = new byte[(2 + key.length + bs - 1) / bs * bs];
        // The key length in bits goes in the second byte: 128 for a 16-byte key.
        clear[1] = (byte) (key.length * 8);
        System.arraycopy(key, 0, clear, 2, key.length);
        byte[] mac = new byte[bs];
        // The fill bytes serve both as the CBC IV and as the MAC field.
        Arrays.fill(mac, (byte) 0x5A);
        String field = hex(cipher(aes ? "AES/CBC/NoPadding" : "DESede/CBC/NoPadding", kbpk, mac, clear));
        // The 16 header characters plus the field and MAC hex: for a TDES key, 16 + 48 + 16 = 80,
        // written as 0080.
        int len = 16 + field.length() + bs * 2;
        return (version + String.format("%04d", len) + "P0TE00E0000" + field + hex(mac)).getBytes();
    }

    private static byte[] cipher(String alg, byte[] key, byte[] iv, byte[] data) throws Exception {
        String name = alg.substring(0, alg.indexOf('/'));
        // A 16-byte TDES key is made into 24 bytes as K1 K2 K1 for the JCE.
        if (name.equals("DESede")) key = concat(key, Arrays.copyOf(key, 8));
        Cipher c = Cipher.getInstance(alg);
        // No IV means ECB.
        if (iv == null) {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name));
        } else {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    private static byte[] tdes(byte[] key, byte[] data) throws Exception {
        return cipher("DESede/ECB/NoPadding", key, null, data);
    }

    private static byte[] kcv(byte[] key) throws Exception {
        // The check value is the first three bytes of a zero block encrypted under the key.
        return Arrays.copyOf(tdes(key, new byte[8]), 3);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] h(String hex) {
        return BytesUtil.hexString2Bytes(hex);
    }

    private static String hex(byte[] b) {
        return BytesUtil.bytes2HexString(b);
    }
}
