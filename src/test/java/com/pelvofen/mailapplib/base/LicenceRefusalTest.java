package com.pelvofen.mailapplib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvofen.mailapplib.Screens;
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
        Screens.licenceChecker();

        Intent intent = new Intent().putExtra("text", "<p>Hi</p>").putExtra("id", "1");
        EditorActivity screen = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();

        assertEquals("Cannot validate license", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
