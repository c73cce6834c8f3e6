/*
 * Reads RAR archives through RarFile. buildEntryTree turns the flat list of entry names into an
 * EntryNode folder tree; the RarFile overload feeds the name-based one the archive's entries.
 * extractEntry extracts one named entry after checking that it stays inside the target folder.
 * RarExtractTask runs that extraction in the background behind a delayed progress dialog, then
 * opens the extracted file or shows an error dialog.
 */
package com.belnorex.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.belnorex.AndroidExplorer;
import com.belnorex.model.EntryNode;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import talmevex.study.unrar.RarFile;

public class RarExtractor {

	public static EntryNode buildEntryTree(RarFile archive){
		try {
			// If listing the entries fails, an empty root is returned instead of an exception.
			return buildEntryTree(archive.entries());
		} catch (IOException ex) {
			ex.printStackTrace();
			return new EntryNode();
		}
	}

	/**
	 * The folder tree of an archive's entry names ("a/b/c.txt"; folders end with "/").
	 */
	public static EntryNode buildEntryTree(Iterable<String> names){
		EntryNode root = new EntryNode();

		try {
			// Nodes are keyed by their slash-trimmed path string, so an entry and a path part with
			// the same string share one node.
			HashMap<String, EntryNode> nodeMap = new HashMap<String, EntryNode>();

			for(String name : names){
				String normalizedName = FileUtils.normalizePath(name);
				// Directory entries are listed with a trailing slash.
				boolean isDirectory = normalizedName.endsWith("/");

				if(normalizedName.endsWith("/")){
					normalizedName = normalizedName.substring(0, normalizedName.length() - 1);
				}

				EntryNode node = nodeMap.get(normalizedName);
				// A node first created as a path part is reused here, and its isFileEntry value is
				// left as it was.
				if(node == null){
					node = new EntryNode(normalizedName);
					node.isFileEntry = !isDirectory;

					nodeMap.put(normalizedName, node);
				}

				List<String> pathParts = FileUtils.getPathParts(normalizedName);
				// Walking the parts from last to first, the last part becomes this entry's parent,
				// and each earlier part becomes the parent of the part after it.
				for(int i = pathParts.size()-1; i>=0; i--){
					String part = pathParts.get(i);

					EntryNode partNode = nodeMap.get(part);
					if(partNode == null){
						partNode = new EntryNode(part);

						nodeMap.put(part, partNode);
					}

					if(i == pathParts.size()-1){
						// This check keeps a node from being added twice when several entries
						// share a folder.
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

			//Add the first level childs
			for(EntryNode node : nodeMap.values()){
				// Every node still without a parent after all names are processed goes to the top
				// level under the unnamed root.
				if(node.parent == null){
					root.childList.add(node);
					node.parent = root;
				}
			}
		} catch (Exception ex) {
			// An exception stops the walk, but the nodes gathered so far are still returned under
			// root.
			ex.printStackTrace();
		}

		return root;
	}

	/**
	 * Resolves both paths canonically, which removes ".." and follows symbolic links, then
	 * requires the target to equal the base or start with base plus a separator. With base
	 * "/data/out", "a/b.txt" passes, while "../x" resolves to "/data/x" and fails. The added
	 * separator stops "/data/outside" from matching.
	 */
	private static boolean isInsideDirectory(String baseDir, String entryName) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = new File(base, entryName).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	public static boolean extractEntry(RarFile archive, String entryToExtract, String extractDestination){
		try {
			// A null entry name, or one that resolves outside extractDestination, is refused
			// without extracting anything.
			if(entryToExtract == null || !isInsideDirectory(extractDestination, entryToExtract)){
				return false;
			}
			archive.extractEntry(entryToExtract, extractDestination);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * One-shot background extraction of a single entry. execute must be called on a thread with a
	 * Looper, since onPreExecute creates a Handler there and the dialog belongs to the activity.
	 */
	public static class RarExtractTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private RarFile			archive;
		private String 			entryName;
		private String 			destDir;

		private boolean finished = false;
		private boolean success = true;
		private String errorMessage = "";

		private Activity activity;

		public RarExtractTask(Activity activity, RarFile archive, String entryName, String destDir){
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

			// The dialog appears only if extraction is still running after 1.5 seconds, so short
			// extractions finish without it.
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
				// extractEntry reports failure as false without throwing, so on that path
				// errorMessage stays empty and the error dialog shows only its title.
				success = RarExtractor.extractEntry(archive, entryName, destDir);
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

			// Set on the main thread before the dismiss, so a delayed show that has not yet run
			// sees it and skips the dialog.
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

			AndroidExplorer fileExplorer = new AndroidExplorer(activity);
			// Destination folder "/sdcard/out" and entry "docs/a.txt" give
			// "/sdcard/out/docs/a.txt" as the file to open.
			String finalFile = destDir.concat("/").concat(entryName);
			fileExplorer.openFile(new File(finalFile));
		}
	}
}
