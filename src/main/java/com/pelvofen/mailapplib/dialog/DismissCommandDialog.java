/*
 * Asks which command to run on dismiss and reports it as an integer code: -1 for none, 6 for
 * delete message, 3 for mark as read and 9 for archive. These codes match the ones
 * CommandOverflowDialog uses for the same actions. The listener supplied by newInstance or
 * setListener receives the selection or the cancel. Only Cancel without a listener closes the
 * dialog by itself.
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

public class DismissCommandDialog extends AdDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "DismissCommandDialog";
    /**
     * Held only in this field, so a fragment the system restores must have setListener called
     * before its buttons report anything.
     */
    private DismissCommandListener listener;

    public interface DismissCommandListener {
        public void onCommandSelected(DialogFragment dialog, int command);

        public void onCancel(DialogFragment dialog);
    }

    public static DismissCommandDialog newInstance(DismissCommandListener listener) {
        DismissCommandDialog frag = new DismissCommandDialog();
        frag.listener = listener;
        return frag;
    }

    public void setListener(DismissCommandListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normal style with the default theme, so the title set in onCreateView is visible.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_dismiss_command, container, false);

        getDialog().setTitle(R.string.choose_command);

        // No command
        Button btn = (Button) v.findViewById(R.id.btn_none);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks that no command is chosen, which keeps it apart from the real command
                // codes 3, 6 and 9.
                if (listener != null)
                    listener.onCommandSelected(DismissCommandDialog.this, -1);
            }
        });

        // delete message
        btn = (Button) v.findViewById(R.id.btn_delete_message);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each command button reports a fixed code, and with no listener the tap is
                // ignored.
                if (listener != null)
                    listener.onCommandSelected(DismissCommandDialog.this,
                            6);
            }
        });

        // mark as read
        btn = (Button) v.findViewById(R.id.btn_mark_as_read);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCommandSelected(DismissCommandDialog.this, 3);
            }
        });

        // Archive
        btn = (Button) v.findViewById(R.id.btn_archive);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCommandSelected(DismissCommandDialog.this, 9);
            }
        });

        btn = (Button) v.findViewById(R.id.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, Cancel logs a warning and dismisses the dialog, printing any
                // exception that dismiss throws.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(DismissCommandDialog.this);
                }
            }
        });

        return v;
    }

}
