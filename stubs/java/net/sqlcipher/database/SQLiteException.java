/*
 * Stand-in for SQLCipher for Android (net.sqlcipher); does not encrypt (see SQLiteDatabase).
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }
}
