/*
 * Shared set-up and drivers for the overview tests. setUp points the overview at notebook "N" at
 * the root path with zoom 0.5 and makes AsyncTasks run inline. Because the activity reads the
 * notebook on creation, seed() must run before open(). The drivers address pages 1-based and map
 * them to 0-based adapter positions. Each driver that acts on the activity idles the main looper
 * afterwards. Page identity is reduced to the centre pixel, which lies inside each page's coloured
 * square.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

// Helpers of the overview tests: a notebook seeded on storage whose page k holds a square in colour k
// on its top layer, so thumbnails and stored layers tell the page order.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public abstract class NotebookOverviewTestBase {
	/**
	 * Paper size of seeded notebooks. COLORS has five entries, so seed() handles at most five
	 * pages.
	 */
	static final int W = 300, H = 424;
	static final Integer[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
	Context context;
	/**
	 * Set by open() and null until a test opens the activity.
	 */
	ActivityController<NotebookOverviewActivity> controller;
	NotebookOverviewActivity activity;
	GridView grid;

	@Before
	public void setUp() {
		// Runs each AsyncTask on the calling thread; a test can install its own executor after
		// this.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context = RuntimeEnvironment.getApplication();
		// The overview takes the notebook path, name and zoom from these keys, so they must be in
		// place before open().
		prefs().edit().putString("NotebookOverview:path", "").putString("NotebookOverview:name", "N")
				.putString("LectureNotesPrefs:notebookOverviewZoom", "0.5").commit();
	}

	SharedPreferences prefs() {
		return context.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
	}

	// A one-page notebook on white paper with a magenta pattern
	static Notebook create(Context context, String path, String name, int width, int height, Notebook.PaperPattern pattern, Bitmap image, String javaScript) {
		// createNotebook fails for a name that already exists, so each test may create "N" only
		// once.
		assertTrue(Notebook.createNotebook(context, path, name, width, height, Notebook.PaperFit.Width, 1f, pattern, 0.5f, Color.WHITE, Color.MAGENTA,
				image, javaScript, Notebook.CoverStyle.Default, Color.RED, null, false, Notebook.FontFamily.SansSerif,
				Notebook.FontStyle.Normal, 80f, Color.BLACK, 0.05f, 0.05f, 0.05f, 0.05f));
		return new Notebook(context, path, name);
	}

	// Notebook "N" with pages 1..pages, each with a square of COLORS[page-1] on its top layer (an Image pattern is gray)
	static Notebook seed(Context context, int pages, int layers, Notebook.PaperPattern pattern, String javaScript) {
		Bitmap image = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.GRAY);
		// Only the Image pattern gets the gray picture; every other pattern is given null.
		Notebook notebook = create(context, "", "N", W, H, pattern, pattern == Notebook.PaperPattern.Image ? image : null, javaScript);
		notebook.setNumberOfLayers(layers);
		// The new notebook already has page 1, so only pages 2 to pages are added.
		for (int page = 2; page <= pages; page++) assertTrue(notebook.addPage());
		assertTrue(notebook.writeXMLFile());
		Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		for (int page = 1; page <= pages; page++) {
			// Clears the bitmap to transparent, so only the square is opaque on each page's layer.
			bitmap.eraseColor(0);
			Canvas canvas = new Canvas(bitmap);
			// The clip is the middle half, x 75..225 and y 106..318 for 300×424, which contains
			// the centre (150, 212).
			canvas.clipRect(W / 4, H / 4, 3 * W / 4, 3 * H / 4);
			canvas.drawColor(COLORS[page - 1]);
			// Written to layer number layers, which is the top one.
			assertTrue(notebook.writeBitmapToFile(bitmap, page, layers));
		}
		return new Notebook(context, "", "N");
	}

	void open() {
		// setup() runs create, start and resume. Idling then lets work the activity posted during
		// start-up finish before the grid is read.
		controller = Robolectric.buildActivity(NotebookOverviewActivity.class).setup();
		ShadowLooper.idleMainLooper();
		activity = controller.get();
		grid = activity.findViewById(R.id.notebookoverview_gridview);
	}

	NotebookOverviewView view(int page) {
		// The adapter's items are the page views themselves, at position page - 1.
		return (NotebookOverviewView) grid.getAdapter().getItem(page - 1);
	}

	static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	// Page colours as the grid shows them
	List<Integer> shown() {
		List<Integer> colors = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) colors.add(centre(((NotebookOverviewView) grid.getAdapter().getItem(i)).getBitmap()));
		return colors;
	}

	// Page colours as stored in the notebook's top layer
	List<Integer> stored(int layer) {
		Notebook notebook = new Notebook(context, "", "N");
		Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		List<Integer> colors = new ArrayList<Integer>();
		for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
			notebook.readBitmapFromFile(bitmap, page, layer);
			colors.add(centre(bitmap));
		}
		return colors;
	}

	void click(int page) {
		// Passes page - 1 as both the position and the id.
		grid.performItemClick(view(page), page - 1, page - 1);
		ShadowLooper.idleMainLooper();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
	}

	void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button is the confirming one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// Sends a drag event to the grid's drag listener, as the framework does during a drag
	void drag(int action, float x, float y, String label) {
		// View has no public getter for its drag listener, so it is read from the private
		// ListenerInfo by reflection.
		Object listenerInfo = ReflectionHelpers.callInstanceMethod(grid, "getListenerInfo");
		View.OnDragListener listener = ReflectionHelpers.getField(listenerInfo, "mOnDragListener");
		ClipData data = ClipData.newPlainText(label, label);
		// The label travels both as the clip description and as the clip's text. The rules tests
		// read it as a page number or "-1".
		listener.onDrag(grid, DragEvent.obtain(action, x, y, 0, 0, 0, null, data.getDescription(), data, null, null, false));
		ShadowLooper.idleMainLooper();
	}

	// Middle of the gap right of page left
	float[] gap(int left) {
		View a = view(left), b = view(left + 1);
		// x is halfway between the two views and y is the left view's vertical middle. Both pages
		// must exist and sit in the same row.
		return new float[] {(a.getRight() + b.getLeft()) / 2f, (a.getTop() + a.getBottom()) / 2f};
	}

	void longPress(int page) {
		// Calls the long-click listener directly and ignores its return value.
		grid.getOnItemLongClickListener().onItemLongClick(grid, view(page), page - 1, page - 1);
	}

	List<Boolean> tags() {
		List<Boolean> tags = new ArrayList<Boolean>();
		for (int page = 1; page <= grid.getAdapter().getCount(); page++) tags.add(view(page).isTagged());
		return tags;
	}

	// Text pixels in the top left part of a thumbnail
	static boolean dark(Bitmap bitmap) {
		// Scans the top fifth and left half of the bitmap; any pixel with alpha above 64 counts as
		// drawn text.
		for (int y = 0; y < bitmap.getHeight() / 5; y++)
			for (int x = 0; x < bitmap.getWidth() / 2; x++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 64) return true;
		return false;
	}
}
