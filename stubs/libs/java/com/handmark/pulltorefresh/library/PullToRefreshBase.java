// Stands in for the handmark Android-PullToRefresh library (com.handmark.pulltorefresh.library),
// which no registry serves: a frame holding one refreshable view, where a downward drag started
// while that view is at its top asks the listener to refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private final T refreshableView;
	private final int touchSlop;
	private OnRefreshListener2<T> refreshListener;
	private float downY;
	private boolean pulling;

	protected PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Makes the inner view. */
	protected abstract T createRefreshableView(Context context);

	/** Whether the inner view shows its very top, so that a downward drag is a pull rather than a scroll. */
	protected abstract boolean isAtTop();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		refreshListener = listener;
	}

	/** Ends a refresh. No refreshing state is shown (the pulled view goes back on release): only the offset is reset. */
	public final void onRefreshComplete() {
		refreshableView.setTranslationY(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (pulling && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			refreshableView.setTranslationY(Math.max(0, ev.getY() - downY) / 2);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			boolean pulled = pulling && ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - downY > touchSlop;
			pulling = false;
			refreshableView.setTranslationY(0);
			if (pulled && refreshListener != null) {
				refreshListener.onPullDownToRefresh(this);
			}
		}
		// Takes the whole gesture when the inner view left it to us, so a drag on an empty list still pulls.
		return true;
	}

	/** Follows a gesture: it becomes a pull once it has gone a touch slop downward from the view's top. */
	private void track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && ev.getY() - downY > touchSlop && isAtTop()) {
				pulling = true;
			}
			break;
		default:
			break;
		}
	}
}
