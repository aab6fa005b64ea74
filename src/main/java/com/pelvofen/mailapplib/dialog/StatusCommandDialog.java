/*
 * Presents a list of commands under the choose_command title and reports the chosen one to a
 * listener as an integer code. onCreateView inflates the layout and gives each command button a
 * fixed code: open 0, delete 1, reply 2, mark as read 3, delete message 6, quick reply 8, archive
 * 9. The delete button is shown and wired only when the AppConstants capability flag is enabled.
 * Command clicks are ignored when there is no listener, while cancel then dismisses the dialog
 * itself.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class StatusCommandDialog extends AdDialogFragment {
    private static final String TAG = "StatusCommandDialog";
    /**
     * Set through newInstance or setListener only and not kept in the arguments, so each handler
     * checks it for null before reporting.
     */
    private CommandListener listener;

    public static interface CommandListener {
        public void onCommandSelected(DialogFragment fragment, int id);

        public void onCancel(DialogFragment fragment);
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public static StatusCommandDialog newInstance(CommandListener listener) {
        StatusCommandDialog frag = new StatusCommandDialog();
        frag.setListener(listener);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 and theme 0 select the normal DialogFragment style and default theme, keeping
        // the title area used below.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_status_command, container, false);

        getDialog().setTitle(R.string.choose_command);

        final Button btnOpen = (Button) v.findViewById(R.id.btn_open);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener a command click does nothing, not even a log entry, and the
                // dialog stays open.
                if (null != listener) {
                    listener.onCommandSelected(StatusCommandDialog.this, 0);
                }
            }
        });

        final Button btnDelete = (Button) v.findViewById(R.id.btn_delete);
        // The flag is read each time the view is created. When it is false the button is removed
        // from the layout with GONE and gets no click handler, so code 1 cannot be sent.
        if (AppConstants.Capabilities.Flag.enabled) {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.onCommandSelected(StatusCommandDialog.this, 1);
                    }
                }
            });
        } else {
            btnDelete.setVisibility(View.GONE);
        }

        final Button btnQuickReply = (Button) v.findViewById(R.id.btn_quick_reply);
        btnQuickReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    // Codes do not follow the order in which the buttons are wired: quick reply
                    // sends 8 between delete (1) and reply (2), and no button here sends 4, 5 or
                    // 7.
                    listener.onCommandSelected(StatusCommandDialog.this, 8);
                }
            }
        });

        final Button btnReply = (Button) v.findViewById(R.id.btn_reply);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onCommandSelected(StatusCommandDialog.this, 2);
                }
            }
        });

        final Button btnDeleteMessage = (Button) v.findViewById(R.id.btn_delete_message);
        btnDeleteMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onCommandSelected(StatusCommandDialog.this, 6);
                }
            }
        });

        final Button btnMarkAsRead = (Button) v.findViewById(R.id.btn_mark_as_read);
        btnMarkAsRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onCommandSelected(StatusCommandDialog.this, 3);
                }
            }
        });

        final Button btnArchive = (Button) v.findViewById(R.id.btn_archive);
        btnArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    // Archive sends the highest code in this dialog, 9; receivers must match on
                    // these exact values.
                    listener.onCommandSelected(StatusCommandDialog.this, 9);
                }
            }
        });

        final Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == listener) {
                    Log.w(TAG, "no listener");

                    // An exception from dismiss is caught and printed so the cancel click cannot
                    // crash; with a listener present, only onCancel is called.
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(StatusCommandDialog.this);
                }
            }
        });

        return v;
    }
}
