/*
 * Runs the main file-browser screen. It lists folders through FileListTask and lets the user check
 * items to copy, cut or delete. Extraction and compression requests go either to a bound
 * FileService as Messenger messages or to a local Extract7ZipTask or Compress7ZipTask. A request
 * starts in onSelect, onCompress or onModeClicked, goes through BrowseFolderActivity, and comes
 * back in onActivityResult, which turns it into a message or a task; service replies arrive in
 * ServiceMessageHandler, which drives extractDialog and reloads the list. Two selection lists are
 * kept: checkedFileItems for copy, cut and delete outside toggle mode, and selectedPaths for
 * toggle-mode compression, and onLoaded rebinds both to the newly listed FileItem objects by
 * absolute path.
 */
package com.belnorex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belnorex.crypto.AppUtils;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.FileUtils;
import com.belnorex.crypto.KeyboardUtils;
import com.belnorex.crypto.NetworkUtils;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.license.AppConfig;
import com.belnorex.license.LicenseChecker;
import com.belnorex.license.Logger;
import com.belnorex.model.ExtractFileListener;
import com.belnorex.model.FileItem;
import com.belnorex.model.SyncedFile;
import com.belnorex.task.Compress7ZipTask;
import com.belnorex.task.Extract7ZipTask;
import com.belnorex.task.FileListTask;
import com.belnorex.task.FileUploadTask;

