/*
 * Checks that the help and about screens show the right text, reading it from the first TextView
 * under each activity's content view. help writes the location under "HelpActivity:location"
 * before starting HelpActivity, and the screen chooses its help string from that key. An unknown
 * location gets the general help text.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutActivityTest {

	/**
	 * The helper follows the first child at each level until it reaches a TextView. It relies on
	 * every view along that path being a ViewGroup.
	 */
	private static String text(Activity activity) {
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		while (!(view instanceof TextView)) view = ((ViewGroup) view).getChildAt(0);
		return ((TextView) view).getText().toString();
	}

	private static String help(String location) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putString("HelpActivity:location", location).commit();
		return text(Robolectric.setupActivity(HelpActivity.class));
	}

	@Test
	public void helpShowsTheTextOfItsLocation() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getString(R.string.help_notebook_overview), help("notebook_overview"));
		assertEquals(context.getString(R.string.help_notebooks_board), help("notebooks_board"));
		assertEquals(context.getString(R.string.help_custom_paper_pattern_editor), help("custom_paper_pattern_editor"));
		// "elsewhere" matches none of the known locations, so the general help text is expected.
		assertEquals(context.getString(R.string.help_general), help("elsewhere"));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		String about = text(Robolectric.setupActivity(AboutActivity.class));
		// The full about text is passed as the failure message, so a mismatch shows what the
		// screen actually displayed.
		assertTrue(about, about.startsWith("LectureNotes\n"));
		assertTrue(about, about.contains("1.0"));
	}
}
