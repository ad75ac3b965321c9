package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;

import android.view.DragEvent;

import org.junit.Test;

import java.util.Arrays;

// The rules the overview's drag and drop and delete rest on (helpers: NotebookOverviewTestBase)
public class NotebookOverviewRulesTest extends NotebookOverviewTestBase {

	// Highlights after dragging over the point, as left/right flags of each page
	String over(float[] point, String label) {
		drag(DragEvent.ACTION_DRAG_LOCATION, point[0], point[1], label);
		StringBuilder highlights = new StringBuilder();
		for (int page = 1; page <= grid.getAdapter().getCount(); page++)
			highlights.append(view(page).getHighlightedLeft() ? "<" : "").append(page).append(view(page).getHighlightedRight() ? ">" : "").append(' ');
		return highlights.toString().trim();
	}

	@Test
	public void gapBetweenNeighboursIsChosenAndNoOpDropsAreRefused() {
		seed(context, 4, 1, Notebook.PaperPattern.Plain, null);
		open();
		assertEquals("1 2 3> <4", over(gap(3), "2"));
		// next to the dragged page, or on a page, there is no gap to drop into
		assertEquals("1 2 3 4", over(gap(2), "2"));
		assertEquals("1 2 3 4", over(gap(1), "2"));
		assertEquals("1 2 3 4", over(new float[] {(view(3).getLeft() + view(3).getRight()) / 2f, gap(3)[1]}, "2"));
		drag(DragEvent.ACTION_DROP, gap(2)[0], gap(2)[1], "2");
		assertEquals(Arrays.asList(COLORS).subList(0, 4), stored(1));
		// a tagged block is refused at the gaps around and inside it, a split set is not
		menu(R.id.notebookoverview_tagger);
		click(2);
		click(3);
		longPress(2);
		for (int left = 1; left <= 3; left++) assertEquals("1 2 3 4", over(gap(left), "-1"));
		drag(DragEvent.ACTION_DROP, gap(2)[0], gap(2)[1], "-1");
		assertEquals(Arrays.asList(COLORS).subList(0, 4), stored(1));
		click(2);
		click(1);
		longPress(1);
		assertEquals("1> <2 3 4", over(gap(1), "-1"));
	}

	@Test
	public void customPatternWithoutScriptStillGivesThumbnailsAndPages() {
		seed(context, 3, 1, Notebook.PaperPattern.Custom, null);
		open();
		assertEquals(Arrays.asList(COLORS).subList(0, 3), shown());
		menu(R.id.notebookoverview_plus);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals(4, new Notebook(context, "", "N").getNumberOfPages());
	}
}
