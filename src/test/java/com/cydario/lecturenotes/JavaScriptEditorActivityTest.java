/*
 * Robolectric tests of JavaScriptEditorActivity, the editor for custom-paper scripts. editor seeds
 * the shared preferences with a caller, the code, a 200 x 200 paper at scale 0.5, and white paper
 * with a blue pattern, then builds the activity so it starts from those values. The tests drive it
 * through menu items, the back key and its dialog, the app popup, the template overview and a file
 * picker. They use the controller's pause and resume to stand for leaving the editor and coming
 * back. drawsPattern polls rendering because the script preview arrives asynchronously.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JavaScriptEditorActivityTest {
	/**
	 * Same file name the app screens use, so seeded values reach the activity.
	 */
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);

	/**
	 * The caller decides where a save goes: with 1 the code lands under "ChangeNotebook:" and with
	 * 2 under "ChangeQuickNotebook:", as the tests assert. 0 is used where no save is checked.
	 */
	ActivityController<JavaScriptEditorActivity> editor(int caller, String code) {
		prefs.edit().putInt(JavaScriptEditorActivity.CALLER, caller)
				.putString(JavaScriptEditorActivity.CUSTOM_PAPER_JAVASCRIPT, code)
				.putInt(JavaScriptEditorActivity.PAPER_WIDTH, 200).putInt(JavaScriptEditorActivity.PAPER_HEIGHT, 200)
				.putFloat(JavaScriptEditorActivity.PAPER_SCALE, 0.5f)
				.putInt(JavaScriptEditorActivity.PAPER_COLOR, Color.WHITE)
				.putInt(JavaScriptEditorActivity.PATTERN_COLOR, Color.BLUE).commit();
		// setup() has already run onCreate and onResume when it returns, so the seeded preferences
		// must be committed before this call.
		return Robolectric.buildActivity(JavaScriptEditorActivity.class).setup();
	}

	// Draws the view until it shows pixels in the (blue) pattern colour, for at most 10 s
	static boolean drawsPattern(View view) throws Exception {
		// The view must already be laid out, since Bitmap.createBitmap refuses a width or height
		// of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		return JavaScriptCanvasTest.waitFor(() -> {
			// Every poll redraws onto the same bitmap and idles the main looper, so results the
			// script posts back get applied between attempts.
			view.draw(new Canvas(bitmap));
			ShadowLooper.idleMainLooper();
			for (int x = 0; x < bitmap.getWidth(); x++)
				for (int y = 0; y < bitmap.getHeight(); y++)
					if (Color.blue(bitmap.getPixel(x, y)) - Color.red(bitmap.getPixel(x, y)) > 100) return true;
			return false;
		});
	}

	@Test
	public void runShowsPreviewOfScript() throws Exception {
		// A 9 px line across the middle gives the poll plenty of pattern pixels to find.
		JavaScriptEditorActivity activity = editor(0, "paint.setStrokeWidth(9); canvas.drawLine(0, height / 2, width, height / 2, paint);").get();
		View preview = activity.findViewById(R.id.javascripteditor_custom_paper_view);
		// The preview stays hidden until the script is run.
		assertEquals(View.GONE, preview.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.javascripteditor_run);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertTrue(preview.getWidth() > 0);
		assertTrue(drawsPattern(preview));
	}

	@Test
	public void useTemplatePutsTemplateCodeIntoEditor() throws Exception {
		ActivityController<JavaScriptEditorActivity> controller = editor(0, "old code");
		shadowOf(controller.get()).clickMenuItem(R.id.javascripteditor_use_template);
		// The template menu only starts the overview, so the test builds that activity itself from
		// the recorded intent.
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(JavaScriptPaperPatternOverviewActivity.class.getName(), started.getComponent().getClassName());
		// Pausing before the overview runs and resuming after it finishes stands for the editor
		// being covered and shown again. The code check is made only after resume.
		controller.pause();
		ActivityController<JavaScriptPaperPatternOverviewActivity> overview =
				Robolectric.buildActivity(JavaScriptPaperPatternOverviewActivity.class, started).setup();
		List<JavaScriptPaperPattern> examples = JavaScriptExamples.getJavaScriptPaperPatternExamples(overview.get());
		// One row per example, so the second row belongs to examples.get(1).
		assertEquals(3, examples.size());
		LinearLayout list = overview.get().findViewById(R.id.javascriptpaperpatternoverview_list);
		assertEquals(3, list.getChildCount());
		assertTrue(drawsPattern(list.getChildAt(1).findViewById(R.id.javascriptpaperpatternoverview_preview)));
		// Tapping a row picks its template and finishes the overview.
		list.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(overview.get().isFinishing());
		overview.pause();
		controller.resume();
		EditText text = controller.get().findViewById(R.id.javascripteditor_editor);
		assertEquals(examples.get(1).getCode(), text.getText().toString());
	}

	@Test
	public void saveForQuickNotebookCaller() throws Exception {
		ActivityController<JavaScriptEditorActivity> controller = editor(2, "");
		JavaScriptEditorActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.javascripteditor_editor)).setText("canvas.drawLine(0, 0, width, height, paint);");
		// Back with changed text asks first. The positive button saves to the quick-notebook key,
		// as caller 2 requires, and then finishes.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("canvas.drawLine(0, 0, width, height, paint);", prefs.getString("ChangeQuickNotebook:customPaperJavaScript", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void importCodeWithoutStoredSelectionAppends() throws Exception {
		ActivityController<JavaScriptEditorActivity> controller = editor(0, "var a = 1;");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.js");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("\nvar b = 2;\n");
		}
		// Registering a resolver for a text GET_CONTENT lets the import menu find a picker; it
		// then starts a chooser for result.
		Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain");
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "some.picker";
		picker.activityInfo.name = "Picker";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(getContent, picker);
		shadowOf(controller.get()).clickMenuItem(R.id.javascripteditor_import_code);
		Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		controller.pause();
		// With no stored selection the import is appended. "var a = 1;" plus a file holding "\nvar
		// b = 2;\n" gives "var a = 1;\nvar b = 2;", without the trailing newline, and the cursor
		// goes to the end.
		prefs.edit().remove(JavaScriptEditorActivity.EDIT_TEXT_SELECTION_START)
				.remove(JavaScriptEditorActivity.EDIT_TEXT_SELECTION_END).commit();
		// The picked file goes back as the chooser's result while the editor is paused, as it
		// would be during a real pick.
		shadowOf(controller.get()).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		controller.resume();
		EditText text = controller.get().findViewById(R.id.javascripteditor_editor);
		assertEquals("var a = 1;\nvar b = 2;", text.getText().toString());
		assertEquals(text.length(), text.getSelectionStart());
	}

	// Opens the app popup with the app icon and picks the item id
	static void appPopup(JavaScriptEditorActivity activity, int id) {
		// The home item opens the app popup, and the test calls the popup's listener directly with
		// the wanted item.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		ShadowLooper.idleMainLooper();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void appPopupSavesGoesBackAndOpensTheBoard() {
		// A non-empty folder is seeded so the test can see the board item clear it.
		prefs.edit().putString("NotebooksBoard:folder", "/notebooks/Physics").commit();
		JavaScriptEditorActivity activity = editor(1, "old").get();
		((EditText) activity.findViewById(R.id.javascripteditor_editor)).setText("new");
		// Save with caller 1 writes the "ChangeNotebook:" key and leaves the editor open.
		appPopup(activity, R.id.javascripteditor_apppopup_save);
		assertEquals("new", prefs.getString("ChangeNotebook:customPaperJavaScript", null));
		assertFalse(activity.isFinishing());
		appPopup(activity, R.id.javascripteditor_apppopup_notebooksboard);
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotebooksBoardActivity.class.getName(), board.getComponent().getClassName());
		// The board is started with FLAG_ACTIVITY_CLEAR_TOP, and its folder preference is set to
		// the empty string.
		assertTrue((board.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("", prefs.getString("NotebooksBoard:folder", null));
		// saved, so back finishes without asking
		appPopup(activity, R.id.javascripteditor_apppopup_back);
		assertTrue(activity.isFinishing());
	}
}
