/*
 * Dialog fragment for choosing a pause length. Five buttons report a signed step through
 * PausesListener.onPauseSelected, from -2 for very short through 0 for normal to 2 for very long.
 * A selection leaves the dialog open. Cancel calls onCancel, or dismisses the dialog itself when
 * no listener is set.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class PausesDialog extends AdDialogFragment {
  private static final String TAG = "PausesDialog";

  public interface PausesListener {
    void onPauseSelected(DialogFragment dialog, int pause);
    void onCancel(DialogFragment dialog);
  }
  /**
   * Set by newInstance or setListener; when it is null, the five pause buttons do nothing.
   */
  private PausesListener listener;

  public void setListener(PausesListener listener) {
    this.listener = listener;
  }

  public static PausesDialog newInstance(PausesListener listener) {
    PausesDialog dialog = new PausesDialog();
    dialog.listener = listener;
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Style 0 with theme 0 keeps the normal dialog frame with a title bar for the title set in
    // onCreateView.
    this.setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_pauses, container, false);
    this.getDialog().setTitle(R.string.tts_pauses);

    Button btnVeryShort = (Button) v.findViewById(R.id.btn_very_short);
    btnVeryShort.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          // Values below zero are shorter than normal: very short is -2 and short is -1.
          listener.onPauseSelected(PausesDialog.this, -2);
        }
      }
    });

    Button btnShort = (Button) v.findViewById(R.id.btn_short);
    btnShort.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onPauseSelected(PausesDialog.this, -1);
        }
      }
    });

    Button btnNormal = (Button) v.findViewById(R.id.btn_normal);
    btnNormal.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          // 0 marks the normal length, the midpoint of the -2..2 range.
          listener.onPauseSelected(PausesDialog.this, 0);
        }
      }
    });

    Button btnLong = (Button) v.findViewById(R.id.btn_long);
    btnLong.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onPauseSelected(PausesDialog.this, 1);
        }
      }
    });

    Button btnVeryLong = (Button) v.findViewById(R.id.btn_very_long);
    btnVeryLong.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          // Very long is the top of the range at 2, one step above long.
          listener.onPauseSelected(PausesDialog.this, 2);
        }
      }
    });

    // cancel
    Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener == null) {
          Log.w(TAG, "no listener");
          // Any exception from dismiss is printed and ignored.
          try { PausesDialog.this.dismiss(); } catch (Exception e) { e.printStackTrace(); }
        }
        else {
          listener.onCancel(PausesDialog.this);
        }
      }
    });

    return v;
  }
}
