/*
 * Lets the user edit a time window (start and end hour and minute) and a set of weekdays, then
 * hands the result to a Listener. onCreate reads the initial values from the fragment arguments.
 * onCreateView builds three tabs (start, end, days) that share one 24-hour TimePicker and one days
 * panel, and selectedField records which time the picker is editing. Picker changes flow through
 * TimeChangeListener into onTimeChosen, which stores them in the selected fields and refreshes
 * that preview. Switching tabs pushes the stored time back into the picker with its listener
 * detached, so that push is not read back as an edit, while day rows flip bits in the days mask.
 */
package com.pelvofen.mailapplib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

import java.util.Locale;

public class TimeRangeDialog extends AdDialogFragment {
    private static final String TAG = "TimeRangeDialog";

    // days is a bit mask: Monday = 0x01 ... Sunday = 0x40
    private int startHour, startMinute, endHour, endMinute, days;
    private int selectedField = 0;  // 0 = start, 1 = end, 2 = days; default is start

    private View startView, endView, daysView;
    private View timeLayout, daysLayout;
    private TimePicker timePicker;

    /**
     * A single listener instance is reused, so update*Preview can detach it and then reattach
     * exactly this object after setting the picker.
     */
    private final TimeChangeListener timeChangeListener = new TimeChangeListener();
    private final DayToggleListener dayToggleListener = new DayToggleListener();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private Listener listener;

    /**
     * The listener is held only in a field. Callers must still attach an arguments Bundle, because
     * onCreate reads every initial value from getArguments().
     */
    public static TimeRangeDialog newInstance(Listener listener) {
        TimeRangeDialog dialog = new TimeRangeDialog();
        dialog.listener = listener;
        return dialog;
    }

    /* end listener stuff */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 1 is DialogFragment.STYLE_NO_TITLE, used together with the fragment's current
        // theme.
        this.setStyle(1, getTheme());

        Activity a = getActivity();

