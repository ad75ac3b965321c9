/*
 * Edits the settings used for new quick notebooks: target folder, name time-stamp format, paper
 * size, zoom, pattern, colours, text-layer defaults and cover style. onResume loads every value
 * from "ChangeQuickNotebook:" keys in the shared preferences, fillDialog pushes them into the
 * views, and listeners update the fields and the changes flag as the user edits. onPause writes
 * the fields back under the same keys, so state survives pauses, picker round trips and restarts.
 * Confirming writes the values under "NewQuickNotebook:" keys and finishes with RESULT_OK. Cancel
 * or back finishes with RESULT_CANCELED, asking first when changes is set.
 */
package com.cydario.lecturenotes;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InflateException;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.cydario.lecturenotes.Notebook.CoverStyle;
import com.cydario.lecturenotes.Notebook.PaperPattern;

//////////////////////////////////////////////////////////////////////
//
// This is an activity to select attributes of a QuickNotebook.
//
//////////////////////////////////////////////////////////////////////

public class ChangeQuickNotebookActivity extends Activity {


  //////////////////////////////////////////////////////////////////
  //
  // Debug switch, application name, request codes, ...
  //
  //////////////////////////////////////////////////////////////////

  private static final boolean log = false;
  private static final String TAG = "LectureNotes";
  private static final String appName = "LectureNotes";
  /**
   * Title prefix (app name, a space, an em dash, a space) that onCreate and onResume strip from
   * the window title when the hide-app-name preference is on. replace removes every occurrence,
   * and a title without the prefix stays as it is.
   */
  private static final String appNameToHide = appName + " \u2014 ";

  /**
   * Request codes for startActivityForResult. onActivityResult tells paper-pattern image picks (0)
   * from cover image picks (1) by these values, so they must stay distinct.
   */
  private static final int selectImageActivity = 0;
  private static final int selectCoverImageActivity = 1;

  /**
   * Target file names passed to copyBitmapUriToBitmapFile. A picked or pasted image is copied into
   * the file that ExternalStorage.getFile returns for one of these names. When the copy works, the
   * copy's file URI is stored instead of the picked content URI.
   */
  private static final String imageBitmapFilename = "image.png";
  private static final String coverImageBitmapFilename = "cover.png";

  /**
   * Anchored regular expressions that match exactly the two copy-target names above, so
   * "image.png" matches but "myimage.png" or "image.png.bak" do not. The dots are escaped, so they
   * match only a literal dot.
   */
  public static final String[] blockedFilenames = new String[] {
      "^image\\.png$",
      "^cover\\.png$"
  };

  /**
   * Zoom range that is mapped linearly onto the zoom seek bar. Progress p gives 0.25 + p × 9.75 /
   * 195, which is steps of 0.05, so progress 15 is 1.0 and progress 195 is 10.0. The inverse in
   * setUpDialog, fillDialog and the template handler hard-codes 0.25, 9.75 and 195, so a change
   * here must be repeated there.
   */
  private static final float zoomMin = 0.25F;
  private static final float zoomMax = 10.0F;
  private static final int zoomSteps = 195;

  /**
   * Pattern scale range: progress p gives 1.5 × p / 100, which is steps of 0.015. The inverse
   * formula elsewhere hard-codes 1.5 and 100, so these constants and those literals must change
   * together.
   */
  private static final float scaleMax = 1.5F;
  private static final int scaleSteps = 100;

  /**
   * Each of these defaults is set again in onCreate, so a change here must be repeated there.
   *
   * Used as the base for the window title on every resume, so it must not be null by then.
   */
  private String initialTitle = null;


  //////////////////////////////////////////////////////////////////
  //
  // API keys for the intent:
  //
  //////////////////////////////////////////////////////////////////

  // Input extra keys:
  public static final String PATH                   = "ChangeQuickNotebook:path";
  /**
   * Each key string here is the same text as a shared-preference key this activity reads. OLD_PATH
   * matches the key onCreate reads into oldPath, and the others match keys read in onResume.
   */
  public static final String OLD_PATH               = "ChangeQuickNotebook:oldPath";

  /**
   * The cover style is stored as an int: 0 Default, 1 Unicolor, 2 DisplayFirstPage, 3
   * DisplayFirstPageWithoutLabel, and 96 to 99 for the four image styles. onResume maps any other
   * value to Default.
   */
  public static final String COVER_STYLE            = "ChangeQuickNotebook:coverStyle";
  public static final String COVER_IMAGE            = "ChangeQuickNotebook:coverImage";
  public static final String COVER_COLOR            = "ChangeQuickNotebook:coverColor";

  /**
   * nameVariant is an index into the list from StringTools.getFileTimeStamps. The value -1 means
   * nothing has been chosen, and timeStampString shows it as index 0.
   */
  public static final String NAME_VARIANT           = "ChangeQuickNotebook:nameVariant";
  public static final String OLD_NAME_VARIANT       = "ChangeQuickNotebook:oldNameVariant";

  /**
   * Paper width and height in pixels. The dialog accepts 100 up to Notebook.widthMax or
   * Notebook.heightMax and disables confirming outside that range.
   */
  public static final String PAPER_WIDTH            = "ChangeQuickNotebook:paperWidth";
  public static final String PAPER_HEIGHT           = "ChangeQuickNotebook:paperHeight";
  public static final String PAPER_ZOOM_ON          = "ChangeQuickNotebook:paperZoomOn";
  public static final String PAPER_ZOOM             = "ChangeQuickNotebook:paperZoom";
  public static final String PAPER_COLOR            = "ChangeQuickNotebook:paperColor";
  /**
   * The paper pattern is stored as an int: 0 Plain, 1 Ruled, 2 Checkered, 98 Image, 99 Custom.
   * onResume reads any other value back as Plain.
   */
  public static final String PAPER_PATTERN          = "ChangeQuickNotebook:paperPattern";
  /**
   * URI string of the pattern image. When it cannot be decoded in onResume, the pattern falls back
   * to Plain and the string is cleared.
   */
  public static final String PAPER_PATTERN_IMAGE    = "ChangeQuickNotebook:paperPatternImage";
  public static final String PATTERN_COLOR          = "ChangeQuickNotebook:patternColor";
  public static final String PAPER_SCALE            = "ChangeQuickNotebook:paperScale";

  /**
   * false keeps the standard text-layer settings, true uses the custom font and margin values
   * stored under the keys below.
   */
  public static final String TEXT_LAYER_SETTINGS   = "ChangeQuickNotebook:textLayerSettings";

  /**
   * Font family and style are stored as ints chosen by explicit switches: family 0 SansSerif, 1
   * Serif, 2 Monospace; style 0 Normal, 1 Italic, 2 Bold, 3 BoldItalic. Unknown values read back
   * as SansSerif and Normal.
   */
  public static final String TEXT_LAYER_FONT_FAMILY = "ChangeQuickNotebook:textLayerFontFamily";
  public static final String TEXT_LAYER_FONT_STYLE  = "ChangeQuickNotebook:textLayerFontStyle";
  public static final String TEXT_LAYER_FONT_SIZE   = "ChangeQuickNotebook:textLayerFontSize";
  public static final String TEXT_LAYER_FONT_COLOR  = "ChangeQuickNotebook:textLayerFontColor";
  /**
   * Margins are stored as fractions of the page in steps of 0.005. Each opposite pair is kept at
   * or below 0.995 by the text-layer dialog.
   */
  public static final String TEXT_LAYER_LEFT_MARGIN   = "ChangeQuickNotebook:textLayerLeftMargin";
  public static final String TEXT_LAYER_TOP_MARGIN    = "ChangeQuickNotebook:textLayerTopMargin";
  public static final String TEXT_LAYER_RIGHT_MARGIN  = "ChangeQuickNotebook:textLayerRightMargin";
  public static final String TEXT_LAYER_BOTTOM_MARGIN = "ChangeQuickNotebook:textLayerBottomMargin";


  /**
   * onPause writes the script and the copy under the old key with the same value. onResume sets
   * changesPrime when the two differ, which can happen only if one of them is rewritten between
   * pause and resume.
   */
  public static final String CUSTOM_PAPER_JAVASCRIPT
                                             = "ChangeQuickNotebook:customPaperJavaScript";
  public static final String OLD_CUSTOM_PAPER_JAVASCRIPT
                                             = "ChangeQuickNotebook:oldCustomPaperJavaScript";


  // Output extra keys:
  public static final String CHANGES                = "ChangeQuickNotebook:changes";


  //////////////////////////////////////////////////////////////////
  //
  // Variables for device specific scaling:
  //
  //////////////////////////////////////////////////////////////////

  private boolean useDarkTheme = false; // dark or bright theme

  /**
   * A value of 0 until it is set.
   *
   * 0 selects the standard dialog backgrounds, 1 and 2 the small variants. Any other value is
   * treated like 0.
   *
   * Dialog size from the preferences as of the last resume. A change between resumes triggers a
   * restart.
   *
   * Index into LectureNotes.dialogSizeFraction and LectureNotes.textSize.
   */
  private int dialogSize = 0; // standard or small dialog

  /**
   * Read in onCreate and again in onResume. true shows bitmapView as the cover preview; false
   * shows coverView with name, colour and optional image. Listeners choose the view to update by
   * this flag.
   */
  private boolean useElaborateIcons = false; // whether elaborate icons are used

  /**
   * Locale used to format the percent labels for zoom, font size and margins; onCreate sets it
   * from the preferences.
   */
  private Locale locale = Locale.ENGLISH;

  /**
   * Read from the preferences in onResume. Below API 26 it turns on hover tooltips for the menu
   * items and centres the tooltip snack horizontally under the item.
   */
  private boolean chromebookDevice = false; // determines whether the device on which LectureNotes is being used is a Chromebook device or not

  /**
   * fillDialog sets this from the preferences. When true, the RGB input rows replace the colour
   * pickers and the colour labels show the RGB value; when false, the labels show plain captions.
   */
  private boolean selectColorsRGB = false;


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store the current state:
  //
  //////////////////////////////////////////////////////////////////

  // folder of the quick notebook, empty by default
  private String path = ""; // empty for the notebooks board
  /**
   * Folder held on entry, read in onCreate. Picking a folder sets changes only when the new path
   * differs from this, so picking it again after another folder keeps changes set from the earlier
   * pick.
   */
  private String oldPath = "";


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store the notebook attributes:
  //
  //////////////////////////////////////////////////////////////////

  private int nameVariant = -1; // remembers a user-selected variant of notebook's name
  /**
   * Name variant held on entry, read in onCreate; the time-stamp dialog compares the chosen index
   * against it.
   */
  private int oldNameVariant = -1;

  /**
   * Display density read in onCreate. Dialog paddings, icon sizes and the path-row gaps are dp
   * values multiplied by it; for example 10 dp at density 2 gives 20 px.
   */
  private float screenDensityScale = 1; // dip to px
  /**
   * Dithering and bilinear filtering, for smoother results when bitmaps are drawn scaled.
   *
   * Filtering and dithering are applied when rescaled icons are drawn into their square bitmaps.
   *
   * The filtering and dithering paint gives smoother results when icons are drawn into their
   * square bitmaps.
   */
  private final Paint bitmapFilterDither = new Paint(Paint.DITHER_FLAG |
                                                     Paint.FILTER_BITMAP_FLAG);

  /**
   * Working copies for the text-layer dialog. The custom-settings handler loads them from the
   * textLayer fields and the dialog's controls edit them. Only the OK button copies them back, so
   * Cancel leaves the textLayer values as they were.
   */
  private Notebook.FontFamily fontFamily = Notebook.FontFamily.SansSerif;
  private Notebook.FontStyle fontStyle = Notebook.FontStyle.Normal;
  private float fontSize = 100.0F;
  private int fontColor = 0;
  /**
   * Margins are fractions of the page, so 0.005 is half a percent on each side.
   *
   * Margins are fractions of the page from 0 to 0.995, in steps of 0.005. Each pair (left and
   * right, top and bottom) is kept at or below 0.995 in total.
   */
  private float leftMarginFraction = 0.005F;
  private float topMarginFraction = 0.005F;
  private float rightMarginFraction = 0.005F;
  private float bottomMarginFraction = 0.005F;
  /**
   * The width watcher sets this from the field. Empty or unparsable text gives 0, which is below
   * the minimum of 100 and so disables confirming.
   */
  private int width = 1280; // width value that has just been set
  private int height = 1811; // height value that has just been set
  /**
   * Toggled by the zoom check box. Any click sets changes, even one that restores the state on
   * entry.
   */
  private boolean zoomOn = false; // flag whether zoom is set on or not
  /**
   * Zoom ranges from 0.25 to 10.0, the range of the zoom slider in steps of 0.05.
   *
   * Zoom factor, from 0.25 to 10.0. The zoom slider maps it onto 0 to 195.
   */
  private float zoom = 1.0F; // zoom value that has just been set
  /**
   * Chosen paper pattern. Plain and Image disable the pattern-size bar and the pattern-colour
   * controls; Ruled, Checkered and Custom enable them.
   */
  private Notebook.PaperPattern pattern = Notebook.defaultPattern; // pattern value that has just been set
  /**
   * The default 0.5 is not on the seek bar grid. The nearest position, progress 33, gives 0.495,
   * which stays inside the 0.0135 change tolerance.
   *
   * On the pattern-size slider, step 100 stands for a scale of 1.5.
   *
   * Pattern scale, from 0 to 1.5. The pattern size slider maps it onto 0 to 100.
   */
  private float scale = 0.5F; // scale value that has just been set

  /**
   * Decides whether the custom text-layer values below are used for new notebooks. It is compared
   * with oldTextLayerSettings for the changes flag.
   */
  private boolean textLayerSettings = false; // flag that shows if the text layer settings are on

  private Notebook.FontFamily textLayerFontFamily =
                            Notebook.FontFamily.SansSerif; // font family for the text layer, default Sans Serif
  private Notebook.FontStyle textLayerFontStyle =
                            Notebook.FontStyle.Normal; // font style for the text layer, default Normal
  private float textLayerFontSize = 100.0F; // font size for the text layer, default 100%
  /**
   * Font colour including alpha. The text-layer dialog edits the RGB part and the alpha part
   * separately, and onCreate sets the default to black.
   */
  private int textLayerFontColor = 0; // color for the text layer
  private float textLayerLeftMargin = 0.005F; // left margin for the text layer
  private float textLayerTopMargin = 0.005F; // top margin for the text layer
  private float textLayerRightMargin = 0.005F; // right margin for the text layer
  private float textLayerBottomMargin = 0.005F; // bottom margin for the text layer

  /**
   * After a successful pick, this holds the file URI of the copy in image.png when the copy
   * worked, and otherwise the picked URI itself.
   */
  private String imageBitmapUriString = ""; // string representation of Uri for the imported image used as pattern, empty by default
  /**
   * Decoded as a mutable ARGB_8888 bitmap at full size. onPause detaches it from paperView, and
   * onResume decodes it again from imageBitmapUriString.
   */
  private Bitmap imageBitmap = null; // imported image used as pattern, null by default

  /**
   * An empty string means no script. The paper preview then receives null instead of an empty
   * string.
   */
  private String customPaperJavaScript = ""; // custom paper JavaScript code, empty by default


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store information about changes of the notebook attributes:
  //
  //////////////////////////////////////////////////////////////////

  /**
   * This is one second ahead of uptime while the paper size is out of range, and 0 otherwise.
   *
   * Zero means no size check is pending. Otherwise it holds the uptime in milliseconds at which
   * invalid sizes are next flagged.
   */
  private long changeTimeStamp = 0;

  /**
   * These fields are a snapshot taken in onResume after all values are loaded. Listeners compare
   * the current values with them to decide whether to set changes.
   */
  private int oldWidth = 1280; // old width value of the notebook
  private int oldHeight = 1811; // old height value of the notebook
  private float oldZoom = 1.0F; // old zoom value of the notebook
  private Notebook.PaperPattern oldPattern = Notebook.defaultPattern; // old pattern value of the notebook
  private float oldScale = 0.5F; // old scale value of the notebook

  private boolean oldTextLayerSettings = false; // old flag that shows if the text layer settings are on

  private Notebook.FontFamily oldTextLayerFontFamily =
                                Notebook.FontFamily.SansSerif; // old font family for the text layer, default Sans Serif
  private Notebook.FontStyle oldTextLayerFontStyle =
                                Notebook.FontStyle.Normal; // old font style for the text layer, default Normal
  private float oldTextLayerFontSize = 100.0F; // old font size for the text layer, default 100%
  private int oldTextLayerFontColor = 0; // old color for the text layer
  private float oldTextLayerLeftMargin = 0.005F; // old left margin for the text layer
  private float oldTextLayerTopMargin = 0.005F; // old top margin for the text layer
  private float oldTextLayerRightMargin = 0.005F; // old right margin for the text layer
  private float oldTextLayerBottomMargin =
                    0.005F; // old bottom margin for the text layer

  /**
   * Colours held on entry. The colour listeners compare each pick with these, not with the
   * previous pick.
   */
  private int oldPaperColor = 0; // old paper color
  private int oldPatternColor = 0; // old pattern color
  private int oldCoverColor = 0; // old cover color

  /**
   * This becomes true once a setting moves away from its value on entry. Nothing here sets it
   * back to false.
   *
   * Set whenever the cover style or image was changed through the dialog.
   */
  private boolean changes = false; // flag that there have been any changes
  /**
   * Set by image picks, image load failures and script differences. onResume ORs it into changes
   * after reading changes from the preferences.
   */
  private boolean changesPrime = false; // flag that there have been any changes to custom JavaScript and/or image


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store the view attributes:
  //
  //////////////////////////////////////////////////////////////////

  private int paperColor = 0; // paper color
  private int patternColor = 0; // pattern color
  private int coverColor = 0; // cover color

  /**
   * Image styles need coverImageBitmap. Wherever loading the image fails, the style falls back to
   * Default.
   */
  private Notebook.CoverStyle coverStyle = Notebook.CoverStyle.Default; // current cover style

  /**
   * Set only when a cover image was decoded from it, so a non-empty value normally goes with a
   * decoded coverImageBitmap.
   */
  private String coverImageBitmapUriString = ""; // cover image Uri string, may be empty
  private Bitmap coverImageBitmap = null; // cover image, may be null


  //////////////////////////////////////////////////////////////////
  //
  // Variables for the elements in the layout:
  //
  //////////////////////////////////////////////////////////////////

  private NotebookCoverView coverView = null;
  /**
   * Cover preview used when useElaborateIcons is true; only its colour is set here.
   */
  private BitmapCoverWithNameView bitmapView = null;

  /**
   * Preview of the paper: colours, pattern, pattern scale, imported image and custom script.
   */
  private PaperView paperView = null;


  //////////////////////////////////////////////////////////////////
  //
  // Variables for the GUI:
  //
  //////////////////////////////////////////////////////////////////

  // Elements in the tab cover layout:

  private TextView pathChangeView = null;
  /**
   * Shows the target folder, or the notebooks board in italics when path is empty; fillDialog
   * limits its width once the row is measured.
   */
  private TextView pathView = null;
  private TextView nameView = null;
  private TextView nameHelpView = null;
  private TextView nameTimeStampView = null;
  private TextView templateView = null;

  private RadioButton displayFirstPage = null;
  private CheckBox displayFirstPageHideLabel = null;

  private RadioButton image = null;
  private CheckBox imageHideLabel = null;
  private CheckBox imageShowSkeuomorphic = null;

  private TextView selectImage = null;

  private RadioButton unicolorOrDisplayFirstPage = null;
  private RadioButton unicolor = null;

  private RadioButton useTemplateImage = null;
  private RadioButton importImage = null;
  private RadioButton pasteImage = null;

  /**
   * In the cover dialog, Replace lets the user fetch a new image although one is already set; it
   * enables the three source choices.
   */
  private CheckBox replaceImage = null;

  // Elements in the tab paper layout:

  private EditText widthView = null;
  private EditText heightView = null;
  private TextView paperSizeHelpView = null;
  private TextView paperSizeExchangeView = null;

  private CheckBox paperZoomOn = null;
  /**
   * Zoom bar with 195 steps; paperZoomValue shows the result in percent.
   */
  private SeekBar paperZoom = null;
  private TextView paperZoomValue = null;

  private SeekBar paperPatternSize = null;
  private TextView paperPatternSizeText = null;

  private TextView paperTypeHelpView = null;

  private RadioButton textLayerStandardSettingsButton = null;
  private RadioButton textLayerCustomSettingsButton = null;

  private ColorPickerView paperColorPicker = null;
  private TextView paperColorPickerText = null;

  private ColorPickerView patternColorPicker = null;
  private TextView patternColorPickerText = null;
  private TextView patternColorPickerTextRed = null;
  private TextView patternColorPickerTextGreen = null;
  private TextView patternColorPickerTextBlue = null;

  private ColorPickerView coverColorPicker = null;
  private TextView coverColorPickerText = null;

  /**
   * Three radio groups hold the five pattern buttons in rows: Plain and Ruled, Checkered and
   * Image, Custom. Checking a button in one group does not clear the other groups, so every
   * pattern handler clears them by hand.
   */
  private RadioGroup paperGroupPlainRuled = null;
  private RadioGroup paperGroupCheckeredImage = null;
  private RadioGroup paperGroupCustom = null;

  private RadioButton paperPlainButton = null;
  private RadioButton paperRuledButton = null;
  private RadioButton paperCheckeredButton = null;
  private RadioButton paperImageButton = null;
  private RadioButton paperCustomButton = null;

  // Menu elements:

  private TextView cancelItem = null;
  /**
   * Confirm item in the custom action bar view. It is disabled while the size is out of range, and
   * its icon switches to the disabled drawable.
   */
  private TextView changeItem = null;

  // Elements in the tab font layout:

  /**
   * changeItem is only touched once this is true.
   *
   * Tells onResume whether the menu already exists and needs updating.
   */
  private boolean customMenuItemsSet = false;

  /**
   * These fields are looked up anew each time the text-layer dialog is built, so they point at the
   * controls of the dialog shown most recently.
   */
  private RadioButton sansSerif = null;
  private RadioButton serif = null;
  private RadioButton monospace = null;

  private RadioButton normal = null;
  private RadioButton italic = null;
  private RadioButton bold = null;
  private RadioButton boldItalic = null;

  private TextView colorText = null;
  private ColorPickerView colorPicker = null;

  private TextView alphaText = null;
  private SeekBar alpha = null;

  private TextPreview textPreview = null;

  /**
   * The margin bars refer to each other: moving one bar may move its partner so the pair stays at
   * or below 0.995.
   */
  private SeekBar size = null;
  private TextView sizeValue = null;
  private SeekBar leftMargin = null;
  private TextView leftMarginValue = null;
  private SeekBar rightMargin = null;
  private TextView rightMarginValue = null;
  private SeekBar topMargin = null;
  private TextView topMarginValue = null;
  private SeekBar bottomMargin = null;
  private TextView bottomMarginValue = null;


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store currently displayed communications or popup menu,
  // to remove if screen orientation changes:
  //
  //////////////////////////////////////////////////////////////////

  /**
   * This holds the dialog currently shown by this activity, and null when none is open.
   *
   * The dialog currently shown, or null when none is open.
   *
   * While this is non-null, the periodic size check flags nothing.
   *
   * Holds the dialog currently on screen, or null when none is open.
   */
  private Communication communicationShown = null;
  /**
   * True while the paper size help is open. onConfigurationChanged closes it and reopens it so its
   * numbers match the new screen.
   */
  private boolean paperSizeHelpCommunicationShown = false;
  /**
   * Popup menu tracked on API 14 and above. onConfigurationChanged shows it again; its dismiss
   * listener and menu clicks clear the field.
   */
  private PopupMenu popupMenuShown = null;


  //////////////////////////////////////////////////////////////////
  //
  // Text watchers for width/height view of the paper tab:
  //
  //////////////////////////////////////////////////////////////////

