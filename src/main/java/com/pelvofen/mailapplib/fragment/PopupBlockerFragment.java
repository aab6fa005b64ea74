/*
 * Lists the installed email clients or SMS apps, chosen by the "type" argument, with a toggle on
 * each row, and saves the package names toggled on as the string set "popup_blocker_list" in the
 * default shared preferences. onCreate loads that set into a mutable copy and may send the user to
 * the usage-access settings screen. onActivityCreated starts AppLoaderTask, which queries the apps
 * off the UI thread. On the UI thread it then wraps them in AppListAdapter inside a MergeAdapter
 * with footer rows, and replaces the progress view with the list. Row clicks flip the toggle and
 * write the whole set back, but only when IapManager reports feature 5 unlocked.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("ALL")
public class PopupBlockerFragment extends AdDialogFragment {
    private static final String TAG = "PopupBlockerFragment";

    private View progressView;
    private View listLayout;
    private ListView listView;
    /**
     * 0 selects email clients and any other value selects SMS apps; it stays 0 when there are no
     * arguments or no "type" key.
     */
    private int appListType;
    private SharedPreferences prefs;
    /**
     * Mutable copy of the saved set. Every row bind reads its toggle state from here, and
     * blockPackage/unblockPackage write the whole set back after each change.
     */
    private Set<String> blockedPackages;

    /**
     * The app adapter is the first piece added, so list positions of app rows equal adapter
     * positions; the click handler relies on this when it passes the list index straight to
     * adapter.getItem.
     */
    private final com.commonsware.cwac.merge.MergeAdapter adapters = new com.commonsware.cwac.merge.MergeAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(0, 0);
        final Bundle arguments = getArguments();
        if (arguments != null)
            appListType = arguments.getInt("type", 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        blockedPackages = prefs.getStringSet("popup_blocker_list", null);
        if (blockedPackages == null) {
            blockedPackages = new HashSet<>();
        } else {
            // The set returned by the preferences must not be modified in place
            blockedPackages = new HashSet<>(blockedPackages);
        }

        setHasOptionsMenu(true);

        // True only on API 21 and up when the usage-stats op is not allowed. The check runs on
        // every onCreate, so the settings screen opens again each time the fragment is created
        // until access is granted.
        if (needsUsageAccess()) {
            requestUsageAccess();
            IntentHelper.showToast(getActivity(), "Need permission to determine foreground app", Toast.LENGTH_LONG);
        }

        // The host must be an AppCompatActivity or this cast throws; a missing action bar just
        // skips the subtitle.
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.popup_blocker);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handle is kept so onDestroy can cancel a load that is still running;
        // showInstalledApps clears it once the list is shown.
        loadTask = new AppLoaderTask().execute();
    }

    private AsyncTask<Void, Void, Void> loadTask;

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background query. The try block means a failure here
        // still reaches super.onDestroy.
        try {
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
                loadTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_popup_blocker, container, false);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listLayout = rootView.findViewById(R.id.lst_lyt);
        // The list stays hidden and the progress layout visible until showInstalledApps swaps
        // them.
        listLayout.setVisibility(View.GONE);
        progressView = rootView.findViewById(R.id.prb_lyt);
        progressView.setVisibility(View.VISIBLE);

        // Disable selected item highlighting
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                ToggleButton tb = (ToggleButton) v.findViewById(R.id.chk);
                // The new state is the inverse of the current toggle. The toggle is only updated
                // inside the unlock branch, so a locked user sees no change and gets the upgrade
                // prompt instead.
                boolean checked = !tb.isChecked();
                IapManager iapManager = new IapManager(getActivity().getApplicationContext());
                if (iapManager.isFeatureUnlocked(5)) {
                    // i indexes the merged list. The footer rows were added disabled, so clicks
                    // only arrive for app rows, whose positions match the app adapter.
                    ResolveInfo ri = adapter.getItem(i);
                    if (ri != null) {
                        String packageName = ri.activityInfo.packageName;
                        if (checked) {
                            blockPackage(packageName);
                        } else {
                            unblockPackage(packageName);
                        }
                    }
                    tb.setChecked(checked);
                } else {
                    iapManager.showUpgradePrompt(getActivity(), IapManager.UPGRADE_ITEM);
                }
            }
        });

        return rootView;
    }

    /**
     * Persists the whole set with apply() on every call, even when the package was already
     * present, so preferences always mirror blockedPackages.
     */
    private void blockPackage(String packageName) {
        if (!blockedPackages.contains(packageName))
            blockedPackages.add(packageName);
        prefs.edit().putStringSet("popup_blocker_list", blockedPackages).apply();
    }

    /**
     * Mirrors blockPackage: removing a package that is not in the set still rewrites the unchanged
     * set.
     */
    private void unblockPackage(String packageName) {
        if (blockedPackages.contains(packageName))
            blockedPackages.remove(packageName);
        prefs.edit().putStringSet("popup_blocker_list", blockedPackages).apply();
    }

    private AppListAdapter adapter;

    /**
     * The results travel through the installedApps field rather than the Void result:
     * doInBackground fills it and onPostExecute reads it.
     */
    private class AppLoaderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return loadInstalledApps(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showInstalledApps(result);
        }

        /**
         * Any exception from the query leaves an empty list. showInstalledApps then still runs and
         * shows only the footer rows.
         */
        protected Void loadInstalledApps(Void... params) {
            try {
                if (appListType == 0) {
                    installedApps = AppHelper.queryEmailClients(getActivity().getApplicationContext(), false);
                } else {
                    installedApps = AppHelper.querySmsApps(getActivity().getApplicationContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "Android platform defect: Package manager cannot retrieve installed apps. Too many apps? [Note: Fixed in Android 5.1]");
                installedApps = new ArrayList<>();
            }
            return null;
        }

        protected void showInstalledApps(Void result) {
            // Abort if activity is finishing
            if (getActivity().isFinishing()) {
                return;
            }

            // Order matters: the app adapter first, then a spacer, the footer text and another
            // spacer, all disabled, so they never receive clicks.
            adapter = new AppListAdapter(getActivity(), installedApps);
            adapters.addAdapter(adapter);
            adapters.addView(AppHelper.RowViews.createSpaceRow(getActivity()), false);
            adapters.addView(AppHelper.RowViews.createFooterView(getActivity(), R.string.popup_blocker_footer), false);
            adapters.addView(AppHelper.RowViews.createSpaceRow(getActivity()), false);

            listView.setAdapter(adapters);
            listLayout.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            // Cleared so that onDestroy does not try to cancel a task that has already finished.
            loadTask = null;
        }
    }

    private List<ResolveInfo> installedApps;

    /**
     * Renders each ResolveInfo as icon, label and toggle. Toggle state is recomputed from
     * blockedPackages on every bind, so recycled rows never keep another app's state.
     */
    public class AppListAdapter extends ArrayAdapter<ResolveInfo> {

        public AppListAdapter(Context context, List<ResolveInfo> objects) {
            super(context, R.layout.row_icon_text, objects);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled row is reused as is; only new rows are inflated, from this checkbox
                // layout rather than the layout passed to the constructor.
                v = vi.inflate(R.layout.row_icon_checkbox, null);
            }

            ResolveInfo ri = getItem(position);
            PackageManager pm = v.getContext().getPackageManager();
            Context c = v.getContext();

            Drawable d = null;
            try {
                if (ri != null)
                    d = ri.activityInfo.loadIcon(pm);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing or failed activity icon falls back to the app's own launcher icon.
            if (d == null) {
                try {
                    d = android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_launcher);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.img);
            imageView.setImageDrawable(d);

            TextView textView = (TextView) v.findViewById(R.id.txt);
            // The label comes from AppHelper.getAppLabel. If that returns null, the package name
            // is shown, except the package name "None", which shows the prompt_me string. A null
            // item shows empty text.
            String twoLine = "";
            if (ri != null) {
                twoLine = AppHelper.getAppLabel(getActivity(), ri.activityInfo.packageName);
                if (twoLine == null && !TextUtils.isEmpty(ri.activityInfo.packageName)) {
                    if (ri.activityInfo.packageName.equals("None")) {
                        twoLine = c.getString(R.string.prompt_me);
                    } else {
                        twoLine = ri.activityInfo.packageName;
                    }
                }
            }
            textView.setText(twoLine);

            // Checked when the app is in the block list
            ToggleButton toggleButton = ((ToggleButton) v.findViewById(R.id.chk));
            if (ri != null) {
                toggleButton.setChecked(blockedPackages != null && blockedPackages.contains(ri.activityInfo.packageName));
            } else {
                toggleButton.setChecked(false);
            }
            return v;
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void closeActivity() {
        getActivity().finish();
    }

    /**
     * Usage-access settings only exist on API 21+, and the short-circuit means
     * hasUsageStatsPermission is only called there.
     */
    private boolean needsUsageAccess() {
        // Usage access settings exist from API 21 on
        boolean usageAccessSettingsExists = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

        if (usageAccessSettingsExists && !hasUsageStatsPermission(getActivity())) {
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestUsageAccess() {
        if (!hasUsageStatsPermission(getActivity())) {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Checks the usage-stats op for this app's own uid and package without throwing. Only
     * MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED count as not granted.
     */
    @TargetApi(19)
    private boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
