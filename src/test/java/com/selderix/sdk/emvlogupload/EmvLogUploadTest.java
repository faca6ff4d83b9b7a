/*
 * Runs EmvLogUploadUtil.uploadEmvLog against a local LogUploadServer and checks the code and
 * message handed to its callback. It also checks which UROPE trace files are sent and deleted, and
 * what stays behind on refusals and failures. Each answer goes into a queue the test waits on. The
 * server's log lines under the tag LogServer show which files it stored and what JSON it received.
 */
package com.selderix.sdk.emvlogupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.selderix.sdk.emvlogupload.model.LogUploadResponse;
import com.sun.net.httpserver.HttpServer;

import logserver.LogUploadServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EmvLogUploadTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Room for four answers; each test takes every answer out before making the next upload.
     */
    private final BlockingQueue<LogUploadResponse> answers = new ArrayBlockingQueue<>(4);
    private LogUploadServer server;
    private File urope;

    @Before
    public void setUp() throws Exception {
        server = LogUploadServer.start();
        urope = new File(ctx.getFilesDir(), "UROPE");
        // mkdirs returns false when the folder already exists, so each test must start without
        // one.
        assertTrue(urope.mkdirs());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File trace(String name) throws Exception {
        File f = new File(urope, name);
        Files.write(f.toPath(), ("kernel trace " + name).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String upload(String url, String logDate) throws Exception {
        JSONObject json = new JSONObject().put("sn", "N86000123").put("terminalTime", "2024-03-05 10:20:30");
        EmvLogUploadUtil.uploadEmvLog(ctx, url, logDate, json, answers::add);
        // A null after ten seconds means no answer came, and the next line then fails the test.
        LogUploadResponse r = answers.poll(10, TimeUnit.SECONDS);
        return r.getCode() + " " + r.getMsg();
    }

    private String serverLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogServer")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void uploadsThatDatesLogs() throws Exception {
        File[] logs = {trace("Trace_20240305_01.txt"), trace("TraceCL_20240305.txt"), trace("logcat_20240304.txt")};
        File otherDay = trace("Trace_20240301.txt");
        assertEquals("0 success", upload(server.url(), "20240305"));
        // The (?s) flag and the greedy lead keep only the bracket list of the last "stored [...]"
        // line.
        String stored = serverLog().replaceAll("(?s).*stored \\[([^]]*)].*", "$1");
        for (File log : logs) {
            assertTrue(stored, stored.contains(log.getName()));
            // Files that were sent are deleted.
            assertFalse(log.exists());
        }
        assertFalse(stored.contains(otherDay.getName()));
        assertTrue(otherDay.exists()); // not uploaded, so kept
        assertTrue(serverLog().contains("\"sn\":\"N86000123\""));
        // The zip built for the upload, named after the terminalTime digits, is removed afterwards
        // as well.
        assertFalse(new File(urope, "EMVLog_20240305102030.zip").exists());
    }

    @Test
    public void emptyArgumentsFailAtOnce() {
        EmvLogUploadUtil.uploadEmvLog(ctx, "", "20240305", new JSONObject(), answers::add);
        // Polling without a wait means the answer must have been given before uploadEmvLog
        // returned.
        LogUploadResponse r = answers.poll();
        assertEquals(-1, r.getCode());
        assertEquals("The URL is empty!", r.getMsg());
        EmvLogUploadUtil.uploadEmvLog(ctx, server.url(), "20240305", null, answers::add);
        r = answers.poll();
        assertEquals(-1, r.getCode());
        assertEquals("The parameter is empty!", r.getMsg());
    }

    @Test
    public void refusedOrFailedUploadsKeepTheLogs() throws Exception {
        File other = trace("Trace_20240304.txt");
        // no log of that date: nothing to zip, and the server refuses a post without a file
        assertEquals("2 no file uploaded", upload(server.url(), "20240305"));
        // A wrong path gets HTTP 404, which is reported with that status as the code.
        assertEquals("404 Network error:404", upload(server.url().replace("/upload", "/nothing"), "20240304"));
        server.stop();
        // With the server stopped the connection fails, and the callback gets -1 with the
        // IOException text.
        assertTrue(upload(server.url(), "20240304").startsWith("-1 IOException: "));
        assertTrue(other.exists());
        assertFalse(new File(urope, "EMVLog_20240305102030.zip").exists());
    }

    @Test
    public void answerWithoutCodeIsNoSuccess() throws Exception {
        // An array, so the handler lambda sees the body change between uploads.
        String[] body = {"{\"msg\":\"saved\"}"};
        // Port 0 lets the system pick a free port.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        plain.start();
        try {
            String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
            File log = trace("Trace_20240305.txt");
            // A 200 answer without a code field is still a failure: -1 with the server's msg.
            assertEquals("-1 saved", upload(url, "20240305"));
            body[0] = "<html>Service Unavailable</html>";
            assertEquals("-1 The server response is malformed", upload(url, "20240305"));
            // Neither answer counts as success, so the trace file stays.
            assertTrue(log.exists());
        } finally {
            plain.stop(0);
        }
    }
}
