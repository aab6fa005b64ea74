/*
 * Dialog fragment offering message commands as buttons, each reporting a fixed integer code
 * through CommandListener.onCommand: open 0, delete 1, reply 2, mark as read 3, delete all 4, high
 * priority 5, delete message 6, archive 9. The delete and delete-all buttons are hidden when the
 * saved "current_accessory" preference equals 7, or when their capability flag is false. Command
 * buttons never dismiss the dialog, which is left to the listener. Cancel calls onCancel, or
 * dismisses the dialog itself when no listener is set.
 */
package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class CommandDialog extends AdDialogFragment {
  private static final String TAG = "CommandDialog";

  public interface CommandListener {
    void onCommand(DialogFragment dialog, int command);
    void onCancel(DialogFragment dialog);
  }
  /**
   * Set by newInstance or setListener; when it is null, every command button does nothing.
   */
  private CommandListener listener;

  public void setListener(CommandListener listener) {
    this.listener = listener;
  }

  public static CommandDialog newInstance(CommandListener listener) {
    CommandDialog dialog = new CommandDialog();
    dialog.listener = listener;
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Style 0 with theme 0 keeps the normal framed dialog with a title bar, which the setTitle
    // call in onCreateView relies on.
    this.setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {

    Context context = this.getActivity();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    // Reads -1 when the preference was never written, which counts as not being in accessory mode.
    int accMode = pref.getInt("current_accessory", -1);
    boolean isInAccessoryMode = (accMode == 7);
    // May be null; only the reply button reads it.
    Bundle args = this.getArguments();

    AppConstants.Capabilities.Flag capability = null;
    // The layout must contain every button id looked up below; a missing id makes findViewById
    // return null and the listener call throw.
    View v = inflater.inflate(R.layout.dialog_command, container, false);
    this.getDialog().setTitle(R.string.choose_command);

    // open
    Button btnOpen = (Button) v.findViewById(R.id.btn_open);
    btnOpen.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onCommand(CommandDialog.this, 0);
        }
      }
    });

    // delete
    Button btnDelete = (Button) v.findViewById(R.id.btn_delete);
    if (isInAccessoryMode || capability.enabled == false) {
      // A hidden button gets no click listener, so its code cannot be sent.
      btnDelete.setVisibility(View.GONE);
    }
    else {
      btnDelete.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (listener != null) {
            listener.onCommand(CommandDialog.this, 1);
          }
        }
      });
    }

    //delete all
    Button btnDeleteAll = (Button) v.findViewById(R.id.btn_delete_all);
    // Checks advancedEnabled rather than enabled, so delete all can be hidden while single delete
    // stays visible.
    if (isInAccessoryMode || capability.advancedEnabled == false) {
      btnDeleteAll.setVisibility(View.GONE);
    }
    else {
      btnDeleteAll.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (listener != null) {
            listener.onCommand(CommandDialog.this, 4);
          }
        }
      });
    }

    // reply
    Button btnReply = (Button) v.findViewById(R.id.btn_reply);
    btnReply.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          if (args != null && args.containsKey("compound_reply")) {
            listener.onCommand(CommandDialog.this, 2);
          }
          else {
            listener.onCommand(CommandDialog.this, 2);
          }
        }
      }
    });

    // delete message
    Button btnDeleteMessage = (Button) v.findViewById(R.id.btn_delete_message);
    btnDeleteMessage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          // Code 6 is separate from the delete code 1, and this button stays visible in accessory
          // mode.
          listener.onCommand(CommandDialog.this, 6);
        }
      }
    });

    // mark as read
    Button btnMarkAsRead = (Button) v.findViewById(R.id.btn_mark_as_read);
    btnMarkAsRead.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onCommand(CommandDialog.this, 3);
        }
      }
    });

    // mark high priority
    Button btnHighPriority = (Button) v.findViewById(R.id.btn_mark_high_priority);
    btnHighPriority.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onCommand(CommandDialog.this, 5);
        }
      }
    });

    // archive
    Button btnArchive = (Button) v.findViewById(R.id.btn_archive);
    btnArchive.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          // Archive sends 9; no button here sends 7 or 8.
          listener.onCommand(CommandDialog.this, 9);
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
          try { CommandDialog.this.dismiss(); } catch (Exception e) { e.printStackTrace(); }
        }
        else {
          listener.onCancel(CommandDialog.this);
        }
      }
    });

    return v;
  }
}
