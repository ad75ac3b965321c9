/*
 * Draws one page thumbnail in the notebook overview, in layers: paper colour, then either the
 * scaled paper image or a pattern picture scaled down from paper size, then the page content
 * bitmap, a gray frame, the tag triangle and the insertion bars. The owning code sets the bitmaps,
 * colours and flags through the setters, none of which calls invalidate, so it must trigger
 * redraws itself. All instances share one static size set by setDefaultViewWidthAndHeight.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.view.View;

/**
 * One page of the notebook overview: paper colour, pattern (the pattern picture recorded at paper
 * size, or the scaled paper image), the page's thumbnail, the tag mark and the drop-gap highlight
 * on the left or right edge.
 */
public class NotebookOverviewView extends View {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// Thumbnail size in pixels, the same for all pages
	private static int defaultViewWidth = 0;
	/**
	 * Zero until set, so the view measures 0x0 and onDraw returns at once.
	 */
	private static int defaultViewHeight = 0;

	/**
	 * Only stored and not used in drawing.
	 */
	private int page = 0;
	private Paint paperColor = null;
	private Notebook.PaperPattern pattern = Notebook.PaperPattern.Plain;
	private Bitmap imageBitmap = null;
	/**
	 * Page content drawn over the background; imageBitmap is the paper image used only with the
	 * Image pattern.
	 */
	private Bitmap bitmap = null;
	private final Picture standardOrCustomPatternPicture = new Picture();
	/**
	 * volatile, so a value set on another thread is seen by onDraw on the UI thread.
	 */
	private volatile boolean standardOrCustomPatternPictureSetup = false;
	private boolean tagged = false;
	private boolean highlightedLeft = false;
	private boolean highlightedRight = false;

	private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Default stroke width 0 draws a one-pixel hairline.
	 */
	private final Paint frameColor = new Paint();
	private final Paint tagColor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint highlightColor = new Paint();
	/**
	 * Reused across draws so that onDraw allocates no Rect.
	 */
	private final Rect rect = new Rect();

	public NotebookOverviewView(Context context) {
		super(context);
		frameColor.setColor(Color.GRAY);
		frameColor.setStyle(Paint.Style.STROKE);
		tagColor.setColor(Color.rgb(0xff, 0x8c, 0x00));
		highlightColor.setColor(Color.rgb(0x33, 0x99, 0xff));
	}

	public static void setDefaultViewWidthAndHeight(int width, int height) {
		defaultViewWidth = width;
		defaultViewHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs, so every page has the same size whatever the layout offers.
		setMeasuredDimension(defaultViewWidth, defaultViewHeight);
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setPaperColor(Paint paperColor) {
		this.paperColor = paperColor;
	}

	public void setPattern(Notebook.PaperPattern pattern) {
		this.pattern = pattern;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	// Recorded at paper size by the activity; drawn only while the setup flag is true
	public Picture getStandardOrCustomPatternPicture() {
		return standardOrCustomPatternPicture;
	}

	/**
	 * Set to true only once recording into the picture has finished; until then onDraw skips the
	 * pattern.
	 */
	public void setStandardOrCustomPatternPictureSetup(boolean setup) {
		standardOrCustomPatternPictureSetup = setup;
	}

	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}

	public boolean isTagged() {
		return tagged;
	}

	public void toggleTagged() {
		tagged = !tagged;
	}

	public void clearHighlighted() {
		highlightedLeft = false;
		highlightedRight = false;
	}

	public boolean getHighlighted() {
		return highlightedLeft || highlightedRight;
	}

	public boolean getHighlightedLeft() {
		return highlightedLeft;
	}

	public boolean getHighlightedRight() {
		return highlightedRight;
	}

	public void setHighlightedLeft(boolean highlighted) {
		highlightedLeft = highlighted;
	}

	public void setHighlightedRight(boolean highlighted) {
		highlightedRight = highlighted;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		// The view is not laid out yet, so there is nothing to draw.
		if (width <= 0 || height <= 0)
			return;
		rect.set(0, 0, width, height);
		if (paperColor != null)
			canvas.drawRect(rect, paperColor);
		// Plain draws only the paper colour.
		if (pattern == Notebook.PaperPattern.Image) {
			if (imageBitmap != null && !imageBitmap.isRecycled())
				canvas.drawBitmap(imageBitmap, null, rect, bitmapFilterDither);
		} else if (pattern == Notebook.PaperPattern.Ruled || pattern == Notebook.PaperPattern.Checkered || pattern == Notebook.PaperPattern.Custom) {
			// the picture is recorded at paper size and scaled down to the view
			if (standardOrCustomPatternPictureSetup && standardOrCustomPatternPicture.getWidth() > 0 && standardOrCustomPatternPicture.getHeight() > 0) {
				canvas.save();
				// A 1000x1400 picture in a 100x140 view scales by 0.1 on both axes; save and
				// restore keep the scale from affecting the later draws.
				canvas.scale((float)width / standardOrCustomPatternPicture.getWidth(), (float)height / standardOrCustomPatternPicture.getHeight());
				canvas.drawPicture(standardOrCustomPatternPicture);
				canvas.restore();
			}
		}
		// Recycled bitmaps are skipped, because drawing them would throw.
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, null, rect, bitmapFilterDither);
		// width - 1 and height - 1 keep the right and bottom hairlines inside the view.
		canvas.drawRect(0, 0, width - 1, height - 1, frameColor);
		// tag mark: a triangle in the top right corner
		if (tagged) {
			// A 100x140 view gives a 20-pixel triangle.
			final float size = Math.min(width, height) / 5f;
			Path path = new Path();
			path.moveTo(width - size, 0);
			path.lineTo(width, 0);
			path.lineTo(width, size);
			path.close();
			canvas.drawPath(path, tagColor);
		}
		// drop gap: a bar along the left or right edge
		final float barWidth = Math.max(width / 25f, 2f);
		// Both flags may be set at once, which draws a bar on each edge.
		if (highlightedLeft)
			canvas.drawRect(0, 0, barWidth, height, highlightColor);
		if (highlightedRight)
			canvas.drawRect(width - barWidth, 0, width, height, highlightColor);
	}
}
