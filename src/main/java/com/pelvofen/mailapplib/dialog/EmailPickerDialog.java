/*
 * Lets the user pick one email address of a contact. It loads the contact's address rows from the
 * contacts provider with a CursorLoader and shows them in a list. The contact is given by the
 * "contact_id" int argument, read in onCreate. The list view and adapter are set up in
 * onCreateView, and the loader is started in onActivityCreated, whose callbacks are this class.
 * When the load finishes, zero rows produce a toast and a null address, one row is returned at
 * once, and several rows fill the list so that a tap returns the chosen address. All results go to
 * the EmailPickerListener.
 */
package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class EmailPickerDialog extends AdDialogFragment implements
        android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    @SuppressWarnings("unused")
    private static final String TAG = "EmailPickerDialog";
    /**
     * A null projection makes the query return every column, which includes the Email.DATA column
     * that the adapter and the click handler read.
     */
    private static final String[] PROJECTION = null;
    /**
     * The loader is registered in the activity's loader manager under this class-wide id. Every
     * instance of the dialog therefore shares one loader slot, which is why onActivityCreated
     * restarts an existing loader instead of reusing its old result.
     */
    private static final int LOADER_ID = EmailPickerDialog.class.hashCode();

    public interface EmailPickerListener {
        public void onEmailSelected(DialogFragment dialog, String emailAddress);

        public void onCancel(DialogFragment dialog);
    }

    private EmailAdapter adapter;
    private EmailPickerListener listener;
    private int contactId;
    private ListView listView;
    /**
     * Last cursor delivered by the loader. The list is read through the adapter's cursor, not
     * through this field.
     */
    private Cursor cursor = null;

    /**
     * Binds each row of the address cursor to a row_text layout, showing the address from the
     * Email.DATA column in its txt view.
     */
    public class EmailAdapter extends CursorAdapter {

        public EmailAdapter(Context ctx) {
            // Starts with no cursor and flags 0. Rows appear only when onLoadFinished swaps a
            // cursor in with several results.
            super(ctx, null, 0);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            TextView tv = (TextView) v.findViewById(R.id.txt);
            tv.setText(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA)));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.row_text, parent, false);
        }

    }

    public static EmailPickerDialog newInstance(EmailPickerListener listener) {
        EmailPickerDialog frag = new EmailPickerDialog();
        frag.listener = listener;
        return frag;
    }

    public void setListener(EmailPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, 0);

        // Read the contact id from the arguments.
        Bundle args = getArguments();
        // Requires arguments to be set before the dialog is created; a missing contact_id key
        // reads as 0.
        contactId = args.getInt("contact_id");
        adapter = new EmailAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_list, container, false);

        getDialog().setTitle(R.string.dialog_account_title);

        // Get the listview and set its content
        listView = (ListView) v.findViewById(R.id.lst);
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the adapter's cursor to the tapped row and returns that row's address. The
                // listener is checked before the cursor is touched, so without a listener a tap
                // does nothing.
                Cursor c = adapter.getCursor();
                if (c != null && listener != null) {
                    c.moveToPosition(position);

                    String email = c.getString(c.getColumnIndex(CommonDataKinds.Email.DATA));
                    if (listener != null)
                        listener.onEmailSelected(EmailPickerDialog.this, email);

                    // Clears the stored cursor reference after a selection. The adapter still
                    // holds the cursor.
                    cursor = null;
                }
            }
        });

        // Cancel button.
        Button button = (Button) v.findViewById(R.id.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(EmailPickerDialog.this);
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is attached here, before the loader starts, so a result with several rows
        // has a list to fill.
        listView.setAdapter(adapter);

        android.support.v4.app.LoaderManager lm = getActivity().getSupportLoaderManager();
        android.support.v4.content.Loader<Cursor> loader = lm.getLoader(LOADER_ID);
        // initLoader creates the loader the first time. If a loader from an earlier instance is
        // still registered, restartLoader discards its old result and queries again through
        // onCreateLoader, using this instance's contactId and callbacks.
        if (loader == null) {
            lm.initLoader(LOADER_ID, null, this);
        } else {
            lm.restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The loader lives in the activity's loader manager and outlives the dialog, so it is
            // stopped here. If the activity is gone or no loader exists, the exception is printed
            // and destruction goes on.
            getActivity().getSupportLoaderManager().getLoader(LOADER_ID).stopLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");

        // Selects the Email rows whose CONTACT_ID equals contactId, passed as a bound argument,
        // with the default sort order.
        return new android.support.v4.content.CursorLoader(getActivity(),
                Email.CONTENT_URI,
                PROJECTION,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                new String[] {
                        Integer.toString(contactId)
                }, null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        // A result that arrives after the fragment has detached is ignored.
        if (getActivity() == null)
            return;

        this.cursor = cursor;
        // A null, closed or empty cursor means no address. The user sees a toast, and the listener
        // is called with a null address so that it can close the dialog.
        if ((cursor == null) || (cursor.isClosed()) || (cursor.getCount() == 0)) {
            // Toast a message saying there are no emails for this contact.
            IntentHelper.showToast(getActivity(),
                    getString(R.string.no_email_address),
                    Toast.LENGTH_LONG);
            listener.onEmailSelected(this, null);
        } else if (cursor.getCount() == 1) {
            // If there is only one email address, there is no point letting the
            // user choose; return the only email here.
            cursor.moveToFirst();
            // With exactly one row the list is skipped: the cursor is moved to that row and its
            // address is passed straight to the listener.
            String email = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA));
            listener.onEmailSelected(this, email);
        } else {
            // With two or more rows the adapter takes the cursor and the user picks from the list.
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        // The cursor is taken out of the adapter before the dialog is dismissed. A failure in
        // dismiss, for example when no dialog exists anymore, is printed and swallowed.
        adapter.swapCursor(null);

        try {
            getDialog().dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
