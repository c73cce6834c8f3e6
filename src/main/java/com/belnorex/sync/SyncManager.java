/*
 * Keeps a local vault database and a cloud copy of that database in step through one remote drive
 * folder. sync() checks the token, the open local database, the network and the vault folder, then
 * fetches the cloud database file when it is newer and reopens it. It then pulls cloud password
 * and file rows into the local tables, uploads pending file contents, pushes local rows into the
 * cloud tables, and uploads the database file when anything was pushed. Progress lives in the
 * "sync_manager_pref" preferences: cached folder and file ids, the cloud file's modified time, and
 * high-water marks of row modification times that bound each incremental pull and push.
 * getInstance rebuilds the shared instance whenever its token is missing, and setToken, logout and
 * reset drop it.
 */
package com.belnorex.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;

import com.belnorex.BigDApp;
import com.belnorex.crypto.DateParser;
import com.belnorex.crypto.FileUtils;
import com.belnorex.crypto.NetworkUtils;
import com.belnorex.crypto.ThreadSafeFlag;
import com.belnorex.data.CacheFileDao;
import com.belnorex.data.CachePrefDao;
import com.belnorex.data.PasswordRowDao;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.database.CacheDatabaseHelper;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.model.BaseSyncedInfo;
import com.belnorex.model.PasswordRow;
import com.belnorex.model.SyncedFile;
import com.belnorex.sync.drive.DriveFile;
import com.belnorex.sync.drive.DriveFileClient;
import com.belnorex.sync.error.AbortedException;
import com.belnorex.sync.error.DatabaseNotOpenedException;
import com.belnorex.sync.error.DriveFileNotFoundException;
import com.belnorex.sync.error.FileUploadedException;
import com.belnorex.sync.error.NullTokenException;
import com.belnorex.sync.error.OperationException;
import com.belnorex.sync.error.PasswordChangedException;
import com.belnorex.sync.error.ProcessException;
import com.belnorex.sync.error.SyncFailureException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, created by getInstance; the static helpers read the same preference file
 * directly, so they also work when no instance exists.
 */
public class SyncManager {
    /**
     * Same "sync_manager_pref" file the static methods open, so ids and time marks written here
     * are visible to them and to UploadTask.
     */
    private SharedPreferences prefs;
    /**
     * Nulled by logout, reset and setToken, so the next getInstance builds a fresh manager that
     * rereads the token and account email.
     */
    private static SyncManager instance;

    private static final String CACHE_DB_NAME = "cloud_vault.db";
    private static final String DATABASE_FOLDER_NAME = "RarZipTar7Zip_Vault";

    /**
     * Read once in the constructor; when it is null or empty, getInstance replaces the whole
     * instance instead of reusing it.
     */
    private String token;

    /**
     * DAOs over the local and the cloud database, assigned inside sync() only after the cloud
     * database is reopened; the private pull and push helpers assume sync has set them first.
     */
    private SyncedFileDao localFiles;
    private SyncedFileDao remoteFiles;

    /**
     * Password DAOs, built at the same point in sync() as the file DAOs and with the same ordering
     * rule.
     */
    private PasswordRowDao localPasswords;
    private PasswordRowDao remotePasswords;

    /**
     * Email slot of getAccountInfo, taken at construction and stamped as the account on every row
     * this manager pushes or marks uploaded.
     */
    private String accountEmail;
    /**
     * Resolved lazily by sync() through getVaultFolderId and then kept for the life of this
     * instance.
     */
    private String vaultFolderId;

    /**
     * Passed to each per-file upload in uploadPendingFiles so that upload can be interrupted.
     */
    private ThreadSafeFlag cancelSignal = new ThreadSafeFlag();

    private SyncManager() {
        prefs = BigDApp.getInstance().getSharedPreferences("sync_manager_pref", Context.MODE_PRIVATE);
        // Index 1 of the account array is the email.
        String[] accountInfo = getAccountInfo();
        accountEmail = accountInfo[1];
        token = getToken();
    }

    /**
     * Each value gets its own commit; passing null for any of them removes that key, because
     * putString with null acts as remove.
     */
    public static void saveAccountInfo(String name, String email, String avatar) {
        SharedPreferences prefs = BigDApp.getInstance().getSharedPreferences("sync_manager_pref", Context.MODE_PRIVATE);

        prefs.edit().putString("display_name", name).commit();
        prefs.edit().putString("email", email).commit();
        prefs.edit().putString("avatar", avatar).commit();
    }

