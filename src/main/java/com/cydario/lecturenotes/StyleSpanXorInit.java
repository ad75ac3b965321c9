package com.cydario.lecturenotes;

// The text layer's default style over the whole text (toggled like StyleSpanXor); never stored with the styles
public class StyleSpanXorInit extends StyleSpanXor {
	public StyleSpanXorInit(int style) {
		super(style);
	}
}
