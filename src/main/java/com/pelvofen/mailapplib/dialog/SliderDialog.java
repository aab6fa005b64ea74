/*
 * Lets the user pick an integer on a seek bar and hands it to a listener. newInstance stores the
 * listener, and the caller supplies the start value, the maximum and the title as arguments.
 * onCreateView reads these and wires OK and cancel. OK reports the current progress through
 * onValueSelected; cancel reports through onCancel, or dismisses the dialog when no listener is
 * set.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class SliderDialog extends AdDialogFragment {
    private static final String TAG = "SliderDialog";
    /**
     * Set only through newInstance or setListener and never stored in the arguments, so both click
     * handlers test it for null first.
     */
    private SliderListener listener;

    public static interface SliderListener {
        public void onValueSelected(DialogFragment fragment, int value);

        public void onCancel(DialogFragment fragment);
    }

    public void setListener(SliderListener listener) {
        this.listener = listener;
    }

    public static SliderDialog newInstance(SliderListener listener) {
        SliderDialog frag = new SliderDialog();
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
        View v = inflater.inflate(R.layout.dialog_slider, container, false);

        // Arguments must be set before the view is created; a missing "Slider" or "totalProgress"
        // key reads as 0, and the "Slider" key is spelled with a capital S.
        int slider = getArguments().getInt("Slider");
        int totalProgress = getArguments().getInt("totalProgress");
        String title = getArguments().getString("title");

        getDialog().setTitle(title);

        final SeekBar seekBar = (SeekBar) v.findViewById(R.id.sek);
        // The maximum is set before the progress because a seek bar clamps progress to its current
        // maximum. With a start value of 150 and a maximum of 200, setting the progress first
        // would clamp it to the default maximum of 100.
        seekBar.setMax(totalProgress);
        seekBar.setProgress(slider);

        final Button okButton = (Button) v.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the chosen value is only logged as an error and the dialog
                // stays open; this handler never dismisses it.
                if (null == listener) {
                    Log.e(TAG, "no listener");
                } else {
                    listener.onValueSelected(SliderDialog.this, seekBar.getProgress());
                }
            }
        });

        final Button cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == listener) {
                    Log.w(TAG, "no listener");

                    // An exception from dismiss is caught and printed so the cancel click does not
                    // crash.
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(SliderDialog.this);
                }
            }
        });

        return v;
    }
}
