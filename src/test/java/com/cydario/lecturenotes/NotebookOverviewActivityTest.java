/*
 * Runs NotebookOverviewActivity on the seeded notebook "N" and checks each of the overview's jobs
 * against both the grid and the files on storage. The jobs are drawing thumbnails and paper,
 * tagging, deleting, moving by drop, adding, sharing, starting other screens, the import hint,
 * surviving a leave and return, and the app popup. Every test seeds storage first and then opens
 * the activity. Order checks compare the grid's thumbnail colours with the stored layer colours,
 * so the view and the files must agree on page order after each change.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.DragEvent;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The overview's jobs through the real activity (helpers and seeded notebook: NotebookOverviewTestBase)
public class NotebookOverviewActivityTest extends NotebookOverviewTestBase {
	@Test
	public void opensWithThumbnailsOfLayersTextAndCustomPattern() throws Exception {
		// The Custom pattern's script draws a line of stroke width height/8 centred at height/16.
		// It therefore covers the band from 0 to height/8, drawn in the pattern colour magenta.
		Notebook notebook = seed(context, 3, 2, Notebook.PaperPattern.Custom,
				"paint.setStrokeWidth(height / 8); canvas.drawLine(0, height / 16, width, height / 16, paint);");
		// Only page 1 gets text, so only its thumbnail may have opaque pixels in the top-left area
		// that dark() scans.
		try (FileOutputStream out = new FileOutputStream(notebook.getPageFile(1, Notebook.pageText))) {
			out.write("Hello overview".getBytes("UTF-8"));
		}
		SpannableStringBuilder styled = new SpannableStringBuilder("Hello overview");
		styled.setSpan(new StyleSpanSet(Typeface.BOLD), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The style file is written in the same compact format the app writes, so the thumbnail
		// renderer reads the text together with a bold span.
		CompactCharacterStyle.writeCompactCharacterStylesToFile(notebook.getPageFile(1, Notebook.pageStyle),
				CompactCharacterStyle.getCompactCharacterStyles(styled, true));
		open();
		assertEquals(3, grid.getAdapter().getCount());
		// Three grid items, each showing its own page's square colour at the centre, in page
		// order.
		assertEquals(Arrays.asList(COLORS).subList(0, 3), shown());
		// thumbnails and the cover icon written: a stored thumbnail of the shown size exists for every page
		notebook = new Notebook(context, "", "N");
		assertNotNull(notebook.readIconImageBitmapFromFile());
		// readThumbnailBitmapFromFile fills a bitmap it is given, so the scratch bitmap takes the
		// size of the shown thumbnail.
		Bitmap thumbnail = Bitmap.createBitmap(view(1).getBitmap().getWidth(), view(1).getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		for (int page = 1; page <= 3; page++) {
			assertTrue(notebook.readThumbnailBitmapFromFile(thumbnail, page));
			assertEquals((int) COLORS[page - 1], centre(thumbnail));
		}
		// the text layer is in page 1's thumbnail (top left, outside the square), not in page 2's
		assertTrue(dark(view(1).getBitmap()));
		assertFalse(dark(view(2).getBitmap()));
		// the page shows paper, the script's band at the top and the thumbnail
		Bitmap shownPage = Bitmap.createBitmap(view(2).getWidth(), view(2).getHeight(), Bitmap.Config.ARGB_8888);
		view(2).draw(new Canvas(shownPage));
		// y = height/16 lies on the script's line, so the pixel is magenta. y = height/5 lies
		// below the band's lower edge at height/8 and above the square, which starts at height/4,
		// so it shows white paper.
		assertEquals(Color.MAGENTA, shownPage.getPixel(shownPage.getWidth() / 2, shownPage.getHeight() / 16));
		assertEquals(Color.WHITE, shownPage.getPixel(shownPage.getWidth() / 2, shownPage.getHeight() / 5));
		// Green is page 2's square colour, drawn at the centre of the shown page.
		assertEquals(Color.GREEN, centre(shownPage));
	}

	@Test
	public void tagsOneAllNoneAndInverts() {
		seed(context, 4, 1, Notebook.PaperPattern.Plain, null);
		open();
		menu(R.id.notebookoverview_tagger);
		// In tag mode, a tap toggles the page's tag instead of opening the page.
		click(2);
		assertEquals(Arrays.asList(false, true, false, false), tags());
		menu(R.id.notebookoverview_tagger_all);
		assertEquals(Arrays.asList(true, true, true, true), tags());
		menu(R.id.notebookoverview_tagger_none);
		assertEquals(Arrays.asList(false, false, false, false), tags());
		// none also leaves tag mode
		menu(R.id.notebookoverview_tagger);
		// After switching tag mode on again, only page 1 is tagged, so inverting tags pages 2 to
		// 4.
		click(1);
		menu(R.id.notebookoverview_tagger_invert);
		assertEquals(Arrays.asList(false, true, true, true), tags());
	}

	@Test
	public void deletesOnePageAfterConfirmAndTheTaggedPages() {
		seed(context, 5, 1, Notebook.PaperPattern.Plain, null);
		open();
		// In trash mode a tap asks to delete that page, and the dialog's title names the page
		// number.
		menu(R.id.notebookoverview_trash);
		click(2);
		assertEquals("Delete page 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm();
		// With page 2 gone, the stored layers hold colours 1, 3, 4 and 5, and the grid must show
		// the same order.
		assertEquals(Arrays.asList(COLORS[0], COLORS[2], COLORS[3], COLORS[4]), stored(1));
		assertEquals(stored(1), shown());
		menu(R.id.notebookoverview_tagger);
		click(1);
		// Pages 1 and 3 of the new order hold colours 1 and 4. Deleting them leaves colours 3 and
		// 5.
		click(3);
		menu(R.id.notebookoverview_trash_delete_tagged);
		confirm();
		assertEquals(Arrays.asList(COLORS[2], COLORS[4]), stored(1));
		assertEquals(stored(1), shown());
		// The two remaining pages come out untagged.
		assertEquals(Arrays.asList(false, false), tags());
		// the pages are renumbered: a tap opens the former page 5 as page 2
		click(2);
		// The focused page is read back from storage as 2, and the board activity is started.
		assertEquals(2, new Notebook(context, "", "N").getPageInFocus());
		assertEquals(NotebooksBoardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void movesOnePageAndTheTaggedPagesByDrop() {
		seed(context, 4, 1, Notebook.PaperPattern.Plain, null);
		open();
		float[] gap = gap(3);
		// Label "1" names the dragged page. Dropping it in the gap right of page 3 gives the order
		// 2, 3, 1, 4.
		drag(DragEvent.ACTION_DROP, gap[0], gap[1], "1");
		assertEquals(Arrays.asList(COLORS[1], COLORS[2], COLORS[0], COLORS[3]), stored(1));
		assertEquals(stored(1), shown());
		// tag the pages now first and last, drag them into the gap after page 2
		menu(R.id.notebookoverview_tagger);
		click(1);
		click(4);
		// The long press on a tagged page precedes the drop of the tagged set, which is sent with
		// label "-1".
		longPress(1);
		gap = gap(2);
		drag(DragEvent.ACTION_DROP, gap[0], gap[1], "-1");
		// The order was 2, 3, 1, 4 and pages 2 and 4 were tagged. Dropping them after the first
		// page (colour 3) gives 3, 2, 4, 1.
		assertEquals(Arrays.asList(COLORS[2], COLORS[1], COLORS[3], COLORS[0]), stored(1));
		assertEquals(stored(1), shown());
		// the tags move with their pages
		assertEquals(Arrays.asList(false, true, true, false), tags());
	}

	@Test
	public void addsPage() {
		seed(context, 2, 1, Notebook.PaperPattern.Ruled, null);
		open();
		menu(R.id.notebookoverview_plus);
		assertEquals(3, new Notebook(context, "", "N").getNumberOfPages());
		assertEquals(3, grid.getAdapter().getCount());
		// The new page has an empty layer, so its thumbnail centre is transparent (alpha 0)
		// instead of a square colour.
		assertEquals(0, Color.alpha(centre(view(3).getBitmap())));
	}

	@Test
	public void sharesOnePageAsPng() {
		seed(context, 2, 1, Notebook.PaperPattern.Plain, null);
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "com.example.share";
		target.activityInfo.name = "Share";
		// Registering a receiver for ACTION_SEND of image/png gives the share chooser a target.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), target);
		open();
		menu(R.id.notebookoverview_share);
		click(2);
		// In share mode a tap starts a chooser that wraps the send intent and is titled with the
		// page number.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share page 2", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = ExternalStorage.getFile(context, "page.png");
		// The page is exported to page.png in external storage and shared through its file URI.
		assertEquals(Uri.fromFile(file), uri);
		Bitmap page = BitmapFactory.decodeFile(file.getAbsolutePath());
		// The PNG has the paper width W = 300, and its centre holds page 2's green square.
		assertEquals(W, page.getWidth());
		assertEquals(Color.GREEN, centre(page));
	}

	@Test
	public void startsSettingsHelpAndAbout() {
		seed(context, 1, 1, Notebook.PaperPattern.Plain, null);
		open();
		menu(R.id.notebookoverview_general_settings);
		assertEquals(LectureNotesPrefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.notebookoverview_help);
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Before starting help, the overview stores which screen it came from in the preferences.
		assertEquals("notebook_overview", prefs().getString("HelpActivity:location", null));
		menu(R.id.notebookoverview_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsHintAfterImportIntoOneLayerNotebook() throws Exception {
		seed(context, 1, 1, Notebook.PaperPattern.Plain, null);
		// An empty clipboard file is enough for the paste item to start the import activity. That
		// activity's result is supplied below rather than run.
		assertTrue(ExternalStorage.getFile(context, NotebookImportImageZIPActivity.getClipboardFilename()).createNewFile());
		open();
		menu(R.id.notebookoverview_paste_from_clipboard);
		Intent importIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotebookImportImageZIPActivity.class.getName(), importIntent.getComponent().getClassName());
		// The result is delivered between pause and resume, in the order Android uses when a
		// started activity finishes. The hint must be showing once the looper idles after resume.
		controller.pause();
		shadowOf(activity).receiveResult(importIntent, Activity.RESULT_OK, null);
		controller.resume();
		ShadowLooper.idleMainLooper();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.notebookoverview_hint_image_or_pdf_import_and_one_layer), shadowOf(hint).getMessage().toString());
		confirm();
		// Confirming the hint stores a flag in the preferences.
		assertTrue(prefs().getBoolean("NotebookOverview:hintImageOrPDFImportAndOneLayer", false));
	}

	@Test
	public void leavingAndComingBackKeepsModesTagsAndPaper() {
		seed(context, 3, 1, Notebook.PaperPattern.Image, null);
		open();
		menu(R.id.notebookoverview_tagger);
		click(2);
		// A full leave and return (pause, stop, restart, start, resume) must keep tag mode and the
		// tag on page 2.
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(false, true, false), tags());
		Bitmap shownPage = Bitmap.createBitmap(view(1).getWidth(), view(1).getHeight(), Bitmap.Config.ARGB_8888);
		view(1).draw(new Canvas(shownPage));
		// The Image pattern's picture is gray, and y = height/8 lies above the square, so paper
		// shows there.
		assertEquals(Color.GRAY, shownPage.getPixel(shownPage.getWidth() / 2, shownPage.getHeight() / 8));
		controller.pause().stop().destroy();
		// A new activity instance after destroy must still show the tag and the tag mode, so both
		// outlive the destroyed activity.
		open();
		assertEquals(Arrays.asList(false, true, false), tags());
		// still in tag mode: a tap tags instead of opening the page
		click(3);
		assertEquals(Arrays.asList(false, true, true), tags());
		// No started activity shows that the tap did not open the page.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void leavingDuringTheFillAndComingBackDrawsEveryThumbnail() throws Exception {
		// 12 red pages of the default quick notebook size
		Notebook notebook = create(context, "", "N", 1280, 1811, Notebook.PaperPattern.Plain, null, null);
		// Page 1's red layer is written once and its PNG file is copied to pages 2 to 12, so every
		// page has the same layer.
		Bitmap layer = Bitmap.createBitmap(1280, 1811, Bitmap.Config.ARGB_8888);
		layer.eraseColor(Color.RED);
		assertTrue(notebook.writeBitmapToFile(layer, 1, 1));
		for (int page = 2; page <= 12; page++) {
			assertTrue(notebook.addPage());
			Files.copy(notebook.getPageFile(1, "layer1.png").toPath(), notebook.getPageFile(page, "layer1.png").toPath());
		}
		// Writing the XML makes the 12 pages visible to the activity, which reads the notebook
		// from storage.
		assertTrue(notebook.writeXMLFile());
		List<Runnable> fills = new ArrayList<Runnable>();
		// Tasks are now collected instead of run, so the test chooses when the fill runs and on
		// which thread.
		ShadowPausedAsyncTask.overrideExecutor(fills::add);
		open();
		// the fill runs on its own thread, as on a device; leave once it has drawn the first page
		Thread fill = new Thread(fills.remove(0));
		fill.start();
		File first = notebook.getPageFile(1, Notebook.pageThumbnail);
		// Waits up to 10000 × 1 ms for page 1's thumbnail file, which shows that the fill has
		// drawn at least one page.
		for (int i = 0; i < 10000 && !first.isFile(); i++) Thread.sleep(1);
		// Leaves while the fill may still be drawing later pages.
		controller.pause().stop();
		// Joining guarantees that the first fill has ended before the activity comes back.
		fill.join();
		controller.restart().start().resume();
		while (!fills.isEmpty()) fills.remove(0).run();
		ShadowLooper.idleMainLooper();
		Bitmap thumbnail = Bitmap.createBitmap(view(1).getBitmap().getWidth(), view(1).getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		for (int page = 1; page <= 12; page++) {
			// Every page must have a stored thumbnail and show red, including the pages the first
			// fill had not reached.
			assertTrue("page " + page, notebook.readThumbnailBitmapFromFile(thumbnail, page));
			assertEquals(Color.RED, centre(view(page).getBitmap()));
		}
	}

	@Test
	public void appPopupItemsLandOnTheBoard() {
		seed(context, 1, 1, Notebook.PaperPattern.Plain, null);
		// Recent slot 1 names "N" and a board folder "F" is set, so the popup has a notebook item
		// and the board item has a folder to reset.
		prefs().edit().putString("NotebooksBoard:openedRecently1", "N").putString("NotebooksBoard:folder", "F").commit();
		open();
		// The home item opens the app popup, whose items are clicked here through its listener.
		menu(android.R.id.home);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.notebookoverview_apppopup_notebook1));
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotebooksBoardActivity.class.getName(), board.getComponent().getClassName());
		// A recent notebook item starts the board with CLEAR_TOP and leaves the notebook's name
		// and the tunnel flag in the preferences.
		assertTrue((board.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("N", prefs().getString("NotebookContent:name", null));
		assertTrue(prefs().getBoolean("NotebookContent:tunnel", false));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.notebookoverview_apppopup_notebooksboard));
		assertEquals(NotebooksBoardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The board item resets the stored folder to an empty string.
		assertEquals("", prefs().getString("NotebooksBoard:folder", null));
	}
}
