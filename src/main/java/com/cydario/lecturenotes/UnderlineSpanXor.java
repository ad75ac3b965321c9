package com.cydario.lecturenotes;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

// Toggles the underline of the text below
public class UnderlineSpanXor extends CharacterStyle implements UpdateAppearance {
	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setUnderlineText(!paint.isUnderlineText());
	}
}
