/*
 * Offers three lock-screen visibility choices plus cancel and reports the choice to a Listener as
 * an int. The choice buttons do nothing when no listener is set. Cancel without a listener logs
 * and dismisses the dialog itself. Whenever a listener is set, dismissing is left to it.
 */
package com.pelvofen.mailapplib.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class VisibilityDialog extends AdDialogFragment {
    private static final String TAG = "VisibilityDialog";

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private Listener listener;

    public static VisibilityDialog newInstance(Listener listener) {
        VisibilityDialog dialog = new VisibilityDialog();
        dialog.listener = listener;
        return dialog;
    }

    /* end listener stuff */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with theme 0 gives DialogFragment's normal style with its default theme.
        this.setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_visibility, container, false);

        Dialog dialog = getDialog();
        dialog.setTitle(R.string.lock_screen_visibility);

        Button privateButton = rootView.findViewById(R.id.btn_private);
        privateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    // Private sends 0, public sends 1 and secret sends -1. These are the only
                    // values onVisibilitySelected receives from this dialog.
                    listener.onVisibilitySelected(VisibilityDialog.this, 0);
                }
            }
        });


        Button publicButton = rootView.findViewById(R.id.btn_public);
        publicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onVisibilitySelected(VisibilityDialog.this, 1);
                }
            }
        });

        Button secretButton = rootView.findViewById(R.id.btn_secret);
        secretButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onVisibilitySelected(VisibilityDialog.this, -1);
                }
            }
        });

        Button cancelButton = rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only cancel falls back to dismissing when no listener is set.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(VisibilityDialog.this);
                }
            }
        });

        return rootView;
    }

    public interface Listener {
        void onCancel(DialogFragment dlg);
        /**
         * visibility is 0, 1 or -1, as sent by the private, public and secret buttons.
         */
        void onVisibilitySelected(DialogFragment dlg, int visibility);
    }
}
