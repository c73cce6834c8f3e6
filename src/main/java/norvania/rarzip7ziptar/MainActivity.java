/*
 * Runs the main file-browser screen: it lists folders through FileListTask, keeps checked items
 * for copy, cut, paste and delete, and sends extraction and compression either to a bound
 * FileService as Messenger messages or to local ExtractTask and CompressTask runs. Picker
 * activities return to onActivityResult, which stores filePath, outputFolder and password and then
 * picks a local task, a direct service message, or a message held in pendingMessage until
 * onServiceConnected sends it. Service replies reach MessageHandler, which drives the extract
 * dialog and relists the folder once progress reaches 100. Hiding a file into the vault goes
 * through ensurePatternUnlocked, a pattern activity result that opens or creates the PasswordStore
 * database, and then hideFile. Selection lives in checkedItems in copy mode and in selectedPaths
 * in toggle mode, and onExplored carries both across each relist.
 */
package norvania.rarzip7ziptar;

import android.Manifest;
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import norvania.rarzip7ziptar.common.AdsManager;
import norvania.rarzip7ziptar.common.AppConstants;
import norvania.rarzip7ziptar.common.AppLog;
import norvania.rarzip7ziptar.model.ExtractFileListener;
import norvania.rarzip7ziptar.model.FileItem;
import norvania.rarzip7ziptar.model.SyncedFile;
import norvania.rarzip7ziptar.patternlock.ConfirmPatternActivity;
import norvania.rarzip7ziptar.patternlock.SetPatternActivity;
import norvania.rarzip7ziptar.patternlock.util.PatternLockUtils;
import norvania.rarzip7ziptar.tasks.CompressTask;
import norvania.rarzip7ziptar.tasks.ExtractTask;
import norvania.rarzip7ziptar.tasks.FileListTask;
import norvania.rarzip7ziptar.tasks.ImportFileTask;
import norvania.rarzip7ziptar.utils.BannerAdsHelper;
import norvania.rarzip7ziptar.utils.DialogUtils;
import norvania.rarzip7ziptar.utils.FileUtils;
import norvania.rarzip7ziptar.utils.KeyCodeUtils;
import norvania.rarzip7ziptar.utils.ViewUtils;
import norvania.rarzip7ziptar.vault.PasswordStore;
import norvania.rarzip7ziptar.vault.database.VaultDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AndroidExploreActivity implements View.OnClickListener,
		NetworkStateReceiver.ConnectivityListener {
	/**
	 * Tag passed to AppLog in most of this class's debug lines.
	 */
	private static final String logTag = "MainActivity";
	/**
	 * Set when an extraction or compression finishes, so that the next onExplored scrolls to the
	 * result; onExplored clears it again.
	 */
	private boolean pendingExplore = false;
	/**
	 * Filled in onServiceConnected and reset to null on disconnect and in unbindFileService; while
	 * it is null, callers either skip sending or bind the service first.
	 */
	Messenger serviceMessenger = null;
	/** A request made before the service connected, sent once it does. */
	private Message pendingMessage;
	/**
	 * filePath, outputFolder and password hold the last picker result; onServiceConnected reuses
	 * them to restart a suspended extraction, and onExplored uses them to find the entry to scroll
	 * to.
	 */
	private String filePath;
	private String outputFolder;
	private String password;
	private ExtractFileListener extractListener;
	/**
	 * Progress dialog fed by extractListener; built in onCreate before the service is bound,
	 * because onServiceConnected may show it.
	 */
	private Dialog extractDialog;
	/**
	 * Plain progress dialog that replaces extractDialog when the service sends
	 * GET_SHOW_UNRAR_PROGRESS; it is created once and reused after that.
	 */
	private Dialog progressDialog;
	/**
	 * Set by suspendExtract; the next onServiceConnected then resends EXTRACT_FILE_START with the
	 * saved filePath, outputFolder and password, but only outside toggle mode.
	 */
	private boolean recreateService = false;
	private View copyPasteLayout;
	private View copyButton;
	private View cutButton;
	private View pasteButton;
	private View deleteButton;
	private View settingsView;
	/**
	 * Built on first use in showSettingsDialog and reused, so the listener callbacks are created
	 * only once.
	 */
	private Dialog settingsDialog;

	private BannerAdsHelper adsHelper;
	/**
	 * The first finish() call sets this and runs the rating check; the second call really exits.
	 */
	private boolean finishRequested = false;
	private int clickedZipCount = 0;
	/**
	 * Items checked for copy, cut or delete; never null after onCreate, and restored from the
	 * saved state on recreation.
	 */
	private ArrayList<FileItem> checkedItems;
	/**
	 * 0 = no pending paste, 1 = copy, 2 = cut, as set by the copy and cut buttons; pasteFiles
	 * deletes the sources only for 2, and exitCopyMode resets it to 0.
	 */
	private int copyingState = 0;
	private View topLayout;
	private View newFolderView;

	/**
	 * Set when browseFolderForResult starts a pick, and cleared after failures, stops and scrolls;
	 * it makes onExplored scroll to the output folder name and makes progress updates use
	 * compressed mode.
	 */
	private boolean compressMode = false;
	/**
	 * Becomes true once loadAds succeeds after a finished job, so later jobs don't load ads again.
	 */
	private boolean adLoaded = false;
	/**
	 * Holds the showHiddenFiles and showUnrarProgress settings, plus the counters read by
	 * showHelpDialogs and checkRateAndFinish.
	 */
	private SharedPreferences rateAppPrefs;
	/**
	 * Vault settings, read again on every onResume.
	 */
	private SharedPreferences vaultPrefs;
	private boolean deleteAfterHiding = true;
	private boolean useWeakEncryption = false;

	/**
	 * Passed as replyTo on every service message, so replies land in MessageHandler on the thread
	 * whose Looper was current when the activity was built.
	 */
	final Messenger replyMessenger = new Messenger(new MessageHandler());
	/**
	 * One-shot name that onExplored scrolls to after the next relist; it is set after a new file
	 * or folder is created.
	 */
	private String gotoFileName;
	/**
	 * Key returned by the pattern activities; while it is null or empty, ensurePatternUnlocked
	 * asks for the pattern again before any vault access.
	 */
	private String keyCode;
	/**
	 * Wrapper over the PasswordStore database; built after a successful open or create, or lazily
	 * in hideFile.
	 */
	private VaultDatabase vaultDatabase;
	private View progressBar;
	/**
	 * Item waiting for the pattern result before it is hidden; it is saved across recreation so
	 * onActivityResult can still hide it.
	 */
	private FileItem hidingFileItem;
	private View newAppView;
	/**
	 * Built on the first tap and reused; its listener reads the explorer's current path each time
	 * it fires.
	 */
	private Dialog createFileDialog;

	/**
	 * Closes both progress dialogs; each close has its own try block, so a failure on one dialog
	 * doesn't stop the other from closing.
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
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True from bindFileService until unbindFileService; MessageHandler ignores every reply while
	 * it is false.
	 */
	boolean bound;

	/**
	 * With startFirst the service is also started, so it keeps running after an unbind until
	 * stopService is called.
	 */
	void bindFileService(boolean startFirst) {
		Intent i = new Intent(this, FileService.class);
		if (startFirst) {
			startService(i);
		}
		// BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
		// onServiceConnected, and serviceMessenger stays null until then.
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
		AppLog.debug("MainActivity", "doBindService");
	}

	/**
	 * Sends EXTRACT_FILE_STOP_SERVICE before unbinding; passing true also stops the started
	 * service, which suspendExtract does, while onDestroy passes false and leaves the service
	 * running.
	 */
	void unbindFileService(boolean stopService) {
		if (bound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.

			Message msg = Message.obtain(null, EXTRACT_FILE_STOP_SERVICE);
			msg.replyTo = replyMessenger;
			try {
				if (serviceMessenger != null) {
					serviceMessenger.send(msg);
				} else {
					AppLog.debug(logTag, "doUnbindService, mService is null");
				}
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
				e.printStackTrace();
			}

			// Detach our existing connection.
			unbindService(serviceConnection);
			// Only stopService together with the unbind ends a service that bindFileService(true)
			// started.
			if (stopService) {
				Intent i = new Intent(this, FileService.class);
				stopService(i);
			}
			// Cleared here so a repeated call does nothing, MessageHandler drops late replies, and
			// senders see that no messenger exists.
			bound = false;
			serviceMessenger = null;
		}
		AppLog.debug("MainActivity", "doUnbindService");
	}

	/**
	 * Order matters here: state is restored first, then views are wired, the root folder is listed
	 * (or storage permission requested), the extract dialog is built, and only then is the service
	 * bound, because the connection callback uses extractDialog and toggleButton.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the app-wide exit flag that finish() sets on the final exit.
		BigDApp.getInstance().setExiting(false);

		// On a fresh launch this resets install and ad state and deletes the temporary folder; on
		// recreation it restores the fields that onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState == null) {
			PackageInstallReceiver.pendingPackage = null;
			PackageInstallReceiver.pendingPackages.clear();
			BannerAdsHelper.reset();
			// Remove temporary folder
			File tempFolder = new File(AppConstants.TEMP_FOLDER);
			FileUtils.delete(tempFolder);
			
			checkedItems = new ArrayList<FileItem>();
		} else {
			compressMode = savedInstanceState.getBoolean("mCompressMode",
					compressMode);
			copyingState = savedInstanceState.getInt("mCopyingState", 0);
			clickedZipCount = savedInstanceState.getInt("mClickedZipCount",
					clickedZipCount);
			// The list can come back null when the key is missing, so the fallback below keeps
			// checkedItems non-null.
			checkedItems = savedInstanceState
					.getParcelableArrayList("mCheckedFileItems");
			gotoFileName = savedInstanceState.getString("mGotoFileName");
			keyCode = savedInstanceState.getString("mKeycode");
			hidingFileItem = savedInstanceState
					.getParcelable("mHidingFileItem");
			useWeakEncryption = savedInstanceState.getBoolean("mUseWeakEncryption", false);
			if (checkedItems == null) {
				checkedItems = new ArrayList<FileItem>();
			}
		}

		vaultPrefs = getSharedPreferences("private_vault_pref", Context.MODE_PRIVATE);
		rateAppPrefs = getSharedPreferences("rateAppPref", MODE_PRIVATE);
		// Kept so that onResume can detect a change made elsewhere and run handleFreeLimitCheck
		// only then.
		showHidden = rateAppPrefs.getBoolean("showHiddenFiles", false);
		FileListTask.reset();

		topLayout = findViewById(R.id.topLayout);
		View exitView = findViewById(R.id.exitView);
		// exitView may be absent from the layout; tapping it goes through finish(), so the rating
		// check still runs.
		if (exitView != null) {
			exitView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.this.finish();
				}
			});
		}

		progressBar = findViewById(R.id.progressBar);
		newAppView = findViewById(R.id.newAppView);
		
		View homeView = findViewById(R.id.homeView);
		homeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The home button always lists the external storage root, whatever folder is open.
				new FileListTask(explorer, Environment.getExternalStorageDirectory(), MainActivity.this)
                	.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		copyPasteLayout = findViewById(R.id.copyPasteLayout);
		cutButton = findViewById(R.id.cutButton);
		cutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cut stores 2 and copy stores 1; both switch the bar to paste mode so the user
				// can move to the target folder.
				copyingState = 2;
				showPasteMode();
			}
		});
		copyButton = findViewById(R.id.copyButton);
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyingState = 1;
				showPasteMode();
			}
		});
		pasteButton = findViewById(R.id.pasteButton);
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                pasteFiles();
			}
		});
		
		newFolderView = findViewById(R.id.newFolderView);
		newFolderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//new folder
				DialogUtils.createInputDialog(MainActivity.this, getString(R.string.app_name), 
                		getString(R.string.name_text), new DialogUtils.InputListener() {
                    @Override
                    public void onInput(String name) {
                        // Empty or null names are ignored; the new folder is appended to the list
                        // directly instead of relisting, then the list scrolls to the last row.
                        if (name != null && name.length() > 0) {
                        	File dir = new File(explorer.getCurrentPath()
									.concat("/").concat(name));
							dir.mkdir();
							FileItem fi = new FileItem();
							fi.setFile(dir);
							fi.setIcon(FileUtils
									.loadIcon(R.drawable.folder));
							fileItems.add(fi);
							adapter.notifyDataSetChanged();
							// Posted so the selection runs after the list has seen the new item
							// count.
							listView.post(new Runnable() {
								public void run() {
									listView.setSelectionFromTop(
											fileItems
													.size() - 1,
											0);
									
								}
							});
                        }
                    }

					public void onCancel() {
						
					}
                }).show();
			}
		});
		
		deleteButton = findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogUtils.createConfirmDialog(MainActivity.this,
						getString(R.string.app_name),
						getString(R.string.confirm_delete_text),
						new DialogUtils.ConfirmListener() {
							public void onDecline(DialogInterface dialog) {
							}

							@Override
							public void onConfirm(DialogInterface dialog) {
								deleteSelectedFiles();
							}
						}).show();
			}
		});
		View backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitCopyMode();
			}
		});
		settingsView = findViewById(R.id.settingsView);
		settingsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSettingsDialog();
			}
		});
		
		// After recreation with a restored selection, the copy bar is shown again in place of the
		// top bar.
		if( checkedItems != null && checkedItems.size() > 0){
			copyPasteLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.GONE);
		}
		
		View createFileView = findViewById(R.id.createFileView);
		createFileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is created once; each callback builds the path from the folder that
				// is current at that moment.
				if(createFileDialog == null){
					createFileDialog = DialogUtils.createNewFileDialog(MainActivity.this,
							new DialogUtils.CreateFileListener() {
								public void onCancel() {
								}

								@Override
								public void onFileNameEntered(String name,
										boolean isDir) {
									// A file name with no dot gets ".txt", so "notes" becomes
									// "notes.txt" while "a.md" stays as it is; folder names are
									// never changed.
									if(!isDir && name != null && !name.contains(".")){
										name = name.concat(".txt");
									}
									String fullpath = explorer.getCurrentPath().concat("/").concat(name);
									File f = new File(fullpath);
									// If the name already exists, nothing is created and the list
									// is not refreshed.
									if(!f.exists()){
										if(isDir){
											f.mkdirs();
										}else{
											try {
												f.createNewFile();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										// Makes onExplored scroll to the new entry once the relist
										// below finishes.
										gotoFileName = name;
										new FileListTask(explorer, 
												new File(explorer.getCurrentPath()),MainActivity.this)
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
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

		// Restores the paste button after recreation when a copy or cut was pending.
		if (copyingState == 1 || copyingState == 2) {
			pasteButton.setVisibility(View.VISIBLE);
		} else {
			pasteButton.setVisibility(View.GONE);
		}

		// On API 23 and up the root is listed only with storage permission; otherwise request code
		// 99 is used, and onRequestPermissionsResult lists the root once permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int readPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (readPermission == PackageManager.PERMISSION_GRANTED) {
				new FileListTask(explorer, new File(explorer.getRootPath()), this)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 99);
			}
		} else {
			new FileListTask(explorer, new File(explorer.getRootPath()), this)
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// do extractFile
		extractListener = new ExtractFileListener(this);
		// Built before bindFileService, because onServiceConnected may set its title and show it.
		extractDialog = DialogUtils
				.createExtractDialog(extractListener, false);
		// Cancelling the dialog while the listener isn't keeping on extracting suspends a single
		// extraction in normal mode, or stops a compressed one in toggle mode; otherwise, in
		// toggle mode, it only refreshes the rows.
		extractDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!extractListener.isKeepOnExtracting()) {
					if (!toggleButton.isChecked()) {
						suspendExtract();
					} else {
						stopCompressedExtract();
					}
				} else {
					if (toggleButton.isChecked()) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		// Binds and starts the service; on connection it gets EXTRACT_FILE_REGISTER_CLIENT and any
		// queued request.
		bindFileService(true);

		// Ads and the network listener are set up only for non-premium users; onConnected retries
		// a banner that failed to load.
		if (!AdsManager.isPremium()) {
			ViewGroup bigdAdsLayout = findViewById(R.id.bigdAdsLayout);
			adsHelper = new BannerAdsHelper(MainActivity.this);
			adsHelper.attachTo(bigdAdsLayout);
			adsHelper.loadAd();

			NetworkStateReceiver.addListener(this);
		}

		showHelpDialogs();

		completeSetup(true);
	}

	/**
	 * Vault settings are read again on each resume, and handleFreeLimitCheck runs only when
	 * showHiddenFiles differs from the value already applied.
	 */
	@Override
	public void onResume(){
		super.onResume();
		deleteAfterHiding = vaultPrefs.getBoolean("delete_file_after_hiding", true);
		useWeakEncryption = vaultPrefs.getBoolean("use_weak_encryption", false);
		boolean shown = rateAppPrefs.getBoolean("showHiddenFiles", false);
		if(shown != showHidden){
			showHidden = shown;
			handleFreeLimitCheck(showHidden);
		}
	}
	
	/**
	 * Each settings callback writes its preference first and then applies it, so the value
	 * survives even if applying it does nothing right away.
	 */
	private void showSettingsDialog() {
		if (settingsDialog == null) {
			settingsDialog = DialogUtils.createSettingsDialog(this,
					new DialogUtils.SettingsListener() {

						@Override
						public void onGetProVersion() {
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								// Opens the store page of the package that AdsManager reports; a
								// missing store app only prints the exception.
								intent.setData(Uri.parse("market://details?id="
										+ AdsManager.getProPackageName()));
								startActivity(intent);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void onShowUnrarProgressChanged(boolean b) {
							// The preference is saved before the service is told, because a fresh
							// connection reads it again in onServiceConnected.
							rateAppPrefs.edit().putBoolean("showUnrarProgress", b).apply();
							setShowUnrarProgress(b);
						}

						@Override
						public void onOpenVault() {
							ensurePatternUnlocked(
									MainActivity.SHOW_HIDDEN_FILE_REQUEST);
						}

						@Override
						public void onShowHiddenFilesChanged(boolean b) {
							rateAppPrefs.edit().putBoolean("showHiddenFiles", b).apply();
							showHidden = b;
							handleFreeLimitCheck(showHidden);
						}
					});
		}
		if (!settingsDialog.isShowing()) {
			settingsDialog.show();
		}
	}

	/**
	 * Copies every checked item into the current folder on a background thread, deletes the
	 * sources when cutting, then updates the rows, leaves copy mode and relists the folder.
	 */
	private void pasteFiles() {
		AsyncTask<Void, Void, Void> copyingTask = new AsyncTask<Void, Void, Void>() {

			Dialog mDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					mDialog = ProgressDialog.show(MainActivity.this,
							getString(R.string.app_name),
							getString(R.string.copying_text));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			protected Void copyFiles(Void... params) {
				// The array follows the order of checkedItems, and the whole array is copied into
				// the current folder in one call.
				File[] files = new File[checkedItems.size()];
				for (int i=0; i< checkedItems.size(); ++i) {
					FileItem item = checkedItems.get(i);
					files[i] = item.getFile();
				}
				FileUtils.copy(files, new File(explorer.getCurrentPath()));
				// For a cut, the sources are deleted only after the copy call returns.
				if (copyingState == 2) {
					for (FileItem item : checkedItems) {
						FileUtils.delete(item.getFile());
					}
				}
				return null;
			}

			protected void onPasteFinished(Void result) {
				super.onPostExecute(result);
				
				// Rows are removed before exitCopyMode, because exitCopyMode clears checkedItems.
				if(copyingState == 2){
					for (FileItem item : checkedItems) {
						adapter.removeItem(item);
					}
				}
				
				exitCopyMode();
				if (mDialog != null) {
					try {
						mDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				new FileListTask(explorer, new File(explorer.getCurrentPath()), MainActivity.this)
	        	.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			@Override
			protected Void doInBackground(Void... params) {
				return copyFiles(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				onPasteFinished(result);
			}
		};
		// Above API 10 the task uses the thread pool; older versions use plain execute().
		if (Build.VERSION.SDK_INT > 10) {
			copyingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			copyingTask.execute();
		}
	}
	
	/**
	 * Deletes every checked item on a background thread, then removes their rows and leaves copy
	 * mode without relisting.
	 */
	private void deleteSelectedFiles() {
		AsyncTask<Void, Void, Void> deletingTask = new AsyncTask<Void, Void, Void>() {

			Dialog mDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					mDialog = ProgressDialog.show(MainActivity.this,
							getString(R.string.app_name),
							getString(R.string.deleting_text));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			protected Void deleteFiles(Void... params) {
				for (FileItem item : checkedItems) {
					FileUtils.delete(item.getFile());
				}
				return null;
			}

			protected void onDeleteFinished(Void result) {
				super.onPostExecute(result);
				
				// As in pasteFiles, the rows must be removed while checkedItems still holds the
				// items.
				for (FileItem item : checkedItems) {
					adapter.removeItem(item);
				}
				
				exitCopyMode();
				if (mDialog != null) {
					try {
						mDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			protected Void doInBackground(Void... params) {
				return deleteFiles(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				onDeleteFinished(result);
			}
		};
		if (Build.VERSION.SDK_INT > 10) {
			deletingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			deletingTask.execute();
		}
	}

	/**
	 * Hides cut, copy and delete and shows paste and new folder, so that after choosing copy or
	 * cut the user can browse to or create the target.
	 */
	private void showPasteMode() {
		cutButton.setVisibility(View.GONE);
		copyButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		pasteButton.setVisibility(View.VISIBLE);
		newFolderView.setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes showPasteMode, bringing back the selection actions.
	 */
	private void hidePasteMode() {
		cutButton.setVisibility(View.VISIBLE);
		copyButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		pasteButton.setVisibility(View.GONE);
		newFolderView.setVisibility(View.GONE);
	}

	/**
	 * Resets everything tied to a selection; items are unchecked before the list is cleared so the
	 * adapter draws them as plain rows.
	 */
	private void exitCopyMode() {
		copyingState = 0;
		hidePasteMode();
		copyPasteLayout.setVisibility(View.GONE);
		topLayout.setVisibility(View.VISIBLE);
		for (FileItem item : checkedItems) {
			item.setChecked(false);
		}
		checkedItems.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// While the copy bar is visible, back only leaves copy mode.
		if (copyPasteLayout.getVisibility() == View.VISIBLE) {
			exitCopyMode();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match the ones read in onCreate.
		outState.putInt("mClickedZipCount", clickedZipCount);
		outState.putParcelableArrayList(
				"mCheckedFileItems", checkedItems);
		outState.putInt("mCopyingState", copyingState);
		outState.putBoolean("mCompressMode", compressMode);
		outState.putString("mGotoFileName", gotoFileName);
		outState.putString("mKeycode", keyCode);
		outState.putParcelable("mHidingFileItem", hidingFileItem);
		outState.putBoolean("mUseWeakEncryption", useWeakEncryption);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// 99 is the code used by requestPermissions in onCreate; a cancelled request arrives with
		// empty arrays, which the length check handles.
		switch (requestCode) {
			case 99: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new FileListTask(explorer, new File(explorer.getRootPath()), this)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					Toast.makeText(this,
							R.string.permission_not_granted,
							Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	@Override
	public void onConnected() {
		// Called when the network comes back; reloads the banner only if it hasn't loaded yet.
		if (adsHelper != null && !adsHelper.isAdLoaded()) {
			adsHelper.loadAd();
		}
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * Shows the guide dialog once, and the new-features dialog whenever the stored appVersion is
	 * below 44, then stores 44. guideView hides once openAppCount reaches 3 but shows again while
	 * shownCopyHelpCount is below 3, and each call raises that count. Example: openAppCount 5 and
	 * shownCopyHelpCount 1 leave the view visible and store 2.
	 */
	public void showHelpDialogs() {
		SharedPreferences prefs = getSharedPreferences("rateAppPref",
				MODE_PRIVATE);
		boolean shownHelp = prefs.getBoolean("shownHelp", false);
		if (!shownHelp) {
			DialogUtils
					.createMessageDialog(this, getString(R.string.app_name),
							getString(R.string.simple_guide)).show();
			// commit writes synchronously, so the flag is stored before anything else runs.
			prefs.edit().putBoolean("shownHelp", true).commit();
		}
		
		int appVersion = 44;
		int shownVersion = prefs.getInt("appVersion", 0);
		if(shownVersion < appVersion){
			DialogUtils
			.createMessageDialog(this, getString(R.string.new_features),
					getString(R.string.new_feature_details)).show();
			prefs.edit().putInt("appVersion", appVersion).commit();
		}

		int openCount = prefs.getInt("openAppCount", 0);
		View guideView = findViewById(R.id.guideView);

		if (openCount >= 3) {
			guideView.setVisibility(View.GONE);
		}

		int shownCopyHelp = prefs.getInt("shownCopyHelpCount", 0);
		if (shownCopyHelp < 3) {
			guideView.setVisibility(View.VISIBLE);
			prefs.edit().putInt("shownCopyHelpCount", shownCopyHelp + 1)
					.commit();
		}
	}

	@Override
	public void finish() {
		// Finishing takes two calls: the first sets the flag and runs checkRateAndFinish, which
		// calls finish again directly or from the dialog; the second call marks the app as exiting
		// and really finishes.
		if (finishRequested == false) {
			finishRequested = true;
			checkRateAndFinish();
		} else {
			BigDApp.getInstance().setExiting(true);
			BigDApp.getInstance().exit();
			super.finish();
		}
	}

	public void checkRateAndFinish() {
		final SharedPreferences prefs = getSharedPreferences("rateAppPref",
				MODE_PRIVATE);
		boolean rated = prefs.getBoolean("ratedApp", false);
		boolean hide = prefs.getBoolean("hideRatingDialog", false);
		int count = prefs.getInt("openAppCount", 0);
		AppLog.debug("MainActivity.finish", "rated=" + rated + ", count=" + count);

		// The counter rises on every exit attempt, before the check below uses the old value.
		prefs.edit().putInt("openAppCount", count + 1).commit();

		// With the old count, the dialog shows when count % 5 == 4, that is at counts 4, 9, 14 and
		// so on, and only if the app is neither rated nor set to hide the dialog.
		if (!hide && !rated && count % 5 == 4) {
			DialogUtils.createConfirmDialog(this, getString(R.string.app_name),
					getString(R.string.rate_app_msg),
					new DialogUtils.ConfirmListener() {

						@Override
						public void onConfirm(DialogInterface dialog) {
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id="
										+ getPackageName()));
								startActivity(intent);
								prefs.edit().putBoolean("ratedApp", true)
										.commit();
							} catch (Exception ex) {
								ex.printStackTrace();
								Toast.makeText(MainActivity.this,
										getString(R.string.not_found),
										Toast.LENGTH_SHORT).show();
							}
							// finishRequested is already true, so this call goes straight to the
							// real exit.
							MainActivity.this.finish();
						}

						@Override
						public void onDecline(DialogInterface dialog) {
							MainActivity.this.finish();
						}
					}).show();
		} else {
			MainActivity.this.finish();
		}
	}

	/**
	 * Message codes shared with FileService, plus request codes for the pattern and vault
	 * activities.
	 */
	private static final int EXTRACT_FILE_STOP = 109;
	private static final int CHECK_PASSWORD_ZIP_FILE_START = 108;
	private static final int EXTRACT_FILE_START = 100;
	private static final int EXTRACT_FILE_SUSPEND = 105;
	private static final int GET_SHOW_UNRAR_PROGRESS = 110;
	private static final int EXTRACT_FILE_STOP_SERVICE = 106;
	private static final int EXTRACT_FILE_REGISTER_CLIENT = 107;
	private static final int SHOW_UNRAR_PROGRESS = 111;
	/**
	 * onActivityResult compares the literal 1003, which is this value.
	 */
	private static final int REQUEST_NEW_PATTERN = 1003;
	private static final int SHOW_HIDDEN_FILE_REQUEST = 1004;
	private static final int VAULT_REQUEST = 1005;
	
	/**
	 * Tells the service to stop, clears compressMode, and in toggle mode sets every listed item
	 * back to unselected.
	 */
	private void stopCompressedExtract() {
		compressMode = false;
		Message msg = Message.obtain(null, EXTRACT_FILE_STOP);
		msg.replyTo = replyMessenger;
		try {
			if (serviceMessenger != null) {
				serviceMessenger.send(msg);
			}
		} catch (RemoteException e) {
			// There is nothing special we need to do if the service has
			// crashed.
			e.printStackTrace();
		}
		
		// Only toggle mode uses item states for selection, so normal mode rows are left alone.
		if( toggleButton.isChecked()){
			for (FileItem item : fileItems) {
				item.setState(FileItem.UNSELECTED_STATE);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the service to suspend, then unbinds and stops it; recreateService makes the next
	 * connection restart the extraction from the saved fields.
	 */
	private void suspendExtract() {
		Message msg = Message.obtain(null, EXTRACT_FILE_SUSPEND);
		msg.replyTo = replyMessenger;
		try {
			if (serviceMessenger != null) {
				serviceMessenger.send(msg);
			}
		} catch (RemoteException e) {
			// There is nothing special we need to do if the service has
			// crashed.
			e.printStackTrace();
		}

		// Set before unbinding, so that any later bind finds it already true.
		recreateService = true;
		unbindFileService(true);
	}

	@Override
	public void onDestroy() {
		// Unbinds without stopping the service, so work it has started can continue after the
		// screen closes.
		unbindFileService(false);
		super.onDestroy();
	}

	@Override
	public void onExplored(List<FileItem> items) {
		// After a relist, each new item takes the selection state of the old item with the same
		// absolute path, and that item replaces the old one in the selection list, so the list
		// holds the objects now on screen.
		super.onExplored(items);
		// Carry the selection state over to the freshly listed items
		if (toggleButton.isChecked()) {
			for (FileItem item : items) {
				// The match removes and re-adds within selectedPaths, so the break right after is
				// needed to stop iterating a list that just changed; the matched entry moves to
				// the end.
				for (FileItem selected : selectedPaths) {
					if (selected.getFile() != null && item.getFile() != null
							&& selected.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())) {
						item.setState(selected.getState());
						selectedPaths.remove(selected);
						selectedPaths.add(item);
						break;
					}
				}
			}
		} else {
			for (FileItem item : items) {
				for (FileItem checked : checkedItems) {
					if (checked.getFile() != null && item.getFile() != null
							&& checked.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())) {
						item.setChecked(checked.isChecked());
						checkedItems.remove(checked);
						checkedItems.add(item);
						break;
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
		// The scroll target is chosen in this order: gotoFileName, which is used once and cleared;
		// in normal mode without compressMode, the archive name without its extension; otherwise
		// the name of the output folder.
		if (pendingExplore || gotoFileName != null && gotoFileName.trim().length() > 0) {
			String fileName;
			if (gotoFileName != null && gotoFileName.trim().length() > 0) {
				fileName = gotoFileName;
				gotoFileName = null;
			} else if (!toggleButton.isChecked() && !compressMode) {
				fileName = new File(filePath).getName();
				String lowerFileName = "";
				if (fileName != null) {
					lowerFileName = fileName.toLowerCase();
				}
				if (lowerFileName.endsWith(".zip") || lowerFileName.endsWith(".rar")
						|| lowerFileName.endsWith(".iso") || lowerFileName.endsWith(".img")
						|| lowerFileName.endsWith(".bin") || lowerFileName.endsWith(".mbn")
						|| lowerFileName.endsWith(".apk")) {
					fileName = fileName.substring(0, fileName.length() - 4);
				} else if (lowerFileName.endsWith(".7z")) {
					fileName = fileName.substring(0, fileName.length() - 3);
				} else if (lowerFileName.endsWith(".tar.gz")) {
					fileName = fileName.substring(0, fileName.length() - 7);
				} else if (lowerFileName.endsWith(".tar")) {
					fileName = fileName.substring(0, fileName.length() - 4);
				} else if (lowerFileName.endsWith(".tar.bz2")) {
					fileName = fileName.substring(0, fileName.length() - 8);
				}
			} else {
				// Used after compression or toggle-mode work, where outputFolder's last segment is
				// what appears in the list.
				fileName = new File(outputFolder).getName();
			}
			// The first exact, case-sensitive name match wins; with no match the list doesn't
			// move.
			int index = -1;
			for (int i = 0; i < fileItems.size(); i++) {
				if (fileItems.get(i).getName().equals(fileName)) {
					index = i;
					break;
				}
			}
			AppLog.debug(logTag, "onExplored, idx=" + index + ", fileName=" + fileName);
			if (index > -1) {
				final int position = index;
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(position);
						AppLog.debug(logTag, " mListView.setSelection(idx);idx=" + position);
					}
				});
			}
			// Both flags are cleared even when nothing matched, so a later relist doesn't scroll.
			pendingExplore = false;
			compressMode = false;
		}
	}

	/**
	 * On connection it registers this client with the current showUnrarProgress setting, then
	 * sends any queued request, and then may restart a suspended extraction.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppLog.debug(logTag, "onServiceConnected, mRecreateService="
					+ recreateService);
			serviceMessenger = new Messenger(service);

			// The service learns the showUnrarProgress setting from this bundle on every
			// connection, not only through SHOW_UNRAR_PROGRESS.
			Message msg1 = Message.obtain(null, EXTRACT_FILE_REGISTER_CLIENT);
			Bundle bundle1 = new Bundle();
			bundle1.putBoolean("showUnrarProcess", getSharedPreferences(
					"rateAppPref", MODE_PRIVATE).getBoolean("showUnrarProgress",
					false));
			msg1.replyTo = replyMessenger;
			msg1.setData(bundle1);
			try {
				serviceMessenger.send(msg1);
				// The queued message goes after registration, so the service already has this
				// client's replyTo when the request arrives.
				if (pendingMessage != null) {
					serviceMessenger.send(pendingMessage);
					pendingMessage = null;
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			// Restarts only in normal mode; unlike onActivityResult, outputFolder is sent as is,
			// without the archive's base name appended.
			if (recreateService && !toggleButton.isChecked()) {
				recreateService = false;
				Message msg = Message.obtain(null, EXTRACT_FILE_START);
				Bundle bundle = new Bundle();
				bundle.putString("filePath", filePath);
				bundle.putString("extractedFolder", outputFolder);
				bundle.putString("password", password);
				msg.setData(bundle);
				msg.replyTo = replyMessenger;
				try {
					serviceMessenger.send(msg);
					extractListener.setPath(filePath);
					extractListener.updateProgress(filePath, filePath, 0, 0);
					extractDialog.setTitle(getString(R.string.extracting_with_colon) + " " + new File(filePath).getName());
					extractDialog.show();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.debug(logTag, "onServiceDisconnected");
			// With the messenger gone, senders bind again or skip their message.
			serviceMessenger = null;
		}
	};

	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after unbinding are dropped, so no dialog shows for a client
			// that has left.
			if (!bound) {
				return;
			}
			Bundle data = msg.getData();
			switch (msg.what) {
				case EXTRACT_FILE_POST_NOTIFICATION: {
					String sourcePath = data.getString("filePath");
					String extractedFile = data.getString("entryName");
					int percent = data.getInt("extractedEntryProgress");
					int totalProgress = data.getInt("totalProgress");

					// Compressed mode holds in toggle mode or while compressMode is set; the
					// dialog title becomes the source file name.
					extractListener.setCompressedMode(toggleButton.isChecked() || compressMode);
					extractListener.updateProgress(sourcePath , extractedFile, percent, totalProgress);
					extractDialog.setTitle(new File(sourcePath).getName());
					
					// At 100 percent the dialogs close and pendingExplore makes the next
					// onExplored scroll to the result.
					if (totalProgress >= 100) {
						dismissDialogs();
						AppLog.debug(logTag, "totalProcess=" + totalProgress);

						pendingExplore = true;
						new FileListTask(explorer,
								new File(explorer.getCurrentPath()), MainActivity.this)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						
						// Ads are tried only until one loadAds call succeeds.
						if(!adLoaded){
							adLoaded = loadAds();
						}
					}
					
					break;
				}
				case EXTRACT_FILE_NEED_PASSWORD: {
					// A password reply always ends compressMode; the alert shows only when
					// needPassword is true.
					compressMode = false;
					boolean needPass = data.getBoolean(
							"needPassword", false);
					if (needPass) {
						// Show alert
						Dialog alertDialog = DialogUtils.createMessageDialog(
								MainActivity.this,
								getString(R.string.app_name),
								getString(R.string.need_password));
						alertDialog.show();
					}
					break;
				}
				case CHECK_PASSWORD_ZIP_FILE: {
					compressMode = false;
					int result = data.getInt("resultCheckPassword");
					// Each of the three known results closes the dialogs and shows its own
					// message; any other value does nothing.
					if (result == CHECK_PASSWORD_ZIP_FILE_NEED_PASSWORD_RESULT) {
						// Show alert
						dismissDialogs();
						Dialog alertDialog = DialogUtils
								.createMessageDialog(MainActivity.this,
										getString(R.string.app_name),
										getString(R.string.need_password));
						alertDialog.show();
					} else if (result == CHECK_PASSWORD_ZIP_FILE_ERROR_RESULT) {
						// Show alert
						dismissDialogs();
						Dialog alertDialog = DialogUtils
								.createMessageDialog(MainActivity.this,
										getString(R.string.app_name),
										getString(R.string.password_incorrect));
						alertDialog.show();
					} else if (result == CHECK_PASSWORD_ZIP_FAIL_RESULT) {
						// Show alert
						dismissDialogs();
						Dialog alertDialog = DialogUtils
								.createMessageDialog(MainActivity.this,
										getString(R.string.app_name),
										getString(R.string.extract_fail));
						alertDialog.show();
					}
					break;
				}
				case GET_SHOW_UNRAR_PROGRESS: {
					if (extractDialog != null) {
						try {
							if (extractDialog.isShowing()) {
								extractDialog.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// Shown cancelable; once created, the same dialog is reused and only shown
						// again.
						if (progressDialog == null) {
							progressDialog = ProgressDialog.show(MainActivity.this,
									getString(R.string.app_name), getString(R.string.extracting_text),
									false, true);
						} else if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				default:
					super.handleMessage(msg);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_home;
	}

	@Override
	public void onClick(View view) {
	}

	private void browseFolderForResult(int REQUEST_CODE) {
		// browseMode plus the path in pathView ask BrowseFolderActivity for a target folder;
		// compressMode is set before launch so the later scroll uses the output folder.
		Intent intent = new Intent(MainActivity.this, BrowseFolderActivity.class);
		intent.putExtra("browseMode", true);
		intent.putExtra("filePath", pathView.getText().toString());
		compressMode = true;
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@Override
	public void onCheckItem(FileItem item) {
		// Checkbox selection applies only outside toggle mode, where selectedPaths is used
		// instead.
		if(toggleButton.isChecked()){
			return;
		}
		// The first checked item brings up the copy bar; unchecking the last one leaves copy mode
		// completely.
		item.setChecked(!item.isChecked());
		if (item.isChecked()) {
			checkedItems.add(item);
		} else {
			checkedItems.remove(item);
		}
		adapter.notifyDataSetChanged();
		if (checkedItems.size() > 0) {
			if (copyPasteLayout.getVisibility() != View.VISIBLE) {
				copyPasteLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.GONE);
			}
		} else {
			exitCopyMode();
		}
	}

	@Override
	protected void onModeClick(View view) {
		if(toggleButton.isChecked()){
			// In toggle mode, request 1000 opens the folder picker for the selected items; with
			// nothing selected only a toast shows.
			if(selectedPaths.size() > 0){
				browseFolderForResult(1000);
			}else{
				Toast.makeText(this, R.string.select_item_text, Toast.LENGTH_LONG).show();
			}
        }
	}
	
	@Override
	public void onDeleteItem(final FileItem item) {
		adapter.hidePopup();
		// The file is deleted and its row removed only after confirmation.
		DialogUtils.createConfirmDialog(MainActivity.this,
				getString(R.string.app_name),
				getString(R.string.confirm_delete_text),
				new DialogUtils.ConfirmListener() {
					@Override
					public void onDecline(DialogInterface dialog) {
					}

					@Override
					public void onConfirm(DialogInterface dialog) {
						FileUtils.delete(item.getFile());
						adapter.removeItem(item);
					}
				}).show();
	}
	
	@Override
	public void onRenameItem(final FileItem item) {
		adapter.hidePopup();
		DialogUtils.createInputDialog(MainActivity.this,
				getString(R.string.app_name), item.getName(),
				new DialogUtils.InputListener() {

					@Override
					public void onInput(String name) {
						if (name != null && name.length() > 0) {
							// The new name stays in the same parent folder; afterwards the item
							// points at the new path.
							File newFile = new File(item
									.getFile().getParentFile(), name);
							item.getFile()
									.renameTo(newFile);
							item.setFile(newFile);
							adapter.notifyDataSetChanged();
						}
					}
					
					public void onCancel() {
						
					}
				}).show();
	}

	@Override
	public void onCompressItem(FileItem item) {
		adapter.hidePopup();
		// The selection is replaced by this single item, and request 1002 makes onActivityResult
		// compress it.
		selectedPaths.clear();
		selectedPaths.add(item);
		browseFolderForResult(1002);
	}
	
	@Override
	public void onShareItem(FileItem item) {
		adapter.hidePopup();
		try {
			Intent viewIntent = new Intent();
			
			Uri uri = FileUtils.getUri(this, item.getFile());
			viewIntent.setAction(Intent.ACTION_SEND);
			viewIntent.putExtra(Intent.EXTRA_STREAM, uri);
			viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			viewIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			String type = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(
							MimeTypeMap
									.getFileExtensionFromUrl(item.getFile()
											.getPath()));
			if (type == null) {
				type = "*/*";
			}
			viewIntent.setDataAndType(uri, type);

			Intent chooser = Intent.createChooser(viewIntent, getResources()
					.getString(R.string.app_name));
			// The chooser starts only when some activity can handle the intent.
			if (viewIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(chooser);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(MainActivity.this,
					getString(R.string.no_app_to_view),
					Toast.LENGTH_SHORT).show();
		}  catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onHideItem(FileItem item) {
		adapter.hidePopup();
		// Stored so that, if a pattern screen opens, onActivityResult can hide the item once the
		// vault is unlocked.
		hidingFileItem = item;
		// A false result means the vault is already unlocked, so hiding starts at once.
		if(!ensurePatternUnlocked(REQUEST_NEW_PATTERN)){
			hideFile(item);
		}
	}

	/**
	 * Returns true when an activity was launched and the caller must wait for onActivityResult, or
	 * false when the vault is open and requestCode is not SHOW_HIDDEN_FILE_REQUEST. Steps: with no
	 * pattern, set one, or restore it from a backup; with no keyCode, confirm the pattern; for the
	 * vault request, open VaultActivity.
	 */
	private boolean ensurePatternUnlocked( final int requestCode){
		if (!PatternLockUtils.hasPattern(this)) {
			if (PasswordStore.hasBackup()) {
				DialogUtils.showConfirmDialog(this,
						R.string.restore, R.string.restore_data_msg,
						new DialogUtils.ConfirmListener() {
							@Override
							public void onDecline(DialogInterface dialog) {
								// Declining the restore clears the backup before a new pattern is
								// set.
								PasswordStore.clearBackup();
								Intent intent = new Intent(MainActivity.this,
										SetPatternActivity.class);
								intent.setAction("rarziptar7zip.pattern.action.RequestPattern");
								startActivityForResult(intent, requestCode);
							}

							@Override
							public void onConfirm(DialogInterface dialog) {
								Intent intent = new Intent(MainActivity.this,
										ConfirmPatternActivity.class);
								intent.setAction("rarziptar7zip.pattern.action.RequestOldPattern");
								startActivityForResult(intent, requestCode);
							}
						});
			} else {
				Intent intent = new Intent(MainActivity.this,
						SetPatternActivity.class);
				intent.setAction("rarziptar7zip.pattern.action.RequestPattern");
				startActivityForResult(intent, requestCode);
			}
			// True is returned before the restore dialog is answered; either choice then starts an
			// activity with requestCode.
			return true;
		}
		
		// keyCode is lost when the process restarts, so a confirmation is needed even though a
		// pattern exists.
		if (keyCode == null || keyCode.length() < 1) {
			Intent intent = new Intent(MainActivity.this,
					ConfirmPatternActivity.class);
			intent.setAction("rarziptar7zip.pattern.action.RequestPattern");
			startActivityForResult(intent, requestCode);
			return true;
		}
		
		// When already unlocked, the vault opens directly with VAULT_REQUEST.
		if(requestCode == SHOW_HIDDEN_FILE_REQUEST){
			startActivityForResult(new Intent(MainActivity.this,
					VaultActivity.class), VAULT_REQUEST);
			return true;
		}
		
		return false;
	}
	
	private void hideFile(final FileItem item) {
		// Both positions are taken before removal, so a failed import can put the item back where
		// it was.
		final int index = fileItems.indexOf(item);
		final int savedIndex = savedFileItems.indexOf(item);
		// When the source will be deleted, the row goes away at once, before the import finishes.
		if(deleteAfterHiding){
			if(index >= 0){
				fileItems.remove(index);
			}
			if(savedIndex >= 0){
				savedFileItems.remove(savedIndex);
			}
			adapter.notifyDataSetChanged();
		}
		// After a recreation keyCode is restored but the wrapper is not; the store's database is still open.
		if (vaultDatabase == null) vaultDatabase = new VaultDatabase(PasswordStore.getInstance().getDatabase());
		// Both booleans reach the task as "true" or "false" strings, after the path.
		ImportFileTask importFileTask = new ImportFileTask(vaultDatabase,
				new ImportFileTask.ImportListener() {
					@Override
					public void onStart() {
						if(progressBar.getVisibility() != View.VISIBLE){
							progressBar.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFinish(List<SyncedFile> paths) {
						try {
							// On success the list is reloaded; with nothing imported, the removed
							// item is reinserted at its old positions, or appended if it wasn't in
							// a list.
							if (paths != null && paths.size() > 0) {
								Toast.makeText(getApplicationContext(),
										getString(android.R.string.ok), Toast.LENGTH_SHORT)
										.show();
								reloadFiles();
							} else {
								if(deleteAfterHiding){
									if(index >= 0){
										fileItems.add(index, item);
									}else{
										fileItems.add(item);
									}
									
									if(savedIndex >= 0){
										savedFileItems.add(savedIndex, item);
									}else{
										savedFileItems.add(item);
									}
									adapter.notifyDataSetChanged();
								}
								
								Toast.makeText(getApplicationContext(),
										getString(R.string.import_zero_file_msg), Toast.LENGTH_SHORT)
										.show();
							}

							// The progress bar hides only when the app reports idle, so other
							// background work keeps it visible.
							if (BigDApp.getInstance().isIdle() && progressBar.getVisibility() == View.VISIBLE) {
								progressBar.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		importFileTask.execute(item.getFile().getAbsolutePath(), Boolean.valueOf(useWeakEncryption).toString(),
				Boolean.valueOf(deleteAfterHiding).toString());
	}
	
	@Override
	public void onItemClick(FileItem item) {
		ViewUtils.hideKeyboard(searchEditText);
		// Folders are relisted; files are opened, viewed as archives, or toggled in toggle mode.
		if (item.getFile().isDirectory()) {
			new FileListTask(explorer, item.getFile(), this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			if (!toggleButton.isChecked()) {
				// Archives in EXTRACT_STATE open in the viewer with request 1001, except names
				// ending in ".7z", ".iso", ".bin", ".img" or ".mbn" (case-sensitive), which do
				// nothing.
				if (item.getState() != FileItem.EXTRACT_STATE) {
					explorer.openFile(item.getFile());
				} else {
					if (item.getName().endsWith(".7z")
							|| item.getName().endsWith(".iso")
							|| item.getName().endsWith(".bin")
							|| item.getName().endsWith(".img")
							|| item.getName().endsWith(".mbn")) {
						return;
					}
					Intent intent = new Intent(MainActivity.this, ViewCompressedFileActivity.class);
					intent.putExtra("compressedFile", item.getFile().getAbsolutePath());
		    		startActivityForResult(intent, 1001);
				}
			} else {
				// This branch already runs only in toggle mode, so the check always passes here.
				if(toggleButton.isChecked()){
					toggleSelection(item);
				}
			}
		}
	}

	@Override
	public void onItemButtonClick(FileItem item) {
		// In toggle mode the button toggles selection, except on the ".." entry; otherwise it
		// opens the folder picker for this archive with request 1000.
		if (toggleButton.isChecked() && !"..".equalsIgnoreCase(item.getName())) {
			toggleSelection(item);
		} else {
			compressMode = false;
			extractListener.setPath(item.getFile().getPath());
			
			Intent intent = new Intent(MainActivity.this, BrowseFolderActivity.class);
			intent.putExtra("filePath", item.getFile().getAbsolutePath());
    		startActivityForResult(intent, 1000);
		}
	}

	private void toggleSelection(FileItem item){
		// Newly selected items go to the front of selectedPaths; items in any other state are left
		// unchanged.
		if (item.getState() == FileItem.UNSELECTED_STATE){
            item.setState(FileItem.SELECTED_STATE);
            selectedPaths.remove(item);
            selectedPaths.add(0, item);
        }else if(item.getState() == FileItem.SELECTED_STATE){
            item.setState(FileItem.UNSELECTED_STATE);
            selectedPaths.remove(item);
        }
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Values of resultCheckPassword in CHECK_PASSWORD_ZIP_FILE replies, as MessageHandler reads
	 * them.
	 */
	private static final int CHECK_PASSWORD_ZIP_FILE_NEED_PASSWORD_RESULT = 1000;
	private static final int CHECK_PASSWORD_ZIP_FILE_ERROR_RESULT = 1001;
	private static final int CHECK_PASSWORD_ZIP_FAIL_RESULT = 1002;
	private static final int EXTRACT_FILE_POST_NOTIFICATION = 103;
	private static final int EXTRACT_FILE_NEED_PASSWORD = 104;
	private static final int CHECK_PASSWORD_ZIP_FILE = 102;

	private void setShowUnrarProgress(boolean showUnrar) {
		Message msg = Message.obtain(null, SHOW_UNRAR_PROGRESS);
		Bundle data = new Bundle();
		data.putBoolean("showUnrarProcess", showUnrar);
		msg.setData(data);
		msg.replyTo = replyMessenger;
		try {
			// With no messenger, the service is bound and this message is not sent; the new
			// connection passes the stored setting in its registration bundle instead.
			if (serviceMessenger == null) {
				bindFileService(true);
			} else {
				serviceMessenger.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pattern results: a new pattern creates the database, a confirmed one opens it; after
		// that the flow goes on to the vault or to the item waiting to be hidden.
		if(requestCode == 1003 || requestCode == SHOW_HIDDEN_FILE_REQUEST){
			if (resultCode == RESULT_OK && data != null) {
				keyCode = data.getStringExtra("keyCode");
				boolean isSetKeycode = data.getBooleanExtra("isSetKeycode",
						false);
				if (isSetKeycode) {
					if (!PasswordStore.getInstance().createDatabase(
							KeyCodeUtils.toKey(keyCode))) {
						// On a failed create the pattern is cleared too, so the next attempt
						// starts from setting a pattern.
						PatternLockUtils.clearPattern(this);
						Toast.makeText(this, R.string.create_database_failed,
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					vaultDatabase = new VaultDatabase(PasswordStore.getInstance().getDatabase());
				} else {
					if (!PasswordStore.getInstance().openDatabase(
							KeyCodeUtils.toKey(keyCode))) {
						Toast.makeText(this, R.string.open_database_failed,
								Toast.LENGTH_SHORT).show();
						return;
					}
					vaultDatabase = new VaultDatabase(PasswordStore.getInstance().getDatabase());
				}
				
				// hidingFileItem is cleared after use so a later unlock doesn't hide it again.
				if(requestCode == SHOW_HIDDEN_FILE_REQUEST){
					startActivityForResult(new Intent(MainActivity.this,
							VaultActivity.class), VAULT_REQUEST);
				}else if(keyCode != null && keyCode.length() > 0 && hidingFileItem != null){
						hideFile(hidingFileItem);
						hidingFileItem = null;
				}
			}
		} else if(requestCode == VAULT_REQUEST){
			// After the vault closes with OK, the current folder is relisted to show any changes.
			if (data != null && resultCode == RESULT_OK) {
				new FileListTask(explorer, new File(explorer.getCurrentPath()), this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else if(requestCode == 1002 || requestCode == 1000 || requestCode == 1001) {
    		
    		// Picker results: 1000 and 1001 extract in normal mode, while 1002, or 1000 in toggle
    		// mode, compress or process the selected paths; zipType defaults to 2 when it is
    		// absent.
    		if (resultCode == RESULT_OK && data != null) {
    			filePath = data.getStringExtra("filePath");
    			outputFolder = data.getStringExtra("extractedFolder");
    			password = data.getStringExtra("password");
    			int zipType = data.getIntExtra("zipType", 2);
    			AppLog.info(logTag, "onActivityResult, mFilePath=" + filePath
    					+ ", mOutputFolder=" + outputFolder + ", zipType="+zipType);
    			
    			Message msg;
    			// Only a single extraction in normal mode uses EXTRACT_FILE_START; every other
    			// case sends CHECK_PASSWORD_ZIP_FILE_START.
    			if (requestCode != 1002 && !toggleButton.isChecked()) {
    				msg = Message.obtain(null, EXTRACT_FILE_START);
    			} else {
					msg = Message.obtain(null, CHECK_PASSWORD_ZIP_FILE_START);
				}
    			Bundle bundle = new Bundle();
    			
    			ArrayList<String> paths = new ArrayList<String>();
    			// For a single extraction, the archive's base name is appended to the output
    			// folder: outputFolder "/sdcard/out" and "Docs.rar" give "/sdcard/out/Docs".
    			if (requestCode != 1002 && !toggleButton.isChecked()) {
    				bundle.putString("filePath", filePath);
    				String fileName = new File(filePath).getName();
    				String lowerFileName = "";
					if (fileName != null) {
						lowerFileName = fileName.toLowerCase();
					}
					if (lowerFileName.endsWith(".rar")
							|| lowerFileName.endsWith(".zip")) {
						fileName = fileName.substring(0, fileName.length() - 4);
					} else if (lowerFileName.endsWith(".tar.gz")) {
						fileName = fileName.substring(0, fileName.length() - 7);
					} else if (lowerFileName.endsWith(".7z")) {
						fileName = fileName.substring(0, fileName.length() - 3);
					} else if (lowerFileName.endsWith(".tar")) {
						fileName = fileName.substring(0, fileName.length() - 4);
					} else if (lowerFileName.endsWith(".tar.bz2")) {
						fileName = fileName.substring(0, fileName.length() - 8);
					}  else if (lowerFileName.endsWith(".iso")
							|| lowerFileName.endsWith(".bin")
							|| lowerFileName.endsWith(".img")
							|| lowerFileName.endsWith(".mbn")
							|| lowerFileName.endsWith(".apk")) {
						fileName = fileName.substring(0, fileName.length() - 4);
					}
					bundle.putString("extractedFolder", outputFolder.concat("/").concat(fileName));
				} else {
					// Selected paths are sent as a list, their states reset, and the selection
					// cleared; outputFolder goes as is.
					for (FileItem item : selectedPaths) {
						paths.add(item.getFile().getAbsolutePath());
						item.setState(FileItem.UNSELECTED_STATE);
					}
					bundle.putStringArrayList("filePath", paths);
					selectedPaths.clear();
					bundle.putString("extractedFolder", outputFolder);
				}
				bundle.putString("password", password);
				bundle.putInt("zipType", zipType);
				
				// In normal mode, archives ending in ".7z", ".iso", ".bin", ".img", ".mbn" or
				// ".apk" (case-sensitive, on filePath) go to a local ExtractTask with the raw
				// outputFolder, not to the service.
				if ((requestCode != 1002 && !toggleButton
						.isChecked())
						&& (filePath.endsWith(".7z")
								|| filePath.endsWith(".iso")
								|| filePath.endsWith(".bin")
								|| filePath.endsWith(".img")
								|| filePath.endsWith(".mbn")
								|| filePath.endsWith(".apk"))) {
					ExtractTask	task = new ExtractTask(MainActivity.this,
								new ExtractTask.ExtractListener() {

									@Override
									public void onStart() {
									}

									@Override
									public void onFinish(
											int result) {
										pendingExplore = true;
										// Result 0 relists and may load ads; result 2 means a
										// wrong password when one was given, or a corrupt file
										// when none was; any other value is a plain failure.
										if (result == 0) {
											new FileListTask(explorer, 
													new File(explorer.getCurrentPath()), MainActivity.this)
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											
											if(!adLoaded){
												adLoaded = loadAds();
											}
										} else if (result == 2) {
											if (password != null
													&& password.length() >= 1) {
												DialogUtils
														.showErrorDialog(MainActivity.this,
																getString(R.string.password_incorrect));
											} else {
												DialogUtils
														.showErrorDialog(MainActivity.this,
																getString(R.string.file_corrupted_not_zip_file));
											}
										} else {
											DialogUtils
													.showErrorDialog(MainActivity.this,
															getString(R.string.extract_fail));
										}
									}
								});

					task.execute(filePath, outputFolder,
									password);
				}else if(requestCode == 1002 || (requestCode == 1000 && toggleButton
						.isChecked())){
					// zipType 3 compresses locally with CompressTask; any other zipType goes to
					// the service.
					if(3 == zipType){
						CompressTask	task = new CompressTask(MainActivity.this,
									new CompressTask.CompressListener() {

										@Override
										public void onStart() {
										}

										@Override
										public void onFinish(
												int result) {
											pendingExplore = true;
											if (result == 0) {
												new FileListTask(explorer, 
														new File(explorer.getCurrentPath()), MainActivity.this)
												.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
												
												if(!adLoaded){
													adLoaded = loadAds();
												}
											}else{
												// A failed compression clears compressMode so the
												// next relist doesn't scroll to the output folder.
												compressMode = false;
												DialogUtils
														.showErrorDialog(MainActivity.this, getString(R.string.error_text));
											}
										}
									});
	
						// Builds one source string for CompressTask, quotes escaped as 'it'\''s'.
						// Several paths are joined with "' '" and the trailing separator is cut
						// off, so ["/a", "/b"] gives "/a' '/b' '" and then "/a' '/b". With no
						// paths the string stays empty.
						String sourceFile = "";
						if (paths.size() == 1) {
							sourceFile = paths.get(0).replace("'", "'\\''");
						} else if (paths.size() > 1) {
							StringBuilder builder = new StringBuilder("");
							for (String str : paths) {
								builder.append(str.replace("'", "'\\''") + "' '");
							}
							if (builder.length() > 3) {
								builder.setLength(builder.length() - 3);
							}
							sourceFile = builder.toString();
						}
						task.execute(sourceFile, outputFolder,
										password);
					}else{
						// replyTo is set before the message is queued or sent, so the queued copy
						// still reaches MessageHandler.
						msg.setData(bundle);
	        			msg.replyTo = replyMessenger;
	        	  		try { 			
	        		        // When there is no service messenger yet, this binds and starts the
	        		        // service, and the message is sent once it connects, in place of a
	        		        // resend of the same fields.
	        		        if (serviceMessenger == null) {
	        		        	pendingMessage = msg;
	        		        	recreateService = false;
	        		        	bindFileService(true);
	        		        } else {
	        		        	serviceMessenger.send(msg);
	        		        	
	        		        	extractListener.setPath(filePath);
	        					extractListener.updateProgress(filePath, filePath, 0, 0);
	        					extractDialog.setTitle(new File(filePath).getName());
	        					extractDialog.show();
	        		        }
	        		    } catch (RemoteException e) {
	        				e.printStackTrace();
	        		    }
					}
				} else {
					// The remaining case: a single extraction in normal mode, or a request code
					// 1001 result in toggle mode, sent to the service; without a messenger this
					// only binds, and nothing is put in pendingMessage.
					msg.setData(bundle);
        			msg.replyTo = replyMessenger;
	    		try { 			
        		        if (serviceMessenger == null) {
        		        	bindFileService(true);
        		        } else {
        		        	serviceMessenger.send(msg);
        		        	
        		        	extractListener.setPath(filePath);
        					extractListener.updateProgress(filePath, filePath, 0, 0);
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
}
