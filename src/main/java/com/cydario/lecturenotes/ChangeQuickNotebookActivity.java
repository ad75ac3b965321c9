package com.cydario.lecturenotes;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Locale;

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
  private static final String appNameToHide = appName + " \u2014 ";

  /**
   * Distinct request codes, so a returned result can be matched to the picker that was started for
   * the paper image or for the cover image.
   */
  private static final int selectImageActivity = 0;
  private static final int selectCoverImageActivity = 1;

  /**
   * These two names must stay in step with the patterns in blockedFilenames.
   */
  private static final String imageBitmapFilename = "image.png";
  private static final String coverImageBitmapFilename = "cover.png";

  /**
   * Anchored regular expressions with escaped dots, so only the exact names "image.png" and
   * "cover.png" match, and names such as "myimage.png" or "image_png" do not.
   */
  public static final String[] blockedFilenames = new String[] {
      "^image\\.png$",
      "^cover\\.png$"
  };

  /**
   * The zoom seek bar maps progress 0..zoomSteps linearly onto zoomMin..zoomMax. That gives a step
   * of (10.0 - 0.25) / 195 = 0.05, so each tick is 5 %, and progress 15 gives exactly 1.0.
   */
  private static final float zoomMin = 0.25F;
  private static final float zoomMax = 10.0F;
  private static final int zoomSteps = 195;

  /**
   * The pattern scale runs from 0 at progress 0 to scaleMax at progress scaleSteps, so each tick
   * is 1.5 / 100 = 0.015.
   */
  private static final float scaleMax = 1.5F;
  private static final int scaleSteps = 100;

  private String initialTitle = null;


  //////////////////////////////////////////////////////////////////
  //
  // API keys for the intent:
  //
  //////////////////////////////////////////////////////////////////

  // Input extra keys:
  public static final String PATH                   = "ChangeQuickNotebook:path";
  public static final String OLD_PATH               = "ChangeQuickNotebook:oldPath";

  public static final String COVER_STYLE            = "ChangeQuickNotebook:coverStyle";
  public static final String COVER_IMAGE            = "ChangeQuickNotebook:coverImage";
  public static final String COVER_COLOR            = "ChangeQuickNotebook:coverColor";

  public static final String NAME_VARIANT           = "ChangeQuickNotebook:nameVariant";
  public static final String OLD_NAME_VARIANT       = "ChangeQuickNotebook:oldNameVariant";

  public static final String PAPER_WIDTH            = "ChangeQuickNotebook:paperWidth";
  public static final String PAPER_HEIGHT           = "ChangeQuickNotebook:paperHeight";
  public static final String PAPER_ZOOM_ON          = "ChangeQuickNotebook:paperZoomOn";
  public static final String PAPER_ZOOM             = "ChangeQuickNotebook:paperZoom";
  public static final String PAPER_COLOR            = "ChangeQuickNotebook:paperColor";
  public static final String PAPER_PATTERN          = "ChangeQuickNotebook:paperPattern";
  public static final String PAPER_PATTERN_IMAGE    = "ChangeQuickNotebook:paperPatternImage";
  public static final String PATTERN_COLOR          = "ChangeQuickNotebook:patternColor";
  public static final String PAPER_SCALE            = "ChangeQuickNotebook:paperScale";

  public static final String TEXT_LAYER_SETTINGS   = "ChangeQuickNotebook:textLayerSettings";

  public static final String TEXT_LAYER_FONT_FAMILY = "ChangeQuickNotebook:textLayerFontFamily";
  public static final String TEXT_LAYER_FONT_STYLE  = "ChangeQuickNotebook:textLayerFontStyle";
  public static final String TEXT_LAYER_FONT_SIZE   = "ChangeQuickNotebook:textLayerFontSize";
  public static final String TEXT_LAYER_FONT_COLOR  = "ChangeQuickNotebook:textLayerFontColor";
  public static final String TEXT_LAYER_LEFT_MARGIN   = "ChangeQuickNotebook:textLayerLeftMargin";
  public static final String TEXT_LAYER_TOP_MARGIN    = "ChangeQuickNotebook:textLayerTopMargin";
  public static final String TEXT_LAYER_RIGHT_MARGIN  = "ChangeQuickNotebook:textLayerRightMargin";
  public static final String TEXT_LAYER_BOTTOM_MARGIN = "ChangeQuickNotebook:textLayerBottomMargin";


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

  private boolean useDarkTheme = false;

  /**
   * A value of 0 until it is set.
   */
  private int dialogSize = 0;

  private boolean useElaborateIcons = false;

  private Locale locale = Locale.ENGLISH;

  private boolean chromebookDevice = false;

  private boolean selectColorsRGB = false;


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store the current state:
  //
  //////////////////////////////////////////////////////////////////

  private String path = "";
  private String oldPath = "";


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store the notebook attributes:
  //
  //////////////////////////////////////////////////////////////////

  private int nameVariant = -1;
  private int oldNameVariant = -1;

  private float screenDensityScale = 1;
  /**
   * Dithering and bilinear filtering, for smoother results when bitmaps are drawn scaled.
   */
  private final Paint bitmapFilterDither = new Paint(Paint.DITHER_FLAG |
                                                     Paint.FILTER_BITMAP_FLAG);

  private Notebook.FontFamily fontFamily = Notebook.FontFamily.SansSerif;
  private Notebook.FontStyle fontStyle = Notebook.FontStyle.Normal;
  private float fontSize = 100.0F;
  private int fontColor = 0;
  /**
   * Margins are fractions of the page, so 0.005 is half a percent on each side.
   */
  private float leftMarginFraction = 0.005F;
  private float topMarginFraction = 0.005F;
  private float rightMarginFraction = 0.005F;
  private float bottomMarginFraction = 0.005F;
  private int width = 1280;
  private int height = 1811;
  private boolean zoomOn = false;
  private float zoom = 1.0F;
  private Notebook.PaperPattern pattern = Notebook.defaultPattern;
  /**
   * The default 0.5 is not on the seek bar grid. The nearest position, progress 33, gives 0.495,
   * which stays inside the 0.0135 change tolerance.
   */
  private float scale = 0.5F;

  private boolean textLayerSettings = false;

  private Notebook.FontFamily textLayerFontFamily =
                            Notebook.FontFamily.SansSerif;
  private Notebook.FontStyle textLayerFontStyle =
                            Notebook.FontStyle.Normal;
  private float textLayerFontSize = 100.0F;
  private int textLayerFontColor = 0;
  private float textLayerLeftMargin = 0.005F;
  private float textLayerTopMargin = 0.005F;
  private float textLayerRightMargin = 0.005F;
  private float textLayerBottomMargin = 0.005F;

  private String imageBitmapUriString = "";
  private Bitmap imageBitmap = null;

  private String customPaperJavaScript = "";


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store information about changes of the notebook attributes:
  //
  //////////////////////////////////////////////////////////////////

  private long changeTimeStamp = 0;

  /**
   * The old* values hold the attributes as first received. Each listener compares the current
   * value with its old one to decide what to pass on. Their defaults equal the defaults of the
   * current values.
   */
  private int oldWidth = 1280;
  private int oldHeight = 1811;
  private float oldZoom = 1.0F;
  private Notebook.PaperPattern oldPattern = Notebook.defaultPattern;
  private float oldScale = 0.5F;

  private boolean oldTextLayerSettings = false;

  private Notebook.FontFamily oldTextLayerFontFamily =
                                Notebook.FontFamily.SansSerif;
  private Notebook.FontStyle oldTextLayerFontStyle =
                                Notebook.FontStyle.Normal;
  private float oldTextLayerFontSize = 100.0F;
  private int oldTextLayerFontColor = 0;
  private float oldTextLayerLeftMargin = 0.005F;
  private float oldTextLayerTopMargin = 0.005F;
  private float oldTextLayerRightMargin = 0.005F;
  private float oldTextLayerBottomMargin =
                    0.005F;

  private int oldPaperColor = 0;
  private int oldPatternColor = 0;
  private int oldCoverColor = 0;

  private boolean changes = false;
  private boolean changesPrime = false;


  //////////////////////////////////////////////////////////////////
  //
  // Variables to store the view attributes:
  //
  //////////////////////////////////////////////////////////////////

  private int paperColor = 0;
  private int patternColor = 0;
  private int coverColor = 0;

  private Notebook.CoverStyle coverStyle = Notebook.CoverStyle.Default;

  private String coverImageBitmapUriString = "";
  private Bitmap coverImageBitmap = null;


  //////////////////////////////////////////////////////////////////
  //
  // Variables for the elements in the layout:
  //
  //////////////////////////////////////////////////////////////////

  private NotebookCoverView coverView = null;
  private BitmapCoverWithNameView bitmapView = null;

  private PaperView paperView = null;


  //////////////////////////////////////////////////////////////////
  //
  // Variables for the GUI:
  //
  //////////////////////////////////////////////////////////////////

  // Elements in the tab cover layout:

  private TextView pathChangeView = null;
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

  private CheckBox replaceImage = null;

  // Elements in the tab paper layout:

  private EditText widthView = null;
  private EditText heightView = null;
  private TextView paperSizeHelpView = null;
  private TextView paperSizeExchangeView = null;

  private CheckBox paperZoomOn = null;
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
  private TextView changeItem = null;

  // Elements in the tab font layout:

  private boolean customMenuItemsSet = false;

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

  private Communication communicationShown = null;
  private boolean paperSizeHelpCommunicationShown = false;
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
      // This runs on every edit, including edits that leave the field empty or half typed.
      public void afterTextChanged(Editable s) {
        EditableTools.removeSpans(s);

        try {
          String value = s.toString();
          // Empty text, text that cannot be parsed and numbers too large for an int all become 0.
          // A width of 0 is below the lower bound of 100, so the Change item is disabled instead
          // of an error being raised.
          width = value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
          width = 0;
        } catch (Exception ignored) {
          width = 0;
        } catch (Error ignored) {
          width = 0;
        }

        // The height is tested here too, because an earlier height edit may still be out of range
        // while the width is valid.
        boolean outsideSizeRange =
                    width < 100 ||
                    width > Notebook.widthMax ||
                    height < 100 ||
                    height > Notebook.heightMax;

        // changeItem is null until the custom menu items exist, and the watcher can fire before
        // that happens.
        if (customMenuItemsSet) {
          changeItem.setEnabled(!outsideSizeRange);

          // From API level 14 on, a different set of icons is used for the dark theme. In both
          // branches the disabled icon goes with the disabled item.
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

        // While either size is out of range, this holds a moment one second ahead on the uptime
        // clock. It is reset to 0 as soon as both sizes are valid again.
        changeTimeStamp =
          (outsideSizeRange) ? SystemClock.uptimeMillis() + 1000 : 0;

        // 1 is passed only when the parsed width differs from the width first received. A width of
        // 0 from empty input counts as a difference.
        ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
          (width != oldWidth) ? 1 : 0 );
      }
    };

  private final TextWatcher heightViewTextWatcher = new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {}
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {}
      // This mirrors the width watcher, with the roles of width and height swapped.
      public void afterTextChanged(Editable s) {
        EditableTools.removeSpans(s);

        try {
          String value = s.toString();
          // Empty, unparsable or overflowing input becomes 0, which is out of range, so the Change
          // item is disabled.
          height = value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
          height = 0;
        } catch (Exception ignored) {
          height = 0;
        } catch (Error ignored) {
          height = 0;
        }

        // The width is tested too, so a single invalid field is enough to keep the Change item
        // disabled.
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

        // As for the width, the stamp is one second ahead while out of range and 0 once the size
        // is valid.
        changeTimeStamp =
          (outsideSizeRange) ? SystemClock.uptimeMillis() + 1000 : 0;

        // Only the height is compared here. A width difference is reported from the width watcher.
        ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
          (height != oldHeight) ? 1 : 0 );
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
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        // A linear scaling of zoom between zoomMin and zoomMax:

        float c = zoomMax - zoomMin;
        // For example, progress 0 gives 0.25, progress 15 gives 1.0 and progress 195 gives 10.0.
        zoom = zoomMin + (float) progress * c / zoomSteps;
        // The zoom is shown as a whole percentage, formatted with the activity's locale, so 1.0 is
        // shown as "100%".
        paperZoomValue.setText(String.format(locale, "%.0f%%", zoom * 100));

        // The tolerance of 0.045 is just under one tick of 0.05. A move of a single tick counts as
        // a difference, while float rounding on the way back to the starting position does not.
        ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
          (Math.abs(zoom - oldZoom) > 0.044999998F) ? 1 : 0 );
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
        // For example, progress 33 gives 0.495 and progress 100 gives 1.5.
        scale = scaleMax * (float) progress / scaleSteps;
        // The preview is updated on every tick, not only when tracking stops.
        paperView.setScale(scale);

        // The tolerance of 0.0135 is just under one tick of 0.015. The nearest grid position to a
        // value that is off the grid, such as the default 0.5, therefore still counts as
        // unchanged.
        ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
          (Math.abs(scale - oldScale) > 0.013499999F) ? 1 : 0 );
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
        // The colour is applied to the preview while the picker is still moving, not only once a
        // colour is confirmed.
        paperColor = color;
        paperView.setPaperColor(paperColor);

        // The text showing the colour value is refreshed only in RGB selection mode.
        if (selectColorsRGB) {
          paperColorPickerText.setText(
            getString(R.string.general_paper_color_value,
                      ColorTools.getRGBString(paperColor)));
        }

        // The new colour is compared with the paper colour first received, not with the previous
        // pick. Picking the original colour again therefore passes 0.
        ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
          (color != oldPaperColor) ? 1 : 0 );
      }
    };

  private final ColorPickerView.OnInstantlyColorChangedListener patternColorChangedListener = new ColorPickerView.OnInstantlyColorChangedListener() {
      @Override
      public void colorChanged(int color)
      {
        // The pattern colour goes straight into the paper preview as it changes.
        patternColor = color;
        paperView.setPatternColor(patternColor);

        if (selectColorsRGB) {
          patternColorPickerText.setText(
            getString(R.string.general_pattern_color_value,
                      ColorTools.getRGBString(patternColor)));
        }

        // The comparison is with the original pattern colour, so returning to it passes 0.
        ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
          (color != oldPatternColor) ? 1 : 0 );
      }
    };

  private final ColorPickerView.OnInstantlyColorChangedListener coverColorChangedListener = new ColorPickerView.OnInstantlyColorChangedListener() {
      @Override
      public void colorChanged(int color)
      {
        // Only the cover view that matches useElaborateIcons receives the colour.
        coverColor = color;
        if (useElaborateIcons)
          bitmapView.setDefaultCoverColor(coverColor);
        else
          coverView.setDefaultCoverColor(coverColor);

        if (selectColorsRGB) {
          coverColorPickerText.setText(
            getString(R.string.general_cover_color_value,
                      ColorTools.getRGBString(coverColor)));
        }

        // The comparison is with the original cover colour, so returning to it passes 0.
        ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
          (color != oldCoverColor) ? 1 : 0 );
      }
    };

}
