/*
 * Gives access to the cache_file table of BaseSyncedInfo records. createTable defines its columns,
 * the list methods return rows filtered by status, and saveOrUpdate inserts or rewrites a row
 * keyed by text_id. The class keeps its own reference to the same database it passes to BaseDao
 * and overrides getDatabase to return it, so inherited updates and queries run on that handle too.
 * Rows are read and written through BaseDao's readInfo and fillValues, whose column names must
 * match those created here.
 */
package com.belnorex.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.belnorex.model.BaseSyncedInfo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class CacheFileDao extends BaseDao {
    private SQLiteDatabase database;

    public CacheFileDao(SQLiteDatabase database) {
        super(database);
        this.database = database;
    }

    /**
     * Called from the open helper's onCreate. A plain create table fails if the table already
     * exists, so this belongs only on a fresh database.
     */
    public static void createTable(SQLiteDatabase db) throws SQLiteException {
        db.execSQL("create table cache_file(id integer primary key autoincrement, text_id text,account text,cloud_file_id text,uploading_part text,last_modified integer,created_time integer,status text,tag text);");
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    protected String getTableName() {
        return "cache_file";
    }

    /**
     * Returns rows whose status does not match deleted. Rows with a NULL status are left out too,
     * because NOT LIKE on NULL yields NULL. If rawQuery throws, the exception is printed and an
     * empty list is returned.
     */
    public List<BaseSyncedInfo> listNotDeleted() {
        List<BaseSyncedInfo> cacheFiles = new ArrayList<>();
        Cursor cursor = null;
        String query = String.format("SELECT * FROM %s WHERE %s NOT LIKE '%s'", getTableName(), "status", "deleted");
        if (query != null) {
            try {
                cursor = getDatabase().rawQuery(query, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    BaseSyncedInfo vaultData = new BaseSyncedInfo();
                    readInfo(cursor, vaultData);
                    cacheFiles.add(vaultData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return cacheFiles;
    }

    /**
     * Uses the same read loop as listNotDeleted but keeps only rows whose status matches deleted.
     * An empty table or a failed query gives an empty list.
     */
    public List<BaseSyncedInfo> listDeleted() {
        List<BaseSyncedInfo> cacheFiles = new ArrayList<>();
        Cursor cursor = null;
        String query = String.format("SELECT * FROM %s WHERE %s LIKE '%s'", getTableName(), "status", "deleted");
        if (query != null) {
            try {
                cursor = getDatabase().rawQuery(query, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    BaseSyncedInfo vaultData = new BaseSyncedInfo();
                    readInfo(cursor, vaultData);
                    cacheFiles.add(vaultData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return cacheFiles;
    }

    /**
     * Returns rows in the uploaded status, the state that markUploaded sets. Each row becomes a
     * new BaseSyncedInfo.
     */
    public List<BaseSyncedInfo> listUploaded() {
        List<BaseSyncedInfo> cacheFiles = new ArrayList<>();
        Cursor cursor = null;
        String query = String.format("SELECT * FROM %s WHERE %s LIKE '%s'", getTableName(), "status", "uploaded");
        if (query != null) {
            try {
                cursor = getDatabase().rawQuery(query, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    BaseSyncedInfo vaultData = new BaseSyncedInfo();
                    readInfo(cursor, vaultData);
                    cacheFiles.add(vaultData);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return cacheFiles;
    }

    /**
     * Deletes rows whose text_id equals textId exactly and returns how many went, 0 when none
     * matched.
     */
    public int deleteByTextId(String textId) {
        return getDatabase().delete(getTableName(), "text_id=?", new String[]{textId});
    }

    /**
     * Upserts by text_id, building the values from cacheFile before the lookup. On a match, the
     * existing row's id is copied into cacheFile and the result is the number of updated rows.
     * Otherwise the row is inserted, and both the result and cacheFile.id become the new rowid, or
     * -1 if the insert fails.
     */
    public long saveOrUpdate(BaseSyncedInfo cacheFile) {
        long result;
        ContentValues values = new ContentValues();
        fillValues(values, cacheFile);
        String query = String.format("SELECT * FROM %s WHERE %s=?", getTableName(), "text_id");
        Cursor cursor = getDatabase().rawQuery(query, new String[]{String.valueOf(cacheFile.textId)});
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                BaseSyncedInfo cacheFile2 = new BaseSyncedInfo();
                readInfo(cursor, cacheFile2);
                cacheFile.id = cacheFile2.id;
                cacheFile.textId = cacheFile2.textId;
                // The update filters only on text_id, so if several rows share it, all of them
                // receive the same values and the count can exceed 1.
                result = getDatabase().update(getTableName(), values, "text_id=?", new String[]{cacheFile.textId});
            } else {
                result = getDatabase().insert(getTableName(), null, values);
                cacheFile.id = result;
            }
            cursor.close();
        } else {
            // A null cursor falls back to an insert, the same as a lookup with no match.
            result = getDatabase().insert(getTableName(), null, values);
            cacheFile.id = result;
        }
        return result;
    }
}
