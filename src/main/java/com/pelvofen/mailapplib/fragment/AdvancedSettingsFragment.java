package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.dialog.AudioStreamDialog;
import com.pelvofen.mailapplib.dialog.IntervalPickerDialog;
import com.pelvofen.mailapplib.dialog.WifiSleepDialog;
import com.obtetra.intent.IntentHelper;

@SuppressWarnings("WeakerAccess")
public class AdvancedSettingsFragment extends ListFragment {

  private static final String TAG = "com.pelvofen.mailapplib.fragment.b";

  private MergeAdapter adapter;

  private boolean rowsBuilt;

  private DialogFragment dialog;
  private View idleRetryView;
  private View idleTimeoutView;
  private View ignoreReadEmailsView;
  private View wifiSleepPolicyView;
  private View audioStreamView;
  private View attachSoundView;
  private View audioStreamFollowSilentView;
  private View disableDozeView;
  private View enableWatchAppView;

  private static SharedPreferences prefs;
  // -------------------------------------------------------------------------------------------
  // Fragment Callbacks
  // -------------------------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      restoreDialogs();
    }

    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    adapter = new MergeAdapter();
    setHasOptionsMenu(true);
  }

  // reattach the listeners to any dialogs restored by the fragment manager
  private void restoreDialogs() {
    FragmentManager fm = getActivity().getSupportFragmentManager();

    Fragment fragment = fm.findFragmentByTag("idle_retry_dialog");
    if (fragment != null) {
      dialog = (DialogFragment) fragment;
      ((IntervalPickerDialog) dialog).setListener(idleRetryListener);
    }

    fragment = fm.findFragmentByTag("idle_timeout_dialog");
    if (fragment != null) {
      dialog = (DialogFragment) fragment;
      ((IntervalPickerDialog) dialog).setListener(idleTimeoutListener);
    }

    fragment = fm.findFragmentByTag(audioStreamDialogTag);
    if (fragment != null) {
      dialog = (DialogFragment) fragment;
      ((AudioStreamDialog) dialog).setListener(audioStreamListener);
    }

    fragment = fm.findFragmentByTag("wifiSleep");
    if (fragment != null) {
      dialog = (DialogFragment) fragment;
      ((WifiSleepDialog) dialog).setListener(wifiSleepListener);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView()");
    return inflater.inflate(AppResources.LayoutIds.list, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);


    AppCompatActivity activity = (AppCompatActivity) getActivity();

    ActionBar actionBar = activity.getSupportActionBar();
    assert actionBar != null;

    actionBar.setTitle(AppResources.StringIds.advanced_settings);

    getListView().setSelector(android.R.color.transparent);
    buildPreferenceRows();

    setListAdapter(adapter);
    getListView().forceLayout();

    buildPreferenceRows();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (isVisibleToUser) {
      Log.i(TAG, "settings fragment visible");
    }

  }


  // -------------------------------------------------------------------------------------------

  private void buildPreferenceRows() {
    if (rowsBuilt) return;
    rowsBuilt = true;

    if (AppConstants.Config.Capabilities.ignoreReadEmails) {
      adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    }

    // sync
    adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), getListView(), AppResources.StringIds.sync));

    if (AppConstants.Config.Capabilities.optimizeEngine) {
      addOptimizeEngineRow();
    }

    if (AppConstants.Config.Capabilities.ignoreReadEmails) {
      addIgnoreReadEmailsRow();
    }
    addIdleRetryRow();
    addIdleTimeoutRow();

    // audio
    if (AppConstants.Config.Capabilities.audioStream) {
      adapter.addView(AppHelper.RowViews.createBigSpaceRow(getActivity()));
      adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), getListView(), AppResources.StringIds.audio));
    }
    if (AppConstants.Config.Capabilities.alertDuringPhoneCall) {
      addAlertDuringCallRow();
    }
    if (AppConstants.Config.Capabilities.audioStream) {
      addAudioStreamRow();
    }
    if (AppConstants.Config.Capabilities.audioStreamFollowSilent) {
      addAudioStreamFollowSilentRow();
    }
    if (AppConstants.Config.Capabilities.attachSound) {
      addAttachSoundRow();
    }

    // doze
    adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    if (AppConstants.Config.Capabilities.dozeHeader) {
      adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), getListView(), AppResources.StringIds.doze));
    }
    addWifiSleepPolicyRow();
    addAppOptimisationRow();
    if (AppConstants.Config.Capabilities.disableDoze) {
      addDisableDozeRow();
      adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
      adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));

      View v;
      v = AppHelper.RowViews.createFooterView(getActivity(), getListView(), AppResources.StringIds.gcm_trial);
      adapter.addView(v);
      adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    }

    adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    if (AppConstants.Config.Capabilities.watchApp) {
      addEnableWatchAppRow();
    }
  }

  private void addAlertDuringCallRow() {
    int hintAlertDuringCall = AppResources.StringIds.hint_alert_during_phone_call;
    View v = AppHelper.RowViews.createToggleRow(this.getActivity(), AppResources.StringIds.alert_during_phone_call, hintAlertDuringCall);
    v.setId(AppResources.ResourceIds.alert_during_phone_call);
    adapter.addView(v, true);
    CompoundButton checkBox = (CompoundButton) v.findViewById(AppResources.ResourceIds.chk);
    checkBox.setChecked(prefs.getBoolean("alert_during_phone_call", false));

    // the row does not take focus or clicks
    v.setFocusableInTouchMode(false);
    v.setFocusable(false);
    v.setClickable(false);
  }

  private void addOptimizeEngineRow() {
    int hintOptimizeEngine = AppResources.StringIds.hint_optimize_engine;
    View v = AppHelper.RowViews.createToggleRow(this.getActivity(), AppResources.StringIds.optimize_engine, hintOptimizeEngine);
    v.setId(AppResources.ResourceIds.optimize_engine);
    adapter.addView(v, true);
    CompoundButton checkBox = (CompoundButton) v.findViewById(AppResources.ResourceIds.chk);
    checkBox.setChecked(prefs.getBoolean("optimize_engine", true));
  }

  private void addIgnoreReadEmailsRow() {
    int hintIgnoreReadEmails = AppResources.StringIds.hint_ignore_read_emails;
    ignoreReadEmailsView = AppHelper.RowViews.createToggleRow(this.getActivity(), AppResources.StringIds.ignore_read_emails, hintIgnoreReadEmails);
    ignoreReadEmailsView.setId(AppResources.ResourceIds.ignore_read_emails);
    adapter.addView(ignoreReadEmailsView, true);
    CompoundButton checkBox = (CompoundButton) ignoreReadEmailsView.findViewById(AppResources.ResourceIds.chk);
    checkBox.setChecked(prefs.getBoolean("ignore_read_emails", true));
  }

  private void addIdleRetryRow() {
    int hintIdleRetry = AppResources.StringIds.hint_idle_retry;
    int idleRetry = prefs.getInt("idle_retry", 300000);
    idleRetryView =AppHelper.RowViews.createTextPreviewRow(getActivity(), AppResources.StringIds.idle_retry, NotificationHelper.formatIntervalLabel(idleRetry), hintIdleRetry);
    idleRetryView.setId(AppResources.ResourceIds.idle_check_interval);
    adapter.addView(idleRetryView, true);
  }

  private void addIdleTimeoutRow() {
    int hintIdleTimeout = AppResources.StringIds.hint_idle_timeout;
    int idleTimeout = prefs.getInt("idle_timeout", 300000);
    idleTimeoutView = AppHelper.RowViews.createTextPreviewRow(getActivity(), AppResources.StringIds.idle_timeout, NotificationHelper.formatIntervalLabelCopy(idleTimeout), hintIdleTimeout);
    idleTimeoutView.setId(AppResources.ResourceIds.idle_timeout);
    adapter.addView(idleTimeoutView, true);
  }

  private void addAudioStreamRow() {
    int hintAudioStream = AppResources.StringIds.hint_wifi_sleep_policy;
    int audioStream = prefs.getInt("audio_stream", 5);
    audioStreamView = AppHelper.RowViews.createTextPreviewRow(getActivity(), AppResources.StringIds.audio_stream, audioStreamName(audioStream), hintAudioStream);
    audioStreamView.setId(AppResources.ResourceIds.audio_stream);
    adapter.addView(audioStreamView, true);
  }

  private void addAudioStreamFollowSilentRow() {
    int hintAudioStreamFollowSilent = AppResources.StringIds.hint_audio_stream_follow_silent;
    View v = AppHelper.RowViews.createToggleRow(this.getActivity(), AppResources.StringIds.audio_stream_follow_silent, hintAudioStreamFollowSilent);
    v.setId(AppResources.ResourceIds.audio_stream_follow_silent);
    adapter.addView(v, true);
    CompoundButton checkBox = (CompoundButton) v.findViewById(AppResources.ResourceIds.chk);
    checkBox.setChecked(prefs.getBoolean("stream_other_obey_silent_profile", false));
    audioStreamFollowSilentView = v;
  }

  private void addAttachSoundRow() {
    int hintAttachSound = AppResources.StringIds.hint_attach_sound;
    attachSoundView = AppHelper.RowViews.createToggleRow(this.getActivity(), AppResources.StringIds.attach_sound, hintAttachSound);
    attachSoundView.setId(AppResources.ResourceIds.attach_sound);
    adapter.addView(attachSoundView, true);
    CompoundButton checkBox = (CompoundButton) attachSoundView.findViewById(AppResources.ResourceIds.chk);
    checkBox.setChecked(prefs.getBoolean("attach_sound", false));
  }

  private void addWifiSleepPolicyRow() {
    int hintWifiSleepPolicy = AppResources.StringIds.hint_wifi_sleep_policy;

    int wifiSleepPolicy = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? wifiSleepPolicy = android.provider.Settings.System.getInt(getActivity().getContentResolver(),
                       android.provider.Settings.System.WIFI_SLEEP_POLICY,
                       android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT) : 0;
    String policy = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? wifiSleepPolicyName(wifiSleepPolicy) : "";
    wifiSleepPolicyView = AppHelper.RowViews.createTextPreviewRow(getActivity(), AppResources.StringIds.wifi_sleep_policy, policy,
        hintWifiSleepPolicy);
    wifiSleepPolicyView.setId(AppResources.ResourceIds.wifi_sleep_policy);
    adapter.addView(wifiSleepPolicyView, true);
  }

  private void addAppOptimisationRow() {
    int hintAppOptimisation = AppResources.StringIds.hint_app_optimisation;

    View v = AppHelper.RowViews.createTextPreviewRow(getActivity(), AppResources.StringIds.app_optimisation, "");
    v.setId(AppResources.ResourceIds.app_optimisation);
    TextView txtHint = (TextView) v.findViewById(AppResources.ResourceIds.txt_hint);
    txtHint.setVisibility(View.VISIBLE);
    txtHint.setText(hintAppOptimisation);
    adapter.addView(v, true);
  }

  private void addDisableDozeRow() {
    int hintDisableDoze = AppResources.StringIds.hint_disable_doze;
    disableDozeView = AppHelper.RowViews.createToggleRow(getActivity(), AppResources.StringIds.disable_doze, hintDisableDoze);
    disableDozeView.setId(AppResources.ResourceIds.disable_doze);
    adapter.addView(disableDozeView, true);
    CompoundButton checkBox = (CompoundButton) disableDozeView.findViewById(AppResources.ResourceIds.chk);
    checkBox.setChecked(prefs.getBoolean("disable_doze", false));
  }

  private String audioStreamName(int audioStream) {
    String audioStreamName;
    switch (audioStream) {
      case AudioManager.STREAM_VOICE_CALL:
      {
        audioStreamName = getString(AppResources.StringIds.voice_call);
      } break;

      case AudioManager.STREAM_SYSTEM:
      {
        audioStreamName = getString(AppResources.StringIds.system);
      } break;

      case AudioManager.STREAM_RING:
      {
        audioStreamName = getString(AppResources.StringIds.ring);
      } break;

      case AudioManager.STREAM_MUSIC:
      {
        audioStreamName = getString(AppResources.StringIds.music);
      } break;

      case AudioManager.STREAM_ALARM:
      {
        audioStreamName = getString(AppResources.StringIds.alarm);
      } break;

      case AudioManager.STREAM_NOTIFICATION:
      {
        audioStreamName = getString(AppResources.StringIds.notification);
      } break;

      case AudioManager.STREAM_DTMF:
      {
        audioStreamName = getString(AppResources.StringIds.dtmf);
      } break;

      default:
      {
        audioStreamName = getString(AppResources.StringIds.notification);
      } break;
    }

    return audioStreamName;
  }

  // -------------------------------------------------------------------------------------------
  // Menu Support
  // -------------------------------------------------------------------------------------------

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    setUserVisibleHint(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        goBack();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void goBack() {
    getActivity().finish();
  }

  // -------------------------------------------------------------------------------------------
  // Click handler
  // -------------------------------------------------------------------------------------------

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    int resId = (int) v.getId();

    if (resId == AppResources.ResourceIds.optimize_engine) {
      toggleOptimizeEngine(v);

    } else if (resId == AppResources.ResourceIds.ignore_read_emails) {
      toggleIgnoreReadEmails();

    } else if (resId == AppResources.ResourceIds.idle_check_interval) {
      showIdleRetryDialog();

    } else if (resId == AppResources.ResourceIds.idle_timeout) {
      showIdleTimeoutDialog();

    } else if (resId == AppResources.ResourceIds.alert_during_phone_call) {
      toggleAlertDuringCall(v);

    } else if (resId == AppResources.ResourceIds.audio_stream) {
      showAudioStreamDialog();

    } else if (resId == AppResources.ResourceIds.audio_stream_follow_silent) {
      toggleAudioStreamFollowSilent();

    } else if (resId == AppResources.ResourceIds.attach_sound) {
      toggleAttachSound();

    } else if (resId == AppResources.ResourceIds.wifi_sleep_policy) {
      openWifiSleepSettings();

    } else if (resId == AppResources.ResourceIds.howto_configure_doze) {
      openDozeHelp();

    } else if (resId == AppResources.ResourceIds.download_doze_editor_app) {
      downloadDozeEditor();
    } else if (resId == AppResources.ResourceIds.doze_editor) {
      openDozeEditor();

    } else if (resId == AppResources.ResourceIds.app_optimisation) {
      openBatterySettings();
    } else if (resId == AppResources.ResourceIds.disable_doze) {
      toggleDisableDoze();
    } else if (resId == AppResources.ResourceIds.enable_watch_app) {
      toggleEnableWatchApp();
    }
  }

  // --------------------------------------------------------------------------------------
  // Click helpers
  // --------------------------------------------------------------------------------------

  private void toggleAlertDuringCall(View v) {
    CompoundButton checkBox = (CompoundButton) v.findViewById(AppResources.ResourceIds.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("alert_during_phone_call", state).apply();
    checkBox.setChecked(state);
  }

  private void toggleOptimizeEngine(View v) {
    CompoundButton checkBox = (CompoundButton) v.findViewById(AppResources.ResourceIds.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("optimize_engine", state).apply();
    checkBox.setChecked(state);
  }

  private void toggleIgnoreReadEmails() {
    CompoundButton checkBox = (CompoundButton) ignoreReadEmailsView.findViewById(AppResources.ResourceIds.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("ignore_read_emails", state).apply();
    checkBox.setChecked(state);
  }

  @SuppressWarnings("deprecation")
  private void openBatterySettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // check is exempt from power optimisations
      String packageName = getActivity().getPackageName();
      PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

      if (!pm.isIgnoringBatteryOptimizations(packageName)) {
        Toast.makeText(getActivity(), "Open: Menu - Battery Optimization - All Apps - " + AppConstants.APP_NAME + " - OFF", Toast.LENGTH_LONG).show();
      }
    }

    try {
      Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
      getActivity().startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      Intent intent = new Intent(Settings.ACTION_SETTINGS);
      getActivity().startActivity(intent);
    }
  }

  private void openWifiSleepSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
        IntentHelper.showToast(getActivity(), getString(AppResources.StringIds.sleep_policy_help), Toast.LENGTH_LONG);
      } catch (ActivityNotFoundException e) {
        try {
          Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
          startActivity(intent);
          IntentHelper.showToast(getActivity(), getString(AppResources.StringIds.sleep_policy_help), Toast.LENGTH_LONG);
        } catch (ActivityNotFoundException e1) {
          IntentHelper.showToast(getActivity(), getString(AppResources.StringIds.unavailable), Toast.LENGTH_LONG);
        }
      }
    } else {
      showWifiSleepDialog();
    }
  }

  private final IntervalPickerDialog.OnIntervalSelectedListener idleRetryListener = new IntervalPickerDialog.OnIntervalSelectedListener() {
    @Override
    public void onIntervalSelected(DialogFragment dialog, int interval) {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("idle_retry", interval).apply();
      TextView text = (TextView) idleRetryView.findViewById(AppResources.ResourceIds.txt_preview);
      text.setText(NotificationHelper.formatIntervalLabel(interval));
      dialog.dismiss();
      AdvancedSettingsFragment.this.dialog = null;
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
      dialog.dismiss();
      AdvancedSettingsFragment.this.dialog = null;
    }
  };

  private void showIdleRetryDialog() {
    showIdleRetryPicker(idleRetryListener);
  }

  private final IntervalPickerDialog.OnIntervalSelectedListener idleTimeoutListener = new IntervalPickerDialog.OnIntervalSelectedListener() {
    @Override
    public void onIntervalSelected(DialogFragment dialog, int interval) {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("idle_timeout", interval).apply();
      TextView text = (TextView) idleTimeoutView.findViewById(AppResources.ResourceIds.txt_preview);
      text.setText(NotificationHelper.formatIntervalLabelCopy(interval));
      dialog.dismiss();
      AdvancedSettingsFragment.this.dialog = null;
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
      dialog.dismiss();
      AdvancedSettingsFragment.this.dialog = null;
    }
  };

  private void showIdleTimeoutDialog() {
    showIdleTimeoutPicker(idleTimeoutListener);
  }

  private final AudioStreamDialog.AudioStreamListener audioStreamListener = new AudioStreamDialog.AudioStreamListener() {
    @Override
    public void onStreamSelected(DialogFragment dialog, int position) {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("audio_stream", position).apply();
      TextView text = (TextView) audioStreamView.findViewById(AppResources.ResourceIds.txt_preview);
      text.setText(audioStreamName(position));
      dialog.dismiss();
      AdvancedSettingsFragment.this.dialog = null;
    }

    @Override
    public void onCancel(DialogFragment dialog) {
      dialog.dismiss();
      AdvancedSettingsFragment.this.dialog = null;
    }
  };

  private void showAudioStreamDialog() {
    showAudioStreamPicker(audioStreamListener);
  }

  private void toggleAudioStreamFollowSilent() {
    CompoundButton checkBox = (CompoundButton) audioStreamFollowSilentView.findViewById(AppResources.ResourceIds.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("stream_other_obey_silent_profile", state).apply();
    checkBox.setChecked(state);
  }

  private void toggleAttachSound() {
    CompoundButton checkBox = (CompoundButton) attachSoundView.findViewById(AppResources.ResourceIds.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("attach_sound", state).apply();
    checkBox.setChecked(state);

    if (state) {
      AppHelper.createInfoDialog(getActivity(), getString(AppResources.StringIds.information), getString(AppResources.StringIds.explanation_attach_sound));
    }
  }

  private void openDozeHelp() {
    // show in browser
    String uri = "http://forum.xda-developers.com/android/apps-games/root-doze-settings-editor-android-t3235130";
    IntentHelper.openWebPage(getActivity(), uri);
  }

  private void downloadDozeEditor() {
    // show in browser
    String uri = "http://forum.xda-developers.com/attachment.php?attachmentid=3521525&d=1446026464";
    IntentHelper.openWebPage(getActivity(), uri);
  }

  private void openDozeEditor() {
    Intent launchIntent = new Intent();
    launchIntent.setPackage("com.example.dozesettingseditor");
    launchIntent.setAction(Intent.ACTION_MAIN);
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    startActivity(launchIntent);
  }

  private void toggleDisableDoze() {
    CompoundButton checkBox = (CompoundButton) disableDozeView.findViewById(AppResources.ResourceIds.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("disable_doze", state).apply();
    checkBox.setChecked(state);
  }

  private static final String audioStreamDialogTag = AudioStreamDialog.class.getName();

  private void showAudioStreamPicker(final AudioStreamDialog.AudioStreamListener listener) {
    dismissDialog();
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    dialog = AudioStreamDialog.newInstance(listener);

    try {
      dialog.show(ft, audioStreamDialogTag);
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  private void showIdleRetryPicker(final IntervalPickerDialog.OnIntervalSelectedListener listener) {
    dismissDialog();
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    dialog = IntervalPickerDialog.newInstance(listener);

    try {
      dialog.show(ft, "idle_retry_dialog");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  private void showIdleTimeoutPicker(final IntervalPickerDialog.OnIntervalSelectedListener listener) {
    dismissDialog();
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    FragmentManager fm = activity.getSupportFragmentManager();
    if (fm == null) {
      return;
    }

    FragmentTransaction ft = fm.beginTransaction();
    dialog = IntervalPickerDialog.newInstance(listener);

    try {
      dialog.show(ft, "idle_timeout_dialog");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  private void dismissDialog() {
    try {
      if (dialog != null) {
        dialog.dismiss();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // --------------------------------------------------------------------------------------------
  // Wifi sleep policy
  // --------------------------------------------------------------------------------------------

  private String wifiSleepPolicyName(int index) {
    String selected = "";

    switch(index) {
      case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
        selected = getString(AppResources.StringIds.wifi_sleep_default);
        break;

      case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
        selected = getString(AppResources.StringIds.wifi_sleep_never_plugged);
        break;

      case Settings.System.WIFI_SLEEP_POLICY_NEVER:
        selected = getString(AppResources.StringIds.wifi_sleep_never);
        break;
    }
    return selected;
  }

  protected class WifiSleepPolicyListener implements WifiSleepDialog.WifiSleepListener {

    @Override
    public void onSleepPolicySelected(DialogFragment dialog, int index) {
      android.provider.Settings.System.putInt(getActivity().getContentResolver(),
                                              android.provider.Settings.System.WIFI_SLEEP_POLICY,
                                              index);

      String text = wifiSleepPolicyName(index);
      TextView firstLine = (TextView) wifiSleepPolicyView.findViewById(AppResources.ResourceIds.txt_preview);
      firstLine.setText(text);

      dialog.dismiss();
      AdvancedSettingsFragment.this.dialog = null;
    }

    @Override
    public void onCancel(DialogFragment dialog) {
      dialog.dismiss();
      AdvancedSettingsFragment.this.dialog = null;
    }

  }

  private final WifiSleepPolicyListener wifiSleepListener = new WifiSleepPolicyListener();

  @SuppressLint("CommitTransaction")
  private void showWifiSleepDialog() {
    dismissDialog();
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }
    FragmentManager fm = activity.getSupportFragmentManager();
    if (fm == null) {
      return;
    }
    FragmentTransaction ft = fm.beginTransaction();
    dialog = WifiSleepDialog.newInstance(wifiSleepListener);

    try {
      dialog.show(ft, "wifiSleep");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  // -------------------------------------------------------------------------------------------
  // Wear support
  // -------------------------------------------------------------------------------------------

  private void addEnableWatchAppRow() {
    int hintRow = AppResources.StringIds.hint_enable_watch_app;
    enableWatchAppView = AppHelper.RowViews.createToggleRow(this.getActivity(), AppResources.StringIds.enable_watch_app, hintRow);
    enableWatchAppView.setId(AppResources.ResourceIds.enable_watch_app);
    adapter.addView(enableWatchAppView, true);
    CompoundButton checkBox = (CompoundButton) enableWatchAppView.findViewById(AppResources.ResourceIds.chk);
    checkBox.setChecked(prefs.getBoolean("enable_watch_app", true));
  }

  private void toggleEnableWatchApp() {
    CompoundButton checkBox = (CompoundButton) enableWatchAppView.findViewById(AppResources.ResourceIds.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("enable_watch_app", state).apply();
    checkBox.setChecked(state);
  }


}
