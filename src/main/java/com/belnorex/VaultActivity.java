/*
 * Shows an encrypted file vault stored in a local database as a browsable folder tree, and lets
 * the user import, view, export, rename, delete, hide and sync its files. TreeLoadTask builds the
 * tree into rootNode and reports to onTreeLoaded, which starts a LoadEntriesTask for currentNode;
 * that task hands the folder's entries to displayEntries. allEntries holds every entry of the
 * current folder, and visibleEntries is the filtered subset the adapter draws: entries carrying a
 * non-empty tag stay out of view unless the folder itself is tagged or the exact tag is typed into
 * search. Navigation state (nodes, currentPath, rootPath, pending file paths) is saved and
 * restored across recreation. Long operations share one progress dialog that only appears if the
 * work is still running after a delay.
 */
package com.belnorex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;

import com.belnorex.adapter.EncryptedFileAdapter;
import com.belnorex.adapter.PasswordListAdapter;
import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.crypto.FeedbackUtils;
import com.belnorex.crypto.FileCrypto;
import com.belnorex.crypto.FileUtils;
import com.belnorex.data.PasswordRowDao;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.task.DecryptFileTask;
import com.belnorex.task.FileUploadTask;
import com.belnorex.task.LoadEntriesTask;
import com.belnorex.task.TreeLoadTask;
import com.belnorex.model.EntryInfo;
import com.belnorex.model.EntryNode;
import com.belnorex.model.ItemListPosition;
import com.belnorex.model.PasswordItem;
import com.belnorex.model.PasswordRow;
import com.belnorex.model.SyncedFile;
import com.belnorex.sync.BaseSyncActivity;
import com.belnorex.sync.SyncManager;
import com.belnorex.sync.SyncResult;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Handles the adapter's per-entry actions, search box events and the callbacks of both tree and
 * entry loading tasks, so all list state changes pass through this one class on the main thread.
 */
public class VaultActivity extends BaseSyncActivity implements EncryptedFileAdapter.EncryptedFileListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener, TreeLoadTask.TreeListener, LoadEntriesTask.Listener
{
	protected TextView pathView;
	protected ListView listView;
	
	/**
	 * Top of the tree from TreeLoadTask; stays null until the first load finishes and is parcelled
	 * into the saved state so recreation can skip the reload.
	 */
	private EntryNode rootNode;
	/**
	 * Folder currently listed; onBackPressed compares it with rootNode by reference to decide
	 * whether back leaves the screen.
	 */
	private EntryNode currentNode;
	
