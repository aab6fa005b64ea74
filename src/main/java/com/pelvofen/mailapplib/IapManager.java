package com.pelvofen.mailapplib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.vending.billing.BillingStore;
import com.pelvofen.mailapplib.logging.Logger;

/*
 * In-app purchases: which paid features are unlocked, and the purchase prompts.
 * Google Play billing keeps the purchases; a feature is unlocked only while the store
 * reports the sku that unlocks it as owned.
 */
public class IapManager {
	private static final String TAG = "com.pelvofen.mailapplib.IapManager";

	public static String skuMultipleAccounts = AppConstants.skuMultipleAccounts;
	public static String skuWearApp = AppConstants.skuWatchOnly;
	public static String skuButtonColor = AppConstants.skuVibrate;
	public static String skuContactsOnly = AppConstants.skuContacts;
	// the features without a sku of their own come with a donation
	public static String UPGRADE_ITEM = AppConstants.skuDonationLevel1;

	private final Context context;

	public IapManager(Context context) {
		this.context = context;
	}

	/*
	 * 1 = multiple accounts, 2 = watch only, 3 = custom vibrations, 4 = contacts only,
	 * 5 = popup blocker, 7 = long forwarded SMS
	 */
	public boolean isFeatureUnlocked(int feature) {
		switch (feature) {
			case 1:
				return BillingStore.isPurchased(skuMultipleAccounts);
			case 2:
				return BillingStore.isPurchased(skuWearApp);
			case 3:
				return BillingStore.isPurchased(skuButtonColor);
			case 4:
				return BillingStore.isPurchased(skuContactsOnly);
			default:
				return BillingStore.isPurchased(AppConstants.skuDonationLevel1)
						|| BillingStore.isPurchased(AppConstants.skuDonationLevel2)
						|| BillingStore.isPurchased(AppConstants.skuDonationLevel3);
		}
	}

	public boolean isColorUnlocked(int feature) {
		return isFeatureUnlocked(feature);
	}

	public void showPurchaseDialog(Activity activity, String sku) {
		if (!BillingStore.launchPurchaseFlow(activity, sku)) {
			Logger.warn(TAG, "Google Play billing not available, cannot buy " + sku);
		}
	}

	public void showUpgradePrompt(final Activity activity, final String sku) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.upgrade_prompt)
				.setPositiveButton(R.string.menu_unlock, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showPurchaseDialog(activity, sku);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
