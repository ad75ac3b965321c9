/*
 * Displays every page of one notebook as a thumbnail grid and lets the user open, tag, delete,
 * share, add, reorder, import and export pages. onResume opens the notebook from path and name and
 * calls createNotebookOverview, which builds one NotebookOverviewView per page;
 * FillNotebookOverview then fills each view's thumbnail and paper pattern picture in the
 * background while a progress dialog counts pages. The tag, trash and share modes decide what a
 * tap does, and the tagged pages feed the delete, move, share and export actions. onPause saves
 * the modes and tags in the "LectureNotes" preferences for the next onResume. Adding, deleting and
 * moving run as AsyncTasks that change the notebook first and then update the view list on the UI
 * thread, while imports and exports pass their parameters to other activities through preferences
 * and continue in onActivityResult.
 */
package com.cydario.lecturenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Shows the pages of one notebook as a grid of thumbnails. A tap opens, tags, deletes or shares a
 * page, depending on which mode is on. A long press starts a drag that moves one page, or all
 * tagged pages, to the gap where it is dropped.
 *
 * Shows the pages of one notebook in a grid and keeps the tag, trash and share menu state in step
 * with the pages shown. Every edit replaces the grid adapter and then tries to restore the
 * previous scroll position.
 *
 * Overview screen for one notebook. onResume reopens the notebook from path and name on every
 * resume, and rebuilds the paper background, the text layer view and the menu availability each
 * time. If opening fails, the activity finishes.
 *
 * Receives the results of the import and export activities started for one notebook. It chains
 * them together by passing values through the "LectureNotes" shared preferences.
 *
 * Overview screen of one notebook. tagMode, trashMode and shareMode are kept mutually exclusive:
 * every path that enables one of them first turns the others off and resets their icons.
 */
public class NotebookOverviewActivity extends Activity {

	/**
	 * The HINT prefix gives the same keys that the code reads and writes as string literals, for
	 * example TAG_MODE equals "NotebookOverview:tagMode", so a key renamed in one place must also
	 * be renamed in the other.
	 */
	public static final String HINT = "NotebookOverview:";
	public static final String SHARE_MODE = HINT + "shareMode";
	public static final String TAG_MODE = HINT + "tagMode";
	public static final String TRASH_MODE = HINT + "trashMode";
	public static final String PDF_IMPORT = HINT + "PDFImport";
	public static final String NAME = HINT + "name";
	public static final String PATH = HINT + "path";
	public static final String TAGGED_PAGE_SET = HINT + "taggedPageSet";
	public static final String PDF_URI = HINT + "PDFUri";
	public static final String TUNNEL = HINT + "tunnel";
	public static final String PAUSED = HINT + "paused";

	private static final String appName = "LectureNotes";
	/**
	 * Title prefix that onCreate and onResume remove when the hide-app-name preference is on: the
	 * app name, a space, an em dash and a space.
	 */
	private static final String appNameToHide = appName + " " + '\u2014' + " ";
	/**
	 * Action sent to an external activity that returns the page count of a PDF. onResume also
	 * checks whether any installed activity resolves it, and that result decides whether the
	 * import-PDF menu item is shown.
	 */
	private static final String ACTION_PDFVIEW_COUNT_PAGES = "com.cydario.pdfview.action.COUNT_PAGES";
	private static final String ACTION_PDFVIEW_RENDER_PAGES = "com.cydario.pdfview.action.RENDER_PAGES";
	/**
	 * Extra keys shared with the PDF count and render activities. PAGES carries the page count
	 * back, and the others set how a page set is rendered into a destination file.
	 */
	private static final String EXTRA_PDFVIEW_RESULT = "PAGES";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_DESTINATION = "DESTINATION";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_PAGE_SET = "PAGE_SET";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_RESOLUTION = "RESOLUTION";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_PAGE_WIDTH = "PAGE_WIDTH";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_PAGE_HEIGHT = "PAGE_HEIGHT";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_TRANSLUCENT = "TRANSLUCENT";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_AUTO_ROTATE = "AUTO_ROTATE";
	private static final String EXTRA_PDFVIEW_DISPLAY_ORIENTATION = "DISPLAY_ORIENTATION";
	/**
	 * Used only in onResume to check whether some activity resolves this action; the result is
	 * stored in displayExportTaggedToEvernoteItem.
	 */
	private static final String ACTION_EVERNOTE_NEW_NOTE = "com.evernote.action.CREATE_NEW_NOTE";
	/**
	 * onResume checks both recording actions with resolveService, and a match makes the replay
	 * entries of the app popup menu visible. The video check also requires API 16 or later.
	 */
	private static final String ACTION_LECTURERECORDINGS_RECORD_AUDIO = "com.cydario.lecturerecordings.action.RECORD_AUDIO";
	private static final String ACTION_LECTUREVIDEOS_RECORD_VIDEO = "com.cydario.lecturevideos.action.RECORD_VIDEO";
	private static final String TAG = appName;
	private static final boolean log = false;
	private static final String MIME_AUDIO = "audio/*";
	private static final String MIME_PDF = "application/pdf";
	private static final String MIME_PNG = "image/png";
	private static final String MIME_ZIP = "application/zip";
	/**
	 * The pattern is anchored at both ends, so it matches only a name exactly equal to
	 * sharePageFilename.
	 */
	public static final String[] blockedFilenames = {"^page\\.png$"};
	/**
	 * The one scratch file used to share a single page as PNG. Each share overwrites it before the
	 * send intent refers to it by file URI.
	 */
	private static final String sharePageFilename = "page.png";

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each must
	 * stay distinct. Both import activities report back under importImageZIPOrPDFActivity and are
	 * handled the same way.
	 */
	private static final int selectImageZIPActivity = 0;
	private static final int selectPDFActivity = 1;
	private static final int countPDFPagesActivity = 2;
	private static final int renderPDFPagesActivity = 3;
	private static final int importImageZIPOrPDFActivity = 4;
	private static final int exportZIPActivity = 5;
	private static final int exportPDFActivity = 6;
	private static final int exportSharePDFActivity = 7;

	/**
	 * Index into the parallel arrays hintStringId and hintMarker. onActivityResult stores it in
	 * hintNumber after a successful import into a one-layer notebook.
	 */
	private static final int hintImageOrPDFImportAndOneLayer = 0;

	/**
	 * Passed as the key argument to every JavaScriptCanvas call in this class, from creation in
	 * onResume to destroy in onPause.
	 */
	private static final long javaScriptCanvasKey = 7236777519602158568L;
	/**
	 * The %d is never filled in here. ExternalStorage resolves the name unchanged, and its
	 * absolute path is sent as the render destination.
	 */
	private static final String pdfPageFilename = "pdfpage%d.png";

	/**
	 * Sizes in dp, multiplied by notebookOverviewZoomTimesDialogSize and the display density. With
	 * density 2 and a product of 1, the longer thumbnail side is 560 px and the spacing 60 px; the
	 * padding is also 60 px, and its factor is capped at 1.
	 */
	private static final float VIEW_DEFAULT_MIN_HEIGHT_DP = 280.0f;
	private static final float COLUMN_HORIZONTAL_VERTICAL_SPACING_DP = 30.0f;
	private static final float COLUMN_PADDING_DP = 30.0f;

	/**
	 * Window title as inflated, saved in onCreate before setTitle changes it, so onResume can
	 * rebuild the title from the original on every resume.
	 */
	private String initialTitle = null;
	// true if dark theme should be used, false otherwise
	// Variables and widgets
	// Theme
	private boolean useDarkTheme = false;
	/**
	 * path and name identify the notebook. They are handed to Notebook and stored in the import
	 * preferences. An empty name blocks the image set import and the export follow-ups.
	 */
	// Strings and references
	private String path = ""; // path/folder of notebook
	/**
	 * Default used only when the preferences hold no "NotebookOverview:name" value.
	 */
	private String name = "Notebook";
	// the notebook to be displayed
	private Notebook notebook = null; // reference to notebook
	/**
	 * Paper-size copy of the notebook's image pattern. It is built in onResume and recycled in
	 * onPause, and is used both to scale the thumbnail pattern and to compose a shared page.
	 */
	private Bitmap imageBitmap = null;
	/**
	 * Thumbnail-size version of imageBitmap. The same instance is given to every page view, not a
	 * copy per page, and onPause recycles it.
	 */
	private Bitmap scaledImageBitmap = null;
	/**
	 * Off-screen TextView laid out at full paper size in onResume. It is reused to draw each
	 * page's text layer into a paper-size canvas, both when sharing and when filling thumbnails.
	 */
	private TextView textView = null;
	/**
	 * Set in onResume when italic was requested for a sans-serif or monospace family. The typeface
	 * then stays upright, and this flag is passed to applyCompactCharacterStyles instead.
	 */
	private boolean textViewInitialItalic = false;
	/**
	 * Page-number format string, set in onResume. drawStandardPaperPattern formats it with the
	 * page number, and String.format throws while it is still null.
	 */
	private String pageFormat = null;
	/**
	 * Whether patterns leave gaps at the top and bottom left corners and print the page number
	 * there; read in onResume.
	 */
	private boolean showPageInPattern = true;
	/**
	 * Script-driven pattern renderer. onResume creates it only for the Custom pattern and only
	 * when the script code could be read; onPause aborts and destroys it.
	 */
	private JavaScriptCanvas customPaper = null;
	/**
	 * Page numbers whose custom pattern picture should be written to file. onResume fills it from
	 * the widget set, and drawCustomPaperPattern removes each page once it has written it.
	 */
	private HashSet<Integer> customPaperPictureNeedsToBeWritten = new HashSet<Integer>();
	// NotebookReplay / NotebookVideoReplay
	private boolean displayNotebookReplayItem = false;
	/**
	 * Like displayNotebookReplayItem, set in onResume from a service check and read when the app
	 * popup menu is built.
	 */
	private boolean displayNotebookVideoReplayItem = false;
	/**
	 * notebookOverviewZoom is read from preferences on every createNotebookOverview call. The
	 * stored product with the dialog size fraction is compared with the new one, and any change
	 * rebuilds all views.
	 */
	private float notebookOverviewZoom = 1.0f;
	private float notebookOverviewZoomTimesDialogSize = 1.0f;
	// the notebook overview array list
	// Overview of notebook
	private final NotebookOverview notebookOverview = new NotebookOverview();
	// Progress indicator
	private ProgressDialog progressDialog = null; // progress indicator
	/**
	 * Set by FillNotebookOverview on its background thread and read in its onPostExecute to choose
	 * one toast. The specific flags are checked in this order: notebook not set, out of memory,
	 * general.
	 */
	private boolean errorWhileFillNotebookOverview = false;
	private boolean notebookNotSetErrorWhileFillNotebookOverview = false;
	private boolean outOfMemoryErrorWhileFillNotebookOverview = false;
	private boolean generalErrorWhileFillNotebookOverview = false;
	/**
	 * The running flag is cleared at the end of doInBackground. After cancelling the task, onPause
	 * and the progress dialog's cancel listener poll it for at most 200 × 10 ms.
	 */
	private FillNotebookOverview fillNotebookOverview = null;
	private boolean fillNotebookOverviewRunning = false;
	// Stop parallel adding/deleting/moving
	private boolean addDeleteOrMoveRunning = false; // add/delete/move page running?

	/**
	 * onCreate gives this paint the CLEAR transfer mode, so drawPaint with it erases a canvas to
	 * fully transparent rather than painting a color.
	 */
	private final Paint clearColor = new Paint();
	/**
	 * Shared pattern paint. Each drawing path sets color, stroke and text properties before using
	 * it, and drawStandardPaperPattern switches the style to FILL only while printing text.
	 */
	private final Paint patternColor = new Paint(Paint.ANTI_ALIAS_FLAG);
	// filter and dither bitmap when scaling
	private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	// basic functionality
	// the grid view to display the notebook overview
	private GridView gridView = null;
	// actions
	// true if in tag mode, false otherwise
	// Tagging, trashing, sharing modes
	private boolean tagMode = false; // page tagging mode
	// true if tagging/trashing/sharing a page set, false otherwise
	private boolean tagTrashShareMoveMode = false; // page tagging/trashing/sharing/moving mode
	// true if in trash mode, false otherwise
	private boolean trashMode = false; // page trashing mode
	// true if in share mode, false otherwise
	private boolean shareMode = false; // page sharing mode
	/**
	 * Tagged page numbers, 1-based and ascending, collected when a long press starts a multi-page
	 * drag; null for a single-page drag. Read by the drop-gap simulation and by
	 * DragShadowBuilderMultiple.
	 */
	private int[] dragTaggedPages = null;
	// a set of all currently tagged pages
	// Actionbar menu
	private Set<String> taggedPageSet = new HashSet<String>();
	// action bar menu items
	private MenuItem plusItem = null;
	// menu item for toggling tagging
	private MenuItem tagItem = null;
	// menu items for tagging collection
	private MenuItem tagAllItem = null;
	/**
	 * Like tagAllItem, shown only in tag mode; all menu item fields stay null until
	 * onCreateOptionsMenu finds them and sets menuItemsSet.
	 */
	private MenuItem tagNoneItem = null;
	private MenuItem tagInvertItem = null;
	// menu item for trashing
	private MenuItem trashItem = null;
	// menu items for trashing collection
	private MenuItem trashDeleteTaggedItem = null;
	/**
	 * The two trash submenu items are shown only in multi mode, which means at least one page is
	 * tagged.
	 */
	private MenuItem trashDeleteItem = null;
	// menu item for sharing
	private MenuItem shareItem = null;
	// menu items for sharing
	private MenuItem shareShareTaggedItem = null;
	/**
	 * The share submenu items follow the same rule as the trash submenu: visible only while pages
	 * are tagged.
	 */
	private MenuItem shareShareTaggedPDFItem = null;
	private MenuItem shareShareItem = null;
	/**
	 * Visible only when onResume found an activity for the PDF count action, through
	 * displayImportPDFAsPagesItem.
	 */
	private MenuItem importPDFAsPagesItem = null;
	/**
	 * Set in onResume and also applied in onCreateOptionsMenu, whichever of the two runs later.
	 */
	private boolean displayImportPDFAsPagesItem = false;
	/**
	 * The copy and two export items act on the tagged pages, so they are visible only while at
	 * least one page is tagged.
	 */
	private MenuItem copyTaggedToClipboardItem = null;
	private MenuItem exportTaggedToPDFItem = null;
	private MenuItem exportTaggedToEvernoteItem = null;
	// true if exportTaggedToEvernote menu item should be shown and enabled, false otherwise
	private boolean displayExportTaggedToEvernoteItem = false;
	// true if menu items have been initialized, false otherwise
	private boolean menuItemsSet = false;
	/**
	 * The dialog currently on screen, if any. Every button handler clears it again.
	 */
	// Dialogs
	private AlertDialog alertDialogShown = null;
	/**
	 * The app popup menu on screen, if any. Its dismiss listener clears the field, and
	 * onConfigurationChanged shows it again.
	 */
	private PopupMenu popupMenuShown = null;
	/**
	 * Set by onActivityResult after an import into a one-layer notebook. onResume shows the hint
	 * unless its marker is already stored, then resets this flag.
	 */
	private boolean displayHint = false;
	/**
	 * Index into hintStringId and hintMarker for the hint that onResume may show.
	 */
	private int hintNumber = 0;
	private int[] hintStringId = {R.string.notebookoverview_hint_image_or_pdf_import_and_one_layer};
	private String[] hintMarker = {"hintImageOrPDFImportAndOneLayer"};
	// timestamp
	private boolean writePausedTimeStamp = true;
	/**
	 * Cleared when setup fails, so onPause does not overwrite the saved modes and tags with the
	 * state of a screen that never finished opening.
	 */
	private boolean writeSettingsOnPause = true;

	/**
	 * Records a Ruled or Checkered pattern for one page into picture at full paper size. Line
	 * spacing is width/150 + width/25 × lineSpacing: width 1000 with lineSpacing 1 gives 6.67 + 40
	 * = 46.67 px, and the first line sits at half that. With showPageInPattern, lines crossing the
	 * page-number boxes at top left and bottom left are split around them, and the number is
	 * printed in both boxes.
	 */
	private void drawStandardPaperPattern(Picture picture, int page, int width, int height, float lineSpacing, boolean gridPattern) {
		Canvas pictureCanvas = picture.beginRecording(width, height);
		float linespacing = width/150f+width/25f*lineSpacing;
		// Throws if pageFormat is still null, so onResume must have set it before any pattern is
		// drawn.
		String information = String.format(Locale.ENGLISH, pageFormat, page);
		// Text size is 2% of the width, 20 px on a 1000 px page. The font metrics are read after
		// setting it so the box heights fit this size.
		patternColor.setTextSize(width/50f);
		Paint.FontMetrics fontmetrics = patternColor.getFontMetrics();
		float textWidth = patternColor.measureText(information);
		float xmin, xmax, ymin;
		float y1min, y1max;
		float y2min, y2max;
		float pageNumberBoxSize;
		// The box margin is 2% of the shorter side: the width for a portrait page, the height
		// otherwise. A 1000 × 1414 page gives 20 px.
		if ((float)width/(float)height < 1f) {
			pageNumberBoxSize = 0.02f*width;
		} else {
			pageNumberBoxSize = 0.02f*height;
		}
		xmin = pageNumberBoxSize;
		ymin = pageNumberBoxSize;
		// The box spans 110% of the text width from the margin, which leaves 5% of the text width
		// free on each side of the printed number.
		xmax = xmin + 1.1f*textWidth;
		y1min = ymin;
		// ascent is negative, so descent minus ascent is the full line height. The top box runs
		// from the margin down by one line height.
		y1max = y1min + fontmetrics.descent-fontmetrics.ascent;
		// The bottom box is one line high, placed so the text baseline sits one margin above the
		// bottom edge.
		y2min = height - ymin + fontmetrics.ascent;
		y2max = height - ymin + fontmetrics.descent;
		// lines are interrupted where the page number is printed at the top and bottom
		for (float j = linespacing/(float)2; j < height; j += linespacing) {
			// A line is split only when its y lies inside one of the two boxes; it is then drawn
			// left of xmin and right of xmax.
			if (showPageInPattern && ((j >= y1min && j <= y1max) || (j >= y2min && j <= y2max))) {
				pictureCanvas.drawLine(1, j, xmin, j, patternColor);
				pictureCanvas.drawLine(xmax, j, width - 1, j, patternColor);
			}
			else {
				pictureCanvas.drawLine(1, j, width - 1, j, patternColor);
			}
		}
		// Checkered adds vertical lines at the same spacing. A vertical line within the box
		// columns is drawn in three pieces that skip both boxes.
		if (gridPattern) {
			for (float i = linespacing/(float)2; i < width; i += linespacing) {
				if (showPageInPattern && (i >= xmin && i <= xmax)) {
					pictureCanvas.drawLine(i, 1, i, y1min, patternColor);
					pictureCanvas.drawLine(i, y1max, i, y2min, patternColor);
					pictureCanvas.drawLine(i, y2max, i, height - 1, patternColor);
				}
				else {
					pictureCanvas.drawLine(i, 1, i, height - 1, patternColor);
				}
			}
		}
		// The style switches to FILL only for the two labels and back to STROKE afterwards,
		// because every other use of this shared paint draws strokes.
		if (showPageInPattern) {
			patternColor.setStyle(Paint.Style.FILL);
			// Baseline is the margin plus the ascent height, raised by 10% of the line height. The
			// bottom label sits one margin above the bottom edge, raised by the same amount.
			pictureCanvas.drawText(information, xmin + 0.05f * textWidth, ymin - fontmetrics.ascent - (0.1f) * (fontmetrics.descent - fontmetrics.ascent), patternColor);
			pictureCanvas.drawText(information, xmin + 0.05f * textWidth, height - ymin - (0.1f) * (fontmetrics.descent - fontmetrics.ascent), patternColor);
			patternColor.setStyle(Paint.Style.STROKE);
		}
		// The picture can be played back only after endRecording.
		picture.endRecording();
	}

