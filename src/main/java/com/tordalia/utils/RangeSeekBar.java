package com.tordalia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum. It is
 * drawn as a line with the selected part in blue and one circle per thumb.
 * 
 * The selection is kept as two normalized values from 0 to 1, so the min thumb is never right of
 * the max thumb. Setting a value from code does not call the listener, only a drag does.
 */
public class RangeSeekBar<T extends Number> extends View {

	private static final int TRACK_COLOR = Color.rgb(204, 204, 204);
	private static final int RANGE_COLOR = Color.rgb(51, 181, 229);
	private static final int THUMB_BORDER_COLOR = Color.WHITE;

	private final T absoluteMinValue;
	private final double absoluteMinValuePrim, absoluteMaxValuePrim;
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius, lineHeight, thumbBorder;

	/**
	 * The thumb being dragged, or null when no finger is down.
	 */
	private Thumb pressedThumb = null;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	private enum Thumb {
		MIN, MAX
	}

	/**
	 * Both thumbs start at the ends, so the selection is the whole range until it is changed.
	 */
	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		absoluteMinValuePrim = absoluteMinValue.doubleValue();
		absoluteMaxValuePrim = absoluteMaxValue.doubleValue();

		float density = context.getResources().getDisplayMetrics().density;
		// A 12dp thumb radius on a 4dp line; at density 2.0 that is 24px and 8px.
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
		thumbBorder = 2 * density;
	}

	/**
	 * With true, the listener is also called on every move of a drag, not only when the finger is
	 * lifted.
	 */
	public void setNotifyWhileDragging(boolean flag) {
		this.notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMinValue);
	}

	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMaxValue);
	}

	/**
	 * A value past the max thumb puts the min thumb on the max thumb. The listener is not called.
	 */
	public void setSelectedMinValue(T value) {
		if (absoluteMaxValuePrim - absoluteMinValuePrim == 0)
			setNormalizedMinValue(0d);
		else
			setNormalizedMinValue(valueToNormalized(value));
	}

	/**
	 * A value below the min thumb puts the max thumb on the min thumb. The listener is not called.
	 */
	public void setSelectedMaxValue(T value) {
		if (absoluteMaxValuePrim - absoluteMinValuePrim == 0)
			setNormalizedMaxValue(1d);
		else
			setNormalizedMaxValue(valueToNormalized(value));
	}

	private void setNormalizedMinValue(double value) {
		normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));
		invalidate();
	}

	private void setNormalizedMaxValue(double value) {
		normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a given width it asks for 200dp. The height fits one thumb with 8dp above and
		// below it, so the bar is easy to touch, plus the padding.
		float density = getResources().getDisplayMetrics().density;
		int width = (int) (200 * density);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			width = MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (2 * thumbRadius + 16 * density) + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);

		// the whole track, then the selected part over it
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(lineHeight);
		paint.setColor(TRACK_COLOR);
		canvas.drawLine(normalizedToScreen(0d), centerY, normalizedToScreen(1d), centerY, paint);
		paint.setColor(RANGE_COLOR);
		canvas.drawLine(minX, centerY, maxX, centerY, paint);

		drawThumb(canvas, minX, centerY, Thumb.MIN == pressedThumb);
		drawThumb(canvas, maxX, centerY, Thumb.MAX == pressedThumb);
	}

	/**
	 * A blue circle with a white ring. The dragged thumb is drawn a little larger.
	 */
	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		float radius = pressed ? thumbRadius : thumbRadius - thumbBorder;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(THUMB_BORDER_COLOR);
		canvas.drawCircle(x, y, radius, paint);
		paint.setColor(RANGE_COLOR);
		canvas.drawCircle(x, y, radius - thumbBorder, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = evalPressedThumb(event.getX());
			setPressed(true);
			// A ScrollView or pager around the bar must not take the drag away.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			trackTouchEvent(event);
			invalidate();
			if (notifyWhileDragging && listener != null)
				listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != null) {
				trackTouchEvent(event);
				if (notifyWhileDragging && listener != null)
					listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressedThumb != null) {
				trackTouchEvent(event);
				pressedThumb = null;
				setPressed(false);
				invalidate();
				if (listener != null)
					listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = null;
			setPressed(false);
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Moves the pressed thumb to the finger, stopping at the other thumb.
	 */
	private void trackTouchEvent(MotionEvent event) {
		double value = screenToNormalized(event.getX());
		if (Thumb.MIN == pressedThumb)
			setNormalizedMinValue(value);
		else if (Thumb.MAX == pressedThumb)
			setNormalizedMaxValue(value);
	}

	/**
	 * The nearer thumb wins. When both sit on the same spot, the finger's side decides, and at the
	 * right end only the min thumb can still move, so it is taken.
	 */
	private Thumb evalPressedThumb(float touchX) {
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);
		float minDistance = Math.abs(touchX - minX);
		float maxDistance = Math.abs(touchX - maxX);
		if (minDistance < maxDistance)
			return Thumb.MIN;
		if (maxDistance < minDistance)
			return Thumb.MAX;
		if (touchX < minX || normalizedMaxValue >= 1d)
			return Thumb.MIN;
		return Thumb.MAX;
	}

	/**
	 * The thumb centres run from the left padding plus a radius to the right padding minus a
	 * radius, so a thumb at either end is drawn whole.
	 */
	private float normalizedToScreen(double normalizedCoord) {
		float start = getPaddingLeft() + thumbRadius;
		float length = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
		return (float) (start + normalizedCoord * length);
	}

	private double screenToNormalized(float screenCoord) {
		float length = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
		if (length <= 0)
			return 0d;
		double result = (screenCoord - getPaddingLeft() - thumbRadius) / length;
		return Math.min(1d, Math.max(0d, result));
	}

	private double valueToNormalized(T value) {
		return (value.doubleValue() - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
	}

	/**
	 * The bars count in whole numbers (RangeSeekBar<Integer>), rounded to the nearest step, so with
	 * 18 to 50 a thumb a third of the way along gives 29 (18 + 10.67, rounded).
	 */
	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		double v = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
		return (T) Integer.valueOf((int) Math.round(v));
	}

	/**
	 * Called with the selected values when a drag ends, and on every move while dragging when
	 * setNotifyWhileDragging(true) was given.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

}
