/*
 * Checks LogHandler's upload path against the loopback LogServer: main logs go only when the
 * switch is 1 and in batches of ten, sub logs only for the tracks listed in LogConfig, uploaded
 * rows are deleted while failed or unlisted ones stay, and content stored as key&&payload is
 * decrypted before sending. Each test points LogConfig at a fresh server on a free port and
 * uploads by draining the append queue, scheduling a check, then draining the upload queue.
 */
package cn.peldevo.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class LogHandlerUploadTest {

    private Context context;
    private LogServer server;

    @Before
    public void setUp() throws Exception {
        context = LogTests.start();
        server = new LogServer().start(0);
        LogConfig.setServerUrl("http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void append(String method, int type, String message) {
        LogHandler.append(new LogRecord(method, type, false, message));
    }

    /**
     * The appends must be stored before the check runs, and the check's uploads must finish before
     * the assertions, hence a drain on each side of scheduleCheck.
     */
    private void upload() throws Exception {
        LogTests.drain("appendExecutor");
        LogHandler.scheduleCheck();
        LogTests.drain("uploadExecutor");
    }

    private ArrayList<HashMap<String, Object>> stored(String track) {
        return track == null ? LogStore.getInstance(context).queryLogs(0, 100)
                : LogStore.getInstance(context).queryLogsByTrack(1, track, 100);
    }

    @Test
    public void mainLogsGoInBatchesOfTenAndLeaveTheStore() throws Exception {
        LogConfig.setLogSwitch(1);
        for (int i = 0; i < 23; i++) {
            append("m" + i, 0, "main " + i);
        }
        upload();

        // 23 rows split into batches of 10, 10 and 3, in the order they were appended.
        assertEquals(Arrays.asList(10, 10, 3), server.batchSizes());
        List<JSONObject> records = server.records();
        for (int i = 0; i < 23; i++) {
            assertEquals("m" + i, records.get(i).getString("method"));
            // The row's _id is left out of each record that is sent.
            assertFalse(records.get(i).has("_id"));
        }
        assertTrue(stored(null).isEmpty());
    }

    @Test
    public void switchZeroSendsNothing() throws Exception {
        // LogTests.start leaves the switch at 0, under which main logs are neither sent nor
        // deleted.
        append("m", 0, "main");
        upload();

        assertTrue(server.records().isEmpty());
        assertEquals(1, stored(null).size());
    }

    @Test
    public void subLogsGoOnlyForTheListedTracks() throws Exception {
        LogConfig.setSubTracks("a,c");
        append("a", 1, "to a");
        append("b", 1, "to b");
        append("c", 1, "to c");
        upload();

        List<JSONObject> records = server.records();
        assertEquals(2, records.size());
        assertEquals("a", records.get(0).getString("track"));
        assertEquals("c", records.get(1).getString("track"));
        // Uploaded sub log rows are deleted, while the unlisted track b keeps its row.
        assertTrue(stored("a").isEmpty());
        assertEquals(1, stored("b").size());

        // With no track list no sub log is sent, so the new row for a stays and the server's count
        // is unchanged.
        LogConfig.setSubTracks(null);
        append("a", 1, "again");
        upload();
        assertEquals(2, server.records().size());
        assertEquals(1, stored("a").size());
    }

    @Test
    public void rowsStayWhenTheServerIsDown() throws Exception {
        // With the server stopped the connection fails, and the test expects the row to stay in
        // the store.
        server.stop();
        LogConfig.setLogSwitch(1);
        append("m", 0, "main");
        upload();

        assertEquals(1, stored(null).size());
    }

    @Test
    public void encryptedRowsArriveDecodedAndBadRowsAreLeftOut() throws Exception {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal("{\"message\":\"decoded\"}".getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, 16);
        System.arraycopy(encrypted, 0, payload, 16, encrypted.length);
        Base64.Encoder base64 = Base64.getEncoder();
        LogStore store = LogStore.getInstance(context);
        // Content made of the Base64 key, "&&", then Base64 of IV plus ciphertext is decrypted
        // with that key before upload, the layout CryptoUtils reads.
        store.addLog(1L, 0, "enc", base64.encodeToString(key) + "&&" + base64.encodeToString(payload));
        // This payload is not valid IV-prefixed ciphertext for the key, so decryption fails and
        // the test expects the row to be left out and kept.
        store.addLog(2L, 0, "bad", base64.encodeToString(key) + "&&bm90IGVuY3J5cHRlZA==");
        // Content without the separator is sent as it is.
        store.addLog(3L, 0, "plain", "{\"message\":\"plain\"}");
        LogConfig.setLogSwitch(1);
        upload();

        List<JSONObject> records = server.records();
        assertEquals(2, records.size());
        assertEquals("decoded", records.get(0).getString("message"));
        assertEquals("enc", records.get(0).getString("method"));
        assertEquals("plain", records.get(1).getString("message"));
        assertEquals("bad", stored(null).get(0).get("method"));
    }
}
