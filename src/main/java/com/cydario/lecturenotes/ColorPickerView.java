package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks an opaque colour from a palette: hue runs from left to right, the upper half fades from
 * white to the full hue and the lower half from the full hue to black; the last column is a grey
 * ramp. A swatch at the right shows the current colour. Touches are ignored while disabled.
 */
public class ColorPickerView extends View {
	// Debugging
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	/**
	 * Called with the new colour on every touch that picks one and on setColor.
	 */
	public interface OnInstantlyColorChangedListener {
		void colorChanged(int color);
	}

	private OnInstantlyColorChangedListener listener = null;
	private int color = Color.BLACK;

	private Bitmap palette = null;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Paint swatchPaint = new Paint();
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint disabledPaint = new Paint();

	public ColorPickerView(Context context) {
		super(context);
		setUp();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
	}

	private void setUp() {
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(2.0f * getResources().getDisplayMetrics().density);
		disabledPaint.setColor(0x99808080);
	}

	public void setOnInstantlyColorChangedListener(OnInstantlyColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
		if (listener != null) listener.colorChanged(color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		invalidate();
	}

	// The palette takes the width left of the swatch, which is as wide as the view is high.
	private int paletteWidth() {
		return Math.max(1, getWidth() - getHeight());
	}

	private int colorAt(float x, float y) {
		int w = paletteWidth();
		int h = Math.max(1, getHeight());
		float fx = Math.min(Math.max(x / w, 0.0f), 1.0f);
		float fy = Math.min(Math.max(y / h, 0.0f), 1.0f);
		// The last twelfth is the grey ramp from white to black.
		if (fx >= 11.0f / 12.0f) {
			int g = Math.round(255.0f * (1.0f - fy));
			return Color.rgb(g, g, g);
		}
		float[] hsv = {360.0f * fx * 12.0f / 11.0f, 1.0f, 1.0f};
		if (fy < 0.5f) hsv[1] = fy * 2.0f;
		else hsv[2] = (1.0f - fy) * 2.0f;
		return Color.HSVToColor(hsv);
	}

	private void makePalette(int w, int h) {
		if (palette != null) palette.recycle();
		palette = null;
		if (w <= 0 || h <= 0) return;
		try {
			palette = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			return;
		}
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = colorAt(x, y);
		palette.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		makePalette(paletteWidth(), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = paletteWidth();
		int h = getHeight();
		if (palette != null) canvas.drawBitmap(palette, 0, 0, bitmapPaint);
		swatchPaint.setColor(color | 0xff000000);
		canvas.drawRect(w, 0, getWidth(), h, swatchPaint);
		// The marker sits where the current colour is found in the palette.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float x, y;
		if (hsv[1] < 0.01f) {
			x = w * 23.0f / 24.0f;
			y = h * (1.0f - hsv[2]);
		} else {
			x = w * hsv[0] / 360.0f * 11.0f / 12.0f;
			y = hsv[2] < 0.995f ? h * (1.0f - hsv[2] / 2.0f) : h * hsv[1] / 2.0f;
		}
		markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(x, y, h / 12.0f + 2.0f, markerPaint);
		if (!isEnabled()) canvas.drawRect(0, 0, getWidth(), h, disabledPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			// fall through
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (event.getX() < paletteWidth()) setColor(colorAt(event.getX(), event.getY()));
			return true;
		default:
			return true;
		}
	}
}
