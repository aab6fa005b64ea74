package com.pelvofen.mailapplib.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.pelvofen.mailapplib.commands.IntentActions;
import com.pelvofen.mailapplib.fragment.PopupEditorFragment;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

/**
 * The popup window of a new message (or of a popup style preview, extra "model"): sender,
 * subject and body in the active popup style, with the configured command buttons.
 */
public class PopupActivity extends BaseActivity {

    /** When the popup came to the front; 0 while it is not shown. */
    public static long activeStartTime;

    private static final int[] BUTTON_IDS = {R.id.popup_left_command, R.id.popup_middle_command, R.id.popup_right_command};
    private static final String[] COMMAND_PREFS = {"popup_command1", "popup_command2", "popup_command3"};
    private static final int[] DEFAULT_COMMANDS = {8, 10, 0};

    private SharedPreferences prefs;
    private Bundle extras;
    private PopupEditorFragment.PopupSettings model;

    /** A new mail's popup sent while the quick reply or the client chooser is open: shown here, behind them. */
    private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNewIntent(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.getInt("popup_height", -1000) == -1) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            findViewById(R.id.lyt_popup).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        show(getIntent());
        registerReceiver(popupReceiver, new IntentFilter(AppConstants.actionPopup));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(popupReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        activeStartTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        activeStartTime = 0;
        super.onPause();
    }

    private void show(Intent intent) {
        extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        model = extras.getParcelable("model");
        PopupEditorFragment.PopupSettings style = model != null ? model : loadActiveStyle();

        TextView sender = (TextView) findViewById(R.id.txt_sender);
        TextView subject = (TextView) findViewById(R.id.txt_subject);
        TextView body = (TextView) findViewById(R.id.txt_body);
        sender.setText(extras.getString("sender"));
        subject.setText(extras.getString("subject"));
        body.setText(extras.getString("body"));
        findViewById(R.id.scv).setVisibility(prefs.getBoolean("popup_show_email_body", false) ? View.VISIBLE : View.GONE);

        if (style != null) {
            setTextStyle(sender, style.titleTextColor, style.titleTextSize);
            setTextStyle(subject, style.subjectTextColor, style.subjectTextSize);
            setTextStyle(body, style.messageTextColor, style.messageTextSize);
            findViewById(R.id.divider).setBackgroundColor(style.dividerColor);
        }

        int type = extras.getInt("type", 0);
        int scope = type == 1 ? CommandMapper.secondaryScope : (type == 0 ? CommandMapper.primaryScope : type);
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            final int cmd = prefs.getInt(COMMAND_PREFS[i], DEFAULT_COMMANDS[i]);
            Button button = (Button) findViewById(BUTTON_IDS[i]);
            if (cmd == -1 || !CommandMapper.isAvailable(scope, cmd)) {
                button.setVisibility(View.GONE);
                continue;
            }
            button.setVisibility(View.VISIBLE);
            button.setText(CommandMapper.commandShortName(cmd));
            button.setCompoundDrawablesWithIntrinsicBounds(0, CommandMapper.commandBigIcon(cmd), 0, 0);
            if (style != null) {
                button.setBackgroundColor(style.buttonColor);
                button.setTextColor(style.buttonTextColor);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runCommand(cmd);
                }
            });
        }

        final PopupMenu overflow = new PopupMenu(this, findViewById(R.id.popup_overflow_commands));
        for (int cmd = 0; cmd <= 11; cmd++) {
            if (CommandMapper.OverflowCommands.isOverflowCommand(this, cmd) && CommandMapper.isAvailable(scope, cmd)) {
                overflow.getMenu().add(0, cmd, cmd, CommandMapper.commandName(cmd));
            }
        }
        overflow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                runCommand(item.getItemId());
                return true;
            }
        });
        View overflowButton = findViewById(R.id.popup_overflow_commands);
        overflowButton.setVisibility(overflow.getMenu().size() > 0 ? View.VISIBLE : View.GONE);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overflow.show();
            }
        });
    }

    private static void setTextStyle(TextView view, int color, int size) {
        view.setTextColor(color);
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    private PopupEditorFragment.PopupSettings loadActiveStyle() {
        int id = prefs.getInt("active_popup_id", AppConstants.DEFAULT_POPUP_ID);
        ContentResolver cr = getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(MailProvider.popupUri, null, "_id=?", new String[] {Integer.toString(id)}, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            PopupEditorFragment.PopupSettings s = new PopupEditorFragment.PopupSettings();
            s.dividerColor = c.getInt(c.getColumnIndex("separator_color"));
            s.titleTextColor = c.getInt(c.getColumnIndex("sender_text_color"));
            s.titleTextSize = c.getInt(c.getColumnIndex("sender_text_size"));
            s.subjectTextColor = c.getInt(c.getColumnIndex("subject_text_color"));
            s.subjectTextSize = c.getInt(c.getColumnIndex("subject_text_size"));
            s.messageTextColor = c.getInt(c.getColumnIndex("message_text_color"));
            s.messageTextSize = c.getInt(c.getColumnIndex("message_text_size"));
            s.buttonTextColor = c.getInt(c.getColumnIndex("button_text_color"));
            s.buttonColor = c.getInt(c.getColumnIndex("button_color"));
            return s;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void runCommand(int cmd) {
        if (cmd == 10) {
            finish();
            return;
        }
        if (model != null) {
            // a preview: the commands do nothing
            return;
        }
        int infoId = extras.getInt("notification_info_id", -1);
        if (cmd == 0) {
            AppHelper.launchEmailClient(this, extras.getInt("account_id", -1), extras.getString("email_client_package"), infoId);
            if (prefs.getBoolean("popup_close_after_open", true)) {
                finish();
            }
            return;
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, CommandReceiver.class));
        intent.setAction(IntentActions.StatusIntents.statusCommand(this));
        intent.putExtra("notification_info_id", infoId);
        intent.putExtra("cmd_id", cmd);
        sendBroadcast(intent);

        if (cmd != 2 && cmd != 8 || prefs.getBoolean("popup_close_after_reply", true)) {
            finish();
        }
    }
}
