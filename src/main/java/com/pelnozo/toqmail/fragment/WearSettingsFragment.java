/*
 * Builds the watch app's settings list on top of the library's wear notification settings fragment
 * and handles clicks on its local rows. One second after the activity is created, a posted task
 * asks ToqManager whether its component is installed and starts the install if not, logging any
 * exception instead of failing. buildRows fills the shared adapter once, guarded by the inherited
 * rowsBuilt flag, mixing inherited row builders with local ones that tag their views with ids.
 * onListItemClick matches on the clicked view's id: the configure row opens the accessory
 * configuration, the old_smartwatches row opens a store listing, and every other id goes to the
 * base class.
 */
package com.pelnozo.toqmail.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.fragment.WearNotificationSettingsFragment;
import com.pelvofen.mailapplib.toq.ToqManager;
import com.pelnozo.toqmail.R;

/**
 * Settings for Toq settings.
 */
public class WearSettingsFragment
	extends WearNotificationSettingsFragment {

    private static final String CLASS_TAG = "WearSettingsFragment";
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    
		super.onActivityCreated(savedInstanceState);

		// The Handler binds to the looper of the thread running onActivityCreated, and the task
		// runs 1000 ms later rather than during creation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Any exception from the check or install is only logged at info level, so the
				// settings screen keeps working.
				try {
					ToqManager toqManager = ToqManager.getInstance(getActivity());
					if (!toqManager.isInstalled()) {
						toqManager.install(getActivity());
					}
				}
				catch (Exception e) {
					Log.i(CLASS_TAG, "Not sending Toq alert: " + e.getMessage());
				}
			}
		}, 1000);
	}
	
    @Override
	protected void buildRows() {
        
        // Without this guard a second call would add every row again.
        if (rowsBuilt) {
            return;
        }
        
        rowsBuilt = true;

        // Spacer
        adapter.addView(RowViews.createSpaceRow(getActivity()));
        
        // Alerts row
        buildAlertsRow();

        // Spacer
        adapter.addView(RowViews.createSpaceRow(getActivity()));
        
        // Configure row
        buildConfigureRow();
        
        // Spacer
        adapter.addView(RowViews.createSpaceRow(getActivity()));

        // Advanced settings
        adapter.addView(RowViews.createHeaderView(getActivity(), R.string.advanced_wear_notifications));
        // The first row carries id old_smartwatches, which onListItemClick handles locally; the
        // sw3 row from buildVolumeRow has no local case, so its clicks reach the base class.
        buildWearRows();
        buildVolumeRow();
        
        // Spacer
        adapter.addView(RowViews.createSpaceRow(getActivity()));
        
        // Device and accounts settings
        adapter.addView(RowViews.createHeaderView(getActivity(), R.string.device_notifications));
        buildWearOnlyRow();
        buildEmailAccountsRow();

        // Spacer
        adapter.addView(RowViews.createSpaceRow(getActivity()));
        
        // Delivery settings
        buildDeliveryRows();        
       
        // Spacer
        adapter.addView(RowViews.createSpaceRow(getActivity()));
        
        // Diagnostics
        adapter.addView(RowViews.createHeaderView(getActivity(), R.string.diagnostics));
        buildAdvancedRow();
        buildViewLogRow();
        
        // Spacer
        adapter.addView(RowViews.createSpaceRow(getActivity()));
        
		// Accessory preferences
		buildNoticeActionRow();
	}

    private void buildWearRows() {
    	
    	View wearRow = RowViews.createTextRow(getActivity(), R.string.sony_options, R.string.hint_sony_options);
        wearRow.setId(R.id.old_smartwatches);
        adapter.addView(wearRow, true);
    }

    /**
     * The Sw3 row
     */
    private void buildVolumeRow() {
        
        View volumeRow = RowViews.createTextRow(getActivity(), R.string.sw3, R.string.hint_sw3);
        volumeRow.setId(R.id.sw3);
        adapter.addView(volumeRow, true);
    }
    
	/**
     * Marks the accessory as shown and selects accessory 0.
	 */
    private void buildNoticeActionRow() {
    	
		// Adds no row; each preference is written only when its stored value differs, and commit
		// writes synchronously. With no stored current_accessory the -1 default differs from 0, so
		// 0 is written; a stored 0 causes no write.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (!prefs.getBoolean("show_accessory", false))
			prefs.edit().putBoolean("show_accessory", true).commit();
		
		if (prefs.getInt("current_accessory", -1) != 0)
			prefs.edit().putInt("current_accessory", 0).commit();

	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        
    	// getId returns an int that widens to long here, so it compares directly with the int R.id
    	// constants.
    	long rowID = v.getId();
    	
    	if (rowID == R.id.configure)
    		buildPriorityDowntimeRow();
        else if (rowID == R.id.old_smartwatches)
            buildPopupRow();
    	else
    		super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Opens the accessory configuration showing the current accessory.
	 */
    private void buildPriorityDowntimeRow() {
        
        // The extra asks ConfigureAccessoriesActivity to open on the current accessory.
        Bundle extras = new Bundle();
        extras.putBoolean("show_current_accessory", true);
        
        IntentHelper.startActivityWithExtras(getActivity(), ConfigureAccessoriesActivity.class, extras);
	}

    private void buildPopupRow() {

        try {
            // The market scheme is tried first; if no installed app handles it, startActivity
            // throws ActivityNotFoundException and the same listing is opened through the web
            // store address instead.
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    "com.pelnozo.wearmail.androidwear"));
            startActivity(intent1);

        } catch (ActivityNotFoundException anfe) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" +
                            "com.pelnozo.wearmail.androidwear"));
            startActivity(intent2);
        }
    }
	  
}
