/*
 * Android activity that edits the JavaScript source of a custom paper pattern and can preview it
 * over the editor. The text lives in customPaperJavaScript, and a TextWatcher keeps it in step
 * with the EditText. onPause writes the text and the ordered selection to the shared preferences,
 * and onResume reads them back along with the paper size, scale and colors. Imported code is
 * spliced into those stored values in onActivityResult, which runs before onResume loads them. The
 * stored CALLER integer picks the key the text is saved under, and savedCustomPaperJavaScript is
 * what back and the popup compare against to decide whether to ask about unsaved changes. While a
 * dialog is up, the screen is held in its current orientation, and the hold is released when the
 * dialog closes if the orientation preference is Unspecified.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Every field loaded in onResume is read with its current value as the fallback, so the initial
 * values below only matter when a preference key has never been written.
 */
public class JavaScriptEditorActivity extends Activity {

	// Class constants.
	public static final String PAPER_WIDTH = "JavaScriptEditor:paperWidth";
	/**
	 * Like PAPER_WIDTH, these are keys in the shared preferences named appName. onResume reads the
	 * paper keys on each resume, and a missing key leaves the matching field or Paint color
	 * unchanged.
	 */
	public static final String PAPER_HEIGHT = "JavaScriptEditor:paperHeight";
	public static final String PAPER_SCALE = "JavaScriptEditor:paperScale";
	public static final String PAPER_COLOR = "JavaScriptEditor:paperColor";
	public static final String PATTERN_COLOR = "JavaScriptEditor:patternColor";
	/**
	 * Holds the editor text between onPause and onResume, and is also the key onActivityResult
	 * rewrites when code is imported.
	 */
	public static final String CUSTOM_PAPER_JAVASCRIPT =
			"JavaScriptEditor:customPaperJavaScript";
	/**
	 * onPause stores the smaller selection index here and the larger under
	 * EDIT_TEXT_SELECTION_END. onResume and onActivityResult clamp both to the text length, and
	 * both default to the end of the text when missing.
	 */
	public static final String EDIT_TEXT_SELECTION_START =
			"JavaScriptEditor:editTextSelectionStart";
	public static final String EDIT_TEXT_SELECTION_END =
			"JavaScriptEditor:editTextSelectionEnd";
	/**
	 * Read afresh each time it is needed. Values 0 and 1 give the pattern editor title. Values 0,
	 * 1 and 2 select NewNotebook, ChangeNotebook or ChangeQuickNotebook as the save key, and any
	 * other value saves nothing.
	 */
	public static final String CALLER = "JavaScriptEditor:caller";
	/**
	 * MIME type given to the ACTION_GET_CONTENT picker when importing code.
	 */
	private static final String MIME_TEXT = "text/plain";

	// Class variables.
	private static final boolean log = false;
	/**
	 * Name of the shared preferences file used for every read and write in this activity.
	 */
	private static final String appName = "LectureNotes";
	/**
	 * Removed from the title when the hide-app-name preference is on; String.replace removes every
	 * occurrence, not only a leading one.
	 */
	private static final String appNameToHide = "LectureNotes — ";
	/**
	 * Set once in onCreate and reapplied in onResume, so a change to the hide-app-name preference
	 * made in another activity shows up on return.
	 */
	private String initialTitle = null;

	// Class parameters.
	private int paperWidth;
	private int paperHeight;
	/**
	 * Passed to the view together with scaleMax, which setMaxScale receives as its upper bound.
	 */
	private float paperScale;
	private static final float scaleMax = 1.5f;
	/**
	 * Current editor text; initially empty until onResume loads the stored value.
	 */
	private String customPaperJavaScript = "";
	/**
	 * Copy of the text as last stored under the caller's key. Any difference from
	 * customPaperJavaScript counts as an unsaved change.
	 */
	private String savedCustomPaperJavaScript = "";
	/**
	 * Each Paint is used only to carry a color to the view; onResume sets the color from
	 * preferences and keeps the Paint's existing color if the key is absent.
	 */
	private final Paint paperColor = new Paint();
	private final Paint patternColor = new Paint();

	// Request code for code selection.
	private static final int selectCodeActivity = 0;

	// Objects.
	private ProgressDialog progressDialog = null;
	/**
	 * Looked up in onCreate; onPause and onResume dereference it without a null check.
	 */
	private EditText editText = null;
	/**
	 * Kept hidden except while a preview runs. Every path that hides it also clears its pattern.
	 */
	private CustomPaperView customPaperView = null;
	/**
	 * The alert currently on screen, or null. onPause dismisses it, and onResume will not unlock
	 * the orientation while it is set.
	 */
	private AlertDialog alertDialogShown = null;

