/*
 * Lets the user browse an archive's folder tree and returns the archive path to the caller when
 * they choose to extract it. onCreate starts ReadFileInfoTask, which detects the archive type and
 * whether it needs a password. If a password is needed it asks for one first, then runs
 * LoadArchiveTask, which builds the entry tree into rootNode and currentNode. loadEntries then
 * fills the list for currentNode. The detected info in fileService and the open 7z or RAR handle
 * stay in fields so later taps can extract single entries; tar variants are reopened from the file
 * each time.
 */
package norvania.rarzip7ziptar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import norvania.sevenzip.archive.SevenZipFile;
import norvania.sevenzip.exception.SevenZipException;
import norvania.rarzip7ziptar.adapter.EntryAdapter;
import norvania.rarzip7ziptar.constants.AppPaths;
import norvania.rarzip7ziptar.model.EntryInfo;
import norvania.rarzip7ziptar.model.EntryNode;
import norvania.rarzip7ziptar.model.ItemListPosition;
import norvania.rarzip7ziptar.utils.DialogUtils;
import norvania.rarzip7ziptar.utils.FileUtils;
import norvania.rarzip7ziptar.utils.RarUtils;
import norvania.rarzip7ziptar.utils.TarUtils;
import norvania.rarzip7ziptar.utils.ZipUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import talmevex.study.unrar.RarFile;

public class ViewCompressedFileActivity extends AdsFragmentActivity implements OnItemClickListener {
	private static final String TAG = ViewCompressedFileActivity.class.getSimpleName();
	
	/**
	 * Local path of the archive being shown. onCreate finishes the activity when this is null or
	 * empty, so the other methods assume it is set.
	 */
	private String compressedFilePath;
	
	private TextView titleView;
	private TextView installView;
	
	protected View searchView;
	protected View searchLayout;
	protected EditText searchEditText;
	protected View closeSearchView;
	protected TextView pathView;
	protected ListView listView;
	
	private EntryNode rootNode;
	/**
	 * Folder whose children are listed. It starts as rootNode, changes with folder taps, ".." and
	 * back presses, and stays null when the archive could not be opened.
	 */
	private EntryNode currentNode;
	private EntryAdapter adapter;
	
	/**
	 * Backs the adapter and holds the rows after the search filter. It is always cleared and
	 * refilled in place, never replaced, because the adapter keeps this same list.
	 */
	private List<EntryInfo> visibleEntries;
	/**
	 * Unfiltered rows of the current folder, used to rebuild visibleEntries when the search text
	 * changes or the search bar is closed.
	 */
	private List<EntryInfo> allEntries;
	
	/**
	 * Saved list scroll state keyed by folder entry name (null for a root without a name). A value
	 * is stored when the user leaves a folder and removed when they come back, so each folder
	 * keeps at most one saved state.
	 */
	private HashMap<String, ItemListPosition> scrollPositions = new HashMap<String, ItemListPosition>();

	private SevenZipFile sevenZipFile;
	private RarFile rarFile;
	
	/**
	 * Result of archive detection. It is written on a background thread by ReadFileInfoTask and
	 * read on the UI thread after that task finishes.
	 */
	private FileService.ArchiveInfo fileService;
	private String fileName;
	
