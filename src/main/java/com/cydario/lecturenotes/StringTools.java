package com.cydario.lecturenotes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringTools {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// The current time written with each of the date formats in formatSpec (SimpleDateFormat patterns
	// separated by '|'), usable as a file name: path separators and colons become '-'
	public static String[] getFileTimeStamps(String formatSpec) {
		String[] formats = formatSpec.split("\\|");
		Date now = new Date();
		int n = 0;
		String[] timeStamps = new String[formats.length];
		for (String format : formats) {
			if (format.length() == 0) continue;
			try {
				timeStamps[n] = new SimpleDateFormat(format, Locale.getDefault()).format(now).replace('/', '-').replace(':', '-');
				n++;
			} catch (IllegalArgumentException ignored) {}
		}
		if (n == timeStamps.length) return timeStamps;
		String[] valid = new String[n];
		System.arraycopy(timeStamps, 0, valid, 0, n);
		return valid;
	}
}
