/*
 * Shows the recent log in a list, adds new lines at the top as they arrive, and offers menu
 * actions to email, lock, clear and configure the log. LoadLogTask reads Logger.getRecent off the
 * main thread, fills the adapter, and registers logListener unless the view is locked. The
 * listener then inserts each new line at position 0 on the UI thread. The lock flag survives
 * recreation through the saved state bundle. Turning on logging to a file may first request
 * storage permission. The maximum file size is edited in a numeric TextDialog whose listener
 * writes the preference.
 */
package com.pelvofen.mailapplib.fragment;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.device.DeviceIdentifier;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.logging.Logger;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class LogFragment extends android.support.v4.app.ListFragment {
    private static final String TAG = "LogFragment";
    /**
     * Each message this handler processes logs a fixed debug line and posts another empty message
     * 4000 ms later, so once started it repeats every four seconds.
     */
    private final LogHandler handler = new LogHandler();
    /**
     * When true, new log lines are not pushed into the list. The options menu shows the unlock
     * icon and title while this is true.
     */
    private boolean locked = false;
    /**
     * Written by LoadLogTask on its background thread. It is read by updateLogView and by
     * buildLogText, which uses at most its first 75 entries.
     */
    private List<String> logLines;

    private AsyncTask<Void, Void, Void> loadTask;

    private LogAdapter logAdapter;
    private final LogListener logListener = new LogListener();
    private android.support.v4.app.DialogFragment maxFileSizeDialog;
    private final MaxFileSizeListener maxFileSizeListener = new MaxFileSizeListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always call the superclass so it can restore the view hierarchy
        if (savedInstanceState != null) {
            // The lock state is restored here, before the options menu is created, so
            // onCreateOptionsMenu shows the correct lock item.
            restoreLockState(savedInstanceState);
        }
        // The adapter owns its own Vector, so clearing or adding to it does not touch the list
        // returned by Logger.
        logAdapter = new LogAdapter(getActivity(), new Vector());
        setHasOptionsMenu(true);
        Logger.debug(TAG, "create logger view: Verbose on");
    }

    @Override
    public void onPause() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        saveLockState(state);
    }

    private void saveLockState(Bundle state) {
        state.putBoolean("mLocked", locked);
    }

    private void restoreLockState(Bundle state) {
        locked = state.getBoolean("mLocked", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a load still running, then unregisters the listener so Logger stops calling
        // onLog after the fragment is destroyed.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        Logger.removeListener(logListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(R.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        assert ab != null;
        ab.setSubtitle(R.string.view_log);
        // The spacer header is not selectable and is added before setListAdapter. The list then
        // has one row ahead of the log lines.
        getListView().addHeaderView(RowViews.createSpaceRow(getActivity()), null, false);
        setListAdapter(logAdapter);
        getListView().setSelector(android.R.color.transparent);
        // The load starts as soon as the list is ready. Its completion replaces the adapter
        // contents.
        loadTask = new LoadLogTask().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_log, menu);
        // Only the locked case is adjusted here. toggleLock later reads the item's title to tell
        // which state is shown.
        if (locked) {
            MenuItem item = menu.findItem(R.id.menu_lock);
            item.setIcon(R.drawable.ic_menu_lock);
            item.setTitle(R.string.menu_unlock);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateVerboseItem(menu);
        updateLogDetailsItem(menu);
        updateLogToFileItem(menu);
    }

    private void updateVerboseItem(Menu menu) {
        // init verbose menu item
        int level = Logger.getLevel(getActivity());
        MenuItem item = menu.findItem(R.id.menu_verbose);
        // Only level 0 counts as verbose; any other level shows the item unchecked.
        if (level == 0) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }
    }

    private void updateLogDetailsItem(Menu menu) {
        boolean enabled = Logger.isMsgDetails();
        MenuItem item = menu.findItem(R.id.menu_log_msg_details);
        if (enabled) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }
    }

    private void updateLogToFileItem(Menu menu) {
        Context context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = prefs.getBoolean("log_file", false);
        MenuItem item = menu.findItem(R.id.menu_log_to_file);
        item.setChecked(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goBack();
            return true;
        } else if (id == R.id.menu_email) {
            emailLog();
            return true;
        } else if (id == R.id.menu_lock) {
            toggleLock(item);
            return true;
        } else if (id == R.id.menu_clear) {
            clearLog();
            return true;
        } else if (id == R.id.menu_verbose) {
            toggleVerbose(item);
            return true;
        } else if (id == R.id.menu_log_msg_details) {
            toggleLogDetails(item);
            return true;
        } else if (id == R.id.menu_delete_log_file) {
            deleteLogFile();
        } else if (id == R.id.menu_log_to_file) {
            toggleLogToFile(item);
        } else if (id == R.id.menu_max_file_size) {
            chooseMaxFileSize();
        }
        return super.onOptionsItemSelected(item);
    }

    private void goBack() {
        getActivity().finish();
    }

    private void emailLog() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConstants.supportEmail});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_email_subject));
        i.putExtra(Intent.EXTRA_TEXT, buildLogText());
        i.setType("text/plain");
        String logFilePath = Logger.getLogFilePath();
        if (TextUtils.isEmpty(logFilePath)) {
            Log.i(TAG, "log file name not available");
        } else {
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                Logger.info(TAG, "Warning log file does not exist");
            } else {
                Uri uri = Uri.parse("file://" + logFilePath);
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }
        startActivity(Intent.createChooser(i, "Send Email")); // todo make string resource
    }

    private void toggleLock(MenuItem item) {
        // The current state is read from the item's title. A title equal to menu_lock means the
        // view is unlocked and is about to lock.
        if (item.getTitle().equals(getString(R.string.menu_lock))) {
            locked = true;
            item.setIcon(R.drawable.ic_menu_lock);
            item.setTitle(R.string.menu_unlock);
            // Locking only stops updates, and the lines already shown stay in the list.
            Logger.removeListener(logListener);
        } else {
            locked = false;
            item.setIcon(R.drawable.ic_menu_unlock);
            item.setTitle(R.string.menu_lock);
            // On unlock the listener is removed and then handed to Logger again by the reload's
            // getRecent call.
            Logger.removeListener(logListener);
            loadTask = new LoadLogTask().execute();
        }
    }

    private void clearLog() {
        // Clears both Logger's recent lines and the adapter, but logLines keeps whatever it last
        // loaded until the next reload.
        Logger.clearRecent();
        logAdapter.clear();
    }

    private void toggleVerbose(MenuItem item) {
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            // Checked sets level 0 and unchecked sets level 100. Each message is logged after the
            // change, so "Verbose on" is written under the new level.
            Logger.setLevel(getActivity(), 0);
            Logger.debug(TAG, "Verbose on");
        } else {
            Logger.setLevel(getActivity(), 100);
            Logger.info(TAG, "Verbose off");
        }
    }

    private void toggleLogDetails(MenuItem item) {
        boolean logDetails = !item.isChecked();
        item.setChecked(logDetails);
        if (logDetails) {
            Logger.setMsgDetails(getActivity(), true);
            Logger.debug(TAG, "Log msg details ON");
        } else {
            Logger.setMsgDetails(getActivity(), false);
            Logger.info(TAG, "Log msg details OFF");
        }
    }

    private void deleteLogFile() {
        Logger.info(TAG, "Deleting Log File");
        if (Logger.deleteLogFile()) {
            Log.i(TAG, "Delete Successful");
        }
    }

    private void toggleLogToFile(MenuItem item) {
        Logger.info(TAG, "Log To File");
        // The checkmark flips before permission is known. If the request is denied, log_file stays
        // false and onPrepareOptionsMenu unchecks the item the next time the menu opens.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            // check permissions
            int permission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                enableLogToFile();
            } else {
                // request permission
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 129);
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.edit().putBoolean("log_file", false).apply();
            Logger.info(TAG, "Log to File: OFF");
        }
    }

    private void enableLogToFile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putBoolean("log_file", true).apply();
        Logger.info(TAG, "Log to File: ON");
    }

    private void chooseMaxFileSize() {
        Logger.info(TAG, "Log To File");
        Context context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 10 when unset. The number is passed to the dialog as its initial text.
        int value = prefs.getInt("log_file_max_size", 10);
        String text = value + "";
        showMaxFileSizeDialog(getString(R.string.max_file_size_mb), text, maxFileSizeListener);
    }

    @SuppressLint("StringFormatMatches")
    private String buildLogText() {
        StringBuilder sb = new StringBuilder();
        Context context = getActivity();
        String deviceUuid = DeviceIdentifier.getUniqueId(context.getApplicationContext());
        // The device id is substituted into the device_uuid format string and starts the body.
        sb.append(String.format(getString(R.string.device_uuid), deviceUuid));

        String version = "";
        try {
            // If the package lookup throws, the version block stays empty and only the exception
            // message is logged.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = info.versionName;
            version = String.format(getString(R.string.version), getString(R.string.app_name), versionName);
            version = "\n\n" + version;
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
        }

        String device = "\n\nDevice: " + Build.DEVICE + ", Model: " + Build.MODEL + ", SDK: " + Build.VERSION.SDK_INT + "\n\n";

        sb.append(version);
        sb.append(device);
        sb.append(getString(R.string.log) + ":\n\n");

        if (logLines != null) {
            // Caps the body at the first 75 lines, so 200 loaded lines give 75 and 30 give 30.
            // Nothing is added if no load has finished yet.
            int loop = logLines.size() < 75 ? logLines.size() : 75;
            for (int i = 0; i < loop; i++) {
                sb.append(logLines.get(i));
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    @SuppressLint("CommitTransaction")
    private void showMaxFileSizeDialog(String title, String text, TextDialog.TextListener listener) {
        // Closes any earlier size dialog before a new one is created.
        dismissMaxFileSizeDialog();
        android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        maxFileSizeDialog = TextDialog.newInstance(listener);

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("text", text);
        bundle.putString("hint", "");
        // Requests a number keyboard. MaxFileSizeListener still checks the text itself.
        bundle.putInt("type", InputType.TYPE_CLASS_NUMBER);

        maxFileSizeDialog.setArguments(bundle);
        try {
            // show(ft, tag) commits the transaction itself. A failure, such as showing after state
            // was saved, is only logged.
            maxFileSizeDialog.show(ft, "max_file_size_dialog");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void dismissMaxFileSizeDialog() {
        if (maxFileSizeDialog != null) {
            try {
                maxFileSizeDialog.dismiss();
                maxFileSizeDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 129:
                handleStoragePermission(grantResults);
                break;
        }
    }

    private void handleStoragePermission(int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, is treated the same as
        // a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableLogToFile();
        } else {
            String msg = getString(R.string.disabled);
            IntentHelper.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    class LogAdapter extends ArrayAdapter<String> {
        LogAdapter(Context context, List<String> logLines) {
            // Resource id 0 is never used for inflation, because getView inflates row_log_text
            // itself.
            super(context, 0, logLines);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An existing row view is reused when the list offers one, and only its text is
            // replaced.
            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.row_log_text, parent, false);
            }
            TextView line = (TextView) convertView.findViewById(R.id.txt);
            String logLine = getItem(position);
            // in case long line is logged
            line.setMaxLines(5);
            line.setText(logLine);

            return convertView;
        }
    }

    private static class LogHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("LogActivity", "this is some pretty long text that I'm logging.\r\nLet's see what happens");
            sendEmptyMessageDelayed(0, 4000);
        }
    }

    private class LogListener implements Logger.Listener {
        @Override
        public void onLog(final String logged) {
            // onLog may be called off the main thread. The adapter is changed only inside
            // runOnUiThread, and new lines go to index 0 so the newest appears first.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logAdapter.insert(logged, 0);
                    logAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private class LoadLogTask extends AsyncTask<Void, Void, Void> {
        protected Void loadLogLines(Void... params) {
            // Only an unlocked view registers logListener. A locked view fetches a snapshot with a
            // null listener, so no updates follow.
            if (!locked) {
                logLines = Logger.getRecent(logListener);
            } else {
                logLines = Logger.getRecent(null);
            }
            return null;
        }

        protected void updateLogView(Void aVoid) {
            // Replaces the adapter contents entirely with the lines just loaded. Lines from
            // earlier loads or from the listener are dropped.
            logAdapter.clear();
            for (String line : logLines) {
                logAdapter.add(line);
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateLogView(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadLogLines(params);
        }
    }

    private class MaxFileSizeListener implements TextDialog.TextListener {
        @Override
        public void onTextEntered(android.support.v4.app.DialogFragment dialog, String text) {
            // validate value entered
            if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                try {
                    prefs.edit().putInt("log_file_max_size", Integer.parseInt(text)).apply();
                } catch (NumberFormatException e) {
                    // A digit string too large for an int, for example "99999999999", makes
                    // parseInt throw. The toast is shown and the method returns early, leaving the
                    // dialog open.
                    IntentHelper.showToast(getActivity(), getString(R.string.invalid_number), Toast.LENGTH_SHORT);
                    return;
                }
            }
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The reference is cleared in both the save and cancel paths, so the next
            // dismissMaxFileSizeDialog call has nothing to close.
            maxFileSizeDialog = null;
        }

        @Override
        public void onCancel(android.support.v4.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            maxFileSizeDialog = null;
        }
    }
}
