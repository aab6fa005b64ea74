/*
 * Wraps common Android launches and toast display: explicit activity starts, opening a URL, and
 * composing an email or SMS. startActivity delegates to startActivityWithExtras. That method and
 * openWebPage catch any exception from the launch and show the generic_problem toast instead.
 * sendEmail and sendSms let exceptions reach the caller.
 */
package com.obtetra.intent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obtetra.ResourceIds;

/**
 * Generic intent helper - helps create intents of various types
 */
public class IntentHelper {

    private static final String TAG = "IntentHelper";

    private IntentHelper() {
        // No instance required
    }

    public static void startActivity(Activity currentActivity,
                                     Class<?> targetActivityClass) {
        startActivityWithExtras(currentActivity, targetActivityClass, null);
    }

    public static void startActivityWithExtras(Activity currentActivity, Class<?> targetActivityClass, Bundle extras) {

        Intent intent = new Intent();
        // ComponentName is built from the application context and the class, so the target must be
        // an activity of this app. An undeclared one throws at startActivity and ends in the toast
        // below.
        intent.setComponent(new ComponentName(currentActivity.getApplicationContext(), targetActivityClass));

        if (extras != null) {
            intent.putExtras(extras);
        }

        try {
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(currentActivity, currentActivity.getString(ResourceIds.String.generic_problem), Toast.LENGTH_SHORT).show();
            Log.e(TAG, e.toString());
        }
    }

    public static void openWebPage(Activity currentActivity, String url) {

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(currentActivity, "Website URL not available", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String lowercaseUrl = url.toLowerCase();

            if (!lowercaseUrl.startsWith("http://") && !lowercaseUrl.startsWith("https://")) {
                Log.i(TAG, "openWebPage: invlaid valid site: " + url);
                url = "http://" + url;
                Log.i(TAG, "openWebPage: Changed to: " + url);
            } else {
                Log.i(TAG, "openWebPage: valid site");
            }

            // If no app handles ACTION_VIEW for this URI, startActivity throws
            // ActivityNotFoundException, which the catch turns into the generic toast.
            currentActivity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(currentActivity, currentActivity.getString(ResourceIds.String.generic_problem), Toast.LENGTH_SHORT).show();
            Log.e(TAG, e.toString());
        }
    }

    public static void sendEmail(Context context, String emailAddress, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // an application or service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendSms(Context context, String mobile) {
        // The number is appended as given to form the smsto: URI, which the receiving app reads as
        // the recipient.
        Uri smsToUri = Uri.parse("smsto:" + mobile);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        context.startActivity(intent);
    }

    /**
     * Null or empty messages are skipped without a toast. A call made with an Activity picks this
     * overload, and it behaves the same as the Context one.
     */
    public static void showToast(Activity activity, String message, int length) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, length).show();
        }
    }

    public static void showToast(Context context, String message, int length) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, length).show();
        }
    }

    /**
     * Unlike showToast, this has no condition and always shows the same generic_problem text used
     * by the launch failures above.
     */
    public static void showGenericError(Activity activity) {
        Toast.makeText(activity, activity.getString(ResourceIds.String.generic_problem), Toast.LENGTH_SHORT).show();
    }
}
