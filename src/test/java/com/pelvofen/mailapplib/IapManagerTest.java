package com.pelvofen.mailapplib;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IapManagerTest {

    @Test
    public void gatedFeaturesAreLockedWithoutPurchase() {
        IapManager iapManager = new IapManager(RuntimeEnvironment.getApplication());
        // 1 multiple accounts, 2 watch only, 3 custom vibrations, 4 contacts only, 5 popup blocker, 7 long SMS
        for (int feature : new int[] { 1, 2, 3, 4, 5, 7 }) {
            assertFalse("feature " + feature, iapManager.isColorUnlocked(feature));
        }
    }
}
