/*
 * Robolectric tests open the paper-size, paper-pattern and folder-name help screens, click one
 * button on each, and check that the screen finishes. For the size and pattern screens they also
 * read back what the click wrote to the shared "LectureNotes" preferences. Before each pick, a
 * value under "PaperPatternHelp:caller" is seeded; with 1 and 2 the choice lands in the
 * "ChangeQuickNotebook:" keys and the matching "NewNotebook:" keys stay absent.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {
	/**
	 * Opens the same private preferences file the screens use, so values put here before building
	 * an activity are what that activity reads.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
	}

	/**
	 * setup() takes the activity through create, start and resume. The main looper is idled once
	 * so posted work is done before the click, and once after so that click handlers posting to
	 * the looper have run before isFinishing is checked.
	 */
	private static <T extends Activity> T pick(Class<T> activityClass, int buttonId) {
		T activity = Robolectric.buildActivity(activityClass).setup().get();
		ShadowLooper.idleMainLooper();
		activity.findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void sizePickWritesQuickNotebookSize() {
		// Width and height are seeded with 7 so the test can see the pick replace them.
		prefs().edit().putInt("PaperPatternHelp:caller", 1).putInt("ChangeQuickNotebook:paperWidth", 7).putInt("ChangeQuickNotebook:paperHeight", 7).commit();
		pick(PaperSizeHelpActivity.class, R.id.papersizehelp_select_a4_portrait);
		int width = prefs().getInt("ChangeQuickNotebook:paperWidth", 0), height = prefs().getInt("ChangeQuickNotebook:paperHeight", 0);
		// The stored width must be positive and neither side may exceed the limits
		// NewNotebookActivity declares.
		assertTrue(width > 0 && width <= NewNotebookActivity.widthMax && height <= NewNotebookActivity.heightMax);
		// A4 portrait minus the PDF margins keeps its proportions
		Context context = RuntimeEnvironment.getApplication();
		// Printable height over printable width, taken from entry 0 of the PDF paper tables minus
		// the four margins held in the preferences.
		float ratio = (NotebookExportPDFActivity.paperHeightPDF[0] - LectureNotesPrefs.getExportPDFTopMargin(context) - LectureNotesPrefs.getExportPDFBottomMargin(context))
				/ (NotebookExportPDFActivity.paperWidthPDF[0] - LectureNotesPrefs.getExportPDFLeftMargin(context) - LectureNotesPrefs.getExportPDFRightMargin(context));
		// The stored height must match width times that ratio to within one pixel, which leaves
		// room for rounding to int.
		assertEquals(width * ratio, height, 1f);
		// Shows that the choice reached only the quick-notebook keys.
		assertFalse(prefs().contains("NewNotebook:paperWidth"));
	}

	@Test
	public void patternPicksWriteQuickNotebookScaleAndPattern() {
		// A page size is seeded because the stored scale is compared through this width.
		int width = 1280, height = 1811;
		prefs().edit().putInt("PaperPatternHelp:caller", 2).putInt("ChangeQuickNotebook:paperWidth", width).putInt("ChangeQuickNotebook:paperHeight", height).commit();
		pick(PaperPatternHelpActivity.class, R.id.paperpatternhelp_select_5mm);
		// The 5 mm button stores pattern 2 and the 10 mm button stores pattern 1.
		assertEquals(2, prefs().getInt("ChangeQuickNotebook:paperPattern", -1));
		float scale5 = prefs().getFloat("ChangeQuickNotebook:paperScale", -1f);
		pick(PaperPatternHelpActivity.class, R.id.paperpatternhelp_select_10mm);
		assertEquals(1, prefs().getInt("ChangeQuickNotebook:paperPattern", -1));
		float scale10 = prefs().getFloat("ChangeQuickNotebook:paperScale", -1f);
		// the spacing on the page (scale * width / 25 + width / 150 pixels) doubles from 5 to 10 mm
		assertEquals(2f * (scale5 * width / 25f + width / 150f), scale10 * width / 25f + width / 150f, 0.01f);
		// As for size, the pattern pick reached only the quick-notebook keys.
		assertFalse(prefs().contains("NewNotebook:paperScale"));
	}

	@Test
	public void folderNameHelpOpensAndOKCloses() {
		// pick itself asserts that OK finished the screen; there is nothing else to check.
		pick(FolderNameHelpActivity.class, R.id.foldernamehelp_OK);
	}
}
