// Stands in for the GridViewWithHeaderAndFooter that ships with the app's pull-to-refresh library: a
// GridView whose header and footer views each fill a whole row.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The caller's adapter is wrapped in one that lays out, a row each: the headers, then the caller's
 * items, then the footers. A header or footer takes the first cell of its row and is widened to the
 * full row; the other cells of that row, and those left after the last item when there are
 * footers, are empty fillers. Item clicks report positions in the caller's adapter.
 */
public class GridViewWithHeaderAndFooter extends GridView {

	private final List<View> headers = new ArrayList<View>();
	private final List<View> footers = new ArrayList<View>();
	// No initializers: GridView's constructor calls setNumColumns before they would run.
	private int requestedColumns;
	private RowAdapter rowAdapter;

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public void addHeaderView(View view) {
		headers.add(new FullRow(view));
		changed();
	}

	public void addFooterView(View view) {
		footers.add(new FullRow(view));
		changed();
	}

	@Override
	public void setNumColumns(int numColumns) {
		requestedColumns = numColumns;
		super.setNumColumns(numColumns);
		changed();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (rowAdapter != null) {
			rowAdapter.release();
		}
		rowAdapter = adapter == null ? null : new RowAdapter(adapter);
		super.setAdapter(rowAdapter);
	}

	/** The listener gets the position in the caller's adapter; header, footer and filler cells reach it not. */
	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int p = rowAdapter == null ? -1 : rowAdapter.itemPosition(position);
				if (p >= 0) {
					listener.onItemClick(parent, view, p, id);
				}
			}
		});
	}

	private void changed() {
		if (rowAdapter != null) {
			rowAdapter.notifyDataSetChanged();
		}
	}

	private int columns() {
		// AUTO_FIT is only known after a layout (getNumColumns); until then one column is assumed.
		return Math.max(1, requestedColumns > 0 ? requestedColumns : getNumColumns());
	}

	/** Holds a header or footer view and measures itself as wide as the grid's content. */
	private class FullRow extends FrameLayout {
		FullRow(View content) {
			super(GridViewWithHeaderAndFooter.this.getContext());
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			GridView grid = GridViewWithHeaderAndFooter.this;
			int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * An empty cell as tall as the cell before it in its row (GridView places the next row under
	 * the last cell of a row, so a filler must match the row's height).
	 */
	private static class Filler extends View {
		Filler(Context context) {
			super(context);
			setVisibility(INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup parent = (ViewGroup) getParent();
			int index = parent == null ? -1 : parent.indexOfChild(this);
			int height = index > 0 ? parent.getChildAt(index - 1).getMeasuredHeight() : 0;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	private class RowAdapter extends BaseAdapter {
		private final ListAdapter items;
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

		RowAdapter(ListAdapter items) {
			this.items = items;
			items.registerDataSetObserver(observer);
		}

		void release() {
			items.unregisterDataSetObserver(observer);
		}

		private int headerCells() {
			return headers.size() * columns();
		}

		/** The caller's items, rounded up to whole rows when footers follow. */
		private int itemCells() {
			int n = items.getCount();
			int columns = columns();
			return footers.isEmpty() ? n : (n + columns - 1) / columns * columns;
		}

		/** The position in the caller's adapter, or -1 for a header, footer or filler cell. */
		int itemPosition(int position) {
			int p = position - headerCells();
			return p >= 0 && p < items.getCount() ? p : -1;
		}

		/** The header or footer whose row starts at this position, or null. */
		private View fullRow(int position) {
			int columns = columns();
			if (position < headerCells()) {
				return position % columns == 0 ? headers.get(position / columns) : null;
			}
			int f = position - headerCells() - itemCells();
			return f >= 0 && f % columns == 0 ? footers.get(f / columns) : null;
		}

		@Override
		public int getCount() {
			return headerCells() + itemCells() + footers.size() * columns();
		}

		@Override
		public Object getItem(int position) {
			int p = itemPosition(position);
			return p < 0 ? null : items.getItem(p);
		}

		@Override
		public long getItemId(int position) {
			int p = itemPosition(position);
			return p < 0 ? -1 : items.getItemId(p);
		}

		@Override
		public boolean hasStableIds() {
			return items.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int p = itemPosition(position);
			return p >= 0 && items.isEnabled(p);
		}

		@Override
		public int getViewTypeCount() {
			return items.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int p = itemPosition(position);
			if (p >= 0) {
				return items.getItemViewType(p);
			}
			// Header and footer views are not recycled: off screen, the grid removes them until shown
			// again. Fillers have the one type added to the caller's.
			return fullRow(position) != null ? ITEM_VIEW_TYPE_IGNORE : items.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int p = itemPosition(position);
			if (p >= 0) {
				return items.getView(p, convertView, parent);
			}
			View row = fullRow(position);
			if (row != null) {
				return row;
			}
			View filler = convertView != null ? convertView : new Filler(getContext());
			filler.forceLayout(); // re-measured: its row may be of another height than before
			return filler;
		}
	}
}