  private final TextWatcher widthViewTextWatcher = new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {}
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {}
      // Runs after every edit, including setText calls from fillDialog, the exchange button, the
      // template handler and the size help. It parses the width, enables or disables the confirm
      // item, and restarts or stops the delay before the field is flagged.
      public void afterTextChanged(Editable s) {
        EditableTools.removeSpans(s);

        try {
          String value = s.toString();
          // Empty text gives 0 without an exception. Text such as "12a", or a number beyond the
          // int range, throws NumberFormatException and also gives 0. A negative number parses but
          // fails the range check below.
          width = value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
          width = 0;
        } catch (Exception ignored) {
          width = 0;
        } catch (Error ignored) {
          width = 0;
        }

        // Both dimensions are checked, so fixing the width alone keeps confirming disabled while
        // the height is still out of range.
        boolean outsideSizeRange =
                    width < 100 ||
                    width > Notebook.widthMax ||
                    height < 100 ||
                    height > Notebook.heightMax;

        // The menu view exists only after setUpMenu has run from onCreateOptionsMenu. Before that
        // only the field is updated, and setUpMenu applies the same check when it runs.
        if (customMenuItemsSet) {
          changeItem.setEnabled(!outsideSizeRange);

          // Picks one of four drawables by range state and theme. The resource names used differ
          // between API 14 and above and older levels.
          if (Build.VERSION.SDK_INT >= 14) {
            changeItem.setCompoundDrawablesWithIntrinsicBounds(
              LectureNotes.getDrawable(
                ChangeQuickNotebookActivity.this,
                (outsideSizeRange)
                ? ((useDarkTheme)
                     ? R.drawable.ic_menu_tagger_disabled_dark :
                       R.drawable.ic_menu_search_tagger_disabled)
                : ((useDarkTheme)
                     ? R.drawable.ic_menu_tagger_dark :
                       R.drawable.ic_menu_search_tagger)), null, null, null);
          } else {
            changeItem.setCompoundDrawablesWithIntrinsicBounds(
              LectureNotes.getDrawable(
                ChangeQuickNotebookActivity.this,
                (outsideSizeRange)
                ? ((useDarkTheme)
                     ? R.drawable.ic_menu_search_tagger_disabled_dark :
                       R.drawable.ic_menu_search_tagger_disabled)
                : ((useDarkTheme)
                     ? R.drawable.ic_menu_search_tagger_dark :
                       R.drawable.ic_menu_search_tagger)), null, null, null);
          }
        }

        // An out-of-range value restarts the one-second delay on every keystroke, so the error
        // appears only after typing pauses; an in-range value sets 0 and stops the check. For
        // example, typing 1, 12 and 120 within a second flags nothing, and 120 ends the pending
        // check.
        changeTimeStamp =
          (outsideSizeRange) ? SystemClock.uptimeMillis() + 1000 : 0;

        // changes is set only when the parsed width differs from the width first received. A width of
        // 0 from empty input counts as a difference.
        changes |= width != oldWidth;
      }
    };

  private final TextWatcher heightViewTextWatcher = new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {}
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {}
      // Works like the width watcher but for the height field. It shares changeTimeStamp, so an
      // edit to either field restarts the delay for both.
      public void afterTextChanged(Editable s) {
        EditableTools.removeSpans(s);

        try {
          String value = s.toString();
          // Empty or unparsable text gives 0, as for the width.
          height = value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
          height = 0;
        } catch (Exception ignored) {
          height = 0;
        } catch (Error ignored) {
          height = 0;
        }

        boolean outsideSizeRange =
                    width < 100 ||
                    width > Notebook.widthMax ||
                    height < 100 ||
                    height > Notebook.heightMax;

        if (customMenuItemsSet) {
          changeItem.setEnabled(!outsideSizeRange);

          if (Build.VERSION.SDK_INT >= 14) {
            changeItem.setCompoundDrawablesWithIntrinsicBounds(
              LectureNotes.getDrawable(
                ChangeQuickNotebookActivity.this,
                (outsideSizeRange)
                ? ((useDarkTheme)
                     ? R.drawable.ic_menu_tagger_disabled_dark :
                       R.drawable.ic_menu_search_tagger_disabled)
                : ((useDarkTheme)
                     ? R.drawable.ic_menu_tagger_dark :
                       R.drawable.ic_menu_search_tagger)), null, null, null);
          } else {
            changeItem.setCompoundDrawablesWithIntrinsicBounds(
              LectureNotes.getDrawable(
                ChangeQuickNotebookActivity.this,
                (outsideSizeRange)
                ? ((useDarkTheme)
                     ? R.drawable.ic_menu_search_tagger_disabled_dark :
                       R.drawable.ic_menu_search_tagger_disabled)
                : ((useDarkTheme)
                     ? R.drawable.ic_menu_search_tagger_dark :
                       R.drawable.ic_menu_search_tagger)), null, null, null);
          }
        }

        changeTimeStamp =
          (outsideSizeRange) ? SystemClock.uptimeMillis() + 1000 : 0;

        // changes only grows here, so typing the height held on entry back in leaves the flag set.
        changes |= height != oldHeight;
      }
    };

  //////////////////////////////////////////////////////////////////
  //
  // A seek bar listener for the linear scaling of the paper zoom:
  //
  //////////////////////////////////////////////////////////////////

  private final SeekBar.OnSeekBarChangeListener paperZoomSeekBarListener =
    new SeekBar.OnSeekBarChangeListener() {
      public void onStopTrackingTouch(SeekBar seekBar) {}
      public void onStartTrackingTouch(SeekBar seekBar) {}
      // Also runs when fillDialog or the template handler set the progress, so zoom is re-derived
      // from the bar and snapped to the 0.05 grid. For example, a stored 1.03 becomes progress 16
      // and zoom 1.05.
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        // A linear scaling of zoom between zoomMin and zoomMax:

        zoom = zoomMin + (float) progress * (zoomMax - zoomMin) / zoomSteps;
        // Shows whole percent; for example 1.05 is shown as "105%".
        paperZoomValue.setText(String.format(locale, "%.0f%%", zoom * 100));

        // The tolerance is just under one 0.05 step, so a move of one step counts as a change. The
        // snapping drift of 0.02 in the example above does not count.
        changes |= Math.abs(zoom - oldZoom) > 0.044999998F;
      }
    };


  //////////////////////////////////////////////////////////////////
  //
  // A seek bar listener for the scale of the paper pattern:
  //
  //////////////////////////////////////////////////////////////////

  private final SeekBar.OnSeekBarChangeListener patternSizeSeekBarListener =
    new SeekBar.OnSeekBarChangeListener() {
      public void onStopTrackingTouch(SeekBar seekBar) {}
      public void onStartTrackingTouch(SeekBar seekBar) {}
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        // Progress 33 gives 0.495 and progress 100 gives 1.5; the preview redraws with the new
        // scale at once.
        scale = scaleMax * (float) progress / scaleSteps;
        paperView.setScale(scale);

        // The tolerance is just under one 0.015 step, so any step away from the value on entry
        // counts as a change.
        changes |= Math.abs(scale - oldScale) > 0.013499999F;
      }
    };


  //////////////////////////////////////////////////////////////////
  //
  // Change listener for color during color picking:
  //
  //////////////////////////////////////////////////////////////////

  private final ColorPickerView.OnInstantlyColorChangedListener paperColorChangedListener = new ColorPickerView.OnInstantlyColorChangedListener() {
      @Override
      public void colorChanged(int color)
      {
        paperColor = color;
        paperView.setPaperColor(paperColor);

        if (selectColorsRGB) {
          paperColorPickerText.setText(
            getString(R.string.general_paper_color_value,
                      ColorTools.getRGBString(paperColor)));
        }

        // The new colour is compared with the paper colour first received, not with the previous
        // pick. Picking the original colour again therefore leaves changes as it was.
        changes |= color != oldPaperColor;
      }
    };

  private final ColorPickerView.OnInstantlyColorChangedListener patternColorChangedListener = new ColorPickerView.OnInstantlyColorChangedListener() {
      @Override
      public void colorChanged(int color)
      {
        patternColor = color;
        paperView.setPatternColor(patternColor);

        if (selectColorsRGB) {
          patternColorPickerText.setText(
            getString(R.string.general_pattern_color_value,
                      ColorTools.getRGBString(patternColor)));
        }

        // The comparison is with the original pattern colour, so returning to it leaves changes as it was.
        changes |= color != oldPatternColor;
      }
    };

  private final ColorPickerView.OnInstantlyColorChangedListener coverColorChangedListener = new ColorPickerView.OnInstantlyColorChangedListener() {
      @Override
      public void colorChanged(int color)
      {
        coverColor = color;
        // Only the visible preview gets the colour. fillDialog later passes coverColor to
        // whichever view useElaborateIcons selects.
        if (useElaborateIcons)
          bitmapView.setDefaultCoverColor(coverColor);
        else
          coverView.setDefaultCoverColor(coverColor);

        if (selectColorsRGB) {
          coverColorPickerText.setText(
            getString(R.string.general_cover_color_value,
                      ColorTools.getRGBString(coverColor)));
        }

        // The comparison is with the original cover colour, so returning to it leaves changes as it was.
        changes |= color != oldCoverColor;
      }
    };

    /**
     * One listener serves every clickable view and menu item, and the branch is chosen by view id.
     * Most branches update a field and its preview, then OR into changes a comparison with the
     * value on entry.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                // Builds a list of the notebooks board plus every folder, each with an icon, and
                // lets the user pick the target folder in a Communication dialog.
                case R.id.changequicknotebook_path_change: {
                    List<String> foldersList = Folder.getAllFolders(ChangeQuickNotebookActivity.this);
                    if (foldersList.size() >= 0) {
                        // Index 0 is kept for the notebooks board entry, so folder i of the list
                        // goes to index i + 1 and sorting starts at index 1.
                        String[] folders = new String[foldersList.size() + 1];
                        folders[0] = getString(R.string.general_notebooksboard);
                        for (int i=0,folderIndex=1; i<foldersList.size(); i++,folderIndex++) folders[folderIndex] = foldersList.get(i);
                        // Order follows the notebooks-board preferences. Sort-by-date uses
                        // alphabetical order here, and the inverse flag chooses the descending
                        // variants of the name sorts.
                        if (LectureNotesPrefs.getNotebooksBoardSortByDate(ChangeQuickNotebookActivity.this)) SortTools.quickSortAlphabetical(folders,1,folders.length-1);
                        else if (LectureNotesPrefs.getNotebooksBoardSortByNameAlphabeticallyAndNumerically(ChangeQuickNotebookActivity.this)) {
                            if (LectureNotesPrefs.getNotebooksBoardInverseSorting(ChangeQuickNotebookActivity.this)) SortTools.quickSortInverseAlphabeticalNumerical(folders, 1, folders.length - 1);
                            else SortTools.quickSortAlphabeticalNumerical(folders, 1, folders.length - 1);
                        }
                        else if (LectureNotesPrefs.getNotebooksBoardInverseSorting(ChangeQuickNotebookActivity.this)) SortTools.quickSortInverseAlphabetical(folders, 1, folders.length - 1);
                        else SortTools.quickSortAlphabetical(folders,1,folders.length-1);
                        // Sizes follow the dialog size. Padding is 2 dp times the dialog size
                        // fraction, icons are as tall as the text size in dp, and the icon gap is
                        // 5/18 of that. For example, text size 18 at density 2 gives 36 px icons
                        // with a 10 px gap.
                        float padding = 2.0f * LectureNotes.dialogSizeFraction[dialogSize] * screenDensityScale;
                        TextView[] textView = new TextView[folders.length];
                        int iconSize = (int)(screenDensityScale * LectureNotes.textSize[dialogSize]);
                        int iconPadding = (int)(screenDensityScale * 5.0f / 18.0f * LectureNotes.textSize[dialogSize]);
                        Rect rectSrc = new Rect(0,0,iconSize,iconSize);
                        // Counts the folders that have no stored icon. Only the first ten get a
                        // generated icon; later ones get the transparent spacer instead.
                        int numberOfDefaultFolderIcons = 0;
                        for (int i=0; i<folders.length; i++) {
                            textView[i] = new TextView(ChangeQuickNotebookActivity.this);
                            if (i == 0) { // Italics for the top option
                                Spannable spannable = new SpannableStringBuilder(folders[0]);
                                spannable.setSpan(new StyleSpanSet(Typeface.ITALIC), 0, folders[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                textView[0].setText(spannable);
                            }
                            else textView[i].setText(folders[i]);
                            textView[i].setTextSize(LectureNotes.textSize[dialogSize]);
                            textView[i].setCompoundDrawablePadding(iconPadding);
                            if (i == 0) { // Provide a transparent drawable to the top option to match the width
                                ShapeDrawable shape = new ShapeDrawable();
                                shape.setIntrinsicWidth(iconSize);
                                shape.setIntrinsicHeight(iconSize);
                                shape.setAlpha(0);
                                textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                            }
                            else {
                                // Reads a stored icon. null means none, which falls through to
                                // icon generation or to the spacer.
                                Bitmap iconBitmap = Folder.readIconBitmapFromFile(ChangeQuickNotebookActivity.this,folders[i]);
                                if (iconBitmap == null) {
                                    if (numberOfDefaultFolderIcons++ < 10) iconBitmap = NotebookFolderIcon.getFolderIcon(ChangeQuickNotebookActivity.this,new Folder(ChangeQuickNotebookActivity.this,folders[i]),useElaborateIcons);
                                }
                                if (iconBitmap != null) {
                                    // drawBitmap with a null source and the square as destination
                                    // scales the whole rescaled icon into the square. Every row's
                                    // icon therefore fills the same iconSize box.
                                    Bitmap scaledIconBitmap = BitmapTools.rescaleBitmap(iconBitmap,iconSize);
                                    Bitmap squareIconBitmap = null;
                                    // Allocation can fail on low memory; the row then gets the
                                    // transparent spacer so its text stays aligned with the
                                    // others.
                                    try {squareIconBitmap = Bitmap.createBitmap(iconSize,iconSize, Bitmap.Config.ARGB_8888); } catch (OutOfMemoryError ignored) {}
                                    if (squareIconBitmap != null) {
                                        Canvas canvas = new Canvas(squareIconBitmap);
                                        canvas.drawBitmap(scaledIconBitmap,null,rectSrc,bitmapFilterDither);
                                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),squareIconBitmap);
                                        textView[i].setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable,null,null,null);
                                    }
                                    else { // OutOfMemory: Provide a drawable to match the width
                                        ShapeDrawable shape = new ShapeDrawable();
                                        shape.setIntrinsicWidth(iconSize);
                                        shape.setIntrinsicHeight(iconSize);
                                        shape.setAlpha(0);
                                        textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                                    }
                                    // scaledIconBitmap is no longer needed once drawn, because the
                                    // drawable holds squareIconBitmap. Failures of recycle are ignored.
                                    try { scaledIconBitmap.recycle(); } catch (Exception | Error ignored) {}
                                }
                                else { // No bitmap available; provide a drawable to match the width
                                    ShapeDrawable shape = new ShapeDrawable();
                                    shape.setIntrinsicWidth(iconSize);
                                    shape.setIntrinsicHeight(iconSize);
                                    shape.setAlpha(0);
                                    textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                                }
                            }
                            // Horizontal padding is twice the vertical padding, in whole pixels.
                            textView[i].setPadding(2*(int)padding,(int)padding,2*(int)padding,(int)padding);
                        }
                        TextView title = new TextView(ChangeQuickNotebookActivity.this);
                        title.setText(R.string.notebooksboard_new_notebook_title);
                        title.setTextSize(LectureNotes.textSize[dialogSize]);
                        title.setTag("TAG_TEXTVIEW_LONG_TEXT");
                        ListView listView = new ListView(ChangeQuickNotebookActivity.this);
                        // A weight of 0.1 with MATCH_PARENT lets the list take the space the
                        // vertical layout has left below the title.
                        LinearLayout.LayoutParams listViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,0.1f);
                        listView.setLayoutParams(listViewLayoutParams);
                        listView.setPadding(0,(int)padding,0,0);
                        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                        listView.setTag("TAG_LISTVIEW_PARTIALLY_EXPAND");
                        listView.setAdapter(new ViewAdapter(ChangeQuickNotebookActivity.this,textView));
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout verticalLayout = new LinearLayout(ChangeQuickNotebookActivity.this);
                        verticalLayout.setLayoutParams(layoutParams);
                        verticalLayout.setOrientation(LinearLayout.VERTICAL);
                        verticalLayout.addView(title);
                        verticalLayout.addView(listView);

                        Communication.Builder messageBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                        // Cancel and back both clear communicationShown, so the periodic size
                        // check can flag fields again once the dialog is gone.
                        messageBuilder.setCancelable(true)
                                .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        communicationShown = null;
                                    }})
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        communicationShown = null;
                                    }});
                        Communication message = messageBuilder.create();
                        message.setTitle(R.string.general_choose_folder);
                        message.setView(verticalLayout);
                        final Communication messageSelect = message;
                        final String[] foldersFinal = folders;
                        // Position 0, or any position outside the array, selects the notebooks
                        // board as an empty path; other positions select that folder.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                messageSelect.dismiss();
                                communicationShown = null;
                                path = position > 0 && position < foldersFinal.length ? foldersFinal[position] : "";
                                if (path.isEmpty()) { // Italics for the top option
                                    String pathString = getString(R.string.general_notebooksboard);
                                    Spannable spannable = new SpannableStringBuilder(pathString);
                                    spannable.setSpan(new StyleSpanSet(Typeface.ITALIC), 0, pathString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    pathView.setText(spannable);
                                }
                                else pathView.setText(path);
                                // Re-applies the size check and the confirm item state after the
                                // pick, with the same logic as the text watchers.
                                boolean outsideSizeRange = width < 100 || width > Notebook.widthMax || height < 100 || height > Notebook.heightMax;
                                if (customMenuItemsSet) {
                                    changeItem.setEnabled(!outsideSizeRange);
                                    if (Build.VERSION.SDK_INT >= 14) changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,outsideSizeRange ? (useDarkTheme ? R.drawable.ic_menu_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                    else changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,outsideSizeRange ? (useDarkTheme ? R.drawable.ic_menu_search_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_search_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                }
                                changeTimeStamp = outsideSizeRange ? SystemClock.uptimeMillis() + 1000L : 0L;
                                // changes grows only when the path differs from oldPath.
                                changes |= !path.equals(oldPath);
                            }});
                        communicationShown = message;
                        message.show();
                    }
                    break;
                }
                // Lists the strings from StringTools.getFileTimeStamps for the time-stamp format;
                // choosing one sets nameVariant and renames the preview.
                case R.id.changequicknotebook_name_time_stamp: {
                    String[] timeStamps = StringTools.getFileTimeStamps(getString(R.string.general_time_stamp_format));
                    if (timeStamps.length > 0) {
                        float padding = 2.0f * LectureNotes.dialogSizeFraction[dialogSize] * screenDensityScale;
                        TextView[] textView = new TextView[timeStamps.length];
                        for (int i=0; i<timeStamps.length; i++) {
                            textView[i] = new TextView(ChangeQuickNotebookActivity.this);
                            textView[i].setText(timeStamps[i]);
                            textView[i].setTextSize(LectureNotes.textSize[dialogSize]);
                            textView[i].setPadding(2*(int)padding,(int)padding,2*(int)padding,(int)padding);
                        }
                        TextView title = new TextView(ChangeQuickNotebookActivity.this);
                        title.setText(R.string.general_choose_time_stamp);
                        title.setTextSize(LectureNotes.textSize[dialogSize]);
                        title.setTag("TAG_TEXTVIEW_LONG_TEXT");
                        ListView listView = new ListView(ChangeQuickNotebookActivity.this);
                        LinearLayout.LayoutParams listViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,0.1f);
                        listView.setLayoutParams(listViewLayoutParams);
                        listView.setPadding(0,(int)padding,0,(int)padding);
                        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                        listView.setTag("TAG_LISTVIEW_PARTIALLY_EXPAND");
                        listView.setAdapter(new ViewAdapter(ChangeQuickNotebookActivity.this,textView));
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout verticalLayout = new LinearLayout(ChangeQuickNotebookActivity.this);
                        verticalLayout.setLayoutParams(layoutParams);
                        verticalLayout.setOrientation(LinearLayout.VERTICAL);
                        verticalLayout.addView(title);
                        verticalLayout.addView(listView);

                        Communication.Builder messageBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                        messageBuilder.setCancelable(true)
                                .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        communicationShown = null;
                                    }})
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        communicationShown = null;
                                    }});
                        Communication message = messageBuilder.create();
                        message.setTitle(R.string.general_time_stamp);
                        final Communication messageSelect = message;
                        message.setView(verticalLayout);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                messageSelect.dismiss();
                                communicationShown = null;
                                // The position is clamped to the list, so nameVariant stays a
                                // valid index for timeStampString.
                                nameVariant = Math.min(Math.max(position,0),timeStamps.length -1);
                                getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:nameVariant",nameVariant).commit();
                                // Only the classic cover preview shows the name; the bitmap
                                // preview is left as it is.
                                if (!useElaborateIcons) coverView.setDefaultName(timeStampString(nameVariant));
                                nameView.setText(timeStampString(nameVariant));
                                boolean outsideSizeRange = width < 100 || width > Notebook.widthMax || height < 100 || height > Notebook.heightMax;
                                if (customMenuItemsSet) {
                                    changeItem.setEnabled(!outsideSizeRange);
                                    if (Build.VERSION.SDK_INT >= 14) changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,outsideSizeRange ? (useDarkTheme ? R.drawable.ic_menu_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                    else changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,outsideSizeRange ? (useDarkTheme ? R.drawable.ic_menu_search_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_search_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                }
                                changeTimeStamp = outsideSizeRange ? SystemClock.uptimeMillis() + 1000L : 0L;
                                // Compared with the variant on entry, so picking the same entry
                                // again adds nothing.
                                changes |= nameVariant != oldNameVariant;
                            }});
                        communicationShown = message;
                        message.show();
                    }
                    break;
                }
                case R.id.changequicknotebook_name_help: {
                    // Shows the notebook-name help text; OK clears communicationShown.
                    Communication.Builder messageBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                    messageBuilder.setMessage(EditableTools.formatParagraphs(getString(R.string.notebooknamehelp_message))).setCancelable(true)
                            .setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    communicationShown = null;
                                }});
                    Communication message = messageBuilder.create();
                    message.setTitle(R.string.notebooknamehelp_title);
                    communicationShown = message;
                    message.show();
                    break;
                }
                // Lists the existing notebooks. Choosing one copies its paper, text-layer, cover
                // and colour settings into this dialog; with no notebooks, a snack says there is
                // no template.
                case R.id.changequicknotebook_template: {
                    List<String> notebooksList = Notebook.getAllNotebooks(ChangeQuickNotebookActivity.this);
                    if (notebooksList.size() > 0) {
                        String[] notebooks = new String[notebooksList.size()];
                        for (int i=0; i<notebooksList.size(); i++) notebooks[i] = notebooksList.get(i);
                        // The sort preferences apply as in the folder list, but here over the
                        // whole array because there is no fixed first entry.
                        if (LectureNotesPrefs.getNotebooksBoardSortByDate(ChangeQuickNotebookActivity.this)) SortTools.quickSortAlphabetical(notebooks,notebooks.length);
                        else if (LectureNotesPrefs.getNotebooksBoardSortByNameAlphabeticallyAndNumerically(ChangeQuickNotebookActivity.this)) {
                            if (LectureNotesPrefs.getNotebooksBoardInverseSorting(ChangeQuickNotebookActivity.this)) SortTools.quickSortInverseAlphabeticalNumerical(notebooks,notebooks.length);
                            else SortTools.quickSortAlphabeticalNumerical(notebooks,notebooks.length);
                        }
                        else if (LectureNotesPrefs.getNotebooksBoardInverseSorting(ChangeQuickNotebookActivity.this)) SortTools.quickSortInverseAlphabetical(notebooks,notebooks.length);
                        else SortTools.quickSortAlphabetical(notebooks,notebooks.length);
                        float padding = 2.0f * LectureNotes.dialogSizeFraction[dialogSize] * screenDensityScale;
                        TextView[] textView = new TextView[notebooks.length];
                        int iconSize = (int)(screenDensityScale * LectureNotes.textSize[dialogSize]);
                        int iconPadding = (int)(screenDensityScale * 5.0f / 18.0f * LectureNotes.textSize[dialogSize]);
                        Rect rectSrc = new Rect(0,0,iconSize,iconSize);
                        int numberOfDefaultNotebookIcons = 0;
                        for (int i=0; i<notebooks.length; i++) {
                            textView[i] = new TextView(ChangeQuickNotebookActivity.this);
                            textView[i].setText(notebooks[i]);
                            textView[i].setTextSize(LectureNotes.textSize[dialogSize]);
                            textView[i].setCompoundDrawablePadding(iconPadding);
                            // A stored icon is used if present; otherwise up to ten icons are
                            // generated, as in the folder list.
                            Bitmap iconBitmap = Notebook.readIconBitmapFromFile(ChangeQuickNotebookActivity.this,notebooks[i]);
                            if (iconBitmap == null) {
                                if (numberOfDefaultNotebookIcons++ < 10) iconBitmap = NotebookFolderIcon.getNotebookIcon(ChangeQuickNotebookActivity.this,new Notebook(ChangeQuickNotebookActivity.this,true,notebooks[i]),useElaborateIcons);
                            }
                            if (iconBitmap != null) {
                                Bitmap scaledIconBitmap = BitmapTools.rescaleBitmap(iconBitmap,iconSize);
                                Bitmap squareIconBitmap = null;
                                try {squareIconBitmap = Bitmap.createBitmap(iconSize,iconSize, Bitmap.Config.ARGB_8888); } catch (OutOfMemoryError ignored) {}
                                if (squareIconBitmap != null) {
                                    Canvas canvas = new Canvas(squareIconBitmap);
                                    canvas.drawBitmap(scaledIconBitmap,null,rectSrc,bitmapFilterDither);
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),squareIconBitmap);
                                    textView[i].setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable,null,null,null);
                                }
                                else { // OutOfMemory: Provide a drawable to match the width
                                    ShapeDrawable shape = new ShapeDrawable();
                                    shape.setIntrinsicWidth(iconSize);
                                    shape.setIntrinsicHeight(iconSize);
                                    shape.setAlpha(0);
                                    textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                                }
                                try { scaledIconBitmap.recycle(); } catch (Exception | Error ignored) {}
                            }
                            else { // No bitmap available; provide a drawable to match the width
                                ShapeDrawable shape = new ShapeDrawable();
                                shape.setIntrinsicWidth(iconSize);
                                shape.setIntrinsicHeight(iconSize);
                                shape.setAlpha(0);
                                textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                            }
                            textView[i].setPadding(2*(int)padding,(int)padding,2*(int)padding,(int)padding);
                        }
                        TextView title = new TextView(ChangeQuickNotebookActivity.this);
                        title.setText(R.string.general_notebook_template_title);
                        title.setTextSize(LectureNotes.textSize[dialogSize]);
                        title.setTag("TAG_TEXTVIEW_LONG_TEXT");
                        ListView listView = new ListView(ChangeQuickNotebookActivity.this);
                        LinearLayout.LayoutParams listViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,0.1f);
                        listView.setLayoutParams(listViewLayoutParams);
                        listView.setPadding(0,(int)padding,0,0);
                        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                        listView.setTag("TAG_LISTVIEW_PARTIALLY_EXPAND");
                        listView.setAdapter(new ViewAdapter(ChangeQuickNotebookActivity.this,textView));
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout verticalLayout = new LinearLayout(ChangeQuickNotebookActivity.this);
                        verticalLayout.setLayoutParams(layoutParams);
                        verticalLayout.setOrientation(LinearLayout.VERTICAL);
                        verticalLayout.addView(title);
                        verticalLayout.addView(listView);

                        Communication.Builder messageBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                        messageBuilder.setCancelable(true)
                                .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        communicationShown = null;
                                    }})
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        communicationShown = null;
                                    }});
                        Communication message = messageBuilder.create();
                        message.setTitle(R.string.general_use_template);
                        final Communication messageSelect = message;
                        message.setView(verticalLayout);
                        final String[] notebooksFinal = notebooks;
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                messageSelect.dismiss();
                                communicationShown = null;
                                // The position is clamped, so any click maps to a valid notebook.
                                int notebookNumber = Math.min(Math.max(position,0),notebooksFinal.length -1);
                                Notebook notebook = new Notebook(ChangeQuickNotebookActivity.this,notebooksFinal[notebookNumber]);
                                width = notebook.getPaperWidth();
                                height = notebook.getPaperHeight();
                                // Width-fit and height-fit paper modes turn zoomOn on; every other
                                // fit mode turns it off.
                                switch (notebook.getPaperFit()) {
                                    case WidthZoom:
                                    case HeightZoom: zoomOn = true; break;
                                    default: zoomOn = false; break;
                                }
                                // Zoom is clamped to the app's minimum and maximum zoom
                                // preferences before it is shown on the 0.25 to 10 bar.
                                zoom = Math.min(Math.max(notebook.getPaperZoom(),LectureNotesPrefs.getMinZoom(ChangeQuickNotebookActivity.this)),LectureNotesPrefs.getMaxZoom(ChangeQuickNotebookActivity.this));
                                pattern = notebook.getPaperPattern();
                                scale = notebook.getPaperScale();
                                textLayerSettings = notebook.getTextLayerSettings();
                                textLayerFontFamily = notebook.getTextLayerFontFamily();
                                textLayerFontStyle = notebook.getTextLayerFontStyle();
                                textLayerFontSize = notebook.getTextLayerFontSize();
                                textLayerFontColor = notebook.getTextLayerFontColor();
                                textLayerLeftMargin = notebook.getTextLayerLeftMargin();
                                textLayerTopMargin = notebook.getTextLayerTopMargin();
                                textLayerRightMargin = notebook.getTextLayerRightMargin();
                                textLayerBottomMargin = notebook.getTextLayerBottomMargin();
                                coverStyle = notebook.getCoverStyle();
                                // Both images are reset first and then reloaded from the template
                                // folder only for the pattern and cover styles that need them.
                                imageBitmap = null;
                                imageBitmapUriString = "";
                                // The template's pattern image is read through a file URI and
                                // decoded at full size. Any failure shows a snack for that kind of
                                // failure and falls back to Plain with no image.
                                if (pattern == Notebook.PaperPattern.Image) {
                                    File imageFile = ExternalStorage.getFile(ChangeQuickNotebookActivity.this,notebooksFinal[notebookNumber],Notebook.getImageBitmapFilename());
                                    imageBitmapUriString = imageFile != null && imageFile.exists() ? Uri.fromFile(imageFile).toString() : "";
                                    if (!imageBitmapUriString.isEmpty()) {
                                        Uri imageBitmapUri = Uri.parse(imageBitmapUriString);
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inMutable = true;
                                        options.inSampleSize = 1;
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        try {
                                            InputStream inputStream = getContentResolver().openInputStream(imageBitmapUri);
                                            imageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                            inputStream.close();
                                        } catch (FileNotFoundException security) {
                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                            imageBitmap = null;
                                            NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
                                        } catch (SecurityException security) {
                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                            imageBitmap = null;
                                        } catch (OutOfMemoryError outOfMemory) {
                                            try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_too_large_problem_toast, Snack.Type.Error).show(); } catch (Exception | Error ignored) {}
                                            imageBitmap = null;
                                        } catch (Exception e) {
                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                            imageBitmap = null;
                                        } catch (Error e) {
                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                            imageBitmap = null;
                                        }
                                    }
                                    if (imageBitmap == null) {
                                        pattern = Notebook.PaperPattern.Plain;
                                        imageBitmapUriString = "";
                                    }
                                }
                                // onPause does not write the image URI keys, so each place that
                                // changes an image writes its key at once. Without this, onResume
                                // would reload the image from before the template pick.
                                getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putString("ChangeQuickNotebook:paperPatternImage",imageBitmapUriString).commit();
                                coverImageBitmap = null;
                                coverImageBitmapUriString = "";
                                // Only the four image cover styles load the template's cover
                                // image; a failed load turns the style into Default.
                                if (coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic || coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel || coverStyle == Notebook.CoverStyle.Image || coverStyle == Notebook.CoverStyle.ImageWithoutLabel) {
                                    File coverImageFile = ExternalStorage.getFile(ChangeQuickNotebookActivity.this,notebooksFinal[notebookNumber],Notebook.getCoverImageBitmapFilename());
                                    coverImageBitmapUriString = coverImageFile != null && coverImageFile.exists() ? Uri.fromFile(coverImageFile).toString() : "";
                                    if (!coverImageBitmapUriString.isEmpty()) {
                                        Uri imageBitmapUri = Uri.parse(coverImageBitmapUriString);
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inMutable = true;
                                        options.inSampleSize = 1;
                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        try {
                                            InputStream inputStream = getContentResolver().openInputStream(imageBitmapUri);
                                            coverImageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                            inputStream.close();
                                        } catch (FileNotFoundException security) {
                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                            coverImageBitmap = null;
                                            NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
                                        } catch (SecurityException security) {
                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                            coverImageBitmap = null;
                                        } catch (OutOfMemoryError outOfMemory) {
                                            try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_too_large_problem_toast, Snack.Type.Error).show(); } catch (Exception | Error ignored) {}
                                            coverImageBitmap = null;
                                        } catch (Exception e) {
                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                            coverImageBitmap = null;
                                        } catch (Error e) {
                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                            coverImageBitmap = null;
                                        }
                                    }
                                    if (coverImageBitmap == null) {
                                        coverStyle = Notebook.CoverStyle.Default;
                                        coverImageBitmapUriString = "";
                                    }
                                }
                                // Written at once for the same reason as the pattern image key
                                // above.
                                getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage",coverImageBitmapUriString).commit();
                                customPaperJavaScript = notebook.readCustomPaperJavaScriptFromFile();
                                // A null script from the template counts as no script.
                                if (customPaperJavaScript == null) customPaperJavaScript = "";
                                paperColor = notebook.getPaperColor().getColor();
                                patternColor = notebook.getPatternColor().getColor();
                                coverColor = notebook.getCoverColor();
                                // The bitmap preview only takes the colour; the classic preview
                                // also gets name, image and the label and skeuomorphic flags
                                // derived from the style.
                                if (useElaborateIcons) bitmapView.setDefaultCoverColor(coverColor);
                                else {
                                    coverView.setDefaultName(timeStampString(nameVariant));
                                    coverView.setDefaultCoverColor(coverColor);
                                    coverView.setDefaultCoverImageBitmap(coverImageBitmap);
                                    coverView.displayImageAndDoNotDisplayLabel(coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel || coverStyle == Notebook.CoverStyle.ImageWithoutLabel);
                                    coverView.displayImageAndDisplaySkeuomorphic(coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic || coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel);
                                }
                                paperView.setPattern(pattern);
                                paperView.setImageBitmap(imageBitmap);
                                // The preview gets null instead of an empty script.
                                paperView.setCustomPaperJavaScript(customPaperJavaScript.isEmpty() ? null : customPaperJavaScript);
                                nameView.setText(timeStampString(nameVariant));
                                // Setting the texts runs the text watchers, which parse width and
                                // height again and update the size check.
                                widthView.setText(Integer.toString(width));
                                widthView.setError(null);
                                heightView.setText(Integer.toString(height));
                                heightView.setError(null);
                                paperZoomOn.setChecked(zoomOn);
                                // Inverse of the zoom bar mapping with rounding: zoom 1.0 gives
                                // 0.75 / 9.75 × 195 + 0.5 = 15.5, truncated to 15. The seek bar
                                // listener then recomputes zoom from the progress.
                                paperZoom.setProgress((int) ((zoom - 0.25f) / 9.75f * 195.0f + 0.5f));
                                if (textLayerSettings) textLayerCustomSettingsButton.setChecked(true);
                                else textLayerStandardSettingsButton.setChecked(true);
                                // Same enable and check logic as fillDialog: Plain and Image have
                                // no pattern size or pattern colour, one button is checked, and
                                // the other groups are cleared.
                                if (pattern == Notebook.PaperPattern.Plain || pattern == Notebook.PaperPattern.Image) {
                                    paperPatternSize.setEnabled(false);
                                    paperPatternSizeText.setEnabled(false);
                                    patternColorPicker.setEnabled(false);
                                    patternColorPickerText.setEnabled(false);
                                    patternColorPickerTextRed.setEnabled(false);
                                    patternColorPickerTextGreen.setEnabled(false);
                                    patternColorPickerTextBlue.setEnabled(false);
                                    if (pattern == Notebook.PaperPattern.Plain) {
                                        paperPlainButton.setChecked(true);
                                        paperGroupCheckeredImage.clearCheck();
                                        paperGroupCustom.clearCheck();
                                    }
                                    else {
                                        paperImageButton.setChecked(true);
                                        paperGroupPlainRuled.clearCheck();
                                        paperGroupCustom.clearCheck();
                                    }
                                }
                                else {
                                    paperPatternSize.setEnabled(true);
                                    paperPatternSizeText.setEnabled(true);
                                    patternColorPicker.setEnabled(true);
                                    patternColorPickerText.setEnabled(true);
                                    patternColorPickerTextRed.setEnabled(true);
                                    patternColorPickerTextGreen.setEnabled(true);
                                    patternColorPickerTextBlue.setEnabled(true);
                                    if (pattern == Notebook.PaperPattern.Ruled) {
                                        paperRuledButton.setChecked(true);
                                        paperGroupCheckeredImage.clearCheck();
                                        paperGroupCustom.clearCheck();
                                    }
                                    else if (pattern == Notebook.PaperPattern.Checkered) {
                                        paperCheckeredButton.setChecked(true);
                                        paperGroupPlainRuled.clearCheck();
                                        paperGroupCustom.clearCheck();
                                    }
                                    else {
                                        paperCustomButton.setChecked(true);
                                        paperGroupPlainRuled.clearCheck();
                                        paperGroupCheckeredImage.clearCheck();
                                    }
                                }
                                // Inverse of the pattern-size mapping with rounding; for example
                                // scale 0.5 gives 33.83, truncated to 33, which the listener turns
                                // into 0.495.
                                paperPatternSize.setProgress((int) (scale / 1.5f * 100.0f + 0.5f));
                                paperColorPicker.setColor(paperColor);
                                patternColorPicker.setColor(patternColor);
                                coverColorPicker.setColor(coverColor);
                                boolean outsideSizeRange = width < 100 || width > Notebook.widthMax || height < 100 || height > Notebook.heightMax;
                                if (customMenuItemsSet) {
                                    changeItem.setEnabled(!outsideSizeRange);
                                    if (Build.VERSION.SDK_INT >= 14) changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,outsideSizeRange ? (useDarkTheme ? R.drawable.ic_menu_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                    else changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,outsideSizeRange ? (useDarkTheme ? R.drawable.ic_menu_search_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_search_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                }
                                changeTimeStamp = outsideSizeRange ? SystemClock.uptimeMillis() + 1000L : 0L;
                                // A template pick always counts as a change, even when it matches
                                // the settings on entry.
                                changes = true;
                            }});
                        communicationShown = message;
                        message.show();
                    }
                    else Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_notebook_no_template_toast).show();
                    break;
                }
                case R.id.changequicknotebook_paper_size_help: {
                    // The help dialog builds and shows itself in its constructor.
                    new PaperSizeHelpDialog();
                    break;
                }
                case R.id.changequicknotebook_paper_pattern_help: {
                    new PaperPatternHelpDialog();
                    break;
                }
                // Swaps the texts of the two fields and puts the cursor at the end of each. Each
                // setText runs its watcher, so width and height follow; between the two calls both
                // fields briefly hold the same number.
                case R.id.changequicknotebook_paper_size_exchange: {
                    String widthString = widthView.getText().toString();
                    String heightString = heightView.getText().toString();
                    widthView.setText(heightString);
                    widthView.setSelection(heightString.length());
                    widthView.setError(null);
                    heightView.setText(widthString);
                    heightView.setSelection(widthString.length());
                    heightView.setError(null);
                    break;
                }
                case R.id.changequicknotebook_paper_plain: {
                    // Plain paper has no pattern, so the pattern size and pattern colour controls
                    // are disabled.
                    pattern = Notebook.PaperPattern.Plain;
                    paperView.setPattern(pattern);
                    paperPatternSize.setEnabled(false);
                    paperPatternSizeText.setEnabled(false);
                    patternColorPicker.setEnabled(false);
                    patternColorPickerText.setEnabled(false);
                    patternColorPickerTextRed.setEnabled(false);
                    patternColorPickerTextGreen.setEnabled(false);
                    patternColorPickerTextBlue.setEnabled(false);
                    paperGroupCheckeredImage.clearCheck();
                    paperGroupCustom.clearCheck();
                    changes |= pattern != oldPattern;
                    break;
                }
                case R.id.changequicknotebook_paper_ruled: {
                    // Ruled, Checkered and Custom enable the pattern size and colour controls and
                    // clear the radio groups that do not hold the chosen button.
                    pattern = Notebook.PaperPattern.Ruled;
                    paperView.setPattern(pattern);
                    paperPatternSize.setEnabled(true);
                    paperPatternSizeText.setEnabled(true);
                    patternColorPicker.setEnabled(true);
                    patternColorPickerText.setEnabled(true);
                    patternColorPickerTextRed.setEnabled(true);
                    patternColorPickerTextGreen.setEnabled(true);
                    patternColorPickerTextBlue.setEnabled(true);
                    paperGroupCheckeredImage.clearCheck();
                    paperGroupCustom.clearCheck();
                    changes |= pattern != oldPattern;
                    break;
                }
                case R.id.changequicknotebook_paper_checkered: {
                    pattern = Notebook.PaperPattern.Checkered;
                    paperView.setPattern(pattern);
                    paperPatternSize.setEnabled(true);
                    paperPatternSizeText.setEnabled(true);
                    patternColorPicker.setEnabled(true);
                    patternColorPickerText.setEnabled(true);
                    patternColorPickerTextRed.setEnabled(true);
                    patternColorPickerTextGreen.setEnabled(true);
                    patternColorPickerTextBlue.setEnabled(true);
                    paperGroupPlainRuled.clearCheck();
                    paperGroupCustom.clearCheck();
                    changes |= pattern != oldPattern;
                    break;
                }
                // Selects Custom and hands the script and the current paper parameters to the
                // JavaScript editor through preference keys, with the cursor at the end of the
                // script. The Intent carries no extras, so the editor gets its input only through
                // these keys.
                case R.id.changequicknotebook_paper_custom: {
                    pattern = Notebook.PaperPattern.Custom;
                    paperView.setPattern(pattern);
                    paperPatternSize.setEnabled(true);
                    paperPatternSizeText.setEnabled(true);
                    patternColorPicker.setEnabled(true);
                    patternColorPickerText.setEnabled(true);
                    patternColorPickerTextRed.setEnabled(true);
                    patternColorPickerTextGreen.setEnabled(true);
                    patternColorPickerTextBlue.setEnabled(true);
                    paperGroupPlainRuled.clearCheck();
                    paperGroupCheckeredImage.clearCheck();
                    changes |= pattern != oldPattern;
                    getSharedPreferences("LectureNotes",MODE_PRIVATE).edit()
                            .putInt("JavaScriptEditor:caller",2)
                            .putString("JavaScriptEditor:customPaperJavaScript",customPaperJavaScript)
                            .putInt("JavaScriptEditor:editTextSelectionStart",customPaperJavaScript.length())
                            .putInt("JavaScriptEditor:editTextSelectionEnd",customPaperJavaScript.length())
                            .putInt("JavaScriptEditor:paperWidth",width)
                            .putInt("JavaScriptEditor:paperHeight",height)
                            .putFloat("JavaScriptEditor:paperScale",scale)
                            .putInt("JavaScriptEditor:paperColor",paperColor)
                            .putInt("JavaScriptEditor:patternColor",patternColor)
                            .commit();
                    // A failure to start the editor only shows a snack; Custom stays selected.
                    try { startActivity(new Intent(ChangeQuickNotebookActivity.this, JavaScriptEditorActivity.class)); }
                    catch (Exception | Error e) { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show(); }
                    break;
                }
                // Clears the preview image before a new one is picked. The picker result arrives
                // in onActivityResult under selectImageActivity.
                case R.id.changequicknotebook_paper_image: {
                    pattern = Notebook.PaperPattern.Image;
                    paperView.setImageBitmap(null);
                    paperView.setPattern(pattern);
                    paperPatternSize.setEnabled(false);
                    paperPatternSizeText.setEnabled(false);
                    patternColorPicker.setEnabled(false);
                    patternColorPickerText.setEnabled(false);
                    patternColorPickerTextRed.setEnabled(false);
                    patternColorPickerTextGreen.setEnabled(false);
                    patternColorPickerTextBlue.setEnabled(false);
                    paperGroupPlainRuled.clearCheck();
                    paperGroupCustom.clearCheck();
                    changes |= pattern != oldPattern;

                    Intent intentAction = new Intent(Intent.ACTION_GET_CONTENT);
                    intentAction.addCategory(Intent.CATEGORY_OPENABLE);
                    intentAction.setType("image/*");
                    // resolveActivity checks first that some app can handle ACTION_GET_CONTENT for
                    // images; if none can, an error dialog is shown instead of the picker.
                    if (getPackageManager().resolveActivity(intentAction, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try { startActivityForResult(Intent.createChooser(intentAction, getString(R.string.general_import_image_select)), selectImageActivity); }
                        catch (ActivityNotFoundException e) { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_abort_toast, Snack.Type.Error).show(); }
                        catch (Exception | Error e) { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_abort_toast, Snack.Type.Error).show(); }
                    }
                    else {
                        Communication.Builder messageBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                        // Not cancelable, so the dialog closes only through OK, which clears
                        // communicationShown.
                        messageBuilder.setMessage(R.string.general_image_selection_noapp_message).setCancelable(false)
                                .setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        communicationShown = null;
                                    }});
                        Communication message = messageBuilder.create();
                        message.setTitle(R.string.general_image_selection_noapp_title);
                        message.setIcon(R.drawable.ic_dialog_error_active);
                        communicationShown = message;
                        message.show();
                    }
                    break;
                }
                case R.id.changequicknotebook_paper_zoom_on: {
                    // Mirrors the check box into zoomOn.
                    zoomOn = paperZoomOn.isChecked();
                    changes = true;
                    break;
                }
                // Tapping the paper preview resets the paper colour to the default. For patterned
                // paper it also cycles the pattern colour red → green → blue → gray → black → red;
                // a colour outside this list restarts at red.
                case R.id.changequicknotebook_notebook_paper_view: {
                    paperColor = LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_paper_paper);
                    paperView.setPaperColor(paperColor);
                    paperColorPicker.setColor(paperColor);
                    if (pattern == Notebook.PaperPattern.Ruled || pattern == Notebook.PaperPattern.Checkered || pattern == Notebook.PaperPattern.Custom) {
                        int[] patternColors = {LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_paper_pattern_red),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_paper_pattern_green),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_paper_pattern_blue),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_paper_pattern_gray),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_paper_pattern_black)};
                        if (patternColor == patternColors[0]) patternColor = patternColors[1];
                        else if (patternColor == patternColors[1]) patternColor = patternColors[2];
                        else if (patternColor == patternColors[2]) patternColor = patternColors[3];
                        else if (patternColor == patternColors[3]) patternColor = patternColors[4];
                        else patternColor = patternColors[0];
                        paperView.setPatternColor(patternColor);
                        patternColorPicker.setColor(patternColor);
                    }
                    break;
                }
                case R.id.changequicknotebook_text_layer_standard_settings: {
                    // Only the flag changes; the custom values stay stored for a later switch
                    // back.
                    textLayerSettings = false;
                    changes |= textLayerSettings != oldTextLayerSettings;
                    break;
                }
                // Opens the text-layer dialog on the working copies. A margin pair whose sum
                // exceeds 0.995 is reset to 0.005 each, so the dialog starts in a valid state; for
                // example, left 0.6 and right 0.5 both become 0.005.
                case R.id.changequicknotebook_text_layer_custom_settings: {
                    textLayerSettings = true;
                    fontFamily = textLayerFontFamily;
                    fontStyle = textLayerFontStyle;
                    fontSize = textLayerFontSize;
                    fontColor = textLayerFontColor;
                    leftMarginFraction = textLayerLeftMargin;
                    rightMarginFraction = textLayerRightMargin;
                    if (leftMarginFraction + rightMarginFraction > 0.995f) { leftMarginFraction = 0.005f; rightMarginFraction = 0.005f; }
                    topMarginFraction = textLayerTopMargin;
                    bottomMarginFraction = textLayerBottomMargin;
                    if (topMarginFraction + bottomMarginFraction > 0.995f) { topMarginFraction = 0.005f; bottomMarginFraction = 0.005f; }

                    Communication.Builder messageBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                    messageBuilder.setCancelable(true)
                            .setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    communicationShown = null;
                                    // OK copies the working values into the textLayer fields.
                                    textLayerFontFamily = fontFamily;
                                    textLayerFontStyle = fontStyle;
                                    textLayerFontSize = fontSize;
                                    textLayerFontColor = fontColor;
                                    textLayerLeftMargin = leftMarginFraction;
                                    textLayerTopMargin = topMarginFraction;
                                    textLayerRightMargin = rightMarginFraction;
                                    textLayerBottomMargin = bottomMarginFraction;
                                    // A font size counts as changed only above 0.9, because the
                                    // bar moves in whole percents. A margin counts as changed only
                                    // above 0.0045, just under one 0.005 step.
                                    changes |= textLayerFontFamily != oldTextLayerFontFamily || textLayerFontStyle != oldTextLayerFontStyle|| Math.abs(textLayerFontSize - oldTextLayerFontSize) > 0.9f || textLayerFontColor != oldTextLayerFontColor || Math.abs(textLayerLeftMargin - oldTextLayerLeftMargin) > 0.0045f || Math.abs(textLayerTopMargin - oldTextLayerTopMargin) > 0.0045f || Math.abs(textLayerRightMargin - oldTextLayerRightMargin) > 0.0045f || Math.abs(textLayerBottomMargin - oldTextLayerBottomMargin) > 0.0045f;
                                }})
                            .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    communicationShown = null;
                                }})
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    communicationShown = null;
                                }});
                    Communication message = messageBuilder.create();
                    message.setTitle(R.string.general_text_layer_setup);
                    try {
                        LayoutInflater inflater = (LayoutInflater) ChangeQuickNotebookActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View textLayerView;
                        // Dialog sizes 1 and 2 have their own layouts; 0 and any other value use
                        // the standard layout.
                        switch (dialogSize) {
                            case 1: textLayerView = inflater.inflate(R.layout.textlayerprime_small1layout, null); break;
                            case 2: textLayerView = inflater.inflate(R.layout.textlayerprime_small2layout, null); break;
                            case 0: default: textLayerView = inflater.inflate(R.layout.textlayerprime_layout, null); break;
                        }
                        message.setView(textLayerView);

                        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Ignores disabled buttons and acts only on the call with
                                // isChecked true, so the button being unchecked does not overwrite
                                // the choice.
                                if (!buttonView.isEnabled()) return;
                                switch (buttonView.getId()) {
                                    case R.id.textlayerprime_sans_serif:
                                        if (isChecked) {
                                            fontFamily = Notebook.FontFamily.SansSerif;
                                            textPreview.setFontFamily(fontFamily);
                                        }
                                        break;
                                    case R.id.textlayerprime_serif:
                                        if (isChecked) {
                                            fontFamily = Notebook.FontFamily.Serif;
                                            textPreview.setFontFamily(fontFamily);
                                        }
                                        break;
                                    case R.id.textlayerprime_monospace:
                                        if (isChecked) {
                                            fontFamily = Notebook.FontFamily.Monospace;
                                            textPreview.setFontFamily(fontFamily);
                                        }
                                        break;
                                    case R.id.textlayerprime_normal:
                                        if (isChecked) {
                                            fontStyle = Notebook.FontStyle.Normal;
                                            textPreview.setFontStyle(fontStyle);
                                        }
                                        break;
                                    case R.id.textlayerprime_italic:
                                        if (isChecked) {
                                            fontStyle = Notebook.FontStyle.Italic;
                                            textPreview.setFontStyle(fontStyle);
                                        }
                                        break;
                                    case R.id.textlayerprime_bold:
                                        if (isChecked) {
                                            fontStyle = Notebook.FontStyle.Bold;
                                            textPreview.setFontStyle(fontStyle);
                                        }
                                        break;
                                    case R.id.textlayerprime_bold_italic:
                                        if (isChecked) {
                                            fontStyle = Notebook.FontStyle.BoldItalic;
                                            textPreview.setFontStyle(fontStyle);
                                        }
                                        break;
                                }
                            }
                        };
                        ColorPickerView.OnInstantlyColorChangedListener onColorCanged = new ColorPickerView.OnInstantlyColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                // Combines the picked colour into fontColor through
                                // ColorTools.setRGB, while the alpha bar sets the alpha part
                                // through ColorTools.setAlpha.
                                fontColor = ColorTools.setRGB(fontColor, color);
                                if (selectColorsRGB) colorText.setText(getString(R.string.general_default_color_value, ColorTools.getRGBString(fontColor)));
                                textPreview.setFontColor(fontColor);
                            }
                        };
                        SeekBar.OnSeekBarChangeListener onAlphaChanged = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                // The alpha bar runs from 0 to 255 and the label shows it as a
                                // percentage; for example 128 shows about 50.2.
                                fontColor = ColorTools.setAlpha(fontColor, value);
                                if (selectColorsRGB) alphaText.setText(getString(R.string.general_default_opacity_value, ColorTools.getAlpha(fontColor)*100.0f/255.0f));
                                textPreview.setFontColor(fontColor);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                        SeekBar.OnSeekBarChangeListener onSizeChanged = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                // Progress 0 to 275 maps to 25% to 300%; progress 75 is 100%.
                                fontSize = 25.0f + value;
                                sizeValue.setText(String.format(locale, "%.0f%%", fontSize));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                        SeekBar.OnSeekBarChangeListener onLeftMarginChanged = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                // Progress p gives p × 0.005. If left plus right now exceeds
                                // 0.995, right shrinks to the rest; for example, left 0.6 with
                                // right 0.5 turns right into 0.395.
                                leftMarginFraction = value * 0.005f;
                                if (leftMarginFraction + rightMarginFraction > 0.995f) {
                                    rightMarginFraction = 0.995f - leftMarginFraction;
                                    // Setting the partner's progress runs the partner's listener,
                                    // which recomputes the partner from its new progress. Because
                                    // the pair now fits, it does not push back; the cast truncates
                                    // toward zero.
                                    rightMargin.setProgress((int)(rightMarginFraction / 0.005f));
                                }
                                leftMarginValue.setText(String.format(locale,"%.1f%%",leftMarginFraction * 100.0f));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                        SeekBar.OnSeekBarChangeListener onRightMarginChanged = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                // Same rule as the left bar with the roles swapped.
                                rightMarginFraction = value * 0.005f;
                                if (leftMarginFraction + rightMarginFraction > 0.995f) {
                                    leftMarginFraction = 0.995f - rightMarginFraction;
                                    leftMargin.setProgress((int)(leftMarginFraction / 0.005f));
                                }
                                rightMarginValue.setText(String.format(locale,"%.1f%%",rightMarginFraction * 100.0f));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                        SeekBar.OnSeekBarChangeListener onTopMarginChanged = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                // Same rule for the top and bottom pair.
                                topMarginFraction = value * 0.005f;
                                if (topMarginFraction + bottomMarginFraction > 0.995f) {
                                    bottomMarginFraction = 0.995f - topMarginFraction;
                                    bottomMargin.setProgress((int)(bottomMarginFraction / 0.005f));
                                }
                                topMarginValue.setText(String.format(locale,"%.1f%%",topMarginFraction * 100.0f));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                        SeekBar.OnSeekBarChangeListener onBottomMarginChanged = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                // Same rule with bottom leading and top following.
                                bottomMarginFraction = value * 0.005f;
                                if (topMarginFraction + bottomMarginFraction > 0.995f) {
                                    topMarginFraction = 0.995f - bottomMarginFraction;
                                    topMargin.setProgress((int)(topMarginFraction / 0.005f));
                                }
                                bottomMarginValue.setText(String.format(locale,"%.1f%%",bottomMarginFraction * 100.0f));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                        // The fields are reassigned from the freshly inflated view each time the
                        // dialog opens, and each button gets the shared listener.
                        sansSerif = (RadioButton) textLayerView.findViewById(R.id.textlayerprime_sans_serif);
                        sansSerif.setOnCheckedChangeListener(onCheckedChangeListener);
                        serif = (RadioButton) textLayerView.findViewById(R.id.textlayerprime_serif);
                        serif.setOnCheckedChangeListener(onCheckedChangeListener);
                        monospace = (RadioButton) textLayerView.findViewById(R.id.textlayerprime_monospace);
                        monospace.setOnCheckedChangeListener(onCheckedChangeListener);
                        normal = (RadioButton) textLayerView.findViewById(R.id.textlayerprime_normal);
                        normal.setOnCheckedChangeListener(onCheckedChangeListener);
                        italic = (RadioButton) textLayerView.findViewById(R.id.textlayerprime_italic);
                        italic.setOnCheckedChangeListener(onCheckedChangeListener);
                        bold = (RadioButton) textLayerView.findViewById(R.id.textlayerprime_bold);
                        bold.setOnCheckedChangeListener(onCheckedChangeListener);
                        boldItalic = (RadioButton) textLayerView.findViewById(R.id.textlayerprime_bold_italic);
                        boldItalic.setOnCheckedChangeListener(onCheckedChangeListener);
                        colorText = (TextView) textLayerView.findViewById(R.id.textlayerprime_color_text);
                        // In RGB mode the label shows the RGB value and is cut at the start when
                        // too long.
                        if (selectColorsRGB) {
                            colorText.setText(getString(R.string.general_default_color_value, ColorTools.getRGBString(fontColor)));
                            colorText.setEllipsize(TextUtils.TruncateAt.START);
                        }
                        colorPicker = (ColorPickerView) textLayerView.findViewById(R.id.textlayerprime_color_picker);
                        colorPicker.setColor(fontColor);
                        colorPicker.setOnInstantlyColorChangedListener(onColorCanged);
                        LinearLayout colorPickerRGB = (LinearLayout) textLayerView.findViewById(R.id.textlayerprime_color_picker_rgb);
                        // RGB mode shows the RGB input row instead of the picker.
                        if (selectColorsRGB) {
                            colorPicker.setVisibility(View.GONE);
                            colorPickerRGB.setVisibility(View.VISIBLE);
                        }
                        else {
                            colorPicker.setVisibility(View.VISIBLE);
                            colorPickerRGB.setVisibility(View.GONE);
                        }
                        textPreview = (TextPreview) textLayerView.findViewById(R.id.textlayerprime_preview);
                        textPreview.setFontFamily(fontFamily);
                        textPreview.setFontStyle(fontStyle);
                        textPreview.setFontColor(fontColor);
                        alphaText = (TextView) textLayerView.findViewById(R.id.textlayerprime_alpha_text);
                        if (selectColorsRGB) {
                            alphaText.setText(getString(R.string.general_default_opacity_value, ColorTools.getAlpha(fontColor)*100.0f/255.0f));
                            alphaText.setEllipsize(TextUtils.TruncateAt.START);
                        }
                        alpha = (SeekBar) textLayerView.findViewById(R.id.textlayerprime_alpha);
                        alpha.setMax(255);
                        // The progress is set before the listener is attached, so setting up the
                        // bar does not write back into fontColor.
                        alpha.setProgress(ColorTools.getAlpha(fontColor));
                        alpha.setOnSeekBarChangeListener(onAlphaChanged);
                        sizeValue = (TextView) textLayerView.findViewById(R.id.textlayerprime_size_value);
                        sizeValue.setText(String.format(locale, "%.0f%%", fontSize));
                        leftMarginValue = (TextView) textLayerView.findViewById(R.id.textlayerprime_left_value);
                        leftMarginValue.setText(String.format(locale,"%.1f%%",leftMarginFraction * 100.0f));
                        rightMarginValue = (TextView) textLayerView.findViewById(R.id.textlayerprime_right_value);
                        rightMarginValue.setText(String.format(locale,"%.1f%%",rightMarginFraction * 100.0f));
                        topMarginValue = (TextView) textLayerView.findViewById(R.id.textlayerprime_top_value);
                        topMarginValue.setText(String.format(locale,"%.1f%%",topMarginFraction * 100.0f));
                        bottomMarginValue = (TextView) textLayerView.findViewById(R.id.textlayerprime_bottom_value);
                        bottomMarginValue.setText(String.format(locale,"%.1f%%",bottomMarginFraction * 100.0f));
                        size = (SeekBar) textLayerView.findViewById(R.id.textlayerprime_size); // 25%-300%
                        size.setMax(275);
                        // The cast truncates, so a stored 100.6 starts at progress 75, which is
                        // 100%.
                        size.setProgress((int)(fontSize - 25.0f));
                        size.setOnSeekBarChangeListener(onSizeChanged);
                        leftMargin = (SeekBar) textLayerView.findViewById(R.id.textlayerprime_left); // 0-99.5%
                        leftMargin.setMax(199);
                        // Progress is fraction / 0.005; for example 0.005 gives 1 and 0.1 gives
                        // 20.
                        leftMargin.setProgress((int)(leftMarginFraction / 0.005f));
                        leftMargin.setOnSeekBarChangeListener(onLeftMarginChanged);
                        rightMargin = (SeekBar) textLayerView.findViewById(R.id.textlayerprime_right); // 0-99.5%
                        rightMargin.setMax(199);
                        rightMargin.setProgress((int)(rightMarginFraction / 0.005f));
                        rightMargin.setOnSeekBarChangeListener(onRightMarginChanged);
                        topMargin = (SeekBar) textLayerView.findViewById(R.id.textlayerprime_top); // 0-99.5%
                        topMargin.setMax(199);
                        topMargin.setProgress((int)(topMarginFraction / 0.005f));
                        topMargin.setOnSeekBarChangeListener(onTopMarginChanged);
                        bottomMargin = (SeekBar) textLayerView.findViewById(R.id.textlayerprime_bottom); // 0-99.5%
                        bottomMargin.setMax(199);
                        bottomMargin.setProgress((int)(bottomMarginFraction / 0.005f));
                        bottomMargin.setOnSeekBarChangeListener(onBottomMarginChanged);
                        // The buttons are checked after the listeners are attached, so checking
                        // them also sets the preview font.
                        switch (fontFamily) {
                            case SansSerif: sansSerif.setChecked(true); break;
                            case Serif: serif.setChecked(true); break;
                            case Monospace: monospace.setChecked(true); break;
                        }
                        switch (fontStyle) {
                            case Normal: normal.setChecked(true); break;
                            case Italic: italic.setChecked(true); break;
                            case Bold: bold.setChecked(true); break;
                            case BoldItalic: boldItalic.setChecked(true); break;
                        }
                        communicationShown = message;
                        message.show();
                    }
                    catch (InflateException ie) {
                        try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error ignored) {}
                    }
                    catch (Exception | Error ignored) {
                        try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error ignored1) {}
                    }
                    // This runs as soon as the dialog is shown, not on OK, so choosing custom
                    // settings counts as a change when the flag differs from the value on entry,
                    // even if the dialog is then cancelled.
                    changes |= textLayerSettings != oldTextLayerSettings;
                    break;
                }
                // Tapping the classic cover cycles the cover colour through six colours: red,
                // green, blue, orange, violet, cyan, then red again. Any other colour starts at
                // red; for example cyan becomes red.
                case R.id.changequicknotebook_notebook_cover_view: {
                    int[] coverColors = {LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_red),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_green),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_blue),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_orange),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_violet),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_cyan)};
                    int colorIndex = -1;
                    for (int i=0; colorIndex == -1 && i<coverColors.length; i++) {
                        if (coverColor == coverColors[i]) colorIndex = i;
                    }
                    coverColor = colorIndex != -1 ? coverColors[(colorIndex+1) % coverColors.length] : coverColors[0];
                    if (useElaborateIcons) bitmapView.setDefaultCoverColor(coverColor);
                    else coverView.setDefaultCoverColor(coverColor);
                    coverColorPicker.setColor(coverColor);
                    break;
                }
                // Same colour cycle for the bitmap cover preview.
                case R.id.changequicknotebook_bitmap_cover_view: {
                    int[] coverColors = {LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_red),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_green),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_blue),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_orange),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_violet),LectureNotes.getColor(ChangeQuickNotebookActivity.this,R.color.notebook_cover_cover_cyan)};
                    int colorIndex = -1;
                    for (int i=0; colorIndex == -1 && i<coverColors.length; i++) {
                        if (coverColor == coverColors[i]) colorIndex = i;
                    }
                    coverColor = colorIndex != -1 ? coverColors[(colorIndex+1) % coverColors.length] : coverColors[0];
                    if (useElaborateIcons) bitmapView.setDefaultCoverColor(coverColor);
                    else coverView.setDefaultCoverColor(coverColor);
                    coverColorPicker.setColor(coverColor);
                    break;
                }
                case R.id.changequicknotebook_cancel: {
                    // The cancel item finishes at once. Only back and the popup's back entry ask
                    // about discarding changes.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                }
                case R.id.changequicknotebook_change: {
                    // Runs only with a valid size. The menu item is disabled otherwise, and this
                    // check also covers a click arriving anyway.
                    if (width >= 100 && width <= Notebook.widthMax && height >= 100 && height <= Notebook.heightMax) {
                        // Writes every setting under NewQuickNotebook: keys with the same int
                        // codes as onPause, then finishes with RESULT_OK.
                        getSharedPreferences("LectureNotes",MODE_PRIVATE).edit()
                                .putString("NewQuickNotebook:path",path)
                                .putInt("NewQuickNotebook:nameVariant",nameVariant)
                                .putInt("NewQuickNotebook:paperWidth",width)
                                .putInt("NewQuickNotebook:paperHeight",height)
                                .putBoolean("NewQuickNotebook:paperZoomOn",zoomOn)
                                .putFloat("NewQuickNotebook:paperZoom",zoom)
                                .commit();
                        // Pattern codes: Plain 0, Ruled 1, Checkered 2, Image 98, Custom 99.
                        switch (pattern) {
                            case Plain: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:paperPattern",0).commit(); break;
                            case Ruled: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:paperPattern",1).commit(); break;
                            case Checkered: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:paperPattern",2).commit(); break;
                            case Image: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:paperPattern",98).commit(); break;
                            case Custom: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:paperPattern",99).commit(); break;
                        }
                        getSharedPreferences("LectureNotes",MODE_PRIVATE).edit()
                                .putFloat("NewQuickNotebook:paperScale",scale)
                                .putBoolean("NewQuickNotebook:textLayerSettings",textLayerSettings)
                                .commit();
                        switch (textLayerFontFamily) {
                            case SansSerif: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:textLayerFontFamily",0).commit(); break;
                            case Serif: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:textLayerFontFamily",1).commit(); break;
                            case Monospace: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:textLayerFontFamily",2).commit(); break;
                        }
                        switch (textLayerFontStyle) {
                            case Normal: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:textLayerFontStyle",0).commit(); break;
                            case Italic: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:textLayerFontStyle",1).commit(); break;
                            case Bold: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:textLayerFontStyle",2).commit(); break;
                            case BoldItalic: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:textLayerFontStyle",3).commit(); break;
                        }
                        getSharedPreferences("LectureNotes",MODE_PRIVATE).edit()
                                .putFloat("NewQuickNotebook:textLayerFontSize",textLayerFontSize)
                                .putInt("NewQuickNotebook:textLayerFontColor",textLayerFontColor)
                                .putFloat("NewQuickNotebook:textLayerLeftMargin",textLayerLeftMargin)
                                .putFloat("NewQuickNotebook:textLayerTopMargin",textLayerTopMargin)
                                .putFloat("NewQuickNotebook:textLayerRightMargin",textLayerRightMargin)
                                .putFloat("NewQuickNotebook:textLayerBottomMargin",textLayerBottomMargin)
                                .putString("NewQuickNotebook:customPaperJavaScript",customPaperJavaScript)
                                .putString("NewQuickNotebook:paperPatternImage",imageBitmapUriString)
                                .putInt("NewQuickNotebook:paperColor",paperColor)
                                .putInt("NewQuickNotebook:patternColor",patternColor)
                                .putInt("NewQuickNotebook:coverColor",coverColor)
                                .commit();
                        // Cover style codes: Default 0, Unicolor 1, DisplayFirstPage 2,
                        // DisplayFirstPageWithoutLabel 3, and 96 to 99 for the image styles.
                        switch (coverStyle) {
                            case Unicolor: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:coverStyle",1).commit(); break;
                            case DisplayFirstPage: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:coverStyle",2).commit(); break;
                            case DisplayFirstPageWithoutLabel: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:coverStyle",3).commit(); break;
                            case ImageWithSkeuomorphic: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:coverStyle",96).commit(); break;
                            case ImageWithSkeuomorphicWithoutLabel: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:coverStyle",97).commit(); break;
                            case Image: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:coverStyle",98).commit(); break;
                            case ImageWithoutLabel: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:coverStyle",99).commit(); break;
                            case Default: getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("NewQuickNotebook:coverStyle",0).commit(); break;
                        }
                        getSharedPreferences("LectureNotes",MODE_PRIVATE).edit()
                                .putString("NewQuickNotebook:coverImage",coverImageBitmapUriString)
                                .commit();
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                }
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Either cover preview (the bitmap one shows with elaborate icons) opens the dialog; the
            // long click is consumed for any view, since true is always returned.
            if (view.getId() == R.id.changequicknotebook_notebook_cover_view || view.getId() == R.id.changequicknotebook_bitmap_cover_view) {
                coverView.flashHighlight();
                // Builds the cover style dialog. The style is applied only when OK is pressed.
                Communication.Builder coverBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                coverBuilder.setCancelable(true)
                        .setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                communicationShown = null;
                                // Unicolor-or-first-page maps to Default and drops any cover
                                // image. changes is set only when the style differs from the
                                // current one.
                                if (unicolorOrDisplayFirstPage.isChecked()) {
                                    if (coverStyle != Notebook.CoverStyle.Default) {
                                        changes = true;
                                    }
                                    coverStyle = Notebook.CoverStyle.Default;
                                    coverImageBitmapUriString = "";
                                    coverView.setDefaultCoverImageBitmap(null);
                                    coverView.displayImageAndDoNotDisplayLabel(false);
                                    coverView.displayImageAndDisplaySkeuomorphic(false);
                                    // Clearing the stored cover URI at once keeps onResume from
                                    // reloading an old image, because onPause does not write this
                                    // key.
                                    getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                } else if (unicolor.isChecked()) {
                                    if (coverStyle != Notebook.CoverStyle.Unicolor) {
                                        changes = true;
                                    }
                                    coverStyle = Notebook.CoverStyle.Unicolor;
                                    coverImageBitmapUriString = "";
                                    coverView.setDefaultCoverImageBitmap(null);
                                    coverView.displayImageAndDoNotDisplayLabel(false);
                                    coverView.displayImageAndDisplaySkeuomorphic(false);
                                    getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                } else if (displayFirstPage.isChecked()) {
                                    // Display first page maps to DisplayFirstPageWithoutLabel when
                                    // hide label is ticked and to DisplayFirstPage otherwise.
                                    if (displayFirstPageHideLabel.isChecked()) {
                                        if (coverStyle != Notebook.CoverStyle.DisplayFirstPageWithoutLabel) {
                                            changes = true;
                                        }
                                        coverStyle = Notebook.CoverStyle.DisplayFirstPageWithoutLabel;
                                    } else {
                                        if (coverStyle != Notebook.CoverStyle.DisplayFirstPage) {
                                            changes = true;
                                        }
                                        coverStyle = Notebook.CoverStyle.DisplayFirstPage;
                                    }
                                    coverImageBitmapUriString = "";
                                    coverView.setDefaultCoverImageBitmap(null);
                                    coverView.displayImageAndDoNotDisplayLabel(false);
                                    coverView.displayImageAndDisplaySkeuomorphic(false);
                                    getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                } else if (image.isChecked()) {
                                    // Two check boxes choose among the image styles. Hide label
                                    // plus skeuomorphic gives ImageWithSkeuomorphicWithoutLabel,
                                    // hide label alone gives ImageWithoutLabel, skeuomorphic alone
                                    // gives ImageWithSkeuomorphic, and neither gives Image.
                                    if (imageHideLabel.isChecked()) {
                                        if (imageShowSkeuomorphic.isChecked()) {
                                            if (coverStyle != Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel) {
                                                changes = true;
                                            }
                                            coverStyle = Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel;
                                        } else {
                                            if (coverStyle != Notebook.CoverStyle.ImageWithoutLabel) {
                                                changes = true;
                                            }
                                            coverStyle = Notebook.CoverStyle.ImageWithoutLabel;
                                        }
                                    } else {
                                        if (imageShowSkeuomorphic.isChecked()) {
                                            if (coverStyle != Notebook.CoverStyle.ImageWithSkeuomorphic) {
                                                changes = true;
                                            }
                                            coverStyle = Notebook.CoverStyle.ImageWithSkeuomorphic;
                                        } else {
                                            if (coverStyle != Notebook.CoverStyle.Image) {
                                                changes = true;
                                            }
                                            coverStyle = Notebook.CoverStyle.Image;
                                        }
                                    }
                                    // A new image is fetched when there is none yet or Replace is
                                    // ticked. Otherwise the existing image stays and only its
                                    // label and skeuomorphic display are updated.
                                    if (coverImageBitmapUriString.isEmpty() || replaceImage.isChecked()) {
                                        coverView.setDefaultCoverImageBitmap(null);
                                        if (useTemplateImage.isChecked()) {
                                            // Only notebooks that have a cover image file are
                                            // offered as templates.
                                            List<String> notebooks = Notebook.getAllNotebooks(ChangeQuickNotebookActivity.this);
                                            ArrayList<String> templateNotebooks = new ArrayList<>();
                                            if (notebooks.size() > 0) {
                                                for (String notebook : notebooks) {
                                                    File file = ExternalStorage.getFile(ChangeQuickNotebookActivity.this, notebook, Notebook.getCoverImageBitmapFilename());
                                                    if ((file != null) && (file.exists())) {
                                                        templateNotebooks.add(notebook);
                                                    }
                                                }
                                            }
                                            if (templateNotebooks.size() > 0) {
                                                int n = templateNotebooks.size();
                                                final String[] notebooksTemplate = new String[n];
                                                for (int i = 0; i < n; i++) {
                                                    notebooksTemplate[i] = templateNotebooks.get(i);
                                                }
                                                // Same sort preferences as the template list.
                                                if (LectureNotesPrefs.getNotebooksBoardSortByDate(ChangeQuickNotebookActivity.this)) {
                                                    SortTools.quickSortAlphabetical(notebooksTemplate, notebooksTemplate.length);
                                                } else if (LectureNotesPrefs.getNotebooksBoardSortByNameAlphabeticallyAndNumerically(ChangeQuickNotebookActivity.this)) {
                                                    if (LectureNotesPrefs.getNotebooksBoardInverseSorting(ChangeQuickNotebookActivity.this)) {
                                                        SortTools.quickSortInverseAlphabeticalNumerical(notebooksTemplate, notebooksTemplate.length);
                                                    } else SortTools.quickSortAlphabeticalNumerical(notebooksTemplate, notebooksTemplate.length);
                                                } else {
                                                    if (LectureNotesPrefs.getNotebooksBoardInverseSorting(ChangeQuickNotebookActivity.this)) {
                                                        SortTools.quickSortInverseAlphabetical(notebooksTemplate, notebooksTemplate.length);
                                                    } else SortTools.quickSortAlphabetical(notebooksTemplate, notebooksTemplate.length);
                                                }
                                                int padding = (int)(screenDensityScale * 2F * LectureNotes.dialogSizeFraction[dialogSize]);

                                                TextView[] listViewItems = new TextView[n];
                                                int iconSize = (int)(screenDensityScale * LectureNotes.textSize[dialogSize]);
                                                int drawablePadding = (int)(screenDensityScale * 5F/18F * LectureNotes.textSize[dialogSize]);
                                                Rect srcRect = new Rect(0, 0, iconSize, iconSize);
                                                Bitmap bitmap;
                                                int numberOfDefaultNotebookIcons = 0;
                                                for (int i = 0; i < n; i++) {
                                                    TextView listViewItem = listViewItems[i] = new TextView(ChangeQuickNotebookActivity.this);
                                                    listViewItem.setText(notebooksTemplate[i]);
                                                    listViewItem.setTextSize(LectureNotes.textSize[dialogSize]);
                                                    listViewItem.setCompoundDrawablePadding(drawablePadding);
                                                    bitmap = Notebook.readIconBitmapFromFile(ChangeQuickNotebookActivity.this, notebooksTemplate[i]);
                                                    if (bitmap == null) {
                                                        // only the first few missing icons are generated
                                                        if (numberOfDefaultNotebookIcons++ < 10) {
                                                            bitmap = NotebookFolderIcon.getNotebookIcon(ChangeQuickNotebookActivity.this,
                                                                    new Notebook(ChangeQuickNotebookActivity.this, true, notebooksTemplate[i]), useElaborateIcons);
                                                        }
                                                    }
                                                    if (bitmap != null) {
                                                        Bitmap scaledBitmap = BitmapTools.rescaleBitmap(bitmap, iconSize);
                                                        Bitmap newBitmap = null;
                                                        try {
                                                            newBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                                                        } catch (OutOfMemoryError e) {
                                                            newBitmap = null;
                                                        }
                                                        if (newBitmap != null) {
                                                            Canvas canvas = new Canvas(newBitmap);
                                                            canvas.drawBitmap(scaledBitmap, null, srcRect, bitmapFilterDither);
                                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), newBitmap);
                                                            listViewItem.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                                        } else {
                                                            ShapeDrawable drawable = new ShapeDrawable();
                                                            drawable.setIntrinsicWidth(iconSize);
                                                            drawable.setIntrinsicHeight(iconSize);
                                                            drawable.setAlpha(0);
                                                            listViewItem.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                                        }
                                                        try {
                                                            scaledBitmap.recycle();
                                                        } catch (Exception|Error e) {
                                                            // Do nothing.
                                                        }
                                                    } else {
                                                        ShapeDrawable drawable = new ShapeDrawable();
                                                        drawable.setIntrinsicWidth(iconSize);
                                                        drawable.setIntrinsicHeight(iconSize);
                                                        drawable.setAlpha(0);
                                                        listViewItem.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                                    }
                                                    listViewItem.setPadding(padding*2, padding, padding*2, padding);
                                                }
                                                TextView titleView = new TextView(ChangeQuickNotebookActivity.this);
                                                titleView.setText(R.string.general_notebook_image_template_title);
                                                titleView.setTextSize(LectureNotes.textSize[dialogSize]);
                                                titleView.setTag("TAG_TEXTVIEW_LONG_TEXT");

                                                ListView listView = new ListView(ChangeQuickNotebookActivity.this);
                                                listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f));
                                                listView.setPadding(0, padding, 0, 0);
                                                listView.setOverScrollMode(ListView.OVER_SCROLL_IF_CONTENT_SCROLLS);
                                                listView.setTag("TAG_LISTVIEW_PARTIALLY_EXPAND");
                                                listView.setAdapter(new ViewAdapter(ChangeQuickNotebookActivity.this, listViewItems));

                                                LinearLayout linearLayout = new LinearLayout(ChangeQuickNotebookActivity.this);
                                                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                                linearLayout.addView(titleView);
                                                linearLayout.addView(listView);

                                                Communication.Builder templateBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                                                templateBuilder.setCancelable(true)
                                                        .setNegativeButton(R.string.general_cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        // Cancelling the template choice drops the cover
                                                                        // image and returns to Default, which counts as a
                                                                        // change.
                                                                        communicationShown = null;
                                                                        coverStyle = Notebook.CoverStyle.Default;
                                                                        coverView.setDefaultCoverImageBitmap(null);
                                                                        coverView.displayImageAndDoNotDisplayLabel(false);
                                                                        coverView.displayImageAndDisplaySkeuomorphic(false);
                                                                        coverImageBitmap = null;
                                                                        coverImageBitmapUriString = "";
                                                                        changes = true;
                                                                        getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                                                    }
                                                                })
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                communicationShown = null;
                                                                coverStyle = Notebook.CoverStyle.Default;
                                                                coverView.setDefaultCoverImageBitmap(null);
                                                                coverView.displayImageAndDoNotDisplayLabel(false);
                                                                coverView.displayImageAndDisplaySkeuomorphic(false);
                                                                coverImageBitmap = null;
                                                                coverImageBitmapUriString = "";
                                                                changes = true;
                                                                getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                                            }
                                                        });
                                                final Communication communication = templateBuilder.create();
                                                communication.setTitle(R.string.general_use_template_image);
                                                communication.setView(linearLayout);

                                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        communication.dismiss();
                                                        communicationShown = null;
                                                        // The position is clamped to the template array.
                                                        String notebook = notebooksTemplate[Math.min(Math.max(position, 0), notebooksTemplate.length - 1)];
                                                        // The old image is dropped from the fields first, so
                                                        // a failed load leaves no stale image behind.
                                                        coverImageBitmap = null;
                                                        coverImageBitmapUriString = "";
                                                        File file = ExternalStorage.getFile(ChangeQuickNotebookActivity.this, notebook, Notebook.getCoverImageBitmapFilename());
                                                        coverImageBitmapUriString = ((file != null) && (file.exists())) ? Uri.fromFile(file).toString() : "";
                                                        if (!coverImageBitmapUriString.isEmpty()) {
                                                            Uri uri = Uri.parse(coverImageBitmapUriString);
                                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                                            options.inMutable = true;
                                                            options.inSampleSize = 1;
                                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                            try {
                                                                InputStream inputStream = getContentResolver().openInputStream(uri);
                                                                coverImageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                                                inputStream.close();
                                                            }
                                                            catch (FileNotFoundException e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                                NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
                                                            }
                                                            catch (SecurityException e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                            }
                                                            catch (OutOfMemoryError e) {
                                                                try {
                                                                    Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_too_large_problem_toast, Snack.Type.Error).show();
                                                                } catch (Exception | Error e1) {
                                                                    // Do not show toast
                                                                }
                                                                coverImageBitmap = null;
                                                            }
                                                            catch (Exception e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                            }
                                                            catch (Error e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                            }
                                                        }
                                                        // On success the classic preview shows the image
                                                        // with flags derived from the chosen style; on
                                                        // failure the style returns to Default.
                                                        if (coverImageBitmap != null) {
                                                            coverView.setDefaultCoverImageBitmap(coverImageBitmap);
                                                            coverView.displayImageAndDoNotDisplayLabel((coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel) || (coverStyle == Notebook.CoverStyle.ImageWithoutLabel));
                                                            coverView.displayImageAndDisplaySkeuomorphic((coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic) || (coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel));
                                                        } else {
                                                            coverStyle = Notebook.CoverStyle.Default;
                                                            coverView.setDefaultCoverImageBitmap(null);
                                                            coverView.displayImageAndDoNotDisplayLabel(false);
                                                            coverView.displayImageAndDisplaySkeuomorphic(false);
                                                            coverImageBitmapUriString = "";
                                                        }
                                                        // Any template choice counts as a change, and the
                                                        // resulting URI, or an empty string, is written for
                                                        // onResume.
                                                        changes = true;
                                                        getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                                    }
                                                });
                                                communicationShown = communication;
                                                communication.show();
                                            } else {
                                                // No template: like every other failure, the cover
                                                // falls back to Default.
                                                coverStyle = Notebook.CoverStyle.Default;
                                                coverView.displayImageAndDoNotDisplayLabel(false);
                                                coverView.displayImageAndDisplaySkeuomorphic(false);
                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_notebook_no_image_template_toast).show();
                                            }
                                        } else if (pasteImage.isChecked()) {
                                            // Paste tries the clipboard first. Its first item must
                                            // carry a URI whose MIME type is an image.
                                            coverImageBitmap = null;
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = clipboard.getPrimaryClip();
                                            if (clip != null) {
                                                ClipData.Item item = clip.getItemAt(0);
                                                if (item != null) {
                                                    Uri uri = item.getUri();
                                                    if (uri != null) {
                                                        String mimeType = getContentResolver().getType(uri);
                                                        if ((mimeType != null) && ContentTools.isMimeTypeImage(mimeType)) {
                                                            String uriString = uri.toString();
                                                            // The image is copied into cover.png when possible
                                                            // and decoded from the copy; otherwise it is decoded
                                                            // from the clipboard URI. The URI string is kept
                                                            // only if decoding succeeds.
                                                            File fileCopy = copyBitmapUriToBitmapFile(uri, coverImageBitmapFilename);
                                                            if (fileCopy != null) {
                                                                uriString = Uri.fromFile(fileCopy).toString();
                                                            }
                                                            uri = Uri.parse(uriString);
                                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                                            options.inMutable = true;
                                                            options.inSampleSize = 1;
                                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                            try {
                                                                InputStream inputStream = getContentResolver().openInputStream(uri);
                                                                coverImageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                                                inputStream.close();
                                                                if (coverImageBitmap != null) {
                                                                    coverImageBitmapUriString = uriString;
                                                                }
                                                            }
                                                            catch (FileNotFoundException e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                                NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
                                                            }
                                                            catch (SecurityException e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                            }
                                                            catch (OutOfMemoryError e) {
                                                                try {
                                                                    Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_too_large_problem_toast, Snack.Type.Error).show();
                                                                } catch (Exception | Error e1) {
                                                                    // Do not show toast
                                                                }
                                                                coverImageBitmap = null;
                                                            }
                                                            catch (Exception e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                            }
                                                            catch (Error e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // fall back to the app's own selection file
                                            if (coverImageBitmap == null) {
                                                // selection.png is decoded straight from its path. A
                                                // missing file gives a nothing-to-paste snack, and a
                                                // null file gives a read-error snack.
                                                File file = ExternalStorage.getFile(ChangeQuickNotebookActivity.this, "selection.png");
                                                if (file != null) {
                                                    if (file.exists()) {
                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inMutable = true;
                                                        options.inSampleSize = 1;
                                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                        try {
                                                            coverImageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                                            if (coverImageBitmap != null) {
                                                                coverImageBitmapUriString = Uri.fromFile(file).toString();
                                                            }
                                                        } catch (SecurityException e) {
                                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                                        } catch (OutOfMemoryError e) {
                                                            try {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_too_large_problem_toast, Snack.Type.Error).show();
                                                            } catch (Exception | Error e1) {
                                                                // Do not show toast
                                                            }
                                                        } catch (Exception | Error e) {
                                                            Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                                                        }
                                                    } else {
                                                        Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_nothing_to_paste_toast).show();
                                                    }
                                                } else {
                                                    Snack.makeText(ChangeQuickNotebookActivity.this, ChangeQuickNotebookActivity.this.getString(R.string.general_cannot_read_file_toast, "selection.png"), Snack.Type.Error).show();
                                                }
                                            }
                                            // A decoded image updates the classic preview;
                                            // otherwise the style returns to Default and the URI
                                            // is cleared.
                                            if (coverImageBitmap != null) {
                                                coverView.setDefaultCoverImageBitmap(coverImageBitmap);
                                                coverView.displayImageAndDoNotDisplayLabel((coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel) || (coverStyle == Notebook.CoverStyle.ImageWithoutLabel));
                                                coverView.displayImageAndDisplaySkeuomorphic((coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic) || (coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel));
                                            } else {
                                                coverStyle = Notebook.CoverStyle.Default;
                                                coverView.setDefaultCoverImageBitmap(null);
                                                coverView.displayImageAndDoNotDisplayLabel(false);
                                                coverView.displayImageAndDisplaySkeuomorphic(false);
                                                coverImageBitmapUriString = "";
                                            }
                                            // Any paste attempt counts as a change, and the URI,
                                            // or an empty string, is written for onResume.
                                            changes = true;
                                            getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                        } else if (importImage.isChecked()) {
                                            // The picker result arrives in onActivityResult under
                                            // selectCoverImageActivity. The chosen style is
                                            // already in coverStyle, and onPause stores it before
                                            // the picker appears.
                                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            intent.setType("image/*");

                                            PackageManager packageManager = getPackageManager();
                                            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                                try {
                                                    startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_image_select)), selectCoverImageActivity);
                                                } catch (ActivityNotFoundException e) {
                                                    Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_abort_toast, Snack.Type.Error).show();
                                                } catch (Exception | Error e) {
                                                    Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_abort_toast, Snack.Type.Error).show();
                                                }
                                            } else {
                                                Communication.Builder builder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                                                builder.setMessage(R.string.general_image_selection_noapp_message)
                                                        .setCancelable(false)
                                                        .setPositiveButton(R.string.general_OK,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        communicationShown = null;
                                                                    }
                                                                });

                                                Communication communication = builder.create();
                                                communication.setTitle(R.string.general_image_selection_noapp_title);
                                                communication.setIcon(R.drawable.ic_dialog_error_active);
                                                communicationShown = communication;
                                                communication.show();
                                            }
                                        }
                                    } else {
                                        // Keeps the current image and only applies the label and
                                        // skeuomorphic choice to the preview.
                                        coverView.displayImageAndDoNotDisplayLabel((coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel) || (coverStyle == Notebook.CoverStyle.ImageWithoutLabel));
                                        coverView.displayImageAndDisplaySkeuomorphic((coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic) || (coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel));
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.general_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        communicationShown = null;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        communicationShown = null;
                                    }
                        });

                Communication communication = coverBuilder.create();
                communication.setTitle(R.string.general_notebook_cover);
                try {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View layout;
                    // Dialog sizes 1 and 2 have their own layouts; 0 and any other value use the
                    // standard one.
                    switch (dialogSize) {
                        case 0:
                        default:
                            layout = inflater.inflate(R.layout.notebookcover_layout, null);
                            break;
                        case 1:
                            layout = inflater.inflate(R.layout.notebookcover_small1layout, null);
                            break;
                        case 2:
                            layout = inflater.inflate(R.layout.notebookcover_small2layout, null);
                            break;
                    }

                    communication.setView(layout);

                    // Enables a radio choice's sub-options only while that choice is checked.
                    // Unchecking Image also clears its options and selects the template source for
                    // next time.
                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!buttonView.isEnabled()) {
                                return;
                            }

                            // Only the three buttons the listener is attached to reach this point:
                            // display first page, image and replace.
                            int id = buttonView.getId();

                            if (id == R.id.notebookcover_display_first_page) {
                                if (buttonView.isChecked()) {
                                    displayFirstPageHideLabel.setEnabled(true);
                                } else {
                                    displayFirstPageHideLabel.setEnabled(false);
                                    displayFirstPageHideLabel.setChecked(false);
                                }
                            } else if (id == R.id.notebookcover_image) {
                                if (buttonView.isChecked()) {
                                    imageHideLabel.setEnabled(true);
                                    imageShowSkeuomorphic.setEnabled(true);
                                    replaceImage.setEnabled(true);
                                    useTemplateImage.setEnabled(true);
                                    pasteImage.setEnabled(true);
                                    importImage.setEnabled(true);
                                } else {
                                    imageHideLabel.setEnabled(false);
                                    imageShowSkeuomorphic.setEnabled(false);
                                    replaceImage.setEnabled(false);
                                    useTemplateImage.setEnabled(false);
                                    pasteImage.setEnabled(false);
                                    importImage.setEnabled(false);
                                    imageHideLabel.setChecked(false);
                                    imageShowSkeuomorphic.setChecked(false);
                                    replaceImage.setChecked(false);
                                    useTemplateImage.setChecked(true);
                                }
                            } else if (id == R.id.notebookcover_replace_image) {
                                if (buttonView.isChecked()) {
                                    useTemplateImage.setEnabled(true);
                                    pasteImage.setEnabled(true);
                                    importImage.setEnabled(true);
                                } else {
                                    useTemplateImage.setEnabled(false);
                                    pasteImage.setEnabled(false);
                                    importImage.setEnabled(false);
                                }
                            }
                        }
                    };

                    unicolorOrDisplayFirstPage = (RadioButton) layout.findViewById(R.id.notebookcover_unicolor_display_first_page);
                    unicolor = (RadioButton) layout.findViewById(R.id.notebookcover_unicolor);
                    displayFirstPage = (RadioButton) layout.findViewById(R.id.notebookcover_display_first_page);
                    displayFirstPageHideLabel = (CheckBox) layout.findViewById(R.id.notebookcover_display_first_page_hide_label);
                    image = (RadioButton) layout.findViewById(R.id.notebookcover_image);
                    imageHideLabel = (CheckBox) layout.findViewById(R.id.notebookcover_image_hide_label);
                    imageShowSkeuomorphic = (CheckBox) layout.findViewById(R.id.notebookcover_image_show_skeuomorphic);
                    replaceImage = (CheckBox) layout.findViewById(R.id.notebookcover_replace_image);
                    selectImage = (TextView) layout.findViewById(R.id.notebookcover_select_image);
                    useTemplateImage = (RadioButton) layout.findViewById(R.id.notebookcover_use_template_image);
                    pasteImage = (RadioButton) layout.findViewById(R.id.notebookcover_paste_image);
                    importImage = (RadioButton) layout.findViewById(R.id.notebookcover_import_image);

                    // The initial state follows the current style. Replace is hidden for non-image
                    // styles, since there is no image to replace, and the select-image text is
                    // hidden for image styles.
                    switch (coverStyle) {
                        case Default:
                            unicolorOrDisplayFirstPage.setChecked(true);
                            imageHideLabel.setEnabled(false);
                            imageShowSkeuomorphic.setEnabled(false);
                            displayFirstPageHideLabel.setEnabled(false);
                            replaceImage.setVisibility(View.GONE);
                            break;
                        case Unicolor:
                            unicolor.setChecked(true);
                            imageHideLabel.setEnabled(false);
                            imageShowSkeuomorphic.setEnabled(false);
                            displayFirstPageHideLabel.setEnabled(false);
                            replaceImage.setVisibility(View.GONE);
                            break;
                        case DisplayFirstPage:
                            displayFirstPage.setChecked(true);
                            imageHideLabel.setEnabled(false);
                            imageShowSkeuomorphic.setEnabled(false);
                            replaceImage.setVisibility(View.GONE);
                            break;
                        case DisplayFirstPageWithoutLabel:
                            displayFirstPage.setChecked(true);
                            displayFirstPageHideLabel.setChecked(true);
                            imageHideLabel.setEnabled(false);
                            imageShowSkeuomorphic.setEnabled(false);
                            replaceImage.setVisibility(View.GONE);
                            break;
                        case ImageWithSkeuomorphic:
                            image.setChecked(true);
                            imageShowSkeuomorphic.setChecked(true);
                            displayFirstPageHideLabel.setEnabled(false);
                            selectImage.setVisibility(View.GONE);
                            break;
                        case ImageWithSkeuomorphicWithoutLabel:
                            image.setChecked(true);
                            imageHideLabel.setChecked(true);
                            imageShowSkeuomorphic.setChecked(true);
                            displayFirstPageHideLabel.setEnabled(false);
                            selectImage.setVisibility(View.GONE);
                            break;
                        case Image:
                            image.setChecked(true);
                            displayFirstPageHideLabel.setEnabled(false);
                            selectImage.setVisibility(View.GONE);
                            break;
                        case ImageWithoutLabel:
                            image.setChecked(true);
                            imageHideLabel.setChecked(true);
                            displayFirstPageHideLabel.setEnabled(false);
                            selectImage.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }

                    // The source choices start disabled whatever the style. They are enabled when
                    // Image becomes checked or Replace is ticked.
                    useTemplateImage.setEnabled(false);
                    pasteImage.setEnabled(false);
                    importImage.setEnabled(false);

                    // Listeners are attached after the initial checks, so setting up the dialog
                    // does not run them.
                    displayFirstPage.setOnCheckedChangeListener(onCheckedChangeListener);
                    image.setOnCheckedChangeListener(onCheckedChangeListener);
                    replaceImage.setOnCheckedChangeListener(onCheckedChangeListener);

                    communicationShown = communication;
                    communication.show();
                } catch (InflateException e) {
                    try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { /* do nothing */ }
                } catch (Exception|Error e) {
                    try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { /* do nothing */ }
                }
            }
            // The long click is consumed whatever view it came from.
            return true;
        }
    };
	/**
	 * Returns one string of StringTools.getFileTimeStamps for the time-stamp format resource,
	 * chosen by index. -1, meaning no choice yet, maps to the first entry; other indexes are used
	 * as given.
	 */
	private String timeStampString (
			int indexTimeStampFormat
	) {
		String [] timeStamps = StringTools.getFileTimeStamps ( getString ( R.string.general_time_stamp_format ) );
		if ( indexTimeStampFormat == -1 ) indexTimeStampFormat = 0;
		return timeStamps [ indexTimeStampFormat ];
	}


	/**
	 * Copies the content behind an image URI into a bitmap file.
	 *
	 * @param uriBitmap image URI to read from
	 * @param filename name used to look up the target bitmap file
	 * @return target bitmap file, or null if it is unavailable or the copy fails
	 */
	public File copyBitmapUriToBitmapFile (
			Uri uriBitmap,
			String filename
	) {

		File fileBitmap = null;
		// The target comes from ExternalStorage.getFile. null skips the copy and returns null.
		File fileTarget = ExternalStorage.getFile ( this, filename );
		if ( fileTarget != null ) {
			try {
				// API 29 and above copy with FileUtils.copy; older levels copy through buffered
				// streams in 1 MiB blocks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					java.io.InputStream inputStreamSource = getContentResolver ( ).openInputStream ( uriBitmap );
					java.io.OutputStream outputStreamTarget = new java.io.FileOutputStream ( fileTarget );
					FileUtils.copy ( inputStreamSource, outputStreamTarget );
					outputStreamTarget.flush (    );
					outputStreamTarget.close ( );
					inputStreamSource.close(  );
				}
				else {
					int blocksize = 1024*1024;
					byte [] buffer = new byte [blocksize];
					java.io.BufferedInputStream in = new java.io.BufferedInputStream ( getContentResolver ( ).openInputStream ( uriBitmap ) );
					java.io.BufferedOutputStream out = new java.io.BufferedOutputStream ( new java.io.FileOutputStream ( fileTarget ) );
					// A read that returns 0 or -1 ends the loop.
					for (int  num = in.read ( buffer, 0, blocksize ); num > 0; num = in.read (
							buffer,
							0,
							blocksize
					)) {
						out.write ( buffer, 0, num );
					} // end for num > 0 ...
					in.close      (  );
					out.flush     (  );
					out.close     (  );
				} // end if Q
				// Set only after every step has run, so any exception returns null.
				fileBitmap = fileTarget;
			} catch (  Exception | Error ignored  ) {
			}
		}

		return fileBitmap;

	} // end copyBitmapUriToBitmapFile


	/**
	 * Asks whether to discard the changes. Yes finishes with RESULT_CANCELED; No and back only
	 * close the dialog. The dialog is kept in communicationShown so onPause can dismiss it.
	 */
	private void discardChangesDialog () {
		Communication.Builder builder = new Communication.Builder ( this );
		builder.setMessage(R.string.general_modified_dialog_content )
				.setCancelable ( true )
				.setPositiveButton ( R.string.general_yes, new DialogInterface.OnClickListener() {
					public void onClick ( DialogInterface dialog, int id ) {
						communicationShown = null;
						setResult ( RESULT_CANCELED );
						finish (    );
					}
				}
						   )
				.setNegativeButton ( R.string.general_no, new DialogInterface.OnClickListener() {
					public void onClick ( DialogInterface dialog, int id ) {
						communicationShown = null;
					}
				}
						   )
				.setOnCancelListener ( new DialogInterface.OnCancelListener () {
					public void onCancel ( DialogInterface dialog ) {
						communicationShown = null;
					}
				} );
		Communication alert = builder.create ();
		alert.setTitle( R.string.general_discard_changes );
		alert.setIcon ( useDarkTheme ? R.drawable.ic_dialog_question_dark : R.drawable.ic_dialog_question );
		communicationShown = alert;
		alert.show ();
	}

    /**
     * Looks up the views of the current layout, attaches the shared listeners, paints the button
     * backgrounds and starts the periodic size check. It runs after each setContentView, in
     * onCreate and onConfigurationChanged, and must come before fillDialog, which writes into
     * these views.
     */
    private void setUpDialog() {
        coverView = findViewById(R.id.changequicknotebook_notebook_cover_view);
        coverView.doNotHighlightWhenPressed();
        if (!useElaborateIcons) {
            // Only the classic cover preview shows a name.
            coverView.setDefaultName(timeStampString(nameVariant));
        }
        coverView.setOnClickListener(onClickListener);
        coverView.setOnLongClickListener(onLongClickListener);

        bitmapView = findViewById(R.id.changequicknotebook_bitmap_cover_view);
        bitmapView.setType(BitmapCoverWithNameView.Type.Notebook);
        bitmapView.doNotHighlightWhenPressed();
        bitmapView.setOnClickListener(onClickListener);
        bitmapView.setOnLongClickListener(onLongClickListener);

        paperView = findViewById(R.id.changequicknotebook_notebook_paper_view);
        // The paper preview starts without image or script; fillDialog adds them from the loaded
        // state.
        paperView.setPaperColor(paperColor);
        paperView.setPatternColor(patternColor);
        paperView.setPattern(pattern);
        paperView.setImageBitmap(null);
        paperView.setCustomPaperJavaScript(null);
        paperView.setScale(scale);
        // The preview's maximum scale matches the top of the pattern-size bar.
        paperView.setMaxScale(scaleMax);
        paperView.setOnClickListener(onClickListener);

        pathView = findViewById(R.id.changequicknotebook_path);
        if (path.isEmpty()) {
            // The notebooks board is shown in italics, with U+2006 appended when EditableTools
            // reports a fake-italic default typeface.
            String text = getString(R.string.general_notebooksboard) + (EditableTools.isDefaultTypefaceFakeItalic() ? "\u2006" : "");
            Spannable spannable = new SpannableStringBuilder(text);
            spannable.setSpan(new StyleSpanSet(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pathView.setText(spannable);
        } else {
            pathView.setText(path);
        }

        pathChangeView = findViewById(R.id.changequicknotebook_path_change);
        pathChangeView.setOnClickListener(onClickListener);

        nameView = findViewById(R.id.changequicknotebook_name);
        nameView.setText(timeStampString(nameVariant));

        widthView = findViewById(R.id.changequicknotebook_paper_width);
        // The text is set before the watcher is attached, so this does not run it.
        widthView.setText(Integer.toString(width));
        widthView.setError(null);
        widthView.addTextChangedListener(widthViewTextWatcher);

        heightView = findViewById(R.id.changequicknotebook_paper_height);
        // Same order as for the width: text first, watcher after.
        heightView.setText(Integer.toString(height));
        heightView.setError(null);
        heightView.addTextChangedListener(heightViewTextWatcher);

        nameHelpView = findViewById(R.id.changequicknotebook_name_help);
        nameHelpView.setOnClickListener(onClickListener);

        paperSizeHelpView = findViewById(R.id.changequicknotebook_paper_size_help);
        paperSizeHelpView.setOnClickListener(onClickListener);

        paperSizeExchangeView = findViewById(R.id.changequicknotebook_paper_size_exchange);
        paperSizeExchangeView.setOnClickListener(onClickListener);

        paperTypeHelpView = findViewById(R.id.changequicknotebook_paper_pattern_help);
        paperTypeHelpView.setOnClickListener(onClickListener);

        nameTimeStampView = findViewById(R.id.changequicknotebook_name_time_stamp);
        nameTimeStampView.setOnClickListener(onClickListener);

        templateView = findViewById(R.id.changequicknotebook_template);
        templateView.setOnClickListener(onClickListener);

        // Backgrounds depend on theme and dialog size; dialog size 0 and any unknown value use the
        // standard drawables. Each view gets two drawables through setBackgroundResource_HCICSJB.
        if (useDarkTheme) {
            try {
                switch (dialogSize) {
                    default:
                        LectureNotes.setBackgroundResource_HCICSJB(pathChangeView, R.drawable.rounded_view_dark, R.drawable.rounded_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(nameHelpView, R.drawable.rounded_view_dark, R.drawable.rounded_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(nameTimeStampView, R.drawable.rounded_view_dark, R.drawable.rounded_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeHelpView, R.drawable.rounded_view_dark, R.drawable.rounded_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeExchangeView, R.drawable.rounded_view_dark, R.drawable.rounded_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperTypeHelpView, R.drawable.rounded_view_dark, R.drawable.rounded_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(templateView, R.drawable.rounded_view_dark, R.drawable.rounded_hcicsjbview_dark);
                        break;
                    case 1:
                        LectureNotes.setBackgroundResource_HCICSJB(pathChangeView, R.drawable.rounded_small1_view_dark, R.drawable.rounded_small1_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(nameHelpView, R.drawable.rounded_small1_view_dark, R.drawable.rounded_small1_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(nameTimeStampView, R.drawable.rounded_small1_view_dark, R.drawable.rounded_small1_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeHelpView, R.drawable.rounded_small1_view_dark, R.drawable.rounded_small1_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeExchangeView, R.drawable.rounded_small1_view_dark, R.drawable.rounded_small1_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperTypeHelpView, R.drawable.rounded_small1_view_dark, R.drawable.rounded_small1_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(templateView, R.drawable.rounded_small1_view_dark, R.drawable.rounded_small1_hcicsjbview_dark);
                        break;
                    case 2:
                        LectureNotes.setBackgroundResource_HCICSJB(pathChangeView, R.drawable.rounded_small2_view_dark, R.drawable.rounded_small2_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(nameHelpView, R.drawable.rounded_small2_view_dark, R.drawable.rounded_small2_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(nameTimeStampView, R.drawable.rounded_small2_view_dark, R.drawable.rounded_small2_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeHelpView, R.drawable.rounded_small2_view_dark, R.drawable.rounded_small2_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeExchangeView, R.drawable.rounded_small2_view_dark, R.drawable.rounded_small2_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(paperTypeHelpView, R.drawable.rounded_small2_view_dark, R.drawable.rounded_small2_hcicsjbview_dark);
                        LectureNotes.setBackgroundResource_HCICSJB(templateView, R.drawable.rounded_small2_view_dark, R.drawable.rounded_small2_hcicsjbview_dark);
                        break;
                }
            } catch (Exception ee) {
                try {
                    Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception | Error eee) {
                    // nothing
                }
                setResult(RESULT_CANCELED);
                finish();
                return;
            } catch (Error ee) {
                try {
                    Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception | Error eee) {
                    // nothing
                }
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // With the dark theme, the texts of the rounded buttons are black.
            pathChangeView.setTextColor(LectureNotes.getColor(this, R.color.black));
            nameHelpView.setTextColor(LectureNotes.getColor(this, R.color.black));
            nameTimeStampView.setTextColor(LectureNotes.getColor(this, R.color.black));
            paperSizeHelpView.setTextColor(LectureNotes.getColor(this, R.color.black));
            paperSizeExchangeView.setTextColor(LectureNotes.getColor(this, R.color.black));
            paperTypeHelpView.setTextColor(LectureNotes.getColor(this, R.color.black));
            templateView.setTextColor(LectureNotes.getColor(this, R.color.black));
        } else { // not dark theme
            try {
                switch (dialogSize) {
                    default:
                        LectureNotes.setBackgroundResource_HCICSJB(pathChangeView, R.drawable.rounded_view, R.drawable.rounded_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(nameHelpView, R.drawable.rounded_view, R.drawable.rounded_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(nameTimeStampView, R.drawable.rounded_view, R.drawable.rounded_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeHelpView, R.drawable.rounded_view, R.drawable.rounded_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeExchangeView, R.drawable.rounded_view, R.drawable.rounded_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperTypeHelpView, R.drawable.rounded_view, R.drawable.rounded_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(templateView, R.drawable.rounded_view, R.drawable.rounded_hcicsjbview);
                        break;
                    case 1:
                        LectureNotes.setBackgroundResource_HCICSJB(pathChangeView, R.drawable.rounded_small1_view, R.drawable.rounded_small1_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(nameHelpView, R.drawable.rounded_small1_view, R.drawable.rounded_small1_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(nameTimeStampView, R.drawable.rounded_small1_view, R.drawable.rounded_small1_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeHelpView, R.drawable.rounded_small1_view, R.drawable.rounded_small1_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeExchangeView, R.drawable.rounded_small1_view, R.drawable.rounded_small1_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperTypeHelpView, R.drawable.rounded_small1_view, R.drawable.rounded_small1_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(templateView, R.drawable.rounded_small1_view, R.drawable.rounded_small1_hcicsjbview);
                        break;
                    case 2:
                        LectureNotes.setBackgroundResource_HCICSJB(pathChangeView, R.drawable.rounded_small2_view, R.drawable.rounded_small2_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(nameHelpView, R.drawable.rounded_small2_view, R.drawable.rounded_small2_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(nameTimeStampView, R.drawable.rounded_small2_view, R.drawable.rounded_small2_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeHelpView, R.drawable.rounded_small2_view, R.drawable.rounded_small2_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperSizeExchangeView, R.drawable.rounded_small2_view, R.drawable.rounded_small2_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(paperTypeHelpView, R.drawable.rounded_small2_view, R.drawable.rounded_small2_hcicsjbview);
                        LectureNotes.setBackgroundResource_HCICSJB(templateView, R.drawable.rounded_small2_view, R.drawable.rounded_small2_hcicsjbview);
                        break;
                }
            } catch (Exception ee) {
                try {
                    Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception | Error eee) {
                    // nothing
                }
                setResult(RESULT_CANCELED);
                finish();
                return;
            } catch (Error ee) {
                try {
                    Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception | Error eee) {
                    // nothing
                }
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        paperZoomOn = findViewById(R.id.changequicknotebook_paper_zoom_on);
        paperZoomOn.setOnClickListener(onClickListener);

        // zoom from 25% to 1000% in 195 steps
        paperZoom = findViewById(R.id.changequicknotebook_paper_zoom);
        paperZoom.setMax(zoomSteps);
        // The progress is set before the listener is attached, so zoom keeps its exact value here
        // and is not snapped to the bar.
        paperZoom.setProgress((int) ((zoom - 0.25f) / 9.75f * 195f + 0.5f));
        paperZoom.setOnSeekBarChangeListener(paperZoomSeekBarListener);

        paperZoomValue = findViewById(R.id.changequicknotebook_paper_zoom_value);
        paperZoomValue.setText(String.format(locale, "%.0f%%", zoom * 100f));

        paperGroupPlainRuled = findViewById(R.id.changequicknotebook_paper_group_plain_ruled);
        paperGroupCheckeredImage = findViewById(R.id.changequicknotebook_paper_group_checkered_image);
        paperGroupCustom = findViewById(R.id.changequicknotebook_paper_group_custom);
        paperPlainButton = findViewById(R.id.changequicknotebook_paper_plain);
        paperPlainButton.setOnClickListener(onClickListener);
        paperRuledButton = findViewById(R.id.changequicknotebook_paper_ruled);
        paperRuledButton.setOnClickListener(onClickListener);

        paperCheckeredButton = findViewById(R.id.changequicknotebook_paper_checkered);
        paperCheckeredButton.setOnClickListener(onClickListener);

        paperImageButton = findViewById(R.id.changequicknotebook_paper_image);
        paperImageButton.setOnClickListener(onClickListener);

        paperCustomButton = findViewById(R.id.changequicknotebook_paper_custom);
        paperCustomButton.setOnClickListener(onClickListener);

        paperPatternSize = findViewById(R.id.changequicknotebook_paper_pattern_size);
        paperPatternSize.setMax(scaleSteps);
        // The pattern-size bar starts disabled like the pattern-colour controls; fillDialog
        // enables them for Ruled, Checkered and Custom.
        paperPatternSize.setProgress((int) (scale / 1.5f * 100f + 0.5f));
        paperPatternSize.setEnabled(false);
        paperPatternSize.setOnSeekBarChangeListener(patternSizeSeekBarListener);

        paperPatternSizeText = findViewById(R.id.changequicknotebook_paper_pattern_size_text);
        paperPatternSizeText.setEnabled(false);

        textLayerStandardSettingsButton = findViewById(R.id.changequicknotebook_text_layer_standard_settings);
        textLayerStandardSettingsButton.setOnClickListener(onClickListener);

        textLayerCustomSettingsButton = findViewById(R.id.changequicknotebook_text_layer_custom_settings);
        textLayerCustomSettingsButton.setOnClickListener(onClickListener);

        paperColorPicker = findViewById(R.id.changequicknotebook_paper_color_picker);
        paperColorPicker.setColor(paperColor);
        paperColorPicker.setOnInstantlyColorChangedListener(paperColorChangedListener);

        paperColorPickerText = findViewById(R.id.changequicknotebook_paper_color_picker_text);

        patternColorPicker = findViewById(R.id.changequicknotebook_pattern_color_picker);
        patternColorPicker.setColor(patternColor);
        patternColorPicker.setEnabled(false);
        patternColorPicker.setOnInstantlyColorChangedListener(patternColorChangedListener);

        patternColorPickerText = findViewById(R.id.changequicknotebook_pattern_color_picker_text);
        patternColorPickerText.setEnabled(false);
        patternColorPickerTextRed = findViewById(R.id.changequicknotebook_pattern_color_picker_text_red);
        patternColorPickerTextRed.setEnabled(false);
        patternColorPickerTextGreen = findViewById(R.id.changequicknotebook_pattern_color_picker_text_green);
        patternColorPickerTextGreen.setEnabled(false);
        patternColorPickerTextBlue = findViewById(R.id.changequicknotebook_pattern_color_picker_text_blue);
        patternColorPickerTextBlue.setEnabled(false);

        coverColorPicker = findViewById(R.id.changequicknotebook_cover_color_picker);
        coverColorPicker.setColor(coverColor);
        coverColorPicker.setOnInstantlyColorChangedListener(coverColorChangedListener);

        coverColorPickerText = findViewById(R.id.changequicknotebook_cover_color_picker_text);

        // An out-of-range size at setup schedules the first flag one second later.
        boolean showWarning = false;
        if ((width < 100) || (width > Notebook.widthMax)) {
            showWarning = true;
        }
        if ((height < 100) || (height > Notebook.heightMax)) {
            showWarning = true;
        }
        if (!showWarning) {
            changeTimeStamp = 0L;
        } else { // show warning
            changeTimeStamp = SystemClock.uptimeMillis() + 1000L;
        }
        // check the paper size every second and flag invalid values
        nameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Flags only when no dialog is open, a check is pending and its time has passed.
                // After flagging, the next flag is due 5 seconds later while the size stays
                // invalid. Ticks come every second, so an error appears 1 to 2 seconds after the
                // last edit.
                if ((communicationShown == null) && (changeTimeStamp > 0L) && ((SystemClock.uptimeMillis() - changeTimeStamp) > 0L)) {
                    if ((width < 100) || (width > Notebook.widthMax)) {
                        widthView.setError(getString(R.string.general_notebook_width_invalid_error));
                    }
                    if ((height < 100) || (height > Notebook.heightMax)) {
                        heightView.setError(getString(R.string.general_notebook_height_invalid_error));
                    }
                    changeTimeStamp = SystemClock.uptimeMillis() + 5000L;
                }
                // The loop stops rescheduling once the activity is finishing.
                if (!isFinishing()) {
                    nameView.postDelayed(this, 1000L);
                }
            }
        }, 1000L);
    }

    /**
     * Copies the loaded fields into the views of the current layout: cover preview, paper preview,
     * path, name, size, zoom, pattern buttons, text-layer choice and colour pickers. Setting texts
     * and progress here runs the watchers and listeners, so callers must set the old* snapshot
     * before calling it.
     */
    private void fillDialog()
    {
        // Exactly one cover preview is visible. doNotDraw(false) lets it draw again after onPause
        // or onConfigurationChanged stopped it.
        if(useElaborateIcons) {
            coverView.setVisibility(View.GONE);
            bitmapView.setVisibility(View.VISIBLE);
            bitmapView.setDefaultCoverColor(coverColor);
            bitmapView.doNotDraw(false);
        }
        else {
            coverView.setVisibility(View.VISIBLE);
            bitmapView.setVisibility(View.GONE);
            coverView.setDefaultName(timeStampString(nameVariant));
            coverView.setDefaultCoverColor(coverColor);
            coverView.setDefaultCoverImageBitmap(coverImageBitmap);
            coverView.displayImageAndDoNotDisplayLabel((coverStyle == CoverStyle.ImageWithSkeuomorphicWithoutLabel || coverStyle == CoverStyle.ImageWithoutLabel));
            coverView.displayImageAndDisplaySkeuomorphic((coverStyle == CoverStyle.ImageWithSkeuomorphic || coverStyle == CoverStyle.ImageWithSkeuomorphicWithoutLabel));
            coverView.doNotDraw(false);
        }

        paperView.setPattern(pattern);
        paperView.setImageBitmap(imageBitmap);
        // The preview gets null instead of an empty script.
        paperView.setCustomPaperJavaScript(customPaperJavaScript.isEmpty() ? null : customPaperJavaScript);
        paperView.doNotDraw(false);

        if (path.isEmpty()) {
            String boardsPathString = getString(R.string.general_notebooksboard);
            {
                String pathString = boardsPathString + (EditableTools.isDefaultTypefaceFakeItalic() ? "\u2006" : "");
                SpannableStringBuilder pathSpannable = new SpannableStringBuilder(pathString);
                pathSpannable.setSpan(new StyleSpanSet(Typeface.ITALIC), 0, pathString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pathView.setText(pathSpannable);
            }
        }
        else {
            pathView.setText(path);
        }
        // The widths are 0 until layout, so this retries every 100 ms until all three are
        // measured. The path text then gets the row width minus the label, the change button and a
        // gap of 10, 7.5 or 5 dp; for example 600 − 120 − 80 − 20 = 380 px at density 2.
        pathView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                LinearLayout bar = (LinearLayout) findViewById(R.id.changequicknotebook_path_line);
                TextView pathLabelView = (TextView) findViewById(R.id.changequicknotebook_path_text);
                if(bar.getWidth() > 0 && pathLabelView.getWidth() > 0 && pathChangeView.getWidth() > 0) {
                    switch(dialogSize){
                        case 1:
                            pathView.setMaxWidth(bar.getWidth() - pathLabelView.getWidth() - (int)(7.5f*screenDensityScale) - pathChangeView.getWidth());
                            break;
                        case 2:
                            pathView.setMaxWidth(bar.getWidth() - pathLabelView.getWidth() - (int)(5.0f*screenDensityScale) - pathChangeView.getWidth());
                            break;
                        default:
                            pathView.setMaxWidth(bar.getWidth() - pathLabelView.getWidth() - (int)(10.0f*screenDensityScale) - pathChangeView.getWidth());
                            break;
                    }
                }
                else if(!isFinishing()){ // retry until the layout is measured, unless the activity is finishing
                    pathView.postDelayed(this, 100);
                }
            }
        }, 100);

        nameView.setText(timeStampString(nameVariant));

        // Setting the texts runs the watchers; old* already holds these values during onResume, so
        // no change is recorded.
        widthView.setText(Integer.toString(width));
        widthView.setError(null);
        heightView.setText(Integer.toString(height));
        heightView.setError(null);

        paperZoomOn.setChecked(zoomOn);
        // Running the zoom listener re-derives zoom from this progress.
        paperZoom.setProgress((int)(((zoom-0.25f)/9.75f*195) + 0.5f));

        if(textLayerSettings) {
            textLayerCustomSettingsButton.setChecked(true);
        }
        else {
            textLayerStandardSettingsButton.setChecked(true);
        }

        if (pattern == PaperPattern.Plain || pattern == PaperPattern.Image) {
            paperPatternSize.setEnabled(false);
            paperPatternSizeText.setEnabled(false);

            patternColorPicker.setEnabled(false);
            patternColorPickerText.setEnabled(false);
            patternColorPickerTextRed.setEnabled(false);
            patternColorPickerTextGreen.setEnabled(false);
            patternColorPickerTextBlue.setEnabled(false);

            if(pattern == PaperPattern.Plain) {
                paperPlainButton.setChecked(true);
                paperGroupCheckeredImage.clearCheck();
                paperGroupCustom.clearCheck();
            }
            else {
                paperImageButton.setChecked(true);
                paperGroupPlainRuled.clearCheck();
                paperGroupCustom.clearCheck();
            }
        }
        else {
            paperPatternSize.setEnabled(true);
            paperPatternSizeText.setEnabled(true);

            patternColorPicker.setEnabled(true);
            patternColorPickerText.setEnabled(true);
            patternColorPickerTextRed.setEnabled(true);
            patternColorPickerTextGreen.setEnabled(true);
            patternColorPickerTextBlue.setEnabled(true);

            if(pattern == PaperPattern.Ruled) {
                paperRuledButton.setChecked(true);
                paperGroupCheckeredImage.clearCheck();
                paperGroupCustom.clearCheck();
            }
            else if (pattern == PaperPattern.Checkered) {
                paperCheckeredButton.setChecked(true);
                paperGroupPlainRuled.clearCheck();
                paperGroupCustom.clearCheck();
            }
            else {
                paperCustomButton.setChecked(true);
                paperGroupPlainRuled.clearCheck();
                paperGroupCheckeredImage.clearCheck();
            }
        }
        paperPatternSize.setProgress((int)(scale/1.5f*100 + 0.5f));

        LinearLayout paperColorPickerRGB = (LinearLayout) findViewById(R.id.changequicknotebook_paper_color_picker_rgb);
        LinearLayout patternColorPickerRGB = (LinearLayout) findViewById(R.id.changequicknotebook_pattern_color_picker_rgb);
        LinearLayout coverColorPickerRGB = (LinearLayout) findViewById(R.id.changequicknotebook_cover_color_picker_rgb);
        // Reads the preference, stores it in selectColorsRGB and branches on it in one step.
        if(selectColorsRGB = LectureNotesPrefs.getSelectColorsRGB(this)) {
            paperColorPicker.setVisibility(View.GONE);
            patternColorPicker.setVisibility(View.GONE);
            coverColorPicker.setVisibility(View.GONE);
            paperColorPickerRGB.setVisibility(View.VISIBLE);
            patternColorPickerRGB.setVisibility(View.VISIBLE);
            coverColorPickerRGB.setVisibility(View.VISIBLE);
            paperColorPickerText.setEllipsize(TextUtils.TruncateAt.START);
            patternColorPickerText.setEllipsize(TextUtils.TruncateAt.START);
            coverColorPickerText.setEllipsize(TextUtils.TruncateAt.START);
        }
        else {
            paperColorPicker.setVisibility(View.VISIBLE);
            patternColorPicker.setVisibility(View.VISIBLE);
            coverColorPicker.setVisibility(View.VISIBLE);
            paperColorPickerRGB.setVisibility(View.GONE);
            patternColorPickerRGB.setVisibility(View.GONE);
            coverColorPickerRGB.setVisibility(View.GONE);
            paperColorPickerText.setText(R.string.general_paper_color);
            patternColorPickerText.setText(R.string.general_pattern_color);
            coverColorPickerText.setText(R.string.general_cover_color);
            paperColorPickerText.setEllipsize(TextUtils.TruncateAt.END);
            patternColorPickerText.setEllipsize(TextUtils.TruncateAt.END);
            coverColorPickerText.setEllipsize(TextUtils.TruncateAt.END);
        }
        paperColorPicker.setColor(paperColor);
        patternColorPicker.setColor(patternColor);
        coverColorPicker.setColor(coverColor);

        // Restarts the size check when the loaded size is invalid, and stops it otherwise.
        if(width < 100 || width > Notebook.widthMax ||
           height < 100 || height > Notebook.heightMax) {
            changeTimeStamp = (SystemClock.uptimeMillis()+1000);
        }
        else {
            changeTimeStamp = 0L;
        }
    }

    /**
     * Wires the cancel and confirm items of the custom action bar view and sets the confirm item's
     * state and icon from the current size. It runs after onCreateOptionsMenu installs the custom
     * view, and again from onResume and onConfigurationChanged once customMenuItemsSet is true.
     */
    private void setUpMenu()
    {
        View.OnLongClickListener onLongClickListener = null;

        // Below API 26 there are no tooltips, so a long click shows the item's content description
        // in a snack placed under the item.
        if(Build.VERSION.SDK_INT < 26) {
            onLongClickListener =
                    new View.OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            int[] coords = new int[2];
                            coords[0] = 0;
                            coords[1] = 0;
                            view.getLocationOnScreen(coords);
                            int gravity = Gravity.RIGHT;
                            int x;
                            // The snack sits at the item's bottom edge, less the vertical offset
                            // LectureNotes keeps for snacks; the position is reported back after
                            // showing.
                            int y = coords[1] + view.getHeight() - LectureNotes.getSnackVerticalOffset(ChangeQuickNotebookActivity.this);

                            if(Build.VERSION.SDK_INT >= 24) {
                                DisplayMetrics metrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                                if(chromebookDevice) {
                                    gravity = Gravity.CENTER_HORIZONTAL;
                                    // With CENTER_HORIZONTAL the x offset counts from the screen
                                    // centre, so (itemWidth − screenWidth) / 2 + itemLeft puts the
                                    // snack under the item's centre. With RIGHT gravity, x is the
                                    // distance from the right edge to the item's centre.
                                    x = (view.getWidth() - metrics.widthPixels)/2 + coords[0];
                                }
                                else {
                                    x = metrics.widthPixels - view.getWidth() / 2 - coords[0];
                                }
                            }
                            else {
                                // Below API 24 the width comes from the resource display metrics
                                // instead of the real display size.
                                DisplayMetrics metrics = getResources().getDisplayMetrics();
                                x = metrics.widthPixels - view.getWidth()/2 - coords[0];
                            }

                            Snack snack = Snack.makeText(ChangeQuickNotebookActivity.this, view.getContentDescription(), Snack.Type.Custom);
                            snack.setGravity(gravity | Gravity.TOP, x, y);
                            snack.show();
                            LectureNotes.updateSnackVerticalOffset(ChangeQuickNotebookActivity.this, snack, y);

                            return true;
                        }
                    };
        }

        View.OnHoverListener onHoverListener = null;

        // Hover tooltips are used only below API 26 and only when chromebookDevice is set.
        if(Build.VERSION.SDK_INT < 26 && chromebookDevice) {
            onHoverListener =
                    new View.OnHoverListener() {
                        // Counts hover enter and exit events. A delayed show compares its captured
                        // count with this, so any further mouse movement across the items cancels
                        // a pending snack.
                        private long snackCounter = 0;

                        @Override
                        public boolean onHover(final View view, MotionEvent motionEvent) {
                            // Any mouse enter or exit also cancels a custom snack already showing.
                            if((motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) && motionEvent.getSource() == InputDevice.SOURCE_MOUSE) {
                                ++snackCounter;
                                Snack.cancel(Snack.Type.Custom);
                            }

                            if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER && motionEvent.getSource() == InputDevice.SOURCE_MOUSE) {
                                int[] coords = new int[2];
                                coords[0] = 0;
                                coords[1] = 0;
                                view.getLocationOnScreen(coords);
                                int gravity = Gravity.RIGHT;
                                int x;
                                final int y = coords[1] + view.getHeight() - LectureNotes.getSnackVerticalOffset(ChangeQuickNotebookActivity.this);

                                if(Build.VERSION.SDK_INT >= 24) {
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                                    if(chromebookDevice) {
                                        gravity = Gravity.CENTER_HORIZONTAL;
                                        x = (view.getWidth() - metrics.widthPixels)/2 + coords[0];
                                    }
                                    else {
                                        x = metrics.widthPixels - view.getWidth() / 2 - coords[0];
                                    }
                                }
                                else {
                                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                                    x = metrics.widthPixels - view.getWidth()/2 - coords[0];
                                }

                                ++snackCounter;

                                final Snack snack = Snack.makeText(ChangeQuickNotebookActivity.this, view.getContentDescription(), Snack.Type.Custom);
                                snack.setGravity(gravity | Gravity.TOP, x, y);

                                // If no mouse pointer action happened during
                                // the time specified by the subsequent delay,
                                // i.e. the snackCounter is not
                                // incremented meanwhile, show the snack.
                                view.postDelayed(new Runnable()
                                {
                                    private final Snack actionSnack = snack;
                                    // Captured after the increment, so only a run with no hover
                                    // events since this one shows the snack, 500 ms after the
                                    // pointer entered.
                                    private final long actionSnackCounter = snackCounter;

                                    @Override
                                    public void run()
                                    {
                                        if (actionSnackCounter == snackCounter && actionSnack != null) {
                                            actionSnack.show();
                                            LectureNotes.updateSnackVerticalOffset(ChangeQuickNotebookActivity.this, snack, y);
                                        }
                                    }
                                }, 500);
                            }

                            return true;
                        }
                    };
        }

        // The custom view exists only after onCreateOptionsMenu has set it on the action bar.
        View customMenuView = getActionBar().getCustomView();

        cancelItem = (TextView) customMenuView.findViewById(R.id.changequicknotebook_cancel);
        cancelItem.setOnClickListener(onClickListener);
        // API 26 and above use the content description as a tooltip; older levels use the
        // long-click and hover listeners built above.
        if(Build.VERSION.SDK_INT >= 26) {
            cancelItem.setTooltipText(cancelItem.getContentDescription());
        }
        else {
            if(Build.VERSION.SDK_INT >= 14) {
                cancelItem.setOnLongClickListener(onLongClickListener);
            }
            if(chromebookDevice) {
                cancelItem.setOnHoverListener(onHoverListener);
            }
        }

        changeItem = (TextView) customMenuView.findViewById(R.id.changequicknotebook_change);
        changeItem.setOnClickListener(onClickListener);
        if(Build.VERSION.SDK_INT >= 26) {
            changeItem.setTooltipText(changeItem.getContentDescription());
        }
        else {
            if(Build.VERSION.SDK_INT >= 14) {
                changeItem.setOnLongClickListener(onLongClickListener);
            }
            if(chromebookDevice) {
                changeItem.setOnHoverListener(onHoverListener);
            }
        }

        // Same range rule as the text watchers, applied to the values held now.
        boolean disableChange = (width < 100 || width > Notebook.widthMax || height < 100 || height > Notebook.heightMax);
        changeItem.setEnabled(!disableChange);
        if (Build.VERSION.SDK_INT >= 14) {
            changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(this, disableChange ? (useDarkTheme ? R.drawable.ic_menu_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_search_tagger)), null, null, null);
        }
        else {
            changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(this, disableChange ? (useDarkTheme ? R.drawable.ic_menu_search_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_search_tagger_dark : R.drawable.ic_menu_search_tagger)), null, null, null);
        }
        if(useDarkTheme) {
            if (Build.VERSION.SDK_INT >= 14) {
                cancelItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(this, R.drawable.ic_menu_cancel_dark), null, null, null);
            }
            else {
                cancelItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(this, R.drawable.ic_menu_search_cancel_dark), null, null, null);
            }
        }
        // From now on the watchers and pick handlers update changeItem directly.
        customMenuItemsSet = true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so the layout inflates with it; the
		// assignment also stores the preference in useDarkTheme.
		if (useDarkTheme = LectureNotesPrefs.getUseDarkTheme(this))
			setTheme(R.style.Theme_Holo_Dark_Black);
		// The dialog size picks the layout; onResume restarts the activity if it changes later.
		dialogSize = LectureNotesPrefs.getDialogSize(this);
		try {
			switch (dialogSize) {
			case 1:
				setContentView(R.layout.changequicknotebook_small1layout); break;
			case 2:
				setContentView(R.layout.changequicknotebook_small2layout); break;
			default:
				setContentView(R.layout.changequicknotebook_layout);
			};
		} catch (InflateException exx) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error ex) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (Exception ex) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error exx) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (Error er) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error ex) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Applies the app's orientation preference; unknown values leave the orientation
		// unspecified.
		switch (LectureNotesPrefs.getAppDisplayOrientation(this)) {
		case Portrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
		case Landscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
		case ReversePortrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
		case ReverseLandscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		};
		// The title as inflated is kept so onResume can apply the hide-app-name preference to it
		// each time.
		initialTitle = getTitle().toString();
		setTitle(LectureNotesPrefs.getHideAppName(this) ? initialTitle.replace(appNameToHide, "") : initialTitle);
		locale = LectureNotesPrefs.getLocale(this);
		if (LectureNotesPrefs.getKeepScreenOn(this))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// API 27 and above use setShowWhenLocked; older levels use the window flags.
		if (LectureNotesPrefs.getKeepScreenUnlocked(this))
			if (Build.VERSION.SDK_INT >= 27)
				setShowWhenLocked(true);
			else
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (Build.VERSION.SDK_INT >= 14)
			getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));
		
		// The path and name variant held on entry come from the preferences here; the other old*
		// values are snapshotted in onResume.
		oldPath = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("ChangeQuickNotebook:oldPath", oldPath);
		oldNameVariant = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:oldNameVariant", oldNameVariant);
		
		// These values serve only as fallbacks: onResume reads each preference with the current
		// field as its default, so they apply when a key is missing.
		path                    = "";
		nameVariant             = -1;
		width                   = 1280;
		height                  = 1811;
		zoomOn                  = false;
		zoom                    = 1.0f;
		pattern                 = Notebook.defaultPattern;
		scale                   = 0.5f;
		textLayerSettings       = false;
		textLayerFontFamily     = Notebook.FontFamily.SansSerif;
		textLayerFontStyle      = Notebook.FontStyle.Normal;
		textLayerFontSize       = 100.0f;
		textLayerFontColor      = LectureNotes.getColor(this, R.color.black);
		textLayerLeftMargin     = 0.005f;
		textLayerTopMargin      = 0.005f;
		textLayerRightMargin    = 0.005f;
		textLayerBottomMargin   = 0.005f;
		paperColor              = LectureNotes.getColor(this, R.color.notebook_paper_paper);
		patternColor            = LectureNotes.getColor(this, R.color.notebook_paper_pattern_blue);
		coverColor              = LectureNotes.getColor(this, R.color.notebook_cover_cover_red);
		
		useElaborateIcons = LectureNotesPrefs.getUseElaborateIcons(this);
		screenDensityScale = getResources().getDisplayMetrics().density;
		// Builds the views; onResume fills them after loading the preferences.
		setUpDialog();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismisses an open dialog so it does not stay attached while paused; clearing the field
		// lets the size check run again later.
		if (communicationShown != null) {
			communicationShown.dismiss();
			communicationShown = null;
		}
		// Stops preview drawing and drops the bitmap and script from the views; onResume decodes
		// and sets them again. destroy runs only when the activity is finishing.
		paperView.doNotDraw(true);
		paperView.setImageBitmap(null);
		paperView.setCustomPaperJavaScript(null);
		if (useElaborateIcons) {
			bitmapView.doNotDraw(true);
			if (isFinishing()) {
				bitmapView.destroy();
			}
		}
		else {
			coverView.doNotDraw(true);
			coverView.setDefaultCoverImageBitmap(null);
			if (isFinishing()) {
				coverView.destroy();
			}
		}
		
		// Stores the state under the ChangeQuickNotebook: keys that onResume reads back. The image
		// URIs are not written here; they are stored where they change.
		getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:path", path)
			.putInt("ChangeQuickNotebook:nameVariant", nameVariant)
			.putInt("ChangeQuickNotebook:paperWidth", width)
			.putInt("ChangeQuickNotebook:paperHeight", height)
			.putBoolean("ChangeQuickNotebook:paperZoomOn", zoomOn)
			.putFloat("ChangeQuickNotebook:paperZoom", zoom).commit();
		// Same pattern codes as on confirm.
		switch(pattern) {
		case Plain:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 0).commit(); break;
		case Ruled:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 1).commit(); break;
		case Checkered:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 2).commit(); break;
		case Image:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 98).commit(); break;
		case Custom:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 99).commit(); break;
		};
		getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("ChangeQuickNotebook:paperScale", scale)
			.putBoolean("ChangeQuickNotebook:textLayerSettings", textLayerSettings).commit();
		// Same font family and style codes as on confirm.
		switch (textLayerFontFamily) {
		case SansSerif:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontFamily", 0).commit(); break;
		case Serif:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontFamily", 1).commit(); break;
		case Monospace:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontFamily", 2).commit(); break;
		};
		switch (textLayerFontStyle) {
		case Normal:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontStyle", 0).commit(); break;
		case Italic:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontStyle", 1).commit(); break;
		case Bold:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontStyle", 2).commit(); break;
		case BoldItalic:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontStyle", 3).commit(); break;
		};
		getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("ChangeQuickNotebook:textLayerFontSize", textLayerFontSize)
			.putInt("ChangeQuickNotebook:textLayerFontColor", textLayerFontColor)
			.putFloat("ChangeQuickNotebook:textLayerLeftMargin", textLayerLeftMargin)
			.putFloat("ChangeQuickNotebook:textLayerTopMargin", textLayerTopMargin)
			.putFloat("ChangeQuickNotebook:textLayerRightMargin", textLayerRightMargin)
			.putFloat("ChangeQuickNotebook:textLayerBottomMargin", textLayerBottomMargin)
			.putString("ChangeQuickNotebook:customPaperJavaScript", customPaperJavaScript)
			.putString("ChangeQuickNotebook:oldCustomPaperJavaScript", customPaperJavaScript)
			.putInt("ChangeQuickNotebook:paperColor", paperColor)
			.putInt("ChangeQuickNotebook:patternColor", patternColor)
			.putInt("ChangeQuickNotebook:coverColor", coverColor)
			.putBoolean("ChangeQuickNotebook:changes", changes).commit();
		// Same cover style codes as on confirm.
		switch (coverStyle) {
		case Default:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 0).commit(); break;
		case Unicolor:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 1).commit(); break;
		case DisplayFirstPage:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 2).commit(); break;
		case DisplayFirstPageWithoutLabel:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 3).commit(); break;
		case ImageWithSkeuomorphic:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 96).commit(); break;
		case ImageWithSkeuomorphicWithoutLabel:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 97).commit(); break;
		case Image:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 98).commit(); break;
		case ImageWithoutLabel:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 99).commit();
		};
		
		// Clears any pending size flag; fillDialog restarts it on resume if the size is still
		// invalid.
		changeTimeStamp = 0l;
	}
	
	/**
	 * Handles a configuration change without a restart: it re-inflates the layout for the dialog
	 * size and rebuilds it from the fields, which keep their values.
	 */
	@Override
	public void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);
		// paperView is null when onCreate stopped before setUpDialog.
		if (paperView != null) {
			paperView.doNotDraw(true);
			paperView.setCustomPaperJavaScript(null);
		}
		// Remembers which size field had focus: 1 width, 2 height, -1 neither. Focus goes back to
		// the height only if it had focus, and otherwise to the width.
		int focusedview = -1;
		if (widthView != null && widthView.hasFocus())
			focusedview = 1;
		else if (heightView != null && heightView.hasFocus())
			focusedview = 2;
		try {
			switch (dialogSize) {
			case 1:
				setContentView(R.layout.changequicknotebook_small1layout); break;
			case 2:
				setContentView(R.layout.changequicknotebook_small2layout); break;
			default:
				setContentView(R.layout.changequicknotebook_layout);
			};
		} catch (InflateException exx) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error ex) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (Exception ex) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error exx) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (Error er) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error ex) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setUpDialog();
		fillDialog();
		if (focusedview != 2)
			widthView.requestFocus();
		else
			heightView.requestFocus();
		// The old menu views are still in the action bar, so they are wired and updated again.
		if (customMenuItemsSet)
			setUpMenu();
		// The size help shows screen sizes, so it is closed and rebuilt for the new configuration.
		if (communicationShown != null && paperSizeHelpCommunicationShown) {
			communicationShown.dismiss();
			communicationShown = null;
			paperSizeHelpCommunicationShown = false;
			// Reopens after 500 ms, and only if no other dialog has opened in the meantime.
			paperSizeHelpView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (communicationShown == null)
						new PaperSizeHelpDialog();
				}
			}, 500l);
		}
		if (popupMenuShown != null) {
			try {
				// The reference is kept in popupMenu and put back after dismiss, so the menu is
				// shown again even if dismissing resets the field. If showing fails, the menu is
				// forgotten.
				PopupMenu popupMenu = popupMenuShown;
				popupMenu.dismiss();
				popupMenuShown = popupMenu;
				popupMenu.show();
			} catch (Exception | Error e) { popupMenuShown = null; }
		}
	}

    // ---------------------------------------------------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the dialog size from before, to detect a change made in the settings while this
        // activity was paused.
        int oldDialogSize = dialogSize;
        dialogSize = LectureNotesPrefs.getDialogSize(this);

        // apply the app display orientation preference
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

        setTitle(LectureNotesPrefs.getHideAppName(this)?
                 initialTitle.replace(appNameToHide, ""):
                 initialTitle);

        if (LectureNotesPrefs.getKeepScreenOn(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (LectureNotesPrefs.getKeepScreenUnlocked(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                setShowWhenLocked(true);
            else
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));

        // Read on every resume.
        chromebookDevice = getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("LectureNotes:chromebookDevice", false);

        // stored path is dropped if it no longer is a folder
        path = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("ChangeQuickNotebook:path", path);
        // A stored path that is no longer a folder is dropped.
        if (!path.isEmpty() && !Folder.isFolder(this,path))
            path = "";

        // all the information taken from shared preferences
        nameVariant = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:nameVariant", nameVariant);
        width = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:paperWidth", width);
        height = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:paperHeight", height);
        zoomOn = getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("ChangeQuickNotebook:paperZoomOn", zoomOn);
        zoom = getSharedPreferences("LectureNotes", MODE_PRIVATE).getFloat("ChangeQuickNotebook:paperZoom", zoom);
        // Decodes the pattern code; 0 and any unknown value give Plain.
        switch (getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:paperPattern", 0)) {
        case 1:
            pattern = Notebook.PaperPattern.Ruled;
            break;
        case 2:
            pattern = Notebook.PaperPattern.Checkered;
            break;
        case 98:
            pattern = Notebook.PaperPattern.Image;
            break;
        case 99:
            pattern = Notebook.PaperPattern.Custom;
            break;
        default:
            pattern = Notebook.PaperPattern.Plain;
            break;
        }
        // The scale is read as stored; the pattern-size bar snaps it when fillDialog sets the
        // progress.
        scale = getSharedPreferences("LectureNotes", MODE_PRIVATE).getFloat("ChangeQuickNotebook:paperScale", scale);

        // text layer
        textLayerSettings = getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("ChangeQuickNotebook:textLayerSettings", textLayerSettings);
        switch (getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:textLayerFontFamily", 0)) {
            case 1:
                textLayerFontFamily = Notebook.FontFamily.Serif;
                break;
            case 2:
                textLayerFontFamily = Notebook.FontFamily.Monospace;
                break;
            default:
                textLayerFontFamily = Notebook.FontFamily.SansSerif;
                break;
        }
        switch (getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:textLayerFontStyle", 0)) {
            case 1:
                textLayerFontStyle = Notebook.FontStyle.Italic;
                break;
            case 2:
                textLayerFontStyle = Notebook.FontStyle.Bold;
                break;
            case 3:
                textLayerFontStyle = Notebook.FontStyle.BoldItalic;
                break;
            default:
                textLayerFontStyle = Notebook.FontStyle.Normal;
                break;
        }
        textLayerFontSize = getSharedPreferences("LectureNotes", MODE_PRIVATE).getFloat("ChangeQuickNotebook:textLayerFontSize", textLayerFontSize);
        textLayerFontColor = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:textLayerFontColor", textLayerFontColor);
        textLayerLeftMargin = getSharedPreferences("LectureNotes", MODE_PRIVATE).getFloat("ChangeQuickNotebook:textLayerLeftMargin", textLayerLeftMargin);
        textLayerTopMargin = getSharedPreferences("LectureNotes", MODE_PRIVATE).getFloat("ChangeQuickNotebook:textLayerTopMargin", textLayerTopMargin);
        textLayerRightMargin = getSharedPreferences("LectureNotes", MODE_PRIVATE).getFloat("ChangeQuickNotebook:textLayerRightMargin", textLayerRightMargin);
        textLayerBottomMargin = getSharedPreferences("LectureNotes", MODE_PRIVATE).getFloat("ChangeQuickNotebook:textLayerBottomMargin", textLayerBottomMargin);

        // The image is reset, and then decoded again only for the Image pattern.
        imageBitmap = null;
        imageBitmapUriString = "";
        if (pattern == Notebook.PaperPattern.Image) { // only in case image is not null the pattern should be image

            imageBitmapUriString = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("ChangeQuickNotebook:paperPatternImage", imageBitmapUriString);
            if (!imageBitmapUriString.isEmpty()) {

                // get the image
                Uri uri = Uri.parse(imageBitmapUriString);
                // A mutable, full-size ARGB_8888 bitmap is requested, as at every other decode in
                // this activity.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true; // in order to allow changes
                options.inSampleSize = 1; // image should not be loaded as subsampled
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // the image may have been deleted or access to it may not be possible
                try {
                    InputStream stream = getContentResolver().openInputStream(uri);
                    imageBitmap = BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                } catch (FileNotFoundException e) {
                    Snack.makeText(this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                    imageBitmap = null;
                    NotebooksBoardActivity.checkReadExternalStoragePermission(this);
                } catch (SecurityException e) {
                    Snack.makeText(this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                    imageBitmap = null;
                } catch (OutOfMemoryError e) { // image too large
                    try {
                        Snack.makeText(this, R.string.general_import_image_too_large_problem_toast, Snack.Type.Error).show();
                    } catch (Exception | Error f) {}
                    imageBitmap = null;
                } catch (Exception | Error e) {
                    Snack.makeText(this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                    imageBitmap = null;
                }
            }
            if (imageBitmap == null) { // if unsuccessful, we return to plain pattern
                pattern = Notebook.PaperPattern.Plain;
                imageBitmapUriString = "";
                // Falling back to Plain marks a change, so leaving afterwards asks before
                // discarding.
                changesPrime = true;
            }
        }
        // The script comes from the preferences every time, which lets the script from the
        // JavaScript editor flow back in if one of the keys is rewritten.
        customPaperJavaScript = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("ChangeQuickNotebook:customPaperJavaScript", customPaperJavaScript);
        // The stored old script defaults to the current one, so a missing old key counts as no
        // difference.
        changesPrime |= !customPaperJavaScript.equals(getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("ChangeQuickNotebook:oldCustomPaperJavaScript", customPaperJavaScript));

        paperColor = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:paperColor", paperColor);
        patternColor = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:patternColor", patternColor);
        coverColor = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:coverColor", coverColor);
        // Decodes the cover style code; 0 and any unknown value give Default.
        switch (getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:coverStyle", 0)) {
            case 1: coverStyle = Notebook.CoverStyle.Unicolor; break;
            case 2: coverStyle = Notebook.CoverStyle.DisplayFirstPage; break;
            case 3: coverStyle = Notebook.CoverStyle.DisplayFirstPageWithoutLabel; break;
            case 96: coverStyle = Notebook.CoverStyle.ImageWithSkeuomorphic; break;
            case 97: coverStyle = Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel; break;
            case 98: coverStyle = Notebook.CoverStyle.Image; break;
            case 99: coverStyle = Notebook.CoverStyle.ImageWithoutLabel; break;
            default: coverStyle = Notebook.CoverStyle.Default; break;
        }

        // The cover image is reset, and then decoded again only for the four image styles.
        coverImageBitmap = null;
        coverImageBitmapUriString = "";
        if (coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic || coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel ||
            coverStyle == Notebook.CoverStyle.Image || coverStyle == Notebook.CoverStyle.ImageWithoutLabel) { // only in case it is one of these style the image should not be null

            coverImageBitmapUriString = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString);
            if (!coverImageBitmapUriString.isEmpty()) {

                // get the image
                Uri uri = Uri.parse(coverImageBitmapUriString);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                options.inSampleSize = 1; // image should not be loaded as subsampled
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // the image may have been deleted or access to it may not be possible
                try {
                    InputStream stream = getContentResolver().openInputStream(uri);
                    coverImageBitmap = BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                } catch (FileNotFoundException e) {
                    Snack.makeText(this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                    coverImageBitmap = null;
                    NotebooksBoardActivity.checkReadExternalStoragePermission(this);
                } catch (SecurityException e) {
                    Snack.makeText(this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                    coverImageBitmap = null;
                } catch (OutOfMemoryError e) { // image too large
                    try {
                        Snack.makeText(this, R.string.general_import_image_too_large_problem_toast, Snack.Type.Error).show();
                    } catch (Exception | Error f) {}
                    coverImageBitmap = null;
                } catch (Exception | Error e) {
                    Snack.makeText(this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                    coverImageBitmap = null;
                }
            }
            // Without an image the cover falls back to Default; unlike the pattern image, this
            // does not set changesPrime.
            if (coverImageBitmap == null) { // if unsuccessful, we return to default style
                coverStyle = Notebook.CoverStyle.Default;
                coverImageBitmapUriString = "";
            }
        }

        // memorize the state of the above information so we can compare it later with actual values
        oldWidth = width;
        oldHeight = height;
        oldZoom = zoom;
        oldPattern = pattern;
        oldScale = scale;
        oldTextLayerSettings = textLayerSettings;
        oldTextLayerFontFamily = textLayerFontFamily;
        oldTextLayerFontStyle = textLayerFontStyle;
        oldTextLayerFontSize = textLayerFontSize;
        oldTextLayerFontColor = textLayerFontColor;
        oldTextLayerLeftMargin = textLayerLeftMargin;
        oldTextLayerTopMargin = textLayerTopMargin;
        oldTextLayerRightMargin = textLayerRightMargin;
        oldTextLayerBottomMargin = textLayerBottomMargin;
        oldPaperColor = paperColor;
        oldPatternColor = patternColor;
        oldCoverColor = coverColor;

        // changes comes from the preferences written by onPause and defaults to false;
        // changesPrime adds the image and script changes.
        changes = getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("ChangeQuickNotebook:changes", false);
        changes |= changesPrime;

        // Re-read so a change in the settings switches the cover preview in fillDialog.
        useElaborateIcons = LectureNotesPrefs.getUseElaborateIcons(this);

        // Pushes the loaded values into the views.
        fillDialog();

        if (customMenuItemsSet)
            setUpMenu(); // update the custom menu

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // restart so that a changed dialog size takes effect
        if (dialogSize != oldDialogSize) {
            Intent intent = new Intent(ChangeQuickNotebookActivity.this, ChangeQuickNotebookActivity.class);
            // CLEAR_TOP with this same class replaces this instance with a new one that inflates
            // the layout for the new dialog size; the zero transition hides the swap.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                overridePendingTransition(0, 0);
            } catch (Exception | Error e) {
                Snack.makeText(this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
            }
        }
    }

	/**
	 * Handles the image pickers. It runs before onResume, which reloads everything from the
	 * preferences, so the result is written to the keys onResume reads: the URI under
	 * paperPatternImage or coverImage, and pattern or style code 0 on failure.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// paper pattern image
			case selectImageActivity: {
				if (resultCode == Activity.RESULT_OK) {
					Uri thumbnailUri = null;
					if (data != null) {
						// The returned URI is passed through ContentTools.replaceProblematicUri
						// before use.
						thumbnailUri = ContentTools.replaceProblematicUri(data.getData());
					}
					if (thumbnailUri != null) {
						String imageUriString = thumbnailUri.toString();
						// The picked image is copied into image.png and decoded from the copy; if
						// the copy fails, it is decoded from the picked URI.
						File imageFile = copyBitmapUriToBitmapFile(thumbnailUri, imageBitmapFilename);
						if (imageFile != null) imageUriString = Uri.fromFile(imageFile).toString();
						imageBitmap = null;
						Uri uri = Uri.parse(imageUriString);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inMutable = true;
						options.inSampleSize = 1;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						try {
							InputStream inputStream = getContentResolver().openInputStream(uri);
							imageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
							inputStream.close();
						} catch (FileNotFoundException ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_security_problem_toast,
								Snack.Type.Error
							).show();
							imageBitmap = null;
							NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
						} catch (SecurityException ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_security_problem_toast,
								Snack.Type.Error
							).show();
							imageBitmap = null;
						} catch (OutOfMemoryError ex) {
							try {
								Snack.makeText(
									ChangeQuickNotebookActivity.this,
									R.string.general_import_image_too_large_problem_toast,
									Snack.Type.Error
								).show();
							} catch (Exception ignore) {
							} catch (Error ignore) {}
							imageBitmap = null;
						} catch (Exception | Error ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_general_error_toast,
								Snack.Type.Error
							).show();
							imageBitmap = null;
						}
						// On success the preview shows the image. The stored pattern code stays
						// 98, written by onPause when Image was chosen, so onResume loads this
						// image.
						if (imageBitmap != null) {
							paperView.setImageBitmap(imageBitmap);
							this.imageBitmapUriString = imageUriString;
						} else {
							// A failed decode turns the pattern into Plain, both in the field and
							// in the stored code.
							pattern = Notebook.PaperPattern.Plain;
							this.imageBitmapUriString = "";
							getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
								.edit()
								.putInt("ChangeQuickNotebook:paperPattern", 0)
								.commit();
						}
					} else {
						pattern = Notebook.PaperPattern.Plain;
						this.imageBitmapUriString = "";
						getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
							.edit()
							.putInt("ChangeQuickNotebook:paperPattern", 0)
							.commit();
					}
					getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
						.edit()
						.putString("ChangeQuickNotebook:paperPatternImage", this.imageBitmapUriString)
						.commit();
					// Any completed pick counts as a change through changesPrime.
					changesPrime = true;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// On cancel the stored pattern becomes Plain, so onResume does not try to load
					// an image.
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_cancel_toast).show();
					pattern = Notebook.PaperPattern.Plain;
					getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
						.edit()
						.putInt("ChangeQuickNotebook:paperPattern", 0)
						.commit();
					changesPrime = true;
				}
				break;
			}
			// cover image
			case selectCoverImageActivity: {
				if (resultCode == Activity.RESULT_OK) {
					Uri thumbnailUri = null;
					if (data != null) {
						thumbnailUri = ContentTools.replaceProblematicUri(data.getData());
					}
					if (thumbnailUri != null) {
						String imageUriString = thumbnailUri.toString();
						// The cover image is copied into cover.png and decoded from the copy, or
						// from the picked URI if the copy fails.
						File imageFile = copyBitmapUriToBitmapFile(thumbnailUri, coverImageBitmapFilename);
						if (imageFile != null) imageUriString = Uri.fromFile(imageFile).toString();
						coverImageBitmap = null;
						Uri uri = Uri.parse(imageUriString);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inMutable = true;
						options.inSampleSize = 1;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						try {
							InputStream inputStream = getContentResolver().openInputStream(uri);
							coverImageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
							inputStream.close();
						} catch (FileNotFoundException ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_security_problem_toast,
								Snack.Type.Error
							).show();
							coverImageBitmap = null;
							NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
						} catch (SecurityException ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_security_problem_toast,
								Snack.Type.Error
							).show();
							coverImageBitmap = null;
						} catch (OutOfMemoryError ex) {
							try {
								Snack.makeText(
									ChangeQuickNotebookActivity.this,
									R.string.general_import_image_too_large_problem_toast,
									Snack.Type.Error
								).show();
							} catch (Exception ignore) {
							} catch (Error ignore) {}
							coverImageBitmap = null;
						} catch (Exception | Error ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_general_error_toast,
								Snack.Type.Error
							).show();
							coverImageBitmap = null;
						}
						// On success the classic preview shows the image with flags derived from
						// the style chosen in the cover dialog.
						if (coverImageBitmap != null) {
							coverView.setDefaultCoverImageBitmap(coverImageBitmap);
							coverView.displayImageAndDoNotDisplayLabel(
								coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel ||
								coverStyle == Notebook.CoverStyle.ImageWithoutLabel
							);
							coverView.displayImageAndDisplaySkeuomorphic(
								coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic ||
								coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel
							);
							coverImageBitmapUriString = imageUriString;
						} else {
							// A failed decode turns the cover into Default, both in the field and
							// in the stored code.
							coverStyle = Notebook.CoverStyle.Default;
							coverView.setDefaultCoverImageBitmap(null);
							coverImageBitmapUriString = "";
							getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
								.edit()
								.putInt("ChangeQuickNotebook:coverStyle", 0)
								.commit();
						}
					} else {
						coverStyle = Notebook.CoverStyle.Default;
						coverView.setDefaultCoverImageBitmap(null);
						coverImageBitmapUriString = "";
						getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
							.edit()
							.putInt("ChangeQuickNotebook:coverStyle", 0)
							.commit();
					}
					// The URI is stored at once, because onPause does not write the image keys.
					getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
						.edit()
						.putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString)
						.commit();
					changesPrime = true;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_cancel_toast).show();
					// A cancelled pick turns the cover into Default and marks a change.
					coverStyle = Notebook.CoverStyle.Default;
					getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
						.edit()
						.putInt("ChangeQuickNotebook:coverStyle", 0)
						.commit();
					changesPrime = true;
				}
				break;
			}}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// nameView is null when onCreate stopped before setUpDialog, so no item is handled.
		if (nameView == null) {
			return false;
		}

		switch (item.getItemId()) {
			default: {
				return false;
			}
			case android.R.id.home: {
				// With the app icon enabled, the home button opens the app popup menu if that
				// preference is on, and otherwise shows a snack; with the icon disabled, nothing
				// happens.
				if (!LectureNotesPrefs.getDisableAppIcon(this)) {
					if (LectureNotesPrefs.getUseAppPopupMenu(this)) {
						View v = findViewById(android.R.id.home);
						try {
							// Without a home view, an unattached View laid out from the stored
							// screen offsets serves as the anchor: width offsetX + 1 and height
							// offsetY, or 1 by the action bar height when no offset is stored.
							if (v == null) {
								int actionBarHeight = getActionBar().getHeight();
								int offsetX = getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
									.getInt("NotebookContent:screenOffsetX", -1);
								int offsetY = getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
									.getInt("NotebookContent:screenOffsetY", -1);
								v = new View(ChangeQuickNotebookActivity.this);
								v.layout(0, 0, offsetX == -1 ? 1 : offsetX + 1, offsetY == -1 ? actionBarHeight : offsetY);
							}
							final PopupMenu popupMenu = new PopupMenu(this, v);
							Menu menu = popupMenu.getMenu();
							popupMenu.getMenuInflater().inflate(R.menu.general_apppopupmenu, menu);
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									popupMenuShown = null;
									if (nameView == null) {
										return false;
									}
									switch (item.getItemId()) {
										case R.id.general_apppopup_back: {
											// The popup's back entry asks before discarding
											// changes, like the back key.
											if (changes) {
												discardChangesDialog();
											} else {
												setResult(RESULT_CANCELED);
												finish();
											}
											break;
										}
										case R.id.general_apppopup_notebooksboard: {
											// Clears the stored board folder so the notebooks
											// board opens at its top level.
											getSharedPreferences("LectureNotes",
												Context.MODE_PRIVATE)
												.edit()
												.putString("NotebooksBoard:folder",
													"")
												.commit();
											Intent i = new Intent(ChangeQuickNotebookActivity.this,
												NotebooksBoardActivity.class);
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(i);
											} catch (Exception | Error ex) {
												Snack.makeText(ChangeQuickNotebookActivity.this,
													R.string.general_cannot_start_activity_toast,
													Snack.Type.Error).show();
											}
											break;
										}
										case R.id.general_apppopup_folder1:
										case R.id.general_apppopup_folder2: {
											String storedFolder = getSharedPreferences(
												"LectureNotes", Context.MODE_PRIVATE)
												.getString("NotebooksBoard:folder", "");
											// folder1 goes one level up and folder2 two levels up
											// from the stored folder. For "a/b/c", folder1 stores
											// "a/b" and folder2 stores "a"; a name without a
											// separator goes to the top level.
											int ind1 = storedFolder.lastIndexOf(File.separator);
											String lowerFolder;
											if (ind1 == -1) {
												lowerFolder = "";
											} else {
												lowerFolder = storedFolder.substring(0, ind1);
											}
											if (item.getItemId() == R.id.general_apppopup_folder1) {
												getSharedPreferences("LectureNotes",
													Context.MODE_PRIVATE)
													.edit()
													.putString("NotebooksBoard:folder",
														lowerFolder)
													.commit();
											} else {
												int ind2 = lowerFolder.lastIndexOf(File.separator);
												String evenLowerFolder;
												if (ind2 == -1) {
													evenLowerFolder = "";
												} else {
													evenLowerFolder = lowerFolder.substring(0, ind2);
												}
												getSharedPreferences("LectureNotes",
													Context.MODE_PRIVATE)
													.edit()
													.putString("NotebooksBoard:folder",
														evenLowerFolder)
													.commit();
											}
											Intent i = new Intent(ChangeQuickNotebookActivity.this,
												NotebooksBoardActivity.class);
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(i);
											} catch (Exception | Error ex) {
												Snack.makeText(ChangeQuickNotebookActivity.this,
													R.string.general_cannot_start_activity_toast,
													Snack.Type.Error).show();
											}
											break;
										}
										case R.id.general_apppopup_folder: {
											Intent i = new Intent(ChangeQuickNotebookActivity.this,
												NotebooksBoardActivity.class);
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(i);
											} catch (Exception | Error ex) {
												Snack.makeText(ChangeQuickNotebookActivity.this,
													R.string.general_cannot_start_activity_toast,
													Snack.Type.Error).show();
											}
											break;
										}}
									return true;
								}
							});
							// Labels the entries from the stored folder: for "a/b/c" they read c,
							// b and a. Entries for missing levels are hidden and disabled, and
							// names over 34 characters are cut to 32 plus an ellipsis.
							String storedFolder = getSharedPreferences(
								"LectureNotes", Context.MODE_PRIVATE)
								.getString("NotebooksBoard:folder", "");
							if (!storedFolder.isEmpty()) {
								int ind1 = storedFolder.lastIndexOf(File.separator);
								String folder1;
								if (ind1 == -1) {
									folder1 = storedFolder;
								} else {
									folder1 = storedFolder.substring(ind1 + 1);
								}
								folder1 = folder1.length() > 34 ? folder1.substring(0, 32) + "…" : folder1;
								menu.findItem(R.id.general_apppopup_folder)
									.setTitle(getString(R.string.general_apppopup_folder_label, folder1));
								if (ind1 != -1) {
									folder1 = storedFolder.substring(0, ind1);
									int ind2 = folder1.lastIndexOf(File.separator);
									String folder2;
									if (ind2 == -1) {
										folder2 = folder1;
									} else {
										folder2 = folder1.substring(ind2 + 1);
									}
									folder2 = folder2.length() > 34 ? folder2.substring(0, 32) + "…" : folder2;
									menu.findItem(R.id.general_apppopup_folder1)
										.setTitle(getString(R.string.general_apppopup_folder_label, folder2));
									if (ind2 != -1) {
										folder1 = folder1.substring(0, ind2);
										int ind3 = folder1.lastIndexOf(File.separator);
										String folder3;
										if (ind3 == -1) {
											folder3 = folder1;
										} else {
											folder3 = folder1.substring(ind3 + 1);
										}
										folder3 = folder3.length() > 34 ? folder3.substring(0, 32) + "…" : folder3;
										menu.findItem(R.id.general_apppopup_folder2).setTitle(getString(R.string.general_apppopup_folder_label, folder3));
									} else {
										menu.findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
									}
								} else {
									menu.findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
									menu.findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
								}
							} else {
								menu.findItem(R.id.general_apppopup_folder).setVisible(false).setEnabled(false);
								menu.findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
								menu.findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
							}
							// Only one popup is tracked: an older one is dismissed first, and the
							// dismiss listener clears the field. Below API 14 the popup is not
							// tracked.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								if (popupMenuShown != null) {
									try {
										popupMenuShown.dismiss();
									} catch (Exception ignored) {
									} catch (Error ignored) {}
									popupMenuShown = null;
								}
								popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
									@Override
									public void onDismiss(PopupMenu popupMenu) {
										popupMenuShown = null;
									}
								});
								popupMenuShown = popupMenu;
							}
							popupMenu.show();
						} catch (Exception | Error ex) {}
					} else {
						Snack.makeText(ChangeQuickNotebookActivity.this,
							R.string.general_no_function_assigned_toast).show();
					}
				}
				return true;
			}
			case R.id.general_about: {
				try {
					startActivity(new Intent(ChangeQuickNotebookActivity.this, AboutActivity.class));
				} catch (Exception | Error ex) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
				}
				return true;
			}
			case R.id.general_general_settings: {
				// Clears the stored settings search before opening the settings, choosing the dark
				// or light settings class by theme.
				getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
					.edit()
					.putString("LectureNotesPrefs:searchString", "")
					.putInt("LectureNotesPrefs:searchSelectionStart", 0)
					.putInt("LectureNotesPrefs:searchSelectionEd", 0)
					.commit();
				try {
					startActivity(new Intent(
						ChangeQuickNotebookActivity.this,
						useDarkTheme ? LectureNotesPrefsDark.class : LectureNotesPrefs.class
					));
				} catch (Exception | Error ex) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
				}
				return true;
			}
			case R.id.general_help: {
				// Opens the help at the notebooks board location.
				getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
					.edit()
					.putString("HelpActivity:location", "notebooks_board")
					.commit();
				try {
					startActivity(new Intent(ChangeQuickNotebookActivity.this, HelpActivity.class));
				} catch (Exception | Error ex) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
				}
				return true;
			}}
	}

	/**
	 * Inflates the general menu and installs the custom action bar view by API level (19 and
	 * above, 14 and above, older), then wires its items with setUpMenu. Any failure finishes the
	 * activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		try {
			getMenuInflater().inflate(R.menu.general_menu, menu);
		} catch (InflateException ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			setResult(RESULT_CANCELED);
			finish();
			return false;
		} catch (Exception ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			setResult(RESULT_CANCELED);
			finish();
			return false;
		} catch (Error ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			setResult(RESULT_CANCELED);
			finish();
			return false;
		}

		try {
			ActionBar actionBar = getActionBar();
			if (Build.VERSION.SDK_INT >= 19) {
				actionBar.setCustomView(R.layout.changequicknotebookmenu_layout);
			} else if (Build.VERSION.SDK_INT >= 14) {
				actionBar.setCustomView(R.layout.changequicknotebookmenu_icsjblayout);
			} else {
				actionBar.setCustomView(R.layout.changequicknotebookmenu_hclayout);
			}
			actionBar.setDisplayShowCustomEnabled(true);
		} catch (InflateException ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			finish();
			return false;
		} catch (Exception ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			finish();
			return false;
		} catch (Error ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			finish();
			return false;
		}

		setUpMenu();

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before setup no key is handled.
		if (nameView == null) {
			return false;
		}
		// Consumes the back key on press so the default back handling does not run; onKeyUp acts
		// on it.
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (nameView == null) {
			return false;
		}
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Back asks before discarding when changes is set, and otherwise cancels at once.
		if (changes) {
			discardChangesDialog();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}
	
	/**
	 * Dialog offering five line spacings. For each one it computes the pattern scale that gives
	 * that spacing on a PDF export of the current page, and applies the chosen entry as Checkered
	 * (the first) or Ruled (the others).
	 */
	private class PaperPatternHelpDialog {
		
		/**
		 * Line spacings in millimetres, in the order of the five message strings built below.
		 */
		private final float[] distance = {5.f, 10.f, 6.35f, 7.1f, 8.7f};
		/**
		 * Scales computed in the constructor, one for each spacing.
		 */
		private final float[] paperScale = {0.f, 0.f, 0.f, 0.f, 0.f};
		
		private final int paperWidth;
		private final int paperHeight;
		private final float scalingX;
		private final float scalingY;
		
		public PaperPatternHelpDialog() {
			// An invalid size is replaced by 1280 by 1811 for the computation.
			if (width>=100 && width<=Notebook.widthMax &&
					height>=100 && height<=Notebook.heightMax) {
				paperWidth = width;
				paperHeight = height; }
			else {
				paperWidth = 1280;
				paperHeight = 1811; }
			
			final int[] paperFormatsPDF;
			// The candidate PDF formats follow the export preference; any other value uses the
			// automatic list.
			switch (LectureNotesPrefs.getExportPDFPaperFormat(ChangeQuickNotebookActivity.this)) {
				case A4:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFA4; break;
				case USLetter:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFUSLetter; break;
				case A3:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFA3; break;
				case USLedger:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFUSLedger; break;
				default:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFAutomatic; break; }
			// Margins are subtracted from each format to get the printable area.
			final float paperSizePDFHoriz =
					LectureNotesPrefs.getExportPDFLeftMargin(ChangeQuickNotebookActivity.this) +
					LectureNotesPrefs.getExportPDFRightMargin(ChangeQuickNotebookActivity.this);
			final float paperSizePDFVert =
					LectureNotesPrefs.getExportPDFTopMargin(ChangeQuickNotebookActivity.this) +
					LectureNotesPrefs.getExportPDFBottomMargin(ChangeQuickNotebookActivity.this);
			final float paperRatio = (float)paperWidth/paperHeight;
			// pick the PDF paper format whose aspect ratio is closest to the page's
			int paperPDFFormat = 0;
			// Squared difference between the page ratio and each format's printable ratio; the
			// smallest difference wins, and ties keep the earlier format.
			float paperScaleDiff = (paperRatio -
						(NotebookExportPDFActivity.paperWidthPDF[paperFormatsPDF[paperPDFFormat]] - paperSizePDFHoriz) /
						(NotebookExportPDFActivity.paperHeightPDF[paperFormatsPDF[paperPDFFormat]] - paperSizePDFVert));
			paperScaleDiff = paperScaleDiff*paperScaleDiff;
			for (int i=1; i<paperFormatsPDF.length; i++) {
				float paperScaleDiffI = (paperRatio -
						(NotebookExportPDFActivity.paperWidthPDF[paperFormatsPDF[i]] - paperSizePDFHoriz) /
						(NotebookExportPDFActivity.paperHeightPDF[paperFormatsPDF[i]] - paperSizePDFVert));
				paperScaleDiffI = paperScaleDiffI*paperScaleDiffI;
				if (paperScaleDiffI < paperScaleDiff) {
					paperScaleDiff = paperScaleDiffI;
					paperPDFFormat = i; }}
			// Printable page width in points: the full printable width, or less when the page is
			// relatively taller, so that the page fits. scalingY is the matching height.
			this.scalingX = Math.min(
					NotebookExportPDFActivity.paperWidthPDF[paperFormatsPDF[paperPDFFormat]] - paperSizePDFHoriz,
					(NotebookExportPDFActivity.paperHeightPDF[paperFormatsPDF[paperPDFFormat]] - paperSizePDFVert) *
					paperRatio);
			this.scalingY = scalingX / paperRatio;
			for (int i=0; i<distance.length; i++) {
				// Page height in mm (points / 72 × 25.4) over the spacing gives the line count,
				// and the pixel height over that gives the spacing in pixels, less width / 150.
				// For example, 1811 px over 254 mm at 5 mm gives 35.65 − 8.53 = 27.1, then / 51.2
				// ≈ 0.53.
				final float px = (float)paperHeight/(scalingY/72.f*25.4f/distance[i])-(float)paperWidth/(300.f/2.f);
				paperScale[i]=px/((float)paperWidth/25.f); }
			
			final int[] paperPatterns = {
					R.string.paperpatternhelp_message_5mm,
					R.string.paperpatternhelp_message_10mm,
					R.string.paperpatternhelp_message_narrow_ruled,
					R.string.paperpatternhelp_message_medium_ruled,
					R.string.paperpatternhelp_message_wide_ruled };
			// Padding is 2 dp times the dialog size fraction, in whole pixels.
			final int padding = (int)(2.f*screenDensityScale*LectureNotes.dialogSizeFraction[dialogSize]);
			TextView[] views = new TextView[5];
			for (int i=0; i<5; i++) {
				views[i] = new TextView(ChangeQuickNotebookActivity.this);
				SpannableString s = new SpannableString(
						ChangeQuickNotebookActivity.this.getString(paperPatterns[i]));
				// Hanging indent: lines after the first are indented by four paddings.
				s.setSpan(new LeadingMarginSpan.Standard(0, 4*padding),
						0, s.length(),
						0);
				views[i].setText(s);
				views[i].setTextSize(
						LectureNotes.textSize[dialogSize]);
				views[i].setPadding(2*padding, padding, 2*padding, padding); }
			final TextView message1 = new TextView(ChangeQuickNotebookActivity.this);
			message1.setText(EditableTools.formatParagraphs(
					ChangeQuickNotebookActivity.this.getString(
							R.string.paperpatternhelp_message1,
							ChangeQuickNotebookActivity.this.getString(
									NotebookExportPDFActivity.paperNamePDF[paperFormatsPDF[paperPDFFormat]]))));
			message1.setTextSize(
					LectureNotes.textSize[dialogSize]);
			message1.setTag("TAG_TEXTVIEW_LONG_TEXT");
			final TextView message2 = new TextView(ChangeQuickNotebookActivity.this);
			message2.setText(EditableTools.formatParagraphs(
					ChangeQuickNotebookActivity.this.getString(
							R.string.paperpatternhelp_message2)));
			message2.setTextSize(
					LectureNotes.textSize[dialogSize]);
			message2.setTag("TAG_TEXTVIEW_LONG_TEXT");
			final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The list sits inside a ScrollView between two texts, so an ExpandedListView is used.
			final ListView list = new ExpandedListView(ChangeQuickNotebookActivity.this);
			list.setLayoutParams(layoutParams);
			list.setPadding(0, padding, 0, padding);
			list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			list.setAdapter(new ViewAdapter(ChangeQuickNotebookActivity.this, views));
			LinearLayout layout = new LinearLayout(ChangeQuickNotebookActivity.this);
			layout.setLayoutParams(layoutParams);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(message1);
			layout.addView(list);
			layout.addView(message2);
			ScrollView scroll = new ScrollView(ChangeQuickNotebookActivity.this);
			scroll.setLayoutParams(layoutParams);
			scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			scroll.addView(layout);
			Communication.Builder builder = new Communication.Builder(
					ChangeQuickNotebookActivity.this);
			builder.setCancelable(true).setNegativeButton(R.string.general_cancel,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					communicationShown = null; }})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							communicationShown = null; }});
			final Communication communication = builder.create();
			communication.setTitle(R.string.paperpatternhelp_title);
			communication.setView(scroll);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
					communication.dismiss();
					communicationShown = null;
					// The position is clamped to the five entries.
					final int i = Math.min(Math.max(position, 0), paperPatterns.length-1);
					if (i==0) {
						// setProgress runs the pattern-size listener, which sets scale and updates
						// the preview; for example a scale of 0.53 becomes progress 35 and scale
						// 0.525.
						paperPatternSize.setProgress(
								(int)(paperScale[0]/1.5f*100.f+0.5f));
						// The first entry is a grid, so it selects Checkered; the others select
						// Ruled.
						pattern = Notebook.PaperPattern.Checkered;
						paperCheckeredButton.setChecked(true);
						paperView.setPattern(pattern);
						paperPatternSize.setEnabled(true);
						paperPatternSizeText.setEnabled(true);
						patternColorPicker.setEnabled(true);
						patternColorPickerText.setEnabled(true);
						patternColorPickerTextRed.setEnabled(true);
						patternColorPickerTextGreen.setEnabled(true);
						patternColorPickerTextBlue.setEnabled(true);
						paperGroupPlainRuled.clearCheck();
						paperGroupCustom.clearCheck();
						// Sets changes only when the chosen pattern differs from oldPattern.
						changes |= pattern!=oldPattern; }
					else {
						paperPatternSize.setProgress(
								(int)(paperScale[i]/1.5f*100.f+0.5f));
						pattern = Notebook.PaperPattern.Ruled;
						paperRuledButton.setChecked(true);
						paperView.setPattern(pattern);
						paperPatternSize.setEnabled(true);
						paperPatternSizeText.setEnabled(true);
						patternColorPicker.setEnabled(true);
						patternColorPickerText.setEnabled(true);
						patternColorPickerTextRed.setEnabled(true);
						patternColorPickerTextGreen.setEnabled(true);
						patternColorPickerTextBlue.setEnabled(true);
						paperGroupCheckeredImage.clearCheck();
						paperGroupCustom.clearCheck();
						changes |= pattern!=oldPattern; }}});
			communicationShown = communication;
			communication.show(); }}

    // Dialog listing the page sizes that fit into a notebook; picking one
    // fills the width and height fields.
    private class PaperSizeHelpDialog
    {
        /**
         * Page sizes in pixels for each format and orientation, computed in the constructor from
         * the screen width and the PDF printable ratios.
         */
        private int widthA4Portrait;
        private int widthA4Landscape;
        private int heightA4Portrait;
        private int heightA4Landscape;
        private int widthUSLetterPortrait;
        private int widthUSLetterLandscape;
        private int heightUSLetterPortrait;
        private int heightUSLetterLandscape;
        private int widthA3Portrait;
        private int widthA3Landscape;
        private int heightA3Portrait;
        private int heightA3Landscape;
        private int widthUSLedgerPortrait;
        private int widthUSLedgerLandscape;
        private int heightUSLedgerPortrait;
        private int heightUSLedgerLandscape;
        /**
         * Screen width and height; heightNative leaves out the action bar.
         */
        private final int widthNative;
        private final int heightNative;
        private final int heightNativePrime;

        public PaperSizeHelpDialog()
        {
            final int orientation
                    = getResources().getConfiguration().orientation;

            // API 24 and above use the real display size; older levels use the decor view's
            // current size.
            if(Build.VERSION.SDK_INT >= 24) // Android 7.0 (Nougat)
            {
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay()
                        .getRealMetrics(displayMetrics);
                widthNative = displayMetrics.widthPixels;
                heightNativePrime = displayMetrics.heightPixels;
            }
            else
            {
                final View contentArea = getWindow().getDecorView();
                widthNative = contentArea.getWidth();
                heightNativePrime = contentArea.getHeight();
            }
            // heightNative subtracts the action bar, while heightNativePrime keeps the full
            // height.
            heightNative = heightNativePrime - getActionBar().getHeight();

            final float pdfPageMarginWidth
                    = LectureNotesPrefs.getExportPDFLeftMargin(
                            ChangeQuickNotebookActivity.this)
                    + LectureNotesPrefs.getExportPDFRightMargin(
                            ChangeQuickNotebookActivity.this);
            final float pdfPageMarginHeight
                    = LectureNotesPrefs.getExportPDFTopMargin(
                            ChangeQuickNotebookActivity.this)
                    + LectureNotesPrefs.getExportPDFBottomMargin(
                            ChangeQuickNotebookActivity.this);

            // First, try fitting the predefined paper sizes to the native size.
            widthA4Portrait = widthNative;
            // Halves the width until it fits, keeping it even; for example 2562 halves to 1281,
            // which is odd and drops to 1280.
            while(widthA4Portrait > Notebook.widthMax)
            {
                widthA4Portrait /= 2;
                if((widthA4Portrait & 1) != 0) --widthA4Portrait;
            }
            widthA4Landscape = widthA4Portrait;
            widthUSLetterPortrait = widthA4Portrait;
            widthUSLetterLandscape = widthA4Portrait;
            widthA3Portrait = widthA4Portrait;
            widthA3Landscape = widthA4Portrait;
            widthUSLedgerPortrait = widthA4Portrait;
            widthUSLedgerLandscape = widthA4Portrait;
            // Height from width by the printable ratio, rounded. For example, a 595 by 842 point
            // printable area with width 1280 gives 1280 × 842 / 595 + 0.5, which is 1811.
            heightA4Portrait = (int)(widthA4Portrait
                    * (NotebookExportPDFActivity.paperHeightPDF[0]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[0]
                    - pdfPageMarginWidth) + 0.5F);
            // While the height is too large, the width is halved again, made even, and the height
            // recomputed.
            while(heightA4Portrait > Notebook.heightMax)
            {
                widthA4Portrait /= 2;
                if((widthA4Portrait & 1) != 0) --widthA4Portrait;

                heightA4Portrait = (int) (widthA4Portrait
                        * (NotebookExportPDFActivity.paperHeightPDF[0]
                        - pdfPageMarginHeight)
                        / (NotebookExportPDFActivity.paperWidthPDF[0]
                        - pdfPageMarginWidth) + 0.5F);
            }
            // The other formats repeat the same fit, each starting from the screen-fitted width
            // and using its own index into the PDF size tables.
            heightA4Landscape = (int)(widthA4Landscape
                    * (NotebookExportPDFActivity.paperHeightPDF[1]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[1]
                    - pdfPageMarginWidth) + 0.5F);
            while(heightA4Landscape > Notebook.heightMax)
            {
                widthA4Landscape /= 2;
                if((widthA4Landscape & 1) != 0) --widthA4Landscape;

                heightA4Landscape = (int) (widthA4Landscape
                        * (NotebookExportPDFActivity.paperHeightPDF[1]
                        - pdfPageMarginHeight)
                        / (NotebookExportPDFActivity.paperWidthPDF[1]
                        - pdfPageMarginWidth) + 0.5F);
            }
            heightUSLetterPortrait = (int)(widthUSLetterPortrait
                    * (NotebookExportPDFActivity.paperHeightPDF[2]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[2]
                    - pdfPageMarginWidth) + 0.5F);
            while(heightUSLetterPortrait > Notebook.heightMax)
            {
                widthUSLetterPortrait /= 2;
                if((widthUSLetterPortrait & 1) != 0) --widthUSLetterPortrait;

                heightUSLetterPortrait = (int) (widthUSLetterPortrait
                        * (NotebookExportPDFActivity.paperHeightPDF[2]
                        - pdfPageMarginHeight)
                        / (NotebookExportPDFActivity.paperWidthPDF[2]
                        - pdfPageMarginWidth) + 0.5F);
            }
            heightUSLetterLandscape = (int)(widthUSLetterLandscape
                    * (NotebookExportPDFActivity.paperHeightPDF[3]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[3]
                    - pdfPageMarginWidth) + 0.5F);
            while(heightUSLetterLandscape > Notebook.heightMax)
            {
                widthUSLetterLandscape /= 2;
                if((widthUSLetterLandscape & 1) != 0) --widthUSLetterLandscape;

                heightUSLetterLandscape = (int) (widthUSLetterLandscape
                        * (NotebookExportPDFActivity.paperHeightPDF[3]
                        - pdfPageMarginHeight)
                        / (NotebookExportPDFActivity.paperWidthPDF[3]
                        - pdfPageMarginWidth) + 0.5F);
            }
            heightA3Portrait = (int)(widthA3Portrait
                    * (NotebookExportPDFActivity.paperHeightPDF[4]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[4]
                    - pdfPageMarginWidth) + 0.5F);
            while(heightA3Portrait > Notebook.heightMax)
            {
                widthA3Portrait /= 2;
                if((widthA3Portrait & 1) != 0) --widthA3Portrait;

                heightA3Portrait = (int) (widthA3Portrait
                        * (NotebookExportPDFActivity.paperHeightPDF[4]
                        - pdfPageMarginHeight)
                        / (NotebookExportPDFActivity.paperWidthPDF[4]
                        - pdfPageMarginWidth) + 0.5F);
            }
            heightA3Landscape = (int)(widthA3Landscape
                    * (NotebookExportPDFActivity.paperHeightPDF[5]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[5]
                    - pdfPageMarginWidth) + 0.5F);
            while(heightA3Landscape > Notebook.heightMax)
            {
                widthA3Landscape /= 2;
                if((widthA3Landscape & 1) != 0) --widthA3Landscape;

                heightA3Landscape = (int) (widthA3Landscape
                        * (NotebookExportPDFActivity.paperHeightPDF[5]
                        - pdfPageMarginHeight)
                        / (NotebookExportPDFActivity.paperWidthPDF[5]
                        - pdfPageMarginWidth) + 0.5F);
            }
            heightUSLedgerPortrait = (int)(widthUSLedgerPortrait
                    * (NotebookExportPDFActivity.paperHeightPDF[6]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[6]
                    - pdfPageMarginWidth) + 0.5F);
            while(heightUSLedgerPortrait > Notebook.heightMax)
            {
                widthUSLedgerPortrait /= 2;
                if((widthUSLedgerPortrait & 1) != 0) --widthUSLedgerPortrait;

                heightUSLedgerPortrait = (int) (widthUSLedgerPortrait
                        * (NotebookExportPDFActivity.paperHeightPDF[6]
                        - pdfPageMarginHeight)
                        / (NotebookExportPDFActivity.paperWidthPDF[6]
                        - pdfPageMarginWidth) + 0.5F);
            }
            heightUSLedgerLandscape = (int)(widthUSLedgerLandscape
                    * (NotebookExportPDFActivity.paperHeightPDF[7]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[7]
                    - pdfPageMarginWidth) + 0.5F);
            while(heightUSLedgerLandscape > Notebook.heightMax)
            {
                widthUSLedgerLandscape /= 2;
                if((widthUSLedgerLandscape & 1) != 0) --widthUSLedgerLandscape;

                heightUSLedgerLandscape = (int) (widthUSLedgerLandscape
                        * (NotebookExportPDFActivity.paperHeightPDF[7]
                        - pdfPageMarginHeight)
                        / (NotebookExportPDFActivity.paperWidthPDF[7]
                        - pdfPageMarginWidth) + 0.5F);
            }

            // Entry order: the eight formats from index 0 to 7, then native size and full native
            // height. The switch in the click handler uses the same indexes.
            final int paperSizes[] = {
                R.string.papersizehelp_message_a4_portrait
                , R.string.papersizehelp_message_a4_landscape
                , R.string.papersizehelp_message_usletter_portrait
                , R.string.papersizehelp_message_usletter_landscape
                , R.string.papersizehelp_message_a3_portrait
                , R.string.papersizehelp_message_a3_landscape
                , R.string.papersizehelp_message_usledger_portrait
                , R.string.papersizehelp_message_usledger_landscape
                , R.string.papersizehelp_message_native
                , R.string.papersizehelp_message_nativeprime};
            // The list is cut from the end. 2 hides both native entries when the native size
            // exceeds the limits. 1 hides only the full-height entry when it is over the height
            // limit, equals heightNative, or the device matches one manufacturer and model prefix.
            final int ignorePaperSizes;
            if(widthNative <= Notebook.widthMax
                    && heightNative <= Notebook.heightMax)
            {
                if(heightNativePrime > Notebook.heightMax
                        || heightNativePrime == heightNative
                        || (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)
                        .equals("amazon")
                        && Build.MODEL.toLowerCase(Locale.ENGLISH)
                        .startsWith("kf")))
                    ignorePaperSizes = 1; // skip native prime
                else
                    ignorePaperSizes = 0;
            }
            else
                ignorePaperSizes = 2; // skip both natives

            final int padding
                    = (int) (2 * LectureNotes.dialogSizeFraction[dialogSize]
                    * screenDensityScale);

            // The last ignorePaperSizes strings are dropped, so list positions still match the
            // switch indexes below.
            final TextView[] textViews
                    = new TextView[paperSizes.length - ignorePaperSizes];
            for(int i = 0; i < textViews.length; ++i)
            {
                textViews[i] = new TextView(ChangeQuickNotebookActivity.this);
                // Each string's bracketed placeholders are replaced with the computed sizes.
                final String text = getString(paperSizes[i])
                        .replace("[WIDTHA4PORTRAIT]",
                                Integer.toString(widthA4Portrait))
                        .replace("[HEIGHTA4PORTRAIT]",
                                Integer.toString(heightA4Portrait))
                        .replace("[WIDTHA4LANDSCAPE]",
                                Integer.toString(widthA4Landscape))
                        .replace("[HEIGHTA4LANDSCAPE]",
                                Integer.toString(heightA4Landscape))
                        .replace("[WIDTHUSLETTERPORTRAIT]",
                                Integer.toString(widthUSLetterPortrait))
                        .replace("[HEIGHTUSLETTERPORTRAIT]",
                                Integer.toString(heightUSLetterPortrait))
                        .replace("[WIDTHUSLETTERLANDSCAPE]",
                                Integer.toString(widthUSLetterLandscape))
                        .replace("[HEIGHTUSLETTERLANDSCAPE]",
                                Integer.toString(heightUSLetterLandscape))
                        .replace("[WIDTHA3PORTRAIT]",
                                Integer.toString(widthA3Portrait))
                        .replace("[HEIGHTA3PORTRAIT]",
                                Integer.toString(heightA3Portrait))
                        .replace("[WIDTHA3LANDSCAPE]",
                                Integer.toString(widthA3Landscape))
                        .replace("[HEIGHTA3LANDSCAPE]",
                                Integer.toString(heightA3Landscape))
                        .replace("[WIDTHUSLEDGERPORTRAIT]",
                                Integer.toString(widthUSLedgerPortrait))
                        .replace("[HEIGHTUSLEDGERPORTRAIT]",
                                Integer.toString(heightUSLedgerPortrait))
                        .replace("[WIDTHUSLEDGERLANDSCAPE]",
                                Integer.toString(widthUSLedgerLandscape))
                        .replace("[HEIGHTUSLEDGERLANDSCAPE]",
                                Integer.toString(heightUSLedgerLandscape))
                        .replace("[WIDTHNATIVE]",
                                Integer.toString(widthNative))
                        .replace("[HEIGHTNATIVE]",
                                Integer.toString(heightNative))
                        .replace("[HEIGHTNATIVEPRIME]",
                                Integer.toString(heightNativePrime));
                final SpannableString spannableString
                        = new SpannableString(text);
                spannableString.setSpan(
                        new LeadingMarginSpan.Standard(0, 4 * padding),
                        0, spannableString.length(), 0);
                textViews[i].setText(spannableString);
                textViews[i].setTextSize(
                        LectureNotes.textSize[dialogSize]);
                textViews[i].setPadding(2 * padding, padding,
                        2 * padding, padding);
            }

            final TextView headerTextView
                    = new TextView(ChangeQuickNotebookActivity.this);
            String infoText
                    = getString(R.string.papersizehelp_message1) + "\n";
            // The header adds portrait, landscape or square text by orientation, with the full
            // screen size filled in.
            switch(orientation)
            {
            case Configuration.ORIENTATION_PORTRAIT:
                infoText += getString(R.string.papersizehelp_message1_portrait);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                infoText += getString(R.string.papersizehelp_message1_landscape);
                break;
            default:
                infoText += getString(R.string.papersizehelp_message1_square);
                break;
            }
            infoText = infoText
                    .replace("[WIDTH]",
                            Integer.toString(widthNative))
                    .replace("[HEIGHT]",
                            Integer.toString(heightNativePrime));
            headerTextView.setText(
                    EditableTools.formatParagraphs(infoText));
            headerTextView.setTextSize(LectureNotes.textSize[dialogSize]);
            headerTextView.setTag("TAG_TEXTVIEW_LONG_TEXT");
            final TextView footerTextView
                    = new TextView(ChangeQuickNotebookActivity.this);
            footerTextView.setText(EditableTools.formatParagraphs(
                    getString(R.string.papersizehelp_message2)));
            footerTextView.setTextSize(LectureNotes.textSize[dialogSize]);
            footerTextView.setTag("TAG_TEXTVIEW_LONG_TEXT");
            final ViewGroup.LayoutParams listViewLayoutParams
                    = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            final ListView listView
                    = new ExpandedListView(
                            ChangeQuickNotebookActivity.this);
            listView.setLayoutParams(listViewLayoutParams);
            listView.setPadding(0, padding, 0, padding);
            listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            listView.setAdapter(new ViewAdapter(
                    ChangeQuickNotebookActivity.this, textViews));
            final LinearLayout verticalLayout
                    = new LinearLayout(ChangeQuickNotebookActivity.this);
            verticalLayout.setLayoutParams(listViewLayoutParams);
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            verticalLayout.addView(headerTextView);
            verticalLayout.addView(listView);
            verticalLayout.addView(footerTextView);
            final ScrollView verticalScrollView
                    = new ScrollView(ChangeQuickNotebookActivity.this);
            verticalScrollView.setLayoutParams(listViewLayoutParams);
            verticalScrollView.setOverScrollMode(
                    View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            verticalScrollView.addView(verticalLayout);

            final Communication.Builder builder
                    = new Communication.Builder(
                    ChangeQuickNotebookActivity.this);
            builder.setCancelable(true)
                    .setNegativeButton(R.string.general_cancel
                    , new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog
                                , int which)
                        {
                            communicationShown = null;
                            paperSizeHelpCommunicationShown = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            communicationShown = null;
                            paperSizeHelpCommunicationShown = false;
                        }
                    });
            final Communication communication = builder.create();
            communication.setTitle(R.string.papersizehelp_title);
            communication.setView(verticalScrollView);

            listView.setOnItemClickListener(new
                    AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> parent
                        , final View view, final int position, final long id)
                {
                    communication.dismiss();
                    communicationShown = null;
                    paperSizeHelpCommunicationShown = false;

                    // Clamped to the entries shown, so a hidden native entry cannot be chosen.
                    final int paperSizeIndex = Math.min(Math.max(0, position)
                            , paperSizes.length - 1 - ignorePaperSizes);
                    final String paperWidth;
                    final String paperHeight;
                    switch(paperSizeIndex)
                    {
                    case 0:
                        paperWidth = Integer.toString(widthA4Portrait);
                        paperHeight = Integer.toString(heightA4Portrait);
                        break;
                    case 1:
                        paperWidth = Integer.toString(widthA4Landscape);
                        paperHeight = Integer.toString(heightA4Landscape);
                        break;
                    case 2:
                        paperWidth = Integer.toString(widthUSLetterPortrait);
                        paperHeight = Integer.toString(heightUSLetterPortrait);
                        break;
                    case 3:
                        paperWidth = Integer.toString(widthUSLetterLandscape);
                        paperHeight = Integer.toString(heightUSLetterLandscape);
                        break;
                    case 4:
                        paperWidth = Integer.toString(widthA3Portrait);
                        paperHeight = Integer.toString(heightA3Portrait);
                        break;
                    case 5:
                        paperWidth = Integer.toString(widthA3Landscape);
                        paperHeight = Integer.toString(heightA3Landscape);
                        break;
                    case 6:
                        paperWidth = Integer.toString(widthUSLedgerPortrait);
                        paperHeight = Integer.toString(heightUSLedgerPortrait);
                        break;
                    case 7:
                        paperWidth = Integer.toString(widthUSLedgerLandscape);
                        paperHeight = Integer.toString(heightUSLedgerLandscape);
                        break;
                    case 8:
                        paperWidth = Integer.toString(widthNative);
                        paperHeight = Integer.toString(heightNative);
                        break;
                    case 9:
                        paperWidth = Integer.toString(widthNative);
                        paperHeight = Integer.toString(heightNativePrime);
                        break;
                    default:
                        paperWidth = "";
                        paperHeight = "";
                    }
                    // Setting the texts runs the watchers, which parse the new size and restart or
                    // stop the size check.
                    widthView.setText(paperWidth);
                    widthView.setSelection(paperWidth.length());
                    widthView.setError(null);
                    heightView.setText(paperHeight);
                    heightView.setSelection(paperHeight.length());
                    heightView.setError(null);
                }
            });

            // Marks the size help as open so onConfigurationChanged can reopen it.
            paperSizeHelpCommunicationShown = true;
            communicationShown = communication;
            communication.show();
        }
    }

}
