/*
 * Lists a directory off the UI thread through the explorer. When the directory is the explorer's
 * root, the list also gains one entry per external storage path. Those paths sit in a static cache
 * shared by all tasks until resetCache clears it. The loading flag drives a delayed progress
 * dialog, which appears only if the background work is still running 700 ms after start.
 * onPostExecute dismisses any dialog and delivers the list to the listener.
 */
package com.belnorex.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.belnorex.AndroidExplorer;
import com.belnorex.crypto.FileUtils;
import com.belnorex.model.FileItem;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class FileListTask extends AsyncTask<Void, Void, List<FileItem>> {
	/**
	 * Computed on the first task that needs it and reused until resetCache sets it back to null.
	 */
	private static List<String> cachedSdCardPaths;
	private File directory;
	private WeakReference<FileListListener> listenerRef;
	private AndroidExplorer explorer;
	private Dialog progressDialog;
	private boolean loading = true;
	
	public interface FileListListener {
		public void onLoading(File parent);
		public void onLoaded(List<FileItem> items);
	}
	
	public FileListTask(AndroidExplorer explorer, File directory, FileListListener listener) {
		this.explorer = explorer;
		this.listenerRef = new WeakReference<FileListTask.FileListListener>(listener);
		this.directory = directory;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (listenerRef != null) {
			FileListListener listener = listenerRef.get();
			if (listener != null) listener.onLoading(directory);
		}
		
		// show the progress dialog only if loading takes longer than 700 ms
		Handler handler = new Handler();
		// The Handler is created in onPreExecute on the main thread, so the runnable runs there
		// and can show a dialog.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (loading) {
					try {
						Context context = explorer.getContext();
						progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.loading));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}, 700);
	}
	
	public static void resetCache() {
		cachedSdCardPaths = null;
	}
	
	@Override
	protected List<FileItem> doInBackground(Void... params) {
		// Set at the start of background work; cleared just before returning so a late-firing
		// runnable skips the dialog.
		loading = true;
		List<FileItem> items = explorer.getFileItems(directory);
		if (cachedSdCardPaths == null) {
			cachedSdCardPaths = FileUtils.getExternalStoragePaths(explorer.getContext());
		}
		// Cards are added only when listing the root, compared case-insensitively.
		if (cachedSdCardPaths.size() > 0 && directory.getAbsolutePath().equalsIgnoreCase(explorer.getRootPath())) {
			for (int i = 0, size = cachedSdCardPaths.size(); i < size; i++) {
				File sd = new File(cachedSdCardPaths.get(i));
				FileItem item = new FileItem();
				item.setFile(sd);
				item.setIcon(FileUtils.getFileIconUri(sd));
				item.setIsSdCard(true);
				// Cards are inserted right after the first item. For example, listing [A, B, C]
				// with two cards gives [A, sd0, B, C] and then [A, sd0, sd1, B, C]. When the
				// listing is empty, the first card is appended.
				if (items.size() > 0) {
					items.add(i + 1, item);
				} else {
					items.add(item);
				}
			}
		}
		loading = false;
		return items;
	}
	
	@Override
	protected void onPostExecute(List<FileItem> result) {
		super.onPostExecute(result);
		try {
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (listenerRef != null) {
			FileListListener listener = listenerRef.get();
			if (listener != null) listener.onLoaded(result);
		}
	}
}
