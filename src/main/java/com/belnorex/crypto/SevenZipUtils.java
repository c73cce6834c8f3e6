package com.belnorex.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.belnorex.AndroidExplorer;
import com.belnorex.model.EntryNode;

import java.io.File;

import d.b.a.c_2;
import norvania.rarzip7ziptar.R;

/**
 * The archive viewer's zip side: the entry tree of a zip and the extraction of one entry, which is
 * then opened.
 */
public class SevenZipUtils {

	public static EntryNode buildEntryTree(c_2 archive) throws d.b.c.a {
		return RarExtractor.buildEntryTree(archive.getFileHeaders());
	}

	public static class SevenZipExtractTask extends AsyncTask<Void, Void, String> {
		private final Activity activity;
		private final c_2 archive;
		private final String entryName;
		private final String destDir;
		private ProgressDialog progressDialog;

		public SevenZipExtractTask(Activity activity, c_2 archive, String entryName, String destDir) {
			this.activity = activity;
			this.archive = archive;
			this.entryName = entryName;
			this.destDir = destDir;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, activity.getString(R.string.extracting_text),
					activity.getString(R.string.please_wait), true, false);
		}

		/** null on success, else the error. */
		@Override
		protected String doInBackground(Void... params) {
			try {
				archive.extractFile(entryName, destDir);
				return null;
			} catch (d.b.c.a e) {
				e.printStackTrace();
				return String.valueOf(e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(String error) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (error != null) {
				Dialogs.showNoticeDialog(activity, activity.getString(R.string.error_text), error).show();
				return;
			}
			new AndroidExplorer(activity).openFile(new File(destDir, entryName));
		}
	}
}
