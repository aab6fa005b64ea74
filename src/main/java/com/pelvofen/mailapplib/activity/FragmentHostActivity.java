package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;

/**
 * Base class for the activities that host one fragment. The fragment gets the
 * activity's extras as its arguments (null when the activity has none).
 */
public abstract class FragmentHostActivity extends BaseActivity {

    protected Fragment fragment;

    /** Creates the hosted fragment. */
    protected abstract Fragment createFragment();

    /** The arguments of the hosted fragment: the extras of the starting intent. */
    protected Bundle getFragmentArguments() {
        return getIntent().getExtras();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            fragment = createFragment();
            fragment.setArguments(getFragmentArguments());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }
}
