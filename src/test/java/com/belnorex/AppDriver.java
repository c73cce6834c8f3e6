package com.belnorex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;


/** Plays the host's part: starts the launcher as Android does and lets background work finish. */
public class AppDriver {

    private static final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();
    private static final java.util.concurrent.ExecutorService workers = java.util.concurrent.Executors.newCachedThreadPool();

    /**
     * The host's setup: storage permission granted as the user would, the content providers
     * Android creates at start, and AsyncTasks run on workers that settle() can wait for.
     */
    public static Application host() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no database is held open from an earlier run in this JVM.
        com.belnorex.database.VaultDatabaseManager.getInstance().closeAll();
        com.belnorex.database.CacheDatabaseHelper.getInstance().closeDatabase();
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            workers.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        return app;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity with storage permission granted. */
    public static MainActivity launch() {
        Application app = host();
        bindFileService(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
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

    /** Types into the input dialog shown last and presses its OK. */
    public static void answerInput(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(norvania.rarzip7ziptar.R.id.contentView)).setText(text);
        dialog.findViewById(norvania.rarzip7ziptar.R.id.okButton).performClick();
        settle();
    }

    /** Presses the positive button of the alert dialog shown last. */
    public static void confirm() {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The names the list shows. */
    public static java.util.List<String> names(android.app.Activity activity) {
        android.widget.ListView list = activity.findViewById(norvania.rarzip7ziptar.R.id.listView);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof com.belnorex.model.FileItem ? ((com.belnorex.model.FileItem) item).getName()
                    : ((com.belnorex.model.EntryInfo) item).entry.entry);
        }
        return names;
    }

    /** Taps a row and lets what it starts finish. */
    public static void tap(android.app.Activity activity, String name) {
        row(activity, name).findViewById(norvania.rarzip7ziptar.R.id.itemLayout).performClick();
        settle();
    }

    /** Installs another app with an activity that handles the action for the MIME type. */
    public static void installViewer(String action, String mimeType) {
        android.content.ComponentName viewer = new android.content.ComponentName("org.viewer", "org.viewer.Viewer");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(mimeType);
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Plays the screen the caller started for a result: builds it from the started intent, lets
     * the user act on it, then hands its result back to the caller.
     */
    public static <T extends android.app.Activity> T answer(android.app.Activity caller, Class<T> screen,
                                                           java.util.function.Consumer<T> user) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to be started, was "
                    + (started == null ? "nothing" : started.intent.getComponent().getClassName()));
        }
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        settle();
        user.accept(activity);
        settle();
        shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        settle();
        return activity;
    }

    /** Builds the screen the caller started for a result, for a flow that answers it later. */
    public static <T extends android.app.Activity> T answerLater(android.app.Activity caller, Class<T> screen) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to be started");
        }
        shadowOf(caller).getNextStartedActivityForResult();
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        settle();
        return activity;
    }

    /** Whether the activity started the screen (the started intents are used up). */
    public static boolean started(android.app.Activity activity, Class<?> screen) {
        boolean found = false;
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            found |= intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
        }
        return found;
    }

    /** Types a new passphrase twice into the set-password dialog and presses OK. */
    public static void setPassphrase(String passphrase) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(norvania.rarzip7ziptar.R.id.passwordView)).setText(passphrase);
        ((android.widget.EditText) dialog.findViewById(norvania.rarzip7ziptar.R.id.repasswordView)).setText(passphrase);
        dialog.findViewById(norvania.rarzip7ziptar.R.id.okButton).performClick();
    }

    /** Types a passphrase into the passphrase screen and presses OK. */
    public static void enterPassphrase(PassphraseActivity screen, String passphrase) {
        ((android.widget.EditText) screen.findViewById(norvania.rarzip7ziptar.R.id.passwordView)).setText(passphrase);
        screen.findViewById(norvania.rarzip7ziptar.R.id.okButton).performClick();
    }

    /** Writes a file on the device's storage, folders included. */
    public static java.io.File write(java.io.File file, String text) throws java.io.IOException {
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file;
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
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (running.get() == 0) {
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
