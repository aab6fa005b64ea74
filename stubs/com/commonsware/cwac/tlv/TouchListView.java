// Stand-in for CommonsWare's cwac-touchlist TouchListView (com.commonsware.cwac.tlv.TouchListView), which is not
// served by any registry: a ListView whose rows are dragged by their grabber view. Dropping a row over another
// reports (from, to) to the DropListener; sliding it right past half the list's width reports it to the
// RemoveListener. The grabber id is set by the app (setGrabberId).
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private int grabberId = -1;
	private DropListener dropListener;
	private RemoveListener removeListener;

	private int dragFrom = INVALID_POSITION;
	private View dragView;
	private float downX;
	private float downY;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGrabberId(int grabberId) {
		this.grabberId = grabberId;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
				&& (dropListener != null || removeListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row != null && isOverGrabber(row, x - row.getLeft(), y - row.getTop())) {
					dragFrom = position;
					dragView = row;
					downX = ev.getX();
					downY = ev.getY();
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				dragView.setTranslationX(Math.max(0, ev.getX() - downX));
				dragView.setTranslationY(ev.getY() - downY);
				break;
			case MotionEvent.ACTION_UP:
				int from = dragFrom;
				endDrag();
				if (removeListener != null && ev.getX() - downX > getWidth() / 2) {
					removeListener.remove(from);
				} else if (dropListener != null) {
					int to = pointToPosition((int) downX, (int) ev.getY());
					if (to == INVALID_POSITION) {
						to = ev.getY() < downY ? getFirstVisiblePosition() : getLastVisiblePosition();
					}
					if (to != INVALID_POSITION && to != from) {
						dropListener.drop(from, to);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		return true;
	}

	private void endDrag() {
		dragView.setTranslationX(0);
		dragView.setTranslationY(0);
		dragView = null;
		dragFrom = INVALID_POSITION;
	}

	/** Whether the point (in the row's coordinates) lies on the row's grabber. */
	private boolean isOverGrabber(View row, int x, int y) {
		View grabber = row.findViewById(grabberId);
		if (grabber == null) {
			return false;
		}
		int left = 0;
		int top = 0;
		for (View v = grabber; v != row; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + grabber.getWidth() && y >= top && y < top + grabber.getHeight();
	}
}
