package com.pelvofen.mailapplib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Partner apps reach every table of ToqMailProvider through its URIs. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobTest {

    @Test
    public void everyUriQueriesInsertsUpdatesAndDeletes() {
        Screens.provider();
        // the application's first-run defaults land now, not between a count and the next one
        MailProvider.setupDefaults(RuntimeEnvironment.getApplication());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String base = "content://" + AppConstants.providerAuthority + "/";
        for (String table : new String[] {"batteryAlert", "account", "folder", "history", "profile", "alert",
                "trigger", "schedule", "message", "msg", "ews", "data", "popup", "vibrate", "autoRespond",
                "notification", "canned", "email", "contact"}) {
            Uri uri = Uri.parse(base + table);
            Cursor c = resolver.query(uri, null, null, null, null);
            String column = c.getColumnName(c.getColumnIndex("_id") == 0 ? 1 : 0);
            int count = c.getCount();
            c.close();

            ContentValues values = new ContentValues();
            values.put(column, "1");
            values.put("_id", "777"); // message and msg rows are keyed by the caller's text id
            Uri row = resolver.insert(uri, values);
            assertTrue(table + " " + row, row.toString().startsWith(uri + "/"));
            String[] id = {"777"};
            c = resolver.query(uri, null, null, null, null);
            assertEquals(table, count + 1, c.getCount());
            c.close();
            if (table.equals("data")) { // an alert stored here plays the first vibration pattern unless told otherwise
                c = resolver.query(uri, new String[] {"vibrateId"}, "_id=?", id, null);
                c.moveToFirst();
                assertEquals("1", c.getString(0));
                c.close();
            }
            assertEquals(table, 1, resolver.update(uri, values, "_id=?", id));
            assertEquals(table, 1, resolver.delete(uri, "_id=?", id));
        }

        Uri unknown = Uri.parse(base + "nothing");
        assertEquals(-1, resolver.delete(unknown, null, null));
        assertNull(resolver.insert(unknown, new ContentValues()));
    }
}
