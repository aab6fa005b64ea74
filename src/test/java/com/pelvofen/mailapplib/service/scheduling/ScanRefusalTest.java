package com.pelvofen.mailapplib.service.scheduling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;

import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** No licence can be confirmed here: a stored account's scan stops before it connects. */
@RunWith(RobolectricTestRunner.class)
public class ScanRefusalTest {

    @Test
    public void scanIsRefusedBeforeLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.provider();
        Screens.licenceChecker();

        ContentValues account = new ContentValues();
        account.put("description", "Work");
        account.put("serverType", 1);
        account.put("host", "127.0.0.1:1"); // nothing listens: a login attempt would fail and report
        String id = app.getContentResolver().insert(MailProvider.accountUri, account).getLastPathSegment();
        Cursor c = app.getContentResolver().query(MailProvider.accountUri, null, "_id=?", new String[] {id}, null);
        c.moveToFirst();
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();

        final boolean[] finished = {false};
        new MailAccountThread(app, values, Integer.parseInt(id), "Work", new Handler(Looper.getMainLooper()),
                new MailAccountThread.AccountListener() {
                    public void onProgress() { }
                    public void onFinished(MailAccountThread thread, int accountId, int result) { finished[0] = true; }
                }).run();

        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "Cannot scan: Issue x17".equals(l.msg)));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> String.valueOf(l.msg).matches("(Connected|Exception).*")));
        assertFalse(finished[0]);
    }
}
