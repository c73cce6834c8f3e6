/*
 * Lets the user choose either a destination folder for extracting an archive or an output archive
 * path for compressing, and returns the choice to the caller as an Intent result. The browseMode
 * extra selects compression: the path field becomes editable and the format spinner and password
 * confirmation are shown. Otherwise the archive's parent folder is shown read-only, and a
 * background check hides the password field when the archive needs none. The browse button reveals
 * the inherited file list, and while it is visible directory changes keep the output file name but
 * swap its folder. The ok button packs the path, source file, password and a numeric zipType into
 * the result.
 */
package norvania.rarzip7ziptar;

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

import norvania.archive.core.ArchiveChecker;
import norvania.archive.exception.ArchiveException;
import norvania.rarzip7ziptar.adapter.CompressTypeAdapter;
import norvania.rarzip7ziptar.task.FileListTask;
import norvania.rarzip7ziptar.model.FileItem;
import norvania.rarzip7ziptar.utils.DialogUtils;
import norvania.rarzip7ziptar.utils.FileUtils;
import norvania.rarzip7ziptar.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import talmevex.study.unrar.RarFile;

public class BrowseFolderActivity extends AndroidExploreActivity {
    private TextView okButton;
    private String filePath;
    private TextView exitButton;
    private View newFolderButton;
    private EditText passwordEdit;
    private TextView browseButton;
    /**
     * True when choosing an output archive for compression; false when choosing a folder to
     * extract into.
     */
    private boolean browseMode = false;
    private EditText repasswordEdit;
    private Spinner compressTypeSpinner;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        filePath = getIntent().getStringExtra("filePath");
        browseMode = getIntent().getBooleanExtra("browseMode", false);
        // A missing or empty filePath extra falls back to the external storage root.
        if (filePath == null || filePath.length() < 1) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        File file = new File(filePath);
        if (!browseMode) {
            // In extraction mode the archive's parent folder is the default target, and the field
            // is disabled so only browsing can change it.
            pathView.setText(file.getParent());
            pathView.setEnabled(false);
            pathView.setCursorVisible(false);

            modeText.setText(R.string.dest_folder);
        } else {
            // The default output is a zip named after the source inside the source itself:
            // "/sdcard/Photos" becomes "/sdcard/Photos/Photos.zip", with the cursor placed at the
            // end.
            filePath = filePath.concat("/").concat(file.getName()).concat(".zip");
            pathView.setText(filePath);
            pathView.setEnabled(true);
            pathView.setCursorVisible(true);
            ((EditText) pathView).setSelection(filePath.length());

            modeText.setText(R.string.output_file);
        }

