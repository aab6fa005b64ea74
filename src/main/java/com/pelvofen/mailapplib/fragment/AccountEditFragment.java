/*
 * Edits one mail account as a list of setting rows and stores it through the MailProvider account
 * and folder URIs. A new account is first inserted as a hidden placeholder row, with a primary
 * folder row, so folders can be tied to its id; onDestroy deletes that row unless saveAccount has
 * cleared the hidden flag. Each clickable row carries an R.id that onListItemClick maps to a
 * dialog or toggle, and each dialog listener writes the value into the shared AccountModel, sets
 * model.modified and updates the row's preview. Connection checks run in AsyncTasks that set
 * verified, may sync the folder table with the server and may call saveAccount; token sign-in
 * first fetches a token through AccountManager, with pendingOperation naming the step to run when
 * it arrives. The model survives recreation as a Parcelable in the saved state, and dialog
 * listeners are reattached by fragment tag.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.crypto.StringCipher;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.BackupTransfer;
import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.GMailHelpActivity;
import com.pelvofen.mailapplib.adapter.AnimatedListAdapter;
import com.pelvofen.mailapplib.dialog.CheckIntervalDialog;
import com.pelvofen.mailapplib.dialog.ClientListDialog;
import com.pelvofen.mailapplib.dialog.FolderPickerDialog;
import com.pelvofen.mailapplib.dialog.IconPickerDialog;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.Folder;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "AccountEditFragment";
    /**
     * Passed as the key argument to every StringCipher.encrypt call in buildAccountValues and
     * every StringCipher.decrypt call in loadAccountFromDb, so the user name, password and email
     * columns written by one are read back by the other with the same value.
     */
    private static final String SEED = "CIPHER_SEED_PLACEHOLDER";
    /**
     * Static, so every instance shares one reference; each onCreate reassigns it from the
     * application context, and addIconRow reads the fallback icon id from it when the account has
     * none (icon -1).
     */
    private static SharedPreferences preferences;
    /**
     * Loader id used with the activity's support LoaderManager for the folder cursor; it is the
     * identity hash of another fragment class, so it is stable only within one process and must
     * not collide with other loaders the same activity starts.
     */
    private static final int accountLoaderId = AccountFragment.class.hashCode();
    /**
     * Set by saveAccount after a successful save and consumed by onLoadFinished: when an archive
     * or spam folder is detected by name after a save, the account row is rewritten once through
     * updateAccountValues and the flag is cleared.
     */
    private boolean folderUpdatePending = false;

    /**
     * Mutable state of the account being edited: every dialog listener, menu toggle and check task
     * reads and writes this one object, buildAccountValues turns it into provider columns, and it
     * is parceled into the saved state so edits survive activity recreation. Integer flags such as
     * useTls and acceptAllCertificates hold 1 for on and 0 for off, matching the columns they are
     * stored in.
     */
    public static class AccountModel implements Parcelable {
        private int accountId;
        private String description;
        private String domain;
        private String host;
        private String smtpHost;
        private String smtpPort;
        private String emailAddress;
        private int checkInterval;
        private String userName;
        private String password;
        private int serverType;
        private int accountType;
        private int useTls;
        private int acceptAllCertificates;
        private int disableAuthPlain;
        private int disableAuthNtlm;
        private int wakelock;
        private String serviceUrl;
        private String clientPackageName;
        private String secondaryClientPackageName;
        private boolean hidden;
        /**
         * Folder ids are row ids in MailProvider.folderUri and the names are full folder names;
         * for accountType 1, an archiveFolderId or spamFolderId of -1 makes onLoadFinished try to
         * detect that folder by its name.
         */
        private int primaryFolderId;
        private String primaryFolderName;
        private int archiveFolderId;
        private String archiveFolderName;
        private int spamFolderId;
        private String spamFolderName;
        /**
         * Map from folder row id (as a string key) to 1 when the folder is scanned and 0 when not;
         * it buffers checkbox edits in memory until saveAccount writes them to the folder rows
         * through saveFolderScanStates. It starts empty, and onLoadFinished seeds it from the
         * cursor only while it is still empty.
         */
        private JSONObject folderScanStates;
        private int icon;
        /**
         * Set by each edit that should prompt for saving; finishOrConfirmSave asks to save while
         * it is true, and saveAccount clears it. toggleWakelock and IconChangeListener do not set
         * it.
         */
        private boolean modified;
        /**
         * True when the account signs in with the stored password; false when a token is fetched
         * from AccountManager before saving or checking, which also lets validateInput accept an
         * empty password.
         */
        private boolean usePassword = true;

        /**
         * folderScanStates is created here so later code can call length(), keys() and put() on it
         * without a null check.
         */
        public AccountModel() {
            folderScanStates = new JSONObject();
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; adding, removing or
         * reordering a field in one method without the other shifts every later value. Booleans
         * travel as ints where 1 means true.
         */
        public AccountModel(Parcel in) {
            folderScanStates = new JSONObject();
            accountId = in.readInt();
            description = in.readString();
            domain = in.readString();
            host = in.readString();
            smtpHost = in.readString();
            smtpPort = in.readString();
            emailAddress = in.readString();
            userName = in.readString();
            password = in.readString();
            checkInterval = in.readInt();
            serviceUrl = in.readString();
            clientPackageName = in.readString();
            secondaryClientPackageName = in.readString();
            primaryFolderId = in.readInt();
            primaryFolderName = in.readString();
            archiveFolderId = in.readInt();
            archiveFolderName = in.readString();
            spamFolderId = in.readInt();
            spamFolderName = in.readString();
            serverType = in.readInt();
            accountType = in.readInt();
            useTls = in.readInt();
            acceptAllCertificates = in.readInt();
            disableAuthPlain = in.readInt();
            disableAuthNtlm = in.readInt();
            wakelock = in.readInt();
            icon = in.readInt();
            hidden = in.readInt() == 1;
            usePassword = in.readInt() == 1;
            // If the stored JSON text does not parse, the exception is printed and
            // folderScanStates keeps the empty object assigned at the top, so the scan states are
            // reseeded from the folder cursor on the next load.
            try {
                folderScanStates = new JSONObject(in.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            modified = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return AccountModel.class.hashCode();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(accountId);
            out.writeString(description);
            out.writeString(domain);
            out.writeString(host);
            out.writeString(smtpHost);
            out.writeString(smtpPort);
            out.writeString(emailAddress);
            out.writeString(userName);
            out.writeString(password);
            out.writeInt(checkInterval);
            out.writeString(serviceUrl);
            out.writeString(clientPackageName);
            out.writeString(secondaryClientPackageName);
            out.writeInt(primaryFolderId);
            out.writeString(primaryFolderName);
            out.writeInt(archiveFolderId);
            out.writeString(archiveFolderName);
            out.writeInt(spamFolderId);
            out.writeString(spamFolderName);
            out.writeInt(serverType);
            out.writeInt(accountType);
            out.writeInt(useTls);
            out.writeInt(acceptAllCertificates);
            out.writeInt(disableAuthPlain);
            out.writeInt(disableAuthNtlm);
            out.writeInt(wakelock);
            out.writeInt(icon);
            out.writeInt(hidden ? 1 : 0);
            out.writeInt(usePassword ? 1 : 0);
            out.writeString(folderScanStates.toString());
            out.writeInt(modified ? 1 : 0);
        }

        /**
         * Lets savedInstanceState.getParcelable in onCreate rebuild the model through the Parcel
         * constructor.
         */
        public static final Parcelable.Creator<AccountModel> CREATOR
                = new Parcelable.Creator<AccountModel>() {
            @Override
            public AccountModel createFromParcel(Parcel in) {
                return new AccountModel(in);
            }

            @Override
            public AccountModel[] newArray(int size) {
                return new AccountModel[size];
            }
        };
    }

    /**
     * Replaced by the parceled copy when the fragment is recreated, so nothing should keep a
     * reference to an earlier model object across onCreate.
     */
    private AccountModel model = new AccountModel();

    /**
     * Points at the most recently built password row; createPasswordRow reassigns it each time so
     * PasswordListener updates the row that is on screen.
     */
    private View passwordRow;
    private PasswordAdapter passwordAdapter;
    private View iconRow;
    private MenuItem wakelockItem;
    private View secondaryClientRow;
    private ClientPackageAdapter clientAdapter;
    private FolderListAdapter folderAdapter;
    /**
     * Concatenates single views and the folder, password and client sub-adapters into the one
     * list; row order is the order of the add calls in buildSettingsRows.
     */
    private com.commonsware.cwac.merge.MergeAdapter mergeAdapter;
    /**
     * The running check task, kept so onDestroy can cancel it; the IMAP and SMTP tasks clear it
     * from their worker threads and the EWS task clears it in onPostExecute.
     */
    private AsyncTask<String, Void, Void> asyncTask;
    /**
     * Progress dialog of the token request and ImapCheckTask; EwsCheckTask and SmtpCheckTask use
     * their own field of the same name instead.
     */
    private ProgressDialog progressDialog;
    /**
     * The AlertDialog shown by showAlert, showSaveDialog, showGmailPasswordDialog or
     * showUnverifiedDialog, kept so dismissDialogs can close it before another dialog opens.
     */
    private AlertDialog alertDialog;
    /**
     * The dialog fragment currently shown; each show method replaces it and the listener callbacks
     * clear it after dismissing.
     */
    private DialogFragment currentDialog;
    /**
     * Set by a successful IMAP, EWS or SMTP check or by confirming the unverified-save dialog;
     * canSave needs it only while the account is still a hidden new row. It is not parceled, so
     * recreation resets it to false.
     */
    private boolean verified = false;

    /**
     * Each listener is created once per fragment instance; restoreDialogListeners hands these same
     * objects to dialogs the FragmentManager restored after recreation, since the recreated
     * fragment has new listener objects.
     */
    private final DescriptionListener descriptionListener = new DescriptionListener();
    private final DomainListener domainListener = new DomainListener();
    private final EmailAddressListener emailListener = new EmailAddressListener();
    private final HostListener hostListener = new HostListener();
    private final SmtpHostListener smtpHostListener = new SmtpHostListener();
    private final SmtpPortListener smtpPortListener = new SmtpPortListener();
    private final UserNameListener userNameListener = new UserNameListener();
    private final PasswordListener passwordListener = new PasswordListener();
    private final CheckIntervalListener checkIntervalListener = new CheckIntervalListener();
    private final ServiceUrlListener serviceUrlListener = new ServiceUrlListener();
    private final ClientPackageListener clientListener = new ClientPackageListener();
    private final SecondaryClientListener secondaryClientListener = new SecondaryClientListener();
    private final IdleFolderListener idleFolderListener = new IdleFolderListener();
    private final ArchiveFolderListener archiveFolderListener = new ArchiveFolderListener();
    private final SpamFolderListener spamFolderListener = new SpamFolderListener();
    private final IconChangeListener iconListener = new IconChangeListener();

    /**
     * Sets up the model before any view exists: an existing account is read from the provider, a
     * new one is filled with provider defaults and inserted as a hidden placeholder row, and a
     * recreated fragment takes the model from its saved state instead. The adapters are created
     * here because onActivityCreated fills them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isReadOnly();

        // Only a recreated fragment can find restored dialogs, so their listeners are reattached
        // before anything else touches them.
        if (savedInstanceState != null) {
            restoreDialogListeners();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // check for fragment arguments
        Bundle args = getArguments();
        String emailAddress = "";
        if (args != null) {
            // A missing account_id yields -1, which the code below treats as a request for a new
            // account.
            model.accountId = args.getInt("account_id", -1);
            model.accountType = args.getInt("type");
            model.serverType = args.getInt("server_type");
            if (args.containsKey("email_address")) {
                emailAddress = args.getString("email_address");
            }
        }
        else {
            Log.e(TAG, "no arguments passed");
        }

        // Database work runs only on first creation; on recreation the parceled model already
        // holds the edits and the new account's row id, so loading or inserting again would lose
        // edits or create a second row.
        if (savedInstanceState == null) {
            if (model.accountId != -1) {
                loadAccountFromDb();
            } else {
                // Defaults come first because insertNewAccount writes the model's current values,
                // including primaryFolderName, into the placeholder rows.
                applyProviderDefaults();
                // set the virtual init state
                model.hidden = true;
                // insertNewAccount already retries once after 100 ms, so together with this second
                // call up to four inserts are attempted; if all fail the model keeps accountId -1.
                if (!insertNewAccount()) {
                    // retry once
                    insertNewAccount();
                }
                // copy email address on the fly
                applyEmailAddress(emailAddress);
                // A new account starts modified so leaving the screen asks whether to save it.
                model.modified = true;
            }
        }
        else {
            model = savedInstanceState.getParcelable("model");
        }

        mergeAdapter = new com.commonsware.cwac.merge.MergeAdapter();
        folderAdapter = new FolderListAdapter(getActivity());

        setHasOptionsMenu(true);
    }

    /**
     * Stores the given address and, when it is not empty, takes everything before its last '@' as
     * the user name and switches the account to token sign-in (usePassword false); for a value
     * whose last '@' is at index 5 the user name is its first five characters.
     */
    private void applyEmailAddress(String emailAddress) {
        model.emailAddress = emailAddress;
        if (!TextUtils.isEmpty(model.emailAddress)) {
            int atIndex = model.emailAddress.lastIndexOf('@');
            // use the local part as user name
            model.userName = model.emailAddress.substring(0, atIndex);
            model.usePassword = false;
        }
    }

    /**
     * Restored dialog fragments are found by the same tags their show methods use and given this
     * instance's listener; currentDialog ends up pointing at the last one found, so if several
     * were restored only that one is tracked for dismissDialogs.
     */
    private void restoreDialogListeners() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("tag_icon");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((IconPickerDialog) currentDialog).setListener(iconListener);
        }
        f = fm.findFragmentByTag("description_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(descriptionListener);
        }
        f = fm.findFragmentByTag("domain_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(domainListener);
        }
        f = fm.findFragmentByTag("host_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(hostListener);
        }
        f = fm.findFragmentByTag("smtp_host_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(smtpHostListener);
        }
        f = fm.findFragmentByTag("smtp_port_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(smtpPortListener);
        }
        f = fm.findFragmentByTag("email_address_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(emailListener);
        }
        f = fm.findFragmentByTag("user_name_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(userNameListener);
        }
        f = fm.findFragmentByTag("password_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(passwordListener);
        }
        f = fm.findFragmentByTag("check_interval_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((CheckIntervalDialog) currentDialog).setListener(checkIntervalListener);
        }
        f = fm.findFragmentByTag("service_url_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((TextDialog) currentDialog).setListener(serviceUrlListener);
        }
        f = fm.findFragmentByTag("client_dialog_tag");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((ClientListDialog) currentDialog).setListener(clientListener);
        }
        f = fm.findFragmentByTag("dialog_folder");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((FolderPickerDialog) currentDialog).setListener(idleFolderListener);
        }
        f = fm.findFragmentByTag("archive_folder");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((FolderPickerDialog) currentDialog).setListener(archiveFolderListener);
        }
        f = fm.findFragmentByTag("spam_folder");
        if (f != null) {
            currentDialog = (DialogFragment) f;
            ((FolderPickerDialog) currentDialog).setListener(spamFolderListener);
        }
    }

    /**
     * Inflates the plain list layout; the rows themselves are built in onActivityCreated, once the
     * ListView exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(R.layout.list, container, false);
    }

    /**
     * Sets the action bar title from the account type label and fills the list; it runs after
     * onCreate, so the model (loaded, defaulted or restored) is complete when the rows read it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        int labelId = MailProvider.Accounts.AccountTypeLabel.getAccountTypeLabel(model.accountType);
        // A negative label id leaves the title unchanged.
        if (labelId >= 0) {
            String provider = getString(labelId);
            if (provider != null && actionBar != null) {
                actionBar.setTitle(provider + " " + getString(R.string.account_setup));
            }
            else if (actionBar != null) {
                actionBar.setTitle(getString(R.string.account_setup));
            }
        }
        // The list's default selector highlight is turned off.
        getListView().setSelector(android.R.color.transparent);
        buildSettingsRows();
        // The adapter is set after all rows are added so the list sees the complete set.
        setListAdapter(mergeAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The model is parceled on every state save so that onCreate can restore unsaved edits instead
     * of reloading the database.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveModel(outState);
    }

    private void saveModel(Bundle outState) {
        outState.putParcelable("model", model);
    }

    /**
     * Cancels a running check task, then deletes the account row if it is still hidden, so a new
     * account that was never saved leaves no account row behind; a saved account has hidden false
     * and is kept. Dialogs are dismissed before the superclass call.
     */
    @Override
    public void onDestroy() {
        if (asyncTask != null && !asyncTask.isCancelled()) {
            try {
                asyncTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (model.hidden) {
            deleteAccountRow();
        }
        dismissDialogs();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_account_edit, menu);
   }

    /**
     * Checkable menu items are synced from the model each time the menu is prepared, so their
     * checks match the loaded or restored account rather than the last menu state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_accept_all_certificates2);
        if (model.acceptAllCertificates == 1) {
            item.setChecked(true);
        }
        else {
            item.setChecked(false);
        }
        item = menu.findItem(R.id.menu_disable_auth_plain);
        if (model.disableAuthPlain == 1) {
            item.setChecked(true);
        }
        else {
            item.setChecked(false);
        }
        item = menu.findItem(R.id.menu_disable_auth_ntlm);
        if (model.disableAuthNtlm == 1) {
            item.setChecked(true);
        }
        else {
            item.setChecked(false);
        }
        // The wakelock item is cached so updateWakelockChecked can refresh it later when the check
        // interval changes.
        wakelockItem = menu.findItem(R.id.menu_wakelock);
        updateWakelockChecked();
    }

    /**
     * Does nothing until the menu has been prepared. The checked state comes from
     * AppHelper.isAllowedState with the wakelock flag and the check interval, so changing only the
     * interval can change the shown check.
     */
    private void updateWakelockChecked() {
        if (wakelockItem != null) {
            boolean checked = AppHelper.isAllowedState(model.wakelock, model.checkInterval);
            wakelockItem.setChecked(checked);
        }
    }

    /**
     * Up and Save are the two exits: Up asks to save when modified, and Save stores the account
     * directly for password sign-in or first requests a token for token sign-in.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finishOrConfirmSave();
            return true;
        } else if (itemId == R.id.menu_save) {
            if (model.usePassword) {
                saveAccount();
            }
            else {
                // get new token
                pendingOperation = TokenOperation.SAVE;
                // TokenCallback reads pendingOperation when the token arrives and calls
                // saveAccount for SAVE, so the field must be set before the request starts.
                requestAuthToken(getActivity().getApplicationContext());
            }
            return true;
        } else if (itemId == R.id.menu_accept_all_certificates2) {
            toggleAcceptAllCertificates(item);
            return true;
        } else if (itemId == R.id.menu_disable_auth_plain) {
            toggleDisableAuthPlain(item);
            return true;
        } else if (itemId == R.id.menu_disable_auth_ntlm) {
            toggleDisableAuthNtlm(item);
            return true;
        } else if (itemId == R.id.menu_wakelock) {
            toggleWakelock(item);
            return true;
        } else if (itemId == R.id.menu_clear_state) {
            clearAccountState();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void toggleAcceptAllCertificates(MenuItem item) {
        // Checkable options menu items are not toggled by the platform, so the check is flipped
        // here and then copied into the model as 1 or 0.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            model.acceptAllCertificates = 1;
        }
        else {
            model.acceptAllCertificates = 0;
        }
        model.modified = true;
    }

    private void toggleDisableAuthPlain(MenuItem item) {
        // Same flip-and-copy as the certificate toggle, for disableAuthPlain.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            model.disableAuthPlain = 1;
        }
        else {
            model.disableAuthPlain = 0;
        }
        model.modified = true;
    }

    private void toggleDisableAuthNtlm(MenuItem item) {
        // Same flip-and-copy as the certificate toggle, for disableAuthNtlm.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            model.disableAuthNtlm = 1;
        }
        else {
            model.disableAuthNtlm = 0;
        }
        model.modified = true;
    }

    private void toggleWakelock(MenuItem item) {
        // Same flip as the other toggles, but model.modified is left unchanged, so a wakelock
        // change alone does not trigger the save prompt.
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            model.wakelock = 1;
        }
        else {
            model.wakelock = 0;
        }
    }

    /**
     * The EWS server type (3) has its own sync state cleared; other types clear the stored
     * messages of this account through both message cleaners. Both paths key by the account row id
     * as a string, and a toast confirms either way.
     */
    private void clearAccountState() {
        if (model.serverType == 3) {
            Logger.info(TAG, "user initiated clear EWS account state");
            clearEwsAccountState();
        }
        else {
            Logger.info(TAG, "user initiated clear account state");
            clearAccountStateDb();
        }
        IntentHelper.showToast(getActivity(), getString(R.string.cleared), Toast.LENGTH_SHORT);
    }

    /**
     * Only the folder loader started in addFolderScanRow is known; any other id returns null. The
     * query selects the id, name and scanned columns of folder rows belonging to model.accountId,
     * which for a new account is the placeholder row's id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        Loader<Cursor> l = null;
        if (id == accountLoaderId) {
            CursorLoader enumerator = new CursorLoader(getActivity(), MailProvider.folderUri,
                    new String[] { BaseColumns._ID, "name", "scanned" },
                    "account_id=?",
                    new String[] { Integer.toString(model.accountId) }, null);
            l = enumerator;
        }
        return l;
    }

    /**
     * Runs each time the folder rows change: it feeds the folder checkbox list, seeds the scan
     * states and fills the folder rows' preview texts. For accountType 1, archive and spam folders
     * without an id are detected by name, and if this load follows a save the detected ids are
     * written back to the account row.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        folderAdapter.swapCursor(data);
        // Seeding only an empty map keeps unsaved checkbox edits, including those restored from
        // the parcel, from being overwritten by the database values on a reload.
        if (model.folderScanStates.length() <= 0) {
            folderAdapter.refreshScannedMap();
        }
        if (data != null) {
            // update folder previews
            View row = mergeAdapter.a(R.id.idle_folder);
            // hasAccountRow leaves the cursor on the matching row, which is why the next getString
            // reads the primary folder's name.
            if (row != null && hasAccountRow(data, model.primaryFolderId)) {
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(data.getString(data.getColumnIndex("name")));
            }
            row = mergeAdapter.a(R.id.archive_folder);
            if (AppConstants.Capabilities.ArchiveFlags.enabled) {
                if (model.archiveFolderId != -1) {
                    // On a match hasFolderRow leaves the cursor on that folder's row, so the name
                    // read next belongs to it; the preview shows only the part after the last '/'.
                    if (row != null && hasFolderRow(data, model.archiveFolderId)) {
                        TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                        txt.setText(stripFolderPrefix(data.getString(data.getColumnIndex("name"))));
                    }
                } else if (model.accountType == 1) {
                    findArchiveFolder(data);
                    // Writes the detected archive folder straight to the account row only when a
                    // save has already happened; before that the detected values are stored by the
                    // next saveAccount.
                    if (folderUpdatePending) {
                        updateAccountValues();
                        folderUpdatePending = false;
                    }
                }
            }
        }
        if (AppConstants.Capabilities.Flags.spamFolders) {
            View row = mergeAdapter.a(R.id.spam_folder);
            if (model.spamFolderId != -1) {
                // hasRowWithId leaves the cursor on the spam folder's row, so the name below is
                // that folder's, shown without its path prefix.
                if (row != null && data != null && hasRowWithId(data, model.spamFolderId)) {
                    TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                    int columnIndex = data.getColumnIndex("name");
                    String spamFolderName = data.getString(columnIndex);
                    spamFolderName = stripFolderPrefix(spamFolderName);
                    txt.setText(spamFolderName);
                }
            }
            else if (model.accountType == 1) {
                findSpamFolder(data);
                if (folderUpdatePending) {
                    updateAccountValues();
                    folderUpdatePending = false;
                }
            }
        }
    }

    /**
     * Returns the part after the last '/': "Parent/Child" gives "Child" and "a/b/c" gives "c". A
     * slash only at index 0, or no slash, leaves the name unchanged, so "/Top" stays "/Top".
     */
    private String stripFolderPrefix(String folderName) {
        String result = folderName;
        int lastIndex = folderName.lastIndexOf("/");
        if (lastIndex > 0) {
            result = folderName.substring(lastIndex+1);
        }
        return result;
    }

    /**
     * Scans the whole cursor from the start; every folder whose lower-cased name contains "all
     * mail" becomes the archive folder, so when several match the last one wins. modified is set
     * only when the id or name actually changes, and the preview shows the full name.
     */
    private void findArchiveFolder(Cursor data) {
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            int folderId = data.getInt(data.getColumnIndex(BaseColumns._ID));
            String folderName = data.getString(data.getColumnIndex("name"));
            String folderNameLc = folderName.toLowerCase();
            if (folderNameLc.contains("all mail")) {
                if(model.archiveFolderId != folderId) {
                    model.archiveFolderId = folderId;
                    model.modified = true;
                }
                if (TextUtils.isEmpty(model.archiveFolderName) || !model.archiveFolderName.equals(folderName)) {
                    model.archiveFolderName = folderName;
                    model.modified = true;
                }
                View row = mergeAdapter.a(R.id.archive_folder);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(folderName);
            }
        }
    }

    /**
     * Same scan as findArchiveFolder but for names containing "spam"; it sets modified on every
     * match even when the stored values are unchanged, and its preview strips the path prefix.
     */
    private void findSpamFolder(Cursor data) {
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            int folderId = data.getInt(data.getColumnIndex(BaseColumns._ID));
            String folderName = data.getString(data.getColumnIndex("name"));
            String folderNameLc = folderName.toLowerCase();
            if (folderNameLc.contains("spam")) {
                model.spamFolderId = folderId;
                model.spamFolderName = folderName;
                model.modified = true;
                View row = mergeAdapter.a(R.id.spam_folder);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(stripFolderPrefix(folderName));
            }
        }
    }

    /**
     * Drops the adapter's cursor so the list no longer reads a cursor the loader is about to
     * close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        if (folderAdapter != null)
            folderAdapter.swapCursor(null);
    }

    /**
     * A clean model finishes at once; an edited one shows the yes/no save dialog, whose No button
     * finishes without saving.
     */
    private void finishOrConfirmSave() {
        if (model.modified) {
            showSaveDialog();
        }
        else {
            getActivity().finish();
        }
    }

    /**
     * Public entry that gives back navigation the same save prompt as the Up button.
     */
    public void handleBackPressed() {
        finishOrConfirmSave();
    }

    /**
     * Stores the model in the account row and finishes the activity. Invalid input stops here with
     * an alert, and a new account that was never verified shows the unverified dialog, whose Yes
     * and Verify buttons lead back into this method. After a save the scan states go to the folder
     * rows and a refresh broadcast is sent.
     */
    private void saveAccount() {
        if (!validateInput()) {
            return;
        }
        // must verify connection was good
        if (!canSave()) {
            showUnverifiedDialog();
            return;
        }
        // derive the address from the user name if missing
        if (TextUtils.isEmpty(model.emailAddress)) {
            model.emailAddress = deriveEmailAddress();
        }
        ContentResolver r = getActivity().getContentResolver();
        // convert virtual to actual, save to db
        if (model.hidden) {
            model.hidden = false;
        }
        // hidden is cleared before the values are built so the stored row is no longer hidden, and
        // onDestroy then keeps it instead of deleting it.
        ContentValues cv = buildAccountValues();
        // The row id goes in the selection, not in the values, so it is removed from the column
        // set.
        if (cv.containsKey(BaseColumns._ID)) {
            cv.remove(BaseColumns._ID);
        }
        int count = r.update(MailProvider.accountUri, cv, BaseColumns._ID + "=?",
                new String[] { Integer.toString(model.accountId) });
        // Any count other than one, for example 0 when the placeholder row is gone, falls back to
        // inserting a new row, which also moves the folders to the new id.
        if (count != 1) {
            if (!insertAccount(r, cv)) {
                Log.e(TAG, "update failed");
                IntentHelper.showGenericError(getActivity());
            }
            else
                count = 1;
        }
        if (count == 1) {
            IntentHelper.showToast(getActivity(), getActivity().getString(R.string.saved), Toast.LENGTH_SHORT);
            model.modified = false;
            saveFolderScanStates();
            AppHelper.sendRefreshBroadcast(getActivity().getApplicationContext());
            // Lets the next folder load write auto-detected archive or spam folders to this row.
            folderUpdatePending = true;
            if (BackupTransfer.isAutoBackupEnabled(getActivity())) {
                // The backup export runs after every successful save while automatic backup is
                // enabled.
                BackupTransfer.exportData(getActivity(), 6);
            }
            model.modified = false;
        }
        // finish after 150ms
        Handler handler = new Handler();
        // The activity finishes on every path past the early returns, including a failed save.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                getActivity().finish();
            }

        }, 150);
        model.modified = false;
    }

    /**
     * Rewrites every account column for the current row id without the insert fallback, toast or
     * broadcast of saveAccount; onLoadFinished uses it to store auto-detected folders after a
     * save.
     */
    private void updateAccountValues() {
        ContentResolver r = getActivity().getContentResolver();
        ContentValues cv = buildAccountValues();
        if (cv.containsKey(BaseColumns._ID)) {
            cv.remove(BaseColumns._ID);
        }
        r.update(MailProvider.accountUri, cv, BaseColumns._ID + "=?",
                new String[] { Integer.toString(model.accountId) });
    }

    private String deriveEmailAddress() {
        String result = "";
        String userName = model.userName;
        if(!TextUtils.isEmpty(userName) && userName.contains("@")) {
            result = userName;
        }
        if (TextUtils.isEmpty(result) && !TextUtils.isEmpty(userName)) {
            if (model.accountType == 1) {
                result = userName + "@gmail.com";
            }
            else if (model.accountType == 2) {
                result = userName + "@aol.com";
            }
            else if (model.accountType == 3) {
                result = userName + "@aim.com";
            }
            else if (model.accountType == 5) {
                result = userName + "@hotmail.com";
            }
            else if (model.accountType == 6) {
                result = userName + "@icloud.com";
            }
            else if (model.accountType == 4) {
                result = userName + "@yahoo.com";
            }
        }
        return result;
    }

    /**
     * Inserts the values as a new account row and takes the new id from the second path segment of
     * the returned Uri, so a path of two segments whose second is 42 sets accountId to 42. Folder
     * rows still tied to the old id are then moved to the new one. Returns false when the provider
     * returns no Uri, leaving accountId unchanged.
     */
    private boolean insertAccount(ContentResolver r, ContentValues cv) {
        boolean success = true;
        int tempAccountId = model.accountId;
        Uri uri = r.insert(MailProvider.accountUri, cv);
        if (uri != null) {
            Log.i(TAG, "" + uri);
            List<String> pathSegments = uri.getPathSegments();
            String rowId = pathSegments.get(1);
            model.accountId = Integer.parseInt(rowId);

            // update folders
            cv.clear();
            // The same ContentValues object is reused, and clearing it keeps the account columns
            // out of the folder update.
            cv.put("account_id", model.accountId);
            r.update(MailProvider.folderUri, cv, "account_id=?",
                    new String[] { Integer.toString(tempAccountId) });
        }
        else {
            success = false;
        }
        return success;
    }

    /**
     * Adds rows to mergeAdapter in display order; which rows appear depends on serverType,
     * accountType, capability flags and the platform version. Clickable rows are added with the
     * true flag and carry the id onListItemClick dispatches on; spacers, headers and footers are
     * added without it.
     */
    private void buildSettingsRows() {
        mergeAdapter.addView(RowViews.createSpaceRow(getActivity(), getListView()));

        addBasicRows();
        // On M and newer the check interval gets its own section with a doze row; older versions
        // get a single interval row inside the basic section instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addCheckIntervalRows();
        }
        // The send section (email address, SMTP host and port, SMTP check) is left out for the EWS
        // server type, whose email row is added among the basic rows instead.
        if (model.serverType != 3) {
            mergeAdapter.addView(RowViews.createSpaceRow(getActivity(), getListView()));
            mergeAdapter.addView(RowViews.createHeaderView(getActivity(), getListView(), R.string.send_optional));
            mergeAdapter.addView(RowViews.createSpaceRow(getActivity(), getListView()));
            addEmailRow();
            addSmtpHostRow();
            addSmtpPortRow();
            addCheckSmtpRow();
            mergeAdapter.addView(RowViews.createFooterView(getActivity(), getListView(), R.string.send_instructions));
        }
        if (AppConstants.Capabilities.TrayFlags.showIcon) {
            addIconRow();
        }
        mergeAdapter.addView(RowViews.createSpaceRow(getActivity(), getListView()));
        addIdleFolderRow();
        if (AppConstants.Capabilities.ArchiveFlags.enabled) {
            mergeAdapter.addView(RowViews.createSpaceRow(getActivity(), getListView()));
            addArchiveFolderRow();
        }
        if (AppConstants.Capabilities.Flags.spamFolders) {
            mergeAdapter.addView(RowViews.createSpaceRow(getActivity(), getListView()));
            addSpamFolderRow();
        }
        addFolderScanRow();
        addRefreshRow();
    }

    /**
     * Builds the icon row from model.icon, falling back to the "not_icon_id" preference, or the
     * launcher drawable, when the account has none (-1); the id is turned into a drawable by
     * NotificationHelper.iconResAt. iconRow is kept so IconChangeListener can swap the image.
     */
    private void addIconRow() {
        iconRow = getActivity().getLayoutInflater().inflate(R.layout.row_text_icon, getListView(), false);
        TextView txt = (TextView) iconRow.findViewById(R.id.txt);
        txt.setText(R.string.icon);
        int iconId = model.icon;
        if (iconId == -1) {
            iconId = preferences.getInt("not_icon_id", R.drawable.ic_launcher);
        }
        int iconResId = NotificationHelper.iconResAt(iconId);
        ImageView img = (ImageView) iconRow.findViewById(R.id.img_icon);
        img.setImageResource(iconResId);
        img.setBackgroundResource(R.drawable.bg_image);
        img.setVisibility(View.VISIBLE);
        iconRow.setId(R.id.icon);
        TextView hint = (TextView) iconRow.findViewById(R.id.txt_hint);
        hint.setVisibility(View.VISIBLE);
        hint.setText(R.string.hint_icon);
        mergeAdapter.addView(iconRow, true);
    }

    /**
     * Rows shared by all account types, each added only when its own method's condition holds for
     * the account; the footer and spacer close the section.
     */
    private void addBasicRows() {
        // account description
        addDescriptionRow();
        // server setup (editable)
        addHostRow();
        addDomainRow();
        // account basic (editable)
        addEwsEmailRow();
        addUserNameRow();
        addPasswordRow();

        // account advanced (editable)
        addTlsRow();
        addServiceUrlRow();
        addClientRow();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            addLegacyCheckIntervalRow();
        }
        // check connection
        addCheckConnectionRow();
        mergeAdapter.addView(RowViews.createFooterView(getActivity(), R.string.account_setup_footer));
        mergeAdapter.addView(RowViews.createSpaceRow(getActivity()));
    }

    // FOR M AND ABOVE
    private void addCheckIntervalRows() {
        // Header, the editable normal interval row, and a fixed doze row.
        mergeAdapter.addView(RowViews.createHeaderView(getActivity(), getListView(), R.string.check_interval));
        addCheckIntervalRow(true);
        addDozeCheckIntervalRow();
    }

    // FOR LESS THAN M
    private void addLegacyCheckIntervalRow() {
        addCheckIntervalRow(false);
    }

    /**
     * Both layouts use the same row id, so CheckIntervalListener and onListItemClick find it
     * either way; isNormal only changes the title and hint strings.
     */
    private void addCheckIntervalRow(boolean isNormal) {
        String text = MailProvider.Accounts.CheckIntervals.getCheckIntervalLabel(getActivity(), model.checkInterval);
        View row = RowViews.createTextPreviewRow(getActivity(), getListView(),
                isNormal ? R.string.normal_check_interval : R.string.check_interval, text,
                isNormal ? R.string.hint_normal_check_interval : R.string.hint_check_interval);
        row.setId(R.id.check_interval);
        mergeAdapter.addView(row, true);
    }

    private void addDozeCheckIntervalRow() {
        // Its text is a fixed string, not a model value; clicking it only shows an explanation
        // alert.
        String text = getString(R.string.value_doze_check_interval);
        View row = RowViews.createTextPreviewRow(getActivity(), getListView(),
                R.string.doze_check_interval, text, R.string.hint_doze_check_interval);
        row.setId(R.id.doze_check_interval);
        mergeAdapter.addView(row, true);
    }

    // idle folder
    private void addIdleFolderRow() {
        // Only serverType 1 gets a folder picker row. The preview starts empty and onLoadFinished
        // fills it once the folder cursor contains the selected folder.
        if (model.serverType == 1) {
            String text = "";
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(),
                    R.string.idle_folder, text, R.string.hint_idle_folder);
            row.setId(R.id.idle_folder);
            mergeAdapter.addView(row, true);
        }
    }

    /**
     * Same rule as the idle folder row: serverType 1 only, preview filled by onLoadFinished.
     */
    private void addArchiveFolderRow() {
        if (model.serverType == 1) {
            String text = "";
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(),
                    R.string.archive_folder, text, R.string.hint_archive_folder);
            row.setId(R.id.archive_folder);
            mergeAdapter.addView(row, true);
        }
    }

    /**
     * Same rule as the idle folder row: serverType 1 only, preview filled by onLoadFinished when
     * spam folders are enabled.
     */
    private void addSpamFolderRow() {
        if (model.serverType == 1) {
            String text = "";
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(),
                    R.string.spam_folder, text, R.string.hint_spam_folder);
            row.setId(R.id.spam_folder);
            mergeAdapter.addView(row, true);
        }
    }

    // folders (editable)
    private void addFolderScanRow() {
        // For types ServerTable.isServerSsl accepts, adds the folder checkbox adapter and starts
        // the folder loader; because the id is fixed, initLoader reuses an existing loader with
        // that id in this activity instead of starting a second one.
        if (MailProvider.Accounts.ServerTable.isServerSsl(model.accountType, model.serverType)) {
            mergeAdapter.addView(RowViews.createHeaderView(getActivity(), getListView(), R.string.scan_folders));
            mergeAdapter.addAdapter(folderAdapter);
            getActivity().getSupportLoaderManager().initLoader(accountLoaderId, null, this);
        }
    }

    private void addDescriptionRow() {
        View row = RowViews.createTextPreviewRow(getActivity(), getListView(),
                R.string.description, model.description, R.string.hint_description);
        row.setId(R.id.description);
        mergeAdapter.addView(row, true);
    }

    /**
     * The domain row appears only for accountType 0.
     */
    private void addDomainRow() {
        if (model.accountType == 0) {
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.domain,
                    model.domain, R.string.hint_domain);
            row.setId(R.id.domain);
            mergeAdapter.addView(row, true);
        }
    }

    /**
     * The title string id comes from ServerTable.getServerIconId; -1 means the type gets no host
     * row.
     */
    private void addHostRow() {
        int titleId = MailProvider.Accounts.ServerTable.getServerIconId(model.accountType,
                model.serverType);
        if (titleId == -1) {
            return;
        }
        View row = RowViews.createTextPreviewRow(getActivity(), getListView(), titleId, model.host, R.string.hint_host);
        row.setId(R.id.host);
        mergeAdapter.addView(row, true);
    }

    /**
     * SMTP host and port are editable only for accountType 7, or accountType 0 with serverType 1;
     * other types keep the values set by applyProviderDefaults or loaded from the row.
     */
    private void addSmtpHostRow() {
        if (model.accountType == 7
                || (model.accountType == 0 && model.serverType == 1)) {
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.smtp_host,
                    model.smtpHost, R.string.hint_smtp_host);
            row.setId(R.id.smtp_host);
            mergeAdapter.addView(row, true);
        }
    }

    private void addSmtpPortRow() {
        if (model.accountType == 7
                || (model.accountType == 0 && model.serverType == 1)) {
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.smtp_port,
                    model.smtpPort, R.string.hint_smtp_port);
            row.setId(R.id.smtp_port);
            mergeAdapter.addView(row, true);
        }
    }

    /**
     * For the EWS server type the email address sits among the basic rows, since validateInput
     * requires it there in place of a host.
     */
    private void addEwsEmailRow() {
        if (model.serverType == 3) {
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.email_address,
                    model.emailAddress, R.string.hint_email_address);
            row.setId(R.id.email_address);
            mergeAdapter.addView(row, true);
        }
    }

    private void addEmailRow() {
        // addEwsEmailRow() covers the EWS server type
        if (model.serverType != 3) {
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.email_address,
                    model.emailAddress, R.string.hint_email_address);
            row.setId(R.id.email_address);
            mergeAdapter.addView(row, true);
        }
    }

    private void addUserNameRow() {
        View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.user_name,
                model.userName, R.string.hint_user_name);
        row.setId(R.id.user_name);
        mergeAdapter.addView(row, true);
    }

    // GMAIL ONLY
    private void addPasswordRow() {
        // accountType 1 gets a use-password switch, and its password row lives in PasswordAdapter
        // so it can follow the switch; refill gets the current usePassword and false here, true
        // when the user toggles. Other types get a fixed password row.
        if (model.accountType == 1) {
            View row = RowViews.createToggleRow(getActivity(), getListView(), R.string.use_password,
                    R.string.hint_use_password);
            row.setId(R.id.has_password);
            CompoundButton cb = (CompoundButton) row.findViewById(R.id.chk);
            cb.setChecked(model.usePassword);

            mergeAdapter.addView(row, true);
            List<Integer> items = new ArrayList<Integer>();
            passwordAdapter = new PasswordAdapter(getActivity(), items);
            mergeAdapter.addAdapter(passwordAdapter);
            passwordAdapter.refill(model.usePassword, false);
        }
        else {
            mergeAdapter.addView(createPasswordRow(), true);
        }
    }

    /**
     * Only types ServerTable.isServerPushable accepts show the TLS switch; it starts from
     * model.useTls == 1.
     */
    private void addTlsRow() {
        if (!MailProvider.Accounts.ServerTable.isServerPushable(model.accountType, model.serverType)) {
            return;
        }
        View row = RowViews.createToggleRow(getActivity(), getListView(), R.string.use_tls,
                R.string.hint_use_tls);
        row.setId(R.id.use_tls);
        CompoundButton cb = (CompoundButton) row.findViewById(R.id.chk);
        cb.setChecked(model.useTls == 1);

        mergeAdapter.addView(row, true);
    }

    // EWS ONLY
    private void addServiceUrlRow() {
        if (model.serverType == 3) {
            String serviceUrl = model.serviceUrl;
            // An empty service URL is shown as the auto-discover label, matching EwsCheckTask,
            // which runs discovery whenever the URL is empty.
            String display = TextUtils.isEmpty(serviceUrl) ? getString(R.string.auto_discover) : serviceUrl;
            View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.service_url, display,
                    R.string.hint_service_url);
            row.setId(R.id.service_url);
            mergeAdapter.addView(row, true);
        }
    }

    /**
     * Shows the app label AppHelper finds for the package, or the prompt_me string when it returns
     * none.
     */
    private String displayClientName(String packageName) {
        String result = AppHelper.getAppLabel(getActivity(), packageName);
        if (TextUtils.isEmpty(result)) {
            result = getString(R.string.prompt_me);
        }
        return result;
    }

    // email client
    private void addClientRow() {
        // An empty package name is replaced by the literal "None" in the model itself, so that
        // value is what gets saved unless the user picks a client.
        if (TextUtils.isEmpty(model.clientPackageName)) {
            model.clientPackageName = "None";
        }
        View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.client_package_name,
                displayClientName(model.clientPackageName), R.string.hint_email_client);
        row.setId(R.id.client_package_name);
        mergeAdapter.addView(row, true);
        // The secondary client row exists only with the emailViewer capability and sits in its own
        // adapter; refill gets true when the primary client is "Email Viewer".
        if (AppConstants.Capabilities.Flags.emailViewer) {
            clientAdapter = new ClientPackageAdapter(getActivity());
            mergeAdapter.addAdapter(clientAdapter);
            boolean isSet = false;
            if (!TextUtils.isEmpty(model.clientPackageName)) {
                if (model.clientPackageName.equals("Email Viewer")) {
                    isSet = true;
                }
            }
            clientAdapter.refill(isSet, false);
        }
    }

    /**
     * One-item animated list holding the secondary client row; ClientPackageListener calls refill
     * on it after each primary pick.
     */
    private class ClientPackageAdapter extends AnimatedListAdapter<Integer> {

        public ClientPackageAdapter(Context context) {
            super(context, new ArrayList<Integer>(), 1);
        }


        /**
         * Builds a new row on every call instead of reusing rowView, and createSecondaryClientRow
         * repoints secondaryClientRow at it, so SecondaryClientListener always updates the most
         * recent row.
         */
        @Override
        public View getView(int index, View rowView, ViewGroup parent) {
            View row = createSecondaryClientRow();
            super.getView(index, row, parent);
            return row;
        }


    }

    /**
     * An empty secondary package name is replaced by the literal "secondaryClientPackageName" in
     * the model, which is then saved as is unless the user picks one.
     */
    private View createSecondaryClientRow() {
        if (TextUtils.isEmpty(model.secondaryClientPackageName)) {
            model.secondaryClientPackageName = "secondaryClientPackageName";
        }
        secondaryClientRow = RowViews.createTextPreviewRow(getActivity(), getListView(),
                R.string.secondary_client_package_name,
                displayClientName(model.secondaryClientPackageName),
                R.string.hint_secondary_email_client);
        secondaryClientRow.setId(R.id.secondary_client_package_name);
        return secondaryClientRow;
    }

    /**
     * Clicking runs checkConnection(false), a check that does not save on success.
     */
    private void addCheckConnectionRow() {
        View row = RowViews.createTextRow(getActivity(), getListView(),
                R.string.check_connection, R.string.hint_check_connection);
        row.setId(R.id.check_connection);
        mergeAdapter.addView(row, true);
    }

    /**
     * Clicking runs SmtpCheckTask with the SMTP settings in this section.
     */
    private void addCheckSmtpRow() {
        View row = RowViews.createTextRow(getActivity(), getListView(),
                R.string.check_smtp_connection, R.string.hint_check_smtp_connection);
        row.setId(R.id.check_smtp_connection);
        mergeAdapter.addView(row, true);
    }

    /**
     * Only serverType 1 gets the refresh footer, with spacers around it.
     */
    private void addRefreshRow() {
        if (model.serverType == 1) {
            mergeAdapter.addView(RowViews.createSpaceRow(getActivity(), getListView()));
            View footer = RowViews.createFooterView(getActivity(), getListView(), R.string.refresh_instructions);
            mergeAdapter.addView(footer);
            mergeAdapter.addView(RowViews.createSpaceRow(getActivity(), getListView()));
        }
    }

    /**
     * Shows one checkbox row per folder of the account from the loader cursor; the checked state
     * comes from model.folderScanStates rather than the cursor, so unsaved edits show through
     * reloads.
     */
    public class FolderListAdapter extends CursorAdapter {
        private final LayoutInflater inflater;

        /**
         * Copies the cursor's scanned column into folderScanStates keyed by folder id string;
         * onLoadFinished calls it only while the map is empty. It walks the whole cursor and
         * leaves it past the last row.
         */
        private void refreshScannedMap() {
            Cursor data = getCursor();
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                String folderId = data.getString(data.getColumnIndex(BaseColumns._ID));
                int isScanned = data
                        .getInt(data.getColumnIndex("scanned"));
                try {
                    model.folderScanStates.put(folderId, isScanned);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public FolderListAdapter(Context context) {
            // Starts with no cursor; onLoadFinished supplies one through swapCursor, and flags 0
            // means the adapter registers no content observer of its own.
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Binds the folder name and the checkbox from the scan-state map; a folder missing from
         * the map makes getInt throw and is shown unchecked. The cursor position stored as the tag
         * lets toggleFolderSelection find the folder again, and the shared R.id.folder id routes
         * clicks there.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView name = (TextView) view.findViewById(R.id.txt);
            name.setText(cursor.getString(cursor
                    .getColumnIndex("name")));
            String folderId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
            int isScanned;
            try {
                isScanned = model.folderScanStates.getInt(folderId);
            } catch (JSONException e) {
                e.printStackTrace();
                isScanned = 0;
            }
            CompoundButton cb = (CompoundButton) view.findViewById(R.id.chk);
            cb.setChecked(isScanned == 1);
            view.setTag(cursor.getPosition());
            view.setId(R.id.folder);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.row_checkbox, parent,
                    false);
        }
    }

    /**
     * One-item animated list that holds the password row for accountType 1, so the row can follow
     * the use-password switch.
     */
    private class PasswordAdapter extends AnimatedListAdapter<Integer> {

        public PasswordAdapter(Context context, List<Integer> items) {
            super(context, items, 1);
        }

        /**
         * Always builds a fresh row; createPasswordRow updates passwordRow so PasswordListener
         * edits the visible one.
         */
        @Override
        public View getView(int index, View rowView, ViewGroup parent) {
            View row = createPasswordRow();
            super.getView(index, row, parent);
            return row;
        }

    }

    private View createPasswordRow() {
        // The preview shows one '*' per password character, never the text.
        View row = RowViews.createTextPreviewRow(getActivity(), getListView(), R.string.password,
                maskPassword(model.password), R.string.hint_password);
        row.setId(R.id.password);
        passwordRow = row;
        return row;
    }

    // control events
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Dispatches clicks by the id each row was given when built; rows inside the sub-adapters
        // carry their ids too (R.id.folder, R.id.password, R.id.secondary_client_package_name).
        long vid = v.getId();
        if(vid == R.id.description) {
            showDescriptionDialog();
        }
        else if(vid == R.id.domain) {
            showDomainDialog();
        }
        else if(vid == R.id.email_address) {
            showEmailDialog();
        }
        else if(vid == R.id.host) {
            showHostDialog();
        }
        else if(vid == R.id.smtp_host) {
            showSmtpHostDialog();
        }
        else if(vid == R.id.smtp_port) {
            showSmtpPortDialog();
        }
        else if(vid == R.id.user_name) {
            showUserNameDialog();
        }
        else if(vid == R.id.has_password) {
            toggleHasPassword();
        }
        else if(vid == R.id.password) {
            showPasswordDialog();
        }
        else if(vid == R.id.use_tls) {
            toggleUseTls();
        }
        else if(vid == R.id.check_interval) {
            showCheckIntervalDialog();
        }
        else if(vid == R.id.doze_check_interval){
            showDozeIntervalWarning();
        }
        else if(vid == R.id.service_url) {
            showServiceUrlDialog();
        }
        else if(vid == R.id.client_package_name) {
            showClientPicker();
        }
        else if(vid == R.id.secondary_client_package_name) {
            showSecondaryClientPicker();
        }
        else if(vid == R.id.check_connection) {
            checkConnection(false);
        }
        else if(vid == R.id.check_smtp_connection) {
            checkSmtpConnection();
        }
        else if(vid == R.id.idle_folder) {
            showIdleFolderPicker();
        }
        else if(vid == R.id.archive_folder) {
            showArchiveFolderPicker();
        }
        else if(vid == R.id.spam_folder) {
            showSpamFolderPicker();
        }
        else if(vid == R.id.folder) {
            toggleFolderSelection(v);
        }
        else if(vid == R.id.icon) {
            openIconPicker();
        }
        else {
            // BAD ID
            Assert.assertTrue(false);
        }
    }

    private void openIconPicker() {
        showIconPicker();
    }

    // control actions
    private void showDescriptionDialog() {
        showTextDialogNoHint("description_dialog_tag", getString(R.string.description), model.description,
                descriptionListener);
    }

    private void showDomainDialog() {
        showTextDialogNoHint("domain_dialog_tag", getString(R.string.domain), model.domain,
                domainListener);
    }

    private void showEmailDialog() {
        showTextDialogNoHint("email_address_dialog_tag", getString(R.string.email_address),
                model.emailAddress, emailListener);
    }

    /**
     * The imap_host or pop3_host title is used only for accountType 7, chosen by serverType 1 or
     * not; other types open the dialog with an empty title.
     */
    private void showHostDialog() {
        String title;
        if (model.accountType != 7) {
            title = "";
        } else {
            if (model.serverType == 1) {
                title = getString(R.string.imap_host);
            } else {
                title = getString(R.string.pop3_host);
            }
        }
        showTextDialogNoHint("host_dialog_tag", title, model.host,
                hostListener);
    }

    private void showSmtpHostDialog() {
        String title = getString(R.string.smtp_host);
        showTextDialogNoHint("smtp_host_dialog_tag", title, model.smtpHost,
                smtpHostListener);
    }

    /**
     * As with the host dialog, only accountType 7 gets a title; other types get an empty one.
     */
    private void showSmtpPortDialog() {
        String title;
        if (model.accountType != 7) {
            title = "";
        } else {
            title = getString(R.string.smtp_port);
        }
        showTextDialogNoHint("smtp_port_dialog_tag", title, model.smtpPort,
                smtpPortListener);
    }

    private void showUserNameDialog() {
        showTextDialogNoHint("user_name_dialog_tag", getString(R.string.user_name), model.userName,
                userNameListener);
    }

    // GMAIL ONLY
    private void toggleHasPassword() {
        // Flips the use-password switch. Turning it off needs a device Google account whose name
        // contains the user name; without one the switch stays on and hasGoogleAccount has already
        // shown a dialog. When the account exists, a token is requested with pendingOperation
        // CHECK_CONN, so TokenCallback runs a connection check without saving once the token
        // arrives.
        View row = mergeAdapter.a(R.id.has_password);
        CompoundButton cb = (CompoundButton) row.findViewById(R.id.chk);
        boolean isPassword = !cb.isChecked();
        if (!isPassword) {
            // no password
            // try to get auth token via GMail account
            if (!hasGoogleAccount()) {
                return;
            }
            model.usePassword = false;
            // get new token
            pendingOperation = TokenOperation.CHECK_CONN;
            requestAuthToken(getActivity().getApplicationContext());
        }
        // Both directions mark the model modified and refill the password adapter with animation
        // so the password row follows the switch.
        model.modified = true;
        model.usePassword = isPassword;
        cb.setChecked(isPassword);

        passwordAdapter.refill(isPassword, true);
    }

    /**
     * An empty user name shows a warning and fails. Otherwise the device's "com.google" accounts
     * are searched for a name containing the user name as a substring, so user name "sam" also
     * matches an account named "samuel"; no match opens the add-account dialog.
     */
    private boolean hasGoogleAccount() {
        boolean result = false;
        if (TextUtils.isEmpty(model.userName)) {
            AppHelper.createInfoDialog(getActivity(), getString(R.string.warning), getString(R.string.has_password_off_no_username));
            result = false;
        }
        else {
            AccountManager manager = AccountManager.get(getActivity());
            Account[] accts = manager.getAccountsByType("com.google");
            for (Account account : accts) {
                if (account.name.contains(model.userName)) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                showGmailPasswordDialog();
            }
        }
        return result;
    }

    /**
     * Unlike the other text dialogs it passes a hint and input type 1, both forwarded to
     * TextDialog in its arguments.
     */
    private void showPasswordDialog() {
        showTextDialog("password_dialog_tag", getString(R.string.password), model.password,
                getString(R.string.password), 1, passwordListener);
    }

    /**
     * The switch is read and set here rather than by the platform, and model.useTls stores the new
     * state as 1 or 0.
     */
    private void toggleUseTls() {
        View row = mergeAdapter.a(R.id.use_tls);
        CompoundButton cb = (CompoundButton) row.findViewById(R.id.chk);
        boolean useTls = !cb.isChecked();
        model.modified = true;
        model.useTls = useTls ? 1 : 0;
        cb.setChecked(useTls);
    }

    /**
     * The server type goes to the dialog as its "type" argument.
     */
    private void showCheckIntervalDialog() {
        showIntervalDialog(model.serverType, checkIntervalListener);
    }

    /**
     * The doze row is informational; clicking it only shows this alert.
     */
    private void showDozeIntervalWarning() {
        showTitledAlert(R.string.doze_check_interval_title, R.string.doze_check_interval_msg);
    }

    private void showServiceUrlDialog() {
        showTextDialogNoHint("service_url_dialog_tag", getString(R.string.service_url),
                model.serviceUrl, serviceUrlListener);
    }

    /**
     * Both client pickers open the same dialog under the same tag; the listener passed decides
     * which model field changes.
     */
    private void showClientPicker() {
        showClientDialog(clientListener);
    }

    private void showSecondaryClientPicker() {
        showClientDialog(secondaryClientListener);
    }

    /**
     * Updates the spam folder when the picked full name differs from the stored one; the preview
     * shows the full name here, while onLoadFinished shows it without its path prefix.
     */
    private class SpamFolderListener implements FolderPickerDialog.Listener {
        @Override
        public void onFolderSelected(DialogFragment dialog, int folderId, String folderFullName) {
            boolean isSame = TextUtils.equals(folderFullName, model.spamFolderName);
            if (!isSame) {
                model.modified = true;
                model.spamFolderId = folderId;
                model.spamFolderName = folderFullName;
                View row = mergeAdapter.a(R.id.spam_folder);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.spamFolderName);
            }
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Same as SpamFolderListener, for the archive folder fields and row.
     */
    private class ArchiveFolderListener implements FolderPickerDialog.Listener {

        @Override
        public void onFolderSelected(DialogFragment dialog, int folderId, String folderFullName) {
            boolean isSame = TextUtils.equals(folderFullName,
                    model.archiveFolderName);
            if (!isSame) {
                model.modified = true;
                model.archiveFolderId = folderId;
                model.archiveFolderName = folderFullName;
                View row = mergeAdapter.a(R.id.archive_folder);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.archiveFolderName);
            }
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Same as SpamFolderListener, for the primary folder fields and the idle folder row.
     */
    private class IdleFolderListener implements FolderPickerDialog.Listener {
        @Override
        public void onFolderSelected(DialogFragment dialog, int folderId, String folderFullName) {
            boolean isSame = TextUtils.equals(folderFullName, model.primaryFolderName);
            if (!isSame) {
                model.modified = true;
                model.primaryFolderId = folderId;
                model.primaryFolderName = folderFullName;
                View row = mergeAdapter.a(R.id.idle_folder);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.primaryFolderName);
            }
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Password sign-in checks at once. Token sign-in first requests a token and then checks
     * through TokenCallback; pendingOperation is CHECK_CONN on that path, so the check that
     * follows runs with saveOnSuccess false.
     */
    private void checkConnection(boolean saveOnSuccess) {
        if (model.usePassword) {
            startConnectionCheck(saveOnSuccess);
        }
        else {
            pendingOperation = TokenOperation.CHECK_CONN;
            requestAuthToken(getActivity().getApplicationContext());
        }
    }

    /**
     * Validation failures stop here with an alert. The EWS server type runs EwsCheckTask and every
     * other type ImapCheckTask, each receiving saveOnSuccess; the task is kept in asyncTask so
     * onDestroy can cancel it.
     */
    private void startConnectionCheck(boolean saveOnSuccess) {
        if (!validateInput()) {
            return;
        }
        if (model.serverType == 3) {
            asyncTask = new EwsCheckTask(saveOnSuccess);
            asyncTask.execute(new String[0]);
        }
        else {
            asyncTask = new ImapCheckTask(saveOnSuccess);
            asyncTask.execute(new String[0]);
        }
    }

    /**
     * The EWS server type has no SMTP rows, so no check runs for it.
     */
    private void checkSmtpConnection() {
        if (model.serverType != 3) {
            asyncTask = new SmtpCheckTask();
            asyncTask.execute(new String[0]);
        }
    }

    private void showIdleFolderPicker() {
        showIdleFolderDialog(model.accountId,
                model.primaryFolderId, idleFolderListener);
    }

    private void showArchiveFolderPicker() {
        showArchiveFolderDialog(model.accountId,
                model.archiveFolderId, archiveFolderListener);
    }

    private void showSpamFolderPicker() {
        showSpamFolderDialog(model.accountId, model.spamFolderId,
                spamFolderListener);
    }

    /**
     * Flips one folder's scan flag in the in-memory map; the database changes only when the
     * account is saved. model.modified is set before the guard, so a refused uncheck still counts
     * as an edit.
     */
    private void toggleFolderSelection(View row) {
        model.modified = true;
        CompoundButton cb = (CompoundButton) row.findViewById(R.id.chk);
        boolean isScanFolder = !cb.isChecked();
        Cursor cursor = folderAdapter.getCursor();
        // Refuses to uncheck when exactly one folder is scanned: with flags 1 and 0, unchecking
        // the scanned one is blocked, while with two scanned folders it is allowed and leaves one.
        if (isScanFolder == false && countScannedFolders() == 1) {
            // must scan atleast one folder
            showTitledAlert(R.string.dialog_no_folder_select_title, R.string.dialog_no_folder_select_message);
            return;
        }
        cb.setChecked(isScanFolder);
        // The tag holds the cursor position stored by bindView, which maps the row back to its
        // folder id.
        cursor.moveToPosition((Integer) row.getTag());
        String folderId = cursor.getString(cursor
                .getColumnIndex(BaseColumns._ID));
        try {
            model.folderScanStates.put(folderId, isScanFolder ? 1 : 0);
            // notifyDataSetChanged rebinds the rows from the updated map.
            folderAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each folder's scan flag from the map to its folder row, matched by id; a JSON read
     * error skips that folder and an update of zero rows is only logged. One ContentValues is
     * cleared and reused per folder.
     */
    private void saveFolderScanStates() {
        Iterator<String> it = model.folderScanStates.keys();
        ContentResolver r = getActivity().getContentResolver();
        ContentValues cv = new ContentValues();
        while (it.hasNext()) {
            String folderId = it.next();
            int scanned;
            try {
                scanned = model.folderScanStates.getInt(folderId);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            cv.clear();
            cv.put(BaseColumns._ID, folderId);
            cv.put("scanned", scanned);
            int count = r.update(MailProvider.folderUri, cv, BaseColumns._ID + "=?",
                    new String[] { folderId });
            if (count <= 0) {
                Log.w(TAG, "update failed: " + cv);
            }
        }
    }

    /**
     * Counts map entries whose value is 1; entries that fail to read as int are skipped.
     */
    private int countScannedFolders() {
        int count = 0;
        Iterator<String> it = model.folderScanStates.keys();
        while (it.hasNext()) {
            String folderId = it.next();
            try {
                if (model.folderScanStates.getInt(folderId) == 1) {
                    ++count;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Each folder picker gets the account id and the currently selected folder id under
     * "primary_folder_id", and is shown under the tag restoreDialogListeners searches for to
     * reattach the matching listener.
     */
    @SuppressLint("CommitTransaction")
    private void showIdleFolderDialog(int accountId, int primaryFolderId,
                                      FolderPickerDialog.Listener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = FolderPickerDialog
                .newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("account_id", accountId);
            args.putInt("primary_folder_id", primaryFolderId);
            currentDialog.setArguments(args);
            currentDialog.show(ft, "dialog_folder");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Same as showIdleFolderDialog, with the archive folder id and the "archive_folder" tag.
     */
    @SuppressLint("CommitTransaction")
    private void showArchiveFolderDialog(int accountId, int primaryFolderId,
                                         FolderPickerDialog.Listener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = FolderPickerDialog
                .newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("account_id", accountId);
            args.putInt("primary_folder_id", primaryFolderId);
            currentDialog.setArguments(args);
            currentDialog.show(ft, "archive_folder");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Same as showIdleFolderDialog, with the spam folder id and the "spam_folder" tag.
     */
    @SuppressLint("CommitTransaction")
    private void showSpamFolderDialog(int accountId, int primaryFolderId,
                                         FolderPickerDialog.Listener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = FolderPickerDialog
                .newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("account_id", accountId);
            args.putInt("primary_folder_id", primaryFolderId);
            currentDialog.setArguments(args);
            currentDialog.show(ft, "spam_folder");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Names the step TokenCallback runs once a token arrives; set just before each
     * requestAuthToken call and not reset afterwards.
     */
    private TokenOperation pendingOperation;

    /**
     * CHECK_CONN_SAVE is handled in TokenCallback as a check that saves on success.
     */
    private enum TokenOperation {
        NONE, SAVE, CHECK_CONN, CHECK_CONN_SAVE
    }

    /**
     * Runs when AccountManager finishes the token request. It closes the progress dialog first,
     * gives up with a log line on a null future, null bundle or empty token, and otherwise runs
     * the operation in pendingOperation; the token itself is not stored here.
     */
    private class TokenCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            dismissProgressDialog();
            try {
                if (future == null) {
                    Log.e(TAG,
                            "Critical error: Access cannot retrieve access token, result null");
                    return;
                }
                // getResult throws when the request failed or was cancelled; the catch below logs
                // a warning and no operation runs.
                Bundle result = future.getResult();
                if (result == null) {
                    Log.e(TAG,
                            "Critical error: Access cannot retrieve access token, bundle null");
                    return;
                }
                String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                if (TextUtils.isEmpty(authToken)) {
                    Log.e(TAG,
                            "Critical error: Access cannot retrieve access token, bundle empty");
                    return;
                }
                Log.i(TAG, "Login token successfully acquired: doing operation");
                switch (pendingOperation) {
                    case NONE:
                        Log.e(TAG, "Error bad token op");
                        break;
                    case SAVE:
                        saveAccount();
                        break;
                    case CHECK_CONN:
                        // still dont know whether to save or not
                        startConnectionCheck(false);
                        break;
                    case CHECK_CONN_SAVE:
                        startConnectionCheck(true);
                        break;
                    default:
                        Log.e(TAG, "Error unrecognised token op");
                        break;
                }
            }
            catch (Exception e) {
                Logger.warn(TAG, "Warning: " + e.getMessage());
            }
        }
    }

    /**
     * Yes saves the account, and saveAccount then finishes the activity; No finishes without
     * saving, after which onDestroy deletes the row of a new account that is still hidden.
     */
    private void showSaveDialog() {
        dismissDialogs();
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        dlg.setTitle(R.string.save);
        dlg.setMessage(getString(R.string.save_changes));
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        alertDialog = null;
                        saveAccount();
                    }
                });
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        alertDialog = null;
                        getActivity().finish();
                    }
                });
        dlg.show();
        alertDialog = dlg;
    }

    /**
     * Closes the tracked alert and dialog fragment before another opens; each field is cleared
     * only when its dismiss succeeds, and a failed dismiss is printed and ignored.
     */
    private void dismissDialogs() {
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(currentDialog != null) {
            try {
                currentDialog.dismiss();
                currentDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the placeholder rows for a new account: the account row, hidden and built from the
     * defaulted model, and a primary folder row marked scanned whose id becomes primaryFolderId.
     * The account id comes from the second path segment of the returned Uri. Returns false when
     * both insert attempts return null.
     */
    private boolean insertNewAccount() {
        ContentValues cv = buildAccountValues();
        // The provider assigns the id, so the model's -1 is not written.
        cv.remove(BaseColumns._ID);

        ContentResolver r = getActivity().getContentResolver();
        Uri uri = r.insert(MailProvider.accountUri, cv);
        if (uri == null) {
            Log.e(TAG, "insert failed");
            // One retry after a 100 ms pause; an interrupt during the pause skips the retry.
            try {
                Thread.sleep(100);
                Log.e(TAG, "trying again");
                uri = r.insert(MailProvider.accountUri, cv);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (uri != null) {
            Log.i(TAG, "" + uri);
            List<String> pathSegments = uri.getPathSegments();
            String rowId = pathSegments.get(1);
            model.accountId = Integer.parseInt(rowId);

            // insert the primary folder entry
            cv.clear();
            // The folder row starts scanned, so a new account begins with one scanned folder,
            // which toggleFolderSelection refuses to uncheck while it is the only one.
            cv.put("account_id", model.accountId);
            cv.put("name", model.primaryFolderName);
            cv.put("scanned", 1);
            Uri folderRowUri = r.insert(MailProvider.folderUri, cv);
            if (folderRowUri == null) {
                Log.e(TAG, "insert failed: " + cv.toString());
            }
            else {
                List<String> pathSegments2 = folderRowUri.getPathSegments();
                String rowId2 = pathSegments2.get(1);
                model.primaryFolderId = Integer.parseInt(rowId2);
            }
        }
        else {
            Logger.error(TAG, "critical error uri null");
        }
        return (uri != null);
    }

    /**
     * Deletes only the account row by id; a count other than one is only logged.
     */
    private void deleteAccountRow() {
        ContentResolver r = getActivity().getContentResolver();
        // purge account row
        int count = r.delete(MailProvider.accountUri, BaseColumns._ID + "=?",
                new String[] { Integer.toString(model.accountId) });
        if (count != 1) {
            Log.e(TAG, "delete error" + model.accountId);
        }
    }

    private boolean isReadOnly() {
        return false;
    }

    /**
     * Linear scan by _ID; on success the cursor stays on the matching row so callers can read its
     * other columns, otherwise it ends past the last row.
     */
    private boolean hasAccountRow(Cursor data, int folderId) {
        boolean found = false;
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            int key = data.getInt(data.getColumnIndex(BaseColumns._ID));
            if (key == folderId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Same scan as hasAccountRow, leaving the cursor on the match.
     */
    private boolean hasFolderRow(Cursor data, int folderId) {
        boolean found = false;
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            int key = data.getInt(data.getColumnIndex(BaseColumns._ID));
            if (key == folderId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Same scan as hasAccountRow, leaving the cursor on the match.
     */
    private boolean hasRowWithId(Cursor data, int entityId) {
        boolean found = false;
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            int key = data.getInt(data.getColumnIndex(BaseColumns._ID));
            if (key == entityId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * The EWS server type needs an email address and the others a host; every type needs a
     * description and a user name, and a password only when usePassword is true. A missing
     * description fails without an alert; the other failures show the account_incomplete alert.
     */
    private boolean validateInput() {
        if (model.serverType == 3) {
            // ews doesnt use hostname
            if (TextUtils.isEmpty(model.emailAddress)) {
                showTitledAlert(R.string.account_incomplete_title, R.string.account_incomplete_message);
                return false;
            }
        }
        else {
            if (TextUtils.isEmpty(model.host)) {
                showTitledAlert(R.string.account_incomplete_title, R.string.account_incomplete_message);
                return false;
            }
        }
        if (TextUtils.isEmpty(model.description)) {
            return false;
        }
        if (TextUtils.isEmpty(model.userName)) {
            showTitledAlert(R.string.account_incomplete_title, R.string.account_incomplete_message);
            return false;
        }
        if (TextUtils.isEmpty(model.password) && model.usePassword) {
            showTitledAlert(R.string.account_incomplete_title, R.string.account_incomplete_message);
            return false;
        }
        return true;
    }

    // a new account may only be saved once its connection was verified or the user confirmed
    private boolean canSave() {
        // An account that already exists as a visible row can always be saved; only the hidden
        // placeholder of a new account waits on verified.
        if (!model.hidden) {
            return true;
        }
        if (verified) {
            return true;
        }
        return false;
    }

    /**
     * Brings the folder rows in line with the server's folder list: each server folder not found
     * among the database names is inserted unscanned. Names match exactly, except that INBOX
     * matches in any case; that match renames the database row to the server's spelling and, when
     * the primary folder is INBOX, adopts the same spelling. A null cursor means every server
     * folder is inserted.
     */
    private void syncFolders(Folder[] folders, Cursor data) {
        for (Folder i : folders) {
            boolean found = false;
            boolean inbox = false;
            String folderName = i.getFullName();
            if (data != null) {
                int columnIndex = data.getColumnIndex("name");
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    String dbFolderName = data.getString(columnIndex);
                    // The exact match is tried first, so "INBOX" on both sides counts as plainly
                    // found; only a case difference, such as "Inbox" against "INBOX", takes the
                    // inbox branch.
                    if (folderName.compareTo(dbFolderName) == 0) {
                        found = true;
                        break;
                    }
                    // account for inbox/INBOX
                    if (folderName.compareToIgnoreCase("INBOX") == 0
                            && dbFolderName.compareToIgnoreCase("INBOX") == 0) {
                        found = true;
                        inbox = true;
                        break;
                    }
                }
            }
            if (!found) {
                insertFolder(folderName);
            }
            else if (inbox) {
                // The inner loop broke on the INBOX row, so the cursor still points at it here.
                String dbFolderName = data.getString(data
                        .getColumnIndex("name"));
                renameFolder(dbFolderName, folderName);
                // keep the idle folder name's case in step with the server
                if (model.primaryFolderName.equalsIgnoreCase(folderName)) {
                    model.primaryFolderName = folderName;
                }
            }
        }
    }

    /**
     * Deletes each database folder row whose name matches no server folder, using the same
     * exact-or-INBOX comparison as syncFolders. It reads the cursor queried before syncFolders
     * ran, so rows syncFolders just inserted are not in it and cannot be deleted. A null cursor
     * deletes nothing.
     */
    private void removeStaleFolders(Cursor data, Folder[] folders) {
        if (data == null) {
            return;
        }
        int nameFieldIndex = data.getColumnIndex("name");
        int idFieldIndex = data.getColumnIndex(BaseColumns._ID);
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            boolean found = false;
            String dbFolderName = data.getString(nameFieldIndex);
            for (Folder folder : folders) {
                String serverFolderName = folder.getFullName();
                if (dbFolderName.compareTo(serverFolderName) == 0) {
                    found = true;
                    break;
                }
                // account for inbox/INBOX
                if (serverFolderName.compareToIgnoreCase("INBOX") == 0
                        && dbFolderName.compareToIgnoreCase("INBOX") == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                deleteFolder(data.getString(idFieldIndex));
            }
        }
    }

    /**
     * New folder rows are stored unscanned for this account; a null Uri is only logged.
     */
    private void insertFolder(String folderName) {
        ContentResolver r = getActivity().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("account_id", model.accountId);
        cv.put("name", folderName);
        cv.put("scanned", 0);
        Uri uri = r.insert(MailProvider.folderUri, cv);
        if (uri == null) {
            Log.e(TAG, "insert failed: " + cv.toString());
        }
    }

    /**
     * Writes the new name and the account id and sets scanned to 0, so a renamed folder starts
     * unscanned; an update of zero rows is logged.
     */
    private void renameFolder(String oldFolderName, String newFolderName) {
        ContentResolver r = getActivity().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("account_id", model.accountId);
        cv.put("name", newFolderName);
        cv.put("scanned", 0);
        int count = r.update(MailProvider.folderUri, cv,
                BaseColumns._ID + "=?",
                new String[] { oldFolderName });
        if (count <= 0) {
            Log.e(TAG, "insert failed: " + cv.toString());
        }
    }

    /**
     * Deletes one folder row by id; a count other than one is only logged.
     */
    private void deleteFolder(String folderId) {
        ContentResolver r = getActivity().getContentResolver();
        int count = r.delete(MailProvider.folderUri, BaseColumns._ID + "=?",
                new String[] { folderId });
        if (count != 1) {
            Log.e(TAG, "delete failed: " + folderId);
        }
    }

    /**
     * Returns one '*' per character, so "abc12" gives "*****"; null or empty gives an empty
     * string.
     */
    private String maskPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            sb.append("*");
        }
        return sb.toString();
    }

    /**
     * Applies a newly picked check interval: the model, the wakelock menu check, the row label and
     * a possible warning change only when the value differs.
     */
    private class CheckIntervalListener implements CheckIntervalDialog.Listener {
        @Override
        public void onSelect(DialogFragment dialog,
                                   int value) {
            if (value != model.checkInterval) {
                model.modified = true;
                model.checkInterval = value;
                updateWakelockChecked();
                String text = MailProvider.Accounts.CheckIntervals.getCheckIntervalLabel(getActivity(), value);
                View row = mergeAdapter.a(R.id.check_interval);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(text);
                showIntervalWarning();
            }
            dialog.dismiss();
            currentDialog = null;
        }

        /**
         * The value -1 gets a warning: on O and newer always the imap_idle_warning text, below O
         * only for accountType 4, which gets yahoo_idle_warning.
         */
        private void showIntervalWarning() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && model.checkInterval == -1) {
                showTitledAlert(R.string.warning, R.string.imap_idle_warning);
            }
            else if (model.accountType == 4 && model.checkInterval == -1) {
                showTitledAlert(R.string.warning, R.string.yahoo_idle_warning);
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Stores a changed user name and, when no email address is set yet, derives one from it
     * through deriveEmailAddress; a later user name change does not replace an address set this
     * way.
     */
    private class UserNameListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String value) {
            if (!TextUtils.equals(value, model.userName)) {
                model.modified = true;
                model.userName = value;
                if (TextUtils.isEmpty(model.emailAddress)) {
                    model.emailAddress = deriveEmailAddress();
                }
                View row = mergeAdapter.a(R.id.user_name);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.userName);
            }
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentDialog = null;
        }
    }

    /**
     * Stores a changed password and updates the masked preview of passwordRow, the most recently
     * built password row.
     */
    private class PasswordListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            // Cancel dismisses only a tracked dialog that is still added to its FragmentManager.
            if (currentDialog != null && currentDialog.isAdded()) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (!TextUtils.equals(text, model.password)) {
                model.modified = true;
                model.password = text;
                TextView txt = (TextView) passwordRow.findViewById(R.id.txt_preview);
                txt.setText(maskPassword(model.password));
            }
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Stores a changed service URL; an empty value makes EwsCheckTask run discovery again.
     */
    private class ServiceUrlListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String value) {
            if (!TextUtils.equals(value, model.serviceUrl)) {
                model.modified = true;
                model.serviceUrl = value;
                View row = mergeAdapter.a(R.id.service_url);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.serviceUrl);
            }
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Stores a changed primary client and refreshes its label; the secondary client adapter is
     * refilled with whether the pick is "Email Viewer" on every selection, changed or not.
     */
    private class ClientPackageListener implements ClientListDialog.Listener {

        @Override
        public void onCancel(DialogFragment dialog) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onSelect(DialogFragment dialog, String packageName) {
            if (!TextUtils.equals(packageName, model.clientPackageName)) {
                model.modified = true;
                model.clientPackageName = packageName;
                View row = mergeAdapter
                        .a(R.id.client_package_name);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(displayClientName(model.clientPackageName));
            }
            boolean isEmailViewer = false;
            if (!TextUtils.isEmpty(packageName)) {
                isEmailViewer = (packageName.equals("Email Viewer"));

            }
            // list mutator
            if (clientAdapter != null) {
                clientAdapter.refill(isEmailViewer, true);
            }
            currentDialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Stores a changed secondary client and updates the secondaryClientRow preview.
     */
    private class SecondaryClientListener implements ClientListDialog.Listener {

        @Override
        public void onCancel(DialogFragment dialog) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onSelect(DialogFragment dialog, String packageName) {
            if (!TextUtils.equals(packageName,
                    model.secondaryClientPackageName)) {
                model.modified = true;
                model.secondaryClientPackageName = packageName;
                TextView txt = (TextView) secondaryClientRow
                        .findViewById(R.id.txt_preview);
                txt.setText(displayClientName(model.secondaryClientPackageName));
            }
            currentDialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Checks an EWS account off the main thread: with no service URL it runs discovery and stores
     * the result, or a URL built from the email address when discovery finds none, then opens a
     * MailHelper of type 3 and asks its EwsDriver whether the endpoint is reachable. onPostExecute
     * turns the flags into alerts and verified.
     */
    private class EwsCheckTask extends AsyncTask<String, Void, Void> {
        /**
         * The task's own progress dialog, separate from the fragment field of the same name.
         */
        ProgressDialog progressDialog;
        private boolean connected;
        private boolean driverFailed;
        private boolean autoDiscovered;
        private String serverError;
        private final boolean acceptAllCertificates;

        /**
         * Receives saveOnSuccess from startConnectionCheck; onPostExecute calls saveAccount after
         * a successful check when it is true.
         */
        EwsCheckTask(boolean acceptAllCertificates) {
            this.acceptAllCertificates = acceptAllCertificates;
        }

        @Override
        protected void onPreExecute() {
            dismissDialogs();
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.ews_connecting_title);
            progressDialog.setMessage(getActivity().getString(R.string.ews_connecting_message));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // auto-discover if needed
            if(TextUtils.isEmpty(model.serviceUrl)) {
                // autoDiscovered records that discovery ran, which selects the failure message in
                // onPostExecute.
                autoDiscovered = true;
                String serviceUrl = EwsDriver.discoverEwsEndpoint(model.emailAddress, model.domain,
                        model.userName, model.password, model.acceptAllCertificates == 1);
                // When discovery returns nothing, a URL built from the email address is stored so
                // the reachability test below still runs; the driver's last error is kept for the
                // failure alert and then cleared.
                if (TextUtils.isEmpty(serviceUrl)) {
                    Log.d(TAG, "Auto-discover failed.  Using default EWS URL.");
                    model.serviceUrl = EwsDriver.buildEwsUrl(model.emailAddress);
                    // set the error
                    serverError = EwsDriver.getLastError();
                    EwsDriver.clearLastError();
                }
                else {
                    model.serviceUrl = serviceUrl;
                    // Only a discovered URL marks the model modified; the built fallback does not.
                    model.modified = true;
                }
            }
            // Skipped when no URL is set, which leaves connected false.
            if(!TextUtils.isEmpty(model.serviceUrl)){
                MailHelper.MailHelperProperties properties = new MailHelper.MailHelperProperties();
                MailHelper driver = new MailHelper(model.host, model.userName, model.password,
                        model.domain, model.serviceUrl);
                try {
                    driver.open(getActivity().getApplicationContext(), 3, false, properties);
                    // An unreachable endpoint sets driverFailed and takes the driver's last error;
                    // an exception from open sets neither flag and leads to the generic failure
                    // message.
                    if (driver.getEwsDriver().isReachable()) {
                        connected = true;
                    }
                    else {
                        driverFailed = true;
                        serverError = EwsDriver.getLastError();
                        EwsDriver.clearLastError();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The driver is closed whether or not open succeeded; close errors are printed
                    // and ignored.
                    try {
                        driver.close(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Closes the progress dialog, then stops if the activity is finishing. Success marks the
         * account verified, shows the URL in its row and may save; failure builds its message from
         * the string resources plus the server error when one was recorded.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (getActivity().isFinishing()) {
                    return;
                }
                if (connected) {
                    showTitledAlert(R.string.check_connection_success_title,
                            R.string.check_connection_success_message);
                    verified = true;
                    if (!TextUtils.isEmpty(model.serviceUrl)) {
                        View row = mergeAdapter.a(R.id.service_url);
                        TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                        txt.setText(model.serviceUrl);
                    }
                    if (acceptAllCertificates) {
                        // convenience
                        saveAccount();
                    }
                } else {
                    String errorText = "";
                    if (!TextUtils.isEmpty(serverError)) {
                        errorText = String.format(getString(R.string.ews_server_error), serverError);
                    }
                    // Discovery ran but the endpoint was unreachable, which gets its own message.
                    if (driverFailed && autoDiscovered) {
                        String message = getString(R.string.check_connection_discovery_ok_fail_message);
                        if (!TextUtils.isEmpty(errorText)) {
                            message += "\n\n" + errorText;
                        }
                        showAlert(getString(R.string.check_connection_fail_title), message);
                    } else {
                        String message = getString(R.string.check_connection_fail_message);
                        if (!TextUtils.isEmpty(errorText)) {
                            message += "\n\n" + errorText;
                        }
                        showAlert(getString(R.string.check_connection_fail_title), message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared on the main thread here; the IMAP and SMTP tasks clear it in doInBackground.
            asyncTask = null;
        }

    }

    /**
     * Sends a verification message from and to the account's own address through
     * AppHelper.sendEmail with the SMTP host, port, TLS flag and credentials; success is any
     * return without an exception.
     */
    private class SmtpCheckTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        private boolean sent;
        private String errorMessage;

        public SmtpCheckTask() {
        }

        @Override
        protected void onPreExecute() {
            dismissDialogs();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.connecting_title);
            progressDialog.setMessage(getActivity().getString(R.string.connecting_message));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            sent = false;
            try {
                AppHelper.sendEmail(getActivity().getApplicationContext(),
                        model.accountType, model.smtpHost, model.smtpPort, model.useTls == 1,
                        model.userName, model.password, model.emailAddress, model.emailAddress,
                        getString(R.string.verification_subject),
                        getString(R.string.verification_message));
                sent = true;
            } catch (Exception e) {
                Logger.info(TAG, "Error sending SMTP verification email: " + e.getMessage());
                e.printStackTrace();
            }
            asyncTask = null;
            return null;
        }

        /**
         * Success shows an alert and sets verified, so an SMTP check alone also lets a new account
         * be saved; failure shows the SMTP failure text.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
                if (getActivity().isFinishing()) {
                    return;
                }
                if (sent) {
                    showTitledAlert(R.string.check_smtp_connection_success_title,
                            R.string.check_smtp_connection_success_message);
                    verified = true;
                } else {
                    String message = getString(R.string.check_smtp_connection_fail_message);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        message += "\n\n" + errorMessage;
                    }
                    showAlert(getActivity().getString(R.string.check_connection_fail_title),
                            message);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Checks every non-EWS account: it opens a MailHelper with the server type, TLS flag and the
     * password, certificate and auth options from the model, and for types ServerTable.isServerSsl
     * accepts syncs the folder rows with the server's folder list before closing.
     */
    private class ImapCheckTask extends AsyncTask<String, Void, Void> {
        private MailHelper mailHelper;
        private Folder[] folders;
        private boolean success;
        private String errorMessage;
        private final boolean autoSave;

        public ImapCheckTask(boolean autoSave) {
            this.autoSave = autoSave;
        }

        @Override
        protected void onPreExecute() {
            dismissDialogs();
            // Uses the fragment's progressDialog field, so a token request and this task share one
            // dialog reference.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.connecting_title);
            progressDialog.setMessage(getActivity().getString(R.string.connecting_message));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Domain and service URL go in as empty strings.
            mailHelper = new MailHelper(model.host, model.userName,
                    model.password, "", "");
            try {
                MailHelper.MailHelperProperties properties = new MailHelper.MailHelperProperties();
                properties.mUsePassword = model.usePassword;
                properties.mAcceptAllCertificates2 = model.acceptAllCertificates == 1;
                properties.mDisableAuthPlain = model.disableAuthPlain == 1;
                properties.mDisableAuthNtlm = model.disableAuthNtlm == 1;
                mailHelper.open(getActivity().getApplicationContext(), model.serverType,
                        model.useTls == 1, properties);
                // success is set right after open, so a failure while listing or syncing folders
                // still ends in the catch below and sets it back to false.
                success = true;
                // server folder scan if required
                if (MailProvider.Accounts.ServerTable.isServerSsl(model.accountType, model.serverType)) {
                    folders = mailHelper.getFolderList();
                    syncFolderRows();
                }
            } catch (Exception e) {
                // Prefers the cause's message; when a cause exists but has no message,
                // errorMessage stays null and the generic failure text is shown.
                Throwable e2 = e.getCause();
                if (e2 != null) {
                    String message = e2.getMessage();
                    if (message != null) {
                        errorMessage = message;
                    }
                }
                else {
                    errorMessage = e.getMessage();
                }
                e.printStackTrace();
                success = false;
            }
            if (mailHelper != null) {
                // The helper is closed on both paths; close errors are printed and ignored.
                try {
                    mailHelper.close(false);
                    mailHelper = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            asyncTask = null;
            return null;
        }

        /**
         * Closes the progress dialog and stops if the activity is finishing. Success marks the
         * account verified and saves when autoSave is set. Failure shows the generic text when
         * there is no error message, the gmail_less_secure_apps text when the message contains
         * "78754", and otherwise the message itself with an app-password hint added when it
         * applies.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
                if (getActivity().isFinishing()) {
                    return;
                }
                if (success) {
                    showTitledAlert(R.string.check_connection_success_title,
                            R.string.check_connection_success_message);
                    verified = true;
                    if (autoSave) {
                        // convenience
                        saveAccount();
                    }
                } else {
                    if (TextUtils.isEmpty(errorMessage)) {
                        showTitledAlert(R.string.check_connection_fail_title,
                                R.string.check_connection_fail_message);
                    }
                    else if (errorMessage.contains("78754")){
                        showTitledAlert(R.string.check_connection_fail_title, R.string.gmail_less_secure_apps);
                    }
                    else {
                        errorMessage = appendAppPasswordHint(errorMessage);
                        showAlert(getActivity().getString(R.string.check_connection_fail_title), errorMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends a two-solution hint when the lower-cased message contains "application-specific
         * password"; any other message, empty or not, comes back unchanged.
         */
        private String appendAppPasswordHint(String errorMessage) {
            if (TextUtils.isEmpty(errorMessage)) {
                return errorMessage;
            }
            String err = errorMessage.toLowerCase();
            if (err.contains("application-specific password")) {
                errorMessage += "\n"
                        + "\n"
                        + "2 Solutions:"
                        + "\n"
                        + "\n"
                        + "1. Turn off 2 step authentication in your GMail settings"
                        + "\n"
                        + "2. Create an app specific password for the app in your GMail settings";
            }
            return errorMessage;
        }

        /**
         * Queries this account's folder rows sorted by name, inserts and renames through
         * syncFolders, then deletes rows the server no longer has through removeStaleFolders, all
         * on the same cursor, which is closed in every case. It runs on the worker thread.
         */
        private void syncFolderRows() {
            ContentResolver r = getActivity().getContentResolver();
            Cursor data = null;
            try {
                data = r.query(MailProvider.folderUri, null,
                        "account_id=?", new String[] {
                                Integer.toString(model.accountId) },
                        "name ASC");
                syncFolders(folders, data);
                removeStaleFolders(data, folders);
            } finally {
                if (data != null) {
                    data.close();
                }
            }
        }

    }

    /**
     * Shared builder for the text dialogs: it closes any open dialog, tracks the new one in
     * currentDialog and passes title, current text, hint and input type as arguments. The tag must
     * match the one restoreDialogListeners looks up, or the listener is not reattached after
     * recreation.
     */
    @SuppressLint("CommitTransaction")
    private void showTextDialog(String tag, String title, String value,
                                String hint, int inputType, TextDialog.TextListener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = TextDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", value);
        args.putString("hint", hint);
        args.putInt("type", inputType);
        currentDialog.setArguments(args);
        try {
            currentDialog.show(ft, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Shown under check_interval_dialog_tag with the server type as "type".
     */
    @SuppressLint("CommitTransaction")
    private void showIntervalDialog(int serverType,
                                    CheckIntervalDialog.Listener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = CheckIntervalDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("type", serverType);
            currentDialog.setArguments(args);
            currentDialog.show(ft, "check_interval_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Shown under tag_icon, the tag restoreDialogListeners uses to reattach iconListener.
     */
    @SuppressLint("CommitTransaction")
    private void showIconPicker() {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = IconPickerDialog.newInstance(iconListener);
        try {
            currentDialog.show(ft, "tag_icon");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Both client pickers share client_dialog_tag; restoreDialogListeners reattaches
     * clientListener for that tag.
     */
    @SuppressLint("CommitTransaction")
    private void showClientDialog(ClientListDialog.Listener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = ClientListDialog.newInstance(listener);
        try {
            currentDialog.show(ft, "client_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Null hint and input type 0 for the plain text fields.
     */
    private void showTextDialogNoHint(String tag, String title, String value,
                                      TextDialog.TextListener listener) {
        showTextDialog(tag, title, value, null, 0, listener);
    }

    /**
     * Resolves both string resources and delegates to showAlert.
     */
    private void showTitledAlert(int title, int message) {
        showAlert(getActivity().getString(title), getActivity().getString(message));
    }

    /**
     * Replaces any open dialog with a one-button alert; the OK listener is empty because an
     * AlertDialog closes itself on a button press. alertDialog keeps a reference so dismissDialogs
     * can close it later.
     */
    private void showAlert(String title, String message) {
        dismissDialogs();
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dlg.show();
        alertDialog = dlg;
    }

    /**
     * Offered when no device Google account matches the user name: Close dismisses, Help opens
     * GMailHelpActivity, and Add account opens the system add-account screen.
     */
    private void showGmailPasswordDialog() {
        dismissDialogs();
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        dlg.setTitle(R.string.add_gmail_account);
        dlg.setMessage(getString(R.string.gmail_no_password_explanation));
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog = null;
                    }
                });
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.help),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog = null;
                        IntentHelper.startActivityWithExtras(getActivity(), GMailHelpActivity.class, null);
                    }
                });
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.add_account),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog = null;
                        startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));
                    }
                });
        dlg.show();
        alertDialog = dlg;
    }

    /**
     * Shown by saveAccount for a new account that is not verified yet: Yes sets verified and saves
     * anyway, No only closes, and Verify runs a connection check that saves on success.
     */
    private void showUnverifiedDialog() {
        dismissDialogs();
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
        dlg.setTitle(R.string.dialog_account_no_verified_title);
        dlg.setMessage(getString(R.string.dialog_account_no_verified_message));
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // verified must be set before saveAccount, because canSave reads it.
                        verified = true;
                        saveAccount();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        alertDialog = null;
                    }
                });
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        alertDialog = null;
                    }
                });
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.verify),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // saveOnSuccess true, so a successful check here saves the account without
                        // another prompt.
                        checkConnection(true);
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        alertDialog = null;
                    }
                });
        dlg.show();
        alertDialog = dlg;
    }

    /**
     * Starts an asynchronous token request for the device Google account whose name contains the
     * user name, with the full mail OAuth2 scope; TokenCallback receives the result and runs
     * pendingOperation. Without a network it only shows a warning; without the GET_ACCOUNTS
     * permission it closes its progress dialog and does nothing else. It always returns an empty
     * string.
     */
    private String requestAuthToken(Context context) {
        if (!isNetworkAvailable()) {
            AppHelper.createInfoDialog(getActivity(), getString(R.string.warning), getString(R.string.no_internet));
            return "";
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.acquiring_access_token);
        progressDialog.setMessage(getActivity().getString(R.string.acquiring_access_token));
        progressDialog.show();
        AccountManager am = AccountManager.get(context);
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            final Account[] accounts = am.getAccountsByType("com.google");
            Account theAccount = null;
            for (Account account : accounts) {
                // find GMail account
                if (!TextUtils.isEmpty(account.name)) {
                    if (account.name.contains(model.userName)) {
                        theAccount = account;
                        break;
                    }
                }
            }
            String scope = "oauth2:https://mail.google.com/";

            try {
                // When no account name matched, theAccount is null and getAuthToken throws; the
                // catch closes the progress dialog, and no operation runs.
                am.getAuthToken(theAccount, scope, null, getActivity(),
                        new TokenCallback(), null);
            } catch (Exception e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        }
        else {
            dismissProgressDialog();
        }
        return "";
    }

    /**
     * Tolerates a null or already closed dialog: the failure is printed and the field is cleared
     * either way.
     */
    private void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    /**
     * True only when an active network exists and reports connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Stores the picked icon and updates iconRow's image; model.modified is not set here, so an
     * icon change alone does not trigger the save prompt.
     */
    class IconChangeListener implements IconPickerDialog.Listener {

        @Override
        public void onIconSelected(DialogFragment dialog, int iconId) {
            model.icon = iconId;
            int iconResId = NotificationHelper.iconResAt(iconId);
            ImageView img = (ImageView) iconRow.findViewById(R.id.img_icon);
            img.setImageResource(iconResId);
            currentDialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Stores a changed description and updates its row preview; dismiss errors are printed and
     * ignored, and currentDialog is cleared either way.
     */
    private class DescriptionListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String value) {
            if (!TextUtils.equals(value, model.description)) {
                model.modified = true;
                model.description = value;
                View row = mergeAdapter.a(R.id.description);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.description);
            }
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentDialog = null;
        }

    }
    /**
     * Same as DescriptionListener, for the domain field and row.
     */
    private class DomainListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String value) {
            if (!TextUtils.equals(value, model.domain)) {
                model.modified = true;
                model.domain = value;
                View row = mergeAdapter.a(R.id.domain);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.domain);
            }
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentDialog = null;
        }

    }
    /**
     * Stores a changed host and updates its row preview; validateInput requires a host for every
     * non-EWS type.
     */
    private class HostListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String value) {
            if (!TextUtils.equals(value, model.host)) {
                model.modified = true;
                model.host = value;
                View row = mergeAdapter.a(R.id.host);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.host);
            }
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Stores a changed SMTP host and updates its row preview.
     */
    private class SmtpHostListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String value) {
            if (!TextUtils.equals(value, model.smtpHost)) {
                model.modified = true;
                model.smtpHost = value;
                View row = mergeAdapter.a(R.id.smtp_host);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.smtpHost);
            }
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Stores a changed SMTP port, kept as text, and updates its row preview.
     */
    private class SmtpPortListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String value) {
            if (!TextUtils.equals(value, model.smtpPort)) {
                model.modified = true;
                model.smtpPort = value;
                View row = mergeAdapter.a(R.id.smtp_port);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.smtpPort);
            }
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Stores a changed email address; once it is set, UserNameListener and saveAccount no longer
     * derive one.
     */
    private class EmailAddressListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String value) {
            if (!TextUtils.equals(value, model.emailAddress)) {
                model.modified = true;
                model.emailAddress = value;
                View row = mergeAdapter.a(R.id.email_address);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(model.emailAddress);
            }
            dialog.dismiss();
            currentDialog = null;
        }

    }

    /**
     * Maps the model to account columns, encrypting user name, password and email with
     * StringCipher and SEED; empty values are stored as empty strings without encryption. _ID is
     * always put and callers remove it before writing. The three encryptions run before any other
     * column is put, so if one throws, the returned values hold only _ID and a toast reports it.
     */
    private ContentValues buildAccountValues() {
        ContentValues cv = new ContentValues();
        try {
            cv.put(BaseColumns._ID, model.accountId);

            String userName = "", password = "";
            if (!TextUtils.isEmpty(model.userName)) {
                userName = StringCipher.encrypt(getActivity().getApplicationContext(),
                        SEED, model.userName);
            }
            if (!TextUtils.isEmpty(model.password)) {
                password = StringCipher.encrypt(getActivity().getApplicationContext(),
                        SEED, model.password);
            }
            String emailAddress = "";
            if (!TextUtils.isEmpty(model.emailAddress)) {
                emailAddress = StringCipher.encrypt(getActivity().getApplicationContext(),
                        SEED, model.emailAddress);
            }
            cv.put("checkInterval", model.checkInterval);
            cv.put("serviceUrl", model.serviceUrl);
            cv.put("clientPackageName", model.clientPackageName);
            cv.put("secondaryClientPackageName", model.secondaryClientPackageName);
            cv.put("description", model.description);
            cv.put("domain", model.domain);
            cv.put("host", model.host);
            cv.put("smtp_host", model.smtpHost);
            cv.put("smtp_port", model.smtpPort);
            cv.put("userName", userName);
            cv.put("password", password);
            cv.put("emailAddress", emailAddress);
            cv.put("primaryFolderId", model.primaryFolderId);
            cv.put("primaryFolderName", model.primaryFolderName);
            cv.put("archiveFolderId", model.archiveFolderId);
            cv.put("archiveFolderName", model.archiveFolderName);
            cv.put("spamFolderId", model.spamFolderId);
            cv.put("spamFolderName", model.spamFolderName);
            cv.put("serverType", model.serverType);
            cv.put("type", model.accountType);
            cv.put("use_tls", model.useTls);
            cv.put("accept_all_certs2", model.acceptAllCertificates);
            cv.put("disable_auth_plain", model.disableAuthPlain);
            cv.put("disable_auth_ntlm", model.disableAuthNtlm);
            cv.put("wakelock", model.wakelock);
            cv.put("icon", model.icon);
            cv.put("use_password", model.usePassword ? 1 : 0);
            // hidden is stored as a boolean: true for the placeholder row of a new account, false
            // once saveAccount clears it.
            cv.put("hidden", model.hidden);
        } catch (Exception e) {
            IntentHelper.showToast(getActivity(), getString(R.string.no_encrypt), Toast.LENGTH_SHORT);
        }
        return cv;
    }

    /**
     * Reads the row of model.accountId into the model, decrypting user name, password and email. A
     * null or empty result leaves the model as it was. A decrypt failure shows an error and
     * finishes the activity, but the remaining columns are still read. The cursor is closed in
     * every case.
     */
    private void loadAccountFromDb() {
        Cursor data = null;
        try {
            ContentResolver cr = getActivity().getContentResolver();
            data = cr.query(MailProvider.accountUri, null, BaseColumns._ID
                    + "=?", new String[] { Integer.toString(model.accountId) }, null);
            if (data == null || data.getCount() == 0) {
                Log.e(TAG, "error cursor empty");
                return;
            }
            data.moveToFirst();
            model.checkInterval = data
                    .getInt(data.getColumnIndex("checkInterval"));
            model.serviceUrl = data
                    .getString(data.getColumnIndex("serviceUrl"));
            model.clientPackageName = data
                    .getString(data.getColumnIndex("clientPackageName"));
            model.secondaryClientPackageName = data
                    .getString(data.getColumnIndex("secondaryClientPackageName"));
            model.description = data
                    .getString(data.getColumnIndex("description"));
            model.domain = data.getString(data.getColumnIndex("domain"));
            model.host = data.getString(data.getColumnIndex("host"));
            model.smtpHost = data.getString(data.getColumnIndex("smtp_host"));
            model.smtpPort = data.getString(data.getColumnIndex("smtp_port"));
            model.primaryFolderId = data
                    .getInt(data.getColumnIndex("primaryFolderId"));
            model.primaryFolderName = data
                    .getString(data.getColumnIndex("primaryFolderName"));
            model.archiveFolderId = data
                    .getInt(data.getColumnIndex("archiveFolderId"));
            model.archiveFolderName = data
                    .getString(data.getColumnIndex("archiveFolderName"));
            model.spamFolderId = data
                    .getInt(data.getColumnIndex("spamFolderId"));
            model.spamFolderName = data
                    .getString(data.getColumnIndex("spamFolderName"));
            String userName = data.getString(data.getColumnIndex("userName"));
            String password = data.getString(data.getColumnIndex("password"));
            String emailAddress = "";
            // The email column is read in its own try, so a failure there leaves the encrypted
            // text empty and the model's email unset instead of ending the load.
            try {
                emailAddress = data.getString(data
                        .getColumnIndex("emailAddress"));
            }
            catch (Exception e) {
                Log.e(TAG, "email address corrupt?");
                e.printStackTrace();
            }
            try {
                if (!TextUtils.isEmpty(userName)) {
                    model.userName = StringCipher.decrypt(getActivity().getApplicationContext(),
                            SEED, userName);
                }
                if (!TextUtils.isEmpty(password)) {
                    model.password = StringCipher.decrypt(getActivity().getApplicationContext(),
                            SEED, password);
                }
                if (!TextUtils.isEmpty(emailAddress)) {
                    model.emailAddress = StringCipher.decrypt(getActivity().getApplicationContext(),
                            SEED, emailAddress);
                }
            }
            catch (Exception e) {
                IntentHelper.showGenericError(getActivity());
                getActivity().finish();
            }
            model.serverType = data.getInt(data.getColumnIndex("serverType"));
            model.accountType = data.getInt(data.getColumnIndex("type"));
            model.useTls = data.getInt(data.getColumnIndex("use_tls"));
            model.acceptAllCertificates = data.getInt(data.getColumnIndex("accept_all_certs2"));
            model.disableAuthPlain = data.getInt(data.getColumnIndex("disable_auth_plain"));
            model.disableAuthNtlm = data.getInt(data.getColumnIndex("disable_auth_ntlm"));
            model.wakelock = data.getInt(data.getColumnIndex("wakelock"));
            model.icon = data.getInt(data.getColumnIndex("icon"));
            model.usePassword = data.getInt(data.getColumnIndex("use_password")) == 1;
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Fills a new account's fields from the MailProvider ServerTable lookups keyed by accountType
     * and serverType, and builds the description from the type's label through the my_n format
     * string. Credentials and email start empty; hidden is set false here and onCreate then sets
     * it true for the placeholder.
     */
    private void applyProviderDefaults() {
        model.checkInterval = MailProvider.Accounts.ServerTable.getCheckInterval(model.accountType, model.serverType);
        String accountName = getString(MailProvider.Accounts.AccountTypeLabel
                .getAccountTypeLabel(model.accountType));
        model.description = String.format(getString(R.string.my_n), accountName);
        model.domain = MailProvider.Accounts.ServerTable.getServerSmtpUser(model.accountType,
                model.serverType);
        model.hidden = false;
        model.host = MailProvider.Accounts.ServerTable.getServerHost(model.accountType,
                model.serverType);
        model.smtpHost = MailProvider.Accounts.ServerTable.getServerSmtpHost(model.accountType,
                model.serverType);
        model.smtpPort = MailProvider.Accounts.ServerTable.getServerSmtpPort(model.accountType,
                model.serverType);
        model.password = "";
        model.emailAddress = "";
        model.primaryFolderId = MailProvider.Accounts.ServerTable.getServerRetryCount(model.accountType,
                model.serverType);
        model.primaryFolderName = MailProvider.Accounts.ServerTable.getServerInbox(model.accountType,
                model.serverType);
        model.archiveFolderId = MailProvider.Accounts.ServerTable.getServerPortOffset(model.accountType, model.serverType);
        model.archiveFolderName = MailProvider.Accounts.ServerTable.getServerPath(model.accountType, model.serverType);
        model.spamFolderId = MailProvider.Accounts.ServerTable.getServerSmtpPortOffset(model.accountType, model.serverType);
        model.spamFolderName = MailProvider.Accounts.ServerTable.getServerSuffix(model.accountType, model.serverType);
        model.userName = "";
        model.useTls = MailProvider.Accounts.ServerTable.getServerPollMode(model.accountType,
                model.serverType);
        model.acceptAllCertificates = MailProvider.Accounts.ServerTable.getServerSecurity(model.accountType,
                model.serverType);
        model.disableAuthPlain = MailProvider.Accounts.ServerTable.getServerAuth(model.accountType,
                model.serverType);
        model.disableAuthNtlm = MailProvider.Accounts.ServerTable.getServerPathType(model.accountType,
                model.serverType);
        model.wakelock = MailProvider.Accounts.ServerTable.getServerDelay(model.accountType, model.serverType);
        model.icon = MailProvider.Accounts.ServerTable.getServerMaxSize(model.accountType, model.serverType);
    }

    /**
     * Clears the stored messages of this account through both cleaner helpers, keyed by the
     * account id as a string; the account and folder rows stay.
     */
    private void clearAccountStateDb() {
        MailProvider.MessageCleaner.clearAccountMessages(getActivity(), Integer.toString(model.accountId));
        MailProvider.MsgCleaner.clearAccountMsgs(getActivity(), Integer.toString(model.accountId));
    }

    /**
     * Clears only the EWS state stored for this account id.
     */
    private void clearEwsAccountState() {
        MailProvider.EwsState.clearEwsState(getActivity(), Integer.toString(model.accountId));
    }

}
