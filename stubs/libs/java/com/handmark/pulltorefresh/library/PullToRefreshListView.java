// Stands in for the handmark Android-PullToRefresh library's PullToRefreshListView: a pull-to-refresh
// frame around a ListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshListBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context);
		// The android: list attributes of this view's XML (ids ascending, as obtainStyledAttributes needs).
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listSelector,
				android.R.attr.cacheColorHint, android.R.attr.divider, android.R.attr.dividerHeight });
		if (setInXml(attrs, "listSelector")) list.setSelector(a.getDrawable(0));
		if (setInXml(attrs, "cacheColorHint")) list.setCacheColorHint(a.getColor(1, 0));
		if (setInXml(attrs, "divider")) list.setDivider(a.getDrawable(2));
		if (setInXml(attrs, "dividerHeight")) list.setDividerHeight(a.getDimensionPixelSize(3, 0));
		a.recycle();
		return list;
	}
}
