package com.pelvofen.mailapplib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.pelnozo.toqmail.ToqMailProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the provider as Android starts it, and a screen's fragment shown in a plain host. */
public final class Screens {

    /** Creates the app's provider on the main thread, at the configured authority. */
    public static void provider() {
        Robolectric.setupContentProvider(ToqMailProvider.class, AppConstants.providerAuthority);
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
