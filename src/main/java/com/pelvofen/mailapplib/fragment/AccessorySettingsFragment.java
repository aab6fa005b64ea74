/*
 * Builds a settings list for accessory notifications by merging standalone row views and a
 * one-item adapter into a single list adapter. The rows, in order, are a spacer, a header, the
 * accessory checkbox row, the master switch row, the configure row and a closing spacer.
 * onActivityCreated builds them and attaches the adapter, and onResume refreshes the master switch
 * adapter and the configure row's preview text. Taps are routed by view id to handlers that flip a
 * checkbox and write the matching shared preference. Turning the master switch on goes through a
 * confirmation dialog.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.provider.MailProvider.WearableDevices.WearableDeviceNames;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.adapter.AnimatedListAdapter;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.R;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class AccessorySettingsFragment extends android.support.v4.app.ListFragment {
    private static final String TAG = "AccessorySettingsFragment";
    /**
     * Static, so it is shared by every instance of this fragment; onCreate assigns it, and every
     * other method that reads preferences depends on that.
     */
    private static SharedPreferences prefs;
    private View accessoryRow;
    private AlertDialog dialog;
    private View masterSwitchRow;
    /**
     * Kept so onResume can refill it when the fragment comes back into view.
     */
    private MasterSwitchAdapter masterSwitchAdapter;
    private com.commonsware.cwac.merge.MergeAdapter sectionAdapter;

    /**
     * Guards buildRows so the rows are added to the merged adapter only once for this instance,
     * even if onActivityCreated runs again.
     */
    private boolean rowsBuilt = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sectionAdapter = new com.commonsware.cwac.merge.MergeAdapter();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        assert ab != null;
        ab.setSubtitle(R.string.old_smartwatches);
        getListView().setSelector(android.R.color.transparent);

        buildRows();
        setListAdapter(sectionAdapter);
        getListView().forceLayout();
    }

    private void buildRows() {
        if (rowsBuilt) {
            return;
        }
        rowsBuilt = true;
        addMasterSwitchRow();
        sectionAdapter.addView(RowViews.createSpaceRow(getActivity()));
    }

    @Override
    public void onResume() {
        // True only when the accessory checkbox preference is on and the stored accessory id
        // equals 7. The refill call receives the negation of this, so it gets true in every other
        // case.
        boolean toqAccessorySelected = prefs.getBoolean("show_accessory", false)
                && prefs.getInt("current_accessory", -1) == 7;

        if (masterSwitchAdapter != null) {
            masterSwitchAdapter.refill(!toqAccessorySelected, false);
        }

        int accessoryId = prefs.getInt("current_accessory", -1);
        // -1 is the default meaning no accessory is stored, and in that case the preview keeps
        // whatever text it already shows. The device name comes from WearableDeviceNames as a
        // string resource id, which getString resolves.
        if (accessoryId != -1) {
            String accessoryName = getString(WearableDeviceNames.getDeviceName(accessoryId));
            TextView configureAccessoriesAccessoryName = (TextView) sectionAdapter.a(R.id.configure_accessories).findViewById(R.id.txt_preview);
            configureAccessoriesAccessoryName.setText(accessoryName);
        }

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goBack() {
        getActivity().finish();
    }

    /**
     * The accessory row must be added before the master switch adapter, and that before the
     * configure row, because this order is the order shown on screen.
     */
    private void addMasterSwitchRow() {
        sectionAdapter.addView(RowViews.createSpaceRow(getActivity()));
        sectionAdapter.addView(RowViews.createHeaderView(getActivity(), R.string.accessory_notifications));

        // accessory row
        addAccessoryRow();

        boolean toqAccessorySelected = prefs.getBoolean("show_accessory", false)
                && prefs.getInt("current_accessory", -1) == 7;

        // Starts from an empty list with capacity 1. Its contents come only from refill, here and
        // again in onResume.
        masterSwitchAdapter = new MasterSwitchAdapter(getActivity(), new ArrayList<Integer>(1));
        masterSwitchAdapter.refill(!toqAccessorySelected, false);
        sectionAdapter.addAdapter(masterSwitchAdapter);

        addConfigureRow();
    }

    private void addConfigureRow() {
        int accessoryHintId = R.string.hint_configure_accessories;
        int accessoryId = prefs.getInt("current_accessory", -1);
        String accessoryName;
        // With no stored accessory the preview shows an empty string rather than a device name.
        if (accessoryId != -1) {
            accessoryName = getString(WearableDeviceNames.getDeviceName(accessoryId));
        } else {
            // todo add message that no device is selected?
            accessoryName = "";
        }
        View row = RowViews.createTextPreviewRow(getActivity(), R.string.configure, accessoryName, accessoryHintId);
        // The id is set before the row is added, so onListItemClick and onResume can find this row
        // by R.id.configure_accessories.
        row.setId(R.id.configure_accessories);
        sectionAdapter.addView(row, true);
    }

    private void addAccessoryRow() {
        int msgId = R.string.hint_accessories;
        accessoryRow = createRow(getActivity(), R.string.smartwatch_or_accessory, msgId);
        // onListItemClick depends on this id to route taps to toggleAccessory.
        accessoryRow.setId(R.id.accessory);
        sectionAdapter.addView(accessoryRow, true);
        CompoundButton chk = (CompoundButton) accessoryRow.findViewById(R.id.chk);
        chk.setChecked(prefs.getBoolean("show_accessory", false));
    }

    /**
     * Inflates the checkbox row layout with the list view as parent, only to get its layout
     * params; the row is not attached. Passing -1 as hintTextId leaves the hint view untouched, so
     * it keeps the visibility set in the layout.
     */
    private View createRow(Context context, int msgTextId, int hintTextId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_accessory_checkbox, getListView(), false);
        TextView txtMessage = (TextView) view.findViewById(R.id.txt);
        txtMessage.setText(msgTextId);
        if (hintTextId != -1) {
            TextView txtHint = (TextView) view.findViewById(R.id.txt_hint);
            txtHint.setText(hintTextId);
            txtHint.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows are told apart only by the ids given when they were created. Any other id fails the
        // Assert call, which throws.
        long rowId = v.getId();
        if (rowId == R.id.accessory) {
            toggleAccessory();
        } else if (rowId == R.id.master_switch) {
            toggleMasterSwitch();
        } else if (rowId == R.id.configure_accessories) {
            openConfigureAccessories();
        } else {
            Assert.assertTrue(false);
        }
    }

    /**
     * Toggle the checkbox
     */
    private void toggleAccessory() {
        CompoundButton chk = (CompoundButton) this.accessoryRow.findViewById(R.id.chk);
        // The new state is the inverse of what the checkbox shows now. The preference is the value
        // written, and the checkbox is set to match only at the end.
        boolean isChecked = !chk.isChecked();
        if (isChecked) {
            // When turning on with accessory id 7 stored, system tray notifications are forced on
            // if they were off. The tray preference defaults to true when unset.
            boolean toqAccessorySelected = prefs.getInt("current_accessory", -1) == 7;
            boolean systemTrayEnabled = prefs.getBoolean("show_system_tray_notifications", true);
            if (toqAccessorySelected && !systemTrayEnabled) {
                prefs.edit().putBoolean("show_system_tray_notifications", true).apply();
            }
        }
        prefs.edit().putBoolean("show_accessory", isChecked).apply();

        // The info dialog and the ensureToqInstalled check run only when switching on; switching
        // off just stores false.
        if (isChecked) {
            // Show information notice
            AppHelper.createInfoDialog(getActivity(), getString(R.string.information), getString(R.string.accessory_information));

            Context context = getActivity().getApplicationContext();
            AppHelper.ensureToqInstalled(context);
        }
        chk.setChecked(isChecked);
    }

    private void toggleMasterSwitch() {
        // masterSwitchRow is the row most recently built by MasterSwitchAdapter.getView. This
        // handler therefore relies on the list having drawn that row at least once.
        CompoundButton chk = (CompoundButton) this.masterSwitchRow.findViewById(R.id.chk);
        boolean isChecked = !chk.isChecked();
        // Turning off takes effect at once. Turning on only shows the dialog, and the preference
        // and checkbox change only from its OK button.
        if (!isChecked) {
            prefs.edit().putBoolean("master_switch", isChecked).apply();
            chk.setChecked(isChecked);
        } else {
            // warn user
            showMasterSwitchDialog(getActivity(), getString(R.string.information), getString(R.string.master_switch_information));
        }
    }

    private void showMasterSwitchDialog(Activity activity, String title, String msg) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // This local dialog shadows the field of the same name, which the OK handler clears
        // explicitly through AccessorySettingsFragment.this.
        AlertDialog dialog = builder.create();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In the lite build OK shows a toast and leaves master_switch unchanged, so the
                // checkbox stays off.
                if (AppConstants.liteVersion) {
                    IntentHelper.showToast(getActivity(), getString(R.string.disabled_lite), Toast.LENGTH_LONG);
                } else {
                    prefs.edit().putBoolean("master_switch", true).apply();
                    CompoundButton chk = (CompoundButton) masterSwitchRow.findViewById(R.id.chk);
                    chk.setChecked(true);
                }
                dialog.dismiss();
                AccessorySettingsFragment.this.dialog = null;
            }
        });
        dialog.show();
    }

    private void openConfigureAccessories() {
        Bundle extras = new Bundle();
        // Tells ConfigureAccessoriesActivity to show the currently stored accessory.
        extras.putBoolean("show_current_accessory", true);
        IntentHelper.startActivityWithExtras(getActivity(), ConfigureAccessoriesActivity.class, extras);
    }

    /**
     * If dismiss throws, the exception is printed and the field keeps its reference.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the master switch row through a one-item animated adapter. Each getView call builds
     * a fresh row, ignoring convertView, and reassigns masterSwitchRow as a side effect.
     */
    class MasterSwitchAdapter extends AnimatedListAdapter<Integer> {

        public MasterSwitchAdapter(Context context, List<Integer> list) {
            super(context, list, 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = createMasterSwitchRow();
            // The superclass gets the new row so it can apply its own handling before the row is
            // returned.
            super.getView(position, convertView, parent);
            return convertView;
        }

        private View createMasterSwitchRow() {
            int msgId = R.string.master_switch;
            int hintId = R.string.hint_master_switch;
            masterSwitchRow = AppHelper.RowViews.createToggleRow(getActivity(), msgId, hintId);
            masterSwitchRow.setId(R.id.master_switch);
            CompoundButton checkbox = (CompoundButton) masterSwitchRow.findViewById(R.id.chk);
            // The checkbox reflects the stored preference on every build and defaults to off.
            checkbox.setChecked(prefs.getBoolean("master_switch", false));
            return masterSwitchRow;
        }
    }
}
