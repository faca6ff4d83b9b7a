/*
 * Tests two serial APIs against a real pty pair. SerialPortDriverImpl works on file descriptors,
 * and Serial_Utils writes through the port it has open. SerialPortTool returns its results and
 * delivers received data and timeouts to a SerialPortListener. Before each test socat links ttyA,
 * the port under test, to ttyB, which the test opens as streams; after each test socat is stopped.
 * fromPeer and toPeer read and write at ttyB, and the tests poll with short sleeps because the
 * bytes cross real descriptors.
 */
package com.selderix.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.device.serial;
import com.selderix.sdk.utils.BytesUtil;
import com.selderix.sdk.utils.Serial_Utils;
import com.selderix.serial.common.GlobalConstant;
import com.selderix.serial.utils.SerialPortListener;
import com.selderix.serial.utils.SerialPortTool;
import com.selderix.smartpos.device.core.SerialPortDriverImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/** The port under test is one end of a pty pair made by socat; the test holds the other end. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Process socat;
    private String port;
    private FileInputStream peerIn;
    private FileOutputStream peerOut;

    @Before
    public void ptyPair() throws Exception {
        File a = new File(tmp.getRoot(), "ttyA"), b = new File(tmp.getRoot(), "ttyB");
        // raw,echo=0 passes bytes unchanged and stops the pty echoing them back, so the peer sees
        // exactly what was written.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        // The links appear only once socat is running, so this waits up to 200 × 25 ms = 5 s for
        // both before opening ttyB.
        for (int i = 0; i < 200 && !(a.exists() && b.exists()); i++) {
            Thread.sleep(25);
        }
        port = a.getPath();
        peerIn = new FileInputStream(b);
        peerOut = new FileOutputStream(b);
    }

    @After
    public void stop() {
        socat.destroy();
    }

    private String fromPeer() throws Exception {
        // Waits up to 300 × 10 ms = 3 s for the first byte, then 50 ms more so the rest of a
        // multi-byte write arrives and is read in one go.
        for (int i = 0; i < 300 && peerIn.available() == 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        byte[] buf = new byte[64];
        // read returns the count actually read, which limits the hex conversion to those bytes.
        return BytesUtil.bytes2HexString(buf, peerIn.read(buf, 0, peerIn.available()));
    }

    private void toPeer(byte... data) throws Exception {
        peerOut.write(data);
        peerOut.flush();
    }

    @Test
    public void fdStylePortCarriesBytesBothWays() throws Exception {
        SerialPortDriverImpl driver = SerialPortDriverImpl.getInstance();
        assertTrue(driver.open(port, 115200, 1, 8));
        assertEquals(3, driver.write(new byte[]{0x02, 0x41, 0x03}, 1000));
        assertEquals("024103", fromPeer());
        // The length argument limits the write: of 06 07 only 06 reaches the peer, over the port
        // the driver opened.
        assertEquals(1, Serial_Utils.writeSerial(new byte[]{0x06, 0x07}, 1));
        assertEquals("06", fromPeer());

        toPeer((byte) 0x10, (byte) 0x20);
        // Polls until the driver sees input, then waits 50 ms so both bytes are buffered before
        // the read.
        for (int i = 0; i < 300 && driver.isBufferEmpty(true); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        assertFalse(driver.isBufferEmpty(true));
        byte[] buf = new byte[8];
        assertEquals(2, driver.read(buf, 1000));
        assertEquals("1020", BytesUtil.bytes2HexString(buf, 2));
        assertTrue(driver.isBufferEmpty(true));

        toPeer((byte) 0x30);
        for (int i = 0; i < 300 && driver.isBufferEmpty(true); i++) {
            Thread.sleep(10);
        }
        // Clearing discards the 0x30 that arrived, so the read below finds nothing.
        assertTrue(driver.clearInputBuffer());
        assertTrue(driver.isBufferEmpty(true));
        assertEquals(0, driver.read(buf, 100)); // nothing within the timeout (rounded up to 1 s)
        assertTrue(driver.close());
        // Reading after close gives -1, unlike the 0 of a timeout on an open port.
        assertEquals(-1, driver.read(buf, 100));
    }

    @Test
    public void fdStyleOpenOfAMissingPathFails() throws Exception {
        SerialPortDriverImpl driver = SerialPortDriverImpl.getInstance();
        assertTrue(driver.open(port, 9600, 0, 8));
        // the earlier descriptor is closed on reopen and must not be reported as the new port
        String missing = new File(tmp.getRoot(), "none").getPath();
        // A failed open leaves no usable port, so a write returns -1.
        assertFalse(driver.open(missing, 9600, 0, 8));
        assertEquals(-1, driver.write(new byte[]{1}, 100));
        assertFalse(driver.open("", 9600, 0, 8));
        // after close, another user of the driver gets the freed number; the next open leaves it open
        assertTrue(driver.open(port, 9600, 0, 8));
        assertTrue(driver.close());
        serial other = new serial();
        int otherFd = other.open(port, 9600, 0, 8, 1, 'N');
        assertFalse(driver.open(missing, 9600, 0, 8));
        // The other user's descriptor still accepts a byte, so the failed open did not close it.
        assertEquals(1, other.write(otherFd, new byte[]{1}, 1));
    }

    @Test
    public void streamStylePortSendsReceivesAndTimesOut() throws Exception {
        StringBuilder got = new StringBuilder();
        SerialPortTool tool = new SerialPortTool(port, 115200);
        SerialPortListener listener = new SerialPortListener() {
            @Override
            public void onReceive(byte[] data) {
                got.append(BytesUtil.bytes2HexString(data));
            }

            @Override
            public void onFail(String errCode, String errMsg) {
                got.append("fail ").append(errCode).append(' ').append(errMsg);
            }
        };
        tool.setOnListener(listener);
        // open reports success as null and failure as a message string, as the last test shows.
        assertNull(tool.open());
        // The length 3 sends only 02 31 03; the 0x7F is not sent.
        assertNull(tool.sendData(new byte[]{0x02, 0x31, 0x03, 0x7F}, 3));
        assertEquals("023103", fromPeer());
        assertEquals(GlobalConstant.SerialPortResp.Success, tool.sendBuffData(new byte[]{0x41}, 1, 500));
        assertEquals("41", fromPeer());

        toPeer((byte) 0x06, (byte) 0x15);
        received(got, 4);
        assertEquals("0615", got.toString());

        got.setLength(0);
        // The 1 s timer is cancelled and a 2 s one started: nothing has fired at 1999 ms, which
        // also shows the cancelled timer did not fire at 1000 ms, and onFail with code 7 arrives
        // at 2000 ms.
        tool.startTimer(1);
        tool.cancelTimer();
        tool.startTimer(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals("", got.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("fail 7 Time out", got.toString());
        assertEquals(GlobalConstant.SerialPortResp.Success, tool.close());

        // opened again after close: data is delivered and the timer fires again
        got.setLength(0);
        // The listener is set again before reopening, and both the received 0x07 and a new timeout
        // reach it.
        tool.setOnListener(listener);
        assertNull(tool.open());
        toPeer((byte) 0x07);
        received(got, 2);
        tool.startTimer(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("07fail 7 Time out", got.toString());
        tool.close();
    }

    private static void received(StringBuilder got, int len) throws Exception {
        // Waits up to 3 s for len hex characters, idling the main looper each pass so anything the
        // tool posted there runs and appends to got.
        for (int i = 0; i < 300 && got.length() < len; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void streamStylePortThatCannotBeOpened() {
        String missing = new File(tmp.getRoot(), "none").getPath();
        SerialPortTool tool = new SerialPortTool(missing, 9600);
        // A missing path fails in each open form: open gives its message, openSerialPort gives
        // IoException, and the list form gives PermissionDenied.
        assertEquals("IO异常", tool.open());
        assertEquals(GlobalConstant.SerialPortResp.IoException, tool.openSerialPort());
        assertEquals(GlobalConstant.SerialPortResp.PermissionDenied, tool.openSerialPort(Collections.singletonList(missing), 9600));
        // Without a connection both send forms fail with a not-connected result.
        assertEquals("Not connected", tool.sendData(new byte[]{1}, 1));
        assertEquals(GlobalConstant.SerialPortResp.NotConnected, tool.sendBuffData(new byte[]{1}, 1));
    }
}
