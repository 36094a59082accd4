/*
 * Stores rows in one SQLite table whose columns come from subclass hooks, and encrypts each row's
 * id column with AES. A subclass supplies the id column and the other columns, then calls init
 * once with a context. init builds an inner SQLiteOpenHelper whose configure, create and upgrade
 * callbacks route back to the overridable methods here. insert passes the id through encryptField
 * before writing, and query hands each cursor row to readRow, which reverses it with decryptField.
 * Both derive a per-value AES key from a random UUID kept in front of the ciphertext plus a salt
 * cached once per process. trimDatabase deletes the whole database and its sidecar files once the
 * main file passes a size limit.
 */
package cn.peldevo.verify;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;

import cn.peldevo.FlySDK;
import cn.peldevo.verify.util.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Subclasses must implement getIdColumn and getColumns; every other hook has a working default.
 */
public abstract class LogDatabase {

    protected static LogDatabase instance;

    /**
     * Application context captured by init; the helper keeps its own reference to the same object.
     */
    private Context context;

    /**
     * Created by init, and every database method dereferences it, so init must run first;
     * otherwise those calls throw into their catch blocks (insert returns false, query an empty
     * list, trimDatabase false).
     */
    private DatabaseHelper helper;

    protected void init(Context context) {
        // The application context is kept rather than the caller's, so this object never holds an
        // Activity alive.
        this.context = context.getApplicationContext();
        String dbName = getDbName();
        // Name and version come from overridable hooks; raising getDbVersion makes
        // SQLiteOpenHelper call onUpgrade, which by default drops the table and its rows.
        helper = new DatabaseHelper(this.context, dbName, getDbVersion());
    }

    /**
     * Bridges SQLiteOpenHelper callbacks to the outer instance's hooks, and keeps the context and
     * name that trimDatabase needs to delete the database by name.
     */
    protected class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;
        private final String dbName;

        DatabaseHelper(Context context, String dbName, int version){
            // A null cursor factory means SQLite's default cursors are used.
            super(context, dbName, null, version);
            this.context = context;
            this.dbName = dbName;
        }

        public Context getContext() {
            return context;
        }

        public String getDbName() {
            return dbName;
        }

