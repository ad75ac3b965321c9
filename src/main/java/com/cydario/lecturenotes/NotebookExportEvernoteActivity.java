/*
 * Reads the notebook path, name and selected pages from shared preferences, shows a progress
 * dialog and runs ExportEvernote on a background thread. For each page in sorted order the task
 * writes the page bitmap as a PNG to external storage and gathers its text, then builds an intent
 * with the Evernote new-note action carrying the name as title, the joined text and the list of
 * file URIs. onPostExecute starts that intent on the UI thread and hands success or failure, with
 * the failure toast, to NotebookExportZIPActivity.finishWithResult.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// Sends the images (and texts) of a page set of a notebook to Evernote as a new note
public class NotebookExportEvernoteActivity extends Activity {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;
	private static final String ACTION_EVERNOTE_NEW_NOTE = "com.evernote.action.CREATE_NEW_NOTE";
	/**
	 * One file per page number, for example page 3 goes to evernote3.png.
	 */
	private static final String evernotePageFilename = "evernote%d.png";

	private String path = "";
	private String name = "";
	private Set<String> pageSet = null;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
		path = sharedPref.getString("NotebookExportEvernote:path", "");
		name = sharedPref.getString("NotebookExportEvernote:name", "");
		// Copied, because the set returned by getStringSet must not be modified.
		pageSet = new HashSet<String>(sharedPref.getStringSet("NotebookExportEvernote:pageSet", new HashSet<String>()));
		progressDialog = NotebookExportZIPActivity.showProgressDialog(this, R.string.notebookexportevernote_progress_message);
		new ExportEvernote().execute();
	}

	private class ExportEvernote extends AsyncTask<Void, Void, Intent> {
		@Override
		protected Intent doInBackground(Void... v) {
			try {
				Notebook notebook = new Notebook(NotebookExportEvernoteActivity.this, path, name);
				ArrayList<Uri> streams = new ArrayList<Uri>();
				StringBuilder text = new StringBuilder();
				for (int page : NotebookExportZIPActivity.sortedPages(pageSet)) {
					Bitmap bitmap = NotebookExportZIPActivity.readPageBitmap(notebook, page, true);
					File pageFile = ExternalStorage.getFile(NotebookExportEvernoteActivity.this, String.format(Locale.ENGLISH, evernotePageFilename, page));
					// The finally block closes the stream and recycles the bitmap even if compress
					// throws, so each page's memory is freed before the next; the exception still
					// aborts the whole export.
					FileOutputStream fileOutputStream = new FileOutputStream(pageFile);
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					} finally {
						fileOutputStream.close();
						bitmap.recycle();
					}
					streams.add(Uri.fromFile(pageFile));
					String pageText = notebook.readTextFromFileNoToast(page);
					// Null or empty texts are skipped; texts of successive pages are separated by
					// a blank line, with none before the first.
					if ((pageText != null) && (pageText.length() > 0))
						text.append(text.length() > 0 ? "\n\n" : "").append(pageText);
				}
				Intent intent = new Intent(ACTION_EVERNOTE_NEW_NOTE);
				intent.putExtra(Intent.EXTRA_TITLE, name);
				intent.putExtra(Intent.EXTRA_TEXT, text.toString());
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
				return intent;
			} catch (Exception e) {
				return null;
			} catch (Error e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Intent intent) {
			if (intent != null) {
				try {
					// Throws when no installed app handles the action; only a toast is shown then,
					// and finishWithResult still gets success because the intent was built.
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(NotebookExportEvernoteActivity.this, getString(R.string.notebookexportevernote_abort_toast), Toast.LENGTH_SHORT).show();
				} catch (Error e) {
					Toast.makeText(NotebookExportEvernoteActivity.this, getString(R.string.notebookexportevernote_abort_toast), Toast.LENGTH_SHORT).show();
				}
			}
			NotebookExportZIPActivity.finishWithResult(NotebookExportEvernoteActivity.this, progressDialog, intent != null, R.string.notebookexportevernote_cannot_write_toast);
		}
	}
}
