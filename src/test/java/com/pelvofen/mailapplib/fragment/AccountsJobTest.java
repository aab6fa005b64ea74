package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Settings → email accounts: add (type, server), check against a loopback server, list, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private String imapServer; // the editor's server field takes host:port
    private String pop3Server;

    @Before
    public void setUp() throws Exception {
        Screens.provider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort() });
        greenMail.start();
        imapServer = "127.0.0.1:" + greenMail.getImap().getPort();
        pop3Server = "127.0.0.1:" + greenMail.getPop3().getPort();
        GreenMailUser user = greenMail.setUser("me@example.org", "me", "secret");
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Work");
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void imapAccountIsAddedCheckedListedEditedAndDeleted() throws Exception {
        AccountFragment accounts = Screens.show(new AccountFragment(), null);
        accounts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        assertEquals(AccountTypeActivity.class.getName(), nextStarted(accounts).getComponent().getClassName());

        AccountEditFragment editor = Screens.show(new AccountEditFragment(), chooseOther(R.id.btn_imap));
        fillServerFields(editor, imapServer);
        enter(editor, R.id.email_address, "email_address_dialog_tag", "me@example.org");
        enter(editor, R.id.smtp_host, "smtp_host_dialog_tag", "127.0.0.1");
        enter(editor, R.id.smtp_port, "smtp_port_dialog_tag", "3025");
        click(editor, R.id.check_connection);
        assertEquals(context.getString(R.string.check_connection_success_message), alertMessage());

        // the server's folders are listed; the user adds "Work" to the scan and saves
        final AccountEditFragment shown = editor;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return rowWithText(shown, "Work") != null; }
        });
        clickAt(editor, rowWithText(editor, "Work"));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));

        ContentValues row = onlyAccount();
        int id = row.getAsInteger("_id");
        assertEquals(imapServer, row.getAsString("host"));
        assertEquals("3025", row.getAsString("smtp_port"));
        assertEquals(0, (int) row.getAsInteger("use_tls"));
        assertNotEquals("secret", row.getAsString("password"));
        assertEquals("secret", StringCipher.decrypt(context, "", row.getAsString("password")));
        assertEquals("me@example.org", StringCipher.decrypt(context, "", row.getAsString("emailAddress")));
        assertArrayEquals(new String[] { "INBOX:1", "Work:1" }, folders(id));

        // listed; a tap opens the editor, a new description is stored
        accounts = Screens.show(new AccountFragment(), null);
        final ListView list = waitForAccountRows(accounts, 1);
        assertEquals(row.getAsString("description"), rowText(list, 1));
        clickAt(accounts, 1);
        Intent edit = nextStarted(accounts);
        assertEquals(AccountEditActivity.class.getName(), edit.getComponent().getClassName());
        editor = Screens.show(new AccountEditFragment(), edit.getExtras());
        // the server drops "Work": the next check drops it from the account too
        greenMail.getManagers().getImapHostManager().deleteMailbox(greenMail.getManagers().getUserManager().getUser("me"), "Work");
        click(editor, R.id.check_connection);
        alertMessage();
        assertArrayEquals(new String[] { "INBOX:1" }, folders(id));
        enter(editor, R.id.description, "description_dialog_tag", "Work mail");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals("Work mail", onlyAccount().getAsString("description"));

        // long press and delete: the account and its folders go
        accounts = Screens.show(new AccountFragment(), null);
        ListView rows = waitForAccountRows(accounts, 1);
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(1, null, rows), 1, id);
        ActionMode mode = (ActionMode) field(accounts, "actionMode");
        ((ActionMode.Callback) field(accounts, "actionModeCallback"))
                .onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
        assertEquals(0, MailProvider.Accounts.countVisibleAccounts(context));
        assertEquals(0, folders(id).length);
    }

    @Test
    public void pop3AccountIsCheckedAndSaved() throws Exception {
        AccountEditFragment editor = Screens.show(new AccountEditFragment(), chooseOther(R.id.btn_pop3));
        fillServerFields(editor, pop3Server);
        click(editor, R.id.check_connection);
        assertEquals(context.getString(R.string.check_connection_success_message), alertMessage());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));

        ContentValues row = onlyAccount();
        assertEquals(2, (int) row.getAsInteger("serverType"));
        assertEquals(pop3Server, row.getAsString("host"));
        assertEquals("me", StringCipher.decrypt(context, "", row.getAsString("userName")));
    }

    @Test
    public void emptyServerShowsItsMessageAndSavesNothing() throws Exception {
        AccountEditFragment editor = Screens.show(new AccountEditFragment(), chooseOther(R.id.btn_imap));
        enter(editor, R.id.user_name, "user_name_dialog_tag", "me");
        enter(editor, R.id.password, "password_dialog_tag", "secret");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals(context.getString(R.string.account_incomplete_message), alertMessage());
        assertEquals(0, MailProvider.Accounts.countVisibleAccounts(context));
    }

    @Test
    public void secondAccountUnpaidShowsThePurchasePrompt() throws Exception {
        // a first account, saved unverified as the user confirms it
        AccountEditFragment editor = Screens.show(new AccountEditFragment(), chooseOther(R.id.btn_imap));
        fillServerFields(editor, imapServer);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, MailProvider.Accounts.countVisibleAccounts(context));

        AccountFragment accounts = Screens.show(new AccountFragment(), null);
        accounts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        assertNull(nextStarted(accounts));
        assertTrue(logged("cannot buy " + AppConstants.skuMultipleAccounts));
        assertEquals(1, MailProvider.Accounts.countVisibleAccounts(context));
    }

    @Test
    public void googleAccountIsChosenThroughTheAccountPicker() {
        AccountTypeFragment types = Screens.show(new AccountTypeFragment(), null);
        clickAt(types, rowWithText(types, context.getString(R.string.gmail)));

        Activity host = types.getActivity();
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] { "com.google" }, picker.getStringArrayExtra("allowableAccountTypes"));
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@gmail.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));

        Intent edit = nextStarted(types);
        assertEquals(AccountEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("type", -1));
        assertEquals("someone@gmail.com", edit.getStringExtra("email_address"));
    }

    // AccountTypeFragment → "Other" → IMAP or POP3: the extras the editor is started with
    private Bundle chooseOther(int serverButton) {
        AccountTypeFragment types = Screens.show(new AccountTypeFragment(), null);
        clickAt(types, rowWithText(types, context.getString(R.string.other)));
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) types.getFragmentManager().findFragmentByTag("other_dialog_tag");
        dialog.getView().findViewById(serverButton).performClick();
        Intent intent = nextStarted(types);
        assertEquals(AccountEditActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getExtras();
    }

    private void fillServerFields(AccountEditFragment editor, String server) {
        enter(editor, R.id.host, "host_dialog_tag", server);
        enter(editor, R.id.user_name, "user_name_dialog_tag", "me");
        enter(editor, R.id.password, "password_dialog_tag", "secret");
        click(editor, R.id.use_tls); // security: plain protocol on the loopback server
    }

    private static void enter(ListFragment fragment, int rowId, String tag, String text) {
        click(fragment, rowId);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) fragment.getFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getView().findViewById(R.id.edt)).setText(text);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void click(ListFragment fragment, int rowId) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getView(i, null, list).getId() == rowId) {
                clickAt(fragment, i);
                return;
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    private static void clickAt(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private static Integer rowWithText(ListFragment fragment, String text) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(rowText(list, i))) {
                return i;
            }
        }
        return null;
    }

    private static String rowText(ListView list, int position) {
        TextView txt = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt);
        return txt == null ? null : txt.getText().toString();
    }

    private static Intent nextStarted(android.support.v4.app.Fragment fragment) {
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    private static ListView waitForAccountRows(final AccountFragment accounts, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = accounts.getListView();
                return list.getVisibility() == View.VISIBLE
                        && list.getAdapter().getCount() == count + list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });
        return accounts.getListView();
    }

    // the latest alert once the background check (if any) has ended
    private static String alertMessage() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && !(d instanceof ProgressDialog) && d.isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the provider notifies 500 ms late
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private ContentValues onlyAccount() {
        Cursor c = context.getContentResolver().query(MailProvider.accountUri, null, "hidden=0", null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
            return cv;
        } finally {
            c.close();
        }
    }

    private String[] folders(int accountId) {
        Cursor c = context.getContentResolver().query(MailProvider.folderUri, new String[] { "name", "scanned" },
                "account_id=?", new String[] { Integer.toString(accountId) }, "name ASC");
        try {
            String[] result = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                result[i] = c.getString(0) + ":" + c.getInt(1);
            }
            return result;
        } finally {
            c.close();
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
