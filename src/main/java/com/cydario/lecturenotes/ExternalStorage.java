package com.cydario.lecturenotes;

import android.content.Context;

import java.io.File;

public class ExternalStorage {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// App root on external storage: holds the notebooks (folders) and scratch files; null if unavailable
	public static File getRoot(Context context) {
		try {
			File root = context.getExternalFilesDir(null);
			if (root == null) return null;
			if (!root.isDirectory()) root.mkdirs();
			return root;
		} catch (Exception e) {
			return null;
		}
	}

	// File in the app root
	public static File getFile(Context context, String filename) {
		File root = getRoot(context);
		return root == null ? null : new File(root, filename);
	}

	// File in the folder of a notebook given with its path ("path/name")
	public static File getFile(Context context, String notebookName, String filename) {
		File root = getRoot(context);
		return root == null ? null : new File(new File(root, notebookName), filename);
	}
}
