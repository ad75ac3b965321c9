/*
 * Shows the app name and the installed version name, centred in one text view sized by the
 * dialog-size preference. If the view cannot be built, the activity shows a toast and closes.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

	@SuppressWarnings("unused")
	private static final boolean log = false;

	@SuppressWarnings("unused")
	private static final String TAG = "LectureNotes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window is created with it.
		if (LectureNotesPrefs.getUseDarkTheme(this)) setTheme(R.style.Theme_Holo_Dark_Black);
		super.onCreate(savedInstanceState);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// The version cannot be read, so "?" is shown and the text can still be built.
			version = "?";
		}
		try {
			TextView text = new TextView(this);
			text.setGravity(Gravity.CENTER);
			// The dialog-size preference is used as an index into LectureNotes.textSize.
			text.setTextSize(LectureNotes.textSize[LectureNotesPrefs.getDialogSize(this)]);
			text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, version));
			setContentView(text);
		} catch (Exception e) {
			// Any failure while building the view ends with a toast and finish() instead of a
			// blank screen.
			Toast.makeText(this, R.string.general_cannot_inflate_view_toast, Toast.LENGTH_LONG).show();
			finish();
		} catch (Error e) {
			Toast.makeText(this, R.string.general_cannot_inflate_view_toast, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
