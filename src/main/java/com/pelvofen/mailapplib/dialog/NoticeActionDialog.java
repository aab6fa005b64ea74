/*
 * Dialog fragment with three choices reported through NoticeActionCallback.onActionSelected: 0 for
 * none, 1 for app and 2 for mail. A choice leaves the dialog open, so dismissing it is left to the
 * callback; with no callback, the choice buttons do nothing. Cancel calls onCancel, or dismisses
 * the dialog itself when no callback is set.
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

public class NoticeActionDialog extends AdDialogFragment {
  private static final String TAG = "NoticeActionDialog";

  public interface NoticeActionCallback {
    void onActionSelected(DialogFragment dialog, int action);
    void onCancel(DialogFragment dialog);
  }
  /**
   * Passed in by newInstance or setListener and kept only in this field, not in the fragment
   * arguments.
   */
  private NoticeActionCallback listener;

  public void setListener(NoticeActionCallback listener) {
    this.listener = listener;
  }

  public static NoticeActionDialog newInstance(NoticeActionCallback listener) {
    NoticeActionDialog dialog = new NoticeActionDialog();
    dialog.listener = listener;
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Style 0 with theme 0 keeps the standard dialog frame, so the title set in onCreateView is
    // shown.
    this.setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_notice_action, container, false);
    this.getDialog().setTitle(R.string.dlg_title_notice_action);

    Button btnNone = (Button) v.findViewById(R.id.btn_none);
    btnNone.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onActionSelected(NoticeActionDialog.this, 0);
        }
      }
    });

    Button btnApp = (Button) v.findViewById(R.id.btn_app);
    btnApp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onActionSelected(NoticeActionDialog.this, 1);
        }
      }
    });

    Button btnMail = (Button) v.findViewById(R.id.btn_mail);
    btnMail.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onActionSelected(NoticeActionDialog.this, 2);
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
          try { NoticeActionDialog.this.dismiss(); } catch (Exception e) { e.printStackTrace(); }
        }
        else {
          listener.onCancel(NoticeActionDialog.this);
        }
      }
    });

    return v;
  }
}
