/*
 * Tests the notebooks board's quick-notebook menu items under Robolectric, with all state passed
 * through the "LectureNotes" shared preferences. Each test seeds "NewQuickNotebook:" keys and
 * clicks a board menu item through clickOnBoard. It then checks either the "ChangeQuickNotebook:"
 * working keys the board fills in for the settings screen, or the notebook the board creates on
 * storage. The first test follows the whole path from the board to the settings screen and back to
 * a new notebook. The other two check the naming, stored settings and image handling of a created
 * notebook.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BoardQuickNotebookTest {
	/**
	 * Robolectric gives each test a fresh application, so this context and its preferences start
	 * empty in every test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * This is the preferences file the activities read, so values put here are what the board and
	 * the settings screen see.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);

	/**
	 * setup() runs the board through its lifecycle until it is visible, so the menu exists before
	 * the click. The looper is idled afterwards so work the click posts has run before the caller
	 * asserts.
	 */
	private NotebooksBoardActivity clickOnBoard(int itemId) {
		NotebooksBoardActivity board = Robolectric.buildActivity(NotebooksBoardActivity.class).setup().get();
		shadowOf(board).clickMenuItem(itemId);
		ShadowLooper.idleMainLooper();
		return board;
	}

	@Test
	public void settingsSeedTheScreenWhoseChangeTheNextQuickNotebookUses() {
		// No paperHeight, paperScale or coverColor is stored, so the matching asserts below show
		// values the board supplies for missing keys. "changes" starts true so its reset to false
		// can be seen.
		prefs.edit().putString("NewQuickNotebook:path", "Lectures").putInt("NewQuickNotebook:nameVariant", 2).putInt("NewQuickNotebook:paperWidth", 1000)
				.putInt("NewQuickNotebook:paperPattern", 99).putString("NewQuickNotebook:customPaperJavaScript", "js").putFloat("NewQuickNotebook:paperZoom", 2f)
				.putBoolean("NewQuickNotebook:textLayerSettings", true).putBoolean("ChangeQuickNotebook:changes", true).commit();
		NotebooksBoardActivity board = clickOnBoard(R.id.notebooksboard_quick_notebook_settings);
		// Path, name variant and script are each written to both a working key and an "old" key,
		// and both copies are checked.
		assertEquals("Lectures", prefs.getString("ChangeQuickNotebook:path", null));
		assertEquals("Lectures", prefs.getString("ChangeQuickNotebook:oldPath", null));
		assertEquals(2, prefs.getInt("ChangeQuickNotebook:nameVariant", 0));
		assertEquals(2, prefs.getInt("ChangeQuickNotebook:oldNameVariant", 0));
		assertEquals(1000, prefs.getInt("ChangeQuickNotebook:paperWidth", 0));
		// A height is expected here even though none was seeded, so the board fills it in itself
		// rather than copying it.
		assertEquals(1811, prefs.getInt("ChangeQuickNotebook:paperHeight", 0));
		assertEquals(99, prefs.getInt("ChangeQuickNotebook:paperPattern", 0));
		assertEquals("js", prefs.getString("ChangeQuickNotebook:customPaperJavaScript", null));
		assertEquals("js", prefs.getString("ChangeQuickNotebook:oldCustomPaperJavaScript", null));
		assertEquals(2f, prefs.getFloat("ChangeQuickNotebook:paperZoom", 0f), 0f);
		assertEquals(0.5f, prefs.getFloat("ChangeQuickNotebook:paperScale", 0f), 0f);
		assertTrue(prefs.getBoolean("ChangeQuickNotebook:textLayerSettings", false));
		assertEquals(LectureNotes.getColor(context, R.color.notebook_cover_cover_red), prefs.getInt("ChangeQuickNotebook:coverColor", 0));
		assertFalse(prefs.getBoolean("ChangeQuickNotebook:changes", true));
		// The board starts the settings screen for a result, so it is the activity called back
		// when the screen finishes.
		ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
		assertEquals(ChangeQuickNotebookActivity.class.getName(), started.intent.getComponent().getClassName());
		// the screen opens with these settings; Change stores an edited width, which the next quick notebook has
		ChangeQuickNotebookActivity screen = Robolectric.buildActivity(ChangeQuickNotebookActivity.class, started.intent).setup().get();
		ShadowLooper.idleMainLooper();
		// The width field must show the seeded 1000, which confirms that the screen read the
		// working keys the board wrote.
		android.widget.EditText width = screen.findViewById(R.id.changequicknotebook_paper_width);
		assertEquals("1000", width.getText().toString());
		width.setText("1100");
		// Change lives in the action bar's custom view rather than the options menu, so it is
		// found and clicked there.
		screen.getActionBar().getCustomView().findViewById(R.id.changequicknotebook_change).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		// The same board is reused after the screen finishes. The new notebook is the only one on
		// storage, so get(0) returns it.
		shadowOf(board).clickMenuItem(R.id.notebooksboard_new_quick_notebook);
		ShadowLooper.idleMainLooper();
		Notebook notebook = new Notebook(context, Notebook.getAllNotebooks(context).get(0));
		// The width is the edited 1100, while the Custom pattern and the "js" script come
		// unchanged from the seeded 99 and "js".
		assertEquals(1100, notebook.getPaperWidth());
		assertEquals(Notebook.PaperPattern.Custom, notebook.getPaperPattern());
		assertEquals("js", notebook.readCustomPaperJavaScriptFromFile());
	}

	@Test
	public void newQuickNotebookHasStoredSettingsAndShowsOnBoard() throws Exception {
		// Every setting is seeded. The asserts below show that pattern 2 becomes Checkered,
		// coverStyle 1 becomes Unicolor, font family 2 becomes Monospace, and paperZoomOn true
		// gives the WidthZoom fit.
		prefs.edit().putString("NewQuickNotebook:path", "Lectures").putInt("NewQuickNotebook:nameVariant", 1).putInt("NewQuickNotebook:paperWidth", 1000)
				.putInt("NewQuickNotebook:paperHeight", 1400).putInt("NewQuickNotebook:paperPattern", 2).putFloat("NewQuickNotebook:paperScale", 0.7f)
				.putBoolean("NewQuickNotebook:paperZoomOn", true).putInt("NewQuickNotebook:paperColor", 0xffeeeeee).putInt("NewQuickNotebook:coverColor", 0xff00ff00)
				.putInt("NewQuickNotebook:coverStyle", 1).putBoolean("NewQuickNotebook:textLayerSettings", true).putInt("NewQuickNotebook:textLayerFontFamily", 2)
				.putFloat("NewQuickNotebook:textLayerFontSize", 120f).commit();
		// With name variant 1, the notebook is named after the second time stamp. The stamp is
		// read before the click and again after it, so a minute boundary falling between them
		// still passes.
		String before = StringTools.getFileTimeStamps(context.getString(R.string.general_time_stamp_format))[1];
		NotebooksBoardActivity board = clickOnBoard(R.id.notebooksboard_new_quick_notebook);
		ListView list = NotebooksBoardActivityTest.list(board);
		assertEquals(1, list.getAdapter().getCount());
		String name = (String) list.getAdapter().getItem(0);
		// Only the item after the click is accepted as the name, so either time stamp reading must
		// match it.
		assertTrue(name.equals(before) || name.equals(StringTools.getFileTimeStamps(context.getString(R.string.general_time_stamp_format))[1]));
		Notebook notebook = new Notebook(context, "Lectures", name);
		assertEquals(1000, notebook.getPaperWidth());
		assertEquals(1400, notebook.getPaperHeight());
		assertEquals(Notebook.PaperFit.WidthZoom, notebook.getPaperFit());
		assertEquals(Notebook.PaperPattern.Checkered, notebook.getPaperPattern());
		assertEquals(0.7f, notebook.getPaperScale(), 0f);
		assertEquals(0xffeeeeee, notebook.getPaperColor().getColor());
		// No pattern colour was seeded, so the blue pattern resource colour is the expected
		// default.
		assertEquals(LectureNotes.getColor(context, R.color.notebook_paper_pattern_blue), notebook.getPatternColor().getColor());
		assertEquals(Notebook.CoverStyle.Unicolor, notebook.getCoverStyle());
		assertEquals(0xff00ff00, notebook.getCoverColor());
		assertTrue(notebook.getTextLayerSettings());
		assertEquals(Notebook.FontFamily.Monospace, notebook.getTextLayerFontFamily());
		assertEquals(120f, notebook.getTextLayerFontSize(), 0f);
		assertEquals(1, notebook.getNumberOfPages());
		// a taken name gets a number
		String day = StringTools.getFileTimeStamps(context.getString(R.string.general_time_stamp_format))[0];
		// A folder named after the first time stamp takes the name that variant 0 would give. The
		// next quick notebook therefore gets " 2" appended.
		NotebooksBoardActivityTest.makeNotebookFolder(context, "Lectures/" + day);
		prefs.edit().putInt("NewQuickNotebook:nameVariant", 0).commit();
		shadowOf(board).clickMenuItem(R.id.notebooksboard_new_quick_notebook);
		ShadowLooper.idleMainLooper();
		assertTrue(Notebook.isNotebook(context, "Lectures/" + day + " 2"));
		// The three entries are the first notebook, the plain folder and the newly numbered
		// notebook.
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void imagePaperIsCopiedAndUnreadableCoverImageGivesDefaultCover() throws Exception {
		// A 20 x 30 PNG is written to external storage so it can serve as image paper.
		java.io.File image = ExternalStorage.getFile(context, "image.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(image);
		android.graphics.Bitmap.createBitmap(20, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Pattern 98 points at the readable image, while cover style 98 points at a file that does
		// not exist.
		prefs.edit().putInt("NewQuickNotebook:paperPattern", 98).putString("NewQuickNotebook:paperPatternImage", android.net.Uri.fromFile(image).toString())
				.putInt("NewQuickNotebook:coverStyle", 98).putString("NewQuickNotebook:coverImage", "file:///missing.png").commit();
		clickOnBoard(R.id.notebooksboard_new_quick_notebook);
		String name = Notebook.getAllNotebooks(context).get(0);
		Notebook notebook = new Notebook(context, name);
		assertEquals(Notebook.PaperPattern.Image, notebook.getPaperPattern());
		// The height of 30 is read back through the notebook's own image file, so the notebook
		// holds the picture in its own file.
		assertEquals(30, notebook.readImageBitmapFromFile().getHeight());
		// Because the cover image cannot be read, the notebook falls back to the Default cover
		// style instead of failing.
		assertEquals(Notebook.CoverStyle.Default, notebook.getCoverStyle());
	}
}
