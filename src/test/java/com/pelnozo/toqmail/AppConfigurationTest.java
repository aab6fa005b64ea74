package com.pelnozo.toqmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Values AppConfigurator sets reach their readers under the application the manifest starts. */
// (the scan alarm that ScanScheduler sets reaching MailAppServiceStarter's scan branch: MailCheckJobTest)
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    @Test
    public void providerAnswersOnTheConfiguredAuthorityAndDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ToqMailApplication);
        Robolectric.setupContentProvider(ToqMailProvider.class); // at the manifest's authority

        ContentValues profile = new ContentValues();
        profile.put("name", "Work");
        Uri row = app.getContentResolver().insert(MailProvider.profileUri, profile);
        assertEquals(AppConstants.providerAuthority, row.getAuthority());
        assertTrue(app.getDatabasePath(AppConstants.databaseName).exists());
    }
}
