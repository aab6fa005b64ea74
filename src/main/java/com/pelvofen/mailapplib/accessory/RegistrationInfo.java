/*
 * Supplies the registration data for an accessory extension: the constructor stores a non-null
 * Context, and the overridden methods of f return fixed values or build ContentValues records from
 * resources and settings. e() builds the extension-level record with its name, icon strings and
 * configuration activity. f() returns an array with one notification-source record built by
 * createNotificationValues. That record's action labels depend on static ExtensionSettings fields
 * and default SharedPreferences, so the result reflects whatever those hold at call time.
 */
package com.pelvofen.mailapplib.accessory;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.sonyericsson.extras.liveware.extension.util.b_2;
import com.sonyericsson.extras.liveware.extension.util.c.f;

import java.util.ArrayList;
import java.util.List;

// RegistrationInfo is responsible for registering the extension.
class RegistrationInfo extends f {

    private final Context context;

    RegistrationInfo(final Context _context) {
        super();

        // Checked up front because every later method resolves strings, resources and preferences
        // through this context.
        if (_context == null) {
            throw new IllegalArgumentException("context == null");
        }

        context = _context;
    }

    // Implementation of abstract methods below. This is where the information about the
    // extension is specified.

    @Override
    public ContentValues e() {
        // Both icon strings come from the same launcher drawable, so the extension icon and the
        // large icon stored below get identical values.
        final String aIcon
                = b_2.a(context, R.drawable.ic_launcher);

        final String aIconHostapp
                = b_2.a(context, R.drawable.ic_launcher);

        final String aExtensionConfigurationText
                = context.getString(R.string.configuration_text);

        final String extensionName = context.getString(R.string.extension_name);

        final ContentValues values;
        values = new ContentValues();
        values.put("configurationActivity", MainActivity.class.getName());
        values.put("configurationText", aExtensionConfigurationText);
        values.put("extensionIconUri", aIcon);
        values.put("extension_key", "com.pelvofen.mailapplib");
        values.put("iconLargeUri", aIconHostapp);
        values.put("name", extensionName);
        // Taken from a(), which returns 1, so the stored version and the overridden method cannot
        // disagree.
        values.put("notificationApiVersion", Integer.valueOf(a()));
        values.put("packageName", context.getPackageName());
        return values;
    }

    @Override
    public int a() {
        return 1;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public int c() {
        return 0;
    }

    @Override
    public int d() {
        return 0;
    }

    @Override
    public ContentValues[] f() {
        final List<ContentValues> result;
        ContentValues values;

        result = new ArrayList<>();
        // The one record uses a fixed extension-specific id; another source would need its own
        // record added to result with a distinct id.
        values = createNotificationValues("EXTENSION_SPECIFIC_ID_SAMPLE_NOTIFICATION");
        result.add(values);

        return result.toArray(new ContentValues[result.size()]);
    }

    // Registration values of the notification source shown on the accessory.
    private ContentValues createNotificationValues(final String aExtensionSpecificId) {
        final String iconNotification
                = b_2.a(context,
                R.drawable.icn_30x30_message_notification);

        final String iconNotification2
                = b_2.a(context,
                R.drawable.icn_18x18_message_notification);

        final String iconNotificationBw
                = b_2.a(context,
                R.drawable.icn_18x18_black_white_message_notification);

        final String textToSpeech = context.getString(R.string.text_to_speech_sony);

        final ContentValues values;
        values = new ContentValues();

        // 1000 = Yes/No action set, otherwise the configured commands are used when enabled.
        if (ExtensionSettings.actionSetType == 1000) {
            values.put("action_1", "yes");
            values.put("action_2", "no");
        } else if (ExtensionSettings.useCustomActions) {
            // Missing command keys fall back to ids 0, 9 and 2. With no stored preferences,
            // command3 is therefore 2, so action_3 gets the stored accessory_action3_name or else
            // canned_reply_name3.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            int prior1 = sharedPref.getInt("command1", 0);
            String s1 = getActionName(context, sharedPref, prior1, 0);
            int prior2 = sharedPref.getInt("command2", 9);
            String s2 = getActionName(context, sharedPref, prior2, 1);
            int prior3 = sharedPref.getInt("command3", 2);
            String s3 = getActionName(context, sharedPref, prior3, 2);

            values.put("action_1", s1);
            values.put("action_2", s2);
            values.put("action_3", s3);
        }

        // When actionSetType is not 1000 and custom actions are off, the record carries no
        // action_* keys at all.
        values.put("enabled", Boolean.valueOf(true));
        values.put("iconUri1", iconNotification);
        values.put("iconUri2", iconNotification2);
        values.put("iconUriBlackWhite", iconNotificationBw);
        // Current wall-clock milliseconds, so two calls never yield identical records.
        values.put("updateTime", Long.valueOf(System.currentTimeMillis()));

        final String sourceName = context.getString(R.string.source_name);
        values.put("name", sourceName);
        values.put("extension_specific_id", aExtensionSpecificId);
        values.put("packageName", context.getPackageName());
        values.put("textToSpeech", textToSpeech);

        return values;
    }

    /**
     * Starts from the string resource CommandMapper maps to the command id. Only command id 2
     * replaces it with a label stored for the slot (index 0 to 2), falling back to the matching
     * canned_reply_name resource. For example, p1 = 2 and index = 1 with nothing stored returns
     * canned_reply_name2. Any other id, or an index outside 0 to 2, keeps the mapped name.
     */
    private static String getActionName(Context context, SharedPreferences sharedPref, int p1, int index) {
        String s = context.getString(CommandMapper.commandName(p1));
        if (p1 == 2) {
            if (index == 0) {
                s = sharedPref.getString("accessory_action1_name", context.getString(R.string.canned_reply_name1));
            } else if (index == 1) {
                s = sharedPref.getString("accessory_action2_name", context.getString(R.string.canned_reply_name2));
            } else if (index == 2) {
                s = sharedPref.getString("accessory_action3_name", context.getString(R.string.canned_reply_name3));
            }
        }
        return s;
    }
}
