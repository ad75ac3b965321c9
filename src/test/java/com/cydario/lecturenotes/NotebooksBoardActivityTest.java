/*
 * Tests the notebooks board as launcher under Robolectric: notebooks are written to storage first,
 * then the board is built, its rows are read from its list adapter and tapped by position.
 * openFromBoard takes the intent the board started and checks that it targets
 * NotebookOverviewActivity. It builds that activity from the intent and fills the inherited
 * controller, activity and grid fields that the base class helpers act on. leaveOverview has to
 * run before the next open, so that each overview goes through its whole lifecycle. Stored
 * preferences confirm what the board and the overview recorded.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The board as the launcher: its rows, folder navigation and the hand-off to the overview
public class NotebooksBoardActivityTest extends NotebookOverviewTestBase {
	private ActivityController<NotebooksBoardActivity> board;

	/**
	 * A new notebook starts with one page, so the loop adds pages 2 to pages; pages = 3 adds two,
	 * and 1 or less adds none.
	 */
	private void createNotebook(String path, String name, int pages) {
		Notebook notebook = create(context, path, name, W, H, Notebook.PaperPattern.Plain, null, null);
		for (int page = 2; page <= pages; page++) assertTrue(notebook.addPage());
		// Writing the XML file makes the notebook visible to the board when it lists storage.
		assertTrue(notebook.writeXMLFile());
	}

	/**
	 * Leaves an empty notebook.xml in the named folder; the parent directories are created first
	 * because createNewFile does not make them.
	 */
	static void makeNotebookFolder(Context context, String name) throws Exception {
		File file = ExternalStorage.getFile(context, name, "notebook.xml");
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	// The board's list, first in its frame
	static ListView list(Activity board) {
		// Assumes the content frame's first child is a ViewGroup whose own first child is the
		// ListView; another layout throws ClassCastException.
		return (ListView) ((ViewGroup) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private List<String> rows() {
		ListAdapter adapter = list(board.get()).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
		return rows;
	}

	private void tapRow(String row) {
		// indexOf picks the first matching row, and the assertion message names a row that is
		// missing.
		int position = rows().indexOf(row);
		assertTrue(row, position >= 0);
		list(board.get()).performItemClick(null, position, position);
		// Runs the work posted by the click before the caller checks anything.
		ShadowLooper.idleMainLooper();
	}

	// Taps the notebook's row and opens the overview that the board starts
	private void openFromBoard(String row) {
		tapRow(row);
		Intent started = shadowOf(board.get()).getNextStartedActivity();
		assertEquals(NotebookOverviewActivity.class.getName(), started.getComponent().getClassName());
		// Building from the started intent hands the overview exactly what the board sent.
		controller = Robolectric.buildActivity(NotebookOverviewActivity.class, started).setup();
		ShadowLooper.idleMainLooper();
		activity = controller.get();
		grid = activity.findViewById(R.id.notebookoverview_gridview);
	}

	private void leaveOverview() {
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensEachNotebookInItsOwnTagsAndModes() {
		createNotebook("", "A", 3);
		createNotebook("", "B", 3);
		board = Robolectric.buildActivity(NotebooksBoardActivity.class).setup();
		openFromBoard("A");
		menu(R.id.notebookoverview_tagger);
		click(2);
		assertEquals(Arrays.asList(false, true, false), tags());
		leaveOverview();
		// the same notebook again keeps its tags
		openFromBoard("A");
		assertEquals(Arrays.asList(false, true, false), tags());
		leaveOverview();
		openFromBoard("B");
		// An empty path marks a notebook at the storage root; recently opened slot 1 holds the
		// latest and slot 2 the one before.
		assertEquals("", prefs().getString("NotebookOverview:path", null));
		assertEquals("B", prefs().getString("NotebookOverview:name", null));
		assertEquals("B", prefs().getString("NotebooksBoard:openedRecently1", null));
		assertEquals("A", prefs().getString("NotebooksBoard:openedRecently2", null));
		assertEquals(Arrays.asList(false, false, false), tags());
		// no mode on: a tap hands the page over rather than tagging it
		click(1);
		assertEquals("B", prefs().getString("NotebookContent:name", null));
	}

	@Test
	public void showsFoldersFirstEntersThemAndGoesBackUp() {
		createNotebook("", "Top", 1);
		createNotebook("Lectures", "Maths 2", 1);
		createNotebook("Lectures", "Maths 10", 1);
		createNotebook("Lectures/Old", "Physics", 1);
		assertTrue(new File(ExternalStorage.getRoot(context), "Empty").mkdirs());
		board = Robolectric.buildActivity(NotebooksBoardActivity.class).setup();
		// Folders come before notebooks, and a folder with no notebook in it, like Empty, is still
		// listed.
		assertEquals(Arrays.asList("Folder \u201cEmpty\u201d", "Folder \u201cLectures\u201d", "Top"), rows());
		tapRow("Folder \u201cLectures\u201d");
		assertEquals("Lectures", prefs().getString("NotebooksBoard:folder", null));
		// The default order compares characters, so "Maths 10" precedes "Maths 2" because '1'
		// sorts before '2'.
		assertEquals(Arrays.asList("Folder \u201cOld\u201d", "Maths 10", "Maths 2"), rows());
		// the settings' order acts on the board: by number, then inverted
		prefs().edit().putBoolean("LectureNotesPrefs:notebooksBoardSortByNameAlphabeticallyAndNumerically", true).commit();
		// Pausing and resuming makes the board read the changed setting again.
		board.pause().resume();
		assertEquals(Arrays.asList("Folder \u201cOld\u201d", "Maths 2", "Maths 10"), rows());
		prefs().edit().putBoolean("LectureNotesPrefs:notebooksBoardInverseSorting", true).commit();
		board.pause().resume();
		assertEquals(Arrays.asList("Folder \u201cOld\u201d", "Maths 10", "Maths 2"), rows());
		openFromBoard("Maths 2");
		assertEquals("Lectures", prefs().getString("NotebookOverview:path", null));
		assertEquals("Maths 2", prefs().getString("NotebookOverview:name", null));
		board.get().onBackPressed();
		// Inverse sorting is still on after going back, so the root folders are reversed too:
		// Lectures now comes before Empty.
		assertEquals(Arrays.asList("Folder \u201cLectures\u201d", "Folder \u201cEmpty\u201d", "Top"), rows());
		// an empty folder shows the "no notebooks" text
		tapRow("Folder \u201cEmpty\u201d");
		assertEquals(0, rows().size());
		View empty = list(board.get()).getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(context.getString(R.string.notebooksboard_no_notebooks), ((TextView) empty).getText().toString());
		board.get().onBackPressed();
		// The first back goes up from Empty to the root; a back at the root finishes the board.
		board.get().onBackPressed();
		assertTrue(board.get().isFinishing());
	}
}
