/*
 * Provides a lazily built singleton for the encrypted cache_vault.db database, schema version 1,
 * whose onCreate makes the tables of CacheFileDao and CachePrefDao. The first call to either DAO
 * getter derives the password, opens the writable database once and builds that DAO. Later calls
 * return the cached DAO, and both DAOs share one database handle. closeDatabase closes the handle
 * and drops the singleton so that the next getInstance builds a new helper.
 */
package com.belnorex.database;

import android.content.Context;

import com.belnorex.BigDApp;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.data.CacheFileDao;
import com.belnorex.data.CachePrefDao;

import java.security.NoSuchAlgorithmException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CacheDatabaseHelper extends SQLiteOpenHelper {
    private static CacheDatabaseHelper instance;
    private SQLiteDatabase database;
    private CacheFileDao cacheFileDao;
    private CachePrefDao taskDao;
    private String password;

    private CacheDatabaseHelper(Context context) {
        super(context, "cache_vault.db", null, 1);
    }

    /**
     * Synchronized so that concurrent first calls create a single helper, built on the application
     * context from BigDApp.
     */
    public static synchronized CacheDatabaseHelper getInstance() {
        if (instance == null)
            instance = new CacheDatabaseHelper(BigDApp.getAppContext());
        return instance;
    }

    public synchronized void closeDatabase() {
        if (this.database != null && this.database.isOpen())
            this.database.close();
        // The instance is cleared even when the handle was already closed, and a later getInstance
        // starts over with empty fields.
        instance = null;
    }

    /**
     * The password is the DigestUtils hash of a constant string. If hashing throws a
     * RuntimeException, the constant itself becomes the password, so opening the file depends on
     * the same branch being taken each time.
     */
    public synchronized CacheFileDao getCacheFileDao() {
        if (this.cacheFileDao == null) {
            if (this.password == null)
                try {
                    this.password = DigestUtils.hash("abc123$%^");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    this.password = "abc123$%^";
                }
            if (this.database == null)
                this.database = getWritableDatabase(this.password);

            this.cacheFileDao = new CacheFileDao(this.database);

        }
        return this.cacheFileDao;
    }

    public synchronized CachePrefDao getTaskDao() {
        if (this.taskDao == null) {
            if (this.password == null)
                try {
                    this.password = DigestUtils.hash("abc123$%^");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    this.password = "abc123$%^";
                }
            if (this.database == null)
                this.database = getWritableDatabase(this.password);

            this.taskDao = new CachePrefDao(this.database);

        }
        return this.taskDao;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        CacheFileDao.createTable(database);
        CachePrefDao.createTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
