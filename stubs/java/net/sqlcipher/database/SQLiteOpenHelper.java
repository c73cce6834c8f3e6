/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteOpenHelper); does not encrypt
 * (see SQLiteDatabase). The file lies where Context.getDatabasePath(name) says.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int version;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        // Each call opens a new connection, while SQLCipher's helper keeps the database it opened
        // and returns that same one for as long as it stays open.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, null);
        int current = db.getVersion();
        if (current != version) {
            db.beginTransaction();
            try {
                if (current == 0)
                    onCreate(db);
                else
                    onUpgrade(db, current, version);
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return db;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
