/*
 * Lets the user pick where an archive is extracted or, when the "browseMode" extra is true, the
 * path and format of a new archive, then returns the choice to the caller. onCreate fills pathView
 * from the "filePath" extra and wires the buttons. The browse button shows the file list and loads
 * a folder with FileListTask. onOpen moves into folders, and onLoading rewrites pathView as
 * folders load. The OK handler checks the password confirmation and returns "extractedFolder",
 * "filePath", "password" and, in compress mode, "zipType". restoreItemStates checks in the
 * background whether the archive needs a password.
 */
package com.belnorex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnorex.adapter.SpinnerAdapter;
import com.belnorex.model.FileItem;
import com.belnorex.task.FileListTask;
import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.FileUtils;
import com.belnorex.crypto.KeyboardUtils;

import d.b.a.c_2;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import talmevex.study.unrar.RarFile;

public class BrowseFolderActivity extends AndroidExploreActivity {
	private TextView okButton;
	private View newFolderButton;
	private TextView exitButton;
	private TextView browseButton;
	private Spinner compressTypeSpinner;
	/**
	 * In extract mode this is the archive to extract. In compress mode onCreate turns it into the
	 * suggested output archive path.
	 */
	private String filePath;
	private EditText passwordField;
	private EditText repasswordField;
	/**
	 * False means choosing an extraction folder; true means choosing an output archive. It is read
	 * once from the intent.
	 */
	private boolean browseMode = false;

