package com.belnorex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.ThreadPoolExecutor;

/** Plays the host's part: starts the launcher as Android does and lets background work finish. */
public class AppDriver {

    /** Starts the manifest's MAIN/LAUNCHER activity with storage permission granted. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        bindFileService(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        return activity;
    }

    /** Hands a running FileService to bindService, as Android would. */
    public static FileService bindFileService(Application app) {
        ServiceController<FileService> service = Robolectric.buildService(FileService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileService.class),
                service.get().onBind(new Intent(app, FileService.class)));
        return service.get();
    }

    /** Waits for the background tasks, then runs what they posted to the main thread. */
    public static void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (pool.getActiveCount() == 0) {
                    return;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
