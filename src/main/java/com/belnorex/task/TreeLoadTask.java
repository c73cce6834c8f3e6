/*
 * Builds a two-level EntryNode tree from the synced-file records on a background thread: the root
 * folder plus its direct children. The listener gets onTreeLoadStart before the work and
 * onTreeLoaded after it. onTreeLoaded receives null when the root is missing or any exception
 * occurs. buildNode is public and static, so it can convert single records elsewhere.
 */
package com.belnorex.task;

import android.os.AsyncTask;

import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.model.EntryNode;
import com.belnorex.model.SyncedFile;

import java.lang.ref.WeakReference;
import java.util.List;

public class TreeLoadTask extends AsyncTask<Void, Void, EntryNode> {
    private WeakReference<TreeListener> listenerRef;

    public interface TreeListener {
        public void onTreeLoadStart();
        public void onTreeLoaded(EntryNode node);
    }

    public TreeLoadTask(TreeListener listener) {
        this.listenerRef = new WeakReference<TreeLoadTask.TreeListener>(listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        TreeListener listener = listenerRef.get();
        if (listener != null) {
            listener.onTreeLoadStart();
        }
    }

    /**
     * Only one level below the root is loaded. Children get no childList entries of their own
     * here.
     */
    private static EntryNode loadTree() throws Exception {
        SyncedFileDao syncedFileDao = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase());
        SyncedFile root = syncedFileDao.getRootFolder();
        // The exception is caught in doInBackground, so a missing root reaches the listener as a
        // null tree.
        if (root == null) throw new Exception("Can not find root node!!!");

        EntryNode node = buildNode(root);

        List<SyncedFile> children = syncedFileDao.getChildren(root.textId);
        for (SyncedFile tag : children) {
            EntryNode child = buildNode(tag);
            child.parent = node;
            node.childList.add(child);
        }

        return node;
    }

    @Override
    protected EntryNode doInBackground(Void... params) {
        try {
            return loadTree();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(EntryNode result) {
        super.onPostExecute(result);

        TreeListener listener = listenerRef.get();
        if (listener != null) {
            listener.onTreeLoaded(result);
        }
    }

    /**
     * A record with no parentId becomes the node named "/", and any other record is named after
     * itself. A type of "folder", in any case, keeps the node a directory. Any other type,
     * including null, makes it a file entry with both sizes set from tag.size.
     */
    public static EntryNode buildNode(SyncedFile tag) {
        EntryNode node = new EntryNode("/");
        if (tag.parentId != null && tag.parentId.length() > 0) {
            node = new EntryNode(tag.name);
        }

        node.isFileEntry = false;
        node.modifiedDate = tag.lastModified;
        node.tag = tag;
        if (tag.type == null || !tag.type.equalsIgnoreCase("folder")) {
            node.isFileEntry = true;
            node.packedSize = node.realSize = tag.size;
        }

        return node;
    }
}
