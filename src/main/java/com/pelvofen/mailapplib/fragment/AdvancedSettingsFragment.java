/*
 * Builds one scrolling screen of advanced settings as a MergeAdapter of rows. Each row is either a
 * toggle backed by a SharedPreferences boolean, or a preview row that opens a picker dialog or a
 * system settings screen. onActivityCreated adds the rows once and gives each clickable row a view
 * id, and onListItemClick dispatches on that id to a toggle or show helper. Toggles flip the row's
 * checkbox and store the new value at once. Pickers are DialogFragments whose listeners save the
 * choice, refresh the row's preview text and clear the shared dialog field. The tags passed when
 * showing a dialog must match the ones restoreDialogs looks up.
 */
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
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.dialog.AudioStreamDialog;
import com.pelvofen.mailapplib.dialog.IntervalPickerDialog;
import com.pelvofen.mailapplib.dialog.WifiSleepDialog;
import com.obtetra.intent.IntentHelper;

@SuppressWarnings("WeakerAccess")
public class AdvancedSettingsFragment extends ListFragment {

  private static final String TAG = "AdvancedSettingsFragment";

  /**
   * Holds every row in display order; rows added with the enabled flag are the only ones that can
   * be clicked, while spacer and header rows stay inert.
   */
  private MergeAdapter adapter;

  /**
   * Set on the first buildPreferenceRows call so later calls on this instance add nothing; without
   * it the adapter would list every row twice.
   */
  private boolean rowsBuilt;

  /**
   * The one picker currently tracked; each show helper dismisses it before replacing it, and every
   * listener sets it back to null once its dialog is dismissed.
   */
  private DialogFragment dialog;
  /**
   * Row views kept so click helpers and dialog listeners can reach their checkbox or preview text
   * after the rows are built.
   */
  private View idleRetryView;
  private View idleTimeoutView;
  private View ignoreReadEmailsView;
  private View wifiSleepPolicyView;
  private View audioStreamView;
  private View attachSoundView;
  private View audioStreamFollowSilentView;
  private View disableDozeView;
  private View enableWatchAppView;

