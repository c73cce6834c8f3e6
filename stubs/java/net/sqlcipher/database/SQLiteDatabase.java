/*
 * Stand-in for SQLCipher for Android 3.5.9 (net.sqlcipher.database.SQLiteDatabase), whose native
 * library cannot load on a JVM. It runs over android.database.sqlite and DOES NOT ENCRYPT: the file
 * is plain SQLite and is not interchangeable with a real SQLCipher file. The key stays meaningful:
 * a salted PBKDF2 verifier of it is kept in the table __sc_key, opening with another key fails with
 * SQLiteException ("file is not a database") as SQLCipher does, and changePassword rekeys it.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * This loads nothing, while SQLCipher's loadLibs loads its native libraries; nothing here
     * needs them.
     */
    public static void loadLibs(android.content.Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openDatabase(file.getPath(), password, factory, OPEN_READWRITE | CREATE_IF_NECESSARY);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        boolean existed = new File(path).exists();
        if (!existed && (flags & CREATE_IF_NECESSARY) == 0)
            throw new SQLiteException("unable to open database file: " + path);
        android.database.sqlite.SQLiteDatabase db;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
        SQLiteDatabase wrapper = new SQLiteDatabase(db);
        if (!wrapper.checkKey(password, !existed)) {
            db.close();
            throw new SQLiteException("file is not a database");
        }
        return wrapper;
    }

    /** True when the key matches the stored verifier; a new file stores one for the key. */
    private boolean checkKey(String password, boolean created) {
        String key = password == null ? "" : password;
        android.database.Cursor c = null;
        try {
            c = db.rawQuery("SELECT salt, hash FROM __sc_key", null);
            if (!c.moveToFirst())
                return false;
            byte[] salt = Base64.getDecoder().decode(c.getString(0));
            return MessageDigest.isEqual(derive(key, salt), Base64.getDecoder().decode(c.getString(1)));
        } catch (android.database.sqlite.SQLiteException e) {
            if (!created)
                return false;
            // The verifier lives in an ordinary table, so __sc_key appears in sqlite_master and in
            // any listing of the schema, while a SQLCipher file has no such table.
            db.execSQL("CREATE TABLE __sc_key (salt TEXT, hash TEXT)");
            writeKey(key);
            return true;
        } finally {
            if (c != null)
                c.close();
        }
    }

    private void writeKey(String key) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        db.delete("__sc_key", null, null);
        ContentValues values = new ContentValues();
        values.put("salt", Base64.getEncoder().encodeToString(salt));
        values.put("hash", Base64.getEncoder().encodeToString(derive(key, salt)));
        db.insert("__sc_key", null, values);
    }

    private static byte[] derive(String key, byte[] salt) {
        try {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return f.generateSecret(new PBEKeySpec(key.toCharArray(), salt, 4000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the verifier row is replaced, inside a transaction, and no page is rewritten, unlike
     * SQLCipher's rekey, which re-encrypts the whole file.
     */
    public void changePassword(String password) {
        db.beginTransaction();
        try {
            writeKey(password == null ? "" : password);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        return new CipherCursor(db.rawQuery(sql, args));
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        return new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy, String limit) {
        return new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    private static class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
