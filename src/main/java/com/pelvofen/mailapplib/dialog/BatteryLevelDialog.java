/*
 * Dialog fragment that asks for a whole-number level, pre-filled from the "level" argument, and
 * reports it through BatteryLevelDialogListener. Title and hint come from the "title" and "hint"
 * arguments, with string resources used when those are empty or absent. When the arguments contain
 * a "percent" key, input is capped at three characters and OK accepts only 1 to 100; otherwise any
 * parseable int passes. OK calls onLevelSet and then dismisses; Cancel calls onCancel or, with no
 * listener, dismisses directly.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class BatteryLevelDialog extends AdDialogFragment {
  private static final String TAG = "BatteryLevelDialog";

  public interface BatteryLevelDialogListener {
    void onLevelSet(DialogFragment dialog, int level);
    void onCancel(DialogFragment dialog);
  }
  /**
   * Kept only in this field, not in the fragment arguments.
   */
  private BatteryLevelDialogListener listener;

  private int level = 0;
  private EditText levelInput;
  /**
   * onCreateView resets this from the presence of the "percent" key, so the initial true never
   * reaches isValidLevel.
   */
  private boolean percentMode = true;

  public static BatteryLevelDialog newInstance(BatteryLevelDialogListener listener) {
    BatteryLevelDialog dialog = new BatteryLevelDialog();
    dialog.listener = listener;
    return dialog;
  }

  public void setListener(BatteryLevelDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setStyle(0, 0);
    Bundle args = this.getArguments();
    // Bundle.getInt gives 0 when "level" is missing.
    level = args.getInt("level");
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_level, container, false);

    Bundle args = this.getArguments();
    String title = args.getString("title");
    if (!TextUtils.isEmpty(title)) {
      this.getDialog().setTitle(title);
    }
    else {
      this.getDialog().setTitle(R.string.battery_level_title);
    }

    levelInput = (EditText) v.findViewById(R.id.edt_level);
    // Asks for a phone-number keypad without changing the field's other settings; that keypad can
    // produce non-digit characters, which is why isValidLevel still parses the text.
    levelInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
    String hint = args.getString("hint");
    if (!TextUtils.isEmpty(hint)) {
      levelInput.setHint(hint);
    }
    else {
      levelInput.setHint(R.string.battery_level_hint);
    }
    String initialLevelText = String.format(getString(R.string.x), level);
    levelInput.setText(initialLevelText);

    if (args.containsKey("percent")) {
      percentMode = true;
      InputFilter[] fa = new InputFilter[1];
      // Three characters allow up to "100"; longer input cannot be typed.
      fa[0] = new InputFilter.LengthFilter(3);
      levelInput.setFilters(fa);
    }
    else {
      percentMode = false;
    }

    Button btnOk = (Button) v.findViewById(R.id.btn_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // With no listener, OK does nothing at all, not even dismiss.
        if (listener != null) {
          String levelString = levelInput.getText().toString();
          // Invalid input leaves the dialog open; isValidLevel has already shown the message.
          if (!isValidLevel(levelString)) {
            return;
          }
          // Cannot throw here, because isValidLevel already parsed the same string successfully.
          int level = Integer.parseInt(levelString);
          listener.onLevelSet(BatteryLevelDialog.this, level);
          dismissDialog();
        }
      }
    });
    Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener == null) {
          Log.w(TAG, "no listener");
          // Any exception from dismiss is printed and swallowed.
          try { BatteryLevelDialog.this.dismiss(); } catch (Exception e) { e.printStackTrace(); }
        }
        else {
          listener.onCancel(BatteryLevelDialog.this);
        }
      }
    });

    return v;
  }

  /**
   * Returns false and shows the same long toast for empty text, for text that is not an int (e.g.
   * "12a" or "99999999999"), or, in percent mode, for values outside 1..100 such as "0" or "101".
   */
  private boolean isValidLevel(String levelString) {
    if (TextUtils.isEmpty(levelString)) {
      IntentHelper.showToast(this.getActivity(), this.getActivity().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
      return false;
    }
    int level;
    try {
      level = Integer.parseInt(levelString);
    } catch (NumberFormatException e) {
      IntentHelper.showToast(this.getActivity(), this.getActivity().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
      return false;
    }
    if (percentMode) {
      if (level < 1 || level > 100) {
        IntentHelper.showToast(this.getActivity(), this.getActivity().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
        return false;
      }
    }
    Log.i(TAG, "valid");
    return true;
  }

  /**
   * Dismisses through the Dialog object rather than the fragment; a failure is printed and
   * ignored.
   */
  private void dismissDialog() {
    try {
      this.getDialog().dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
