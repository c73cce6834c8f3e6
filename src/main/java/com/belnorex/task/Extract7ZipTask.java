/*
 * Extracts a 7-zip archive off the UI thread. onPreExecute notifies the listener and shows a
 * cancelable progress dialog. doInBackground passes the three string params to
 * ZipUtils.extractArchive. onPostExecute dismisses the dialog and passes the status code to the
 * listener. The listener is held weakly, so it is skipped once it has been collected.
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

public class Extract7ZipTask extends AsyncTask<String, Void, Integer> {
	private WeakReference<ExtractListener> listenerRef;
	private Dialog progressDialog;
	private Context context;
	public interface ExtractListener {
		public void onStart();
		public void onFinished(int code);
	}
	
	public Extract7ZipTask(Context context, ExtractListener listener) {
		this.listenerRef = new WeakReference<Extract7ZipTask.ExtractListener>(listener);
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		// execute must receive at least three strings, which are passed through in order.
		int status = ZipUtils.extractArchive(params[0], params[1], params[2]);
		Logger.logDebug("Extract7ZipTask", "status=" + status);
		return status;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listenerRef != null) {
			ExtractListener listener = listenerRef.get();
			if (listener != null) {
				listener.onStart();
			}
		}
		
		try {
			// A failure to show the dialog is only logged, and extraction still goes ahead.
			progressDialog = ProgressDialog.show(context, "7-zip", context.getString(R.string.extracting_text), false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		try {
			// The dialog may be null if showing it failed, or already dismissed if the user
			// cancelled it.
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (listenerRef != null) {
			ExtractListener listener = listenerRef.get();
			if (listener != null) {
				listener.onFinished(result);
			}
		}
	}
}