	/**
	 * When true, a tapped file entry is extracted even if the app-info check fails. It is reset
	 * after any extraction attempt.
	 */
	private boolean forceExtract = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_compressed_file);
		boolean showExtract = true;
		// The path comes from the "compressedFile" extra first, then from an EXTRA_STREAM Uri,
		// then from the intent data Uri.
		if (this.getIntent() != null) {
			this.compressedFilePath = this.getIntent().getStringExtra("compressedFile");
			showExtract = this.getIntent().getBooleanExtra("showExtract", true);
			if (this.compressedFilePath == null) {
				Uri uri = (Uri) this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri == null) {
					uri = this.getIntent().getData();
				}
				if (uri != null) {
					try {
						this.compressedFilePath = FileUtils.getPathFromUri(this, uri);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// When the archive arrives by Uri rather than by path, the extract button is
				// hidden whatever "showExtract" said.
				showExtract = false;
			}
		}

		if (this.compressedFilePath == null || this.compressedFilePath.length() < 1) {
			this.finish();
			return;
		}
		
		this.findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		View extractView = this.findViewById(R.id.extractView);
		extractView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		
		if(!showExtract) {
			extractView.setVisibility(View.GONE);
		}
		this.titleView = this.findViewById(R.id.titleView);
		this.titleView.setText(new File(this.compressedFilePath).getName());
		
		this.searchView = this.findViewById(R.id.searchView);
		this.searchLayout = this.findViewById(R.id.searchLayout);
		this.searchEditText = this.findViewById(R.id.searchEditText);
		this.closeSearchView = this.findViewById(R.id.closeSearchView);		
		this.pathView = this.findViewById(R.id.pathView);
		this.listView = this.findViewById(R.id.listView);
		this.listView.setOnItemClickListener(this);
		
		installView = findViewById(R.id.installView);
		installView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW)
							.setDataAndType(
									FileUtils.getFileUri(ViewCompressedFileActivity.this, new File(compressedFilePath)),
									"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// The install button appears only for names ending in ".apk", in any case; for example
		// "Tool.APK" qualifies.
		if(compressedFilePath != null && compressedFilePath.toLowerCase().endsWith(".apk")) {
			installView.setVisibility(View.VISIBLE);
		} else {
			installView.setVisibility(View.GONE);
		}
		
		if (this.searchView != null) {
			this.searchView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewCompressedFileActivity.this.searchLayout.setVisibility(View.VISIBLE);
				}
			});
		}
		
		if (this.closeSearchView != null) {
			this.closeSearchView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewCompressedFileActivity.this.searchLayout.setVisibility(View.GONE);
					// Closing the search restores every row of the current folder. The search text
					// itself is not cleared.
					ViewCompressedFileActivity.this.visibleEntries.clear();
					ViewCompressedFileActivity.this.visibleEntries.addAll(ViewCompressedFileActivity.this.allEntries);
					ViewCompressedFileActivity.this.adapter.notifyDataSetChanged();
				}
			});
		}
		
		if (this.searchEditText != null) {
			this.searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					ViewCompressedFileActivity.this.filterEntries(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			this.searchEditText.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the Done action filters, and only for non-empty trimmed text. Returning
					// false lets the default editor handling still run.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String search = ViewCompressedFileActivity.this.searchEditText.getText().toString().trim();
						if (search != null && search.length() > 0) {
							ViewCompressedFileActivity.this.filterEntries(search);
						}
					}
					return false;
				}
			});
		}
		// The lists must exist before the adapter wraps visibleEntries, and before the search
		// listeners above can fire.
		this.visibleEntries = new ArrayList<EntryInfo>();
		this.allEntries = new ArrayList<EntryInfo>();
		this.adapter = new EntryAdapter(this, this.visibleEntries);
		this.listView.setAdapter(adapter);
		
		// Starts the chain ReadFileInfoTask, then LoadArchiveTask, then loadEntries. Each step
		// starts the next from its onPostExecute.
		new ReadFileInfoTask().execute();

		// ads
		this.loadAds(R.id.adsFrame);
		
	}
	
	private void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("filePath", this.compressedFilePath);
		// The extract target is the folder containing the archive. For example, "/sdcard/a/b.7z"
		// gives "/sdcard/a".
		intent.putExtra("extractedFolder", new File(this.compressedFilePath).getParent());
		if(fileService != null) {
			intent.putExtra("password", fileService.extractPassword);	
		}
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes up one folder with the saved scroll state restored. It closes the activity
		// only at the root or when nothing was loaded.
		if (this.currentNode != null) {
			if (this.currentNode.parent != null) {
				this.currentNode = this.currentNode.parent;
				this.loadEntries(true);
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions index the adapter's visibleEntries, so a tap during a search gets the
		// filtered item.
		EntryInfo entryInfo = (EntryInfo) ViewCompressedFileActivity.this.adapter.getItem(position);
		EntryNode entryNode = entryInfo.entry;
		
		//scroll position
		ItemListPosition currentPos = null;
		
		// Saves the first visible row and its pixel offset, so returning to this folder reopens at
		// the same spot.
		if(listView.getChildAt(0) != null) {
			// current scroll position
			currentPos = new ItemListPosition(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
		}
		
		// save the current scroll position of current folder
		if (scrollPositions.get(this.currentNode.entry) == null && currentPos != null) {
			scrollPositions.put(this.currentNode.entry, currentPos);
		}
		
		// The ".." row is a synthetic node whose parent is the current folder's parent. Tapping it
		// therefore goes up one level.
		if (!"..".equals(entryNode.entry)) {
			if (!entryNode.isFileEntry) {
				this.currentNode = entryNode;
				this.loadEntries(false);
			} else {
				try {
					File file = new File(entryNode.entry);
					File tempFile = new File(AppPaths.tempDir);
					if(!tempFile.exists()) {
						tempFile.mkdirs();
					}
					// The temp name uses only the entry's last path segment. For example, both
					// "x/readme.txt" and "y/readme.txt" map to tempDir plus "readme.txt".
					String destFilePath = AppPaths.tempDir.concat(file.getName());
					tempFile = new File(destFilePath);
					// Extraction starts only when the app-info lookup on the temp path yields an
					// app name, or when forceExtract is set.
					if(new AndroidExplorer(this).getAppInfo(tempFile).appName != null || forceExtract) {
						// archive types: 1 rar, 2 7z, 4 tar.gz, 5 tar.bz2, 6 tar
						if(fileService.type == 2 && sevenZipFile != null) {
							// extract the entry into the temp folder
							new ZipUtils2.ExtractEntryTask(this, sevenZipFile, entryNode.entry,
									AppPaths.tempDir).execute();
						} else if(fileService.type == 1 && rarFile != null) {
							new RarUtils.ExtractEntryTask(this, rarFile, entryNode.entry,
									AppPaths.tempDir).execute();
						} else if(fileService.type == 4 || fileService.type == 6 
								|| fileService.type == 5) {
							// Tar variants keep no open handle, so the archive file is reopened
							// and wrapped per type: gzip for 4, bzip2 for 5, plain for 6. The
							// resulting stream is handed to the extract task.
							FileInputStream is = new FileInputStream(new File(
									this.compressedFilePath));
							InputStream fis = null;
							if (fileService.type == 4) {
								fis = new GZIPInputStream(is);
							} else if (fileService.type == 5) {
								fis = new BZip2CompressorInputStream(is);
							} else {
								fis = is;
							}
							TarArchiveInputStream tais = new TarArchiveInputStream(
									fis);
							new TarUtils.ExtractEntryTask(this, tais, entryNode.entry, destFilePath).execute();
						}
						// This runs whether or not any branch matched, so forceExtract applies to
						// a single tap only.
						forceExtract = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (entryNode.parent != null) {
				this.currentNode = entryNode.parent;
				this.loadEntries(true);
			}
		}
	}
	
	/**
	 * Rebuilds the rows for currentNode off the UI thread. When need_restore_position is true, the
	 * folder's saved scroll state is reapplied; otherwise the list jumps to the top.
	 */
	private void loadEntries(final boolean need_restore_position) {
		new AsyncTask<Void, Void, Void>() {
			// Filled in doInBackground and copied into both backing lists in onPostExecute, so the
			// UI lists are only touched on the UI thread.
			List<EntryInfo> entries = new ArrayList<EntryInfo>();
			private ProgressDialog progressDialog;
			private boolean finished = false;

			private final long showDelayMs = 1000;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				this.progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
				this.progressDialog.setMessage(getString(R.string.loading));
				this.progressDialog.setCanceledOnTouchOutside(false);

				// The dialog is shown only if loading is still running after showDelayMs. The
				// finished flag keeps a late Runnable from showing it after onPostExecute.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!finished) {
							try {
								progressDialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, showDelayMs);

				// Builds the header path from the archive name and the folder entry. For example,
				// "a.zip" with "docs/img" gives "a.zip/docs/img", and "/docs" gives "a.zip/docs".
				String fullPath = fileName;
				// With no tree loaded, the header is left unchanged and doInBackground adds no
				// rows.
				if(currentNode == null) {
					return;
				}
				if (currentNode.entry != null) {
					if (currentNode.entry.startsWith("/")) {
						fullPath = fullPath.concat(currentNode.entry);
					} else {
						fullPath = fullPath.concat("/").concat(currentNode.entry);
					}
				}
				pathView.setText(fullPath);
			}

			@Override
			protected Void doInBackground(Void... params) {
				if(currentNode != null) {
					String folderIcon = FileUtils.getResourceIcon(R.drawable.folder);
					String backIcon = FileUtils.getResourceIcon(R.drawable.ic_back);
					
					for (EntryNode entryNode : currentNode.childList) {
						File entryFile = new File(entryNode.entry);
						String icon = (entryNode.isFileEntry)?FileUtils.getFileIcon(entryFile):folderIcon;
						EntryInfo entryInfo = new EntryInfo(icon, entryNode);
						entries.add(entryInfo);
					}
					// Sorting runs before the ".." row is added, so that row stays at index 0.
					sortEntries(entries);
					
					// The root gets no ".." row, and neither does a folder whose entry name is
					// null.
					if (currentNode.entry != null && currentNode != rootNode) {
						EntryNode back = new EntryNode("..");
						back.parent = currentNode.parent;
						
						EntryInfo entryInfo = new EntryInfo(backIcon, back);

						entries.add(0, entryInfo);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				finished = true;
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				visibleEntries.clear();
				allEntries.clear();
				visibleEntries.addAll(entries);
				allEntries.addAll(entries);
				adapter.notifyDataSetChanged();

				// The saved state is removed as it is read. A later visit that is not a restore
				// starts at the top.
				if (need_restore_position) {
					final ItemListPosition p = scrollPositions.remove(currentNode.entry);
					if (p != null) {
						listView.post(new Runnable() {
							@Override
							public void run() {
								listView.setSelectionFromTop(p.position, p.offset);
							}
						});
					}
				} else {
					// The scroll is posted so it runs after the list has laid out the new rows.
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelectionFromTop(0, 0);
						}
					});
				}
			}

		}.execute();
	}
	
	/**
	 * Reorders the list in place: all files come first, then all folders, each group sorted by
	 * EntryInfo's natural order.
	 */
	private void sortEntries(List<EntryInfo> entries) {
		List<EntryInfo> folderList = new ArrayList<EntryInfo>();
		List<EntryInfo> fileList = new ArrayList<EntryInfo>();
		for(EntryInfo entry : entries) {
			if(entry.entry.isFileEntry) {
				fileList.add(entry);
			} else {
				folderList.add(entry);
			}
		}
		Collections.sort(folderList);
		Collections.sort(fileList);
		entries.clear();
		entries.addAll(fileList);
		entries.addAll(folderList);
	}
	
	/**
	 * Keeps rows whose last path segment contains the text, ignoring case. For example, "read"
	 * matches "docs/ReadMe.txt", and empty text keeps every row.
	 */
	private void filterEntries(String text) {
		visibleEntries.clear();
		for(EntryInfo entryInfo : allEntries) {
			File entryFile = new File(entryInfo.entry.entry);
			if(entryFile.getName().toLowerCase().contains(text.toLowerCase())) {
				visibleEntries.add(entryInfo);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens the archive on a background thread and builds its entry tree. It then lists the root
	 * or reports a wrong password.
	 */
	private class LoadArchiveTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog progressDialog;
		private boolean finished = false;
		
		private final long showDelayMs = 1000;
		private boolean hasEntries = false;
		
		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
			this.progressDialog.setMessage(getString(R.string.loading));
			this.progressDialog.setCanceledOnTouchOutside(false);
			
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!finished) {
						try {
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, showDelayMs);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception while opening leaves hasEntries false, so the result is treated
				// like an archive with no entries.
				hasEntries = this.openArchive(fileService);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finished = true;
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (hasEntries) {
				loadEntries(false);
			} else if (fileService.needPassword) {
				String message = getString(R.string.password_incorrect);
				DialogUtils.showMessage(ViewCompressedFileActivity.this, message);
			}
		}

		/**
		 * Sets rootNode and currentNode from the archive type. It returns true only when the root
		 * exists and has at least one child. Types other than 1, 2, 4, 5 and 6 leave rootNode
		 * null.
		 */
		private boolean openArchive(FileService.ArchiveInfo fileService) throws SevenZipException, IOException {
			// archive types: 1 rar, 2 7z, 4 tar.gz, 5 tar.bz2, 6 tar
			if (fileService.type == 2) {
				// The 7z handle is kept in a field because onItemClick reuses it to extract single
				// entries. The password is applied only when it is non-empty.
				sevenZipFile = new SevenZipFile(compressedFilePath);
				if (fileService.extractPassword != null
						&& fileService.extractPassword.length() > 0) {
					sevenZipFile.setPassword(fileService.extractPassword);
				}
				rootNode = ZipUtils2.getEntryTree(sevenZipFile);
			} else if (fileService.type == 1) {
				// start opening the rar
				rarFile = new RarFile(compressedFilePath, fileService.extractPassword) {
					@Override
					protected void updateExtractingProgressCallbackFromNative(
							String entryName, int progress, int max) {
					}
				};
				// The RAR handle is also kept for later extraction. The subclass above gives an
				// empty body to the progress callback, so progress reports are dropped.
				rootNode = RarUtils.getEntryTree(rarFile);
			} else if (fileService.type == 4
					|| fileService.type == 6
					|| fileService.type == 5) {
				FileInputStream is = new FileInputStream(new File(compressedFilePath));
				InputStream fis = null;
				if (fileService.type == 4) {
					fis = new GZIPInputStream(is);
				} else if (fileService.type == 5) {
					fis = new BZip2CompressorInputStream(is);
				} else {
					fis = is;
				}
				TarArchiveInputStream tais = new TarArchiveInputStream(fis);
				rootNode = TarUtils.getEntryTree(tais);
				// The tar stream is closed once the tree is built. Extracting a tar entry later
				// opens a fresh stream.
				tais.close();
			}
			currentNode = rootNode;
			return rootNode != null && rootNode.childList.isEmpty() == false;
		}
		
	}
	
	/**
	 * Detects the archive type and password need on a background thread. It then either asks for a
	 * password or goes straight to LoadArchiveTask.
	 */
	private class ReadFileInfoTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private boolean finished = false;

		private final long showDelayMs = 1000;

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(ViewCompressedFileActivity.this);
			this.progressDialog.setMessage(getString(R.string.loading));
			this.progressDialog.setCanceledOnTouchOutside(false);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!finished) {
						try {
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, showDelayMs);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				File file = new File(compressedFilePath);
				// fileName is read later by loadEntries to build the header path, which runs only
				// after this task completes.
				fileName = file.getName();
				fileService = FileService.detectArchive(compressedFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				// An archive that cannot be probed is opened as an unknown type, which lists nothing.
				fileService = new FileService.ArchiveInfo(0, false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finished = true;
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (fileService.needPassword) {
				try {
					DialogUtils.showPasswordDialog(ViewCompressedFileActivity.this, new DialogUtils.OnPasswordListener() {

						@Override
						public void onPasswordEntered(String pass) {
							// The entered password is stored in fileService before loading, so
							// LoadArchiveTask and returnResult both use it.
							fileService.extractPassword = pass;
							new LoadArchiveTask().execute();
						}
					});
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				new LoadArchiveTask().execute();
			}
		}
	}
}
