package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Appends one page per image of a ZIP file (a picked one or the clipboard ZIP) to a notebook, the image in the chosen layer
public class NotebookImportImageZIPActivity extends Activity {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;
	private static final String clipboardFilename = "clipboard.zip";

	private boolean clipboard = false;
	private String path = "";
	private String name = "";
	private String uri = "";
	private int layer = 1;
	private ProgressDialog progressDialog = null;

	// ZIP file in ExternalStorage written by "copy tagged pages to clipboard" and read by "paste"
	public static String getClipboardFilename() {
		return clipboardFilename;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
		clipboard = sharedPref.getBoolean("NotebookImportImageZIP:clipboard", false);
		path = sharedPref.getString("NotebookImportImageZIP:path", "");
		name = sharedPref.getString("NotebookImportImageZIP:name", "");
		uri = sharedPref.getString("NotebookImportImageZIP:uri", "");
		// the clipboard holds flattened pages, so a paste goes into layer 1 whatever an image set import chose last
		layer = clipboard ? 1 : sharedPref.getInt("NotebookImportImageZIP:layer", 1);
		progressDialog = NotebookExportZIPActivity.showProgressDialog(this, R.string.notebookimportimagezip_progress_message);
		new ImportImageZIP().execute();
	}

	// Appends a page to the notebook holding the image, scaled to fit into the given part of the paper, in the layer
	static boolean addPageWithImage(Notebook notebook, Bitmap image, int layer, float left, float top, float right, float bottom) {
		if (!notebook.addPage())
			return false;
		final int paperWidth = notebook.getPaperWidth();
		final int paperHeight = notebook.getPaperHeight();
		final float width = paperWidth * (1.f - left - right);
		final float height = paperHeight * (1.f - top - bottom);
		final float scale = Math.min(width / image.getWidth(), height / image.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(image, null, new RectF(paperWidth * left, paperHeight * top,
				paperWidth * left + image.getWidth() * scale, paperHeight * top + image.getHeight() * scale),
				new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
		notebook.writeBitmapToFile(bitmap, notebook.getNumberOfPages(), layer);
		bitmap.recycle();
		return true;
	}

	private class ImportImageZIP extends AsyncTask<Void, Void, Boolean> {
		private int pages = 0;

		@Override
		protected Boolean doInBackground(Void... v) {
			try {
				Notebook notebook = new Notebook(NotebookImportImageZIPActivity.this, path, name);
				InputStream inputStream = clipboard
						? new FileInputStream(ExternalStorage.getFile(NotebookImportImageZIPActivity.this, clipboardFilename))
						: getContentResolver().openInputStream(Uri.parse(uri));
				ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
				try {
					ZipEntry zipEntry;
					while ((zipEntry = zipInputStream.getNextEntry()) != null) {
						if (zipEntry.isDirectory())
							continue;
						Bitmap image = BitmapFactory.decodeStream(zipInputStream);
						// entries that are no image are skipped
						if (image == null)
							continue;
						boolean added = addPageWithImage(notebook, image, layer, 0.f, 0.f, 0.f, 0.f);
						image.recycle();
						if (!added)
							break;
						pages++;
					}
				} finally {
					zipInputStream.close();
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
			NotebookExportZIPActivity.finishWithResult(NotebookImportImageZIPActivity.this, progressDialog, success, R.string.notebookimportimagezip_cannot_import_toast);
		}
	}
}
