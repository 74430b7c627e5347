package com.lorvevan.gmateon.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two thumbs over [absoluteMin, absoluteMax], drawn as a line with two circles. A
 * drag moves the thumb nearer to the touch, and the lower thumb never passes the upper one. The
 * selected values are whole numbers, so the bounds are Integers.
 */
public class RangeSeekBar<T extends Number> extends View {
	private final T absoluteMin;
	private final T absoluteMax;
	private double selectedMin;
	private double selectedMax;
	private boolean draggingMin;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin;
		this.absoluteMax = absoluteMax;
		selectedMin = absoluteMin.doubleValue();
		selectedMax = absoluteMax.doubleValue();
		thumbRadius = 12 * getResources().getDisplayMetrics().density;
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return toValue(selectedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(selectedMax);
	}

	/** Kept between the lower bound and the upper thumb. */
	public void setSelectedMinValue(T value) {
		selectedMin = Math.max(absoluteMin.doubleValue(), Math.min(value.doubleValue(), selectedMax));
		invalidate();
	}

	/** Kept between the lower thumb and the upper bound. */
	public void setSelectedMaxValue(T value) {
		selectedMax = Math.min(absoluteMax.doubleValue(), Math.max(value.doubleValue(), selectedMin));
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T toValue(double value) {
		return (T) Integer.valueOf((int) Math.round(value));
	}

	private float xAt(double value) {
		double min = absoluteMin.doubleValue();
		double max = absoluteMax.doubleValue();
		return (float) (thumbRadius + (value - min) / (max - min) * (getWidth() - 2 * thumbRadius));
	}

	private double valueAt(float x) {
		double min = absoluteMin.doubleValue();
		double max = absoluteMax.doubleValue();
		double ratio = Math.max(0, Math.min(1, (x - thumbRadius) / (getWidth() - 2 * thumbRadius)));
		return toValue(min + ratio * (max - min)).doubleValue();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (25 * thumbRadius), widthMeasureSpec);
		int height = resolveSize((int) (3 * thumbRadius), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(xAt(absoluteMin.doubleValue()), y, xAt(absoluteMax.doubleValue()), y, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		canvas.drawLine(xAt(selectedMin), y, xAt(selectedMax), y, paint);
		canvas.drawCircle(xAt(selectedMin), y, thumbRadius, paint);
		canvas.drawCircle(xAt(selectedMax), y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double value = valueAt(event.getX());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The nearer thumb follows this drag; from two thumbs on one spot, the one on the
				// side of the touch.
				double toMin = Math.abs(value - selectedMin);
				double toMax = Math.abs(value - selectedMax);
				draggingMin = toMin < toMax || (toMin == toMax && value < selectedMin);
				// falls through
			case MotionEvent.ACTION_MOVE:
				double oldMin = selectedMin;
				double oldMax = selectedMax;
				if (draggingMin) {
					selectedMin = Math.min(value, selectedMax);
				} else {
					selectedMax = Math.max(value, selectedMin);
				}
				if (selectedMin != oldMin || selectedMax != oldMax) {
					invalidate();
					if (listener != null) {
						listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
					}
				}
				return true;
		}
		return true;
	}
}
