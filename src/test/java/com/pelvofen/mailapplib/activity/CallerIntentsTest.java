package com.pelvofen.mailapplib.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The activities that no other test opens start from the Intent their caller builds (see each line). */
@RunWith(RobolectricTestRunner.class)
public class CallerIntentsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachActivityOpensFromItsCallersIntent() throws Exception {
        Screens.provider();
        MailProvider.setupDefaults(app); // profile 1 with its alert 1
        ContentValues row = new ContentValues();
        row.put("accountId", 1);
        row.put("senderName", "Bob");
        row.put("data2", StringCipher.encrypt(app, "", "Bob"));
        row.put("data3", StringCipher.encrypt(app, "", "See you"));
        row.put("data4", StringCipher.encrypt(app, "", "Lunch"));
        row.put("body", StringCipher.encrypt(app, "", "<p>See you</p>"));
        int info = Integer.parseInt(app.getContentResolver().insert(MailProvider.notificationUri, row).getLastPathSegment());

        open(AccountActivity.class);                 // WearNotificationSettingsFragment
        open(AccountTypeActivity.class);             // AccountFragment, StartupDialogs
        open(AdvancedActivity.class);                // WearNotificationSettingsFragment
        open(AlertEditActivity.class, "alert_id", 1, "profile_id", 1, "is_default_alert", 1, "alert_type", 0); // ProfileFragment
        open(AlertOrderActivity.class, "profile_id", "1", "message_type", 0); // ProfileFragment
        open(BatteryActivity.class);                 // ProfileFragment
        open(CannedActivity.class);                  // NotificationSettingsFragment, CannedDialog
        open(ChooseVibrationActivity.class, "vibrate_id", "1", "id", "-1", "alert_type", -1, "vibrate_on_sound", 1); // ConfigureAccessoriesFragment
        open(ConfigureAccessoriesActivity.class, "show_current_accessory", true); // WearSettingsFragment
        open(ConfigureNotificationsActivity.class);  // WearNotificationSettingsFragment
        open(ContainerActivity.class);               // NotificationSettingsFragment
        open(DataActivity.class);                    // ProfileFragment
        open(DataEditActivity.class);                // DataUsageFragment (new item)
        open(EmailComposeActivity.class, "cmd", 2, "notification_info_id", info, "accountId", 1); // EmailViewerFragment (forward)
        open(EmailViewerActivity.class, "notification_info_id", info, "account_id", -1, "remember_secondary", false,
                "display_home_as_up_enabled", true); // AppHelper.openEmailViewer
        open(LogActivity.class);                     // WearNotificationSettingsFragment
        open(OldSmartwatchesActivity.class);         // WearNotificationSettingsFragment
        open(PopupEditorActivity.class, "id", "1");  // PopupChooserFragment
        open(PopupListActivity.class);               // NotificationSettingsFragment
        open(PreviewActivity.class);                 // NotificationSettingsFragment
        open(TransferActivity.class);                // WearNotificationSettingsFragment
        open(TtsActivity.class, "id", "1", "alert_type", 0, "tts_before", "", "tts_read_sender", 1, "tts_pre_sender", "From",
                "tts_read_subject", 1, "tts_pre_subjecct", "Subject", "tts_read_body", 0, "tts_pre_body", "", "tts_body_n", 50,
                "tts_after", "", "tts_speed", 10, "tts_pauses", 1, "tts_pitch", 10); // AlertEditFragment
        open(WearReplyActivity.class, "notification_id", 5, "notification_info_id", info, "extra_type", 1); // NotificationBuilder2
    }

    private void open(Class<? extends Activity> screen, Object... extras) {
        Intent intent = new Intent(app, screen);
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Integer) bundle.putInt((String) extras[i], (Integer) v);
            else if (v instanceof Boolean) bundle.putBoolean((String) extras[i], (Boolean) v);
            else bundle.putString((String) extras[i], (String) v);
        }
        if (extras.length > 0) intent.putExtras(bundle);
        try {
            Robolectric.buildActivity(screen, intent).setup();
            ShadowLooper.idleMainLooper();
        } catch (RuntimeException e) {
            throw new AssertionError(screen.getSimpleName(), e);
        }
    }
}
