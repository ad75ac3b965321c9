package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Build;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NotebookOverviewActivity extends Activity {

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
	private static final String appNameToHide = appName + " " + '\u2014' + " ";
	private static final String ACTION_PDFVIEW_COUNT_PAGES = "com.cydario.pdfview.action.COUNT_PAGES";
	private static final String ACTION_PDFVIEW_RENDER_PAGES = "com.cydario.pdfview.action.RENDER_PAGES";
	private static final String EXTRA_PDFVIEW_RESULT = "PAGES";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_DESTINATION = "DESTINATION";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_PAGE_SET = "PAGE_SET";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_RESOLUTION = "RESOLUTION";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_PAGE_WIDTH = "PAGE_WIDTH";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_PAGE_HEIGHT = "PAGE_HEIGHT";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_TRANSLUCENT = "TRANSLUCENT";
	private static final String EXTRA_PDFVIEW_RENDER_PAGES_AUTO_ROTATE = "AUTO_ROTATE";
	private static final String EXTRA_PDFVIEW_DISPLAY_ORIENTATION = "DISPLAY_ORIENTATION";
	private static final String ACTION_EVERNOTE_NEW_NOTE = "com.evernote.action.CREATE_NEW_NOTE";
	private static final String ACTION_LECTURERECORDINGS_RECORD_AUDIO = "com.cydario.lecturerecordings.action.RECORD_AUDIO";
	private static final String ACTION_LECTUREVIDEOS_RECORD_VIDEO = "com.cydario.lecturevideos.action.RECORD_VIDEO";
	private static final String TAG = appName;
	private static final boolean log = false;
	private static final String MIME_AUDIO = "audio/*";
	private static final String MIME_PDF = "application/pdf";
	private static final String MIME_PNG = "image/png";
	private static final String MIME_ZIP = "application/zip";
	public static final String[] blockedFilenames = {"^page\\.png$"};
	private static final String sharePageFilename = "page.png";

	private static final int selectImageZIPActivity = 0;
	private static final int selectPDFActivity = 1;
	private static final int countPDFPagesActivity = 2;
	private static final int renderPDFPagesActivity = 3;
	private static final int importImageZIPOrPDFActivity = 4;
	private static final int exportZIPActivity = 5;
	private static final int exportPDFActivity = 6;
	private static final int exportPDFActivity3 = 7;

	private static final int hintImageOrPDFImportAndOneLayer = 0;

	private static final long javaScriptCanvasKey = 7236777519602158568L;
	private static final String pdfPageFilename = "pdfpage%d.png";

	private String initialTitle = null;
	private boolean useDarkTheme = false;
	private String path = "";
	private String name = "Notebook";
	private Notebook notebook = null;
	private Bitmap imageBitmap = null;
	private Bitmap scaledImageBitmap = null;
	private TextView textView = null;
	private boolean textViewInitialItalic = false;
	private String pageFormat = null;
	private boolean showPageInPattern = true;
	private JavaScriptCanvas customPaper = null;
	/**
	 * Page numbers whose custom paper picture still has to be saved through the notebook.
	 */
	private HashSet<Integer> customPaperPictureNeedsToBeWritten = new HashSet<Integer>();
	private boolean displayNotebookReplayItem = false;
	private boolean displayNotebookVideoReplayItem = false;
	private float notebookOverviewZoom = 1.0f;
	private float notebookOverviewZoomTimesDialogSize = 1.0f;
	private final NotebookOverview notebookOverview = new NotebookOverview();
	private ProgressDialog progressDialog = null;
	private boolean errorWhileFillNotebookOverview = false;
	private boolean notebookNotSetErrorWhileFillNotebookOverview = false;
	private boolean outOfMemoryErrorWhileFillNotebookOverview = false;
	private boolean generalErrorWhileFillNotebookOverview = false;
	private FillNotebookOverview fillNotebookOverview = null;
	private boolean fillNotebookOverviewRunning = false;
	private boolean addDeleteOrMoveRunning = false;

	private final Paint clearColor = new Paint();
	private final Paint patternColor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private GridView gridView = null;
	private boolean tagMode = false;
	private boolean tagTrashShareMoveMode = false;
	private boolean trashMode = false;
	private boolean shareMode = false;
	private int[] dragTaggedPages = null;
	private Set<String> taggedPageSet = new HashSet<String>();
	private MenuItem plusItem = null;
	private MenuItem tagItem = null;
	private MenuItem tagAllItem = null;
	private MenuItem tagNoneItem = null;
	private MenuItem tagInvertItem = null;
	private MenuItem trashItem = null;
	private MenuItem trashDeleteTaggedItem = null;
	private MenuItem trashDeleteItem = null;
	private MenuItem shareItem = null;
	private MenuItem shareShareTaggedItem = null;
	private MenuItem shareShareTaggedPDFItem = null;
	private MenuItem shareShareItem = null;
	private MenuItem importPDFAsPagesItem = null;
	private boolean displayImportPDFAsPagesItem = false;
	private MenuItem copyTaggedToClipboardItem = null;
	private MenuItem exportTaggedToPDFItem = null;
	private MenuItem exportTaggedToEvernoteItem = null;
	private boolean displayExportTaggedToEvernoteItem = false;
	private boolean menuItemsSet = false;
	private AlertDialog alertDialogShown = null;
	private PopupMenu popupMenuShown = null;
	private boolean displayHint = false;
	private int hintNumber = 0;
	private int[] hintStringId = {R.string.notebookoverview_hint_image_or_pdf_import_and_one_layer};
	private String[] hintMarker = {"hintImageOrPDFImportAndOneLayer"};
	private boolean writePausedTimeStamp = true;
	private boolean writeSettingsOnPause = true;

	/**
	 * Records ruled or grid paper for one page, with the page label cut into the lines at the top
	 * and bottom.
	 */
	private void drawStandardPaperPattern(Picture picture, int page, int width, int height, float lineSpacing, boolean gridPattern) {
		Canvas pictureCanvas = picture.beginRecording(width, height);
		// Spacing grows with page width, e.g. width 1500 and lineSpacing 1 give 1500/150 + 1500/25
		// = 10 + 60 = 70 pixels.
		float linespacing = width/150f+width/25f*lineSpacing;
		// pageFormat must be set and take one integer. Locale.ENGLISH keeps the digits the same on
		// every device locale.
		String information = String.format(Locale.ENGLISH, pageFormat, page);
		patternColor.setTextSize(width/50f);
		Paint.FontMetrics fontmetrics = patternColor.getFontMetrics();
		float textWidth = patternColor.measureText(information);
		float xmin, xmax, ymin;
		float y1min, y1max;
		float y2min, y2max;
		float pageNumberBoxSize;
		// The margin is 2% of the shorter side, e.g. width 1000 and height 1414 give 20 pixels.
		if ((float)width/(float)height < 1f) {
			pageNumberBoxSize = 0.02f*width;
		} else {
			pageNumberBoxSize = 0.02f*height;
		}
		xmin = pageNumberBoxSize;
		ymin = pageNumberBoxSize;
		// The gap is 10% wider than the label, which is drawn 5% in, leaving equal space on both
		// sides.
		xmax = xmin + 1.1f*textWidth;
		y1min = ymin;
		// ascent is negative, so y1 spans one text line below the top margin. The y2 band ends
		// descent below the bottom baseline at height - ymin.
		y1max = y1min + fontmetrics.descent-fontmetrics.ascent;
		y2min = height - ymin + fontmetrics.ascent;
		y2max = height - ymin + fontmetrics.descent;
		// lines are interrupted where the page number is printed at the top and bottom
		for (float j = linespacing/(float)2; j < height; j += linespacing) {
			// A line inside either label band is split into two segments, leaving the label's gap
			// from xmin to xmax open.
			if (showPageInPattern && ((j >= y1min && j <= y1max) || (j >= y2min && j <= y2max))) {
				pictureCanvas.drawLine(1, j, xmin, j, patternColor);
				pictureCanvas.drawLine(xmax, j, width - 1, j, patternColor);
			}
			else {
				pictureCanvas.drawLine(1, j, width - 1, j, patternColor);
			}
		}
		if (gridPattern) {
			for (float i = linespacing/(float)2; i < width; i += linespacing) {
				// Vertical lines crossing the label column are broken at both bands, not just the
				// top one.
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
		if (showPageInPattern) {
			// patternColor is shared by all lines, so the style is set back to STROKE after the
			// text. Otherwise later lines would draw filled.
			patternColor.setStyle(Paint.Style.FILL);
			pictureCanvas.drawText(information, xmin + 0.05f * textWidth, ymin - fontmetrics.ascent - (0.1f) * (fontmetrics.descent - fontmetrics.ascent), patternColor);
			pictureCanvas.drawText(information, xmin + 0.05f * textWidth, height - ymin - (0.1f) * (fontmetrics.descent - fontmetrics.ascent), patternColor);
			patternColor.setStyle(Paint.Style.STROKE);
		}
		picture.endRecording();
	}

	/**
	 * Records the user's script-driven paper for one page into picture, blocking the calling
	 * thread while the script starts and draws.
	 */
	private void drawCustomPaperPattern(Picture picture, int pages, int page, long dateWP, int width, int height,
		float lineSpacing, String fileName, long fileLastModified, String filePath) {
		Canvas pictureCanvas = picture.beginRecording(width, height);
		// With no script, an aborted script or a draw already in progress, nothing is drawn and
		// the picture is recorded empty.
		if (customPaper != null && !customPaper.isAborted(javaScriptCanvasKey) && !customPaper.isDrawEvent(javaScriptCanvasKey)) {
			// wait for the script to start, aborting after about two seconds
			int i = 0;
			while (!customPaper.hasScriptStarted(javaScriptCanvasKey) && !customPaper.isAborted(javaScriptCanvasKey)) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ee) {}
				i++;
				// The loop only ends once isAborted turns true, so it relies on abortDrawing
				// setting it. Interrupts are ignored and the polling simply continues.
				if (i > 100) {
					customPaper.abortDrawing(javaScriptCanvasKey);
				}
			}
			// This checks again because the script may have been aborted while waiting. Without
			// that, setup could run on an aborted script.
			if (customPaper.hasScriptStarted(javaScriptCanvasKey) && !customPaper.isAborted(javaScriptCanvasKey) && !customPaper.isDrawEvent(javaScriptCanvasKey)) {
				// The draw event is claimed before setup, so a concurrent call sees isDrawEvent
				// and skips this picture instead of drawing into it too.
				customPaper.drawEvent(javaScriptCanvasKey);
				customPaper.setUpAsPaperPattern(javaScriptCanvasKey, pictureCanvas, pages, page, dateWP, 0, 0, width, height, lineSpacing, fileName,
					fileLastModified, filePath, 1, patternColor);
				// This short pause gives the script a chance to take up the event before the
				// finish poll starts.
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
		// Recording is ended on every path, so the picture is always usable, even if blank.
		picture.endRecording();
		// Only pages listed in customPaperPictureNeedsToBeWritten are written, and each is removed
		// once written. A failed write throws before the removal, so that page stays listed and is
		// tried again on its next drawing.
		if (Build.VERSION.SDK_INT >= 19 && !customPaper.isAborted(javaScriptCanvasKey)) {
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

}
