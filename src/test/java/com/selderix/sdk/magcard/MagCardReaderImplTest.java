/*
 * Drives MagCardReaderImpl.searchCard with swipes from MagManager and checks what its listener
 * gets. On success it gets a Bundle with the three tracks and the PAN, expiry and service code
 * taken from track 2; otherwise an error for an unreadable swipe, or a timeout. The search runs on
 * a looper thread named MAG-CARD. The later tests probe it against a second search that arrives
 * mid-read, against RFCardHandlerImpl with each reader stopping the other from its callback, and
 * against stopSearch called by both the caller and the listener at once; each must end within a
 * few seconds.
 */
package com.selderix.sdk.magcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.device.MagManager;
import android.device.PiccManager;
import android.os.Bundle;
import android.os.Looper;

import com.selderix.sdk.magcard.listener.MagCardListener;
import com.selderix.sdk.rfcard.RFCardHandlerImpl;
import com.selderix.sdk.rfcard.listener.RFSearchListener;
import com.selderix.sdk.rfcard.utils.CardInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MagCardReaderImplTest {
    /**
     * Unbounded, so callbacks on the reader's threads never block on it.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final MagCardListener listener = new MagCardListener() {
        @Override
        public void onSuccess(Bundle track) {
            events.add(track);
        }

        @Override
        public void onError(int code, String msg) {
            // Code and message are joined with no space between them.
            events.add("error " + code + msg);
        }

        @Override
        public void onTimeout() {
            events.add("timeout");
        }
    };

    /**
     * Searches, swipes the three tracks if given (else lets the timeout pass on the looper clock),
     * and returns the listener's first event.
     */
    private Object search(int timeout, String... tracks) throws Exception {
        MagCardReaderImpl.getInstance().searchCard(timeout, listener);
        if (tracks.length == 3) {
            MagManager.swipe(tracks[0], tracks[1], tracks[2]);
        } else {
            // Advancing the system clock lets the looper run the delayed timeout.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(timeout));
        }
        // Null after five seconds if the listener said nothing.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @After
    public void stop() throws Exception {
        // Stopping after each test keeps the singleton from carrying a search into the next test.
        MagCardReaderImpl.getInstance().stopSearch();
    }

    @Test
    public void swipedCardIsParsed() throws Exception {
        // Track 2 is split at '=': the 16 digits before it are the PAN, and the digits after it
        // give 2612 as expiry and 101 as service code.
        Bundle b = (Bundle) search(10, "B6222021234567890^DOE/JOHN^2612101", "6222021234567890=2612101999",
                "996222021234567890=1561560000");
        assertEquals("B6222021234567890^DOE/JOHN^2612101", b.getString("TRACK1"));
        assertEquals("6222021234567890=2612101999", b.getString("TRACK2"));
        assertEquals("996222021234567890=1561560000", b.getString("TRACK3"));
        assertEquals("6222021234567890", b.getString("PAN"));
        assertEquals("2612", b.getString("EXPIRED_DATE"));
        assertEquals("101", b.getString("SERVICE_CODE"));
    }

    @Test
    public void missingTracksShortFieldsFailedReadAndTimeout() throws Exception {
        // No track 1 shifts the others; a track 2 ending after the date has no service code.
        Bundle b = (Bundle) search(10, null, "4000123412341234=2707", "0123");
        assertEquals("", b.getString("TRACK1"));
        assertEquals("4000123412341234", b.getString("PAN"));
        assertEquals("2707", b.getString("EXPIRED_DATE"));
        assertEquals("", b.getString("SERVICE_CODE"));
        assertEquals("0123", b.getString("TRACK3"));
        // Track 2 without '=': no PAN; track 3 still read.
        b = (Bundle) search(10, "T1", "12345678", null);
        assertEquals("", b.getString("PAN"));
        assertEquals("", b.getString("EXPIRED_DATE"));
        assertEquals("T1", b.getString("TRACK1"));
        assertEquals("12345678", b.getString("TRACK2"));
        assertEquals("", b.getString("TRACK3"));
        // A swipe with nothing readable.
        assertEquals("error 90", search(10, null, null, null));
        // Nothing swiped within one second.
        assertEquals("timeout", search(1));
    }

    @Test
    public void searchAgainWhileTheReadIsOnItsWay() throws Exception {
        MagCardReaderImpl.getInstance().searchCard(10, listener);
        // Only the live MAG-CARD thread counts; loopers of threads from earlier tests may still be
        // listed.
        Looper looper = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().isAlive() && l.getThread().getName().equals("MAG-CARD")).findFirst().get();
        // idle runs the first search's queued work; pause then holds any new message on the looper
        // unrun.
        shadowOf(looper).idle();
        shadowOf(looper).pause();
        // The second search's read request waits while the poll reads the swipe and ends.
        MagCardReaderImpl.getInstance().searchCard(10, listener);
        MagManager.swipe("T2", null, null);
        // Waiting for every CardNotifyThread lets the read of the swipe finish before the held
        // request runs.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("MagCardReaderImpl$WorkHandler$CardNotifyThread")) {
                t.join();
            }
        }
        // Only now does the second search's request run, after the swipe has been read.
        shadowOf(looper).unPause();
        // The swipe still reaches the listener, with its first track as TRACK1.
        assertEquals("T2", ((Bundle) events.poll(5, TimeUnit.SECONDS)).getString("TRACK1"));
    }

    /** A listener that acts on a read card only. */
    private static MagCardListener onSuccess(Consumer<Bundle> action) {
        return new MagCardListener() {
            @Override
            public void onSuccess(Bundle track) {
                action.accept(track);
            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onTimeout() {
            }
        };
    }

    /** A stopSearch that a listener makes. */
    private interface Stop {
        void run() throws Exception;
    }

    /**
     * Counts the calling listener in, waits for the other one (stopSearch may interrupt this
     * thread meanwhile), then makes its stop and counts it.
     */
    private void meetThenStop(CountDownLatch called, CountDownLatch stopped, Stop stop) {
        called.countDown();
        try {
            // Each listener waits until the other one is also inside its callback, so each stop
            // meets a reader that is busy calling back.
            called.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // The other listener has stopped this reader.
        }
        try {
            stop.run();
            stopped.countDown();
        } catch (Exception e) {
            // A failed stop is recorded, and the stopped latch is not counted down, so the test's
            // wait fails.
            events.add(e);
        }
    }

    /**
     * The magnetic reader's listener stops the RF search while the RF listener stops the magnetic
     * search, with both callbacks running.
     */
    @Test
    public void swipeAndTapTogetherEachStopTheOtherSearch() throws Exception {
        CountDownLatch called = new CountDownLatch(2);
        CountDownLatch stopped = new CountDownLatch(2);
        MagCardReaderImpl.getInstance().searchCard(10,
                onSuccess(track -> meetThenStop(called, stopped, () -> RFCardHandlerImpl.getInstance().stopSearch())));
        RFCardHandlerImpl.getInstance().searchCard(new RFSearchListener() {
            @Override
            public void onCardPass(int cardType, byte[] uid, CardInfo cardInfo) {
                meetThenStop(called, stopped, () -> MagCardReaderImpl.getInstance().stopSearch());
            }

            @Override
            public void onFail(int error, String message) {
            }
        });
        MagManager.swipe("T1", null, null);
        // A type A card with the listed UID; the other fields are passed through as given.
        PiccManager.tap(new PiccManager.Card('A', new byte[] {1, 2, 3, 4}, 0x08, new byte[] {0x04, 0x00}, new byte[0]));
        try {
            // Both listeners have stopped the other reader: neither waits on the other's thread.
            assertTrue(stopped.await(5, TimeUnit.SECONDS));
        } finally {
            PiccManager.tap();
        }
    }

    /**
     * The listener calls stopSearch on the work thread while the test thread calls it too; both
     * calls must return.
     */
    @Test
    public void stopSearchWhileTheListenerStopsItToo() throws Exception {
        CountDownLatch called = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        MagCardReaderImpl.getInstance().searchCard(10, onSuccess(track -> {
            called.countDown();
            try {
                // By now the caller's stopSearch below is under way.
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
                // stopSearch interrupts the work thread.
            }
            try {
                MagCardReaderImpl.getInstance().stopSearch();
                stopped.countDown();
            } catch (Exception e) {
                events.add(e);
            }
        }));
        MagManager.swipe("T1", null, null);
        // Waiting here makes sure the callback is running before the caller stops the reader.
        assertTrue(called.await(5, TimeUnit.SECONDS));
        MagCardReaderImpl.getInstance().stopSearch();
        // The listener's own stopSearch must still complete after the caller's call has
        // interrupted its sleep.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }
}
