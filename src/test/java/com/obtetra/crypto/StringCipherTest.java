package com.obtetra.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringCipherTest {

    @Test
    public void passwordStoredByAccountEditorIsReadByMailEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // AccountEditFragment.buildAccountValues stores it with its SEED ...
        String stored = StringCipher.encrypt(context.getApplicationContext(), "CIPHER_SEED_PLACEHOLDER", "s3cret pw");
        assertNotEquals("s3cret pw", stored);
        // ... MailAccountThread's constructor reads it with its own key
        assertEquals("s3cret pw", StringCipher.decrypt(context, "YOUR_CIPHER_KEY", stored));
    }
}