	// Hide soft keyboard from the main activity window by the main activity context.
	private void hideSoftKeyboard() {
		// Each lookup is null-checked in turn, so with no input service, no focused view or no
		// window token the method does nothing.
		InputMethodManager inputManager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			View focusedView = getCurrentFocus();
			if (focusedView != null) {
				IBinder windowToken = focusedView.getWindowToken();
				if (windowToken != null) {
					inputManager.hideSoftInputFromWindow(windowToken, 0);
				}
			}
		}
	}

	// Display dialog before exiting.
	private void saveChangesDialog() {
		// The dialog theme follows the dark-theme preference, as the activity theme does in
		// onCreate.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				LectureNotesPrefs.getUseDarkTheme(this) ? AlertDialog.THEME_HOLO_DARK :
						AlertDialog.THEME_HOLO_LIGHT);
		// Yes stores the text and finishes, No finishes without storing, and cancelling (back
		// while the dialog is shown) only closes the dialog and leaves the editor open. All three
		// clear alertDialogShown.
		builder
		.setMessage(getString(R.string.javascripteditor_save_changes_message))
		.setCancelable(true)
		.setPositiveButton(getString(R.string.general_yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Close the dialog, save the changes and finish the activity.
				alertDialogShown = null;
				// The orientation is only released when the preference is Unspecified; otherwise
				// the requested orientation is the fixed one from the preference and must stay.
				if (LectureNotesPrefs.getAppDisplayOrientation(JavaScriptEditorActivity.this) ==
						LectureNotesPrefs.AppDisplayOrientation.Unspecified) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				// Caller 0 stores under the NewNotebook key, caller 1 under the ChangeNotebook key and
				// caller 2 under the ChangeQuickNotebook key. For any other caller nothing is stored,
				// but the activity still finishes.
				switch (getSharedPreferences(appName, MODE_PRIVATE).getInt(CALLER, 0)) {
				case 0:
					// Save custom paper paper javaScript.
					getSharedPreferences(appName, MODE_PRIVATE).edit()
							.putString("NewNotebook:customPaperJavaScript",
									customPaperJavaScript).commit();
					break;
				case 1:
					// Save custom paper paper javaScript.
					getSharedPreferences(appName, MODE_PRIVATE).edit()
							.putString("ChangeNotebook:customPaperJavaScript",
									customPaperJavaScript).commit();
					break;
				case 2:
					// Save custom paper paper javaScript.
					getSharedPreferences(appName, MODE_PRIVATE).edit()
							.putString("ChangeQuickNotebook:customPaperJavaScript",
									customPaperJavaScript).commit();
					break;
				}
				// commit() writes synchronously, so the value is already stored when finish()
				// runs.
				finish();
			}
		})
		.setNegativeButton(getString(R.string.general_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Close the dialog and finish the activity.
				alertDialogShown = null;
				if (LectureNotesPrefs.getAppDisplayOrientation(JavaScriptEditorActivity.this) ==
						LectureNotesPrefs.AppDisplayOrientation.Unspecified) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Just close the dialog.
				alertDialogShown = null;
				if (LectureNotesPrefs.getAppDisplayOrientation(JavaScriptEditorActivity.this) ==
						LectureNotesPrefs.AppDisplayOrientation.Unspecified) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.setTitle(getString(R.string.javascripteditor_save_changes_title));
		alert.setIcon(LectureNotesPrefs.getUseDarkTheme(this) ? R.drawable.ic_dialog_attention_dark :
				R.drawable.ic_dialog_attention);
		// Holds the screen in its present orientation while the dialog is shown. In landscape,
		// rotation 0 or the normal landscape rotation (90, or 270 when inverseLandscape is set)
		// maps to LANDSCAPE, and anything else to REVERSE_LANDSCAPE. For example, landscape at
		// rotation 180 gives REVERSE_LANDSCAPE. In portrait, rotation 0 or 270 gives PORTRAIT, and
		// anything else gives REVERSE_PORTRAIT.
		if (LectureNotesPrefs.getAppDisplayOrientation(this) ==
				LectureNotesPrefs.AppDisplayOrientation.Unspecified) {
			int orientation = getResources().getConfiguration().orientation;
			int rotation = getWindowManager().getDefaultDisplay()
					.getRotation();
			// This preference swaps which of the 90 and 270 rotations counts as plain landscape.
			boolean inverseLandscape = getSharedPreferences(appName, MODE_PRIVATE).getBoolean(
					"LectureNotes:inverseLandscape", false);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (rotation == Surface.ROTATION_0 || rotation == (inverseLandscape ? Surface.ROTATION_270 : Surface.ROTATION_90)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
			}
		}
		// Recorded before show() so that onPause can dismiss it. Any exception or error thrown by
		// show() is ignored.
		alertDialogShown = alert;
		try {
			alert.show();
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	// onCreate() method.
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Invoke super class onCreate() method.
		super.onCreate(savedInstanceState);

		// Load settings from preferences.
		if (LectureNotesPrefs.getUseDarkTheme(this)) {
			// Set before setContentView so the inflated layout uses the dark theme.
			setTheme(R.style.Theme_Holo_Dark_Black);
		}
		try {
			// The dialog-size preference picks one of three layouts. 1 and 2 select the small
			// variants, and 0 or any other value selects the default layout.
			switch (LectureNotesPrefs.getDialogSize(this)) {
			case 0:
			default:
				setContentView(R.layout.javascripteditor_layout);
				break;
			case 1:
				setContentView(R.layout.javascripteditor_small1layout);
				break;
			case 2:
				setContentView(R.layout.javascripteditor_small2layout);
				break;
			}
		} catch (InflateException e) {
			Toast.makeText(this, getString(
					R.string.general_cannot_inflate_view_toast),
					Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			Toast.makeText(this, getString(
					R.string.general_cannot_inflate_view_toast),
					Toast.LENGTH_LONG).show();
			finish();
		} catch (Error e) {
			Toast.makeText(this, getString(
					R.string.general_cannot_inflate_view_toast),
					Toast.LENGTH_LONG).show();
			finish();
		}
		// A fixed orientation from the preference is applied here and again in every onResume.
		// Unspecified, like any value not listed, leaves rotation free.
		switch (LectureNotesPrefs.getAppDisplayOrientation(this)) {
		case Portrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Landscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case ReversePortrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case ReverseLandscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}

		// Prepare the activity title.
		switch (getSharedPreferences(appName, MODE_PRIVATE).getInt(CALLER, 0)) {
		case 0:
		case 1:
			initialTitle = getString(R.string.javascriptpaperpatterneditor_title);
			break;
		default:
			initialTitle = getTitle().toString();
			break;
		}
		String title = initialTitle;
		if (LectureNotesPrefs.getHideAppName(this)) {
			title = title.replace(appNameToHide, "");
		}
		setTitle(title);

		// Keep screen (un)locked as defined in preferences.
		if (LectureNotesPrefs.getKeepScreenOn(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (LectureNotesPrefs.getKeepScreenUnlocked(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		// The home button is only enabled from API 14 on; a tap on it arrives in
		// onOptionsItemSelected as android.R.id.home.
		if (Build.VERSION.SDK_INT >= 14) {
			getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));
			}

		// Get views from layout file.
		editText = (EditText) findViewById(R.id.javascripteditor_editor);
		// The watcher is attached before onResume calls setText, so that call also refreshes
		// customPaperJavaScript, with the same value it was set from.
		editText.addTextChangedListener(textWatcher);
		customPaperView =
				(CustomPaperView) findViewById(R.id.javascripteditor_custom_paper_view);
		// Tapping the preview dismisses it and returns to the editor.
		customPaperView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disable custom paper pattern view.
				if (customPaperView != null) {
					customPaperView.setVisibility(View.GONE);
					customPaperView.setJavaScriptPaperPattern(null);
				}
			}
	});
		// The preview starts hidden and without a pattern, and stays so until the run menu item is
		// used.
		customPaperView.setVisibility(View.GONE);
		customPaperView.setJavaScriptPaperPattern(null);
	}

	// onPause() method.
	@Override
	protected void onPause() {

		// Invoke super class onPause() method.
		super.onPause();

		// Disable custom paper pattern view.
		if (customPaperView != null) {
			// Hidden on pause, so returning to the activity never shows a stale preview.
			customPaperView.setVisibility(View.GONE);
			customPaperView.setJavaScriptPaperPattern(null);
		}

		// Dismiss save changes, progress and/or alert dialog
		// if they are shown to avoid window leaked error.
		if (alertDialogShown != null) {
			// Dismissed so the dialog does not outlive the paused window. If nothing else is
			// shown, the orientation hold taken for it is released as well.
			try {
				alertDialogShown.dismiss();
			} catch (Exception e) {
			} catch (Error e) {
			}
			alertDialogShown = null;
			if (LectureNotesPrefs.getAppDisplayOrientation(this) ==
					LectureNotesPrefs.AppDisplayOrientation.Unspecified) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			} catch (Error e) {
			}
			progressDialog = null;
			if (LectureNotesPrefs.getAppDisplayOrientation(this) ==
					LectureNotesPrefs.AppDisplayOrientation.Unspecified) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		// Save changed preferences.
		int selectionStart = editText.getSelectionStart();
		int selectionEnd = editText.getSelectionEnd();
		// The stored text and selection are the input of the next onResume. They are also the
		// input of onActivityResult, which Android calls before onResume when the picker returns.
		getSharedPreferences(appName, MODE_PRIVATE).edit()
				.putString(CUSTOM_PAPER_JAVASCRIPT, customPaperJavaScript)
				.putInt(EDIT_TEXT_SELECTION_START, Math.min(selectionStart, selectionEnd))
				.putInt(EDIT_TEXT_SELECTION_END, Math.max(selectionStart, selectionEnd))
				.commit();
	}

	// onConfigurationChanged () method.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Invoke super class onConfigurationChanged() method.
		super.onConfigurationChanged(newConfig);
	}

	// onResume() method.
	@Override
	protected void onResume() {

		// Invoke super class onResume() method.
		super.onResume();

		// Check display orientation.
		switch (LectureNotesPrefs.getAppDisplayOrientation(this)) {
		case Portrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Landscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case ReversePortrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case ReverseLandscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			// With the Unspecified preference, the orientation is only freed when no dialog is
			// open, so a dialog that is still showing keeps its hold.
			if (alertDialogShown == null) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			break;
		}

		// Prepare the activity title.
		String title = initialTitle;
		if (LectureNotesPrefs.getHideAppName(this)) {
			title = title.replace(appNameToHide, "");
		}
		setTitle(title);

		// Keep screen (un)locked as defined in preferences.
		if (LectureNotesPrefs.getKeepScreenOn(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (LectureNotesPrefs.getKeepScreenUnlocked(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		if (Build.VERSION.SDK_INT >= 14) {
			getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));
			}

		// Load changed preferences.
		customPaperJavaScript = getSharedPreferences(appName, MODE_PRIVATE)
				.getString(CUSTOM_PAPER_JAVASCRIPT, customPaperJavaScript);
		// The saved copy is what back and the popup compare against to decide whether to ask about
		// unsaved changes. With no stored value it defaults to the current text, so nothing counts
		// as changed. For callers other than 0, 1 and 2 it is "", so any non-empty text counts as
		// changed.
		switch (getSharedPreferences(appName, MODE_PRIVATE).getInt(CALLER, 0)) {
		case 0:
			savedCustomPaperJavaScript = getSharedPreferences(appName, MODE_PRIVATE)
					.getString("NewNotebook:customPaperJavaScript", customPaperJavaScript);
			break;
		case 1:
			savedCustomPaperJavaScript = getSharedPreferences(appName, MODE_PRIVATE)
					.getString("ChangeNotebook:customPaperJavaScript", customPaperJavaScript);
			break;
		case 2:
			savedCustomPaperJavaScript = getSharedPreferences(appName, MODE_PRIVATE)
					.getString("ChangeQuickNotebook:customPaperJavaScript", customPaperJavaScript);
			break;
		default:
			savedCustomPaperJavaScript = "";
			break;
		}
		editText.setText(customPaperJavaScript); // this ignores existing selection, if any
		// Each bound defaults to the text length and is capped by it. With 20 characters of text,
		// a stored start of 25 becomes 20, and a missing key also gives 20, which puts the cursor
		// at the end.
		int selectionStart = Math.min(getSharedPreferences(appName, MODE_PRIVATE)
				.getInt(EDIT_TEXT_SELECTION_START, customPaperJavaScript.length()), customPaperJavaScript.length());
		int selectionEnd = Math.min(getSharedPreferences(appName, MODE_PRIVATE)
				.getInt(EDIT_TEXT_SELECTION_END, customPaperJavaScript.length()), customPaperJavaScript.length());
		editText.setSelection(selectionStart, selectionEnd);

		// Create/redraw custom paper.
		paperWidth = getSharedPreferences(appName, MODE_PRIVATE).getInt(PAPER_WIDTH, paperWidth);
		paperHeight = getSharedPreferences(appName, MODE_PRIVATE).getInt(PAPER_HEIGHT, paperHeight);
		paperScale = getSharedPreferences(appName, MODE_PRIVATE).getFloat(PAPER_SCALE, paperScale);
		paperColor.setColor(getSharedPreferences(appName, MODE_PRIVATE).getInt(PAPER_COLOR,
				paperColor.getColor()));
		patternColor.setColor(getSharedPreferences(appName, MODE_PRIVATE).getInt(PATTERN_COLOR,
				patternColor.getColor()));
		if (customPaperView != null) {
			// The view is hidden and cleared before being reconfigured, so a preview has to be
			// rerun after each resume.
			customPaperView.setVisibility(View.GONE);
			customPaperView.setJavaScriptPaperPattern(null);
			// Width over height, or 1 when either is 0 to avoid dividing by zero. For example, 210
			// by 297 gives about 0.707.
			float aspectRatio = (paperWidth == 0 || paperHeight == 0) ? 1f :
					(float)paperWidth / paperHeight;
			customPaperView.setPaperColor(paperColor);
			customPaperView.setPatternColor(patternColor);
			customPaperView.setScale(paperScale);
			customPaperView.setMaxScale(scaleMax);
			customPaperView.setAspectRatio(aspectRatio);
			customPaperView.setDisplayWarning(true);
		}
	}

	// onActivityResult() method.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Do something according to activity result.
		switch (requestCode) {
		// Any other request code is ignored.
		case selectCodeActivity:
			if (resultCode == RESULT_OK) {
				// A missing intent or URI falls through to the cancel toast below.
				Uri uri = (data != null) ? data.getData() : null;
				if (uri != null) {
					String srcFileString = uri.toString();
					try {
						// Get absolute path, if import is from external memory.
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(uri, proj, null,
								null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								int columnIndex = cursor.getColumnIndex(proj[0]);
								if (columnIndex != -1) {
									String filePath = cursor.getString(columnIndex);
									if (filePath != null) {
										File tempFile = new File(filePath);
										if (tempFile != null) {
											if (tempFile.exists()) {
												srcFileString = Uri.fromFile(tempFile).toString();
											}
										}
									}
								}
							}
							cursor.close();
						}
					} catch (Exception e) {
					} catch (Error e) {
					}
					try {
						// Lines are joined with "\n". readLine drops each line terminator and no
						// trailing newline is added, so "a\r\nb\n" imports as "a\nb", and an empty
						// file imports as "".
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								getContentResolver()
								.openInputStream(Uri.parse(srcFileString))));
						String javaScriptToImport = "";
						String javaScriptLine;
						javaScriptLine = reader.readLine();
						if (javaScriptLine != null) {
							javaScriptToImport = javaScriptLine;
							javaScriptLine = reader.readLine();
							while (javaScriptLine != null) {
								javaScriptToImport += ("\n"+javaScriptLine);
								javaScriptLine = reader.readLine();
							}
						}
						reader.close();

						// Insert javaScript on cursor position or override selection if any.
						customPaperJavaScript = getSharedPreferences(appName, MODE_PRIVATE)
								.getString(CUSTOM_PAPER_JAVASCRIPT, customPaperJavaScript);
						int selectionStart = Math.min(getSharedPreferences(appName, MODE_PRIVATE)
								.getInt(EDIT_TEXT_SELECTION_START, customPaperJavaScript.length()), customPaperJavaScript.length());
						int selectionEnd = Math.min(getSharedPreferences(appName, MODE_PRIVATE)
								.getInt(EDIT_TEXT_SELECTION_END, customPaperJavaScript.length()), customPaperJavaScript.length());
						// Replaces the range from the smaller to the larger index with the
						// imported text. For example, "abcdef" with a selection of 2 to 4 and
						// imported "XY" becomes "abXYef".
						customPaperJavaScript = customPaperJavaScript.substring(0,
								Math.min(selectionStart, selectionEnd)) + javaScriptToImport +
								customPaperJavaScript.substring(Math.max(selectionStart, selectionEnd),
										customPaperJavaScript.length());
						getSharedPreferences(appName, MODE_PRIVATE).edit()
								.putString(CUSTOM_PAPER_JAVASCRIPT, customPaperJavaScript)
								.commit();
						// The selection is stored in the preferences, from where onResume()
						// restores it.
						if (selectionStart != selectionEnd) {
							getSharedPreferences(appName, MODE_PRIVATE).edit() // select inserted text
									.putInt(EDIT_TEXT_SELECTION_START,
											Math.min(selectionStart, selectionEnd))
									.putInt(EDIT_TEXT_SELECTION_END,
											Math.min(selectionStart, selectionEnd) +
											javaScriptToImport.length())
									.commit();
						} else {
							getSharedPreferences(appName, MODE_PRIVATE).edit() // set cursor after inserted text
									.putInt(EDIT_TEXT_SELECTION_START,
											selectionStart + javaScriptToImport.length())
									.putInt(EDIT_TEXT_SELECTION_END,
											selectionStart + javaScriptToImport.length())
									.commit();
						}
					} catch (IOException e) {
						// Read failures show a general error; SecurityException gets its own
						// message because the provider refused access.
						Toast.makeText(JavaScriptEditorActivity.this, getString(
								R.string.general_import_general_error_toast), Toast.LENGTH_LONG).show();
					} catch (SecurityException e) {
						Toast.makeText(JavaScriptEditorActivity.this, getString(
								R.string.general_import_security_problem_toast),
								Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Toast.makeText(JavaScriptEditorActivity.this, getString(
								R.string.general_import_general_error_toast), Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(JavaScriptEditorActivity.this, getString(
								R.string.general_import_general_error_toast), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(JavaScriptEditorActivity.this, getString(
							R.string.general_import_code_cancel_toast), Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(JavaScriptEditorActivity.this, getString(
						R.string.general_import_code_cancel_toast), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	// Keep customPaperJavaScript in sync with the text in the editor.
	private final TextWatcher textWatcher = new TextWatcher() {
	    @Override 
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    @Override 
	    public void onTextChanged(CharSequence s, int start, int before, int count) { }
	    @Override 
	    public void afterTextChanged(Editable s) { 
	    	// Runs on every edit, including the setText in onResume, so the field always matches
	    	// the editor.
	    	customPaperJavaScript = s.toString();
	    }
	};

	// onCreateOptionsMenu() method - create options menu from XML.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the inflated menu be shown. On an inflation failure the activity
		// finishes.
		super.onCreateOptionsMenu(menu);
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.javascripteditor_menu, menu);
		} catch (InflateException e) {
			Toast.makeText(JavaScriptEditorActivity.this, getString(
					R.string.general_cannot_inflate_menu_toast),
					Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			Toast.makeText(JavaScriptEditorActivity.this, getString(
					R.string.general_cannot_inflate_menu_toast),
					Toast.LENGTH_LONG).show();
			finish();
		} catch (Error e) {
			Toast.makeText(JavaScriptEditorActivity.this, getString(
					R.string.general_cannot_inflate_menu_toast),
					Toast.LENGTH_LONG).show();
			finish();
		}
		return true;
	}

	// onOptionsItemSelected() method.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Hides the preview first. Nothing more happens when the app icon is disabled. When it is
		// enabled, the app popup opens if that preference is set, and otherwise a toast says no
		// function is assigned.
		case android.R.id.home:
			customPaperView.setVisibility(View.GONE);
			customPaperView.setJavaScriptPaperPattern(null);
			if (!LectureNotesPrefs.getDisableAppIcon(this)) {
				if (LectureNotesPrefs.getUseAppPopupMenu(this)) {
					// Calculate actionBarHeight.
					int actionBarHeight = getActionBar().getHeight();
					// Screen offsets stored under NotebookContent keys, or -1 when none is stored.
					int posX = getSharedPreferences(appName, MODE_PRIVATE)
							.getInt("NotebookContent:screenOffsetX", -1);
					int posY = getSharedPreferences(appName, MODE_PRIVATE)
							.getInt("NotebookContent:screenOffsetY", -1);

					// Anchor view for the popup menu.
					View dummyView = new View(this);
					// A view that is only laid out, never added to the window, whose bounds end at
					// the stored offsets. With no offsets and an action bar 56 pixels high, the
					// bounds are 0,0 to 1,56.
					dummyView.layout(0, 0, posX == -1 ? 1 : posX+1,
							posY == -1 ? actionBarHeight : posY);
					try {
						PopupMenu popup = new PopupMenu(this, dummyView);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.javascripteditor_apppopupmenu, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
								// Saves under the caller's key, as the Yes button of
								// saveChangesDialog does, but keeps the editor open.
								case R.id.javascripteditor_apppopup_save:
									// Save custom paper paper javaScript.
									switch (getSharedPreferences(appName, MODE_PRIVATE).
											getInt(CALLER, 0)) {
									case 0:
										getSharedPreferences(appName, MODE_PRIVATE).edit()
												.putString("NewNotebook:customPaperJavaScript",
														customPaperJavaScript).commit();
										// Updating the saved copy means a later back no longer
										// asks to save. For callers other than 0, 1 and 2 nothing
										// is stored, and the saved copy is left as it is.
										savedCustomPaperJavaScript = customPaperJavaScript;
										break;
									case 1:
										getSharedPreferences(appName, MODE_PRIVATE).edit()
												.putString("ChangeNotebook:customPaperJavaScript",
														customPaperJavaScript).commit();
										savedCustomPaperJavaScript = customPaperJavaScript;
										break;
									case 2:
										getSharedPreferences(appName, MODE_PRIVATE).edit()
												.putString("ChangeQuickNotebook:customPaperJavaScript",
														customPaperJavaScript).commit();
										savedCustomPaperJavaScript = customPaperJavaScript;
										break;
									}
									break;
								// Same test as the back key: it asks only when the text differs
								// from the last saved copy.
								case R.id.javascripteditor_apppopup_back:
									if (!customPaperJavaScript.equals(savedCustomPaperJavaScript)) {
										saveChangesDialog();
									} else {
										finish();
									}
									break;
								// FLAG_ACTIVITY_CLEAR_TOP reuses an existing board activity in the
								// task and finishes the activities above it, this editor included.
								case R.id.javascripteditor_apppopup_folder:
									Intent mainIntentFolder = new Intent(
											JavaScriptEditorActivity.this,
											NotebooksBoardActivity.class);
									mainIntentFolder.addFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP);
									try {
										startActivity(mainIntentFolder);
									} catch (Exception e) {
										Toast.makeText(JavaScriptEditorActivity.this, getString(
												R.string.general_cannot_start_activity_toast),
												Toast.LENGTH_LONG).show();
									} catch (Error e) {
										Toast.makeText(JavaScriptEditorActivity.this, getString(
												R.string.general_cannot_start_activity_toast),
												Toast.LENGTH_LONG).show();
									}
									break;
								case R.id.javascripteditor_apppopup_notebooksboard:
									// Clears the stored folder before opening the board, unlike
									// the folder item, which keeps it.
									getSharedPreferences(appName, MODE_PRIVATE).edit().putString(
											"NotebooksBoard:folder", "")
											.commit();
									Intent mainIntentBoard = new Intent(
											JavaScriptEditorActivity.this,
											NotebooksBoardActivity.class);
									mainIntentBoard.addFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP);
									try {
										startActivity(mainIntentBoard);
									} catch (Exception e) {
										Toast.makeText(JavaScriptEditorActivity.this, getString(
												R.string.general_cannot_start_activity_toast),
												Toast.LENGTH_LONG).show();
									} catch (Error e) {
										Toast.makeText(JavaScriptEditorActivity.this, getString(
												R.string.general_cannot_start_activity_toast),
												Toast.LENGTH_LONG).show();
									}
									break;
								}
								return true;
							}
						});
						// Set folder menu item label.
						String folder =
								getSharedPreferences(appName, MODE_PRIVATE).getString(
										"NotebooksBoard:folder", "");
						if (!folder.equals("")) {
							int slashIndex = folder.lastIndexOf(File.separator);
							if (slashIndex != -1) {
								folder = folder.substring(slashIndex+1);
							}
							if (folder.length() > 34) {
								folder = folder.substring(0, 32)+"…";
							}
							popup.getMenu().findItem(R.id.javascripteditor_apppopup_folder)
									.setTitle(String.format(Locale.ENGLISH,
											getString(R.string.general_apppopup_folder_label),
											folder));
						} else { // hide item if no folder is set
							popup.getMenu().findItem(R.id.javascripteditor_apppopup_folder)
									.setVisible(false).setEnabled(false);
						}
						// Inflation or show failures are swallowed, so the popup just does not
						// appear.
						popup.show();
					} catch (InflateException e) {
					} catch (Exception e) {
					} catch (Error e) {
					}
				} else {
					Toast.makeText(JavaScriptEditorActivity.this, getString(
							R.string.general_no_function_assigned_toast),
							Toast.LENGTH_SHORT).show();
				}
			}
			return true;

		// Copies the current paper settings under JavaScriptPaperPatternOverview keys before that
		// activity is started.
		case R.id.javascripteditor_use_template:
			hideSoftKeyboard();
			// Disable custom paper pattern view.
			customPaperView.setVisibility(View.GONE);
			customPaperView.setJavaScriptPaperPattern(null);

			// Save changed preferences.
			getSharedPreferences(appName, MODE_PRIVATE).edit()
					.putInt("JavaScriptPaperPatternOverview:paperWidth",
							paperWidth)
							.putInt("JavaScriptPaperPatternOverview:paperHeight",
									paperHeight)
									.putFloat("JavaScriptPaperPatternOverview:paperScale",
											paperScale)
											.putInt("JavaScriptPaperPatternOverview:paperColor",
													paperColor.getColor())
													.putInt("JavaScriptPaperPatternOverview:patternColor",
															patternColor.getColor())
															.commit();

															// Launch javascript paper patterns overview activity.
															try {
																startActivity(new Intent(this,
																		JavaScriptPaperPatternOverviewActivity.class));
															} catch (Exception e) {
																Toast.makeText(this, getString(
																		R.string.general_cannot_start_activity_toast),
																		Toast.LENGTH_LONG).show();
															} catch (Error e) {
																Toast.makeText(this, getString(
																		R.string.general_cannot_start_activity_toast),
																		Toast.LENGTH_LONG).show();
															}
															return true;

		case R.id.javascripteditor_import_code:
			Intent getCodeIntent = new Intent(Intent.ACTION_GET_CONTENT);
			getCodeIntent.addCategory(Intent.CATEGORY_OPENABLE);
			getCodeIntent.setType(MIME_TEXT); 
			// Checks that some app can answer the request before opening the picker. With none, a
			// dialog is shown instead.
			if (getPackageManager().queryIntentActivities(getCodeIntent,
					PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {

				// If there are no apps at all for getting text, display a dialog with appropriate
				// warning message.
				AlertDialog.Builder builder = new AlertDialog.Builder(this,
						LectureNotesPrefs.getUseDarkTheme(this) ? AlertDialog.THEME_HOLO_DARK :
								AlertDialog.THEME_HOLO_LIGHT);
				// Not cancelable, so only OK closes it, clearing alertDialogShown and releasing
				// the orientation hold.
				builder
				.setMessage(getString(R.string.general_code_selection_noapp_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.general_OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						alertDialogShown = null;
						if (LectureNotesPrefs.getAppDisplayOrientation(JavaScriptEditorActivity.this) ==
								LectureNotesPrefs.AppDisplayOrientation.Unspecified) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.setTitle(getString(R.string.general_code_selection_noapp_title));
				alert.setIcon(LectureNotesPrefs.getUseDarkTheme(this) ?
						R.drawable.ic_dialog_attention_dark :
							R.drawable.ic_dialog_attention);

				// Lock screen orientation if it is unspecified in preferences.
				if (LectureNotesPrefs.getAppDisplayOrientation(this) ==
						LectureNotesPrefs.AppDisplayOrientation.Unspecified) {
					int orientation = getResources().getConfiguration().orientation;
					int rotation = getWindowManager().getDefaultDisplay()
							.getRotation();
					boolean inverseLandscape = getSharedPreferences(appName, MODE_PRIVATE).getBoolean(
							"LectureNotes:inverseLandscape", false);
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (rotation == Surface.ROTATION_0 || rotation == (inverseLandscape ? Surface.ROTATION_270 :
							Surface.ROTATION_90)) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						}
					}
				}
				alertDialogShown = alert;
				try {
					alert.show();
				} catch (Exception e) {
				} catch (Error e) {
				}
			} else {
				// The result arrives in onActivityResult under selectCodeActivity.
				try {
					startActivityForResult(Intent.createChooser(getCodeIntent,
							getString(R.string.general_import_code_select)), selectCodeActivity);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(JavaScriptEditorActivity.this, getString(
							R.string.general_import_code_abort_toast), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(JavaScriptEditorActivity.this, getString(
							R.string.general_import_code_abort_toast), Toast.LENGTH_SHORT).show();
				} catch (Error e) {
					Toast.makeText(JavaScriptEditorActivity.this, getString(
							R.string.general_import_code_abort_toast), Toast.LENGTH_SHORT).show();
				}
			}
			return true;

		case R.id.javascripteditor_run:
			// Hide soft keyboard.
			hideSoftKeyboard();

			// Do the pattern preview.
			Picture dummyPicture = new Picture();
			dummyPicture.beginRecording(1, 1);
			dummyPicture.endRecording();
			// Builds a pattern from the current editor text; the other constructor arguments are
			// fixed literals.
			JavaScriptPaperPattern tempJSPaperPattern = new JavaScriptPaperPattern("", "", 1f, false,
					null, customPaperJavaScript);
			tempJSPaperPattern.setPicture(dummyPicture);
			customPaperView.setJavaScriptPaperPattern(tempJSPaperPattern);
			customPaperView.drawJavaScriptPaperPattern();
			// Made visible only after drawing. A tap on the view, back, pause or any other menu
			// item hides it again.
			customPaperView.setVisibility(View.VISIBLE);
			return true;

		case R.id.javascripteditor_general_settings:
			// Disable custom paper pattern view.
			customPaperView.setVisibility(View.GONE);
			customPaperView.setJavaScriptPaperPattern(null);

			// Launch general settings.
			try {
				// Chooses the dark or light preferences activity according to the same dark-theme
				// preference.
				startActivity(new Intent(this, LectureNotesPrefs.getUseDarkTheme(this) ?
						LectureNotesPrefsDark.class : LectureNotesPrefs.class));
			} catch (Exception e) {
				Toast.makeText(JavaScriptEditorActivity.this, getString(
						R.string.general_cannot_start_activity_toast),
						Toast.LENGTH_LONG).show();
			} catch (Error e) {
				Toast.makeText(JavaScriptEditorActivity.this, getString(
						R.string.general_cannot_start_activity_toast),
						Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.javascripteditor_help:
			// Disable custom paper pattern view.
			customPaperView.setVisibility(View.GONE);
			customPaperView.setJavaScriptPaperPattern(null);

			// Save changed preferences.
			getSharedPreferences(appName, MODE_PRIVATE).edit()
					.putString("HelpActivity:location",
							"custom_paper_pattern_editor").commit();

							// Launch help activity.
							try {
								startActivity(new Intent(this,
										HelpActivity.class));
							} catch (Exception e) {
								Toast.makeText(this, getString(
										R.string.general_cannot_start_activity_toast),
										Toast.LENGTH_LONG).show();
							} catch (Error e) {
								Toast.makeText(this, getString(
										R.string.general_cannot_start_activity_toast),
										Toast.LENGTH_LONG).show();
							}
							return true;

		case R.id.javascripteditor_about:
			// Disable custom paper pattern view.
			customPaperView.setVisibility(View.GONE);
			customPaperView.setJavaScriptPaperPattern(null);

			// Launch about activity.
			try {
				startActivity(new Intent(this, AboutActivity.class));
			} catch (Exception e) {
				Toast.makeText(this, getString(
						R.string.general_cannot_start_activity_toast),
						Toast.LENGTH_LONG).show();
			} catch (Error e) {
				Toast.makeText(this, getString(
						R.string.general_cannot_start_activity_toast),
						Toast.LENGTH_LONG).show();
			}
			return true;

		}
		// Unhandled items return false, leaving them to the default handling.
		return false;
	}

	// onKeyDown() method.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Consume the back key here; it is handled in onKeyUp().
			return true;
		}
		// Other keys return false without calling the superclass.
		return false;
	}

	// onKeyUp() method.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open preview. Otherwise it asks about unsaved changes when the
			// text differs from the saved copy, and otherwise it finishes. For example, unchanged
			// text after a save from the popup finishes at once.
			if (customPaperView.getVisibility() == View.VISIBLE) {
				customPaperView.setVisibility(View.GONE);
				customPaperView.setJavaScriptPaperPattern(null);
			} else if (!customPaperJavaScript.equals(savedCustomPaperJavaScript)) {
				saveChangesDialog();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

}