import norvania.rarzip7ziptar.R;
import talmevex.study.sevenzip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AndroidExploreActivity implements NetworkStateReceiver.NetworkStateListener,View.OnClickListener{
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Set when an extraction or compression finishes, whatever its outcome; the next onLoaded then
	 * scrolls to the resulting entry and clears the flag.
	 */
	private boolean reloadPending = false;
	/**
	 * Destination folder returned by BrowseFolderActivity; in toggle or compress mode its last
	 * path segment is the name onLoaded scrolls to.
	 */
	private String outputFolder;
	/**
	 * outputFolder joined with the archive name minus its extension, for example "/sdcard/out" and
	 * "Photos.zip" give "/sdcard/out/Photos"; set to null for multi-file requests so
	 * onServiceConnected does not resend them.
	 */
	private String extractedFolder;
	/**
	 * Cleared on a fresh start and when result 1005 carries loginOtherAccount; filled from result
	 * 1006 only while empty, and the browser is asked to verify it while it is empty.
	 */
	private String keycode;

	/**
	 * Null until onServiceConnected and again after a disconnect or unbindFileService; each send
	 * checks it first.
	 */
	Messenger serviceMessenger = null;
	/** A request made before the service connected, sent once it does. */
	private Message pendingMessage;
	/**
	 * Set to true as soon as bindService is called, before any connection exists;
	 * ServiceMessageHandler ignores replies while it is false.
	 */
	boolean serviceBound;
	/**
	 * Set by restartService so the next onServiceConnected resends the extraction held in
	 * filePath, extractedFolder and password.
	 */
	private boolean recreateService = false;
	private String filePath;
	private ExtractFileListener extractListener;
	private Dialog extractDialog;
	private String password;
	private boolean exitRequested = false;
	private SharedPreferences rateAppPrefs;

	/**
	 * Items checked by long press outside toggle mode; onCreate guarantees it is non-null and
	 * restores it across recreation.
	 */
	private ArrayList<FileItem> checkedFileItems;
	private int clickedZipCount = 0;
	// 0: nothing; 1: copy; 2: move
	private int copyingState = 0;

	private View topLayout;
	private View copyPasteLayout;
	private View cutButton;
	private View copyButton;
	private View pasteButton;
	private View deleteButton;
	private View newFolderView;
	/**
	 * Name of a file or folder just created; onLoaded scrolls to it once, ahead of any result
	 * entry, and then clears it.
	 */
	private String gotoFileName;
	private Dialog waitDialog;
	private Dialog createFileDialog;
	private SharedPreferences privatePrefs;
	/**
	 * Item waiting for vault login through request 1003; saved in onSaveInstanceState so the
	 * import can continue after recreation.
	 */
	private FileItem hidingFileItem;
	private View progressBar;
	/**
	 * Set by browseFolder and cleared by onSelect, error replies, cancellation and onLoaded; while
	 * true, progress is shown in compressed mode and onLoaded scrolls to the output folder name.
	 */
	private boolean compressMode = false;
	/**
	 * Once shouldShowAds has returned true, later completions stop calling it.
	 */
	private boolean interstitialShown = false;
	/**
	 * Re-read from private_vault_pref in onResume; when true, importFile removes the item from the
	 * lists before the upload and puts it back if nothing was imported.
	 */
	private boolean deleteAfterHiding = true;
	private boolean useWeakEncryption = false;
	private int keycodeViewMode = 0;
	private View settingsView;

	/**
	 * Handles replies from the service. It is created with the default Handler constructor while
	 * the activity is built, so messages run on that thread's looper, and every outgoing message
	 * names it through replyMessenger.
	 */
	class ServiceMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Replies that come in after unbindFileService has reset serviceBound are dropped.
			if (!MainActivity.this.serviceBound) {
				return;
			}
			Bundle bundle = msg.getData();
			switch (msg.what) {
			// A progress report carries the archive path, current entry name, entry progress and
			// total progress; a totalProgress of 100 or more closes the dialogs, sets
			// reloadPending and reloads the current folder, so onLoaded then scrolls to the
			// extracted folder.
			case 103: {
				String currentExtractingFile = bundle.getString("filePath");
				String currentExtractingEntryName = bundle
						.getString("entryName");
				final int currentExtractingEntryProgress = bundle
						.getInt("extractedEntryProgress");
				int totalProgress = bundle.getInt("totalProgress");

				// Toggle mode or a pending compression makes the listener present the progress as
				// compression rather than extraction.
				extractListener.setCompressedMode(toggleButton.isChecked()||compressMode);
				extractListener.updateProgress(currentExtractingFile,
						currentExtractingEntryName,
						currentExtractingEntryProgress, totalProgress);
				extractDialog.setTitle(new File(currentExtractingFile)
						.getName());
				if (totalProgress >= 100) {
					dismissDialogs();
					Logger.logDebug(TAG, "totalProcess=" + totalProgress);
					reloadPending = true;
					new FileListTask(explorer, new File(explorer
							.getCurrentPath()), MainActivity.this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					if (!interstitialShown) {
						interstitialShown = shouldShowAds();
					}
				}
			}
				break;
			// resultCheckPassword values 1000, 1001 and 1002 select the need-password,
			// wrong-password and extract-failed notices; any other value only clears compressMode
			// and leaves the dialogs open.
			case 102: {
				compressMode=false;
				int errorCode = bundle.getInt("resultCheckPassword");
				if (errorCode == 1000) {
					dismissDialogs();
					Dialogs.showNoticeDialog(MainActivity.this,getString(R.string.app_name),
							getString(R.string.need_password)).show();
				} else if (errorCode == 1001) {
					dismissDialogs();
					Dialogs.showNoticeDialog(MainActivity.this,getString(R.string.app_name),
							getString(R.string.password_incorrect)).show();
				} else if (errorCode == 1002) {
					dismissDialogs();
					Dialogs.showNoticeDialog(MainActivity.this,getString(R.string.app_name),
							getString(R.string.extract_fail)).show();;
				}
			}
				break;
			// Swaps the per-entry progress dialog for an indeterminate wait dialog; the wait
			// dialog is built on first use and re-shown later, and both calls are guarded because
			// the window may already be gone.
			case 110: {
				if (extractDialog!=null){
					try {
						if(extractDialog.isShowing()){
							extractDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					if (waitDialog == null) {
						waitDialog = ProgressDialog.show(MainActivity.this,
								getString(R.string.app_name),
								getString(R.string.extracting_text), false, true);
					} else {
						if (!waitDialog.isShowing()) {
							waitDialog.show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			// Shows the need-password notice only when needPassword is true; unlike the 102 case,
			// no dialog is dismissed here.
			case 104: {
				compressMode=false;
				boolean needPassword = bundle.getBoolean("needPassword", false);
				if (needPassword) {
					Dialogs.showNoticeDialog(MainActivity.this,getString(R.string.app_name),
							getString(R.string.need_password)).show();;
				}
			}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * On connect it sends message 107 with the stored showUnrarProgress setting, then any
	 * pendingMessage, and only then a possible resend, so the service gets the setting before any
	 * request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger.logDebug(TAG, "onServiceConnected, mRecreateService="
					+ recreateService);
			serviceMessenger = new Messenger(service);
			Message message = Message
					.obtain(null,
							107);
			Bundle bundle = new Bundle();
			// Reads the same "rateAppPref" file and key that openSettings writes, so a setting
			// changed while unbound is delivered here.
			bundle.putBoolean("showUnrarProcess", getSharedPreferences("rateAppPref", Context.MODE_PRIVATE).getBoolean("showUnrarProgress",false));
			message.replyTo = replyMessenger;
			message.setData(bundle);
			try {
				serviceMessenger.send(message);
				// pendingMessage is cleared only after its send succeeds; if the first send
				// throws, it stays and goes out on the next connection.
				if (pendingMessage != null) {
					serviceMessenger.send(pendingMessage);
					pendingMessage = null;
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			// The pending extraction is resent only when the service was restarted through
			// restartService. In toggle mode, or after a compression, it is dropped.
			if (recreateService&&!toggleButton.isChecked()&&extractedFolder!=null) {
				recreateService = false;
				Message resendMessage = Message.obtain(null,
						100);
				Bundle resendData = new Bundle();
				resendData.putString("filePath", filePath);
				resendData.putString("extractedFolder", extractedFolder);
				resendData.putString("password", password);
				resendMessage.setData(resendData);
				resendMessage.replyTo = replyMessenger;
				try {
					serviceMessenger.send(resendMessage);
					// The dialog is reset to zero progress for the resent archive before it is
					// shown again.
					extractListener.setPath(filePath);
					extractListener.updateProgress(filePath, filePath, 0, 0);
					extractDialog.setTitle(getString(R.string.extracting_with_colon)
							+" "+new File(filePath).getName());
					extractDialog.show();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Logger.logDebug(TAG, "onServiceDisconnected");
			// serviceBound is left unchanged; later requests find a null messenger and either bind
			// again or skip the send.
			serviceMessenger = null;
		}
	};

	/**
	 * Set as replyTo on every outgoing message so the service's answers reach
	 * ServiceMessageHandler.
	 */
	final Messenger replyMessenger = new Messenger(new ServiceMessageHandler());

	/**
	 * Deletes every checked item recursively on a worker thread, then on the main thread removes
	 * them from the adapter and leaves selection mode; the removal must come before
	 * exitSelectionMode, which clears checkedFileItems.
	 */
	private void deleteSelectedFiles() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			Dialog progressDialog;

			@Override
			protected Void doInBackground(Void... params) {
				for (FileItem fileItem : checkedFileItems) {
					FileUtils.deleteRecursively(fileItem.getFile());
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					// ProgressDialog.show is guarded because the activity window may no longer be
					// usable; progressDialog then stays null and is skipped when closing.
					progressDialog = ProgressDialog.show(MainActivity.this,getString(R.string.app_name),getString(R.string.deleting_text));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				for (FileItem fileItem : checkedFileItems) {
					adapter.removeItem(fileItem);
				}
				exitSelectionMode();
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		};
		// executeOnExecutor exists only from the API level after GINGERBREAD_MR1, so older devices
		// fall back to execute.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

	}

	/**
	 * Copies the checked items into the current folder on a worker thread, and for a cut
	 * (copyingState 2) then deletes the sources; the main thread updates the adapter, leaves
	 * selection mode and reloads the folder so the pasted entries appear.
	 */
	private void pasteFiles() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			Dialog progressDialog;

			@Override
			protected Void doInBackground(Void... params) {
				File[] sourceFiles = new File[checkedFileItems.size()];
				for (int i = 0; i < checkedFileItems.size(); i++) {
					sourceFiles[i] = checkedFileItems.get(i).getFile();
				}
				boolean copied = FileUtils.copyFiles(sourceFiles, new File(explorer
						.getCurrentPath()));
				// Sources are deleted only when copyFiles reports success, so a failed move leaves
				// the originals in place.
				if (copied && copyingState == 2) {
					for (FileItem fileItem : checkedFileItems) {
						FileUtils.deleteRecursively(fileItem.getFile());
					}
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					progressDialog = ProgressDialog.show(MainActivity.this,getString(R.string.app_name),getString(R.string.copying_text));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Must run before exitSelectionMode, which resets copyingState to 0 and clears
				// checkedFileItems.
				if (copyingState == 2) {
					for (FileItem fileItem : checkedFileItems) {
						adapter.removeItem(fileItem);
					}
				}

				exitSelectionMode();
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A full reload is used because pasted files are not added to fileItems one by
				// one.
				new FileListTask(explorer, new File(explorer.getCurrentPath()),
						MainActivity.this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		};
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Each dialog is closed in its own try block, so a failure on the first does not keep the
	 * second open.
	 */
	private void dismissDialogs() {
		try {
			if (extractDialog != null && extractDialog.isShowing()) {
				extractDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the screen to browsing: copy mode off, selection bar hidden, every checked item
	 * unmarked and the list emptied.
	 */
	private void exitSelectionMode() {
		copyingState = 0;
		showNormalActionBar();
		copyPasteLayout.setVisibility(View.GONE);
		topLayout.setVisibility(View.VISIBLE);
		for (FileItem fileItem : checkedFileItems) {
			fileItem.setChecked(false);
		}
		checkedFileItems.clear();
		adapter.notifyDataSetChanged();
	}
	/**
	 * The progress toggle is saved and pushed to the service with message 111; the hidden-files
	 * toggle is saved and applied at once, and onResume reads the same key, so both stay in step.
	 */
	private void openSettings() {
		Dialogs.showSettingsDialog(this, new Dialogs.SettingsListener() {
			@Override
			public void onProgressToggled(boolean enabled) {
				rateAppPrefs.edit().putBoolean("showUnrarProgress", enabled).apply();
				sendShowUnrarProgress(enabled);
			}
			@Override
			public void onHiddenFilesToggled(boolean enabled) {
				rateAppPrefs.edit().putBoolean("showHiddenFiles", enabled).apply();
				showHidden = enabled;
				setShowHidden(enabled);
			}
			@Override
			public void onVersionClick() {
				showUpgradeDialog();
			}
		});
	}

	/**
	 * Layout for choosing an action on the checked items; paste and new-folder stay hidden until
	 * cut or copy is picked.
	 */
	private void showNormalActionBar() {
		cutButton.setVisibility(View.VISIBLE);
		copyButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		pasteButton.setVisibility(View.GONE);
		newFolderView.setVisibility(View.GONE);
	}

	/**
	 * After cut or copy only paste and new-folder are offered, so the user can move to a target
	 * folder and paste there.
	 */
	private void showPasteActions() {
		cutButton.setVisibility(View.GONE);
		copyButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		pasteButton.setVisibility(View.VISIBLE);
		newFolderView.setVisibility(View.VISIBLE);
	}

	/**
	 * In service mode, cancelling sends message 109. In toggle mode, every listed item is also
	 * reset to UNSELECTED_STATE.
	 */
	private void cancelExtraction() {
		// If the service is not connected, message 109 is skipped, but the toggle-mode reset below
		// still runs.
		compressMode=false;
		Message message = Message
				.obtain(null,109);
		message.replyTo = replyMessenger;
		try {
			if (serviceMessenger != null) {
				serviceMessenger.send(message);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (toggleButton.isChecked()) {
			for (FileItem fileItem : fileItems) {
				fileItem.setState(FileItem.UNSELECTED_STATE);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends message 105, then unbinds and stops the service; recreateService is set before
	 * unbinding so the next onServiceConnected, after a later bindFileService, resends the current
	 * extraction.
	 */
	private void restartService() {
		Message message = Message
				.obtain(null, 105);
		message.replyTo = replyMessenger;
		try {
			if (serviceMessenger != null) {
				serviceMessenger.send(message);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		recreateService = true;
		unbindFileService(true);
	}

	/**
	 * Shows the simple guide once, tracked by "shownHelp", and controls guideView with two
	 * counters; the second check runs last and wins. For example, openAppCount 5 hides the view,
	 * but a shownCopyHelpCount of 1 shows it again and stores 2.
	 */
	public void restoreItemStates() {
		SharedPreferences sharedPreferences = getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
		if (!sharedPreferences.getBoolean("shownHelp", false)) {
			Dialogs.showNoticeDialog(this, getString(R.string.app_name),
					getString(R.string.simple_guide)).show();
			sharedPreferences.edit().putBoolean("shownHelp", true).commit();
		}

		int openAppCount = sharedPreferences.getInt("openAppCount", 0);
		View guideView = findViewById(R.id.guideView);
		if (openAppCount >= 3) {
			guideView.setVisibility(View.GONE);
		}
		int shownCopyHelpCount = sharedPreferences.getInt("shownCopyHelpCount", 0);
		if (shownCopyHelpCount < 3) {
			guideView.setVisibility(View.VISIBLE);
			sharedPreferences.edit().putInt("shownCopyHelpCount", shownCopyHelpCount + 1).commit();
		}
	}

	/**
	 * The first call shows the rate dialog instead of finishing; exitRequested is not reset, so
	 * the next call marks the pending exit, shuts the app instance down and finishes.
	 */
	@Override
	public void finish() {
		if (!exitRequested) {
			exitRequested = true;
			AppUtils.showRateDialog(this);
		} else {
			BigDApp.getInstance().setPendingExit(true);
			BigDApp.getInstance().shutdown();
			super.finish();
		}
	}

	/**
	 * Routes results by request code: 1003 resumes hiding after vault login, 1005 reloads or drops
	 * the keycode, 1006 stores a keycode, and 1000 to 1002 turn a chosen destination into an
	 * extraction or compression.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==1003){
			// The import happens only if the vault opened and an item is still waiting; when
			// hasMinimumVersion is true the upgrade dialog is shown and hidingFileItem is kept.
			if (VaultDatabaseManager.getInstance().isLocalOpen()&&hidingFileItem!=null){
				if (AppUtils.hasMinimumVersion()){
					showUpgradeDialog();
				} else {
					importFile(hidingFileItem);
					hidingFileItem = null;
				}
			}
		} else if (requestCode==1005){
			if (data != null && resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra("loginOtherAccount",false)){
					keycode = null;
				} else {
					new FileListTask(explorer, new File(explorer.getCurrentPath()), MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		} else if (requestCode == 1006) {
			// An existing keycode is not replaced by a later browser result.
			if (resultCode==RESULT_OK&&data!=null&&TextUtils.isEmpty(keycode)){
				keycode = data.getStringExtra("keycode");
			}
		}else if (requestCode == 1000||requestCode==1001||requestCode==1002) {
			if (data != null && resultCode == Activity.RESULT_OK) {
				filePath = data.getStringExtra("filePath");
				outputFolder = data.getStringExtra("extractedFolder");
				password = data.getStringExtra("password");
				// zipType defaults to 2 when the extra is missing; only the value 3 selects
				// Compress7ZipTask below.
				int zipType = data.getIntExtra("zipType", 2);
				Logger.logWarning(TAG, "onActivityResult, mFilePath=" + filePath
						+ ", mOutputFolder=" + outputFolder + ", mPassword="
						+ (TextUtils.isEmpty(password) ? "" : "***")+", zipType="+zipType);
				Message message;
				// Requests from onCompress (1002) or from toggle mode use the multi-path message
				// 108; a single-archive request uses message 100.
				if(requestCode==1002||toggleButton.isChecked()){
					message = Message
							.obtain(null,108);
				}else{
					message = Message
							.obtain(null,100);
				}
				Bundle bundle = new Bundle();
				ArrayList<String> filePaths = new ArrayList<String>();
				if(requestCode==1002||toggleButton.isChecked()){
					// Each selected item is reset to UNSELECTED_STATE and the list cleared once
					// its path is copied, so a submitted selection does not carry over to the next
					// request.
					for (FileItem fileItem : selectedPaths) {
						filePaths.add(fileItem.getFile().getAbsolutePath());
						fileItem.setState(FileItem.UNSELECTED_STATE);
					}
					bundle.putStringArrayList("filePath", filePaths);
					// a compression is not resent as an extraction after a restart
					extractedFolder = null;
					selectedPaths.clear();
					bundle.putString("extractedFolder", outputFolder);
				}else{
					bundle.putString("filePath", filePath);
					// The folder name is the archive name with a known extension removed:
					// "Photos.tar.gz" loses 7 characters and becomes "Photos", and "a.zip" becomes
					// "a"; names with other extensions are kept whole.
					String extractedFolderName = new File(filePath).getName();
					String lowerName = "";
					if(extractedFolderName!=null)
						lowerName = extractedFolderName.toLowerCase();
					if (lowerName.endsWith(".rar") || lowerName.endsWith(".zip")) {
						extractedFolderName = extractedFolderName.substring(0,extractedFolderName.length() - 4);
					}
					else if (lowerName.endsWith(".tar.gz")) {
						extractedFolderName = extractedFolderName.substring(0,extractedFolderName.length() - 7);
					}
					else if (lowerName.endsWith(".7z")) {
						extractedFolderName = extractedFolderName.substring(0,extractedFolderName.length() - 3);
					}
					else if (lowerName.endsWith(".tar")) {
						extractedFolderName = extractedFolderName.substring(0,extractedFolderName.length() - 4);
					}
					else if (lowerName.endsWith(".tar.bz2")) {
						extractedFolderName = extractedFolderName.substring(0,extractedFolderName.length() - 8);
					}
					else if (lowerName.endsWith(".iso")||lowerName.endsWith(".bin")||lowerName.endsWith(".img")||lowerName.endsWith(".mbn")||lowerName.endsWith(".apk")) {
						extractedFolderName = extractedFolderName.substring(0,extractedFolderName.length() - 4);
					}
					extractedFolder = outputFolder.concat("/").concat(extractedFolderName);
					bundle.putString("extractedFolder", extractedFolder);
				}
				bundle.putString("password", password);
				bundle.putInt("zipType", zipType);
				// 7z and disk-image formats are extracted locally by Extract7ZipTask instead of
				// through the service, into the same per-archive folder.
				if (requestCode!=1002&&!toggleButton.isChecked()&&filePath.toLowerCase().matches(".*\\.(7z|iso|bin|img|mbn|apk)")){
					// Every outcome sets reloadPending; code 0 reloads the list, code 2 shows the
					// corrupted-file message when no password was given and the wrong-password
					// message otherwise, and any other code shows the extract-failed message.
					new Extract7ZipTask(this,new Extract7ZipTask.ExtractListener() {
						@Override
						public void onStart() {
						}

						@Override
						public void onFinished(int errorCode) {
							reloadPending = true;
							if (errorCode==0) {
								new FileListTask(explorer, new File(
										explorer.getCurrentPath()),
										MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								if (!interstitialShown) {
									interstitialShown = shouldShowAds();
								}
							}else if (errorCode==2){
								if (password==null||password.length()<1) {
									Dialogs.showAppMessage(MainActivity.this, getString(R.string.file_corrupted_not_zip_file));
								}
								else{
									Dialogs.showAppMessage(MainActivity.this, getString(R.string.password_incorrect));
								}
							}
							else{
								Dialogs.showAppMessage(MainActivity.this, getString(R.string.extract_fail));
							}
						}
					}).execute(filePath,extractedFolder,password);
				}
				else if((requestCode == 1002 || (requestCode == 1000 && toggleButton.isChecked())) && 3 == zipType){
					AsyncTask<String, Void, Integer> task=new Compress7ZipTask(this,new Compress7ZipTask.CompressListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onFinished(int errorCode) {
							// reloadPending is set on failure too; only a failed run clears
							// compressMode here, and onLoaded clears it after a successful reload.
							reloadPending = true;
							if (errorCode==0) {
								new FileListTask(explorer, new File(explorer.getCurrentPath()),MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								if(!interstitialShown){
									interstitialShown=shouldShowAds();
								}
							}
							else{
								compressMode=false;
								Dialogs.showAppMessage(MainActivity.this, getString(R.string.error_text));
							}
						}
					});
					String filePathsStr="";
					// Quotes in a path are escaped (ZipUtils.escapeQuotes), then several paths are joined with
					// "' '", for example a and b give "a' 'b". The
					// trailing separator of three characters is then removed.
					if(filePaths.size()==1){
						filePathsStr=ZipUtils.escapeQuotes(filePaths.get(0));
					}
					else if(filePaths.size()>1){
						StringBuilder sb=new StringBuilder("");
						for (String filePathStr : filePaths) {
							sb.append(ZipUtils.escapeQuotes(filePathStr)+"' '");
						}
						if(sb.length()>3){
							sb.setLength(sb.length()-3);
						}
						filePathsStr=sb.toString();
					}
					// With an empty selection, filePathsStr stays the empty string.
					task.execute(filePathsStr,outputFolder,password);
				}
				else {
					message.setData(bundle);
					message.replyTo = replyMessenger;
					try {
						// If the service is not connected, binding is started and this message
						// is sent once it connects, in place of a resend of the same fields.
						if (serviceMessenger == null) {
							pendingMessage = message;
							recreateService = false;
							bindFileService(true);
						} else {
							serviceMessenger.send(message);
							// The progress dialog is reset and opened only on this direct-send
							// path; a message parked in pendingMessage opens no dialog here.
							extractListener.setPath(filePath);
							extractListener.updateProgress(filePath, filePath,0, 0);
							extractDialog.setTitle(new File(filePath).getName());
							extractDialog.show();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}


			}
		}
	}

	/**
	 * Back first leaves selection mode when the copy and paste bar is showing, and only then goes
	 * back normally.
	 */
	@Override
	public void onBackPressed() {
		if (copyPasteLayout.getVisibility()==View.VISIBLE) {
			exitSelectionMode();
		} else {
			super.onBackPressed();
		}
	}
 
	/**
	 * A fresh start clears pending installs, deletes AppConfig.dataDirectory and resets the
	 * session, digest and lock state; a recreation reads back the fields stored by
	 * onSaveInstanceState under the same keys. It then wires the views, lists the root folder once
	 * storage access is granted, builds the extract dialog, binds the service and starts a
	 * background fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BigDApp.getInstance().setPendingExit(false);
		if (savedInstanceState == null) {
			PackageInstallReceiver.pendingInstall = null;
			PackageInstallReceiver.pendingInstalls.clear();
			FileUtils.deleteRecursively(new File(AppConfig.dataDirectory));
			checkedFileItems=new ArrayList<FileItem>();
			BigDApp.getInstance().resetSession();
			DigestUtils.resetState();
			BigDApp.getInstance().setLocked(false);
			keycode=null;
		} else {
			compressMode=savedInstanceState.getBoolean("mCompressMode",compressMode);
			copyingState=savedInstanceState.getInt("mCopyingState",copyingState);
			clickedZipCount=savedInstanceState.getInt("mClickedZipCount",clickedZipCount);
			checkedFileItems=savedInstanceState.getParcelableArrayList("mCheckedFileItems");
			gotoFileName=savedInstanceState.getString("mGotoFileName");
			keycode=savedInstanceState.getString("mKeycode");
			hidingFileItem=savedInstanceState.getParcelable("mHidingFileItem");
			useWeakEncryption=savedInstanceState.getBoolean("mUseWeakEncryption",false);
			keycodeViewMode=savedInstanceState.getInt("mKeycodeViewMode",0);
			// getParcelableArrayList returns null when the key is missing, so an empty list is put
			// in to keep later loops safe.
			if (checkedFileItems==null){
				checkedFileItems=new ArrayList<FileItem>();
			}
		}

		privatePrefs=getSharedPreferences("private_vault_pref",Context.MODE_PRIVATE);
		rateAppPrefs = getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
		showHidden = rateAppPrefs.getBoolean("showHiddenFiles", false);

		// Clears the listing cache so the first listing of this activity is read fresh.
		FileListTask.resetCache();
		topLayout = findViewById(R.id.topLayout);
		View exitView = findViewById(R.id.exitView);
		if (exitView != null) {
			exitView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		progressBar=findViewById(R.id.progressBar);
		findViewById(R.id.newAppView);
		findViewById(R.id.homeView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new FileListTask(explorer, Environment.getExternalStorageDirectory(), MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		copyPasteLayout = findViewById(R.id.copyPasteLayout);
		cutButton = findViewById(R.id.cutButton);
		cutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cut sets copyingState 2, which makes pasteFiles delete the sources after
				// copying; copy below sets 1.
				copyingState = 2;
				showPasteActions();
			}
		});
		copyButton = findViewById(R.id.copyButton);
		copyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				copyingState = 1;
				showPasteActions();
			}
		});
		pasteButton = findViewById(R.id.pasteButton);
		pasteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pasteFiles();
			}
		});
		newFolderView = findViewById(R.id.newFolderView);
		newFolderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialogs.showInputDialog(MainActivity.this, getString(R.string.app_name),
						getString(R.string.name_text),
						new Dialogs.InputListener() {
					@Override
					public void onSubmit(String text) {
						// Empty names are ignored; the new folder is appended to fileItems and
						// scrolled to without reloading the directory.
						if (text != null&&text.length()>0) {
							File dirFile = new File(explorer
									.getCurrentPath().concat("/").concat(text));
							dirFile.mkdir();
							FileItem fileItem = new FileItem();
							fileItem.setFile(dirFile);
							fileItem.setIcon(FileUtils.getDrawableUri(R.drawable.folder));
							fileItems.add(fileItem);
							adapter.notifyDataSetChanged();
							listView.post(new Runnable() {

								@Override
								public void run() {
									listView.setSelectionFromTop(
											fileItems.size() - 1, 0);
								}
							});
						}

					}

					@Override
					public void onCancel() {
					}
				}).show();
			}
		});
		deleteButton = findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialogs.showYesNoDialog(MainActivity.this,
						getString(R.string.app_name),
						getString(R.string.confirm_delete_text),
						new Dialogs.ConfirmListener() {
					@Override
					public void onPositive(DialogInterface dialog) {
						deleteSelectedFiles();
					}

					@Override
					public void onNegative(DialogInterface dialog) {

					}
				}).show();
			}
		});
		findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitSelectionMode();
			}
		});

		findViewById(R.id.vaultView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchSplash(1004);
			}
		});

		findViewById(R.id.browserView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(MainActivity.this, SecureBrowserActivity.class);
				browserIntent.putExtra("verifyKeycode", TextUtils.isEmpty(keycode));
				startActivityForResult(browserIntent, 1006);
			}
		});
		settingsView = findViewById(R.id.settingsView);
		settingsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
		// Checked items restored from a recreation reopen the selection bar instead of the normal
		// top bar.
		if (checkedFileItems!=null&&checkedFileItems.size()>0) {
			copyPasteLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.GONE);
		}
		findViewById(R.id.createFileView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The create dialog is built on first use and reused afterwards.
				if (createFileDialog==null){
				createFileDialog = Dialogs.showCreateFileDialog(MainActivity.this, new Dialogs.CreateFileListener() {
					
					@Override
					public void onSubmit(String name,boolean isFolder) {
						// A file name without a dot gets ".txt", so "notes" becomes "notes.txt"
						// while "a.md" and folder names are kept as typed.
						if (!isFolder&&name!=null&&!name.contains(".")) {
							name+=".txt";
						}
						String newFilePath=explorer
								.getCurrentPath().concat("/").concat(name);
						File newFile = new File(newFilePath);
						// An existing path is left untouched and no reload or scroll happens.
						if(!newFile.exists()){
							if(isFolder){
								newFile.mkdirs();
							}
							else{
								try {
									newFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// gotoFileName makes the coming onLoaded scroll to the new entry.
							gotoFileName = name;
							new FileListTask(explorer, new File(explorer
									.getCurrentPath()), MainActivity.this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
					
					@Override
					public void onCancel() {
						
					}
				});
				}
				try {
					createFileDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (copyingState == 1 || copyingState == 2) {
			pasteButton.setVisibility(View.VISIBLE);
		} else {
			pasteButton.setVisibility(View.GONE);
		}
		// From API 23 storage access must be granted at runtime; request 99 is answered in
		// onRequestPermissionsResult, which lists the root folder when it is granted.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
				new FileListTask(explorer, new File(explorer.getRootPath()), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
			}
		}else {
			new FileListTask(explorer, new File(explorer.getRootPath()), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// One extract dialog serves the whole activity. On cancel, if the listener is not set to
		// keep extracting, normal mode restarts the service and toggle mode sends a cancel; a
		// toggle-mode cancel that keeps extracting only refreshes the list.
		extractListener = new ExtractFileListener(this);
		extractDialog = Dialogs.showExtractProgressDialog(extractListener, false);
		extractDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(!extractListener.isKeepOnExtracting()){
					if (!toggleButton.isChecked()) {
						restartService();
					} else {
						cancelExtraction();
					}
				}
				else if (toggleButton.isChecked()) {
					adapter.notifyDataSetChanged();
				}
			}
		});
		// Starts and binds the service on each onCreate, so it is ready before the first
		// extraction request.
		bindFileService(true);
		// Only unlicensed installs register for network-state callbacks, while onDestroy removes
		// the listener in every case.
		if (!LicenseChecker.isLicensed()) {
			ViewGroup adsLayout = findViewById(R.id.bigdAdsLayout);
			NetworkStateReceiver.addListener(this);
		}

		restoreItemStates();
		listView.setVisibility(View.VISIBLE);

		// The template update and the refunded-order fetch run on a plain thread, each in its own
		// try block, so a failure in the first still lets the second run, and no Throwable escapes
		// the thread.
		new Thread(()->{
			try{
				boolean template = NetworkUtils.updateTemplatesIfNewer();
				Logger.logWarning(TAG, "Updated Template result = " + template);
			}catch (Throwable t){
				t.printStackTrace();
			}
			try{
				String refunded = NetworkUtils.fetchRefundedOrders();
				Logger.logWarning(TAG, "Updated Refunded result = " + refunded);
			}catch (Throwable t){
				t.printStackTrace();
			}
		}).start();
	}

	/**
	 * Unbinds without stopping the service, so a started service is not stopped by leaving the
	 * screen.
	 */
	@Override
	public void onDestroy() {
		NetworkStateReceiver.removeListener(this);
		unbindFileService(false);
		BigDApp.getInstance().release();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if (requestCode==99){
			// An empty grantResults array, as when the request is interrupted, counts as a denial.
			if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				new FileListTask(explorer, new File(explorer.getRootPath()), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				Toast.makeText(this,R.string.permission_not_granted,Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Reloads preferences that other screens can change; hidden files are only re-applied when the
	 * setting actually changed, and the app-wide refresh flag is cleared before the reload it
	 * triggers.
	 */
	@Override
	public void onResume() {
		super.onResume();
		deleteAfterHiding=privatePrefs.getBoolean("delete_file_after_hiding",true);
		useWeakEncryption=privatePrefs.getBoolean("use_weak_encryption", false);
		boolean isShowHidden = rateAppPrefs.getBoolean("showHiddenFiles", false);
		if (isShowHidden != showHidden) {
			showHidden = isShowHidden;
			setShowHidden(showHidden);
		}

		if (BigDApp.getInstance().isRefreshPending()) {
			BigDApp.getInstance().setRefreshPending(false);
			new FileListTask(explorer, new File(explorer.getCurrentPath()),
					MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * The keys written here must match the ones onCreate reads when restoring.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mClickedZipCount", clickedZipCount);
		outState.putParcelableArrayList("mCheckedFileItems", checkedFileItems);
		outState.putInt("mCopyingState", copyingState);
		outState.putBoolean("mCompressMode", compressMode);
		outState.putString("mGotoFileName", gotoFileName);
		outState.putString("mKeycode", keycode);
		outState.putParcelable("mHidingFileItem",hidingFileItem);
		outState.putBoolean("mUseWeakEncryption", useWeakEncryption);
		outState.putInt("mKeycodeViewMode", keycodeViewMode);
	}

	/**
	 * Toggles an item between UNSELECTED_STATE and SELECTED_STATE. A newly marked item is moved to the front of
	 * selectedPaths, and an unmarked item is removed.
	 */
	private void isHiddenItem(FileItem fileObj) {
		// Removing the item before add(0, ...) keeps one entry per item; items in other states are
		// left as they are, but the adapter is still notified.
		if (fileObj.getState() == FileItem.UNSELECTED_STATE) {
			fileObj.setState(FileItem.SELECTED_STATE);
			selectedPaths.remove(fileObj);
			selectedPaths.add(0, fileObj);
		} else if (fileObj.getState() == FileItem.SELECTED_STATE) {
			fileObj.setState(FileItem.UNSELECTED_STATE);
			selectedPaths.remove(fileObj);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Indexes are taken before the item is removed from the lists, so a failed import can put it
	 * back where it was; the upload listener either reloads the folder or restores the item and
	 * explains why nothing was imported.
	 */
	private void importFile(final FileItem fileItem){
		final int index=fileItems.indexOf(fileItem);
		final int savedIndex=savedFileItems.indexOf(fileItem);
		if (deleteAfterHiding) {
			if(index >= 0) {
				fileItems.remove(index);
			}
			if(savedIndex>=0){
				savedFileItems.remove(savedIndex);
			}
			adapter.notifyDataSetChanged();
		}
		FileUploadTask task=new FileUploadTask(new FileUploadTask.UploadListener() {
			@Override
			public void onUploaded(List<SyncedFile> syncedFileList,
								   boolean keepImporting) {
				try {
					if (syncedFileList!=null&&syncedFileList.size()>0) {
						Toast.makeText(getApplicationContext(),getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
						new FileListTask(explorer, new File(explorer.getCurrentPath()), MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else{
						if (deleteAfterHiding) {
							
								if(index >= 0) {
									fileItems.add(index, fileItem);
								}
								else{
									fileItems.add(fileItem);
								}
								if (savedIndex >= 0) {
									savedFileItems.add(savedIndex,fileItem);
								} else{
									savedFileItems.add(fileItem);
								}
							adapter.notifyDataSetChanged();
						}
						Toast.makeText(getApplicationContext(), getString(R.string.import_zero_file_msg), Toast.LENGTH_SHORT).show();
						// When nothing was imported because the free limit was reached
						// (keepImporting), the upgrade is offered.
						if(keepImporting){
							showUpgradeDialog();
						}
					}
					// The progress bar is hidden only once the app instance reports itself loaded.
					if (BigDApp.getInstance().isLoaded()){
						if (progressBar.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
				if(progressBar.getVisibility()!=View.VISIBLE){
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		// The two flags travel as "true" or "false" strings because the task's parameters are
		// strings.
		task.execute(fileItem.getFile().getAbsolutePath(),Boolean.valueOf(useWeakEncryption).toString(),Boolean.valueOf(deleteAfterHiding).toString());
	}
	
	/**
	 * launchSplash returns false when the vault is already unlocked, so the import or the upgrade
	 * prompt happens at once; otherwise the splash screen opens and result 1003 continues with
	 * hidingFileItem.
	 */
	@Override
	public void onHide(FileItem fileItem) {
		adapter.closeAllItems();
		hidingFileItem=fileItem;
		if(!launchSplash(1003)){
			if (AppUtils.hasMinimumVersion()){
				showUpgradeDialog();
			} else {
				importFile(fileItem);
			}
		}
	}

	/**
	 * After confirmation the item is deleted on the main thread and removed from the adapter
	 * without reloading the folder.
	 */
	@Override
	public void onTrash(final FileItem fileItem) {
		adapter.closeAllItems();
		Dialogs.showYesNoDialog(MainActivity.this,
				getString(R.string.app_name),
				getString(R.string.confirm_delete_text),
				new Dialogs.ConfirmListener() {
			@Override
			public void onPositive(DialogInterface dialog) {
				FileUtils.deleteRecursively(fileItem.getFile());
				adapter.removeItem(fileItem);
			}

			@Override
			public void onNegative(DialogInterface dialog) {

			}
		}).show();
	}

	/**
	 * Long press is ignored in toggle mode; otherwise it flips the checked mark, and unchecking
	 * the last item leaves selection mode.
	 */
	@Override
	public void onLongPress(FileItem fileItem) {
		if(toggleButton.isChecked()){
			return;
		}
		fileItem.setChecked(!fileItem.isChecked());
		if (fileItem.isChecked()) {
			checkedFileItems.add(fileItem);
		} else {
			checkedFileItems.remove(fileItem);
		}
		adapter.notifyDataSetChanged();
		if(checkedFileItems.size()>0){
			if (copyPasteLayout.getVisibility() != View.VISIBLE) {
				copyPasteLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.GONE);
			}
		} else {
			exitSelectionMode();
		}
	}

	/**
	 * The listing produces new FileItem objects, so selection entries matched by absolute path are
	 * swapped for the new objects and their state copied over; afterwards the list may scroll to a
	 * created file or to a finished result.
	 */
	@Override
	public void onLoaded(List<FileItem> items) {
		super.onLoaded(items);
		if (toggleButton.isChecked()) {
			for (FileItem listedItem : items) {
				for (FileItem selectedPath : selectedPaths) {
					if(selectedPath.getFile()!=null&&listedItem.getFile()!=null&& selectedPath.getFile().getAbsolutePath().equals(listedItem.getFile().getAbsolutePath())){
						listedItem.setState(selectedPath.getState());
						// The inner loop breaks right after changing the list it is iterating,
						// which keeps the for-each from failing with a
						// ConcurrentModificationException.
						selectedPaths.remove(selectedPath);
						selectedPaths.add(listedItem);
						break;
					}
				}
			}
		} else {
			for (FileItem fileItem : items) {
				for (FileItem checkedFileItem : checkedFileItems) {
					if(checkedFileItem.getFile()!=null&&fileItem.getFile()!=null&&checkedFileItem.getFile().getAbsolutePath().equals(fileItem.getFile().getAbsolutePath())){
						fileItem.setChecked(checkedFileItem.isChecked());
						checkedFileItems.remove(checkedFileItem);
						checkedFileItems.add(fileItem);
						break;
					}
				}
			}
		}

		
		adapter.notifyDataSetChanged();
		// The scroll target is gotoFileName first, then the output folder name in toggle or
		// compress mode, else the archive name stripped as in onActivityResult; for example
		// "backup.tar.bz2" loses 8 characters and becomes "backup".
		if(reloadPending||(gotoFileName!=null&&gotoFileName.trim().length()>0)){
			String fileName;
			if(gotoFileName!=null&&gotoFileName.trim().length()>0){
				fileName=gotoFileName;
				gotoFileName=null;
			}
			else if(toggleButton.isChecked()||compressMode){
				fileName=new File(outputFolder).getName();
			}
			else{
				 fileName = new File(filePath).getName();
				String lowerName = "";
				if(fileName!=null)
					lowerName = fileName.toLowerCase();
				if (lowerName.endsWith(".zip") || lowerName.endsWith(".rar") || lowerName.endsWith(".iso") || lowerName.endsWith(".img") || lowerName.endsWith(".bin") || lowerName.endsWith(".mbn") || lowerName.endsWith(".apk")) {
					fileName = fileName.substring(0, fileName.length() - 4);
				}
				 else if (lowerName.endsWith(".7z")) {
					 fileName = fileName.substring(0, fileName.length() - 3);
				 }
				 else if (lowerName.endsWith(".tar.gz")) {
					 fileName = fileName.substring(0, fileName.length() - 7);
				 }
				 else if (lowerName.endsWith(".tar")) {
					 fileName = fileName.substring(0, fileName.length() - 4);
				 }
				 else if (lowerName.endsWith(".tar.bz2")) {
					 fileName = fileName.substring(0, fileName.length() - 8);
				 }
			}
			// An exact-name linear search; without a match the position is left unchanged, but
			// both flags are still cleared.
			int idx=-1;
			for(int i=0;i<fileItems.size();i++){
				if(fileItems.get(i).getName().equals(fileName)){
					idx=i;
					break;
				}
			}
			Logger.logDebug(TAG, "onExplored, idx=" + idx+", fileName="+fileName);
			if(idx>-1){
				final int selection=idx;
				// Posted so the selection is applied after the adapter change has been laid out.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(selection);
		                Logger.logDebug(TAG, " mListView.setSelection(idx);idx="+selection);
					}
				});
				
			}
			reloadPending = false;
			compressMode=false;
		}
	}

	/**
	 * When startService is true the service is started before it is bound, so it keeps running
	 * after the binding ends; serviceBound is set before the connection callback arrives.
	 */
	void bindFileService(boolean startService) {
		Intent intent = new Intent(this, FileService.class);
		if (startService) {
			startService(intent);
		}
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
		Logger.logDebug("MainActivity", "doBindService");
	}

	/**
	 * Only acts while bound; message 106 goes out before unbinding, when a messenger exists, and
	 * the service is stopped only if asked.
	 */
	void unbindFileService(boolean stopService) {
		if (serviceBound) {
			Message msg = Message.obtain(null, 106);
			msg.replyTo = replyMessenger;
			try {
				if (serviceMessenger != null) {
					serviceMessenger.send(msg);
				} else {
					Logger.logDebug(TAG, "doUnbindService, mService is null");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			unbindService(serviceConnection);
			if (stopService) {
				Intent intent = new Intent(this, FileService.class);
				stopService(intent);
			}
			serviceBound = false;
			serviceMessenger = null;
		}

		Logger.logDebug("MainActivity", "doUnbindService");
	}


	/**
	 * Directories are listed; outside toggle mode, files not in EXTRACT_STATE open through the
	 * explorer, and archives in EXTRACT_STATE other than 7z and disk images open in
	 * ViewCompressedFileActivity under request 1001; in toggle mode a file only flips its
	 * selection.
	 */
	@Override
	public void onOpen(FileItem fileItem) {
		KeyboardUtils.hideKeyboard(searchEditText);
		if (fileItem.getFile().isDirectory()) {
			new FileListTask(explorer, fileItem.getFile(), MainActivity.this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (!toggleButton.isChecked()) {
			if (fileItem.getState() != FileItem.EXTRACT_STATE) {
				explorer.openFile(fileItem.getFile());
			} else if (!fileItem.getName().toLowerCase().matches(".*\\.(7z|iso|bin|img|mbn)")) {
				Intent intent = new Intent(this, ViewCompressedFileActivity.class);
				intent.putExtra("compressedFile", fileItem.getFile().getAbsolutePath());
				startActivityForResult(intent, 1001);
			}
		} else {
			if (toggleButton.isChecked()) {
				isHiddenItem(fileItem);
			}
		}
	}

	/**
	 * In toggle mode, a non-empty selection leads to the destination picker under request 1000; an
	 * empty one only shows a hint.
	 */
	@Override
	protected void onModeClicked(View v) {
		if(toggleButton.isChecked()){
			if(selectedPaths.size()>0){
				browseFolder(1000);
			}
			else{
				Toast.makeText(this,
						R.string.select_item_text, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * compressMode is set before the picker opens so the result and later progress messages are
	 * treated as compression.
	 */
	private void browseFolder(int requestCode) {
		Intent i = new Intent(MainActivity.this, BrowseFolderActivity.class);
		i.putExtra("browseMode", true);
		i.putExtra("filePath", pathView.getText().toString());
		compressMode=true;
		startActivityForResult(i,requestCode);
	}

	/**
	 * When not connected it binds instead of sending; the new value still arrives with message
	 * 107, because openSettings has already saved it to the preference that onServiceConnected
	 * reads.
	 */
	private void sendShowUnrarProgress(boolean showUnrarProgress) {
		Message message = Message
				.obtain(null,111);
		Bundle bundle = new Bundle();
		bundle.putBoolean("showUnrarProcess", showUnrarProgress);
		message.setData(bundle);
		message.replyTo = replyMessenger;
		try {
			if (serviceMessenger == null) {
				bindFileService(true);
			} else {
				serviceMessenger.send(message);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The rename stays in the same parent folder, and the item is updated only when renameTo
	 * succeeds.
	 */
	@Override
	public void onEdit(final FileItem fileItem) {
		adapter.closeAllItems();
		Dialogs.showInputDialog(this, getString(R.string.app_name), fileItem.getName(),new Dialogs.InputListener() {
			@Override
			public void onSubmit(String text) {
				if (text != null&&text.length()>0) {
					File file=new File(fileItem.getFile().getParentFile(), text);
					if (fileItem.getFile().renameTo(file)) {
						fileItem.setFile(file);
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onCancel() {

			}
		}).show();
	}

	/**
	 * The selection is replaced by this single item and the picker opens under request 1002, which
	 * onActivityResult turns into a compression.
	 */
	@Override
	public void onCompress(FileItem fileObj) {
		adapter.closeAllItems();
		selectedPaths.clear();
		selectedPaths.add(fileObj);
		browseFolder(1002);
	}

	/**
	 * Returns false only for request 1003 while the vault is already unlocked; in every other case
	 * the splash screen is started and true is returned.
	 */
	private boolean launchSplash(int requestCode) {
		if(requestCode==1003&& BigDApp.getInstance().isUnlocked()){
			return false;
		}
		Intent intent = new Intent(MainActivity.this,SplashScreenActivity.class);
		intent.putExtra("justLoginVault",requestCode==1003);
		startActivityForResult(intent, requestCode);
		return true;
	}

	@Override
	public void onNetworkConnected() {
	}

	@Override
	public void onNetworkDisconnected() {
	}

	@Override
	public void onSelect(FileItem fileItem) {
		// The ".." parent entry is never selected in toggle mode; it and non-toggle taps open the
		// destination picker under request 1000 for extraction.
		if (toggleButton.isChecked() && !"..".equalsIgnoreCase(fileItem.getName())) {
			isHiddenItem(fileItem);
		} else {
			compressMode=false;
			extractListener.setPath(fileItem.getFile().getPath());
			Intent intent = new Intent(MainActivity.this,
					BrowseFolderActivity.class);
			intent.putExtra("filePath", fileItem.getFile().getAbsolutePath());
			startActivityForResult(intent, 1000);
		}
	}

	@Override
	public void onShare(FileItem fileItem) {
		adapter.closeAllItems();
		try {
			Intent shareIntent = new Intent();
			Uri fileUri=FileUtils.getFileUri(this, fileItem.getFile());

			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM,fileUri);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		    String type = null;
		    String url = fileItem.getFile().getPath();
	        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	        if (extension != null) {
	            MimeTypeMap mime = MimeTypeMap.getSingleton();
	            type = mime.getMimeTypeFromExtension(extension);
			}
	        shareIntent.setDataAndType(fileUri,type != null ? type : "*/*");
			Intent chooseShare = Intent.createChooser(shareIntent,getResources().getString(R.string.app_name));
            if (shareIntent.resolveActivity(getPackageManager())!=null) {
				startActivity(chooseShare);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(MainActivity.this,
					getString(R.string.no_app_to_view),
					Toast.LENGTH_SHORT).show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	@Override
	protected int getLayoutId() {
		return R.layout.activity_home;
	}


	@Override
	public void onClick(View v) {

	}
}
