/*
 * Settings flow through two paths. Values the preference screen edits as text or list entries go
 * through getNumber, which parses the stored string and falls back to a default; typed getters
 * then truncate the number and map it onto a range or an enum. Hover and toolbox values are
 * written by the setters here with their own types and read back directly. onCreate points the
 * screen at the same preferences file the getters read, so a change made on the screen is seen on
 * the next getter call. No value is cached in this class: every call opens the preferences again.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.Locale;

/**
 * LectureNotes settings: the settings screen and the static getters and setters the app reads
 * its settings with. Everything lives in the app's preferences file "LectureNotes" under
 * "LectureNotesPrefs:" keys. Settings the screen edits with a list or a text field are stored as
 * strings, the others with their own type.
 */
public class LectureNotesPrefs extends PreferenceActivity {

	@SuppressWarnings("unused")
	private static final boolean log = false;

	@SuppressWarnings("unused")
	private static final String TAG = "LectureNotes";

	/**
	 * Every getter and setter adds this prefix to its key, so a setting edited on the screen is
	 * only found here if the screen's XML uses the same full key.
	 */
	private static final String PREFIX = "LectureNotesPrefs:";

	/**
	 * getAppDisplayOrientation indexes values() with the stored number, so the order of these
	 * constants is the stored code; reordering them changes the meaning of saved settings.
	 */
	public enum AppDisplayOrientation {Unspecified, Portrait, Landscape, ReversePortrait, ReverseLandscape}

	/**
	 * Stored by setHover as the int 1 for Automatic and 0 for Manual, not as an ordinal.
	 */
	public enum HoverScrollingMode {Manual, Automatic}

