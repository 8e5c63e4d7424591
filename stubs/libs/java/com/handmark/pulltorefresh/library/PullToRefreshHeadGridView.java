// Stands in for the PullToRefreshHeadGridView of the handmark Android-PullToRefresh library as the app
// uses it: a pull-to-refresh frame around a GridViewWithHeaderAndFooter.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshHeadGridView extends PullToRefreshListBase<GridViewWithHeaderAndFooter> {

	public PullToRefreshHeadGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridViewWithHeaderAndFooter createRefreshableView(Context context) {
		return new GridViewWithHeaderAndFooter(context);
	}
}
