package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// A folder of the notebooks board: a directory below the app root that is no notebook; named by its
// path ("path/name", "" being the board itself)
public class Folder {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// icon of a folder, in its directory
	private static final String iconBitmapFilename = "icon.png";

	final String name;

	public Folder(Context context, String name) {
		this.name = name;
	}

	// All folders below the app root, each as "path/name"; notebooks and their contents are no folders
	public static List<String> getAllFolders(Context context) {
		List<String> folders = new ArrayList<String>();
		File root = ExternalStorage.getRoot(context);
		if (root != null) collectFolders(context, root, "", folders);
		return folders;
	}

	private static void collectFolders(Context context, File directory, String path, List<String> folders) {
		File[] files = directory.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (!file.isDirectory()) continue;
			String name = path.length() == 0 ? file.getName() : path + "/" + file.getName();
			if (Notebook.isNotebook(context, name)) continue;
			folders.add(name);
			collectFolders(context, file, name, folders);
		}
	}

	public static boolean isFolder(Context context, String name) {
		File root = ExternalStorage.getRoot(context);
		return (root != null) && new File(root, name).isDirectory() && !Notebook.isNotebook(context, name);
	}

	// The folder's stored icon, or null if it has none or it cannot be read
	public static Bitmap readIconBitmapFromFile(Context context, String name) {
		return Notebook.readBitmap(ExternalStorage.getFile(context, name, iconBitmapFilename));
	}
}
