/*
 * Stores string key/value pairs in the cache_pref table of a SQLCipher database. put looks for a
 * row with the same key and updates it, or inserts one if there is none. get returns pref_value
 * from the first matching row. Both methods are synchronized on the instance, so two puts through
 * the same DAO cannot interleave their check and their write. createTable must have run on the
 * database first.
 */
package com.belnorex.data;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class CachePrefDao {
	private SQLiteDatabase database;
	public CachePrefDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	protected SQLiteDatabase getDatabase() {
		return database;
	}
	
	public static void createTable(SQLiteDatabase db) throws SQLiteException {
		db.execSQL("create table cache_pref(id integer primary key autoincrement, " +
				"pref_key text,pref_value text,pref_type text);");
	}
	
	/**
	 * Returns the number of rows changed when a row with this key exists, or the new row id from
	 * insert (-1 if the insert fails). If duplicate keys are already stored, the update rewrites
	 * all of them.
	 */
	public synchronized long put(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("pref_key", key);
		values.put("pref_value", value);
		values.put("pref_type", "text");
		
		final String query = String.format("SELECT * FROM %s WHERE %s=?",
				"cache_pref", "pref_key");
		long result = -1;
		Cursor cursor = getDatabase().rawQuery(query, new String[]{ String.valueOf(key) });
		// A null cursor gives no answer about existence, so the code falls back to inserting.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				result = getDatabase().update("cache_pref", values, "pref_key=?", new String[]{ key });
			} else {
				result = getDatabase().insert("cache_pref", null, values);
			}
			cursor.close();
		} else {
			result = getDatabase().insert("cache_pref", null, values);
		}
		
		return result;
	}
	
	public synchronized String get(String key) {
		final String query = String.format("SELECT * FROM %s WHERE %s=?",
				"cache_pref", "pref_key");
		// Stays null when no row matches the key or the cursor is null.
		String result = null;
		Cursor cursor = getDatabase().rawQuery(query, new String[]{ String.valueOf(key) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("pref_value"));
			}
			
			cursor.close();
		}
		
		return result;
	}
}
