package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.pelnozo.toqmail.ToqMailProvider;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.fragment.AccountEditFragment;
import com.pelvofen.mailapplib.fragment.BatteryAlertFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostActivitiesTest {

    @Test
    public void activitiesOpenFromTheirCallersIntents() {
        Context context = RuntimeEnvironment.getApplication();
        // Android creates the provider on the main thread; Robolectric would create it lazily on a loader thread
        Robolectric.setupContentProvider(ToqMailProvider.class, "com.pelnozo.toqmail.provider.db");

        // CommandReceiver, command 90 "open app"
        Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());

        // AccountTypeFragment: set up a Gmail account (IntentHelper.startActivityWithExtras)
        Intent setup = new Intent().setComponent(new ComponentName(context, AccountEditActivity.class));
        setup.putExtra("type", 1);
        setup.putExtra("server_type", 1);
        setup.putExtra("email_address", "someone@gmail.com");
        AccountEditActivity account = Robolectric.buildActivity(AccountEditActivity.class, setup).setup().get();
        assertTrue(account.fragment instanceof AccountEditFragment);
        assertEquals("someone@gmail.com", account.fragment.getArguments().getString("email_address"));

        // BatteryAlertsFragment: new battery alert, no extras: the fragment gets null arguments
        Intent add = new Intent().setComponent(new ComponentName(context, BatteryEditActivity.class));
        BatteryEditActivity battery = Robolectric.buildActivity(BatteryEditActivity.class, add).setup().get();
        assertTrue(battery.fragment instanceof BatteryAlertFragment);
        assertNull(battery.fragment.getArguments());
    }
}
