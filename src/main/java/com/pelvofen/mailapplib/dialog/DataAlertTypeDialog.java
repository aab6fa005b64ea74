/*
 * Asks which kind of data alert to create and reports the answer as an integer type: 1 from the MB
 * button and 2 from the percent button. Cancel notifies the listener, or dismisses the dialog
 * directly if there is none. The listener comes from newInstance or setListener, and the dialog
 * does not close itself after a type is chosen.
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

public class DataAlertTypeDialog extends AdDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "DataAlertTypeDialog";

    /**
     * Held only in this field, not in saved state, so it is null after the system recreates the
     * fragment unless setListener is called again.
     */
    private DataAlertTypeListener listener;

    public interface DataAlertTypeListener {
        public void onTypeSelected(DialogFragment dialog, int type);

        public void onCancel(DialogFragment dialog);
    }

    public static DataAlertTypeDialog newInstance(DataAlertTypeListener listener) {
        DataAlertTypeDialog frag = new DataAlertTypeDialog();
        frag.listener = listener;
        return frag;
    }

    public void setListener(DataAlertTypeListener listener) {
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
        View v = inflater.inflate(R.layout.dialog_data_alert_type, container, false);

        getDialog().setTitle(R.string.choose_data_alert_type);

        Button button = (Button) v.findViewById(R.id.btn_mb);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MB button maps to type 1 and the percent button to type 2. With no listener,
                // the tap has no effect.
                if (listener != null)
                    listener.onTypeSelected(DataAlertTypeDialog.this, 1);
            }
        });

        button = (Button) v.findViewById(R.id.btn_percent);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTypeSelected(DataAlertTypeDialog.this, 2);
            }
        });

        button = (Button) v.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, Cancel logs a warning and dismisses the dialog, catching and
                // printing any exception that dismiss throws.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(DataAlertTypeDialog.this);
                }
            }
        });

        return v;
    }

}
