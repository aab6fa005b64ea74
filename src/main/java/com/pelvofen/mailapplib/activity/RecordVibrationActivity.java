package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Records a vibration pattern from the user's touches on a pad (held = vibrate, released =
 * pause), plays it back and saves it under a name as a user-created vibration.
 */
public class RecordVibrationActivity extends BaseActivity implements TextDialog.TextListener {

    /** Off/on durations in ms, starting with the delay before the first vibration (0). */
    private final List<Long> durations = new ArrayList<>();
    private long lastEventTime;
    private TextView patternText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_vibration);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.record_my_own);
        }

        patternText = (TextView) findViewById(R.id.txt);

        findViewById(R.id.btn_record).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long now = SystemClock.elapsedRealtime();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    durations.add(durations.isEmpty() ? 0 : now - lastEventTime);
                    lastEventTime = now;
                    AppHelper.vibrateWithPattern(RecordVibrationActivity.this, new long[] {0, 60000}, -1);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    durations.add(now - lastEventTime);
                    lastEventTime = now;
                    AppHelper.cancelVibration(RecordVibrationActivity.this);
                    patternText.setText(getPattern());
                }
                return false;
            }
        });
        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                durations.clear();
                patternText.setText("");
            }
        });
        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!durations.isEmpty()) {
                    AppHelper.vibrateWithPattern(RecordVibrationActivity.this, MailProvider.VibrateStore.parseIdList(getPattern()), -1);
                }
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (durations.isEmpty()) {
                    return;
                }
                TextDialog dialog = TextDialog.newInstance(RecordVibrationActivity.this);
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.name));
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "dialog_name_tag");
            }
        });
    }

    /** The pattern as the vibrate table stores it: comma-separated durations. */
    private String getPattern() {
        return TextUtils.join(",", durations);
    }

    @Override
    public void onTextEntered(DialogFragment fragment, String text) {
        fragment.dismiss();
        ContentValues cv = new ContentValues();
        cv.put("name", text);
        cv.put("pattern", getPattern());
        cv.put("user_created", 1);
        getContentResolver().insert(MailProvider.vibrateUri, cv);
        finish();
    }

    @Override
    public void onCancel(DialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppHelper.cancelVibration(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
