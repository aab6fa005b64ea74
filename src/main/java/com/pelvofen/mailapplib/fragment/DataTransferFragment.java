/*
 * Lets the user choose which data categories to move between devices, then exports them to a file
 * on external storage and shares it, or imports a picked file. The chosen categories are kept as
 * bits in transferFlags. They are seeded from shared preferences on a fresh start, restored from
 * the saved bundle after recreation, and updated by clicks on list rows. The export and import
 * buttons first check the storage permission. Once it is granted, directly or through
 * onRequestPermissionsResult, they start an ExportTask or open a file picker whose result launches
 * an ImportTask. One task reference is kept in currentTask, which is cancelled before a
 * replacement import and on destroy.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.BackupTransfer;
import com.pelvofen.mailapplib.AppHelper;

import java.io.File;
import java.util.Locale;

/**
 * The list is fed by a MergeAdapter of fixed header and toggle views, so clicked rows are told
 * apart by view id rather than by data.
 */
public class DataTransferFragment extends android.support.v4.app.ListFragment {

    private static final String TAG = "DataTransferFragment";
    /**
     * Because this constant is true, the action-bar null check in onActivityCreated is skipped.
     */
    private static final boolean assertionsOff = true;
    private final com.commonsware.cwac.merge.MergeAdapter adapter = new com.commonsware.cwac.merge.MergeAdapter();
    /**
     * Kept only so setupOptions can tell a fresh start (null) from a recreation, where the flags
     * come from the bundle instead of preferences.
     */
    private Bundle savedState;
    /**
     * Bit set of categories to transfer: 2 for accounts, 4 for alerts, so both selected gives 6;
     * zero means nothing is selected and blocks export.
     */
    private int transferFlags;
    /**
     * The most recently started export or import; each task sets this back to null when it
     * finishes on the UI thread.
     */
    private AsyncTask<Void, Void, Void> currentTask;
    private SharedPreferences prefs;

    public DataTransferFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before setupOptions runs, since that method reads it to decide whether
        // to seed flags from preferences.
        savedState = savedInstanceState;
        if (savedInstanceState != null) {
            // Flags are restored before setupOptions so the checkboxes reflect the saved bits.
            restoreState(savedInstanceState);
        }
        // Must be set before setupOptions, which reads the per-category preferences through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(true);
        setupOptions();

