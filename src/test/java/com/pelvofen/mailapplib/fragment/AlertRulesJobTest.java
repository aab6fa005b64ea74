package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.TtsActivity;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Job: alert rules are created on the profile screen, ordered, edited and moved between profiles. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void senderRuleIsStoredOrderedMovedAndAnEmptyNameIsRefused() throws Exception {
        Screens.provider();
        int profile = Screens.defaults();

        // profile screen: Add email alert -> Sender -> enter manually; then a subject rule
        ProfileFragment profiles = Screens.show(new ProfileFragment(), new Bundle());
        addRule(profiles, R.id.btn_sender, "sender_dialog_tag", "ann@example.org");
        addRule(profiles, R.id.btn_subject, null, "invoice");
        Cursor c = query("profile_id=" + profile + " AND type=0 AND messageType=0", "_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        int ann = c.getInt(c.getColumnIndex("_id"));
        assertEquals("ann@example.org", c.getString(c.getColumnIndex("name")));
        assertTrue("rule has a sound", c.getString(c.getColumnIndex("soundFile")).length() > 0);
        c.moveToNext();
        int invoice = c.getInt(c.getColumnIndex("_id"));
        c.close();
        c = app.getContentResolver().query(MailProvider.triggerUri, null, "alert_id=" + ann, null, null);
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndex("triggerType")));
        assertEquals("ann@example.org", c.getString(c.getColumnIndex("triggerValue")));
        c.close();

        // order screen: drag the second rule above the first by its grabber, save
        Bundle args = new Bundle();
        args.putInt("message_type", 0);
        args.putString("profile_id", Integer.toString(profile));
        AlertOrderFragment order = Screens.show(new AlertOrderFragment(), args);
        settle();
        ListView list = order.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(1);
        float x = row.findViewById(R.id.icon).getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(0).getTop() + 1);
        order.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals(1, alertInt(invoice, "fireOrder"));
        assertEquals(2, alertInt(ann, "fireOrder"));

        // editor: an empty name is refused; copy/move -> Move -> the other profile
        ContentValues work = new ContentValues();
        work.put("name", "Work");
        int workId = Integer.parseInt(app.getContentResolver().insert(MailProvider.profileUri, work).getLastPathSegment());
        AlertEditFragment editor = editor(ann, profile);
        clickRow(editor, R.id.alert_name);
        DialogFragment name = dialog(editor, "alertName");
        ((EditText) name.getView().findViewById(R.id.edt)).setText("");
        name.getView().findViewById(R.id.btn_ok).performClick();
        Cursor a = query("_id=" + ann, null);
        a.moveToFirst();
        assertEquals("ann@example.org", a.getString(a.getColumnIndex("name")));
        a.close();

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_copy));
        dialog(editor, "copy_move_dialog_tag").getView().findViewById(R.id.btn_move).performClick();
        ListView profilesList = (ListView) dialog(editor, "profile_dialog_tag").getView().findViewById(R.id.lst);
        profilesList.performItemClick(null, 0, 0);
        settle();
        assertEquals(workId, alertInt(ann, "profile_id"));
    }

    @Test
    public void speechOptionsOpenedFromTheSoundChooserKeepTheRulesSpeedPausesAndPitch() throws Exception {
        Screens.provider();
        int profile = Screens.defaults();
        int rule = Integer.parseInt(MailProvider.Alert.createAlert(app, profile, 2, "ann@example.org", 1, 0).getLastPathSegment());
        ContentValues speech = new ContentValues();
        speech.put("ttsSpeed", -2); // very slow
        speech.put("ttsPauses", 1);
        speech.put("ttsPitch", 1); // high
        app.getContentResolver().update(MailProvider.alertUri, speech, "_id=" + rule, null);

        // editor: Sound -> the chooser's Speech row -> the speech screen, where a "before" text is typed
        AlertEditFragment editor = editor(rule, profile);
        clickRow(editor, R.id.sound);
        ChooseSoundActivity chooser = Robolectric.buildActivity(ChooseSoundActivity.class,
                shadowOf(editor.getActivity()).getNextStartedActivity()).setup().get();
        ListView sounds = (ListView) chooser.findViewById(android.R.id.list);
        for (int i = 0; i < sounds.getCount(); i++) {
            if (hasText(sounds.getAdapter().getView(i, null, sounds), app.getString(R.string.speech))) {
                chooser.onItemClick(sounds, null, i, i);
            }
        }
        TtsActivity tts = Robolectric.buildActivity(TtsActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        ((EditText) tts.findViewById(R.id.edt_before)).setText("Attention");

        Cursor c = query("_id=" + rule, null);
        c.moveToFirst();
        assertEquals("Attention", c.getString(c.getColumnIndex("ttsBefore")));
        assertEquals(-2, c.getInt(c.getColumnIndex("ttsSpeed")));
        assertEquals(1, c.getInt(c.getColumnIndex("ttsPauses")));
        assertEquals(1, c.getInt(c.getColumnIndex("ttsPitch")));
        c.close();
    }

    /** The alert editor opened on a rule of the profile, its rows loaded. */
    private static AlertEditFragment editor(int alertId, int profile) throws Exception {
        Bundle edit = new Bundle();
        edit.putInt("alert_id", alertId);
        edit.putInt("profile_id", profile);
        edit.putInt("alert_type", 0);
        AlertEditFragment editor = Screens.show(new AlertEditFragment(), edit);
        settle();
        return editor;
    }

    private void addRule(ProfileFragment profiles, int triggerButton, String senderTag, String value) throws Exception {
        settle();
        ListView lv = profiles.getListView();
        ListAdapter rows = profiles.getListAdapter();
        String add = app.getString(R.string.add_email_alert);
        int pos = -1;
        View addRow = null;
        for (int i = 0; i < rows.getCount() && addRow == null; i++) {
            View v = rows.getView(i, null, lv);
            if (hasText(v, add)) { addRow = v; pos = i; }
        }
        if (addRow == null) fail("no add-alert row");
        profiles.onListItemClick(lv, addRow, pos, pos);
        dialog(profiles, "trigger_dialog_tag").getView().findViewById(triggerButton).performClick();
        if (senderTag != null) dialog(profiles, senderTag).getView().findViewById(R.id.btn_manually).performClick();
        DialogFragment text = dialog(profiles, "TEXT");
        ((EditText) text.getView().findViewById(R.id.edt)).setText(value);
        text.getView().findViewById(R.id.btn_ok).performClick();
        settle();
    }

    private DialogFragment dialog(android.support.v4.app.Fragment host, String tag) throws Exception {
        settle();
        FragmentManager fm = host.getActivity().getSupportFragmentManager();
        DialogFragment d = (DialogFragment) fm.findFragmentByTag(tag);
        if (d == null) fail("dialog not shown: " + tag);
        return d;
    }

    private static void clickRow(ListFragment f, int id) {
        ListAdapter rows = f.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View v = rows.getView(i, null, f.getListView());
            if (v.getId() == id) { f.onListItemClick(f.getListView(), v, i, i); return; }
        }
        fail("no row " + id);
    }

    private static void touch(ListView list, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private Cursor query(String where, String order) {
        return app.getContentResolver().query(MailProvider.alertUri, null, where, null, order);
    }

    private int alertInt(int id, String column) {
        Cursor c = query("_id=" + id, null);
        try { c.moveToFirst(); return c.getInt(c.getColumnIndex(column)); } finally { c.close(); }
    }


    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
