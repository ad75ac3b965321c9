package com.cydario.lecturenotes;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

// Toggles the bold and italic bits given in style against the style of the text below
public class StyleSpanXor extends MetricAffectingSpan {
	private final int style;

	public StyleSpanXor(int style) {
		this.style = style;
	}

	public int getStyle() {
		return style;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		StyleSpanSet.setStyle(paint, StyleSpanSet.getStyle(paint) ^ style);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		StyleSpanSet.setStyle(paint, StyleSpanSet.getStyle(paint) ^ style);
	}
}
