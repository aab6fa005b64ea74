/*
 * Asks which kind of server to use for an account and reports the choice as an integer host type:
 * 3 for Exchange Web Services and 1 for IMAP. The Exchange Web Services option is wired up only
 * when its capability flag is enabled; otherwise that button is removed from the layout. The
 * listener from newInstance or setListener receives the choice or the cancel, and the dialog does
 * not close itself after a choice.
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

public class ExchangeHostTypeDialog extends AdDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "ExchangeHostTypeDialog";

    /**
     * Held only in this field, so a fragment the system recreates has no listener until
     * setListener is called.
     */
    private HostTypeListener listener;

    public interface HostTypeListener {
        public void onHostTypeSelected(DialogFragment dialog, int hostType);

        public void onCancel(DialogFragment dialog);
    }

    public static ExchangeHostTypeDialog newInstance(HostTypeListener listener) {
        ExchangeHostTypeDialog frag = new ExchangeHostTypeDialog();
        frag.listener = listener;
        return frag;
    }

    public void setListener(HostTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_exchange, container, false);

        getDialog().setTitle(R.string.choose_host_type);

        Button button;

        button = (Button) v.findViewById(R.id.btn_exchange_web_services);
        AppConstants.Capabilities.ExchangeWebServices capability = null;
        // The enabled flag decides the button's fate. When it is true, the button reports host
        // type 3. When it is false, the button is set to GONE, so it is hidden and takes no space,
        // and only IMAP and Cancel remain.
        if (capability.enabled) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onHostTypeSelected(ExchangeHostTypeDialog.this, 3);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }

        button = (Button) v.findViewById(R.id.btn_imap);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IMAP reports host type 1. With no listener, the tap is ignored.
                if (listener != null)
                    listener.onHostTypeSelected(ExchangeHostTypeDialog.this, 1);
            }
        });

        button = (Button) v.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, Cancel logs a warning and dismisses the dialog, printing any
                // exception that dismiss throws.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(ExchangeHostTypeDialog.this);
                }
            }
        });

        return v;
    }

}
