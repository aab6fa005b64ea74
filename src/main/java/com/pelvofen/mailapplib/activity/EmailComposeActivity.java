package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.pelvofen.mailapplib.fragment.EmailComposeFragment;

/**
 * Composes a reply or forward.
 */
public class EmailComposeActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EmailComposeFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the fragment does not handle home
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
