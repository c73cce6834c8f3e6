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

    /** Runs the main thread until the condition holds (background work included), or fails. */
    public static void until(String what, java.util.function.BooleanSupplier condition) {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                settle();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The list row showing a name. */
    public static android.view.View row(android.app.Activity activity, String name) {
        android.widget.ListView list = activity.findViewById(norvania.rarzip7ziptar.R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String itemName = item instanceof com.belnorex.model.FileItem ? ((com.belnorex.model.FileItem) item).getName()
                    : ((com.belnorex.model.EntryInfo) item).entry.entry;
            if (itemName.equals(name) || new java.io.File(itemName).getName().equals(name)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** No progress dialog is showing. */
    public static boolean isIdle(android.app.Activity activity) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing();
    }

    /** The text of the dialog shown last. */
    public static String lastDialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView content = dialog.findViewById(norvania.rarzip7ziptar.R.id.contentView);
        if (content == null) {
            content = dialog.findViewById(android.R.id.message);
        }
        return content == null ? "" : content.getText().toString();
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
