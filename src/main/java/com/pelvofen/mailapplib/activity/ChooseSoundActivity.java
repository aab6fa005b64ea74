package com.pelvofen.mailapplib.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.IPlayer;
import com.pelvofen.mailapplib.service.MailAppService;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the sound of an alert: silent, speech, the built-in sound, the user's own files
 * or a system notification sound, with a preview. Returns the choice (and stores it in the
 * alert row when "id" names one).
 */
public class ChooseSoundActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = ChooseSoundActivity.class.getCanonicalName();

    private static class Sound {
        final String name;
        final String path;
        final int type;

        Sound(String name, String path, int type) {
            this.name = name;
            this.path = path;
            this.type = type;
        }
    }

    private final List<Sound> sounds = new ArrayList<>();
    private int selected = -1;
    private Bundle extras;
    private ListView listView;
    private SoundAdapter adapter;
    private CompoundButton overrideSilentCheck;
    private IPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.sound);
        }

        extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        loadSounds();

        listView = (ListView) findViewById(android.R.id.list);
        if (extras.getBoolean("offer_override_silent", false)) {
            View row = AppHelper.RowViews.createToggleRow(this, listView, R.string.override_silent, R.string.hint_override_silent);
            overrideSilentCheck = (CompoundButton) row.findViewById(R.id.chk);
            overrideSilentCheck.setChecked(extras.getBoolean("override_silent", false));
            listView.addHeaderView(row, null, false);
        }
        adapter = new SoundAdapter(this, sounds);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void loadSounds() {
        sounds.add(new Sound(getString(R.string.none), "", 1));
        sounds.add(new Sound(getString(R.string.speech), "", 32));
        sounds.add(new Sound(AppConstants.defaultAlertSoundName, AppConstants.defaultAlertSoundPath, 8));

        File[] files = new File(AppHelper.StorageDirs.getUserSoundDir(this)).listFiles();
        if (files != null) {
            for (File file : files) {
                sounds.add(new Sound(FilenameUtils.getBaseName(file.getName()), file.getAbsolutePath(), 16));
            }
        }

        try {
            RingtoneManager rm = new RingtoneManager(getApplicationContext());
            rm.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor c = rm.getCursor();
            while (c != null && c.moveToNext()) {
                sounds.add(new Sound(c.getString(RingtoneManager.TITLE_COLUMN_INDEX),
                        rm.getRingtoneUri(c.getPosition()).toString(), 64));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Cannot list the system sounds: " + ex);
        }

        // the current sound
        int type = extras.getInt("type", -1);
        String name = extras.getString("name");
        String path = extras.getString("path");
        for (int i = 0; i < sounds.size(); i++) {
            Sound s = sounds.get(i);
            boolean match;
            if (s.type == 1) {
                match = MailProvider.AlertFlagIcon.isSilentFlag(type);
            } else if (s.type == 32) {
                match = type == 32;
            } else {
                match = s.type == type && (TextUtils.equals(s.path, path) || TextUtils.equals(s.name, name));
            }
            if (match) {
                selected = i;
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selected = position - listView.getHeaderViewsCount();
        adapter.notifyDataSetChanged();

        Sound s = sounds.get(selected);
        if (s.type == 32) {
            stopPreview();
            openSpeechOptions();
        } else if (s.type == 1) {
            stopPreview();
        } else {
            try {
                if (player != null) {
                    int stream = PreferenceManager.getDefaultSharedPreferences(this).getInt("audio_stream", 5);
                    player.open(s.path, s.type, true, stream);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void openSpeechOptions() {
        Intent intent = new Intent(this, TtsActivity.class);
        intent.putExtras(extras);
        // the speech screen spells this key differently
        intent.putExtra("tts_pre_subjecct", extras.getString("tts_pre_subject"));
        startActivity(intent);
    }

    private void stopPreview() {
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void returnResult() {
        Sound s = selected >= 0 ? sounds.get(selected) : null;
        int type = s != null ? s.type : extras.getInt("type", -1);
        String name = s != null ? s.name : extras.getString("name");
        String path = s != null ? s.path : extras.getString("path");
        boolean overrideSilent = overrideSilentCheck != null ? overrideSilentCheck.isChecked() : extras.getBoolean("override_silent", false);

        saveSoundSetting(type, name, path, overrideSilent);

        Intent data = new Intent();
        data.putExtra("type", type);
        data.putExtra("name", name);
        data.putExtra("path", path);
        data.putExtra("override_silent", overrideSilent);
        data.putExtra("override_volume", extras.getInt("override_volume", 0));
        data.putExtra("vibrate_id", extras.getString("vibrate_id"));
        data.putExtra("vibrate_on_sound", extras.getInt("vibrate_on_sound", 1));
        setResult(RESULT_OK, data);
        finish();
    }

    private void saveSoundSetting(int type, String name, String path, boolean overrideSilent) {
        String id = extras.getString("id");
        if (TextUtils.isEmpty(id) || id.equals("-1")) {
            // not stored yet: the caller stores the result
            return;
        }
        Uri uri = MailProvider.AlertTypeIcon.getTypeUri(extras.getInt("alert_type", 0));
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("soundFile", path);
        values.put("soundType", type);
        values.put("displayName", name);
        if (overrideSilentCheck != null) {
            values.put("overrideSilent", overrideSilent ? 1 : 0);
            values.put("overrideVolume", extras.getInt("override_volume", 0));
        }
        getContentResolver().update(uri, values, "_id=?", new String[] {id});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!bindService(new Intent(this, MailAppService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Cannot bind to service");
            }
        } catch (Exception ignored) {
            Log.e(TAG, "Cannot bind to service");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            stopPreview();
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        player = null;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            player = IPlayer.Stub.asInterface(serviceBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            player = null;
        }
    };

    private class SoundAdapter extends ArrayAdapter<Sound> {
        SoundAdapter(Context context, List<Sound> rows) {
            super(context, R.layout.row_sound_layout, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_sound_layout, parent, false);
            }
            Sound s = getItem(position);
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            imgIcon.setImageResource(MailProvider.AlertFlagIcon.getFlagIconFor(s.type, false));
            ((TextView) convertView.findViewById(R.id.txt)).setText(s.name);
            convertView.findViewById(R.id.img_check).setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
