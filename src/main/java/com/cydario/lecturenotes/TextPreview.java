package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows its text in the font family, style and colour chosen for the text layer.
 */
public class TextPreview extends TextView {

	private Notebook.FontFamily fontFamily = Notebook.FontFamily.SansSerif;
	private Notebook.FontStyle fontStyle = Notebook.FontStyle.Normal;

	public TextPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFontFamily(Notebook.FontFamily fontFamily) {
		this.fontFamily = fontFamily;
		updateTypeface();
	}

	public void setFontStyle(Notebook.FontStyle fontStyle) {
		this.fontStyle = fontStyle;
		updateTypeface();
	}

	public void setFontColor(int color) {
		setTextColor(color);
	}

	private void updateTypeface() {
		Typeface family;
		switch (fontFamily) {
		case Serif: family = Typeface.SERIF; break;
		case Monospace: family = Typeface.MONOSPACE; break;
		default: family = Typeface.SANS_SERIF; break;
		}
		int style;
		switch (fontStyle) {
		case Italic: style = Typeface.ITALIC; break;
		case Bold: style = Typeface.BOLD; break;
		case BoldItalic: style = Typeface.BOLD_ITALIC; break;
		default: style = Typeface.NORMAL; break;
		}
		setTypeface(Typeface.create(family, style));
	}
}
