/*
 * Lets the user choose between two size options and reports the choice as an integer: -1000 from
 * the normal button and -1 from the fill screen button. The title comes from an optional "title"
 * string in the arguments. The listener from newInstance or setListener receives the choice or the
 * cancel, and the dialog does not close itself.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class DimenDialog extends AdDialogFragment {

    private static final String TAG = "DimenDialog";
    /**
     * May be null. In that case every button, Cancel included, does nothing, so the dialog can
     * only be closed by other means.
     */
    private DimenListener listener;

    public interface DimenListener {
        public void onDimenSelected(DialogFragment dialog, int dimen);

        public void onCancel(DialogFragment dialog);
    }

    public static DimenDialog newInstance(DimenListener listener) {
        DimenDialog frag = new DimenDialog();
        frag.listener = listener;
        return frag;
    }

    public void setListener(DimenListener listener) {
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
        View v = inflater.inflate(R.layout.dialog_dimen, container, false);

        // Get parameters
        Bundle args = getArguments();
        // A missing arguments bundle, or a null or empty title, leaves the dialog without a title.
        if (args != null) {
            String title = args.getString("title");
            if (!TextUtils.isEmpty(title))
                getDialog().setTitle(title);
        }

        Button button = (Button) v.findViewById(R.id.btn_normal);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The normal button reports -1000 and the fill screen button reports -1. These are
                // the only two values this dialog sends.
                if (listener != null)
                    listener.onDimenSelected(DimenDialog.this, -1000);
            }
        });

        button = (Button) v.findViewById(R.id.btn_fill_screen);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDimenSelected(DimenDialog.this, -1);
            }
        });

        button = (Button) v.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other dialogs in this package, Cancel has no dismiss fallback here:
                // with no listener, the tap is ignored.
                if (listener != null)
                    listener.onCancel(DimenDialog.this);
            }
        });

        return v;
    }

}
