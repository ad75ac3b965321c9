package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Previews a paper: its colour, then its pattern (ruled or checkered lines spaced by the scale,
 * the paper image, or the custom JavaScript pattern run through a JavaScriptCanvas), inside a
 * frame. The lines are spaced as on a page of the view's width: width/150 + width/25*scale.
 */
public class PaperView extends View {
	// Debugging
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// Key passed to all JavaScriptCanvas calls
	private static final long javaScriptCanvasKey = 4308126517732509421L;

	private final Paint paperPaint = new Paint();
	private final Paint patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Paint framePaint = new Paint();

	private Notebook.PaperPattern pattern = Notebook.PaperPattern.Plain;
	private float scale = 0.5f;
	private float maxScale = Float.MAX_VALUE;
	private Bitmap imageBitmap = null;
	private boolean doNotDraw = false;

	private String customPaperJavaScript = null;
	private JavaScriptCanvas customPaper = null;
	private long customPaperStartTime = 0;
	// The recorded custom pattern and what it was recorded for
	private Picture customPicture = null;
	private float customPictureScale = -1.0f;
	private int customPictureColor = 0;

	public PaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paperPaint.setColor(Color.WHITE);
		patternPaint.setColor(Color.BLUE);
		patternPaint.setStyle(Paint.Style.STROKE);
		patternPaint.setStrokeWidth(1);
		framePaint.setColor(Color.GRAY);
		framePaint.setStyle(Paint.Style.STROKE);
	}

	public void setPaperColor(int color) {
		paperPaint.setColor(color);
		invalidate();
	}

	public void setPatternColor(int color) {
		patternPaint.setColor(color);
		invalidate();
	}

	public void setPattern(Notebook.PaperPattern pattern) {
		this.pattern = pattern;
		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap) {
		imageBitmap = bitmap;
		invalidate();
	}

	public void setScale(float scale) {
		this.scale = Math.min(scale, maxScale);
		invalidate();
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
		scale = Math.min(scale, maxScale);
	}

	public void doNotDraw(boolean doNotDraw) {
		this.doNotDraw = doNotDraw;
		if (!doNotDraw) invalidate();
	}

	/**
	 * Starts the script in a new JavaScriptCanvas (null stops the current one).
	 */
	public void setCustomPaperJavaScript(String code) {
		if (code == null ? customPaperJavaScript == null : code.equals(customPaperJavaScript)) return;
		if (customPaper != null) {
			customPaper.abortDrawing(javaScriptCanvasKey);
			customPaper.destroy(javaScriptCanvasKey);
			customPaper = null;
		}
		customPicture = null;
		customPaperJavaScript = code;
		if (code != null) {
			customPaper = new JavaScriptCanvas(getContext(), javaScriptCanvasKey, code);
			customPaperStartTime = System.currentTimeMillis();
		}
		invalidate();
	}

	// Records one run of the script at the view's size; false if the script has not started yet.
	private boolean recordCustomPattern(int w, int h) {
		if (!customPaper.hasScriptStarted(javaScriptCanvasKey)) {
			// Give up on a script that does not start within 4 seconds.
			if (System.currentTimeMillis() - customPaperStartTime > 4000) customPaper.abortDrawing(javaScriptCanvasKey);
			return customPaper.isAborted(javaScriptCanvasKey);
		}
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(w, h);
		if (!customPaper.isAborted(javaScriptCanvasKey) && !customPaper.isDrawEvent(javaScriptCanvasKey)) {
			customPaper.drawEvent(javaScriptCanvasKey);
			long now = System.currentTimeMillis();
			customPaper.setUpAsPaperPattern(javaScriptCanvasKey, canvas, 1, 1, now, 0, 0, w, h, scale,
					"Notebook", now, "", 1, patternPaint);
			// Wait up to 2 seconds for the drawing.
			for (int count = 0; !customPaper.isAborted(javaScriptCanvasKey) &&
					customPaper.isDrawEvent(javaScriptCanvasKey); count++) {
				if (count > 100) customPaper.abortDrawing(javaScriptCanvasKey);
				try { Thread.sleep(20); } catch (InterruptedException e) { break; }
			}
		}
		picture.endRecording();
		customPicture = picture;
		customPictureScale = scale;
		customPictureColor = patternPaint.getColor();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doNotDraw) return;
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w, h, paperPaint);
		switch (pattern) {
		case Ruled:
		case Checkered: {
			float spacing = w / 150.0f + w / 25.0f * scale;
			for (float y = spacing / 2.0f; y < h; y += spacing) canvas.drawLine(1, y, w - 1, y, patternPaint);
			if (pattern == Notebook.PaperPattern.Checkered)
				for (float x = spacing / 2.0f; x < w; x += spacing) canvas.drawLine(x, 1, x, h - 1, patternPaint);
			break;
		}
		case Image:
			if (imageBitmap != null && !imageBitmap.isRecycled())
				canvas.drawBitmap(imageBitmap, null, new Rect(0, 0, w, h), bitmapPaint);
			break;
		case Custom:
			if (customPaper != null && w > 0 && h > 0) {
				if (customPicture == null || customPicture.getWidth() != w || customPicture.getHeight() != h ||
						customPictureScale != scale || customPictureColor != patternPaint.getColor()) {
					if (!recordCustomPattern(w, h)) {
						// Not started yet: try again in half a second.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								invalidate();
							}
						}, 500);
					}
				}
				if (customPicture != null) {
					try {
						canvas.drawPicture(customPicture);
					} catch (Exception | Error e) {
						// the frame is still drawn
					}
				}
			}
			break;
		default:
			break;
		}
		canvas.drawRect(0, 0, w - 1, h - 1, framePaint);
	}
}