        // Holds the host activity in portrait while the dialog exists; onDestroy releases this
        // lock.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // getArguments() must be non-null. A missing key reads as 0, so an absent days key leaves
        // every day unchecked.
        Bundle args = getArguments();
        this.startHour = args.getInt("start_hour");
        this.startMinute = args.getInt("start_min");
        this.endHour = args.getInt("end_hour");
        this.endMinute = args.getInt("end_min");
        this.days = args.getInt("days");
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Stretches the dialog window to fill the screen in both directions. The null
                // checks cover a fragment that has no dialog or window at this point.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity a = getActivity();
        // Setting the orientation to unspecified releases the portrait lock that onCreate took.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // restore
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_time, container, false);

        // Every newly built view opens on the start-time tab, which matches the highlight applied
        // below.
        this.selectedField = 0;     // start time

        this.timeLayout = rootView.findViewById(R.id.lyt_time);
        this.timePicker = rootView.findViewById(R.id.tip);
        // 24-hour mode makes the picker show hours as 0–23, the same form used in the HH:mm
        // previews.
        this.timePicker.setIs24HourView(true);

        this.startView = rootView.findViewById(R.id.txt_start);
        final TextView startTitleTextView = this.startView.findViewById(R.id.txt);
        startTitleTextView.setText(R.string.start_time);
        this.startView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Shows the time panel and hides the days panel so that the shared picker now
                // edits the start time.
                timeLayout.setVisibility(View.VISIBLE);
                daysLayout.setVisibility(View.GONE);

                highlightView(startView);
                clearHighlight(endView);
                clearHighlight(daysView);
                // selectedField is set before the sync, so later changes from the picker go to the
                // start fields.
                selectedField = 0;
                updateStartPreview(true);
            }
        });

        // Initial sync puts the start time into the picker, because start is the default tab. This
        // needs timePicker and startView to be set, and endView is not touched.
        updateStartPreview(true);
        highlightView(startView);

        this.endView = rootView.findViewById(R.id.txt_end);
        final TextView endTitleTextView = this.endView.findViewById(R.id.txt);
        endTitleTextView.setText(R.string.end_time);
        clearHighlight(this.endView);
        this.endView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                timeLayout.setVisibility(View.VISIBLE);
                daysLayout.setVisibility(View.GONE);

                highlightView(endView);
                clearHighlight(startView);
                clearHighlight(daysView);
                selectedField = 1;
                updateEndPreview(true);
            }
        });

        // Passing false fills in only the end preview text and leaves the picker on the start
        // time. It still reattaches the time listener.
        updateEndPreview(false);

        this.timePicker.setOnTimeChangedListener(this.timeChangeListener);

        this.daysView = rootView.findViewById(R.id.txt_days);
        final TextView daysTitleTextView = this.daysView.findViewById(R.id.txt);
        daysTitleTextView.setText(R.string.days);
        clearHighlight(this.daysView);
        this.daysView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                timeLayout.setVisibility(View.GONE);
                daysLayout.setVisibility(View.VISIBLE);

                highlightView(daysView);
                clearHighlight(startView);
                clearHighlight(endView);
                // While days are shown the picker is hidden, so it cannot report time changes.
                selectedField = 2;
            }
        });

        // The tab click handlers above read daysLayout only when clicked, and by then this
        // assignment has run.
        this.daysLayout = rootView.findViewById(R.id.lyt_days);

        View monView = rootView.findViewById(R.id.mon);
        TextView txtView = monView.findViewById(R.id.txt);
        txtView.setText(R.string.mon);
        monView.setOnClickListener(this.dayToggleListener);
        CompoundButton chkBtn = monView.findViewById(R.id.chk);
        // Each row's checkbox mirrors one bit of the mask. For example, days = 0x15 checks Monday
        // (0x01), Wednesday (0x04) and Friday (0x10).
        chkBtn.setChecked((this.days & 0x01) == 0x01);

        View tueView = rootView.findViewById(R.id.tue);
        txtView = tueView.findViewById(R.id.txt);
        txtView.setText(R.string.tue);
        tueView.setOnClickListener(this.dayToggleListener);
        chkBtn = tueView.findViewById(R.id.chk);
        chkBtn.setChecked((this.days & 0x02) == 0x02);

        View wedView = rootView.findViewById(R.id.wed);
        txtView = wedView.findViewById(R.id.txt);
        txtView.setText(R.string.wed);
        wedView.setOnClickListener(this.dayToggleListener);
        chkBtn = wedView.findViewById(R.id.chk);
        chkBtn.setChecked((this.days & 0x04) == 0x04);

        View thuView = rootView.findViewById(R.id.thu);
        txtView = thuView.findViewById(R.id.txt);
        txtView.setText(R.string.thu);
        thuView.setOnClickListener(this.dayToggleListener);
        chkBtn = thuView.findViewById(R.id.chk);
        chkBtn.setChecked((this.days & 0x08) == 0x08);

        View friView = rootView.findViewById(R.id.fri);
        txtView = friView.findViewById(R.id.txt);
        txtView.setText(R.string.fri);
        friView.setOnClickListener(this.dayToggleListener);
        chkBtn = friView.findViewById(R.id.chk);
        chkBtn.setChecked((this.days & 0x10) == 0x10);

        View satView = rootView.findViewById(R.id.sat);
        txtView = satView.findViewById(R.id.txt);
        txtView.setText(R.string.sat);
        satView.setOnClickListener(this.dayToggleListener);
        chkBtn = satView.findViewById(R.id.chk);
        chkBtn.setChecked((this.days & 0x20) == 0x20);

        View sunView = rootView.findViewById(R.id.sun);
        txtView = sunView.findViewById(R.id.txt);
        txtView.setText(R.string.sun);
        sunView.setOnClickListener(this.dayToggleListener);
        chkBtn = sunView.findViewById(R.id.chk);
        chkBtn.setChecked((this.days & 0x40) == 0x40);

        Button cancelBtn = rootView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without a listener the dialog logs and dismisses itself. With a listener, both
                // cancelling and dismissing are left to the listener.
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(TimeRangeDialog.this);
                }
            }
        });

        Button saveBtn = rootView.findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener == null) {
                    Log.e(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Passes the values as edited so far. When a listener is set, the dialog does
                    // not dismiss itself here.
                    listener.onSave(TimeRangeDialog.this, startHour, startMinute, endHour, endMinute, days);
                }
            }
        });

        return rootView;
    }

    /**
     * Detaches the time listener so this programmatic change is not reported back through
     * onTimeChosen. The caller must reattach it, as update*Preview does at its end.
     */
    private void setPickerHour(TimePicker tp, int value) {
        tp.setOnTimeChangedListener(null);
        // setHour and getHour exist from API 23 (M); older releases use setCurrentHour and
        // getCurrentHour instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tp.setCurrentHour(value);
        } else {
            tp.setHour(value);
        }
    }

    private void setPickerMinute(TimePicker tp, int value) {
        tp.setOnTimeChangedListener(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tp.setCurrentMinute(value);
        } else {
            tp.setMinute(value);
        }
    }

    private void highlightView(View view) {
        Activity a = getActivity();
        view.setBackgroundColor(AppHelper.getAccentColor(a));
    }

    private void clearHighlight(View view) {
        view.setBackgroundColor(0);
    }

    /**
     * Writes the start time into its preview row and, when synch is true, moves the picker to that
     * time. It always ends by reattaching timeChangeListener, which setPickerHour and
     * setPickerMinute leave detached.
     */
    private void updateStartPreview(boolean synch) {
        // Zero-padded HH:mm, so startHour 7 with startMinute 5 shows 07:05.
        String timeString = String.format(Locale.getDefault(), "%02d:%02d", this.startHour, this.startMinute);
        TextView txtView = this.startView.findViewById(R.id.txt_preview);
        txtView.setText(timeString);

        if (synch) {
            int currentHour, currentMinute;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                currentMinute = this.timePicker.getCurrentMinute();
                currentHour = this.timePicker.getCurrentHour();
            } else {
                currentMinute = this.timePicker.getMinute();
                currentHour = this.timePicker.getHour();
            }

            // Only the parts that differ are set, so when the picker already matches, the listener
            // is never detached.
            if (currentMinute != this.startMinute) {
                setPickerMinute(this.timePicker, this.startMinute);
            }
            if (currentHour != this.startHour) {
                setPickerHour(this.timePicker, this.startHour);
            }
        }

        this.timePicker.setOnTimeChangedListener(this.timeChangeListener);
    }

    /**
     * Same steps as updateStartPreview, applied to the end fields and the end preview row.
     */
    private void updateEndPreview(boolean synch) {
        String timeString = String.format(Locale.getDefault(), "%02d:%02d", this.endHour, this.endMinute);
        TextView txtView = this.endView.findViewById(R.id.txt_preview);
        txtView.setText(timeString);

        if (synch) {
            int currentHour, currentMinute;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                currentMinute = this.timePicker.getCurrentMinute();
                currentHour = this.timePicker.getCurrentHour();
            } else {
                currentMinute = this.timePicker.getMinute();
                currentHour = this.timePicker.getHour();
            }

            if (currentMinute != this.endMinute) {
                setPickerMinute(this.timePicker, this.endMinute);
            }
            if (currentHour != this.endHour) {
                setPickerHour(this.timePicker, this.endHour);
            }
        }

        this.timePicker.setOnTimeChangedListener(this.timeChangeListener);
    }

    /**
     * Runs only from picker callbacks, and passes false so the value is not pushed back into the
     * picker that just reported it. Any selectedField other than 0 writes to the end fields.
     */
    private void onTimeChosen(int hourOfDay, int minute) {
        if (this.selectedField == 0) {
            this.startHour = hourOfDay;
            this.startMinute = minute;
            updateStartPreview(false);
        } else {
            this.endHour = hourOfDay;
            this.endMinute = minute;
            updateEndPreview(false);
        }
    }

    private class TimeChangeListener implements TimePicker.OnTimeChangedListener {
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            onTimeChosen(hourOfDay, minute);
        }
    }

    private class DayToggleListener implements View.OnClickListener {
        public void onClick(View view) {
            CompoundButton chkBtn = view.findViewById(R.id.chk);
            // A click on the row, not on the checkbox, drives the toggle. The new state is the
            // inverse of the current one; it is set by hand and then copied into the mask.
            boolean isChecked = !chkBtn.isChecked();
            chkBtn.setChecked(isChecked);

            // A view id outside the seven days flips its checkbox but leaves days unchanged.
            int id = view.getId();
            if (id == R.id.mon) {
                toggleDay(isChecked, 0x01);
            } else if (id == R.id.tue) {
                toggleDay(isChecked, 0x02);
            } else if (id == R.id.wed) {
                toggleDay(isChecked, 0x04);
            } else if (id == R.id.thu) {
                toggleDay(isChecked, 0x08);
            } else if (id == R.id.fri) {
                toggleDay(isChecked, 0x10);
            } else if (id == R.id.sat) {
                toggleDay(isChecked, 0x20);
            } else if (id == R.id.sun) {
                toggleDay(isChecked, 0x40);
            }
        }

        /**
         * Sets or clears one bit. With days 0x15, unchecking Wednesday gives 0x15 & ~0x04 = 0x11;
         * setting a bit that is already set leaves the mask as it was.
         */
        private void toggleDay(boolean isChecked, int mask) {
            if (isChecked) {
                days = days | mask;
            } else {
                days = days & ~mask;
            }
        }
    }

    /**
     * Receives the dialog's result. When a listener is set, the dialog never dismisses itself on
     * save or cancel, so implementers must dismiss it.
     */
    public interface Listener {
        void onCancel(DialogFragment dlg);
        void onSave(DialogFragment dlg, int startHour, int startMinute, int endHour, int endMinute, int days);
    }
}
