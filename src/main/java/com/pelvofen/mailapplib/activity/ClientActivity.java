package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.dialog.ClientListDialog;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

/**
 * Transparent activity that lets the user pick the e-mail app to open when none is set
 * (or it cannot be launched). With "remember_secondary" the choice is stored as the
 * account's secondary client.
 */
public class ClientActivity extends BaseActivity implements ClientListDialog.Listener {
    private static final String TAG = ClientActivity.class.getCanonicalName();

    /** True while the chooser is up: no popup is shown meanwhile. */
    public static boolean isStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isStarted = true;

        if (savedInstanceState == null) {
            ClientListDialog dialog = ClientListDialog.newInstance(this);
            Bundle args = new Bundle();
            args.putInt("type", 0);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "dialog_client_tag");
        } else {
            ClientListDialog dialog = (ClientListDialog) getSupportFragmentManager().findFragmentByTag("dialog_client_tag");
            if (dialog != null) {
                dialog.setListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        isStarted = false;
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onSelect(DialogFragment dialog, String packageName) {
        int accountId = getIntent().getIntExtra("account_id", -1);
        if (getIntent().getBooleanExtra("remember_secondary", false) && accountId >= 0) {
            ContentValues cv = new ContentValues();
            cv.put("secondaryClientPackageName", packageName);
            if (getContentResolver().update(MailProvider.accountUri, cv, "_id=?", new String[] {Integer.toString(accountId)}) != 1) {
                Logger.error(TAG, "failed to remember the e-mail app");
            }
        }
        dialog.dismiss();
        AppHelper.startEmailApp(this, packageName);
        finish();
    }
}