	/**
	 * Records the custom script pattern for one page into picture. It runs on the calling thread
	 * and blocks: it waits up to about two seconds for the script to start and up to about two
	 * more for the draw to finish, polling every 20 ms. If drawing cannot start, the recorded
	 * picture stays empty.
	 */
	private void drawCustomPaperPattern(Picture picture, int pages, int page, long dateWP, int width, int height,
		float lineSpacing, String fileName, long fileLastModified, String filePath) {
		Canvas pictureCanvas = picture.beginRecording(width, height);
		boolean drawn = false;
		// Skips drawing when no script exists, the key is already aborted, or a draw event is
		// still pending.
		if (customPaper != null && !customPaper.isAborted(javaScriptCanvasKey) && !customPaper.isDrawEvent(javaScriptCanvasKey)) {
			// wait for the script to start, aborting after about two seconds
			int i = 0;
			// After more than 100 sleeps, abortDrawing is called on every further pass until
			// isAborted ends the loop.
			while (!customPaper.hasScriptStarted(javaScriptCanvasKey) && !customPaper.isAborted(javaScriptCanvasKey)) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ee) {}
				i++;
				if (i > 100) {
					customPaper.abortDrawing(javaScriptCanvasKey);
				}
			}
			// Checked again because the wait above may have ended by an abort instead of a start.
			if (customPaper.hasScriptStarted(javaScriptCanvasKey) && !customPaper.isAborted(javaScriptCanvasKey) && !customPaper.isDrawEvent(javaScriptCanvasKey)) {
				// drawEvent marks a draw as pending, and the loop below waits until isDrawEvent
				// reports false or the key is aborted.
				customPaper.drawEvent(javaScriptCanvasKey);
				drawn = true;
				// Origin 0,0 and scale 1: the script draws at paper size into the picture's
				// canvas, using patternColor as its paint.
				customPaper.setUpAsPaperPattern(javaScriptCanvasKey, pictureCanvas, pages, page, dateWP, 0, 0, width, height, lineSpacing, fileName,
					fileLastModified, filePath, 1, patternColor);
				try {
					Thread.sleep(20);
				} catch (InterruptedException ee) {}
				// wait for the drawing to finish, aborting after about two seconds
				i = 0;
				while (!customPaper.isAborted(javaScriptCanvasKey) && customPaper.isDrawEvent(javaScriptCanvasKey)) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException ee) {}
					i++;
					if (i > 100) {
						customPaper.abortDrawing(javaScriptCanvasKey);
					}
				}
			}
		}
		// Recording ends only after the wait, so whatever the script drew before finishing or
		// being aborted is in the picture.
		picture.endRecording();
		// Only pages listed in customPaperPictureNeedsToBeWritten are written, and only when the
		// script drew into the picture; each is removed once written. A failed write throws before
		// the removal, so that page stays listed and is tried again on its next drawing.
		if (Build.VERSION.SDK_INT >= 19 && drawn && customPaper != null && !customPaper.isAborted(javaScriptCanvasKey)) {
			try {
				if (customPaperPictureNeedsToBeWritten.contains(page)) {
					notebook.writeCustomPaperPictureToFile(picture, page);
					customPaperPictureNeedsToBeWritten.remove(page);
				}
			}
			catch (Exception e) {}
			catch (Error e) {}
		}
	}


	/**
	 * Binds the grid to the current view list and installs three listeners. A tap acts according
	 * to the mode (tag, trash, share, or open the page), a long press starts a drag, and the drag
	 * listener highlights the gap under the pointer and moves pages on drop.
	 */
	private void createGridView() {
		gridView = (GridView)findViewById(R.id.notebookoverview_gridview);
		// The adapter is built from a snapshot array of the views, so every later change to the
		// list is followed by a new adapter.
		gridView.setAdapter(new ViewAdapter(NotebookOverviewActivity.this, notebookOverview.getViewArray()));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position,
					long id) {
			    // The position is 0-based, but page numbers in the notebook and in the views are
			    // 1-based.
			    final int page = position + 1;
			    // Toggles only this view's tag. viewToggled then recomputes tagMode and
			    // tagTrashShareMoveMode from all views and updates the menu.
			    if (tagMode) {
			    	NotebookOverviewView notebookOverviewView = notebookOverview.get(page-1);
			    	notebookOverviewView.toggleTagged();
			    	notebookOverviewView.invalidate();
			    	gridView.invalidate();
			    	viewToggled();
			    } else if (trashMode) {
			    	if (notebook != null) {
			    		AlertDialog.Builder alertDialogBuilder;
			    		if (useDarkTheme)
				    		alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, AlertDialog.THEME_HOLO_DARK);
				    	else
				    		alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			    	    alertDialogBuilder
			    		    .setMessage(getString(R.string.general_delete_page_message))
			    	        .setCancelable(true)
			    	        .setPositiveButton(getString(R.string.general_yes), new DialogInterface.OnClickListener() {
			    	            public void onClick(DialogInterface dialog, int id) {
			    	            	alertDialogShown = null;
			    	            	// Only one background task runs at a time. If a progress
			    	            	// dialog is already showing, Yes does nothing and trash mode
			    	            	// stays on.
			    	            	if (progressDialog == null) {
				    	            	try {
				    	            		progressDialog = new ProgressDialog(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
				    	    				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    	    		        progressDialog.setCancelable(false);
				    	    		        progressDialog.setTitle(getString(R.string.general_delete_page));
				    	    		        progressDialog.setMessage(getString(R.string.general_renaming_progress_message));
				    	    		        progressDialog.show();
				    	            		// DeletePage removes the page from the notebook in the
				    	            		// background, then removes its view in onPostExecute.
				    	            		new DeletePage().execute(page);
				    	            	} catch (Exception e) {
				    	            	} catch (Error e) {
				    	            	}
				    	            	if (menuItemsSet)
				    	            		trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash);
				    	            	trashMode = false;
			    	            	}
			    	            }
			    	        }).setNegativeButton(getString(R.string.general_no), new DialogInterface.OnClickListener() {
			    	            public void onClick(DialogInterface dialog, int id) {
			    	            	alertDialogShown = null;
			    	            	if (menuItemsSet)
			    	            		trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash);
			    	            	trashMode = false;
			    	            }
			    	        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
			    	            public void onCancel(DialogInterface dialog) {
			    	            	alertDialogShown = null;
			    	            	if (menuItemsSet)
			    	            		trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash);
			    	            	trashMode = false;
			    	            }
			    	        });
			    		// create alert dialog
			    		AlertDialog alertDialog = alertDialogBuilder.create();
			    		// The title is formatted with the 1-based page number.
			    		alertDialog.setTitle(String.format(Locale.ENGLISH, getString(R.string.general_delete_page_title), page));
			    		alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
			    		// show it
			    		alertDialogShown = alertDialog;
			    		try {
			    			alertDialog.show();
			    		} catch (Exception e) {
			    		} catch (Error e) {
			    		}
			    	}
				} else if (shareMode) {
			    	if (notebook != null) {
						// The page becomes the notebook's page in focus with a zero offset, and
						// this is saved to the notebook XML before sharing.
						notebook.setPageInFocus(page);
						notebook.setOffset(0, 0);
						notebook.writeXMLFile();
						if (menuItemsSet)
							shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share);
						// Share mode works for one page at a time and is switched off before any
						// work starts, so a failure further down does not leave it on.
						shareMode = false;
						// Without a scratch file location nothing is shared, and no message is
						// shown.
						final File fileSharePage = ExternalStorage.getFile(NotebookOverviewActivity.this, sharePageFilename);
						if (fileSharePage != null) {
					    	// Settings are read once up front so all of the drawing below uses the
					    	// same values.
					    	final String keywords = notebook.readKeywordsFromFile(page);
					    	final int numberOfPages = notebook.getNumberOfPages();
					    	final int paperWidth = notebook.getPaperWidth(), paperHeight = notebook.getPaperHeight();
					    	final float paperScale = notebook.getPaperScale();
					    	final int numberOfLayers = notebook.getNumberOfLayers(), textLayer = notebook.getTextLayer();
					    	final String notebookName = notebook.getBaseName();
					    	final long notebookCreationDate = notebook.getCreationDate();
							// Slot 0 holds the composed page and slot 1 is scratch space that each
							// layer is read into in turn. If either allocation fails, a toast
							// appears and sharing stops.
							final Bitmap[] bitmap = new Bitmap[2];
							try {
								bitmap[0] = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
							} catch (OutOfMemoryError e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
							}
							if (bitmap[0] != null) {
								try {
									bitmap[1] = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
								} catch (OutOfMemoryError e) {
									Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
								}
								if (bitmap[1] != null) {
									Canvas canvas = new Canvas(bitmap[0]);
									// The background is the notebook paper color when the
									// preference asks for it; otherwise the bitmap is erased to
									// transparent.
									if (LectureNotesPrefs.getIncludePaperBackgroundIntoSharedPage(NotebookOverviewActivity.this)) {
										Paint paperColor = new Paint(Paint.ANTI_ALIAS_FLAG);
										paperColor.set(notebook.getPaperColor());
										paperColor.setStyle(Paint.Style.FILL);
										canvas.drawPaint(paperColor);
									} else {
										canvas.drawPaint(clearColor);
									}
									if (LectureNotesPrefs.getIncludePaperPatternIntoSharedPage(NotebookOverviewActivity.this)) {
										// Ruled and Checkered are drawn here with the same
										// geometry as drawStandardPaperPattern, at stroke width 1
										// because this bitmap is full paper size.
										if (notebook.getPaperPattern() == Notebook.PaperPattern.Ruled || notebook.getPaperPattern() == Notebook.PaperPattern.Checkered) {
									    	patternColor.set(notebook.getPatternColor());
									    	patternColor.setStyle(Paint.Style.STROKE);
									    	patternColor.setStrokeWidth(1);
									    	patternColor.setStrokeCap(Paint.Cap.ROUND);
									    	patternColor.setStrokeJoin(Paint.Join.ROUND);
									    	patternColor.setTextAlign(Paint.Align.LEFT);
											// This local hides the field, so the shared page
											// follows the preference as it is now, not the value
											// read in onResume.
											final boolean showPageInPattern = LectureNotesPrefs.getShowPageInPattern(NotebookOverviewActivity.this);
											float aspectRatio = (float)paperWidth/(float)paperHeight;
									    	// Same spacing formula as drawStandardPaperPattern:
									    	// width 1000 and scale 1 give 6.67 + 40 = 46.67 px.
									    	float internalScale = (float)paperWidth/150.0f + ((float)paperWidth/25.0f)*paperScale;
									    	String information = String.format(Locale.ENGLISH, getString(R.string.general_page_number), page);
									    	patternColor.setTextSize((float)paperWidth/50.0f);
									    	Paint.FontMetrics fontmetrics = patternColor.getFontMetrics();
									    	float xmin, xmax, y1min, y1max, y2min, y2max, textWidth = patternColor.measureText(information);
									    	// The margin is 2% of the shorter side, as in
									    	// drawStandardPaperPattern; for 1000 × 1414 it is 20
									    	// px.
									    	if (aspectRatio < 1.0f) {
									    		xmin = (float)paperWidth * 0.02f;
									    		xmax = (float)paperWidth * 0.02f + 1.1f * textWidth;
									    		y1min = (float)paperWidth * 0.02f;
									    		y1max = (float)paperWidth * 0.02f + fontmetrics.descent - fontmetrics.ascent;
									    		y2min = (float)paperHeight - (float)paperWidth * 0.02f + fontmetrics.ascent;
									    		y2max = (float)paperHeight - (float)paperWidth * 0.02f + fontmetrics.descent;
									    	} else {
									    		xmin = (float)paperHeight * 0.02f;
									    		xmax = (float)paperHeight * 0.02f + 1.1f * textWidth;
									    		y1min = (float)paperHeight * 0.02f;
									    		y1max = (float)paperHeight * 0.02f + fontmetrics.descent - fontmetrics.ascent;
									    		y2min = (float)paperHeight - (float)paperHeight * 0.02f + fontmetrics.ascent;
									    		y2max = (float)paperHeight - (float)paperHeight * 0.02f + fontmetrics.descent;
									    	}
									    	for (float y=internalScale/2.0f; y<(float)paperHeight; y+=internalScale) {
									    		if ((showPageInPattern && (y >= y1min && y <= y1max || y >= y2min && y <= y2max))) {
									    			canvas.drawLine(1.0f, y, xmin, y, patternColor);
									    			canvas.drawLine(xmax, y, (float)paperWidth-1.0f, y, patternColor);
									    		} else
									    			canvas.drawLine(1.0f, y, (float)paperWidth-1.0f, y, patternColor);
									    	}
									    	if (notebook.getPaperPattern() == Notebook.PaperPattern.Checkered) {
									    		for (float x=internalScale/2.0f; x<(float)paperWidth; x+=internalScale) {
									    			if ((showPageInPattern && x >= xmin && x <= xmax)) {
									    				canvas.drawLine(x, 1.0f, x, y1min, patternColor);
									    				canvas.drawLine(x, y1max, x, y2min, patternColor);
									    				canvas.drawLine(x, y2max, x, (float)paperHeight-1.0f, patternColor);
									    			} else
									    				canvas.drawLine(x, 1.0f, x, (float)paperHeight-1.0f, patternColor);
									    		}
									    	}
									    	if (showPageInPattern) {
									    		patternColor.setStyle(Paint.Style.FILL);
									    		// xmin doubles as the top margin here, because both
									    		// equal 2% of the shorter side.
									    		canvas.drawText(information, xmin + 0.05f * textWidth, xmin - fontmetrics.ascent - 0.1f * (fontmetrics.descent-fontmetrics.ascent), patternColor);
									    		canvas.drawText(information, xmin + 0.05f * textWidth, (float)paperHeight - xmin - 0.1f * (fontmetrics.descent-fontmetrics.ascent), patternColor);
									    		patternColor.setStyle(Paint.Style.STROKE);
									    	}
										} else if (notebook.getPaperPattern() == Notebook.PaperPattern.Image) {
											if (imageBitmap != null) {
												canvas.drawBitmap(imageBitmap, null, new Rect(0, 0, paperWidth, paperHeight), null);
											}
										} else if (notebook.getPaperPattern() == Notebook.PaperPattern.Custom) {
											if (customPaper != null && customPaper.hasScriptStarted(javaScriptCanvasKey)) {
												patternColor.set(notebook.getPatternColor());
												patternColor.setStyle(Paint.Style.STROKE);
												patternColor.setStrokeWidth(1);
												patternColor.setStrokeCap(Paint.Cap.ROUND);
												patternColor.setStrokeJoin(Paint.Join.ROUND);
												patternColor.setTextAlign(Paint.Align.LEFT);
												customPaper.drawEvent(javaScriptCanvasKey);
												canvas.clipRect(1, 1, paperWidth-1, paperHeight-1);
												customPaper.setUpAsPaperPattern(javaScriptCanvasKey, canvas, numberOfPages, page, notebook.getCreationDate(page), 0, 0, paperWidth, paperHeight, paperScale, notebookName, notebookCreationDate, keywords, 1, patternColor);
												try {
													Thread.sleep(20);
												} catch (InterruptedException e) {
												}
												// Same 20 ms polling as drawCustomPaperPattern.
												// After more than 100 polls the draw is aborted and
												// a toast reports it, repeated on each pass until
												// the loop ends.
												int counter = 0;
												while (!customPaper.isAborted(javaScriptCanvasKey) && customPaper.isDrawEvent(javaScriptCanvasKey)) {
													try {
														Thread.sleep(20);
													} catch (InterruptedException e) {
													}
													counter++;
													if (counter > 100) {
														customPaper.abortDrawing(javaScriptCanvasKey);
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_custom_paper_too_long_toast), Toast.LENGTH_LONG).show();
													}
												}
											}
										}
									}
									// Layers are drawn from bottom to top. When textLayer equals
									// p, the text is drawn just before layer p, so that layer
									// covers it. textLayer equal to numberOfLayers+1 puts the text
									// above all layers.
									for (int p = 1; p <= numberOfLayers; p++) {
										if (textLayer == p) {
											String text = notebook.readTextFromFileNoToast(page);
					    					if (text != null && !text.equals("")) {
					    						List<CompactCharacterStyle> style = notebook.readStyleFromFileNoToast(page);
												canvas.save();
												try {
													// Errors while styling or drawing the text are
													// swallowed, so the page is still shared without its
													// text.
													textView.setText(CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), textViewInitialItalic, style, true), TextView.BufferType.SPANNABLE);
													textView.draw(canvas);
												} catch (Exception e) {
												} catch (Error e) {
												}
												canvas.restore();
					    					}
										}
										// Each layer is read into the same scratch bitmap and
										// drawn over the composition at full size.
										notebook.readBitmapFromFile(bitmap[1], page, p);
										canvas.drawBitmap(bitmap[1], null, new Rect(0, 0, paperWidth, paperHeight), null);
									}
					    			if (textLayer == numberOfLayers+1) {
										String text = notebook.readTextFromFileNoToast(page);
				    					if (text != null && !text.equals("")) {
				    						List<CompactCharacterStyle> style = notebook.readStyleFromFileNoToast(page);
											canvas.save();
											try {
												textView.setText(CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), textViewInitialItalic, style, true), TextView.BufferType.SPANNABLE);
												textView.draw(canvas);
											} catch (Exception e) {
											} catch (Error e) {
											}
											canvas.restore();
				    					}
					    			}
									// The scratch bitmap is freed at once. The composed bitmap
									// goes to the background task, which recycles it after
									// writing.
									if (!bitmap[1].isRecycled())
										bitmap[1].recycle();
									bitmap[1] = null;
									// The array slot is cleared so only the task holds the
									// composed bitmap.
									final Bitmap pageBitmap = bitmap[0];
									bitmap[0] = null;
					    			// When another task's progress dialog is showing, the page is
					    			// neither written nor shared.
					    			if (progressDialog == null) {
				    	            	try {
				    						progressDialog = new ProgressDialog(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
				    	    				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    	    		        progressDialog.setCancelable(false);
				    	    		        progressDialog.setTitle(getString(R.string.general_save_page_to_be_shared));
				    	    		        progressDialog.setMessage(getString(R.string.general_writing_image_progress_message));
				    	    		        progressDialog.show();
						    			    // write page to file
					    				    class SharePage extends AsyncTask<Integer, Void, Boolean> {
					    						protected Boolean doInBackground(Integer... parameter) {
					    						boolean success = false;
					    						try {
						    						FileOutputStream fileOutputStream = new FileOutputStream(fileSharePage);
					        						// PNG is lossless, so the quality value 100 has no
					        						// effect; compress returns false if encoding fails,
					        						// and an exception also leaves success false.
					        						success = pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					        			            fileOutputStream.flush();
					        			            fileOutputStream.close();
									            	if (!pageBitmap.isRecycled())
									            		pageBitmap.recycle();
					    						} catch (IOException e) {
					    						} catch (Exception e) {
					    						} catch (Error e) {
					    						}
					    						return success;
					    					}

						    				// postprocessing
						    			    protected void onPostExecute(Boolean result) {
						    					// The progress dialog is cleared first, so other
						    					// actions can start again whatever the outcome.
						    					if (progressDialog != null)
						    						try {progressDialog.dismiss();} catch (Exception e) {} catch (Error e) {}
						    					progressDialog = null;
						    					if (result) {
						    						// share the file
						    		    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
						    		    			shareIntent.setType(MIME_PNG);
						    		    			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileSharePage));
						    		    			// The send intent starts only if at least one
						    		    			// activity accepts an image/png stream; otherwise an
						    		    			// alert says that no app can take the page.
						    		    			if (getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
						    		    				// start share intent
						    		    				try {
						    		    					// The chooser title is formatted with the 1-based
						    		    					// page number.
						    		    					startActivity(Intent.createChooser(shareIntent, String.format(Locale.ENGLISH, getString(R.string.general_share_page_title), page)));
						    		    				} catch (ActivityNotFoundException e) {
						    		    	    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_share_page_abort_toast), Toast.LENGTH_SHORT).show();
						    		    				} catch (Exception e) {
						    		    	    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_share_page_abort_toast), Toast.LENGTH_SHORT).show();
						    		    				} catch (Error e) {
						    		    	    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_share_page_abort_toast), Toast.LENGTH_SHORT).show();
						    		    				}
						    		    			} else {
						    		    	    		// tell the user that no app can take the shared page
						    		    	    		AlertDialog.Builder alertDialogBuilder;
						    		    	    		if (useDarkTheme)
						    		    		    		alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, AlertDialog.THEME_HOLO_DARK);
						    		    		    	else
						    		    		    		alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, AlertDialog.THEME_HOLO_LIGHT);
						    		    	    	    alertDialogBuilder
						    		    	    		    .setMessage(getString(R.string.general_share_page_noapp_message))
						    		    	    	        .setCancelable(false)
						    		    	    	        .setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
						    		    	    	            public void onClick(DialogInterface dialog, int id) {
						    		    	    	            	alertDialogShown = null;
						    		    	    	            }
						    		    	    	        });
						    		    	    		// create alert dialog
						    		    	    		AlertDialog alertDialog = alertDialogBuilder.create();
						    		    	    		alertDialog.setTitle(getString(R.string.general_share_page_noapp_title));
						    		    	    		alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
						    		    	    		// show it
						    		    	    		alertDialogShown = alertDialog;
						    		    	    		try {
						    		    	    			alertDialog.show();
						    		    	    		} catch (Exception e) {
						    		    	    		} catch (Error e) {
						    		    	    		}
						    		    			}
						    					} else {
						    				    	// Writing failed; the toast names the scratch file's
						    				    	// absolute path.
						    				    	int duration = Toast.LENGTH_LONG;
						    				    	Toast toast = Toast.makeText(NotebookOverviewActivity.this, String.format(Locale.ENGLISH, getString(R.string.general_cannot_write_file_toast), fileSharePage.getAbsolutePath()), duration);
						    				    	toast.show();
						    					}
						    				}    				
					    				}
					    			    new SharePage().execute();
				    	            } catch (Exception e) {
				    	            } catch (Error e) {
				    	            }
					    		}
							}
						}
			    	}
			    	}
				} else {
					// open the page in the notebook
					View[] tempViewArray = new View[0];
					gridView.setAdapter(new ViewAdapter(NotebookOverviewActivity.this, tempViewArray));
			    	if (notebook != null) {
			    		// return to notebook
						getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("NotebookContent:path", notebook.getPath()).commit();
						getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("NotebookContent:name", notebook.getBaseName()).commit();
			    		notebook.setPageInFocus(page);
						notebook.setOffset(0, 0);
						notebook.writeXMLFile();
						// The stored offsets depend on how the paper fits the screen. With
						// WidthZoom, page 3 and paper height 1414 give offsetY = 3 × 1414 = 4242
						// and offsetX 0; HeightZoom does the same along x; any other fit sets both
						// offsets.
						switch (notebook.getPaperFit()) {
							case WidthZoom:
						    	getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("NotebookContent:offsetX", 0.0f).commit();
						    	getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("NotebookContent:offsetY", (float)page * notebook.getPaperHeight()).commit();
								break;
							case HeightZoom:
						    	getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("NotebookContent:offsetX", (float)page * notebook.getPaperWidth()).commit();
						    	getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("NotebookContent:offsetY", 0.0f).commit();
								break;
							default:
								getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("NotebookContent:offsetX", (float)page * notebook.getPaperWidth()).commit();
						    	getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("NotebookContent:offsetY", (float)page * notebook.getPaperHeight()).commit();
								break;
						}
						// Recycles every thumbnail bitmap; the views stay in the list.
						clearNotebookOverview();
						// Sets the "NotebookContent:tunnel" flag, then returns to
						// NotebooksBoardActivity with FLAG_ACTIVITY_CLEAR_TOP, which finishes the
						// activities above it in the task.
						getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putBoolean("NotebookContent:tunnel", true).commit();
						// No pause time stamp is written, because leaving here is deliberate.
						writePausedTimeStamp = false;
						Intent mainIntent = new Intent(NotebookOverviewActivity.this, NotebooksBoardActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	try {
							startActivity(mainIntent);
				    	} catch (Exception e) {
			    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
				    	} catch (Error e) {
			    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
				    	}
			    	}
				}
			}
		});

	    // set an onItemLongClickListener
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// A long press always starts a drag and returns true, so the tap handler does not also
			// run.
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			    position++; // page number, starting with 1
			    // A multi-page drag starts only in multi mode and only from a tagged view;
			    // dragTaggedPages then lists every tagged page in ascending order. Any other long
			    // press drags just the pressed page.
			    if (tagTrashShareMoveMode) {
				    NotebookOverviewView notebookOverviewView = (NotebookOverviewView)v;
				    if (notebookOverviewView.isTagged()) {
				    	// get number of tagged pages
				    	int numberOfPages = (notebook != null) ? notebook.getNumberOfPages() : -1, numberOfTaggedPages = 0, i = 0;
				    	for (int page=1; page<=numberOfPages; page++) {
				    		NotebookOverviewView pageOverviewView = notebookOverview.get(page-1);
				    		if (pageOverviewView.isTagged())
				    			numberOfTaggedPages++;
				    	}
				    	// The count loop runs over the notebook's pages and the fill loop over the
				    	// overview's views; the array is filled exactly only when both agree.
				    	dragTaggedPages = new int[numberOfTaggedPages];
				    	for (int page=1; page<=notebookOverview.size(); page++) {
				    		NotebookOverviewView pageOverviewView = notebookOverview.get(page-1);
				    		if (pageOverviewView.isTagged())
				    			dragTaggedPages[i++] = page;
				    	}
				    } else
				    	dragTaggedPages = null;
				} else
					dragTaggedPages = null;
			    // Label and text both hold the dragged 1-based page, or "-1" for a multi-page
			    // drag. onDrag parses the label while dragging and the item text on drop.
			    ClipData data = ClipData.newPlainText((dragTaggedPages != null) ? Integer.toString(-1) : Integer.toString(position), (dragTaggedPages != null) ? Integer.toString(-1) : Integer.toString(position));
				// The pressed view is passed as local state. The multi builder draws all tagged
				// pages, and the default builder draws the pressed view.
				v.startDrag(data, (dragTaggedPages != null) ? new DragShadowBuilderMultiple(v) : new View.DragShadowBuilder(v), v,  0);
	            return true;
			}
	    });
		
	    // set a drag listener
		gridView.setOnDragListener(new View.OnDragListener() {
			// Set by the helper below, 1-based: largestPageRight is the page just before the gap
			// and smallestPageLeft the page just after it.
			int smallestPageLeft, largestPageRight;
			
			// find out which page number to insert the page dragged to
			private boolean setLargestPageRightAndSmallestPageLeft(float x, float y) {
				// Finds the gap under the pointer among the visible views. Views on the pointer's
				// row with their right edge left of x give the largest 0-based position before the
				// gap; views with their left edge right of x give the smallest position after it.
				// A pointer between positions 4 and 5 gives the gap between pages 5 and 6. Returns
				// false when the pointer is over a view or on no row, and when a multi-page move
				// would change nothing.
				if (notebook == null)
					return false;
				int numberOfPages = notebook.getNumberOfPages();
				int largestPNRight = -1, smallestPNLeft = numberOfPages;
				boolean inside = false;
				// Visible positions are clamped to the bounds of the view list before indexing.
				int firstVisiblePosition = Math.max(gridView.getFirstVisiblePosition(), 0);
				int lastVisiblePosition = Math.min(gridView.getLastVisiblePosition(), notebookOverview.size()-1);
				for (int position=firstVisiblePosition; position <= lastVisiblePosition; position++) {
					// check whether the position lies right of, left of or on this page
					NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
					// Only views whose vertical extent contains y count, so a pointer in the
					// spacing between rows matches nothing and returns false.
					if (y < notebookOverviewView.getTop() || y > notebookOverviewView.getBottom())
						continue;
					float left = notebookOverviewView.getLeft(), right = notebookOverviewView.getRight();
					if (x > right) {
						if (position > largestPNRight)
							largestPNRight = position;
					} else if (x < left) {
						if (position < smallestPNLeft)
							smallestPNLeft = position;
					} else if (x >= left && x <= right) { // this is always true
						inside = true;
					}
				}
				// only a position between pages counts
				if (inside || (largestPNRight == -1 && smallestPNLeft == numberOfPages))
					return false;
				// At a row's start nothing lies left of the pointer, so the gap is just before the
				// first view on the right. At a row's end the gap is just after the last view on
				// the left.
				if (largestPNRight == -1)
					largestPNRight = smallestPNLeft-1;
				else if (smallestPNLeft == numberOfPages)
					smallestPNLeft = largestPNRight+1;
				// For a multi-page drag, the move is simulated on the identity order 0..n-1 with
				// the same two-phase algorithm as MovePageSet. If the result is still the
				// identity, the tagged pages already sit around this gap and the drop is refused.
				// Example: tagged pages 3 and 4 with the gap after page 4 simulate back to the
				// identity.
				if (dragTaggedPages != null && dragTaggedPages.length > 0) {
					// try to simulate the result of the move
					int[] order = new int[numberOfPages];
					for (int i=0; i<order.length; i++)
						order[i] = i;
					// move dragTaggedPages[i] to end
					for (int i=0, offset =0; i<dragTaggedPages.length && dragTaggedPages[i]-1 <= largestPNRight; i++, offset++) {
						if (dragTaggedPages[i]-1-offset == largestPNRight)
							continue;
						int orderTemp = order[dragTaggedPages[i]-1-offset];
						for (int n=dragTaggedPages[i]-1-offset+1; n<=largestPNRight; n++)
							order[n-1] = order[n];
						order[largestPNRight] = orderTemp;
					}
					// move dragTaggedPages[dragTaggedPages.length-1-i] to beginning
					for (int i=dragTaggedPages.length-1, offset =0; i>=0 && dragTaggedPages[i]-1 >= largestPNRight+1; i--, offset++) {
						if (dragTaggedPages[i]-1+offset == largestPNRight+1)
							continue;
						int orderTemp = order[dragTaggedPages[i]-1+offset];
						for (int n=dragTaggedPages[i]-1+offset-1; n>=largestPNRight+1; n--)
							order[n+1] = order[n];
						order[largestPNRight+1] = orderTemp;
					}
					// check if moving is no-op
					boolean nop = true;
					// One entry out of place is enough to make the move worth doing; the loop
					// stops at the first one.
					for (int n=0; nop && n<numberOfPages; n++)
						nop &= order[n] == n;
					if (nop)
						return false;
				}
				// Converted to 1-based page numbers for the highlight and drop code.
				largestPageRight = largestPNRight + 1;
				smallestPageLeft = smallestPNLeft + 1;
				return true;
			}
			
			// Returns true for every event so the grid keeps receiving the drag. Every event first
			// clears all highlights. Location events then mark the gap, and a drop starts MovePage
			// or MovePageSet.
			@Override
			public boolean onDrag(View v, DragEvent event) {
		        // ACTION_DRAG_STARTED needs no work; returning true for it is what registers the
		        // grid for the rest of the drag.
		        switch (event.getAction()) {
		            case DragEvent.ACTION_DRAG_STARTED:
		                break;
		            // Highlights are cleared and recomputed on each move, so at most one gap is
		            // marked.
		            case DragEvent.ACTION_DRAG_LOCATION: {
		                boolean invalidate = false;
		                for (int position=0; position<notebookOverview.size(); position++) {
		                	NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
			                if (notebookOverviewView.getHighlighted()) {
			                	notebookOverviewView.clearHighlighted();
			                	invalidate = true;
			                }
		                }
						ClipDescription clipDescription = event.getClipDescription();
						CharSequence label = (clipDescription != null) ? clipDescription.getLabel() : null;
						if (label != null) {
							try {
						        // The label is the dragged page, or -1 for a multi-page drag; a
						        // label that does not parse skips highlighting.
						        int page = Integer.parseInt(label.toString());
						        if (setLargestPageRightAndSmallestPageLeft(event.getX(), event.getY())) {
						        	// Marks only a gap between adjacent pages that does not border
						        	// the dragged page itself; with -1 no page is excluded.
						        	if (largestPageRight == smallestPageLeft - 1 && page != largestPageRight && page != smallestPageLeft) {
							        	// The right edge of the page before the gap and the left
							        	// edge of the page after it are marked. The range checks
							        	// skip a missing neighbour at either end.
							        	if (largestPageRight >= 1 && largestPageRight <= notebookOverview.size()) {
							                NotebookOverviewView notebookOverviewView = notebookOverview.get(largestPageRight-1);
							                if (!notebookOverviewView.getHighlightedRight()) {
							                	notebookOverviewView.setHighlightedRight(true);
							                	invalidate = true;
							                }
							        	}
							        	if (smallestPageLeft >= 1 && smallestPageLeft <= notebookOverview.size()) {
							                NotebookOverviewView notebookOverviewView = notebookOverview.get(smallestPageLeft-1);
							                if (!notebookOverviewView.getHighlightedLeft()) {
							                	notebookOverviewView.setHighlightedLeft(true);
							                	invalidate = true;
							                }
							        	}
						        	}
						        }
							} catch (NumberFormatException e) {
							} catch (Exception e) {
							} catch (Error e) {
							}
						}
						// scroll if moving to edge area
						int scrollPixel = Math.min(v.getBottom() - v.getTop(), v.getRight() - v.getLeft())/10;
						if (event.getY() < v.getTop()+scrollPixel)
							gridView.smoothScrollBy(-scrollPixel, 250);
						else if (event.getY() > v.getBottom()-scrollPixel)
							gridView.smoothScrollBy(scrollPixel, 250);
	                	if (invalidate)
	                		gridView.invalidate();
		                break;
		            }
		            // Entering or leaving the grid clears every highlight.
		            case DragEvent.ACTION_DRAG_ENTERED:
		            case DragEvent.ACTION_DRAG_EXITED: {
		                boolean invalidate = false;
		                for (int position=0; position<notebookOverview.size(); position++) {
		                	NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
			                if (notebookOverviewView.getHighlighted()) {
			                	notebookOverviewView.clearHighlighted();
			                	invalidate = true;
			                }
		                }
	                	if (invalidate)
	                		gridView.invalidate();
	                	break;
		            }
		            // On drop the highlights are cleared and the gap is computed again from the
		            // drop point; a drop that is not between two adjacent pages does nothing.
		            case DragEvent.ACTION_DROP: {
                		boolean invalidate = false;
		                for (int position=0; position<notebookOverview.size(); position++) {
		                	NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
			                if (notebookOverviewView.getHighlighted()) {
			                	notebookOverviewView.clearHighlighted();
			                	invalidate = true;
			                }
		                }
	                	if (invalidate)
	                		gridView.invalidate();
				        if (setLargestPageRightAndSmallestPageLeft(event.getX(), event.getY())) {
				        	if (largestPageRight == smallestPageLeft - 1) {
		    	    			// Dropping is ignored while another task's progress dialog is
		    	    			// showing.
		    	    			if (progressDialog != null) {
		    	    				// cannot drop page during asynchronous task
		    	    			} else if (dragTaggedPages != null && dragTaggedPages.length > 0) {
		    	    				// move pages
		    	    				try {
		    	    					// Multi-page move: taggedPageSet is rebuilt from the view
		    	    					// tags because MovePageSet and
		    	    					// movePageSetInNotebookOverview both read it. The gap is
		    	    					// passed as the page just before it.
		    	    					progressDialog = new ProgressDialog(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
		    	    					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	    		            progressDialog.setCancelable(false);
		    	    		            progressDialog.setTitle(getString(R.string.notebookoverview_move_page_progress_title));
			    	    		        progressDialog.setMessage(getString(R.string.general_renaming_progress_message));
		    	    		            progressDialog.show();
		    	    		            taggedPageSet.clear();
		    	    					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
		    	    			    		NotebookOverviewView notebookOverviewView = notebookOverview.get(page-1);
		    	    			    		if (notebookOverviewView.isTagged())
		    	    			    			taggedPageSet.add(Integer.toString(page));
		    	    					}
		    	    		            new MovePageSet().execute(largestPageRight);
		    	    				} catch (Exception e) {
		    	    				} catch (Error e) {
		    	    				}
		    	    			} else {
						            // move one page
		    	    				ClipData data = event.getClipData();
						            // Single-page move: the source page comes from the clip item's
						            // text, not from the label.
						            if (data != null) {
							            ClipData.Item item = data.getItemAt(0);
								        if (item != null) {
								        	CharSequence text = item.getText();
								        	if (text != null) {
										        try {
										        	final int positionFrom = Integer.parseInt(text.toString()); // note that this is already +1
											        if (positionFrom == largestPageRight || positionFrom == smallestPageLeft) {
											        	// dropping the page next to itself changes nothing
											        } else {
											        	// Moving forward lands on the page before the gap,
											        	// moving back on the page after it. Dragging page 2
											        	// into the gap between pages 5 and 6 gives
											        	// positionTo 5; dragging page 7 there gives 6.
											        	final int positionTo = (positionFrom < largestPageRight) ? largestPageRight : smallestPageLeft;
											        	if (progressDialog != null) {
						    	    	    				// cannot drop page during asynchronous task
											        	} else {
									    					try {
									    						progressDialog = new ProgressDialog(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
									    						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									    				        progressDialog.setCancelable(false);
									    				        progressDialog.setTitle(getString(R.string.notebookoverview_move_page_progress_title));
										    	    		    progressDialog.setMessage(getString(R.string.general_renaming_progress_message));
									    				        progressDialog.show();
					    	    				        		new MovePage().execute(positionFrom, positionTo);
						    	    					} catch (Exception e) {
						    	    					} catch (Error e) {
						    	    					}
											        	}
											        }
										        } catch (NumberFormatException e) {
										        } catch (Exception e) {
										        } catch (Error e) {
										        }
										    }
								        }
							        }
						    	}
		                    }
				        }
	                    break;
		            }
		            // Drag ended clears the highlights and falls through to the default branch's
		            // break.
		            case DragEvent.ACTION_DRAG_ENDED:
            			boolean invalidate = false;
		                for (int position=0; position<notebookOverview.size(); position++) {
		                	NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
			                if (notebookOverviewView.getHighlighted()) {
			                	notebookOverviewView.clearHighlighted();
			                	invalidate = true;
			                }
		                }
	                	if (invalidate)
	                		gridView.invalidate();
		            default:
		            	break;
		        }
		        return true;
			}
	    });
	}

  /**
   * Builds one view per page and starts FillNotebookOverview to fill them, but only when forced or
   * when zoom times dialog size changed since the last call. Otherwise the existing views are kept
   * and, for the Image pattern, only the scaled image is reattached after onPause dropped it. The
   * notebook must be open.
   */
  private void createNotebookOverview(boolean forcedPatternOrDialogSizeChange) {
    // Saved before the preferences are read again so a change can be detected. The field starts at
    // 1.0, so a first call with an unchanged product of 1.0 rebuilds only when forced.
    float oldNotebookOverviewZoomTimesDialogSize = notebookOverviewZoomTimesDialogSize;
    notebookOverviewZoom = LectureNotesPrefs.getNotebookOverviewZoom(this);
    // dialogSizeFraction is indexed by the dialog size preference.
    notebookOverviewZoomTimesDialogSize = notebookOverviewZoom*LectureNotes.dialogSizeFraction[LectureNotesPrefs.getDialogSize(this)];
    // onResume forces the rebuild when the notebook has more pages than views or its thumbnails
    // need an update.
    if (forcedPatternOrDialogSizeChange || notebookOverviewZoomTimesDialogSize != oldNotebookOverviewZoomTimesDialogSize) {

      // Clean up.
      for (int i = 0; i < notebookOverview.size(); i++) {
        Bitmap scaledBitmap = notebookOverview.get(i).getBitmap();
        if (scaledBitmap != null) {
          notebookOverview.get(i).setBitmap(null); 
          if (!scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
          }
        }
      }
      notebookOverview.clear();

      // A zero paper dimension would break the aspect ratio below; in that case no views are built
      // and the list stays empty.
      int paperWidth = notebook.getPaperWidth();
      int paperHeight = notebook.getPaperHeight();
      if (paperWidth > 0 && paperHeight > 0) {
        int numberOfPages = notebook.getNumberOfPages();
        int pageInFocus = notebook.getPageInFocus();

        Paint paperColor = notebook.getPaperColor();
        Notebook.PaperPattern paperPattern = notebook.getPaperPattern();
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Determine page view width and height and other dependent parameters.
        int width;
        int height;
        float aspectRatio = (float)paperWidth/(float)paperHeight;
        // The longer side gets the base size and the shorter side follows the paper ratio, both
        // rounded down to even pixels. With density 2 and product 1, a portrait page with ratio
        // 0.707 gets height 560 and width 395, rounded down to 394.
        if (aspectRatio <= 1.0f) {
          height = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*VIEW_DEFAULT_MIN_HEIGHT_DP);
          if ((height&1) != 0) {
            height--;
          }
          width = (int)(height*aspectRatio);
          if ((width&1) != 0) {
            width--;
          }
        } else {
          width = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*VIEW_DEFAULT_MIN_HEIGHT_DP);
          if ((width&1) != 0) {
            width--;
          }
          height = (int)(width/aspectRatio);
          if ((height&1) != 0) {
            height--;
          }
        }
        // The static default size tells views that are not yet laid out how large they are; the
        // grid column uses the same width.
        NotebookOverviewView.setDefaultViewWidthAndHeight(width, height);
        gridView.setColumnWidth(width);
        int horizontalVerticalSpacing = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*COLUMN_HORIZONTAL_VERTICAL_SPACING_DP);
        gridView.setHorizontalSpacing(horizontalVerticalSpacing);
        gridView.setVerticalSpacing(horizontalVerticalSpacing);
        // Padding grows with the zoom product only up to 1. With product 1.5 and density 2 it
        // stays at 60 px instead of 90.
        int columnPadding = (int)(Math.min(notebookOverviewZoomTimesDialogSize, 1.0f)*displayMetrics.density*COLUMN_PADDING_DP); // Upper limit of padding at large scales.
        gridView.setPadding(columnPadding, columnPadding, columnPadding, columnPadding);

        // Scaled image bitmap.
        if (paperPattern == Notebook.PaperPattern.Image) {
          // The paper image is scaled once, with filtering, to thumbnail size, and all page views
          // share this one copy.
          try {
            scaledImageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          } catch (OutOfMemoryError e) {
            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
          }
          if (scaledImageBitmap != null) {
            Canvas scaledImageBitmapCanvas = new Canvas(scaledImageBitmap);
            scaledImageBitmapCanvas.drawBitmap(imageBitmap, null, new Rect(0, 0, width, height), bitmapFilterDither);
          }
        }

        // Set up the notebook overview views.
        for (int page = 1; page <= numberOfPages; page++) {
          NotebookOverviewView notebookOverviewView = new NotebookOverviewView(this);
          notebookOverviewView.setPage(page);
          notebookOverviewView.setPaperColor(paperColor);
          notebookOverviewView.setPattern(paperPattern);
          if (paperPattern == Notebook.PaperPattern.Image) {
            notebookOverviewView.setImageBitmap(scaledImageBitmap);
          }

          // Each view gets its own blank thumbnail bitmap. FillNotebookOverview later reads the
          // cached thumbnail into it or draws a new one.
          Bitmap scaledBitmap = null;
          try {
            scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          } catch (OutOfMemoryError e) {
            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
          }
          if (scaledBitmap != null) {
            // Write an empty thumbnail for the first page.
            if (page == 1) {
              notebook.writeEmptyThumbnailBitmapToFile(scaledBitmap);
            }
            notebookOverviewView.setBitmap(scaledBitmap);
          }

          // Tag the page.
          if (taggedPageSet != null) {
            // Tags come from taggedPageSet as onResume restored it.
            notebookOverviewView.setTagged(taggedPageSet.contains(Integer.toString(page)));
          }

          // Clear page focus.
          notebookOverviewView.clearHighlighted();

          // Add page to the notebook overview.
          notebookOverview.add(notebookOverviewView);
        }
        gridView.setAdapter(new ViewAdapter(this, notebookOverview.getViewArray()));
        // Scrolls to the page in focus, clamped to the last page: focus 12 with 10 pages selects
        // position 9.
        gridView.setSelection(Math.min(pageInFocus-1, notebookOverview.size()-1));
      }

      // Only one progress dialog at a time. If one is already showing, the fill task is not
      // started here.
      if (progressDialog == null) {
        try {
          progressDialog = new ProgressDialog(this, (useDarkTheme? android.app.AlertDialog.THEME_HOLO_DARK : android.app.AlertDialog.THEME_HOLO_LIGHT));
          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          // Cancelling the dialog, for example with the back key, cancels the fill task, waits for
          // it, recycles all thumbnails and finishes the activity without a pause time stamp.
          progressDialog.setCancelable(true);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (fillNotebookOverview != null) {
                fillNotebookOverview.cancel(true);
                // Waits up to 200 × 10 ms for the task to clear its running flag before the
                // bitmaps it uses are recycled.
                for (int i = 200; fillNotebookOverviewRunning && --i >= 0; ) {
                  try {
                    Thread.sleep(10);
                  } catch (InterruptedException e) { }
                }
                fillNotebookOverview = null;
              }
              if (notebookOverview != null) {
                clearNotebookOverview();
              }
              writePausedTimeStamp = false;
              finish();
            }
          });
          progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
          });
          progressDialog.setTitle(getString(R.string.general_notebookoverview));
          progressDialog.setMessage(getString(R.string.notebookoverview_progress_message));
          // The maximum is the page count; the fill task publishes the 1-based number of each
          // finished page.
          progressDialog.setMax(notebook.getNumberOfPages());
          progressDialog.setProgress(0);
          progressDialog.show();

          // Started only after every view exists, because the task indexes the list by page
          // number.
          fillNotebookOverview = new FillNotebookOverview();
          fillNotebookOverview.execute(new Integer[] { });
        } catch (Exception | Error e) { } // Catch Exception and Error.
      }

      // With no pages, none of the three modes may stay on.
      if (notebookOverview.size() == 0) {
        tagMode = false;
        trashMode = false;
        shareMode = false;
      }

      // Update menu.
      if (menuItemsSet) {
        // When the list is empty, this block leaves the menu items as they were.
        if (notebookOverview.size() > 0) {
          if (tagMode) {
            tagItem.setIcon((useDarkTheme? R.drawable.ic_menu_tagger_active_dark : R.drawable.ic_menu_tagger_active)).setEnabled(true);
            tagAllItem.setVisible(true).setEnabled(true);
            tagNoneItem.setVisible(true).setEnabled(true);
            tagInvertItem.setVisible(true).setEnabled(true);
            // The copy and export items need at least one tagged view, which is checked on the
            // views themselves.
            boolean anythingTagged = false;
            Iterator<NotebookOverviewView> iterator = notebookOverview.iterator();
            while (iterator.hasNext()) {
              anythingTagged |= iterator.next().isTagged();
            }
            copyTaggedToClipboardItem.setVisible(anythingTagged).setEnabled(anythingTagged);
            exportTaggedToPDFItem.setVisible(anythingTagged).setEnabled(anythingTagged);
            exportTaggedToEvernoteItem.setVisible(displayExportTaggedToEvernoteItem&&anythingTagged).setEnabled(displayExportTaggedToEvernoteItem&&anythingTagged);
          } else {
            tagItem.setIcon((useDarkTheme? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger)).setEnabled(true);
            tagAllItem.setVisible(false).setEnabled(false);
            tagNoneItem.setVisible(false).setEnabled(false);
            tagInvertItem.setVisible(false).setEnabled(false);
            copyTaggedToClipboardItem.setVisible(false).setEnabled(false);
            exportTaggedToPDFItem.setVisible(false).setEnabled(false);
            exportTaggedToEvernoteItem.setVisible(false).setEnabled(false);
          }
          // In multi mode the trash and share items show their plain icons together with their
          // tagged-page submenus. Otherwise their icons show whether the single-page trash or
          // share mode is on.
          if (tagTrashShareMoveMode) {
            trashItem.setIcon((useDarkTheme? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash)).setEnabled(true);
            trashDeleteTaggedItem.setVisible(true).setEnabled(true);
            trashDeleteItem.setVisible(true).setEnabled(true);
            shareItem.setIcon((useDarkTheme? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share)).setEnabled(true);
            shareShareTaggedItem.setVisible(true).setEnabled(true);
            shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
            shareShareItem.setVisible(true).setEnabled(true);
          } else {
            trashItem.setEnabled(true);
            shareItem.setEnabled(true);
            if (trashMode) {
              trashItem.setIcon((useDarkTheme? R.drawable.ic_menu_trash_active_dark : R.drawable.ic_menu_trash_active));
            } else {
              trashItem.setIcon((useDarkTheme? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash));
            }
            trashDeleteTaggedItem.setVisible(false).setEnabled(false);
            trashDeleteItem.setVisible(false).setEnabled(false);
            if (shareMode) {
              shareItem.setIcon((useDarkTheme? R.drawable.ic_menu_share_active_dark : R.drawable.ic_menu_share_active));
            } else {
              shareItem.setIcon((useDarkTheme? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share));
            }
            shareShareTaggedItem.setVisible(false).setEnabled(false);
            shareShareTaggedPDFItem.setVisible(false).setEnabled(false);
            shareShareItem.setVisible(false).setEnabled(false);
          }
        }
      }
    } else {
      // The views were kept, but onPause cleared each view's image bitmap, so the scaled image is
      // recreated from imageBitmap at the size of the first thumbnail and given to every view.
      if (notebook.getPaperPattern() == Notebook.PaperPattern.Image) {
        if (notebookOverview.size() > 0) {
          if (notebookOverview.get(0).getImageBitmap() == null) {
            // onPause recycled the scaled image, so it is scaled again from imageBitmap.
            if (scaledImageBitmap == null && imageBitmap != null && notebookOverview.get(0).getBitmap() != null)
              scaledImageBitmap = Bitmap.createScaledBitmap(imageBitmap, notebookOverview.get(0).getBitmap().getWidth(), notebookOverview.get(0).getBitmap().getHeight(), true);
            int numberOfPages = notebook.getNumberOfPages();
            for (int page = 1; page <= numberOfPages; page++) {
              NotebookOverviewView notebookOverviewView = notebookOverview.get(page-1);
              notebookOverviewView.setImageBitmap(scaledImageBitmap);
            }
          }
        }
      }
    }
  }

  /**
   * Frees every thumbnail bitmap but keeps the views in the list, so the list size and page
   * numbers stay as they were.
   */
  private void clearNotebookOverview() {
    for (int i = 0; i < notebookOverview.size(); i++) {
      Bitmap scaledBitmap = notebookOverview.get(i).getBitmap();
      if (scaledBitmap != null) {
        notebookOverview.get(i).setBitmap(null); 
        if (!scaledBitmap.isRecycled()) {
          scaledBitmap.recycle();
        }
      }
    }
  }

  /**
   * Appends one view for a newly added last page, with the same thumbnail size as
   * createNotebookOverview. Its pattern picture is drawn at once and a blank thumbnail is written
   * to file for the page, because no fill task runs for it.
   */
  private void addPageToNotebookOverview() {

    // Adds a single new page to the notebook overview at the current paper size.
    if (notebook != null) {
      int paperWidth = notebook.getPaperWidth();
      int paperHeight = notebook.getPaperHeight();
      if (paperWidth > 0 && paperHeight > 0) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Determine page width and height and other dependent parameters.
        int width;
        int height;
        float aspectRatio = (float)paperWidth/(float)paperHeight;
        if (aspectRatio <= 1.0f) {
          height = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*VIEW_DEFAULT_MIN_HEIGHT_DP);
          if ((height&1) != 0) {
            height--;
          }
          width = (int)(height*aspectRatio);
          if ((width&1) != 0) {
            width--;
          }
        } else {
          width = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*VIEW_DEFAULT_MIN_HEIGHT_DP);
          if ((width&1) != 0) {
            width--;
          }
          height = (int)(width/aspectRatio);
          if ((height&1) != 0) {
            height--;
          }
        }

        // Increase overview size if necessary.
        int page = notebook.getNumberOfPages();
        // Nothing is added unless the notebook now has more pages than the list, so a repeated
        // call does not add a second view.
        if (page > notebookOverview.size()) {
          NotebookOverviewView notebookOverviewView = new NotebookOverviewView(this);
          notebookOverviewView.setPage(page);
          notebookOverviewView.setPaperColor(notebook.getPaperColor());
          notebookOverviewView.setPattern(notebook.getPaperPattern());
          patternColor.set(notebook.getPatternColor());
          patternColor.setStyle(Paint.Style.STROKE);
          // The stroke width is the paper-to-thumbnail ratio, the same as FillNotebookOverview
          // uses. Paper 1000 px wide with thumbnails 394 px wide gives about 2.54.
          patternColor.setStrokeWidth((float)paperWidth/(float)width);
          patternColor.setStrokeCap(Paint.Cap.ROUND);
          patternColor.setStrokeJoin(Paint.Join.ROUND);
          patternColor.setTextAlign(Paint.Align.LEFT);
          if (notebook.getPaperPattern() == Notebook.PaperPattern.Ruled || notebook.getPaperPattern() == Notebook.PaperPattern.Checkered) {
            Picture picture =  notebookOverviewView.getStandardOrCustomPatternPicture();
            if (picture != null) {
              // The setup flag is false while the picture is recorded again and true once it is
              // complete.
              notebookOverviewView.setStandardOrCustomPatternPictureSetup(false);
              drawStandardPaperPattern(picture, page, paperWidth, paperHeight, notebook.getPaperScale(), notebook.getPaperPattern() == Notebook.PaperPattern.Checkered);
              notebookOverviewView.setStandardOrCustomPatternPictureSetup(true);
            }
          } else if (notebook.getPaperPattern() == Notebook.PaperPattern.Image) {
            notebookOverviewView.setImageBitmap(scaledImageBitmap);
          } else if (notebook.getPaperPattern() == Notebook.PaperPattern.Custom) {
            Picture picture =  notebookOverviewView.getStandardOrCustomPatternPicture();
            if (picture != null) {
              notebookOverviewView.setStandardOrCustomPatternPictureSetup(false);
              // This waits in place like every drawCustomPaperPattern call, so a slow script
              // blocks the UI thread for up to about four seconds.
              drawCustomPaperPattern(picture, notebook.getNumberOfPages(), page, notebook.getCreationDate(page), paperWidth, paperHeight, notebook.getPaperScale(), notebook.getBaseName(), notebook.getCreationDate(), notebook.readKeywordsFromFile(page));
              notebookOverviewView.setStandardOrCustomPatternPictureSetup(true);
            }
          }

          Bitmap scaledBitmap = null;
          try {
            scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          } catch (OutOfMemoryError e) {
            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
          }
          // A transparent thumbnail is shown and cached for the new, empty page.
          if (scaledBitmap != null) {
            Canvas scaledCanvas = new Canvas(scaledBitmap);
            scaledCanvas.drawPaint(clearColor);
            notebookOverviewView.setBitmap(scaledBitmap);

            // Write an empty thumbnail to file for this page.
            notebook.writeThumbnailBitmapToFile(scaledBitmap, page);
          }

          // Clear page focus.
          notebookOverviewView.clearHighlighted();

          // Add page to the notebook overview.
          notebookOverview.add(notebookOverviewView);

          // Set grid view.
          gridView.setAdapter(new ViewAdapter(this, notebookOverview.getViewArray()));
          // The adapter is replaced and the grid scrolled to the new last page.
          gridView.setSelection(notebookOverview.size()-1);

          // Reset toolmode icons.
          if (menuItemsSet) {
            // Only icons are reset here; when pages existed, the plus item handler already turned
            // the modes off.
            tagItem.setIcon((useDarkTheme? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger)).setEnabled(true);
            trashItem.setIcon((useDarkTheme? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash)).setEnabled(true);
            shareItem.setIcon((useDarkTheme? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share)).setEnabled(true);
          }
        }
      }
    }
  }
	
	////////////////////////////////////////////
	//                Utilities               //
	////////////////////////////////////////////
	
	// deletes a page from the notebook overview
	private void deletePageFromNotebookOverview(
			NotebookOverviewView notebookOverviewView) {
		// prepare to restore scroll position
		final int firstVisiblePosition =
				gridView.getFirstVisiblePosition();
		// Replacing the adapter resets the scroll position, so the first visible position and the
		// first row's offset are saved now. firstViewScroll is the first child's top minus the top
		// padding: a child top of 10 with padding 60 gives -50, meaning 50 px of that row are
		// scrolled out of view.
		final View firstView =
				gridView.getChildAt(0);
		final int firstViewScroll = (
				(firstView != null) ? firstView.getTop() : 0) -
				gridView.getPaddingTop();
		// dispose of bitmap
		Bitmap scaledBitmap =
				notebookOverviewView.getBitmap();
		// The thumbnail is recycled before the view leaves the list, and the view no longer refers
		// to it.
		if(scaledBitmap != null) {
			notebookOverviewView.setBitmap(null);
			if(!scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
			}
		}
		// remove page from notebook overview
		notebookOverview.remove(notebookOverviewView);
		// update page information
		int page = 1;
		// Pages after the removed one move down by one, so all views are renumbered 1..n in list
		// order.
		for(Iterator<NotebookOverviewView>
				iterator = notebookOverview.iterator();
				iterator.hasNext(); ) {
			iterator.next().setPage(page++);
		}
		// set adapter to update view
		gridView.setAdapter(new ViewAdapter(this,
				notebookOverview.getViewArray()));
		// disable tag mode, trash mode, and share mode if no items exist
		if(notebookOverview.size() == 0) {
			// With no pages left, every mode is switched off and the three mode items are disabled
			// with their light icons.
			tagMode = false;
			trashMode = false;
			shareMode = false;
			// update menu items if they exist
			if(menuItemsSet) {
				// disable tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_light_dark :
						R.drawable.ic_menu_tagger_light).
						setEnabled(false);
				// disable trash item
				trashItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_trash_light_dark :
						R.drawable.ic_menu_trash_light).
						setEnabled(false);
				// disable share item
				shareItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_share_light_dark :
						R.drawable.ic_menu_share_light).
						setEnabled(false);
			}
		} else if(firstVisiblePosition < notebookOverview.size()) {
			// restore scroll position
			gridView.setSelection(firstVisiblePosition);
			// After setSelection, the runnable polls every 50 ms until the grid reports the saved
			// first position, then scrolls by -firstViewScroll to restore the partial row, 50 px
			// in the example above. A saved position of 0 skips the wait.
			gridView.postDelayed(
					new Runnable() {
						int counter = 0; // run postDelayed at most 10 times
						public void run() {
							if((firstVisiblePosition != 0) &&
									(gridView.getFirstVisiblePosition() != firstVisiblePosition)) {
								// After ten failed polls the runnable gives up without correcting
								// the offset.
								if(++counter < 10) {
									gridView.postDelayed(this, 50L);
								}
							} else {
								View currentFirstView = gridView.getChildAt(0);
								if((currentFirstView != null ? currentFirstView.getTop() : 0) - gridView.getPaddingTop() != firstViewScroll) {
									gridView.smoothScrollBy(-firstViewScroll, 10);
								}
							}
						}
					},
					50L);
		} else {
			// set selection to last item
			gridView.setSelection(Math.max(notebookOverview.size() - 1, 0));
		}
		// invalidate the grid view to update it
		gridView.invalidate();
	}
	
	// deletes a page set from the notebook overview
	private void deletePageSetFromNotebookOverview() {
		// prepare to restore scroll position
		final int firstVisiblePosition =
				gridView.getFirstVisiblePosition();
		// Scroll state is saved before the adapter is replaced, as in
		// deletePageFromNotebookOverview.
		final View firstView =
				gridView.getChildAt(0);
		final int firstViewScroll = (
				(firstView != null) ? firstView.getTop() : 0) -
				gridView.getPaddingTop();
		// for all pages in the notebook overview
		for(int page = notebookOverview.size(); page >= 1; --page) {
			// if page is tagged, then remove it
			if(taggedPageSet.contains(Integer.toString(page))) {
				// get notebook overview view
				NotebookOverviewView notebookOverviewView =
						notebookOverview.get(page - 1);
				// dispose of bitmap
				Bitmap scaledBitmap =
						notebookOverviewView.getBitmap();
				// Views are visited from the last page down, so removing one never changes the
				// index of a page still to be checked against taggedPageSet.
				if(scaledBitmap != null) {
					notebookOverviewView.setBitmap(null);
					if(!scaledBitmap.isRecycled()) {
						scaledBitmap.recycle();
					}
				}
				// remove page from notebook overview
				notebookOverview.remove(notebookOverviewView);
			}
		}
		// clear tagged page set
		taggedPageSet.clear();
		// update page information
		int page = 1;
		// Renumbering happens after all removals, so the tag checks above used the old page
		// numbers that taggedPageSet holds.
		for(Iterator<NotebookOverviewView>
				iterator = notebookOverview.iterator();
				iterator.hasNext(); ) {
			iterator.next().setPage(page++);
		}
		// set adapter to update view
		gridView.setAdapter(new ViewAdapter(this,
				notebookOverview.getViewArray()));
		// exit tag and multi mode
		tagMode = false;
		// All tagged pages are gone, so tag and multi mode end and every tagged-page item is
		// hidden.
		tagTrashShareMoveMode = false;
		if(menuItemsSet) {
			// reset tag item icon
			tagItem.setIcon(
					useDarkTheme ?
					R.drawable.ic_menu_tagger_dark :
					R.drawable.ic_menu_tagger);
			// hide and disable the multi mode menu items
			tagAllItem.setVisible(false).setEnabled(false);
			tagNoneItem.setVisible(false).setEnabled(false);
			tagInvertItem.setVisible(false).setEnabled(false);
			trashDeleteTaggedItem.setVisible(false).setEnabled(false);
			trashDeleteItem.setVisible(false).setEnabled(false);
			shareShareTaggedItem.setVisible(false).setEnabled(false);
			shareShareTaggedPDFItem.setVisible(false).setEnabled(false);
			shareShareItem.setVisible(false).setEnabled(false);
			copyTaggedToClipboardItem.setVisible(false).setEnabled(false);
			exportTaggedToPDFItem.setVisible(false).setEnabled(false);
			exportTaggedToEvernoteItem.setVisible(false).setEnabled(false);
		}
		// disable trash mode and share mode if no items exist
		if(notebookOverview.size() == 0) {
			// If nothing is left, trash and share mode end too and the mode items are disabled.
			trashMode = false;
			shareMode = false;
			// update menu items if they exist
			if(menuItemsSet) {
				// disable tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_light_dark :
						R.drawable.ic_menu_tagger_light).
						setEnabled(false);
				// disable trash item
				trashItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_trash_light_dark :
						R.drawable.ic_menu_trash_light).
						setEnabled(false);
				// disable share item
				shareItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_share_light_dark :
						R.drawable.ic_menu_share_light).
						setEnabled(false);
			}
		} else if(firstVisiblePosition < notebookOverview.size()) {
			// restore scroll position
			gridView.setSelection(firstVisiblePosition);
			// Same scroll restore as for a single deletion.
			gridView.postDelayed(
					new Runnable() {
						int counter = 0; // run postDelayed at most 10 times
						public void run() {
							if((firstVisiblePosition != 0) &&
									(gridView.getFirstVisiblePosition() != firstVisiblePosition)) {
								if(++counter < 10) {
									gridView.postDelayed(this, 50L);
								}
							} else {
								View currentFirstView = gridView.getChildAt(0);
								if((currentFirstView != null ? currentFirstView.getTop() : 0) - gridView.getPaddingTop() != firstViewScroll) {
									gridView.smoothScrollBy(-firstViewScroll, 10);
								}
							}
						}
					},
					50L);
		} else {
			// set selection to last item
			gridView.setSelection(Math.max(notebookOverview.size() - 1, 0));
		}
		// invalidate the grid view to update it
		gridView.invalidate();
	}
	
	// moves a page in the notebook overview
	private void movePageInNotebookOverview(
			final int fromPage, final int toPage) {
		// prepare to restore scroll position
		final int firstVisiblePosition =
				gridView.getFirstVisiblePosition();
		// Takes 0-based indices. Scroll state is saved first because replacing the adapter resets
		// it.
		final View firstView =
				gridView.getChildAt(0);
		final int firstViewScroll = (
				(firstView != null) ? firstView.getTop() : 0) -
				gridView.getPaddingTop();
		// create array of notebook overview pages as an array
		NotebookOverviewView[] notebookOverviewView =
				new NotebookOverviewView[notebookOverview.size()];
		// The views are copied into an array so they can be shifted in place before the list is
		// refilled.
		for(int i = 0; i < notebookOverview.size(); ++i) {
			notebookOverviewView[i] = notebookOverview.get(i);
		}
		// move selected page
		NotebookOverviewView movedNotebookOverviewView =
				notebookOverviewView[fromPage];
		// Moving forward shifts the views from from+1 to to one slot down, each renumbered to its
		// new index + 1; moving back shifts those from to to from-1 one slot up. From 1 to 4:
		// views 2, 3 and 4 move to slots 1, 2 and 3 as pages 2, 3 and 4, and the moved view lands
		// in slot 4 as page 5.
		if(fromPage < toPage) {
			for(int i = fromPage + 1; i <= toPage; ++i) {
				notebookOverviewView[i - 1] = notebookOverviewView[i];
				notebookOverviewView[i - 1].setPage(i);
			}
		} else {
			for(int i = fromPage - 1; i >= toPage; --i) {
				notebookOverviewView[i + 1] = notebookOverviewView[i];
				notebookOverviewView[i + 1].setPage(i + 2);
			}
		}
		// The moved view always ends at index toPage, numbered toPage + 1.
		notebookOverviewView[toPage] = movedNotebookOverviewView;
		notebookOverviewView[toPage].setPage(toPage + 1);
		// update notebook overview array list
		notebookOverview.clear();
		// The list is refilled in array order, which becomes the new page order.
		for(int i = 0; i < notebookOverviewView.length; ++i) {
			notebookOverview.add(notebookOverviewView[i]);
		}
		// set adapter to update view
		gridView.setAdapter(new ViewAdapter(this,
				notebookOverview.getViewArray()));
		// restore scroll position
		if(firstVisiblePosition < notebookOverview.size()) {
			// Same scroll restore as in deletePageFromNotebookOverview.
			gridView.setSelection(firstVisiblePosition);
			gridView.postDelayed(
					new Runnable() {
						int counter = 0; // run postDelayed at most 10 times
						public void run() {
							if((firstVisiblePosition != 0) &&
									(gridView.getFirstVisiblePosition() != firstVisiblePosition)) {
								if(++counter < 10) {
									gridView.postDelayed(this, 50L);
								}
							} else {
								View currentFirstView = gridView.getChildAt(0);
								if((currentFirstView != null ? currentFirstView.getTop() : 0) - gridView.getPaddingTop() != firstViewScroll) {
									gridView.smoothScrollBy(-firstViewScroll, 10);
								}
							}
						}
					},
					50L);
		} else {
			// set selection to last item
			gridView.setSelection(Math.max(notebookOverview.size() - 1, 0));
		}
		// invalidate the grid view to update it
		gridView.invalidate();
	}
	
	// moves a tagged page set in the notebook overview
	private void movePageSetInNotebookOverview(
			final int toPage) {
		// prepare to restore scroll position
		final int firstVisiblePosition =
				gridView.getFirstVisiblePosition();
		// toPage is the 0-based index of the page just before the gap. Tagged views are moved in
		// the same two phases that MovePageSet applies to the notebook, so both orders match
		// afterwards.
		final View firstView =
				gridView.getChildAt(0);
		final int firstViewScroll = (
				(firstView != null) ? firstView.getTop() : 0) -
				gridView.getPaddingTop();
		// create array of notebook overview pages as an array
		NotebookOverviewView[] notebookOverviewView =
				new NotebookOverviewView[notebookOverview.size()];
		for(int i = 0; i < notebookOverview.size(); ++i) {
			notebookOverviewView[i] = notebookOverview.get(i);
		}
		// get tagged page set
		int[] sortedTaggedPageSet =
				new int[taggedPageSet.size()];
		// Tagged pages become 0-based indices in ascending order. taggedPageSet must have been
		// filled from the view tags before the task ran.
		for(int page = 1, i = 0;
				page <= notebookOverview.size(); ++page) {
			// if page is tagged, then record its index
			if(taggedPageSet.contains(Integer.toString(page))) {
				sortedTaggedPageSet[i++] = page - 1;
			}
		}
		// clear tagged page set
		taggedPageSet.clear();
		// move selected pages
		for(int i = 0, charge = 0;
				(i < sortedTaggedPageSet.length) &&
				(sortedTaggedPageSet[i] <= toPage); ++i, ++charge) {
			// if page isn't already at new position, then move it
			if(sortedTaggedPageSet[i] - charge != toPage) {
				// charge counts earlier moves, each of which pulled the following views down one
				// slot. Tagged indices 1 and 3 with toPage 5: index 1 moves to 5, the original
				// index 3 now sits at 2 (3 - 1) and also moves to 5, giving the order 0, 2, 4, 5,
				// 1, 3, 6.
				NotebookOverviewView movedNotebookOverviewView =
						notebookOverviewView[sortedTaggedPageSet[i] - charge];
				for(int j = sortedTaggedPageSet[i] - charge + 1;
						j <= toPage; ++j) {
					notebookOverviewView[j - 1] = notebookOverviewView[j];
				}
				notebookOverviewView[toPage] = movedNotebookOverviewView;
			}
		}
		for(int i = sortedTaggedPageSet.length - 1, charge = 0;
				(i >= 0) && (sortedTaggedPageSet[i] >= toPage + 1);
				--i, ++charge) {
			// if page isn't already at new position, then move it
			if(sortedTaggedPageSet[i] + charge != toPage + 1) {
				// Phase two walks the tagged views after the gap from the last one down and moves
				// each to toPage + 1; charge counts how far earlier moves pushed them up.
				NotebookOverviewView movedNotebookOverviewView =
						notebookOverviewView[sortedTaggedPageSet[i] + charge];
				for(int j = sortedTaggedPageSet[i] + charge - 1;
						j >= toPage + 1; --j) {
					notebookOverviewView[j + 1] = notebookOverviewView[j];
				}
				notebookOverviewView[toPage + 1] = movedNotebookOverviewView;
			}
		}
		// update notebook overview array list
		notebookOverview.clear();
		// The views keep their tagged flags; only taggedPageSet was cleared above.
		for(int i = 0; i < notebookOverviewView.length; ++i) {
			notebookOverview.add(notebookOverviewView[i]);
		}
		// update page information
		int page = 1;
		// Every view is renumbered afterwards, because the moves above did not set page numbers.
		for(Iterator<NotebookOverviewView>
				iterator = notebookOverview.iterator();
				iterator.hasNext(); ) {
			iterator.next().setPage(page++);
		}
		// set adapter to update view
		gridView.setAdapter(new ViewAdapter(this,
				notebookOverview.getViewArray()));
		// restore scroll position
		if(firstVisiblePosition < notebookOverview.size()) {
			// Same scroll restore as in the other overview updates.
			gridView.setSelection(firstVisiblePosition);
			gridView.postDelayed(
					new Runnable() {
						int counter = 0; // run postDelayed at most 10 times
						public void run() {
							if((firstVisiblePosition != 0) &&
									(gridView.getFirstVisiblePosition() != firstVisiblePosition)) {
								if(++counter < 10) {
									gridView.postDelayed(this, 50L);
								}
							} else {
								View currentFirstView = gridView.getChildAt(0);
								if((currentFirstView != null ? currentFirstView.getTop() : 0) - gridView.getPaddingTop() != firstViewScroll) {
									gridView.smoothScrollBy(-firstViewScroll, 10);
								}
							}
						}
					},
					50L);
		} else {
			// set selection to last item
			gridView.setSelection(Math.max(notebookOverview.size() - 1, 0));
		}
		// invalidate the grid view to update it
		gridView.invalidate();
	}
	
	// adjusts states of menu items when the view is toggled
	private void viewToggled() {
		// Derives the modes from the tags after a tap. Any tagged view turns on tag and multi mode
		// and shows the tagged-page items; no tagged view turns both off and hides them. The scan
		// stops at the first tagged view, and with no pages every mode is turned off and the mode
		// items disabled.
		if((notebook != null) &&
				(notebook.getNumberOfPages() > 0)) {
			// if some page is tagged, then enter tag mode
			boolean someViewTagged = false;
			for(Iterator<NotebookOverviewView>
					iterator = notebookOverview.iterator();
					(!someViewTagged) && iterator.hasNext(); ) {
				someViewTagged |= iterator.next().isTagged();
			}
			if(someViewTagged) {
				// enter tag mode and multi mode
				tagMode = true;
				tagTrashShareMoveMode = true;
				// viewToggled runs only from a tap in tag mode, so the tag icon already shows the
				// active state and is left alone.
				if(menuItemsSet) {
					// update menu items if they exist
					trashDeleteTaggedItem.setVisible(true).setEnabled(true);
					trashDeleteItem.setVisible(true).setEnabled(true);
					shareShareTaggedItem.setVisible(true).setEnabled(true);
					shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
					shareShareItem.setVisible(true).setEnabled(true);
					copyTaggedToClipboardItem.setVisible(true).setEnabled(true);
					exportTaggedToPDFItem.setVisible(true).setEnabled(true);
					exportTaggedToEvernoteItem.setVisible(
							displayExportTaggedToEvernoteItem).setEnabled(
									displayExportTaggedToEvernoteItem);
				}
			} else {
				// exit tag mode and multi mode
				tagMode = false;
				tagTrashShareMoveMode = false;
				if(menuItemsSet) {
					// reset tag item icon
					tagItem.setIcon(
							useDarkTheme ?
							R.drawable.ic_menu_tagger_dark :
							R.drawable.ic_menu_tagger);
					// hide and disable the multi mode menu items
					tagAllItem.setVisible(false).setEnabled(false);
					tagNoneItem.setVisible(false).setEnabled(false);
					tagInvertItem.setVisible(false).setEnabled(false);
					trashDeleteTaggedItem.setVisible(false).setEnabled(false);
					trashDeleteItem.setVisible(false).setEnabled(false);
					shareShareTaggedItem.setVisible(false).setEnabled(false);
					shareShareTaggedPDFItem.setVisible(false).setEnabled(false);
					shareShareItem.setVisible(false).setEnabled(false);
					copyTaggedToClipboardItem.setVisible(false).setEnabled(false);
					exportTaggedToPDFItem.setVisible(false).setEnabled(false);
					exportTaggedToEvernoteItem.setVisible(false).setEnabled(false);
				}
			}
		} else {
			// exit tag mode, trash mode, and share mode if no items exist
			tagMode = false;
			tagTrashShareMoveMode = false;
			trashMode = false;
			shareMode = false;
			// update menu items if they exist
			if(menuItemsSet) {
				// disable tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_light_dark :
						R.drawable.ic_menu_tagger_light).
						setEnabled(false);
				// disable trash item
				trashItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_trash_light_dark :
						R.drawable.ic_menu_trash_light).
						setEnabled(false);
				// disable share item
				shareItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_share_light_dark :
						R.drawable.ic_menu_share_light).
						setEnabled(false);
			}
		}
	}
	
	// tags all views
	private void tagAllViews() {
		// Tags every view, turns on tag and multi mode and shows every tagged-page item; the
		// Evernote export item is shown only when onResume found its target. With no pages, every
		// mode goes off instead.
		if(notebookOverview.size() > 0) {
			// tag all views
			for(Iterator<NotebookOverviewView>
					iterator = notebookOverview.iterator();
					iterator.hasNext();) {
				NotebookOverviewView notebookOverviewView = iterator.next();
				notebookOverviewView.setTagged(true);
				notebookOverviewView.invalidate();
			}
			gridView.invalidate();
			// enter tag mode and multi mode
			tagMode = true;
			tagTrashShareMoveMode = true;
			// update menu items if they exist
			if(menuItemsSet) {
				// activate tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_active_dark :
						R.drawable.ic_menu_tagger_active);
				tagAllItem.setVisible(true).setEnabled(true);
				tagNoneItem.setVisible(true).setEnabled(true);
				tagInvertItem.setVisible(true).setEnabled(true);
				trashDeleteTaggedItem.setVisible(true).setEnabled(true);
				trashDeleteItem.setVisible(true).setEnabled(true);
				shareShareTaggedItem.setVisible(true).setEnabled(true);
				shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
				shareShareItem.setVisible(true).setEnabled(true);
				copyTaggedToClipboardItem.setVisible(true).setEnabled(true);
				exportTaggedToPDFItem.setVisible(true).setEnabled(true);
				exportTaggedToEvernoteItem.setVisible(
						displayExportTaggedToEvernoteItem).setEnabled(
								displayExportTaggedToEvernoteItem);
			}
		} else {
			// exit tag mode, trash mode, and share mode if no items exist
			tagMode = false;
			tagTrashShareMoveMode = false;
			trashMode = false;
			shareMode = false;
			// update menu items if they exist
			if(menuItemsSet) {
				// disable tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_light_dark :
						R.drawable.ic_menu_tagger_light).
						setEnabled(false);
				// disable trash item
				trashItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_trash_light_dark :
						R.drawable.ic_menu_trash_light).
						setEnabled(false);
				// disable share item
				shareItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_share_light_dark :
						R.drawable.ic_menu_share_light).
						setEnabled(false);
			}
		}
	}
		
  private void untagAllViews() {
	// Clears every tag and ends tag and multi mode, hiding all tagged-page items. Trash and share
	// flags are left alone, because the callers that enter another mode set them themselves. With
	// no pages, all modes end and the mode items are disabled.
	if (notebookOverview.size() > 0) {
	  for (final NotebookOverviewView notebookOverviewView : notebookOverview) {
		notebookOverviewView.setTagged(false);
		notebookOverviewView.invalidate();
	  }
	  gridView.invalidate();
	  tagMode = false;
	  tagTrashShareMoveMode = false;
	  if (menuItemsSet) {
		tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger));
		tagAllItem.setVisible(false).setEnabled(false);
		tagNoneItem.setVisible(false).setEnabled(false);
		tagInvertItem.setVisible(false).setEnabled(false);
		trashDeleteTaggedItem.setVisible(false).setEnabled(false);
		trashDeleteItem.setVisible(false).setEnabled(false);
		shareShareTaggedItem.setVisible(false).setEnabled(false);
		shareShareTaggedPDFItem.setVisible(false).setEnabled(false);
		shareShareItem.setVisible(false).setEnabled(false);
		copyTaggedToClipboardItem.setVisible(false).setEnabled(false);
		exportTaggedToPDFItem.setVisible(false).setEnabled(false);
		exportTaggedToEvernoteItem.setVisible(false).setEnabled(false);
	  }
	} else {
	  tagMode = false;
	  tagTrashShareMoveMode = false;
	  trashMode = false;
	  shareMode = false;
	  if (menuItemsSet) {
		tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_light_dark : R.drawable.ic_menu_tagger_light)).setEnabled(false);
		trashItem.setIcon((useDarkTheme ? R.drawable.ic_menu_trash_light_dark : R.drawable.ic_menu_trash_light)).setEnabled(false);
		shareItem.setIcon((useDarkTheme ? R.drawable.ic_menu_share_light_dark : R.drawable.ic_menu_share_light)).setEnabled(false);
	  }
	}
  }
  
  private void invertViews() {
	boolean tagged;
	// Flips every tag and records whether any view ended up tagged. Three pages with only page 2
	// tagged become pages 1 and 3 tagged, so tag and multi mode stay on; inverting a fully tagged
	// set leaves no tags and ends both modes.
	if (notebookOverview.size() > 0) {
	  tagged = false;
	  for (final NotebookOverviewView notebookOverviewView : notebookOverview) {
		final boolean newTagged = !notebookOverviewView.isTagged();
		notebookOverviewView.setTagged(newTagged);
		notebookOverviewView.invalidate();
		tagged = (tagged | newTagged);
	  }
	  gridView.invalidate();
	  if (tagged) {
		tagMode = true;
		tagTrashShareMoveMode = true;
		if (menuItemsSet) {
		  tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_active_dark : R.drawable.ic_menu_tagger_active));
		  tagAllItem.setVisible(true).setEnabled(true);
		  tagNoneItem.setVisible(true).setEnabled(true);
		  tagInvertItem.setVisible(true).setEnabled(true);
		  trashDeleteTaggedItem.setVisible(true).setEnabled(true);
		  trashDeleteItem.setVisible(true).setEnabled(true);
		  shareShareTaggedItem.setVisible(true).setEnabled(true);
		  shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
		  shareShareItem.setVisible(true).setEnabled(true);
		  copyTaggedToClipboardItem.setVisible(true).setEnabled(true);
		  exportTaggedToPDFItem.setVisible(true).setEnabled(true);
		  exportTaggedToEvernoteItem.setVisible(displayExportTaggedToEvernoteItem).setEnabled(displayExportTaggedToEvernoteItem);
		}
	  } else {
		tagMode = false;
		tagTrashShareMoveMode = false;
		if (menuItemsSet) {
		  tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger));
		  tagAllItem.setVisible(false).setEnabled(false);
		  tagNoneItem.setVisible(false).setEnabled(false);
		  tagInvertItem.setVisible(false).setEnabled(false);
		  trashDeleteTaggedItem.setVisible(false).setEnabled(false);
		  trashDeleteItem.setVisible(false).setEnabled(false);
		  shareShareTaggedItem.setVisible(false).setEnabled(false);
		  shareShareTaggedPDFItem.setVisible(false).setEnabled(false);
		  shareShareItem.setVisible(false).setEnabled(false);
		  copyTaggedToClipboardItem.setVisible(false).setEnabled(false);
		  exportTaggedToPDFItem.setVisible(false).setEnabled(false);
		  exportTaggedToEvernoteItem.setVisible(false).setEnabled(false);
		}
	  }
	} else {
	  tagMode = false;
	  tagTrashShareMoveMode = false;
	  trashMode = false;
	  shareMode = false;
	  if (menuItemsSet) {
		tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_light_dark : R.drawable.ic_menu_tagger_light)).setEnabled(false);
		trashItem.setIcon((useDarkTheme ? R.drawable.ic_menu_trash_light_dark : R.drawable.ic_menu_trash_light)).setEnabled(false);
		shareItem.setIcon((useDarkTheme ? R.drawable.ic_menu_share_light_dark : R.drawable.ic_menu_share_light)).setEnabled(false);
	  }
	}
  }
  
  @SuppressLint("NewApi")
  private void setAppIcon() 
  {
	// Sets the action bar icon to a small picture of the notebook cover, cached in the notebook's
	// icon file. On a cache miss, the cover is drawn at 200 × 280, halved twice with filtering to
	// 50 × 70, then centered in a bitmap of the launcher icon's size at full icon height with
	// 200:280 width. For a 96 × 96 icon the cover spans x 14 to 82. Any failure falls back to the
	// launcher icon.
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	  final Drawable appIcon = getResources().getDrawable(R.drawable.ic_launcher);
	  try {			
		Bitmap appIconBitmap = notebook.readIconImageBitmapFromFile();
					
		if (appIconBitmap == null) {
		  Bitmap viewBitmap, viewBitmapPrime, viewBitmapPrime2;
		  final Paint bitmapFilterDither  = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG); 				
		  final NotebookCoverView notebookCoverView = new NotebookCoverView(this);
		  final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(200, 280);
		  notebookCoverView.setLayoutParams(layoutParams);
		  notebookCoverView.layout(0, 0, 200, 280);
		  notebookCoverView.setNotebook(notebook);
		  // Background and page count are left out, so only the cover ends up in the icon.
		  notebookCoverView.doNotDrawBackground();
		  notebookCoverView.doNotDrawNumberOfPages();
		  viewBitmap = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
		  final Canvas viewCanvas = new Canvas(viewBitmap);
		  notebookCoverView.draw(viewCanvas);
		  
		  // Two halving steps instead of one 4× step keep each filtered draw to a 2:1 reduction.
		  viewBitmapPrime = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
		  final Canvas viewCanvasPrime = new Canvas(viewBitmapPrime);
		  Rect sourceRect = new Rect(0, 0, 200, 280);		
		  Rect destinationRect = new Rect(0, 0, 100, 140);
		  viewCanvasPrime.drawBitmap(viewBitmap, sourceRect, destinationRect, bitmapFilterDither);
		  viewBitmap.recycle();	
		  
		  viewBitmapPrime2 = Bitmap.createBitmap(50, 70, Bitmap.Config.ARGB_8888);
		  final Canvas viewCanvasPrime2 = new Canvas(viewBitmapPrime2);
		  sourceRect.set(0, 0, 100, 140);		
		  destinationRect.set(0, 0, 50, 70);
		  viewCanvasPrime2.drawBitmap(viewBitmapPrime, sourceRect, destinationRect, bitmapFilterDither);
		  viewBitmapPrime.recycle();
		  
		  final int w = appIcon.getIntrinsicWidth();
		  final int h = appIcon.getIntrinsicHeight();
		  final int hPrime = h;
		  final int wPrime = (int)((hPrime / 280.0f) * 200.0f);
		  sourceRect.set(0, 0, 50, 70);
		  destinationRect.set((w - wPrime) / 2, (h - hPrime) / 2, w - (w - wPrime) / 2, h - (h - hPrime) / 2);
					
		  appIconBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		  final Canvas appIconCanvas = new Canvas(appIconBitmap);
		  appIconCanvas.drawBitmap(viewBitmapPrime2, sourceRect, destinationRect, bitmapFilterDither);
		  viewBitmapPrime2.recycle();
	  		  
		  // Written back so later calls find the icon in the file and skip the drawing.
		  notebook.writeIconImageBitmapToFile(appIconBitmap);
		}
					
		final BitmapDrawable appIconDrawable = new BitmapDrawable(getResources(), appIconBitmap);
		getActionBar().setIcon(appIconDrawable);
	  } catch (Exception e) { getActionBar().setIcon(appIcon); } 
	    catch (Error e) { getActionBar().setIcon(appIcon); }
	}
  }
  
  /**
   * Sets theme, layout and orientation from the preferences, reads the path and name of the
   * notebook to show, sets the title and creates the grid; the notebook itself is opened in
   * onResume. If the layout cannot be inflated, the activity finishes without writing settings or
   * a pause time stamp.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
	super.onCreate(savedInstanceState);
	writeSettingsOnPause = true;		
	// Read once here. It chooses the dark activity theme, the dialog themes and every dark icon
	// variant used later.
	useDarkTheme = LectureNotesPrefs.getUseDarkTheme(this);		
	// The theme has to be set before setContentView so the inflated views use it.
	if (useDarkTheme) { setTheme(R.style.Theme_Holo_Dark_Black); }	
	
	try {
	  // Dialog size 1 and 2 pick the small layouts; any other value picks the default layout.
	  switch (LectureNotesPrefs.getDialogSize(this)) {	
		case 1:
		  setContentView(R.layout.notebookoverview_small1layout);
		  break;
		case 2:
		  setContentView(R.layout.notebookoverview_small2layout);
		  break;
		default:
		  setContentView(R.layout.notebookoverview_layout);
	  }
	} catch (final InflateException ie) { writePausedTimeStamp = false; writeSettingsOnPause = false; try { Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (Exception ee) { } catch(Error ee) { } finish(); return; }
	  catch (final Exception ee) { writePausedTimeStamp = false; writeSettingsOnPause = false; try { Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (Exception eee) { } catch(Error eee) { } finish(); return; }
	  catch (final Error ee) { writePausedTimeStamp = false; writeSettingsOnPause = false; try { Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (Exception eee) { } catch(Error eee) { } finish(); return; }
		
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
	}
	
	// These are the PATH and NAME keys; the current field values serve as defaults when a key is
	// missing.
	path = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("NotebookOverview:path", path);
	name = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("NotebookOverview:name", name);				
			
	initialTitle = getTitle().toString();
	String title = initialTitle;
	if (LectureNotesPrefs.getHideAppName(this)) { title = title.replace(appNameToHide, ""); }
	// The title is the window title followed by the notebook between the quote strings, with its
	// folder path in front unless that is hidden or empty.
	setTitle(title + getString(R.string.general_leftquote) + ((!LectureNotesPrefs.getHideFolderPath(this)) && (!path.equals("")) ? path + File.separator : "") + name + getString(R.string.general_rightquote));
		
	// Window flags are added here and again in onResume, so a preference changed in between takes
	// effect on return.
	if (LectureNotesPrefs.getKeepScreenOn(this)) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
	if (LectureNotesPrefs.getKeepScreenUnlocked(this)) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); }
		
	// The app icon acts as a home button unless disabled, and only on API 14 or later.
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { getActionBar().setHomeButtonEnabled((!LectureNotesPrefs.getDisableAppIcon(this))); }
		
	createGridView();
		
	// Transparent color, FILL style and CLEAR mode together make drawPaint erase the whole canvas.
	clearColor.setColor(0);
    clearColor.setStyle(Paint.Style.FILL);
    clearColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));	
  }
  
  /**
   * Saves state and frees everything onResume rebuilds. It writes the pause time stamp, asks
   * widgets to refresh, dismisses dialogs, cancels the fill task, recycles the pattern bitmaps,
   * destroys the script canvas, waits for a running add, delete or move, saves modes and tags, and
   * drops the notebook. Each wait is bounded to about two seconds.
   */
  @Override
  protected void onPause() {
	super.onPause();
	// The current time, or 0 when the screen is being left deliberately.
	getSharedPreferences("LectureNotes", MODE_PRIVATE).edit()
	    .putLong("NotebookOverview:paused", (writePausedTimeStamp ? System.currentTimeMillis() : 0L))
	        .commit();
	// The broadcast carries the notebook name; it is skipped when the preference says there are no
	// launcher shortcuts or widgets.
	if ((!getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("LectureNotes:noLauncherShortcutsOrWidgets", false)) && (notebook != null)) {
	  try { final Intent intent = new Intent("com.cydario.lecturenotes.action.FORCE_WIDGET_UPDATE"); intent.putExtra("NOTEBOOK", notebook.getName()); sendBroadcast(intent); } catch (Exception e) { } catch(Error e) { }
	}
	if (alertDialogShown != null) { try { alertDialogShown.dismiss(); } catch (Exception e) { } catch(Error e) { } alertDialogShown = null; }
	// The fill task reads the views and the notebook, so it is cancelled and given up to 200 × 10
	// ms to stop before they are released.
	if ((fillNotebookOverview != null) && (fillNotebookOverviewRunning)) {
	  fillNotebookOverview.cancel(true);
	  int count = 200; while (fillNotebookOverviewRunning && (--count >= 0)) { try { Thread.sleep(10); } catch (InterruptedException e) { } }
	  fillNotebookOverview = null;
	}
	if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception e) { } catch(Error e) { } progressDialog = null; }				
	// Both pattern bitmaps are recycled; views that still refer to the scaled one are cleared in
	// the loop further down.
	try { if (imageBitmap != null) { if (!imageBitmap.isRecycled()) { imageBitmap.recycle(); } imageBitmap = null; } } catch (Exception e) { } catch(Error e) { }
	try { if (scaledImageBitmap != null) { if (!scaledImageBitmap.isRecycled()) { scaledImageBitmap.recycle(); } scaledImageBitmap = null; } } catch (Exception e) { } catch(Error e) { }
	try { 
	  if (customPaper != null) { 
		// Drawing is aborted, given 200 ms to stop, and then the canvas is destroyed under the
		// same key.
		customPaper.abortDrawing(javaScriptCanvasKey); 
		try { Thread.sleep(200); } catch (InterruptedException e3) { }
		customPaper.destroy(javaScriptCanvasKey); 					
		customPaper = null; 
	  } 
	} catch (Exception e) { } catch(Error e) { }
			
	// A running add, delete or move uses notebook, which is set to null at the end, so pausing
	// waits up to about two seconds for it.
	int count = 200; while (addDeleteOrMoveRunning && (--count >= 0)) { try { Thread.sleep(10); } catch (InterruptedException e) { } }
			
	// onResume restores these three modes.
	if (writeSettingsOnPause) {
	  getSharedPreferences("LectureNotes", MODE_PRIVATE).edit()
		  .putBoolean("NotebookOverview:tagMode", tagMode)
		  .putBoolean("NotebookOverview:trashMode", trashMode)
		  .putBoolean("NotebookOverview:shareMode", shareMode).commit();
	}
	
	// The tag set is rebuilt from the views as the saved copy that onResume restores. Exceptions
	// from a list shorter than the page count are swallowed.
	taggedPageSet.clear();
	try {
	if (notebookOverview.size() > 0) {
	  for (int pageIndex = 1; pageIndex <= notebook.getNumberOfPages(); ++pageIndex) {
		final NotebookOverviewView notebookOverviewView = notebookOverview.get(pageIndex - 1);
		if (notebookOverviewView.isTagged()) { taggedPageSet.add(Integer.toString(pageIndex)); }
		// The scaled image was recycled above, so each view drops its reference;
		// createNotebookOverview's unforced path then sees null and attaches a fresh copy.
		notebookOverviewView.setImageBitmap(null);
	  }
	}
	} catch (Exception e) { } catch(Error e) { }
	if (writeSettingsOnPause) { 
	  getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putStringSet("NotebookOverview:taggedPageSet", taggedPageSet).commit();
	}
	// From here until onResume reopens it, handlers find notebook null and skip their work.
	try { notebook = null; } catch (Exception e) { } catch(Error e) { }
  }
	
  /**
   * The popup menu is dismissed and shown again to re-anchor it after a configuration change.
   * Dismissing runs its listener, which clears popupMenuShown, so the reference is kept in a local
   * and written back.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	if (popupMenuShown != null) { try { PopupMenu popupMenu = popupMenuShown; popupMenuShown.dismiss(); popupMenuShown = popupMenu; popupMenu.show(); } catch (Exception e) { popupMenuShown = null; } catch(Error e) { popupMenuShown = null; } }
  }

				
	/**
	 * Restores the modes, reopens the notebook and rebuilds everything that depends on it, then
	 * shows a pending hint and continues a pending PDF import. The notebook counts as opened only
	 * if both paper dimensions are non-zero.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Modes saved by onPause; false when they were never saved.
		tagMode = getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("NotebookOverview:tagMode", false);
		trashMode = getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("NotebookOverview:trashMode", false);
		shareMode = getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("NotebookOverview:shareMode", false);

		// Orientation
		int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		// Portrait to ReverseLandscape request a fixed orientation. Unspecified gives -1, the
		// unspecified orientation.
		switch (LectureNotesPrefs.getAppDisplayOrientation(this)) {
			case Portrait:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Landscape:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case ReversePortrait:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case ReverseLandscape:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
		}
		this.setRequestedOrientation(requestedOrientation);

		// Open Notebook
		notebook = new Notebook(this, path, name);
		// Success means both paper dimensions are non-zero; otherwise the else branch at the end
		// finishes the activity.
		if (notebook != null && notebook.getPaperWidth() != 0 && notebook.getPaperHeight() != 0) {
			// Succeeded opening notebook
			String titleName = initialTitle;
			if (LectureNotesPrefs.getHideAppName(this))
				titleName = titleName.replace(appNameToHide, "");    // Em dash
			setTitle(titleName + getString(R.string.general_leftquote) + (LectureNotesPrefs.getHideFolderPath(this) || path.equals("") ? "" : path + File.separator) + name + getString(R.string.general_rightquote));

			// The icon is read from the cache stored with the notebook, or drawn once and then
			// cached.
			setAppIcon();

			if (LectureNotesPrefs.getKeepScreenOn(this))
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (LectureNotesPrefs.getKeepScreenUnlocked(this))
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			if (Build.VERSION.SDK_INT >= 14)
				getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));

			// Copied into a new set because the set returned by getStringSet must not be modified,
			// and taggedPageSet is cleared and refilled elsewhere.
			taggedPageSet = new HashSet<String>(getSharedPreferences("LectureNotes", MODE_PRIVATE).getStringSet("NotebookOverview:taggedPageSet", new HashSet<String>()));
			// Multi mode is on whenever tags were restored; the views receive those tags when
			// createNotebookOverview rebuilds them.
			tagTrashShareMoveMode = (taggedPageSet.size() > 0);

			// Each check below decides whether an item is offered: replay and video replay in the
			// app popup, PDF import and the tagged-page Evernote export in the options menu.
			Intent notebookReplayIntent = new Intent(ACTION_LECTURERECORDINGS_RECORD_AUDIO);
			notebookReplayIntent.setDataAndType(null, MIME_AUDIO);
			if (getPackageManager().resolveService(notebookReplayIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				displayNotebookReplayItem = true;
			}
			else {
				displayNotebookReplayItem = false;
			}
			Intent notebookVideoReplayIntent = new Intent(ACTION_LECTUREVIDEOS_RECORD_VIDEO);
			if (Build.VERSION.SDK_INT >= 16 && getPackageManager().resolveService(notebookVideoReplayIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				displayNotebookVideoReplayItem = true;
			}
			else {
				displayNotebookVideoReplayItem = false;
			}
			Intent importPDFAsPagesIntent = new Intent(ACTION_PDFVIEW_COUNT_PAGES);
			importPDFAsPagesIntent.setDataAndType(null, MIME_PDF);
			if (getPackageManager().resolveActivity(importPDFAsPagesIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				displayImportPDFAsPagesItem = true;
			}
			else {
				displayImportPDFAsPagesItem = false;
			}
			Intent exportToEvernoteIntent = new Intent(ACTION_EVERNOTE_NEW_NOTE);
			if (getPackageManager().resolveActivity(exportToEvernoteIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				displayExportTaggedToEvernoteItem = true;
			}
			else {
				displayExportTaggedToEvernoteItem = false;
			}

			// If the menu already exists, the import item is updated now; otherwise
			// onCreateOptionsMenu applies the flag later.
			if (menuItemsSet) {
				importPDFAsPagesItem.setVisible(displayImportPDFAsPagesItem).setEnabled(displayImportPDFAsPagesItem);
			}

			int paperWidth = notebook.getPaperWidth();
			int paperHeight = notebook.getPaperHeight();
			pageFormat = getString(R.string.general_page_number);
			showPageInPattern = LectureNotesPrefs.getShowPageInPattern(this);
			Notebook.PaperPattern paperPattern = notebook.getPaperPattern();
			// The image pattern is copied into a paper-size bitmap. An image of the same size is
			// drawn without filtering, any other size is scaled with filtering. Without an image
			// file the bitmap is dropped and no image pattern is shown.
			if (paperPattern == Notebook.PaperPattern.Image) {
				try {
					imageBitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError oome) {
					Toast.makeText(this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
				}
				if (imageBitmap != null) {
					Canvas imageBitmapCanvas = new Canvas(imageBitmap);
					Bitmap imageBitmapPrime = notebook.readImageBitmapFromFile();
					if (imageBitmapPrime != null) {
						if (imageBitmap.getWidth() == imageBitmapPrime.getWidth() && imageBitmap.getHeight() == imageBitmapPrime.getHeight()) {
							imageBitmapCanvas.drawBitmap(imageBitmapPrime, null, new Rect(0, 0, paperWidth, paperHeight), null);
						}
						else {
							imageBitmapCanvas.drawBitmap(imageBitmapPrime, null, new Rect(0, 0, paperWidth, paperHeight), bitmapFilterDither);
						}
						imageBitmapPrime.recycle();
					}
					else {
						imageBitmap.recycle();
						imageBitmap = null;
					}
				}
			}
			else if (paperPattern == Notebook.PaperPattern.Custom) {
				// A custom pattern canvas is created only when its script file can be read.
				String code = notebook.readCustomPaperJavaScriptFromFile();
				if (code != null) {
					customPaper = new JavaScriptCanvas(this, javaScriptCanvasKey, code);
				}
			}    // end else if (paperPattern == Notebook.PaperPattern.Custom) {

			// Setup textView
			textView = new TextView(this);
			// Laid out at full paper size so the text wraps, when drawn into a paper-size canvas,
			// where it wraps on the page.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(paperWidth, paperHeight);
			textView.setLayoutParams(params);
			textView.layout(0, 0, paperWidth, paperHeight);
			textView.setHorizontallyScrolling(false); // For auto wrap
			// The notebook's own text settings replace the app-wide preferences when the notebook
			// enables them.
			boolean textLayerNotebookSettings = notebook.getTextLayerSettings();
			float fontSize = (textLayerNotebookSettings ? notebook.getTextLayerFontSize() : LectureNotesPrefs.getTextLayerFontSize(this));
			// Font size scales with the paper height relative to 3528 px: a height of 1764 gives
			// the factor 0.5, so size 40 becomes 20 px.
			float resFactor = paperHeight / 3528.0f;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * resFactor);
			float leftMargin = (textLayerNotebookSettings ? notebook.getTextLayerLeftMargin() : LectureNotesPrefs.getTextLayerLeftMargin(this));
			float topMargin = (textLayerNotebookSettings ? notebook.getTextLayerTopMargin() : LectureNotesPrefs.getTextLayerTopMargin(this));
			float rightMargin = (textLayerNotebookSettings ? notebook.getTextLayerRightMargin() : LectureNotesPrefs.getTextLayerRightMargin(this));
			float bottomMargin = (textLayerNotebookSettings ? notebook.getTextLayerBottomMargin() : LectureNotesPrefs.getTextLayerBottomMargin(this));
			// Margins are fractions of the paper: a left margin of 0.05 on paper 1000 px wide
			// gives 50 px of padding.
			textView.setPadding((int)(leftMargin * paperWidth), (int)(topMargin * paperHeight), (int)(rightMargin * paperWidth), (int)(bottomMargin * paperHeight));
			textView.setTextColor(textLayerNotebookSettings ? notebook.getTextLayerFontColor() : LectureNotesPrefs.getTextLayerFontColor(this));
			Notebook.FontFamily fontFamily = (textLayerNotebookSettings ? notebook.getTextLayerFontFamily() : LectureNotesPrefs.getTextLayerFontFamily(this));
			Typeface typeface;
			switch (fontFamily) {
				case Serif:
					typeface = Typeface.SERIF;
					break;
				case Monospace:
					typeface = Typeface.MONOSPACE;
					break;
				default:
					typeface = Typeface.SANS_SERIF;
					break;
			}
			textViewInitialItalic = false;
			int textViewInitialStyle;
			Notebook.FontStyle fontStyle = (textLayerNotebookSettings ? notebook.getTextLayerFontStyle() : LectureNotesPrefs.getTextLayerFontStyle(this));
			// Italic and bold italic on sans-serif or monospace set textViewInitialItalic and keep
			// the upright style, NORMAL or BOLD. Serif gets the italic typeface style directly.
			switch (fontStyle) {
				case Italic:
					if (typeface.equals(Typeface.SANS_SERIF) || typeface.equals(Typeface.MONOSPACE)) {
						textViewInitialStyle = Typeface.NORMAL;
						textViewInitialItalic = true;
					}
					else {
						textViewInitialStyle = Typeface.ITALIC;
					}
					break;
				case Bold:
					textViewInitialStyle = Typeface.BOLD;
					break;
				case BoldItalic:
					if (typeface.equals(Typeface.SANS_SERIF) || typeface.equals(Typeface.MONOSPACE)) {
						textViewInitialStyle = Typeface.BOLD;
						textViewInitialItalic = true;
					}
					else {
						textViewInitialStyle = Typeface.BOLD_ITALIC;
					}
					break;
				default:
					textViewInitialStyle = Typeface.NORMAL;
			}
			textView.setTypeface(Typeface.create(typeface, textViewInitialStyle));

			// Check if tile needs to be rendered, and add
			customPaperPictureNeedsToBeWritten.clear();
			// Pages whose custom pattern picture must be written are collected from the widget
			// set, only for the Custom pattern on API 19 or later and only while widgets are in
			// use.
			if (Build.VERSION.SDK_INT >= 19) {
				if (paperPattern == Notebook.PaperPattern.Custom) {
					if (!getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("LectureNotes:noLauncherShortcutsOrWidgets", false)) {
						int nrOfPages = notebook.getNumberOfPages();
						boolean displayPageInFocusInWidget = LectureNotesPrefs.getDisplayPageInFocusInWidget(NotebookOverviewActivity.this);
						Set<String> widgetSet = LectureNotes.getWidgetSet(NotebookOverviewActivity.this);
						Iterator<String> iterator = widgetSet.iterator();
						while (iterator.hasNext()) {
							String appWidgetIdNameAndPage = iterator.next();
							// Each entry is split at its first and last separator: the part
							// between them is the notebook name, the part after the last one is
							// PAGE-IN-FOCUS or a page UUID. "7/Math/PAGE-IN-FOCUS" yields the name
							// Math and PAGE-IN-FOCUS.
							int firstIndex = appWidgetIdNameAndPage.indexOf(File.separator);
							int lastIndex = appWidgetIdNameAndPage.lastIndexOf(File.separator);
							String notebookNameFromIteration = appWidgetIdNameAndPage.substring(firstIndex + 1, lastIndex);
							String pageNumberOrUUIDFromIteration = appWidgetIdNameAndPage.substring(lastIndex + 1);
							if (notebook.getName().equals(notebookNameFromIteration)) {
								// A page-in-focus widget may show any page, so every page whose
								// picture needs writing is added; a failing check stops the scan.
								if (pageNumberOrUUIDFromIteration.equals("PAGE-IN-FOCUS")) {
									if (displayPageInFocusInWidget) {
										// Check if tile needs to be rendered, and add to Set
										for (int i = 1; i <= nrOfPages; i++) {
											try {
												if (!customPaperPictureNeedsToBeWritten.contains(i) && notebook.customPaperPictureNeedsToBeWritten(i)) {
													customPaperPictureNeedsToBeWritten.add(i);
												}
											} catch (Exception e) {
												break;
											} catch (Error e) {
												break;
											}
										}    // end for (int i = 1; i <= nrOfPages; i++) {
									}    // end if (displayPageInFocusInWidget) {
									continue;
								}
								try {
									// An entry that is not a valid UUID throws, and the catch
									// below skips it.
									UUID pageUUID = UUID.fromString(pageNumberOrUUIDFromIteration);
									if (nrOfPages >= 1) {
										// Linear search for the page with this UUID; when none
										// matches, i ends above nrOfPages and nothing is added.
										int i = 1;
										UUID pageUUIDPrime = notebook.getUUID(i);
										while ((i <= nrOfPages) && (pageUUIDPrime == null || !pageUUIDPrime.equals(pageUUID))) {
											i++;
											pageUUIDPrime = notebook.getUUID(i);
										}
										if (i <= nrOfPages) {
											// Check if tile needs to be rendered, and add to Set
											if (!customPaperPictureNeedsToBeWritten.contains(i) && notebook.customPaperPictureNeedsToBeWritten(i)) {
												customPaperPictureNeedsToBeWritten.add(i);
											}
										}    // end if (i <= nrOfPages) {
									}    // end if (nrOfPages >= 1) {
								} catch (Exception e) {
								} catch (Error e) {
								}
							}    // end if (notebook.getName().equals(notebookNameFromIteration)) {
						}    // end while (iterator.hasNext()) {
					}    // end if (!getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("LectureNotes:noLauncherShortcutsOrWidgets", false)) {
				}    // end if (paperPattern == Notebook.PaperPattern.Custom) {
			}

			// Create overview, enforced if pages were added or thumbnails need an update
			createNotebookOverview((notebook.getNumberOfPages() > notebookOverview.size()) || notebook.thumbnailsNeedUpdate());

			// Hints
			if (displayHint) {
				// Each hint is shown once: its marker key is stored when the user presses OK.
				if (!getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("NotebookOverview:" + hintMarker[hintNumber], false)) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, (useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));
					alertDialogBuilder.setMessage(getString(hintStringId[hintNumber])).setCancelable(false)
							.setPositiveButton(getString(R.string.general_OK),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											alertDialogShown = null;
											getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putBoolean("NotebookOverview:" + hintMarker[hintNumber], true).commit();
										}
									});
					final AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.setTitle(getString(R.string.general_hint));
					alertDialogShown = alertDialog;
					try {
						alertDialog.show();
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			}
			// Reset whether or not the hint was shown.
			displayHint = false;

			// Import PDF as pages
			if (getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("NotebookOverview:PDFImport", false)) {
				// The import flag is cleared first, so the import starts only once even if the
				// activity resumes again.
				getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putBoolean("NotebookOverview:PDFImport", false).commit();
				// While another dialog is showing, the import is dropped with a cancel toast.
				if (alertDialogShown == null) {
					String uriString = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("NotebookOverview:PDFUri", "");
					if (!uriString.equals("")) {
						Uri uri = Uri.parse(uriString);
						File file = null;
						if (uri != null) {
							// Only local files are accepted: the decoded URI path must name an
							// existing file.
							file = new File(Uri.decode(uri.getEncodedPath()));
						}
						if (file == null || !file.exists()) {
							// Works only for local files
							Toast.makeText(this, getString(R.string.general_pdfview_local_file_toast), Toast.LENGTH_SHORT).show();
						}
						else {
							// A notebook with several layers and the minimum-layers preference at
							// 1 asks for the target layer first. The choice is stored as both
							// target and work layer.
							if (LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(this) == 1 && notebook != null && notebook.getNumberOfLayers() > 1) {
								// Ask for layer
								class ImportPDFAsPagesChooseLayerDialog {
									/**
									 * Layer radio buttons, set when the dialog view is inflated;
									 * the third becomes visible only when the notebook has more
									 * than two layers.
									 */
									private RadioButton layer1 = null;
									private RadioButton layer2 = null;
									private RadioButton layer3 = null;

									public ImportPDFAsPagesChooseLayerDialog(String uriString) {
										final String pdfUriString = uriString;
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, (useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));
										alertDialogBuilder.setCancelable(true)
												.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														alertDialogShown = null;
														// Any choice other than layer 1 or 2 means layer 3.
														int targetLayer = 1;
														if (layer1.isChecked()) {
															targetLayer = 1;
														}
														else if (layer2.isChecked()) {
															targetLayer = 2;
														}
														else {
															targetLayer = 3;
														}
														getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", 1).putInt("NotebookImportPDF:targetLayer", targetLayer).putInt("NotebookImportPDF:workLayer", targetLayer).commit();
														Intent pdfviewIntent = new Intent(ACTION_PDFVIEW_COUNT_PAGES);
														pdfviewIntent.setDataAndType(Uri.parse(pdfUriString), MIME_PDF);
														pdfviewIntent.putExtra(EXTRA_PDFVIEW_DISPLAY_ORIENTATION, LectureNotesPrefs.getAppDisplayOrientationNumerical(NotebookOverviewActivity.this));
														try {
															startActivityForResult(pdfviewIntent, countPDFPagesActivity);
														} catch (ActivityNotFoundException anfe) {
															Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
														} catch (SecurityException se) {
															Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
														} catch (Exception e) {
															Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
														} catch (Error e) {
															Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
														}
													}
												})
												.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														alertDialogShown = null;
													}
												})
												.setOnCancelListener(new DialogInterface.OnCancelListener() {
													public void onCancel(DialogInterface dialog) {
														alertDialogShown = null;
													}
												});
										final AlertDialog alertDialog = alertDialogBuilder.create();
										alertDialog.setTitle(getString(R.string.notebookoverview_notebook_has_multiple_layers));
										try {
											LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
											View pageView = null;
											switch(LectureNotesPrefs.getDialogSize(NotebookOverviewActivity.this)) {
												case 1:
													pageView = inflater.inflate(R.layout.importpdfaspageschooselayer_small1layout, null);
													break;
												case 2:
													pageView = inflater.inflate(R.layout.importpdfaspageschooselayer_small2layout, null);
													break;
												default:
													pageView = inflater.inflate(R.layout.importpdfaspageschooselayer_layout, null);
											}
											layer1 = (RadioButton)pageView.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_1);
											layer2 = (RadioButton)pageView.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_2);
											layer3 = (RadioButton)pageView.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_3);
											if (notebook.getNumberOfLayers() > 2) {
												layer3.setVisibility(View.VISIBLE);
											}
											layer1.setChecked(true);
											alertDialog.setView(pageView);
											alertDialogShown = alertDialog;
										} catch (InflateException ie) {
											try {
												Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
											} catch (Exception e) {
											} catch (Error e) {
											}
											return;
										} catch (Exception e) {
											try {
												Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
											} catch (Exception ex) {
											} catch (Error ex) {
											}
											return;
										} catch (Error e) {
											try {
												Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
											} catch (Exception ex) {
											} catch (Error ex) {
											}
											return;
										}
										try {
											alertDialog.show();
										} catch (Exception e) {
										} catch (Error e) {
										}
									}    // public ImportPDFAsPagesChooseLayerDialog(String uriString) {
								}    // class ImportPDFAsPagesChooseLayerDialog {
								// Launch
								new ImportPDFAsPagesChooseLayerDialog(uriString);
							}
							else {
								// Otherwise the preferences decide: with a minimum above 1 the
								// configured target and work layers are passed on, else layer 1
								// for both.
								if (LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(this) > 1) {
									getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(this)).putInt("NotebookImportPDF:targetLayer", LectureNotesPrefs.getImportMultiplePagesPDFTargetLayer(this)).putInt("NotebookImportPDF:workLayer", LectureNotesPrefs.getImportMultiplePagesPDFWorkLayer(this)).commit();
								}
								else {
									getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", 1).putInt("NotebookImportPDF:targetLayer", 1).putInt("NotebookImportPDF:workLayer", 1).commit();
								}
								Intent pdfviewIntent = new Intent(ACTION_PDFVIEW_COUNT_PAGES);
								pdfviewIntent.setDataAndType(Uri.parse(uriString), MIME_PDF);
								pdfviewIntent.putExtra(EXTRA_PDFVIEW_DISPLAY_ORIENTATION, LectureNotesPrefs.getAppDisplayOrientationNumerical(this));
								try {
									startActivityForResult(pdfviewIntent, countPDFPagesActivity);
								} catch (ActivityNotFoundException anfe) {
									Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
								} catch (SecurityException se) {
									Toast.makeText(this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
								} catch (Error e) {
									Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
				else {
					Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
				}
			}    // end if (getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("NotebookOverview:PDFImport", false)) {

			writePausedTimeStamp = true;
		}
		else {
			Toast.makeText(this, getString(R.string.general_cannot_open_notebook_toast), Toast.LENGTH_LONG).show();
			writePausedTimeStamp = false;
			writeSettingsOnPause = false;
			finish();
		}
	}    // protected void onResume() {

    /**
     * Continues the import and export chains. A PDF import goes file chosen, page count, page-set
     * choice, rendering, import activity; an image set goes straight to its import activity.
     * Export results open a share or view chooser for the file path that the export activity left
     * in the preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A chosen image-set ZIP; an empty notebook name cancels with a toast.
            case selectImageZIPActivity:
                // result from import selected image set as pages
                if (resultCode == RESULT_OK) {
                    Uri selectedImageZIPUri = (data != null) ? data.getData() : null;
                    if ((selectedImageZIPUri != null) && (!name.equals(""))) {
                        // file "content://" URI may need to be changed to a "file://" URI
                        try {
                            // A content URI is replaced by a file URI when the media DATA column
                            // names an existing file; on any failure the original URI is kept.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(selectedImageZIPUri, filePathColumn, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    if (columnIndex != -1) {
                                        String filePath = cursor.getString(columnIndex);
                                        if (filePath != null) {
                                            File imageZIPFile = new File(filePath);
                                            if ((imageZIPFile != null) && (imageZIPFile.exists()))
                                                selectedImageZIPUri = Uri.fromFile(imageZIPFile);
                                        }
                                    }
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            ;
                        } catch (Error e) {
                            ;
                        }

                        // set preferences
                        SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                        // The import activity reads source, target notebook and clipboard flag
                        // from these keys; the layer was stored when the import was chosen.
                        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                        sharedPrefEditor.putBoolean("NotebookImportImageZIP:clipboard", false);  // not importing image set from clipboard
                        sharedPrefEditor.putString("NotebookImportImageZIP:path", path);
                        sharedPrefEditor.putString("NotebookImportImageZIP:name", name);
                        sharedPrefEditor.putString("NotebookImportImageZIP:uri", selectedImageZIPUri.toString());
                        sharedPrefEditor.commit();

                        // start NotebookImportImageZIPActivity
                        try {
                            Intent notebookImportImageZIPIntent = new Intent(this, NotebookImportImageZIPActivity.class);
                            // The result returns under importImageZIPOrPDFActivity.
                            startActivityForResult(notebookImportImageZIPIntent, importImageZIPOrPDFActivity);
                        } catch (Exception e) {
                            Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
                        } catch (Error e) {
                            Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
                        }

                    } else
                        Toast.makeText(this, getString(R.string.notebookoverview_import_image_set_as_pages_cancel_toast), Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.notebookoverview_import_image_set_as_pages_cancel_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            // A chosen PDF is resolved to a local file, and then its page count is requested.
            case selectPDFActivity:
                // result from import PDF
                if (resultCode == RESULT_OK) {
                    Uri selectedPDFUri = (data != null) ? data.getData() : null;
                    if (selectedPDFUri != null) {
                        // file "content://" URI may need to be changed to a "file://" URI
                        try {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(selectedPDFUri, filePathColumn, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    if (columnIndex != -1) {
                                        String filePath = cursor.getString(columnIndex);
                                        if (filePath != null) {
                                            File pdfFile = new File(filePath);
                                            if ((pdfFile != null) && (pdfFile.exists()))
                                                selectedPDFUri = Uri.fromFile(pdfFile);
                                        }
                                    }
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            ;
                        } catch (Error e) {
                            ;
                        }

                        // check for file:// path
                        String pdfPath = Uri.decode(selectedPDFUri.getEncodedPath());
                        // If the decoded path is not an existing file, known provider prefixes are
                        // mapped to a file path: "/document/primary:Download/a.pdf" becomes
                        // "<external storage>/Download/a.pdf", and a "/mimetype/" prefix is
                        // removed. Only the first matching prefix is tried.
                        File pdfFile = new File(pdfPath);
                        if ((pdfFile == null) || (!pdfFile.exists())) {
                            File externalStorageDirectory = Environment.getExternalStorageDirectory();
                            if (externalStorageDirectory != null) {
                                // some URIs may exist some custom URIs for mapping, i.e. we can try to get the true standard Uri here
                                String[][] specialContentProvider = new String[][]
                                        {
                                                // e.g. URI:///document/primary:<RELATIVESDCARDPATH> should be mapped to <EXTERNALSTORAGE>/<RELATIVESDCARDPATH>
                                                {"/document/primary:", externalStorageDirectory.getAbsolutePath() + File.separator},
                                                {"/mimetype/", ""}
                                        };
                                boolean found = false;
                                for (int i = 0; (!found) && (i < specialContentProvider.length); i++) {
                                    if (pdfPath.startsWith(specialContentProvider[i][0])) {
                                        pdfPath = specialContentProvider[i][1] + pdfPath.substring(specialContentProvider[i][0].length());
                                        pdfFile = new File(pdfPath);
                                        if ((pdfFile != null) && (pdfFile.exists())) {
                                            selectedPDFUri = Uri.fromFile(pdfFile);
                                            pdfPath = Uri.decode(selectedPDFUri.getEncodedPath());
                                            pdfFile = new File(pdfPath);
                                        }
                                        found = true;
                                    }
                                }
                            }
                        }
                        // A file that still does not exist is rejected as not local.
                        if ((pdfFile != null) && (pdfFile.exists())) {
                            // invoke PDF View to count number of pages
                            Intent countPagesIntent = new Intent(ACTION_PDFVIEW_COUNT_PAGES);
                            countPagesIntent.setDataAndType(selectedPDFUri, MIME_PDF);
                            countPagesIntent.putExtra(EXTRA_PDFVIEW_DISPLAY_ORIENTATION, LectureNotesPrefs.getAppDisplayOrientationNumerical(this));
                            try {
                                startActivityForResult(countPagesIntent, countPDFPagesActivity);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                            } catch (SecurityException e) {
                                Toast.makeText(this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                            } catch (Error e) {
                                Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(this, getString(R.string.general_pdfview_local_file_toast), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            // Page count result: more than one page opens the page-set dialog, exactly one page is
            // rendered at once, and zero pages or missing data show a problem toast.
            case countPDFPagesActivity:
                // result from PDF View count number of pages intent
                if (resultCode == RESULT_OK) {
                    Uri selectedPDFUri = (data != null) ? data.getData() : null;
                    if (selectedPDFUri != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            final int numberOfPDFPages = (data != null) ? bundle.getInt(EXTRA_PDFVIEW_RESULT) : 0;
                            if (numberOfPDFPages > 0) {
                                if (numberOfPDFPages > 1) {
                                    // multiple pages PDF
                                    // show choose page set dialog
                                    class ChoosePageSetDialog {
                                        /**
                                         * Parses the subset field on every edit, for example
                                         * "5-3,8" with 10 pages gives {3, 4, 5, 8}. Only digits,
                                         * commas and dashes are allowed, and each part must be a
                                         * page or range within 1..numberOfPDFPages; any invalid
                                         * part empties the set. The radio buttons follow: subset
                                         * when the set is a non-empty part smaller than all pages,
                                         * otherwise all.
                                         */
                                        final private TextWatcher subsetValueTextWatcher = new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                ;
                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                ;
                                            }

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                String subset = s.toString();
                                                pageSubset.clear();
                                                int i;
                                                boolean invalid = false;   // invalid flag
                                                // check for invalid characters
                                                if (subset.replaceAll("[0-9,-]", "").length() != 0)
                                                    invalid = true;
                                                if (!invalid) {
                                                    i = subset.indexOf(",");
                                                    String subString;
                                                    // Splits at each comma; the part after the last
                                                    // comma is handled after the loop.
                                                    while ((invalid == false) && (i != -1)) {
                                                        subString = subset.substring(0, i);
                                                        subset = subset.substring(i + 1);
                                                        if (!handleString(subString))
                                                            invalid = true;
                                                        i = subset.indexOf(",");
                                                    }
                                                    if (invalid == false) {
                                                        if (!handleString(subset))
                                                            invalid = true;
                                                    }
                                                }
                                                if (invalid) {
                                                    pageSubset.clear();
                                                    all.setChecked(true);
                                                    subset_button.setChecked(false);
                                                } else if ((pageSubset.size() == 0) || (pageSubset.size() == numberOfPDFPages)) {
                                                    all.setChecked(true);
                                                    subset_button.setChecked(false);
                                                } else {
                                                    all.setChecked(false);
                                                    subset_button.setChecked(true);
                                                }
                                            }

                                            // return true for success, false for error
                                            private boolean handleString(String subString) {
                                                // A part with a dash is a range in either order;
                                                // only the first dash splits, so "1-2-3" fails to
                                                // parse. An empty part, as in "3,,5" or an empty
                                                // field, also fails.
                                                boolean success = true;
                                                int j = subString.indexOf("-");
                                                if (j != -1) {
                                                    String subString1 = subString.substring(0, j);
                                                    String subString2 = subString.substring(j + 1);
                                                    try {
                                                        int value1 = Integer.parseInt(subString1);
                                                        int value2 = Integer.parseInt(subString2);
                                                        if ((value1 < 1) || (value1 > numberOfPDFPages) || (value2 < 1) || (value2 > numberOfPDFPages))
                                                            throw new NumberFormatException();
                                                        if (value1 <= value2) {
                                                            for (int k = value1; k <= value2; k++)
                                                                pageSubset.add(k);
                                                        } else {
                                                            for (int k = value2; k <= value1; k++)
                                                                pageSubset.add(k);
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        success = false;
                                                    } catch (Exception e) {
                                                        success = false;
                                                    } catch (Error e) {
                                                        success = false;
                                                    }
                                                } else {
                                                    try {
                                                        int value1 = Integer.parseInt(subString);
                                                        if ((value1 < 1) || (value1 > numberOfPDFPages))
                                                            throw new NumberFormatException();
                                                        pageSubset.add(value1);
                                                    } catch (NumberFormatException e) {
                                                        success = false;
                                                    } catch (Exception e) {
                                                        success = false;
                                                    } catch (Error e) {
                                                        success = false;
                                                    }
                                                }
                                                return success;
                                            }
                                        };
                                        TextView text;
                                        RadioButton all;
                                        RadioButton subset_button;
                                        EditText subsetValue;
                                        /**
                                         * Chosen 1-based page numbers; as a set, repeated pages
                                         * count once.
                                         */
                                        final HashSet<Integer> pageSubset = new HashSet<Integer>();
                                        /**
                                         * Choosing all unchecks subset; choosing subset keeps it
                                         * checked only when the set is non-empty.
                                         */
                                        private final View.OnClickListener onClickListener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                int viewId = view.getId();
                                                switch (viewId) {
                                                    case R.id.notebooksboardnotebookoverview_choosepageset_all:
                                                        subset_button.setChecked(false);
                                                        break;
                                                    case R.id.notebooksboardnotebookoverview_choosepageset_subset:
                                                        if (pageSubset.size() > 0)
                                                            all.setChecked(false);
                                                        else
                                                            subset_button.setChecked(false);
                                                        break;
                                                }
                                            }
                                        };

                                        /**
                                         * Builds and shows the page-set dialog. The initial text
                                         * "1-n" covers every page, so the watcher leaves all
                                         * checked.
                                         */
                                        public ChoosePageSetDialog(final int numberOfPDFPages, final Uri pdfUri) {
                                            // show number of pages in PDF file and let user choose to import all pages or a subset
                                            // AlertDialog Builder
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                            alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            alertDialogShown = null;
                                                            // All pages: the PDF page count and the number of
                                                            // pages to import are both n, and the page set is
                                                            // 1..n.
                                                            if (all.isChecked()) {
                                                                SharedPreferences sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                                                                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                                                sharedPrefEditor.putInt("NotebookImportPDF:numberOfPDFPages", numberOfPDFPages);
                                                                sharedPrefEditor.commit();

                                                                sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                                                                sharedPrefEditor = sharedPref.edit();
                                                                sharedPrefEditor.putInt("NotebookImportPDF:numberOfPages", numberOfPDFPages);
                                                                sharedPrefEditor.commit();

                                                                int[] pageSet = new int[numberOfPDFPages];
                                                                for (int i = 0; i < numberOfPDFPages; i++)
                                                                    pageSet[i] = i + 1;   // PDF page numbers starts at 1

                                                                File pdfPageFile = ExternalStorage.getFile(NotebookOverviewActivity.this, pdfPageFilename);
                                                                if (pdfPageFile != null) {
                                                                    Intent renderPageSetIntent = new Intent(ACTION_PDFVIEW_RENDER_PAGES);
                                                                    renderPageSetIntent.setDataAndType(pdfUri, MIME_PDF);
                                                                    renderPageSetIntent.putExtra(EXTRA_PDFVIEW_DISPLAY_ORIENTATION, LectureNotesPrefs.getAppDisplayOrientationNumerical(NotebookOverviewActivity.this));
                                                                    renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_SET, pageSet);
                                                                    renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_RESOLUTION, LectureNotesPrefs.getImportMultiplePagesPDFResolution(NotebookOverviewActivity.this));
                                                                    // With auto-adjust on, the notebook is reopened and
                                                                    // the render size is the paper size minus the import
                                                                    // margins: paper 1000 px wide with left and right
                                                                    // margins of 0.05 renders 900 px wide.
                                                                    if (LectureNotesPrefs.getImportMultiplePagesPDFResolutionAutoAdjust(NotebookOverviewActivity.this)) {
                                                                        notebook = new Notebook(NotebookOverviewActivity.this, path, name);
                                                                        if (notebook != null) {
                                                                            renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_WIDTH, (int) (notebook.getPaperWidth() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFLeftMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFRightMargin(NotebookOverviewActivity.this))));
                                                                            renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_HEIGHT, (int) (notebook.getPaperHeight() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFTopMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFBottomMargin(NotebookOverviewActivity.this))));
                                                                            renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_AUTO_ROTATE, LectureNotesPrefs.getAutoRotateImportedMultiplePagesPDF(NotebookOverviewActivity.this));
                                                                        }
                                                                    }
                                                                    renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_TRANSLUCENT, LectureNotesPrefs.getImportMultiplePagesPDFTranslucent(NotebookOverviewActivity.this));
                                                                    renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_DESTINATION, pdfPageFile.getAbsolutePath());
                                                                    try {
                                                                        startActivityForResult(renderPageSetIntent, renderPDFPagesActivity);
                                                                    } catch (ActivityNotFoundException e) {
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                    } catch (SecurityException e) {
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
                                                                    } catch (Exception e) {
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                    } catch (Error e) {
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                } else
                                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                // subset_button is checked
                                                                if (pageSubset.size() > 0) {
                                                                    // Subset: the page set is built in ascending order
                                                                    // by scanning 1..n, and the import count is its
                                                                    // size.
                                                                    SharedPreferences sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                                                                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                                                    sharedPrefEditor.putInt("NotebookImportPDF:numberOfPDFPages", numberOfPDFPages);
                                                                    sharedPrefEditor.commit();

                                                                    sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                                                                    sharedPrefEditor = sharedPref.edit();
                                                                    sharedPrefEditor.putInt("NotebookImportPDF:numberOfPages", pageSubset.size());
                                                                    sharedPrefEditor.commit();

                                                                    int[] pageSet = new int[pageSubset.size()];
                                                                    int i = 0;
                                                                    for (int j = 1; j <= numberOfPDFPages; j++) {
                                                                        if (pageSubset.contains(j))
                                                                            pageSet[i++] = j;    // PDF page numbers starts at 1
                                                                    }

                                                                    File pdfPageFile = ExternalStorage.getFile(NotebookOverviewActivity.this, pdfPageFilename);
                                                                    if (pdfPageFile != null) {
                                                                        Intent renderPageSetIntent = new Intent(ACTION_PDFVIEW_RENDER_PAGES);
                                                                        renderPageSetIntent.setDataAndType(pdfUri, MIME_PDF);
                                                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_DISPLAY_ORIENTATION, LectureNotesPrefs.getAppDisplayOrientationNumerical(NotebookOverviewActivity.this));
                                                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_SET, pageSet);
                                                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_RESOLUTION, LectureNotesPrefs.getImportMultiplePagesPDFResolution(NotebookOverviewActivity.this));
                                                                        if (LectureNotesPrefs.getImportMultiplePagesPDFResolutionAutoAdjust(NotebookOverviewActivity.this)) {
                                                                            notebook = new Notebook(NotebookOverviewActivity.this, path, name);
                                                                            if (notebook != null) {
                                                                                renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_WIDTH, (int) (notebook.getPaperWidth() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFLeftMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFRightMargin(NotebookOverviewActivity.this))));
                                                                                renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_HEIGHT, (int) (notebook.getPaperHeight() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFTopMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFBottomMargin(NotebookOverviewActivity.this))));
                                                                                renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_AUTO_ROTATE, LectureNotesPrefs.getAutoRotateImportedMultiplePagesPDF(NotebookOverviewActivity.this));
                                                                            }
                                                                        }
                                                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_TRANSLUCENT, LectureNotesPrefs.getImportMultiplePagesPDFTranslucent(NotebookOverviewActivity.this));
                                                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_DESTINATION, pdfPageFile.getAbsolutePath());
                                                                        try {
                                                                            startActivityForResult(renderPageSetIntent, renderPDFPagesActivity);
                                                                        } catch (ActivityNotFoundException e) {
                                                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                        } catch (SecurityException e) {
                                                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
                                                                        } catch (Exception e) {
                                                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                        } catch (Error e) {
                                                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } else
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    // empty page subset
                                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                    }).setNegativeButton(getString(R.string.general_cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            alertDialogShown = null;
                                                        }
                                                    });
                                            // create alert dialog
                                            AlertDialog alertDialog = alertDialogBuilder.create();
                                            alertDialog.setTitle(getString(R.string.general_choosepageset));
                                            try {
                                                LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                                View choosepageset_layout = null;
                                                switch (LectureNotesPrefs.getDialogSize(NotebookOverviewActivity.this)) {
                                                    case 1:
                                                        choosepageset_layout = li.inflate(R.layout.choosepageset_small1layout, null);
                                                        break;
                                                    case 2:
                                                        choosepageset_layout = li.inflate(R.layout.choosepageset_small2layout, null);
                                                        break;
                                                    default:
                                                        choosepageset_layout = li.inflate(R.layout.choosepageset_layout, null);
                                                        break;
                                                }
                                                text = (TextView) choosepageset_layout.findViewById(R.id.notebooksboardnotebookoverview_choosepageset_text);
                                                text.setText(String.format(Locale.ENGLISH, getString(R.string.general_pdf_contains_pages), numberOfPDFPages));
                                                all = (RadioButton) choosepageset_layout.findViewById(R.id.notebooksboardnotebookoverview_choosepageset_all);
                                                all.setOnClickListener(onClickListener);
                                                subset_button = (RadioButton) choosepageset_layout.findViewById(R.id.notebooksboardnotebookoverview_choosepageset_subset);
                                                subset_button.setOnClickListener(onClickListener);
                                                subsetValue = (EditText) choosepageset_layout.findViewById(R.id.notebooksboardnotebookoverview_choosepageset_subset_value);
                                                // The watcher is added before the initial text is
                                                // set, so it parses "1-n" once.
                                                subsetValue.addTextChangedListener(subsetValueTextWatcher);
                                                all.setChecked(true);
                                                subset_button.setChecked(false);
                                                String initialChooseSet = String.format(Locale.ENGLISH, "1-%d", numberOfPDFPages);
                                                subsetValue.setText(initialChooseSet);
                                                // The cursor is placed after the initial text.
                                                subsetValue.setSelection(initialChooseSet.length());
                                                alertDialog.setView(choosepageset_layout);
                                                try {
                                                    Window alertDialogWindow = alertDialog.getWindow();
                                                    // Keeps the soft keyboard hidden when the dialog
                                                    // opens.
                                                    if (alertDialogWindow != null)
                                                        alertDialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                                } catch (Exception e) {
                                                    ;
                                                } catch (Error e) {
                                                    ;
                                                }
                                                alertDialogShown = alertDialog;
                                            } catch (InflateException ie) {
                                                try {
                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
                                                } catch (Exception ie2) {
                                                    ;
                                                } catch (Error ie2) {
                                                    ;
                                                }
                                                return;
                                            } catch (Exception e) {
                                                try {
                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
                                                } catch (Exception ie2) {
                                                    ;
                                                } catch (Error ie2) {
                                                    ;
                                                }
                                                return;
                                            } catch (Error e) {
                                                try {
                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
                                                } catch (Exception ie2) {
                                                    ;
                                                } catch (Error ie2) {
                                                    ;
                                                }
                                                return;
                                            }
                                            try {
                                                alertDialog.show();
                                            } catch (Exception e) {
                                                ;
                                            } catch (Error e) {
                                                ;
                                            }
                                        }

                                    }
                                    new ChoosePageSetDialog(numberOfPDFPages, selectedPDFUri);
                                } else {
                                    // exactly 1 page, render pages immediately

                                    // set preferences
                                    SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                                    // A one-page PDF skips the dialog and renders page 1 directly
                                    // with the same settings.
                                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                    sharedPrefEditor.putInt("NotebookImportPDF:numberOfPDFPages", 1);
                                    sharedPrefEditor.commit();

                                    sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                                    sharedPrefEditor = sharedPref.edit();
                                    sharedPrefEditor.putInt("NotebookImportPDF:numberOfPages", 1);
                                    sharedPrefEditor.commit();

                                    int[] pageSet = new int[1];
                                    pageSet[0] = 1;    // PDF page numbers start at 1

                                    File pdfPageFile = ExternalStorage.getFile(NotebookOverviewActivity.this, pdfPageFilename);
                                    if (pdfPageFile != null) {
                                        Intent renderPageSetIntent = new Intent(ACTION_PDFVIEW_RENDER_PAGES);
                                        renderPageSetIntent.setDataAndType(selectedPDFUri, MIME_PDF);
                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_DISPLAY_ORIENTATION, LectureNotesPrefs.getAppDisplayOrientationNumerical(NotebookOverviewActivity.this));
                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_SET, pageSet);
                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_RESOLUTION, LectureNotesPrefs.getImportMultiplePagesPDFResolution(NotebookOverviewActivity.this));
                                        if (LectureNotesPrefs.getImportMultiplePagesPDFResolutionAutoAdjust(NotebookOverviewActivity.this)) {
                                            notebook = new Notebook(NotebookOverviewActivity.this, path, name);
                                            if (notebook != null) {
                                                renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_WIDTH, (int) (notebook.getPaperWidth() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFLeftMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFRightMargin(NotebookOverviewActivity.this))));
                                                renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_PAGE_HEIGHT, (int) (notebook.getPaperHeight() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFTopMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFBottomMargin(NotebookOverviewActivity.this))));
                                                renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_AUTO_ROTATE, LectureNotesPrefs.getAutoRotateImportedMultiplePagesPDF(NotebookOverviewActivity.this));
                                            }
                                        }
                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_TRANSLUCENT, LectureNotesPrefs.getImportMultiplePagesPDFTranslucent(NotebookOverviewActivity.this));
                                        renderPageSetIntent.putExtra(EXTRA_PDFVIEW_RENDER_PAGES_DESTINATION, pdfPageFile.getAbsolutePath());
                                        try {
                                            startActivityForResult(renderPageSetIntent, renderPDFPagesActivity);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (SecurityException e) {
                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Error e) {
                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    } else
                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            // Rendering done: the import activity receives the target notebook through
            // preferences.
            case renderPDFPagesActivity:
                // result from PDF View rendering page set intent
                if (resultCode == RESULT_OK) {
                    // set preferences for NotebookImportPDFActivity
                    SharedPreferences sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putString("NotebookImportPDF:path", path);
                    sharedPrefEditor.putString("NotebookImportPDF:name", name);
                    sharedPrefEditor.commit();

                    // start NotebookImportPDFActivity
                    try {
                        Intent notebookImportPDFIntent = new Intent(this, NotebookImportPDFActivity.class);
                        startActivityForResult(notebookImportPDFIntent, importImageZIPOrPDFActivity);
                    } catch (Exception e) {
                        Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
                    } catch (Error e) {
                        Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            // After a successful import the notebook is reopened; a one-layer notebook schedules
            // the hint that onResume shows next.
            case importImageZIPOrPDFActivity:
                // result from import PDF or image set
                if (resultCode == RESULT_OK) {
                    // renew notebook
                    notebook = new Notebook(this, path, name);
                    // display hint
                    if ((notebook != null) && (notebook.getNumberOfLayers() == 1)) {
                        displayHint = true;
                        hintNumber = hintImageOrPDFImportAndOneLayer;
                    }
                }
                break;
            // The ZIP export leaves its file path in preferences. An existing file is offered
            // through ACTION_SEND, or an alert says no app can take it.
            case exportZIPActivity:
                // result from export notebook as ZIP file
                if (resultCode == RESULT_OK) {
                    // startShareIntent
                    SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                    String zipFilePath = sharedPref.getString("NotebookExportZIP:ZIPfile", "");
                    if (!zipFilePath.equals("")) {
                        File zipFile = new File(zipFilePath);
                        if ((zipFile != null) && (zipFile.exists())) {
                            // start share intent
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(MIME_ZIP);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
                            PackageManager packageManager = getPackageManager();
                            List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (resInfos.size() > 0) {
                                try {
                                    startActivity(Intent.createChooser(shareIntent, getString(R.string.general_share_notebook_title)));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(this, getString(R.string.general_share_notebook_abort_toast), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(this, getString(R.string.general_share_notebook_abort_toast), Toast.LENGTH_SHORT).show();
                                } catch (Error e) {
                                    Toast.makeText(this, getString(R.string.general_share_notebook_abort_toast), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // no application seems to be able to handle "Share ZIP file" request, display alert
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                alertDialogBuilder.setMessage(getString(R.string.general_share_notebook_noapp_message)).setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                alertDialogShown = null;
                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.setTitle(getString(R.string.general_share_notebook_noapp_title));
                                alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
                                alertDialogShown = alertDialog;
                                try {
                                    alertDialog.show();
                                } catch (Exception e) {
                                    ;
                                } catch (Error e) {
                                    ;
                                }
                            }
                        }
                    }
                }
                break;
            // After a PDF export, the view preference takes priority over the share preference;
            // each needs a non-empty notebook name and an existing file.
            case exportPDFActivity:
                // result from export notebook as PDF file with view option
                if (resultCode == RESULT_OK) {
                    if (LectureNotesPrefs.getStartViewIntentAfterPDFExport(this)) {
                        if (!name.equals("")) {
                            // startViewIntent
                            SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                            String pdfFilePath = sharedPref.getString("NotebookExportPDF:PDFfile", "");
                            if (!pdfFilePath.equals("")) {
                                File pdfFile = new File(pdfFilePath);
                                if ((pdfFile != null) && (pdfFile.exists())) {
                                    // start view intent
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                    viewIntent.setDataAndType(Uri.fromFile(pdfFile), MIME_PDF);
                                    PackageManager packageManager = getPackageManager();
                                    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (resInfos.size() > 0) {
                                        try {
                                            startActivity(Intent.createChooser(viewIntent, getString(R.string.general_view_exported_pdf_title)));
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(this, getString(R.string.general_view_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Toast.makeText(this, getString(R.string.general_view_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Error e) {
                                            Toast.makeText(this, getString(R.string.general_view_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // no application seems to be able to handle "View PDF" request, display alert
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                        alertDialogBuilder.setMessage(getString(R.string.general_view_pdf_noapp_message)).setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, int id) {
                                                        alertDialogShown = null;
                                                    }
                                                });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.setTitle(getString(R.string.general_view_pdf_noapp_title));
                                        alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
                                        alertDialogShown = alertDialog;
                                        try {
                                            alertDialog.show();
                                        } catch (Exception e) {
                                            ;
                                        } catch (Error e) {
                                            ;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (LectureNotesPrefs.getStartShareIntentAfterPDFExport(this)) {
                        if (!name.equals("")) {
                            // startShareIntent
                            SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                            String pdfFilePath = sharedPref.getString("NotebookExportPDF:PDFfile", "");
                            if ((pdfFilePath != null) && (!pdfFilePath.equals(""))) {
                                File pdfFile = new File(pdfFilePath);
                                if ((pdfFile != null) && (pdfFile.exists())) {
                                    // start share intent
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType(MIME_PDF);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
                                    PackageManager packageManager = getPackageManager();
                                    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (resInfos.size() > 0) {
                                        try {
                                            startActivity(Intent.createChooser(shareIntent, getString(R.string.general_share_exported_pdf_title)));
                                        } catch (ActivityNotFoundException ae) {
                                            Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Exception ae) {
                                            Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Error ae) {
                                            Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // no application seems to be able to handle "Share PDF" request, display alert
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                        alertDialogBuilder.setMessage(getString(R.string.general_share_exported_pdf_noapp_message)).setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, int id) {
                                                        alertDialogShown = null;
                                                    }
                                                });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.setTitle(getString(R.string.general_share_exported_pdf_noapp_title));
                                        alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
                                        alertDialogShown = alertDialog;
                                        try {
                                            alertDialog.show();
                                        } catch (Exception e) {
                                            ;
                                        } catch (Error e) {
                                            ;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Share-only result, reached from the tagged share-as-PDF item.
            case exportSharePDFActivity:
                // result from export notebook as PDF file with share option (only)
                if (resultCode == RESULT_OK) {
                    if (!name.equals("")) {
                        // startShareIntent
                        SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                        String pdfFilePath = sharedPref.getString("NotebookExportPDF:PDFfile", "");
                        if ((pdfFilePath != null) && (!pdfFilePath.equals(""))) {
                            File pdfFile = new File(pdfFilePath);
                            if ((pdfFile != null) && (pdfFile.exists())) {
                                // start share intent
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType(MIME_PDF);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
                                PackageManager packageManager = getPackageManager();
                                List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (resInfos.size() > 0) {
                                    try {
                                        startActivity(Intent.createChooser(shareIntent, getString(R.string.general_share_exported_pdf_title)));
                                    } catch (ActivityNotFoundException ae) {
                                        Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ae) {
                                        Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                    } catch (Error ae) {
                                        Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // no application seems to be able to handle "Share PDF" request, display alert
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                    alertDialogBuilder.setMessage(getString(R.string.general_share_exported_pdf_noapp_message)).setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    alertDialogShown = null;
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.setTitle(getString(R.string.general_share_exported_pdf_noapp_title));
                                    alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
                                    alertDialogShown = alertDialog;
                                    try {
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        ;
                                    } catch (Error e) {
                                        ;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }
	
	/**
	 * Handles the action bar and overflow items. While an add, delete or move runs, or while no
	 * notebook is open, nothing happens and false is returned; the PDF import item and unknown
	 * items also return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (!addDeleteOrMoveRunning) {
			if (notebook != null) {
				// Handle item selection
				switch (item.getItemId()) {
				// The home button opens the app popup menu when the preference enables it, or
				// otherwise shows a no-function toast; with the app icon disabled nothing happens.
				case android.R.id.home:
					if (!LectureNotesPrefs
							.getDisableAppIcon(NotebookOverviewActivity.this)) {
						if (LectureNotesPrefs
								.getUseAppPopupMenu(NotebookOverviewActivity.this)) {
							// The popup is anchored to a view that is not attached to the screen,
							// sized from the saved screen offsets. With nothing stored it is 1 px
							// wide and one action bar high; an offset of 100 gives a width of 101.
							int actionBarHeight = getActionBar().getHeight();
							int screenOffsetX = getSharedPreferences(
									"LectureNotes",
									Context.MODE_PRIVATE).getInt(
									"NotebookContent:screenOffsetX", -1);
							int screenOffsetY = getSharedPreferences(
									"LectureNotes",
									Context.MODE_PRIVATE).getInt(
									"NotebookContent:screenOffsetY", -1);
							View view = new View(
									NotebookOverviewActivity.this);
							try {
								view.layout(0,
										0,
										(screenOffsetX == -1 ? 1 : screenOffsetX + 1),
										(screenOffsetY == -1 ? actionBarHeight : screenOffsetY));
								PopupMenu popup = new PopupMenu(
										NotebookOverviewActivity.this, view);
								popup.getMenuInflater().inflate(
										R.menu.notebookoverview_apppopupmenu,
										popup.getMenu());
								// NotebookReplay
								MenuItem item_notebookreplay = popup.getMenu()
										.findItem(
												R.id.notebookoverview_apppopup_notebookreplay);
								// Replay entries appear only when onResume found a matching
								// recording service.
								if (!displayNotebookReplayItem) {
									item_notebookreplay.setVisible(false)
											.setEnabled(false);
								}
								// NotebookVideoReplay
								MenuItem item_notebookvideoreplay = popup
										.getMenu()
										.findItem(
												R.id.notebookoverview_apppopup_notebookvideoreplay);
								if (!displayNotebookVideoReplayItem) {
									item_notebookvideoreplay.setVisible(false)
											.setEnabled(false);
								}
								popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										Intent mainIntent;
										switch (item.getItemId()) {
										// Every popup action that leaves the screen first clears
										// writePausedTimeStamp.
										case R.id.notebookoverview_apppopup_back:
											writePausedTimeStamp = false;
											finish();
											break;
										case R.id.notebookoverview_apppopup_folder:
											writePausedTimeStamp = false;
											mainIntent = new Intent(
													NotebookOverviewActivity.this,
													NotebooksBoardActivity.class);
											mainIntent
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(mainIntent);
											} catch (Exception e) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_start_activity_toast),
														Toast.LENGTH_LONG)
														.show();
											} catch (Error e) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_start_activity_toast),
														Toast.LENGTH_LONG)
														.show();
											}
											break;
										// The board folder key is cleared before returning to the
										// board.
										case R.id.notebookoverview_apppopup_notebooksboard:
											getSharedPreferences(
													"LectureNotes",
													Context.MODE_PRIVATE)
													.edit()
													.putString(
															"NotebooksBoard:folder",
															"").commit();
											writePausedTimeStamp = false;
											mainIntent = new Intent(
													NotebookOverviewActivity.this,
													NotebooksBoardActivity.class);
											mainIntent
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(mainIntent);
											} catch (Exception e) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_start_activity_toast),
														Toast.LENGTH_LONG)
														.show();
											} catch (Error e) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_start_activity_toast),
														Toast.LENGTH_LONG)
														.show();
											}
											break;
										// Recent notebook entries map to stored paths; an empty
										// entry or one that is no notebook shows an error toast.
										case R.id.notebookoverview_apppopup_notebook1:
										case R.id.notebookoverview_apppopup_notebook2:
										case R.id.notebookoverview_apppopup_notebook3:
										case R.id.notebookoverview_apppopup_notebook4:
										case R.id.notebookoverview_apppopup_notebook5:
										case R.id.notebookoverview_apppopup_notebook6:
											String openedRecentlyNotebook = null;
											switch (item.getItemId()) {
											case R.id.notebookoverview_apppopup_notebook1:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently1",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook2:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently2",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook3:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently3",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook4:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently4",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook5:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently5",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook6:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently6",
																"");
												break;
											}
											if ((openedRecentlyNotebook == null)
													|| (openedRecentlyNotebook
															.equals(""))
													|| (!Notebook
															.isNotebook(
																	NotebookOverviewActivity.this,
																	openedRecentlyNotebook))) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_open_notebook_toast),
														Toast.LENGTH_LONG)
														.show();
											} else {
												// The stored entry is split at its last separator:
												// "Folder/Math" gives path Folder and name Math;
												// without a separator the path is empty.
												int endOfPathLocation = openedRecentlyNotebook
														.lastIndexOf(File.separator);
												String filepath = (endOfPathLocation == -1 ? ""
														: openedRecentlyNotebook
																.substring(
																		0,
																		endOfPathLocation));
												String filename = (endOfPathLocation == -1 ? openedRecentlyNotebook
														: openedRecentlyNotebook
																.substring(endOfPathLocation + 1));
												// NotebooksBoardActivity receives the chosen
												// notebook through these keys, with the tunnel flag
												// set and both import flags cleared.
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookContent:path",
																filepath)
														.putString(
																"NotebookContent:name",
																filename)
														.putBoolean(
																"NotebookContent:tunnel",
																true)
														.putBoolean(
																"NotebookContent:imageImport",
																false)
														.putBoolean(
																"NotebookContent:PDFImport",
																false).commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebooksBoardActivity.class);
												mainIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										case R.id.notebookoverview_apppopup_notebookcontent:
											if (notebook != null) {
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookContent:path",
																notebook.getPath())
														.putString(
																"NotebookContent:name",
																notebook.getBaseName())
														.commit();
												// Thumbnails are freed before leaving for the
												// notebook content.
												clearNotebookOverview();
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE).edit().putBoolean("NotebookContent:tunnel", true).putBoolean("NotebookContent:imageImport", false).putBoolean("NotebookContent:PDFImport", false).commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebooksBoardActivity.class);
												mainIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										// The index screen is started on top of this one, not
										// through the board.
										case R.id.notebookoverview_apppopup_notebookindex:
											if (notebook != null) {
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookContent:path",
																notebook.getPath())
														.putString(
																"NotebookContent:name",
																notebook.getBaseName())
														.commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebookIndexActivity.class);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										case R.id.notebookoverview_apppopup_notebookreplay:
											if (notebook != null) {
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookReplay:path",
																notebook.getPath())
														.putString(
																"NotebookReplay:name",
																notebook.getBaseName())
														.commit();
												clearNotebookOverview();
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putBoolean(
																"NotebookReplay:tunnel",
																true).commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebooksBoardActivity.class);
												mainIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										case R.id.notebookoverview_apppopup_notebookvideoreplay:
											if (notebook != null) {
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookVideoReplay:path",
																notebook.getPath())
														.putString(
																"NotebookVideoReplay:name",
																notebook.getBaseName())
														.commit();
												clearNotebookOverview();
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putBoolean(
																"NotebookVideoReplay:tunnel",
																true).commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebooksBoardActivity.class);
												mainIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										default:
											break;
										}
										return true;
									}
								});
								// Populate folder and recently opened
								// notebooks
								NotebooksBoardActivity
										.updateOpenedRecently(NotebookOverviewActivity.this);
								// Only the folder's last path segment is shown; names longer than
								// 34 characters are cut to 32 plus an ellipsis.
								String folderSelected = getSharedPreferences(
										"LectureNotes",
										Context.MODE_PRIVATE).getString(
										"NotebooksBoard:folder", "");
								if (!folderSelected.equals("")) {
									int endOfPathLocation = folderSelected
											.lastIndexOf(File.separator);
									folderSelected = (endOfPathLocation == -1 ? folderSelected
											: folderSelected
													.substring(endOfPathLocation + 1));
									if (folderSelected.length() > 34) {
										folderSelected = folderSelected.substring(0, 32) + "\u2026";
									}
									popup.getMenu()
											.findItem(R.id.notebookoverview_apppopup_folder)
											.setTitle(
													String.format(
															Locale.ENGLISH,
															getString(R.string.general_apppopup_folder_label),
															folderSelected));
								} else {
									popup.getMenu()
											.findItem(
													R.id.notebookoverview_apppopup_folder)
											.setVisible(false)
											.setEnabled(false);
								}
								// Recent entries fill the menu slots in order up to the first
								// empty one. Names longer than 36 characters are cut to 34 plus an
								// ellipsis, and unused slots are hidden.
								String[] openedRecentlyNotebook = new String[] {
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently1",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently2",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently3",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently4",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently5",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE).getString(
												"NotebooksBoard:openedRecently6",
												"") };
								int[] openedRecentlyNotebookMenuItem = new int[] {
										R.id.notebookoverview_apppopup_notebook1,
										R.id.notebookoverview_apppopup_notebook2,
										R.id.notebookoverview_apppopup_notebook3,
										R.id.notebookoverview_apppopup_notebook4,
										R.id.notebookoverview_apppopup_notebook5,
										R.id.notebookoverview_apppopup_notebook6 };
								int i = 0;
								while ((i < openedRecentlyNotebook.length)
										&& (!openedRecentlyNotebook[i]
												.equals(""))) {
									if (openedRecentlyNotebook[i].length() > 36) {
										popup.getMenu()
												.findItem(
														openedRecentlyNotebookMenuItem[i])
												.setTitle(
														String.format(
																Locale.ENGLISH,
																getString(R.string.general_apppopup_notebook_label),
																openedRecentlyNotebook[i]
																		.substring(
																				0,
																				34)
																		+ "\u2026"));
									} else {
										popup.getMenu()
												.findItem(
														openedRecentlyNotebookMenuItem[i])
												.setTitle(
														String.format(
																Locale.ENGLISH,
																getString(R.string.general_apppopup_notebook_label),
																openedRecentlyNotebook[i]));
									}
									i++;
								}
								while (i < openedRecentlyNotebookMenuItem.length) {
									popup.getMenu()
											.findItem(
													openedRecentlyNotebookMenuItem[i++])
											.setVisible(false)
											.setEnabled(false);
								}
								// Make sure only one popup menu is showing at a time
								if (Build.VERSION.SDK_INT >= 14) {
									// Only one popup is tracked at a time; the dismiss listener
									// that clears the field needs API 14.
									if (popupMenuShown != null) {
										try {
											popupMenuShown.dismiss();
										} catch (Exception ignored) {
										} catch (Error ignored) {
										}
										popupMenuShown = null;
									}
									popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
										@Override
										public void onDismiss(PopupMenu menu) {
											popupMenuShown = null;
										}
									});
									popupMenuShown = popup;
								}
								// Show popup
								popup.show();
							} catch (InflateException ie) {
							} catch (Exception ie) {
							} catch (Error e) {
							}
						} else {
							Toast.makeText(NotebookOverviewActivity.this,
									getString(R.string.general_no_function_assigned_toast),
									Toast.LENGTH_SHORT).show();
						}
					}
					result = true;
					break;
				// Adding a page turns the modes off first. AddPage then appends a page in the
				// background, and the new view is added in onPostExecute.
				case R.id.notebookoverview_plus:
					if (notebookOverview.size() > 0) { // ensure that on blank
														// page tagging,
														// sharing and trashing
														// can't be enabled
						if (tagMode) {
							untagAllViews(); // untag all pages when entering
												// other mode
						}
						if (trashMode) {
							if (menuItemsSet) {
								trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																	// to
																	// original
																	// state
							}
							trashMode = false;
						}
						if (shareMode) {
							if (menuItemsSet) {
								shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																	// to
																	// original
																	// state
							}
							shareMode = false;
						}
					}
					// Skipped while another task's progress dialog is showing.
					if (progressDialog == null) {
						try {
							progressDialog = new ProgressDialog(
									NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setCancelable(false);
							progressDialog
									.setTitle(getString(R.string.general_add_page));
							progressDialog
									.setMessage(getString(R.string.general_writing_progress_message));
							progressDialog.show();

							// Start asynchronous adding
							class AddPage extends AsyncTask<Integer, Void, Boolean> {
								private int page;
								@Override
								protected Boolean doInBackground(Integer... parameter) {
									addDeleteOrMoveRunning = true;
									boolean result = (notebook != null) ? notebook
											.addPage() : false;
									addDeleteOrMoveRunning = false;
									return result;
								}
								@Override
								protected void onPostExecute(Boolean result) {
									if (result) {
										// Write notebook XML file
										if (notebook != null) {
											// The first page of an empty notebook also resets the
											// offset.
											if (notebook.getNumberOfPages() == 1) {
												notebook.setOffset(0, 0);
											}
											notebook.writeXMLFile();
										}
										if (notebookOverview != null) {
											addPageToNotebookOverview();
										}
									} else {
										Toast.makeText(
												NotebookOverviewActivity.this,
												getString(R.string.general_cannot_add_page_toast),
												Toast.LENGTH_LONG).show();
									}
									if (progressDialog != null) {
										try {
											progressDialog.dismiss();
										} catch (Exception e) {
										} catch (Error e) {
										}
									}
									progressDialog = null;
								}
							}
							try {
								new AddPage().execute();
							} catch (Exception e) {
							} catch (Error e) {
							}
						} catch (Exception e) {
						} catch (Error e) {
						}
					}
					result = true;
					break;
				// Choosing the tagger in tag mode shows the tag submenu items again. Otherwise it
				// turns trash and share off and enters tag mode with nothing tagged yet.
				case R.id.notebookoverview_tagger:
					if (tagMode) {
						if (menuItemsSet) {
							tagAllItem.setVisible(true)
									.setEnabled(true);
							tagNoneItem.setVisible(true)
									.setEnabled(true);
							tagInvertItem.setVisible(true)
									.setEnabled(true);
						}
					} else if (notebookOverview.size() > 0) { // ensure that on
																// blank page
																// tagging,
																// sharing and
																// trashing
																// can't be
																// enabled
						if (trashMode) {
							if (menuItemsSet) {
								trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																	// to
																	// original
																	// state
							}
							trashMode = false;
						}
						if (shareMode) {
							if (menuItemsSet) {
								shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																	// to
																	// original
																	// state
							}
							shareMode = false;
						}
						if (menuItemsSet) {
							tagItem.setIcon(useDarkTheme ? R.drawable.ic_menu_tagger_active_dark : R.drawable.ic_menu_tagger_active); // active
																// state
						}
						tagMode = true;
					}
					result = true;
					break;
				case R.id.notebookoverview_tagger_all:
					tagAllViews();
					result = true;
					break;
				case R.id.notebookoverview_tagger_none:
					untagAllViews();
					result = true;
					break;
				case R.id.notebookoverview_tagger_invert:
					invertViews();
					result = true;
					break;
				// The plain trash toggle works only outside multi mode; while pages are tagged,
				// the trash submenu items act instead. Entering trash mode clears all tags and
				// share mode.
				case R.id.notebookoverview_trash:
					if (!tagTrashShareMoveMode) {
						if (trashMode) {
							if (menuItemsSet) {
								trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																	// to
																	// original
																	// state
							}
							trashMode = false;
							Toast.makeText(
									NotebookOverviewActivity.this,
									getString(R.string.notebookoverview_delete_page_trashoff_toast),
									Toast.LENGTH_SHORT).show();
						} else {
							if (notebookOverview.size() > 0) { // ensure that on
																// blank page
																// tagging,
																// sharing and
																// trashing
																// can't be
																// enabled
								if (tagMode) {
									untagAllViews(); // untag all pages when
														// entering other mode
								}
								if (shareMode) {
									if (menuItemsSet) {
										shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																			// to
																			// original
																			// state
									}
									shareMode = false;
								}
								if (menuItemsSet) {
									trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_active_dark : R.drawable.ic_menu_trash_active); // active
																			// state
								}
								trashMode = true;
								Toast.makeText(
										NotebookOverviewActivity.this,
										getString(R.string.notebookoverview_delete_page_trashon_toast),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					result = true;
					break;
				// Deletes every tagged page after confirmation.
				case R.id.notebookoverview_trash_delete_tagged:
					AlertDialog.Builder alertDialogBuilderDelete = new AlertDialog.Builder(
							NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
					alertDialogBuilderDelete
							.setMessage(
									getString(R.string.general_delete_page_message))
							.setCancelable(true)
							.setPositiveButton(
									getString(R.string.general_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											alertDialogShown = null;
											if (progressDialog == null) {
												try {
													progressDialog = new ProgressDialog(
															NotebookOverviewActivity.this,
															useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
													progressDialog
															.setProgressStyle(ProgressDialog.STYLE_SPINNER);
													progressDialog
															.setCancelable(false);
													progressDialog
															.setTitle(getString(R.string.notebookoverview_delete_tagged_pages));
													progressDialog
															.setMessage(getString(R.string.general_renaming_progress_message));
													// taggedPageSet is rebuilt from the view tags
													// because DeletePageSet and
													// deletePageSetFromNotebookOverview read it.
													taggedPageSet.clear();
													// Collect all selected
													// pages
													int page = 1;
													while (page <= notebook
															.getNumberOfPages()) {
														if (notebookOverview.get(page-1).isTagged()) {
															taggedPageSet
																	.add(Integer
																			.toString(page)); // add tagged page to set
														}
														page++;
													}
													progressDialog.show();
													// Start asynchronous
													// deletion
													try {
														new DeletePageSet()
																.execute();
													} catch (Exception e) {
													} catch (Error e) {
													}
												} catch (Exception ignored) {
												} catch (Error ignored) {
												}
											}
										}
									})
							.setNegativeButton(getString(R.string.general_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											alertDialogShown = null;
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											alertDialogShown = null;
										}
									});
					AlertDialog alertDialogDelete = alertDialogBuilderDelete.create();
					alertDialogDelete
							.setTitle(getString(R.string.notebookoverview_delete_tagged_pages_title));
					alertDialogDelete
							.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark
									: R.drawable.ic_dialog_attention);
					alertDialogShown = alertDialogDelete;
					try {
						alertDialogDelete.show();
					} catch (Exception e) {
					} catch (Error e) {
					}
					result = true;
					break;
				// Enters single-page trash mode from the trash submenu, dropping the tags and
				// share mode.
				case R.id.notebookoverview_trash_delete:
					if (notebookOverview.size() > 0) { // ensure that on blank
														// page tagging,
														// sharing and trashing
														// can't be enabled
						if (tagMode) {
							untagAllViews(); // untag all pages when entering
												// other mode
						}
						if (shareMode) {
							if (menuItemsSet) {
								shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																	// to
																	// original
																	// state
							}
							shareMode = false;
						}
						if (menuItemsSet) {
							trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_active_dark : R.drawable.ic_menu_trash_active); // active
																// state
						}
						trashMode = true;
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.notebookoverview_delete_page_trashon_toast),
								Toast.LENGTH_SHORT).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_share: // Toggle page sharing mode
					// Like trash, the plain share toggle works only outside multi mode.
					if (!tagTrashShareMoveMode) {
						if (shareMode) {
							if (menuItemsSet) {
								shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																	// to
																	// original
																	// state
							}
							shareMode = false;
							Toast.makeText(
									NotebookOverviewActivity.this,
									getString(R.string.notebookoverview_share_page_shareoff_toast),
									Toast.LENGTH_SHORT).show();
						} else {
							if (notebookOverview.size() > 0) { // ensure that on
																// blank page
																// tagging,
																// trashing and
																// sharing can't
																// be enabled
								if (tagMode) {
									untagAllViews(); // untag all pages when
														// entering other mode
								}
								if (trashMode) {
									if (menuItemsSet) {
										trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																			// to
																			// original
																			// state
									}
									trashMode = false;
								}
								if (menuItemsSet) {
									shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_active_dark : R.drawable.ic_menu_share_active); // active
																			// state
								}
								shareMode = true;
								Toast.makeText(
										NotebookOverviewActivity.this,
										getString(R.string.notebookoverview_share_page_shareon_toast),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					result = true;
					break;
				// Exports the tagged pages as a ZIP through NotebookExportZIPActivity; its result
				// opens a share chooser.
				case R.id.notebookoverview_share_share_tagged:
					Set<String> pageSetZIP = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page-1).isTagged()) {
							pageSetZIP.add(Integer.toString(page));
						}
					}
					// Export selected pages as ZIP file
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putBoolean("NotebookExportZIP:clipboard", false)
							.putBoolean("NotebookExportZIP:duplicate", false)
							.putBoolean("NotebookExportZIP:copy", false)
							.putString("NotebookExportZIP:path",
									notebook.getPath())
							.putString("NotebookExportZIP:name",
									notebook.getBaseName())
							.putBoolean("NotebookExportZIP:exportRecordings",
									false)
							.putBoolean("NotebookExportZIP:exportVideos",
									false)
							.putStringSet("NotebookExportZIP:pageSet",
									pageSetZIP).commit();
					if (LectureNotesPrefs
							.getAddTimeStampToZIPFiles(NotebookOverviewActivity.this)) {
						// Set time stamp
						Time time = new Time();
						// Time.toString() begins with YYYYMMDDTHHMMSS, and the substrings turn
						// that into _YYYY-MM-DD-HH-MM-SS, skipping the T at index 8.
						time.setToNow();
						String timeZone = time.toString();
						getSharedPreferences("LectureNotes",
								Context.MODE_PRIVATE)
								.edit()
								.putString("NotebookExportZIP:timeStamp",
										"_"
												+ timeZone.substring(0,
														0 + 4)
												+ "-"
												+ timeZone
														.substring(
																0 + 4,
																0 + 6)
												+ "-"
												+ timeZone
														.substring(
																0 + 6,
																0 + 8)
												+ "-"
												+ timeZone
														.substring(
																0 + 9,
																0 + 11)
												+ "-"
												+ timeZone
														.substring(
																0 + 11,
																0 + 13)
												+ "-"
												+ timeZone
														.substring(
																0 + 13,
																0 + 15))
								.commit();
					} else {
						getSharedPreferences("LectureNotes",
								Context.MODE_PRIVATE)
								.edit()
								.putString("NotebookExportZIP:timeStamp", "")
								.commit();
					}
					try {
						startActivityForResult(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportZIPActivity.class), exportZIPActivity);
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				// Exports the tagged pages as one PDF with Deflate compression at level 100; the
				// result is shared.
				case R.id.notebookoverview_share_share_tagged_pdf:
					Set<String> pageSetSharePDF = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page-1).isTagged()) {
							pageSetSharePDF.add(Integer.toString(page));
						}
					}
					// Export selected pages as single PDF file
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putString("NotebookExportPDF:path",
									notebook.getPath())
							.putString("NotebookExportPDF:name",
									notebook.getBaseName())
							.putStringSet("NotebookExportPDF:pageSet",
									pageSetSharePDF)
							.putInt(
									"NotebookExportPDF:compression",
									NotebookExportPDFActivity.compressionPDFToInt(NotebookExportPDFActivity.CompressionPDF.Deflate))
							.putInt("NotebookExportPDF:compressionLevel", 100)
							.commit();
					try {
						startActivityForResult(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportPDFActivity.class), exportSharePDFActivity);
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				// Single-page share mode, entered from the share submenu.
				case R.id.notebookoverview_share_share:
					if (notebookOverview.size() > 0) { // ensure that on blank
														// page tagging,
														// sharing and trashing
														// can't be enabled
						if (tagMode) {
							untagAllViews(); // untag all pages when entering
												// other mode
						}
						if (trashMode) {
							if (menuItemsSet) {
								trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																	// to
																	// original
																	// state
							}
							trashMode = false;
						}
						if (menuItemsSet) {
							shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_active_dark : R.drawable.ic_menu_share_active); // active
																// state
						}
						shareMode = true;
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.notebookoverview_share_page_shareon_toast),
								Toast.LENGTH_SHORT).show();
					}
					result = true;
					break;
				// Image-set import: with more than one layer, a dialog first asks for the target
				// layer; the choice, or layer 1, is stored before the ZIP picker opens.
				case R.id.notebookoverview_import_image_set_as_pages:
					// Import a set of images from a ZIP as pages
					if (notebook.getNumberOfLayers() > 1) {
						class ImportImageSetAsPagesChooseLayerDialog {
							private RadioButton layer1 = null;
							private RadioButton layer2 = null;
							private RadioButton layer3 = null;
							public ImportImageSetAsPagesChooseLayerDialog() {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
								alertDialogBuilder.setCancelable(true)
									.setPositiveButton(getString(R.string.general_OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												alertDialogShown = null;
												// Any choice other than layer 1 or 2 means layer 3.
												int layer = (layer1.isChecked() ? 1 : (layer2.isChecked() ? 2 : 3));
												getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportImageZIP:layer", layer).commit();
												final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
												intent.addCategory(Intent.CATEGORY_OPENABLE);
												intent.setType(MIME_ZIP);
												PackageManager packageManager = getPackageManager();
												List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
												// The picker starts only when some activity handles
												// it; otherwise an alert says no file picker is
												// available.
												boolean isAppIntentSafe = (activities.size() > 0);
												if (isAppIntentSafe) {
													try {
														startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_image_set_select)), selectImageZIPActivity);
													} catch (ActivityNotFoundException anfe) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
													} catch (Exception e) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
													} catch (Error e) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
													}
												} else {
													AlertDialog.Builder alertDialogBuilderImport = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
													alertDialogBuilderImport.setMessage(getString(R.string.notebookoverview_import_image_set_as_pages_noapp_message))
														.setCancelable(false)
														.setPositiveButton(getString(R.string.general_OK),
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int id) {
																	alertDialogShown = null;
																}
															});
													AlertDialog alertDialogImport = alertDialogBuilderImport.create();
													alertDialogImport.setTitle(getString(R.string.general_file_selection_noapp_title));
													alertDialogImport.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
													alertDialogShown = alertDialogImport;
													try {
														alertDialogImport.show();
													} catch (Exception e) {
													} catch (Error e) {
														}
												}
											}
										})
									.setNegativeButton(getString(R.string.general_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												alertDialogShown = null;
											}
										})
									.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												alertDialogShown = null;
											}
										});
								
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.setTitle(getString(R.string.notebookoverview_notebook_has_multiple_layers));
								
								try {
									LayoutInflater inflater = (LayoutInflater) NotebookOverviewActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View view = null;
									switch (LectureNotesPrefs.getDialogSize(NotebookOverviewActivity.this)) {
										case 1:
											view = inflater.inflate(R.layout.importimagesetaspageschooselayer_small1layout, null);
											break;
										case 2:
											view = inflater.inflate(R.layout.importimagesetaspageschooselayer_small2layout, null);
											break;
										default:
											view = inflater.inflate(R.layout.importimagesetaspageschooselayer_layout, null);
											break;
									}
									layer1 = (RadioButton)view.findViewById(R.id.notebookoverview_import_image_set_as_pages_layer_1);
									layer2 = (RadioButton)view.findViewById(R.id.notebookoverview_import_image_set_as_pages_layer_2);
									layer3 = (RadioButton)view.findViewById(R.id.notebookoverview_import_image_set_as_pages_layer_3);
									if (notebook.getNumberOfLayers() > 2) {
										layer3.setVisibility(View.VISIBLE);
									}
									layer1.setChecked(true);
									alertDialog.setView(view);
									alertDialogShown = alertDialog;
								} catch (InflateException e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								} catch (Exception e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								} catch (Error e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								}
								
								try {
									alertDialog.show();
								} catch (Exception e) {
								} catch (Error e) {
								}
							}
						}
						new ImportImageSetAsPagesChooseLayerDialog();
					} else {
						getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportImageZIP:layer", 1).commit();
						final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType(MIME_ZIP);
						PackageManager packageManager = getPackageManager();
						List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						boolean isAppIntentSafe = (activities.size() > 0);
						if (isAppIntentSafe) {
							try {
								startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_image_set_select)), selectImageZIPActivity);
							} catch (ActivityNotFoundException anfe) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
							} catch (Error e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
							}
						} else {
							AlertDialog.Builder alertDialogBuilderImport = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
							alertDialogBuilderImport.setMessage(getString(R.string.notebookoverview_import_image_set_as_pages_noapp_message))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.general_OK),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											alertDialogShown = null;
										}
									});
							AlertDialog alertDialogImport = alertDialogBuilderImport.create();
							alertDialogImport.setTitle(getString(R.string.general_file_selection_noapp_title));
							alertDialogImport.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
							alertDialogShown = alertDialogImport;
							try {
								alertDialogImport.show();
							} catch (Exception e) {
							} catch (Error e) {
								}
						}
					}
					result = true;
					break;
				// PDF import: the layer is asked for only in a multi-layer notebook with the
				// minimum-layers preference at 1, and the picker then asks for local files only.
				case R.id.notebookoverview_import_pdf_as_pages:
					if ((LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(NotebookOverviewActivity.this) == 1) && (notebook.getNumberOfLayers() > 1)) {
						class ImportPDFAsPagesChooseLayerDialog {
							private RadioButton layer1 = null;
							private RadioButton layer2 = null;
							private RadioButton layer3 = null;
							public ImportPDFAsPagesChooseLayerDialog() {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
								alertDialogBuilder.setCancelable(true)
									.setPositiveButton(getString(R.string.general_OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												alertDialogShown = null;
												int layer = (layer1.isChecked() ? 1 : (layer2.isChecked() ? 2 : 3));
												getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", 1).putInt("NotebookImportPDF:targetLayer", layer).putInt("NotebookImportPDF:workLayer", layer).commit();
												final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
												intent.addCategory(Intent.CATEGORY_OPENABLE);
												intent.setType(MIME_PDF);
												intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
												PackageManager packageManager = getPackageManager();
												List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
												boolean isAppIntentSafe = (activities.size() > 0);
												if (isAppIntentSafe) {
													try {
														startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_pdf_select)), selectPDFActivity);
													} catch (ActivityNotFoundException anfe) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
													} catch (Exception e) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
													} catch (Error e) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
													}
												} else {
													AlertDialog.Builder alertDialogBuilderImport = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
													alertDialogBuilderImport.setMessage(getString(R.string.general_pdf_selection_noapp_message))
														.setCancelable(false)
														.setPositiveButton(getString(R.string.general_OK),
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int id) {
																	alertDialogShown = null;
																}
															});
													AlertDialog alertDialogImport = alertDialogBuilderImport.create();
													alertDialogImport.setTitle(getString(R.string.general_file_selection_noapp_title));
													alertDialogImport.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
													alertDialogShown = alertDialogImport;
													try {
														alertDialogImport.show();
													} catch (Exception e) {
													} catch (Error e) {
														}
												}
											}
										})
									.setNegativeButton(getString(R.string.general_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												alertDialogShown = null;
											}
										})
									.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												alertDialogShown = null;
											}
										});
								
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.setTitle(getString(R.string.notebookoverview_notebook_has_multiple_layers));
								
								try {
									LayoutInflater inflater = (LayoutInflater) NotebookOverviewActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View view = null;
									switch (LectureNotesPrefs.getDialogSize(NotebookOverviewActivity.this)) {
										case 1:
											view = inflater.inflate(R.layout.importpdfaspageschooselayer_small1layout, null);
											break;
										case 2:
											view = inflater.inflate(R.layout.importpdfaspageschooselayer_small2layout, null);
											break;
										default:
											view = inflater.inflate(R.layout.importpdfaspageschooselayer_layout, null);
											break;
									}
									layer1 = (RadioButton)view.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_1);
									layer2 = (RadioButton)view.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_2);
									layer3 = (RadioButton)view.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_3);
									if (notebook.getNumberOfLayers() > 2) {
										layer3.setVisibility(View.VISIBLE);
									}
									layer1.setChecked(true);
									alertDialog.setView(view);
									alertDialogShown = alertDialog;
								} catch (InflateException e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								} catch (Exception e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								} catch (Error e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								}
								
								try {
									alertDialog.show();
								} catch (Exception e) {
								} catch (Error e) {
								}
							}
						}
						new ImportPDFAsPagesChooseLayerDialog();
					} else {
						if (LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(NotebookOverviewActivity.this) > 1) {
							getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(NotebookOverviewActivity.this)).putInt("NotebookImportPDF:targetLayer", LectureNotesPrefs.getImportMultiplePagesPDFTargetLayer(NotebookOverviewActivity.this)).putInt("NotebookImportPDF:workLayer", LectureNotesPrefs.getImportMultiplePagesPDFWorkLayer(NotebookOverviewActivity.this)).commit();
						} else {
							getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", 1).putInt("NotebookImportPDF:targetLayer", 1).putInt("NotebookImportPDF:workLayer", 1).commit();
						}
						final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType(MIME_PDF);
						intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
						PackageManager packageManager = getPackageManager();
						List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						boolean isAppIntentSafe = (activities.size() > 0);
						if (isAppIntentSafe) {
							try {
								startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_pdf_select)), selectPDFActivity);
							} catch (ActivityNotFoundException anfe) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
							} catch (Error e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
							}
						} else {
							AlertDialog.Builder alertDialogBuilderImport = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
							alertDialogBuilderImport.setMessage(getString(R.string.general_pdf_selection_noapp_message))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.general_OK),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											alertDialogShown = null;
										}
									});
							AlertDialog alertDialogImport = alertDialogBuilderImport.create();
							alertDialogImport.setTitle(getString(R.string.general_file_selection_noapp_title));
							alertDialogImport.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
							alertDialogShown = alertDialogImport;
							try {
								alertDialogImport.show();
							} catch (Exception e) {
							} catch (Error e) {
								}
						}
					}
					// result stays false for this item
					break;
				// Pastes pages from the clipboard ZIP file, if it exists, through
				// NotebookImportImageZIPActivity.
				case R.id.notebookoverview_paste_from_clipboard:
					// Import ZIP image set from clipboard as pages
					File activeImportClipboardZIPFile = ExternalStorage
							.getFile(NotebookOverviewActivity.this,
									NotebookImportImageZIPActivity
											.getClipboardFilename());
					if ((activeImportClipboardZIPFile == null)
							|| (!activeImportClipboardZIPFile.exists())) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_nothing_to_paste_toast),
								Toast.LENGTH_SHORT).show();
					} else {
						getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putBoolean("NotebookImportImageZIP:clipboard", true).putString("NotebookImportImageZIP:path",
										notebook.getPath()).putString("NotebookImportImageZIP:name",
										notebook.getBaseName()).commit();
						try {
							startActivityForResult(
									new Intent(
											NotebookOverviewActivity.this,
											NotebookImportImageZIPActivity.class),
									importImageZIPOrPDFActivity);
						} catch (Exception e) {
							Toast.makeText(
									NotebookOverviewActivity.this,
									getString(R.string.general_cannot_start_activity_toast),
									Toast.LENGTH_LONG).show();
						} catch (Error e) {
							Toast.makeText(
									NotebookOverviewActivity.this,
									getString(R.string.general_cannot_start_activity_toast),
									Toast.LENGTH_LONG).show();
						}
					}
					result = true;
					break;
				// Copies the tagged pages into the clipboard ZIP. It starts without a result, so
				// no share follows.
				case R.id.notebookoverview_copy_tagged_to_clipboard:
					pageSetZIP = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page-1).isTagged()) {
							pageSetZIP.add(Integer.toString(page));
						}
					}
					// Export selected pages to clipboard as ZIP file
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putBoolean("NotebookExportZIP:clipboard", true)
							.putBoolean("NotebookExportZIP:duplicate", false)
							.putBoolean("NotebookExportZIP:copy", false)
							.putString("NotebookExportZIP:path",
									notebook.getPath())
							.putString("NotebookExportZIP:name",
									notebook.getBaseName())
							.putString("NotebookExportZIP:timeStamp", "")
							.putBoolean("NotebookExportZIP:exportRecordings",
									false)
							.putBoolean("NotebookExportZIP:exportVideos", false)
							.putStringSet("NotebookExportZIP:pageSet",
									pageSetZIP).commit();
					try {
						startActivity(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportZIPActivity.class));
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				// Exports the tagged pages to PDF; depending on preferences, the result may open a
				// view or share chooser.
				case R.id.notebookoverview_export_tagged_to_pdf:
					Set<String> pageSetPDF = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page - 1).isTagged()) {
							pageSetPDF.add(Integer.toString(page));
						}
					}
					// Export selected pages as single PDF file
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putString("NotebookExportPDF:path",
									notebook.getPath())
							.putString("NotebookExportPDF:name",
									notebook.getBaseName())
							.putStringSet("NotebookExportPDF:pageSet",
									pageSetPDF)
							.putInt(
									"NotebookExportPDF:compression",
									NotebookExportPDFActivity.compressionPDFToInt(NotebookExportPDFActivity.CompressionPDF.Deflate))
							.putInt("NotebookExportPDF:compressionLevel", 100)
							.commit();
					try {
						startActivityForResult(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportPDFActivity.class), exportPDFActivity);
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				// Passes path, name and tagged pages to NotebookExportEvernoteActivity through its
				// preference keys.
				case R.id.notebookoverview_export_tagged_to_evernote:
					Set<String> pageSetEvernote = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page-1).isTagged()) {
							pageSetEvernote.add(Integer.toString(page));
						}
					}
					// Export tagged pages to Evernote
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putString("NotebookExportEvernote:path",
									notebook.getPath())
							.putString("NotebookExportEvernote:name",
									notebook.getBaseName())
							.putStringSet("NotebookExportEvernote:pageSet",
									pageSetEvernote).commit();
					try {
						startActivity(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportEvernoteActivity.class));
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				// Emptying the list makes onResume, after the settings screen closes, find more
				// pages than views and rebuild everything.
				case R.id.notebookoverview_general_settings:
					// First clear notebook overview
					// Start general settings/preferences for app
					notebookOverview.clear();
					writePausedTimeStamp = false;
					Intent generalSettingsIntent = useDarkTheme ? new Intent(
							NotebookOverviewActivity.this,
							LectureNotesPrefsDark.class)
							: new Intent(NotebookOverviewActivity.this,
									LectureNotesPrefs.class);
					try {
						startActivity(generalSettingsIntent);
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_help:
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putString("HelpActivity:location",
									"notebook_overview").commit();
					writePausedTimeStamp = false;
					try {
						startActivity(new Intent(
								NotebookOverviewActivity.this, HelpActivity.class));
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_about:
					writePausedTimeStamp = false;
					try {
						startActivity(new Intent(
								NotebookOverviewActivity.this, AboutActivity.class));
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				default:
					result = false;
					break;
				}
			}
		}
		return result;
	}

  /**
   * Drag shadow for a multi-page drag: every tagged page in a square grid, scaled down to the size
   * of the pressed view.
   */
  private class DragShadowBuilderMultiple extends View.DragShadowBuilder {
    
    /**
     * Shadow size reported through onProvideShadowMetrics, which the framework calls before
     * onDrawShadow.
     */
    private int width = 0;
    private int height = 0;
    
    public DragShadowBuilderMultiple(View view) {
      super(view);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      // cols is the smallest n with n × n at least the number of pages, so 5 pages give 3 columns.
      // The cols × cols grid with the grid's spacing is scaled to fit: width 394 and spacing 60
      // give 3 × 394 + 2 × 60 = 1302 and a ratio of about 0.303, and the smaller of the width and
      // height ratios is used.
      if (notebookOverview != null && dragTaggedPages != null && dragTaggedPages.length > 0) {
        // determine columns and rows of pages to draw
        int cols = 1;
        while (dragTaggedPages.length > cols * cols) cols++;
        int spaceX = gridView.getHorizontalSpacing();
        int spaceY = gridView.getVerticalSpacing();
        int canvasW = width * cols + spaceX * (cols - 1);
        int canvasH = height * cols + spaceY * (cols - 1);
        float scale = Math.min((float)width / canvasW, (float)height / canvasH); // keep aspect ratio
        float stepX = width + spaceX;
        float stepY = height + spaceY;
        
        // draw dragged notebookOverviews (scaled down, with spacing inbetween), all to fit within required dimensions of width and height
        for (int i = 0, column = 0, row = 0; i < dragTaggedPages.length; i++) {
          NotebookOverviewView notebookOverviewView = notebookOverview.get(dragTaggedPages[i] - 1);
          canvas.save();
          canvas.scale(scale, scale);
          canvas.translate(column * stepX, row * stepY);
          // Views that were never laid out, such as those off screen, are laid out at the shadow
          // size so they have something to draw.
          if (notebookOverviewView.getWidth() == 0 || notebookOverviewView.getHeight() == 0) {
            notebookOverviewView.layout(0, 0, width, height);
          }
          notebookOverviewView.draw(canvas);
          canvas.restore();
          column++;
          if (column == cols) {
            column = 0;
            row++;
          }
        }
      } else {
        // Without tagged pages, the default shadow of the pressed view is drawn.
        super.onDrawShadow(canvas);
      }
    }

    /**
     * Keeps the framework's size for the pressed view and stores it for drawing.
     */
    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
      super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
      width = shadowSize.x;
      height = shadowSize.y;
    }

  }
  
  /**
   * Inflates the menu, keeps references to the items, hides the submenu items and then sets icons
   * and visibility from the current modes. If inflating fails, the activity finishes without
   * writing settings.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);

    try {
      // create menu items
      getMenuInflater().inflate(R.menu.notebookoverview_menu, menu);
    } catch (InflateException e) {
      try {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_menu_toast), Toast.LENGTH_LONG).show();
      } catch (Exception e1) {
      } catch (Error e1) {
      }
      writePausedTimeStamp = false;
      writeSettingsOnPause = false;
      finish();
      return false;
    } catch (Exception e) {
      try {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_menu_toast), Toast.LENGTH_LONG).show();
      } catch (Exception e1) {
      } catch (Error e1) {
      }
      writePausedTimeStamp = false;
      writeSettingsOnPause = false;
      finish();
      return false;
    } catch (Error e) {
      try {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_menu_toast), Toast.LENGTH_LONG).show();
      } catch (Exception e1) {
      } catch (Error e1) {
      }
      writePausedTimeStamp = false;
      writeSettingsOnPause = false;
      finish();
      return false;
    }

    // store menu items
    plusItem     = menu.findItem(R.id.notebookoverview_plus);
    tagItem      = menu.findItem(R.id.notebookoverview_tagger);
    tagAllItem   = menu.findItem(R.id.notebookoverview_tagger_all);
    tagNoneItem  = menu.findItem(R.id.notebookoverview_tagger_none);
    tagInvertItem = menu.findItem(R.id.notebookoverview_tagger_invert);
    trashItem    = menu.findItem(R.id.notebookoverview_trash);
    trashDeleteTaggedItem = menu.findItem(R.id.notebookoverview_trash_delete_tagged);
    trashDeleteItem = menu.findItem(R.id.notebookoverview_trash_delete);
    shareItem    = menu.findItem(R.id.notebookoverview_share);
    shareShareTaggedItem     = menu.findItem(R.id.notebookoverview_share_share_tagged);
    shareShareTaggedPDFItem  = menu.findItem(R.id.notebookoverview_share_share_tagged_pdf);
    shareShareItem           = menu.findItem(R.id.notebookoverview_share_share);
    importPDFAsPagesItem = menu.findItem(R.id.notebookoverview_import_pdf_as_pages);
    importPDFAsPagesItem.setVisible(displayImportPDFAsPagesItem).setEnabled(displayImportPDFAsPagesItem);
    copyTaggedToClipboardItem = menu.findItem(R.id.notebookoverview_copy_tagged_to_clipboard);
    exportTaggedToPDFItem = menu.findItem(R.id.notebookoverview_export_tagged_to_pdf);
    exportTaggedToEvernoteItem = menu.findItem(R.id.notebookoverview_export_tagged_to_evernote);
    // From here on, other methods may update the items.
    menuItemsSet = true;

    // hide some items in menu 
    tagAllItem.setVisible(false).setEnabled(false);
    tagNoneItem.setVisible(false).setEnabled(false);
    tagInvertItem.setVisible(false).setEnabled(false);
    trashDeleteTaggedItem.setVisible(false).setEnabled(false);
    trashDeleteItem.setVisible(false).setEnabled(false);
    shareShareTaggedItem.setVisible(false).setEnabled(false);
    shareShareTaggedPDFItem.setVisible(false).setEnabled(false);
    shareShareItem.setVisible(false).setEnabled(false);
    copyTaggedToClipboardItem.setVisible(false).setEnabled(false);
    exportTaggedToPDFItem.setVisible(false).setEnabled(false);
    exportTaggedToEvernoteItem.setVisible(false).setEnabled(false);
    
    // set icons and visibility depending on status
    if (useDarkTheme) {
      plusItem.setIcon(R.drawable.ic_menu_plus_dark);
    }
    if (notebookOverview != null) {
      if (notebookOverview.size() > 0) {
        if (tagMode) {
          tagItem.setIcon(useDarkTheme ? R.drawable.ic_menu_tagger_active_dark : R.drawable.ic_menu_tagger_active).setEnabled(true);
          tagAllItem.setVisible(true).setEnabled(true);
          tagNoneItem.setVisible(true).setEnabled(true);
          tagInvertItem.setVisible(true).setEnabled(true);
          // Here the restored taggedPageSet, not the view tags, decides whether the copy and
          // export items show.
          boolean enable = taggedPageSet.size() > 0; 
          copyTaggedToClipboardItem.setVisible(enable).setEnabled(enable);
          exportTaggedToPDFItem.setVisible(enable).setEnabled(enable);
          exportTaggedToEvernoteItem.setVisible(displayExportTaggedToEvernoteItem && enable).setEnabled(displayExportTaggedToEvernoteItem && enable);
        } else {
          tagItem.setIcon(useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger).setEnabled(true);
        }
        // In multi mode the trash and share submenus are shown with plain icons; otherwise the
        // icons reflect the single-page modes.
        if (tagTrashShareMoveMode) {
          trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash).setEnabled(true);
          trashDeleteTaggedItem.setVisible(true).setEnabled(true);
          trashDeleteItem.setVisible(true).setEnabled(true);
          shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share).setEnabled(true);
          shareShareTaggedItem.setVisible(true).setEnabled(true);
          shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
          shareShareItem.setVisible(true).setEnabled(true);
        } else {
          trashItem.setEnabled(true);
          shareItem.setEnabled(true);
          trashItem.setIcon(trashMode ? (useDarkTheme ? R.drawable.ic_menu_trash_active_dark : R.drawable.ic_menu_trash_active) : (useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash));
          shareItem.setIcon(shareMode ? (useDarkTheme ? R.drawable.ic_menu_share_active_dark : R.drawable.ic_menu_share_active) : (useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share));
        }
      } else {
        // With no pages, the mode items are disabled with their light icons.
        tagItem.setIcon(useDarkTheme ? R.drawable.ic_menu_tagger_light_dark : R.drawable.ic_menu_tagger_light).setEnabled(false);
        trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_light_dark : R.drawable.ic_menu_trash_light).setEnabled(false);
        shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_light_dark : R.drawable.ic_menu_share_light).setEnabled(false);
      }
    }

    return true;
    
  }
  
  /**
   * Back is consumed on key down and acted on in onKeyUp; other keys return false without calling
   * the superclass.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK: return true; 
      default: return false;
    }
  }
  
  /**
   * Back finishes the activity without a pause time stamp.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK: 
        writePausedTimeStamp = false;
        finish();
        return true;
      default: return false;
    }
  }

  /**
   * Deletes one page: from the notebook in the background, then its view in onPostExecute. A
   * failed deletion leaves the overview unchanged and shows a toast.
   */
  private class DeletePage extends AsyncTask<Integer, Void, Boolean> {

    /**
     * Saved in doInBackground so onPostExecute knows which view to remove.
     */
    private int page;

    @Override
    protected Boolean doInBackground(Integer... parameter) {
      addDeleteOrMoveRunning = true;
      page = parameter[0];
      boolean result = notebook != null ? notebook.deletePage(page) : false;
      addDeleteOrMoveRunning = false;
      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        if (notebook != null) {
          // Offset reset and XML written after the page count changed.
          notebook.setOffset(0, 0);
          notebook.writeXMLFile();
        }
        if (notebookOverview != null) {
          deletePageFromNotebookOverview(notebookOverview.get(page - 1));
        }
      } else {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_delete_page_toast), Toast.LENGTH_LONG).show();
      }
      // The progress dialog is cleared in every case, so the next action can start.
      if (progressDialog != null) try { progressDialog.dismiss(); } catch (Exception e) { } catch (Error e) { }
      progressDialog = null;
    }

  }

  /**
   * Deletes every page in taggedPageSet, which the caller fills before starting the task.
   */
  private class DeletePageSet extends AsyncTask<Integer, Void, Boolean> {

    private int numberOfPages;
    
    @Override
    protected Boolean doInBackground(Integer... parameters) {
      addDeleteOrMoveRunning = true;
      boolean result = false;
      if (notebook != null) {
        result = true;
        numberOfPages = notebook != null ? notebook.getNumberOfPages() : -1;
        // delete tagged pages from the last one down, stopping at the first failure
        for (int page = numberOfPages; result && page >= 1; page--) {
          // Deleting from the highest number down keeps the lower page numbers in the set valid.
          if (taggedPageSet.contains(Integer.toString(page))) {
            result &= notebook != null ? notebook.deletePage(page) : false;
          }
        }
      }
      addDeleteOrMoveRunning = false;
      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // On failure only a toast appears, and the overview is left as it was.
      if (result) {
        if (notebook != null) {
          notebook.setOffset(0, 0);
          notebook.writeXMLFile();
        }
        if (notebookOverview != null) {
          deletePageSetFromNotebookOverview();
        }
      } else {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_delete_tagged_pages_toast), Toast.LENGTH_LONG).show();
      }
      if (progressDialog != null) try { progressDialog.dismiss(); } catch (Exception e) { } catch (Error e) { }
      progressDialog = null;
    }

  }

	/**
	 * Fills the views built by createNotebookOverview in the background, page by page. A cached
	 * thumbnail is read, or else drawn from the page layers at full size, scaled down and written
	 * to the cache; the view's paper pattern picture is then recorded. Progress is reported after
	 * each page, and cancellation is checked before each one.
	 */
	private class FillNotebookOverview extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... parameters) {
			// A value of 0 in paperWidth or paperHeight causes many problems
			// in this method, proceed only if both of them are positive!
			fillNotebookOverviewRunning = true;

			// The error flags are reset at the start; onPostExecute reports the first one set in
			// the order notebook not set, out of memory, general.
			errorWhileFillNotebookOverview = false;
			notebookNotSetErrorWhileFillNotebookOverview = false;
			outOfMemoryErrorWhileFillNotebookOverview = false;
			generalErrorWhileFillNotebookOverview = false;
			
			final int paperWidth = notebook != null ? notebook.getPaperWidth() : 0;
			final int paperHeight = notebook != null ? notebook.getPaperHeight() : 0;

			if (paperWidth > 0 && paperHeight > 0) {
				// Two full-size work bitmaps: slot 0 for composing, slot 1 for reading one layer
				// at a time.
				final Bitmap[] bitmap = new Bitmap[2];
				try {
					bitmap[0] = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
				} catch(OutOfMemoryError oome) {
					bitmap[0] = null;
					errorWhileFillNotebookOverview = true;
					outOfMemoryErrorWhileFillNotebookOverview = true;
				}
				try {
					bitmap[1] = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
				} catch(OutOfMemoryError oome) {
					bitmap[1] = null;
					errorWhileFillNotebookOverview = true;
					outOfMemoryErrorWhileFillNotebookOverview = true;
				}

				// proceed only if both of them have been created successfully!
				if (bitmap[0] != null && bitmap[1] != null) {
					final DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					
					final float paperAspectRatio = (float)paperWidth / (float)paperHeight;

					int bitmapWidth;
					int bitmapHeight;

					// thumbnail dimensions are kept even
					if (paperAspectRatio <= 1.0) {
						// Same sizing as createNotebookOverview, so the scaled result matches the
						// view bitmaps.
						bitmapHeight = (int)(notebookOverviewZoomTimesDialogSize * displayMetrics.density * VIEW_DEFAULT_MIN_HEIGHT_DP);
						if((bitmapHeight & 1) != 0) bitmapHeight -= 1;
						bitmapWidth = (int)(paperAspectRatio * bitmapHeight);
						if((bitmapWidth & 1) != 0) bitmapWidth -= 1;
					} else {
						bitmapWidth = (int)(notebookOverviewZoomTimesDialogSize * displayMetrics.density * VIEW_DEFAULT_MIN_HEIGHT_DP);
						if((bitmapWidth & 1) != 0) bitmapWidth -= 1;
						bitmapHeight = (int)((float)bitmapWidth / paperAspectRatio);
						if((bitmapHeight & 1) != 0) bitmapHeight -= 1;
					}

					// rect is the thumbnail area and rectPrime the full paper.
					final Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
					final Rect rectPrime = new Rect(0, 0, paperWidth, paperHeight);
					
					final String notebookName = notebook.getBaseName();
					final long notebookCreationDate = notebook.getCreationDate();
					final Notebook.PaperPattern pattern = notebook.getPaperPattern();
					final float scale = notebook.getPaperScale();
					final int numberOfPages = notebook.getNumberOfPages();
					final int numberOfLayers = notebook.getNumberOfLayers();
					final int textLayer = notebook.getTextLayer();

					patternColor.set(notebook.getPatternColor());
					patternColor.setStyle(Paint.Style.STROKE);
					// The stroke width is the paper-to-thumbnail ratio, 1000/394 ≈ 2.54 for
					// example, the same as in addPageToNotebookOverview.
					patternColor.setStrokeWidth((float)paperWidth / (float)bitmapWidth);
					patternColor.setStrokeCap(Paint.Cap.ROUND);
					patternColor.setStrokeJoin(Paint.Join.ROUND);
					patternColor.setTextAlign(Paint.Align.LEFT);

					try {
						for (int page = 1; !isCancelled() && page <= numberOfPages; ++page) {
							final NotebookOverviewView notebookOverviewView = notebookOverview.get(page - 1);
	
							final Bitmap scaledBitmap = notebookOverviewView.getBitmap();
							if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
								// readThumbnailBitmapFromFile fills the view bitmap and reports
								// success; only a missing or unreadable cache leads to drawing.
								if (!notebook.readThumbnailBitmapFromFile(scaledBitmap, page)) {
									
									// thumbnail does not yet exist, create a new one
									
									final Canvas canvas = new Canvas(bitmap[0]);
			
									// clear
									canvas.drawPaint(clearColor);
			
									// Layer order and text placement as when sharing: the text
									// goes before layer textLayer, or after all layers when
									// textLayer is numberOfLayers+1.
									for (int layer = 1; layer <= numberOfLayers; ++layer) {
										if (textLayer == layer) {
											final String text = notebook.readTextFromFileNoToast(page);
											if (text != null && !text.equals("")) {
												final List<CompactCharacterStyle> style = notebook.readStyleFromFileNoToast(page);
												canvas.save();
												try {
													textView.setText(CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), textViewInitialItalic, style, true), TextView.BufferType.SPANNABLE);
													textView.draw(canvas);
												} catch(Exception e) {
													;
												} catch(Error e) {
													;
												}
												canvas.restore();
											}
										}
										notebook.readBitmapFromFile(bitmap[1], page, layer);
										canvas.drawBitmap(bitmap[1], null, rectPrime, null);
									}
	
									if (textLayer == numberOfLayers + 1) {
										final String text = notebook.readTextFromFileNoToast(page);
										if (text != null && !text.equals("")) {
											final List<CompactCharacterStyle> style = notebook.readStyleFromFileNoToast(page);
											canvas.save();
											try {
												textView.setText(CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), textViewInitialItalic, style, true), TextView.BufferType.SPANNABLE);
												textView.draw(canvas);
											} catch(Exception e) {
												;
											} catch(Error e) {
												;
											}
											canvas.restore();
										}
									}
	
									if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
										final Canvas scaledCanvas = new Canvas(scaledBitmap);
										scaledCanvas.drawPaint(clearColor);
										// The composed page is scaled into the thumbnail with
										// filtering, then written so later fills can read it from
										// file.
										scaledCanvas.drawBitmap(bitmap[0], null, rect, bitmapFilterDither);
										notebook.writeThumbnailBitmapToFile(scaledBitmap, page);
									}
								}
							}
	
							// Patterns are recorded again for every page, cached thumbnail or not;
							// the setup flag is false while recording.
							if (notebook.getPaperPattern() == Notebook.PaperPattern.Ruled || notebook.getPaperPattern() == Notebook.PaperPattern.Checkered) {
								final Picture picture = notebookOverviewView.getStandardOrCustomPatternPicture();
								if (picture != null) {
									notebookOverviewView.setStandardOrCustomPatternPictureSetup(false); // mark that pattern template needs re-setup
									drawStandardPaperPattern(picture,
											page, paperWidth, paperHeight, scale,
											notebook.getPaperPattern() == Notebook.PaperPattern.Checkered);
									notebookOverviewView.setStandardOrCustomPatternPictureSetup(true);
								}
							} else if (pattern == Notebook.PaperPattern.Custom) {
								final Picture picture = notebookOverviewView.getStandardOrCustomPatternPicture();
								if (picture != null) {
									notebookOverviewView.setStandardOrCustomPatternPictureSetup(false); // mark that pattern template needs re-setup
									drawCustomPaperPattern(picture,
											numberOfPages, page, notebook.getCreationDate(page), paperWidth, paperHeight, scale,
											notebookName, notebookCreationDate, notebook.readKeywordsFromFileNoToast(page));
									notebookOverviewView.setStandardOrCustomPatternPictureSetup(true);
								}
							}
							
							// Reports the 1-based page just finished.
							publishProgress(page);
						}
					} catch (Exception e) {
						// Any failure stops the loop and is reported after the task.
						errorWhileFillNotebookOverview = true;
						generalErrorWhileFillNotebookOverview = true;
					} catch (Error e) {
						errorWhileFillNotebookOverview = true;
						generalErrorWhileFillNotebookOverview = true;
					}
					
				}

				// The work bitmaps are recycled on every path, including errors.
				if (bitmap[0] != null && !bitmap[0].isRecycled()) bitmap[0].recycle();
				if (bitmap[1] != null && !bitmap[1].isRecycled()) bitmap[1].recycle();
				bitmap[0] = null;
				bitmap[1] = null;

			} else {
				errorWhileFillNotebookOverview = true;
				notebookNotSetErrorWhileFillNotebookOverview = true;
			}
			
			// false only when the task was cancelled.
			final Boolean completedSuccessfully;
			if (isCancelled()) {
				fillNotebookOverviewRunning = false;
				completedSuccessfully = false;
			} else {
				fillNotebookOverviewRunning = false;
				completedSuccessfully = true;
			}

			return completedSuccessfully;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progressDialog != null) {
				try {
					progressDialog.setProgress(progress[0]);
				} catch(Exception e) {
					;
				} catch(Error e) {
					;
				}
			}
			
			// Invalidating the grid draws the thumbnails filled so far.
			gridView.invalidate();
		}

		@Override
		protected void onPostExecute(Boolean completedSuccessfully) {
			if (errorWhileFillNotebookOverview) {
				if (notebookNotSetErrorWhileFillNotebookOverview) {
					Toast.makeText(
							NotebookOverviewActivity.this,
							getString(R.string.general_cannot_read_notebook_toast),
							Toast.LENGTH_LONG
							).show();
				} else if (outOfMemoryErrorWhileFillNotebookOverview) {
					Toast.makeText(
							NotebookOverviewActivity.this,
							getString(R.string.general_out_of_memory_toast),
							Toast.LENGTH_LONG
							).show();	
				} else if (generalErrorWhileFillNotebookOverview) {
					Toast.makeText(
							NotebookOverviewActivity.this,
							getString(R.string.general_cannot_create_overview_toast),
							Toast.LENGTH_LONG
							).show();	
				}
			}

			// Success dismisses the dialog. Otherwise cancel runs the dialog's cancel listener,
			// which finishes the activity.
			if (progressDialog != null) {
				try {
					if (completedSuccessfully) {
						progressDialog.dismiss();
					} else {
						progressDialog.cancel();
					}
				} catch (Exception e) {
					;
				} catch (Error e) {
					;
				}
			}
			
			progressDialog = null;
		}
	}

	/**
	 * Moves one page: with 1-based numbers against the notebook in the background, then with
	 * 0-based indices in the overview.
	 */
	private class MovePage extends AsyncTask<Integer, Void, Boolean> {

		private int fromPage;
		private int toPage;
		
		@Override
		protected Boolean doInBackground(Integer... parameters) {
			addDeleteOrMoveRunning = true;
			boolean moved = false;
			// Kept in fields because onPostExecute needs both values.
			fromPage = parameters[0]; // 1-based
			toPage = parameters[1]; // 1-based
			moved = notebook != null ? notebook.movePage(fromPage, toPage) : false;
			addDeleteOrMoveRunning = false;
			return moved;
		}
		
		@Override
		protected void onPostExecute(Boolean moved) {
			if (moved) {
				if (notebook != null) {
					notebook.setOffset(0, 0);
					notebook.writeXMLFile();
				}
				if (notebookOverview != null) {
					movePageInNotebookOverview(fromPage - 1, toPage - 1); // 0-based
				}
			} else {
				Toast.makeText(NotebookOverviewActivity.this,
						getString(R.string.general_cannot_move_page_toast), Toast.LENGTH_LONG).show();
			}

			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					;
				} catch (Error e) {
					;
				}
			}
			
			progressDialog = null;
		}
	}

	/**
	 * Moves every page in taggedPageSet into the gap after toPage, one movePage call per page, in
	 * the same two-phase order as the drop simulation and movePageSetInNotebookOverview.
	 */
	private class MovePageSet extends	AsyncTask<Integer, Void, Boolean> {

		private int[] fromPage;
		private int toPage;
		private int numberOfPages;

		@Override
		protected Boolean doInBackground(Integer... parameters) {
			addDeleteOrMoveRunning = true;
			
			boolean moved = false;
			
			if (notebook != null) {
				moved = true;

				numberOfPages = notebook != null ? notebook.getNumberOfPages() : -1;
				
				int selectedPages = 0;			
				// The tagged pages become an ascending 1-based array.
				for (int compareId = 1; compareId <= numberOfPages; ++compareId) {
					if (taggedPageSet.contains(Integer.toString(compareId))) {
						++selectedPages;
					}
				}

				fromPage = new int[selectedPages];

				int fillFromTo = 0;
				for (int compareId = 1; compareId <= numberOfPages; ++compareId) {
					if (taggedPageSet.contains(Integer.toString(compareId))) {
						fromPage[fillFromTo++] = compareId; //1-based
					}
				}

				toPage = parameters[0]; // 1-based
				
				// Phase one handles tagged pages at or before toPage in ascending order; offset
				// corrects for pages that earlier moves pulled down. Tagged 2 and 4 with toPage 5:
				// page 2 moves to 5, then page 4, now at 3, moves to 5, leaving 1, 3, 5, 2, 4, 6.
				// A page already at toPage is skipped, and the first failure stops both phases.
				for (int j = 0, offset = 0; moved && j < fromPage.length && fromPage[j] <= toPage; ++j, ++offset) {
					moved &= notebook != null ? 
							(fromPage[j] - offset != toPage ? notebook.movePage(fromPage[j] - offset, toPage) : true) 
							: false;
				}

				// fromPage is in ascending order
				for (int j = fromPage.length - 1, offset = 0; moved && j >= 0 && fromPage[j] >= toPage + 1; --j, ++offset) {
					moved &= notebook != null ? 
							(fromPage[j] + offset != toPage + 1 ? notebook.movePage(fromPage[j] + offset, toPage + 1) : true) 
							: false;
				}		
			}

			addDeleteOrMoveRunning = false;
			
			return moved;
		}
		
		@Override
		protected void onPostExecute(Boolean moved) {
			if (moved) {
				if (notebook != null) {
					notebook.setOffset(0, 0);
					notebook.writeXMLFile();
				}
				if (notebookOverview != null) {
					movePageSetInNotebookOverview(toPage - 1); // 0-based
				}
			} else {
				Toast.makeText(NotebookOverviewActivity.this,
						getString(R.string.general_cannot_move_page_toast), Toast.LENGTH_LONG).show();
			}

			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					;
				} catch (Error e) {
					;
				}
			}
			
			progressDialog = null;
		}
	}

}
