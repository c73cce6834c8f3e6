/*
 * Runs archive jobs for a client that talks to it through a Messenger: it extracts zip, RAR and
 * tar files, and it builds zip or tar.gz archives from a list of paths. MessageHandler dispatches
 * each request code. Extractions and password checks queue on a single-thread executor, so they
 * run one at a time; archive creation runs on a cached pool and may overlap them. An extraction
 * first tries the route chosen for the detected type, and unless a stop came in it falls back to
 * ZipUtils.extractArchive when that route fails or is skipped, replying 110 before the fallback
 * and 102 with a result bundle at the end. Progress goes back as 103 messages through
 * ProgressNotifier, which also releases the pendingRequests count under lock when a job reports
 * 100 and stops the service once no client is registered and nothing is pending.
 */
package com.belnorex;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.belnorex.crypto.FileUtils;
import com.belnorex.license.Logger;

import d.b.a.c_2;
import d.b.d.i;
import d.b.e.m;
import d.b.f.a;

import norvania.rarzip7ziptar.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import talmevex.study.sevenzip.ZipUtils;
import talmevex.study.unrar.RarFile;

public class FileService extends Service {
    private static final String TAG = FileService.class.getName();
    /**
     * Static fields, recreated in onCreate and shut down and cleared in onDestroy; extractions and
     * password checks use the single-thread one, archive creation the cached pool.
     */
    private static ExecutorService singleThreadExecutor;
    private static ExecutorService cachedThreadPool;

    /**
     * Set on the worker thread from the current extract or password-check request; extractZipFile
     * reads filePath from here rather than from its parameter.
     */
    private String filePath;
    private String password;
    private String extractedFolder;

    // 1 = rar, 2 = zip, 4 = tar.gz, 5 = tar.bz2, 6 = tar
    private int archiveType = 0;
    /**
     * Listener of the current type-2 extraction, kept so handleStop can call its a() when a stop
     * arrives.
     */
    private a progressListener;
    /**
     * Written on the handler thread and read by workers, hence volatile. A stop (105) sets it, and
     * so does the notifier's 100% report for an extraction; starting an extraction clears it.
     * While it is set, extraction progress is not sent and handleStop ignores further stops.
     */
    private volatile boolean cancelled = false;
    /**
     * Set by 109 and cleared by 108 and by tarGzFiles; the archive-building loops break when they
     * see it set.
     */
    private volatile boolean aborted = false;
    /**
     * Starts true, so no progress message is sent until a 107 marks a client as registered; 106
     * sets it back. While it is true, a 100% report with nothing pending stops the service.
     */
    private boolean unregistered = true;
    /**
     * Count of accepted jobs not yet finished, changed under lock. Each request adds one; a 100%
     * report or a failure path takes one off, clamped at zero.
     */
    private int pendingRequests = 0;
    /**
     * Last file name from the RAR progress callback, reused for the closing 100% report.
     */
    private String lastEntryName = "";
    /**
     * When false, RAR files skip RarFile extraction and go straight to the 7-Zip fallback.
     */
    private boolean showUnrarProgress = false;
    private c_2 zipFile;
    /**
     * Shared by extraction jobs; archive-building jobs create their own, so their progress state
     * stays separate.
     */
    private ProgressNotifier notifier;
    /**
     * The latest RarFile, kept so handleStop can call stopExtracting on it.
     */
    private RarFile rarFile;
    /**
     * The handler is created while the service object is constructed, so incoming messages run on
     * that thread's looper.
     */
    private final Messenger sMessenger = new Messenger(new MessageHandler());

    /**
     * Guards pendingRequests, which the handler thread, the extraction worker and the pool threads
     * all change.
     */
    private final Object lock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        // Clients send request codes to this binder and pass their own Messenger in replyTo, which
        // every reply uses.
        return sMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug(TAG, "onCreate");
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        cachedThreadPool = Executors.newCachedThreadPool();

