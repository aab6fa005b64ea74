/*
 * Edits the text-to-speech settings of one alert and keeps them saved as they change. The settings
 * are speed, pauses and pitch, each picked in a dialog, plus spoken text before and after the
 * message and on/off flags and prefixes for sender, subject and body. Starting values come from
 * the fragment arguments, and every edit is written straight away through the ContentResolver to
 * the row whose id is messageId. Leaving through Home sends all values back as the activity
 * result. While resumed, the fragment binds to MailAppService so that preview can speak a sample
 * message through IPlayer.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.dialog.PausesDialog;
import com.pelvofen.mailapplib.dialog.PitchDialog;
import com.pelvofen.mailapplib.dialog.SpeedDialog;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.IPlayer;
import com.pelvofen.mailapplib.service.MailAppService;

import junit.framework.Assert;

public class TtsSettingsFragment extends Fragment {
    private static final String LOG_TAG = "TtsSettingsFragment";

    /**
     * Holds the three dialog choices. The dialog listeners change them, and saveState, buildValues
     * and preview read them.
     */
    private final TtsSettings settings = new TtsSettings();

    /**
     * Stays null until onServiceConnected runs, and again after a disconnect. preview and onPause
     * check it before use.
     */
    private IPlayer service;

    private EditText beforeText;
    private CompoundButton senderCheck;
    private EditText senderPrefix;

    private CompoundButton subjectCheck;
    private EditText subjectPrefix;

    private CompoundButton bodyCheck;
    private EditText bodyPrefix;

    /**
     * bodyCheck, bodyPrefix and bodySummaryCheck are only assigned when alertType is 0. For other
     * types they stay null, and every reader checks for null first.
     */
    private CompoundButton bodySummaryCheck;

    private EditText afterText;

    private View speedRow;
    private View pausesRow;
    private View pitchRow;

    /**
     * The _id of the alert row to update. saveSettings writes nothing while it is null or empty.
     */
    private String messageId;
    /**
     * 0 shows the body rows, and 1 relabels the subject row as text. It also picks the provider
     * URI in saveSettings.
     */
    private int alertType;

    /**
     * The last dialog shown by a show method or found again in restoreState. If more than one tag
     * is found, it ends up as the last one checked, which is pitch.
     */
    private DialogFragment dialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // A fresh creation reads from the arguments, and a recreation reads from the saved bundle.
        // Arguments must be set here, because extras is dereferenced without a check. A missing
        // int key gives 0.
        if (savedInstanceState == null) {
            Bundle extras = getArguments();

            messageId = extras.getString("id");
            alertType = extras.getInt("alert_type", 0);
            settings.speed = extras.getInt("tts_speed", 0);
            settings.pauses = extras.getInt("tts_pauses", 0);
            settings.pitch = extras.getInt("tts_pitch", 0);

        } else {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /**
     * Only the id, the type and the three dialog values come back from the bundle. onCreateView
     * refills the text and check fields from the arguments every time.
     */
    private void restoreState(Bundle savedInstanceState) {
        messageId = savedInstanceState.getString("mId");
        alertType = savedInstanceState.getInt("mAlertType");

        settings.speed = savedInstanceState.getInt("mSpeed");
        settings.pauses = savedInstanceState.getInt("mPauses");
        settings.pitch = savedInstanceState.getInt("mPitch");

        // Dialogs still in the FragmentManager after recreation get this instance's listeners.
        // That way a pick made in them updates the new fragment's settings and preview labels.
        FragmentManager fm = getActivity().getSupportFragmentManager();
       
        Fragment oldFragment = fm.findFragmentByTag("tag_speed");
        if (oldFragment != null) {
            dialog = (DialogFragment) oldFragment;
            ((SpeedDialog)dialog).setListener(speedListener);
        }

        oldFragment = fm.findFragmentByTag("tag_pauses");
        if (oldFragment != null) {
            dialog = (DialogFragment) oldFragment;
            ((PausesDialog)dialog).setListener(pausesListener);
        }

        oldFragment = fm.findFragmentByTag("tag_pitch");
        if (oldFragment != null) {
            dialog = (DialogFragment) oldFragment;
            ((PitchDialog)dialog).setListener(pitchListener);
        }
    }

    /**
     * The keys here must match those read in restoreState. They differ from the argument keys used
     * in onCreate.
     */
    private void saveState(Bundle outState) {
        outState.putString("mId", messageId);
        outState.putInt("mAlertType", alertType);
        outState.putInt("mSpeed", settings.speed);
        outState.putInt("mPauses", settings.pauses);
        outState.putInt("mPitch", settings.pitch);
    }

    /**
     * The id given to the row is what the click handler below switches on to choose a dialog. The
     * hint and preview views are made visible because the layout may hide them.
     */
    private void setupRow(View row, int id, String header, String hint, String text) {
        row.setId(id);
        ((TextView) row.findViewById(R.id.txt)).setText(header);
        TextView hintTextView = (TextView) row.findViewById(R.id.txt_hint);
        hintTextView.setText(hint);
        hintTextView.setVisibility(View.VISIBLE);
        TextView t = (TextView) row.findViewById(R.id.txt_preview);
        t.setText(text);
        t.setVisibility(View.VISIBLE);
        row.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                int id = view.getId();

                if (id == R.id.speed) {
                    onSpeedClick();

                } else if (id == R.id.pauses) {
                    onPausesClick();

                } else if (id == R.id.pitch) {
                    onPitchClick();

                } else {
                    // Only the speed, pauses and pitch rows get this listener. Any other id throws
                    // AssertionFailedError.
                    Assert.fail();
                }
            }
        });
    }

    private void onPitchClick() {
        showPitchDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");

        Bundle b = getArguments();

        View view = inflater.inflate(R.layout.fragment_tts, null);

        // The label helpers return string resource ids, which getString turns into the current
        // preview text, for example the label for speed index 0.
        speedRow = view.findViewById(R.id.lyt_speed);
        setupRow(
            speedRow,
            R.id.speed,
            getString(R.string.tts_speed),
            getString(R.string.hint_tts_speed),
            getString(MailProvider.Alert.SpeechRate.getSpeechRateLabel(settings.speed)));

        pausesRow = view.findViewById(R.id.lyt_pauses);
        setupRow(
            pausesRow,
            R.id.pauses,
            getString(R.string.tts_pauses),
            getString(R.string.hint_tts_pauses),
            getString(MailProvider.Alert.TextSpacing.getTextSpacingLabel(settings.pauses)));

        pitchRow = view.findViewById(R.id.lyt_pitch);
        setupRow(
            pitchRow,
            R.id.pitch,
            getString(R.string.tts_pitch),
            getString(R.string.hint_tts_pitch),
            getString(MailProvider.Alert.Priority.getPriorityLabel(settings.pitch)));

        String before = b.getString("tts_before");
        beforeText  = (EditText)view.findViewById(R.id.edt_before);
        // The text is set before the watcher is added, so filling the field does not trigger a
        // save.
        beforeText.setText(before);
        beforeText.addTextChangedListener(textWatcher);

        // 1 means checked, and any other value, including 0 for a missing key, leaves the box
        // unchecked.
        final int sender = b.getInt("tts_read_sender");
        View p = view.findViewById(R.id.lyt_read_sender);
        senderCheck  = (CompoundButton)view.findViewById(R.id.chk_read_sender);
        senderCheck.setChecked(sender == 1);

        // A tap anywhere on the row flips the box and saves at once, so the row works as one large
        // toggle.
        p.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !senderCheck.isChecked();
                senderCheck.setChecked(checked);
                saveSettings();
            }
        });

        String preSender = b.getString("tts_pre_sender");
        senderPrefix  = (EditText)view.findViewById(R.id.edt_from);
        senderPrefix.setText(preSender);
        senderPrefix.addTextChangedListener(textWatcher);

        TextView textLabel = (TextView)view.findViewById(R.id.txt_read_subject);
        // For alert type 1 the subject flag is shown as reading the text.
        if (alertType == 1) {
            textLabel.setText(getString(R.string.read_text));
        }

        final int subject = b.getInt("tts_read_subject");
        p = view.findViewById(R.id.lyt_read_subject);
        subjectCheck  = (CompoundButton)view.findViewById(R.id.chk_read_subject);
        subjectCheck.setChecked(subject == 1);

        p.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = !subjectCheck.isChecked();
                subjectCheck.setChecked(checked);
                saveSettings();
            }
        });

        // The key is spelled this way and must match the key written in returnResult.
        String preSubject = b.getString("tts_pre_subjecct");
        subjectPrefix  = (EditText)view.findViewById(R.id.edt_subject);
        subjectPrefix.setText(preSubject);
        subjectPrefix.addTextChangedListener(textWatcher);

        p = view.findViewById(R.id.lyt_read_body);
        // Only alert type 0 gets body controls and their listeners. The else branch hides all
        // three body rows.
        if (alertType == 0) {
            final int body = b.getInt("tts_read_body");
            bodyCheck = (CompoundButton)view.findViewById(R.id.chk_read_body);
            bodyCheck.setChecked(body == 1);

            p.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !bodyCheck.isChecked();
                    bodyCheck.setChecked(checked);
                    saveSettings();
                }
            });

            View q = view.findViewById(R.id.lyt_body_summary);
            bodySummaryCheck = (CompoundButton)view.findViewById(R.id.chk_body_summary);

            String preBody = b.getString("tts_pre_body");
            bodyPrefix  = (EditText)view.findViewById(R.id.edt_body);
            bodyPrefix.setText(preBody);
            bodyPrefix.addTextChangedListener(textWatcher);

            // -1 means the summary is off, and any other value checks the box. A missing key gives
            // 0, so the box starts checked.
            int bodyN = b.getInt("tts_body_n");
            bodySummaryCheck.setChecked(bodyN != -1);

            // On every click on summary, we report the new setting
            q.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !bodySummaryCheck.isChecked();
                    bodySummaryCheck.setChecked(checked);
                    if (checked) {
                        IntentHelper.showToast(getActivity(), getString(R.string.body_summary_on), Toast.LENGTH_LONG);
                    } else {
                        IntentHelper.showToast(getActivity(), getString(R.string.body_summary_off), Toast.LENGTH_LONG);
                    }
                    saveSettings();
                }
            });

        } else {
            // The body fields stay null here, which is why preview, returnResult and buildValues
            // test them for null.
            p.setVisibility(View.GONE);

            p = view.findViewById(R.id.lyt_body);
            p.setVisibility(View.GONE);
            p = view.findViewById(R.id.lyt_body_summary);
            p.setVisibility(View.GONE);
        }

        String after = b.getString("tts_after");
        afterText  = (EditText)view.findViewById(R.id.edt_after);
        afterText.setText(after);
        afterText.addTextChangedListener(textWatcher);

        return view;
    }

    /**
     * One shared watcher for all five edit fields. Each finished edit triggers a full save of
     * every value, not only the changed one.
     */
    private final SettingsTextWatcher textWatcher = new SettingsTextWatcher();

    private class SettingsTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            saveSettings();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bind happens again on each resume and is undone in onPause. BIND_AUTO_CREATE starts
        // the service if needed. If binding fails, service stays null and preview stays silent.
        try {
            if (!getActivity().bindService(new Intent(getActivity(), MailAppService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
                Log.e(LOG_TAG, "Cannot bind to service");
            }
        }
        catch (Exception ignored) {
            Log.e(LOG_TAG, "Cannot bind to service");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Playback is paused before unbinding so a preview does not keep speaking after the
            // screen is left. The unbind only runs once the connection has delivered a service.
            if (service != null) {
               if (service.isPlaying()) {
                  service.pause();
               }

               getActivity().unbindService(serviceConnection);
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is wrapped as an IPlayer proxy, so its calls can throw RemoteException.
            service = IPlayer.Stub.asInterface(serviceBinder);
        }
     
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
     };

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater mi) {
        mi.inflate(R.menu.fragment_tts, menu);
        super.onCreateOptionsMenu(menu, mi);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Home returns the result and closes the activity. The preview item speaks a sample built
        // from the current fields.
        if (id == android.R.id.home) {
            saveAndFinish();

            return true;

        } else if (id == R.id.menu_preview) {
            preview();

            return true;
        }  else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void saveAndFinish() {
        returnResult();
        getActivity().finish();
    }

    /**
     * The text is the before text, then, for each checked part, its prefix, a newline, a sample
     * value and a newline, then the after text. For example, with before "Mail " and only sender
     * checked with prefix "From", the text is "Mail From\n" plus the sample name, "\n" and the
     * after text. No separator is added after the before text.
     */
    private void preview() {
        try {
            String text = beforeText.getText().toString();

            if (senderCheck.isChecked()) {
                text += senderPrefix.getText() + "\n" + getString(R.string.john_smith) + "\n";
            }

            if (subjectCheck.isChecked()) {
                text += subjectPrefix.getText() + "\n" + getString(R.string.hello) + "\n";
            }

            // The body part is only added when the body controls exist, which is alert type 0.
            if (bodyCheck != null && bodyPrefix != null &&  bodyCheck.isChecked()) {
                text += bodyPrefix.getText() + "\n" + getString(R.string.hi_john_full) + "\n";
            }

            text += afterText.getText().toString();

            if (service != null) {
                // Nothing is spoken when the service is not connected yet.
                service.play(text, settings.speed, settings.pauses, settings.pitch);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body keys are only put when their controls exist. The summary flag is sent as 256 when
     * on and -1 when off, matching how onCreateView reads tts_body_n. Speed, pauses and pitch are
     * not in this result; they are only written by saveSettings.
     */
    public void returnResult() {
        Intent b = new Intent();
        Bundle d = new Bundle();

        d.putString("tts_before", beforeText.getText().toString());

        d.putInt("tts_read_sender", senderCheck.isChecked() ? 1 : 0);
        d.putString("tts_pre_sender", senderPrefix.getText().toString());

        d.putInt("tts_read_subject", subjectCheck.isChecked() ? 1 : 0);
        d.putString("tts_pre_subjecct", subjectPrefix.getText().toString());

        if (bodyCheck != null ) {
            d.putInt("tts_read_body", bodyCheck.isChecked() ? 1 : 0);
        }
        if ( bodyPrefix != null) {
            d.putString("tts_pre_body", bodyPrefix.getText().toString());
        }
        if ( bodySummaryCheck != null) {
            d.putInt("tts_body_n", bodySummaryCheck.isChecked() ? 256 : -1);
        }

        d.putString("tts_after", afterText.getText().toString());

        b.putExtras(d);

        getActivity().setResult(Activity.RESULT_OK, b);
        getActivity().finish();
    }

    /**
     * The same fields as returnResult are mapped to provider column names, plus the three dialog
     * values. Body columns are left out when the body controls do not exist, so update leaves
     * those columns unchanged.
     */
    private ContentValues buildValues() {
        ContentValues values = new ContentValues();
        Intent b = new Intent();
        Bundle d = new Bundle();

        values.put("ttsSpeed", settings.speed);
        values.put("ttsPauses", settings.pauses);
        values.put("ttsPitch", settings.pitch);

        values.put("ttsBefore", beforeText.getText().toString());

        values.put("ttsReadSender", senderCheck.isChecked() ? 1 : 0);
        values.put("ttsPreSender", senderPrefix.getText().toString());

        values.put("ttsReadSubject", subjectCheck.isChecked() ? 1 : 0);
        values.put("ttsPreSubjecct", subjectPrefix.getText().toString());

        if (bodyCheck != null ) {
            values.put("ttsReadBody", bodyCheck.isChecked() ? 1 : 0);
        }
        if ( bodyPrefix != null) {
            values.put("ttsPreBody", bodyPrefix.getText().toString());
        }
        if ( bodySummaryCheck != null) {
            values.put("ttsBodyN", bodySummaryCheck.isChecked() ? 256 : -1);
        }

        values.put("ttsAfter", afterText.getText().toString());

        b.putExtras(d);

        return values;
    }

    private void saveSettings() {
        // messageId comes from the "id" argument. Without it there is no row to update, so every
        // save returns early.
        if (TextUtils.isEmpty(messageId)) {
            Log.i(LOG_TAG, "not saving yet");
            return;
        }

        ContentValues values = buildValues();

        // A null URI for this alert type means nothing is written.
        Uri u = MailProvider.AlertTypeIcon.getTypeUri(alertType);
        ContentResolver cr = getActivity().getContentResolver();
        int result;

        if (u != null) {
            result = cr.update(u, values, "_id=?", new String[] { messageId });
            // Any count other than exactly one row, whether none matched the id or several did, is
            // only logged.
            if (result != 1) {
                Log.i(LOG_TAG, "update error: " + values);
            }
        }
    }

    /**
     * Each pick stores the chosen position as the new speed, saves, and then refreshes the row
     * preview. Here setText gets the resource id directly. Cancel dismisses the dialog and leaves
     * the speed unchanged.
     */
    private class SpeedPickListener implements SpeedDialog.SpeedListener {
        @Override
        public void onSpeedSelected(DialogFragment dialog, int position) {
            settings.speed = position;
            saveSettings();
            ((TextView) speedRow.findViewById(R.id.txt_preview)).setText(MailProvider.Alert.SpeechRate.getSpeechRateLabel(settings.speed));
            dialog.dismiss();
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }
    }

    private final SpeedPickListener speedListener = new SpeedPickListener();

    /**
     * The same flow as the speed listener, for the pauses value and its label.
     */
    private class PausesPickListener implements PausesDialog.PausesListener {
        @Override
        public void onPauseSelected(DialogFragment dialog, int position) {
            settings.pauses = position;
            saveSettings();
            ((TextView) pausesRow.findViewById(R.id.txt_preview)).setText(MailProvider.Alert.TextSpacing.getTextSpacingLabel(settings.pauses));
            dialog.dismiss();
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }
    }

    private final PausesPickListener pausesListener = new PausesPickListener();

    /**
     * The same flow as the speed listener, for the pitch value and its label.
     */
    private class PitchPickListener implements PitchDialog.PitchListener {
        @Override
        public void onPitchSelected(DialogFragment dialog, int position) {
            settings.pitch = position;
            saveSettings();
            ((TextView) pitchRow.findViewById(R.id.txt_preview)).setText(MailProvider.Alert.Priority.getPriorityLabel(settings.pitch));
            dialog.dismiss();
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }
    }

    private final PitchPickListener pitchListener = new PitchPickListener();

    private void onSpeedClick() {
        showSpeedDialog();
    }

    /**
     * A new dialog is built on each click. The tag lets restoreState find it again after
     * recreation. If show throws, for example after the state has been saved, the exception is
     * only logged and no dialog appears.
     */
    private void showSpeedDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        dialog = SpeedDialog.newInstance(speedListener);

        try {
            dialog.show(ft, "tag_speed");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    private void onPausesClick() {
        showPausesDialog();
    }

    /**
     * Tagged tag_pauses so restoreState can find the dialog again. Failures are only logged.
     */
    private void showPausesDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        dialog = PausesDialog.newInstance(pausesListener);

        try {
            dialog.show(ft, "tag_pauses");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Tagged tag_pitch so restoreState can find the dialog again. Failures are only logged.
     */
    private void showPitchDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        dialog = PitchDialog.newInstance(pitchListener);

        try {
            dialog.show(ft, "tag_pitch");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * The three positions picked in the dialogs. Each starts at 0 unless arguments or saved state
     * supply another value.
     */
    class TtsSettings {
        private int speed;
        private int pauses;
        private int pitch;
    }
}
