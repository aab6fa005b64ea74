package com.pelvofen.mailapplib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.pelnozo.toqmail.ToqMailProvider;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.qualcomm.toq.DeckOfCardsService;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the provider as Android starts it, and a screen's fragment shown in a plain host. */
public final class Screens {

    /** Creates the app's provider on the main thread, at the configured authority. */
    public static void provider() {
        Robolectric.setupContentProvider(ToqMailProvider.class, AppConstants.providerAuthority);
    }

    /** Waits for the application's first-run set-up to store its default alerts; returns the active profile. */
    public static int defaults() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            Cursor c = app.getContentResolver().query(MailProvider.alertUri, null, "type=1", null, null);
            int n = c.getCount();
            c.close();
            if (n > 0) break;
        }
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("active_profile_id", 1);
    }

    /** Waits for the licence checker that the application builds off the main thread. */
    public static void licenceChecker() throws InterruptedException {
        for (int i = 0; i < 500 && MailAppApplication.getLicenseChecker() == null; i++) {
            Thread.sleep(10);
        }
        Assert.assertNotNull(MailAppApplication.getLicenseChecker());
    }

    /** Starts the Toq phone app stand-in and binds it where ToqManager looks for the Toq app. */
    public static DeckOfCardsService toqApp() {
        Application app = RuntimeEnvironment.getApplication();
        DeckOfCardsService toqApp = Robolectric.buildService(DeckOfCardsService.class).create().get();
        Intent bind = new Intent("com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.rpc.IDeckOfCardsManager_v1")
                .setPackage("com.qualcomm.toq");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.qualcomm.toq", DeckOfCardsService.class.getName()), toqApp.onBind(bind));
        return toqApp;
    }

    /** Shows a screen's fragment, with the arguments its activity would pass, and runs its pending work. */
    public static <F extends Fragment> F show(F fragment, Bundle args) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.container);
        host.setContentView(container);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return fragment;
    }
}
