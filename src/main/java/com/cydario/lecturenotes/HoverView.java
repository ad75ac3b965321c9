/*
 * Draws a hover marker centred in the view: a filled circle with an outline and a centre dot, or
 * an arrow whose tip points to one of four diagonal corners. The constructors read the shape and
 * orientation from layout attributes, and HoverViewSetup picks the colours by theme. setSize and
 * setOpacity change scale and alpha afterwards, and each one forces a redraw. All lengths are
 * multiplied by hoverSize and the display density, so one size gives the same physical size on any
 * screen.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class HoverView extends View {
	
	private final static boolean log = false;
	private final static String TAG = "LectureNotes";
	
	private float screenDensityScale = 1.0f;
	
	private float hoverSize = 1.0f;
	private boolean hoverCircle = true;
	/**
	 * Selects the arrow direction in onDraw; 0 to 2 are explicit cases and any other value falls
	 * into case 3.
	 */
	private int hoverOrientation = 0;
	private int hoverColorLight = 0;
	private int hoverColorDark = 0;
	
	/**
	 * The fill paint is drawn first and the 1-pixel stroke paint second, so the outline sits on
	 * top of the fill.
	 */
	private final Paint hoverLight = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint hoverDark = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	
	public HoverView(Context context) {
		super(context);
		HoverViewSetup(context);
	}
	
	public HoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.HoverView);
		// When the attributes are absent the view draws a circle, and orientation 0 is used if the
		// circle attribute is turned off.
		hoverCircle = styledAttributes.getBoolean(R.styleable.HoverView_circle, true);
		hoverOrientation = styledAttributes.getInteger(R.styleable.HoverView_orientation, 0);
		HoverViewSetup(context);
		styledAttributes.recycle();
	}
	
	public HoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.HoverView, defStyle, 0);
		hoverCircle = styledAttributes.getBoolean(R.styleable.HoverView_circle, true);
		hoverOrientation = styledAttributes.getInteger(R.styleable.HoverView_orientation, 0);
		HoverViewSetup(context);
		styledAttributes.recycle();
	}
	
	/**
	 * Stores one of two colour pairs as base colours, chosen by the dark-theme preference;
	 * setOpacity later derives its alpha from these bases.
	 */
	private void HoverViewSetup(Context context) {
		screenDensityScale = getResources().getDisplayMetrics().density;
		if(LectureNotesPrefs.getUseDarkTheme(context)) {
			hoverColorLight = LectureNotes.getColor(context, R.color.notebookcontent_hover_light_light);
			hoverColorDark = LectureNotes.getColor(context, R.color.notebookcontent_hover_dark_light);
		} else {
			hoverColorLight = LectureNotes.getColor(context, R.color.notebookcontent_hover_light_dark);
			hoverColorDark = LectureNotes.getColor(context, R.color.notebookcontent_hover_dark_dark);
		}
		hoverLight.setColor(hoverColorLight);
		hoverDark.setColor(hoverColorDark);
		hoverLight.setStyle(Paint.Style.FILL);
		hoverDark.setStyle(Paint.Style.STROKE);
		hoverDark.setStrokeWidth(1.0f);
		hoverDark.setStrokeCap(Paint.Cap.ROUND);
		hoverDark.setStrokeJoin(Paint.Join.ROUND);
	}
	
	public void setSize(float size) {
		hoverSize = size;
		invalidate();
	}
	
	public void setOpacity(float opacity) {
		// Moves alpha toward 255 starting from the base colour rather than the current paint, so
		// repeated calls do not compound: base alpha 128 with opacity 0.5 gives 128 + (int)(127 *
		// 0.5) = 191, opacity 0 keeps 128 and opacity 1 gives 255.
		hoverLight.setColor(ColorTools.setAlpha(hoverColorLight, ColorTools.getAlpha(hoverColorLight) + (int)((255 - ColorTools.getAlpha(hoverColorLight)) * opacity)));
		hoverDark.setColor(ColorTools.setAlpha(hoverColorDark, ColorTools.getAlpha(hoverColorDark) + (int)((255 - ColorTools.getAlpha(hoverColorDark)) * opacity)));
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int width = (getWidth() & 0x0fffffff);
		int height = (getHeight() & 0x0fffffff);
		float x;
		float y;
		float xHeadEdge1;
		float yHeadEdge1;
		float xHeadEdge2;
		float yHeadEdge2;
		float r;
		if(hoverCircle) {
			x = (float)width / 2f;
			y = (float)height / 2f;
			// Radius is 8 scaled units, e.g. size 1 at density 2 gives 16 px; the third circle is
			// a 1-pixel dot marking the centre.
			r = 8.0f * hoverSize * screenDensityScale;
			canvas.drawCircle(x, y, r, hoverLight);
			canvas.drawCircle(x, y, r, hoverDark);
			canvas.drawCircle(x, y, 1.0f, hoverDark);
		} else {
			float dirx;
			float diry;
			// dirx and diry only flip the signs of every offset below, which mirrors one arrow
			// shape into four orientations.
			switch(hoverOrientation) {
			case 0: {
				dirx = 1.0f;
				diry = 1.0f;
				break;
			}
			case 1: {
				dirx = 1.0f;
				diry = -1.0f;
				break;
			}
			case 2: {
				dirx = -1.0f;
				diry = 1.0f;
				break;
			}
			default:
			case 3: {
				dirx = -1.0f;
				diry = -1.0f;
				break;
			}
			}
			// The tip is placed 16 units off centre, away from the shaft; with orientation 0, size
			// 1 and density 1 it sits at centre + (-16, +16), lower-left, since screen y grows
			// downward.
			x = (float)width / 2f - 16.0f * dirx * hoverSize * screenDensityScale;
			y = (float)height / 2f + 16.0f * diry * hoverSize * screenDensityScale;
			// The head edges lie 15.34 units from the tip at angles 0.57 rad on either side of the
			// shaft angle -0.7853982.
			xHeadEdge1 = 15.34f * dirx * hoverSize * screenDensityScale * (float) Math.cos(-1.3553982f);
			yHeadEdge1 = 15.34f * diry * hoverSize * screenDensityScale * (float) Math.sin(-1.3553982f);
			xHeadEdge2 = 15.34f * dirx * hoverSize * screenDensityScale * (float) Math.cos(-0.21539819f);
			yHeadEdge2 = 15.34f * diry * hoverSize * screenDensityScale * (float) Math.sin(-0.21539819f);
			float xShaftStart = 11.76f * dirx * hoverSize * screenDensityScale * (float) Math.cos(-0.7853982f);
			float yShaftStart = 11.76f * diry * hoverSize * screenDensityScale * (float) Math.sin(-0.7853982f);
			// These offsets are a quarter turn from the shaft angle and point in opposite
			// directions, making the shaft 2 × 2.35 = 4.7 units wide.
			float xShaftOffset1 = 2.35f * dirx * hoverSize * screenDensityScale * (float) Math.cos(-2.3561945f);
			float yShaftOffset1 = 2.35f * diry * hoverSize * screenDensityScale * (float) Math.sin(-2.3561945f);
			float xShaftOffset2 = 2.35f * dirx * hoverSize * screenDensityScale * (float) Math.cos(-5.4977875f);
			float yShaftOffset2 = 2.35f * diry * hoverSize * screenDensityScale * (float) Math.sin(-5.4977875f);
			// With orientation 0 and scale 1 the shaft end is tip + (28.28, -28.28), so the arrow
			// runs up-right across the centre.
			float xShaftEnd = 40.0f * dirx * hoverSize * screenDensityScale * (float) Math.cos(-0.7853982f);
			float yShaftEnd = 40.0f * diry * hoverSize * screenDensityScale * (float) Math.sin(-0.7853982f);
			
			// Path order: tip, first head edge, out along one side of the shaft, across its end,
			// back along the other side, second head edge, then close to the tip.
			path.rewind();
			path.moveTo(x, y);
			path.lineTo(x + xHeadEdge1, y + yHeadEdge1);
			path.lineTo(x + xShaftStart + xShaftOffset1, y + yShaftStart + yShaftOffset1);
			path.lineTo(x + xShaftEnd + xShaftOffset1, y + yShaftEnd + yShaftOffset1);
			path.lineTo(x + xShaftEnd + xShaftOffset2, y + yShaftEnd + yShaftOffset2);
			path.lineTo(x + xShaftStart + xShaftOffset2, y + yShaftStart + yShaftOffset2);
			path.lineTo(x + xHeadEdge2, y + yHeadEdge2);
			path.close();
			canvas.drawPath(path, hoverLight);
			canvas.drawPath(path, hoverDark);
		}
	}
	
}
