/*
 * Adds a non-selectable text header at list position 0 and runs a three-state machine on touch
 * events. A downward drag while the first position shows pads the header by half the finger's
 * travel and switches its text to the release prompt once the pad passes the header's minimum
 * height; lifting there enters REFRESHING and calls the refresh listener, and only
 * onRefreshComplete leaves that state. A scroll listener calls the bottom listener whenever the
 * last item is in view and real rows exist.
 */
package com.valnorex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull header: pulled down past the header at the top of the list and released,
 * it asks its OnRefreshListener to refresh; when its last item comes into view it tells its
 * OnBottomReachedListener. Item clicks reach the listener with the header not counted.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnBottomReachedListener {
		void onBottomReached();
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	private OnRefreshListener onRefreshListener;
	private OnBottomReachedListener onBottomReachedListener;
	private final TextView header;
	private int state = PULL_TO_REFRESH;
	private float downY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		// 48 dp in pixels; at density 2 that is 96 px, and the same value is the pull distance
		// past which a release refreshes.
		header.setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
		header.setText(R.string.pull_to_refresh);
		addHeaderView(header, null, false);

		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount counts the header and footers too; with only the header, 1 > 1 is
				// false, so an empty list never reports its bottom.
				boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
				// Fires on every scroll callback while the last item shows, so one bottom can be
				// reported several times.
				if (onBottomReachedListener != null && hasRows && firstVisibleItem + visibleItemCount >= totalItemCount) {
					onBottomReachedListener.onBottomReached();
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setOnBottomReachedListener(OnBottomReachedListener listener) {
		onBottomReachedListener = listener;
	}

	/**
	 * Ends a refresh: the header goes back to its resting text.
	 */
	public void onRefreshComplete() {
		setState(PULL_TO_REFRESH);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list counts its header; with one header, list position 4 becomes row 3, and
				// taps on the header or a footer fall outside 0 to rows - 1 and are dropped.
				int row = position - getHeaderViewsCount();
				int rows = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
				if (row >= 0 && row < rows) {
					listener.onItemClick(parent, view, row, id);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (state != REFRESHING && getFirstVisiblePosition() == 0) {
				// The int cast applies before halving: a drag from y 10 to y 400 gives 390 / 2 =
				// 195 px, while an upward drag goes negative and is clamped to no padding below.
				int pulled = (int) (event.getY() - downY) / 2;
				header.setPadding(0, Math.max(pulled, 0), 0, 0);
				setState(pulled > header.getMinHeight() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL only resets the header; a refresh starts only on a real lift.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				setState(REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else if (state != REFRESHING) {
				setState(PULL_TO_REFRESH);
			}
			header.setPadding(0, 0, 0, 0);
			break;
		}
		return super.onTouchEvent(event);
	}

	private void setState(int newState) {
		state = newState;
		if (newState == RELEASE_TO_REFRESH) {
			header.setText(R.string.release_to_refresh);
		} else {
			header.setText(newState == REFRESHING ? R.string.loading : R.string.pull_to_refresh);
		}
	}
}
