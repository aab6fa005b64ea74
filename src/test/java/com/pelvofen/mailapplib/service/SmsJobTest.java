package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.fragment.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** ToqMail configures the SMS module off: the setting is cleared, SMS rows are hidden, incoming SMS alert nothing. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void smsModuleOffClearsTheSettingAndHidesTheSmsAlerts() {
        assertFalse(AppConstants.Capabilities.ModuleFlags.smsModule);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("sms"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sms", true));

        Screens.provider();
        ProfileFragment profile = Screens.show(new ProfileFragment(), null);
        LoaderManager loaders = profile.getActivity().getSupportLoaderManager();
        assertNotNull(loaders.getLoader(ProfileFragment.class.hashCode() + 1));
        assertNull(loaders.getLoader(ProfileFragment.class.hashCode() + 2));
    }

    @Test
    public void incomingSmsReachesTheServiceAndIsNotAlertedWithTheModuleOff() {
        Screens.provider();
        // SMS-DELIVER from +15551234567, 7-bit text "hello"
        byte[] pdu = hex("00040B915155214365F700004210122143650005E8329BFD06");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
        new SmsReceiver().onReceive(app, sms);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent toStarter = sent.get(sent.size() - 1);
        assertEquals(AppConstants.ACTION_NEW_SMS, toStarter.getAction());
        assertEquals("+15551234567", toStarter.getStringExtra("number"));
        assertEquals("hello", toStarter.getStringExtra("text"));

        new MailAppServiceStarter().onReceive(app, toStarter);
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(MailAppService.class.getName(), toService.getComponent().getClassName());
        assertEquals(AppConstants.ACTION_NEW_SMS, toService.getAction());

        // the service's handling of it (behind its licence check)
        SmsReceiver scanner = new SmsReceiver();
        scanner.processIncomingSms(app, toService.getStringExtra("number"), toService.getStringExtra("text"));
        assertFalse(scanner.isProcessing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
