package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetra.file.FileUtils;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.fragment.BatteryAlertEditFragment;
import com.pelvofen.mailapplib.fragment.BatteryAlertFragment;
import com.pelvofen.mailapplib.fragment.DataUsageFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job: battery alerts and data usage, from their editors to the checks the service runs behind its licence check. */
@RunWith(RobolectricTestRunner.class)
public class BatteryAndDataJobTest {

    private static final int MB = 1024 * 1024;

    private Application app;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Screens.provider();
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The alert player is a process-wide singleton: stop what an earlier test left playing, and
        // move past its 10 s cooldown for a sound that test played (the clock restarts with each test)
        SoundAlertManager.getInstance(app).cancelPlayback();
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    @Test
    public void batteryAlertFiresOnceWhenTheBroadcastCrossesItsLevel() {
        BatteryAlertFragment editor = Screens.show(new BatteryAlertFragment(), null);
        enterLevel(editor, "batteryDialog", "30");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));

        BatteryAlertChecker checker = new BatteryAlertChecker(app, () -> { });
        checker.startBatteryMonitoring(app);
        assertFalse(batteryChanged(checker, 50));
        assertTrue(batteryChanged(checker, 30));
        assertFalse(batteryChanged(checker, 25));
        assertFalse(batteryChanged(checker, 60));
        assertTrue(batteryChanged(checker, 29));

        ContentValues disabled = new ContentValues();
        disabled.put("enabled", 0);
        app.getContentResolver().update(MailProvider.batteryAlertUri, disabled, null, null);
        assertFalse(batteryChanged(checker, 80));
        assertFalse(batteryChanged(checker, 10));
        checker.stopBatteryMonitoring(app);
    }

    @Test
    public void dataUsageIsShownAlertsPastItsLimitAndResets() throws Exception {
        BatteryAlertEditFragment editor = Screens.show(new BatteryAlertEditFragment(), null);
        enterLevel(editor, "dataDialog", "1"); // alert at 1 MB of cellular data
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        DataUsageFragment screen = Screens.show(new DataUsageFragment(), null);

        traffic(MB, 0, 0);
        update(); // the first reading of the period sets the bases
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        vibrator.cancel();
        traffic(7 * MB, 2 * MB, 0);
        update();
        assertEquals(FileUtils.formatBytes(4L * MB), preview(screen, R.id.wifi_usage));
        assertEquals(FileUtils.formatBytes(2L * MB), preview(screen, R.id.cellular_usage));
        assertEquals(1, triggered());
        assertTrue(shadowOf(vibrator).isVibrating());

        click(screen, R.id.reset_data_usage);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < 250 && prefs.getLong("cellular_usage", -1) != 0; i++) Thread.sleep(20);
        ShadowLooper.idleMainLooper();
        assertEquals(FileUtils.formatBytes(0), preview(screen, R.id.cellular_usage));
        assertEquals(0, triggered());
        update();
        traffic(9 * MB, 3 * MB, 0);
        update();
        assertEquals(FileUtils.formatBytes(MB), preview(screen, R.id.cellular_usage));
    }

    @Test
    public void editorsRefuseAMissingLevelOrLimit() {
        BatteryAlertFragment editor = Screens.show(new BatteryAlertFragment(), null);
        DialogFragment dialog = enterLevel(editor, "batteryDialog", "");
        assertEquals(app.getString(R.string.battery_level_incorrect), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("20%", preview(editor, R.id.trigger_level));

        DataUsageFragment screen = Screens.show(new DataUsageFragment(), null);
        click(screen, R.id.cellular_data_limit);
        dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("cellularDataLimit");
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals(app.getString(R.string.bad_input), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.getView().findViewById(R.id.edt)).setText("99999999999");
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals(app.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("cellular_data_limit"));
    }

    /**
     * Sends a battery-changed broadcast to the receiver the checker registers (MailAppServiceStarter), which
     * forwards it to MailAppService; the service's battery branch then runs the check. Returns whether an
     * alert sounded (and then also vibrated).
     */
    private boolean batteryChanged(BatteryAlertChecker checker, int level) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // past the player's cooldown for the same sound
        shadowOf(app).clearStartedServices();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(MailAppService.class.getName(), toService.getComponent().getClassName());
        assertEquals(AppConstants.actionServiceBatteryChanged, toService.getAction());

        Vibrator vibrator = app.getSystemService(Vibrator.class);
        vibrator.cancel();
        int created = players.size();
        checker.setBatteryLevel(toService.getIntExtra(AppConstants.extraBatteryLevel, -1));
        checker.checkAlerts(app);
        boolean sounded = players.size() > created && players.get(players.size() - 1).isPlaying();
        assertEquals(sounded, shadowOf(vibrator).isVibrating());
        return sounded;
    }

    private static void traffic(int totalReceived, int mobileReceived, int transmitted) {
        ShadowTrafficStats.setTotalRxBytes(totalReceived);
        ShadowTrafficStats.setMobileRxBytes(mobileReceived);
        ShadowTrafficStats.setTotalTxBytes(transmitted);
        ShadowTrafficStats.setMobileTxBytes(transmitted);
    }

    private void update() throws InterruptedException {
        DataUsageTracker.startUpdate(app);
        while (DataUsageTracker.isRunning()) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
    }

    private int triggered() {
        try (Cursor c = app.getContentResolver().query(MailProvider.dataUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndex("triggered"));
        }
    }

    /** Clicks the editor's trigger level row and enters the text in the level dialog. */
    private static DialogFragment enterLevel(ListFragment editor, String tag, String text) {
        click(editor, R.id.trigger_level);
        DialogFragment dialog = (DialogFragment) editor.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        ((EditText) dialog.getView().findViewById(R.id.edt_level)).setText(text);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static void click(ListFragment screen, int rowId) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.getId() == rowId) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + rowId);
    }

    private static String preview(ListFragment screen, int rowId) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, screen.getListView());
            if (row.getId() == rowId) {
                return ((TextView) row.findViewById(R.id.txt_preview)).getText().toString();
            }
        }
        throw new AssertionError("no row " + rowId);
    }
}
