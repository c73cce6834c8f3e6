/*
 * Stores file and folder records in an SQLCipher table. It keeps the tree those records form in
 * step with encrypted copies of the files on disk. Each row is keyed by a random UUID text_id, and
 * parent_id holds the parent's text_id, so the tree is walked through text_id lookups rather than
 * numeric ids. An import builds a chain of folder rows from the path prefixes of the source and
 * reuses existing folders through insertFile's parent-and-name match. It then encrypts the file
 * into the app folder under its text_id and saves the row. Deleting and tagging spread down a
 * folder by recursing through getChildren, and many queries leave out rows with status deleted or
 * local_deleted.
 */
package com.belnorex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import com.belnorex.crypto.FileCrypto;
import com.belnorex.crypto.FileUtils;
import com.belnorex.model.SyncedFile;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class SyncedFileDao extends BaseDao {

    /**
     * The database handle goes to BaseDao, and every query here reaches it through getDatabase().
     */
    public SyncedFileDao(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Builds the table schema. Each row's parent_id is filled with the parent's text_id, a UUID
     * string, not with the numeric id column. A root row has a null parent_id and the name "/".
     */
    public static void createTable(SQLiteDatabase db) throws SQLiteException {
        db.execSQL(
                "create table synced_file("
                        + "id integer primary key autoincrement, "
                        + "original_path text," + "text_id text,"
                        + "parent_id text," + "name text,"
                        + "type text,"
                        + "key text," + "iv text," + "status text,created_time integer,last_modified integer,"
                        + "account text,"
                        + "cloud_file_id text,uploading_part text,"
                        + "size " + "integer," + "tag" + " text);");
    }

    @Override
    protected String getTableName() {
        // BaseDao and every query in this class use this name to reach the table.
        return "synced_file";
    }

    private SyncedFile importFile(String filePath,
                                  boolean synced, boolean forceCopy) throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException {
        // Passes filePath as both the source and the stored original path. The synced flag it
        // receives is not passed on, and false goes in its place.
        return importEncrypted(filePath, filePath, false, forceCopy);
    }

    /**
     * Inserts a row unless a row with the same parent_id and name already exists. In that case the
     * caller's object takes the stored id, textId and parentId. Unlike upsert, size is not put
     * into the values here.
     */
    private long insertFile(SyncedFile file) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("original_path", file.originalPath);
        initialValues.put("parent_id", file.parentId);
        initialValues.put("name", file.name);
        initialValues.put("type", file.type);
        initialValues.put("key", file.key);
        initialValues.put("iv", file.iv);
        // fillValues adds its columns to the same ContentValues before the lookup, so a fresh
        // insert carries both sets of columns.
        fillValues(initialValues, file);
        long fileId;
        String query = String.format(
                "SELECT * FROM %s WHERE %s LIKE ? AND %s LIKE ?",
                new Object[]{getTableName(), "parent_id",
                        "name"});
        // The match uses LIKE, which SQLite compares case-insensitively for ASCII letters. For
        // example, an existing folder "DCIM" under the same parent matches a new "dcim", and that
        // existing row is reused.
        Cursor cursor = getDatabase().rawQuery(query, new String[]{String.valueOf(file.parentId), file.name});
        if (cursor != null) {
            // A count of zero means no folder or file of that name exists under this parent, so
            // the row is inserted and the generated row id is written back to the object.
            if (cursor.getCount() < 1) {
                fileId = getDatabase().insert(getTableName(), null, initialValues);
                file.id = fileId;
            } else {
                if (cursor.moveToFirst()) {
                    SyncedFile existed = readFile(cursor);
                    // Check status, if status of this file is deleted it may be not deleted yet
                    // update status to active
                    if(existed.status != null
                            && (existed.status.equals("deleted") || existed.status.equals("local_deleted"))){
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("status", "active");
                        updateValues.put("last_modified", Long.valueOf(System.currentTimeMillis()));
                        getDatabase().update(getTableName(), updateValues, "text_id=?",
                                new String[]{existed.textId});
                    }
                    // Copying the stored textId onto the object matters to the callers that build
                    // folder chains. The next folder or file then uses the existing folder's
                    // text_id as its parent_id.
                    file.id = existed.id;
                    file.textId = existed.textId;
                    file.parentId = existed.parentId;
                }
                // For a reused row the return value is the existing positive id, so callers that
                // test for a result above zero treat reuse as success.
                fileId = file.id;
            }
            cursor.close();
        } else {
            fileId = getDatabase().insert(getTableName(), null, initialValues);
            file.id = fileId;
        }
        return fileId;
    }

    /**
     * Finds the first row that has a null parent_id, the name "/" and a status other than deleted
     * or local_deleted. Returns null when there is no such row or the query throws.
     */
    private SyncedFile findRoot() {
        String query = String
                .format("SELECT * FROM %s "
                                + "WHERE %s != '%s' AND %s != '%s' AND"
                                + " %s IS NULL AND %s LIKE '%s'",
                        new Object[]{getTableName(),
                                "status",
                                "deleted", "status", "local_deleted",
                                "parent_id", "name", "/"});
        Cursor cursor = null;
        if (query != null)
            try {
                cursor = getDatabase().rawQuery(query, null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        SyncedFile root = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                root = readFile(cursor);
            cursor.close();
        }
        return root;
    }

    /**
     * Builds the "/" folder with a null parent and a random text_id, then saves it through upsert.
     * Returns null if save reports zero or less.
     */
    private SyncedFile createRoot() {
        SyncedFile root = new SyncedFile();
        root.originalPath = "/";
        root.type = "folder";
        root.textId = UUID.randomUUID().toString();
        root.parentId = null;
        root.name = "/";
        root.status = "active";
        root.createdTime = root.lastModified = System.currentTimeMillis();
        long id = save(root);
        if (id > 0)
            return root;
        return null;
    }

    /**
     * Looks up a row by text_id using LIKE, so the match is case-insensitive for ASCII letters and
     * ignores status. Returns the first match, or null when nothing matches.
     */
    public SyncedFile findByTextId(String text_id) {
        Cursor cursor = null;
        String query = String.format("SELECT * FROM %s WHERE %s LIKE ?", new String[]{getTableName(), "text_id"});
        cursor = getDatabase().rawQuery(query, new String[]{String.valueOf(text_id)});
        SyncedFile syncedFile = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                syncedFile = readFile(cursor);
            }
            cursor.close();
        }
        return syncedFile;
    }

    /**
     * Recomputes original_path for every non-deleted descendant from this folder's current path,
     * and saves each one with a new last_modified. For example, folder "/a/b" with a child "c"
     * gives the child the path "/a/b/c". If "c" is a folder, its own children then become
     * "/a/b/c/x".
     */
    public void updateChildPaths(SyncedFile oldFile) {
        if (oldFile.isFolder()) {
            List<SyncedFile> children = getChildren(oldFile.textId);
            for (SyncedFile file : children) {
                file.originalPath = oldFile.originalPath.concat("/").concat(file.name);
                file.lastModified = System.currentTimeMillis();
                long saveResult = save(file);
                // The recursion only goes into a child folder whose save reported success, so that
                // the grandchildren are built from a path that was actually stored.
                if (file.isFolder() && saveResult > 0)
                    updateChildPaths(file);
            }
        }
    }

    /**
     * With no root row, this creates one and then the chain of folders for the external storage
     * path, and returns the deepest of them. Otherwise it returns the existing root or the folder
     * reached by skipping down through single-folder levels.
     */
    public SyncedFile getRootFolder() {
        SyncedFile root = findRoot();
        if (root == null)
            return ensureExternalFolders(createRoot());
        else
            return descendSingleFolder(root);
    }

    /**
     * Returns rows with status active, uploading or error, ordered by size from smallest to
     * largest. A query exception gives back an empty list.
     */
    public List<SyncedFile> getActiveFiles() {
        List<SyncedFile> files = new ArrayList<SyncedFile>();
        String query = String
                .format("SELECT * FROM %s " + "WHERE %s = '%s' OR %s = '%s' "
                                + "OR %s = '%s' " + "ORDER BY %s ASC",
                        new Object[]{getTableName(), "status", "active",
                                "status",
                                "uploading", "status", "error", "size"});
        Cursor cursor = null;
        if (query != null)
            try {
                cursor = getDatabase().rawQuery(query, null);
            } catch (Exception e) {
                e.printStackTrace();
                return files;
            }
        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    SyncedFile sf = readFile(cursor);
                    files.add(sf);
                } while (cursor.moveToNext());
            cursor.close();
        }
        return files;
    }

    /**
     * Applies the only upgrade here, which runs only when going from a version below 2 to exactly
     * 2. It adds created_time and fills it from last_modified so that existing rows get a usable
     * creation time. Returns true only when that upgrade ran.
     */
    public static boolean migrate(SQLiteDatabase db, int newVersion) {
        if (db.getVersion() < 2 && newVersion == 2) {
            db.execSQL("ALTER TABLE synced_file ADD COLUMN created_time INTEGER");
            db.execSQL("UPDATE synced_file SET created_time = last_modified");
            return true;
        }
        return false;
    }

    /**
     * Returns rows that are uploaded or deleted and whose last_modified is strictly greater than
     * l. Locale.US keeps the %d number in plain ASCII digits inside the SQL.
     */
    public List<SyncedFile> getFilesModifiedAfter(long l) {
        List<SyncedFile> files = new ArrayList<SyncedFile>();
        String query = String
                .format(Locale.US,
                        "SELECT * FROM %s WHERE (%s = '%s' OR %s = '%s') AND %s > %d",
                        new Object[]{getTableName(), "status", "uploaded",
                                "status", "deleted", "last_modified", l});
        Cursor cursor = null;
        if (query != null)
            try {
                cursor = getDatabase().rawQuery(query, null);
            } catch (Exception e) {
                e.printStackTrace();
                return files;
            }
        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    SyncedFile sf = readFile(cursor);
                    files.add(sf);
                } while (cursor.moveToNext());
            cursor.close();
        }
        return files;
    }

    // Walks down through folders whose only child is a folder, stopping at the external storage folder
    private SyncedFile descendSingleFolder(SyncedFile original) {
        // The external storage folder is the lowest stop. Even if it holds only one subfolder, the
        // walk ends here.
        if ("folder".equalsIgnoreCase(original.type) && original.originalPath != null && original.originalPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return original;
        }
        List<SyncedFile> children = getChildren(original.textId);
        // Goes down only when there is exactly one non-deleted child and it is a folder. For
        // example, with "/" → "storage" → "emulated", each holding a single folder, the walk
        // continues until a folder has zero or several children, or is the external storage
        // folder.
        if (children.size() == 1 && children.get(0).type != null
                && children.get(0).type.equalsIgnoreCase("folder"))
            return descendSingleFolder(children.get(0));
        else
            return original;
    }

    /**
     * Imports a file, or every file under a directory tree by depth-first recursion. Returns only
     * the records that imported successfully.
     */
    public List<SyncedFile> importPath(String filePath,
                                       boolean synced, boolean forceCopy) {
        List<SyncedFile> files = new ArrayList<SyncedFile>();
        File file = new File(filePath);
        if (file.isDirectory()) {
            File[] childList = file.listFiles();
            if (childList != null && childList.length > 0) {
                for (File child : childList) {
                    files.addAll(importPath(child.getAbsolutePath(),
                            synced, forceCopy));
                }
            }
            // The directory is deleted after its children are processed. File.delete only removes
            // a directory once it is empty, so a directory still holding a file that failed to
            // import is left in place.
            if (forceCopy)
                file.delete();
        } else {
            // Crypto, I/O and state exceptions are printed and the file is skipped, so one failure
            // does not stop the rest of the tree.
            try {
                SyncedFile f = importFile(filePath, synced,
                        forceCopy);
                if (f != null)
                    files.add(f);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return files;
    }

    /**
     * Moves only the direct children from one parent text_id to another and stamps them with the
     * current time. Returns the number of rows changed. Deeper descendants keep their parent_id
     * because they point at the children, which keep their own text_id.
     */
    public int reparentChildren(String oldTextId,
                                String newTextId) {
        ContentValues values = new ContentValues();
        values.put("parent_id", newTextId);
        values.put("last_modified", Long.valueOf(System.currentTimeMillis()));
        int children = getDatabase().update(getTableName(), values, "parent_id=?",
                new String[]{oldTextId});
        return children;
    }

    /**
     * Creates or reuses a folder row for each path prefix of the external storage directory. Each
     * folder is chained under the one before it, starting from root, and the deepest folder is
     * returned.
     */
    private SyncedFile ensureExternalFolders(SyncedFile root) {
        SyncedFile parent = root;
        try {
            List<String> paths = FileUtils.getPathPrefixes(
                    Environment.getExternalStorageDirectory().getAbsolutePath());
            // All folder inserts share one transaction. The transaction is marked successful only
            // when every insert succeeded, and endTransaction in the finally block commits or
            // rolls back accordingly.
            boolean insertError = false;
            getDatabase().beginTransaction();
            for (String path : paths) {
                SyncedFile folder = new SyncedFile();
                File f = new File(path);
                folder.originalPath = path;
                folder.type = "folder";
                folder.textId = UUID.randomUUID().toString();
                // parent.textId may be an existing folder's id, because insertFile copies it onto
                // the object when the name already exists under that parent.
                folder.parentId = parent.textId;
                folder.name = f.getName();
                folder.status = "active";
                folder.createdTime = folder.lastModified = System.currentTimeMillis();
                long saved = insertFile(folder);
                if (saved < 1) {
                    insertError = true;
                    break;
                }
                parent = folder;
            }
            if (!insertError) {
                getDatabase().setTransactionSuccessful();
            }
            return parent;
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Renames a row and rebuilds its original_path from the directory that holds the old path. For
     * example, "/sdcard/a.txt" renamed to "b.txt" gives "/sdcard/b.txt". Descendants' paths are
     * left alone here; updateChildPaths rebuilds them from this object's path.
     */
    public int rename(SyncedFile file, String newName) {
        String newOriginalPath = file
                .originalPath;
        ContentValues cv = new ContentValues();
        cv.put("name", newName);
        File originalFile = new File(file.originalPath);
        File parentFile = originalFile.getParentFile();
        // A path with no parent directory keeps its original_path, and only the name column
        // changes.
        if (parentFile != null) {
            newOriginalPath = parentFile.getAbsolutePath() + "/"
                    + newName;
            cv.put("original_path", newOriginalPath);
        }
        cv.put("last_modified", Long.valueOf(System.currentTimeMillis()));
        int updates;
        try {
            getDatabase().beginTransaction();
            updates = getDatabase().update(getTableName(), cv, "text_id=?",
                    new String[]{String.valueOf(file.textId)});
            // The transaction is marked successful even when no row matched. The in-memory object
            // is only changed when at least one row was updated.
            getDatabase().setTransactionSuccessful();
            if (updates > 0) {
                file.name = newName;
                file.originalPath = newOriginalPath;
            }
            return updates;
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Overwrites every column of the row currently stored under oldTextId with the object's
     * values. Matching on oldTextId rather than file.textId lets a caller pass the id the row had
     * before. Returns the number of rows updated.
     */
    public int updateFile(SyncedFile file, String oldTextId) {
        ContentValues cv = new ContentValues();
        cv.put("original_path", file.originalPath);
        cv.put("parent_id", file.parentId);
        cv.put("name", file.name);
        cv.put("type", file.type);
        cv.put("key", file.key);
        cv.put("iv", file.iv);
        cv.put("size", file.size);
        fillValues(cv, file);
        return getDatabase().update(getTableName(), cv, "text_id=?",
                new String[]{oldTextId});
    }

    /** Imports a local file into the encrypted database, creating the needed folders
     * @param filePath - path of the file to encrypt
     * @param originalPath - actual filesystem path and filename stored for the file
     * @param synced - not used
     * @param forceCopy - deletes the source file after a successful import
     */
    public SyncedFile importEncrypted(String filePath, String originalPath,
                                      boolean synced, boolean forceCopy) throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException {
        try {
            // One transaction covers the root, the folder chain and the file row. A thrown
            // exception, or an early return, ends it without success and rolls those rows back.
            getDatabase().beginTransaction();
            SyncedFile root = findRoot();
            if (root == null)
                root = createRoot();
            if (root == null)
                throw new IOException("Can not create Root Folder!!!");
            SyncedFile parent = root;

            // Folders come from the prefixes of the original path's parent directory, not from the
            // source path. The stored tree therefore mirrors where the file claims to live, even
            // when the bytes are read from elsewhere.
            List<String> paths = FileUtils.getPathPrefixes(new File(originalPath).getParent());
            boolean insertError = false;
            for (String path : paths) {
                SyncedFile folder = new SyncedFile();
                File f = new File(path);
                folder.originalPath = path;
                folder.type = "folder";
                folder.textId = UUID.randomUUID().toString();
                folder.parentId = parent.textId;
                folder.name = f.getName();
                folder.status = "active";
                folder.createdTime = folder.lastModified = System.currentTimeMillis();
                long saved = insertFile(folder);
                // A failed folder insert aborts the import with an IOException before any
                // encryption happens.
                if (saved < 1) {
                    insertError = true;
                    break;
                }
                parent = folder;
            }

            if (insertError) {
                throw new IOException("Insert data failed!!!");
            }
            SyncedFile nfile = new SyncedFile();
            File source = new File(filePath);
            nfile.originalPath = originalPath;
            // Each file gets its own key and IV from generateId. The IV string is passed to
            // encryption as bytes in the platform default charset.
            nfile.iv = generateId();
            nfile.key = generateId();
            nfile.textId = UUID.randomUUID().toString();
            nfile.parentId = parent.textId;
            String originalFilename = new File(originalPath).getName();
            nfile.name = originalFilename;
            // size records the plaintext length of the source file, measured before encryption.
            nfile.size = source.length();
            nfile.status = "active";
            nfile.createdTime = nfile.lastModified = System.currentTimeMillis();
            // The ciphertext is named by the new row's textId, so the file on disk and the row are
            // linked only through that id; the row is saved after encryption, and if the save
            // fails the encrypted file is removed and null is returned.
            File encrypted = FileCrypto.encrypt(source, FileUtils.getAppFolderPath().concat("/").concat(nfile.textId), nfile.key, nfile.iv.getBytes());
            long fileId = save(nfile);
            if (fileId > 0) {
                // Everything OK, commit transaction
                getDatabase().setTransactionSuccessful();
                // Remove source file if needed
                if (forceCopy) {
                    // The source is deleted only after the row is saved and the transaction is
                    // marked successful.
                    source.delete();
                }
            } else {
                // When the row could not be saved, the encrypted file is removed so that no
                // ciphertext is left on disk without a row.
                encrypted.delete();
                return null;
            }
            return nfile;
        } finally {
            getDatabase().endTransaction();
        }
    }


    /**
     * Returns the direct children of a parent text_id, matched exactly, that are not deleted or
     * local_deleted. A null parentId is passed as the text "null". A query exception gives back an
     * empty list.
     */
    public List<SyncedFile> getChildren(String parentId) {
        Cursor cursor = null;
        List<SyncedFile> children = new ArrayList<SyncedFile>();
        String query = String
                .format("SELECT * FROM %s WHERE %s = ? "
                                + " AND %s != '%s' AND %s != '%s'",
                        new Object[]{getTableName(), "parent_id",
                                "status", "deleted",
                                "status", "local_deleted"});
        if (query != null)
            try {
                cursor = getDatabase().rawQuery(query, new String[]{String.valueOf(parentId)});
            } catch (Exception e) {
                e.printStackTrace();
                return children;
            }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    children.add(readFile(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return children;
    }

    /**
     * Always overwrites an existing row with the same text_id. Returns the new row id on insert,
     * or the number of updated rows on update, so callers only rely on the value being above zero.
     */
    public long save(SyncedFile file) {
        return upsert(file, true);
    }

    /**
     * Counts rows changed after timestamp whose status is neither uploaded nor deleted, such as
     * active or local_deleted. Returns true when there are none. A null cursor also gives true.
     */
    public boolean hasNoChangesSince(long timestamp) {
        String query = String.format(Locale.US,
                "SELECT count(*) FROM %s WHERE %s NOT LIKE '%s' AND %s NOT LIKE '%s' AND %s > %d",
                new Object[]{getTableName(),
                        "status", "uploaded",
                        "status", "deleted",
                        "last_modified", timestamp});
        Cursor cursor = getDatabase().rawQuery(query, null);
        if (cursor != null) {
            int itemCount = 0;
            try {
                if (cursor.moveToFirst())
                    itemCount = cursor.getInt(0);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return itemCount < 1;

        } else {
            if (cursor != null)
                cursor.close();
        }
        return true;
    }

    /**
     * Counts rows that are not deleted or local_deleted and are not folders. A row with a null
     * type counts as a file, which is why the IS NULL test is needed: NOT LIKE alone returns NULL
     * for it, and the row would drop out.
     */
    public int countFiles() {
        String query = String
                .format(Locale.US,
                        "SELECT count(*) FROM %s "
                                + "WHERE %s NOT LIKE '%s' AND "
                                + "%s NOT LIKE '%s' AND "
                                + "(%s IS NULL OR %s NOT LIKE '%s')",
                        new Object[]{getTableName(),
                                "status",
                                "deleted", "status", "local_deleted",
                                "type",
                                "type", "folder"});
        Cursor cursor = getDatabase().rawQuery(query, null);
        int count = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    count = cursor.getInt(0);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return count;

        } else {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Builds a path from the root down to start by walking parent_id links upwards. For example,
     * with root "/", "/" → a → b → c, starting at c gives "/a/b/c", and starting at the root
     * itself gives "/".
     */
    public String getRelativePath(SyncedFile start) {
        SyncedFile root = findRoot();
        if (start.textId.equalsIgnoreCase(root.textId))
            return root.name;
        String relative = "/".concat(start.name);
        SyncedFile parent = getByTextId(start.parentId);
        if (parent != null && parent.textId.equalsIgnoreCase(root.textId))
            return relative;
        // The walk also stops when a parent row cannot be found, so a broken chain yields the path
        // collected so far.
        while (parent != null && !parent.textId.equalsIgnoreCase(root.textId)) {
            relative = "/".concat(parent.name).concat(relative);
            parent = getByTextId(parent.parentId);
        }
        return relative;
    }

    /**
     * Creates a folder under the given parent. Because insertFile reuses a same-named folder under
     * that parent, this may return an object that carries an existing row's id and textId, revived
     * to active if it was deleted. Returns null only when the insert fails.
     */
    public SyncedFile createFolder(String parentId, String path) {
        SyncedFile folder = new SyncedFile();
        File f = new File(path);
        folder.originalPath = path;
        folder.type = "folder";
        folder.textId = UUID.randomUUID().toString();
        folder.parentId = parentId;
        folder.name = f.getName();
        folder.status = "active";
        folder.createdTime = folder.lastModified = System.currentTimeMillis();
        long saved = insertFile(folder);
        if (saved > 0)
            return folder;
        else
            return null;
    }

    /**
     * Matches by text_id. A new id is inserted. An existing row is updated when forceUpdate is
     * set, or when the incoming lastModified is strictly newer than the stored one. Otherwise
     * nothing is written and -1 is returned.
     */
    private long upsert(SyncedFile file, boolean forceUpdate) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("original_path", file.originalPath);
        initialValues.put("parent_id", file.parentId);
        initialValues.put("name", file.name);
        initialValues.put("type", file.type);
        initialValues.put("key", file.key);
        initialValues.put("iv", file.iv);

        initialValues.put("size", file.size);
        fillValues(initialValues, file);

        long fileId = -1;
        String query = String.format("SELECT * FROM %s WHERE %s=?", getTableName(), "text_id");
        Cursor cursor = getDatabase().rawQuery(query, new String[]{String.valueOf(file.textId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    SyncedFile existed = readFile(cursor);
                    // The stored id, textId and parentId are copied onto the object after the
                    // values were built, so the write uses the values collected above.
                    file.id = existed.id;
                    file.textId = existed.textId;
                    file.parentId = existed.parentId;
                    if (forceUpdate || existed.lastModified < file.lastModified) {
                        fileId = getDatabase().update(getTableName(), initialValues, "text_id=?",
                                new String[]{file.textId});
                    }
                }
            } else {
                fileId = getDatabase().insert(getTableName(), null, initialValues);
                file.id = fileId;
            }
            cursor.close();
        } else {
            fileId = getDatabase().insert(getTableName(), null, initialValues);
            file.id = fileId;
        }
        return fileId;
    }

    /**
     * Merges a batch with forceUpdate off, so a file replaces a stored row only when it is newer.
     * For example, stored last_modified 100 against incoming 150 updates the row, while incoming
     * 100 is skipped. Only inserted or updated files are returned.
     */
    public List<SyncedFile> upsertAll(List<SyncedFile> files) {
        List<SyncedFile> savedFiles = new ArrayList<SyncedFile>();
        for (SyncedFile file : files) {
            if (upsert(file, false) > 0)
                savedFiles.add(file);
        }
        return savedFiles;
    }

    /**
     * Returns rows whose original_path matches path and whose text_id does not match excluding.
     * Both are LIKE patterns, so % or _ inside them act as wildcards and ASCII case is ignored.
     */
    public List<SyncedFile> findByPathExcluding(String path,
                                                String excluding) {
        List<SyncedFile> synced = new ArrayList<SyncedFile>();
        Cursor cursor = null;
        String query = String.format(
                "SELECT * FROM %s WHERE %s LIKE ? AND %s NOT LIKE ?",
                new Object[]{getTableName(),
                        "original_path", "text_id"});
        if (query != null)
            try {
                cursor = getDatabase().rawQuery(query, new String[]{path, String.valueOf(excluding)});
            } catch (Exception e) {
                e.printStackTrace();
                return synced;
            }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    synced.add(readFile(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return synced;
    }

    /**
     * Finds rows that are not deleted or local_deleted where either the name contains the key and
     * there is no tag, or the tag equals the key under LIKE. For example, the key "tax" binds
     * "%tax%" to the name test and "tax" to the tag test. Results are newest first.
     */
    public List<SyncedFile> search(String searchKey, int offset, int limit) {

        List<SyncedFile> syncedFiles = new ArrayList<SyncedFile>();
        try {
            Cursor cursor = null;
            String selection = "name LIKE ? AND (tag IS NULL OR tag LIKE '')";
            selection = "(" + selection + ") OR (tag LIKE ?)";
            selection = "(" + selection + ") AND (" + "status".concat(" NOT LIKE '")
                    .concat("deleted").concat("'").concat(" AND ").concat("status").concat(" NOT LIKE '")
                    .concat("local_deleted").concat("'") + ")";
            String[] selectionArgs = new String[]{"%" + searchKey + "%", String.valueOf(searchKey)};
            String orderBy = "last_modified".concat(" desc");
            // The "offset, limit" form is SQLite's LIMIT syntax, which skips offset rows. A limit
            // below 1 drops the clause, so offset is then ignored and all matches come back.
            String limitVal = offset + ", " + limit;
            cursor = getDatabase().query(getTableName(), null, selection, selectionArgs, null, null, orderBy, limit < 1 ? null : limitVal);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        syncedFiles.add(readFile(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return syncedFiles;
    }

    /**
     * Marks a row as uploading and stores recordId in the account column along with the part being
     * sent. last_modified is left unchanged. Returns the number of rows updated.
     */
    public int markUploading(String textId, String recordId,
                             String filePart) {
        ContentValues values = new ContentValues();
        values.put("status", "uploading");
        values.put("account", recordId);
        values.put("uploading_part", filePart);
        int updates = getDatabase().update(getTableName(), values, "text_id=?",
                new String[]{textId});
        return updates;
    }

    /**
     * Returns folder rows of any status, deleted ones included, whose last_modified is strictly
     * after l.
     */
    public List<SyncedFile> getFoldersModifiedAfter(long l) {
        List<SyncedFile> files = new ArrayList<SyncedFile>();
        String query = String.format(Locale.US,
                "SELECT * FROM %s WHERE %s LIKE '%s' AND %s > %d", new Object[]{
                        getTableName(), "type", "folder",
                        "last_modified", l});
        Cursor cursor = null;
        if (query != null)
            try {
                cursor = getDatabase().rawQuery(query, null);
            } catch (Exception e) {
                e.printStackTrace();
                return files;
            }
        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    SyncedFile sf = readFile(cursor);
                    files.add(sf);
                } while (cursor.moveToNext());
            cursor.close();
        }
        return files;
    }

    /**
     * Removes the row, then its encrypted file in the app folder (named by text_id) and its temp
     * copy (named by file name). For a folder the same is then done for each child. Children whose
     * status is deleted or local_deleted are not reached, since getChildren leaves them out.
     */
    public int deletePermanently(SyncedFile file) {
        int deletedItems = getDatabase().delete(getTableName(), "text_id LIKE ?",
                new String[]{file.textId});
        // Files on disk are only touched when a row was actually deleted, so a second call for the
        // same record returns 0 and does nothing.
        if (deletedItems > 0) {
            File actualFile = new File(FileUtils.getAppFolderPath(),
                    file.textId);
            actualFile.delete();
            File tempFile = new File(FileUtils.tempDir, file.name);
            tempFile.delete();

            if (file.type != null
                    && file.type.equalsIgnoreCase("folder")) {
                List<SyncedFile> children = getChildren(file.textId);
                for (SyncedFile f : children) {
                    deletePermanently(f);
                }
            }
        }
        return deletedItems;
    }

    /**
     * Soft-deletes the row as local_deleted or deleted, removes its encrypted and temp files, and
     * then repeats this for each child of a folder. The children are still found after the parent
     * is marked, because getChildren filters on each child's own status.
     */
    public int markDeleted(SyncedFile file, boolean localOnly) {
        ContentValues values = new ContentValues();
        if (localOnly) {
            values.put("status", "local_deleted");
        } else {
            values.put("status", "deleted");
        }
        values.put("last_modified", Long.valueOf(System.currentTimeMillis()));
        int updates = getDatabase().update(getTableName(), values, "text_id LIKE ?",
                new String[]{file.textId});
        if (updates > 0) {
            File actualFile = new File(FileUtils.getAppFolderPath(),
                    file.textId);
            actualFile.delete();
            File tempFile = new File(FileUtils.tempDir, file.name);
            tempFile.delete();
            if (file.type != null
                    && file.type.equalsIgnoreCase("folder")) {
                List<SyncedFile> children = getChildren(file.textId);
                for (SyncedFile f : children) {
                    markDeleted(f, localOnly);
                }
            }
        }
        return updates;
    }

    /**
     * Sets the tag on the row and, for a folder, on every non-deleted descendant. The in-memory
     * object is only changed once its row is updated. The new last_modified makes the change newer
     * for upsertAll comparisons.
     */
    public int setTag(SyncedFile file, String tagStr) {
        ContentValues values = new ContentValues();
        values.put("tag", tagStr);
        values.put("last_modified", Long.valueOf(System.currentTimeMillis()));
        int updates = getDatabase().update(getTableName(), values, "text_id LIKE ?",
                new String[]{file.textId});
        if (updates > 0) {
            file.tag = tagStr;
            if (file.type != null
                    && file.type.equalsIgnoreCase("folder")) {
                List<SyncedFile> children = getChildren(file.textId);
                for (SyncedFile f : children) {
                    setTag(f, tagStr);
                }
            }
        }
        return updates;
    }

    /**
     * Exact-match lookup by text_id that ignores status. Returns null for a null or empty id, a
     * missing row, or a query error.
     */
    public SyncedFile getByTextId(String textId) {
        Cursor cursor = null;
        SyncedFile syncedFile = null;
        if (textId != null && textId.length() > 0) {
            String query = String.format("SELECT * FROM %s WHERE %s=?", getTableName(), "text_id");
            if (query != null)
                try {
                    cursor = getDatabase().rawQuery(query, new String[]{textId});
                } catch (Exception e) {
                    e.printStackTrace();
                    return syncedFile;
                }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    syncedFile = readFile(cursor);
                }
                cursor.close();
            }
        }
        return syncedFile;
    }

    /**
     * Maps the columns shared with the insert and update paths here and leaves the remaining
     * fields to readInfo. A missing size column reads as 0 through getLong on SQLite's null.
     */
    private SyncedFile readFile(Cursor cursor) {
        SyncedFile sf = new SyncedFile();
        sf.id = cursor.getLong(cursor.getColumnIndex("id"));
        sf.originalPath = cursor.getString(cursor
                .getColumnIndex("original_path"));
        sf.parentId = cursor.getString(cursor.getColumnIndex("parent_id"));
        sf.key = cursor.getString(cursor.getColumnIndex("key"));
        sf.iv = cursor.getString(cursor.getColumnIndex("iv"));
        sf.name = cursor.getString(cursor.getColumnIndex("name"));
        sf.type = cursor.getString(cursor.getColumnIndex("type"));
        sf.size = cursor.getLong(cursor.getColumnIndex("size"));
        readInfo(cursor, sf);
        return sf;
    }

}
