/*
 * Reads the export settings that the caller left in the LectureNotes shared preferences, then
 * renders the chosen pages on a background task and writes each one as a PNG entry into a ZIP
 * file. The file is named either after the notebook name plus time stamp or with the clipboard
 * file name used by the image ZIP import. On success the ZIP's absolute path goes back into the
 * preferences and the activity finishes with RESULT_OK. On failure the partial file is deleted and
 * the activity finishes with RESULT_CANCELED and a toast. The progress dialog and finishing
 * helpers are also called by the import activities.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Writes the images of a page set of a notebook into a ZIP file (to be shared) or into the clipboard ZIP
public class NotebookExportZIPActivity extends Activity {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	private boolean clipboard = false;
	private String path = "";
	private String name = "";
	private String timeStamp = "";
	private Set<String> pageSet = null;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
		clipboard = sharedPref.getBoolean("NotebookExportZIP:clipboard", false);
		path = sharedPref.getString("NotebookExportZIP:path", "");
		name = sharedPref.getString("NotebookExportZIP:name", "");
		timeStamp = sharedPref.getString("NotebookExportZIP:timeStamp", "");
		// The set returned by getStringSet must not be modified, so a copy is kept; a missing key
		// gives an empty set and so a ZIP with no entries.
		pageSet = new HashSet<String>(sharedPref.getStringSet("NotebookExportZIP:pageSet", new HashSet<String>()));
		progressDialog = NotebookExportZIPActivity.showProgressDialog(this, R.string.notebookexportzip_progress_message);
		// The fields must be filled before execute, because doInBackground reads them on the
		// worker thread.
		new ExportZIP().execute();
	}

	// Progress dialog shown while an import or export runs, null if it cannot be shown
	static ProgressDialog showProgressDialog(Activity activity, int messageId) {
		// Any Exception or Error, OutOfMemoryError included, yields null, and callers go on
		// without a dialog; finishWithResult accepts null.
		try {
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(messageId));
			// Not cancelable, so the back key cannot hide the dialog while the task still runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
			return progressDialog;
		} catch (Exception e) {
			return null;
		} catch (Error e) {
			return null;
		}
	}

	// Ends an import or export: dismisses its progress dialog, sets RESULT_OK if done (else toasts and sets RESULT_CANCELED) and finishes
	static void finishWithResult(Activity activity, ProgressDialog progressDialog, boolean done, int toastId) {
		// Dismiss failures are swallowed so that the result is still set and the activity still
		// finishes.
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
			;
		} catch (Error e) {
			;
		}
		if (!done)
			Toast.makeText(activity, activity.getString(toastId), Toast.LENGTH_LONG).show();
		activity.setResult(done ? RESULT_OK : RESULT_CANCELED);
		activity.finish();
	}

	// Page numbers of a page set ("1", "3", ...) in ascending order
	static List<Integer> sortedPages(Set<String> pageSet) {
		List<Integer> pages = new ArrayList<Integer>();
		// A non-numeric entry throws NumberFormatException; in the export this ends up in
		// doInBackground's catch and fails the whole export.
		for (String page : pageSet)
			pages.add(Integer.parseInt(page));
		// Sorting as integers puts "10" after "9", which string order would not.
		Collections.sort(pages);
		return pages;
	}

	// Image of a page at paper size: its layers 1..n drawn in order, on the paper colour if paperBackground
	static Bitmap readPageBitmap(Notebook notebook, int page, boolean paperBackground) {
		final int paperWidth = notebook.getPaperWidth();
		final int paperHeight = notebook.getPaperHeight();
		// Two full-size ARGB_8888 bitmaps take 4 bytes per pixel each, so a 1000x1400 paper needs
		// about 5.6 MB apiece; an OutOfMemoryError propagates to the caller.
		Bitmap bitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
		Bitmap layerBitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (paperBackground)
			canvas.drawPaint(notebook.getPaperColor());
		for (int layer = 1; layer <= notebook.getNumberOfLayers(); layer++) {
			// The one scratch bitmap is reused for every layer; drawing with a null paint
			// composites source-over, so higher layers end up on top.
			notebook.readBitmapFromFile(layerBitmap, page, layer);
			canvas.drawBitmap(layerBitmap, 0, 0, null);
		}
		// Only the scratch bitmap is recycled here; the returned bitmap belongs to the caller,
		// which must recycle it.
		layerBitmap.recycle();
		return bitmap;
	}

	private class ExportZIP extends AsyncTask<Void, Void, File> {
		@Override
		protected File doInBackground(Void... v) {
			File zipFile = ExternalStorage.getFile(NotebookExportZIPActivity.this,
					clipboard ? NotebookImportImageZIPActivity.getClipboardFilename() : name + timeStamp + ".zip");
			// Without a target file the task returns null, which onPostExecute reports as a failed
			// export.
			if (zipFile == null)
				return null;
			try {
				Notebook notebook = new Notebook(NotebookExportZIPActivity.this, path, name);
				ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
				try {
					for (int page : sortedPages(pageSet)) {
						Bitmap bitmap = readPageBitmap(notebook, page, false);
						// Locale.ENGLISH keeps the digits ASCII on every device; page 3 becomes
						// "page3.png".
						zipOutputStream.putNextEntry(new ZipEntry(String.format(Locale.ENGLISH, "page%d.png", page)));
						// PNG is lossless, so the quality value 100 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, zipOutputStream);
						zipOutputStream.closeEntry();
						bitmap.recycle();
					}
				} finally {
					// Closing in finally also releases the file on an exception, before the catch
					// deletes it.
					zipOutputStream.close();
				}
				return zipFile;
			} catch (Exception e) {
				// The partial ZIP is removed so that no incomplete export is left behind.
				zipFile.delete();
				return null;
			} catch (Error e) {
				zipFile.delete();
				return null;
			}
		}

		@Override
		protected void onPostExecute(File zipFile) {
			// The path is stored only on success; commit writes synchronously, so the value is in
			// place before finish returns control to the caller.
			if (zipFile != null)
				getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit()
						.putString("NotebookExportZIP:ZIPfile", zipFile.getAbsolutePath()).commit();
			finishWithResult(NotebookExportZIPActivity.this, progressDialog, zipFile != null, R.string.notebookexportzip_cannot_write_toast);
		}
	}
}
