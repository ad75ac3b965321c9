/*
 * Draws a notebook cover (a rounded rectangle in the cover colour, a darker band at the left and a
 * light label field) into an off-screen bitmap the size of the view. onDraw renders that bitmap
 * lazily at its own size and reuses it until a size, type or colour change drops it. A translucent
 * tint is laid over the view while it is pressed, unless highlighting was turned off. destroy
 * stops drawing and frees the bitmap.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The elaborate cover icon: a bitmap of a notebook cover in the default cover colour, rendered
 * once per size and colour and drawn scaled into the view.
 */
public class BitmapCoverWithNameView extends View {
	// Debugging
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	public enum Type { Notebook }

	private Type type = Type.Notebook;
	private int coverColor = Color.RED;
	private boolean highlightWhenPressed = true;
	/**
	 * While true, onDraw draws nothing, not even the highlight.
	 */
	private boolean doNotDraw = false;

	/**
	 * A null value means the bitmap is rendered again on the next draw.
	 */
	private Bitmap bitmap = null;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Paint highlightPaint = new Paint();

	public BitmapCoverWithNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		highlightPaint.setColor(0x4033b5e5);
	}

	public void setType(Type type) {
		this.type = type;
		// The cached bitmap is dropped before invalidating, so the redraw renders it anew.
		recycleBitmap();
		invalidate();
	}

	public void doNotHighlightWhenPressed() {
		highlightWhenPressed = false;
	}

	public void setDefaultCoverColor(int color) {
		coverColor = color;
		recycleBitmap();
		invalidate();
	}

	public void doNotDraw(boolean doNotDraw) {
		this.doNotDraw = doNotDraw;
		// Only turning drawing back on asks for a redraw; turning it off leaves the current pixels
		// until the next draw.
		if (!doNotDraw) invalidate();
	}

	public void destroy() {
		doNotDraw = true;
		recycleBitmap();
	}

	private void recycleBitmap() {
		if (bitmap != null) bitmap.recycle();
		// The field is cleared so onDraw never draws a recycled bitmap.
		bitmap = null;
	}

	private void renderBitmap(int w, int h) {
		try {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			// Without memory only the highlight is drawn, and the next onDraw tries to render
			// again.
			bitmap = null;
			return;
		}
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The corner radius is 5% of the shorter side, so a 200x300 view gets 10 px corners.
		float r = Math.min(w, h) * 0.05f;
		// cover
		paint.setColor(coverColor | 0xff000000);
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
		// spine, a darker band at the left
		paint.setColor(0x40000000);
		canvas.drawRect(0, 0, w * 0.1f, h, paint);
		// label field
		paint.setColor(0xe0ffffff);
		canvas.drawRoundRect(new RectF(w * 0.25f, h * 0.2f, w * 0.9f, h * 0.35f), r, r, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The bitmap is dropped so it is rendered at the new size instead of being drawn at the
		// old one.
		recycleBitmap();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (highlightWhenPressed) invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A view of zero width or height is skipped, because createBitmap rejects such sizes.
		if (doNotDraw || getWidth() <= 0 || getHeight() <= 0) return;
		if (bitmap == null) renderBitmap(getWidth(), getHeight());
		if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		if (highlightWhenPressed && isPressed()) canvas.drawRect(0, 0, getWidth(), getHeight(), highlightPaint);
	}
}
