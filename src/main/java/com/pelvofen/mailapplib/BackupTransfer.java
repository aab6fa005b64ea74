/*
 * Backs up and restores the app's accounts, with their folders, and its profiles, with alerts and
 * each alert's triggers and schedules, through the content provider as one JSON document in a file
 * on external storage. Export walks the tables depth-first, turning each cursor row into a flat
 * JSON object of string values and nesting child rows under keys such as "folders" and "alerts".
 * The document carries a header with db_version 55 and is encrypted with StringCipher unless a
 * preference turns that off. Import reads the file, decrypts it when it lacks the plain header key
 * and rejects other db versions. It then inserts rows parent first, passing each new row id from
 * the returned URI down to its children and remapping the account's folder links. An auto-backup
 * path runs a full export on a new thread, and isAutoBackupDue reports when two days have passed
 * since the last run.
 */
package com.pelvofen.mailapplib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupTransfer {
	private static final String TAG = "BackupTransfer";
    // null projections select all columns
    private static final String[] accountColumns = null;
    private static final String[] profileColumns = null;
    private static final String[] alertColumns = null;
    private static final String[] triggerColumns = null;
    private static final String[] scheduleColumns = null;
    private static final String[] folderColumns = null;
	/**
	 * Set by exportData for the length of an export and cleared in its finally block; a call that
	 * finds it set returns without writing anything.
	 */
	private static boolean inProgress = false;
    /**
     * Shared between the entry points and the helpers: exportData and importData assign it before
     * anything else, and importProfiles reads it to pick the active profile, so importProfiles
     * must only run after importData has set it.
     */
    private static SharedPreferences prefs = null;

    // which: bit 2 exports accounts, bit 4 exports profiles
	public synchronized static void exportData(Context context, int which){
        if (inProgress) {
            return;
        }
        inProgress = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The file name is fixed, so each export replaces the previous one at the root of
            // external storage.
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/export.ent";
            JSONObject jo = new JSONObject();
            // The header's db_version is what importData checks and what readExportFile uses to
            // tell a plain file from an encrypted one.
            JSONObject header = createHeader();
            jo.put("header", header);
            if ((which & 2) == 2) {
                JSONArray accounts = exportAccounts(context);
                jo.put("accounts", accounts);
            }
            if ((which & 4) == 4) {
                JSONArray profiles = exportProfiles(context);
                jo.put("profiles", profiles);
            }
            String data = jo.toString();
            writeExportFile(context, fileName, data);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            inProgress = false;
        }
    }

    // returns 0 on success, 1 on a JSON error, 2 if the file's db version is older,
    // 3 if the file could not be read, 4 if the file's db version is newer
    public static int importData(Context context, String filePath){
        // Must come before importProfiles, which reads the static prefs field.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject json = readExportFile(context, filePath);
        if (json == null) {
            Logger.error(TAG, "Transfer:loadJson object null");
            return 3;
        }
        // A missing header, or a db_version that can't be read as an int, skips the version check
        // and the import continues. Only version 55 passes: 54 returns 2 and 56 returns 4.
        if (json.has("header")) {
            try {
                JSONObject header = json.getJSONObject("header");
                int databaseVersion = header.getInt("db_version");
                if(databaseVersion < 55) {
                    return 2;
                }
                else if(databaseVersion > 55) {
                    return 4;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only profile, alert, trigger and schedule rows are wiped, and only when
        // hasDefaultProfiles finds exactly two alerts; otherwise imported profiles are added next
        // to the existing ones. Accounts are never cleared, so imported accounts are always added.
        if(hasDefaultProfiles(context)){
            clearDatabase(context);
        }
        // Accounts go in first, then profiles. A key whose value is not an array throws and
        // returns 1, and rows inserted before that stay in place. JSON errors inside a single row
        // are caught by the import helpers and do not change the result.
        try {
            if(json.has("accounts")) {
                JSONArray accounts = json.getJSONArray("accounts");
                importAccounts(context, accounts);
            }
            if(json.has("profiles")) {
                JSONArray profiles = json.getJSONArray("profiles");
                importProfiles(context, profiles);
            }
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Only accounts with hidden=0 are exported. Each account's _id is read before
     * stripTransientFields removes it, so its folders can still be queried. Any exception stops
     * the walk and returns the accounts gathered so far.
     */
    private static JSONArray exportAccounts(Context context){
        ContentResolver cr = context.getContentResolver();
        JSONArray accounts = new JSONArray();
        ContentValues cv = new ContentValues();
        Cursor c = null;
        try {
            c = cr.query(MailProvider.accountUri, accountColumns, "hidden=0", null, null);
            int i = 0;
            while ((c != null) && ( c.moveToNext() )) {
                cv.clear();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                String accountId = cv.getAsString("_id");
                // prepare cv for conversion to json
                stripTransientFields(cv);
                JSONObject account = toJson(cv);
                // add folders
                JSONArray folders = exportFolders(context, accountId);
                account.put("folders", folders);
                // add account to array
                accounts.put(i++, account);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( c != null ) c.close();
        }
        return accounts;
    }

    /**
     * Follows exportAccounts but covers every profile with no filter; the _id is captured before
     * removal so the profile's alerts can be fetched and nested under "alerts".
     */
    private static JSONArray exportProfiles(Context context){
        ContentResolver cr = context.getContentResolver();
        JSONArray profiles = new JSONArray();
        ContentValues cv = new ContentValues();
        Cursor c = null;
        try {
            c = cr.query(MailProvider.profileUri, profileColumns, null, null, null);
            int i = 0;
            while ((c != null) && ( c.moveToNext() )) {
                cv.clear();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                String profileId = cv.getAsString("_id");
                // prepare cv for conversion to json
                removeIdForProfile(cv);
                JSONObject profile = toJson(cv);
                // add alerts
                JSONArray alerts = exportAlerts(context, profileId);
                profile.put("alerts", alerts);
                // add profile to array
                profiles.put(i++, profile);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( c != null ) c.close();
        }
        return profiles;
    }

    /**
     * Exports the alerts whose profile_id matches, each with its triggers and schedules nested as
     * arrays. The alert's own _id is dropped from the JSON but kept in alertId for the child
     * queries, and importAlerts later replaces profile_id with the new profile's id.
     */
    private static JSONArray exportAlerts(Context context, String profileId){
        ContentResolver cr = context.getContentResolver();
        JSONArray alerts = new JSONArray();
        ContentValues cv = new ContentValues();
        Cursor c = null;
        try {
            c = cr.query(MailProvider.alertUri,
                    alertColumns,
                    "profile_id=?",
                    new String[] {profileId},
                    null);
            int i = 0;
            while ((c != null) && ( c.moveToNext() )) {
                cv.clear();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                String alertId = cv.getAsString("_id");
                removeIdForAlert(cv);
                JSONObject alert = toJson(cv);
                // add triggers, schedules
                JSONArray triggers = exportTriggers(context, alertId);
                alert.put("triggers", triggers);
                JSONArray schedules = exportSchedules(context, alertId);
                alert.put("schedules", schedules);

                // add alert to array
                alerts.put(i++, alert);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( c != null ) c.close();
        }
        return alerts;
    }

    /**
     * Trigger rows keep their _id and alert_id in the export; importTriggers removes the _id and
     * overwrites alert_id, so neither old value survives an import.
     */
    private static JSONArray exportTriggers(Context context, String alertId){
        ContentResolver cr = context.getContentResolver();
        JSONArray triggers = new JSONArray();
        ContentValues cv = new ContentValues();
        Cursor c = null;
        try {
            c = cr.query(MailProvider.triggerUri,
                    triggerColumns,
                    "alert_id=?",
                    new String[] {alertId},
                    null);
            int i = 0;
            while ((c != null) && ( c.moveToNext() )) {
                cv.clear();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                JSONObject trigger = toJson(cv);
                // add trigger to array
                triggers.put(i++, trigger);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( c != null ) c.close();
        }
        return triggers;
    }

    /**
     * Mirrors exportTriggers for the schedule table, with the same handling of _id and alert_id on
     * import.
     */
    private static JSONArray exportSchedules(Context context, String alertId){
        ContentResolver cr = context.getContentResolver();
        JSONArray schedules = new JSONArray();
        ContentValues cv = new ContentValues();
        Cursor c = null;
        try {
            c = cr.query(MailProvider.scheduleUri,
                    scheduleColumns,
                    "alert_id=?",
                    new String[] {alertId},
                    null);
            int i = 0;
            while ((c != null) && ( c.moveToNext() )) {
                cv.clear();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                JSONObject schedule = toJson(cv);
                // add schedule to array
                schedules.put(i++, schedule);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( c != null ) c.close();
        }
        return schedules;
    }

    private static void removeIdForProfile(ContentValues cv) {
        cv.remove("_id");
    }

    private static void removeIdForAlert(ContentValues cv) {
        cv.remove("_id");
    }

    /**
     * Each profile's nested "alerts" array is taken out before conversion so it does not end up as
     * a column value. The old _id is dropped so the provider assigns a new one, read back as the
     * last path segment of the returned URI. A JSON error in one profile skips just that profile.
     */
    private static void importProfiles(Context context, JSONArray profiles) {
        ContentResolver cr = context.getContentResolver();
        for (int i = 0; i < profiles.length(); i++) {
            try {
                JSONObject profile = profiles.getJSONObject(i);
                JSONArray alerts = profile.getJSONArray("alerts");
                profile.remove("alerts");
                profile.remove("_id");
                String profileId = null;
                ContentValues cv = toContentValues(profile);
                Uri uri = cr.insert(MailProvider.profileUri, cv);
                if(uri != null) {
                    profileId = uri.getLastPathSegment();
                    // After clearDatabase the preference is -1, so the first profile inserted
                    // becomes the active one; a profile that is already active stays so. For
                    // example, importing profiles that get ids 12 and 13 into a cleared database
                    // makes 12 active.
                    if(prefs.getInt("active_profile_id", -1) == -1){
                        prefs.edit().putInt("active_profile_id", Integer.parseInt(profileId)).apply();;
                    }
                    importAlerts(context, profileId, alerts);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts each alert under the new profileId, then its triggers and schedules under the
     * alert's new id. isValid is set on every pass, so a failed insert skips only the children of
     * that one alert.
     */
    private static void importAlerts(Context context, String profileId, JSONArray alerts) {
        ContentResolver cr = context.getContentResolver();
        boolean isValid = true;
        for(int i = 0; i < alerts.length(); i++) {
            try {
                JSONObject alert = alerts.getJSONObject(i);
                // Overwrites the profile_id from the export, which still points at the old profile
                // row.
                alert.put("profile_id", profileId);
                alert.remove("_id");
                JSONArray triggers = alert.getJSONArray("triggers");
                JSONArray schedules = alert.getJSONArray("schedules");
                alert.remove("triggers");
                alert.remove("schedules");
                ContentValues cv = toContentValues(alert);
                int alertId = 0;
                Uri uri = cr.insert(MailProvider.alertUri, cv);
                if(uri == null) {
                    isValid = false;
                    Log.e(TAG, "insert failed: " + cv);
                }
                else {
                    isValid = true;
                    alertId = Integer.parseInt(uri.getLastPathSegment());
                }
                if(isValid) {
                    importTriggers(context, alertId, triggers);
                    importSchedules(context, alertId, schedules);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * alertId is put into the JSON as an int and becomes its decimal string in toContentValues,
     * like every other value. A failed insert is logged and the loop moves on.
     */
    private static void importTriggers(Context context, int alertId, JSONArray triggers) {
        ContentResolver cr = context.getContentResolver();
        for(int i = 0; i < triggers.length(); i++) {
            try {
                JSONObject trigger = triggers.getJSONObject(i);
                trigger.remove("_id");
                trigger.put("alert_id", alertId);
                ContentValues cv = toContentValues(trigger);
                Uri uri = cr.insert(MailProvider.triggerUri, cv);
                if(uri == null) {
                    Log.e(TAG, "insert failed: " + cv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like importTriggers, but for schedule rows.
     */
    private static void importSchedules(Context context, int alertId, JSONArray schedules) {
        ContentResolver cr = context.getContentResolver();
        for(int i = 0; i < schedules.length(); i++) {
            try {
                JSONObject schedule = schedules.getJSONObject(i);
                schedule.remove("_id");
                schedule.put("alert_id", alertId);
                ContentValues cv = toContentValues(schedule);
                Uri uri = cr.insert(MailProvider.scheduleUri, cv);
                if(uri == null) {
                    Log.e(TAG, "insert failed: " + cv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts each account without its old _id, then its folders, then rewrites the account's
     * folder links to the folders' new ids.
     */
    private static void importAccounts(Context context, JSONArray accounts) {
        ContentResolver cr = context.getContentResolver();
        for(int i = 0; i < accounts.length(); i++) {
            try {
                JSONObject folder = accounts.getJSONObject(i);
                JSONArray folders = folder.getJSONArray("folders");
                folder.remove("folders");
                folder.remove("_id");
                // cv still holds the exported primaryFolderId, archiveFolderId and spamFolderId,
                // which the loop below reads as old folder ids.
                ContentValues cv = toContentValues(folder);
                folder.put("hidden", 0);
                Uri uri = cr.insert(MailProvider.accountUri, cv);
                if(uri != null) {
                    String accountId = uri.getLastPathSegment();
                    Map<String, String> folderIds = importFolders(context, accountId, folders);
                    // point the account's folder links at the folders' new ids
                    ContentValues links = new ContentValues();
                    for (String key : new String[] {"primaryFolderId", "archiveFolderId", "spamFolderId"}) {
                        // Looks up each old link in the map returned by importFolders. For
                        // example, if an exported folder with _id 7 was inserted as row 31 and
                        // primaryFolderId is 7, the account is updated to 31. A link that is
                        // absent, or whose folder was not inserted, is left as inserted.
                        String newId = folderIds.get(cv.getAsString(key));
                        if (newId != null) {
                            links.put(key, newId);
                        }
                    }
                    // The update runs only when at least one link was remapped.
                    if (links.size() > 0) {
                        cr.update(MailProvider.accountUri, links, "_id=?", new String[] {accountId});
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Folder rows keep their _id in the export, because importFolders uses it as the old id when
     * remapping the account's folder links.
     */
    private static JSONArray exportFolders(Context context, String accountId){
        ContentResolver cr = context.getContentResolver();
        JSONArray folders = new JSONArray();
        ContentValues cv = new ContentValues();
        Cursor c = null;
        try {
            c = cr.query(MailProvider.folderUri,
                    folderColumns,
                    "account_id=?",
                    new String[] {accountId},
                    null);
            int i = 0;
            while ((c != null) && ( c.moveToNext() )) {
                cv.clear();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                JSONObject folder = toJson(cv);
                // add folder to array
                folders.put(i++, folder);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( c != null ) c.close();
        }
        return folders;
    }

    /**
     * Returns a map from each exported folder _id to the id the provider gave the new row. A
     * folder without _id is keyed by the empty string, since optString returns "" for a missing
     * key, and a failed insert adds no entry.
     */
    private static Map<String, String> importFolders(Context context, String accountId, JSONArray folders) {
        ContentResolver cr = context.getContentResolver();
        Map<String, String> folderIds = new HashMap<String, String>();
        for(int i = 0; i < folders.length(); i++) {
            try {
                JSONObject folder = folders.getJSONObject(i);
                String oldId = folder.optString("_id");
                folder.remove("_id");
                ContentValues cv = toContentValues(folder);
                // The account id is put after conversion, so it replaces any account_id the export
                // carried.
                cv.put("account_id", accountId);
                Uri uri = cr.insert(MailProvider.folderUri, cv);
                if(uri == null) {
                    Log.e(TAG, "insert failed: " + cv);
                } else {
                    folderIds.put(oldId, uri.getLastPathSegment());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return folderIds;
    }

    /**
     * Removes the account's _id and hidden flag along with the scan and disconnect fields, so
     * these columns are left out of the export and are not carried into an import.
     */
    private static void stripTransientFields(ContentValues cv) {
        cv.remove("lastScanTime");
        cv.remove("disconnects");
        cv.remove("shownDisconnects");
        cv.remove("hidden");
        cv.remove("_id");
    }

    /**
     * Any existing file is deleted first; if that fails the error is logged and writing goes
     * ahead. Unless the transfer_disable_encryption preference is true, the text goes through
     * StringCipher.encrypt before being written. Both branches write the String's bytes in the
     * platform default charset. Exceptions are printed and never reach exportData.
     */
    private static void writeExportFile(Context context, String filePath, String text) {
        // delete the original file
        File file = new File(filePath);
        if(file.exists()){
            if(!file.delete()){
                Log.e(TAG, "error cannot delete existing file");
            }
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            String encrypted = new String(text.getBytes());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean disableEncryption = prefs.getBoolean("transfer_disable_encryption", false);
            if (!disableEncryption) {
                String key = "EXPORT_ENCRYPTION_KEY_PLACEHOLDER";
                encrypted = StringCipher.encrypt(context, key, encrypted);
                stream.write(encrypted.getBytes());
            } else {
                stream.write(encrypted.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(stream != null){
                try{
                    stream.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null on any failure, which importData reports as 3. A file whose text contains
     * "db_version" is parsed as plain JSON; anything else is first decrypted with the same key
     * that writeExportFile uses.
     */
    private static JSONObject readExportFile(Context context, String filePath) {
        try {
            File file = new File(filePath);
            FileInputStream stream = new FileInputStream(file);
            String raw = readStream(stream);
            // plain exports contain the header key; anything else is encrypted
            if(!raw.contains("db_version")) {
                String key = "EXPORT_ENCRYPTION_KEY_PLACEHOLDER";
                raw = StringCipher.decrypt(context, key, raw);
            }
            JSONObject jObject = new JSONObject(raw);
            stream.close();
            return jObject;
        } catch (FileNotFoundException e1) {
            return null;
        } catch (JSONException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads one char at a time in the platform default charset until read returns -1, so the
     * result holds the whole file. A null stream throws IllegalArgumentException, which
     * readExportFile's catch turns into null.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        // Build a long string that contains the entire file
        if(inputStream == null) {
            throw new IllegalArgumentException("was passed a null stream");
        }
        StringBuilder builder = new StringBuilder();
        int ch;
        InputStreamReader reader = new InputStreamReader(inputStream);
        while((ch = reader.read()) >= 0){
            builder.append((char) ch);
        }
        return builder.toString();
    }

    /**
     * Every column value is stored as a string via getAsString, so numbers appear in the export as
     * JSON strings. An error on one key is printed and the remaining keys are still copied.
     */
    private static JSONObject toJson(ContentValues cv) {
        Set<Map.Entry<String, Object>> set = cv.valueSet();
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : set) {
            String key = entry.getKey();
            try {
                json.put(key, cv.getAsString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Every value is read with getString, so a nested array or object would become its JSON text;
     * the import helpers remove those keys before calling this. Numbers become their string form,
     * so an alert_id of 31 becomes "31".
     */
    private static ContentValues toContentValues(JSONObject json) {
        ContentValues cv = new ContentValues();
        Iterator<String> i = json.keys();
        while (i.hasNext()) {
            String key = i.next();
            try {
                cv.put(key, json.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cv;
    }

    /**
     * Writes the same version number that importData accepts, so a file from this export passes
     * that check.
     */
    private static JSONObject createHeader(){
        JSONObject header = new JSONObject();
        try {
            header.put("db_version", 55);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return header;
    }

    /**
     * Reads the transfer_auto_backup preference, which is false when unset.
     */
    public static boolean isAutoBackupEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("transfer_auto_backup", false);
    }

    /**
     * 172800000 ms is 2 × 24 × 3600 × 1000. With no stored time the default of 0 makes a backup
     * due at once; a last run at 1,000,000,000,000 makes it due from 1,000,172,800,000.
     */
    public static boolean isAutoBackupDue(Context context) {
        long lastAutoBackupTime =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getLong("transfer_last_auto_backup_time", 0L);
        // due once two days have passed
        return (lastAutoBackupTime + 172800000L) <= System.currentTimeMillis();
    }

    /**
     * Records the time first, then exports on a new thread, so the caller returns at once and gets
     * no result. Passing 6 sets both bits, so accounts and profiles are written. Because the time
     * is stored before the export, isAutoBackupDue turns false even if the export writes nothing.
     */
    public static void runAutoBackupAsync(final Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public synchronized void run() {
                SharedPreferences.Editor prefsEditor =
                        PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefsEditor.putLong("transfer_last_auto_backup_time",
                        System.currentTimeMillis()).apply();
                exportData(context, 6);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Counts every alert row and returns true only for exactly two, so zero, one or three alerts
     * all give false. The cursor is closed in every case.
     */
    private static boolean hasDefaultProfiles(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(MailProvider.alertUri, null, null, null, null);
            if(cursor != null) {
                if(cursor.getCount() == 2) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Deletes every profile, alert, trigger and schedule row but leaves accounts and folders.
     * Resetting active_profile_id to -1 lets importProfiles make the first imported profile
     * active.
     */
    private static void clearDatabase(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(MailProvider.profileUri, null, null);
        cr.delete(MailProvider.alertUri, null, null);
        cr.delete(MailProvider.triggerUri, null, null);
        cr.delete(MailProvider.scheduleUri, null, null);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt("active_profile_id", -1).apply();
    }

}