        // An import_file argument starts an import at once, with no picker or permission check; an
        // empty path is ignored.
        Bundle args = getArguments();
        if (args != null && args.containsKey("import_file")) {
            String filePath = args.getString("import_file");
            if (!TextUtils.isEmpty(filePath)) {
                // Only a task that is not already cancelled is interrupted; the reference is
                // replaced in either case.
                if (currentTask != null && !currentTask.isCancelled()) {
                    currentTask.cancel(true);
                }
                currentTask = new ImportTask(filePath).execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_transfer, null);
        view.findViewById(R.id.btn_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Despite the name, this holds the permission check result, not a request code.
                int requestCode = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (requestCode != PackageManager.PERMISSION_GRANTED) {
                    final int PERMISSION_REQUEST = 128;
                    // Request code 128 routes the answer to exportAfterPermission via
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                } else {
                    startExport();
                }
            }
        });
        view.findViewById(R.id.btn_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int requestCode = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (requestCode != PackageManager.PERMISSION_GRANTED) {
                    final int PERMISSION_REQUEST = 129;
                    // Request code 129 routes the answer to importAfterPermission.
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                } else {
                    pickImportFile();
                }
            }
        });
        return view;
    }

    private void startExport() {
        // With no category bit set (flags 0) there is nothing to export, so the user is asked to
        // choose options instead.
        if (transferFlags != 0) {
            // The application context, not the activity, is handed to the background export.
            currentTask = new ExportTask(getActivity().getApplicationContext(), transferFlags).execute();
        } else {
            String msg = getString(R.string.choose_transfer_options);
            IntentHelper.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    private void pickImportFile() {
        try {
            // Asks an external file manager's pick-file action for a file; request code 21 is
            // matched again in onActivityResult.
            Intent intent = new Intent("com.estrongs.action.PICK_FILE");
            intent.putExtra("com.estrongs.intent.extra.TITLE", "Select File");
            startActivityForResult(intent, 21);
        } catch (ActivityNotFoundException e) {
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setData(Uri.parse("market://details?id=com.estrongs.android.pop"));
            startActivity(newIntent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
        android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (!assertionsOff && ab == null) {
            throw new AssertionError();
        }

        ab.setSubtitle(R.string.data_transfer);

        // A non-selectable spacer header shifts adapter positions by one, but clicks are matched
        // by view id, so the offset does not affect them.
        getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);
        // The header is added before the adapter is set, which older ListView versions require.
        setListAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the flags lets onCreate restore them instead of re-reading preferences after
        // recreation.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private void saveState(Bundle savedInstanceState) {
        // The key must match the one read in restoreState.
        savedInstanceState.putInt("mTransferWhat", transferFlags);
    }

    private void restoreState(Bundle savedInstanceState) {
        // A missing key yields 0, meaning no category is selected.
        transferFlags = savedInstanceState.getInt("mTransferWhat", 0);
    }

    @Override
    public void onDestroy() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the result
        // dialogs of a pending task are not shown.
        if (currentTask != null && !currentTask.isCancelled()) {
            currentTask.cancel(true);
        }

        final String state = Environment.getExternalStorageState();
        // The export file at the external storage root is only scheduled for deletion when the VM
        // exits, not removed now.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/export.ent");
        if (file.exists()) {
            file.deleteOnExit();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 21 matches the picker request from pickImportFile; other request codes are ignored here.
        if (requestCode == 21) {
            // A null data intent, as from a cancelled pick, is ignored silently, while a missing
            // URI shows an error.
            if (data != null) {
                Uri fileUri = data.getData();
                if (fileUri != null) {
                    String filePath = fileUri.getPath();
                    // Substring test in the default locale: "/sdcard/Export.ENT" passes,
                    // "/sdcard/a.zip" fails, and "/sdcard/Documents/a.zip" also passes because
                    // "Documents" contains "ent".
                    if (!TextUtils.isEmpty(filePath) && filePath.toLowerCase(Locale.getDefault()).contains("ent")) {
                        if (currentTask != null && !currentTask.isCancelled()) {
                            currentTask.cancel(true);
                        }
                        currentTask = new ImportTask(filePath).execute();
                    } else {
                        IntentHelper.showGenericError(getActivity());
                    }
                } else {
                    IntentHelper.showGenericError(getActivity());
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_transfer, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Checks are refreshed from preferences each time the menu is prepared, so they match what
        // the toggle methods last wrote.
        menu.findItem(R.id.menu_disable_encryption).setChecked(
                prefs.getBoolean("transfer_disable_encryption", false)
        );
        menu.findItem(R.id.menu_auto_backup).setChecked(
                prefs.getBoolean("transfer_auto_backup", false)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_disable_encryption) {
            toggleEncryption(item);
            return true;
        } else if (itemId == R.id.menu_auto_backup) {
            toggleAutoBackup(item);
            return true;
        } else if (itemId == android.R.id.home) {
            closeScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleEncryption(MenuItem item) {
        // Flips the shown state and persists it; within this class, ExportTask reads this
        // preference only to choose its progress message.
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        prefs.edit().putBoolean("transfer_disable_encryption", checked).apply();
    }

    private void toggleAutoBackup(MenuItem item) {
        // This class only stores and displays the auto-backup preference.
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        prefs.edit().putBoolean("transfer_auto_backup", checked).apply();
    }

    private void closeScreen() {
        getActivity().finish();
    }

    // transferFlags: bit 2 = accounts, bit 4 = alerts
    private void setupOptions() {
        // Rows are added in display order: section header, accounts toggle, alerts toggle, all
        // below the spacer added in onActivityCreated.
        adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), getString(R.string.data_transfer_options)));

        View typeView = null;
        CompoundButton chk = null;

        //accounts
        typeView = AppHelper.RowViews.createToggleRow(getActivity(), R.string.account_data);
        // onListItemClick matches on the view ids set here.
        typeView.setId(R.id.account_data);
        // The second argument marks the row as enabled, so clicks on it reach onListItemClick.
        adapter.addView(typeView, true);
        chk = (CompoundButton) typeView.findViewById(R.id.chk);
        // Preferences seed the bit only on a fresh start; after recreation restoreState has
        // already set the flags.
        if (savedState == null) {
            boolean prefVal = prefs.getBoolean("user_pref_transfer_accounts", false);
            if (prefVal) {
                transferFlags |= 2;
            }
        }
        // The checkbox mirrors the bit: flags 6 checks both rows, flags 4 checks only alerts.
        chk.setChecked((transferFlags & 2) == 2);

        //alerts
        typeView = AppHelper.RowViews.createToggleRow(getActivity(), R.string.alert_data);
        typeView.setId(R.id.alert_data);
        adapter.addView(typeView, true);
        chk = (CompoundButton) typeView.findViewById(R.id.chk);
        if (savedState == null) {
            boolean prefVal = prefs.getBoolean("user_pref_transfer_alerts", false);
            if (prefVal) {
                transferFlags |= 4;
            }
        }
        chk.setChecked((transferFlags & 4) == 4);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Only the two toggle rows react; clicks on headers fall through with no effect.
        final int viewId = view.getId();
        if (viewId == R.id.account_data) {
            toggleAccounts(view);
        } else if (viewId == R.id.alert_data) {
            toggleAlerts(view);
        }
        super.onListItemClick(listView, view, position, viewId);
    }

    private void toggleAccounts(View view) {
        CompoundButton chk = (CompoundButton) view.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        chk.setChecked(checked);
        // Sets or clears bit 2; starting from 6, unchecking gives 6 & ~2 = 4.
        if (checked) {
            transferFlags |= 2;
        } else {
            transferFlags &= ~2;
        }
        // The choice is persisted so the next fresh start seeds the same bit.
        prefs.edit().putBoolean("user_pref_transfer_accounts", checked).apply();
    }

    private void toggleAlerts(View view) {
        CompoundButton chk = (CompoundButton) view.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        chk.setChecked(checked);
        // Bit 4; starting from 2, checking gives 2 | 4 = 6.
        if (checked) {
            transferFlags |= 4;
        } else {
            transferFlags &= ~4;
        }
        prefs.edit().putBoolean("user_pref_transfer_alerts", checked).apply();
    }

    /**
     * Single-button informational dialog used for import outcomes.
     */
    private void showDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shown for the two import results that the code comments mark as an older or a newer file;
     * older picks the older-file message, otherwise the newer-file message is shown.
     */
    private void showExportWarning(boolean older, final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(R.string.warning);
        if (older) {
            alertDialog.setMessage(getString(R.string.warning_export_file_old));
        } else {
            alertDialog.setMessage(getString(R.string.warning_export_file_new));
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.proceed),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Proceed starts a new ImportTask on the same path; the finished import
                        // has already set currentTask to null by this point.
                        currentTask = new ImportTask(path).execute();
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    // Permission results: 128 = export (write storage), 129 = import (read storage)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored.
        switch (requestCode) {
            case 128:
                exportAfterPermission(grantResults);
                break;
            case 129:
                importAfterPermission(grantResults);
                break;
        }
    }

    private void exportAfterPermission(int[] grantResults) {
        // An empty results array, which the platform delivers when the request is interrupted,
        // counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startExport();
        } else {
            String msg = getString(R.string.permission_denied);
            IntentHelper.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    private void importAfterPermission(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImportFile();
        } else {
            String msg = getString(R.string.disabled);
            IntentHelper.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs the export off the UI thread behind a non-cancelable progress dialog, then offers the
     * written file through a share chooser.
     */
    class ExportTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private final Context context;

        @Override
        protected Void doInBackground(Void... args) {
            // Runs on a background thread and returns null; the only outcome is the file on disk.
            return exportData(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            shareExportFile(result);
        }

        /**
         * Writes the flags into the enclosing fragment's field, not a task field; exportData later
         * reads that same field.
         */
        ExportTask(Context context, int transferWhat) {
            this.context = context;
            transferFlags = transferWhat;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.transfer_data_title);
            // The encryption preference only selects which progress message is shown here.
            if (!prefs.getBoolean("transfer_disable_encryption", false)) {
                progressDialog.setMessage(getActivity().getString(R.string.transfer_data_message));
            } else {
                progressDialog.setMessage(getActivity().getString(R.string.transfer_data_plain_message));
            }

            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Void exportData(Void... args) {
            try {
                // Fixed 2.5-second pause before exporting; an interrupt is only logged and the
                // export continues.
                Thread.sleep(2500);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // shareExportFile then looks for the result at export.ent on the external storage
            // root.
            BackupTransfer.exportData(context, transferFlags);
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute.
         */
        protected void shareExportFile(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            //share export file
            Intent enterpriseShareIntent = new Intent(Intent.ACTION_SEND);
            enterpriseShareIntent.setType("text/plain");

            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/export.ent");
            // A missing file is only logged; the share intent is still sent and points at it.
            if (!file.exists()) {
                Log.w(TAG, "Transfer file does not exist");
            }

            enterpriseShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            enterpriseShareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_transfer_file));
            enterpriseShareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_transfer_file));
            startActivity(Intent.createChooser(enterpriseShareIntent, getString(R.string.send_transfer_file)));

            // Clearing the reference lets onDestroy skip cancelling a task that has already
            // finished.
            currentTask = null;
        }
    }

    /**
     * Imports a file path in the background; the int that BackupTransfer.importData returns
     * decides which dialog follows.
     */
    class ImportTask extends AsyncTask<Void, Void, Void> {

        private final String filePath;
        private ProgressDialog progressDialog;
        private int resultCode;
        /**
         * Taken on the UI thread in onPreExecute so the background work never calls getActivity.
         */
        private Context appContext;

        @Override
        protected Void doInBackground(Void... args) {
            return importFile(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            showImportResult(result);
        }

        ImportTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.import_data_title);
            progressDialog.setMessage(getActivity().getString(R.string.import_data_message));
            // Read while onPreExecute runs on the UI thread with the fragment still attached.
            appContext = getActivity().getApplicationContext();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Void importFile(Void... args) {
            try {
                // Fixed one-second pause before importing.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Kept in a field because the task's Void result carries nothing; showImportResult
            // reads it on the UI thread.
            resultCode = BackupTransfer.importData(appContext, filePath);
            return null;
        }

        protected void showImportResult(Void result) {
            // If the activity is gone or finishing, no dialog is shown and currentTask keeps
            // pointing at this task.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            super.onPostExecute(result);
            progressDialog.dismiss();


            // 0 and 3 both use the success title, 3 with the load-failure message; 2 and 4 offer a
            // re-import through showExportWarning; any other value shows the failure dialog.
            if (resultCode == 0) {
                showDialog(getString(R.string.import_success_title), getString(R.string.import_success_message));
            } else if (resultCode == 3) {
                showDialog(getString(R.string.import_success_title), getString(R.string.import_fail_load));
            } else if (resultCode == 2) {
                //an older file
                showExportWarning(true, filePath);
            } else if (resultCode == 4) {
                //a newer file
                showExportWarning(false, filePath);
            } else {
                showDialog(getString(R.string.import_fail_title), getString(R.string.import_fail_message));
            }

            // Clearing the reference marks that no transfer is running.
            currentTask = null;
        }
    }
}
