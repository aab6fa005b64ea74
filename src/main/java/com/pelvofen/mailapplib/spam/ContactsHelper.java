/*
 * Answers contact questions by querying the Android contacts provider: whether a number or email
 * address belongs to a starred or visible contact, what display name it resolves to, and which
 * phone number a contact has. The address checks parse the string into an InternetAddress, query
 * the relevant contact set, and pass that cursor to findMatchingPosition. That method walks each
 * contact's email rows and compares them with MailUtil.matchAddress. getPhoneNumberAt takes the
 * same kind of cursor plus a position, so it needs that cursor still open. All methods are static,
 * and each cursor is closed in a finally block by the method that consumes it.
 */
package com.pelvofen.mailapplib.spam;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.mail.MailUtil;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

public class ContactsHelper {

    /**
     * Tag for log messages.
     */
    private static final String LOG_TAG = "ContactsHelper";

    /**
     * The number is matched through PhoneLookup, and only the first returned row decides the
     * result. A STARRED value of 1 gives true, while no row or a null cursor gives false. The
     * display name read here is used only for the log line.
     */
    public static boolean isStarredContact(Context context, String incomingNumber) {
        Cursor cursor = null;

        String name;
        boolean isStarred = false;

        // Uri.encode escapes characters such as '+' or spaces so the number stays a single path
        // segment of the filter URI.
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(incomingNumber));
        final String[] mProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.STARRED};

        try {
            cursor = context.getContentResolver().query(lookupUri, mProjection, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex("display_name"));
                Log.i(LOG_TAG, "name = " + name);
                isStarred = (cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.STARRED)) == 1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isStarred;
    }

    /**
     * Relies on getContactName returning "" when nothing matches, which TextUtils.isEmpty treats
     * as no name.
     */
    public static boolean hasContactName(Context context, String address) {
        String name = getContactName(context, address);
        return !TextUtils.isEmpty(name);
    }

    /**
     * The address is looked up through PhoneLookup, so it is matched as a phone number. The result
     * is "" when the cursor is null or empty.
     */
    public static String getContactName(Context context, String address) {
        Cursor cursor = null;

        String name = "";

        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(address));
        String[] mProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};

        cursor = context.getContentResolver().query(lookupUri, mProjection, null, null, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                name = cursor.getString(cursor.getColumnIndex("display_name"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return name;
    }


    /**
     *  Determine whether an email address is a starred contact.
     *
     *  @param context  The application context.
     *  @param address  The address string being searched.
     *  @return true if the address matches a starred contact.
     */
    public static boolean isStarredAddress(Context context, String address) {
        boolean isStarredContact = false;

        try {
            // InternetAddress throws AddressException on unparsable input, and the catch below
            // turns that into false.
            Address[] addressFilters = {
                    new InternetAddress(address),
            };

            isStarredContact = isStarredAddressMatch(context, addressFilters);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return isStarredContact;
    }

    /**
     * Considers only contacts that are both in a visible group and starred (both columns equal 1).
     * Any exception during the query or the scan is logged and yields false.
     */
    public static boolean isStarredAddressMatch(Context context, Address[] addressFilters) {
        boolean isStarredContact = false;
        Cursor allStarredContactsCursor = null;
        int matchingPosition;

        try {
            allStarredContactsCursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts.IN_VISIBLE_GROUP + "=? AND " + ContactsContract.Contacts.STARRED + "=?",
                    new String[]{String.valueOf(1), String.valueOf(1)},
                    null);

            matchingPosition = findMatchingPosition(context, addressFilters, allStarredContactsCursor);

            if (matchingPosition >= 0) {
                isStarredContact = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (allStarredContactsCursor != null) {
                allStarredContactsCursor.close();
            }
        }

        return isStarredContact;
    }

    /**
     *  Determine whether an email address is a visible contact.
     *
     *  @param context  The application context.
     *  @param address  The address string being searched.
     *  @return true if the address matches a visible contact.
     */
    public static boolean isVisibleAddress(Context context, String address) {
        boolean isVisibleContact = false;

        try {
            Address[] addressFilters = {
                    new InternetAddress(address),
            };

            isVisibleContact = isVisibleAddressMatch(context, addressFilters);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return isVisibleContact;
    }

    /**
     * Same as the starred check but filtered only on IN_VISIBLE_GROUP, so a starred visible
     * contact matches here as well.
     */
    private static boolean isVisibleAddressMatch(Context context, Address[] addressFilters) {
        boolean isVisibleContact = false;
        Cursor allVisibleContactsCursor = null;
        int matchingPosition;

        try {
            allVisibleContactsCursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
                    new String[]{String.valueOf(1)},
                    null);

            matchingPosition = findMatchingPosition(context, addressFilters, allVisibleContactsCursor);

            if (matchingPosition >= 0) {
                isVisibleContact = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (allVisibleContactsCursor != null) {
                allVisibleContactsCursor.close();
            }
        }

        return isVisibleContact;
    }

    /**
     * Returns the cursor position of the first contact having an email that matches any filter,
     * trying the filters in array order. It returns -1 for null or empty filters or when nothing
     * matches. It runs one email query per contact per filter. For example, with two filters where
     * only the second matches the contact at position 3, the first filter scans every contact and
     * the result is 3. On return the cursor is left on the matched row, or past the end.
     */
    public static int findMatchingPosition(Context context, Address[] addressFilters, Cursor allContacts) {
        int matchingPosition = -1;


        if (addressFilters == null) {
            return matchingPosition;
        }

        if (addressFilters.length == 0) {
            return matchingPosition;
        }

        for (int i = 0, size = addressFilters.length; i < size; i++) {
            // Each Address must be an InternetAddress; any other subclass fails this cast.
            InternetAddress filter = (InternetAddress) addressFilters[i];

            // Rewinds before each filter so every filter scans from the first contact; without it,
            // the second filter would find the cursor already exhausted.
            allContacts.moveToPosition(-1);

            while (allContacts.moveToNext()) {
                String id = allContacts.getString(allContacts.getColumnIndex(ContactsContract.Contacts._ID));

                Cursor emails = null;

                try {
                    emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " =?",
                            new String[]{id},
                            null);

                    while (emails != null && emails.moveToNext()) {
                        String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        if (MailUtil.matchAddress(filter, emailAddress)) {
                            // we found our match...
                            matchingPosition = allContacts.getPosition();
                            // Returning from inside the try still runs the finally block, so the
                            // emails cursor is closed before exit.
                            return matchingPosition; // Stop searching ...
                        }
                    }
                } finally {
                    if (emails != null) {
                        emails.close();
                    }
                }
            }
        }

        return matchingPosition;
    }

    /**
     * Returns null for a negative position, such as -1 from findMatchingPosition, or when the
     * contact has no TYPE_MOBILE phone. It moves allContacts to the given row, reads the id from
     * its _ID column and keeps only the first mobile number found.
     */
    public static String getPhoneNumberAt(Context context, Cursor allContacts, int matchingPosition) {
        String phoneNumber = null;

        if (matchingPosition >= 0) {
            int columnIndex;

            allContacts.moveToPosition(matchingPosition);

            // Get contact id
            columnIndex = allContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            String contactId = allContacts.getString(columnIndex);

            // Get display name
            columnIndex = allContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String displayName = allContacts.getString(columnIndex);
            Log.i(LOG_TAG, "" + displayName);

            Cursor phones = null;

            try {
                phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        new String[]{contactId},
                        null);

                while (phones != null && phones.moveToNext()) {
                    columnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int phoneType = phones.getInt(columnIndex);

                    if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        phoneNumber = phones.getString(
                                phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        break; // Stop searching ...
                    }
                }
            } finally {
                if (phones != null) {
                    phones.close();
                }
            }
        }

        return phoneNumber;
    }

    // Query the types and numbers of the phones whose display name contains the given name
    private static Cursor queryPhonesByName(
            Context context,
            String name
    ) {
        ContentResolver cr = context.getContentResolver();
        Uri phonesQueryUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] phoneProjection = new String[]{
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

        String phonesWhere = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
        // The % wildcards make LIKE match anywhere in the name, so "Ann" also matches "Joanna";
        // any % or _ inside name acts as a wildcard too.
        String[] phonesWhereArgs = new String[]{"%" + name + "%"};

        Cursor cursor = cr.query(phonesQueryUri, phoneProjection, phonesWhere, phonesWhereArgs, null);

        return cursor;
    }

    // Returns the first mobile number found, otherwise the last number found
    public static String getPhoneNumberByName(
            Context context,
            String name
    ) {
        String number = null;

        Cursor cursor = null;
        try {
            // Query the DataBase
            cursor = queryPhonesByName(context, name);
            // Each row overwrites number, so without a mobile row the last row's number survives,
            // and no rows leaves it null.
            while (cursor != null && cursor.moveToNext()) {

                // Fetch the phone type 2 = MOBILE, 17 = BUSINESS MOBILE
                int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                // Fetch phone Number
                number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Breaking keeps the number just assigned; for rows home, type 17, then type 2,
                // the type-17 number is returned because it comes first.
                if (phoneType == 2 || phoneType == 17) {
                    break;
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return number;
    }

}
