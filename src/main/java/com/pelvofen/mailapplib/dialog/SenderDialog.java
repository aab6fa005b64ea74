/*
 * Shows a dialog with two choices and a cancel button, and reports the click to a listener
 * supplied by the caller. newInstance creates the fragment and stores the listener. onCreateView
 * inflates the layout, sets the title and wires each button. The two choice buttons report 1 or 2
 * through onItemSelected, and cancel reports through onCancel; without a listener the dialog
 * closes itself instead.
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

public class SenderDialog extends AdDialogFragment {
    private static final String TAG = "SenderDialog";
    /**
     * Held only in this field and not in the arguments bundle, so an instance built without
     * newInstance or setListener has no listener; every click handler checks it for null.
     */
    private SenderListener listener;

    public static interface SenderListener {
        public void onItemSelected(DialogFragment fragment, int id);

        public void onCancel(DialogFragment fragment);
    }

    public void setListener(SenderListener listener) {
        this.listener = listener;
    }

    public static SenderDialog newInstance(SenderListener listener) {
        SenderDialog frag = new SenderDialog();
        frag.setListener(listener);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 and theme 0 select the normal DialogFragment style with the default theme, which
        // keeps the title area that onCreateView fills.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sender, container, false);

        Bundle b = getArguments();
        String defaultTitle = getString(R.string.dialog_sender_title);
        // The default title string is used only when no arguments bundle was set; when a bundle is
        // set, whatever its "title" entry holds is used.
        String title = (null != b) ? b.getString("title") : defaultTitle;
        getDialog().setTitle(title);

        final Button btnManually = (Button) v.findViewById(R.id.btn_manually);
        btnManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the choice cannot be reported, so the dialog is dismissed and
                // the error is logged; with a listener, this handler leaves the dialog open and
                // only passes 1.
                if (null == listener) {
                    dismiss();
                    Log.e(TAG, "listener null");
                } else {
                    listener.onItemSelected(SenderDialog.this, 1);
                }
            }
        });

        final Button btnFromAddressBook = (Button) v.findViewById(R.id.btn_from_addressbook);
        btnFromAddressBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == listener) {
                    dismiss();
                    Log.e(TAG, "listener null");
                } else {
                    listener.onItemSelected(SenderDialog.this, 2);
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
                        // Any exception thrown by dismiss is printed rather than allowed to end
                        // the click; with a listener present, only onCancel is called.
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(SenderDialog.this);
                }
            }
        });

        return v;
    }
}
