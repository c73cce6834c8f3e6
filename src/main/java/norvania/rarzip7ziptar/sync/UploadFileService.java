/*
 * Starts or stops a background upload based on the intent action. A start launches an UploadTask
 * on the thread pool with a fresh UploadCanceller, and a stop cancels through that canceller and
 * drops both references. START_STICKY asks the system to recreate the service after it is killed.
 * A null intent returns the default result and leaves the task alone.
 */
package norvania.rarzip7ziptar.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import norvania.rarzip7ziptar.common.AppLog;
import norvania.rarzip7ziptar.utils.UploadCanceller;

public class UploadFileService extends Service {
    private static final String LOG_TAG = "UploadFileService";
    private UploadTask uploadTask;
    private UploadCanceller uploadCanceller;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug(LOG_TAG, "onStartCommand");
        if(intent == null)
        {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        if(action != null && action.equals("stop_uploading_action"))
        {
            if(uploadCanceller != null)
            {
                uploadCanceller.cancel();
                uploadCanceller = null;
            }
            // Clearing the task reference lets the next start launch a new task even if the
            // cancelled one has not finished yet.
            uploadTask = null;
        }
        else if(action != null && action.equals("start_uploading_action")
                && (uploadTask == null || uploadTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            // A start while a task runs leaves that task, which the stop action still reaches.
            uploadTask = new UploadTask();
            uploadCanceller = new UploadCanceller();
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadCanceller);
        }

        return Service.START_STICKY;
    }
}
