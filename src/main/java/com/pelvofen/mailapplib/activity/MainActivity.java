package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.base.StartupDialogs;
import com.pelvofen.mailapplib.fragment.HistoryFragment;
import com.pelvofen.mailapplib.fragment.ProfileFragment;
import com.pelvofen.mailapplib.fragment.WearNotificationSettingsFragment;

/**
 * The main screen: the settings, alerts and history pages.
 */
public class MainActivity extends BaseActivity {

    /** The settings page; the application sets its own (AppConfigurator). */
    public static Class<? extends Fragment> settingsFragmentClass = WearNotificationSettingsFragment.class;

    private static final int PAGE_SETTINGS = 0;
    private static final int PAGE_ALERTS = 1;
    private static final int PAGE_HISTORY = 2;

    private ViewPager pager;
    private StartupDialogs startupDialogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PageAdapter(getSupportFragmentManager()));

        startupDialogs = new StartupDialogs(this, true);
        if (savedInstanceState == null) {
            openPage(getIntent());
            startupDialogs.checkStartupDialogs(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPage(intent);
    }

    private void openPage(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(AppConstants.actionOpenHistory)) {
            pager.setCurrentItem(PAGE_HISTORY);
        } else if (action.equals(AppConstants.actionOpenProfile)) {
            pager.setCurrentItem(PAGE_ALERTS);
        }
    }

    private class PageAdapter extends FragmentPagerAdapter {

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_ALERTS:
                    return ProfileFragment.newInstance();
                case PAGE_HISTORY:
                    return HistoryFragment.newInstance();
                default:
                    return Fragment.instantiate(MainActivity.this, settingsFragmentClass.getName());
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_ALERTS:
                    return getString(R.string.alerts);
                case PAGE_HISTORY:
                    return getString(R.string.history);
                default:
                    return getString(R.string.settings);
            }
        }
    }
}
