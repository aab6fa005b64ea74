package com.pelvofen.mailapplib.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.dialog.CannedDialog;

/**
 * Dialog-like composer of a quick reply to notification "notification_info_id": typed
 * or picked from the canned replies; or reply with the mail app instead.
 */
public class ReplyActivity extends BaseActivity implements CannedDialog.Listener {

    /** True while the reply screen shows: no popup is shown meanwhile. */
    public static boolean visible;

    private EditText editText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);

        editText = (EditText) findViewById(R.id.edt);

        findViewById(R.id.canned).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CannedDialog.newInstance(ReplyActivity.this).show(getSupportFragmentManager(), "dialog_canned_tag");
            }
        });
        findViewById(R.id.btn_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.replyToNotification(ReplyActivity.this, getInfoId());
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        if (savedInstanceState != null) {
            CannedDialog dialog = (CannedDialog) getSupportFragmentManager().findFragmentByTag("dialog_canned_tag");
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private int getInfoId() {
        return getIntent().getIntExtra("notification_info_id", -1);
    }

    private void send() {
        final String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final Context context = getApplicationContext();
        final int infoId = getInfoId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = AppHelper.replyToNotificationWithText(context, null, Integer.toString(infoId), text);
                AppHelper.vibrateOnSend(context, result);
            }
        }).start();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onSelect(DialogFragment dialog, String cannedMsg) {
        dialog.dismiss();
        editText.setText(AppHelper.fromHtml(cannedMsg).toString().trim());
        editText.setSelection(editText.getText().length());
    }
}
