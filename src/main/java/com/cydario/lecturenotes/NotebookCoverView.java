/*
 * Paints a notebook cover in layers in onDraw: an optional drop shadow, then a white first-page
 * sheet, the cover bitmap or a flat colour, a dark spine strip with a light edge, a white label
 * with the name cut to fit, the page count and a translucent highlight. Its state is filled either
 * by setNotebook, which derives the style flags from the notebook's cover style, or by the
 * setDefault and display setters. Each of those setters calls invalidate, so the next draw uses
 * the new values. The doNotDrawBackground, doNotDrawNumberOfPages and doNotHighlightWhenPressed
 * switches do not redraw, so they only show once the view draws again, for example when first laid
 * out.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.util.Locale;

/**
 * Draws a notebook's cover: the cover colour or cover image (with a skeuomorphic spine where the
 * style asks for it), the name on a label and the number of pages. Without a notebook it draws
 * the default name, colour and image that were set, as the quick-notebook screen does.
 */
public class NotebookCoverView extends View {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	/**
	 * Milliseconds the flashed highlight stays on, passed to postDelayed.
	 */
	private static final long flashHighlightDuration = 300;

	private String name = "";
	private int coverColor = Color.rgb(0x1e, 0x5a, 0xa0);
	private Bitmap coverImageBitmap = null;
	private boolean displayImage = false;
	private boolean displayLabel = true;
	private boolean displaySkeuomorphic = true;
	private boolean displayFirstPage = false;
	/**
	 * -1 means no count is known; onDraw draws the number only when it is 0 or more, so covers set
	 * up through the default setters show none.
	 */
	private int numberOfPages = -1;

	private boolean drawBackground = true;
	private boolean drawNumberOfPages = true;
	private boolean highlightWhenPressed = true;
	private boolean highlighted = false;
	/**
	 * Checked first in onDraw: while true, nothing at all is painted.
	 */
	private boolean doNotDraw = false;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Kept apart from the shape paint so that scaling the cover bitmap gets filtering and
	 * dithering.
	 */
	private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Reused for every shape in onDraw so drawing allocates nothing; each shape sets it again
	 * before use.
	 */
	private final RectF rect = new RectF();

	public NotebookCoverView(Context context) {
		super(context);
	}