        Intent notificatonIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificatonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // ProgressNotifier's constructor calls getString, which needs the base context that is
        // attached before onCreate, so the notifier is built here.
        notifier = new ProgressNotifier();
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones.
        singleThreadExecutor.shutdown();
        singleThreadExecutor = null;
        cachedThreadPool.shutdown();
        cachedThreadPool = null;
        Logger.logDebug(TAG, "onDestroy");
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logger.logDebug(TAG, "onRebind");
    }

    /**
     * Answers code 105. The cancelled check makes a repeated stop, or a stop after the running
     * extraction already reported 100, do nothing.
     */
    private void handleStop(Message msg) {
        if (cancelled) return;

        cancelled = true;
        // For a bound service stopSelf takes effect only once no client is bound, so a bound
        // client keeps the service alive while the job below is told to stop.
        stopSelf();
        if (progressListener != null) {
            progressListener.a();
        }

        // Each field holds the object of the latest job of its kind, set in extractZipFile or
        // extractRarFile.
        if (rarFile != null) {
            rarFile.stopExtracting();
        }
    }

    /**
     * Answers 107 and 111: it reads showUnrarProcess from a copy of the message, with false when
     * the key is absent.
     */
    private void handleShowProgress(final Message msg) {
        Message message = Message.obtain(msg);
        Bundle data = message.getData();
        showUnrarProgress = data.getBoolean("showUnrarProcess", false);
    }

    private void handleExtractRequest(Message msg) {
        // Copied because the looper recycles the original message after handleMessage returns,
        // while the bundle and replyTo are needed later on the worker thread.
        final Message message = Message.obtain(msg);
        Bundle data = message.getData();
        final String _filePath = data.getString("filePath");
        final String _password = data.getString("password");
        final String _extractedFolder = data.getString("extractedFolder");
        // Runs on the single-thread executor, so extractions happen one after another and can
        // share the fields and the notifier without overlapping.
        Runnable extractTask = new Runnable() {

            @Override
            public void run() {
                filePath = _filePath;
                password = _password;
                extractedFolder = _extractedFolder;
                // Only a stop of this job counts: the previous job's finished mark is cleared.
                cancelled = false;
                Logger.logDebug(TAG,
                        "processExtractFileRequest, mPath=" + filePath + ", extracted folder=" + extractedFolder
                                + ", mUnregister=" + unregistered);
                boolean needPassword = false;
                boolean usingSystemApi = false;
                // A c_2 built from the path decides first; if building it or setting the password
                // throws, the file is tried as RAR and then as tar.
                c_2 zip = null;
                try {
                    zip = new c_2(filePath);
                    if (password != null && password.length() > 0) {
                        zip.c(password);
                    }
                } catch (d.b.c.a e) {
                    e.printStackTrace();
                    zip = null;
                }

                // Type 2 applies when c() reports true. needPassword comes from b(); if that call
                // throws, usingSystemApi stays false and the 7-Zip fallback runs.
                if (zip != null && zip.c()) {
                    archiveType = 2;

                    try {
                        needPassword = zip.b();
                        usingSystemApi = extractZipFile(filePath, password, extractedFolder, message);
                    } catch (d.b.c.a e) {
                        e.printStackTrace();
                    }
                } else if (RarFile.isRarFile(filePath)) {
                    archiveType = 1;
                    needPassword = RarFile.nativeIsNeedPassword(filePath);
                    // Without the show-progress flag the RarFile route is skipped and
                    // usingSystemApi stays false, so the file goes to 7-Zip.
                    if (showUnrarProgress) {
                        usingSystemApi = extractRarFile(filePath, password, extractedFolder, message);
                    }
                } else {
                    // Anything else is treated as tar by name. For example, backup.TAR.GZ
                    // lowercases to backup.tar.gz and gives 4, data.tar.bz2 gives 5, and every
                    // other name gives 6 and is read as plain tar.
                    String name = new File(filePath).getName().toLowerCase();
                    if (name.endsWith(".tar.gz")) {
                        archiveType = 4;
                    } else if (name.endsWith(".tar.bz2")) {
                        archiveType = 5;
                    } else {
                        archiveType = 6;
                    }

                    usingSystemApi = decompressTar(filePath, extractedFolder, archiveType, message);
                }

                // A stopped extraction is not started again with 7-Zip.
                if (cancelled && !usingSystemApi) {
                    synchronized (lock) {
                        if (pendingRequests > 0) {
                            pendingRequests--;
                        }
                    }
                    return;
                }

                // Result codes: 1003 success, 1001 failure with a password given, 1000 failure
                // where the archive needs one, and 1002 any other failure. A success on the first
                // route reports 1003 without running 7-Zip.
                Bundle results = new Bundle();
                if (needPassword && !usingSystemApi) {
                    // The 110 reply tells the client that the 7-Zip fallback is starting; its
                    // progress restarts from 0 after notifier.start.
                    Message responseMessage = Message.obtain(null, 110);
                    try {
                        message.replyTo.send(responseMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Start extracting file using 7zip.
                    notifier.start(_filePath, message, false);
                    // A given password is passed on; without one an empty string goes in, and a
                    // failure then reports 1000 because needPassword is true.
                    if (password != null && password.length() > 0) {
                        results = extractWith7Zip(_filePath, _extractedFolder, password, needPassword);
                    } else {
                        results = extractWith7Zip(_filePath, _extractedFolder, "", needPassword);
                    }

                } else if (!usingSystemApi) {
                    // Here the archive needs no password, so any password in the request is not
                    // passed on, and a 7-Zip failure reports 1002.
                    Message responseMessage = Message.obtain(null, 110);
                    try {
                        message.replyTo.send(responseMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Start extracting file using 7zip.
                    notifier.start(_filePath, message, false);
                    results = extractWith7Zip(_filePath, _extractedFolder, "", false);
                } else {
                    results.putInt("resultCheckPassword", 1003);
                }

                // A failed 7-Zip run releases the pending count here; a finished one released it
                // through the notifier's 100% report, as the native paths do.
                if (!usingSystemApi && results.getInt("resultCheckPassword") != 1003) {
                    synchronized (lock) {
                        pendingRequests--;
                        if (pendingRequests < 0) {
                            pendingRequests = 0;
                        }
                    }
                }

                // Every path that reaches this point sends exactly one 102 with the result bundle;
                // the stopped branch above returns without a reply.
                Message responseMsg = Message.obtain(null, 102);
                responseMsg.setData(results);

                try {
                    message.replyTo.send(responseMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        // A positive count means another job is queued or running, so the warning toast is shown
        // before this one is counted.
        if (pendingRequests > 0) {
            try {
                if (FileService.this.getApplicationContext() != null) {
                    Toast.makeText(FileService.this.getApplicationContext(), getString(R.string.warning_add_more_file_extract), Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        synchronized (lock) {
            // Counted before queuing, so a request still waiting in the executor already counts as
            // pending.
            pendingRequests++;
        }
        singleThreadExecutor.execute(extractTask);
    }

    private void handleZipRequest(Message msg) {
        // filePath is a list here; zipFiles and tarGzFiles append folder contents to this same
        // list while they walk it.
        final Message message = Message.obtain(msg);
        Bundle data = message.getData();
        final ArrayList<String> filePath = data.getStringArrayList("filePath");
        final String zipPassword = data.getString("password");
        final String zipFolder = data.getString("extractedFolder");
        // A missing zipType defaults to 2; any other value builds a tar.gz.
        final int zipType = data.getInt("zipType", 2);

        Runnable zipTask = new Runnable() {
            @Override
            public void run() {
                boolean done;
                if (zipType == 2) {
                    done = zipFiles(filePath, zipPassword, zipFolder, message);
                } else {
                    done = tarGzFiles(filePath, zipFolder, message);
                }
                // A failed job is released and reported, so the client closes its progress.
                if (!done) {
                    synchronized (lock) {
                        if (pendingRequests > 0) {
                            pendingRequests--;
                        }
                    }
                    Bundle results = new Bundle();
                    results.putInt("resultCheckPassword", 1002);
                    Message failed = Message.obtain(null, 102);
                    failed.setData(results);
                    try {
                        message.replyTo.send(failed);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        synchronized (lock) {
            pendingRequests++;
        }
        // Archive-building jobs run on the cached pool, so several can run at once and alongside
        // an extraction; they share aborted, so one abort reaches all of them.
        cachedThreadPool.execute(zipTask);
    }

    /**
     * Maps a path to the same type codes as extraction without extracting anything. Unlike
     * extraction, any file that opens as gzip gives 4 whatever its name, and a file matching none
     * of the checks gives 0.
     */
    public static ExtractResult detectArchive(String filePath) {
        boolean needPassword = false;
        c_2 zip = null;
        try {
            zip = new c_2(filePath);
        } catch (d.b.c.a e) {
            e.printStackTrace();
        }

        // If b() throws, the method skips the other checks and returns 0.
        if (zip != null && zip.c()) {
            try {
                needPassword = zip.b();
                return new ExtractResult(2, needPassword);
            } catch (d.b.c.a e) {
                e.printStackTrace();
            }
        } else if (RarFile.isRarFile(filePath)) {
            needPassword = RarFile.nativeIsNeedPassword(filePath);
            return new ExtractResult(1, needPassword);
        } else {

            try {
                // Building the stream reads the gzip header, so it throws for a non-gzip file and
                // the name decides instead: x.tar gives 6, x.tar.bz2 gives 5, and other names fall
                // through to 0.
                new GzipCompressorInputStream(new FileInputStream(filePath));
                return new ExtractResult(4, needPassword);
            } catch (Exception e) {
                String name = new File(filePath).getName().toLowerCase();
                if (name.endsWith(".tar")) {
                    return new ExtractResult(6, needPassword);
                } else if (name.endsWith(".tar.bz2")) {
                    return new ExtractResult(5, needPassword);
                }
            }

        }
        return new ExtractResult(0, needPassword);
    }

    /**
     * Method tries to unzip zip file with provided password.
     * 
     * @param filePath
     *            target zip file path
     * @param zipPass
     *            provided password
     * @param targetDestination
     *            destination to extract the file
     * @param msg
     *            recipient's message
     * @return true in case of success, otherwise fail.
     */
    private boolean extractZipFile(String filePath, String zipPass, String targetDestination, Message msg) {

        // Resets the shared notifier with isZip false, which also clears cancelled, before any
        // progress is reported.
        notifier.start(filePath, msg, false);

        try {
            // Opens the path held in the filePath field, which the extract task set to the same
            // value as the parameter.
            zipFile = new c_2(this.filePath);
            if (zipPass != null && zipPass.length() > 0) {
                zipFile.c(zipPass);
            }

            // Stored in the field so handleStop can reach it; each call to its d(long) forwards
            // the values of c(), b() and d() to sendProgress as entry name, entry progress and
            // total progress.
            progressListener = new a() {
                @Override
                public void d(long l) {
                    super.d(l);
                    String entryName = progressListener.c();
                    int entryProgressValue = progressListener.b();
                    int totalProgressValue = progressListener.d();
                    notifier.sendProgress(entryName, entryProgressValue, totalProgressValue);
                }
            };

            // Any d.b.c.a thrown from here on makes the method return false, and the caller then
            // falls back to 7-Zip.
            zipFile.a(progressListener);
            zipFile.a(targetDestination);
            // If the last reported total was below 100, one closing report at 100 releases the
            // pending count and marks the job done.
            if (progressListener.d() < 100) {
                notifier.sendProgress(progressListener.c(), 100, 100);
            }

            return true;

        } catch (d.b.c.a e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Answers code 101 and queues behind any running extraction. Only a RAR file can report true;
     * every other type, and a missing native library (UnsatisfiedLinkError), replies 104 with
     * needPassword false.
     */
    private void handleCheckPassword(Message msg) {
        final Message message = Message.obtain(msg);
        Runnable checkPassword = new Runnable() {
            @Override
            public void run() {
                boolean needPassword = false;
                Bundle bundle = message.getData();
                // These are the fields the extraction task also sets; both tasks run on the same
                // executor, so they never overlap.
                filePath = bundle.getString("filePath");
                password = bundle.getString("password");
                extractedFolder = bundle.getString("extractedFolder");
                try {
                    if (RarFile.isRarFile(filePath)) {
                        archiveType = 1;
                        needPassword = RarFile.nativeIsNeedPassword(filePath);
                    }
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }

                Message msg = Message.obtain(null, 104);
                Bundle data = new Bundle();
                data.putBoolean("needPassword", needPassword);
                msg.setData(data);
                try {
                    message.replyTo.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        singleThreadExecutor.execute(checkPassword);
    }

    /**
     * Runs ZipUtils.extractArchive, where a return of 0 means success, and turns the outcome into
     * a result bundle. On success it sends the closing 100% report, which releases the pending
     * count; on failure the caller releases it.
     */
    private Bundle extractWith7Zip(String filePath, String targetDestination, String zipPass, boolean needPassword) {
        Logger.logDebug(TAG, "extractUsing7Zip, needPass=" + needPassword);
        Bundle bundle = new Bundle();
        String file = new File(filePath).getName();
        if (ZipUtils.extractArchive(filePath, targetDestination, zipPass) == 0) {
            bundle.putInt("resultCheckPassword", 1003);
            notifier.sendProgress(file, 100, 100);
            Logger.logDebug(TAG, "Extract using 7zip successfully.");
        } else {
            if (zipPass != null && zipPass.length() > 0) {
                bundle.putInt("resultCheckPassword", 1001);
            } else if (needPassword) {
                bundle.putInt("resultCheckPassword", 1000);
            } else {
                bundle.putInt("resultCheckPassword", 1002);
            }

            Logger.logDebug(TAG, "Extract using 7zip fail.");
        }

        return bundle;
    }

    /**
     * Turns raw progress into 103 messages for one job at a time. start binds it to a reply target
     * and resets the total; sendProgress releases the pending count at 100, drops reports while no
     * client is registered or, for extraction, while cancelled is set, and sends only when a value
     * has changed.
     */
    class ProgressNotifier {
        Message replyMessage;
        String filePath;
        boolean isZip;
        int totalProgress;
        int entryProgress;

        ProgressNotifier() {
            String pattern = getString(R.string.extracting_with_colon);
            String zipPattern = getString(R.string.zip_progress_text);
            isZip = false;
            totalProgress = 0;
            entryProgress = 0;
        }

        /**
         * With isZip false, start clears cancelled so a stop from before this job does not silence
         * it; zip-mode notifiers leave the flag alone. entryProgress is not reset and still holds
         * the previous job's last value.
         */
        public void start(String filePath, Message message, boolean isZip) {
            if (!isZip) {
                cancelled = false;
            }
            totalProgress = 0;

            File targetFile = new File(filePath);

            replyMessage = message;
            this.filePath = filePath;
            this.isZip = isZip;
        }

        public int getTotalProgress() {
            return totalProgress;
        }

        /**
         * The release at 100 comes before the silent-return check, so a job counts as finished
         * even when its report is not sent.
         */
        public void sendProgress(String fileName, int entryProgressValue, int totalProgressValue) {
            if (totalProgressValue >= 100) {
                synchronized (lock) {
                    pendingRequests--;
                    if (pendingRequests < 0) {
                        pendingRequests = 0;
                    }
                }
            }
            if ((!isZip && cancelled) || unregistered) {
                // With no client registered, the last job's 100% report stops the service. For
                // example, two pending jobs drop from 2 to 1 at the first report and from 1 to 0
                // at the second, which stops it.
                if (unregistered && totalProgressValue >= 100 && pendingRequests < 1) {
                    stopSelf();
                }
                totalProgress = totalProgressValue;
                return;
            }

            // Marks an extraction as done, so later reports for the same job are dropped until the
            // next start, and a stop arriving now is ignored.
            if (totalProgressValue >= 100 && !isZip) {
                cancelled = true;
            }

            // Repeats are skipped: after a report of entry 40 and total 3, another (40, 3) sends
            // nothing, while (41, 3) or (40, 4) sends a message.
            if (totalProgressValue != totalProgress || entryProgress != entryProgressValue) {
                Message msg = Message.obtain(null, 103);
                Bundle data = new Bundle();
                data.putString("entryName", fileName);
                data.putInt("extractedEntryProgress", entryProgressValue);
                data.putInt("totalProgress", totalProgressValue);
                data.putString("filePath", filePath);
                msg.setData(data);
                try {
                    replyMessage.replyTo.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            totalProgress = totalProgressValue;
            entryProgress = entryProgressValue;
        }

    }

    /**
     * The callback subclass forwards every progress call to the shared notifier and keeps the last
     * file name. The object is stored in rarFile before extractFile starts, so handleStop can stop
     * it mid-run.
     */
    private boolean extractRarFile(String filePath, String password, String target, Message message) {
        try {
            notifier.start(filePath, message, false);

            rarFile = new RarFile(filePath, password) {

                @Override
                protected void updateExtractingProgressCallbackFromNative(String fileName, int entryProgress, int totalProgress) {
                    notifier.sendProgress(fileName, entryProgress, totalProgress);
                    lastEntryName = fileName;
                }
            };

            boolean result = rarFile.extractFile(target);
            // The native callback may stop before 100, so a final report with the last entry name
            // closes a finished job; a failed one goes on to the 7-Zip fallback.
            if (result && notifier.getTotalProgress() < 100) {
                notifier.sendProgress(lastEntryName, 100, 100);
            }

            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Writes the archive at outPath through i, one entry per regular file, using its own notifier
     * in zip mode so extraction stops do not silence it.
     */
    private boolean zipFiles(ArrayList<String> files, String password, String outPath, final Message message) {
        i zipOut = null;
        InputStream in = null;

        // With one path this is that file's parent; with several it is the longest shared prefix
        // cut back to its last "/". It is null for an empty list, which fails the job.
        String parentPath = getCommonParent(files);
        if (parentPath == null) return false;
        int parentPathLength = parentPath.length();

        Logger.logDebug(TAG, "zipFiles, outPath=" + outPath + ", commonParent=" + parentPath);
        // This local notifier shadows the field, so this job's progress state stays apart from
        // extractions and from other archive jobs.
        final ProgressNotifier notifier = new ProgressNotifier();
        notifier.start(outPath, message, true);

        try {
            zipOut = new i(new FileOutputStream(new File(outPath)));

            // The settings on m apply to every entry, and only the b(String) value changes per
            // file; a nonempty password adds four more settings before the loop.
            m parameters = new m();
            parameters.c(8);
            parameters.b(5);

            if (password != null && password.length() > 0) {
                parameters.a(true);
                parameters.d(99);
                parameters.a(3);
                parameters.a(password);
            }
            int BUFFER = 4096;
            byte[] data = new byte[BUFFER];
            // Bytes are summed from the paths as given, before folders are expanded, so
            // FileUtils.getFileSize decides what a folder counts for.
            long totalLength = 0;
            for (String filePath : files) {
                if (!aborted) {
                    totalLength += FileUtils.getFileSize(filePath);
                }
            }

            Logger.logDebug(TAG, "zipFiles, total length = " + totalLength);
            int i = 0;
            long progress = 0;
            int totalProgress = 0;
            // An index loop is used because the list grows while it is walked: a folder's children
            // are appended to the end and visited later, in breadth-first order, and contains
            // keeps a path from being added twice.
            while (i < files.size()) {
                if (aborted) break;
                String entryFilePath = files.get(i);
                File entryFile = new File(entryFilePath);

                // Directories are not written; their children are queued instead.
                if (entryFile.isDirectory()) {

                    File[] childFiles = entryFile.listFiles();
                    if (childFiles == null) {
                        i++;
                        continue;
                    }
                    for (File file : childFiles) {
                        if (aborted) break;
                        String path = file.getAbsolutePath();
                        if (files.contains(path)) continue;
                        files.add(path);
                    }
                    i++;
                    continue;
                }

                long length = entryFile.length();

                // Cuts the common parent off the absolute path. With parent /sdcard/docs,
                // /sdcard/docs/a/b.txt gives /a/b.txt and folder a, while /sdcard/docs/c.txt gives
                // /c.txt and no folder.
                String tmpRelativePath = entryFile.getAbsolutePath().substring(parentPathLength);
                File tmp = new File(tmpRelativePath);
                String parent = tmp.getParent();

                // A file directly under the common parent has parent "/" or none, which is stored
                // as no folder; other folders are stored without their leading "/".
                if (parent == null || parent.length() <= 0 || parent.equals("/")) {
                    parameters.b(null);
                } else {
                    parameters.b(parent.startsWith("/") ? parent.substring(1) : parent);
                }
                zipOut.a(entryFile, parameters);

                in = new FileInputStream(entryFile);
                int count;
                long entryProgress = 0;
                int entryTmpProgress = 0;
                notifier.sendProgress(files.get(i), 0, totalProgress);
                while ((count = in.read(data)) != -1) {
                    if (aborted) break;
                    zipOut.write(data, 0, count);
                    progress += count;
                    entryProgress += count;
                    // Both percentages only rise, and a report goes out only when one of them
                    // grows; for example, 2048 of 8192 total bytes gives 25.
                    int curProgress = (int) (progress * 100.0 / totalLength);
                    int curEntryProgress = (int) (entryProgress * 100.0 / length);

                    boolean isChanged = false;
                    if (curEntryProgress > entryTmpProgress) {
                        entryTmpProgress = curEntryProgress;
                        isChanged = true;
                    }

                    if (curProgress > totalProgress) {
                        totalProgress = curProgress;
                        isChanged = true;
                    }

                    if (isChanged) {
                        notifier.sendProgress(files.get(i), entryTmpProgress, totalProgress);
                    }
                }

                zipOut.flush();
                zipOut.e();
                in.close();
                i++;
            }

            // A last 100% report for the final path in the list releases this job's pending count.
            // An abort leaves the loop early but still reaches this point and returns true.
            if (totalProgress < 100) {
                notifier.sendProgress(files.get(files.size() - 1), 100, 100);
            }
            zipOut.m();
            zipOut.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Extracts a plain, gzip (4) or bzip2 (5) tar into target in two passes: the first only sums
     * the declared entry sizes for the total percentage, and the second writes the files. It
     * returns true when the stream is read through or a stop ends it, and false on any exception,
     * which leads to the 7-Zip fallback.
     */
    private boolean decompressTar(String filePath, String target, int tarType, Message msg) {
        Logger.logDebug(TAG, "decompress, path=" + filePath + ", tarType=" + tarType);
        try {
            TarArchiveInputStream tarIn = null;

            notifier.start(filePath, msg, false);
            InputStream in = new FileInputStream(new File(filePath));
            if (tarType == 4) {
                in = new GZIPInputStream(in);
            } else if (tarType == 5) {
                in = new BZip2CompressorInputStream(in);
            }
            tarIn = new TarArchiveInputStream(in);

            long totalLength = 0;
            // start already cleared the flag; a stop arriving during the first pass ends that pass
            // early and then skips the second.
            cancelled = false;
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextTarEntry()) != null) {
                if (cancelled) break;
                totalLength += entry.getSize();
            }

            tarIn.close();

            int BUFFER = 4096;
            byte[] data = new byte[BUFFER];

            // The destination folder is created first. A tar stream reads forward only once, so
            // the file is then opened and unwrapped again for the writing pass.
            File destFolder = new File(target);
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }
            in = new FileInputStream(new File(filePath));
            if (tarType == 4) {
                in = new GZIPInputStream(in);
            } else if (tarType == 5) {
                in = new BZip2CompressorInputStream(in);
            }

            tarIn = new TarArchiveInputStream(in);
            int totalProgress = 0;
            long progress = 0;
            // cancelled is tested after getNextTarEntry, so when a stop ends the loop, entry holds
            // the next entry rather than null.
            while ((entry = tarIn.getNextTarEntry()) != null && !cancelled) {
                if (entry.isDirectory()) {
                    File f = new File(destFolder, entry.getName());
                    // Entries whose canonical path falls outside destFolder, such as ../x, are
                    // skipped without being written.
                    if (!isInsideFolder(destFolder, f)) {
                        continue;
                    }
                    f.mkdirs();
                    continue;
                }

                File destFile = new File(destFolder, entry.getName());
                if (!isInsideFolder(destFolder, destFile)) {
                    continue;
                }
                long size = entry.getSize();
                notifier.sendProgress(entry.getName(), 0, totalProgress);
                // Parent folders are created here because the archive may list a file before its
                // folder entry, or without one.
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
                FileOutputStream ww = new FileOutputStream(destFile);
                int count;
                int entryProgress = 0;
                long entryTmpProgress = 0;
                while ((count = tarIn.read(data)) != -1) {
                    if (cancelled) break;
                    ww.write(data, 0, count);
                    entryTmpProgress += count;
                    progress += count;
                    int curEntryProgress = (int) (entryTmpProgress * 100.0 / size);
                    // totalLength is the sum of declared entry sizes; e.g. 300 of 1200 bytes
                    // copied gives 25. It stops at 99 while entries remain: 100 ends the job, and
                    // the entries after the last data byte (empty files, folders) still follow.
                    int curProgress = (int) Math.min(99, progress * 100.0 / totalLength);
                    boolean isChanged = false;
                    if (curEntryProgress > entryProgress) {
                        entryProgress = curEntryProgress;
                        isChanged = true;
                    }

                    if (curProgress > totalProgress) {
                        totalProgress = curProgress;
                        isChanged = true;
                    }

                    if (isChanged) {
                        notifier.sendProgress(entry.getName(), entryProgress, totalProgress);
                    }
                }
                ww.close();
            }
            if (totalProgress < 100) {
                // entry is null when the archive was read to the end, so the closing report then
                // carries an empty name.
                notifier.sendProgress(entry != null ? entry.getName() : "", 100, 100);
            }
            tarIn.close();
            return true;
        } catch (Exception ce) {
            ce.printStackTrace();
        }
        return false;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended before the prefix test so a sibling with a longer name does not match:
     * with base /data/out, /data/out/a passes, /data/outside/a fails, and the base itself passes.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Builds a tar.gz at outPath with the same common-parent, folder-expansion and progress scheme
     * as zipFiles, but stores each file's folders as part of its entry name and clears aborted
     * when it starts.
     */
    private boolean tarGzFiles(ArrayList<String> files, String outPath, final Message message) {
        String parentPath = getCommonParent(files);
        if (parentPath == null) return false;
        int parentPathLength = parentPath.length();
        Logger.logDebug(TAG, "tarGzFiles, outPath=" + outPath + ", commonParent=" + parentPath);
        aborted = false;
        ProgressNotifier notifier = new ProgressNotifier();
        String entryName = "";
        notifier.start(outPath, message, true);

        try {
            int BUFFER = 4096;
            byte[] data = new byte[BUFFER];
            long totalLength = 0;
            for (String filePath : files) {
                if (!aborted) {
                    totalLength += FileUtils.getFileSize(filePath);
                }
            }
            Logger.logDebug(TAG, "tarGzFiles, total length = " + totalLength);
            // Bytes flow from the tar stream through gzip and the buffer into the file.
            TarArchiveOutputStream tarOut = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(outPath))));

            int i = 0;
            long progress = 0;
            int totalProgress = 0;
            while (i < files.size()) {
                if (aborted) break;
                entryName = files.get(i);
                // Sent for every path, folders included, before its type is checked.
                notifier.sendProgress(entryName, 0, totalProgress);
                File file = new File(entryName);
                long size = file.length();

                if (!file.isDirectory()) {
                    // Entry names keep the leading slash left after the parent is cut: with parent
                    // /sdcard/docs, /sdcard/docs/a/b.txt is stored as /a/b.txt. The size is set
                    // from the file before its bytes are written.
                    TarArchiveEntry entry = new TarArchiveEntry(entryName.substring(parentPathLength));
                    entry.setSize(size);
                    tarOut.putArchiveEntry(entry);
                } else {
                    File[] childFiles = file.listFiles();
                    if (childFiles == null) {
                        i++;
                        continue;
                    }
                    for (File childFile : childFiles) {
                        if (aborted) break;
                        String path = childFile.getAbsolutePath();
                        if (files.contains(path)) continue;
                        files.add(path);
                    }
                    i++;
                    continue;
                }

                FileInputStream in = new FileInputStream(file);
                int count;
                long entryTotalProgress = 0;
                int entryProgress = 0;
                while ((count = in.read(data)) != -1) {
                    if (aborted) break;
                    tarOut.write(data, 0, count);
                    entryTotalProgress += count;
                    progress += count;

                    int curProgress = (int) (progress * 100.0 / totalLength);
                    int curEntryProgress = (int) (entryTotalProgress * 100.0 / size);
                    boolean isChanged = false;

                    if (curEntryProgress > entryProgress) {
                        entryProgress = curEntryProgress;
                        isChanged = true;
                    }

                    if (curProgress > totalProgress) {
                        totalProgress = curProgress;
                        isChanged = true;
                    }

                    if (isChanged) {
                        notifier.sendProgress(entryName, entryProgress, totalProgress);
                    }
                }

                // closeArchiveEntry expects the bytes written to match the size set on the entry.
                tarOut.flush();
                tarOut.closeArchiveEntry();
                in.close();
                i++;
            }
            if (totalProgress < 100) {
                notifier.sendProgress(entryName, 100, 100);
            }
            tarOut.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the folder shared by all paths. A null or empty list gives null; one path gives
     * File.getParent, which is null for a bare name. Several paths give the longest shared
     * character prefix cut at its last slash: /s/docs/a.txt and /s/docs2/b.txt share /s/docs and
     * give /s.
     */
    private String getCommonParent(List<String> itemPaths) {
        if (itemPaths == null || itemPaths.size() < 1) {
            return null;
        }

        if (itemPaths.size() == 1) {
            File f = new File(itemPaths.get(0));
            return f.getParent();
        }

        int minLength = Integer.MAX_VALUE;
        for (String item : itemPaths) {
            minLength = Math.min(minLength, item.length());
        }

        StringBuffer lcs = new StringBuffer();

        outer:
        for (int i = 0; i < minLength; i++) {
            char c = itemPaths.get(0).charAt(i);
            for (String item : itemPaths) {
                if (item.charAt(i) != c) {
                    break outer;
                }
            }
            lcs.append(c);
        }

        // With no slash in the shared prefix, the whole prefix is returned: ab.txt and ac.txt give
        // a, and paths that differ at the first character give an empty string.
        int lastSlash = lcs.lastIndexOf("/");
        return lcs.substring(0, lastSlash < 0 ? lcs.length() : lastSlash);
    }

    /**
     * Result of detectArchive: resultCode holds the type code, 0 when the type is unknown, and
     * errorMessage is not set by this file's code.
     */
    public static class ExtractResult {
        public int resultCode = 0;
        public boolean needPassword = false;
        public String errorMessage = null;

        public ExtractResult(int resultCode, boolean needPassword) {
            this.resultCode = resultCode;
            this.needPassword = needPassword;
        }
    }

    /**
     * Maps request codes to actions: 100 extracts, 101 checks a password, 105 stops, 108 clears
     * aborted and builds an archive, 109 aborts, 106 and 107 clear and set client registration,
     * and 111 only updates the show-progress flag.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.logDebug(TAG, "what=" + msg.what);
            switch (msg.what) {
                case 108:
                    aborted = false;
                    handleZipRequest(msg);
                    break;
                case 105:
                    handleStop(msg);
                    break;
                case 100:
                    handleExtractRequest(msg);
                    break;
                case 106:
                    unregistered = true;
                    break;
                case 107:
                    unregistered = false;
                    handleShowProgress(msg);
                    break;
                case 109:
                    aborted = true;
                    super.handleMessage(msg);
                    break;
                case 101:
                    handleCheckPassword(msg);
                    break;
                case 111:
                    handleShowProgress(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
