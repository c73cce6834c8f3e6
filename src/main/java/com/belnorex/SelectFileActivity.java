/*
 * A file picker over external storage. It lists folders with FileListTask on the thread pool,
 * moves into folders, and returns the absolute path of a tapped file as "filePath" with RESULT_OK.
 * Item actions are hidden and their callbacks do nothing. Back walks up through parent folders and
 * closes without a result at the storage root.
 */
package com.belnorex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.belnorex.crypto.KeyboardUtils;
import com.belnorex.model.FileItem;
import com.belnorex.task.FileListTask;

import norvania.rarzip7ziptar.R;

import java.io.File;

public class SelectFileActivity extends AndroidExploreActivity {
    private File rootDirectory;

    @Override
    public void onSelect(FileItem item) {
    }

    @Override
    public void onOpen(FileItem item) {
        KeyboardUtils.hideKeyboard(searchEditText);

        // Folders and the ".." entry are listed again in the background. Any other entry ends the
        // activity with its path as the result.
        if (item.getFile().isDirectory() || "..".equalsIgnoreCase(item.getName())) {
            FileListTask task = new FileListTask(explorer, item.getFile(), this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Intent data = new Intent();
            data.putExtra("filePath", item.getFile().getAbsolutePath());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onHide(FileItem item) {
    }

    @Override
    public void onTrash(FileItem item) {
    }

    @Override
    public void onCompress(FileItem item) {
    }

    @Override
    public void onShare(FileItem item) {
    }

    @Override
    public void onEdit(FileItem item) {
    }

    @Override
    public void onLongPress(FileItem item) {
    }

    @Override
    public void onBackPressed() {
        // The path comparison ignores case. Back also finishes when the current path has no
        // parent.
        if (explorer.getCurrentPath().equalsIgnoreCase(rootDirectory.getAbsolutePath())) {
            finish();
        } else {
            File file = new File(explorer.getCurrentPath());
            file = file.getParentFile();
            if (file != null) {
                FileListTask task = new FileListTask(explorer, file, this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root is fixed at external storage, and the path field only displays it, with editing
        // and the cursor disabled.
        rootDirectory = Environment.getExternalStorageDirectory();
        pathView.setText(rootDirectory.getAbsolutePath());
        pathView.setEnabled(false);
        pathView.setCursorVisible(false);
        findViewById(R.id.homeView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileListTask task = new FileListTask(explorer, Environment.getExternalStorageDirectory(), SelectFileActivity.this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Per-item actions are hidden because this screen only picks a file.
        if (this.getAdapter() != null) {
            this.getAdapter().setActionsHidden(true);
        }
        FileListTask task = new FileListTask(explorer, rootDirectory, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_file;
    }


}
