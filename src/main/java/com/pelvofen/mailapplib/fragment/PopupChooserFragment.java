/*
 * Shows the popups from MailProvider.popupUri as radio-button rows, loaded through a CursorLoader
 * into a CursorAdapter. The active popup's id is kept as "active_popup_id" in the default shared
 * preferences. Tapping a radio button only changes that id; tapping a row changes it and opens
 * PopupEditorActivity for that popup. A contextual action mode deletes the ids held in checkedIds
 * from the account, folder and ews tables, then broadcasts the start action to
 * MailAppServiceStarter.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Extras;
import com.pelvofen.mailapplib.activity.PopupEditorActivity;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import java.util.Hashtable;
import java.util.Set;

public class PopupChooserFragment extends android.support.v4.app.ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "PopupChooserFragment";
    // This is the Adapter being used to display the list's data.
    private PopupListAdapter popupAdapter;
    // The loader's unique id.
    private static final int loaderId = PopupChooserFragment.class.hashCode();
    private TextView emptyView;
    private View rootView;
    private ActionMode actionMode;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        popupAdapter = new PopupListAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        rootView = inflater.inflate(R.layout.list, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();

        assert actionBar != null;

        actionBar.setSubtitle(R.string.choose_popup);

        getListView().setSelector(android.R.color.transparent);
        // Add spacer rows above and below the list
        getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);
        getListView().addFooterView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);

        // Set the adapter on the list
        setListAdapter(popupAdapter);

        // The empty text stays shown with the list hidden until onLoadFinished reports at least
        // one row.
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.no_accounts);

        getListView().setVisibility(View.GONE);

        // Creates the loader which will provide data to the list
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menuItems, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeActivity();
            return true;
        } else if (id == R.id.menu_add) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void closeActivity() {
        getActivity().finish();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header views are not part of the cursor
        position -= l.getHeaderViewsCount();

        String defaultActId;
        Cursor cursor = popupAdapter.getCursor();
        cursor.moveToPosition(position);
        // _id is read as a String and parsed for the preference; a non-numeric value would throw
        // NumberFormatException.
        defaultActId = cursor.getString(cursor.getColumnIndex("_id"));

        Bundle bundle = new Bundle();
        bundle.putString(Extras.ExtraKeys.ID, defaultActId);
        // The active id is saved before the editor starts, and notifyDataSetChanged rebinds the
        // rows so the radio buttons follow it.
        prefs.edit().putInt("active_popup_id", Integer.parseInt(defaultActId)).apply();
        popupAdapter.notifyDataSetChanged();

        IntentHelper.startActivityWithExtras(getActivity(), PopupEditorActivity.class, bundle);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");

        // Null projection, selection, arguments and sort order: every column of every popup row,
        // in the provider's default order.
        return new android.support.v4.content.CursorLoader(getActivity(),
                MailProvider.popupUri,
                null,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");

        // The loader owns the cursors; swapCursor hands the old one back without closing it.
        popupAdapter.swapCursor(data);
        // A null or empty cursor shows the no_accounts text instead of the list.
        if (data == null || data.getCount() <= 0) {
            getListView().setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            getListView().setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        // The adapter drops its cursor reference here so it never reads a cursor the loader is
        // closing.
        popupAdapter.swapCursor(null);
    }

    public class PopupListAdapter
            extends CursorAdapter {
        final RadioClickListener clickListener = new RadioClickListener();

        PopupListAdapter(Context context) {
            // Flags 0 register no content observer and do no requery; fresh data comes only from
            // the loader.
            super(context, null, 0); // no flags: no auto requery
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // When no id has been saved yet, AppConstants.DEFAULT_POPUP_ID is compared instead, so
            // that popup shows as selected at first.
            boolean checked = prefs.getInt("active_popup_id", AppConstants.DEFAULT_POPUP_ID) == id;

            RadioButton radioButton = (RadioButton) row.findViewById(R.id.rbn);
            radioButton.setChecked(checked);
            // The tag carries the row's popup id to the listener, so one listener instance serves
            // every row.
            radioButton.setTag(id);
            radioButton.setOnClickListener(clickListener);

            TextView textView = (TextView) row.findViewById(R.id.txt);

            String desc = cursor.getString(cursor.getColumnIndex("desc"));
            textView.setText(desc);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.row_radio_text_preview_layout, parent, false);
        }

        private class RadioClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The tag was set as an int in bindView, so it unboxes back to the popup id.
                Integer id = (Integer) ((RadioButton) v).getTag();
                prefs.edit().putInt("active_popup_id", id).apply();
                popupAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Keyed by popup id. deleteSelectedPopups reads its keys, and onDestroyActionMode empties
         * it.
         */
        public final Hashtable<Integer, Integer> checkedIds = new Hashtable<>();
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.context_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // The field is cleared only if it still refers to the mode being destroyed, so a newer
            // mode already stored there is kept.
            if (PopupChooserFragment.this.actionMode == actionMode)
                PopupChooserFragment.this.actionMode = null;
            popupAdapter.checkedIds.clear();
            popupAdapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelectedPopups();
                return true;
            } else {
                actionMode.finish();
                return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            popupAdapter.notifyDataSetChanged();
            // Returning false tells the framework the menu was not changed; the call only rebinds
            // the rows.
            return false;
        }

        private void deleteSelectedPopups() {
            // For each id, deletes the account row with that _id, the folder rows with that
            // account_id and the ews row with that _id. A count of zero is logged but the loop
            // carries on, and the ews result is not checked.
            Set<Integer> ids = popupAdapter.checkedIds.keySet();
            if (ids.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            for (Integer id : ids) {
                ContentResolver cr = getActivity().getContentResolver();
                int deleted = cr.delete(MailProvider.accountUri, "_id=?", new String[]{Integer.toString(id)});
                if (deleted <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                deleted = cr.delete(MailProvider.folderUri, "account_id=?", new String[]{Integer.toString(id)});
                if (deleted <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                cr.delete(MailProvider.ewsUri, "_id=?", new String[]{Integer.toString(id)});
            }
            IntentHelper.showToast(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT);
            actionMode.finish();

            // Notify the service starter of the change
            Intent intent = new Intent();
            intent.setAction(AppConstants.actionStart);
            ComponentName serviceName = new ComponentName(getActivity(), MailAppServiceStarter.class);
            intent.setComponent(serviceName);
            getActivity().sendBroadcast(intent);
        }
    };
}
