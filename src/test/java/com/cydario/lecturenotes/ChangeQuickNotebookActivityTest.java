/*
 * Drives the quick-notebook settings screen through its widgets and dialogs under Robolectric,
 * then checks what it writes back. open seeds the working "ChangeQuickNotebook:" keys before every
 * test, and start then builds the activity. A test edits the screen with clicks, list picks,
 * touches, seek bars and dialog buttons, and usually ends with change, which presses Change and
 * expects RESULT_OK. The stored "NewQuickNotebook:" keys are the result, while the cancel and Back
 * paths check that no such key is written. Each helper idles the main looper after acting, so
 * posted work and dialogs have settled before anything is asserted.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChangeQuickNotebookActivityTest {
	/**
	 * The application context and its "LectureNotes" preferences are the shared state between the
	 * test and the activities.
	 */
	final Context app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
	/**
	 * The controller is kept so tests can pause, stop and restart the screen around activities it
	 * starts for results.
	 */
	ActivityController<ChangeQuickNotebookActivity> controller;
	ChangeQuickNotebookActivity activity;

	// The caller seeds the working state as the board does
	@Before
	public void open() {
		// Empty path and old path, name variant 0, paper pattern 1 and changes false are written.
		// open runs before every test, so every start reads the same state.
		prefs.edit().putString("ChangeQuickNotebook:path", "").putString("ChangeQuickNotebook:oldPath", "")
				.putInt("ChangeQuickNotebook:nameVariant", 0).putInt("ChangeQuickNotebook:oldNameVariant", 0)
				.putInt("ChangeQuickNotebook:paperPattern", 1)
				.putString("ChangeQuickNotebook:oldCustomPaperJavaScript", "")
				.putBoolean("ChangeQuickNotebook:changes", false).commit();
	}

	void start() {
		// setup() carries the activity through create, start and resume. Calling start again
		// within one test replaces both fields with a fresh screen, as cancelAndBack does.
		controller = Robolectric.buildActivity(ChangeQuickNotebookActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
	}

	<T extends View> T view(int id) {
		// The generic return lets callers assign straight to the widget type they need. A wrong
		// type fails with a ClassCastException at that assignment.
		return activity.findViewById(id);
	}

	void click(int id) {
		// The looper is idled so that dialogs or list updates the click posts exist before the
		// next step.
		view(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	void menuClick(int id) {
		// Change and Cancel are buttons in the action bar's custom view, so they are clicked
		// directly instead of through the menu.
		activity.getActionBar().getCustomView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * This is a depth-first search that checks the root itself first, then the children in order.
	 * It returns the first match, or null when nothing under the root has the type.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	// Picks a row of the list in the dialog shown last
	static void pick(int position) {
		// Only the most recent dialog is searched, so pick must follow the click that opened the
		// list.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
		// performItemClick needs a row view, so a fresh one is taken from the list's own adapter
		// for that position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
		// Every list dialog used here must close after a pick. A dialog that stays open fails the
		// test at this point.
		assertFalse(dialog.isShowing());
	}

	static void touch(View view, float x, float y) {
		// The DOWN and UP events share the same time and point, given in the view's own
		// coordinates, which is how the colour pickers are tapped at a chosen spot.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void positive() {
		// Only the most recently shown alert dialog is confirmed, then the looper is idled so its
		// handler's effects are visible.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The screen must finish with RESULT_OK. Only then are the "NewQuickNotebook:" keys asserted
	 * by the caller expected to exist.
	 */
	void change() {
		menuClick(R.id.changequicknotebook_change);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/**
	 * The fake activity is registered in the shadow package manager for this exact intent, so the
	 * intent resolves to a handler in the test.
	 */
	static void addPicker(Intent intent) {
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "some.picker";
		picker.activityInfo.name = "Picker";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, picker);
	}

	// An image picked in another app, answered as a file
	Uri pickedImage(int color) throws Exception {
		// The file name includes the colour, so a second pick with another colour writes a
		// separate file.
		File file = new File(app.getCacheDir(), "picked" + color + ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The file URI stands in for what another app would return as the result data.
		return Uri.fromFile(file);
	}

	@Test
	public void folderNameAndPaperSize() {
		// A "Work" folder is created under the storage root so the folder list offers it. In this
		// setup it is row 1.
		assertTrue(new File(ExternalStorage.getRoot(app), "Work").mkdirs());
		start();
		click(R.id.changequicknotebook_path_change);
		pick(1);
		assertEquals("Work", ((TextView) view(R.id.changequicknotebook_path)).getText().toString());

		// the second time stamp format is yyyy-MM-dd HH-mm
		click(R.id.changequicknotebook_name_time_stamp);
		pick(1);
		assertEquals(1, prefs.getInt("ChangeQuickNotebook:nameVariant", -1));
		// The regex checks the shown name has the digits-and-dashes shape of that format, not its
		// exact time.
		assertTrue(((TextView) view(R.id.changequicknotebook_name)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d"));

		// The help button shows the notebook name help text in an alert dialog. positive closes it
		// before the size fields are used.
		click(R.id.changequicknotebook_name_help);
		assertEquals(app.getString(R.string.notebooknamehelp_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		positive();

		// an invalid width disables Change and is flagged a moment later
		EditText width = view(R.id.changequicknotebook_paper_width);
		EditText height = view(R.id.changequicknotebook_paper_height);
		View changeItem = activity.getActionBar().getCustomView().findViewById(R.id.changequicknotebook_change);
		width.setText("50");
		// The Change item is disabled as soon as the text changes. The error text only appears
		// after idling the looper by 2100 ms, so it is posted with a delay.
		assertFalse(changeItem.isEnabled());
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.general_notebook_width_invalid_error), width.getError().toString());
		menuClick(R.id.changequicknotebook_change);
		// While the width is invalid, pressing Change leaves the screen open.
		assertFalse(activity.isFinishing());
		width.setText("800");
		height.setText("1200");
		// Valid values for both fields enable Change again straight away.
		assertTrue(changeItem.isEnabled());
		// The exchange button swaps the two field values, turning 800 x 1200 into 1200 x 800.
		click(R.id.changequicknotebook_paper_size_exchange);
		assertEquals("1200", width.getText().toString());
		assertEquals("800", height.getText().toString());

		// the size help fills in A4 portrait, fitted to the notebook maximum
		click(R.id.changequicknotebook_paper_size_help);
		pick(0);
		int w = Integer.parseInt(width.getText().toString());
		int h = Integer.parseInt(height.getText().toString());
		// Fitting can round to whole pixels, so only the portrait order, the upper bound and a
		// minimum width of 100 are asserted exactly.
		assertTrue(w < h && h <= Notebook.heightMax && w >= 100);
		// 297 / 210 is about 1.414. The 0.1 tolerance absorbs the rounding of both sides.
		assertEquals(297.0 / 210.0, (double) h / w, 0.1);

		change();
		// The picked folder, the name variant and the fitted size all come through under
		// "NewQuickNotebook:" keys.
		assertEquals("Work", prefs.getString("NewQuickNotebook:path", null));
		assertEquals(1, prefs.getInt("NewQuickNotebook:nameVariant", -1));
		assertEquals(w, prefs.getInt("NewQuickNotebook:paperWidth", 0));
		assertEquals(h, prefs.getInt("NewQuickNotebook:paperHeight", 0));
	}

	@Test
	public void templateCopiesNotebookSettings() {
		start();
		click(R.id.changequicknotebook_template);
		// With no notebook on storage, the template button only shows a toast.
		assertEquals(app.getString(R.string.general_notebook_no_template_toast), ShadowToast.getTextOfLatestToast());

		// Every setting gets a distinct value, so each value copied from the template can be
		// recognised in the stored keys.
		assertTrue(Notebook.createNotebook(app, "", "Lecture", 1000, 1500, Notebook.PaperFit.WidthZoom, 2.0f,
				Notebook.PaperPattern.Checkered, 0.9f, 0xffffeeee, 0xff00ff00, null, "canvas.drawColor(paint.getColor());",
				Notebook.CoverStyle.Unicolor, 0xff123456, null, true, Notebook.FontFamily.Monospace,
				Notebook.FontStyle.Italic, 120.0f, 0xff0000ff, 0.01f, 0.02f, 0.03f, 0.04f));
		click(R.id.changequicknotebook_template);
		// Row 0 is the "Lecture" notebook just created, being the only one.
		pick(0);
		assertEquals("1000", ((EditText) view(R.id.changequicknotebook_paper_width)).getText().toString());
		assertTrue(((RadioButton) view(R.id.changequicknotebook_paper_checkered)).isChecked());

		change();
		// Path and name variant keep the values from open, so the template copies paper, cover and
		// text settings but not these two.
		assertEquals("", prefs.getString("NewQuickNotebook:path", null));
		assertEquals(0, prefs.getInt("NewQuickNotebook:nameVariant", -1));
		assertEquals(1500, prefs.getInt("NewQuickNotebook:paperHeight", 0));
		assertTrue(prefs.getBoolean("NewQuickNotebook:paperZoomOn", false));
		assertEquals(2.0f, prefs.getFloat("NewQuickNotebook:paperZoom", 0), 0.001f);
		// The asserts show how enum settings are stored: Checkered as 2, Unicolor as 1, Monospace
		// as 2 and Italic as 1.
		assertEquals(2, prefs.getInt("NewQuickNotebook:paperPattern", -1));
		assertEquals(0.9f, prefs.getFloat("NewQuickNotebook:paperScale", 0), 0.001f);
		assertEquals("canvas.drawColor(paint.getColor());", prefs.getString("NewQuickNotebook:customPaperJavaScript", null));
		assertEquals(0xffffeeee, prefs.getInt("NewQuickNotebook:paperColor", 0));
		assertEquals(0xff00ff00, prefs.getInt("NewQuickNotebook:patternColor", 0));
		assertEquals(0xff123456, prefs.getInt("NewQuickNotebook:coverColor", 0));
		assertEquals(1, prefs.getInt("NewQuickNotebook:coverStyle", -1));
		assertTrue(prefs.getBoolean("NewQuickNotebook:textLayerSettings", false));
		assertEquals(2, prefs.getInt("NewQuickNotebook:textLayerFontFamily", -1));
		assertEquals(1, prefs.getInt("NewQuickNotebook:textLayerFontStyle", -1));
		assertEquals(120.0f, prefs.getFloat("NewQuickNotebook:textLayerFontSize", 0), 0.001f);
		assertEquals(0xff0000ff, prefs.getInt("NewQuickNotebook:textLayerFontColor", 0));
		// 0.04 is the last of the four margins passed to createNotebook.
		assertEquals(0.04f, prefs.getFloat("NewQuickNotebook:textLayerBottomMargin", 0), 0.0001f);
	}

	@Test
	public void zoomPatternsAndColors() {
		start();
		// Zoom is turned on first. The asserted label then shows that progress 35 reads as 200%
		// and is stored as 2.0.
		click(R.id.changequicknotebook_paper_zoom_on);
		((SeekBar) view(R.id.changequicknotebook_paper_zoom)).setProgress(35);
		assertEquals("200%", ((TextView) view(R.id.changequicknotebook_paper_zoom_value)).getText().toString());

		View patternPicker = view(R.id.changequicknotebook_pattern_color_picker);
		SeekBar patternSize = view(R.id.changequicknotebook_paper_pattern_size);
		// Plain paper has no pattern, so the pattern colour picker and the size seek bar are both
		// disabled.
		click(R.id.changequicknotebook_paper_plain);
		assertFalse(patternPicker.isEnabled());
		assertFalse(patternSize.isEnabled());
		// a disabled picker ignores touches
		touch(patternPicker, 1, patternPicker.getHeight() / 2f);
		// Choosing checkered enables the picker again. The radio buttons act as one group, so each
		// choice unchecks the previous one.
		click(R.id.changequicknotebook_paper_checkered);
		assertTrue(patternPicker.isEnabled());
		assertFalse(((RadioButton) view(R.id.changequicknotebook_paper_plain)).isChecked());
		click(R.id.changequicknotebook_paper_ruled);
		assertFalse(((RadioButton) view(R.id.changequicknotebook_paper_checkered)).isChecked());

		// the pattern help's first row gives 5 mm checkered, the others ruled
		click(R.id.changequicknotebook_paper_pattern_help);
		pick(0);
		assertTrue(((RadioButton) view(R.id.changequicknotebook_paper_checkered)).isChecked());
		assertFalse(((RadioButton) view(R.id.changequicknotebook_paper_ruled)).isChecked());
		// The size set by the 5 mm checkered row is kept so the ruled row can be shown to set a
		// larger one.
		int checkered5mm = patternSize.getProgress();
		click(R.id.changequicknotebook_paper_pattern_help);
		pick(1);
		assertTrue(((RadioButton) view(R.id.changequicknotebook_paper_ruled)).isChecked());
		assertTrue(patternSize.getProgress() > checkered5mm);
		// Progress 50 is stored as a paper scale of 0.75, as asserted below.
		patternSize.setProgress(50);

		// red from the left edge of the palette, white from the top of the grey ramp
		View paperPicker = view(R.id.changequicknotebook_paper_color_picker);
		View coverPicker = view(R.id.changequicknotebook_cover_color_picker);
		touch(paperPicker, 0, paperPicker.getHeight() / 2f);
		// The point lies one pixel left of a span as wide as the picker is tall at the right end,
		// on the top edge.
		touch(patternPicker, patternPicker.getWidth() - patternPicker.getHeight() - 1, 0);
		touch(coverPicker, 0, coverPicker.getHeight() / 2f);

		change();
		assertTrue(prefs.getBoolean("NewQuickNotebook:paperZoomOn", false));
		assertEquals(2.0f, prefs.getFloat("NewQuickNotebook:paperZoom", 0), 0.001f);
		// Pattern 1 is ruled, the last choice made through the pattern help.
		assertEquals(1, prefs.getInt("NewQuickNotebook:paperPattern", -1));
		assertEquals(0.75f, prefs.getFloat("NewQuickNotebook:paperScale", 0), 0.001f);
		assertEquals(Color.RED, prefs.getInt("NewQuickNotebook:paperColor", 0));
		assertEquals(Color.WHITE, prefs.getInt("NewQuickNotebook:patternColor", 0));
		assertEquals(Color.RED, prefs.getInt("NewQuickNotebook:coverColor", 0));
	}

	@Test
	public void previewTapsResetPaperAndCycleColors() {
		// A non-default paper colour, the red pattern colour and the cyan cover colour are seeded.
		// A single tap on each preview can then be seen to change them.
		prefs.edit().putInt("ChangeQuickNotebook:paperColor", 0xff112233)
				.putInt("ChangeQuickNotebook:patternColor", LectureNotes.getColor(app, R.color.notebook_paper_pattern_red))
				.putInt("ChangeQuickNotebook:coverColor", LectureNotes.getColor(app, R.color.notebook_cover_cover_cyan)).commit();
		start();
		click(R.id.changequicknotebook_notebook_paper_view);
		click(R.id.changequicknotebook_bitmap_cover_view);
		change();
		// The paper tap sets the paper back to the paper resource colour and moves the pattern
		// colour from red to green.
		assertEquals(LectureNotes.getColor(app, R.color.notebook_paper_paper), prefs.getInt("NewQuickNotebook:paperColor", 0));
		assertEquals(LectureNotes.getColor(app, R.color.notebook_paper_pattern_green), prefs.getInt("NewQuickNotebook:patternColor", 0));
		// the last cover colour starts the cycle again
		assertEquals(LectureNotes.getColor(app, R.color.notebook_cover_cover_red), prefs.getInt("NewQuickNotebook:coverColor", 0));
	}

	@Test
	public void customPatternRoundTripThroughEditor() {
		start();
		// Choosing custom starts the JavaScript editor at once. Caller code 2 and the screen's
		// current paper width of 1280 are passed to it through preferences.
		click(R.id.changequicknotebook_paper_custom);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(JavaScriptEditorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, prefs.getInt("JavaScriptEditor:caller", -1));
		assertEquals(1280, prefs.getInt("JavaScriptEditor:paperWidth", 0));
		// Pause and stop stand in for the screen going into the background while the editor is in
		// front. restart and resume bring it back.
		controller.pause().stop();

		ActivityController<JavaScriptEditorActivity> editor = Robolectric.buildActivity(JavaScriptEditorActivity.class, started).setup();
		String code = "canvas.drawLine(0, 0, width, height, paint);";
		((EditText) editor.get().findViewById(R.id.javascripteditor_editor)).setText(code);
		// Back with edited code raises a dialog, and its positive button finishes the editor.
		editor.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		positive();
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();

		controller.restart().resume();
		ShadowLooper.idleMainLooper();
		// On return, custom is still checked, and Change stores pattern 99 together with the
		// edited code.
		assertTrue(((RadioButton) view(R.id.changequicknotebook_paper_custom)).isChecked());
		change();
		assertEquals(99, prefs.getInt("NewQuickNotebook:paperPattern", -1));
		assertEquals(code, prefs.getString("NewQuickNotebook:customPaperJavaScript", null));
	}

	@Test
	public void imagePaperAndCover() throws Exception {
		// Without a handler for this intent, the image buttons would have no app to start in the
		// test.
		addPicker(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"));
		start();
		click(R.id.changequicknotebook_paper_image);
		// Image paper is picked through a chooser started for a result.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		controller.pause().stop();
		// The result is delivered while the screen is stopped, matching the order an app sees when
		// it comes back from another app.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pickedImage(Color.GREEN)));
		controller.restart().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(((RadioButton) view(R.id.changequicknotebook_paper_image)).isChecked());

		// cover style: image imported from another app
		view(R.id.changequicknotebook_notebook_cover_view).performLongClick();
		ShadowLooper.idleMainLooper();
		AlertDialog cover = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) cover.findViewById(R.id.notebookcover_image)).setChecked(true);
		((CheckBox) cover.findViewById(R.id.notebookcover_image_hide_label)).setChecked(true);
		((RadioButton) cover.findViewById(R.id.notebookcover_import_image)).setChecked(true);
		positive();
		chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause().stop();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pickedImage(Color.BLUE)));
		controller.restart().resume();
		ShadowLooper.idleMainLooper();

		change();
		assertEquals(98, prefs.getInt("NewQuickNotebook:paperPattern", -1));
		// The stored values name image.png and cover.png in external storage, not the picked files
		// in the cache.
		assertEquals(Uri.fromFile(ExternalStorage.getFile(app, "image.png")).toString(),
				prefs.getString("NewQuickNotebook:paperPatternImage", null));
		// An imported cover image with a hidden label is stored as style 99.
		assertEquals(99, prefs.getInt("NewQuickNotebook:coverStyle", -1));
		assertEquals(Uri.fromFile(ExternalStorage.getFile(app, "cover.png")).toString(),
				prefs.getString("NewQuickNotebook:coverImage", null));
	}

	@Test
	public void imagePickCancelledFallsBackToPlain() {
		addPicker(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"));
		start();
		click(R.id.changequicknotebook_paper_image);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause().stop();
		// A cancelled pick carries no data. The screen shows the cancel toast and falls back to
		// plain paper.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		controller.restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.general_import_image_cancel_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(((RadioButton) view(R.id.changequicknotebook_paper_plain)).isChecked());
	}

	@Test
	public void coverStyleAndTextLayer() {
		start();
		// with elaborate icons (the default) the bitmap cover is the one shown
		assertEquals(View.VISIBLE, view(R.id.changequicknotebook_bitmap_cover_view).getVisibility());
		// an image from a template, with no notebook that has a cover image, keeps the default cover
		view(R.id.changequicknotebook_bitmap_cover_view).performLongClick();
		ShadowLooper.idleMainLooper();
		((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.notebookcover_image)).setChecked(true);
		positive();
		assertEquals(app.getString(R.string.general_notebook_no_image_template_toast), ShadowToast.getTextOfLatestToast());
		view(R.id.changequicknotebook_bitmap_cover_view).performLongClick();
		ShadowLooper.idleMainLooper();
		AlertDialog cover = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog reopens on its unicolor first-page option, where the hide-label box is
		// disabled. It becomes enabled only once "display first page" is chosen.
		assertTrue(((RadioButton) cover.findViewById(R.id.notebookcover_unicolor_display_first_page)).isChecked());
		CheckBox hideLabel = cover.findViewById(R.id.notebookcover_display_first_page_hide_label);
		assertFalse(hideLabel.isEnabled());
		((RadioButton) cover.findViewById(R.id.notebookcover_display_first_page)).setChecked(true);
		assertTrue(hideLabel.isEnabled());
		hideLabel.setChecked(true);
		positive();

		// Custom text layer settings open a dialog. Serif, bold, size 125, alpha 128 and the two
		// margins are set in it.
		click(R.id.changequicknotebook_text_layer_custom_settings);
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) text.findViewById(R.id.textlayerprime_serif)).setChecked(true);
		((RadioButton) text.findViewById(R.id.textlayerprime_bold)).setChecked(true);
		((SeekBar) text.findViewById(R.id.textlayerprime_size)).setProgress(125);
		((SeekBar) text.findViewById(R.id.textlayerprime_alpha)).setProgress(128);
		((SeekBar) text.findViewById(R.id.textlayerprime_right)).setProgress(100);
		// the left margin pushes the right one back, so both keep 0.5 % between them
		((SeekBar) text.findViewById(R.id.textlayerprime_left)).setProgress(150);
		// A tolerance of 1 step absorbs rounding in how far the right margin is pushed back.
		assertEquals(48, ((SeekBar) text.findViewById(R.id.textlayerprime_right)).getProgress(), 1);
		positive();

		change();
		// Displaying the first page with a hidden label is stored as cover style 3.
		assertEquals(3, prefs.getInt("NewQuickNotebook:coverStyle", -1));
		assertTrue(prefs.getBoolean("NewQuickNotebook:textLayerSettings", false));
		// Serif is stored as family 1 and bold as style 2. Size progress 125 is stored as 150.
		assertEquals(1, prefs.getInt("NewQuickNotebook:textLayerFontFamily", -1));
		assertEquals(2, prefs.getInt("NewQuickNotebook:textLayerFontStyle", -1));
		assertEquals(150.0f, prefs.getFloat("NewQuickNotebook:textLayerFontSize", 0), 0.01f);
		// The alpha seek bar ends up in the top byte of the stored font colour, so 128 is read
		// back with an unsigned shift of 24.
		assertEquals(128, prefs.getInt("NewQuickNotebook:textLayerFontColor", 0) >>> 24);
		// Left progress 150 is stored as a margin of 0.75.
		assertEquals(0.75f, prefs.getFloat("NewQuickNotebook:textLayerLeftMargin", 0), 0.001f);
		// The 1e-5 tolerance lets float rounding of the two margins pass the 0.995 limit.
		assertTrue(prefs.getFloat("NewQuickNotebook:textLayerLeftMargin", 0)
				+ prefs.getFloat("NewQuickNotebook:textLayerRightMargin", 0) <= 0.995f + 1e-5f);
	}

	@Test
	public void menuAndAppPopup() {
		start();
		// Help first stores the location "notebooks_board" under "HelpActivity:location", then
		// starts HelpActivity.
		shadowOf(activity).clickMenuItem(R.id.general_help);
		assertEquals("notebooks_board", prefs.getString("HelpActivity:location", null));
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.general_general_settings);
		assertEquals(LectureNotesPrefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.general_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the app popup's item for the folder above the board's opens the board there
		prefs.edit().putString("NotebooksBoard:folder", "A/B").commit();
		// The home item opens the app popup, whose folder items depend on "NotebooksBoard:folder".
		shadowOf(activity).clickMenuItem(android.R.id.home);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// With the folder "A/B", the folder2 item is hidden.
		assertFalse(popup.getMenu().findItem(R.id.general_apppopup_folder2).isVisible());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.general_apppopup_folder1));
		assertEquals("A", prefs.getString("NotebooksBoard:folder", null));
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotebooksBoardActivity.class.getName(), board.getComponent().getClassName());
		// CLEAR_TOP is set on the board intent, so an existing board instance on the task can be
		// brought back.
		assertTrue((board.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void cancelAndBack() {
		start();
		// Cancel finishes with RESULT_CANCELED and writes none of the "NewQuickNotebook:" keys.
		menuClick(R.id.changequicknotebook_cancel);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(prefs.contains("NewQuickNotebook:paperWidth"));

		// Back without changes leaves at once; with changes it asks first
		start();
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		start();
		// Checking checkered counts as a change, so Back raises the modified dialog instead of
		// finishing.
		click(R.id.changequicknotebook_paper_checkered);
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.general_modified_dialog_content), shadowOf(discard).getMessage().toString());
		// The negative button keeps the screen open and stores nothing.
		discard.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		assertFalse(prefs.contains("NewQuickNotebook:paperPattern"));
	}
}
