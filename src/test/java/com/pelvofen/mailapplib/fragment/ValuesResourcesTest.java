package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.widget.TextView;

import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The values resources as the code reads them: an array, a plural and a format string. */
@RunWith(RobolectricTestRunner.class)
public class ValuesResourcesTest {

    @Test
    public void checkIntervalsAccountsPluralAndTriggerFormat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.provider();

        // the check-interval dialog's labels map to the stored intervals and back
        String[] labels = app.getResources().getStringArray(R.array.check_interval);
        int[] intervals = {-1, 15000, 30000, 60000, 300000, 600000, 900000, 1800000, 3600000};
        assertEquals(intervals.length, labels.length);
        for (int i = 0; i < labels.length; i++) {
            assertEquals(intervals[i], MailProvider.Accounts.CheckIntervals.parseCheckInterval(app, labels[i]));
            assertEquals(labels[i], MailProvider.Accounts.CheckIntervals.getCheckIntervalLabel(app, intervals[i]));
        }

        // the settings page counts the stored accounts with the plural
        for (String name : new String[] {"Work", "Home"}) {
            ContentValues account = new ContentValues();
            account.put("description", name);
            app.getContentResolver().insert(MailProvider.accountUri, account);
        }
        WearNotificationSettingsFragment settings = Screens.show(new WearNotificationSettingsFragment(), null);
        final TextView preview = (TextView) settings.adapter.a(R.id.email_accounts).findViewById(R.id.txt_preview);
        MailFixture.await(() -> preview.getText().length() > 0);
        assertEquals("2 accounts", preview.getText().toString());

        assertEquals("Sender: bob@example.com", MailProvider.Trigger.TriggerFormat.getTriggerLabel(app, 2, "bob@example.com"));
    }
}
