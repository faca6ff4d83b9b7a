package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertNotNull;

import android.device.IccManager;
import android.device.PiccManager;

import com.selderix.i9000s.api.emv.ContantPara.CheckCardMode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** What the EMV facade tests share: a fresh facade, a listener that queues its calls, check-card params, AIDs, a card. */
final class EmvTestKit {
    /** Every listener call: {method name, arguments}; an answer that failed comes as {"error", {throwable}}. */
    final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /** Queues each call, then hands it on to then (when given). */
    final EmvListener listener;

    EmvTestKit() {
        this(null);
    }

    EmvTestKit(BiConsumer<String, Object[]> then) {
        listener = (EmvListener) Proxy.newProxyInstance(EmvListener.class.getClassLoader(),
                new Class<?>[] {EmvListener.class}, (p, m, a) -> {
                    events.add(new Object[] {m.getName(), a});
                    if (then != null) {
                        then.accept(m.getName(), a);
                    }
                    return null;
                });
    }

    /** The arguments of the next call of method; the calls before it are dropped. */
    Object[] next(String method) throws InterruptedException {
        Object[] e;
        do {
            e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + method, e);
            if (e[0].equals("error")) {
                throw new AssertionError("app answer failed", (Throwable) ((Object[]) e[1])[0]);
            }
        } while (!e[0].equals(method));
        return (Object[]) e[1];
    }

    /** Drops the facade singleton and its kernel APIs; no card in the IC slot or the contactless field. */
    static void resetFacade() throws ReflectiveOperationException {
        for (String f : new String[] {"KernelApi", "mEmvApi", "mNfcApi"}) {
            Field field = EmvNfcKernelApi.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        IccManager.insert(0, null);
        PiccManager.tap();
    }

    static Hashtable<String, Object> params(CheckCardMode mode, Object... keyValues) {
        Hashtable<String, Object> p = new Hashtable<>();
        p.put("checkCardMode", mode);
        p.put("checkCardTimeout", "5");
        p.put("amount", "12.34");
        p.put("transactionType", "00");
        p.put("currencyCode", "840");
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put((String) keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    /** A contact AID; floorLimit null: none given. */
    static Hashtable<String, String> contactAid(String aid, String floorLimit) {
        Hashtable<String, String> t = new Hashtable<>();
        t.put("CardType", "IcCard");
        t.put("ApplicationIdentifier", aid);
        t.put("appVersion", "0096");
        t.put("contactTACDefault", "DC4000A800");
        t.put("contactTACDenial", "0010000000");
        t.put("contactTACOnline", "DC4004F800");
        t.put("defaultDDOL", "9F3704");
        if (floorLimit != null) {
            t.put("terminalFloorLimit", floorLimit);
        }
        return t;
    }

    /** A contactless AID of the brand cardType. */
    static Hashtable<String, String> aid(String cardType, String aid) {
        Hashtable<String, String> t = new Hashtable<>();
        t.put("CardType", cardType);
        t.put("ApplicationIdentifier", aid);
        t.put("TerminalTransactionQualifiers", "36004000");
        t.put("TransactionLimit", "000000100000");
        t.put("FloorLimit", "000000010000");
        t.put("CvmRequiredLimit", "000000005000");
        t.put("ApplicationVersion", "0002");
        t.put("TerminalActionCodesOnLine", "0000000000");
        t.put("TerminalActionCodesDenial", "0000000000");
        t.put("TerminalActionCodesDefault", "0000000000");
        return t;
    }

    /** A type A ISO 14443-4 card carrying the EMV data elements emv (hex TLV). */
    static PiccManager.Card contactlessCard(String emv) {
        PiccManager.Card card = new PiccManager.Card('A', new byte[] {1, 2, 3, 4}, 0x20, new byte[] {4, 0}, new byte[] {0x78});
        card.emv = emv;
        return card;
    }
}