        /**
         * SQLiteOpenHelper calls this each time the connection opens, before onCreate or
         * onUpgrade, so configure runs on every open and not just the first.
         */
        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            LogDatabase.this.configure(db);
        }

        /**
         * Runs only when the file has no schema yet: on first use, or on the first open after
         * trimDatabase deleted the file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            LogDatabase.this.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogDatabase.this.upgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Does nothing by default; a subclass can set connection options here.
     */
    protected void configure(SQLiteDatabase db) {
    }

    /**
     * Discards all stored rows instead of migrating them. Only the table named by getTableName is
     * dropped, then createTables runs both the table SQL and getExtraSql again.
     */
    protected void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        createTables(db);
    }

    protected String getDbName() {
        return "LogDB";
    }

    protected int getDbVersion() {
        return 1;
    }

    /**
     * Column holding the row id; it is created TEXT NOT NULL, encrypted on insert and decrypted in
     * readRow.
     */
    protected abstract String getIdColumn();

    /**
     * Other columns to create, copy and read; may return null, which every caller treats as no
     * extra columns.
     */
    protected abstract Set<String> getColumns();

    protected String getTableName() {
        return "logs";
    }

    /**
     * Called from onCreate and upgrade. The table statement uses IF NOT EXISTS, so running it
     * where the table already exists does nothing.
     */
    protected void createTables(SQLiteDatabase db) {
        String sql = buildCreateTableSql();
        db.execSQL(sql);

        // Optional second statement run once the table exists; null or empty skips it, and execSQL
        // accepts only a single statement.
        String extraSql = getExtraSql();
        if (!TextUtils.isEmpty(extraSql)) {
            db.execSQL(extraSql);
        }
    }

    protected String getExtraSql() {
        return null;
    }

    /**
     * Guards query's orderBy, which is concatenated into the SQL, so only the id column or a
     * declared column name is accepted.
     */
    private boolean isAllowedColumn(String column) {
        return !TextUtils.isEmpty(column) && getAllColumns().contains(column);
    }

    /**
     * Rebuilt on each call from the two hooks, so it reflects their current return values.
     */
    private Set<String> getAllColumns() {
        Set<String> allColumns = new HashSet<String>();
        allColumns.add(getIdColumn());
        Set<String> subColumns = getColumns();
        if (subColumns != null) {
            allColumns.addAll(subColumns);
        }
        return allColumns;
    }

    /**
     * Returns true only when SQLite reports a new row. An empty id, any exception or a failed
     * insert all give false.
     */
    public boolean insert(String id, HashMap<String, Object> row) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Only the id goes through encryptField; every other column value is written as given.
            values.put(getIdColumn(), encryptField(id));

            Set<String> columns = getColumns();
            if (row != null && columns != null) {
                // Only keys named in getColumns are copied, so extra keys in row are ignored. A
                // value whose type is not one of the seven checked below is skipped silently,
                // leaving that column null.
                for (String col : columns) {
                    Object value = row.get(col);
                    if (value != null) {
                        if (value instanceof String) {
                            values.put(col, (String) value);
                        } else if (value instanceof Integer) {
                            values.put(col, (Integer) value);
                        } else if (value instanceof Long) {
                            values.put(col, (Long) value);
                        } else if (value instanceof Boolean) {
                            values.put(col, (Boolean) value);
                        } else if (value instanceof Float) {
                            values.put(col, (Float) value);
                        } else if (value instanceof Double) {
                            values.put(col, (Double) value);
                        } else if (value instanceof byte[]) {
                            values.put(col, (byte[]) value);
                        }
                    }
                }
            }

            // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, hence
            // the comparison.
            long result = db.insert(getTableName(), null, values);
            return result != -1;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Removes rows matching a caller-supplied where clause with bound args and returns how many
     * went; 0 if anything throws. A null whereClause removes every row.
     */
    protected int delete(String whereClause, String[] whereArgs) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.delete(getTableName(), whereClause, whereArgs);
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * Builds SELECT * with optional WHERE, ORDER BY and LIMIT. whereClause is inserted verbatim
     * and its ? placeholders are bound from whereArgs. A limit of 0 or less adds no LIMIT. If
     * anything throws, the rows gathered so far are returned, possibly none.
     */
    protected ArrayList<HashMap<String, Object>> query(String whereClause, String[] whereArgs,
                                                             String orderBy, boolean isDesc, int limit) {
        ArrayList<HashMap<String, Object>> results = new ArrayList<>();
        try {
            // Validate orderBy parameter (whitelist)
            if (!TextUtils.isEmpty(orderBy) && !isAllowedColumn(orderBy)) {
                // An orderBy that is neither the id column nor a declared column yields an empty
                // list without querying.
                return results;
            }

            SQLiteDatabase db = helper.getReadableDatabase();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ").append(getTableName());

            if (!TextUtils.isEmpty(whereClause)) {
                sql.append(" WHERE ").append(whereClause);
            }

            if (!TextUtils.isEmpty(orderBy)) {
                // With the default table name, orderBy "a", isDesc true and limit 100 produce
                // "SELECT * FROM logs ORDER BY a DESC LIMIT 100".
                sql.append(" ORDER BY ").append(orderBy).append(isDesc ? " DESC" : " ASC");
            }

            if (limit > 0) {
                sql.append(" LIMIT ").append(limit);
            }

            Cursor cursor = db.rawQuery(sql.toString(), whereArgs);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        HashMap<String, Object> row = readRow(cursor);
                        // Rows that readRow could not decode come back null and are dropped, so the
                        // list can be shorter than the number of rows matched.
                        if (row != null) {
                            results.add(row);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable t) {
        }
        return results;
    }

    /**
     * Maps one cursor row to a column-name-to-value map with the id decrypted. Returns null if the
     * id column is missing from the cursor or any read throws.
     */
    protected HashMap<String, Object> readRow(Cursor cursor) {
        try {
            HashMap<String, Object> row = new HashMap<>();

            String id = cursor.getString(cursor.getColumnIndexOrThrow(getIdColumn()));
            row.put(getIdColumn(), decryptField(id));

            // Read other columns
            Set<String> columns = getColumns();
            if (columns != null) {
                for (String col : columns) {
                    // getColumnIndex gives -1 for an absent column, so a declared column missing
                    // from the result set is left out of the map instead of failing the row.
                    int index = cursor.getColumnIndex(col);
                    if (index >= 0) {
                        Object value = readColumnValue(col, cursor, index);
                        row.put(col, value);
                    }
                }
            }

            return row;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Chooses the Java type from the cell's stored SQLite type: INTEGER as Long, FLOAT as Double,
     * BLOB as byte[], anything else as String. With the default buildCreateTableSql every column
     * is TEXT, and SQLite's TEXT affinity stores inserted integers and floats as text. Those
     * values therefore usually come back as String, while blobs stay byte[].
     */
    protected Object readColumnValue(String column, Cursor cursor, int index) {
        // Subclasses can override for complex types
        int type = cursor.getType(index);
        switch (type) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            case Cursor.FIELD_TYPE_STRING:
            default:
                return cursor.getString(index);
        }
    }

    /**
     * Get maximum file size in bytes.
     * @return maximum file size
     */
    protected long getMaxFileSize() {
        // 50 * 1024 * 1024 = 52,428,800 bytes; the product fits in an int before widening to long.
        return 50 * 1024 * 1024;
    }

    /**
     * Deletes the whole database when its main file is larger than maxSize bytes; a maxSize of 0
     * or less falls back to getMaxFileSize. Returns true only when the main file was removed. For
     * example, a 60 MB file (62,914,560 bytes) against the 52,428,800 default is deleted, while a
     * 40 MB file returns false and nothing changes. Sidecar file sizes are not counted.
     */
    public boolean trimDatabase(long maxSize) {
        if (maxSize <= 0) {
            maxSize = getMaxFileSize();
        }
        try {
            // Opening the database creates it if absent, and the path is taken from this open
            // connection.
            SQLiteDatabase db = helper.getReadableDatabase();
            String dbPath = db.getPath();

            File dbFile = new File(dbPath);
            if (!dbFile.exists()) {
                return false;
            }

            long fileSize = dbFile.length();
            if (fileSize <= maxSize) {
                return false;
            }

            String path = dbFile.getAbsolutePath();
            // Closing first releases the connection so its files can be removed. The helper
            // remains usable: the next get…Database call reopens it and runs onCreate on a fresh
            // file.
            helper.close();
            // deleteDatabase removes the database by name. The path-based deletes that follow
            // cover the same file and its sidecars whether or not it succeeded, and only the first
            // of them can change the result.
            boolean deleted = helper.getContext().deleteDatabase(helper.getDbName());

            if (!deleted) {
                deleted = deleteFile(path);
            } else {
                deleteFile(path);
            }

            // Write-ahead-log, shared-memory and rollback-journal files are removed too, so none
            // is left next to the deleted main file.
            deleteFile(path + "-wal");
            deleteFile(path + "-shm");
            deleteFile(path + "-journal");

            // Clear singleton instance for re-creation
            resetInstance();
            return deleted;
        } catch (Throwable t) {
        }
        return false;
    }

    protected void resetInstance() {
        instance = null;
    }

    /**
     * Returns true when the file is gone afterwards, either because it never existed or because
     * File.delete succeeded. Returns false on a failed delete or an exception.
     */
    private boolean deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * One shared SecureRandom supplies every IV; SecureRandom instances may be used from several
     * threads at once.
     */
    private static final SecureRandom random = new SecureRandom();
    
    /**
     * Check if database encryption is enabled.
     * Default is enabled. Subclasses can override.
     * @return true if encryption should be used
     */
    protected boolean isEncryptionEnabled() {
        // When this returns false, encryptField and decryptField pass values through unchanged, so
        // rows written while it returned true are read back still in stored form.
        return true;
    }

    /**
     * Static, so one salt serves every subclass and instance in the process. volatile makes the
     * value written inside the lock visible to the unlocked first check.
     */
    private static volatile String cachedSalt;
    private static final Object saltLock = new Object();

    /**
     * Get database salt for encryption key derivation.
     * Default implementation hashes the combination of appKey, packageName and deviceId.
     * Subclasses can override for custom salt.
     * @return salt string
     */
    protected String getSalt() {
        // Use cached salt if available
        if (cachedSalt != null) {
            return cachedSalt;
        }
        
        // The lock makes sure the salt is built only once, even if several threads miss the cache
        // together.
        synchronized (saltLock) {
            // Double-check after acquiring lock
            if (cachedSalt != null) {
                return cachedSalt;
            }
            
            // Generic salt, kept if building or hashing the salt fails
            String salt = "default_salt_for_log_encryption";
            try {
                // Default salt concatenation: appKey + packageName + deviceId
                String appKey = FlySDK.getAppkey();
                String packageName = (FlySDK.getContext() == null) ? null : FlySDK.getContext().getPackageName();
                String deviceId = DeviceInfo.getDeviceId();

                // Build raw salt
                StringBuilder saltBuilder = new StringBuilder();
                // Missing parts become empty strings rather than "null", so the raw text is simply
                // the present values joined without separators.
                saltBuilder.append(appKey != null ? appKey : "");
                saltBuilder.append(packageName != null ? packageName : "");
                saltBuilder.append(deviceId != null ? deviceId : "");

                // Hash the salt using SHA-256 for stable 64-character hex format
                salt = sha256Hex(saltBuilder.toString());
            } catch (Throwable t) {
            }
            
            // Cache the computed salt
            cachedSalt = salt;
            // Whatever was produced, including the fallback, stays cached for the rest of the
            // process. Values that become available later are not picked up, so keys derived for
            // rows written earlier in the process stay the same.
            return salt;
        }
    }

    /**
     * Generate a random UUID.
     * @return random UUID string
     */
    protected String randomUuid() {
        // Removing the four dashes leaves 32 hex characters, which is the length decryptField uses
        // to locate the separator.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Derive encryption key from uuid + salt.
     * @param uuid random UUID
     * @return key bytes
     */
    protected byte[] deriveKey(String uuid) {
        // The key is SHA-256(salt + uuid) as raw bytes: 64 hex characters become 32 bytes, an
        // AES-256 key. Because each encrypted value carries its own uuid, every value has a
        // different key. Returns null if hashing or hex conversion throws, and callers then leave
        // the value as it was.
        try {
            String salt = getSalt();
            String material = salt + (uuid != null ? uuid : "");
            String hex = sha256Hex(material);
            return hexToBytes(hex);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Encrypt field content.
     * Format: uuid:base64(iv + ciphertext)
     * @param plaintext original value
     * @return encrypted value or original if encryption disabled/failed
     */
    protected String encryptField(String plaintext) {
        // Empty input stays as is. With encryption on, a null key or a failed encrypt also returns
        // the plaintext, so stored ids can be a mix of encrypted and plain values.
        if (!isEncryptionEnabled() || TextUtils.isEmpty(plaintext)) {
            return plaintext;
        }
        
        try {
            // A fresh uuid and IV per call make the same id store differently each time, so an
            // equality where clause cannot match encrypted ids.
            String uuid = randomUuid();
            byte[] key = deriveKey(uuid);
            
            if (key == null) {
                return plaintext;
            }
            
            String encrypted = encrypt(plaintext, key);
            if (encrypted == null) {
                return plaintext;
            }
            
            // Format: uuid:encrypted_data
            return uuid + ":" + encrypted;
        } catch (Throwable t) {
            return plaintext;
        }
    }

    /**
     * Decrypt field content.
     * Parse format: uuid:encrypted_data
     * @param stored stored value
     * @return decrypted value or original if encryption disabled/failed
     */
    protected String decryptField(String stored) {
        if (!isEncryptionEnabled() || TextUtils.isEmpty(stored)) {
            return stored;
        }
        
        try {
            // Splits at the first colon only. Base64 output never contains a colon, so everything
            // after it is the payload.
            int firstColon = stored.indexOf(':');
            
            // encryptField puts the colon at index 32, right after the uuid. A value with no colon
            // (-1) or an earlier one is treated as plain text and returned unchanged.
            if (firstColon < 32) {
                return stored;
            }
            
            String uuid = stored.substring(0, firstColon);
            String encryptedData = stored.substring(firstColon + 1);
            
            byte[] key = deriveKey(uuid);
            
            if (key == null) {
                return stored;
            }
            
            // decrypt returns its input rather than throwing when anything fails.
            return decrypt(encryptedData, key);
        } catch (Throwable t) {
            return stored;
        }
    }

    /**
     * Encrypt using AES-CBC.
     * @param plaintext plaintext
     * @param key 32-byte key
     * @return base64 encoded iv + ciphertext
     */
    private String encrypt(String plaintext, byte[] key) {
        try {
            // A new random 16-byte IV per value, stored in front of the ciphertext because
            // decryption needs it.
            byte[] ivBytes = new byte[16];
            random.nextBytes(ivBytes);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            
            // PKCS5 padding rounds up to the next 16-byte block and always adds at least one byte.
            // For example, 5 bytes of text become 16 bytes, 32 with the IV, which NO_WRAP Base64
            // encodes as 44 characters with no line breaks.
            byte[] encrypted = cipher.doFinal(plaintext.getBytes("UTF-8"));
            
            // Combine IV + ciphertext
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(ivBytes);
            outputStream.write(encrypted);
            
            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Decrypt using AES-CBC.
     * @param cipherBase64 base64 encoded iv + ciphertext
     * @param key 32-byte key
     * @return plaintext
     */
    private String decrypt(String cipherBase64, byte[] key) {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch turns
            // into returning the input.
            byte[] data = Base64.decode(cipherBase64, Base64.NO_WRAP);
            
            if (data.length < 17) { // at least IV (16 bytes) + 1 byte data
                // Not encrypted data, return original
                return cipherBase64;
            }
            
            // Extract IV and ciphertext
            byte[] ivBytes = new byte[16];
            // The first 16 bytes are the IV written by encrypt; the remainder is the ciphertext.
            System.arraycopy(data, 0, ivBytes, 0, 16);
            
            byte[] encrypted = new byte[data.length - 16];
            System.arraycopy(data, 16, encrypted, 0, encrypted.length);
            
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            
            // A wrong key or damaged data usually fails the padding check here and throws into the
            // catch.
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "UTF-8");
        } catch (Throwable t) {
            // If decryption fails, return original data (might be unencrypted historical data)
            return cipherBase64;
        }
    }

    /**
     * Calculate SHA-256 and return hex string.
     * Output format: lowercase 64-character hex string (without separators).
     * @param data input string
     * @return SHA-256 hex string (lowercase)
     * @throws NoSuchAlgorithmException if SHA-256 not available
     */
    static String sha256Hex(String data) throws NoSuchAlgorithmException {
        // Hashes the UTF-8 bytes, so the same text gives the same digest on every device and run.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        byte[] hash = digest.digest(data.getBytes(Charset.forName("UTF-8")));
        return toHex(hash);
    }
    
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    
    /**
     * Convert byte array to lowercase hex string.
     * @param bytes byte array
     * @return lowercase hex string
     */
    private static String toHex(byte[] bytes) {
        // Each byte becomes two characters, high nibble first. Masking with 0xFF maps a negative
        // byte into 0..255, so the table index is never negative; byte -89 is 0xA7 and gives 'a'
        // then '7'.
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            result[i * 2] = HEX_DIGITS[v >>> 4];
            result[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(result);
    }

    /**
     * Convert hex string to byte array.
     * @param hex hex string
     * @return byte array
     */
    private byte[] hexToBytes(String hex) {
        // Null or odd-length input gives an empty array instead of throwing. Non-hex characters
        // make parseInt throw NumberFormatException, which deriveKey catches.
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            int index = i * 2;
            // Each pair is parsed as 0..255 and narrowed to a signed byte; for example "a7" is
            // 167, stored as -89.
            result[i] = (byte) Integer.parseInt(hex.substring(index, index + 2), 16);
        }
        return result;
    }

    /**
     * Declares every column TEXT and the id column also NOT NULL; column order follows the Set's
     * iteration order. For example, id column "k" with columns {"a"} gives "CREATE TABLE IF NOT
     * EXISTS logs (k TEXT NOT NULL, a TEXT)".
     */
    protected String buildCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        sql.append(getIdColumn()).append(" TEXT NOT NULL");

        Set<String> columns = getColumns();
        if (columns != null) {
            for (String col : columns) {
                sql.append(", ").append(col).append(" TEXT");
            }
        }

        sql.append(")");
        return sql.toString();
    }
}
