/*
 * Reads the import settings from the shared preferences, then on a background task decodes the
 * page images numbered 1 to numberOfPages from external storage in order. Each image is appended
 * as a new notebook page, fitted inside the margins read from LectureNotesPrefs, and its file is
 * deleted. The loop stops at the first missing or undecodable image or at the first page that
 * cannot be added. The notebook's XML file is written in any case, and the activity reports
 * success if at least one page was appended.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.util.Locale;

// Appends the PDF pages that the PDF viewer rendered to the pdfpage%d.png files as pages of a notebook, in the target layer
public class NotebookImportPDFActivity extends Activity {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;
	private static final String pdfPageFilename = "pdfpage%d.png";

	private String path = "";
	private String name = "";
	private int numberOfPages = 0;
	private int minLayers = 1;
	private int targetLayer = 1;
	private int workLayer = 1;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
		path = sharedPref.getString("NotebookImportPDF:path", "");
		name = sharedPref.getString("NotebookImportPDF:name", "");
		// With the default 0 the loop never runs, no page is added and the activity finishes with
		// the failure toast.
		numberOfPages = sharedPref.getInt("NotebookImportPDF:numberOfPages", 0);
		minLayers = sharedPref.getInt("NotebookImportPDF:minLayers", 1);
		targetLayer = sharedPref.getInt("NotebookImportPDF:targetLayer", 1);
		workLayer = sharedPref.getInt("NotebookImportPDF:workLayer", 1);
		progressDialog = NotebookExportZIPActivity.showProgressDialog(this, R.string.notebookimportpdf_progress_message);
		new ImportPDF().execute();
	}

	private class ImportPDF extends AsyncTask<Void, Void, Boolean> {
		private int pages = 0;

		@Override
		protected Boolean doInBackground(Void... v) {
			try {
				Notebook notebook = new Notebook(NotebookImportPDFActivity.this, path, name);
				// the notebook gets at least minLayers layers; workLayer becomes the layer to write on
				if (notebook.getNumberOfLayers() < minLayers)
					notebook.setNumberOfLayers(minLayers);
				// Done after the layer count is raised, so workLayer can name one of the layers
				// just added.
				notebook.setWorkLayer(workLayer);
				// The margins are fractions of the paper size; left 0.1 and right 0.1 leave 80 %
				// of the width for the image. Note that addPageWithImage takes them in the order
				// left, top, right, bottom.
				final float left = LectureNotesPrefs.getImportMultiplePagesPDFLeftMargin(NotebookImportPDFActivity.this);
				final float right = LectureNotesPrefs.getImportMultiplePagesPDFRightMargin(NotebookImportPDFActivity.this);
				final float top = LectureNotesPrefs.getImportMultiplePagesPDFTopMargin(NotebookImportPDFActivity.this);
				final float bottom = LectureNotesPrefs.getImportMultiplePagesPDFBottomMargin(NotebookImportPDFActivity.this);
				try {
					for (int i = 1; i <= numberOfPages; i++) {
						// Locale.ENGLISH keeps the digits ASCII; i = 2 gives "pdfpage2.png".
						File pdfPageFile = ExternalStorage.getFile(NotebookImportPDFActivity.this, String.format(Locale.ENGLISH, pdfPageFilename, i));
						Bitmap image = BitmapFactory.decodeFile(pdfPageFile.getAbsolutePath());
						// break rather than continue, because the numbering must be contiguous: a
						// gap ends the import, and the later files stay on storage.
						if (image == null)
							break;
						boolean added = NotebookImportImageZIPActivity.addPageWithImage(notebook, image, targetLayer, left, top, right, bottom);
						image.recycle();
						// Deleted once decoded, whether or not the page could be added.
						pdfPageFile.delete();
						if (!added)
							break;
						pages++;
					}
				} finally {
					// Written in finally so that pages appended before an exception are recorded
					// in the notebook's XML file.
					notebook.writeXMLFile();
				}
			} catch (Exception e) {
				;
			} catch (Error e) {
				;
			}
			// pages already appended stay, also after an error
			return pages > 0;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			NotebookExportZIPActivity.finishWithResult(NotebookImportPDFActivity.this, progressDialog, success, R.string.notebookimportpdf_cannot_import_toast);
		}
	}
}
