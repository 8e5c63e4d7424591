// Stands in for part of the handmark Android-PullToRefresh library: what its list-like pull-to-refresh
// views share (adapter, item clicks, scroll listener, last-item-visible callback).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public abstract class PullToRefreshListBase<T extends AbsListView> extends PullToRefreshBase<T> {

	private AbsListView.OnScrollListener scrollListener;
	private OnLastItemVisibleListener lastItemListener;
	private boolean lastItemVisible;
	private boolean askedThisScroll;
	private ListAdapter observedAdapter;

	/** Emptied rows (a new search) make whatever last item shows next a new one. */
	private final DataSetObserver rowsEmptied = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (observedAdapter.getCount() == 0) {
				lastItemVisible = false;
			}
		}
	};

	protected PullToRefreshListBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The wrapper's own listener: it watches for the last item and tells the caller's of every scroll.
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// a scroll that comes to rest with the last item shown asks for more, unless it already did
				// since it started from rest (a drag and the fling it hands on to ask once)
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					askedThisScroll = false;
				} else if (scrollState == SCROLL_STATE_IDLE && lastItemVisible && !askedThisScroll
						&& lastItemListener != null) {
					lastItemListener.onLastItemVisible();
				}
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// only while the adapter holds rows: an emptied list shows just its header and footer
				boolean visible = observedAdapter != null && observedAdapter.getCount() > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount;
				if (visible && !lastItemVisible && lastItemListener != null) {
					askedThisScroll = true;
					lastItemListener.onLastItemVisible();
				}
				lastItemVisible = visible;
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	@Override
	protected boolean isAtTop() {
		T list = getRefreshableView();
		return list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	/** Watches the adapter set last (once, however often it is set again). */
	public void setAdapter(ListAdapter adapter) {
		if (adapter != observedAdapter) {
			if (observedAdapter != null) {
				observedAdapter.unregisterDataSetObserver(rowsEmptied);
			}
			observedAdapter = adapter;
			adapter.registerDataSetObserver(rowsEmptied);
		}
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	/** Kept and told of every scroll, after the wrapper's own last-item check. */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}

	/**
	 * Called each time the last item (footers included) comes into view while the adapter holds rows,
	 * and when a scroll that asked nothing since it started from rest ends on it.
	 */
	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		lastItemListener = listener;
	}
}
