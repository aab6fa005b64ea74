package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnozo.toqmail.fragment.WearSettingsFragment;
import com.pelvofen.mailapplib.MailAppApplication;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app as a user opens it: first-run set-up, then the launcher activity's main screen (printed). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

    @Test
    public void firstStartSetsUpAndShowsTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.provider();
        // the application's first-run set-up task fills the provider with the default profile and alerts;
        // run as the application runs it (its static task may belong to an earlier test's application)
        new MailAppApplication.SetupTask(app).execute();
        int alerts = 0;
        for (int i = 0; i < 100 && alerts < 2; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            alerts = count(app, MailProvider.alertUri);
        }
        assertEquals("default e-mail and SMS alerts", 2, alerts);
        assertEquals("default profile", 1, count(app, MailProvider.profileUri));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull("welcome dialog", main.getFragmentManager().findFragmentByTag("dialog_welcome_tag"));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        ListFragment settings = (ListFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(settings instanceof WearSettingsFragment);

        System.out.println("== " + app.getString(R.string.app_name) + " main screen ==");
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            System.out.println("page " + (i + 1) + ": " + pager.getAdapter().getPageTitle(i));
        System.out.println("-- " + pager.getAdapter().getPageTitle(0) + " page rows --");
        ListAdapter rows = settings.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            StringBuilder line = new StringBuilder();
            texts(rows.getView(i, null, settings.getListView()), line);
            if (line.length() > 0) System.out.println(line.toString().trim());
        }
        System.out.println("-- dialog: welcome --");
    }

    private static int count(Application app, android.net.Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        try { return c == null ? 0 : c.getCount(); } finally { if (c != null) c.close(); }
    }

    private static void texts(View view, StringBuilder line) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            line.append(((TextView) view).getText()).append("  ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), line);
    }
}