        newFolderButton = findViewById(R.id.newFolderView);
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored. Otherwise a directory is made under the explorer's
                // current path and appended to the list without reloading it.
                DialogUtils.createInputDialog(BrowseFolderActivity.this, getString(R.string.app_name),
                        "", new DialogUtils.InputListener() {

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onTextEntered(String inputText) {
                                if (inputText.length() > 0) {
                                    File file = new File(explorer.getCurrentPath()
                                            .concat("/").concat(inputText));
                                    if (!file.mkdir()) return;
                                    FileItem fileItem = new FileItem();
                                    fileItem.setFile(file);
                                    fileItem.setIcon(FileUtils.getIcon(R.drawable.folder));
                                    fileItems.add(fileItem);
                                    adapter.notifyDataSetChanged();
                                    listView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The scroll is posted so it runs after the list has
                                            // laid out the newly added last row.
                                            listView.setSelectionFromTop(fileItems.size() - 1, 0);
                                        }
                                    });
                                }
                            }
                        }).show();
            }
        });
        exitButton = findViewById(R.id.exitView);
        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the list is showing, exit works as a back step: the path returns to
					// filePath's parent, the mode label goes back on the ok button, and the list
					// is hidden. Only when the summary view is already showing does it close the
					// screen; browseButton and okButton are assigned below but are only read on
					// click.
					if (browseButton.getVisibility() != View.VISIBLE) {
						pathView.setText(browseMode ? filePath : new File(filePath).getParent());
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
					// Starts the list at filePath's parent: the archive's folder in extraction
					// mode, or the source folder in compress mode, because
					// "/sdcard/Photos/Photos.zip" has "/sdcard/Photos" as its parent.
					listView.setVisibility(View.VISIBLE);
					newFolderButton.setVisibility(View.VISIBLE);
					File folder = new File(filePath);
					browseButton.setVisibility(View.INVISIBLE);
					okButton.setText(android.R.string.ok);
					FileListTask listTask = new FileListTask(explorer,
							folder.getParentFile(), BrowseFolderActivity.this);
					listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
        }

        okButton = findViewById(R.id.okView);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Despite its name this holds the first password field. Extraction mode always
					// passes, and compress mode passes when the password is empty or both fields
					// match; otherwise an error message is shown and the screen stays open.
					String repassword = passwordEdit.getText().toString();

					if (!browseMode || repassword == null
							|| repassword.length() < 1
							|| repassword.equals(repasswordEdit.getText().toString())) {
						Intent data = new Intent();
						// "extractedFolder" carries the destination: a folder in extraction mode,
						// or the output archive path in compress mode.
						data.putExtra("extractedFolder", pathView
								.getText().toString());
						data.putExtra("filePath", filePath);
						data.putExtra("password", repassword);
						if (browseMode) {
							String outputFilePath = pathView
									.getText().toString();
							// Spinner positions follow the list built below, so 0 (zip) gives
							// zipType 2, 2 (7z) gives 3, and 1 (tar.gz) gives 4. A missing
							// extension is appended, so "/sdcard/a/out" with tar.gz becomes
							// "/sdcard/a/out.tar.gz"; otherwise the value set above already holds
							// the path.
							if (compressTypeSpinner.getSelectedItemPosition() == 0) {
								if (!outputFilePath.endsWith(".zip")) {
									outputFilePath = outputFilePath.concat(".zip");
									data.putExtra("extractedFolder",
											outputFilePath);
								}
								data.putExtra("zipType", 2);
							} else if (compressTypeSpinner.getSelectedItemPosition() == 2) {
								if (!outputFilePath.endsWith(".7z")) {
									// The zip or tar.gz suffix offered for the other types is replaced.
									outputFilePath = outputFilePath.replaceAll("\\.(zip|tar\\.gz)$", "").concat(".7z");
									data.putExtra("extractedFolder",
											outputFilePath);
								}
								data.putExtra("zipType", 3);
							} else {
								if (!outputFilePath.endsWith(".tar.gz")) {
									outputFilePath = outputFilePath.concat(".tar.gz");
									data.putExtra("extractedFolder",
											outputFilePath);
								}
								data.putExtra("zipType", 4);
							}
						}
						setResult(Activity.RESULT_OK, data);
						finish();
					} else {
						DialogUtils.showMessage(BrowseFolderActivity.this, getString(R.string.password_incorrect));
					}
				}
			});
        }

        // Initial label for the ok button; the exit listener restores these same labels when
        // leaving the list.
        if (!browseMode) {
            okButton.setText(R.string.extract_here);
        } else {
            okButton.setText(R.string.zip_here_text);
        }

        // Home lists the external storage root.
        findViewById(R.id.homeView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FileListTask listTask = new FileListTask(explorer,
						Environment.getExternalStorageDirectory(), BrowseFolderActivity.this);
				listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

        compressTypeSpinner = findViewById(R.id.compressTypeSpinner);
        passwordEdit = findViewById(R.id.passwordView);
        repasswordEdit = findViewById(R.id.repasswordView);

        // This order fixes the positions read by the ok and selection listeners: 0 zip, 1 tar.gz,
        // 2 7z.
        List<String> comTypes = new ArrayList<String>();
        comTypes.add("zip");
        comTypes.add("tar.gz");
        comTypes.add("7z");
        CompressTypeAdapter compressTypeAdapter = new CompressTypeAdapter(this, comTypes);
        compressTypeSpinner.setAdapter(compressTypeAdapter);

        compressTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// zip and 7z keep the password fields and tar.gz hides them. Only the .zip and
				// .tar.gz suffixes are swapped: "out.tar.gz" loses 7 characters and becomes
				// "out.zip", and "out.zip" loses 4 and becomes "out.tar.gz".
				if (position == 0 || position == 2) {
					passwordEdit.setVisibility(View.VISIBLE);
					repasswordEdit.setVisibility(View.VISIBLE);
					String outputFilePath = pathView
							.getText().toString();
					File outputFile = new File(outputFilePath);
					String name = outputFile.getName();
					if (name.endsWith(".tar.gz")) {
						String newName = name.substring(0, name.length() - 7);
						newName = newName.concat(".zip");
						File newFile = new File(outputFile.getParentFile(), newName);
						pathView.setText(newFile.getAbsolutePath());
					}
				} else {
					passwordEdit.setVisibility(View.GONE);
					repasswordEdit.setVisibility(View.GONE);
					String outputFilePath = pathView
							.getText().toString();
					File outputFile = new File(outputFilePath);
					String name = outputFile.getName();
					if (name.endsWith(".zip")) {
						String newName = name.substring(0, name.length() - 4);
						newName = newName.concat(".tar.gz");
						File newFile = new File(outputFile.getParentFile(), newName);
						pathView.setText(newFile.getAbsolutePath());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
        // Extraction needs no format or confirmation, so only the password field stays. Its editor
        // action hides the keyboard and returns false so the default action still runs.
        if (!browseMode) {
            compressTypeSpinner.setVisibility(View.GONE);
            repasswordEdit.setVisibility(View.GONE);

            passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					ViewUtils.hideKeyboard(passwordEdit);
					return false;
				}
			});
        }

        if (getExploreHelper() != null) {
            getExploreHelper().setEnabled(true);
        }

        onConnected();
    }

    /**
     * Runs only in extraction mode for an existing, non-empty file. RAR files use the native
     * password check and other formats use ArchiveChecker. An ArchiveException on a .gz, .bz2 or
     * .iso path counts as unprotected, and any other failure keeps the default true, so the
     * password fields stay visible unless the result is false.
     */
    private void onConnected() {
        if (!browseMode && filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean passproected = true;
                        try {
                            if (RarFile.isRarFile(filePath)) {
                                passproected = RarFile.nativeIsNeedPassword(filePath);
                            } else {
                                try {
                                    ArchiveChecker checker = new ArchiveChecker(filePath);
                                    passproected = checker.isEncrypted();
                                } catch (ArchiveException e) {
                                    e.printStackTrace();
                                    // Treat gz, bz2 and iso files as not password protected
                                    if (filePath.endsWith(".gz")
                                            || filePath.endsWith(".bz2") || filePath.endsWith(".iso")) {
                                        passproected = false;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return passproected;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result != null && result == false) {
                            passwordEdit.setVisibility(View.GONE);
                            repasswordEdit.setVisibility(View.GONE);
                        }
                    };
                };

                // executeOnExecutor exists only from API 11, so older devices fall back to
                // execute().
                if (Build.VERSION.SDK_INT > 10) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }
    }

    @Override
    public void onDirectoryChanged(File currentDir) {
        if (browseMode) {
            File outputFile = new File(pathView.getText().toString());
            if (currentDir.getPath().equals("/")) {
                pathView.setText("/".concat(outputFile.getName()));
            } else {
                pathView.setText(currentDir.getPath()
                        .concat("/").concat(outputFile.getName()));
            }
        } else {
            super.onDirectoryChanged(currentDir);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_browse_files;
    }

    @Override
    public void onFileItemClick(FileItem fileItem) {
        ViewUtils.hideKeyboard(searchEditText);

        // Only directories and the ".." entry navigate; tapping a plain file does nothing here.
        if (fileItem.getFile().isDirectory() || "..".equalsIgnoreCase(fileItem.getName())) {
            new FileListTask(explorer, fileItem.getFile(), this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * File actions offered by the base list do nothing on this screen.
     */
    @Override
    public void onOpenItem(FileItem fileItem) {
    }

    @Override
    public void onExtractItem(FileItem fileItem) {

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen at the root or when the list is hidden; otherwise it lists the
        // parent of the current directory.
        if (explorer.getCurrentPath().equalsIgnoreCase("/")
                || browseButton.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            new FileListTask(explorer, new File(explorer.getCurrentPath()).getParentFile(),
                    this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onCompressItem(FileItem fileItem) {
    }

    @Override
    public void onDeleteItem(FileItem fileItem) {
    }

    @Override
    public void onRenameItem(FileItem fileItem) {

    }

    @Override
    public void onShareItem(FileItem fileItem) {
    }

    @Override
    public void onShowItemDetails(FileItem fileItem) {
    }
}
