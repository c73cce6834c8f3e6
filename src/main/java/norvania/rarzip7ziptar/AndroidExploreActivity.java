/*
 * Base screen for browsing local folders: subclasses supply the layout, and this class wires the
 * path bar, search box, compress/extract toggle and list to a FileListener adapter. Directory
 * listings arrive through onFilesLoaded. Each listing is kept whole in savedFileItems and copied
 * into fileItems, the list object the adapter was built on, minus hidden or non-matching entries.
 * Item states are switched between extract and selection modes by saving and restoring each
 * FileItem's previous state. Scroll positions are remembered per parent directory in
 * parentPositions, and all of this, including the AndroidExplorer, is carried across recreation
 * through the saved-instance Bundle.
 */
package norvania.rarzip7ziptar;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import norvania.rarzip7ziptar.adapter.FileListener;
import norvania.rarzip7ziptar.common.AppLog;
import norvania.rarzip7ziptar.task.FileListTask;
import norvania.rarzip7ziptar.model.FileItem;
import norvania.rarzip7ziptar.model.ItemListPosition;
import norvania.rarzip7ziptar.sync.BaseSyncActivity;
import norvania.rarzip7ziptar.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AndroidExploreActivity extends BaseSyncActivity implements FileListener.DirectoryListener, FileListTask.TaskListener {
	/**
	 * The layout must hold pathView and listView, which are used without null checks; searchView,
	 * closeSearchView, toggleButton, modeText and searchEditText are wired only when found.
	 */
	protected abstract int getLayoutId();

	/**
	 * Maps a directory path to the scroll position the list had when that directory was left for
	 * one of its children; the entry is used and removed when that directory is shown again.
	 */
	private HashMap<String, ItemListPosition> parentPositions = new HashMap<String, ItemListPosition>();
	protected TextView pathView;
	protected ToggleButton toggleButton;
	protected TextView modeText;
	protected ListView listView;
	protected View searchView;
	protected View searchLayout;
	protected EditText searchEditText;
	protected View closeSearchView;
	protected AndroidExplorer explorer;
	protected FileListener adapter;
	/**
	 * fileItems is the list handed to the adapter and is changed in place; savedFileItems is the
	 * full listing it is filtered from; selectedPaths is matched by absolute path when compress
	 * mode redraws a listing.
	 */
	protected ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
	protected ArrayList<FileItem> savedFileItems = new ArrayList<FileItem>();
	protected ArrayList<FileItem> selectedPaths = new ArrayList<FileItem>();
	/**
	 * While false, names starting with a dot are filtered out.
	 */
	protected boolean showHidden = false;
	/**
	 * Scroll position read from a restored Bundle and applied once the list is set up in onCreate.
	 */
	private ItemListPosition pendingPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		
		modeText = findViewById(R.id.modeText);
		toggleButton = findViewById(R.id.toggleButton);
		searchView = findViewById(R.id.searchView);
		searchLayout = findViewById(R.id.searchLayout);
		searchEditText = findViewById(R.id.searchEditText);
		closeSearchView = findViewById(R.id.closeSearchView);
		pathView = findViewById(R.id.pathView);
		listView = findViewById(R.id.listView);

		if (searchView != null) {
			searchView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					searchLayout.setVisibility(View.VISIBLE);
					if(toggleButton != null) {
						toggleButton.setVisibility(View.GONE);
					}
				}
			});
		}
		
		if (closeSearchView != null) {
			closeSearchView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					searchLayout.setVisibility(View.GONE);
					if(toggleButton != null) {
						toggleButton.setVisibility(View.VISIBLE);
					}
					// Closing search rebuilds fileItems from savedFileItems, which drops the
					// search filter but keeps the hidden-file setting.
					handleFreeLimitCheck(showHidden);
				}
			});
		}
		
		if (toggleButton != null) {
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked means compress mode, where toggleSelectAll moves items into
					// selection states; unchecked returns to extract mode through cancelSelection.
					if (isChecked) {
						modeText.setText(R.string.compress);
						modeText.setTextColor(getResources().getColor(R.color.bg_path_view));
						modeText.setBackgroundResource(R.drawable.button_selector);
						toggleSelectAll();
					} else {
						modeText.setText(R.string.extract_text);
						modeText.setTextColor(getResources().getColor(R.color.text_action_bar));
						modeText.setBackgroundColor(Color.TRANSPARENT);
						cancelSelection();
					}
				}

			});
		}

		if (modeText != null) {
			modeText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onModeClick(v);
				}
			});
		}

		if(searchEditText != null) {
			searchEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke refilters using the untrimmed text.
					filterFiles(s.toString());
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done reapplies the trimmed keyword; returning false leaves the default Done
					// handling, such as hiding the keyboard, to the system.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String keyword = searchEditText.getText().toString().trim();
						if(keyword != null && keyword.length() > 0) {
							filterFiles(keyword);
						}
					}
					
					return false;
				}
			});
		}
		
		// restoreState must run before the adapter is built, so the adapter wraps the restored
		// fileItems list; a fresh start gets an explorer rooted at external storage.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			fileItems.clear();
			savedFileItems.clear();

			explorer = new AndroidExplorer(this);
		}
		pathView.setText(explorer.getCurrentPath());
		adapter = new FileListener(this, fileItems, this);
		listView.setAdapter(adapter);
		if (pendingPosition != null) {
			// Posted so the restored position is applied after the list has laid out its rows.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelectionFromTop(pendingPosition.position, pendingPosition.offset);
				}
			});
		}
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter is refreshed on each scroll state change, for example when a fling
				// settles.
				adapter.refresh();
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		loadAds(R.id.adsFrame);
	}
	
	public FileListener getAdapter() {
		return adapter;
	}

	/**
	 * The map is split into two lists taken from the same HashMap, whose keySet and values iterate
	 * in matching order, so index i in each forms one pair. The first visible row and its top
	 * offset in pixels are saved, or null when the list has no rows.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppLog.log("AndroidExploreActivity", "onSaveInstanceState");
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(parentPositions.keySet());
		outState.putStringArrayList("mParentPositions.keySet", keys);
		ArrayList<ItemListPosition> values = new ArrayList<ItemListPosition>();
		values.addAll(parentPositions.values());
		outState.putParcelableArrayList("mParentPositions.values", values);
		outState.putParcelable("mExplorer", explorer);
		outState.putParcelableArrayList("mFileItems", fileItems);
		outState.putParcelableArrayList("mSavedFileItems", savedFileItems);
		outState.putParcelableArrayList("mSelectedPaths", selectedPaths);
		outState.putParcelable("mListView.visibleItem",
				listView.getChildAt(0) != null ? new ItemListPosition(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop()) : null);
	}

	/**
	 * The position map is rebuilt only when both lists exist and have equal length; otherwise the
	 * empty map from the field is kept. The explorer comes back without an Activity, hence
	 * setActivity right after it. The lists are reassigned here, so this must run before anything
	 * holds the old ones.
	 */
	private void restoreState(Bundle savedInstanceState) {
		AppLog.log("AndroidExploreActivity", "restoreInstanceState");
		ArrayList<String> keys = savedInstanceState.getStringArrayList("mParentPositions.keySet");
		ArrayList<ItemListPosition> values = savedInstanceState.getParcelableArrayList("mParentPositions.values");
		if (keys != null && values != null && keys.size() == values.size()) {
			parentPositions = new HashMap<String, ItemListPosition>();
			for (int i = 0, size = values.size(); i < size; i++) {
				parentPositions.put(keys.get(i), values.get(i));
			}
		}
		explorer = savedInstanceState.getParcelable("mExplorer");
		explorer.setActivity(this);
		fileItems = savedInstanceState.getParcelableArrayList("mFileItems");
		savedFileItems = savedInstanceState.getParcelableArrayList("mSavedFileItems");
		selectedPaths = savedInstanceState.getParcelableArrayList("mSelectedPaths");
		pendingPosition = savedInstanceState.getParcelable("mListView.visibleItem");
	}

	/**
	 * For each item the old state is read before saveState runs and is then made current, so the
	 * states from before the last mode switch are put back.
	 */
	private void onConnected() {
		for (int i = 0, size = fileItems.size(); i < size; i++) {
			FileItem f = fileItems.get(i);
			int curState = f.getOldState();
			f.saveState();
			f.setState(curState);
		}
	}

	/**
	 * The first item decides. If its old state is one of the selection states 2 or 3, onConnected
	 * swaps the saved and current states back; otherwise every item saves its state and becomes
	 * UNSELECTED_STATE. An empty list does nothing.
	 */
	public void toggleSelectAll() {
		if (fileItems.isEmpty()) {
			return;
		}
		FileItem f = fileItems.get(0);
		if (f.getOldState() == 2 || f.getOldState() == 3) {
			onConnected();
		} else {
			for (int i = 0, size = fileItems.size(); i < size; i++) {
				f = fileItems.get(i);
				f.saveState();
				f.setState(FileItem.UNSELECTED_STATE);
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Puts each item back to the state saved before the last switch, then redraws.
	 */
	public void cancelSelection() {
		onConnected();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Dot-prefixed file names count as hidden; an item without a file never does.
	 */
	private boolean isHidden(FileItem f) {
		if (f.getFile() != null) {
			String name = f.getFile().getName();
			if (name != null && name.startsWith(".")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds fileItems in place from savedFileItems, keeping hidden items only when show is
	 * true, and redraws. When savedFileItems is empty, nothing changes, including the displayed
	 * list.
	 */
	protected void handleFreeLimitCheck(boolean show) {
		showHidden = show;
		if (savedFileItems != null && savedFileItems.size() > 0) {
			fileItems.clear();
			
			if(showHidden) {
				fileItems.addAll(savedFileItems);
			} else {
				for(FileItem f : savedFileItems) {
					if(!isHidden(f)) {
						fileItems.add(f);
					}
				}
			}

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCredentialsReceived(String username, String password, String host, String path) {
	}

	@Override
	public void onDirectoryChanged(File newDir) {
		// The root shows as "/"; any other directory shows its full path.
		if (newDir.getName().equals("/")) {
			pathView.setText("/");
		} else {
			pathView.setText(newDir.getPath());
		}
	}

	@Override
	public void onFilesLoaded(List<FileItem> files) {
		ItemListPosition position = null;
		if (listView.getChildAt(0) != null) {
			// Save list position
			position = new ItemListPosition(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
		}

		// The full list is refreshed first and the hidden filter reapplied; the state changes
		// below act on the same FileItem objects, so they show in fileItems too.
		savedFileItems.clear();
		savedFileItems.addAll(files);
		handleFreeLimitCheck(showHidden);
		// A visible, unchecked toggle gives EXTRACT_STATE to items FileUtils.isSelectable accepts;
		// with the toggle hidden or absent, every item is set to NORMAL_STATE without saving its
		// previous state.
		if (toggleButton != null && toggleButton.getVisibility() == View.VISIBLE) {
			if (toggleButton.isChecked()) {
				// State 2 marks an item whose path is in selectedPaths and 3 any other item.
				for (FileItem f : files) {
					f.saveState();
					boolean selected = false;
					for (FileItem selectedItem : selectedPaths)
						selected |= selectedItem.getFile().getAbsolutePath().equals(f.getFile().getAbsolutePath());
					if (selected) {
						f.setState(FileItem.SELECTED_STATE);
					} else {
						f.setState(FileItem.UNSELECTED_STATE);
					}
				}
			} else {
				for (FileItem f : files) {
					f.saveState();
					if (FileUtils.isSelectable(f)) {
						f.setState(FileItem.EXTRACT_STATE);
					} else {
						f.setState(FileItem.NORMAL_STATE);
					}
				}
			}
		} else {
			for (FileItem f : files) {
				f.setState(FileItem.NORMAL_STATE);
			}
		}
		adapter.notifyDataSetChanged();
		adapter.refresh();

		// Example: at /sdcard scrolled to row 20, opening /sdcard/Music finds no entry, scrolls to
		// the top and stores row 20 under /sdcard; going back to /sdcard finds that entry, scrolls
		// to row 20 and removes it.
		final ItemListPosition savedPosition = parentPositions.get(explorer.getCurrentPath());
		AppLog.log("AndroidExploreActivity", "onExplored");
		if (savedPosition == null) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelectionFromTop(0, 0);
					AppLog.log("AndroidExploreActivity", " mListView.setSelectionFromTop(0, 0");
				}
			});
			if (position != null) {
				parentPositions.put(new File(explorer.getCurrentPath()).getParent(), position);
			}
		} else {
			// Top positions are saved in special hashmap so when we get back
			// here we can show the list
			// from previous position so we dont have to scroll through the
			// whole list
			parentPositions.remove(explorer.getCurrentPath());
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelectionFromTop(savedPosition.position, savedPosition.offset);
					AppLog.log("AndroidExploreActivity", "mListView.setSelectionFromTop(position.position, position.offset);");
				}
			});
		}

	}

	private long lastBackPressTime;

	@Override
	public void onBackPressed() {
		// A second press within 700 ms of the last one leaves the screen at once.
		if (lastBackPressTime + 700 > System.currentTimeMillis()) {
			super.onBackPressed();
			return;
		}
		lastBackPressTime = System.currentTimeMillis();
		// At "/" back leaves the screen; anywhere else the parent is listed on the thread pool,
		// with this activity as the task's listener.
		if (explorer.getCurrentPath().equalsIgnoreCase("/")) {
			super.onBackPressed();
		} else {
			// Go back up
			FileListTask task = new FileListTask(explorer, new File(explorer.getCurrentPath()).getParentFile(), this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Case-insensitive substring match on item names over savedFileItems, still hiding dot files
	 * unless showHidden is set; an empty filter keeps every visible item.
	 */
	private void filterFiles(String filter) {
		fileItems.clear();
		for (FileItem f : savedFileItems) {
			if(!showHidden && isHidden(f)) {
				continue;
			}
			if (f.getName().toLowerCase().contains(filter.toLowerCase())) {
				fileItems.add(f);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Called when modeText is tapped; it does nothing unless a subclass overrides it.
	 */
	protected void onModeClick(View v) {
		
	}
}
