// Stand-in for CommonsWare's cwac-merge MergeAdapter (com.commonsware.cwac.merge.MergeAdapter), which is not served
// by any registry: a ListAdapter that shows the rows of its pieces (adapters and single views) one after another,
// in the order they were added. The app calls it under the real names (addView, addAdapter) and addRow
// (WearSettingsFragment), plus its own a(int) that finds an added row view by id.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {

	private final ArrayList<ListAdapter> pieces = new ArrayList<>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public MergeAdapter() {
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	/** Adds a single row that cannot be selected. */
	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		pieces.add(new ViewPiece(view, enabled));
	}

	public void addRow(View view) {
		addView(view);
	}

	public void addRow(View view, boolean enabled) {
		addView(view, enabled);
	}

	/** Returns the added row view whose id is the given one, or null. */
	public View a(int id) {
		for (ListAdapter piece : pieces) {
			if (piece instanceof ViewPiece && ((ViewPiece) piece).view.getId() == id) {
				return ((ViewPiece) piece).view;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getItem(position);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getItemId(position);
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	/** Each adapter piece keeps its own view types; single views are never recycled. */
	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (ListAdapter piece : pieces) {
			if (!(piece instanceof ViewPiece)) {
				total += piece.getViewTypeCount();
			}
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : typeOffset + type;
			}
			position -= size;
			if (!(piece instanceof ViewPiece)) {
				typeOffset += piece.getViewTypeCount();
			}
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.isEnabled(position);
			}
			position -= size;
		}
		return false;
	}

	/** A piece holding one row view. */
	private static final class ViewPiece extends BaseAdapter {
		final View view;
		private final boolean enabled;

		ViewPiece(View view, boolean enabled) {
			this.view = view;
			this.enabled = enabled;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}
	}
}
