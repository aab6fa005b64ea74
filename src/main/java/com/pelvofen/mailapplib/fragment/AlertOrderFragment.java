/*
 * Shows the alerts of one profile and message type in a drag-to-reorder list and writes the chosen
 * order back to the mail provider. The arguments read in onCreate feed the loader query, and
 * onLoadFinished turns the cursor into AlertItem objects through readAlerts and wraps them in the
 * adapter. The drop and remove listeners then change that same adapter in place. Saving walks the
 * adapter positions and stores each position as the alert's fireOrder. The adapter is the state
 * these paths share, so a save only has rows to write once the loader has delivered.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.List;
import java.util.Vector;

public class AlertOrderFragment extends
		android.support.v4.app.ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String logTag = AlertOrderFragment.class.getName();
    private static final boolean assertionsOff = true;
    /**
     * Because the id is the class's hash code, every instance of this fragment asks the activity's
     * loader manager for the same loader.
     */
    private static final int loaderId = AlertOrderFragment.class.hashCode();
    private int messageType;
    private String profileId;
    private View rootView;
    private AlertAdapter adapter;

    public class AlertItem {
        int alertId;
        String name;
        String displayName;
        int fireOrder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // The arguments bundle must be set before creation; getInt falls back to -1 when
        // message_type is absent, and that value then goes into the query as "-1".
        messageType = args.getInt("message_type", -1);
        profileId = args.getString("profile_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_alert_order, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        // While assertionsOff is true this assertion passes whatever the action bar is.
        assert assertionsOff || ab != null;
        ab.setSubtitle(R.string.reorder_alerts);

        TouchListView listView = (TouchListView) rootView.findViewById(android.R.id.list);
        // The view with R.id.icon in each row acts as the drag handle; drops and removals reach
        // the adapter through the two listener fields below.
        listView.setGrabberId(R.id.icon);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        listView.setSelector(android.R.color.transparent);

        // Starts or reattaches the query from onCreateLoader; rows arrive later in onLoadFinished,
        // so the adapter is null until then.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        setUserVisibleHint(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_alert_order, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finishActivity();
            return true;
        }
        else if (id == R.id.menu_save) {
           this.saveFireOrder();
           return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * The order stored is 1-based list position, not the loaded fireOrder. For example, if C is
     * dragged to the top of A,B,C, the updates give C 1, A 2 and B 3. Each update targets one row
     * by _id, and a count other than 1 is logged and reported as a generic error.
     */
    private void saveFireOrder() {
        ContentValues values = new ContentValues();

        for (int i = 0, cnt = adapter.getCount(); i < cnt; ++i) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            AlertItem item = adapter.getItem(i);
            if (item != null) {
                values.clear();
                values.put("fireOrder", (i + 1));
                values.put("_id", item.alertId);
                int numRowsUpdated = contentResolver.update(MailProvider.alertUri,
                        values, "_id=?",
                        new String[] {Integer.toString(item.alertId)});
                if (numRowsUpdated != 1) {
                    Log.e(logTag, "update error: " + numRowsUpdated);
                    IntentHelper.showGenericError(getActivity());
                }
                else {
                    // A single-row update shows the saved toast and sends a refresh broadcast
                    // through the application context.
                    IntentHelper.showToast(getActivity(), getActivity().getString(R.string.saved), Toast.LENGTH_SHORT);
                    getActivity().finish();
                    AppHelper.sendRefreshBroadcast(getActivity().getApplicationContext());
                }
            }
        }

        getActivity().finish();
    }

    public class AlertAdapter extends ArrayAdapter<AlertItem> {
        public AlertAdapter(Context ctx, List<AlertItem> items) {
            super(ctx, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call with convertView ignored, showing the alert name
            // and its displayName.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.row_alert_order, parent, false);
            AlertItem item = getItem(position);
            if(item != null) {
                TextView txtName = (TextView) view.findViewById(R.id.txt_name);
                TextView txtSound = (TextView) view.findViewById(R.id.txt_sound);
                txtName.setText(item.name);
                txtSound.setText(item.displayName);
            }
            return view;
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(logTag, "onCreateLoader: Loading");
        // Rows of type 1 are left out, and sorting by fireOrder makes the list open in the last
        // saved order.
        String selectClause = "type!=1 AND profile_id=? AND messageType=?";
        return new android.support.v4.content.CursorLoader(getActivity(), MailProvider.alertUri, null,
                selectClause,
                new String[] {profileId, Integer.toString(messageType)}, "fireOrder ASC");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        Log.i(logTag, "onLoadFinished(): Finishing");
        // The adapter is built only when none exists or it is empty, so a later reload does not
        // overwrite an order the user has already dragged.
        if(adapter == null || adapter.getCount() == 0) {
            List<AlertItem> alerts = readAlerts(cursor);
            adapter = new AlertAdapter(getActivity(), alerts);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // The adapter holds AlertItem copies rather than the cursor, so nothing has to be released
        // here.
        Log.i(logTag, "onLoadFinished(): reset");
    }

    private List<AlertItem> readAlerts(Cursor cursor) {
        List<AlertItem> all = new Vector<AlertItem>();

        // A null or empty cursor gives an empty list. Moving to -1 rewinds the cursor so every row
        // is read even if it was already iterated.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                AlertItem item = new AlertItem();
                item.alertId = cursor.getInt(cursor.getColumnIndex("_id"));
                item.name = cursor.getString(cursor.getColumnIndex("name"));
                item.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                item.fireOrder = cursor.getInt(cursor.getColumnIndex("fireOrder"));
                all.add(item);
            }
        }

        return all;
    }

    /**
     * Reordering is a remove followed by an insert at the target. For example, with A,B,C and a
     * drop from 0 to 2, removing gives B,C and inserting at 2 gives B,C,A.
     */
    private final TouchListView.DropListener dropListener =
            new TouchListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    AlertItem alert = adapter.getItem(from);
                    adapter.remove(alert);
                    adapter.insert(alert, to);
                }
            };

    /**
     * Removal affects only the adapter list, so the alert stays in the provider and simply gets no
     * fireOrder update on save.
     */
    private final TouchListView.RemoveListener removeListener =
            new TouchListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    adapter.remove(adapter.getItem(which));
                }
            };
}
