package com.cydario.lecturenotes;

import android.text.style.TypefaceSpan;

// Sets the font family ("sans-serif", "serif", "monospace") of the text, keeping its style
public class TypefaceSpanSet extends TypefaceSpan {
	public TypefaceSpanSet(String family) {
		super(family);
	}
}
