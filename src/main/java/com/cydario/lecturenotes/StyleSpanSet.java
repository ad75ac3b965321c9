package com.cydario.lecturenotes;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

// Sets the bold and italic bits of the text to those of style (Typeface.NORMAL/BOLD/ITALIC/BOLD_ITALIC), whatever they were
public class StyleSpanSet extends MetricAffectingSpan {
	private final int style;

	public StyleSpanSet(int style) {
		this.style = style;
	}

	public int getStyle() {
		return style;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		setStyle(paint, style);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		setStyle(paint, style);
	}

	// Bold and italic bits the paint draws with (typeface style or faked)
	static int getStyle(Paint paint) {
		Typeface typeface = paint.getTypeface();
		int style = typeface == null ? Typeface.NORMAL : typeface.getStyle();
		if (paint.isFakeBoldText()) style |= Typeface.BOLD;
		if (paint.getTextSkewX() < 0) style |= Typeface.ITALIC;
		return style;
	}

	// Makes the paint draw with exactly these bold and italic bits, faking what the typeface lacks
	static void setStyle(Paint paint, int style) {
		style &= Typeface.BOLD_ITALIC;
		Typeface typeface = Typeface.create(paint.getTypeface(), style);
		int missing = style & ~(typeface == null ? Typeface.NORMAL : typeface.getStyle());
		paint.setFakeBoldText((missing & Typeface.BOLD) != 0);
		paint.setTextSkewX((missing & Typeface.ITALIC) != 0 ? -0.25f : 0.0f);
		paint.setTypeface(typeface);
	}
}
