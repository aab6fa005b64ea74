/*
 * Lists the legal document titles from the R.array.legal resource under one spacer header row. A
 * tap subtracts the header count and maps positions 0 to 2 to bundled HTML assets, which it opens
 * in WebActivity through a "url" extra. The home action finishes the host activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.WebActivity;

public class LegalFragment extends ListFragment {
    @SuppressWarnings("unused")
    private static final String TAG = LegalFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(R.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The host must be an AppCompatActivity; the assert runs only when assertions are enabled.
        assert actionBar != null;

        actionBar.setTitle(R.string.legal);
        getListView().setSelector(android.R.color.transparent);

        // Insert an extra space in the list view
        getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);

        String[] values = getResources().getStringArray(R.array.legal);
        setListAdapter(new LegalAdapter(getActivity(), values));

        // Enable the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu aMenu) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
        case android.R.id.home:
            finishActivity();
            break;
        default:
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    private void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Offset listview position to get cursor position
        int listViewPadding = l.getHeaderViewsCount();
        // With one header, a tap at list position 2 becomes index 1, the terms of service.
        int cursorPosition = position - listViewPadding;

        String assetPath = null;

        switch (cursorPosition) {
        case 0:
            assetPath = "file:///android_asset/copyright.html";
            break;
        case 1:
            assetPath = "file:///android_asset/terms_of_service.html";
            break;
        case 2:
            assetPath = "file:///android_asset/privacy_policy.html";
            break;
        // Any position outside 0 to 2, such as extra array entries, opens nothing.
        default:
            return;
        }

        Bundle bundle = new Bundle();
        // WebActivity gets the asset address under the "url" key.
        bundle.putString("url", assetPath);

        IntentHelper.startActivityWithExtras(getActivity(), WebActivity.class, bundle);
    }

    private class LegalAdapter extends ArrayAdapter<String> {
        /**
         * Kept so getView can reach the inflater service.
         */
        private final Context context;

        public LegalAdapter(Context aContext, String[] aFolders) {
            super(aContext, 0, aFolders);
            context = aContext;
        }

        @Override
        public View getView(int position, View aView, ViewGroup parent) {
            // A recycled row is reused; otherwise row_text is inflated without a parent.
            if (aView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                aView = inflater.inflate(R.layout.row_text, null);
            }

            TextView folderRowText = (TextView) aView.findViewById(R.id.txt);
            String folderName = getItem(position);

            folderRowText.setText(folderName);

            return aView;
        }
    }
}