	@Override
	public void onBackPressed() {
		// Back finishes at the root, where the parent folder would be null, or while the list is
		// hidden behind the browse button. Otherwise it lists the parent of the current folder.
		if (explorer.getCurrentPath().equalsIgnoreCase("/") || browseButton.getVisibility() == View.VISIBLE) {
			finish();
		} else {
			File parent = new File(explorer.getCurrentPath());
			new FileListTask(explorer, parent.getParentFile(), this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filePath = getIntent().getStringExtra("filePath");
		browseMode = getIntent().getBooleanExtra("browseMode", false);
		// A missing or empty extra falls back to the external storage root.
		if (filePath == null || filePath.length() < 1) {
			filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		File file = new File(filePath);
		if (!browseMode) {
			// In extract mode the destination defaults to the archive's own folder and cannot be
			// typed in.
			pathView.setText(file.getParent());
			pathView.setEnabled(false);
			pathView.setCursorVisible(false);
			modeText.setText(R.string.dest_folder);
		} else {
			// For example, "/sdcard/Photos" becomes "/sdcard/Photos/Photos.zip", so the suggested
			// archive sits inside the selected item.
			filePath += "/" + file.getName() + ".zip";
			pathView.setText(filePath);
			pathView.setEnabled(true);
			pathView.setCursorVisible(true);
			((EditText) pathView).setSelection(filePath.length());
			modeText.setText(R.string.output_file);
		}

		newFolderButton = findViewById(R.id.newFolderView);
		newFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Dialogs.showInputDialog(BrowseFolderActivity.this,
						getString(R.string.app_name), "",
						new Dialogs.InputListener() {

							@Override
							public void onSubmit(String text) {
								// An empty name, or a folder that exists or cannot be made, is
								// ignored. The new folder is appended to the end of the list.
								if (text.length() > 0) {
									File cFile = new File(explorer.getCurrentPath()
											+ "/" + text);
									if (!cFile.mkdir()) return;
									FileItem fileItem = new FileItem();
									fileItem.setFile(cFile);
									fileItem.setIcon(FileUtils
											.getDrawableUri(R.drawable.folder));
									fileItems.add(fileItem);
									adapter.notifyDataSetChanged();
									// The scroll is posted so it runs after the list has taken in
									// the adapter change.
									listView.post(new Runnable() {
										@Override
										public void run() {
											listView.setSelectionFromTop(fileItems.size() - 1, 0);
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

		exitButton = findViewById(R.id.exitView);
		if (exitButton != null) {
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Exit works in two stages. While the list is showing, it collapses back to
					// the summary view and restores the path and OK label. A second press finishes
					// the activity.
					if (browseButton.getVisibility() != View.VISIBLE) {
						File file = new File(filePath);
						// In compress mode filePath is the output archive, which is kept.
						pathView.setText(browseMode ? filePath : file.getParent());
						if (!browseMode) {
							okButton.setText(R.string.extract_here);
						} else {
							okButton.setText(R.string.zip_here_text);
						}
						browseButton.setVisibility(View.VISIBLE);
						listView.setVisibility(View.INVISIBLE);
						newFolderButton.setVisibility(View.GONE);
					} else {
						finish();
					}
				}
			});
		}
		
		browseButton = findViewById(R.id.browseView);
		if (browseButton != null) {
			browseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list opens at the folder that holds filePath, and OK becomes a plain
					// confirmation while browsing.
					listView.setVisibility(View.VISIBLE);
					newFolderButton.setVisibility(View.VISIBLE);
					File zipFile = new File(filePath);
					browseButton.setVisibility(View.INVISIBLE);
					okButton.setText(android.R.string.ok);
					new FileListTask(explorer, zipFile.getParentFile(), BrowseFolderActivity.this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			});
		}

		okButton = findViewById(R.id.okView);
		if (okButton != null) {
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a non-empty password in compress mode must match its confirmation. In
					// extract mode the typed password is passed on unchecked.
					String password = passwordField.getText().toString();
					if (browseMode && password != null && password.length() > 0) {
						if (!password.equals(repasswordField.getText().toString())) {
							Dialogs.showAppMessage(
									BrowseFolderActivity.this, 
									getString(R.string.password_incorrect));
							return;
						} 
					}
					Intent data = new Intent();
					// This holds the typed path; in compress mode it is overwritten below only
					// when a suffix is added. For example, "/sdcard/a" with zip selected becomes
					// "/sdcard/a.zip" with zipType 2.
					data.putExtra("extractedFolder", pathView.getText().toString());
					data.putExtra("filePath", filePath);
					data.putExtra("password", password);
					
					if (browseMode) {
						String destFilePath = pathView.getText().toString();
						if (compressTypeSpinner.getSelectedItemPosition() == 0) {
							if (!destFilePath.endsWith(".zip")) {
								destFilePath += ".zip";
								data.putExtra("extractedFolder", destFilePath);
							}
							data.putExtra("zipType", 2);// zip type = 2
						} else if (compressTypeSpinner.getSelectedItemPosition() == 2) {
							if (!destFilePath.endsWith(".7z")) {
								// The zip or tar.gz suffix offered for the other types is replaced.
								destFilePath = destFilePath.replaceAll("\\.(zip|tar\\.gz)$", "") + ".7z";
								data.putExtra("extractedFolder", destFilePath);
							}
							data.putExtra("zipType", 3);
						} else  {
							if (!destFilePath.endsWith(".tar.gz")) {
								destFilePath += ".tar.gz";
								data.putExtra("extractedFolder", destFilePath);
							}
							data.putExtra("zipType", 4);
						}
					}
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			});
		}
		
		if (!browseMode) {
			okButton.setText(R.string.extract_here);
		} else {
			okButton.setText(R.string.zip_here_text);
		}
		
		findViewById(R.id.homeView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Home reloads the list at the external storage root.
				new FileListTask(explorer, Environment.getExternalStorageDirectory(), BrowseFolderActivity.this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		});
		
		compressTypeSpinner = findViewById(R.id.compressTypeSpinner);
		passwordField = findViewById(R.id.passwordView);
		repasswordField = findViewById(R.id.repasswordView);
		
		// The item order fixes the positions that the OK and selection handlers test: 0 is zip, 1
		// is tar.gz and 2 is 7z.
		List<String> spinnerItems  = new ArrayList<String>();
		spinnerItems.add("zip");
		spinnerItems.add("tar.gz");
		spinnerItems.add("7z");
		
		SpinnerAdapter adapter = new SpinnerAdapter(this, spinnerItems);
		compressTypeSpinner.setAdapter(adapter);
		compressTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Zip and 7z show the password fields. Only a name ending in ".tar.gz" is renamed
				// here, so "/sdcard/a.tar.gz" becomes "/sdcard/a.zip".
				if (position == 0 || position == 2) {
					passwordField.setVisibility(View.VISIBLE);
					repasswordField.setVisibility(View.VISIBLE);
					String destFilePath = pathView.getText().toString();
					File destFilePathFile = new File(destFilePath);
					String extractedFileName = destFilePathFile.getName();
					
					if (extractedFileName.endsWith(".tar.gz")) {
						String outputFileName = extractedFileName.substring(0, 
								extractedFileName.length() - ".tar.gz".length()) + ".zip";
						destFilePathFile = new File(destFilePathFile.getParentFile(), 
								outputFileName);
						
						pathView.setText(destFilePathFile.getAbsolutePath());
					}
				} else {
					// Tar.gz hides the password fields, and a ".zip" name becomes ".tar.gz", so
					// "/sdcard/a.zip" becomes "/sdcard/a.tar.gz". Text already typed into the
					// hidden fields stays and is still returned by OK.
					passwordField.setVisibility(View.GONE);
					repasswordField.setVisibility(View.GONE);
					String destFilePath = pathView.getText().toString();
					File destFilePathFile = new File(destFilePath);
					String extractedFileName = destFilePathFile.getName();
					if (extractedFileName.endsWith(".zip")) {
						String outputFileName = extractedFileName.substring(0, 
								extractedFileName.length() - ".zip".length()) + ".tar.gz";
						destFilePathFile = new File(destFilePathFile.getParentFile(), 
								outputFileName);
						
						pathView.setText(destFilePathFile.getAbsolutePath());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		if (!browseMode) {
			// Extract mode has no format choice or confirmation field. An editor action on the
			// password closes the keyboard and returns false, so the default action still runs.
			compressTypeSpinner.setVisibility(View.GONE);
			repasswordField.setVisibility(View.GONE);
			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					KeyboardUtils.hideKeyboard(passwordField);
					return false;
				}
			});
		}
		
		if (getAdapter() != null)
			getAdapter().setActionsHidden(true);
		restoreItemStates();
	}
	
	
	// Hides the password fields when the archive to extract is not password protected.
	private void restoreItemStates() {
		// The check runs only in extract mode and only for an existing, non-empty file.
		if (!browseMode 
				&& filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if(!file.exists() || file.length() <= 0){
				return;
			}
			AsyncTask<Void, Void, Boolean> loadTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						if (RarFile.isRarFile(filePath)) {
							return RarFile.nativeIsNeedPassword(filePath);
						} else {
							try {
								c_2 zipFile = new c_2(filePath);
								return zipFile.b();
							} catch (d.b.c.a e) {
								e.printStackTrace();
								if (filePath.endsWith(".gz") || filePath.endsWith(".bz2") || filePath.endsWith(".iso")) {
									return false;
								}
								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Only an explicit false hides the fields; null or true leaves them as they
					// are.
					if (result != null && result == Boolean.FALSE) {
						passwordField.setVisibility(View.GONE);
						repasswordField.setVisibility(View.GONE);
					}
				}
			};
			// Above API 10 the task runs on the thread pool; older versions use plain execute.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				loadTask.execute(new Void[0]);
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_browse_files;
	}

	/**
	 * Every item action except open is a no-op in this picker.
	 */
	@Override
	public void onLongPress(FileItem item) {
	}

	@Override
	public void onShare(FileItem item) {
	}

	@Override
	public void onOpen(FileItem fileItem) {
		KeyboardUtils.hideKeyboard(searchEditText);
		// Only folders and the ".." entry are opened; tapping a file does nothing.
		if (fileItem.getFile().isDirectory() || "..".equalsIgnoreCase(fileItem.getName())) {
			new FileListTask(explorer, fileItem.getFile(), BrowseFolderActivity.this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	@Override
	public void onHide(FileItem item) {
	}

	@Override
	public void onCompress(FileItem item) {
	}

	@Override
	public void onEdit(FileItem item) {
	}

	@Override
	public void onTrash(FileItem item) {
	}

	@Override
	public void onSelect(FileItem item) {
	}
	
	@Override
	public void onLoading(File file) {
		// In compress mode the output file name is kept and moved into the folder being loaded.
		// For example, loading "/sdcard/Music" with "/sdcard/a.zip" shown gives
		// "/sdcard/Music/a.zip". The root is handled apart so the path does not start with "//".
		// Extract mode uses the base behaviour.
		if (browseMode) {
			File zipFile = new File(pathView.getText().toString());
			if (file.getPath().equals("/")) {
				pathView.setText("/" + zipFile.getName());
			} else {
				pathView.setText(file.getPath() + "/" + zipFile.getName());
			}
		} else {
			super.onLoading(file);
		}
	}

}
