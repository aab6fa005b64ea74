/*
 * Keeps an in-memory list of e-mail contacts, filled by a background thread that queries the
 * Android contacts provider. initialize must supply a Context before refresh or start, because the
 * load thread uses that context for both the permission check and the query. refresh starts a load
 * only when lastCacheTime is more than 15 minutes before now. start declines a new load while the
 * loading flag is set, and loadContacts rebuilds the list that getContacts returns. stop drops the
 * context and empties the list.
 */
package com.pelvofen.mailapplib.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.model.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Caches contact e-mail addresses on a background thread for the
 * email composer
 */
public class AppServices {

    private static final String TAG = "AppServices";

    /**
     * 15 minutes in milliseconds (15 × 60 × 1000 = 900000), compared in refresh against
     * SystemClock.elapsedRealtime values.
     */
    private static final long CACHE_RETENTION_DURATION = 15 * 60 * 1000;

    private Context context;
    /**
     * elapsedRealtime of the last refresh that called start; 0 until the first such call.
     */
    private long lastCacheTime = 0;

    /**
     * getContacts returns this very list, so callers see the same object that loadContacts clears
     * and refills on its own thread.
     */
    private final ArrayList<Contact> entries = new ArrayList<>();
    /**
     * Set by start under its lock and cleared by the load thread as soon as it begins running, so
     * it only turns away start calls made before that thread starts.
     */
    private boolean loading;

    public boolean isInitialized() {
        return context != null;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public void stop() {
        context = null;
        entries.clear();
    }

    /******************************************************************
     * Contact list for composing email
     ******************************************************************/

    public void refresh() {
        long now = SystemClock.elapsedRealtime();
        // Example: last load at 1000000 ms and now 1500000 ms gives 1000000 >= 600000, so the
        // cache is kept; at now 2000000 the bound becomes 1100000 and a load starts.
        boolean goodCache = lastCacheTime >= (now - CACHE_RETENTION_DURATION);
        if (!goodCache) {
            start();
            // Stamped after start returns, even when start returned early because a load was still
            // pending.
            lastCacheTime = now;
        }
    }

    /**
     * The lock covers only the flag check and set; each accepted call then runs its load on a new
     * thread of its own.
     */
    public synchronized void start() {
        if (loading) {
            return;
        }
        loading = true;
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                loading = false;
                // Permission is checked at run time on every load; without it the list keeps
                // whatever it already held.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    loadContacts();
                }
                else {
                    Logger.warn(TAG, "USER PERMISSION DENIED: Cannot cache email addresses for email composer");
                }
            }
        };
        new Thread(loadTask).start();
    }

    private void loadContacts() {
        Logger.info(TAG, "Caching contact data");

        // Holds lower-cased addresses already taken, so an address seen again in other case or
        // under another contact is kept only at its first row in sort order.
        final HashSet<String> foundAddrs = new HashSet<>();

        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,                        // email address
                ContactsContract.CommonDataKinds.Email.CONTACT_ID
        };
        try {
            // Sorts names without an @ before names containing one, then by display name, then by
            // address ignoring case; together with the dedup below, this decides which display
            // name is kept for a shared address.
            final String order = "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME
                    + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                    + ContactsContract.Contacts.DISPLAY_NAME
                    + ", "
                    + ContactsContract.CommonDataKinds.Email.DATA
                    + " COLLATE NOCASE";
            // Drops rows whose address is the empty string.
            final String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
            cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection,
                    filter,
                    null,
                    order);
            if (cursor != null) {
                // Cleared only after the query returns a cursor, so a null cursor leaves the old
                // list in place.
                entries.clear();
                while (cursor.moveToNext()) {
                    // Indexes 1 and 3 follow the projection order: DISPLAY_NAME and DATA.
                    final String displayName = cursor.getString(1);
                    final String address = cursor.getString(3);

                    if (foundAddrs.add(address.toLowerCase())) {
                        Contact contact = new Contact(displayName, address);
                        entries.add(contact);
                    }
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<Contact> getContacts() {
        return entries;
    }
}
