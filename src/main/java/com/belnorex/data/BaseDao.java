/*
 * Holds the shared storage logic for tables of synced records keyed by a text id. Subclasses
 * supply the table name and may supply the database handle. The methods here update status and
 * upload fields, find the newest modification time among settled rows, copy columns between a
 * cursor or ContentValues and a BaseSyncedInfo, and ask SQLite for a random hex id. Every method
 * except generateId reaches the table through getTableName and getDatabase, so overriding either
 * redirects them. readInfo and fillValues expect the columns id, status, last_modified, text_id,
 * account, cloud_file_id, uploading_part, tag and created_time.
 */
package com.belnorex.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.belnorex.model.BaseSyncedInfo;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class BaseDao {
    private SQLiteDatabase database;

    public BaseDao(SQLiteDatabase database) {
        this.database = database;
    }

    protected abstract String getTableName();

    /**
     * Sets status and account on rows whose text_id matches textId under LIKE. With
     * renewLastModifiedTime it also stamps last_modified with the current epoch milliseconds.
     * Returns true when at least one row changed and false when none matched.
     */
    public boolean updateStatus(String textId, String status, String account, boolean renewLastModifiedTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        contentValues.put("account", account);
        if (renewLastModifiedTime) {
            contentValues.put("last_modified", System.currentTimeMillis());
        }
        int updatedCount = getDatabase().update(getTableName(), contentValues, "text_id LIKE ?", new String[]{textId});
        return updatedCount > 0;
    }

    protected SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Returns the largest last_modified among rows in the uploaded or deleted status, or 0 when
     * the cursor is null or has no row. For example, uploaded rows stamped 1000 and 2500 plus a
     * row in another status at 9000 give 2500. SQLite's LIKE without wildcards compares ASCII
     * letters case-insensitively.
     */
    public long getLastModifiedMax() {
        long max = 0;
        Cursor cursor = getDatabase().query(getTableName(), new String[]{"MAX(last_modified) AS MAX"}, "status LIKE 'uploaded' OR status LIKE 'deleted'", null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                max = cursor.getLong(cursor.getColumnIndex("MAX"));
            }
            cursor.close();
        }
        return max;
    }

    /**
     * Puts the row whose text_id equals textId into the uploaded state. It records the account and
     * cloud file id, clears uploading_part and stamps last_modified now, so the row then counts
     * toward getLastModifiedMax. Returns the updated row count, which is 0 when nothing matched,
     * or -1 if the update threw.
     */
    public int markUploaded(String textId, String account, String cloudFileId) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("account", account);
            contentValues.put("cloud_file_id", cloudFileId);
            contentValues.put("status", "uploaded");
            // The cast selects the String overload of put so that the column is stored as NULL.
            contentValues.put("uploading_part", (String) null);
            contentValues.put("last_modified", System.currentTimeMillis());
            return getDatabase().update(getTableName(), contentValues, "text_id=?", new String[]{textId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The cursor must already sit on a row and expose every column named here. fillValues writes
     * the same columns except id, which the table's primary key assigns.
     */
    protected void readInfo(Cursor cursor, BaseSyncedInfo syncedInfo) {
        syncedInfo.id = cursor.getLong(cursor.getColumnIndex("id"));
        syncedInfo.status = cursor.getString(cursor.getColumnIndex("status"));
        syncedInfo.lastModified = cursor.getLong(cursor.getColumnIndex("last_modified"));
        syncedInfo.textId = cursor.getString(cursor.getColumnIndex("text_id"));
        syncedInfo.account = cursor.getString(cursor.getColumnIndex("account"));
        syncedInfo.cloudFileId = cursor.getString(cursor.getColumnIndex("cloud_file_id"));
        syncedInfo.uploadingPart = cursor.getString(cursor.getColumnIndex("uploading_part"));
        syncedInfo.tag = cursor.getString(cursor.getColumnIndex("tag"));
        syncedInfo.createdTime = cursor.getLong(cursor.getColumnIndex("created_time"));

    }

    protected void fillValues(ContentValues values, BaseSyncedInfo objVault) {
        values.put("status", objVault.status);
        values.put("last_modified", objVault.lastModified);
        values.put("text_id", objVault.textId);
        values.put("account", objVault.account);
        values.put("cloud_file_id", objVault.cloudFileId);
        values.put("uploading_part", objVault.uploadingPart);
        values.put("tag", objVault.tag);
        values.put("created_time", objVault.createdTime);

    }

    /**
     * SQLite renders 16 random bytes as 32 uppercase hex characters. The method returns null if no
     * row comes back or the query throws, and the finally block closes the cursor on every path.
     */
    public String generateId() {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT hex(randomblob(16))", null);
            if (cursor.moveToFirst())
                return cursor.getString(0);
            else
                return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
