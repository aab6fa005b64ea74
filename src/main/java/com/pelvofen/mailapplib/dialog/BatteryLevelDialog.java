package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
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
  private static final String TAG = "com.pelvofen.mailapplib.d.aa";

  public interface BatteryLevelDialogListener {
    void onLevelSet(h dialog, int level);
    void onCancel(h dialog);
  }
  private BatteryLevelDialogListener listener;

  private int level = 0;
  private EditText levelInput;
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
  public void a_(Bundle savedInstanceState) {
    super.a_(savedInstanceState);
    this.a(0, 0);
    Bundle args = this.k();
    level = args.getInt("level");
  }

  @Override
  public View a(LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_level, container, false);

    Bundle args = this.k();
    String title = args.getString("title");
    if (!TextUtils.isEmpty(title)) {
      this.c().setTitle(title);
    }
    else {
      this.c().setTitle(R.string.battery_level_title);
    }

    levelInput = (EditText) v.findViewById(R.id.edt_level);
    levelInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
    String hint = args.getString("hint");
    if (!TextUtils.isEmpty(hint)) {
      levelInput.setHint(hint);
    }
    else {
      levelInput.setHint(R.string.battery_level_hint);
    }
    String initialLevelText = String.format(a(R.string.x), level);
    levelInput.setText(initialLevelText);

    if (args.containsKey("percent")) {
      percentMode = true;
      InputFilter[] fa = new InputFilter[1];
      fa[0] = new InputFilter.LengthFilter(3);
      levelInput.setFilters(fa);
    }
    else {
      percentMode = false;
    }

    Button btnOk = (Button) v.findViewById(R.id.btn_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          String levelString = levelInput.getText().toString();
          if (!isValidLevel(levelString)) {
            return;
          }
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
          try { BatteryLevelDialog.this.b(); } catch (Exception e) { e.printStackTrace(); }
        }
        else {
          listener.onCancel(BatteryLevelDialog.this);
        }
      }
    });

    return v;
  }

  private boolean isValidLevel(String levelString) {
    if (TextUtils.isEmpty(levelString)) {
      IntentHelper.showToast(this.o(), this.o().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
      return false;
    }
    int level;
    try {
      level = Integer.parseInt(levelString);
    } catch (NumberFormatException e) {
      IntentHelper.showToast(this.o(), this.o().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
      return false;
    }
    if (percentMode) {
      if (level < 1 || level > 100) {
        IntentHelper.showToast(this.o(), this.o().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
        return false;
      }
    }
    Log.i(TAG, "valid");
    return true;
  }

  private void dismissDialog() {
    try {
      this.c().dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
