/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), which only ships Android-ABI native code.
 * It runs over android.database.sqlite and does NOT encrypt; see database/SQLiteDatabase.java.
 */
package net.sqlcipher;

/** The cursor type SQLCipher's queries return: an android.database.Cursor. */
public interface Cursor extends android.database.Cursor {
}
