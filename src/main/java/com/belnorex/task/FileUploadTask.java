package com.belnorex.task;

import android.os.AsyncTask;

import com.belnorex.crypto.AppUtils;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.model.SyncedFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Hides a file or folder into the vault: encrypts it and adds its rows. Params are (path,
 * useWeakEncryption, deleteAfterHiding), or (path, path it is filed under in the vault,
 * useWeakEncryption, deleteAfterHiding). An unlicensed vault at its free limit takes nothing, and
 * the listener hears keepImporting so that it can offer the upgrade.
 */
public class FileUploadTask extends AsyncTask<String, Void, List<SyncedFile>> {

	public interface UploadListener {
		void onStart();

		void onUploaded(List<SyncedFile> files, boolean keepImporting);
	}

	private final UploadListener listener;
	private boolean limitReached = false;

	public FileUploadTask(UploadListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onStart();
	}

	@Override
	protected List<SyncedFile> doInBackground(String... params) {
		List<SyncedFile> files = new ArrayList<SyncedFile>();
		if (AppUtils.hasMinimumVersion()) {
			limitReached = true;
			return files;
		}
		SyncedFileDao dao = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase());
		boolean deleteSource = Boolean.parseBoolean(params[params.length - 1]);
		if (params.length == 4) {
			try {
				SyncedFile file = dao.importEncrypted(params[0], params[1], false, deleteSource);
				if (file != null) {
					files.add(file);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			files.addAll(dao.importPath(params[0], false, deleteSource));
		}
		return files;
	}

	@Override
	protected void onPostExecute(List<SyncedFile> files) {
		listener.onUploaded(files, limitReached);
	}
}