    /**
     * True only for a non-empty token; reading it can also move a token from the preferences into
     * the cache database (see getToken).
     */
    public synchronized static boolean isSignedIn() {
        String token = getToken();
        if (token != null && token.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the local path of the cloud database with the remote modified time in milliseconds,
     * or null when no usable copy is on the device. The file id comes from the preferences or, on
     * the first run, from a name search in the vault folder, and the found id is cached. When the
     * search finds nothing, a fresh cloud database is created and returned with time 0. An auth
     * error reported by getFile becomes a ProcessException, which lets SyncTask fetch a new token;
     * other failures are only logged.
     */
    private Pair<String, Long> downloadCloudDb() throws ProcessException {
        // Download cloud db file
        DriveFile cloudDbFile = null;
        String cloudDbId = prefs.getString("cloud_db_file_id", null);

        if (cloudDbId == null) {
            try {
                // Takes the first match for the database name inside the vault folder; caching its
                // id means later runs use getFile instead of searching.
                cloudDbFile = DriveFileClient.findFilesInFolder(token, CACHE_DB_NAME, vaultFolderId)[0];
                prefs.edit().putString("cloud_db_file_id", cloudDbFile.id).commit();
            } catch (NullTokenException e) {
                e.printStackTrace();
            } catch (SyncFailureException e) {
                e.printStackTrace();
            } catch (DriveFileNotFoundException e) {
                e.printStackTrace();
                //If cloud db has not existed, we should create a new one.
                if (VaultDatabaseManager.getInstance().createCloudDatabase()) {
                    // Time 0 marks a database that has never been on the drive. If creation fails,
                    // cloudDbFile stays null and the method returns null.
                    return new Pair<String, Long>(VaultDatabaseManager.getCloudDatabasePath(), 0l);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                cloudDbFile = DriveFileClient.getFile(token, cloudDbId);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SyncFailureException e) {
                e.printStackTrace();
                ProcessException error = null;
                // Reads the failure message as JSON and follows error.errors[0].reason; only
                // "authError" raises, using that entry's message. A message that is not JSON is
                // swallowed here and ends in a null return.
                try {
                    JSONObject json = new JSONObject(e.getMessage());
                    JSONObject err = json.getJSONObject("error");
                    JSONArray errs = err.getJSONArray("errors");
                    if (errs != null && errs.length() > 0) {
                        JSONObject errDetail = errs.getJSONObject(0);
                        if (errDetail.getString("reason").equalsIgnoreCase("authError")) {
                            error = new ProcessException(errDetail.getString("message"));
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (error != null) {
                    throw error;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullTokenException e) {
                e.printStackTrace();
            }
        }

        if (cloudDbFile != null) {
            // Remote modified time recorded by the last successful upload or first sync, or 0 if
            // none.
            long cloudModifiedTime = prefs.getLong("cloud_db_modified_time", 0);
            String remoteDbLastModifiedString = cloudDbFile.modifiedTime;
            if (remoteDbLastModifiedString != null && remoteDbLastModifiedString.length() > 0) {
                Date remoteDbLastModified = DateParser.parse(cloudDbFile.modifiedTime);
                File currentCloudFile = new File(VaultDatabaseManager.getCloudDatabasePath());

                // Example: stored 1000 and remote 2000 gives a download; remote 1000 with a
                // non-empty local copy reuses that copy. A missing or empty local copy forces a
                // download whatever the times are.
                boolean shouldDownload = (remoteDbLastModified != null && remoteDbLastModified.getTime() > cloudModifiedTime) || !currentCloudFile.exists() || currentCloudFile.length() < 1;

                if (shouldDownload) {
                    // Downloads into a sibling "_tmp" file and copies it over afterwards, so a
                    // failed download leaves the current copy untouched.
                    File tmpCloudFile = new File(currentCloudFile.getParentFile(), currentCloudFile.getName().concat("_tmp"));

                    try {
                        if (DriveFileClient.downloadFile(token, cloudDbFile.id, tmpCloudFile.getAbsolutePath())) {
                            FileUtils.copyFile(tmpCloudFile, currentCloudFile);
                            tmpCloudFile.delete();

                            // The remote time is only returned here; sync() and uploadCloudDb are
                            // what store it in the preferences.
                            return new Pair<String, Long>(currentCloudFile.getAbsolutePath(), remoteDbLastModified.getTime());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SyncFailureException e) {
                        e.printStackTrace();
                    } catch (NullTokenException e) {
                        e.printStackTrace();
                    }

                } else {
                    //Cloud database file on phone is already latest. Not download.
                    if (currentCloudFile.exists() && currentCloudFile.length() > 0) { // this condition has been checked above
                        return new Pair<String, Long>(currentCloudFile.getAbsolutePath(), remoteDbLastModified.getTime());
                    }
                }
            }
        }
        // Reached when the lookup failed, the remote file had no modified time, or the download
        // failed.
        return null;
    }

    public static void logout() {
        // Dropped first so no later getInstance call reuses a manager that still holds the old
        // token.
        instance = null;
        SharedPreferences prefs = BigDApp.getInstance().getSharedPreferences("sync_manager_pref", Context.MODE_PRIVATE);
        // Removes the token from the cache database and also clears instance again.
        setToken(null);
        prefs.edit().putString("vault_folder_cloud_id", null).commit();
        prefs.edit().putString("cloud_db_file_id", null).commit();
        // With the time marks back at 0, the next sign-in pulls and pushes every row instead of
        // only recent ones.
        prefs.edit().putLong("cloud_db_modified_time", 0).commit();
        prefs.edit().putLong("item_max_modified_time", 0).commit();

        prefs.edit().putString("display_name", null).commit();
        prefs.edit().putString("email", null).commit();
        prefs.edit().putString("avatar", null).commit();
    }

    /**
     * The token is stored in the cache database under "google_token". Synchronized on the class,
     * like setToken and isSignedIn, so moving the token out of the preferences cannot interleave
     * with a write.
     */
    public synchronized static String getToken() {
        CachePrefDao cachePrefDao = CacheDatabaseHelper.getInstance().getTaskDao();
        SharedPreferences prefs = BigDApp.getInstance().getSharedPreferences("sync_manager_pref", Context.MODE_PRIVATE);

        // Move a token stored in the old preference location to the cache database
        String oldToken = prefs.getString("google_token", null);
        if (oldToken != null && oldToken.length() > 0) {
            cachePrefDao.put("google_token", oldToken);
            prefs.edit().remove("google_token").commit();
            // The moved value is returned straight away instead of being read back from the
            // database.
            return oldToken;
        }
        return cachePrefDao.get("google_token");
    }

    public static SyncManager getInstance() {
        // A manager without a token is replaced, so a token stored later through setToken is
        // picked up on the next call.
        if (instance == null || instance.isTokenMissing()) {
            instance = new SyncManager();
        }
        return instance;
    }

    public static long getCloudDbModifiedTime() {
        SharedPreferences prefs = BigDApp.getInstance().getSharedPreferences("sync_manager_pref", Context.MODE_PRIVATE);
        // 0 when no cloud database time has been recorded yet.
        return prefs.getLong("cloud_db_modified_time", 0);
    }

    /**
     * Returns the vault folder id from the preferences or, when none is stored, from a search by
     * folder name, creating the folder under "root" if the search finds nothing. The id is cached
     * only when it is not null; on any other failure this returns null, which sync() turns into
     * DriveFileNotFoundException.
     */
    private String getVaultFolderId() {
        String folderId = prefs.getString("vault_folder_cloud_id", null);

        if (folderId == null) {
            try {
                DriveFile folder = DriveFileClient.findFolders(token, DATABASE_FOLDER_NAME)[0];
                folderId = folder.id;
            } catch (NullTokenException e) {
                e.printStackTrace();
            } catch (SyncFailureException e) {
                e.printStackTrace();
            } catch (DriveFileNotFoundException e) {
                try {
                    DriveFile folder = DriveFileClient.createFolder(token, DATABASE_FOLDER_NAME, "root");
                    folderId = folder.id;
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (OperationException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (NullTokenException e1) {
                    e1.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (folderId != null) {
                prefs.edit().putString("vault_folder_cloud_id", folderId).commit();
            }
        }

        return folderId;
    }

    /**
     * Returns [display name, email, avatar]; any entry is null when unset.
     */
    public static String[] getAccountInfo() {
        SharedPreferences prefs = BigDApp.getInstance().getSharedPreferences("sync_manager_pref", Context.MODE_PRIVATE);
        String name = prefs.getString("display_name", null);
        String email = prefs.getString("email", null);
        String avatar = prefs.getString("avatar", null);

        String[] accountinfo = new String[3];
        accountinfo[0] = name;
        accountinfo[1] = email;
        accountinfo[2] = avatar;

        return accountinfo;
    }

    /**
     * Static so UploadTask can read it without a manager; null until a sync or getVaultFolderId
     * has stored the id.
     */
    public static String getCachedVaultFolderId() {
        SharedPreferences prefs = BigDApp.getInstance().getSharedPreferences("sync_manager_pref", Context.MODE_PRIVATE);
        return prefs.getString("vault_folder_cloud_id", null);
    }

    private boolean isTokenMissing() {
        return token == null || token.length() < 1;
    }

    /**
     * Despite the local name, the DAO reads the local database: true when any local file row
     * changed after item_max_modified_time, meaning local edits not yet pushed. Any exception,
     * such as a closed database, gives false.
     */
    public static boolean hasRemoteChanges() {
        try {
            SyncedFileDao cloudFiles = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase());
            SharedPreferences prefs = BigDApp.getInstance().getSharedPreferences("sync_manager_pref", Context.MODE_PRIVATE);
            long fileMaxUploadedTime = prefs.getLong("item_max_modified_time", 0);
            return !cloudFiles.hasNoChangesSince(fileMaxUploadedTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the results of background uploads into the local file rows, with account and drive
     * id, and then deletes those cache rows so each result is applied once.
     */
    private void cleanupLocalRecords() {
        // Clean up all uploaded records
        CacheFileDao cacheFileDao = CacheDatabaseHelper.getInstance().getCacheFileDao();
        for (BaseSyncedInfo file : cacheFileDao.listUploaded()) {
            localFiles.markUploaded(file.textId, file.account, file.cloudFileId);
            cacheFileDao.deleteByTextId(file.textId);
        }
    }

    /**
     * Pushes local file rows modified after item_max_modified_time into the cloud database;
     * upsertAll returns only the rows it actually changed. For each deleted non-folder row with a
     * drive id, the drive file is removed at once, and a failure leaves the row in the cache so
     * UploadTask can retry the delete through listDeleted. A non-empty result makes sync() upload
     * the database.
     */
    private List<SyncedFile> pullFileChanges() {
        long maxModifiedTime = prefs.getLong("item_max_modified_time", 0);
        List<SyncedFile> localChanges = localFiles.getFilesModifiedAfter(maxModifiedTime);
        List<SyncedFile> actualChanges = remoteFiles.upsertAll(localChanges);
        for (SyncedFile file : actualChanges) {
            if (!file.isFolder()) {
                if (file.status.equals("deleted")) {
                    if (file.cloudFileId != null && file.cloudFileId.length() > 0) {
                        try {
                            // Delete file on Google Drive
                            DriveFileClient.deleteFile(token, file.cloudFileId);

                            CacheDatabaseHelper.getInstance().getCacheFileDao().deleteByTextId(file.textId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Keep the deletion cached so it can be retried later
                            CacheDatabaseHelper.getInstance().getCacheFileDao().saveOrUpdate(file);
                        }
                    }
                }
            }
        }
        return actualChanges;
    }

    /**
     * Loads local password rows modified after password_item_max_modified_time, relabels "active"
     * as "uploaded" and stamps the account on these objects before saving them to the cloud
     * database. Example: an active row changed at 5000 with a mark of 4000 is written to the cloud
     * as uploaded. The local rows are relabelled only after the database upload succeeds in
     * sync().
     */
    private List<PasswordRow> preparePasswordUpload() {
        long maxModifiedTime = prefs.getLong("password_item_max_modified_time", 0);

        List<PasswordRow> rows = localPasswords.loadModifiedSince(maxModifiedTime);
        Iterator<PasswordRow> it = rows.iterator();
        while (it.hasNext()) {
            PasswordRow row = it.next();
            if ("active".equals(row.status)) {
                row.status = "uploaded";
            }
            row.account = this.accountEmail;
        }

        return remotePasswords.saveAll(rows);
    }

    private List<SyncedFile> pullFileDownloads() {
        // Applies finished background uploads first, so the local rows already carry their drive
        // ids before remote rows are merged in.
        cleanupLocalRecords();

        // Let's re-associate folders first before downloading any children.
        long maxModifiedTime = prefs.getLong("item_max_modified_time", 0);
        reconcileFiles(maxModifiedTime);

        // Remote file rows modified after the same mark go into the local database; upsertAll
        // returns only the rows it really changed.
        List<SyncedFile> files = remoteFiles.getFilesModifiedAfter(maxModifiedTime);
        List<SyncedFile> actual = localFiles.upsertAll(files);
        for (SyncedFile file : actual) {
            if (!file.isFolder()) {
                if (file.status.equals("deleted")) {
                    // A remote deletion also removes the local content file, which is named by the
                    // row's textId in the app folder.
                    File deletedFile = new File(FileUtils.getAppFolderPath(), file.textId);
                    deletedFile.delete();
                }
            }
        }

        return actual;
    }

    /**
     * Copies cloud password rows modified after password_item_max_modified_time into the local
     * database and returns the rows the save reports.
     */
    private List<PasswordRow> pullPasswordChanges() {
        long maxModifiedTime = prefs.getLong("password_item_max_modified_time", 0);
        List<PasswordRow> changes = remotePasswords.loadModifiedSince(maxModifiedTime);
        return localPasswords.saveAll(changes);
    }

    /**
     * Uploads the cloud database file and returns true only when the drive returns the finished
     * file with a parseable modified time. Uploads can resume: a saved part is passed back in, an
     * incomplete upload stores the new part, and completion clears it.
     */
    private boolean uploadCloudDb() {
        boolean success = false;
        String cloudFileId = prefs.getString("cloud_db_file_id", null);
        try {

            String lastSavedUploadingPart = prefs.getString("cloud_db_uploading_part", null);
            Pair<String, DriveFile> result = DriveFileClient.uploadFile(null, token, VaultDatabaseManager.getCloudDatabasePath(), cloudFileId, vaultFolderId, lastSavedUploadingPart);
            if (result.second != null) {
                prefs.edit().putString("cloud_db_uploading_part", null).commit();

                // Update database last modified
                Date lastModified = DateParser.parse(result.second.modifiedTime);
                if (lastModified != null) {
                    prefs.edit().putLong("cloud_db_modified_time", lastModified.getTime()).commit();

                    // The row marks move up to the newest times now in the cloud database, so the
                    // next sync pulls and pushes only rows changed after them.
                    long fileMaxUploadedTime = remoteFiles.getLastModifiedMax();
                    prefs.edit().putLong("item_max_modified_time", fileMaxUploadedTime).commit();

                    long passwordMaxUploadedTime = remotePasswords.getLastModifiedMax();
                    prefs.edit().putLong("password_item_max_modified_time", passwordMaxUploadedTime).commit();

                    success = true;
                }

            } else {
                // Remember the uploaded part to resume later
                prefs.edit().putString("cloud_db_uploading_part", result.first).commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OperationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullTokenException e) {
            e.printStackTrace();
        } catch (FileUploadedException e) {
            e.printStackTrace();
        } catch (AbortedException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Goes through every active local file row. Folders are marked uploaded with no drive id.
     * Non-empty files are uploaded as new drive files, resuming from their saved part. A finished
     * upload marks the row with its drive id and clears the cache row, while a partial one stores
     * the part in both the local row and the cache for UploadTask. Returns the rows whose upload
     * finished.
     */
    private List<SyncedFile> uploadPendingFiles() {
        String contentId;
        List<SyncedFile> files = localFiles.getActiveFiles();
        List<SyncedFile> actual = new ArrayList<SyncedFile>();
        for (SyncedFile file : files) {
            if (file.isFolder()) {
                localFiles.markUploaded(file.textId, this.accountEmail, null);
            } else {
                File pendingFile = new File(FileUtils.getAppFolderPath(), file.textId);
                // File.length() returns 0 for a missing file as well, so a missing file also lands
                // in the deletion branch below.
                if (pendingFile.length() > 0) {
                    try {
                        Pair<String, DriveFile> result = DriveFileClient.uploadFile(cancelSignal, token, pendingFile.getAbsolutePath(), null, this.vaultFolderId, file.uploadingPart);

                        if (result.second != null) {
                            contentId = result.second.id;
                            localFiles.markUploaded(file.textId, this.accountEmail, contentId);
                            actual.add(file);

                            // Cleanup cache information
                            CacheDatabaseHelper.getInstance().getCacheFileDao().deleteByTextId(file.textId);
                        } else {
                            // Without a resume part nothing is recorded, so the row stays active
                            // and is tried again on the next sync.
                            if (result.first != null && result.first.length() > 0) {
                                localFiles.markUploading(file.textId, this.accountEmail, result.first);

                                // Cache the information for background task
                                file.account = this.accountEmail;
                                file.uploadingPart = result.first;
                                file.status = "uploading";
                                CacheDatabaseHelper.getInstance().getCacheFileDao().saveOrUpdate(file);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OperationException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullTokenException e) {
                        e.printStackTrace();
                    } catch (FileUploadedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Empty file: drop its record
                    localFiles.deletePermanently(file);
                }
            }
        }

        return actual;
    }

    /**
     * Writes only when the token differs or either side is null. Example: stored "a" and new "a"
     * changes nothing, while new null always writes. Any write drops the shared instance so the
     * next getInstance builds a manager with the new token.
     */
    public synchronized static void setToken(String token) {
        CachePrefDao cachePrefDao = CacheDatabaseHelper.getInstance().getTaskDao();
        String oldToken = getToken();
        if (oldToken == null || token == null || !oldToken.equals(token)) {
            cachePrefDao.put("google_token", token);
            if (instance != null) {
                instance.token = null;
                instance = null;
            }
        }
    }

    /**
     * Syncs the local vault with the cloud database.
     *
     * @param forced sync even when the cloud database could not be fetched or nothing changed
     * @return null when offline or when the cloud database is not available and sync is not forced
     */
    public synchronized SyncResult[] sync(boolean forced) throws DriveFileNotFoundException, PasswordChangedException, DatabaseNotOpenedException, NullTokenException, ProcessException {

        if (this.isTokenMissing()) {
            throw new NullTokenException();
        }

        if (!VaultDatabaseManager.getInstance().isLocalOpen()) {
            throw new DatabaseNotOpenedException();
        }

        if (!NetworkUtils.isNetworkConnected(BigDApp.getInstance())) {
            // Offline returns null before any state or preference is touched.
            return null;
        }

        // Looked up once per instance; a failed lookup leaves null, so the next sync tries again.
        if (this.vaultFolderId == null) {
            this.vaultFolderId = getVaultFolderId();
        }
        if (vaultFolderId == null || vaultFolderId.length() < 1) {
            throw new DriveFileNotFoundException("Vault Folder is not found");
        }

        //Stop uploading service
        try {
            // The background upload service is told to stop before the cloud database is
            // downloaded and rewritten; any failure in that request is only logged.
            if (BigDApp.getInstance().isUploading()) {
                Intent intent = new Intent(BigDApp.getInstance(), UploadFileService.class);
                intent.setAction("stop_uploading_action");
                BigDApp.getInstance().startService(intent);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Pair<String, Long> result = downloadCloudDb();

        // Goes on when downloadCloudDb returned a path, or whenever forced is set even without
        // one.
        if ((result != null && result.first != null && result.first.length() > 0) || forced) {
            if (!VaultDatabaseManager.getInstance().reopenCloudDatabase()) {
                // SyncTask reports this case to its listener as passwordChanged = true.
                throw new PasswordChangedException();
            }

            SyncResult[] syncResults = new SyncResult[2];

            // DAOs are rebuilt on every sync, after the reopen, so they use the current database
            // handles.
            this.localFiles = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase());
            this.remoteFiles = new SyncedFileDao(VaultDatabaseManager.getInstance().getCloudDatabase());

            this.localPasswords = new PasswordRowDao(VaultDatabaseManager.getInstance().getLocalDatabase());
            this.remotePasswords = new PasswordRowDao(VaultDatabaseManager.getInstance().getCloudDatabase());

            // Download all newly modified passwords
            List<PasswordRow> passwords = pullPasswordChanges();

            // Download all newly modified files
            List<SyncedFile> filesHaveChanges = pullFileDownloads();

            syncResults[0] = new SyncResult();
            syncResults[0].passwords = passwords;
            syncResults[0].files = filesHaveChanges;

            // Upload pending files
            uploadPendingFiles();

            // Stage local password changes
            List<PasswordRow> uploadPasswords = preparePasswordUpload();

            // Stage remote file changes
            List<SyncedFile> filesNeedUpload = pullFileChanges();

            // Nothing to push and not forced: no upload, but marks still at 0 are seeded from the
            // cloud data. Example: on a first sync the file mark is 0 and the cloud max is 7000,
            // so the mark becomes 7000.
            if (filesNeedUpload.size() <= 0 && uploadPasswords.size() <= 0 && !forced) {
                if (prefs.getLong("item_max_modified_time", 0) < 1) {
                    prefs.edit().putLong("item_max_modified_time", remoteFiles.getLastModifiedMax()).commit();
                }
                if (prefs.getLong("password_item_max_modified_time", 0) < 1) {
                    prefs.edit().putLong("password_item_max_modified_time", remotePasswords.getLastModifiedMax()).commit();
                }
                if (prefs.getLong("cloud_db_modified_time", 0) < 1) {
                    prefs.edit().putLong("cloud_db_modified_time", result.second).commit();
                }

            } else {
                // If the upload fails, this result keeps null lists and the local password rows
                // keep their old status.
                syncResults[1] = new SyncResult();
                // When we have files to upload or passwords to upload, upload the database
                if (uploadCloudDb()) {
                    syncResults[1].passwords = uploadPasswords;
                    syncResults[1].files = filesNeedUpload;

                    Iterator<PasswordRow> it = uploadPasswords.iterator();
                    while (it.hasNext()) {
                        PasswordRow row = it.next();
                        // Local rows are relabelled only after the cloud database holding them was
                        // uploaded.
                        if ("uploaded".equals(row.status)) {
                            localPasswords.updateStatus(row.textId, "uploaded", this.accountEmail, false);
                        }
                    }
                }
            }

            // Index 0 holds what was pulled; index 1 holds what was pushed, or is null when
            // nothing needed pushing.
            return syncResults;
        }
        return null;
    }

    /**
     * Re-associates local folders modified after the given time with remote folders of the same path.
     * If there are two entries, the active copy is preferred.
     *
     * @return the re-associated folders
     */
    private List<SyncedFile> reconcileFiles(long lastModifiedMax) {
        final List<SyncedFile> reassociated = new ArrayList<SyncedFile>();
        List<SyncedFile> folders = localFiles.getFoldersModifiedAfter(lastModifiedMax);

        for (SyncedFile localFolder : folders) {
            // Other cloud rows with the same original path but a different id; the first one is
            // taken as the folder to join.
            List<SyncedFile> checkForCorrelation = remoteFiles.findByPathExcluding(localFolder.originalPath, localFolder.textId);
            if (checkForCorrelation.size() > 0) {
                SyncedFile actualFolder = checkForCorrelation.get(0);
                String id = localFolder.textId;
                // The local folder object takes over the cloud row's id and parent; the old local
                // id is kept to find the row and its children.
                localFolder.textId = actualFolder.textId;
                localFolder.parentId = actualFolder.parentId;
                if (localFolder.status.equals("active")) {
                    // For an active folder, the cloud row's values are written over the local row
                    // that still has the old id.
                    if (localFiles.updateFile(actualFolder, id) > 0) {
                        // Switch all of these children to the appropriate id
                        localFiles.reparentChildren(id, actualFolder.textId);
                        reassociated.add(actualFolder);
                    }
                } else {
                    if (localFiles.updateFile(localFolder, id) > 0) {
                        localFiles.reparentChildren(id, actualFolder.textId);
                        reassociated.add(localFolder);
                    }
                }
            }
        }

        return reassociated;
    }

    /**
     * Downloads a drive file to localFilePath through a "_tmp" sibling that is then copied over
     * the target. Throws IOException when offline and returns null when the client reports
     * failure.
     */
    public String downloadCloudFile(String cloudFileId, String localFilePath) throws NullTokenException, IOException, SyncFailureException {
        if (!NetworkUtils.isNetworkConnected(BigDApp.getInstance())) {
            throw new IOException("No network connection");
        }

        File TempPath = new File(localFilePath.concat("_tmp"));
        if (DriveFileClient.downloadFile(token, cloudFileId, TempPath.getAbsolutePath())) {
            FileUtils.copyFile(TempPath, new File(localFilePath));
            TempPath.delete();
            return localFilePath;
        } else {
            return null;
        }
    }

    /**
     * An instance still held elsewhere keeps working, but with a null token its next sync throws
     * NullTokenException.
     */
    public void reset() {
        token = null;
        instance = null;
    }
}
