/*
 * Builds a read-only list of keywords from the per-page keyword files of the notebook named in the
 * NotebookContent preferences. Keywords are merged regardless of case, and each one is shown with
 * the ascending list of pages it appears on. If reading fails, a toast appears and the list shows
 * whatever entries were built so far, possibly none.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

// Index of a notebook: its keywords in alphabetical order, each with the pages it stands on
public class NotebookIndexActivity extends Activity {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
		String path = sharedPref.getString("NotebookContent:path", "");
		String name = sharedPref.getString("NotebookContent:name", "");
		List<String> entries = new ArrayList<String>();
		try {
			Notebook notebook = new Notebook(this, path, name);
			setTitle(getString(R.string.notebookindex_title, name));
			// keywords are stored newline-separated per page
			Map<String, TreeSet<Integer>> index = new TreeMap<String, TreeSet<Integer>>(String.CASE_INSENSITIVE_ORDER);
			for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
				String keywords = notebook.readKeywordsFromFileNoToast(page);
				// Pages whose keywords cannot be read give null and contribute nothing.
				if (keywords == null)
					continue;
				for (String keyword : keywords.split("\n")) {
					keyword = keyword.trim();
					if (keyword.length() == 0)
						continue;
					if (!index.containsKey(keyword))
						index.put(keyword, new TreeSet<Integer>());
					// The TreeSet drops a keyword repeated on the same page and keeps the pages
					// ascending.
					index.get(keyword).add(page);
				}
			}
			for (Map.Entry<String, TreeSet<Integer>> entry : index.entrySet()) {
				StringBuilder pages = new StringBuilder();
				for (int page : entry.getValue())
					pages.append(pages.length() > 0 ? ", " : "").append(page);
				entries.add(String.format(Locale.ENGLISH, getString(R.string.notebookindex_entry), entry.getKey(), pages.toString()));
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.notebookindex_cannot_read_toast), Toast.LENGTH_LONG).show();
		} catch (Error e) {
			Toast.makeText(this, getString(R.string.notebookindex_cannot_read_toast), Toast.LENGTH_LONG).show();
		}
		// The list is set even after a failure, so the activity shows an empty or partial list
		// instead of closing.
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		setContentView(listView);
	}
}
