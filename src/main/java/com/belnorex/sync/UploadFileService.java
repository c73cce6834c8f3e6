/*
 * A started service that runs at most one upload task at a time on the thread pool and gives it a
 * shared flag. A stop action sets that flag and drops both references. A start action launches a
 * new task with a new flag only when there is no task or the last one has finished. Intents return
 * START_STICKY, while a null intent goes to the default handling.
 */
package com.belnorex.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.belnorex.crypto.ThreadSafeFlag;
import com.belnorex.license.Logger;

public class UploadFileService extends Service {

    private static final String TAG = UploadFileService.class.getSimpleName();

    private ThreadSafeFlag fileUploader;
    private UploadTask uploadTask;

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logWarning(TAG, "onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("stop_uploading_action")) {
                if (fileUploader != null) {
                    fileUploader.setFlag();
                    // Clearing both references lets the next start action create a new task and
                    // flag.
                    fileUploader = null;
                }
                uploadTask = null;
            } else if (action != null && action.equals("start_uploading_action")
                    && (uploadTask == null || uploadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                // A start while a task runs leaves that task, which the stop action still reaches.
                uploadTask = new UploadTask();
                fileUploader = new ThreadSafeFlag();
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUploader);
            }
        } else {
            return super.onStartCommand(intent, flags, startId);
        }

        return START_STICKY;
    }
}
