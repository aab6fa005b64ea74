package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alert editor's MergeAdapter lists its sections, with the trigger rows under their header. */
@RunWith(RobolectricTestRunner.class)
public class AlertEditSectionsTest {

    @Test
    public void editorListsItsSectionsInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.provider();
        ContentValues alert = new ContentValues();
        alert.put("name", "Work");
        alert.put("profile_id", 1);
        alert.put("messageType", 0);
        String id = app.getContentResolver().insert(MailProvider.alertUri, alert).getLastPathSegment();
        MailProvider.Trigger.insertTrigger(app, id, 2, "bob@example.com");

        // as ProfileFragment starts AlertEditActivity for a stored alert
        Bundle args = new Bundle();
        args.putInt("alert_id", Integer.parseInt(id));
        args.putInt("profile_id", 1);
        args.putInt("is_default_alert", 0);
        args.putInt("alert_type", 0);
        final AlertEditFragment editor = Screens.show(new AlertEditFragment(), args);
        final String trigger = MailProvider.Trigger.TriggerFormat.getTriggerLabel(app, 2, "bob@example.com");
        MailFixture.await(() -> editor.getListAdapter() != null && rows(editor).toString().contains(trigger));

        List<String> rows = rows(editor);
        int at = -1;
        for (String section : new String[] {app.getString(R.string.speech_options), app.getString(R.string.override_silent),
                app.getString(R.string.repeat_alert), app.getString(R.string.override_notifications),
                app.getString(R.string.triggers), trigger, app.getString(R.string.trigger_mode),
                app.getString(R.string.schedules), app.getString(R.string.miscellaneous)}) {
            int next = at + 1;
            while (next < rows.size() && !rows.get(next).contains(section)) next++;
            assertTrue(section + " in " + rows, next < rows.size());
            at = next;
        }
    }

    private static List<String> rows(AlertEditFragment editor) {
        ListAdapter adapter = editor.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder text = new StringBuilder();
            texts(adapter.getView(i, null, editor.getListView()), text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
    }
}
