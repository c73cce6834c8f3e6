/*
 * Produces a plaintext copy of a SyncedFile in FileUtils.tempDir under the file's name. The
 * encrypted copy is expected in the app folder, named by textId. If that copy is missing or empty,
 * it is downloaded first, with string resource ids published as progress. FileCrypto is used when
 * an iv is present and DigestUtils otherwise. On failure the result is null and lastError records
 * the cause. onPostExecute picks a toast from lastError and then calls onDecrypted in both
 * outcomes.
 */
package com.belnorex.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.belnorex.BigDApp;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.FileCrypto;
import com.belnorex.crypto.FileUtils;
import com.belnorex.model.SyncedFile;
import com.belnorex.sync.SyncManager;
import com.belnorex.sync.error.NullTokenException;
import com.belnorex.sync.error.SyncFailureException;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Decrypt file to temp folder, and download from cloud if needed.
 */
public class DecryptFileTask extends AsyncTask<SyncedFile, Integer, String> {
	private WeakReference<DecryptListener> listenerRef;
	/**
	 * Only IO, sync-failure and null-token errors are stored. The crypto exceptions leave this
	 * null, which leads to the generic error toast.
	 */
	private Exception lastError;
	
	public interface DecryptListener {
		public void onProgress(int progressId);
		public void onDecrypted(String path);
		public void onStart();
	}
	
	public DecryptFileTask(DecryptListener listener) {
		this.listenerRef = new WeakReference<DecryptFileTask.DecryptListener>(listener);
	}

	@Override
	protected String doInBackground(SyncedFile... params) {
		try {
			SyncedFile source = params[0];
			File target = new File(FileUtils.tempDir);
			target.mkdirs();
			
			target = new File(target, source.name);
			
			String encPath = FileUtils.getAppFolderPath().concat("/").concat(source.textId);
			File tempEnc = new File(encPath);
			// An empty file counts as missing, so a download is retried.
			if (!tempEnc.exists() || tempEnc.length() < 1) {
				// The published values are string resource ids that the listener can display.
				publishProgress(R.string.downloading);
				SyncManager.getInstance().downloadCloudFile(source.cloudFileId, encPath);
				publishProgress(R.string.decrypting);
			}
			
			// If the file is still empty after the download, nothing is decrypted and the method
			// returns null.
			if (tempEnc.length() > 0) {
				if (source.iv != null && source.iv.length() >= 1) {
					// The iv string is turned into bytes with the platform default charset.
					FileCrypto.decrypt(new File(encPath), target.getAbsolutePath(), source.key, source.iv.getBytes());
				} else {
					DigestUtils.decrypt(encPath, target.getAbsolutePath(), source.key);
				}
				
				return target.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
			lastError = e;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SyncFailureException e) {
			e.printStackTrace();
			lastError = e;
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NullTokenException e) {
			e.printStackTrace();
			lastError = e;
		}
		
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		DecryptListener listener = listenerRef.get();
		if (listener != null) {
			listener.onStart();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		DecryptListener listener = listenerRef.get();
		if (listener != null
				&& values != null
				&& values.length > 0) {
			listener.onProgress(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result == null) {
			// Each failure cause gets its own message. IOException maps to the no-network toast,
			// and anything else falls to the generic error.
			if (lastError instanceof NullTokenException) {
				Toast.makeText(BigDApp.getAppContext(), R.string.files_not_available, Toast.LENGTH_SHORT).show();
			} else if (lastError instanceof SyncFailureException) {
				Toast.makeText(BigDApp.getAppContext(), R.string.file_not_in_cloud, Toast.LENGTH_SHORT).show();
			} else if (lastError instanceof IOException) {
				Toast.makeText(BigDApp.getAppContext(), R.string.no_network_connection_toast, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BigDApp.getAppContext(), R.string.error_text, Toast.LENGTH_SHORT).show();
			}
		}
		
		// The listener is called with null on failure as well, so it must handle a null path.
		DecryptListener listener = listenerRef.get();
		if (listener != null) {
			listener.onDecrypted(result);
		}
	}
}
