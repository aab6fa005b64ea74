package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.androidnotification.MessageNotifier;
import com.pelvofen.mailapplib.base.BaseActivity;

/**
 * Posts a sample status-bar notification with the current notification settings, then closes.
 */
public class PreviewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new MessageNotifier.Builder()
                .setContext(getApplicationContext())
                .setInfoId(-1)
                .setSender(getString(R.string.popup_editor_sample_sender))
                .setSubject(getString(R.string.popup_editor_sample_subject))
                .setBody(getString(R.string.popup_editor_sample_message))
                .setTicker(getString(R.string.popup_editor_sample_sender))
                .build()
                .postNotifications();
        IntentHelper.showToast(this, getString(R.string.notification_preview_posted), Toast.LENGTH_SHORT);
        finish();
    }
}