	private EncryptedFileAdapter adapter;
	/**
	 * List handed to the adapter; it is cleared and refilled in place, each time followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<EntryInfo> visibleEntries;
	/**
	 * Every entry of the current folder as delivered to displayEntries, before tag and search
	 * filtering.
	 */
	private ArrayList<EntryInfo> allEntries;
	private ProgressDialog progressDialog;
	/**
	 * Decrypted copy handed to an outside viewer; it is deleted when request 100 returns, or at
	 * once if no viewer exists.
	 */
	private String openingPath;
	private SharedPreferences prefs;
	/**
	 * Output file given to the camera by captureImage; consumed and cleared when request 112
	 * returns OK.
	 */
	private String capturingPath;
	private View progressBar;
	private TextView accountView;
	/**
	 * When set, overrides the string id passed to showDelayedProgress; setProgressMessage fills it
	 * and showDecrypting clears it.
	 */
	private String loadingMessage;
	/**
	 * Lets hideProgress cancel a pending delayed show: the posted runnable checks this flag before
	 * showing the dialog.
	 */
	private boolean progressDismissed = false;
	/**
	 * Work that finishes within this many milliseconds never shows the progress dialog.
	 */
	private final long showDelayMillis = 1000;
	final Handler handler = new Handler();
	private SyncedFileDao fileManager;
	/**
	 * Scroll position per folder, keyed by the folder's entry name, stored when leaving a folder
	 * and removed when displayEntries restores it on the way back up.
	 */
	private HashMap<String, ItemListPosition> itemPositions = new HashMap<>();
	/**
	 * True after moving up a level, so displayEntries restores the saved scroll position instead
	 * of jumping to the top.
	 */
	private boolean loadingParent = false;
	private String currentPath = "";
	private String rootPath = "";
	/**
	 * Both flags are reread from preferences in onResume and passed to FileUploadTask as
	 * "true"/"false" strings.
	 */
	private boolean deleteAfterHiding = true;
	private boolean useWeakEncryption = false;
	/**
	 * Set after a successful export; finish passes it back to the caller as a result extra.
	 */
	private boolean shownFiles = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vault);
		Toolbar toolbar = findViewById(R.id.app_bar);
		TextView toolbarTitle = findViewById(R.id.toolbar_title);
		toolbarTitle.setSelected(true);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.private_vault));
        toolbarTitle.setText(getString(R.string.private_vault));
        
        // Restores navigation state; a restored rootNode makes the code below reuse the tree
        // instead of starting a new TreeLoadTask.
        if(savedInstanceState != null)
        {
        	openingPath = savedInstanceState.getString("mOpeningPath");
        	loadingParent = savedInstanceState.getBoolean("mLoadingParent");
        	currentPath = savedInstanceState.getString("mCurrentPath");
    		rootPath = savedInstanceState.getString("mRootPath");
    		capturingPath = savedInstanceState.getString("mCapturingPath");
    		currentNode = savedInstanceState.getParcelable("mCurrentNode");
        	rootNode = savedInstanceState.getParcelable("mRootNode");
        	shownFiles = savedInstanceState.getBoolean("mShownFiles", false);
        }
        
		accountView = findViewById(R.id.accountView);
		accountView.setSelected(true);
		progressBar = findViewById(R.id.progressBar);
		prefs = getSharedPreferences("private_vault_pref", MODE_PRIVATE);
		listView = findViewById(R.id.listView);
		pathView = findViewById(R.id.pathView);
		// The secure browser asks for a login to fill in: the password items are listed instead.
		if(getIntent().getBooleanExtra("requestUsernamePassword", false))
		{
			// Returning here skips the adapter, progress dialog, tree load and startSync, so the
			// file-list fields stay null in this mode and only the password list is shown.
			showPasswordPicker();
			return;
		}
		
		// The home button jumps straight back to the root folder and its path without walking up
		// through the parents.
		findViewById(R.id.homeView).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View arg0)
			{
				if(rootNode != null)
				{
					currentNode = rootNode;
					currentPath = rootPath;
					pathView.setText(currentPath);
					LoadEntriesTask task = new LoadEntriesTask(rootNode, VaultActivity.this);
					task.execute(currentNode);
				}
			}
		});
		
		visibleEntries = new ArrayList<>();
		allEntries = new ArrayList<>();
		adapter = new EncryptedFileAdapter(this, visibleEntries, this);
		listView.setAdapter(adapter);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCanceledOnTouchOutside(false);
		// The vault gate has opened the local database before this screen starts.
		fileManager = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase());
		
		// Fresh start: the tree is built in the background and onTreeLoaded continues the setup.
		if(rootNode == null)
		{
			TreeLoadTask task = new TreeLoadTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			if(currentNode == null)
			{
				currentNode = rootNode;
			}
			
			pathView.setText(currentPath);
			
			// The root listing runs on the thread pool executor, while a subfolder listing goes
			// through plain execute, the serial executor, matching onTreeLoaded.
			LoadEntriesTask task = new LoadEntriesTask(rootNode, this);
			if (currentNode == rootNode)
			{
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentNode);
			}
			else
			{
				task.execute(currentNode);
			}
		}
		
		// Only the second element of the account info is used; the account label is shown when it
		// is non-empty and hidden otherwise.
		String[] info = SyncManager.getAccountInfo();
		if(info[1] != null && info[1].length() > 0)
		{
			accountView.setVisibility(View.VISIBLE);
			accountView.setText(info[1]);
		}
		else
		{
			accountView.setVisibility(View.GONE);
		}
		
		onAdStatusChanged(R.id.adsFrame);
		startSync(true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Read on every resume so changes made in the settings screen apply as soon as the user
		// returns.
		deleteAfterHiding = prefs.getBoolean("delete_file_after_hiding", true);
		useWeakEncryption = prefs.getBoolean("use_weak_encryption", false);
	}
	
	/**
	 * Lists the password items; a tap returns the item's username, password and url.
	 */
	private void showPasswordPicker()
	{
		// Lists items of category 0; on a tap the full item is reloaded and only its
		// username/email, password and url rows become result extras, keyed by row name, before
		// the screen closes.
		final PasswordRowDao dao = new PasswordRowDao(VaultDatabaseManager.getInstance().getLocalDatabase());
		listView.setAdapter(new PasswordListAdapter(this, dao.loadItemsByCategory(0), new PasswordListAdapter.ItemClickListener()
		{
			@Override
			public void onItemClick(PasswordItem item)
			{
				Intent data = new Intent();
				for(PasswordRow row : dao.loadItem(item.nameRow.itemId).getAllRows())
				{
					if(PasswordRow.FIELD_USERNAME_EMAIL_NAME.equals(row.name) || PasswordRow.FIELD_PASSWORD_NAME.equals(row.name)
							|| PasswordRow.FIELD_URL_NAME.equals(row.name))
					{
						data.putExtra(row.name, row.getPlainValue());
					}
				}
				setResult(RESULT_OK, data);
				finish();
			}
		}));
	}

	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Keys must match the ones read in onCreate. The entry lists and itemPositions are not
        // saved, so they are rebuilt by LoadEntriesTask after recreation.
        savedInstanceState.putString("mOpeningPath", openingPath);
        savedInstanceState.putBoolean("mLoadingParent", loadingParent);
        savedInstanceState.putString("mCurrentPath", currentPath);
        savedInstanceState.putString("mRootPath", rootPath);
        savedInstanceState.putString("mCapturingPath", capturingPath);
        savedInstanceState.putParcelable("mCurrentNode", currentNode);
        savedInstanceState.putParcelable("mRootNode", rootNode);
        savedInstanceState.putBoolean("mShownFiles", shownFiles);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vault_settings, menu);
        // The search field reports typing to onQueryTextChange and closing to onClose of this
        // activity.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if(searchItem != null)
        {
        	SearchView searchView = (SearchView)searchItem.getActionView();
        	searchView.setOnQueryTextListener(this);
        	searchView.setOnCloseListener(this);
        }
        
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // Handle item selection
        if (item.getItemId() == R.id.action_settings)
        {
        	// Request code 114 lets onActivityResult react to an account switch or changed data in
        	// settings.
        	startActivityForResult(new Intent(this, VaultSettingsActivity.class), 114);
        	return true;
        }
        else if(item.getItemId() == R.id.action_add)
        {
        	showAddMenu();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onBackPressed()
	{
		// In a subfolder the first visible entry is expected to be "..", so opening it moves up
		// one level; at the root or with an empty list, back leaves the screen.
		if(currentNode != rootNode && visibleEntries != null && visibleEntries.size() >= 1)
		{
			onOpen(visibleEntries.get(0));
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onTreeLoadStart()
	{
		showDelayedProgress(R.string.loading);
	}
	 
	@Override
	public void onTreeLoaded(EntryNode rootNode)
	{
		// A null result keeps any earlier tree; a new tree resets navigation to its root and takes
		// the root's relative path as both current and root path.
		if(rootNode != null)
		{
			this.rootNode = rootNode;
			currentNode = this.rootNode;
			currentPath = fileManager.getRelativePath(rootNode.tag);
			rootPath = currentPath;
			pathView.setText(currentPath);
		}
		
		// The loading dialog goes before the entry listing starts, which may show its own
		// progress.
		hideProgress();
		
		if(this.rootNode != null)
		{
			LoadEntriesTask task = new LoadEntriesTask(this.rootNode, this);
			if (currentNode == this.rootNode)
			{
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentNode);
			}
			else
			{
				task.execute(currentNode);
			}
		}
	}
	
	/**
	 * Outside a tagged folder only untagged entries are shown; e.g. entries tagged "x", "" and
	 * null leave the last two visible. Inside a tagged folder everything is shown.
	 */
	private void refreshVisibleEntries()
	{
		visibleEntries.clear();
		
		if(!isInTaggedFolder())
		{
			for(EntryInfo info : allEntries)
			{
				if(info.entry.tag == null || info.entry.tag.tag == null || info.entry.tag.tag.length() < 1)
				{
					visibleEntries.add(info);
				}
			}
		}
		else
		{
			visibleEntries.addAll(allEntries);
		}
	}
	
	@Override
	public void showSyncLoading()
	{
		showDelayedProgress(R.string.loading);
	}

	@Override
	public void displayEntries(List<EntryInfo> entries)
	{
      // Dismisses whatever progress the load started, then rebuilds both lists from the new
      // entries.
      hideProgress();
		allEntries.clear();
		allEntries.addAll(entries);
		refreshVisibleEntries();
		adapter.notifyDataSetChanged();
		if(loadingParent)
		{
			// The saved position is removed so it is used once; posting runs the scroll after the
			// list has laid out the new data.
			final ItemListPosition position = itemPositions.remove(currentNode.entry);
			if(position != null)
			{
				listView.post(new Runnable()
				{
					@Override
					public void run()
					{
						listView.setSelectionFromTop(position.position, position.offset);
					}
				});
			}
		}
		else
		{
			// Entering a folder (not returning to it) always starts at the top of the list.
			listView.post(new Runnable()
			{
				@Override
				public void run()
				{
					listView.setSelectionFromTop(0, 0);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 is the outside viewer started by openFile; its decrypted copy is deleted
		// once the viewer returns.
		if(requestCode == 100)
		{
			if(openingPath != null)
			{
				File file = new File(openingPath);
				file.delete();
				openingPath = null;
			}
		}
		else if(requestCode == 112)
		{
			// The path is cleared before importing so a repeated result cannot import the same
			// photo twice.
			if(capturingPath == null || resultCode != RESULT_OK)
				return;
			String localPath = capturingPath;
			capturingPath = null;
			importFile(localPath);
		}
		else if(requestCode == 113)
		{
			// Video capture uses request 113 without an output file, so the recorded clip comes
			// back as a Uri in data and is resolved to a local path before importing.
			if(resultCode == RESULT_OK && data != null)
			{
				Uri uri = data.getData();
				if(uri != null)
				{
					String localPath = FileUtils.getPathFromUri(this, uri);
					importFile(localPath);
				}
			}
		}
		else if(requestCode == 114)
		{
			// From settings: switching account closes the vault, while changed data rebuilds the
			// whole tree.
			if(resultCode == RESULT_OK && data != null && data.getBooleanExtra("loginOtherAccount", false))
			{
				finish();
			}
			else if(resultCode == RESULT_OK && data != null && data.getBooleanExtra("updatingData", false))
			{
				TreeLoadTask task = new TreeLoadTask(this);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	private void importFile(String localPath)
	{	
		// Arguments are the source path, the vault path (currentPath plus the file name with one
		// slash, e.g. "/Photos" and "/sdcard/a.jpg" give "/Photos/a.jpg", while "/" gives
		// "/a.jpg"), and the weak-encryption and delete-after-hiding flags as strings.
		new FileUploadTask(new FileUploadTask.UploadListener()
		{
			@Override
			public void onStart()
			{
				showDelayedProgress(R.string.encrypting);
			}
			
			@Override
			public void onUploaded(List<SyncedFile> files, boolean keepImporting)
			{
				hideProgress();
				try
				{
					if(files != null && files.size() > 0)
					{
						// Only the first uploaded file is added to the tree and the lists; it is
						// linked under currentNode so later navigation sees it without a reload.
						SyncedFile syncedFile = files.get(0);
						EntryNode node = TreeLoadTask.buildNode(syncedFile);
						EntryInfo info = new EntryInfo(syncedFile.name, node);
						info.icon = FileUtils.getFileIconUri(new File(syncedFile.name));
						node.parent = currentNode;
						currentNode.childList.add(node);
                  // New entries go to the top of the list, but behind ".." when that entry is
                  // present, so back navigation still finds it first.
                  if(visibleEntries.size() == 0)
                  {
                     allEntries.add(info);
                     visibleEntries.add(info);
                  }
						else if(visibleEntries.get(0).entry.entry.equals(".."))
                  {
                     allEntries.add(1, info);
                     //keep ".." at first position in visible entries list
                     visibleEntries.add(1, info);
                  }
						else
                  {
                     allEntries.add(0, info);
                     visibleEntries.add(0, info);
                  }
						adapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
						// The new encrypted file is pushed to the account right after the local
						// insert.
						syncData();
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.import_zero_file_msg), Toast.LENGTH_SHORT).show();
						// An empty result with keepImporting set leads to the upgrade dialog.
						if(keepImporting)
							showUpgradeDialog();
					}
				}
				catch(Exception e){e.printStackTrace();}
			}
		}).execute(localPath, (currentPath.endsWith("/") ? currentPath + new File(localPath).getName() : currentPath + "/" + new File(localPath).getName()), Boolean.valueOf(useWeakEncryption).toString(), Boolean.valueOf(deleteAfterHiding).toString());
	}
	
	/**
	 * Decryption reports through this listener; its onStart would clash with the activity's own.
	 */
	private final DecryptFileTask.DecryptListener decryptListener = new DecryptFileTask.DecryptListener()
	{
		@Override
		public void onStart()
		{
			showDecrypting();
		}

		@Override
		public void onProgress(int messageId)
		{
			setProgressMessage(messageId);
		}

		@Override
		public void onDecrypted(String filePath)
		{
			// Opening also dismisses the progress and decides whether the decrypted copy survives.
			openFileFromPath(filePath);
		}
	};

	private void showDecrypting()
	{
		// A message left from an earlier task would otherwise replace the "decrypting" text.
		loadingMessage = null;
		showDelayedProgress(R.string.decrypting);
	}
	
	private void setProgressMessage(int messageId)
	{
		if(progressDialog != null)
		{
			// Stored as well as applied, so a dialog that the delayed runnable shows later still
			// carries this message.
			loadingMessage = getString(messageId);
			progressDialog.setMessage(loadingMessage);
		}
	}
	
	private void openFileFromPath(String filePath)
	{
		// Recorded before opening so that request 100's result can delete the copy; an empty or
		// null path only dismisses the progress.
		openingPath = filePath;
		hideProgress();
		if(filePath != null && filePath.length() > 0)
		{
			File file = new File(filePath);
			if(!openFile(file))
			{
				// No app views it: the decrypted copy goes at once.
				file.delete();
				openingPath = null;
				Toast.makeText(this, R.string.no_app_to_view, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void showDelayedProgress(final int stringId)
	{
		try
		{
			// Each call resets the flag and posts its own runnable; e.g. if hideProgress runs 400
			// ms later, the runnable finds the flag set at the 1000 ms mark and shows nothing.
			progressDismissed = false;
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!progressDismissed) 
					{
						try
						{
							if(loadingMessage != null && loadingMessage.length() > 0)
								progressDialog.setMessage(loadingMessage);
							else
								progressDialog.setMessage(getString(stringId));
							progressDialog.show();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}, showDelayMillis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void hideProgress()
	{
		try
		{
			// The flag is set first so a still-pending delayed show is cancelled even when the
			// dialog is not yet visible.
			progressDismissed = true;
			if (progressDialog.isShowing())
			{
				try
				{
					progressDialog.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private boolean openFile(File file)
	{
		// Archives go to the in-app archive viewer with extraction hidden and .txt files to the
		// in-app editor; both count as opened. Any other name goes to an outside viewer.
		if(file.getName().endsWith(".rar") 
			|| file.getName().endsWith(".zip") 
			|| file.getName().endsWith(".tar")
			|| file.getName().endsWith(".tar.gz")
			|| file.getName().endsWith(".tar.gzip")
			|| file.getName().endsWith(".tar.bz2"))
		{
			Intent intent = new Intent(this, ViewCompressedFileActivity.class);
			intent.putExtra("compressedFile", file.getAbsolutePath());
			intent.putExtra("showExtract", false);
			startActivity(intent);
			return true;
		}
		else if(file.getName().endsWith(".txt"))
		{
			Intent intent = new Intent(this, EditTextActivity.class);
			intent.putExtra("path", file.getAbsolutePath());
			startActivity(intent);
			return true;
		}
		else
		{
			String extension = AndroidExplorer.getExtension(file.getName());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			// When MimeTypeMap has no type for gz, bz2 or gzip, "application/gzip" is used so
			// gzip-capable viewers match.
			if((mimeType == null || mimeType.length() < 1) && extension != null && (extension.equalsIgnoreCase("gz") || extension.equalsIgnoreCase("bz2") || extension.equalsIgnoreCase("gzip")))
			{
				mimeType = "application/gzip";
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileUtils.getFileUri(this, file), mimeType);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// The intent is only started when at least one activity matches; false tells the
			// caller to delete the copy. A failing start still returns true.
			List<ResolveInfo> viewers = queryViewers(file, mimeType);
			if(viewers != null && viewers.size() > 0)
			{
				try
				{
					this.startActivityForResult(intent, 100);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Builds the same view intent as openFile and asks the package manager which activities can
	 * handle it.
	 */
	private List<ResolveInfo> queryViewers(File file, String mimeType)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileUtils.getFileUri(this, file), mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return getPackageManager().queryIntentActivities(intent, 0);
	}
	
	@Override
	public void onOpen(EntryInfo info)
	{
		EntryNode node = info.entry;
		
		ItemListPosition position = null;
		// The current folder's scroll offset is taken before leaving it; an earlier stored
		// position for the same folder is kept rather than overwritten.
		if(listView.getChildAt(0) != null)
			position = new ItemListPosition(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
		ItemListPosition entryPosition = itemPositions.get(currentNode.entry);
		//Don't replace item positions if currentNode.entry exists in it.
		if(entryPosition == null && position != null)
		{
			itemPositions.put(currentNode.entry, position);
		}
		
		if(!"..".equals(node.entry))
		{
			if(!node.isFileEntry) //if it is folder
			{
				currentNode = node;
				loadingParent = false;
				
				if(currentNode.entry != null)
				{
					// Joins with exactly one slash: "/" plus "Docs" gives "/Docs", and "/Docs"
					// plus "Sub" gives "/Docs/Sub".
					if(currentNode.entry.startsWith("/") || currentPath.endsWith("/"))
						currentPath += currentNode.entry;
					else
						currentPath = currentPath + "/" + currentNode.entry;
				}
				
				pathView.setText(currentPath);
				
				new LoadEntriesTask(rootNode, this).execute(currentNode);
			}
			else if(node.tag != null && node.tag instanceof SyncedFile)
			{
				SyncedFile file = node.tag;
				DecryptFileTask task = new DecryptFileTask(decryptListener);
				task.execute(file);
			}
		}
		else if(node.parent != null)
		{
			// Strips the current folder's name and its slash: "/Docs/Sub" minus 3+1 characters
			// gives "/Docs", and "/Docs" gives "", which becomes "/".
			currentPath = currentPath.substring(0, currentPath.length() - currentNode.entry.length() - 1);
			if(currentPath.length() < 1)
			{
				currentPath = "/";
			}
			pathView.setText(currentPath);
			currentNode = node.parent;
			loadingParent = true;
			
			new LoadEntriesTask(rootNode, this).execute(currentNode);
		}
	}
	
	@Override
	public void onTrash(final EntryInfo info)
	{
		adapter.closeAllItems();
		Dialogs.showChoiceDialogByResId(this, R.string.app_name,  R.string.confirm_delete_text, new Dialogs.ConfirmListener()
		{	
			@Override
			public void onNegative(DialogInterface dialog)
			{
				
			}
			
			@Override
			public void onPositive(DialogInterface dialog)
			{
				// The entry leaves the lists and the tree before the database delete runs, so a
				// failed delete only shows the error toast.
				visibleEntries.remove(info);
				allEntries.remove(info);
				currentNode.childList.remove(info.entry);
				
				adapter.notifyDataSetChanged();
				new AsyncTask<Void, Void, Integer>()
				{
					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						showDelayedProgress(R.string.deleting_text);
					}
					
					@Override
					protected Integer doInBackground(Void... params)
					{
						// deleteNode returns -1 for nodes without a SyncedFile tag, which the
						// result check below reports as an error.
						return deleteNode(info.entry);
					}
					
					@Override
					protected void onPostExecute(Integer result)
					{
						super.onPostExecute(result);
						hideProgress();
						try
						{
							Toast.makeText(getApplicationContext(), result != null && result > 0 ? R.string.msg_ret_success
									: R.string.error_text, Toast.LENGTH_SHORT).show();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}.execute();
			}
		});
	}
	
	@Override
	public void onEdit(final EntryInfo info)
	{
		adapter.closeAllItems();
		// The dialog starts with the last path segment of the entry's name.
		final File oldFile = new File(info.entry.entry);
		Dialogs.showInputDialog(this, getString(R.string.name_text) , oldFile.getName(), new Dialogs.InputListener()
		{	
			@Override
			public void onSubmit(String name)
			{
				String newName = name.trim();
				if(newName.equals(".."))
				{
					return;
				}
				
				// Empty names and names equal to the current one, ignoring case, change nothing.
				if(info.entry.tag != null && info.entry.tag instanceof SyncedFile && newName.length() > 0 && !newName.equalsIgnoreCase(oldFile.getName()))
				{
					SyncedFile file = info.entry.tag;
					boolean exist = false;
					// Renaming is refused when any entry of the current folder already has that
					// name, ignoring case.
					for(EntryInfo entryInfo : allEntries)
					{
						if(entryInfo.entry.entry.equalsIgnoreCase(newName))
						{
							exist = true;
							break;
						}
					}
					
					if(exist)
					{
						Toast.makeText(getApplicationContext(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The label is updated only after the database reports a changed row.
					int count = fileManager.rename(file, newName);
					if(count > 0)
					{
						info.entry.entry = newName;
						adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(getApplicationContext(), R.string.error_text, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onCancel(){}
		}).show();
	}
	
	@Override
	public void onExport(final EntryInfo info)
	{
		adapter.closeAllItems();
		// The entry is taken out of the list first, since a successful export removes or marks its
		// vault record.
		visibleEntries.remove(info);
		allEntries.remove(info);
		adapter.notifyDataSetChanged();
		AsyncTask<Void, Void, Void> exportTask = new AsyncTask<Void, Void, Void>()
		{
			private List<SyncedFile> errorFiles = new ArrayList<>();
			private String exportedPath;
		
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				showDelayedProgress(R.string.decrypting);
			}
			
			@Override
			protected Void doInBackground(Void... params)
			{
				if(info.entry.tag != null && info.entry.tag instanceof SyncedFile)
				{
					exportSyncedFile(info.entry.tag, currentPath, errorFiles);
					exportedPath = currentPath + "/" + info.entry.tag.name;
					// Mirrors the fallback in exportSyncedFile to report where the file landed:
					// with rootPath "/Vault" and currentPath "/Vault/Docs/2", "/Docs/2" becomes
					// ".Docs.2", then "Docs.2" under external storage.
					if(!new File(currentPath).canWrite())
					{
						String exportedFolder;
						if(rootPath != null && currentPath.startsWith(rootPath))
							exportedFolder = currentPath.substring(rootPath.length()).replaceAll("/", ".");
						else
							exportedFolder = currentPath.replaceAll("/", ".");
						if(exportedFolder.startsWith("."))
							exportedFolder = exportedFolder.substring(1);
						exportedPath = new File(Environment.getExternalStorageDirectory(), exportedFolder).getAbsolutePath() + "/" + info.entry.tag.name;
					}
				}
				
				return null;
			}
			
			@Override
			@SuppressLint("StringFormatInvalid")
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				hideProgress();
				try
				{
					// A folder export with some failures still shows its destination, since the
					// files that did decrypt are there.
					if(errorFiles.size() > 0)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.restore_error_msg, errorFiles.size()), Toast.LENGTH_SHORT).show();
						if(info.entry.tag != null && info.entry.tag.isFolder())
						{
							Dialogs.showAlertDialog(VaultActivity.this, getString(R.string.exported_folder), exportedPath);
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), R.string.msg_ret_success, Toast.LENGTH_SHORT).show();
						shownFiles = true;
						Dialogs.showAlertDialog(VaultActivity.this, getString(R.string.exported_folder), exportedPath);
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				// Runs after success or failure so the records marked or deleted during export
				// reach the account.
				syncData();
			}
		};
		exportTask.execute();
	}
	
	@Override
	public void onHide(final EntryInfo info)
	{
		adapter.closeAllItems();
		// Without DigestUtils.isUnlocked the guide text is shown and its OK only leads to the pro
		// toast; nothing is hidden.
		if(!DigestUtils.isUnlocked(this))
		{
			Dialogs.showOkDialog(this, getString(R.string.app_name), getString(R.string.hide_vault_file_msg), () -> showGetProToast());
			return;
		}
		
		// The guide dialog appears once; confirming it stores the flag and continues with hiding.
		boolean shownGuide = prefs.getBoolean("shownGuideHideVaultFile", false);
		if(!shownGuide)
		{
			Dialogs.showOkDialog(this, getString(R.string.app_name), getString(R.string.hide_vault_file_msg), () -> markGuideShownAndHide(info));
			return;
		}
		
		requestPasswordThenHide(info);
	}
	
	private void showGetProToast()
	{
		Toast.makeText(getApplicationContext(), getString(R.string.get_pro), Toast.LENGTH_SHORT).show();
	}
	
	private void markGuideShownAndHide(final EntryInfo info)
	{
		prefs.edit().putBoolean("shownGuideHideVaultFile", true).commit();
		requestPasswordThenHide(info);
	}
	
	@Override
	public void onShow(final EntryInfo info)
	{
		adapter.closeAllItems();
		unhideEntry(info);
	}
	
	/**
	 * Kept in memory for the activity's lifetime, so the password dialog appears only for the
	 * first hide.
	 */
	private String password = null;
	private void requestPasswordThenHide(final EntryInfo info)
	{
		if(password == null || password.length() < 1)
		{
			Dialogs.showPasswordDialog(this, new Dialogs.PasswordListener()
			{	
				@Override
				public void onPassword(String result)
				{
					password = result;
					hideEntry(info);
				}
			});
		}
		else
		{
			hideEntry(info);
		}
	}
	
	private void unhideEntry(final EntryInfo info)
	{
		if(info.entry.tag != null)
		{
			new AsyncTask<Void, Void, Integer>()
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					progressBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				protected Integer doInBackground(Void... params)
				{
					// Clearing the tag makes the entry count as untagged again for the filters.
					return fileManager.setTag(info.entry.tag, null);
				}
				
				@Override
				protected void onPostExecute(Integer result)
				{
					super.onPostExecute(result);
					progressBar.setVisibility(View.GONE);

					// The entry leaves the visible list whatever the result; allEntries still
					// holds it until the next load.
					visibleEntries.remove(info);
					adapter.notifyDataSetChanged();
					if(result != null && result.intValue() > 0)
					{
						Toast.makeText(getApplicationContext(), R.string.msg_ret_success, Toast.LENGTH_SHORT).show();
						syncData();
					}
				}
			}.execute();
		}
	}
	
	private void hideEntry(final EntryInfo info)
	{
		if(info.entry.tag != null)
		{
			new AsyncTask<Void, Void, Integer>()
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					progressBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				protected Integer doInBackground(Void... params)
				{
					// The password becomes the entry's tag, so outside tagged folders it is listed
					// only when exactly this text is typed into search.
					return fileManager.setTag(info.entry.tag, password);
				}
				
				@Override
				protected void onPostExecute(Integer result)
				{
					super.onPostExecute(result);
					progressBar.setVisibility(View.GONE);

					visibleEntries.remove(info);
					adapter.notifyDataSetChanged();
					
					if(result != null && result.intValue() > 0)
					{
						syncData();
					}
				}
			}.execute();
		}
	}
	
	private void exportSyncedFile(SyncedFile syncedFile, String destPath, List<SyncedFile> errorFiles)
	{
		// An unwritable destination is remapped under external storage by turning the path below
		// rootPath into a dotted folder name, e.g. "/Docs/2" becomes "Docs.2".
		if(!new File(destPath).canWrite())
		{
			String exportedFolder;
			if(rootPath != null && destPath.startsWith(rootPath))
				exportedFolder = destPath.substring(rootPath.length()).replaceAll("/", ".");
			else
				exportedFolder = destPath.replaceAll("/", ".");
			
			if(exportedFolder.startsWith("."))
				exportedFolder = exportedFolder.substring(1);
			destPath = new File(Environment.getExternalStorageDirectory(), exportedFolder).getAbsolutePath();
		}
		
		if(syncedFile.type != null && syncedFile.type.equals("folder"))
		{
			List<SyncedFile> children = fileManager.getChildren(syncedFile.textId);
			// Made first, so the children's destination is writable and is not remapped again.
			new File(destPath + "/" + syncedFile.name).mkdirs();
			for(SyncedFile child : children)
			{
				exportSyncedFile(child, destPath + "/" + syncedFile.name, errorFiles);
			}
			// errorFiles is shared by the whole export, so any earlier failure, including one in a
			// sibling, keeps this folder's record.
			if(errorFiles.isEmpty())
			{
				// Uploaded records are only marked deleted so the sync can remove the cloud copy;
				// records never uploaded are removed at once.
				if(syncedFile.status.equals("uploaded"))
				{
					fileManager.markDeleted(syncedFile, false);
				}
				else
				{
					fileManager.deletePermanently(syncedFile);
				}
			}
		}
		else
		{
			// The encrypted data lives in the app folder under the record's textId; a missing or
			// empty file is fetched from the cloud first.
			File file = new File(FileUtils.getAppFolderPath(), syncedFile.textId);
			
			if(!file.exists() || file.length() < 1)
			{
				try
				{
					SyncManager.getInstance().downloadCloudFile(syncedFile.cloudFileId, file.getAbsolutePath());
				}
				catch(Exception e1)
				{
					e1.printStackTrace();
				}
			}

			if(file.exists() && file.length() > 0)
			{
				try
				{
					// A non-empty iv selects FileCrypto. Otherwise the legacy decryption is used.
					if(syncedFile.iv != null && syncedFile.iv.length() >= 1)
					{
						FileCrypto.decrypt(file, destPath + "/" + syncedFile.name, syncedFile.key, syncedFile.iv.getBytes());
					}
					else
					{
						DigestUtils.decrypt(file.getAbsolutePath(), destPath + "/" + syncedFile.name, syncedFile.key);
					}
					if(syncedFile.status.equals("uploaded"))
					{
						// The local encrypted file is deleted only once the record was actually
						// marked.
						int count = fileManager.markDeleted(syncedFile, false);
						if(count > 0)
						{
							file.delete();
						}
					}
					else
					{
						fileManager.deletePermanently(syncedFile);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// A failed decryption keeps the record and counts toward the error toast.
					errorFiles.add(syncedFile);
				}
			}
			else
			{
				// Still missing or empty after the download attempt: counted as an error, record
				// untouched.
				errorFiles.add(syncedFile);
			}
		}
	}
	
	private int deleteNode(EntryNode node)
	{
		// Same rule as export: uploaded files are marked deleted and a sync starts, others are
		// deleted permanently; the row count is returned.
		if(node.tag != null && node.tag instanceof SyncedFile)
		{
			SyncedFile file = node.tag;
			if(file.status.equals("uploaded"))
			{
				int count = fileManager.markDeleted(file, false);
				if(count > 0)
				{
					syncData();
				}
				return count;
			}
			else
			{
				return fileManager.deletePermanently(file);
			}
		}
		
		return -1;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// A blank query rebuilds the list with the same tag rule as refreshVisibleEntries.
		if(newText != null && newText.trim().length() >= 1)
		{
			return filterEntries(newText);
		}
		else
		{
			if (adapter != null)
			{
				visibleEntries.clear();
				if(isInTaggedFolder())
				{
					visibleEntries.addAll(allEntries);
				}
				else
				{
					for(EntryInfo info : allEntries)
					{
						if(info.entry.tag == null || info.entry.tag.tag == null || info.entry.tag.tag.length() < 1)
						{
							visibleEntries.add(info);
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
			return true;
		}
	}

	@Override
	public boolean onClose()
	{
		// Returning false leaves the SearchView to clear and collapse itself.
		return false;
	}
	
	private boolean isInTaggedFolder()
	{
		// A folder counts as tagged when its SyncedFile carries a non-empty tag.
		if(currentNode != null && currentNode.tag != null && currentNode.tag.tag != null && currentNode.tag.tag.length() > 0)
			return true;
		return false;
	}
	
	private boolean filterEntries(String filterText)
	{
		// Names match by case-insensitive substring of the normalized text, e.g. "doc" matches
		// "MyDocs.txt".
		String normalizedText = FeedbackUtils.normalize(filterText).toLowerCase();
		if (adapter != null)
		{
			visibleEntries.clear();
			
			if(!isInTaggedFolder())
			{
				for(EntryInfo info : allEntries)
				{
					if(info.entry.tag == null || info.entry.tag.tag == null || info.entry.tag.tag.length() < 1)
					{
						if(new File(info.entry.entry).getName().toLowerCase().contains(normalizedText))
							visibleEntries.add(info);
					}
					else
					{
						// tagged entries are only listed when the exact tag is typed
						if(filterText.equals(info.entry.tag.tag))
							visibleEntries.add(info);
					}
				}
			}
			else
			{
				for(EntryInfo info : allEntries)
				{
					// Inside a tagged folder every entry is searchable by name alone.
					if(new File(info.entry.entry).getName().toLowerCase().contains(normalizedText))
						visibleEntries.add(info);
				}
			}
			adapter.notifyDataSetChanged();
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode)
		{
			case 112:
			case 113:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					if(requestCode == 112)
						capturingPath = captureImage(112);
					else
						captureVideo(113);
				}
				break;
			}
		}
	}
	
	private void showAddMenu()
	{
		// Index 0 adds a folder, 1 takes a photo, 2 records a video.
		CharSequence[] items = { getString(R.string.folder), getString(R.string.photo), getString(R.string.video) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which == 0)
				{
					Dialogs.showInputDialog(VaultActivity.this, getString(R.string.folder), "", new Dialogs.InputListener()
					{
						@Override
						public void onSubmit(String newName)
						{						
							// A duplicate name (ignoring case) or ".." returns without any
							// message.
							if(newName.trim().equals(".."))
							{
								return;
							}

							if(currentNode != null)
							{
								for(EntryNode node : currentNode.childList)
								{
									if(node.entry.equalsIgnoreCase(newName))
									{
										return;
									}
								}
								String path;
								if(currentPath.endsWith("/"))
									path = currentPath + newName;
								else
									path = currentPath + "/" + newName;
								// The new folder record is linked under the current folder's id
								// and stored with its full vault path.
								SyncedFile file = fileManager.createFolder(currentNode.tag.textId, path);
								if(file != null)
								{
									EntryNode node = TreeLoadTask.buildNode(file);
									EntryInfo info = new EntryInfo(file.name, node);
									info.icon = FileUtils.getDrawableUri(R.drawable.folder);
									node.parent = currentNode;
									currentNode.childList.add(node);
									allEntries.add(info);
									visibleEntries.add(info);
									adapter.notifyDataSetChanged();
									Toast.makeText(getApplicationContext(), android.R.string.ok, Toast.LENGTH_SHORT).show();
								}
								else
								{
									Toast.makeText(getApplicationContext(), R.string.error_text, Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								Crashlytics.logException(new Exception("mCurrentNode is null on showAddMethod!!!"));
							}
						}
						
						@Override
						public void onCancel(){}
					}).show();
				}
				else if(which == 1)
				{
					// When a permission request was started, the capture continues in
					// onRequestPermissionsResult.
					if(!requestPermissionIfNeeded(Manifest.permission.CAMERA, 112))
					{
						capturingPath = captureImage(112);
					}
				}
				else if(which == 2)
				{
					if(!requestPermissionIfNeeded(Manifest.permission.CAMERA, 113))
					{
						captureVideo(113);
					}
				}
				else
				{
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	public boolean requestPermissionIfNeeded(String permission, int requestCode)
	{
		// Returns true when a request had to be made, false when the permission is already
		// granted.
		if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{permission},
					requestCode);
			return true;
		}
		else
			return false;
	}
	
	protected String captureImage(int requestCode)
	{
		// Define the file-name to save photo taken by Camera activity
		String fileName = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(new Date()) + ".jpg";
		fileName = fileName.replaceAll(":", "-");
		String outputPath = FileUtils.captureFolder + "/" + fileName;
		File file = new File(outputPath);
		
		File parentFile = file.getParentFile();
		if(parentFile != null && !parentFile.exists())
		{
			parentFile.mkdirs();
		}
		
		// Create the capture image intent
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Store the full-sized image in the file created above
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(this, file));
		captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Launch the capture image intent
		startActivityForResult(captureIntent, requestCode);
		// The caller stores this path in capturingPath, and request 112's result imports it.
		return outputPath;
	}
	
	private void captureVideo(int requestCode)
	{
		// Create intent to capture video
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		// Check availability
		if (intent.resolveActivity(getPackageManager()) != null)
		{
			startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	public void finish()
	{
		// Decrypted copies opened from the vault are removed when it closes.
		FileUtils.deleteRecursively(new File(FileUtils.tempDir));
		// Tells the caller that files were exported out of the vault during this visit.
		if(shownFiles)
		{
			Intent data = new Intent();
			data.putExtra("shownFiles", true);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}
	
	@Override
	public void onSyncStart()
	{
		progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onLongPress(EntryInfo info){}
	
	@Override
	public void onSyncResult(SyncResult[] results, boolean passwordChanged, boolean needRestartActivity)
	{
		progressBar.setVisibility(View.GONE);
		super.onSyncResult(results, passwordChanged, needRestartActivity);
		// Only the first result's file list is applied.
		List<SyncedFile> syncedFiles = results != null && results.length > 0 && results[0] != null ? results[0].files : null;
		// With no entries loaded yet, the whole tree is rebuilt instead of patched.
		if(allEntries == null || allEntries.isEmpty())
		{
			TreeLoadTask task = new TreeLoadTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else if(syncedFiles != null && syncedFiles.size() > 0)
		{
			for(SyncedFile newSyncedFile : syncedFiles)
			{
				for(EntryInfo info : allEntries)
				{
					if(info.entry.tag != null && info.entry.tag instanceof SyncedFile)
					{
						SyncedFile tag = info.entry.tag;
						// Matching is by textId; status, account, parent and modification time are
						// copied onto the listed record.
						if(tag.textId.equals(newSyncedFile.textId))
						{
							tag.status = newSyncedFile.status;
							tag.account = newSyncedFile.account;
							tag.parentId = newSyncedFile.parentId;
							tag.lastModified = newSyncedFile.lastModified;
						}
					}
				}
				
				if(currentNode.tag != null && currentNode.tag instanceof SyncedFile)
				{
					SyncedFile tag = currentNode.tag;
					boolean added = false;
					for(EntryNode node : currentNode.childList)
					{
						if(node.tag != null && node.tag instanceof SyncedFile)
						{
							if(node.tag.textId.equals(newSyncedFile.textId))
							{
								added = true;
								break;
							}
						}
					}
					if(!added)
					{
						// A file new to the current folder joins the node's children only; the
						// entry lists are not changed here, so it appears when the folder is next
						// loaded.
						if(newSyncedFile.parentId != null && newSyncedFile.parentId.equals(tag.textId))
						{
							EntryNode node = TreeLoadTask.buildNode(newSyncedFile);
							currentNode.childList.add(node);
						}
					}
				}
				
			}
			adapter.notifyDataSetChanged();
		}
	}
}
