/*
 * Drives the notebook overview's import menu items under Robolectric and checks the pages they
 * leave in notebook "Maths", using the page count and one layer-1 pixel. Each test clicks a menu
 * item and answers each request the overview starts: the picker result, the PDF viewer's results
 * and a dialog. It idles the main looper so the overview's follow-up runs, then runs the import
 * activity that was started and reopens the notebook from storage. The whole chain stays on the
 * test thread because the AsyncTask executor is replaced before every test.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.cydario.pdfview.PDFViewActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

// Import jobs of the overview menu: paste the clipboard ZIP, import a PDF as pages (PDF viewer answered by the stand-in in stubs/)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotebookImportTest {
	/**
	 * The Robolectric application, used here for preferences, external storage paths and the
	 * package manager.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void runAsyncTasksAtOnce() {
		// With Runnable::run as executor, each AsyncTask runs on the calling thread as soon as it
		// is executed, so the files it writes are there before the next line reads them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Reads layer 1 of the page into a bitmap of the notebook's paper size and returns the pixel
	 * at (20, 30), which each test compares with the colour the import should have put there.
	 */
	int layer1Pixel(Notebook notebook, int page) {
		Bitmap bitmap = Bitmap.createBitmap(notebook.getPaperWidth(), notebook.getPaperHeight(), Bitmap.Config.ARGB_8888);
		notebook.readBitmapFromFile(bitmap, page, 1);
		return bitmap.getPixel(20, 30);
	}

	/**
	 * The stored layer-2 preference checks that pasting goes to layer 1 anyway: the test expects
	 * the pasted pages in layer 1, not in the layer a previous image-set import chose.
	 */
	@Test
	public void copyTaggedThenPasteAppendsThemToLayer1() {
		// an earlier image-set import into layer 2 of another notebook left its choice stored
		context.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportImageZIP:layer", 2).commit();
		NotebookOverviewActivity overview = NotebookExportTest.openOverview(3, "1", "3");
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_copy_tagged_to_clipboard);
		// The export activity the copy started is run here, before the paste, so that its output
		// is in place when the paste reads the clipboard.
		NotebookExportTest.runStarted(overview, NotebookExportZIPActivity.class);
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_paste_from_clipboard);
		NotebookExportTest.runStartedForResult(overview, NotebookImportImageZIPActivity.class);
		Notebook notebook = new Notebook(context, "", "Maths");
		// Two pages are appended to the existing three, and pages 4 and 5 carry the colours of the
		// two copied pages.
		assertEquals(5, notebook.getNumberOfPages());
		assertEquals(Color.rgb(10, 0, 0), layer1Pixel(notebook, 4));
		assertEquals(Color.rgb(30, 0, 0), layer1Pixel(notebook, 5));
	}

	/**
	 * A ZIP of two 40×60 green PNGs, returned by a file picker, must add one page per image after
	 * the single seeded page: three pages, with page 3 green.
	 */
	@Test
	public void importZIPOfImagesFromPickerAddsAPagePerImage() throws Exception {
		File zipFile = new File(context.getExternalFilesDir(null), "images.zip");
		Bitmap image = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.GREEN);
		// Closing the stream through try-with-resources writes the ZIP's central directory,
		// without which the import could not list the entries.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zipFile))) {
			for (String entry : new String[] {"a.png", "b.png"}) {
				zip.putNextEntry(new java.util.zip.ZipEntry(entry));
				// compress writes the PNG into the current entry, and the next putNextEntry closes
				// that entry before opening the next one.
				image.compress(Bitmap.CompressFormat.PNG, 100, zip);
			}
		}
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = "com.example.files";
		resolveInfo.activityInfo.name = "Picker";
		// The package manager resolves the picker only if it is registered for an intent with the
		// same action, category and type as the one the overview sends.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), resolveInfo);
		NotebookOverviewActivity overview = NotebookExportTest.openOverview(1);
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_import_image_set_as_pages);
		// The result has to be delivered for this exact started intent, so it is fetched from the
		// shadow before receiveResult.
		Intent chooser = shadowOf(overview).getNextStartedActivityForResult().intent;
		// RESULT_OK with the ZIP's file URI is what a picker returns when the user chooses that
		// file.
		shadowOf(overview).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zipFile)));
		// Idling runs what the overview posted in answer to the result, which includes starting
		// the import activity that the next line runs.
		ShadowLooper.idleMainLooper();
		NotebookExportTest.runStartedForResult(overview, NotebookImportImageZIPActivity.class);
		Notebook notebook = new Notebook(context, "", "Maths");
		assertEquals(3, notebook.getNumberOfPages());
		assertEquals(Color.GREEN, layer1Pixel(notebook, 3));
	}

	// Answers the overview's last request to the PDF viewer with the stand-in
	void answerByPDFViewer(Activity overview, String action) {
		// Takes the newest intent started for a result and checks that it asks the viewer for the
		// expected action.
		Intent request = shadowOf(overview).getNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		// The viewer is built with a copy of the request, so it sees the same action, data and
		// extras. Whatever result code and intent it set during setup() are passed back to the
		// overview unchanged.
		Activity pdfView = Robolectric.buildActivity(PDFViewActivity.class, new Intent(request)).setup().get();
		shadowOf(overview).receiveResult(request, shadowOf(pdfView).getResultCode(), shadowOf(pdfView).getResultIntent());
		// Lets the overview act on the viewer's answer before the test looks for its next request
		// or dialog.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Three blank PDF pages added to a one-page notebook give four pages. The chain is picker,
	 * page count request, page-set dialog, render request, then the import activity.
	 */
	@Test
	public void importPDFOfThreePagesAddsThreePages() throws Exception {
		File pdf = new File(context.getExternalFilesDir(null), "three.pdf");
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < 3; i++) document.addPage(new PDPage());
			document.save(pdf);
		}
		// The PDF picker intent also carries EXTRA_LOCAL_ONLY, and it is registered with that
		// extra to match the request the overview builds.
		Intent picker = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
				.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = "com.example.files";
		resolveInfo.activityInfo.name = "Picker";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(picker, resolveInfo);

		NotebookOverviewActivity overview = NotebookExportTest.openOverview(1);
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_import_pdf_as_pages);
		Intent chooser = shadowOf(overview).getNextStartedActivityForResult().intent;
		shadowOf(overview).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		ShadowLooper.idleMainLooper();
		// The viewer is first asked how many pages the PDF has, so that the page-set dialog can
		// offer them.
		answerByPDFViewer(overview, PDFViewActivity.ACTION_COUNT_PAGES);
		// page set dialog: all pages
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After the page set is confirmed, the viewer is asked to render the pages, and the import
		// activity run on the next line turns its output into notebook pages.
		answerByPDFViewer(overview, PDFViewActivity.ACTION_RENDER_PAGES);
		NotebookExportTest.runStartedForResult(overview, NotebookImportPDFActivity.class);
		Notebook notebook = new Notebook(context, "", "Maths");
		assertEquals(4, notebook.getNumberOfPages());
		// a rendered page is white
		assertEquals(Color.WHITE, layer1Pixel(notebook, 4));
	}

	/**
	 * A clipboard ZIP holding only a text entry must make the import cancel and leave the single
	 * seeded page untouched.
	 */
	@Test
	public void pasteOfZIPWithoutImagesAddsNoPage() throws Exception {
		NotebookOverviewActivity overview = NotebookExportTest.openOverview(1);
		// The ZIP is written straight to the clipboard file that the paste reads, so no copy step
		// is needed.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(
				ExternalStorage.getFile(context, NotebookImportImageZIPActivity.getClipboardFilename())))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("notes.txt"));
			zip.write("no image".getBytes());
		}
		shadowOf(overview).clickMenuItem(R.id.notebookoverview_paste_from_clipboard);
		// runStartedForResult hands back the import activity, whose result code must be
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(NotebookExportTest.runStartedForResult(overview, NotebookImportImageZIPActivity.class)).getResultCode());
		assertEquals(1, new Notebook(context, "", "Maths").getNumberOfPages());
	}
}
