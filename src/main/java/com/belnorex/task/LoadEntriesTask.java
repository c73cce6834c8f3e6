/*
 * Rebuilds one vault folder's child nodes on a background thread and turns them into display rows
 * for a Listener. The folder's database children replace node.childList, and each child is linked
 * back to the node. Rows are ordered folders, then files, with a ".." row in front unless the node
 * is the root given to the constructor. The listener is held weakly; it hears showSyncLoading
 * before the work and displayEntries after it.
 */
package com.belnorex.task;

import android.os.AsyncTask;

import com.belnorex.crypto.FileUtils;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.model.EntryInfo;
import com.belnorex.model.EntryNode;
import com.belnorex.model.SyncedFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import norvania.rarzip7ziptar.R;

/**
 * Loads a vault folder's children from the database into the node and lists them as rows: folders
 * first, then files, each sorted by name, with ".." first below the root.
 */
public class LoadEntriesTask extends AsyncTask<EntryNode, Void, List<EntryInfo>> {

	public interface Listener {
		void showSyncLoading();

		void displayEntries(List<EntryInfo> entries);
	}

	private final EntryNode rootNode;
	private final WeakReference<Listener> listenerRef;

	public LoadEntriesTask(EntryNode rootNode, Listener listener) {
		this.rootNode = rootNode;
		this.listenerRef = new WeakReference<Listener>(listener);
	}

	@Override
	protected void onPreExecute() {
		Listener listener = listenerRef.get();
		if (listener != null) {
			listener.showSyncLoading();
		}
	}

	@Override
	protected List<EntryInfo> doInBackground(EntryNode... params) {
		EntryNode node = params[0];
		List<EntryInfo> folders = new ArrayList<EntryInfo>();
		List<EntryInfo> files = new ArrayList<EntryInfo>();
		List<SyncedFile> children = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase())
				.getChildren(node.tag.textId);
		// Cleared first, so loading the same folder again replaces its children instead of
		// appending duplicates.
		node.childList.clear();
		for (SyncedFile child : children) {
			EntryNode childNode = TreeLoadTask.buildNode(child);
			childNode.parent = node;
			node.childList.add(childNode);
			if (childNode.isFileEntry) {
				files.add(new EntryInfo(FileUtils.getFileIconUri(new File(child.name)), childNode));
			} else {
				folders.add(new EntryInfo(FileUtils.getDrawableUri(R.drawable.folder), childNode));
			}
		}
		// Each group is sorted by EntryInfo's own ordering, then files are appended, so folders
		// always lead.
		Collections.sort(folders);
		Collections.sort(files);
		folders.addAll(files);
		// Compared by identity: only the exact root object given to the constructor skips the back
		// row.
		if (node != rootNode) {
			EntryNode parentNode = new EntryNode("..");
			// The ".." node is new and has no database tag; its parent is the folder above this
			// one. It is inserted at index 0 after sorting, so sorting cannot move it.
			parentNode.parent = node.parent;
			folders.add(0, new EntryInfo(FileUtils.getDrawableUri(R.drawable.ic_back), parentNode));
		}
		return folders;
	}

	@Override
	protected void onPostExecute(List<EntryInfo> entries) {
		Listener listener = listenerRef.get();
		if (listener != null) {
			listener.displayEntries(entries);
		}
	}
}
