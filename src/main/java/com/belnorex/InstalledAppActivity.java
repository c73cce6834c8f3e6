/*
 * Lists launchable installed apps, lets the user filter them through a search box, and returns the
 * chosen app to the caller as an activity result. LoadAppsTask fetches the list in the background
 * and fills both allApps and filteredApps; the adapter is bound to filteredApps, which the search
 * listener rebuilds from allApps on each query change. A tap writes the app's icon to a file, puts
 * the app in the "installedApp" extra with RESULT_OK and finishes.
 */
package com.belnorex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.belnorex.adapter.InstalledAppAdapter;
import com.belnorex.crypto.FeedbackUtils;
import com.belnorex.crypto.FileUtils;
import com.belnorex.model.InstalledAppInfo;

import norvania.rarzip7ziptar.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppActivity extends BaseActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Full loaded list, the source every search filters from.
     */
    private List<InstalledAppInfo> allApps = new ArrayList<>();
    /**
     * The list the adapter shows, so list view positions index into it.
     */
    private List<InstalledAppInfo> filteredApps = new ArrayList<>();
    private InstalledAppAdapter adapter;
    private ListView appListView;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installed_apps);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.apps);
        }

        appListView = findViewById(R.id.listView);
        progressView = findViewById(R.id.progressBar);

        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the adapter built on filteredApps, so it must index
                // filteredApps, not allApps, once a search has narrowed the list.
                InstalledAppInfo app = filteredApps.get(position);
                app.writeIconToFile(InstalledAppActivity.this);
                Intent result = new Intent();
                result.putExtra("installedApp", app);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        new LoadAppsTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.installed_apps, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }
        return true;
    }

    /**
     * Static and holding only a WeakReference, so a pending load does not keep a finished activity
     * alive; each step quietly does nothing once the activity is gone.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, List<InstalledAppInfo>> {
        private WeakReference<InstalledAppActivity> activityRef;

        LoadAppsTask(InstalledAppActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            InstalledAppActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<InstalledAppInfo> doInBackground(Void... voids) {
            InstalledAppActivity activity = activityRef.get();
            if (activity != null) {
                // Runs on the background thread.
                return FileUtils.getLaunchableApps(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<InstalledAppInfo> files) {
            super.onPostExecute(files);
            InstalledAppActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressView.setVisibility(View.GONE);
                activity.allApps.clear();
                // A null or empty result leaves both lists empty, and the list view still gets an
                // adapter, just with no rows.
                if (files != null && files.size() > 0) {
                    activity.allApps.addAll(files);
                    activity.filteredApps.addAll(files);
                }
                // The adapter is created only here, so search input typed before the load finishes
                // is ignored by onQueryTextChange.
                activity.adapter = new InstalledAppAdapter(activity, activity.filteredApps);
                activity.appListView.setAdapter(activity.adapter);
            }
        }
    }

    // Filters the app list by name or package
    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            filteredApps.clear();
            // An empty query restores the full list.
            if (TextUtils.isEmpty(newText)) {
                filteredApps.addAll(allApps);
            } else {
                String keyword = FeedbackUtils.normalize(newText);
                for (InstalledAppInfo app : allApps) {
                    // The app name is normalized before matching, but the package name is compared
                    // as it is against the normalized keyword.
                    if (FeedbackUtils.normalize(app.appName).contains(keyword) || app.packName.contains(keyword)) {
                        filteredApps.add(app);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default close handling.
        return false;
    }
}
