/*
 * Shows a text entry dialog, optionally with a checkbox that stands in for a typed value, and
 * returns the result to a listener. The caller passes the title, instructions, initial text, hint,
 * input type, checked state and checkbox label as arguments. onCreateView applies them and links
 * the two controls, so checking the box clears the text and typing unchecks the box. OK sends the
 * trimmed text, plus the checkbox state when the listener is a CheckedTextListener; cancel calls
 * onCancel, or dismisses the dialog when there is no listener.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class TextDialog extends AdDialogFragment {
    private static final String TAG = "TextDialog";
    private TextListener listener;

    public static interface TextListener {
        public void onTextEntered(DialogFragment fragment, String text);

        public void onCancel(DialogFragment fragment);
    }

    /**
     * Implementing this subtype makes OK call onTextEnteredChecked instead of onTextEntered, which
     * adds the checkbox state.
     */
    public static interface CheckedTextListener extends TextListener {
        public void onTextEnteredChecked(DialogFragment fragment, String text, boolean status);
    }

    /**
     * Label resource for the checkbox, read from "check_string_id"; the default -1, or any
     * negative value, keeps the checkbox hidden and without a change listener.
     */
    private int checkStringId = -1;
    /**
     * Kept as a field so the click and change handlers can look up the editor and the checkbox
     * after onCreateView returns.
     */
    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        // The dialog window can be null, and then the request to keep the soft keyboard visible is
        // skipped.
        if (null != window) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        super.onActivityCreated(savedInstanceState);
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }

    public static TextDialog newInstance(TextListener listener) {
        TextDialog frag = new TextDialog();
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
        rootView = inflater.inflate(R.layout.dialog_text, container, false);

        String title = "";
        String instructions = "";
        String editorTitle = "";
        String hint = "";
        int editorType = 0;
        boolean neutralDefaultValue = false;

        Bundle b = getArguments();
        // Without an arguments bundle every value keeps its default. With one, a missing string
        // key yields null, which the TextUtils.isEmpty checks below treat like an empty string.
        if (null != b) {
            title = b.getString("title");
            instructions = b.getString("instructions");
            editorTitle = b.getString("text");
            hint = b.getString("hint");
            // 0 for normal, 1 for password, 2 for numbers
            editorType = b.getInt("type", 0);
            neutralDefaultValue = b.getBoolean("checked", false);
            checkStringId = b.getInt("check_string_id", -1);
        }

        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.enter_text);
        }

        // "-1" as text means the checkbox option is selected instead of a text
        if (!TextUtils.isEmpty(editorTitle) && editorTitle.equals("-1") || neutralDefaultValue) {
            editorTitle = "";
            neutralDefaultValue = true;
        }

        getDialog().setTitle(title);

        if (!TextUtils.isEmpty(instructions)) {
            TextView txt = (TextView) rootView.findViewById(R.id.txt_instructions);
            txt.setVisibility(View.VISIBLE);
            txt.setText(instructions);
        }

        final EditText edt = (EditText) rootView.findViewById(R.id.edt);
        // The initial text is set before the watcher is added, so it cannot trigger the watcher's
        // uncheck.
        edt.setText(editorTitle);
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // i2 is the number of inserted characters, so only insertions uncheck the box.
                // Deletions, and the clearing done when the box is checked, insert nothing and so
                // cannot undo the check.
                if (i2 > 0) {
                    // text changed, uncheck checkbox
                    CompoundButton chk = (CompoundButton) rootView.findViewById(R.id.chk);
                    chk.setChecked(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Any type other than 1 or 2, including 0, keeps the input type set in the layout.
        if (1 == editorType) {
            edt.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (2 == editorType) {
            edt.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        }

        if (!TextUtils.isEmpty(hint)) {
            edt.setHint(hint);
        }

        final CompoundButton chk = (CompoundButton) rootView.findViewById(R.id.chk);

        if (checkStringId >= 0) {
            chk.setText(checkStringId);
            chk.setVisibility(View.VISIBLE);
            if (neutralDefaultValue) {
                // This runs before the change listener is attached, so the initial check does not
                // trigger the clearing handler; the editor is already empty in this case.
                chk.setChecked(true);
            }

            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        EditText e = (EditText) rootView.findViewById(R.id.edt);
                        e.setText("");
                    }
                }
            });
        }

        Button okButton = (Button) rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == listener) {
                    Log.e(TAG, "no listener");
                } else {
                    // The text is trimmed before delivery, and chk.isChecked is read even when the
                    // checkbox is hidden. This handler does not dismiss the dialog.
                    if (listener instanceof CheckedTextListener) {
                        ((CheckedTextListener) listener).onTextEnteredChecked(TextDialog.this, edt.getText().toString().trim(), chk.isChecked());
                    } else {
                        listener.onTextEntered(TextDialog.this, edt.getText().toString().trim());
                    }
                }
            }
        });

        final Button cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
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
                    listener.onCancel(TextDialog.this);
                }
            }
        });

        return rootView;
    }
}
