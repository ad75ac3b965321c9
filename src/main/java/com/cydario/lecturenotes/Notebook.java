package com.cydario.lecturenotes;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Notebook {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// A notebook is a folder under the app root (ExternalStorage) that holds this settings file
	private static final String xmlFilename = "notebook.xml";

	// Notebook given with its path ("path/name") exists
	public static boolean isNotebook(Context context, String name) {
		File file = ExternalStorage.getFile(context, name, xmlFilename);
		return (file != null) && file.isFile();
	}

	// All notebooks below the app root, each as "path/name"
	public static List<String> getAllNotebooks(Context context) {
		List<String> notebooks = new ArrayList<String>();
		File root = ExternalStorage.getRoot(context);
		if (root != null) collectNotebooks(root, "", notebooks);
		return notebooks;
	}

	private static void collectNotebooks(File folder, String path, List<String> notebooks) {
		File[] files = folder.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (!file.isDirectory()) continue;
			String name = path.length() == 0 ? file.getName() : path + "/" + file.getName();
			if (new File(file, xmlFilename).isFile()) notebooks.add(name);
			else collectNotebooks(file, name, notebooks);
		}
	}
}
