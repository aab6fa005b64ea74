package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app purchases: each configured product with its state; a tap offers the purchase.
 */
public class ApActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /** Product SKUs and the features they unlock (0: a donation, unlocks nothing). */
    private String[] skus;
    private final int[] features = {1, 2, 3, 4, 0, 0, 0};

    private IapManager iapManager;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.in_app_purchases);
        }

        iapManager = new IapManager(getApplicationContext());
        skus = new String[] {AppConstants.skuMultipleAccounts, AppConstants.skuWatchOnly, AppConstants.skuVibrate,
                AppConstants.skuContacts, AppConstants.skuDonationLevel1, AppConstants.skuDonationLevel2,
                AppConstants.skuDonationLevel3};

        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.email_accounts));
        labels.add(getString(R.string.wear_only));
        labels.add(getString(R.string.user_custom_vibrations));
        labels.add(getString(R.string.contacts_only));
        for (int level = 1; level <= 3; level++) {
            labels.add(getString(R.string.donation_level_x, level));
        }

        listView = (ListView) findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        showStates();
    }

    private void showStates() {
        for (int i = 0; i < features.length; i++) {
            listView.setItemChecked(i, features[i] > 0 && iapManager.isColorUnlocked(features[i]));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the ticks show what is owned, not what is tapped
        showStates();
        if (features[position] == 0 || !iapManager.isColorUnlocked(features[position])) {
            iapManager.showPurchaseDialog(this, skus[position]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
