/*
 * Shows video titles from a string array under a spacer header that cannot be clicked, and opens a
 * fixed web page when one of the first four titles is tapped. The titles come from R.array.videos,
 * so their order must match the positions handled in onListItemClick. The action bar gets a title,
 * and the home button finishes the activity.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;

public class VideoFragment extends ListFragment {

  private static final String TAG = VideoFragment.class.getCanonicalName();

  // -------------------------------------------------------------------------------------------
  // Fragment Callbacks
  // -------------------------------------------------------------------------------------------

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView()");
    return inflater.inflate(R.layout.list, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    AppCompatActivity activity = (AppCompatActivity) getActivity();

    ActionBar actionBar = activity.getSupportActionBar();
    assert actionBar != null;

    actionBar.setTitle(R.string.videos);

    getListView().setSelector(android.R.color.transparent);
    // Added with isSelectable false, so the spacer takes no clicks but still counts as a list
    // position.
    getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);

    String[] videos = getResources().getStringArray(R.array.videos);

    ListAdapter adapter = new VideoListAdapter(getActivity(), videos);

    setListAdapter(adapter);

    setHasOptionsMenu(true);
  }

  /**
   * Shows each string in a row_text layout, reusing convertView when the list offers one.
   */
  private class VideoListAdapter extends ArrayAdapter<String> {
    private final Context context;

    public VideoListAdapter(Context context, String [] values) {
      // Layout resource 0 is never inflated by the base class, because getView inflates row_text
      // itself.
      super(context, 0, values);
      this.context = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView;

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.row_text, null);

      } else {
        rowView = convertView;
      }

      TextView txt = (TextView) rowView.findViewById(R.id.txt);
      txt.setText(getItem(position));

      return rowView;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        goBack();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void goBack() {
    getActivity().finish();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Header rows are subtracted first: with one spacer header, a tap at list position 1 becomes
    // case 0, the first video. Positions past the fourth title fall to the default branch and do
    // nothing.
    switch (position - l.getHeaderViewsCount()) {
      case 0:
        IntentHelper.openWebPage(getActivity(), "http://www.youtube.com/watch?v=K15DAh618n4");
        break;

      case 1:
        IntentHelper.openWebPage(getActivity(), "http://www.youtube.com/watch?v=F9mn6fVdwhQ");
        break;

      case 2:
        IntentHelper.openWebPage(getActivity(), "http://www.youtube.com/watch?v=MoUx4AgGjM0");
        break;

      case 3:
        IntentHelper.openWebPage(getActivity(), "http://www.youtube.com/watch?v=yP6TkmdkHD0");
        break;

      default:
        break;
    }
  }
}
