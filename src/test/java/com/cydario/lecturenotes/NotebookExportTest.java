/*
 * Builds a small real notebook through Notebook, with page n filled with red 10 n. It points the
 * overview's preferences at that notebook and a set of tagged pages, opens
 * NotebookOverviewActivity and clicks an export menu item. The test then runs the activity that
 * click started itself and, for ones started for result, hands the result back to the overview.
 * AsyncTasks are made to run inline, so each export has finished by the time its activity is set
 * up. The output is checked with ZipFile, PDFBox or BitmapFactory.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipFile;

// Export jobs of the overview menu: ZIP, PDF, Evernote, and the index from the app popup
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotebookExportTest {
	/**
	 * The application context that writes the test notebooks and the preferences the export
	 * screens read.
	 */
	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = context.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);

	@Before
	public void runAsyncTasksAtOnce() {
		// Set before every test, so export AsyncTasks run at once on the calling thread and their
		// files exist as soon as setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// Notebook "Maths" of 40 x 60 px with pages whose layer 1 is filled with red 10, 20, ...; overview opened with the tagged pages
	static NotebookOverviewActivity openOverview(int pages, String... tagged) {
		Context context = RuntimeEnvironment.getApplication();
		// A 40 x 60 notebook named "Maths" under the path "", matching the size of the page
		// bitmaps written below.
		Notebook.createNotebook(context, "", "Maths", 40, 60, Notebook.PaperFit.Width, 1.f, Notebook.PaperPattern.Plain, 0.5f,
				Color.WHITE, Color.BLUE, null, null, Notebook.CoverStyle.Default, Color.RED, null, false, Notebook.FontFamily.SansSerif,
				Notebook.FontStyle.Normal, 80.f, Color.BLACK, 0.05f, 0.05f, 0.05f, 0.05f);
		Notebook notebook = new Notebook(context, "", "Maths");
		for (int page = 1; page <= pages; page++) {
			// Page 1 is only written, never added, so the new notebook is taken to have one page
			// already and addPage supplies the rest.
			if (page > 1) notebook.addPage();
			Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
			// Page n gets red 10 n, so page 2 is rgb(20, 0, 0), which is 0xff140000, and can be
			// told apart in the output.
			bitmap.eraseColor(Color.rgb(10 * page, 0, 0));
			notebook.writeBitmapToFile(bitmap, page, 1);
		}
		// Written after all pages are in place and before the overview is built from them.
		notebook.writeXMLFile();
		// Tag mode is switched on only when tags are given; the tagged set holds page numbers as
		// strings.
		context.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putString("NotebookOverview:path", "").putString("NotebookOverview:name", "Maths")
				.putBoolean("NotebookOverview:tagMode", tagged.length > 0)
				.putStringSet("NotebookOverview:taggedPageSet", new HashSet<String>(Arrays.asList(tagged))).commit();
		NotebookOverviewActivity overview = Robolectric.buildActivity(NotebookOverviewActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return overview;
	}

	// Runs the activity the overview started last (as the system would) and hands its result back
	static Activity runStarted(Activity caller, Class<? extends Activity> expected) {
		// getNextStartedActivity removes the intent from the queue, so each call sees the next
		// started activity.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static Activity runStartedForResult(Activity caller, Class<? extends Activity> expected) {
		// Only peeks at the for-result record, since runStarted removes the started intent; the
		// kept intent is what matches the result to its request.
		Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
		Activity activity = runStarted(caller, expected);
		assertTrue(activity.isFinishing());
		// Hands over the export's result code and data as the overview's onActivityResult would
		// receive them.
		shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void shareTaggedAsZIPListsTheirImages() throws Exception {
		NotebookOverviewActivity overview = openOverview(3, "1", "3");
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_share_share_tagged);
		assertEquals(Activity.RESULT_OK, shadowOf(runStartedForResult(overview, NotebookExportZIPActivity.class)).getResultCode());
		ArrayList<String> entries = new ArrayList<String>();
		try (ZipFile zipFile = new ZipFile(prefs.getString("NotebookExportZIP:ZIPfile", ""))) {
			zipFile.stream().forEach(entry -> entries.add(entry.getName()));
		}
		// Tags "1" and "3" give exactly page1.png and page3.png, in that order.
		assertEquals(Arrays.asList("page1.png", "page3.png"), entries);
	}

	@Test
	public void shareTaggedAsPDFSendsTheirPDF() throws Exception {
		android.content.pm.ResolveInfo target = new android.content.pm.ResolveInfo();
		target.activityInfo = new android.content.pm.ActivityInfo();
		target.activityInfo.packageName = "com.example.share";
		target.activityInfo.name = "Share";
		// Gives the PDF share a target, so the overview's send can resolve.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), target);
		NotebookOverviewActivity overview = openOverview(3, "1", "3");
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_share_share_tagged_pdf);
		runStartedForResult(overview, NotebookExportPDFActivity.class);
		// The overview starts a chooser whose EXTRA_INTENT is the actual PDF send.
		Intent send = shadowOf(overview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		try (PDDocument pdf = Loader.loadPDF(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()))) {
			// Two tagged pages give two PDF pages.
			assertEquals(2, pdf.getNumberOfPages());
		}
	}

	@Test
	public void exportTaggedToPDFGivesOnePDFPagePerPage() throws Exception {
		NotebookOverviewActivity overview = openOverview(3, "2", "3");
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_export_tagged_to_pdf);
		assertEquals(Activity.RESULT_OK, shadowOf(runStartedForResult(overview, NotebookExportPDFActivity.class)).getResultCode());
		try (PDDocument pdf = Loader.loadPDF(new File(prefs.getString("NotebookExportPDF:PDFfile", "")))) {
			assertEquals(2, pdf.getNumberOfPages());
			// the page's image (red 20 on layer 1) fills the page (no margins: it fills the width of the closest paper format)
			java.awt.image.BufferedImage image = new org.apache.pdfbox.rendering.PDFRenderer(pdf).renderImage(0);
			// The first tagged page is page 2, red 20, so the centre of the first rendered page is
			// 0xff140000.
			assertEquals(0xff140000, image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
		}
	}

	@Test
	public void exportTaggedToEvernoteSendsTheirImages() {
		NotebookOverviewActivity overview = openOverview(3, "2");
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_export_tagged_to_evernote);
		Activity export = runStarted(overview, NotebookExportEvernoteActivity.class);
		// The Evernote export finishes right after starting its note intent.
		assertTrue(export.isFinishing());
		Intent note = shadowOf(export).getNextStartedActivity();
		assertEquals("com.evernote.action.CREATE_NEW_NOTE", note.getAction());
		assertEquals("Maths", note.getStringExtra(Intent.EXTRA_TITLE));
		ArrayList<Uri> streams = note.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, streams.size());
		// (20, 30) is the centre of the 40 x 60 image of page 2, so it is red 20.
		assertEquals(Color.rgb(20, 0, 0), android.graphics.BitmapFactory.decodeFile(streams.get(0).getPath()).getPixel(20, 30));
	}

	@Test
	public void indexShowsKeywordsWithTheirPages() throws Exception {
		NotebookOverviewActivity overview = openOverview(3);
		Notebook notebook = new Notebook(context, "", "Maths");
		// Page 1 has "Algebra" and "Sets" and page 3 has "algebra". The index merges the two
		// spellings without regard to case, giving two rows, the first being "Algebra: 1, 3".
		java.nio.file.Files.write(notebook.getPageFile(1, Notebook.pageKeywords).toPath(), "Algebra\nSets".getBytes());
		java.nio.file.Files.write(notebook.getPageFile(3, Notebook.pageKeywords).toPath(), "algebra".getBytes());
		shadowOf(overview).clickMenuItem(android.R.id.home);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.notebookoverview_apppopup_notebookindex));
		Activity index = runStarted(overview, NotebookIndexActivity.class);
		// The index shows its ListView as the first child of the content view.
		ListView list = (ListView) ((android.view.ViewGroup) index.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Algebra: 1, 3", list.getAdapter().getItem(0));
	}

	@Test
	public void pdfUsesPaperFormatMarginsAndDeflateFromSettings() throws Exception {
		// Opening the overview only serves to create the one-page notebook; the PDF export then
		// runs on its own.
		openOverview(1).finish();
		// Format "1" is A4 portrait, with margins of 36 left and 72 top. Pages are named through
		// the NotebookExportPDF keys, and Deflate is chosen at level 50.
		prefs.edit().putString("LectureNotesPrefs:exportPDFPaperFormat", "1").putString("LectureNotesPrefs:exportPDFLeftMargin", "36")
				.putString("LectureNotesPrefs:exportPDFTopMargin", "72").putString("NotebookExportPDF:path", "").putString("NotebookExportPDF:name", "Maths")
				.putStringSet("NotebookExportPDF:pageSet", new HashSet<String>(Arrays.asList("1")))
				.putInt("NotebookExportPDF:compression", NotebookExportPDFActivity.compressionPDFToInt(NotebookExportPDFActivity.CompressionPDF.Deflate))
				.putInt("NotebookExportPDF:compressionLevel", 50).commit();
		// Setting up the export activity runs the whole export, because AsyncTasks run inline.
		Robolectric.buildActivity(NotebookExportPDFActivity.class).setup();
		ShadowLooper.idleMainLooper();
		try (PDDocument pdf = Loader.loadPDF(new File(prefs.getString("NotebookExportPDF:PDFfile", "")))) {
			// A4 portrait; the image starts at the left and top margins
			assertEquals(595.28f, pdf.getPage(0).getMediaBox().getWidth(), 0.01f);
			assertEquals(841.89f, pdf.getPage(0).getMediaBox().getHeight(), 0.01f);
			java.awt.image.BufferedImage image = new org.apache.pdfbox.rendering.PDFRenderer(pdf).renderImage(0);
			// PDFRenderer renders at 72 dpi by default, so one point is one pixel: x 35 lies
			// inside the 36 pt left margin and x 37 is on the image, red 10.
			assertEquals(0xffffffff, image.getRGB(35, 200));
			assertEquals(0xff0a0000, image.getRGB(37, 200));
			// y 71 lies inside the 72 pt top margin and y 73 is on the image.
			assertEquals(0xffffffff, image.getRGB(100, 71));
			assertEquals(0xff0a0000, image.getRGB(100, 73));
			org.apache.pdfbox.cos.COSName im = pdf.getPage(0).getResources().getXObjectNames().iterator().next();
			// Deflate compression shows up as a FlateDecode filter on the page's first image.
			assertEquals(org.apache.pdfbox.cos.COSName.FLATE_DECODE,
					((org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) pdf.getPage(0).getResources().getXObject(im)).getCOSObject().getDictionaryObject(org.apache.pdfbox.cos.COSName.FILTER));
		}
	}
}
