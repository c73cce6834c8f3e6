/*
 * Browses the device's folders in a list and lets subclasses add a compress-selection or extract
 * mode. A FileListTask loads a folder with this activity as its listener. onLoaded replaces
 * savedFileItems, the full listing, and rebuilds fileItems, the subset left after the hidden-file
 * and search filters, which the adapter displays. parentPositions remembers where a folder was
 * scrolled when a child folder was opened, so going back can return there. The explorer, all lists
 * and the scroll position are written to the saved-instance bundle and read back before the
 * adapter is built.
 */
package com.belnorex;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnorex.crypto.FileUtils;
import com.belnorex.adapter.FileAdapter;
import com.belnorex.license.Logger;
import com.belnorex.model.FileItem;
import com.belnorex.model.ItemListPosition;
import com.belnorex.sync.BaseSyncActivity;
import com.belnorex.task.FileListTask;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AndroidExploreActivity extends BaseSyncActivity implements FileAdapter.FileListener,
		FileListTask.FileListListener
{

	protected TextView modeText;
	protected ToggleButton toggleButton;
    protected EditText searchEditText;
    protected ListView listView;
	protected AndroidExplorer explorer;
	protected FileAdapter adapter;
	/**
	 * Scroll position read back from the bundle; onCreate applies it once the list has laid out.
	 */
	private ItemListPosition savedPosition;
	/**
	 * When false, names starting with a dot are left out of fileItems, while savedFileItems still
	 * keeps them.
	 */
	protected boolean showHidden = false;
    protected View searchView;
    protected View closeSearchView;
    protected View searchLayout;
    protected TextView pathView;

    /**
     * Makes each item's old state its current one: getOldState is read before saveState is called,
     * and that value is then passed to setState.
     */
    private void restoreItemStates()
    {
        // Restore the previous states
        for (FileItem fileItem : fileItems)
        {
            int oldState = fileItem.getOldState();
            fileItem.saveState();
            fileItem.setState(oldState);// restore.
        }
    }

    /**
     * Called on every keystroke in the search box. Matching is a case-insensitive substring test
     * on the name, so an empty term shows every item that passes the hidden filter. The list is
     * cleared and refilled in place because the adapter holds this same ArrayList.
     */
    private void filterItems(String term) {
        fileItems.clear();
        for (FileItem item : savedFileItems) {
            if (!showHidden && isHiddenItem(item)) {
                continue;
            }

            if (item.getName().toLowerCase().contains(term.toLowerCase())) {
                fileItems.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Hidden means the file name starts with a dot, for example ".git"; an item with no file is
     * not treated as hidden.
     */
    private boolean isHiddenItem(FileItem item) {
        if (item.getFile() != null) {
            final String fileName = item.getFile().getName();
            if (fileName != null && fileName.startsWith(".")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keyed by folder path; each value is where that folder's list was scrolled when one of its
     * child folders was opened.
     */
    private HashMap<String, ItemListPosition> parentPositions = new HashMap<>();
	protected ArrayList<FileItem> fileItems = new ArrayList<>();
	/**
	 * fileItems is what the adapter shows, and savedFileItems is the last full listing it is
	 * rebuilt from. Entries in selectedPaths are matched to reloaded items by absolute path in
	 * onLoaded.
	 */
	protected ArrayList<FileItem> savedFileItems = new ArrayList<>();
	protected ArrayList<FileItem> selectedPaths = new ArrayList<>();

	public FileAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Besides the hidden toggle, this is called after search closes and after each load, to
	 * rebuild the visible list from the full listing without reloading the folder.
	 */
	protected void setShowHidden(boolean show) {
		this.showHidden = show;
		if(savedFileItems != null) {
			fileItems.clear();
			if(show)
			{
				fileItems.addAll(savedFileItems);
			} else
			{
				for(FileItem savedItem : savedFileItems) {
					if(!isHiddenItem(savedItem)) {
						fileItems.add(savedItem);
					}
				}
			}
			
			adapter.notifyDataSetChanged();
		}
	}
    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // Two presses within 700 ms leave the activity. For example, a press at 1000 ms after one
        // at 500 ms passes, since 500 + 700 > 1000; otherwise a single press goes up one folder.
        long time = System.currentTimeMillis();
        if (lastBackPressTime + 700 > time) {
            super.onBackPressed();
            return;
        }
        // The time is stored before the checks below, so the next press is measured from this one
        // whatever this press ends up doing.
        lastBackPressTime = time;

        // At the root there is no parent to load, so back behaves normally.
        if (explorer.getCurrentPath().equalsIgnoreCase("/")) {
            super.onBackPressed();
            return;
        }

        // Loads the parent folder in the background on the shared thread pool, with this activity
        // as the task's listener.
        new FileListTask(explorer, new File(explorer.getCurrentPath()).getParentFile(), this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each subclass supplies its layout; it must contain listView and pathView, which are used
     * unchecked, while the search, toggle and mode views are null-checked below.
     */
    protected abstract int getLayoutId();
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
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
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchLayout.setVisibility(View.VISIBLE);
                    if (toggleButton != null) {
                        toggleButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        if (closeSearchView != null) {
            closeSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchLayout.setVisibility(View.GONE);
                    if (toggleButton != null) {
                        toggleButton.setVisibility(View.VISIBLE);
                    }
                    // Closing search rebuilds the visible list from the full listing, which drops
                    // the search filter but leaves the text in the box.
                    setShowHidden(showHidden);
                }
            });
        }

        if (toggleButton != null) {
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked shows compress mode and calls toggleSelectAll; unchecked shows
                    // extract mode and puts each item's previous state back.
                    if (isChecked) {
                        modeText.setText(R.string.compress);
                        modeText.setTextColor(getResources().getColor(R.color.bg_path_view));
                        modeText.setBackgroundResource(R.drawable.button_selector);
                        toggleSelectAll();
                    } else {
                        modeText.setText(R.string.extract_text);
                        modeText.setTextColor(getResources().getColor(R.color.text_action_bar));
                        modeText.setBackgroundColor(Color.TRANSPARENT);
                        clearSelection();
                    }
                }
            });
        }

        if (modeText != null) {
            modeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onModeClicked(v);
                }
            });
        }

        if (searchEditText != null) {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterItems(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done filters with the trimmed text, and an empty term is ignored. Returning
                    // false leaves the action to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String searchTerm = searchEditText.getText().toString().trim();
                        if (searchTerm == null || searchTerm.length() <= 0) {
                            return false;
                        }
                        filterItems(searchTerm);
                    }
                    return false;
                }
            });
        }

        // On recreation the lists and explorer come from the bundle. This must happen before the
        // adapter below is made, because restoreInstanceState replaces the fileItems object the
        // adapter will hold.
        if (savedInstanceState != null)
        {
            restoreInstanceState(savedInstanceState);
        } else
        {
            fileItems.clear();
            savedFileItems.clear();
            // Initialize
            explorer = new AndroidExplorer(this);
        }
		
		this.pathView.setText(explorer.getCurrentPath());

		// The adapter keeps this list instance, so later changes are made in place with clear and
		// add rather than by assigning a new list.
		adapter = new FileAdapter(this, fileItems, this);
		listView.setAdapter(adapter);

        if (savedPosition != null)
        {
            // Posted so the scroll is applied after the list has laid out its rows.
            listView.post(new Runnable() {
                @Override
                public void run() {

                    listView.setSelectionFromTop(savedPosition.position, savedPosition.offset);
                }
            });
		}

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Rows are refreshed each time the scroll state changes, such as when scrolling
                // starts or stops.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible,
                                 int total) {

            }
        });
        onAdStatusChanged(R.id.adsFrame);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Logger.logDebug("AndroidExploreActivity", "onSaveInstanceState");
        // The HashMap is stored as two parallel lists. keySet and values of the same unchanged map
        // iterate in matching order, and restoreInstanceState pairs them again by index.
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(parentPositions.keySet());
        outState.putStringArrayList("mParentPositions.keySet", keys);
		
		ArrayList<ItemListPosition> values = new ArrayList<>();
        values.addAll(parentPositions.values());
		outState.putParcelableArrayList("mParentPositions.values", values);


        outState.putParcelable("mExplorer", explorer);
        outState.putParcelableArrayList("mFileItems", fileItems);
        outState.putParcelableArrayList("mSavedFileItems", savedFileItems);
        outState.putParcelableArrayList("mSelectedPaths", selectedPaths);
		ItemListPosition savedItem = null;
		// With no rows laid out, null is stored and no scroll position is restored later.
		if(listView.getChildAt(0) != null) {
			int position = listView.getFirstVisiblePosition();
			int offset = listView.getChildAt(0).getTop();
			savedItem = new ItemListPosition(position, offset);
		}
		
		outState.putParcelable("mListView.visibleItem", savedItem);
	}

    protected void onModeClicked(View v) {
    }

    public void toggleSelectAll() {
        if (fileItems.isEmpty()) {
            return;
        }
        FileItem firstItem = fileItems.get(0);
        // Only the first item is checked. If its old state is 2 or 3, every item gets its old
        // state back through restoreItemStates; otherwise every item records its state and becomes
        // unselected.
        boolean isToggledAll = firstItem.getOldState() == 2
                || firstItem.getOldState() == 3;
        if (isToggledAll) {
            restoreItemStates();
        } else {
            for (FileItem fileItem : fileItems) {
                fileItem.saveState();
                fileItem.setState(FileItem.UNSELECTED_STATE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void clearSelection() {
        restoreItemStates();
        adapter.notifyDataSetChanged();
    }

    private void restoreInstanceState(Bundle savedInstanceState)
	{
		Logger.logDebug("AndroidExploreActivity", "restoreInstanceState");
		ArrayList<String> positionKeys = savedInstanceState.getStringArrayList("mParentPositions.keySet");
		ArrayList<ItemListPosition> positionValues = savedInstanceState.getParcelableArrayList("mParentPositions.values");
		// The map is rebuilt only when both lists are present and equal in length; otherwise it
		// stays as initialised.
		if (positionKeys != null && positionValues != null
				&& positionKeys.size() == positionValues.size())
		{
            parentPositions = new HashMap<>();
			int size = positionValues.size();
			for (int i = 0; i < size; i++)
			{
				parentPositions.put(positionKeys.get(i), positionValues.get(i));
			}
		}
		
		explorer = savedInstanceState.getParcelable("mExplorer");
        // The explorer taken from the bundle is attached to this new activity instance.
        explorer.setActivity(this);

        // The field lists are replaced by the bundle's lists rather than refilled, which is why
        // the adapter must be created after this runs.
        fileItems = savedInstanceState.getParcelableArrayList("mFileItems");
        savedFileItems = savedInstanceState.getParcelableArrayList("mSavedFileItems");
        selectedPaths = savedInstanceState.getParcelableArrayList("mSelectedPaths");
		savedPosition = savedInstanceState.getParcelable("mListView.visibleItem");
	}
	
	@Override
	public void onTokenReceived(String token, String displayName, String email, String photoUrl)
	{
	}
	
	@Override
	public void onLoaded(List<FileItem> list)
	{
		// The outgoing folder's scroll position is captured before the lists change, so it can be
		// stored for returning to that folder.
		ItemListPosition oldPosition = null;
		if(listView.getChildAt(0) != null) {
            int position = listView.getFirstVisiblePosition();
            int offset = listView.getChildAt(0).getTop();
            oldPosition = new ItemListPosition(position, offset);
		}

		savedFileItems.clear();
		savedFileItems.addAll(list);
		
		setShowHidden(showHidden);

        if (toggleButton != null && toggleButton.getVisibility() == View.VISIBLE)
        {
            if (toggleButton.isChecked())
            {
                // States are set on the objects in list, which are the same objects now held in
                // savedFileItems and, when visible, in fileItems, so the adapter shows them.
                for (FileItem item : list)
                {
                    item.saveState();
                    // Selected items are matched by path, since a reload makes new FileItem objects.
                    boolean selected = false;
                    for (FileItem selectedItem : selectedPaths)
                        selected |= selectedItem.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath());
                    if (selected)
                    {
                        item.setState(FileItem.SELECTED_STATE);
                    } else
                    {
                        item.setState(FileItem.UNSELECTED_STATE);
                    }
                }
            } else
            {
                for (FileItem item : list)
                {
                    item.saveState();
                    // Outside select mode, archives get EXTRACT_STATE and other files NORMAL_STATE. When
                    // the toggle is hidden, for example during search, everything gets NORMAL_STATE.
                    if (FileUtils.isArchiveFile(item))
                    {
                        item.setState(FileItem.EXTRACT_STATE);
                    } else
                    {
                        item.setState(FileItem.NORMAL_STATE);
                    }
                }
            }
        } else {
            for (FileItem item : list) {
                item.setState(FileItem.NORMAL_STATE);
            }
        }

        adapter.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
		// If a position was stored for this folder, scroll back to it.
		final ItemListPosition parentPosition = parentPositions.get(explorer.getCurrentPath());
		Logger.logDebug("AndroidExploreActivity", "onExplored");
		// Worked case: at /sdcard scrolled to row 40, opening /sdcard/Music finds no entry, so the
		// list goes to the top and row 40 is stored under /sdcard. Going back to /sdcard finds
		// that entry, scrolls to row 40 and removes it.
		if (parentPosition == null)
		{
            listView.post(new Runnable() {
                @Override
                public void run() {

                    listView.setSelectionFromTop(0, 0);
                    Logger.logDebug("AndroidExploreActivity", " mListView.setSelectionFromTop(0, 0");
                }
            });

			if (oldPosition != null)
			{
				parentPositions.put(new File(explorer.getCurrentPath()).getParent(), oldPosition);
			}
		} else
		{
			// Each stored position is used once; a later visit starts at the top unless a child
			// folder is opened again first.
			parentPositions.remove(explorer.getCurrentPath());
            listView.post(new Runnable() {
                @Override
                public void run() {

                    listView.setSelectionFromTop(parentPosition.position, parentPosition.offset);
                    Logger.logDebug("AndroidExploreActivity", "mListView.setSelectionFromTop(position.position, position.offset);");
                }
            });
		}
	}
	
	@Override
	public void onLoading(File file)
	{
		// Shows the path of the folder being loaded before its listing arrives.
		if (file.getName().equals("/"))
		{
			this.pathView.setText("/");
		} else
		{
			this.pathView.setText(file.getPath());
		}
	}

}
