package com.cydario.lecturenotes;

import android.net.Uri;

public class ContentTools {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// Some providers hand out a URI of their own that wraps the real content URI in a path segment
	// (e.g. content://provider/-1/1/content%3A%2F%2Fmedia%2F.../ORIGINAL/NONE/...); the wrapped URI
	// is the one that can be opened. Other URIs are returned as they are, null stays null.
	public static Uri replaceProblematicUri(Uri uri) {
		if (uri == null) return null;
		if ("content".equals(uri.getScheme())) {
			for (String segment : uri.getPathSegments()) {
				if (segment.startsWith("content://")) return Uri.parse(segment);
			}
		}
		return uri;
	}

	public static boolean isMimeTypeImage(String mimeType) {
		return mimeType.toLowerCase(java.util.Locale.ENGLISH).startsWith("image/");
	}
}
