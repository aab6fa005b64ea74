package com.pelvofen.mailapplib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvofen.mailapplib.MailAppApplication;
import com.pelvofen.mailapplib.activity.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** No licence can be confirmed here: the app's screens refuse to open. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRefusalTest {

    @Test
    public void screenCannotValidateLicenceAndFinishes() throws InterruptedException {
        // the application builds its licence checker off the main thread
        for (int i = 0; i < 500 && MailAppApplication.getLicenseChecker() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(MailAppApplication.getLicenseChecker());

        Intent intent = new Intent().putExtra("text", "<p>Hi</p>").putExtra("id", "1");
        EditorActivity screen = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();

        assertEquals("Cannot validate license", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
