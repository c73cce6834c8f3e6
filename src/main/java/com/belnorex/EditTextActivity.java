/*
 * Opens a text file named by a "path" extra or by the intent's data Uri, loads it off the main
 * thread into an editor, and writes the edited text back when the save action is chosen. onCreate
 * resolves fileUri and then calls loadFile, whose task reads the whole file as UTF-8 and, back on
 * the main thread, either fills the editor or clears fileUri. saveFile depends on that shared
 * fileUri: when it is null, save returns false and the screen stays open, and after a successful
 * write the activity finishes.
 */
package com.belnorex;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;


import com.belnorex.crypto.FileUtils;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class EditTextActivity extends BaseActivity {
    private EditText textEditor;
    /**
     * Content Uri of the file being edited; set in onCreate, cleared by loadFile when loading
     * fails, and the only place saveFile writes to.
     */
    private Uri fileUri;
    private View progressView;

    /**
     * Returns true only when an output stream was opened and the whole text written; a null
     * fileUri, a null stream or any exception gives false.
     */
    private boolean saveFile() {
        boolean saved = false;
        if (fileUri != null) {
            String text = textEditor.getText().toString();
            OutputStream outputStream = null;
            try {
                // Runs on the main thread; a failure shows a toast and the editor stays open. "wt"
                // truncates, so a shorter text leaves no old tail behind.
                outputStream = getContentResolver().openOutputStream(fileUri, "wt");
                if (outputStream != null) {
                    // UTF-8 matches the decoding used in loadFile, so non-ASCII characters survive
                    // a load and save round trip.
                    outputStream.write(text.getBytes("utf-8"));
                    outputStream.flush();
                    saved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error_text, Toast.LENGTH_SHORT).show();
            } finally {
                // Closing in finally releases the stream even when write throws; a failed close is
                // only logged and does not change the result already set.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return saved;
    }

    /**
     * Runs on the thread pool executor rather than the default serial one; the editor stays
     * disabled and the progress view visible until onPostExecute.
     */
    private void loadFile() {
        new AsyncTask<Void, Void, String>() {
            // Shared by both callbacks of this task: set when memory runs out while building the
            // string in the background or while setText runs on the main thread.
            OutOfMemoryError error = null;

            @Override
            protected String doInBackground(Void... voids) {
                if (fileUri != null) {
                    try {
                        InputStream fis = getContentResolver().openInputStream(fileUri);
                        // Decode through a reader so multi-byte characters are not split between chunks
                        InputStreamReader reader = new InputStreamReader(fis, "utf-8");
                        char[] buffer = new char[2048];
                        int readLength = 0;
                        String content = "";
                        // The text grows by one chunk of up to 2048 chars per read, so a 5000-char
                        // file takes reads of 2048, 2048 and 904 before read returns -1.
                        while ((readLength = reader.read(buffer)) != -1) {
                            content += new String(buffer, 0, readLength);
                        }
                        reader.close();
                        return content;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        error = e;
                        e.printStackTrace();
                    }
                }
                // A null Uri, an I/O error or running out of memory all end here, and the editor
                // is left empty but usable again; save then writes nothing.
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                textEditor.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s != null) {
                    try {
                        textEditor.setText(s);
                    } catch (OutOfMemoryError e) {
                        error = e;
                    }
                }
                // A file that did not load is not saved, so its content is not replaced by the empty editor.
                if (s == null || error != null) {
                    fileUri = null;
                }
                textEditor.setEnabled(true);
                progressView.setVisibility(View.GONE);
                // Only a memory failure shows a message; an I/O failure leaves the editor empty
                // without one.
                if (error != null) {
                    Toast.makeText(getApplicationContext(), R.string.text_file_too_long, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        textEditor = findViewById(R.id.editText);
        progressView = findViewById(R.id.progressBar);

        // A "path" extra wins: the data Uri is used only when no path extra exists, and an empty
        // path leaves fileUri null.
        if (getIntent() != null) {
            String path = getIntent().getStringExtra("path");
            if (path == null && getIntent().getData() != null) {
                fileUri = getIntent().getData();
            } else if (path != null && path.length() > 0) {
                fileUri = FileUtils.getFileUri(this, new File(path));
            }
        }
        // Called even when fileUri is null; the task then returns null and only re-enables the
        // editor.
        loadFile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_text, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // The screen closes only after a successful write; on failure saveFile has already
            // shown a toast and the text stays open for another try.
            if (saveFile()) {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
