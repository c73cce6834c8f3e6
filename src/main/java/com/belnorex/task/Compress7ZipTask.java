/*
 * Creates a 7-zip archive off the UI thread. onPreExecute notifies the listener and shows a
 * cancelable progress dialog. doInBackground passes the three string params to
 * ZipUtils.createArchive. onPostExecute dismisses the dialog and hands the status code to the
 * listener. The listener is held weakly, so a listener that has been collected is simply not
 * called.
 */
package com.belnorex.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.belnorex.license.Logger;

import norvania.rarzip7ziptar.R;

import java.lang.ref.WeakReference;

import talmevex.study.sevenzip.ZipUtils;

public class Compress7ZipTask extends AsyncTask<String, Void, Integer> {
	private WeakReference<CompressListener> listenerRef;
	private Dialog progressDialog;
	private Context context;
	public interface CompressListener {
		public void onStart();
		public void onFinished(int code);
	}
	
	public Compress7ZipTask(Context context, CompressListener listener) {
		this.listenerRef = new WeakReference<Compress7ZipTask.CompressListener>(listener);
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		// execute must receive at least three strings. They go in as the first, second and fourth
		// arguments, with null as the third.
		int status = ZipUtils.createArchive(params[0], params[1], null, params[2]);
		Logger.logDebug("Compress7ZipTask", "status=" + status);
		return status;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listenerRef != null) {
			CompressListener listener = listenerRef.get();
			if (listener != null) {
				listener.onStart();
			}
		}
		
		try {
			// A failure to show the dialog is only logged, and the archive is still created.
			progressDialog = ProgressDialog.show(context, "7-zip", context.getString(R.string.zip_title), false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		try {
			// The dialog may be null if showing it failed, or already gone if the user cancelled
			// it.
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (listenerRef != null) {
			CompressListener listener = listenerRef.get();
			if (listener != null) {
				listener.onFinished(result);
			}
		}
	}
}
