/*
 * Background pass over the cache file rows that sync leaves behind. It first deletes the drive
 * files of deleted rows, dropping each cache row once the delete succeeds. It then uploads the
 * content of the remaining rows into the cached vault folder, resuming from any saved part, and
 * marks each finished row as uploaded. The cancel flag is checked before each file and also passed
 * to the upload client. A later sync's cleanupLocalRecords applies those uploaded marks to the
 * local rows and removes the cache rows. Nothing runs when no token is stored.
 */
package com.belnorex.sync;

import android.os.AsyncTask;
import android.util.Pair;

import com.belnorex.BigDApp;
import com.belnorex.crypto.FileUtils;
import com.belnorex.crypto.ThreadSafeFlag;
import com.belnorex.data.CacheFileDao;
import com.belnorex.database.CacheDatabaseHelper;
import com.belnorex.license.Logger;
import com.belnorex.model.BaseSyncedInfo;
import com.belnorex.sync.drive.DriveFile;
import com.belnorex.sync.drive.DriveFileClient;
import com.belnorex.sync.error.FileUploadedException;
import com.belnorex.sync.error.NullTokenException;
import com.belnorex.sync.error.OperationException;
import com.belnorex.sync.error.SyncMessageException;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class UploadTask extends AsyncTask<ThreadSafeFlag, Void, Void> {
    private static final String TAG = UploadTask.class.getSimpleName();

    @Override
    protected Void doInBackground(ThreadSafeFlag... params) {
        // Expects the cancel flag as the first argument.
        uploadAll(params[0]);
        Logger.logWarning(TAG, "upload finished");
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        BigDApp.getInstance().addRunningTask(this);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        BigDApp.getInstance().removeRunningTask(this);
    }

    private static void uploadAll(ThreadSafeFlag flag) {
        String token = SyncManager.getToken();
        if (token != null && token.length() > 0) {
            // Index 1 of the account array is the email.
            String accountEmail = SyncManager.getAccountInfo()[1];
            CacheFileDao cacheFileDao = CacheDatabaseHelper.getInstance().getCacheFileDao();

            //Delete all deleted files first, then upload later
            for (BaseSyncedInfo task : cacheFileDao.listDeleted()) {
                try {
                    // A false result or an exception keeps the cache row, so the delete is tried
                    // again on the next run.
                    boolean deleted = DriveFileClient.deleteFile(token, task.cloudFileId);
                    if (deleted) {
                        cacheFileDao.deleteByTextId(task.textId);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SyncMessageException e) {
                    e.printStackTrace();
                } catch (NullTokenException e) {
                    e.printStackTrace();
                }
            }

            //Upload all not deleted files
            for (BaseSyncedInfo task : cacheFileDao.listNotDeleted()) {
                // Stops before starting the next file; an upload already running gets the same
                // flag through uploadFile.
                if (flag.getFlag()) {
                    // Cancelled
                    return;
                }
                File file = new File(FileUtils.getAppFolderPath(), task.textId);
                if (file.length() > 0) {
                    try {
                        // Passes the row's drive id, so a row that already has one updates that
                        // file instead of creating a new one.
                        Pair<String, DriveFile> result = DriveFileClient.uploadFile(flag, token, file.getAbsolutePath(), task.cloudFileId, SyncManager.getCachedVaultFolderId(), task.uploadingPart);
                        // Only a finished upload changes the cache row; otherwise it is left as it
                        // was.
                        if (result.second != null) {
                            cacheFileDao.markUploaded(task.textId, accountEmail, result.second.id);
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
                    // Empty file: drop its cache record
                    cacheFileDao.deleteByTextId(task.textId);
                }
            }
        }
    }
}
