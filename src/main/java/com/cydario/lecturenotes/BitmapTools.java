package com.cydario.lecturenotes;

import android.graphics.Bitmap;

public class BitmapTools {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// A new bitmap whose longer side is size pixels, keeping the aspect ratio (filtered scaling)
	public static Bitmap rescaleBitmap(Bitmap bitmap, int size) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = width >= height ? size : Math.max(1, Math.round((float)size * width / height));
		int newHeight = height >= width ? size : Math.max(1, Math.round((float)size * height / width));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
