/*
 * Reads tar archives through Commons Compress streams. buildEntryTree walks every entry of a
 * TarArchiveInputStream into an EntryNode folder tree with dates and sizes. extractEntry scans a
 * stream for one named file and writes its bytes to a given file path. Both read the stream
 * forward to its end, so each needs its own freshly opened stream, and TarExtractTask runs
 * extractEntry in the background behind a delayed progress dialog.
 */
package com.belnorex.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.belnorex.AndroidExplorer;
import com.belnorex.license.Logger;
import com.belnorex.model.EntryNode;

import norvania.rarzip7ziptar.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarExtractor {

	/**
	 * Builds the tree by the same rules as RarExtractor.buildEntryTree, and also copies each
	 * entry's date and sizes.
	 */
	public static EntryNode buildEntryTree(TarArchiveInputStream archive) throws IOException{
		EntryNode root = new EntryNode();

		HashMap<String, EntryNode> nodeMap = new HashMap<String, EntryNode>();

		try {

			TarArchiveEntry entry = null; 
			// getNextTarEntry moves forward through the stream and never goes back, so after this
			// loop the stream is spent.
			while ((entry = archive.getNextTarEntry()) != null) {
				String normalizedName = FileUtils.normalizePath(entry.getName());
				if(normalizedName.endsWith("/")){
					normalizedName = normalizedName.substring(0, normalizedName.length() - 1);
				}

				EntryNode node = nodeMap.get(normalizedName);
				if(node == null){
					node = new EntryNode(normalizedName);

					nodeMap.put(normalizedName, node);
				}

				// Set on every entry, so the archive's own directory flag overrides a node first
				// created as a path part.
				if(entry.isDirectory()){
					node.isFileEntry = false;
				}else{
					node.isFileEntry = true;
				}
				// Dates are stored as epoch milliseconds.
				node.modifiedDate = entry.getLastModifiedDate().getTime();
				node.packedSize = entry.getSize();
				node.realSize = entry.getRealSize();

				List<String> pathParts = FileUtils.getPathParts(normalizedName);
				for(int i = pathParts.size()-1; i>=0; i--){
					String part = pathParts.get(i);

					EntryNode partNode = nodeMap.get(part);
					if(partNode == null){
						partNode = new EntryNode(part);

						nodeMap.put(part, partNode);
					}

					if(i == pathParts.size()-1){
						if(partNode.childList.contains(node)){

						}else{
							partNode.childList.add(node);
							node.parent = partNode;
						}
					}else{
						EntryNode childPartNode = nodeMap.get(pathParts.get(i+1));
						if(childPartNode == null){
							childPartNode = new EntryNode(pathParts.get(i+1));
							nodeMap.put(pathParts.get(i+1), childPartNode);
						}

						if(partNode.childList.contains(childPartNode)){

						}else{
							partNode.childList.add(childPartNode);
							childPartNode.parent = partNode;
						}
					}
				}
			}
		} catch (IOException e) {
			// A read error ends the walk early, and the entries read up to that point still form
			// the tree below.
			e.printStackTrace();
		}

		//Add the first level childs
		for(EntryNode node : nodeMap.values()){
			if(node.parent == null){
				root.childList.add(node);
				node.parent = root;
			}
		}

		return root;
	}

	/**
	 * destDir is the output file path itself, not a folder, and the entry bytes are written to
	 * exactly that file.
	 */
	public static void extractEntry(TarArchiveInputStream ais, String entryName,
			String destDir) throws FileNotFoundException, IOException{
		TarArchiveEntry entry;
		while ((entry = ais.getNextTarEntry()) != null){

			// Names are compared after normalizePath, so entryName must be given in that same
			// form.
			String normalizedName = FileUtils.normalizePath(entry.getName());

			// Only regular file entries match; a directory entry of the same name is skipped.
			if(normalizedName.equals(entryName) && entry.isFile()){
				byte[] buffer = new byte[2048];

				FileOutputStream fos = new FileOutputStream(new File(destDir));
				BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);

				int count = 0;
				// After getNextTarEntry, reading ais yields only the current entry's bytes and
				// then -1, so this loop copies exactly one entry.
				while ((count = ais.read(buffer, 0, 2048)) != -1) {
					dest.write(buffer, 0, count);
				}

				dest.flush();
				// Closing the buffered stream also closes fos.
				dest.close();
			}
		}
	}

	/**
	 * Works like RarExtractTask, but extraction errors arrive as exceptions whose message fills
	 * the error dialog. The file opened on success is destDir itself.
	 */
	public static class TarExtractTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private TarArchiveInputStream	archive;
		private String 			entryName;
		private String 			destDir;

		private boolean finished = false;
		private boolean success = true;
		private String errorMessage = "";

		private Activity activity;

		public TarExtractTask(Activity activity, TarArchiveInputStream archive, String entryName, String destDir){
			this.archive 	= archive;
			this.entryName 	= entryName;
			this.destDir 	= destDir;

			progressDialog = new ProgressDialog(activity);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setTitle(activity.getString(R.string.extracting_text));
			progressDialog.setMessage(activity.getString(R.string.please_wait));

			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shows the dialog only if extraction is still running after 1.5 seconds.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if(!finished){
						try {
							progressDialog.show();							
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}
			}, 1500l);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				TarExtractor.extractEntry(archive, entryName, destDir);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				errorMessage = e.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Marked on the main thread, so a pending delayed show sees it and stays hidden.
			finished = true;

			try {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(!success){
				String errorStr = activity.getString(R.string.error_text);
				Dialogs.showNoticeDialog(activity, errorStr, errorMessage).show();
				return;
			}

			// On success, destDir names the file just written, so it is opened directly.
			Logger.logDebug("Temp extracted file", "temp="+destDir);
			AndroidExplorer fileExplorer = new AndroidExplorer(activity);

			fileExplorer.openFile(new File(destDir));
		}
	}

}
