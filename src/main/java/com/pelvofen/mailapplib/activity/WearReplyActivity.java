package com.pelvofen.mailapplib.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.logging.Logger;

/**
 * Receives a reply spoken or picked on an Android Wear watch (remote input "extra_reply")
 * and sends it for notification "notification_info_id". It has no UI.
 */
public class WearReplyActivity extends Activity {
    private static final String TAG = WearReplyActivity.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int notificationId = getIntent().getIntExtra("notification_id", -1);
        final int infoId = getIntent().getIntExtra("notification_info_id", -1);
        Bundle results = RemoteInput.getResultsFromIntent(getIntent());
        CharSequence reply = results != null ? results.getCharSequence("extra_reply") : null;

        if (!TextUtils.isEmpty(reply)) {
            String text = reply.toString();
            // a preset picked on the watch stands for its message
            for (String name : AppHelper.getAccessoryActionNames(this)) {
                String data = AppHelper.getAccessoryActionData(this, name);
                if (text.equals(name) && data != null) {
                    text = data;
                    break;
                }
            }
            final String replyText = text;
            final Context context = getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = AppHelper.replyToNotificationWithText(context, null, Integer.toString(infoId), replyText);
                    AppHelper.vibrateOnSend(context, result);
                }
            }).start();
            if (notificationId != -1) {
                NotificationManagerCompat.from(this).cancel(notificationId);
            }
        } else {
            Logger.warn(TAG, "no reply text");
        }
        finish();
    }
}
