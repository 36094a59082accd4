/*
 * Checks, under Robolectric, how LogHandler.append records logs: the row and its JSON, the
 * switch's effect on main and sub logs, encryption at rest, the trim past a size limit and the
 * first-launch flag. Each test begins from LogTests.start and drains the append executor after
 * every record, so the store is read only after the write has run.
 */
package cn.peldevo.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.peldevo.tools.utils.HashonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LogHandlerRecordTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = LogTests.start();
    }

    private void append(String method, Integer type, String message) throws Exception {
        LogHandler.append(new LogRecord(method, type, true, message));
        // append only queues the write, so draining appendExecutor makes the row visible before
        // the test queries.
        LogTests.drain("appendExecutor");
    }

    private ArrayList<HashMap<String, Object>> mainLogs() {
        return LogStore.getInstance(context).queryLogs(0, 100);
    }

    private HashMap<String, Object> json(HashMap<String, Object> row) throws Exception {
        // Through the store the content column comes back as JSON text, even though the file holds
        // it encrypted.
        return HashonHelper.fromJson((String) row.get("content"), HashMap.class);
    }

    @Test
    public void mainLogIsStoredAsTypeZeroWithItsFields() throws Exception {
        append("login", 0, "hello");

        ArrayList<HashMap<String, Object>> rows = mainLogs();
        assertEquals(1, rows.size());
        // The row's INTEGER column comes back as a Long, hence 0L, while logType inside the JSON
        // parses back as the Integer 0.
        assertEquals(0L, rows.get(0).get("type"));
        assertEquals("login", rows.get(0).get("method"));
        HashMap<String, Object> log = json(rows.get(0));
        assertEquals("login", log.get("method"));
        assertEquals(0, log.get("logType"));
        assertEquals(true, log.get("error"));
        assertEquals("hello", log.get("message"));
    }

    @Test
    public void switchMinusOneStopsMainLogsButNotSubLogs() throws Exception {
        // -1 stops recording main logs, but sub logs are still stored.
        LogConfig.setLogSwitch(-1);
        append("login", 0, "main");
        append("pay", 1, "sub");

        assertTrue(mainLogs().isEmpty());
        assertEquals(1, LogStore.getInstance(context).queryLogsByTrack(1, "pay", 100).size());
    }

    @Test
    public void subLogIsFoundUnderItsTrackOnly() throws Exception {
        append("pay", 1, "sub");

        ArrayList<HashMap<String, Object>> rows = LogStore.getInstance(context).queryLogsByTrack(1, "pay", 100);
        assertEquals(1, rows.size());
        // queryLogsByTrack copies each row's method into a track key.
        assertEquals("pay", rows.get(0).get("track"));
        assertEquals("sub", json(rows.get(0)).get("message"));
        assertTrue(LogStore.getInstance(context).queryLogsByTrack(1, "other", 100).isEmpty());
        assertTrue(mainLogs().isEmpty());
    }

    @Test
    public void contentIsEncryptedInTheDatabaseFile() throws Exception {
        append("login", 0, "secret-text");

        // Opens the database file directly, past LogStore, to see the content as it is at rest.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("LogDB").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT content FROM logs", null);
        assertTrue(cursor.moveToFirst());
        String stored = cursor.getString(0);
        cursor.close();
        db.close();
        // Plain JSON would begin with a brace or contain the message, so either shows the content
        // was not encrypted.
        assertFalse(stored, stored.contains("secret-text") || stored.startsWith("{"));
    }

    private static void grow(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Stretching the file to 51 MiB pushes it past the size limit without writing any
            // rows.
            raf.setLength(51L * 1024 * 1024);
        }
    }

    @Test
    public void trimPastTheLimitEmptiesTheStore() throws Exception {
        File file = context.getDatabasePath("LogDB");
        append("old", 0, "old");
        LogStore before = LogStore.getInstance(context);

        grow(file);
        append("new", 0, "new");
        ArrayList<HashMap<String, Object>> rows = mainLogs();
        assertEquals(1, rows.size());
        assertEquals("new", rows.get(0).get("method"));
        // The trim also clears the cached instance, so getInstance now makes a new store.
        assertNotSame(before, LogStore.getInstance(context));

        // A sub log that meets the trim is dropped, while the next one is stored.
        grow(file);
        // This append meets the trim, so the store is emptied and this sub log itself is not kept.
        append("pay", 1, "dropped");
        assertTrue(mainLogs().isEmpty());
        assertTrue(LogStore.getInstance(context).queryLogsByTrack(1, "pay", 100).isEmpty());
        append("pay", 1, "kept");
        assertEquals(1, LogStore.getInstance(context).queryLogsByTrack(1, "pay", 100).size());
    }

    @Test
    public void recordCarriesTheFirstLaunchFlag() throws Exception {
        append("first", 0, "a");
        // The first append creates this marker file in the app's files directory.
        assertTrue(new File(context.getFilesDir(), ".preverfy_xhs").exists());

        // Clearing the cached flag makes the next append look for the marker as a new process
        // would, and finding it marks that record as no first launch.
        LogTests.field("fileCreated").set(null, null); // the next process finds the marker
        append("second", 0, "b");

        ArrayList<HashMap<String, Object>> rows = mainLogs();
        assertEquals(true, json(rows.get(0)).get("firstLaunch"));
        assertEquals(false, json(rows.get(1)).get("firstLaunch"));
    }
}