	public NotebookCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Takes name, page count, cover style, colour and image from the notebook
	public void setNotebook(Notebook notebook) {
		name = notebook.getBaseName();
		numberOfPages = notebook.getNumberOfPages();
		coverColor = notebook.getCoverColor();
		Notebook.CoverStyle coverStyle = notebook.getCoverStyle();
		// A first-page cover also never gets a spine, because onDraw tests displayFirstPage before
		// drawing it.
		displayFirstPage = coverStyle == Notebook.CoverStyle.DisplayFirstPage || coverStyle == Notebook.CoverStyle.DisplayFirstPageWithoutLabel;
		displaySkeuomorphic = coverStyle == Notebook.CoverStyle.Default || coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic || coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel;
		displayLabel = !(coverStyle == Notebook.CoverStyle.DisplayFirstPageWithoutLabel || coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel || coverStyle == Notebook.CoverStyle.ImageWithoutLabel);
		// Cleared first, so only a bitmap that decodes successfully turns image display on;
		// otherwise onDraw falls back to the cover colour.
		displayImage = false;
		if (coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic || coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel || coverStyle == Notebook.CoverStyle.Image || coverStyle == Notebook.CoverStyle.ImageWithoutLabel) {
			try {
				// Any failure while decoding, including an Error such as running out of memory, is
				// swallowed and leaves displayImage false.
				File file = ExternalStorage.getFile(getContext(), notebook.getName(), Notebook.getCoverImageBitmapFilename());
				coverImageBitmap = (file != null && file.exists()) ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
				displayImage = coverImageBitmap != null;
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
		invalidate();
	}

	public void setDefaultName(String name) {
		this.name = name;
		invalidate();
	}

	public void setDefaultCoverColor(int color) {
		coverColor = color;
		invalidate();
	}

	public void setDefaultCoverImageBitmap(Bitmap bitmap) {
		coverImageBitmap = bitmap;
		// A null bitmap switches the cover back to the flat colour.
		displayImage = bitmap != null;
		invalidate();
	}

	// With an image set: true hides the label
	public void displayImageAndDoNotDisplayLabel(boolean doNotDisplayLabel) {
		displayLabel = !doNotDisplayLabel;
		invalidate();
	}

	// With an image set: true draws the spine over it
	public void displayImageAndDisplaySkeuomorphic(boolean skeuomorphic) {
		// Without an image the spine is always kept, so false only removes it when
		// setDefaultCoverImageBitmap was called with a bitmap first.
		displaySkeuomorphic = !displayImage || skeuomorphic;
		invalidate();
	}

	public void doNotDrawBackground() {
		drawBackground = false;
	}

	public void doNotDrawNumberOfPages() {
		drawNumberOfPages = false;
	}

	public void doNotHighlightWhenPressed() {
		highlightWhenPressed = false;
	}

	// Shows the highlight for a moment, e.g. after a tap when pressed highlighting is off
	public void flashHighlight() {
		highlighted = true;
		invalidate();
		// After flashHighlightDuration the runnable clears the flag and redraws; a second call
		// within that time posts another runnable, and the first one to run clears the highlight.
		postDelayed(new Runnable() {
			public void run() {
				highlighted = false;
				invalidate();
			}
		}, flashHighlightDuration);
	}

	public void doNotDraw(boolean doNotDraw) {
		this.doNotDraw = doNotDraw;
		invalidate();
	}

	public void destroy() {
		// Does not invalidate; dropping the bitmap reference lets it be collected, and every later
		// onDraw returns at once.
		doNotDraw = true;
		coverImageBitmap = null;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on press changes so the pressed highlight appears and disappears; with pressed
		// highlighting off, only flashHighlight shows it.
		if (highlightWhenPressed)
			invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doNotDraw)
			return;
		final float width = getWidth();
		final float height = getHeight();
		// The view has no size before layout, so there is nothing to draw.
		if (width <= 0 || height <= 0)
			return;
		// Example: a 200x300 view with background gives margin 10 and corner 8, so the cover spans
		// 0..190 by 0..290 and the shadow 20..200 by 20..300.
		final float margin = drawBackground ? Math.min(width, height) / 20f : 0f;
		final float corner = Math.min(width, height) / 25f;
		if (drawBackground) {
			// shadow of the notebook
			paint.setColor(Color.argb(0x40, 0, 0, 0));
			// Offset by twice the margin and running to the view's edges, so the shadow shows
			// below and to the right of the cover.
			rect.set(2f * margin, 2f * margin, width, height);
			canvas.drawRoundRect(rect, corner, corner, paint);
		}
		rect.set(0, 0, width - margin, height - margin);
		// cover: first page, image or colour
		if (displayFirstPage) {
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(rect, corner, corner, paint);
		} else if (displayImage && coverImageBitmap != null && !coverImageBitmap.isRecycled()) {
			// The whole bitmap is stretched into the rect with square corners; the isRecycled
			// check keeps a recycled bitmap from being drawn.
			canvas.drawBitmap(coverImageBitmap, null, rect, bitmapFilterDither);
		} else {
			paint.setColor(coverColor);
			canvas.drawRoundRect(rect, corner, corner, paint);
		}
		// spine
		if (displaySkeuomorphic && !displayFirstPage) {
			paint.setColor(Color.argb(0x60, 0, 0, 0));
			// The spine covers the left tenth of the cover; the light edge beside it is a
			// hundredth of the view width wide, but at least 1 pixel.
			canvas.drawRect(0, 0, (width - margin) / 10f, height - margin, paint);
			paint.setColor(Color.argb(0x40, 0xff, 0xff, 0xff));
			canvas.drawRect((width - margin) / 10f, 0, (width - margin) / 10f + Math.max(1f, width / 100f), height - margin, paint);
		}
		// label with the name
		if (displayLabel) {
			// The label spans 20% to 90% of the cover width and 25% to 45% of its height; the text
			// is a third of the label height.
			final float labelLeft = (width - margin) * 0.2f, labelRight = (width - margin) * 0.9f;
			final float labelTop = (height - margin) * 0.25f, labelBottom = (height - margin) * 0.45f;
			paint.setColor(Color.WHITE);
			rect.set(labelLeft, labelTop, labelRight, labelBottom);
			canvas.drawRoundRect(rect, corner, corner, paint);
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize((labelBottom - labelTop) / 3f);
			String label = name != null ? name : "";
			final float maxTextWidth = (labelRight - labelLeft) * 0.9f;
			// Drops characters from the end until the text fits 90% of the label width; at least
			// one character is always kept, even if it is too wide.
			while (label.length() > 1 && paint.measureText(label) > maxTextWidth)
				label = label.substring(0, label.length() - 1);
			// Shifting the baseline by half of ascent plus descent centres the text vertically on
			// the label's middle.
			canvas.drawText(label, (labelLeft + labelRight) / 2f, (labelTop + labelBottom) / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
		}
		// number of pages
		if (drawNumberOfPages && numberOfPages >= 0) {
			// Black on the white first page, white on a coloured or image cover.
			paint.setColor(displayFirstPage ? Color.BLACK : Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize((height - margin) / 16f);
			// Locale.ENGLISH keeps ASCII digits whatever the device locale.
			canvas.drawText(String.format(Locale.ENGLISH, "%d", numberOfPages), (width - margin) * 0.55f, (height - margin) * 0.9f, paint);
		}
		// highlight
		if (highlighted || (highlightWhenPressed && isPressed())) {
			// Translucent so the cover stays visible under the highlight.
			paint.setColor(Color.argb(0x50, 0x33, 0x99, 0xff));
			rect.set(0, 0, width - margin, height - margin);
			canvas.drawRoundRect(rect, corner, corner, paint);
		}
	}
}
