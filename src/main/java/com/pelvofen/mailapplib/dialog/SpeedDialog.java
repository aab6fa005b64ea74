/*
 * Offers five speed buttons and a cancel button under the tts_speed title string, and passes the
 * chosen step to a listener. Each speed button calls onSpeedSelected with a fixed integer, from -2
 * for very slow through 0 for normal to 2 for very fast; cancel calls onCancel. newInstance stores
 * the listener. When the listener is null the speed buttons do nothing, while cancel dismisses the
 * dialog itself.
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

public class SpeedDialog extends AdDialogFragment {
    private static final String TAG = "SpeedDialog";
    /**
     * Held only in this field, not in the arguments, so a fragment created without newInstance or
     * setListener has no listener and every handler below checks for null.
     */
    private SpeedListener listener;

    public static interface SpeedListener {
        public void onSpeedSelected(DialogFragment fragment, int stringId);

        public void onCancel(DialogFragment fragment);
    }

    public void setListener(SpeedListener listener) {
        this.listener = listener;
    }

    public static SpeedDialog newInstance(SpeedListener listener) {
        SpeedDialog frag = new SpeedDialog();
        frag.setListener(listener);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 and theme 0 give the normal dialog style with a title area, which the setTitle
        // call in onCreateView relies on.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_speed, container, false);

        getDialog().setTitle(R.string.tts_speed);

        final Button btnVerySlow = (Button) v.findViewById(R.id.btn_very_slow);
        btnVerySlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener makes every speed button a no-op: nothing is logged and the
                // dialog is not dismissed.
                if (null != listener) {
                    // The five buttons send -2, -1, 0, 1 and 2 in the order they are wired here;
                    // the step is passed as a literal, with no lookup.
                    listener.onSpeedSelected(SpeedDialog.this, -2);
                }
            }
        });

        final Button btnSlow = (Button) v.findViewById(R.id.btn_slow);
        btnSlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onSpeedSelected(SpeedDialog.this, -1);
                }
            }
        });

        final Button btnNormal = (Button) v.findViewById(R.id.btn_normal);
        btnNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    // Normal speed is the midpoint, 0, so the two slower buttons send negative
                    // values and the two faster buttons send positive ones.
                    listener.onSpeedSelected(SpeedDialog.this, 0);
                }
            }
        });

        final Button btnFast = (Button) v.findViewById(R.id.btn_fast);
        btnFast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onSpeedSelected(SpeedDialog.this, 1);
                }
            }
        });

        final Button btnVeryFast = (Button) v.findViewById(R.id.btn_very_fast);
        btnVeryFast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onSpeedSelected(SpeedDialog.this, 2);
                }
            }
        });

        final Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only cancel reacts to a missing listener, by logging a warning and closing the
                // dialog.
                if (null == listener) {
                    Log.w(TAG, "no listener");

                    // An exception from dismiss is printed instead of ending the click; when a
                    // listener is present, this handler only calls onCancel and does not dismiss.
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(SpeedDialog.this);
                }
            }
        });

        return v;
    }
}
