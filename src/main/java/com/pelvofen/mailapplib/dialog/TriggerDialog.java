/*
 * Shows four trigger choices and a cancel button, and reports which one was clicked to a listener.
 * Each choice button calls onItemSelected with a fixed code: sender 7, message text 8, sender
 * contact 9, favorite sender contact 11; cancel calls onCancel. newInstance stores the listener.
 * When the listener is null, every button, the choices included, logs and dismisses the dialog
 * instead of reporting.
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

public class TriggerDialog extends AdDialogFragment {
    private static final String TAG = "TriggerDialog";
    /**
     * Held only in this field and never written into the arguments, so an instance created without
     * newInstance or setListener reaches every handler with null.
     */
    private TriggerListener listener;

    public static interface TriggerListener {
        public void onItemSelected(DialogFragment fragment, int id);

        public void onCancel(DialogFragment fragment);
    }

    public void setListener(TriggerListener listener) {
        this.listener = listener;
    }

    public static TriggerDialog newInstance(TriggerListener listener) {
        TriggerDialog frag = new TriggerDialog();
        frag.setListener(listener);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog_sms_trigger layout must contain all five button ids looked up below, because
        // each result is used without a null check.
        View v = inflater.inflate(R.layout.dialog_sms_trigger, container, false);

        getDialog().setTitle(R.string.dialog_trigger_title);

        final Button btnSender = (Button) v.findViewById(R.id.btn_sender);
        btnSender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A choice click without a listener cannot deliver its code, so it is logged as an
                // error and closes the dialog; an exception from dismiss is printed, not rethrown.
                if (null == listener) {
                    Log.e(TAG, "no listener");

                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The listener receives 7, and this handler leaves the dialog open.
                    listener.onItemSelected(TriggerDialog.this, 7);
                }
            }
        });

        // Each choice handler repeats the same null check and differs from the others only in the
        // code it sends.
        final Button btnText = (Button) v.findViewById(R.id.btn_message_text);
        btnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == listener) {
                    Log.e(TAG, "no listener");

                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onItemSelected(TriggerDialog.this, 8);
                }
            }
        });

        final Button btnSenderContact = (Button) v.findViewById(R.id.btn_sender_contact);
        btnSenderContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == listener) {
                    Log.e(TAG, "no listener");

                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onItemSelected(TriggerDialog.this, 9);
                }
            }
        });

        final Button btnSenderFavoriteContact = (Button) v.findViewById(R.id.btn_sender_favorite_contact);
        btnSenderFavoriteContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == listener) {
                    Log.e(TAG, "no listener");

                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Code 11 follows 9, and no button here sends 10.
                    listener.onItemSelected(TriggerDialog.this, 11);
                }
            }
        });

        final Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == listener) {
                    Log.w(TAG, "no listener");

                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With a listener present, cancel only reports through onCancel and does not
                    // dismiss the dialog.
                    listener.onCancel(TriggerDialog.this);
                }
            }
        });

        return v;
    }
}
