package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationAccessJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** MailAppService binds the listener; the alert player hears interruption-filter changes; other apps' notifications are only logged. */
    @Test
    public void appBindsTheListenerAndHearsFilterChanges() {
        NotificationAccessService service = Robolectric.buildService(NotificationAccessService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, NotificationAccessService.class));
        assertSame(service, ((NotificationAccessService.LocalBinder) binder).getService());
        assertFalse(service.hasNotificationAccess()); // not enabled under Notification Access

        final int[] heard = {0};
        service.setListener(new NotificationAccessService.Listener() {
            @Override
            public void onInterruptionChanged() {
                heard[0]++;
            }
        });
        service.onInterruptionFilterChanged(NotificationAccessService.INTERRUPTION_FILTER_PRIORITY);
        service.clearListener();
        service.onInterruptionFilterChanged(NotificationAccessService.INTERRUPTION_FILTER_ALL);
        assertEquals(1, heard[0]);

        service.onNotificationPosted(new StatusBarNotification("com.other.app", "com.other.app", 1, null,
                1000, 0, 0, new Notification(), Process.myUserHandle(), 0L));
    }

    /** A long alert text is split for the watch into at most max_notifications annotated parts. */
    @Test
    public void longTextIsSplitIntoNumberedParts() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_reverse", false).apply();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 120; i++) {
            text.append("word").append(i).append(' ');
        }
        List<String> parts = new NotificationSplitter(app).splitMessage(text.toString());
        assertEquals(3, parts.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(parts.get(i).length() <= 160);
            assertTrue(parts.get(i).endsWith("[" + (i + 1) + "/3]"));
        }
        assertTrue(parts.get(0).startsWith("word0 word1 "));

        // newest part first, still numbered in the text's order
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_reverse", true).apply();
        parts = new NotificationSplitter(app).splitMessage(text.toString());
        assertTrue(parts.get(2).startsWith("word0 ") && parts.get(2).endsWith("[1/3]"));
        assertTrue(parts.get(0).endsWith("[3/3]"));
    }

    /** A text with no space to split at loses no character between its parts. */
    @Test
    public void unbrokenTextIsSplitWhole() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_reverse", false)
                .putBoolean("notification_annotate", false).apply();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("0123456789");
        }
        List<String> parts = new NotificationSplitter(app).splitMessage(text.toString());
        assertEquals(text.substring(0, 400), String.join("", parts));
    }
}
