/*
 * Keeps password entries in the password_row table, one row per named field, with fields grouped
 * into an item by item_id. upsert writes a row keyed by text_id, and saveAll runs it over a batch.
 * loadItemsByCategory and loadItem rebuild PasswordItem objects from title, icon and display rows.
 * Deletion only sets status to "deleted" and stamps last_modified, and the read queries filter
 * those rows out with status NOT LIKE 'deleted'. cursorToRow turns a cursor row into a PasswordRow
 * and returns null on any read error, and every loader skips such rows.
 */
package com.belnorex.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.crashlytics.android.Crashlytics;
import com.belnorex.crypto.AppUtils;
import com.belnorex.model.BaseSyncedInfo;
import com.belnorex.model.PasswordItem;
import com.belnorex.model.PasswordRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class PasswordRowDao extends BaseDao {
	public PasswordRowDao(SQLiteDatabase database) {
		super(database);
	}
	
	public static void createTable(SQLiteDatabase db) throws SQLiteException {
		db.execSQL("create table password_row(id integer primary key autoincrement, " +
				"text_id text,name text,value text,type text,item_id text,category_id integer," +
				"is_default integer,idx integer,status text,created_time integer,last_modified integer," +
				"account text,cloud_file_id text,uploading_part text,tag text);");
	}
	
	/**
	 * Counts non-deleted "title" rows, which is one per item. A LIKE pattern without wildcards
	 * acts as an equality test that is case-insensitive for ASCII in SQLite.
	 */
	public int count() {
		final String where = "name LIKE ? AND status NOT LIKE ?";
		Cursor cursor = getDatabase().query(getTableName(), null, where, new String[]{"title", "deleted"}, null, null, null);
		try {
			if (cursor == null) return 0;
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/**
	 * Keeps a row only when upsert returns a positive value. Suppose a batch holds a new row, a
	 * row newer than the stored copy and a row older than it. The new row returns its id, the
	 * newer row returns an update count of 1, and the older row returns -1. The result then holds
	 * the first two.
	 */
	public List<PasswordRow> saveAll(List<PasswordRow> rows) {
		List<PasswordRow> result = new ArrayList<PasswordRow>();
		for (PasswordRow row : rows) {
			long id = upsert(row, true);
			if (id > 0) {
				result.add(row);
			}
		}
		
		return result;
	}
	
	public List<PasswordRow> loadModifiedSince(long lastModified) {
		List<PasswordRow> rows = new ArrayList<PasswordRow>();
		// Locale.US keeps the %d timestamp in ASCII digits. Rows with any status other than these
		// three are left out, and the comparison is strictly greater than.
		String query = String.format(Locale.US, "SELECT * FROM %s WHERE (%s = '%s' OR %s = '%s' OR %s = '%s') AND %s > %d",
				getTableName(),
				"status", "uploaded",
				"status", "active",
				"status", "deleted",
				"last_modified", lastModified);
		net.sqlcipher.Cursor cursor = null;
		try {
			if (query != null) {
				cursor = getDatabase().rawQuery(query, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return rows;
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					PasswordRow row = cursorToRow(cursor);
					if (row != null) rows.add(row);
				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor = null;
		}
		
		return rows;
	}
	
	/**
	 * Looks up an existing row by text_id. Without checkModify a match is always overwritten. With
	 * checkModify the stored row wins ties. For example, stored lastModified 500 against an
	 * incoming 500 returns -1, and only an incoming 501 updates. With no match, or a null cursor,
	 * the row is inserted. A positive result is either an update count or a new id, not always an
	 * id.
	 */
	public int upsert(PasswordRow item, boolean checkModify) {
		ContentValues values = new ContentValues();
		values.put("name", item.name);
		values.put("value", item.getEncryptedValue());
		values.put("type", item.type);
		values.put("item_id", item.itemId);
		values.put("category_id", item.categoryId);
		values.put("is_default", item.isDefault);
		values.put("idx", item.idx);
		
		fillValues(values, item);
		
		final String query = String.format("SELECT * FROM %s WHERE %s LIKE ?",
				getTableName(), "text_id");
		
		net.sqlcipher.Cursor cursor = getDatabase().rawQuery(query, new String[]{ String.valueOf(item.textId) });
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (checkModify && cursor.moveToFirst()) {
					BaseSyncedInfo info = cursorToRow(cursor);
					// A stored row that cannot be read is replaced by the incoming one.
					if (info == null) {
						cursor.close();
						return getDatabase().update(getTableName(), values, "text_id=?", new String[]{ item.textId });
					}
					// The caller's item takes the stored id and textId even when -1 is returned
					// below.
					item.id = info.id;
					item.textId = info.textId;
					cursor.close();
					
					if (info.lastModified < item.lastModified) {
						return getDatabase().update(getTableName(), values, "text_id=?", new String[]{ item.textId });
					}
					
					return -1;
				} else {
					cursor.close();
					return getDatabase().update(getTableName(), values, "text_id=?", new String[]{ item.textId });
				}
			} else {
				cursor.close();
			}
		}
		// insert returns -1 on failure, so item.id becomes -1 in that case.
		item.id = getDatabase().insert(getTableName(), null, values);
		return (int) item.id;
	}
	
	/**
	 * Get all items by category id, or of all categories when the id is not positive.
	 */
	public List<PasswordItem> loadItemsByCategory(int categoryId) {
		List<PasswordItem> items = new ArrayList<PasswordItem>();
		
		List<PasswordRow> nameRows = new ArrayList<PasswordRow>();

		// Returns an empty list when the database is missing or closed, before any query runs.
		if (getDatabase() == null || !getDatabase().isOpen()) return items;
		net.sqlcipher.Cursor cursor;
		if (categoryId > 0) {
			final String where = "category_id = ? AND name LIKE ? AND status NOT LIKE ?";
			final String[] whereArgs = new String[]{String.valueOf(categoryId), "title", "deleted"};
			cursor = getDatabase().query(getTableName(), null, where, whereArgs, null, null, null);
		} else {
			final String where = "name LIKE ? AND status NOT LIKE ?";
			final String[] whereArgs = new String[]{"title", "deleted"};
			cursor = getDatabase().query(getTableName(), null, where, whereArgs, null, null, null);
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					PasswordRow row = cursorToRow(cursor);
					if (row != null) nameRows.add(row);
				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor = null;
		}
		
		// Stops here when no title rows were found, so the per-item queries below do not run.
		if (nameRows.size() <= 0) return items;
		
		// Runs one extra query per title row to attach that item's icon row and display row.
		for (PasswordRow row : nameRows) {
			// the row shown next to the title depends on the category
			String showColumn = "username";
			if (1 == row.categoryId
					|| 2 == row.categoryId) {
				showColumn = "username";
			} else if (3 == row.categoryId) {
				showColumn = "holder_name";
			} else if (4 == row.categoryId) {
				showColumn = "card_holder";
			}
			PasswordItem item = new PasswordItem();
			item.nameRow = row;
			
			// If several rows match the same name, the last one read replaces the earlier ones.
			net.sqlcipher.Cursor rowCursor = getDatabase().query(getTableName(), null, "item_id LIKE ? AND (name LIKE ? OR name LIKE ?)", new String[]{row.itemId, "icon", showColumn}, null, null, null);
			if (rowCursor != null) {
				if (rowCursor.moveToFirst()) {
					do {
						PasswordRow itemRow = cursorToRow(rowCursor);
						if (itemRow != null) {
							// Any matched row not named icon must be the display field, since the
							// query only admits those two names.
							if (itemRow.name != null && itemRow.name.equalsIgnoreCase("icon")) {
								item.iconRow = itemRow;
							} else {
								item.showRow = itemRow;
							}
						}
					} while (rowCursor.moveToNext());
				}
				rowCursor.close();
				rowCursor = null;
			}
			items.add(item);
		}
		
		// Runs only after every item has its rows attached.
		for (PasswordItem item : items) {
			item.checkAndSetUploadedStatus();
		}
		
		return items;
	}
	
	/**
	 * Marks every row sharing the item_id, which is the whole item. The fresh last_modified lets
	 * loadModifiedSince pick the change up. Returns true when at least one row changed.
	 */
	public boolean markDeletedByItemId(String itemId) {
		ContentValues values = new ContentValues();
		values.put("status", "deleted");
		values.put("last_modified", System.currentTimeMillis());
		final String where = "item_id LIKE ?";
		return getDatabase().update(getTableName(), values, where, new String[] { itemId }) > 0;
	}
	
	public boolean markDeletedByTextId(String textId) {
		ContentValues values = new ContentValues();
		values.put("status", "deleted");
		values.put("last_modified", System.currentTimeMillis());
		final String where = "text_id LIKE ?";
		return getDatabase().update(getTableName(), values, where, new String[] { textId }) > 0;
	}
	
	/**
	 * Returns null when the item has no non-deleted rows. The display field depends on the
	 * category. For example, a category 3 row named username does not become showRow and goes to
	 * otherRows.
	 */
	public PasswordItem loadItem(String itemId) {
		PasswordItem result = null;
		List<PasswordRow> rows = new ArrayList<PasswordRow>();
		
		net.sqlcipher.Cursor rowCursor = getDatabase().query(getTableName(), null, "item_id LIKE ? AND status NOT LIKE ?", new String[]{itemId, "deleted"}, null, null, null);
		if (rowCursor != null) {
			if (rowCursor.moveToFirst()) {
				do {
					PasswordRow itemRow = cursorToRow(rowCursor);
					if (itemRow != null) {
						rows.add(itemRow);
					}
				} while (rowCursor.moveToNext());
			}
			rowCursor.close();
			rowCursor = null;
		}
		
		if (rows.size() > 0) {
			result = new PasswordItem();
			for (PasswordRow itemRow : rows) {
				if ("title".equalsIgnoreCase(itemRow.name)) {
					result.nameRow = itemRow;
				} else if ("icon".equalsIgnoreCase(itemRow.name)) {
					result.iconRow = itemRow;
				} else if (1 == itemRow.categoryId
						&& "username".equalsIgnoreCase(itemRow.name)) {
					result.showRow = itemRow;
				} else if (3 == itemRow.categoryId
						&& "holder_name".equalsIgnoreCase(itemRow.name)) {
					result.showRow = itemRow;
				} else if (4 == itemRow.categoryId
						&& "card_holder".equalsIgnoreCase(itemRow.name)) {
					result.showRow = itemRow;
				} else if (2 == itemRow.categoryId
						&& "username".equalsIgnoreCase(itemRow.name)) {
					result.showRow = itemRow;
				} else {
					result.otherRows.add(itemRow);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Any exception while reading columns, including a missing column, is logged to Crashlytics
	 * and turned into null.
	 */
	private PasswordRow cursorToRow(net.sqlcipher.Cursor cursor) {
		try {
			PasswordRow row = new PasswordRow();
			row.name = cursor.getString(cursor.getColumnIndex("name"));
			AppUtils.applyEncryptedValue(row, cursor.getString(cursor.getColumnIndex("value")));
			row.type = cursor.getString(cursor.getColumnIndex("type"));
			row.itemId = cursor.getString(cursor.getColumnIndex("item_id"));
			row.categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
			row.isDefault = cursor.getInt(cursor.getColumnIndex("is_default"));
			row.idx = cursor.getInt(cursor.getColumnIndex("idx"));
			
			readInfo(cursor, row);
			
			return row;
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			return null;
		}
	}

	@Override
	protected String getTableName() {
		return "password_row";
	}

}
