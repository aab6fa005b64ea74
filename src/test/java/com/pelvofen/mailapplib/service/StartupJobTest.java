package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.Screens;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StartupJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A boot starts the mail service, which stops there: no licence can be confirmed. */
    @Test
    public void bootStartsTheMailServiceWhichTheLicenceGateStops() throws InterruptedException {
        Screens.provider();
        new MailAppServiceStarter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MailAppService.class.getName(), start.getComponent().getClassName());
        assertEquals(AppConstants.actionServiceBoot, start.getAction());

        Screens.licenceChecker();
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class, start).create();
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The environment service keeps a 15-minute heartbeat that pings the starter, which starts the mail service. */
    @Test
    public void envServiceHeartbeatRestartsTheMailService() throws Exception {
        Screens.provider();
        Robolectric.buildService(MailAppEnvService.class).create();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);

        Intent ping = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppConstants.actionPing, ping.getAction());
        new MailAppServiceStarter().onReceive(app, ping);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MailAppService.class.getName(), start.getComponent().getClassName());

        // a later creation of the service replaces the heartbeat instead of adding a second one
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Robolectric.buildService(MailAppEnvService.class).create();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