  /**
   * Static and reassigned in each onCreate, so every instance reads and writes the same default
   * preferences file.
   */
  private static SharedPreferences prefs;
  // -------------------------------------------------------------------------------------------
  // Fragment Callbacks
  // -------------------------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // Only a re-created fragment can have dialogs left behind by the fragment manager; a fresh
      // start has none to reconnect.
      restoreDialogs();
    }

    // Must be set before onActivityCreated builds the rows, because each add*Row method reads its
    // initial value from prefs.
    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    adapter = new MergeAdapter();
    setHasOptionsMenu(true);
  }

  // reattach the listeners to any dialogs restored by the fragment manager
  private void restoreDialogs() {
    FragmentManager fm = getActivity().getSupportFragmentManager();

    // These tag strings must equal the ones passed to dialog.show in the matching show helpers, or
    // a restored dialog keeps no listener.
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
    return inflater.inflate(R.layout.list, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);


    AppCompatActivity activity = (AppCompatActivity) getActivity();

    ActionBar actionBar = activity.getSupportActionBar();
    assert actionBar != null;

    actionBar.setTitle(R.string.advanced_settings);

    // A transparent selector keeps list rows from showing the default press highlight.
    getListView().setSelector(android.R.color.transparent);
    // The first call fills the adapter before it is attached; the second call at the end returns
    // at once because rowsBuilt is already true.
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
      // The leading space row appears only with the ignore-read-emails capability, so the sync
      // header moves up when it is off.
      adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    }

    // sync
    adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), getListView(), R.string.sync));

    if (AppConstants.Config.Capabilities.optimizeEngine) {
      addOptimizeEngineRow();
    }

    if (AppConstants.Config.Capabilities.ignoreReadEmails) {
      addIgnoreReadEmailsRow();
    }
    addIdleRetryRow();
    addIdleTimeoutRow();

    // audio
    if (AppConstants.Capabilities.SoundFlags.soundStream) {
      adapter.addView(AppHelper.RowViews.createBigSpaceRow(getActivity()));
      adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), getListView(), R.string.audio));
    }
    if (AppConstants.Config.Capabilities.alertDuringPhoneCall) {
      addAlertDuringCallRow();
    }
    if (AppConstants.Capabilities.SoundFlags.soundStream) {
      addAudioStreamRow();
    }
    if (AppConstants.Capabilities.SoundFlags.soundStream) {
      addAudioStreamFollowSilentRow();
    }
    if (AppConstants.Config.Capabilities.attachSound) {
      addAttachSoundRow();
    }

    // doze
    adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    if (AppConstants.Config.Capabilities.dozeHeader) {
      adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), getListView(), R.string.doze));
    }
    addWifiSleepPolicyRow();
    addAppOptimisationRow();
    // The disable-doze row, its footer text and its spacing appear only together; the wifi sleep
    // and app optimisation rows are always added.
    if (AppConstants.Config.Capabilities.disableDoze) {
      addDisableDozeRow();
      adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
      adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));

      View v;
      v = AppHelper.RowViews.createFooterView(getActivity(), getListView(), R.string.gcm_trial);
      adapter.addView(v);
      adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    }

    adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    if (AppConstants.Capabilities.WearFlags.notificationsEnabled) {
      addEnableWatchAppRow();
    }
  }

  private void addAlertDuringCallRow() {
    int hintAlertDuringCall = R.string.hint_alert_during_phone_call;
    View v = AppHelper.RowViews.createToggleRow(this.getActivity(), R.string.alert_during_phone_call, hintAlertDuringCall);
    v.setId(R.id.alert_during_phone_call);
    // Passing true marks the row enabled in the MergeAdapter, so taps reach onListItemClick and
    // are dispatched by the id set just above.
    adapter.addView(v, true);
    CompoundButton checkBox = (CompoundButton) v.findViewById(R.id.chk);
    // The checkbox starts from the stored value (false if never set), and the toggle helpers later
    // invert whatever the checkbox shows.
    checkBox.setChecked(prefs.getBoolean("alert_during_phone_call", false));

    // the row does not take focus or clicks
    v.setFocusableInTouchMode(false);
    v.setFocusable(false);
    v.setClickable(false);
  }

  private void addOptimizeEngineRow() {
    int hintOptimizeEngine = R.string.hint_optimize_engine;
    View v = AppHelper.RowViews.createToggleRow(this.getActivity(), R.string.optimize_engine, hintOptimizeEngine);
    v.setId(R.id.optimize_engine);
    adapter.addView(v, true);
    CompoundButton checkBox = (CompoundButton) v.findViewById(R.id.chk);
    checkBox.setChecked(prefs.getBoolean("optimize_engine", true));
  }

  private void addIgnoreReadEmailsRow() {
    int hintIgnoreReadEmails = R.string.hint_ignore_read_emails;
    ignoreReadEmailsView = AppHelper.RowViews.createToggleRow(this.getActivity(), R.string.ignore_read_emails, hintIgnoreReadEmails);
    ignoreReadEmailsView.setId(R.id.ignore_read_emails);
    adapter.addView(ignoreReadEmailsView, true);
    CompoundButton checkBox = (CompoundButton) ignoreReadEmailsView.findViewById(R.id.chk);
    checkBox.setChecked(prefs.getBoolean("ignore_read_emails", true));
  }

  private void addIdleRetryRow() {
    int hintIdleRetry = R.string.hint_idle_retry;
    // When no value is stored yet, 300000 is shown, and the same formatter is used by
    // idleRetryListener so the preview looks alike before and after a change.
    int idleRetry = prefs.getInt("idle_retry", 300000);
    idleRetryView =AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.idle_retry, NotificationHelper.formatIntervalLabel(idleRetry), hintIdleRetry);
    idleRetryView.setId(R.id.idle_check_interval);
    adapter.addView(idleRetryView, true);
  }

  private void addIdleTimeoutRow() {
    int hintIdleTimeout = R.string.hint_idle_timeout;
    int idleTimeout = prefs.getInt("idle_timeout", 300000);
    // Formatted with formatIntervalLabelCopy, the same call idleTimeoutListener uses when the
    // value changes.
    idleTimeoutView = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.idle_timeout, NotificationHelper.formatIntervalLabelCopy(idleTimeout), hintIdleTimeout);
    idleTimeoutView.setId(R.id.idle_timeout);
    adapter.addView(idleTimeoutView, true);
  }

  private void addAudioStreamRow() {
    int hintAudioStream = R.string.hint_wifi_sleep_policy;
    // The stored int is shown through audioStreamName, which falls back to the notification label
    // for any value it does not list.
    int audioStream = prefs.getInt("audio_stream", 5);
    audioStreamView = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.audio_stream, audioStreamName(audioStream), hintAudioStream);
    audioStreamView.setId(R.id.audio_stream);
    adapter.addView(audioStreamView, true);
  }

  private void addAudioStreamFollowSilentRow() {
    int hintAudioStreamFollowSilent = R.string.hint_audio_stream_follow_silent;
    View v = AppHelper.RowViews.createToggleRow(this.getActivity(), R.string.audio_stream_follow_silent, hintAudioStreamFollowSilent);
    v.setId(R.id.audio_stream_follow_silent);
    adapter.addView(v, true);
    CompoundButton checkBox = (CompoundButton) v.findViewById(R.id.chk);
    checkBox.setChecked(prefs.getBoolean("stream_other_obey_silent_profile", false));
    audioStreamFollowSilentView = v;
  }

  private void addAttachSoundRow() {
    int hintAttachSound = R.string.hint_attach_sound;
    attachSoundView = AppHelper.RowViews.createToggleRow(this.getActivity(), R.string.attach_sound, hintAttachSound);
    attachSoundView.setId(R.id.attach_sound);
    adapter.addView(attachSoundView, true);
    CompoundButton checkBox = (CompoundButton) attachSoundView.findViewById(R.id.chk);
    checkBox.setChecked(prefs.getBoolean("attach_sound", false));
  }

  private void addWifiSleepPolicyRow() {
    int hintWifiSleepPolicy = R.string.hint_wifi_sleep_policy;

    // Below Jelly Bean MR1 the current system wifi sleep policy is read, defaulting to
    // WIFI_SLEEP_POLICY_DEFAULT; on newer releases the row gets an empty preview and a tap opens
    // system wifi settings instead.
    int wifiSleepPolicy = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? wifiSleepPolicy = android.provider.Settings.System.getInt(getActivity().getContentResolver(),
                       android.provider.Settings.System.WIFI_SLEEP_POLICY,
                       android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT) : 0;
    String policy = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? wifiSleepPolicyName(wifiSleepPolicy) : "";
    wifiSleepPolicyView = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.wifi_sleep_policy, policy,
        hintWifiSleepPolicy);
    wifiSleepPolicyView.setId(R.id.wifi_sleep_policy);
    adapter.addView(wifiSleepPolicyView, true);
  }

  private void addAppOptimisationRow() {
    int hintAppOptimisation = R.string.hint_app_optimisation;

    // Built without a hint argument; the hint view is then made visible and filled by hand.
    View v = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.app_optimisation, "");
    v.setId(R.id.app_optimisation);
    TextView txtHint = (TextView) v.findViewById(R.id.txt_hint);
    txtHint.setVisibility(View.VISIBLE);
    txtHint.setText(hintAppOptimisation);
    adapter.addView(v, true);
  }

  private void addDisableDozeRow() {
    int hintDisableDoze = R.string.hint_disable_doze;
    disableDozeView = AppHelper.RowViews.createToggleRow(getActivity(), R.string.disable_doze, hintDisableDoze);
    disableDozeView.setId(R.id.disable_doze);
    adapter.addView(disableDozeView, true);
    CompoundButton checkBox = (CompoundButton) disableDozeView.findViewById(R.id.chk);
    checkBox.setChecked(prefs.getBoolean("disable_doze", false));
  }

  private String audioStreamName(int audioStream) {
    String audioStreamName;
    // Maps an AudioManager stream constant to a label. Any value outside the seven listed cases
    // also yields the notification label, so the preview never stays empty.
    switch (audioStream) {
      case AudioManager.STREAM_VOICE_CALL:
      {
        audioStreamName = getString(R.string.voice_call);
      } break;

      case AudioManager.STREAM_SYSTEM:
      {
        audioStreamName = getString(R.string.system);
      } break;

      case AudioManager.STREAM_RING:
      {
        audioStreamName = getString(R.string.ring);
      } break;

      case AudioManager.STREAM_MUSIC:
      {
        audioStreamName = getString(R.string.music);
      } break;

      case AudioManager.STREAM_ALARM:
      {
        audioStreamName = getString(R.string.alarm);
      } break;

      case AudioManager.STREAM_NOTIFICATION:
      {
        audioStreamName = getString(R.string.notification);
      } break;

      case AudioManager.STREAM_DTMF:
      {
        audioStreamName = getString(R.string.dtmf);
      } break;

      default:
      {
        audioStreamName = getString(R.string.notification);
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
    // Calling setUserVisibleHint(true) here only triggers its visibility log line each time view
    // state is restored.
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
    // Each enabled row was given a resource id when built, so the id of the clicked view alone
    // picks the action; ids with no matching branch are ignored.
    int resId = v.getId();

    if (resId == R.id.optimize_engine) {
      toggleOptimizeEngine(v);

    } else if (resId == R.id.ignore_read_emails) {
      toggleIgnoreReadEmails();

    } else if (resId == R.id.idle_check_interval) {
      showIdleRetryDialog();

    } else if (resId == R.id.idle_timeout) {
      showIdleTimeoutDialog();

    } else if (resId == R.id.alert_during_phone_call) {
      toggleAlertDuringCall(v);

    } else if (resId == R.id.audio_stream) {
      showAudioStreamDialog();

    } else if (resId == R.id.audio_stream_follow_silent) {
      toggleAudioStreamFollowSilent();

    } else if (resId == R.id.attach_sound) {
      toggleAttachSound();

    } else if (resId == R.id.wifi_sleep_policy) {
      openWifiSleepSettings();

    } else if (resId == R.id.howto_configure_doze) {
      openDozeHelp();

    } else if (resId == R.id.download_doze_editor_app) {
      downloadDozeEditor();
    } else if (resId == R.id.doze_editor) {
      openDozeEditor();

    } else if (resId == R.id.app_optimisation) {
      openBatterySettings();
    } else if (resId == R.id.disable_doze) {
      toggleDisableDoze();
    } else if (resId == R.id.enable_watch_app) {
      toggleEnableWatchApp();
    }
  }

  // --------------------------------------------------------------------------------------
  // Click helpers
  // --------------------------------------------------------------------------------------

  private void toggleAlertDuringCall(View v) {
    CompoundButton checkBox = (CompoundButton) v.findViewById(R.id.chk);
    // The new state is the inverse of what the checkbox shows, stored with apply() and then
    // mirrored on the checkbox, so checkbox and preference stay equal.
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("alert_during_phone_call", state).apply();
    checkBox.setChecked(state);
  }

  private void toggleOptimizeEngine(View v) {
    CompoundButton checkBox = (CompoundButton) v.findViewById(R.id.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("optimize_engine", state).apply();
    checkBox.setChecked(state);
  }

  private void toggleIgnoreReadEmails() {
    CompoundButton checkBox = (CompoundButton) ignoreReadEmailsView.findViewById(R.id.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("ignore_read_emails", state).apply();
    checkBox.setChecked(state);
  }

  @SuppressWarnings("deprecation")
  private void openBatterySettings() {
    // From Marshmallow on, a toast gives the path to switch battery optimisation off, shown only
    // when the app is not already exempt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // check is exempt from power optimisations
      String packageName = getActivity().getPackageName();
      PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

      if (!pm.isIgnoringBatteryOptimizations(packageName)) {
        Toast.makeText(getActivity(), "Open: Menu - Battery Optimization - All Apps - " + AppConstants.appName + " - OFF", Toast.LENGTH_LONG).show();
      }
    }

    // Opens the battery usage screen; if starting it throws for any reason, the general settings
    // screen is opened instead.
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
    // From Jelly Bean MR1 on, this opens wifi settings, then wireless settings if that screen is
    // missing, then only shows an unavailable toast. Older releases use the in-app dialog that
    // writes Settings.System.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
        IntentHelper.showToast(getActivity(), getString(R.string.sleep_policy_help), Toast.LENGTH_LONG);
      } catch (ActivityNotFoundException e) {
        try {
          Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
          startActivity(intent);
          IntentHelper.showToast(getActivity(), getString(R.string.sleep_policy_help), Toast.LENGTH_LONG);
        } catch (ActivityNotFoundException e1) {
          IntentHelper.showToast(getActivity(), getString(R.string.unavailable), Toast.LENGTH_LONG);
        }
      }
    } else {
      showWifiSleepDialog();
    }
  }

  /**
   * Stores the picked interval, updates the row's preview with the same formatter used when the
   * row was built, then dismisses the dialog and clears the tracked field.
   */
  private final IntervalPickerDialog.OnIntervalSelectedListener idleRetryListener = new IntervalPickerDialog.OnIntervalSelectedListener() {
    @Override
    public void onIntervalSelected(DialogFragment dialog, int interval) {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("idle_retry", interval).apply();
      TextView text = (TextView) idleRetryView.findViewById(R.id.txt_preview);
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

  /**
   * Passes the field listener, the same object restoreDialogs reattaches, so a re-created dialog
   * reports to the same code.
   */
  private void showIdleRetryDialog() {
    showIdleRetryPicker(idleRetryListener);
  }

  private final IntervalPickerDialog.OnIntervalSelectedListener idleTimeoutListener = new IntervalPickerDialog.OnIntervalSelectedListener() {
    @Override
    public void onIntervalSelected(DialogFragment dialog, int interval) {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("idle_timeout", interval).apply();
      TextView text = (TextView) idleTimeoutView.findViewById(R.id.txt_preview);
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
      // The value from the dialog is stored as audio_stream and then shown through
      // audioStreamName.
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("audio_stream", position).apply();
      TextView text = (TextView) audioStreamView.findViewById(R.id.txt_preview);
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
    CompoundButton checkBox = (CompoundButton) audioStreamFollowSilentView.findViewById(R.id.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("stream_other_obey_silent_profile", state).apply();
    checkBox.setChecked(state);
  }

  private void toggleAttachSound() {
    CompoundButton checkBox = (CompoundButton) attachSoundView.findViewById(R.id.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("attach_sound", state).apply();
    checkBox.setChecked(state);

    // An explanation dialog is shown only when the option is turned on, not when it is turned off.
    if (state) {
      AppHelper.createInfoDialog(getActivity(), getString(R.string.information), getString(R.string.explanation_attach_sound));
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
    CompoundButton checkBox = (CompoundButton) disableDozeView.findViewById(R.id.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("disable_doze", state).apply();
    checkBox.setChecked(state);
  }

  /**
   * Class-name tag shared by showAudioStreamPicker and restoreDialogs.
   */
  private static final String audioStreamDialogTag = AudioStreamDialog.class.getName();

  private void showAudioStreamPicker(final AudioStreamDialog.AudioStreamListener listener) {
    // Dismissing first keeps at most one tracked picker on screen before the field is overwritten.
    dismissDialog();
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    dialog = AudioStreamDialog.newInstance(listener);

    // An exception from show is logged and not rethrown, so a failed show leaves the screen
    // usable.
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
    // Without an attached activity there is no fragment manager to show the dialog with, so the
    // method returns without showing anything.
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

  /**
   * Dismisses only the tracked dialog; any exception is printed and swallowed so callers can
   * always go on to show a new one.
   */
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
    // Unknown policy values return the empty string, so the preview row shows blank text.
    String selected = "";

    switch(index) {
      case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
        selected = getString(R.string.wifi_sleep_default);
        break;

      case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
        selected = getString(R.string.wifi_sleep_never_plugged);
        break;

      case Settings.System.WIFI_SLEEP_POLICY_NEVER:
        selected = getString(R.string.wifi_sleep_never);
        break;
    }
    return selected;
  }

  /**
   * Writes the picked policy straight to Settings.System, then puts its label on the wifi sleep
   * row. It is reached only through showWifiSleepDialog, which runs below Jelly Bean MR1.
   */
  protected class WifiSleepPolicyListener implements WifiSleepDialog.WifiSleepListener {

    @Override
    public void onSleepPolicySelected(DialogFragment dialog, int index) {
      android.provider.Settings.System.putInt(getActivity().getContentResolver(),
                                              android.provider.Settings.System.WIFI_SLEEP_POLICY,
                                              index);

      String text = wifiSleepPolicyName(index);
      TextView firstLine = (TextView) wifiSleepPolicyView.findViewById(R.id.txt_preview);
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

  /**
   * One shared instance, so restoreDialogs and showWifiSleepDialog hand the same listener to the
   * dialog.
   */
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
    int hintRow = R.string.hint_enable_watch_app;
    enableWatchAppView = AppHelper.RowViews.createToggleRow(this.getActivity(), R.string.enable_watch_app, hintRow);
    enableWatchAppView.setId(R.id.enable_watch_app);
    adapter.addView(enableWatchAppView, true);
    CompoundButton checkBox = (CompoundButton) enableWatchAppView.findViewById(R.id.chk);
    // Defaults to true, so the watch app row starts checked until the user turns it off.
    checkBox.setChecked(prefs.getBoolean("enable_watch_app", true));
  }

  private void toggleEnableWatchApp() {
    CompoundButton checkBox = (CompoundButton) enableWatchAppView.findViewById(R.id.chk);
    boolean state = !checkBox.isChecked();
    prefs.edit().putBoolean("enable_watch_app", state).apply();
    checkBox.setChecked(state);
  }


}
