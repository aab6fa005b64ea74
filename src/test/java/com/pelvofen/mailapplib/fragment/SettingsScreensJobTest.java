package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.BackupTransfer;
import com.pelvofen.mailapplib.Extras;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import com.pelvofen.mailapplib.androidnotification.NotificationBuilder;
import com.pelvofen.mailapplib.dialog.CannedDialog;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job: the settings screens store what the user sets, and the alert path reads it back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Screens.provider();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MailProvider.setupDefaults(app);
    }

    @Test
    public void notificationVisibilityPopupChoiceAndPopupStyleAreStoredForTheAlert() {
        NotificationSettingsFragment settings = Screens.show(new NotificationSettingsFragment(), new Bundle());
        tap(settings.getListView(), v -> v.getId() == R.id.visibility);
        button(settings, "tag_visibility", R.id.btn_secret);
        new NotificationBuilder(app, 42, 0).applyVisibility().show(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals(Notification.VISIBILITY_SECRET, shadowOf(nm).getNotification(42).visibility);

        PopupChooserFragment chooser = Screens.show(new PopupChooserFragment(), new Bundle());
        ListView list = chooser.getListView();
        settle(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
        int second = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getAdapter().getView(second, null, list), second, list.getAdapter().getItemId(second));
        Intent edit = shadowOf(chooser.getActivity()).getNextStartedActivity();
        String popupId = edit.getStringExtra(Extras.ExtraKeys.ID);
        assertEquals(Integer.parseInt(popupId), prefs.getInt("active_popup_id", -1));

        String corners = value(MailProvider.popupUri, "_id=" + popupId, "corners");
        PopupEditorFragment editor = Screens.show(new PopupEditorFragment(), edit.getExtras());
        settle(() -> editor.getListAdapter() != null);
        tap(editor.getListView(), v -> v.getId() == R.id.rounded_corners);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals("1".equals(corners) ? "0" : "1", value(MailProvider.popupUri, "_id=" + popupId, "corners"));
    }

    @Test
    public void recordedVibrationIsStoredChosenForTheAlertAndPlayed() {
        RecordVibrationActivity recorder = Robolectric.buildActivity(RecordVibrationActivity.class).setup().get();
        View pad = recorder.findViewById(R.id.btn_record);
        for (int held : new int[] { 300, 500 }) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            SystemClock.sleep(held);
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            SystemClock.sleep(200);
        }
        recorder.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        TextDialog name = (TextDialog) recorder.getSupportFragmentManager().findFragmentByTag("dialog_name_tag");
        ((TextView) name.getView().findViewById(R.id.edt)).setText("Knock");
        name.getView().findViewById(R.id.btn_ok).performClick();
        String pattern = value(MailProvider.vibrateUri, "name='Knock' AND user_created=1", "pattern");
        assertEquals(4, pattern.split(",").length);

        String alertId = value(MailProvider.alertUri, null, "_id");
        Bundle args = new Bundle();
        args.putString("id", alertId);
        args.putString("vibrate_id", "");
        args.putInt("vibrate_on_sound", 1);
        args.putInt("alert_type", 0);
        VibrationSettingsFragment chooser = Screens.show(new VibrationSettingsFragment(), args);
        Predicate<View> knock = v -> v.findViewById(R.id.txt) instanceof TextView
                && "Knock".equals(((TextView) v.findViewById(R.id.txt)).getText().toString());
        settle(() -> find(chooser.getListView(), knock) >= 0);
        tap(chooser.getListView(), knock);
        assertEquals(value(MailProvider.vibrateUri, "name='Knock'", "_id"),
                value(MailProvider.alertUri, "_id=" + alertId, "vibrateId"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        assertArrayEquals(MailProvider.VibrateStore.parseIdList(pattern), shadowOf(vibrator).getPattern());
    }

    @Test
    public void speechSpeedSetHereIsStoredOnTheAlert() {
        String alertId = value(MailProvider.alertUri, null, "_id");
        Bundle args = new Bundle();
        args.putString("id", alertId);
        args.putInt("alert_type", 0);
        TtsSettingsFragment tts = Screens.show(new TtsSettingsFragment(), args);
        tts.getView().findViewById(R.id.speed).performClick();
        button(tts, "tag_speed", R.id.btn_fast);
        assertEquals("1", value(MailProvider.alertUri, "_id=" + alertId, "ttsSpeed"));
        tts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preview)); // before the player service is bound
    }

    @Test
    public void advancedToggleIsStoredForTheScan() {
        AdvancedSettingsFragment advanced = Screens.show(new AdvancedSettingsFragment(), new Bundle());
        tap(advanced.getListView(), v -> v.getId() == R.id.ignore_read_emails);
        assertFalse(prefs.getBoolean("ignore_read_emails", true));
    }

    @Test
    public void cannedReplyEditedHereIsTheOneQuickReplyOffers() {
        CannedRepliesFragment canned = Screens.show(new CannedRepliesFragment(), new Bundle());
        canned.onActivityResult(49172, Activity.RESULT_OK, new Intent().putExtra("id", "0").putExtra("text", "<p>On my way</p>"));
        String id = value(MailProvider.cannedUri, "message='<p>On my way</p>'", "_id");
        canned.onActivityResult(49172, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("text", "<p>Running late</p>"));

        final String[] picked = new String[1];
        CannedDialog dialog = CannedDialog.newInstance(new CannedDialog.Listener() {
            public void onCancel(DialogFragment d) { }
            public void onSelect(DialogFragment d, String msg) { picked[0] = msg; }
        });
        dialog.show(canned.getActivity().getSupportFragmentManager(), "dialog_canned_tag");
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) dialog.getView().findViewById(R.id.lst);
        Predicate<View> late = v -> "Running late".equals(((TextView) v.findViewById(R.id.txt)).getText().toString());
        settle(() -> find(list, late) >= 0);
        tap(list, late);
        assertEquals("<p>Running late</p>", picked[0]);
    }

    @Test
    public void historyListsTheAlertsWrittenAndClears() {
        ContentValues mail = new ContentValues();
        mail.put("senderName", "Boss");
        String noticeId = cr.insert(MailProvider.notificationUri, mail).getLastPathSegment();
        AppHelper.logAlertHistory(app, "Work", "Boss", "boss@example.com", "Budget", 0, 0, Integer.parseInt(noticeId));
        HistoryFragment history = Screens.show(new HistoryFragment(), new Bundle());
        settle(() -> history.getListAdapter().getCount() == 1);
        tap(history.getListView(), v -> v.getTag() instanceof Integer);
        Intent viewer = shadowOf(history.getActivity()).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Integer.parseInt(noticeId), viewer.getIntExtra("notification_info_id", -1));
        history.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count(MailProvider.historyUri));
        settle(() -> history.getListAdapter().getCount() == 0);
    }

    @Test
    public void logShowsTheLoggerLinesAndClears() {
        Logger.error("test", "disk full");
        LogFragment log = Screens.show(new LogFragment(), new Bundle());
        assertTrue(((String) log.getListAdapter().getItem(0)).endsWith("disk full"));
        log.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
        assertEquals(0, log.getListAdapter().getCount());
        assertTrue(Logger.getRecent(null).isEmpty());
    }

    @Test
    public void backupThenRestoreBringsBackTheSettingsAndADamagedFileChangesNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String alertId = value(MailProvider.alertUri, null, "_id");
        String name = value(MailProvider.alertUri, "_id=" + alertId, "name");
        ContentValues account = new ContentValues();
        account.put("hidden", 0);
        String accountId = cr.insert(MailProvider.accountUri, account).getLastPathSegment();
        ContentValues folder = new ContentValues();
        folder.put("account_id", accountId);
        folder.put("name", "INBOX");
        account.put("primaryFolderId", cr.insert(MailProvider.folderUri, folder).getLastPathSegment());
        cr.update(MailProvider.accountUri, account, "_id=?", new String[] { accountId });
        DataTransferFragment transfer = Screens.show(new DataTransferFragment(), new Bundle());
        tap(transfer.getListView(), v -> v.getId() == R.id.account_data);
        tap(transfer.getListView(), v -> v.getId() == R.id.alert_data);
        transfer.getView().findViewById(R.id.btn_export).performClick();
        ShadowLooper.idleMainLooper();
        File backup = new File(Environment.getExternalStorageDirectory(), "export.ent");
        assertTrue(backup.length() > 0);
        transfer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_auto_backup));
        assertTrue(BackupTransfer.isAutoBackupEnabled(app) && BackupTransfer.isAutoBackupDue(app));

        rename(value(MailProvider.alertUri, null, "_id"), "Changed");
        restore(backup);
        assertEquals(app.getString(R.string.import_success_message), dialogMessage());
        assertEquals(name, value(MailProvider.alertUri, null, "name"));
        // the restored account's idle folder is its own restored folder
        String copy = value(MailProvider.accountUri, "_id<>" + accountId, "_id");
        assertEquals(copy, value(MailProvider.folderUri, "_id=" + value(MailProvider.accountUri, "_id=" + copy, "primaryFolderId"), "account_id"));

        rename(value(MailProvider.alertUri, null, "_id"), "Changed");
        File damaged = new File(Environment.getExternalStorageDirectory(), "damaged.ent");
        try (FileWriter w = new FileWriter(damaged)) {
            w.write("not a backup");
        }
        restore(damaged);
        assertEquals(app.getString(R.string.import_fail_load), dialogMessage());
        assertEquals("Changed", value(MailProvider.alertUri, null, "name"));
    }

    @Test
    public void gatedOptionsShowThePurchasePromptWhileUnpaid() {
        PopupBlockerFragment blocker = Screens.show(new PopupBlockerFragment(), new Bundle());
        ListView apps = (ListView) blocker.getView().findViewById(android.R.id.list);
        settle(() -> apps.getAdapter() != null);
        tap(apps, v -> v.findViewById(R.id.chk) != null);
        assertEquals(app.getString(R.string.upgrade_prompt), dialogMessage());
        assertNull(prefs.getStringSet("popup_blocker_list", null));

        NotificationSettingsFragment settings = Screens.show(new NotificationSettingsFragment(), new Bundle());
        settle(() -> true);
        tap(settings.getListView(), v -> v.getId() == R.id.vibrate);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Logger.getRecent(null).get(0).contains("cannot buy " + com.pelvofen.mailapplib.AppConstants.skuVibrate));
    }

    private void restore(File file) {
        Bundle args = new Bundle();
        args.putString("import_file", file.getPath());
        Screens.show(new DataTransferFragment(), args);
        ShadowLooper.idleMainLooper();
    }

    private void rename(String alertId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        assertEquals(1, cr.update(MailProvider.alertUri, cv, "_id=?", new String[] { alertId }));
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String value(Uri uri, String where, String column) {
        try (Cursor c = cr.query(uri, null, where, null, "_id")) {
            assertTrue(uri + " " + where, c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    private int count(Uri uri) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Clicks a dialog's button, as the user does on the dialog the screen opened. */
    private static void button(Fragment screen, String tag, int buttonId) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) screen.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int find(ListView list, Predicate<View> which) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i) && which.test(adapter.getView(i, null, list))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the first list row that matches, as the user taps it. */
    private static void tap(ListView list, Predicate<View> which) {
        int i = find(list, which);
        assertTrue("row not found", i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        ShadowLooper.idleMainLooper();
    }

    /** Loaders query the provider on a background thread: wait for their results on the main thread. */
    private static void settle(BooleanSupplier done) {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
