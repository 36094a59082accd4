package cn.peldevo.verify;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The log table behind LogHandler: the log JSON is the id column "content", which LogDatabase
 * encrypts at rest, beside the row's _id, time, type (0 main, 1 sub) and method, which is a sub
 * log's track.
 */
public class LogStore extends LogDatabase {

    private static final Set<String> COLUMNS = new HashSet<>(Arrays.asList("_id", "time", "type", "method"));

    /**
     * Makes the store once and keeps it in LogDatabase's instance, which resetInstance clears after
     * a trim so that the next call makes it again.
     */
    public static synchronized LogStore getInstance(Context context) {
        if (instance == null) {
            LogStore store = new LogStore();
            store.init(context);
            instance = store;
        }
        return (LogStore) instance;
    }

    @Override
    protected String getIdColumn() {
        return "content";
    }

    @Override
    protected Set<String> getColumns() {
        return COLUMNS;
    }

    @Override
    protected String buildCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + getIdColumn() + " TEXT NOT NULL, time INTEGER, type INTEGER, method TEXT)";
    }

    public boolean addLog(long time, int type, String method, String json) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("time", time);
        row.put("type", type);
        row.put("method", method);
        return insert(json, row);
    }

    public ArrayList<HashMap<String, Object>> queryLogs(int type, int limit) {
        return query("type = ?", new String[]{String.valueOf(type)}, "_id", false, limit);
    }

    public ArrayList<HashMap<String, Object>> queryLogsByTrack(int type, String track, int limit) {
        ArrayList<HashMap<String, Object>> rows = query("type = ? AND method = ?",
                new String[]{String.valueOf(type), track}, "_id", false, limit);
        for (HashMap<String, Object> row : rows) {
            row.put("track", row.get("method"));
        }
        return rows;
    }

    public int deleteByIds(ArrayList<Integer> ids) {
        StringBuilder where = new StringBuilder("_id IN (");
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids.get(i));
        }
        return delete(where.append(")").toString(), args);
    }
}
