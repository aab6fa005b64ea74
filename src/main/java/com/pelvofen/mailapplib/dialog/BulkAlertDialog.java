package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

/**
 * Dialog offering the bulk alert choice
 */
public class BulkAlertDialog extends AdDialogFragment {
    private static final String TAG = "BulkAlertDialog";

    /**
     * Callback interface
     */
    public interface Listener {
        public void onCancel(android.support.v4.app.DialogFragment dialog);
        public void onSelect(android.support.v4.app.DialogFragment dialog, int idx);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    private Listener listener;

    public static BulkAlertDialog newInstance(Listener listener) {
        BulkAlertDialog dialog = new BulkAlertDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = 0, theme = 0;
        setStyle(style, theme);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_bulk_alert, container, false);
        getDialog().setTitle(R.string.bulk_alert_dialog_title);

        Button btnEveryContact = (Button) v.findViewById(R.id.btn_every_contact);
        btnEveryContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(BulkAlertDialog.this, -1000);
                }
            }
        });

        Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(BulkAlertDialog.this);
                }
            }
        });

        return v;
    }
}
