/*
 * Shows the notebooks board as a list: first the subfolders of the current folder, then its
 * notebooks. The current folder is kept in SharedPreferences under NotebooksBoard:folder. A folder
 * click, Back and a new quick notebook each rewrite that key and call fillBoard, which reads it
 * back. Opening a notebook tells the overview which notebook to show and puts it first in six
 * recently-opened slots; each resume drops slots whose notebook is gone. The quick notebook's
 * settings are read through parallel key and default arrays, both to hand them to their settings
 * screen and to create a notebook from them.
 */
package com.cydario.lecturenotes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class NotebooksBoardActivity extends Activity {
	private static final String appName = "LectureNotes";
	private static final String TAG = appName;
	private static final boolean log = false;
	/**
	 * Number of recently-opened slots, stored as NotebooksBoard:openedRecently1 to
	 * NotebooksBoard:openedRecently6.
	 */
	private static final int numberOfOpenedRecently = 6;
	/**
	 * Request code for the quick notebook settings screen.
	 */
	private static final int changeQuickNotebookActivity = 1;

	// The quick notebook's settings, stored by ChangeQuickNotebookActivity as NewQuickNotebook:<key>;
	// a key never stored has the value that screen starts with
	private static final String[] quickNotebookStringKeys = {"path", "paperPatternImage", "customPaperJavaScript", "coverImage"};
	/**
	 * Index i of this array pairs with index i of the defaults from quickNotebookIntDefaults, and
	 * newQuickNotebook reads the values by position (ints[0] is nameVariant, ints[10] is
	 * coverStyle), so the order must not change.
	 */
	private static final String[] quickNotebookIntKeys = {"nameVariant", "paperWidth", "paperHeight", "paperPattern", "textLayerFontFamily",
			"textLayerFontStyle", "textLayerFontColor", "paperColor", "patternColor", "coverColor", "coverStyle"};
	private static final String[] quickNotebookBooleanKeys = {"paperZoomOn", "textLayerSettings"};
	private static final String[] quickNotebookFloatKeys = {"paperZoom", "paperScale", "textLayerFontSize", "textLayerLeftMargin",
			"textLayerTopMargin", "textLayerRightMargin", "textLayerBottomMargin"};
	/**
	 * Parallel to quickNotebookFloatKeys: paperZoom 1.0, paperScale 0.5, textLayerFontSize 100 and
	 * 0.005 for each of the four margins.
	 */
	private static final float[] quickNotebookFloatDefaults = {1.0f, 0.5f, 100.0f, 0.005f, 0.005f, 0.005f, 0.005f};

	private ListView listView = null;
	// the rows: the current folder's subfolders, then its notebooks
	private final List<String> folders = new ArrayList<String>();
	private final List<String> notebooks = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows follow the order set by fillBoard, so with 2 folders, position 3 opens
				// notebooks.get(1).
				if (position < folders.size()) {
					// fillBoard reads the folder back from the preferences, so the new folder must
					// be stored before the refill.
					getSharedPreferences(appName, MODE_PRIVATE).edit().putString("NotebooksBoard:folder", folders.get(position)).commit();
					fillBoard();
				}
				else openNotebook(notebooks.get(position - folders.size()));
			}
		});
		TextView emptyView = new TextView(this);
		emptyView.setText(R.string.notebooksboard_no_notebooks);
		emptyView.setPadding(16, 16, 16, 16);
		FrameLayout frame = new FrameLayout(this);
		frame.addView(listView);
		frame.addView(emptyView);
		// The list shows emptyView in its place while the adapter has no rows.
		listView.setEmptyView(emptyView);
		setContentView(frame);
		checkReadExternalStoragePermission(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pruning first keeps the recent slots accurate after notebooks were deleted elsewhere.
		updateOpenedRecently(this);
		fillBoard();
	}

	// Lists the subfolders and then the notebooks of the current folder ("" is the board's root)
	private void fillBoard() {
		String folder = getSharedPreferences(appName, MODE_PRIVATE).getString("NotebooksBoard:folder", "");
		String prefix = folder.length() == 0 ? "" : folder + "/";
		folders.clear();
		// With prefix "Math/", only direct children such as "Math/Algebra" are kept; the labels
		// show them without the prefix.
		folders.addAll(entriesOfFolder(Folder.getAllFolders(this), prefix));
		notebooks.clear();
		notebooks.addAll(entriesOfFolder(Notebook.getAllNotebooks(this), prefix));
		List<String> names = new ArrayList<String>();
		for (String subfolder : folders) names.add(String.format(getString(R.string.general_apppopup_folder_label), subfolder.substring(prefix.length())));
		for (String notebook : notebooks) names.add(notebook.substring(prefix.length()));
		// The root shows only the app name; a subfolder adds its full path after a dash.
		setTitle(folder.length() == 0 ? getString(R.string.app_name) : getString(R.string.app_name) + " \u2014 " + folder);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	// The entries directly in the folder of the prefix, in the order the settings choose (as the quick notebook's folder list)
	private List<String> entriesOfFolder(List<String> all, String prefix) {
		List<String> entries = new ArrayList<String>();
		for (String entry : all) {
			// An entry counts only if it starts with the prefix and has no further slash after it.
			// With prefix "" that means top-level entries; with "Math/", "Math/Algebra" passes and
			// "Math/Algebra/Groups" does not.
			if (entry.startsWith(prefix) && entry.indexOf('/', prefix.length()) < 0) entries.add(entry);
		}
		String[] array = entries.toArray(new String[entries.size()]);
		if (LectureNotesPrefs.getNotebooksBoardSortByDate(this)) SortTools.quickSortAlphabetical(array, array.length);
		else if (LectureNotesPrefs.getNotebooksBoardSortByNameAlphabeticallyAndNumerically(this)) {
			if (LectureNotesPrefs.getNotebooksBoardInverseSorting(this)) SortTools.quickSortInverseAlphabeticalNumerical(array, array.length);
			else SortTools.quickSortAlphabeticalNumerical(array, array.length);
		}
		else if (LectureNotesPrefs.getNotebooksBoardInverseSorting(this)) SortTools.quickSortInverseAlphabetical(array, array.length);
		else SortTools.quickSortAlphabetical(array, array.length);
		// Arrays.asList gives a fixed-size list, which fillBoard only copies with addAll.
		return Arrays.asList(array);
	}

	// Back in a subfolder shows its parent folder; at the top it leaves
	@Override
	public void onBackPressed() {
		String folder = getSharedPreferences(appName, MODE_PRIVATE).getString("NotebooksBoard:folder", "");
		if (folder.length() == 0) {
			super.onBackPressed();
			return;
		}
		// Moves up one level. For "a/b/c", lastIndexOf gives 3 and the parent is "a/b". For "a",
		// lastIndexOf gives -1, which is raised to 0, so the parent is "" (the root).
		getSharedPreferences(appName, MODE_PRIVATE).edit().putString("NotebooksBoard:folder", folder.substring(0, Math.max(folder.lastIndexOf('/'), 0))).commit();
		fillBoard();
	}

	private void openNotebook(String notebook) {
		// For "a/b/Notes" this gives path "a/b" and name "Notes". With no slash, slash is -1, so
		// path is "" and name is the whole string.
		int slash = notebook.lastIndexOf('/');
		String path = slash < 0 ? "" : notebook.substring(0, slash);
		String name = notebook.substring(slash + 1);
		SharedPreferences preferences = getSharedPreferences(appName, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// the overview restores its modes and tagged pages for whatever notebook it opens: another notebook starts without
		if (!path.equals(preferences.getString("NotebookOverview:path", "")) || !name.equals(preferences.getString("NotebookOverview:name", ""))) {
			editor.putBoolean("NotebookOverview:tagMode", false).putBoolean("NotebookOverview:trashMode", false)
					.putBoolean("NotebookOverview:shareMode", false).putStringSet("NotebookOverview:taggedPageSet", new HashSet<String>());
		}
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
		// All overview and recent-slot changes go out in one commit before the overview starts and
		// reads them.
		editor.commit();
		startActivity(new Intent(this, NotebookOverviewActivity.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// If inflating fails, a toast is shown and the menu keeps whatever the superclass
			// adds.
			getMenuInflater().inflate(R.menu.notebooksboard_menu, menu);
		} catch (Exception | Error e) {
			Toast.makeText(this, getString(R.string.general_cannot_inflate_menu_toast), Toast.LENGTH_LONG).show();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.notebooksboard_quick_notebook_settings: changeQuickNotebook(); return true;
			case R.id.notebooksboard_new_quick_notebook: newQuickNotebook(); return true;
			default: return super.onOptionsItemSelected(item);
		}
	}

	private int[] quickNotebookIntDefaults() {
		// The pattern code stored for the quick notebook is 1 for Ruled, 2 for Checkered and 0
		// otherwise.
		int pattern = Notebook.defaultPattern == Notebook.PaperPattern.Ruled ? 1 : Notebook.defaultPattern == Notebook.PaperPattern.Checkered ? 2 : 0;
		// Defaults in quickNotebookIntKeys order: nameVariant -1, paper 1280 by 1811, the pattern
		// code, font family 0, font style 0, black text, then the paper, pattern and cover
		// colours, and cover style 0.
		return new int[] {-1, 1280, 1811, pattern, 0, 0, LectureNotes.getColor(this, R.color.black), LectureNotes.getColor(this, R.color.notebook_paper_paper),
				LectureNotes.getColor(this, R.color.notebook_paper_pattern_blue), LectureNotes.getColor(this, R.color.notebook_cover_cover_red), 0};
	}

	// Hands the quick notebook's settings to its settings screen (ChangeQuickNotebook:*, with the
	// values it compares against and no changes yet); the screen stores them back if changed
	private void changeQuickNotebook() {
		SharedPreferences preferences = getSharedPreferences(appName, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : quickNotebookStringKeys)
			editor.putString("ChangeQuickNotebook:" + key, preferences.getString("NewQuickNotebook:" + key, ""));
		int[] intDefaults = quickNotebookIntDefaults();
		for (int i = 0; i < quickNotebookIntKeys.length; i++)
			editor.putInt("ChangeQuickNotebook:" + quickNotebookIntKeys[i], preferences.getInt("NewQuickNotebook:" + quickNotebookIntKeys[i], intDefaults[i]));
		for (String key : quickNotebookBooleanKeys)
			editor.putBoolean("ChangeQuickNotebook:" + key, preferences.getBoolean("NewQuickNotebook:" + key, false));
		for (int i = 0; i < quickNotebookFloatKeys.length; i++)
			editor.putFloat("ChangeQuickNotebook:" + quickNotebookFloatKeys[i], preferences.getFloat("NewQuickNotebook:" + quickNotebookFloatKeys[i], quickNotebookFloatDefaults[i]));
		// The old path, name variant and script are the baseline the settings screen compares its
		// edits against.
		editor.putString("ChangeQuickNotebook:oldPath", preferences.getString("NewQuickNotebook:path", ""));
		editor.putInt("ChangeQuickNotebook:oldNameVariant", preferences.getInt("NewQuickNotebook:nameVariant", -1));
		editor.putString("ChangeQuickNotebook:oldCustomPaperJavaScript", preferences.getString("NewQuickNotebook:customPaperJavaScript", ""));
		// Cleared so the screen starts with no recorded changes.
		editor.putBoolean("ChangeQuickNotebook:changes", false);
		editor.commit();
		try {
			startActivityForResult(new Intent(this, ChangeQuickNotebookActivity.class), changeQuickNotebookActivity);
		} catch (Exception | Error e) {
			Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
		}
	}

	// Creates a notebook from the quick notebook's settings in its folder, named by the chosen time stamp
	// (a number is added if that name is taken), and shows that folder on the board
	private void newQuickNotebook() {
		SharedPreferences preferences = getSharedPreferences(appName, MODE_PRIVATE);
		int[] intDefaults = quickNotebookIntDefaults();
		int[] ints = new int[quickNotebookIntKeys.length];
		for (int i = 0; i < ints.length; i++) ints[i] = preferences.getInt("NewQuickNotebook:" + quickNotebookIntKeys[i], intDefaults[i]);
		float[] floats = new float[quickNotebookFloatKeys.length];
		for (int i = 0; i < floats.length; i++) floats[i] = preferences.getFloat("NewQuickNotebook:" + quickNotebookFloatKeys[i], quickNotebookFloatDefaults[i]);
		String path = preferences.getString("NewQuickNotebook:path", "");
		String[] timeStamps = StringTools.getFileTimeStamps(getString(R.string.general_time_stamp_format));
		// nameVariant is clamped to the range of time stamps, so the default -1 picks the first
		// one and too large a value picks the last one.
		String baseName = timeStamps[Math.min(Math.max(ints[0], 0), timeStamps.length - 1)];
		String name = baseName;
		// Tries "X", then "X 2", "X 3" and so on, until neither a notebook nor a folder exists at
		// that path below the quick notebook's folder.
		for (int n = 2; Notebook.isNotebook(this, path.length() == 0 ? name : path + "/" + name) || Folder.isFolder(this, path.length() == 0 ? name : path + "/" + name); n++)
			name = baseName + " " + n;
		// An unknown pattern code gives Plain paper.
		Notebook.PaperPattern pattern = Notebook.paperPatternOfCode(ints[3], Notebook.PaperPattern.Plain);
		Notebook.CoverStyle coverStyle = Notebook.coverStyleOfCode(ints[10]);
		// the paper and cover images come from their stored URIs; one that cannot be read gives plain paper / the default cover
		Bitmap imageBitmap = pattern == Notebook.PaperPattern.Image ? readBitmap(preferences.getString("NewQuickNotebook:paperPatternImage", "")) : null;
		// An Image pattern whose picture cannot be read falls back to Plain paper rather than
		// failing.
		if (pattern == Notebook.PaperPattern.Image && imageBitmap == null) pattern = Notebook.PaperPattern.Plain;
		// Cover style codes of 96 and above read the stored cover image; if it cannot be read, the
		// style becomes Default.
		Bitmap coverImageBitmap = ints[10] >= 96 ? readBitmap(preferences.getString("NewQuickNotebook:coverImage", "")) : null;
		if (ints[10] >= 96 && coverImageBitmap == null) coverStyle = Notebook.CoverStyle.Default;
		boolean created = Notebook.createNotebook(this, path, name, ints[1], ints[2],
				preferences.getBoolean("NewQuickNotebook:paperZoomOn", false) ? Notebook.PaperFit.WidthZoom : Notebook.PaperFit.Width, floats[0],
				pattern, floats[1], ints[7], ints[8], imageBitmap,
				pattern == Notebook.PaperPattern.Custom ? preferences.getString("NewQuickNotebook:customPaperJavaScript", "") : null,
				coverStyle, ints[9], coverImageBitmap, preferences.getBoolean("NewQuickNotebook:textLayerSettings", false),
				Notebook.FontFamily.values()[Math.min(Math.max(ints[4], 0), 2)], Notebook.FontStyle.values()[Math.min(Math.max(ints[5], 0), 3)],
				floats[2], ints[6], floats[3], floats[4], floats[5], floats[6]);
		if (!created) {
			Toast.makeText(this, String.format(getString(R.string.notebooksboard_cannot_create_quick_notebook_toast), name), Toast.LENGTH_LONG).show();
			return;
		}
		// After creating the notebook, the board switches to the quick notebook's folder so the
		// new notebook is visible.
		preferences.edit().putString("NotebooksBoard:folder", path).commit();
		fillBoard();
	}

	private Bitmap readBitmap(String uriString) {
		// An empty URI string means no image was chosen, so nothing is opened.
		if (uriString.length() == 0) return null;
		try {
			InputStream stream = getContentResolver().openInputStream(Uri.parse(uriString));
			try {
				return BitmapFactory.decodeStream(stream);
			} finally {
				// The stream is closed whether or not decoding succeeds.
				stream.close();
			}
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	// Requests the permission to read external storage when it is not granted
	public static void checkReadExternalStoragePermission(Activity activity) {
		// Runtime permission requests exist only from API 23; below that, nothing is asked. The
		// request code 0 is not checked anywhere in this class.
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
			// Keeps entries that are still notebooks, in their slot order. Slots A, (deleted), C
			// are rewritten as A, C, "" and so on, with no gap.
			if (entry.length() > 0 && Notebook.isNotebook(context, entry)) recent.add(entry);
		}
		SharedPreferences.Editor editor = preferences.edit();
		for (int i = 1; i <= numberOfOpenedRecently; i++)
			editor.putString("NotebooksBoard:openedRecently" + i, i <= recent.size() ? recent.get(i - 1) : "");
		editor.commit();
	}
}
