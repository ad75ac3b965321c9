package com.cydario.lecturenotes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class NotebooksBoardActivity extends Activity {
	private static final String appName = "LectureNotes";
	private static final String TAG = appName;
	private static final boolean log = false;
	private static final int numberOfOpenedRecently = 6;

	private ListView listView = null;
	private final List<String> notebooks = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openNotebook(notebooks.get(position));
			}
		});
		setContentView(listView);
		checkReadExternalStoragePermission(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateOpenedRecently(this);
		fillBoard();
	}

	// Lists the notebooks of the current folder ("" is the board's root)
	private void fillBoard() {
		String folder = getSharedPreferences(appName, MODE_PRIVATE).getString("NotebooksBoard:folder", "");
		String prefix = folder.length() == 0 ? "" : folder + "/";
		notebooks.clear();
		for (String notebook : Notebook.getAllNotebooks(this)) {
			if (notebook.startsWith(prefix) && notebook.indexOf('/', prefix.length()) < 0) notebooks.add(notebook);
		}
		List<String> names = new ArrayList<String>();
		for (String notebook : notebooks) names.add(notebook.substring(prefix.length()));
		setTitle(folder.length() == 0 ? getString(R.string.app_name) : getString(R.string.app_name) + " \u2014 " + folder);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void openNotebook(String notebook) {
		int slash = notebook.lastIndexOf('/');
		String path = slash < 0 ? "" : notebook.substring(0, slash);
		String name = notebook.substring(slash + 1);
		SharedPreferences preferences = getSharedPreferences(appName, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("NotebookOverview:path", path);
		editor.putString("NotebookOverview:name", name);
		// most recent first, without duplicates
		List<String> recent = new ArrayList<String>();
		recent.add(notebook);
		for (int i = 1; i <= numberOfOpenedRecently; i++) {
			String entry = preferences.getString("NotebooksBoard:openedRecently" + i, "");
			if (entry.length() > 0 && !recent.contains(entry)) recent.add(entry);
		}
		for (int i = 1; i <= numberOfOpenedRecently; i++)
			editor.putString("NotebooksBoard:openedRecently" + i, i <= recent.size() ? recent.get(i - 1) : "");
		editor.commit();
		startActivity(new Intent().setClassName(this, "com.cydario.lecturenotes.NotebookOverviewActivity"));
	}

	// Requests the permission to read external storage when it is not granted
	public static void checkReadExternalStoragePermission(Activity activity) {
		if (Build.VERSION.SDK_INT >= 23
				&& activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
	}

	// Keeps NotebooksBoard:openedRecently1..6 to notebooks that still exist, in their order and without gaps
	public static void updateOpenedRecently(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(appName, MODE_PRIVATE);
		List<String> recent = new ArrayList<String>();
		for (int i = 1; i <= numberOfOpenedRecently; i++) {
			String entry = preferences.getString("NotebooksBoard:openedRecently" + i, "");
			if (entry.length() > 0 && Notebook.isNotebook(context, entry)) recent.add(entry);
		}
		SharedPreferences.Editor editor = preferences.edit();
		for (int i = 1; i <= numberOfOpenedRecently; i++)
			editor.putString("NotebooksBoard:openedRecently" + i, i <= recent.size() ? recent.get(i - 1) : "");
		editor.commit();
	}
}
