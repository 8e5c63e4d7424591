// Stands in for the PullToRefreshHeadGridView of the handmark Android-PullToRefresh library as the app
// uses it: a pull-to-refresh frame around a GridViewWithHeaderAndFooter.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class PullToRefreshHeadGridView extends PullToRefreshListBase<GridViewWithHeaderAndFooter> {

	public PullToRefreshHeadGridView(Context context) {
		this(context, null);
	}

	public PullToRefreshHeadGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridViewWithHeaderAndFooter createRefreshableView(Context context, AttributeSet attrs) {
		GridViewWithHeaderAndFooter grid = new GridViewWithHeaderAndFooter(context);
		// The android: grid attributes of this view's XML (ids ascending, as obtainStyledAttributes needs).
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listSelector,
				android.R.attr.cacheColorHint, android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing,
				android.R.attr.stretchMode, android.R.attr.columnWidth, android.R.attr.numColumns });
		if (setInXml(attrs, "listSelector")) grid.setSelector(a.getDrawable(0));
		if (setInXml(attrs, "cacheColorHint")) grid.setCacheColorHint(a.getColor(1, 0));
		if (setInXml(attrs, "horizontalSpacing")) grid.setHorizontalSpacing(a.getDimensionPixelSize(2, 0));
		if (setInXml(attrs, "verticalSpacing")) grid.setVerticalSpacing(a.getDimensionPixelSize(3, 0));
		if (setInXml(attrs, "stretchMode")) grid.setStretchMode(a.getInt(4, GridViewWithHeaderAndFooter.STRETCH_COLUMN_WIDTH));
		if (setInXml(attrs, "columnWidth")) grid.setColumnWidth(a.getDimensionPixelSize(5, 0));
		if (setInXml(attrs, "numColumns")) grid.setNumColumns(a.getInt(6, 1));
		a.recycle();
		return grid;
	}
}
