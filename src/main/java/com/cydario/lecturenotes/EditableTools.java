package com.cydario.lecturenotes;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.text.style.RelativeSizeSpan;

public class EditableTools {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// Help and message texts separate their paragraphs by an empty line: that line is shown at half
	// height, so paragraphs stand apart without a full blank line
	public static CharSequence formatParagraphs(String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int index = text.indexOf("\n\n");
		while (index >= 0) {
			builder.setSpan(new RelativeSizeSpan(0.5f), index + 1, index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			index = text.indexOf("\n\n", index + 2);
		}
		return builder;
	}

	// Drops the formatting that pasted text brings along (character and paragraph styles); the
	// editor's own spans (selection, watchers, the input method's composing text) stay
	public static void removeSpans(Editable editable) {
		for (Object span : editable.getSpans(0, editable.length(), Object.class)) {
			if (!(span instanceof CharacterStyle) && !(span instanceof ParagraphStyle)) continue;
			if ((editable.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) continue;
			editable.removeSpan(span);
		}
	}

	// True when the default typeface has no italic face of its own, so italic text is drawn
	// slanted (and may need a little extra room at its end)
	public static boolean isDefaultTypefaceFakeItalic() {
		Typeface italic = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
		return italic == null || (italic.getStyle() & Typeface.ITALIC) == 0;
	}
}