	/**
	 * Indexed by the stored number like AppDisplayOrientation, so constant order equals stored
	 * code: 0 Automatic, 1 A4, 2 USLetter, 3 A3, 4 USLedger.
	 */
	public enum ExportPDFPaperFormat {Automatic, A4, USLetter, A3, USLedger}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Name and mode are set before addPreferencesFromResource so that the inflated preferences
		// bind to the "LectureNotes" file the static getters read, rather than to the default
		// preferences file.
		getPreferenceManager().setSharedPreferencesName("LectureNotes");
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
		addPreferencesFromResource(R.xml.lecturenotesprefs);
	}

	/**
	 * Opened on every call instead of held in a field, so the class keeps no state of its own
	 * between calls.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("LectureNotes", MODE_PRIVATE);
	}

	// A setting the screen edits as text or as a list entry; a value that is no number gives the default
	private static float getNumber(Context context, String key, float defaultValue) {
		try {
			// The default is handed to getString as a string so that a missing key parses back to
			// the default. trim tolerates spaces typed into a text field, so " 1.5 " gives 1.5. An
			// empty or non-numeric string throws NumberFormatException and yields the default. The
			// key must hold a string for getString to read it.
			return Float.parseFloat(prefs(context).getString(PREFIX + key, Float.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	// Screen and app shell

	/**
	 * 0 is normal, 1 is small, 2 is smaller; indexes LectureNotes.dialogSizeFraction and LectureNotes.textSize.
	 */
	public static int getDialogSize(Context context) {
		// The cast truncates, so a stored "1.7" gives 1. Values outside 0 to 2, such as 3 or -1,
		// fall back to 0, which keeps the index inside the three-entry arrays in LectureNotes.
		int dialogSize = (int) getNumber(context, "dialogSize", 0);
		return dialogSize < 0 || dialogSize > 2 ? 0 : dialogSize;
	}

	public static AppDisplayOrientation getAppDisplayOrientation(Context context) {
		int orientation = getAppDisplayOrientationNumerical(context);
		// A stored 3 gives ReversePortrait. Values below 0 or from 5 up give Unspecified rather
		// than an index error.
		return orientation < 0 || orientation >= AppDisplayOrientation.values().length ? AppDisplayOrientation.Unspecified : AppDisplayOrientation.values()[orientation];
	}

	/**
	 * The orientation as its number 0 to 4 (Unspecified, Portrait, Landscape, ReversePortrait, ReverseLandscape).
	 */
	public static int getAppDisplayOrientationNumerical(Context context) {
		// Returns the truncated stored number as is, without the range check that
		// getAppDisplayOrientation applies on top of it.
		return (int) getNumber(context, "appDisplayOrientation", 0);
	}

	/**
	 * The locale numbers are shown with; the device's unless a language tag is stored.
	 */
	public static Locale getLocale(Context context) {
		String tag = prefs(context).getString(PREFIX + "locale", "");
		// An empty or missing tag gives the device locale as it is at call time. Otherwise the tag
		// is turned into a locale, so "de-DE" gives German as used in Germany.
		return tag.equals("") ? Locale.getDefault() : Locale.forLanguageTag(tag);
	}

	public static ExportPDFPaperFormat getExportPDFPaperFormat(Context context) {
		int format = (int) getNumber(context, "exportPDFPaperFormat", 0);
		// Stored "2" gives USLetter. Any number outside 0 to 4 gives Automatic.
		return format < 0 || format >= ExportPDFPaperFormat.values().length ? ExportPDFPaperFormat.Automatic : ExportPDFPaperFormat.values()[format];
	}

	// Text layer defaults (stored as 0 SansSerif, 1 Serif, 2 Monospace and 0 Normal, 1 Italic, 2 Bold, 3 BoldItalic)

	public static Notebook.FontFamily getTextLayerFontFamily(Context context) {
		// Codes are mapped by the switch, not by ordinal, though they coincide. Any code other
		// than 1 or 2, such as 5, gives SansSerif.
		switch ((int) getNumber(context, "textLayerFontFamily", 0)) {
			case 1: return Notebook.FontFamily.Serif;
			case 2: return Notebook.FontFamily.Monospace;
			default: return Notebook.FontFamily.SansSerif;
		}
	}

	public static Notebook.FontStyle getTextLayerFontStyle(Context context) {
		// Any code outside 1 to 3, including a negative one, gives Normal.
		switch ((int) getNumber(context, "textLayerFontStyle", 0)) {
			case 1: return Notebook.FontStyle.Italic;
			case 2: return Notebook.FontStyle.Bold;
			case 3: return Notebook.FontStyle.BoldItalic;
			default: return Notebook.FontStyle.Normal;
		}
	}

	public static int getTextLayerFontColor(Context context) {
		// Kept as an int rather than a string, so it is read directly without getNumber. The
		// default is opaque black in ARGB.
		return prefs(context).getInt(PREFIX + "textLayerFontColor", 0xff000000);
	}

	// Plain settings

	public static boolean getUseDarkTheme(Context context) {
		// The boolean settings are read with their own type. The default given here applies only
		// while the key has never been written.
		return prefs(context).getBoolean(PREFIX + "useDarkTheme", false);
	}

	public static boolean getHideAppName(Context context) {
		return prefs(context).getBoolean(PREFIX + "hideAppName", false);
	}

	public static boolean getHideFolderPath(Context context) {
		return prefs(context).getBoolean(PREFIX + "hideFolderPath", false);
	}

	public static boolean getKeepScreenOn(Context context) {
		return prefs(context).getBoolean(PREFIX + "keepScreenOn", false);
	}

	public static boolean getKeepScreenUnlocked(Context context) {
		return prefs(context).getBoolean(PREFIX + "keepScreenUnlocked", false);
	}

	public static boolean getDisableAppIcon(Context context) {
		return prefs(context).getBoolean(PREFIX + "disableAppIcon", false);
	}

	public static boolean getUseAppPopupMenu(Context context) {
		// Unlike most boolean settings, this one and the next default to true.
		return prefs(context).getBoolean(PREFIX + "useAppPopupMenu", true);
	}

	public static boolean getUseElaborateIcons(Context context) {
		return prefs(context).getBoolean(PREFIX + "useElaborateIcons", true);
	}

	public static boolean getSelectColorsRGB(Context context) {
		return prefs(context).getBoolean(PREFIX + "selectColorsRGB", false);
	}

	public static boolean getNotebooksBoardSortByDate(Context context) {
		return prefs(context).getBoolean(PREFIX + "notebooksBoardSortByDate", false);
	}

	public static boolean getNotebooksBoardSortByNameAlphabeticallyAndNumerically(Context context) {
		return prefs(context).getBoolean(PREFIX + "notebooksBoardSortByNameAlphabeticallyAndNumerically", false);
	}

	public static boolean getNotebooksBoardInverseSorting(Context context) {
		return prefs(context).getBoolean(PREFIX + "notebooksBoardInverseSorting", false);
	}

	public static boolean getShowPageInPattern(Context context) {
		return prefs(context).getBoolean(PREFIX + "showPageInPattern", false);
	}

	public static boolean getDisplayPageInFocusInWidget(Context context) {
		return prefs(context).getBoolean(PREFIX + "displayPageInFocusInWidget", false);
	}

	public static boolean getIncludePaperBackgroundIntoSharedPage(Context context) {
		// Both shared-page inclusion settings default to true, so a fresh install includes paper
		// background and pattern.
		return prefs(context).getBoolean(PREFIX + "includePaperBackgroundIntoSharedPage", true);
	}

	public static boolean getIncludePaperPatternIntoSharedPage(Context context) {
		return prefs(context).getBoolean(PREFIX + "includePaperPatternIntoSharedPage", true);
	}

	public static boolean getStartViewIntentAfterPDFExport(Context context) {
		return prefs(context).getBoolean(PREFIX + "startViewIntentAfterPDFExport", false);
	}

	public static boolean getStartShareIntentAfterPDFExport(Context context) {
		return prefs(context).getBoolean(PREFIX + "startShareIntentAfterPDFExport", false);
	}

	public static boolean getAddTimeStampToZIPFiles(Context context) {
		return prefs(context).getBoolean(PREFIX + "addTimeStampToZIPFiles", false);
	}

	public static boolean getImportMultiplePagesPDFResolutionAutoAdjust(Context context) {
		return prefs(context).getBoolean(PREFIX + "importMultiplePagesPDFResolutionAutoAdjust", true);
	}

	public static boolean getImportMultiplePagesPDFTranslucent(Context context) {
		return prefs(context).getBoolean(PREFIX + "importMultiplePagesPDFTranslucent", false);
	}

	public static boolean getAutoRotateImportedMultiplePagesPDF(Context context) {
		return prefs(context).getBoolean(PREFIX + "autoRotateImportedMultiplePagesPDF", true);
	}

	public static float getNotebookOverviewZoom(Context context) {
		// The numeric settings from here on are text or list values parsed by getNumber. A missing
		// or unparsable value gives the default shown in each call.
		return getNumber(context, "notebookOverviewZoom", 1.0f);
	}

	public static float getMinZoom(Context context) {
		// Default minimum zoom is a quarter, and the default maximum below is ten times, so an
		// untouched install allows 0.25 to 10.
		return getNumber(context, "minZoom", 0.25f);
	}

	public static float getMaxZoom(Context context) {
		return getNumber(context, "maxZoom", 10.0f);
	}

	public static float getExportPDFLeftMargin(Context context) {
		// All PDF export and import margins default to 0.
		return getNumber(context, "exportPDFLeftMargin", 0.0f);
	}

	public static float getExportPDFRightMargin(Context context) {
		return getNumber(context, "exportPDFRightMargin", 0.0f);
	}

	public static float getExportPDFTopMargin(Context context) {
		return getNumber(context, "exportPDFTopMargin", 0.0f);
	}

	public static float getExportPDFBottomMargin(Context context) {
		return getNumber(context, "exportPDFBottomMargin", 0.0f);
	}

	public static float getImportMultiplePagesPDFLeftMargin(Context context) {
		return getNumber(context, "importMultiplePagesPDFLeftMargin", 0.0f);
	}

	public static float getImportMultiplePagesPDFRightMargin(Context context) {
		return getNumber(context, "importMultiplePagesPDFRightMargin", 0.0f);
	}

	public static float getImportMultiplePagesPDFTopMargin(Context context) {
		return getNumber(context, "importMultiplePagesPDFTopMargin", 0.0f);
	}

	public static float getImportMultiplePagesPDFBottomMargin(Context context) {
		return getNumber(context, "importMultiplePagesPDFBottomMargin", 0.0f);
	}

	public static float getTextLayerFontSize(Context context) {
		// Default size 100, unlike the 80 a Notebook uses when its own settings file lacks a font
		// size.
		return getNumber(context, "textLayerFontSize", 100.0f);
	}

	public static float getTextLayerLeftMargin(Context context) {
		// Default text margins are 0.005, smaller than the 0.05 fallbacks in Notebook.
		return getNumber(context, "textLayerLeftMargin", 0.005f);
	}

	public static float getTextLayerTopMargin(Context context) {
		return getNumber(context, "textLayerTopMargin", 0.005f);
	}

	public static float getTextLayerRightMargin(Context context) {
		return getNumber(context, "textLayerRightMargin", 0.005f);
	}

	public static float getTextLayerBottomMargin(Context context) {
		return getNumber(context, "textLayerBottomMargin", 0.005f);
	}

	public static int getImportMultiplePagesPDFResolution(Context context) {
		// The cast truncates, so a stored "150.9" gives 150 and a non-numeric entry gives 150.
		return (int) getNumber(context, "importMultiplePagesPDFResolution", 150);
	}

	public static int getImportMultiplePagesPDFMinLayers(Context context) {
		// Layer numbers default to 1 and are truncated like the resolution; no range check is
		// applied here.
		return (int) getNumber(context, "importMultiplePagesPDFMinLayers", 1);
	}

	public static int getImportMultiplePagesPDFTargetLayer(Context context) {
		return (int) getNumber(context, "importMultiplePagesPDFTargetLayer", 1);
	}

	public static int getImportMultiplePagesPDFWorkLayer(Context context) {
		return (int) getNumber(context, "importMultiplePagesPDFWorkLayer", 1);
	}

	// Hover (set by HoverDialogPreference)

	public static boolean getDisplayHover(Context context) {
		// The hover settings are stored with their own types by setHover, which writes all of them
		// at once.
		return prefs(context).getBoolean(PREFIX + "displayHover", false);
	}

	public static boolean getDisplayHoverPencil(Context context) {
		return prefs(context).getBoolean(PREFIX + "displayHoverPencil", true);
	}

	public static boolean getDisplayHoverPencilDrawingTool(Context context) {
		return prefs(context).getBoolean(PREFIX + "displayHoverPencilDrawingTool", true);
	}

	public static boolean getDisplayHoverEraser(Context context) {
		return prefs(context).getBoolean(PREFIX + "displayHoverEraser", true);
	}

	public static boolean getDisplayHoverKeyboard(Context context) {
		return prefs(context).getBoolean(PREFIX + "displayHoverKeyboard", true);
	}

	public static boolean getDisplayHoverCutter(Context context) {
		return prefs(context).getBoolean(PREFIX + "displayHoverCutter", true);
	}

	public static boolean getDisplayHoverHand(Context context) {
		return prefs(context).getBoolean(PREFIX + "displayHoverHand", true);
	}

	public static boolean getHoverCircle(Context context) {
		return prefs(context).getBoolean(PREFIX + "hoverCircle", true);
	}

	/**
	 * Arrow direction 0 to 3.
	 */
	public static int getHoverOrientation(Context context) {
		return prefs(context).getInt(PREFIX + "hoverOrientation", 0);
	}

	/**
	 * Fraction 0.01 to 1.
	 */
	public static float getHoverSize(Context context) {
		return prefs(context).getFloat(PREFIX + "hoverSize", 1.0f);
	}

	/**
	 * Fraction 0 to 1.
	 */
	public static float getHoverOpacity(Context context) {
		return prefs(context).getFloat(PREFIX + "hoverOpacity", 0.0f);
	}

	public static boolean getAllowHoverScrolling(Context context) {
		return prefs(context).getBoolean(PREFIX + "allowHoverScrolling", false);
	}

	public static HoverScrollingMode getHoverScrollingMode(Context context) {
		// Only a stored 1 gives Automatic; 0 or any other number gives Manual, mirroring
		// setHover's mapping.
		return prefs(context).getInt(PREFIX + "hoverScrollingMode", 0) == 1 ? HoverScrollingMode.Automatic : HoverScrollingMode.Manual;
	}

	public static boolean getHoverScrollingLeftBoundary(Context context) {
		return prefs(context).getBoolean(PREFIX + "hoverScrollingLeftBoundary", true);
	}

	public static boolean getHoverScrollingRightBoundary(Context context) {
		return prefs(context).getBoolean(PREFIX + "hoverScrollingRightBoundary", true);
	}

	public static boolean getHoverScrollingTopBoundary(Context context) {
		return prefs(context).getBoolean(PREFIX + "hoverScrollingTopBoundary", true);
	}

	public static boolean getHoverScrollingBottomBoundary(Context context) {
		return prefs(context).getBoolean(PREFIX + "hoverScrollingBottomBoundary", true);
	}

	/**
	 * Fraction 0.01 to 0.30 of the screen.
	 */
	public static float getHoverScrollingBoundary(Context context) {
		return prefs(context).getFloat(PREFIX + "hoverScrollingBoundary", 0.05f);
	}

	/**
	 * Milliseconds.
	 */
	public static long getHoverScrollingDelay(Context context) {
		return prefs(context).getLong(PREFIX + "hoverScrollingDelay", 0);
	}

	/**
	 * Factor 0.1 to 1.
	 */
	public static float getHoverScrollingVelocity(Context context) {
		return prefs(context).getFloat(PREFIX + "hoverScrollingVelocity", 1.0f);
	}

	public static void setHover(Context context, boolean displayHover, boolean displayHoverPencil, boolean displayHoverPencilDrawingTool,
			boolean displayHoverEraser, boolean displayHoverKeyboard, boolean displayHoverCutter, boolean displayHoverHand,
			boolean hoverCircle, int hoverOrientation, float hoverSize, float hoverOpacity,
			boolean allowHoverScrolling, HoverScrollingMode hoverScrollingMode,
			boolean hoverScrollingLeftBoundary, boolean hoverScrollingRightBoundary, boolean hoverScrollingTopBoundary, boolean hoverScrollingBottomBoundary,
			float hoverScrollingBoundary, long hoverScrollingDelay, float hoverScrollingVelocity) {
		// All twenty values go into one editor and are committed together. Readers therefore never
		// see a mix of old and new hover values from this call, and commit writes synchronously on
		// the calling thread.
		prefs(context).edit()
			.putBoolean(PREFIX + "displayHover", displayHover)
			.putBoolean(PREFIX + "displayHoverPencil", displayHoverPencil)
			.putBoolean(PREFIX + "displayHoverPencilDrawingTool", displayHoverPencilDrawingTool)
			.putBoolean(PREFIX + "displayHoverEraser", displayHoverEraser)
			.putBoolean(PREFIX + "displayHoverKeyboard", displayHoverKeyboard)
			.putBoolean(PREFIX + "displayHoverCutter", displayHoverCutter)
			.putBoolean(PREFIX + "displayHoverHand", displayHoverHand)
			.putBoolean(PREFIX + "hoverCircle", hoverCircle)
			.putInt(PREFIX + "hoverOrientation", hoverOrientation)
			.putFloat(PREFIX + "hoverSize", hoverSize)
			.putFloat(PREFIX + "hoverOpacity", hoverOpacity)
			.putBoolean(PREFIX + "allowHoverScrolling", allowHoverScrolling)
			.putInt(PREFIX + "hoverScrollingMode", hoverScrollingMode == HoverScrollingMode.Automatic ? 1 : 0)
			.putBoolean(PREFIX + "hoverScrollingLeftBoundary", hoverScrollingLeftBoundary)
			.putBoolean(PREFIX + "hoverScrollingRightBoundary", hoverScrollingRightBoundary)
			.putBoolean(PREFIX + "hoverScrollingTopBoundary", hoverScrollingTopBoundary)
			.putBoolean(PREFIX + "hoverScrollingBottomBoundary", hoverScrollingBottomBoundary)
			.putFloat(PREFIX + "hoverScrollingBoundary", hoverScrollingBoundary)
			.putLong(PREFIX + "hoverScrollingDelay", hoverScrollingDelay)
			.putFloat(PREFIX + "hoverScrollingVelocity", hoverScrollingVelocity)
			.commit();
	}

	// Toolbox size (set by ToolboxSizeDialogPreference)

	/**
	 * 0 is normal, 1 is large, 2 is small.
	 */
	public static int getToolboxSize(Context context) {
		return prefs(context).getInt(PREFIX + "toolboxSize", 0);
	}

	public static void setToolboxSize(Context context, int toolboxSize) {
		// Written synchronously with commit. The value is stored as given, with no check against
		// the 0 to 2 range.
		prefs(context).edit().putInt(PREFIX + "toolboxSize", toolboxSize).commit();
	}
}
