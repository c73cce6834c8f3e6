package com.belnorex;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.belnorex.crypto.CipherUtils;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.sync.SyncTask;
import com.belnorex.sync.UploadTask;

import net.sqlcipher.database.SQLiteDatabase;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the secret handed over by the unlock screens, the vault session and lock
 * state, and the registry of running sync and upload tasks.
 */
public class BigDApp extends Application {

    /**
     * Turns a drawn pattern (its digit string) into the passphrase it stands for.
     */
    public interface PatternHandler {
        String encodePattern(String digits);

        void applyPattern(String digits);
    }

    private static BigDApp instance;

    private static final PatternHandler patternHandler = new PatternHandler() {
        @Override
        public String encodePattern(String digits) {
            try {
                return CipherUtils.sha1Hex(digits);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void applyPattern(String digits) {
            // The unlock screens hand over raw digits; what is stored is what unlock checks.
            instance.passphrase = encodePattern(digits);
            instance.pendingPattern = true;
            instance.pendingPassphrase = false;
        }
    };

    private String passphrase;
    private boolean pendingPassphrase;
    private boolean pendingPattern;
    private boolean active;
    private boolean locked;
    private boolean pendingExit;
    private boolean refreshPending;
    private boolean restartRequested;
    private final List<AsyncTask> runningTasks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SQLiteDatabase.loadLibs(this);
    }

    public static BigDApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public static PatternHandler getPatternHandler() {
        return patternHandler;
    }

    /**
     * Licence material for LicenseChecker. None ships with this build.
     */
    public static String getLicenseSource() {
        return null;
    }

    // The secret set by PassphraseActivity or the pattern screens, unhashed.

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
        pendingPassphrase = true;
        pendingPattern = false;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void clearPassphrase() {
        passphrase = null;
    }

    public boolean isPassphraseEnabled() {
        return pendingPassphrase;
    }

    public boolean isPatternSet() {
        return pendingPattern;
    }

    // Vault session and lock.

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void unlock() {
        locked = false;
    }

    public void notifyUnlocked() {
        active = true;
    }

    public boolean isUnlocked() {
        return !locked && VaultDatabaseManager.getInstance().isLocalOpen();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void lockApp() {
        locked = true;
        active = false;
    }

    public void closeVault() {
        VaultDatabaseManager.getInstance().closeAll();
        lockApp();
    }

    public void clearSession() {
        active = false;
        clearPassphrase();
        pendingPassphrase = false;
        pendingPattern = false;
    }

    public void resetSession() {
        if (isSyncing())
            restartRequested = true;
        clearSession();
    }

    // Running sync and upload tasks.

    public synchronized void addRunningTask(AsyncTask task) {
        runningTasks.add(task);
    }

    public synchronized void removeRunningTask(AsyncTask task) {
        runningTasks.remove(task);
    }

    /**
     * True once after a reset was asked for while a sync ran.
     */
    public synchronized boolean takeRestartRequest() {
        boolean requested = restartRequested;
        restartRequested = false;
        return requested;
    }

    public synchronized boolean isUploading() {
        for (AsyncTask task : runningTasks)
            if (task instanceof UploadTask)
                return true;
        return false;
    }

    public synchronized boolean isSyncing() {
        for (AsyncTask task : runningTasks)
            if (task instanceof SyncTask)
                return true;
        return false;
    }

    public synchronized boolean isLoaded() {
        return runningTasks.isEmpty();
    }

    // Exit and refresh.

    public void setPendingExit(boolean pendingExit) {
        this.pendingExit = pendingExit;
    }

    public void shutdown() {
        clearSession();
        VaultDatabaseManager.getInstance().closeAll();
    }

    public void release() {
        if (pendingExit)
            shutdown();
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }
}
