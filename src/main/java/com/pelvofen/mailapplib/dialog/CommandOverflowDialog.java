/*
 * Shows a panel of toggle buttons for choosing which message commands appear in a popup overflow
 * menu, each command identified by an integer code. When the view is built, each toggle is
 * pre-checked if its code, as a decimal string, is in the string set stored under
 * popup_overflow_commands in the default shared preferences. Save collects the codes of the
 * checked toggles and hands them to the OverflowListener, and Cancel notifies the same listener.
 * The dialog never writes the preference itself, so storing the saved list is up to the listener.
 */
package com.pelvofen.mailapplib.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CommandOverflowDialog extends AdDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "CommandOverflowDialog";

    /**
     * Root of the inflated layout, kept so that the Save handler can look up the toggles when it
     * is tapped, after onCreateView has returned.
     */
    private View dialogView;
    /**
     * Receives the Cancel and Save results. It is set only through newInstance or setListener and
     * is not stored in the fragment's saved state, so a fragment the system recreates has no
     * listener until setListener is called again.
     */
    private OverflowListener listener;

    /**
     * Builds the dialog with its listener already attached; no arguments bundle is set.
     */
    public static CommandOverflowDialog newInstance(OverflowListener listener) {
        CommandOverflowDialog frag = new CommandOverflowDialog();
        frag.listener = listener;
        return frag;
    }

    public void setListener(OverflowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 and theme 0 mean the normal dialog style with the default theme, so the title
        // set in onCreateView is shown.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_command_overflow, container, false);
        dialogView = v;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // If the key is missing, the empty default set leaves every toggle unchecked. A stored
        // value such as {"0", "9"} checks Open and Archive.
        Set<String> actions = prefs.getStringSet("popup_overflow_commands", new LinkedHashSet<String>());

        getDialog().setTitle(R.string.command_overflow);

        // Each toggle is tied to one fixed code (open 0, archive 9, quick reply 8, delete 1, reply
        // 2, delete message 6, mark as read 3, disable 11). Save uses the same pairs, so a code
        // that is loaded is written back unchanged.
        if (isCommandChecked(actions, 0)) {
            ToggleButton toggle;
            toggle = (ToggleButton) dialogView.findViewById(R.id.chk_open);
            toggle.setChecked(true);
        }

        if (isCommandChecked(actions, 9)) {
            ToggleButton toggle = (ToggleButton) dialogView.findViewById(R.id.chk_archive);
            toggle.setChecked(true);
        }

        if (isCommandChecked(actions, 8)) {
            ToggleButton toggle = (ToggleButton) dialogView
                    .findViewById(R.id.chk_quick_reply);
            toggle.setChecked(true);
        }

        if (isCommandChecked(actions, 1)) {
            ToggleButton toggle = (ToggleButton) dialogView.findViewById(R.id.chk_delete);
            toggle.setChecked(true);
        }

        if (isCommandChecked(actions, 2)) {
            ToggleButton toggle = (ToggleButton) dialogView.findViewById(R.id.chk_reply);
            toggle.setChecked(true);
        }

        if (isCommandChecked(actions, 6)) {
            ToggleButton toggle = (ToggleButton) dialogView
                    .findViewById(R.id.chk_delete_message);
            toggle.setChecked(true);
        }

        if (isCommandChecked(actions, 3)) {
            ToggleButton toggle = (ToggleButton) dialogView
                    .findViewById(R.id.chk_mark_as_read);
            toggle.setChecked(true);
        }

        if (isCommandChecked(actions, 11)) {
            ToggleButton toggle = (ToggleButton) dialogView.findViewById(R.id.chk_disable);
            toggle.setChecked(true);
        }

        Button button = (Button) v.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With no listener the tap is only logged and the dialog dismisses itself. Any
                // exception from dismiss, for example when the fragment is no longer attached, is
                // printed and swallowed.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancelled(CommandOverflowDialog.this);
                }
            }
        });

        button = (Button) v.findViewById(R.id.btn_save);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The list is built in the fixed order 0, 9, 8, 2, 1, 6, 3, 11, whatever order
                    // the codes were loaded in. For example, checking Delete and Archive yields
                    // [9, 1]. If nothing is checked, the list is empty.
                    ArrayList<Integer> selected = new ArrayList<Integer>();
                    ToggleButton toggle;
                    toggle = (ToggleButton) dialogView.findViewById(R.id.chk_open);
                    if (toggle.isChecked()) {
                        selected.add(0);
                    }

                    toggle = (ToggleButton) dialogView.findViewById(R.id.chk_archive);
                    if (toggle.isChecked()) {
                        selected.add(9);
                    }

                    toggle = (ToggleButton) dialogView.findViewById(R.id.chk_quick_reply);
                    if (toggle.isChecked()) {
                        selected.add(8);
                    }

                    toggle = (ToggleButton) dialogView.findViewById(R.id.chk_reply);
                    if (toggle.isChecked()) {
                        selected.add(2);
                    }

                    toggle = (ToggleButton) dialogView.findViewById(R.id.chk_delete);
                    if (toggle.isChecked()) {
                        selected.add(1);
                    }

                    toggle = (ToggleButton) dialogView.findViewById(R.id.chk_delete_message);
                    if (toggle.isChecked()) {
                        selected.add(6);
                    }

                    toggle = (ToggleButton) dialogView.findViewById(R.id.chk_mark_as_read);
                    if (toggle.isChecked()) {
                        selected.add(3);
                    }

                    toggle = (ToggleButton) dialogView.findViewById(R.id.chk_disable);
                    if (toggle.isChecked()) {
                        selected.add(11);
                    }

                    // In this branch the dialog does not dismiss itself; closing it is left to the
                    // listener.
                    listener.onCommandsSaved(CommandOverflowDialog.this, selected);
                }
            }
        });

        return v;
    }

    /**
     * Scans the set for the decimal string form of the code, so 9 matches "9" but not "09" or "
     * 9". An empty set returns false.
     */
    private boolean isCommandChecked(Set<String> commands, int cmdToFind) {
        String cmdToFindStr = String.valueOf(cmdToFind);
        for (String cmd : commands) {
            if (cmdToFindStr.equals(cmd))
                return true;
        }
        return false;
    }

    public interface OverflowListener {
        public void onCancelled(DialogFragment dialog);

        public void onCommandsSaved(DialogFragment dialog, List<Integer> cmds);
    }
}
