/*
 * Dialog fragment asking for the mail server type: IMAP reports 1 and POP3 reports 2 through
 * ServerTypeListener.onServerTypeSelected. Neither choice dismisses the dialog. Cancel calls
 * onDialogCancelled, or dismisses the dialog itself when no listener is set.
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

public class ServerTypeDialog extends AdDialogFragment {
  private static final String TAG = "ServerTypeDialog";

  public interface ServerTypeListener {
    void onServerTypeSelected(DialogFragment dialog, int hostType);
    void onDialogCancelled(DialogFragment dialog);
  }
  /**
   * Set by newInstance or setListener and held only here; when it is null, the IMAP and POP3
   * buttons do nothing.
   */
  private ServerTypeListener listener;

  public void setListener(ServerTypeListener listener) {
    this.listener = listener;
  }

  public static ServerTypeDialog newInstance(ServerTypeListener listener) {
    ServerTypeDialog dialog = new ServerTypeDialog();
    dialog.listener = listener;
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Style 0 with theme 0 is the normal dialog with a title bar, which the setTitle call below
    // needs.
    this.setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
    // The dialog_other layout must contain btn_imap, btn_pop3 and btn_cancel; a missing id makes
    // findViewById return null and the following setOnClickListener throw.
    View v = inflater.inflate(R.layout.dialog_other, container, false);
    this.getDialog().setTitle(R.string.choose_host_type);

    // IMAP
    Button btnImap = (Button) v.findViewById(R.id.btn_imap);
    btnImap.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onServerTypeSelected(ServerTypeDialog.this, 1);
        }
      }
    });

    // POP3
    Button btnPop3 = (Button) v.findViewById(R.id.btn_pop3);
    btnPop3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onServerTypeSelected(ServerTypeDialog.this, 2);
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
          try { ServerTypeDialog.this.dismiss(); } catch (Exception e) { e.printStackTrace(); }
        }
        else {
          listener.onDialogCancelled(ServerTypeDialog.this);
        }
      }
    });

    return v;
  }
}
