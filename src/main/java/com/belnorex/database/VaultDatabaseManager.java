/*
 * Manages two encrypted databases in the app folder, a local vault and a cloud copy, opening,
 * creating, migrating, rekeying and closing them behind one shared instance. The local password is
 * remembered when the local database opens, is created or is rekeyed. createCloudDatabase and
 * reopenCloudDatabase reuse that password, so the local database must be handled first. Opening an
 * existing file runs migrate, which brings the schema to version 3 inside one transaction, while
 * newly created files are stamped version 3 and given both tables directly. closeAll runs before
 * clearAll removes the files.
 */
package com.belnorex.database;

import android.content.Context;

import com.belnorex.BigDApp;
import com.belnorex.crypto.FileUtils;
import com.belnorex.data.PasswordRowDao;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.license.Logger;
import com.belnorex.sync.SyncManager;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class VaultDatabaseManager {
    private static final String TAG = VaultDatabaseManager.class.getSimpleName();
    private static final String LOCAL_DATABASE_FILE = "local_vault.db";
    private static final String CLOUD_DATABASE_FILE = "cloud_vault.db";
    /**
     * The schema version that migrate and both create methods write into each file.
     */
    private static final int DATABASE_VERSION = 3;

    private static VaultDatabaseManager instance;
    /**
     * Holds the local database's password as last opened, created or changed. openCloudDatabase
     * and changeCloudPassword leave it untouched.
     */
    private String password;
    private SQLiteDatabase localDatabase;
    private SQLiteDatabase cloudDatabase;

    private VaultDatabaseManager() {
    }

    /**
     * Creates both tables on a freshly created file and quietly skips null or closed handles.
     */
    private static void prepareDatabase(SQLiteDatabase database) throws SQLiteException {
        if (database == null || !database.isOpen())
            return;
        SyncedFileDao.createTable(database);
        PasswordRowDao.createTable(database);
    }

    /**
     * Rekeys the open local database and keeps the new password for later cloud calls. Returns
     * false if the database is closed or rekeying throws.
     */
    public boolean changeLocalPassword(String password) {
        try {
            if (localDatabase != null && localDatabase.isOpen()) {
                localDatabase.changePassword(password);
                this.password = password;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates the local file only when none exists. An empty leftover file is deleted first, and a
     * non-empty file makes the method return false without opening it. If a local handle is
     * already open, it is reused instead of opening the file. On success the version is set to 3,
     * the tables are created and the password is kept, while any exception returns false.
     */
    public boolean createLocalDatabase(String password) {
        File file = new File(FileUtils.getAppFolderPath(), LOCAL_DATABASE_FILE);
        if (file.exists() && file.length() < 1)
            file.delete();
        if (!file.exists() || file.length() < 1) {
            try {
                if (localDatabase == null || !localDatabase.isOpen()) {
                    localDatabase = SQLiteDatabase.openOrCreateDatabase(file, password, null);
                    localDatabase.setVersion(DATABASE_VERSION);
                }
                if (localDatabase != null && localDatabase.isOpen())
                    this.password = password;
                prepareDatabase(localDatabase);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    private void closeLocalDatabase() {
        if (localDatabase != null && localDatabase.isOpen())
            localDatabase.close();
        localDatabase = null;
    }

    /**
     * Closes both handles first, then deletes the cloud and local files without checking either
     * result.
     */
    public void clearAll(String password) {
        closeAll();
        File cloudFile = new File(getCloudDatabasePath());
        cloudFile.delete();
        File localFile = new File(getLocalDatabasePath());
        localFile.delete();
    }

    /**
     * Removes the vault's content: its encrypted files and the sync state that refers to them.
     */
    public static void clearData() {
        FileUtils.deleteRecursively(new File(FileUtils.getAppFolderPath()));
        SyncManager.logout();
    }

    /**
     * Records the account the vault now syncs with.
     */
    public void setAccountEmail(String email) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        BigDApp.getInstance().getSharedPreferences("vault_pref", Context.MODE_PRIVATE).edit()
                .putString("account_email", email).apply();
    }

    public static boolean deleteCloudDatabase() {
        File cloudFile = new File(getCloudDatabasePath());
        return cloudFile.delete();
    }

    public static boolean deleteLocalDatabase() {
        File localFile = new File(FileUtils.getAppFolderPath().concat("/").concat(LOCAL_DATABASE_FILE));
        return localFile.delete();
    }

    public static String getCloudDatabasePath() {
        return FileUtils.getAppFolderPath().concat("/").concat(CLOUD_DATABASE_FILE);
    }

    public static VaultDatabaseManager getInstance() {
        if (instance == null)
            instance = new VaultDatabaseManager();
        return instance;
    }

    public static String getLocalDatabasePath() {
        return FileUtils.getAppFolderPath().concat("/").concat(LOCAL_DATABASE_FILE);
    }

    /**
     * A zero-length file counts as absent, which matches createLocalDatabase deleting such a file.
     */
    public static boolean hasLocalDatabase() {
        File file = new File(FileUtils.getAppFolderPath().concat("/").concat(LOCAL_DATABASE_FILE));
        return file.exists() && file.length() > 0;
    }

    public boolean isLocalOpen() {
        return localDatabase != null && localDatabase.isOpen();
    }

    /**
     * Opens the existing local file read-write, migrates it and then stores the password. An
     * already open handle is reused and reported as open whatever password is passed. A wrong
     * password, a missing file or a failed migration ends in the catch and returns false.
     */
    public boolean openLocalDatabase(String password) {
        try {
            if (localDatabase == null || !localDatabase.isOpen()) {
                localDatabase = SQLiteDatabase.openDatabase(FileUtils.getAppFolderPath().concat("/").concat(LOCAL_DATABASE_FILE), password, null,
                        SQLiteDatabase.OPEN_READWRITE);
                migrate(localDatabase);
                if (localDatabase != null && localDatabase.isOpen())
                    this.password = password;
            }
            return localDatabase != null && localDatabase.isOpen();

        } catch (Exception e) {
            e.printStackTrace();
            // Closes a handle that opened but then failed during migrate. The field still holds
            // it, closed.
            if (localDatabase != null && localDatabase.isOpen())
                localDatabase.close();
        }
        return false;
    }

    /**
     * If the local database is not open yet, verifying means opening it, and it stays open on
     * success. Any Throwable returns false.
     */
    public boolean verifyLocalPassword(String password) {
        try {
            if (localDatabase != null && localDatabase.isOpen()) {
                // Probe the password with a separate read-only handle, closed once it has opened
                SQLiteDatabase tempDat = SQLiteDatabase.openDatabase(
                        FileUtils.getAppFolderPath().concat("/").concat(LOCAL_DATABASE_FILE),
                        password,
                        null,
                        SQLiteDatabase.OPEN_READONLY);

                boolean isOpen = tempDat.isOpen();
                tempDat.close();
                return isOpen;
            } else
                return openLocalDatabase(password);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works like openLocalDatabase for the cloud file, but the password passed in is not kept in
     * the password field.
     */
    public boolean openCloudDatabase(String password) {
        try {
            if (cloudDatabase == null || !cloudDatabase.isOpen()) {
                cloudDatabase = SQLiteDatabase.openDatabase(FileUtils.getAppFolderPath().concat("/").concat(CLOUD_DATABASE_FILE), password, null,
                        SQLiteDatabase.OPEN_READWRITE);
                migrate(cloudDatabase);
            }
            return cloudDatabase != null && cloudDatabase.isOpen();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rekeys only the cloud file, while the stored password stays the local one that
     * reopenCloudDatabase and createCloudDatabase use.
     */
    public boolean changeCloudPassword(String password) {
        try {
            if (cloudDatabase != null && cloudDatabase.isOpen()) {
                cloudDatabase.changePassword(password);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public SQLiteDatabase getLocalDatabase() {
        return localDatabase;
    }

    /**
     * Returns quietly for null or closed handles. For example, a version 2 file for which
     * SyncedFileDao.migrate returns false takes the second branch, gains the password table and
     * ends at version 3.
     */
    private static void migrate(SQLiteDatabase database) {
        if (database == null || !database.isOpen())
            return;
        try {
            database.beginTransaction();
            int version = database.getVersion();
            // SyncedFileDao.migrate performs the step to version 2 (version 1 files); version 2
            // files reach the second branch.
            if (SyncedFileDao.migrate(database, 2)) {
                // version was read before SyncedFileDao.migrate ran, so a file already at version
                // 3 skips createTable here and is still committed.
                if (version < DATABASE_VERSION)
                    PasswordRowDao.createTable(database);

                database.setVersion(DATABASE_VERSION);
                database.setTransactionSuccessful();
            } else if (version == 2) {
                PasswordRowDao.createTable(database);

                database.setVersion(DATABASE_VERSION);
                database.setTransactionSuccessful();
            }
        } finally {
            // endTransaction without setTransactionSuccessful rolls back. When neither branch
            // applies, whatever SyncedFileDao.migrate changed is undone and the version stays as
            // it was.
            database.endTransaction();
        }
    }

    /**
     * The field is nulled even when the handle was already closed, so the open methods build a new
     * one.
     */
    private void closeCloudDatabase() {
        if (cloudDatabase != null && cloudDatabase.isOpen())
            cloudDatabase.close();
        cloudDatabase = null;
    }

    public void closeAll() {
        Logger.logWarning(TAG, "closeDatabases");
        closeLocalDatabase();
        closeCloudDatabase();
    }

    public SQLiteDatabase getCloudDatabase() {
        return cloudDatabase;
    }

    /**
     * Uses the stored local password rather than a caller's, so it depends on an earlier local
     * open, create or password change.
     */
    public boolean reopenCloudDatabase() {
        try {
            if (cloudDatabase == null || !cloudDatabase.isOpen()) {
                cloudDatabase = SQLiteDatabase.openDatabase(FileUtils.getAppFolderPath().concat("/").concat(CLOUD_DATABASE_FILE), password, null,
                        SQLiteDatabase.OPEN_READWRITE);
                migrate(cloudDatabase);
            }
            return cloudDatabase != null && cloudDatabase.isOpen();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requires a non-empty stored password and returns false otherwise. With no file or an empty
     * one, a new file is created with version 3 and both tables. A non-empty file goes through
     * openCloudDatabase, which migrates it. If a cloud handle is already open, that handle counts
     * as success.
     */
    public boolean createCloudDatabase() {
        if (password == null || password.length() <= 0)
            return false;
        String appPath = FileUtils.getAppFolderPath();
        File file = new File(appPath, CLOUD_DATABASE_FILE);
        if (!file.exists() || file.length() < 1) {
            try {
                if (file.exists())
                    file.delete();
                if (cloudDatabase == null || !cloudDatabase.isOpen()) {
                    cloudDatabase = SQLiteDatabase.openOrCreateDatabase(file, password, null);
                    if (cloudDatabase != null && cloudDatabase.isOpen()) {
                        cloudDatabase.setVersion(DATABASE_VERSION);
                        prepareDatabase(cloudDatabase);
                    }
                }
                return cloudDatabase != null && cloudDatabase.isOpen();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else
            return openCloudDatabase(password);
    }
}
