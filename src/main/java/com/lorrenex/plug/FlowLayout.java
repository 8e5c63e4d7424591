/*
 * onMeasure packs the children into lines to find the size, and onLayout repeats the same packing
 * to place them, so both loops must keep the same wrap rule. Both skip GONE children and cast each
 * child's params to MarginLayoutParams, which the layout-params overrides guarantee. The spacing
 * setters start a new layout pass.
 */
package com.lorrenex.plug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * Children's margins are honoured; horizontalSpacing goes between children of a line and
 * verticalSpacing between lines (both in px).
 */
public class FlowLayout extends ViewGroup {

	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHorizontalSpacing(int pixels) {
		horizontalSpacing = pixels;
		requestLayout();
	}

	public void setVerticalSpacing(int pixels) {
		verticalSpacing = pixels;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// With an unspecified width no line ever breaks, so all children sit on one line.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0, lineHeight = 0;
		int usedWidth = 0, usedHeight = 0;
		boolean lineEmpty = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is measured against the full specs with nothing counted as used, so one
			// child can be as wide as the whole layout.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// A child wraps only if its line already holds one, so a child wider than the limit
			// still gets a line of its own. Example: limit 100, spacing 10, widths 40, 40, 40:
			// first 40, then 40+10+40=90 fits, then 90+10+40=140 wraps.
			if (!lineEmpty && lineWidth + horizontalSpacing + cw > maxLineWidth) {
				usedWidth = Math.max(usedWidth, lineWidth);
				// verticalSpacing goes only between lines; the last line's height is added after
				// the loop without it.
				usedHeight += lineHeight + verticalSpacing;
				lineWidth = 0;
				lineHeight = 0;
				lineEmpty = true;
			}
			lineWidth += (lineEmpty ? 0 : horizontalSpacing) + cw;
			lineHeight = Math.max(lineHeight, ch);
			lineEmpty = false;
		}
		usedWidth = Math.max(usedWidth, lineWidth);
		usedHeight += lineHeight;

		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = usedHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the wanted size under an AT_MOST limit and takes the given size under
		// EXACTLY.
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// This is the same limit as in onMeasure: x starts at the left padding, so x plus a width
		// against this right edge equals lineWidth against maxLineWidth.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		boolean lineEmpty = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (!lineEmpty && x + horizontalSpacing + cw > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
				lineEmpty = true;
			}
			if (!lineEmpty) {
				x += horizontalSpacing;
			}
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			// The margins shift the child's position, but the child keeps its measured size.
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += cw;
			lineHeight = Math.max(lineHeight, ch);
			lineEmpty = false;
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		// Copying keeps the margins of params that already carry them; other params are wrapped
		// with zero margins.
		if (p instanceof MarginLayoutParams) {
			return new MarginLayoutParams((MarginLayoutParams) p);
		}
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Rejecting other params makes ViewGroup convert them through
		// generateLayoutParams(LayoutParams) when a child is added, so the casts in onMeasure and
		// onLayout hold.
		return p instanceof MarginLayoutParams;
	}
}
