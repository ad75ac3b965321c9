/*
 * Reads the help location that the caller stored in the "LectureNotes" preferences and picks the
 * matching help string resource. Any other or missing location falls back to the general help. The
 * text is shown selectable inside a scroll view with 16 dp padding.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the help text for the place that started it; the caller writes "HelpActivity:location"
 * (notebook_overview, notebooks_board, custom_paper_pattern_editor) before starting it.
 */
public class HelpActivity extends Activity {

	@SuppressWarnings("unused")
	private static final boolean log = false;

	@SuppressWarnings("unused")
	private static final String TAG = "LectureNotes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to take effect on the window.
		if (LectureNotesPrefs.getUseDarkTheme(this)) setTheme(R.style.Theme_Holo_Dark_Black);
		super.onCreate(savedInstanceState);
		// The default "" matches no location, which leads to the general help.
		String location = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("HelpActivity:location", "");
		int help;
		if (location.equals("notebook_overview")) help = R.string.help_notebook_overview;
		else if (location.equals("notebooks_board")) help = R.string.help_notebooks_board;
		else if (location.equals("custom_paper_pattern_editor")) help = R.string.help_custom_paper_pattern_editor;
		else help = R.string.help_general;
		try {
			int padding = (int) (16 * getResources().getDisplayMetrics().density);
			TextView text = new TextView(this);
			text.setPadding(padding, padding, padding, padding);
			// Selectable text lets the reader copy parts of the help.
			text.setTextIsSelectable(true);
			text.setText(help);
			// A ScrollView is needed because help texts can be taller than the screen.
			ScrollView scroll = new ScrollView(this);
			scroll.addView(text);
			setContentView(scroll);
		} catch (Exception e) {
			Toast.makeText(this, R.string.general_cannot_inflate_view_toast, Toast.LENGTH_LONG).show();
			finish();
		} catch (Error e) {
			Toast.makeText(this, R.string.general_cannot_inflate_view_toast, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
