package com.lorrenex.plug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: a grey ring with an orange arc that turns by itself while the view is
 * shown. Each drawn frame moves the arc and asks for the next frame, so it stops on its own once
 * hidden or detached; stopAnimation stops it until the view is shown again.
 */
public class CircleProgressView extends View {

	private static final int FRAME_DELAY = 16;		// ms between frames
	private static final int STEP = 8;				// degrees turned per frame
	private static final int SWEEP = 90;			// length of the arc in degrees

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int startAngle = -90;
	private boolean running = true;

	public CircleProgressView(Context context) {
		this(context, null);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setColor(Color.rgb(0xE5, 0xE5, 0xE5));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(Color.rgb(0xFF, 0x44, 0x00));
	}

	/** Stops the turning; the arc stays where it is. */
	public void stopAnimation() {
		running = false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Shown again (itself or a parent): spin again.
		if (visibility == VISIBLE) {
			running = true;
			invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int size = Math.min(w, h);
		if (size <= 0) {
			return;
		}
		float stroke = Math.max(2f, size / 10f);
		trackPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		float left = getPaddingLeft() + (w - size) / 2f + stroke / 2f;
		float top = getPaddingTop() + (h - size) / 2f + stroke / 2f;
		oval.set(left, top, left + size - stroke, top + size - stroke);
		canvas.drawArc(oval, 0, 360, false, trackPaint);
		canvas.drawArc(oval, startAngle, SWEEP, false, arcPaint);

		if (running && isShown()) {
			startAngle = (startAngle + STEP) % 360;
			postInvalidateDelayed(FRAME_DELAY);
		}
	}
}
