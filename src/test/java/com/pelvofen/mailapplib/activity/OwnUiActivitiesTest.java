package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activities with their own UI open from the intents their callers build and answer as the callers expect. */
@RunWith(RobolectricTestRunner.class)
public class OwnUiActivitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void popupShowsTheMessageFromShowPopup() {
        AppHelper.showPopup(app, 7, "John Smith", "john@example.com", "Lunch", "See you", 1, "None", 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        assertEquals("John Smith", ((TextView) popup.findViewById(R.id.txt_sender)).getText().toString());
    }

    @Test
    public void clientChooserOpensWhenNoMailAppIsSet() {
        AppHelper.launchEmailClient(app, 3, "None", 7);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(ClientActivity.class, intent).setup();
        assertTrue(ClientActivity.isStarted);

        // the generic choice opens the system's send chooser, not a launch lookup of a package named "generic"
        AppHelper.launchEmailClient(app, 3, "generic", 7);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertNull(intent.getComponent());
    }

    @Test
    public void replyScreenOpensFromTheReplyCommand() {
        Intent intent = new Intent().setComponent(new ComponentName(app, ReplyActivity.class));
        intent.putExtra("cmd_id", 0).putExtra("notification_info_id", 7).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(ReplyActivity.class, intent).setup();
        assertTrue(ReplyActivity.visible);
    }

    @Test
    public void editorReturnsTheTextAndEchoesTheId() {
        Intent intent = new Intent().setComponent(new ComponentName(app, EditorActivity.class));
        intent.putExtra("text", "<p>On my way</p>").putExtra("id", "4");
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        editor.onBackPressed();
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("4", result.getStringExtra("id"));
        assertTrue(result.getStringExtra("text").contains("On my way"));
    }

    @Test
    public void soundChooserReturnsWhatTheBatteryAlertReads() {
        Bundle args = new Bundle();
        args.putString("id", "");
        args.putInt("alert_type", 2);
        args.putString("name", "Bell Chime");
        args.putInt("type", 1);
        args.putString("path", "");
        args.putBoolean("override_silent", true);
        args.putInt("override_volume", 6);
        args.putBoolean("offer_override_silent", true);
        args.putString("vibrate_id", "3");
        args.putInt("vibrate_on_sound", 0);
        Intent intent = new Intent().setComponent(new ComponentName(app, ChooseSoundActivity.class)).putExtras(args);
        ChooseSoundActivity chooser = Robolectric.buildActivity(ChooseSoundActivity.class, intent).setup().get();
        chooser.onBackPressed();
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(1, result.getIntExtra("type", -1));
        assertTrue(result.getBooleanExtra("override_silent", false));
        assertEquals(6, result.getIntExtra("override_volume", 0));
        assertEquals("3", result.getStringExtra("vibrate_id"));
        assertEquals(0, result.getIntExtra("vibrate_on_sound", 1));
    }
}
