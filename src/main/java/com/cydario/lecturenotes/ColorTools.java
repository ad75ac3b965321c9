package com.cydario.lecturenotes;

import java.util.Locale;

/**
 * Colour helpers on ARGB ints.
 */
public class ColorTools {

	public static int getAlpha(int color) {
		return (color >>> 24) & 0xff;
	}

	/**
	 * The colour with its alpha replaced (clamped to 0..255).
	 */
	public static int setAlpha(int color, int alpha) {
		return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00ffffff);
	}

	/**
	 * The colour with its red, green and blue taken from rgb; the alpha stays.
	 */
	public static int setRGB(int color, int rgb) {
		return (color & 0xff000000) | (rgb & 0x00ffffff);
	}

	/**
	 * Red, green and blue as "#RRGGBB".
	 */
	public static String getRGBString(int color) {
		return String.format(Locale.ENGLISH, "#%06X", color & 0x00ffffff);
	}
}
