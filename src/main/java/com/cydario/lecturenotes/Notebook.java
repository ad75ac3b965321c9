/*
 * Each notebook is a folder holding a settings file, notebook.xml, with one tag per line, plus
 * page files named "page" + number + "_" + kind. Constructing a Notebook reads the settings into
 * fields and, unless only settings are wanted, counts pages by probing consecutive UUID files.
 * Setters and page moves change fields such as pageInFocus only in memory, so writeXMLFile must
 * follow for them to persist. Deleting and moving pages renumber files by renaming their prefixes.
 * A thumbnail is judged stale by comparing file modification times. The private read and write
 * helpers return null or false on failure instead of throwing.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Notebook {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	/**
	 * Stored in notebook.xml by explicit codes (0, 1, 2, 98, 99), not by ordinal, so these
	 * constants can be reordered without changing saved notebooks.
	 */
	public enum PaperPattern {Plain, Ruled, Checkered, Image, Custom}
	/**
	 * Stored as the ordinal, so reordering these constants changes the fit of existing notebooks.
	 */
	public enum PaperFit {Width, Height, WidthZoom, HeightZoom}
	/**
	 * Stored by explicit codes (0 to 3 and 96 to 99) through writeXMLFile and coverStyleOfCode.
	 */
	public enum CoverStyle {Default, Unicolor, DisplayFirstPage, DisplayFirstPageWithoutLabel, ImageWithSkeuomorphic, ImageWithSkeuomorphicWithoutLabel, Image, ImageWithoutLabel}
	/**
	 * FontFamily and FontStyle are stored as ordinals. readXMLFile clamps them to the fixed last
	 * ordinals 2 and 3.
	 */
	public enum FontFamily {SansSerif, Serif, Monospace}
	public enum FontStyle {Normal, Italic, Bold, BoldItalic}

	public static final int widthMax = 4096;
	public static final int heightMax = 4096;
	/**
	 * Starting value of paperPattern before any settings are read. readXMLFile passes Ruled
	 * explicitly as its fallback.
	 */
	public static final PaperPattern defaultPattern = PaperPattern.Ruled;

	// A notebook is a folder under the app root (ExternalStorage) that holds this settings file
	private static final String xmlFilename = "notebook.xml";
	// Files of the notebook
	private static final String imageFilename = "image.png";
	private static final String coverImageFilename = "cover.png";
	private static final String customPaperJavaScriptFilename = "paper.js";
	private static final String iconFilename = "icon.png";
	private static final String emptyThumbnailFilename = "thumbnail.png";
	// Files of a page: "page" + number + "_" + one of these (layers: "layer" + number + ".png")
	static final String pageLayer = "layer", pageThumbnail = "thumbnail.png", pageText = "text.txt", pageStyle = "style.txt",
			pageKeywords = "keywords.txt", pageUUID = "uuid.txt", pageCreationDate = "created.txt", pageCustomPaper = "paper.png";
	/**
	 * The underscore after the number in "page" + n + "_" keeps the prefix of page 1 from matching
	 * the files of page 10 when files are selected or renamed by prefix.
	 */
	private static final String pagePrefix = "page";

	private final Context context;
	private final String path;
	private final String name;
	/**
	 * Set by the page count in the constructor and kept in step by addPage and deletePage; it
	 * stays 0 for a settings-only notebook.
	 */
	private int numberOfPages = 0;

	// settings (notebook.xml)
	private int paperWidth = 0, paperHeight = 0;
	/**
	 * These initial values are what readXMLFile keeps for any tag missing from the file. Paper
	 * width and height instead fall back to 0.
	 */
	private PaperFit paperFit = PaperFit.Width;
	private float paperZoom = 1.0f;
	private PaperPattern paperPattern = defaultPattern;
	private float paperScale = 0.5f;
	private int paperColor = 0xffffffff, patternColor = 0xff8080ff;
	private CoverStyle coverStyle = CoverStyle.Default;
	private int coverColor = 0xffc03030;
	private int numberOfLayers = 1, textLayer = 1, workLayer = 1;
	/**
	 * 1-based, like all page numbers here.
	 */
	private int pageInFocus = 1;
	private float offsetX = 0.0f, offsetY = 0.0f;
	private long creationDate = 0;
	private boolean textLayerSettings = false;
	private FontFamily textLayerFontFamily = FontFamily.SansSerif;
	private FontStyle textLayerFontStyle = FontStyle.Normal;
	private float textLayerFontSize = 80.0f;
	private int textLayerFontColor = 0xff000000;
	private float textLayerLeftMargin = 0.05f, textLayerTopMargin = 0.05f, textLayerRightMargin = 0.05f, textLayerBottomMargin = 0.05f;

	// Notebook "name" in folder "path" ("" is the app root); an unreadable notebook has paper width and height 0
	public Notebook(Context context, String path, String name) {
		this(context, path, name, false);
	}

	// Notebook given with its path ("path/name")
	public Notebook(Context context, String name) {
		this(context, false, name);
	}

	// Notebook given with its path; settingsOnly: read only the settings file, pages are not counted (for icons and covers)
	public Notebook(Context context, boolean settingsOnly, String name) {
		// The name is split at its last '/': "a/b/c" gives path "a/b" and name "c". "c" gives path
		// "" and name "c", because lastIndexOf returns -1 and the substring then starts at 0.
		this(context, name.lastIndexOf('/') < 0 ? "" : name.substring(0, name.lastIndexOf('/')), name.substring(name.lastIndexOf('/') + 1), settingsOnly);
	}

	private Notebook(Context context, String path, String name, boolean settingsOnly) {
		this.context = context;
		this.path = path;
		this.name = name;
		// Must come after path and name are set, since getFile builds the settings file location
		// from getName.
		readXMLFile();
		if (!settingsOnly) {
			while (getPageFile(numberOfPages + 1, pageUUID).isFile()) numberOfPages++;
		}
	}

	// Creates the notebook folder path/name ("" is the app root) with one page and these settings (bitmaps and script may be null); false if it exists or fails
	public static boolean createNotebook(Context context, String path, String name, int paperWidth, int paperHeight, PaperFit paperFit, float paperZoom,
			PaperPattern paperPattern, float paperScale, int paperColor, int patternColor, Bitmap imageBitmap, String customPaperJavaScript,
			CoverStyle coverStyle, int coverColor, Bitmap coverImageBitmap, boolean textLayerSettings, FontFamily textLayerFontFamily,
			FontStyle textLayerFontStyle, float textLayerFontSize, int textLayerFontColor, float textLayerLeftMargin, float textLayerTopMargin,
			float textLayerRightMargin, float textLayerBottomMargin) {
		String fullName = path.length() == 0 ? name : path + "/" + name;
		File file = ExternalStorage.getFile(context, fullName, xmlFilename);
		// Refuses an existing notebook.xml and creates missing parent folders. A null file from
		// storage also fails.
		if (file == null || file.exists() || (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())) return false;
		// Built settings-only, so there is no page count and numberOfPages stays 0. Reading the
		// absent settings file fails and sets the paper size to 0 before the fields below
		// overwrite it.
		Notebook notebook = new Notebook(context, path, name, true);
		notebook.paperWidth = paperWidth;
		notebook.paperHeight = paperHeight;
		notebook.paperFit = paperFit;
		notebook.paperZoom = paperZoom;
		notebook.paperPattern = paperPattern;
		notebook.paperScale = paperScale;
		notebook.paperColor = paperColor;
		notebook.patternColor = patternColor;
		notebook.coverStyle = coverStyle;
		notebook.coverColor = coverColor;
		notebook.creationDate = System.currentTimeMillis();
		notebook.textLayerSettings = textLayerSettings;
		notebook.textLayerFontFamily = textLayerFontFamily;
		notebook.textLayerFontStyle = textLayerFontStyle;
		notebook.textLayerFontSize = textLayerFontSize;
		notebook.textLayerFontColor = textLayerFontColor;
		notebook.textLayerLeftMargin = textLayerLeftMargin;
		notebook.textLayerTopMargin = textLayerTopMargin;
		notebook.textLayerRightMargin = textLayerRightMargin;
		notebook.textLayerBottomMargin = textLayerBottomMargin;
		boolean result = true;
		if (imageBitmap != null) result &= writeBitmap(imageBitmap, notebook.getFile(imageFilename));
		if (coverImageBitmap != null) result &= writeBitmap(coverImageBitmap, notebook.getFile(coverImageFilename));
		if (customPaperJavaScript != null) result &= writeString(customPaperJavaScript, notebook.getFile(customPaperJavaScriptFilename));
		// Runs in this order: images and script, then page 1, then notebook.xml. Because &&
		// short-circuits, an earlier failure skips the page and the settings file, so isNotebook
		// stays false for the folder while files already written remain.
		return result && notebook.addPage() && notebook.writeXMLFile();
	}

	// Notebook given with its path ("path/name") exists
	public static boolean isNotebook(Context context, String name) {
		File file = ExternalStorage.getFile(context, name, xmlFilename);
		// A notebook is recognised solely by its settings file being a regular file.
		return (file != null) && file.isFile();
	}

	// All notebooks below the app root, each as "path/name"
	public static List<String> getAllNotebooks(Context context) {
		List<String> notebooks = new ArrayList<String>();
		File root = ExternalStorage.getRoot(context);
		// Without a storage root the list is empty.
		if (root != null) collectNotebooks(root, "", notebooks);
		return notebooks;
	}

	private static void collectNotebooks(File folder, String path, List<String> notebooks) {
		File[] files = folder.listFiles();
		// listFiles returns null for an unreadable folder, which is then skipped.
		if (files == null) return;
		for (File file : files) {
			if (!file.isDirectory()) continue;
			String name = path.length() == 0 ? file.getName() : path + "/" + file.getName();
			// A folder holding notebook.xml is listed as a notebook and not searched further; any
			// other folder is searched recursively, so names come out as "a/b/c".
			if (new File(file, xmlFilename).isFile()) notebooks.add(name);
			else collectNotebooks(file, name, notebooks);
		}
	}

	public static String getImageBitmapFilename() {
		return imageFilename;
	}

	public static String getCoverImageBitmapFilename() {
		return coverImageFilename;
	}

	// Stored icon of the notebook given with its path ("path/name"), null if none
	public static Bitmap readIconBitmapFromFile(Context context, String name) {
		return readBitmap(ExternalStorage.getFile(context, name, iconFilename));
	}

	// --------------------------------------------------------------------
	// Settings file
	// --------------------------------------------------------------------

	private void readXMLFile() {
		Map<String, String> values = new HashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(getFile(xmlFilename)));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// Only lines that start with '<' and contain '>' are parsed; the rest,
					// including blank lines, are skipped.
					if (!line.startsWith("<") || line.indexOf('>') < 0) continue;
					// The tag is the text between '<' and the first '>':
					// "<paperwidth>1200</paperwidth>" gives "paperwidth". A second tag on the same
					// line is therefore never seen.
					String tag = line.substring(1, line.indexOf('>'));
					String value = XMLTools.removeTag(line, tag);
					// Stored only when removeTag returns something other than the line itself. A
					// tag repeated later in the file overwrites the earlier value.
					if (!value.equals(line)) values.put(tag, value);
				}
			} finally {
				reader.close();
			}
			// A missing width or height gives 0, the same value that marks an unreadable notebook.
			paperWidth = getInt(values, "paperwidth", 0);
			paperHeight = getInt(values, "paperheight", 0);
			// Clamped into range, so a stored 7 gives HeightZoom and -1 gives Width.
			paperFit = PaperFit.values()[Math.min(Math.max(getInt(values, "paperfit", 0), 0), PaperFit.values().length - 1)];
			paperZoom = getFloat(values, "paperzoom", paperZoom);
			// Any unknown code falls back to Ruled.
			paperPattern = paperPatternOfCode(getInt(values, "paperpattern", 1), PaperPattern.Ruled);
			paperScale = getFloat(values, "paperscale", paperScale);
			paperColor = getInt(values, "papercolor", paperColor);
			patternColor = getInt(values, "patterncolor", patternColor);
			coverStyle = coverStyleOfCode(getInt(values, "coverstyle", 0));
			coverColor = getInt(values, "covercolor", coverColor);
			numberOfLayers = getInt(values, "layers", numberOfLayers);
			textLayer = getInt(values, "textlayer", textLayer);
			workLayer = getInt(values, "worklayer", workLayer);
			pageInFocus = getInt(values, "pageinfocus", pageInFocus);
			offsetX = getFloat(values, "offsetx", offsetX);
			offsetY = getFloat(values, "offsety", offsetY);
			// Without a stored date, the settings file's modification time in milliseconds is
			// used.
			creationDate = values.containsKey("creationdate") ? Long.parseLong(values.get("creationdate")) : getFile(xmlFilename).lastModified();
			// parseBoolean returns false for null, so a missing tag means false; only "true", in
			// any letter case, gives true.
			textLayerSettings = Boolean.parseBoolean(values.get("textlayersettings"));
			textLayerFontFamily = FontFamily.values()[Math.min(Math.max(getInt(values, "textlayerfontfamily", 0), 0), 2)];
			textLayerFontStyle = FontStyle.values()[Math.min(Math.max(getInt(values, "textlayerfontstyle", 0), 0), 3)];
			textLayerFontSize = getFloat(values, "textlayerfontsize", textLayerFontSize);
			textLayerFontColor = getInt(values, "textlayerfontcolor", textLayerFontColor);
			textLayerLeftMargin = getFloat(values, "textlayerleftmargin", textLayerLeftMargin);
			textLayerTopMargin = getFloat(values, "textlayertopmargin", textLayerTopMargin);
			textLayerRightMargin = getFloat(values, "textlayerrightmargin", textLayerRightMargin);
			textLayerBottomMargin = getFloat(values, "textlayerbottommargin", textLayerBottomMargin);
		} catch (Exception e) {
			if (log) Log.d(TAG, "Cannot read notebook " + getName(), e);
			// Any exception lands here, whether a missing file or a value that does not parse.
			// Fields read before the failure keep their new values and the rest keep their old
			// ones; only the paper size is forced to 0.
			paperWidth = 0;
			paperHeight = 0;
		}
	}

	// Paper pattern of a stored code (0, 1, 2, 98, 99); another code gives defaultPattern
	public static PaperPattern paperPatternOfCode(int code, PaperPattern defaultPattern) {
		// Any code not listed, such as 3, returns the caller's defaultPattern.
		switch (code) {
			case 0: return PaperPattern.Plain;
			case 1: return PaperPattern.Ruled;
			case 2: return PaperPattern.Checkered;
			case 98: return PaperPattern.Image;
			case 99: return PaperPattern.Custom;
			default: return defaultPattern;
		}
	}

	// Cover style of a stored code (0, 1, 2, 3, 96 to 99); another code gives Default
	public static CoverStyle coverStyleOfCode(int code) {
		// The inverse of the cover mapping in writeXMLFile; any other code, such as 4, gives
		// Default.
		switch (code) {
			case 1: return CoverStyle.Unicolor;
			case 2: return CoverStyle.DisplayFirstPage;
			case 3: return CoverStyle.DisplayFirstPageWithoutLabel;
			case 96: return CoverStyle.ImageWithSkeuomorphic;
			case 97: return CoverStyle.ImageWithSkeuomorphicWithoutLabel;
			case 98: return CoverStyle.Image;
			case 99: return CoverStyle.ImageWithoutLabel;
			default: return CoverStyle.Default;
		}
	}

	private static int getInt(Map<String, String> values, String tag, int defaultValue) {
		// A non-numeric value throws NumberFormatException, which readXMLFile's catch turns into
		// an unreadable notebook. Colors are written as signed ints, so 0xff8080ff is stored as
		// "-8355585" and parses back to the same bits.
		return values.containsKey(tag) ? Integer.parseInt(values.get(tag)) : defaultValue;
	}

	private static float getFloat(Map<String, String> values, String tag, float defaultValue) {
		return values.containsKey(tag) ? Float.parseFloat(values.get(tag)) : defaultValue;
	}

	// Writes the settings file
	public boolean writeXMLFile() {
		// The two switches mirror paperPatternOfCode and coverStyleOfCode, so a code written here
		// is read back as the same constant.
		int pattern = 1, cover = 0;
		switch (paperPattern) {
			case Plain: pattern = 0; break;
			case Ruled: pattern = 1; break;
			case Checkered: pattern = 2; break;
			case Image: pattern = 98; break;
			case Custom: pattern = 99; break;
		}
		switch (coverStyle) {
			case Default: cover = 0; break;
			case Unicolor: cover = 1; break;
			case DisplayFirstPage: cover = 2; break;
			case DisplayFirstPageWithoutLabel: cover = 3; break;
			case ImageWithSkeuomorphic: cover = 96; break;
			case ImageWithSkeuomorphicWithoutLabel: cover = 97; break;
			case Image: cover = 98; break;
			case ImageWithoutLabel: cover = 99; break;
		}
		// One tag per line is written, the layout readXMLFile expects when it parses line by line.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<notebook>\n");
		appendTag(xml, "paperwidth", paperWidth);
		appendTag(xml, "paperheight", paperHeight);
		// Written as the ordinal, which readXMLFile clamps and indexes back.
		appendTag(xml, "paperfit", paperFit.ordinal());
		appendTag(xml, "paperzoom", paperZoom);
		appendTag(xml, "paperpattern", pattern);
		appendTag(xml, "paperscale", paperScale);
		appendTag(xml, "papercolor", paperColor);
		appendTag(xml, "patterncolor", patternColor);
		appendTag(xml, "coverstyle", cover);
		appendTag(xml, "covercolor", coverColor);
		appendTag(xml, "layers", numberOfLayers);
		appendTag(xml, "textlayer", textLayer);
		appendTag(xml, "worklayer", workLayer);
		appendTag(xml, "pageinfocus", pageInFocus);
		appendTag(xml, "offsetx", offsetX);
		appendTag(xml, "offsety", offsetY);
		appendTag(xml, "creationdate", creationDate);
		appendTag(xml, "textlayersettings", textLayerSettings);
		appendTag(xml, "textlayerfontfamily", textLayerFontFamily.ordinal());
		appendTag(xml, "textlayerfontstyle", textLayerFontStyle.ordinal());
		appendTag(xml, "textlayerfontsize", textLayerFontSize);
		appendTag(xml, "textlayerfontcolor", textLayerFontColor);
		appendTag(xml, "textlayerleftmargin", textLayerLeftMargin);
		appendTag(xml, "textlayertopmargin", textLayerTopMargin);
		appendTag(xml, "textlayerrightmargin", textLayerRightMargin);
		appendTag(xml, "textlayerbottommargin", textLayerBottomMargin);
		xml.append("</notebook>\n");
		// Replaces the whole settings file with the current fields.
		return writeString(xml.toString(), getFile(xmlFilename));
	}

	private static void appendTag(StringBuilder xml, String tag, Object value) {
		// The value is appended through its toString, so a float gives text like "0.5" and a
		// boolean gives "true".
		xml.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">\n");
	}

	// --------------------------------------------------------------------
	// Pages
	// --------------------------------------------------------------------

	// Appends a page (with its UUID and creation date)
	public boolean addPage() {
		int page = numberOfPages + 1;
		// The UUID file goes first because it is what the constructor counts pages by. The page
		// only counts as added once that write succeeds.
		if (!writeString(UUID.randomUUID().toString(), getPageFile(page, pageUUID))) return false;
		// The creation date's write result is not checked; getCreationDate then returns 0 for that
		// page.
		writeString(Long.toString(System.currentTimeMillis()), getPageFile(page, pageCreationDate));
		numberOfPages = page;
		return true;
	}

	// Deletes a page (1-based) with its files; the later pages move down by one
	public boolean deletePage(int page) {
		if (page < 1 || page > numberOfPages) return false;
		boolean result = true;
		// Removes every file starting with "page" + page + "_": layers, thumbnail, text and the
		// rest.
		for (File file : getPageFiles(page)) result &= file.delete();
		// Renamed in ascending order so each target prefix has just been vacated. Deleting page 2
		// of 5 renames page3_ to page2_, page4_ to page3_ and page5_ to page4_.
		for (int p = page + 1; p <= numberOfPages; p++) result &= renamePageFiles(pagePrefix + p + "_", pagePrefix + (p - 1) + "_");
		numberOfPages--;
		// With 5 pages, deleting 2 while the focus is on 4 moves the focus to 3. Deleting the
		// focused last page 5 moves it to 4. Deleting the focused page 2 leaves the focus at 2,
		// now the former page 3.
		if (pageInFocus > page || pageInFocus > numberOfPages) pageInFocus = Math.max(pageInFocus - 1, 1);
		return result;
	}

	// Moves page from (1-based) so that it becomes page to; the pages between shift by one
	public boolean movePage(int from, int to) {
		if (from < 1 || from > numberOfPages || to < 1 || to > numberOfPages) return false;
		if (from == to) return true;
		// Parks the moving page under "move_" so that its number can be reused by the shift.
		boolean result = renamePageFiles(pagePrefix + from + "_", "move_");
		if (from < to) {
			// Moving 2 to 4: page2_ to move_, page3_ to page2_, page4_ to page3_, then move_ to
			// page4_. Ascending order renames each page into the slot just freed.
			for (int p = from + 1; p <= to; p++) result &= renamePageFiles(pagePrefix + p + "_", pagePrefix + (p - 1) + "_");
		} else {
			// Moving 4 to 2 runs downward: page3_ to page4_, then page2_ to page3_.
			for (int p = from - 1; p >= to; p--) result &= renamePageFiles(pagePrefix + p + "_", pagePrefix + (p + 1) + "_");
		}
		result &= renamePageFiles("move_", pagePrefix + to + "_");
		// The focus stays on the same page content. Moving 2 to 4 with the focus on 3 sets it to
		// 2.
		if (pageInFocus == from) pageInFocus = to;
		else if (from < to && pageInFocus > from && pageInFocus <= to) pageInFocus--;
		else if (from > to && pageInFocus >= to && pageInFocus < from) pageInFocus++;
		return result;
	}

	private List<File> getPageFiles(int page) {
		List<File> pageFiles = new ArrayList<File>();
		// getFile("") is the notebook folder itself. An unreadable folder gives an empty list.
		File[] files = getFile("").listFiles();
		if (files != null) {
			for (File file : files) if (file.getName().startsWith(pagePrefix + page + "_")) pageFiles.add(file);
		}
		return pageFiles;
	}

	private boolean renamePageFiles(String fromPrefix, String toPrefix) {
		boolean result = true;
		File[] files = getFile("").listFiles();
		if (files == null) return false;
		for (File file : files) {
			// The kind suffix is kept: with prefixes "page3_" and "page2_", "page3_layer1.png"
			// becomes "page2_layer1.png".
			if (file.getName().startsWith(fromPrefix))
				result &= file.renameTo(getFile(toPrefix + file.getName().substring(fromPrefix.length())));
		}
		return result;
	}

	// --------------------------------------------------------------------
	// Getters and setters
	// --------------------------------------------------------------------

	public String getPath() {
		return path;
	}

	public String getBaseName() {
		return name;
	}

	// Name with path ("path/name")
	public String getName() {
		return path.length() == 0 ? name : path + "/" + name;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public int getNumberOfLayers() {
		return numberOfLayers;
	}

	public void setNumberOfLayers(int numberOfLayers) {
		this.numberOfLayers = numberOfLayers;
	}

	public void setWorkLayer(int workLayer) {
		this.workLayer = workLayer;
	}

	// Text is drawn before this layer (number of layers + 1: on top)
	public int getTextLayer() {
		return textLayer;
	}

	public int getPageInFocus() {
		return pageInFocus;
	}

	public void setPageInFocus(int pageInFocus) {
		this.pageInFocus = pageInFocus;
	}

	public void setOffset(float offsetX, float offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public int getPaperWidth() {
		return paperWidth;
	}

	public int getPaperHeight() {
		return paperHeight;
	}

	public PaperFit getPaperFit() {
		return paperFit;
	}

	public float getPaperZoom() {
		return paperZoom;
	}

	public PaperPattern getPaperPattern() {
		return paperPattern;
	}

	public float getPaperScale() {
		return paperScale;
	}

	public Paint getPaperColor() {
		// A new anti-aliased Paint is built on every call, carrying only the color.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(paperColor);
		return paint;
	}

	public Paint getPatternColor() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(patternColor);
		return paint;
	}

	public CoverStyle getCoverStyle() {
		return coverStyle;
	}

	public int getCoverColor() {
		return coverColor;
	}

	public long getCreationDate() {
		return creationDate;
	}

	// Creation date of a page (ms), 0 if unknown
	public long getCreationDate(int page) {
		try {
			// A missing or unreadable file makes readString return null; trim then throws and the
			// catch returns 0, as does unparsable content.
			return Long.parseLong(readString(getPageFile(page, pageCreationDate)).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// UUID of a page, null if it has none
	public UUID getUUID(int page) {
		try {
			// A missing file or malformed content ends in the catch and returns null.
			return UUID.fromString(readString(getPageFile(page, pageUUID)).trim());
		} catch (Exception e) {
			return null;
		}
	}

	// true: the text layer uses the notebook's settings below, not the preferences
	public boolean getTextLayerSettings() {
		return textLayerSettings;
	}

	public FontFamily getTextLayerFontFamily() {
		return textLayerFontFamily;
	}

	public FontStyle getTextLayerFontStyle() {
		return textLayerFontStyle;
	}

	public float getTextLayerFontSize() {
		return textLayerFontSize;
	}

	public int getTextLayerFontColor() {
		return textLayerFontColor;
	}

	public float getTextLayerLeftMargin() {
		return textLayerLeftMargin;
	}

	public float getTextLayerTopMargin() {
		return textLayerTopMargin;
	}

	public float getTextLayerRightMargin() {
		return textLayerRightMargin;
	}

	public float getTextLayerBottomMargin() {
		return textLayerBottomMargin;
	}

	// --------------------------------------------------------------------
	// Files
	// --------------------------------------------------------------------

	private File getFile(String filename) {
		File file = ExternalStorage.getFile(context, getName(), filename);
		// When storage gives no file, a File of the bare name is returned, so callers always get a
		// non-null File.
		return file == null ? new File(filename) : file;
	}

	File getPageFile(int page, String kind) {
		// Page 3 and kind "thumbnail.png" give "page3_thumbnail.png".
		return getFile(pagePrefix + page + "_" + kind);
	}

	// Fills bitmap with a layer of a page (cleared if the layer has no file)
	public boolean readBitmapFromFile(Bitmap bitmap, int page, int layer) {
		// Erased to transparent first, so a missing layer file leaves the bitmap cleared while the
		// method returns false.
		bitmap.eraseColor(0);
		return drawBitmap(bitmap, readBitmap(getPageFile(page, pageLayer + layer + ".png")));
	}

	public boolean writeBitmapToFile(Bitmap bitmap, int page, int layer) {
		return writeBitmap(bitmap, getPageFile(page, pageLayer + layer + ".png"));
	}

	// Fills bitmap with the stored thumbnail of a page; false if there is none of that size or the page changed after it
	public boolean readThumbnailBitmapFromFile(Bitmap bitmap, int page) {
		if (thumbnailNeedsUpdate(page)) return false;
		Bitmap thumbnail = readBitmap(getPageFile(page, pageThumbnail));
		if (thumbnail == null) return false;
		// A stored thumbnail of another size is freed and ignored, and the caller must render a
		// new one.
		if (thumbnail.getWidth() != bitmap.getWidth() || thumbnail.getHeight() != bitmap.getHeight()) {
			thumbnail.recycle();
			return false;
		}
		bitmap.eraseColor(0);
		return drawBitmap(bitmap, thumbnail);
	}

	public boolean writeThumbnailBitmapToFile(Bitmap bitmap, int page) {
		return writeBitmap(bitmap, getPageFile(page, pageThumbnail));
	}

	public boolean writeEmptyThumbnailBitmapToFile(Bitmap bitmap) {
		return writeBitmap(bitmap, getFile(emptyThumbnailFilename));
	}

	// A page without a thumbnail, or changed after its thumbnail was written
	public boolean thumbnailsNeedUpdate() {
		// True as soon as one page needs a thumbnail; false for a notebook with no pages.
		for (int page = 1; page <= numberOfPages; page++) if (thumbnailNeedsUpdate(page)) return true;
		return false;
	}

	private boolean thumbnailNeedsUpdate(int page) {
		File thumbnail = getPageFile(page, pageThumbnail);
		if (!thumbnail.isFile()) return true;
		for (File file : getPageFiles(page)) {
			String kind = file.getName().substring((pagePrefix + page + "_").length());
			// Only layer, text and style files count as page changes; keywords, UUID and creation
			// date do not make a thumbnail stale.
			if ((kind.startsWith(pageLayer) || kind.equals(pageText) || kind.equals(pageStyle)) && file.lastModified() > thumbnail.lastModified()) return true;
		}
		return false;
	}

	public String readTextFromFileNoToast(int page) {
		File file = getPageFile(page, pageText);
		// Null both when there is no text file and when it cannot be read.
		return file.isFile() ? readString(file) : null;
	}

	// Styles of the text of a page, null if none
	public List<CompactCharacterStyle> readStyleFromFileNoToast(int page) {
		File file = getPageFile(page, pageStyle);
		try {
			// Any failure while reading styles gives null, like a missing style file.
			return file.isFile() ? CompactCharacterStyle.readCompactCharacterStylesFromFile(file) : null;
		} catch (Exception e) {
			return null;
		}
	}

	// Keywords of a page (one a line), "" if none; toasts (UI thread only) if they cannot be read
	public String readKeywordsFromFile(int page) {
		File file = getPageFile(page, pageKeywords);
		// A missing file gives "" quietly. An existing file that cannot be read gives null, which
		// triggers the toast below.
		String keywords = file.exists() ? readString(file) : "";
		if (keywords == null) {
			Toast.makeText(context, context.getString(R.string.general_cannot_read_file_toast, file.getName()), Toast.LENGTH_LONG).show();
			keywords = "";
		}
		return keywords;
	}

	public String readKeywordsFromFileNoToast(int page) {
		File file = getPageFile(page, pageKeywords);
		String keywords = file.exists() ? readString(file) : "";
		// Same as readKeywordsFromFile, but an unreadable file gives "" without a toast, so it can
		// be called off the UI thread.
		return keywords == null ? "" : keywords;
	}

	// Paper image (Image pattern), null if none
	public Bitmap readImageBitmapFromFile() {
		return readBitmap(getFile(imageFilename));
	}

	// Custom paper JavaScript, null if none
	public String readCustomPaperJavaScriptFromFile() {
		File file = getFile(customPaperJavaScriptFilename);
		return file.isFile() ? readString(file) : null;
	}

	public Bitmap readIconImageBitmapFromFile() {
		return readBitmap(getFile(iconFilename));
	}

	public boolean writeIconImageBitmapToFile(Bitmap bitmap) {
		return writeBitmap(bitmap, getFile(iconFilename));
	}

	// The custom paper of a page is not stored or older than the JavaScript or the page's keywords
	public boolean customPaperPictureNeedsToBeWritten(int page) {
		File file = getPageFile(page, pageCustomPaper);
		// A missing script or keywords file has modification time 0, so only a missing page paper
		// image, or a newer script or keywords file, forces a rewrite.
		return !file.isFile() || file.lastModified() < getFile(customPaperJavaScriptFilename).lastModified()
				|| file.lastModified() < getPageFile(page, pageKeywords).lastModified();
	}

	// Stores the custom paper of a page as an image
	public void writeCustomPaperPictureToFile(Picture picture, int page) throws IOException {
		// An ARGB bitmap the size of the picture is drawn, written as PNG and freed before any
		// exception is thrown.
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(picture);
		boolean written = writeBitmap(bitmap, getPageFile(page, pageCustomPaper));
		bitmap.recycle();
		if (!written) throw new IOException("Cannot write " + getPageFile(page, pageCustomPaper));
	}

	private static boolean drawBitmap(Bitmap bitmap, Bitmap source) {
		if (source == null) return false;
		new Canvas(bitmap).drawBitmap(source, 0, 0, null);
		// The source is recycled here, so callers must not use it afterwards.
		source.recycle();
		return true;
	}

	// Mutable ARGB bitmap of an image file, null if there is none or it cannot be read
	static Bitmap readBitmap(File file) {
		if (file == null || !file.isFile()) return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoded mutable and as ARGB_8888 so callers can draw onto the result.
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private static boolean writeBitmap(Bitmap bitmap, File file) {
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality argument 100 has no effect on the output.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
			if (log) Log.d(TAG, "Cannot write " + file, e);
			return false;
		}
	}

	// Content of a text file, null if it cannot be read
	private static String readString(File file) {
		try {
			StringBuilder string = new StringBuilder();
			// FileReader uses the platform default charset, which on Android is UTF-8.
			FileReader reader = new FileReader(file);
			try {
				char[] buffer = new char[4096];
				int n;
				while ((n = reader.read(buffer)) > 0) string.append(buffer, 0, n);
			} finally {
				reader.close();
			}
			return string.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean writeString(String string, File file) {
		try {
			// FileWriter replaces any existing content of the file.
			FileWriter writer = new FileWriter(file);
			try {
				writer.write(string);
			} finally {
				writer.close();
			}
			return true;
		} catch (Exception e) {
			if (log) Log.d(TAG, "Cannot write " + file, e);
			return false;
		}
	}
}
