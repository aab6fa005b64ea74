// Stand-in for Google Play billing (the in-app purchase store behind IapManager), which is not
// rebuilt here. It answers unpaid: no sku is owned and no purchase can be made. Only a test's own
// call to recordPurchase records a purchase.
package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class BillingStore {
    private static final Set<String> purchases = new HashSet<String>();

    private BillingStore() {
    }

    public static synchronized boolean isPurchased(String sku) {
        return sku != null && purchases.contains(sku);
    }

    // The store is not reachable: the purchase flow does not start and nothing is bought.
    public static boolean launchPurchaseFlow(Activity activity, String sku) {
        return false;
    }

    // For tests only.
    public static synchronized void recordPurchase(String sku) {
        purchases.add(sku);
    }
}
