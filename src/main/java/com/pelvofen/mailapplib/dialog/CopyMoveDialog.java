/*
 * Offers a choice between copying and moving, reporting the choice through a CopyMoveListener and
 * leaving the actual copy or move, and closing the dialog, to that listener. The listener is
 * supplied by newInstance or setListener and is held only in a field, so a recreated fragment
 * needs setListener before its buttons do anything.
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

public class CopyMoveDialog extends AdDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "CopyMoveDialog";
    /**
     * Target for the Copy, Move and Cancel callbacks. It may be null, and each button handler
     * checks for that.
     */
    private CopyMoveListener listener;

    public static CopyMoveDialog newInstance(CopyMoveListener listener) {
        CopyMoveDialog frag = new CopyMoveDialog();
        frag.listener = listener;
        return frag;
    }

    public void setListener(CopyMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 and theme 0 keep the normal titled dialog with the default theme.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_copy_move, container, false);
        Button btn;
        getDialog().setTitle(R.string.dialog_copy_move_title);

        btn = (Button) v.findViewById(R.id.btn_copy);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, a Copy or Move tap is ignored and the dialog stays open.
                if (listener != null)
                    listener.onCopy(CopyMoveDialog.this);
            }
        });

        btn = (Button) v.findViewById(R.id.btn_move);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onMove(CopyMoveDialog.this);
            }
        });

        btn = (Button) v.findViewById(R.id.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel is the only button that closes the dialog by itself when no listener is
                // set. It logs a warning and prints any exception that dismiss throws.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(CopyMoveDialog.this);
                }
            }
        });
        return v;
    }

    public interface CopyMoveListener {
        public void onCopy(DialogFragment dialog);

        public void onMove(DialogFragment dialog);

        public void onCancel(DialogFragment dialog);
    }
}
