package com.CalleLio.Inteks.org;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs (min and max) over a track, used by EditProfiles for the CPU
 * frequency range and, with NoRange set, as a single-thumb (max only) threshold bar.
 * Values are of the Number type passed to Set_MinMax; positions are kept normalized 0..1.
 * Resource ids of 0 mean no image: a plain line or circle is drawn with a Paint instead.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void rangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/** only the max thumb is shown and moved */
	public boolean NoRange = false;

	private static final int DEFAULT_SIZE = 48;
	private static final int THUMB_NONE = 0, THUMB_MIN = 1, THUMB_MAX = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double absMin = 0d, absMax = 1d;
	private Number type; // a value given to Set_MinMax, for its class
	private double normMin = 0d, normMax = 1d;
	private Drawable trackImg, minThumbImg, maxThumbImg;
	private int pressedThumb = THUMB_NONE;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(Context context) {
		super(context);
	}

	public void Set_MinMax(T min, T max) {
		type = min;
		absMin = min.doubleValue();
		absMax = max.doubleValue();
		normMin = 0d;
		normMax = 1d;
		invalidate();
	}

	public void Set_IconResIds(int track, int minThumb, int maxThumb) {
		trackImg = getImage(track);
		minThumbImg = getImage(minThumb);
		maxThumbImg = getImage(maxThumb);
		requestLayout();
		invalidate();
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> l) {
		listener = l;
	}

	public T getSelectedMinValue() {
		return toValue(normMin);
	}

	public T getSelectedMaxValue() {
		return toValue(normMax);
	}

	/** Pushes the max along if the new min is above it, so min then max can be set in any order. */
	public void setSelectedMinValue(T value) {
		normMin = toNormalized(value.doubleValue());
		normMax = Math.max(normMax, normMin);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normMax = toNormalized(value.doubleValue());
		normMin = Math.min(normMin, normMax);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			double n = screenToNormalized(event.getX());
			if (NoRange || Math.abs(n - normMax) < Math.abs(n - normMin)
					|| (normMin == normMax && n > normMax))
				pressedThumb = THUMB_MAX;
			else
				pressedThumb = THUMB_MIN;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			trackTouch(event.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != THUMB_NONE)
				trackTouch(event.getX());
			break;
		case MotionEvent.ACTION_UP:
			if (pressedThumb != THUMB_NONE)
				setNormalized(screenToNormalized(event.getX()));
			// fall through
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != THUMB_NONE) {
				pressedThumb = THUMB_NONE;
				// the listener only updates labels, so telling it again on release is harmless
				notifyListener();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 200;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			width = MeasureSpec.getSize(widthMeasureSpec);
		int height = thumbHeight();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float pad = padding(), cy = getHeight() / 2f;
		float left = normalizedToScreen(NoRange ? 0d : normMin), right = normalizedToScreen(normMax);
		if (trackImg != null) {
			int h = trackImg.getIntrinsicHeight();
			h = h > 0 ? Math.min(h, getHeight()) : 8;
			trackImg.setBounds((int) pad, (int) (cy - h / 2f), (int) (getWidth() - pad), (int) (cy + h / 2f));
			trackImg.draw(canvas);
		} else {
			paint.setColor(0xFF808080);
			paint.setStrokeWidth(4f);
			canvas.drawLine(pad, cy, getWidth() - pad, cy, paint);
		}
		paint.setColor(0x8033B5E5); // selected range
		canvas.drawRect(left, cy - 4f, right, cy + 4f, paint);
		if (!NoRange)
			drawThumb(canvas, minThumbImg, left, cy);
		drawThumb(canvas, maxThumbImg, right, cy);
	}

	private void drawThumb(Canvas canvas, Drawable img, float x, float cy) {
		if (img != null) {
			int w = size(img, true) / 2, h = size(img, false) / 2;
			img.setBounds((int) x - w, (int) cy - h, (int) x + w, (int) cy + h);
			img.draw(canvas);
		} else {
			paint.setColor(0xFF33B5E5);
			canvas.drawCircle(x, cy, DEFAULT_SIZE / 3f, paint);
		}
	}

	private void trackTouch(float x) {
		setNormalized(screenToNormalized(x));
		if (notifyWhileDragging)
			notifyListener();
	}

	/** moves the pressed thumb, snapped to a value of type T, never past the other thumb */
	private void setNormalized(double n) {
		n = toNormalized(toValue(n).doubleValue());
		if (pressedThumb == THUMB_MIN)
			normMin = Math.min(n, normMax);
		else if (pressedThumb == THUMB_MAX)
			normMax = Math.max(n, NoRange ? 0d : normMin);
		invalidate();
	}

	private void notifyListener() {
		if (listener != null)
			listener.rangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}

	private Drawable getImage(int resId) {
		return resId == 0 ? null : getResources().getDrawable(resId);
	}

	/** intrinsic size of an image, or the default size when there is no image or no intrinsic size */
	private static int size(Drawable img, boolean width) {
		int s = img == null ? -1 : (width ? img.getIntrinsicWidth() : img.getIntrinsicHeight());
		return s > 0 ? s : DEFAULT_SIZE;
	}

	private int thumbHeight() {
		return NoRange ? size(maxThumbImg, false)
				: Math.max(size(minThumbImg, false), size(maxThumbImg, false));
	}

	private float padding() {
		return Math.max(size(minThumbImg, true), size(maxThumbImg, true)) / 2f;
	}

	private float normalizedToScreen(double n) {
		return (float) (padding() + n * (getWidth() - 2 * padding()));
	}

	private double screenToNormalized(float x) {
		float range = getWidth() - 2 * padding();
		if (range <= 0)
			return 0d;
		return Math.min(1d, Math.max(0d, (x - padding()) / range));
	}

	private double toNormalized(double value) {
		if (absMax == absMin)
			return 0d;
		return Math.min(1d, Math.max(0d, (value - absMin) / (absMax - absMin)));
	}

	/** converts back to the Number class of the values given to Set_MinMax */
	@SuppressWarnings("unchecked")
	private T toValue(double n) {
		double v = absMin + n * (absMax - absMin);
		Number r;
		if (type instanceof Integer)
			r = Integer.valueOf((int) Math.round(v));
		else
			r = Double.valueOf(v);
		return (T) r;
	}
}
