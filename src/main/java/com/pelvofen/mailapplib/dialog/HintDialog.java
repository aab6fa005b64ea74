package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.base.BaseActivity;

/**
 * Shows a hint (arguments "title" and "hint") with a "don't show again" option.
 */
public class HintDialog extends AdDialogFragment {

    public static HintDialog newInstance() {
        return new HintDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_hint, container, false);

        Bundle b = getArguments();
        getDialog().setTitle(b.getString("title"));
        ((TextView) v.findViewById(R.id.txt)).setText(b.getString("hint"));

        final CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chk.isChecked()) {
                    ((BaseActivity) getActivity()).toggleHints();
                }
                dismiss();
            }
        });

        return v;
    }
}
