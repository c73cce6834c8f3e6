/*
 * Browses the contents of an archive given by path or URI and lets the user open single files from
 * it. ArchiveInfoTask probes the archive type and asks for a password when needed, then starts
 * OpenArchiveTask, which builds an EntryNode tree for 7z, RAR or tar-based archives. loadFolder
 * turns the children of currentEntry into the shared visibleEntries and allEntries lists shown by
 * the adapter, and the search box filters visibleEntries from allEntries. Tapping a folder
 * descends into it, tapping a file extracts it into AppConfig.dataDirectory, and the extract
 * button returns the archive path and password to the caller.
 */
package com.belnorex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorex.adapter.EntryAdapter;
import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.FileUtils;
import com.belnorex.crypto.RarExtractor;
import com.belnorex.crypto.SevenZipUtils;
import com.belnorex.crypto.TarExtractor;
import com.belnorex.license.AppConfig;
import com.belnorex.model.EntryInfo;
import com.belnorex.model.EntryNode;
import com.belnorex.model.ItemListPosition;

import d.b.a.c_2;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import talmevex.study.unrar.RarFile;

public class ViewCompressedFileActivity extends AdsFragmentActivity implements
        AdapterView.OnItemClickListener {

    protected View searchView;
    protected View searchLayout;
    protected EditText searchEditText;
    protected View closeSearchView;
    protected TextView pathView;
    protected ListView listView;
    private TextView titleView;
    private TextView installView;
    /**
     * File path of the archive; onCreate finishes the activity when none can be obtained, so later
     * code relies on it being set.
     */
    private String archivePath;
    private String archiveName;
    /**
     * Root of the entry tree built by OpenArchiveTask; it stays null until that task runs, and
     * also when the type is not handled.
     */
    private EntryNode rootEntry;
    /**
     * Folder being listed; its entry string keys scrollPositions and builds the path line.
     */
    private EntryNode currentEntry;
    private EntryAdapter adapter;
    /**
     * Entries the adapter shows; the adapter holds this same list, so it is only cleared and
     * refilled, never replaced.
     */
    private List<EntryInfo> visibleEntries;
    /**
     * Full listing of the current folder, kept so that search can be undone by copying it back
     * into visibleEntries.
     */
    private List<EntryInfo> allEntries;
    /**
     * Detected type and password state. resultCode picks the reader: 1 RAR, 2 7z through c_2, 4
     * gzip tar, 5 bzip2 tar, 6 plain tar. errorMessage holds the password the user typed.
     */
    private FileService.ExtractResult archiveInfo;
    private c_2 sevenZipArchive;
    /**
     * Saved scroll state per folder entry string, stored when leaving a folder downward and
     * removed when coming back up to it.
     */
    private HashMap<String, ItemListPosition> scrollPositions = new HashMap<>();
    private RarFile rarArchive;
    /**
     * Set for entries the app opens itself (text files go to its editor), so they are extracted
     * even when no other app views their type. It is reset after each extraction attempt.
     */
    private boolean forceExtract = false;

    /**
     * Hands the archive back to the calling activity instead of extracting it here: the result
     * carries the archive path, its parent folder as the output folder and, once detection has
     * run, the typed password.
     */
    private void extractFile() {
        Intent intent = new Intent();
        intent.putExtra("filePath", archivePath);
        intent.putExtra("extractedFolder", new File(archivePath).getParent());
        if (archiveInfo != null) {
            intent.putExtra("password", archiveInfo.errorMessage);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Inside a subfolder, Back climbs one level and restores that folder's saved scroll
        // position; otherwise it leaves the activity.
        if (currentEntry != null && currentEntry.parent != null) {
            currentEntry = currentEntry.parent;
            loadFolder(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_compressed_file);

        boolean showExtract = true;

        if (getIntent() != null) {
            archivePath = getIntent().getStringExtra("compressedFile");
            showExtract = getIntent().getBooleanExtra("showExtract", true);

            // Without a path extra, the activity was opened with a URI from EXTRA_STREAM or the
            // intent data, which FileUtils resolves to a path.
            if (archivePath == null) {
                Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    uri = getIntent().getData();
                }

                if (uri != null) {
                    try {
                        archivePath = FileUtils.getPathFromUri(this, uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // When the activity is opened from a URI, the extract button is hidden even if a
                // path was resolved.
                showExtract = false;
            }
        }

        // Stop before any view is set up when no path was obtained, because the rest of the class
        // relies on archivePath.
        if (archivePath == null || archivePath.length() < 1) {
            finish();
            return;
        }

        // initiate view
        findViewById(R.id.backButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        View extractView = findViewById(R.id.extractView);
        extractView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extractFile();
            }
        });

        if (!showExtract) {
            extractView.setVisibility(View.GONE);
        }

        titleView = findViewById(R.id.titleView);
        titleView.setText(new File(archivePath).getName());
        searchView = findViewById(R.id.searchView);
        searchLayout = findViewById(R.id.searchLayout);
        searchEditText = findViewById(R.id.searchEditText);
        closeSearchView = findViewById(R.id.closeSearchView);
        pathView = findViewById(R.id.pathView);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        installView = findViewById(R.id.installView);
        installView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hands an .apk archive to the system package installer through a content URI
                    // from FileUtils, granting the receiving app access to that URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(
                                    FileUtils.getFileUri(ViewCompressedFileActivity.this, new File(archivePath)),
                                    "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (archivePath != null && archivePath.toLowerCase().endsWith(".apk")) {
            installView.setVisibility(View.VISIBLE);
        } else {
            installView.setVisibility(View.GONE);
        }

        if (searchView != null) {
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        if (closeSearchView != null) {
            closeSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing search restores the full folder listing and drops any filter.
                    searchLayout.setVisibility(View.GONE);
                    visibleEntries.clear();
                    visibleEntries.addAll(allEntries);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if (searchEditText != null) {
            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on every keystroke, so an emptied box shows all entries again, since
                    // every name contains the empty string.
                    filterEntries(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done re-runs the filter with the trimmed text; returning false lets the
                    // keyboard's default handling run as well.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        String query = searchEditText.getText().toString().trim();
                        if (query != null && query.length() > 0) {
                            filterEntries(query);
                        }
                    }

                    return false;
                }
            });
        }

        // The lists must exist before the adapter is built on visibleEntries and before
        // ArchiveInfoTask starts, because the later tasks fill them.
        visibleEntries = new ArrayList<>();
        allEntries = new ArrayList<>();
        adapter = new EntryAdapter(this, visibleEntries);
        listView.setAdapter(adapter);
        new ArchiveInfoTask().execute();

        onAdStatusChanged(R.id.adsFrame);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EntryNode node = adapter.getItem(position).entry;
        // Remember where the list is scrolled, as the first visible row and its top offset, before
        // the listing changes.
        ItemListPosition itemPosition = null;
        if (listView.getChildAt(0) != null) {
            itemPosition = new ItemListPosition(
                    listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
        }
        // Only the first position saved for a folder is kept until Back or '..' removes it. For
        // example, leaving folder 'a/' at row 12 with offset -30 to enter 'a/b/' stores (12, -30)
        // under 'a/', which is restored on return.
        if (scrollPositions.get(currentEntry.entry) == null && itemPosition != null) {
            scrollPositions.put(currentEntry.entry, itemPosition);
        }
        // The synthetic '..' row holds the parent of the listed folder, so tapping it climbs just
        // like Back.
        if ("..".equals(node.entry)) {
            if (node.parent != null) {
                currentEntry = node.parent;
                loadFolder(true);
            }
        } else {
            if (!node.isFileEntry) {
                currentEntry = node;
                loadFolder(false);
            } else {
                try {
                    File file = new File(node.entry);
                    File dataDir = new File(AppConfig.dataDirectory);
                    if (!dataDir.exists()) {
                        dataDir.mkdirs();
                    }
                    // The target is dataDirectory plus the bare file name, so dataDirectory must
                    // end with a separator, and files with the same name from different folders
                    // land on the same path.
                    String filePath = AppConfig.dataDirectory.concat(file.getName());
                    File newFile = new File(filePath);

                    // For example, 'docs/Notes.TXT' lowercases to end in '.txt', so it is
                    // extracted even if no other app is found for it.
                    forceExtract = file.getName().toLowerCase().endsWith(".txt");
                    // Extraction happens only when getFileInfo names an app for the target file or
                    // forceExtract is set; otherwise the tap does nothing.
                    if (new AndroidExplorer(this).getFileInfo(newFile).appName != null || forceExtract) {
                        if (archiveInfo.resultCode == 2
                                && sevenZipArchive != null) {
                            new SevenZipUtils.SevenZipExtractTask(this, sevenZipArchive, node.entry,
                                    AppConfig.dataDirectory).execute();
                        } else if (archiveInfo.resultCode == 1
                                && rarArchive != null) {
                            new RarExtractor.RarExtractTask(this, rarArchive, node.entry,
                                    AppConfig.dataDirectory).execute();
                        } else if (archiveInfo.resultCode == 4
                                || archiveInfo.resultCode == 6
                                || archiveInfo.resultCode == 5) {
                            // Tar variants reopen the archive file from the start, because a tar
                            // stream is read forward only; code 4 adds a gzip layer, 5 a bzip2
                            // layer, and 6 reads plain tar.
                            InputStream fileStream = new FileInputStream(new File(archivePath));
                            if (archiveInfo.resultCode == 4) {
                                fileStream = new GZIPInputStream(fileStream);
                            } else if (archiveInfo.resultCode == 5) {
                                fileStream = new BZip2CompressorInputStream(fileStream);
                            }

                            TarArchiveInputStream is = new TarArchiveInputStream(fileStream);
                            // Unlike the 7z and RAR tasks, which receive the output folder, the
                            // tar task is given the full target file path.
                            new TarExtractor.TarExtractTask(this, is, node.entry, filePath).execute();
                        }

                        // Reset after starting the extraction task so that the next tap decides
                        // afresh.
                        forceExtract = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reorders the list in place: files first, then folders, with each group in the natural order
     * given by EntryInfo's compareTo.
     */
    private void sortEntries(List<EntryInfo> entries) {
        List<EntryInfo> folders = new ArrayList<>();
        List<EntryInfo> files = new ArrayList<>();

        for (EntryInfo entry : entries) {
            if (entry.entry.isFileEntry) {
                files.add(entry);
            } else {
                folders.add(entry);
            }
        }

        Collections.sort(folders);
        Collections.sort(files);
        entries.clear();
        entries.addAll(files);
        entries.addAll(folders);
    }

    /**
     * Builds the entry tree off the main thread from the detected type and password, then lists
     * the root or reports a wrong password.
     */
    private class OpenArchiveTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean finished = false;
        private boolean hasEntries = false;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);

            // The loading dialog appears only if the task is still running after 1000 ms, so quick
            // loads show no dialog.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (finished == false) {
                        try {
                            progressDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 1000);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any failure leaves hasEntries false, which falls through to the empty-archive
                // handling in onPostExecute.
                hasEntries = openArchive(archiveInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finished = true;

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (hasEntries) {
                loadFolder(false);
            } else {
                // An archive that opened with no entries while a password was needed is taken as a
                // wrong password; otherwise the screen stays empty without a message.
                if (archiveInfo.needPassword) {
                    Dialogs.showAppMessage(
                            ViewCompressedFileActivity.this,
                            getString(R.string.password_incorrect));
                }
            }
        }

        private boolean openArchive(FileService.ExtractResult extractResult) throws d.b.c.a, IOException {
            if (extractResult.resultCode == 2) {
                // The typed password, kept in errorMessage, is passed to c only when it is
                // non-empty.
                sevenZipArchive = new c_2(archivePath);
                if (null != extractResult.errorMessage &&
                        extractResult.errorMessage.length() > 0) {
                    sevenZipArchive.c(extractResult.errorMessage);
                }
                rootEntry = SevenZipUtils.buildEntryTree(sevenZipArchive);
            } else if (extractResult.resultCode == 1) {
                // The native progress callback is overridden with an empty body, so listing
                // reports no progress.
                rarArchive = new RarFile(archivePath, extractResult.errorMessage) {
                    @Override
                    protected void updateExtractingProgressCallbackFromNative(String archiveEntry,
                                                                              int filecompressedSize, int fileUncompressedSize) {
                    }
                };
                rootEntry = RarExtractor.buildEntryTree(rarArchive);
            } else if (extractResult.resultCode == 4
                    || extractResult.resultCode == 6
                    || extractResult.resultCode == 5) {
                // gzip and bzip2 tars are decompressed by wrapping the file stream, and the tar
                // stream is closed once the tree is built.
                InputStream fileStream = new FileInputStream(new File(archivePath));
                if (extractResult.resultCode == 4) {
                    fileStream = new GZIPInputStream(fileStream);
                } else if (extractResult.resultCode == 5) {
                    fileStream = new BZip2CompressorInputStream(fileStream);
                }

                TarArchiveInputStream is = new TarArchiveInputStream(fileStream);
                rootEntry = TarExtractor.buildEntryTree(is);
                is.close();
            }

            // Both currentEntry and the result depend on rootEntry, which stays null for types not
            // handled above and then gives false.
            currentEntry = rootEntry;
            return rootEntry != null && !rootEntry.childList.isEmpty();
        }
    }

    /**
     * Probes the archive type off the main thread, then either asks for a password or goes
     * straight to OpenArchiveTask.
     */
    private class ArchiveInfoTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean finished = false;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!finished) {
                        try {
                            progressDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 1000);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File file = new File(archivePath);
                // archiveName is the bare file name used as the start of the path line.
                archiveName = file.getName();

                archiveInfo = FileService.detectArchive(archivePath);
            } catch (Exception e) {
                e.printStackTrace();
                // An archive that cannot be probed is opened as an unknown type, which lists nothing.
                archiveInfo = new FileService.ExtractResult(0, false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finished = true;

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (archiveInfo.needPassword) {
                try {
                    Dialogs.showPasswordDialog(ViewCompressedFileActivity.this,
                            new Dialogs.PasswordListener() {
                                @Override
                                public void onPassword(String password) {
                                    // The password is stored in errorMessage, where
                                    // OpenArchiveTask and extractFile read it.
                                    archiveInfo.errorMessage = password;
                                    new OpenArchiveTask().execute();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                new OpenArchiveTask().execute();
            }
        }
    }

    /**
     * Lists currentEntry's children: the path line is set on the main thread, the rows are built
     * in the background, and both lists are swapped at the end. When switchMode is true, the saved
     * scroll position is restored for a folder being returned to; when false, the list scrolls to
     * the top.
     */
    private void loadFolder(final boolean switchMode) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;
            private boolean finished = false;
            List<EntryInfo> entries = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCanceledOnTouchOutside(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!finished) {
                            try {
                                progressDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 1000);

                // Path line example: archive 'x.tar' with entry 'docs/' shows 'x.tar/docs/', and
                // entry '/docs' shows 'x.tar/docs' without a doubled slash.
                String path = archiveName;

                if (currentEntry == null) {
                    // With no folder, the path line keeps its old text and the listing comes out
                    // empty.
                    return;
                } else if (currentEntry.entry != null) {
                    if (currentEntry.entry.startsWith("/")) {
                        path = path.concat(currentEntry.entry);
                    } else {
                        path = path.concat("/").concat(currentEntry.entry);
                    }

                }
                pathView.setText(path);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (currentEntry != null) {
                    String folderUri = FileUtils.getDrawableUri(R.drawable.folder);
                    String backUri = FileUtils.getDrawableUri(R.drawable.ic_back);
                    for (EntryNode child : currentEntry.childList) {
                        File file = new File(child.entry);
                        String icon;
                        // All folders share one folder icon, and each file gets an icon URI from
                        // FileUtils for its File.
                        if (!child.isFileEntry) {
                            icon = folderUri;
                        } else {
                            icon = FileUtils.getFileIconUri(file);
                        }
                        EntryInfo entry = new EntryInfo(icon, child);
                        entries.add(entry);
                    }

                    sortEntries(entries);
                    // The '..' row goes at the top after sorting and only below the root; its node
                    // carries the parent so that onItemClick can climb.
                    if (currentEntry.entry != null && currentEntry != rootEntry) {
                        EntryNode parentNode = new EntryNode("..");
                        parentNode.parent = currentEntry.parent;
                        EntryInfo backEntry = new EntryInfo(backUri, parentNode);
                        entries.add(0, backEntry);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                finished = true;
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both lists get the new rows, so any search filter is dropped; the adapter is
                // told after the shared list changes.
                visibleEntries.clear();
                allEntries.clear();
                visibleEntries.addAll(entries);
                allEntries.addAll(entries);
                adapter.notifyDataSetChanged();
                if (switchMode) {
                    final ItemListPosition itemListPosition = scrollPositions.remove(currentEntry.entry);
                    if (itemListPosition != null) {
                        // Scrolling is posted so that it runs after the list has laid out the new
                        // rows.
                        listView.post(new Runnable() {
                            public void run() {
                                listView.setSelectionFromTop(
                                        itemListPosition.position,
                                        itemListPosition.offset);
                            }
                        });
                    }
                } else {
                    // Moving into a folder always starts at the top.
                    listView.post(new Runnable() {
                        public void run() {
                            listView.setSelectionFromTop(0, 0);
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Keeps the entries of allEntries whose last path part contains the keyword, ignoring case;
     * 'rep' matches 'docs/Report.pdf'. Only the current folder is searched, not the whole archive.
     */
    private void filterEntries(String keyword) {
        visibleEntries.clear();
        for (EntryInfo entryInfo : allEntries) {
            if (new File(entryInfo.entry.entry).getName().toLowerCase()
                    .contains(keyword.toLowerCase())) {
                visibleEntries.add(entryInfo);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
