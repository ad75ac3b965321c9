package com.cydario.lecturenotes;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Edits the settings used for quick notebooks. Every value is reloaded from the "LectureNotes"
 * shared preferences on each resume, and the old* fields hold a snapshot so later edits can be
 * compared against it.
 */
public class ChangeQuickNotebookActivity extends Activity {

    /**
     * Used as the base for the window title on every resume, so it must not be null by then.
     */
    private String initialTitle = null;

    /**
     * Dialog size from the preferences as of the last resume. A change between resumes triggers a
     * restart.
     */
    private int dialogSize = 0;

    private boolean useElaborateIcons = false; // whether elaborate icons are used

    private boolean chromebookDevice = false; // determines whether the device on which LectureNotes is being used is a Chromebook device or not

    private String path = ""; // folder of the quick notebook, empty by default

    private int nameVariant = -1; // remembers a user-selected variant of notebook's name

    private int width = 1280; // width value that has just been set
    private int height = 1811; // height value that has just been set
    private boolean zoomOn = false; // flag whether zoom is set on or not
    private float zoom = 1.0F; // zoom value that has just been set
    private Notebook.PaperPattern pattern = Notebook.defaultPattern; // pattern value that has just been set
    private float scale = 0.5F; // scale value that has just been set

    private boolean textLayerSettings = false; // flag that shows if the text layer settings are on
    private Notebook.FontFamily textLayerFontFamily = Notebook.FontFamily.SansSerif; // font family for the text layer, default Sans Serif
    private Notebook.FontStyle textLayerFontStyle = Notebook.FontStyle.Normal; // font style for the text layer, default Normal
    private float textLayerFontSize = 100.0F; // font size for the text layer, default 100%
    private int textLayerFontColor = 0; // color for the text layer
    private float textLayerLeftMargin = 0.005F; // left margin for the text layer
    private float textLayerTopMargin = 0.005F; // top margin for the text layer
    private float textLayerRightMargin = 0.005F; // right margin for the text layer
    private float textLayerBottomMargin = 0.005F; // bottom margin for the text layer

    private String imageBitmapUriString = ""; // string representation of Uri for the imported image used as pattern, empty by default

    private Bitmap imageBitmap = null; // imported image used as pattern, null by default

    private String customPaperJavaScript = ""; // custom paper JavaScript code, empty by default

    private int oldWidth = 1280; // old width value of the notebook
    private int oldHeight = 1811; // old height value of the notebook
    private float oldZoom = 1.0F; // old zoom value of the notebook
    private Notebook.PaperPattern oldPattern = Notebook.defaultPattern; // old pattern value of the notebook
    private float oldScale = 0.5F; // old scale value of the notebook

    private boolean oldTextLayerSettings = false; // old flag that shows if the text layer settings are on
    private Notebook.FontFamily oldTextLayerFontFamily = Notebook.FontFamily.SansSerif; // old font family for the text layer, default Sans Serif
    private Notebook.FontStyle oldTextLayerFontStyle = Notebook.FontStyle.Normal; // old font style for the text layer, default Normal
    private float oldTextLayerFontSize = 100.0F; // old font size for the text layer, default 100%
    private int oldTextLayerFontColor = 0; // old color for the text layer
    private float oldTextLayerLeftMargin = 0.005F; // old left margin for the text layer
    private float oldTextLayerTopMargin = 0.005F; // old top margin for the text layer
    private float oldTextLayerRightMargin = 0.005F; // old right margin for the text layer
    private float oldTextLayerBottomMargin = 0.005F; // old bottom margin for the text layer

    private int oldPaperColor = 0; // old paper color
    private int oldPatternColor = 0; // old pattern color
    private int oldCoverColor = 0; // old cover color

    private boolean changes = false; // flag that there have been any changes

    /**
     * Nothing in this class resets it to false, so once set it stays set for the life of this
     * instance.
     */
    private boolean changesPrime = false; // flag that there have been any changes to custom JavaScript and/or image

    private int paperColor = 0; // paper color
    private int patternColor = 0; // pattern color
    private int coverColor = 0; // cover color

    private Notebook.CoverStyle coverStyle = Notebook.CoverStyle.Default; // current cover style

    private String coverImageBitmapUriString = ""; // cover image Uri string, may be empty

    private Bitmap coverImageBitmap = null; // cover image, may be null

    /**
     * Tells onResume whether the menu already exists and needs updating.
     */
    private boolean customMenuItemsSet = false;

    // ---------------------------------------------------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // The previous size is captured before reloading, so the restart at the end can detect a
        // change in the preference.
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

        // initialTitle must be set before the first resume, because replace on a null title would
        // throw.
        setTitle(LectureNotesPrefs.getHideAppName(this)?
                 initialTitle.replace("LectureNotes \u2014 ", ""):
                 initialTitle);

        // The keep-screen-on and lock-screen flags are only ever added here, never cleared, so
        // turning a preference off does not undo them in this window.
        if (LectureNotesPrefs.getKeepScreenOn(this))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (LectureNotesPrefs.getKeepScreenUnlocked(this)) {
            // setShowWhenLocked exists from API 27 on. Older releases get the equivalent window
            // flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                setShowWhenLocked(true);
            else
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // Action bar home button control is used from API 14 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));

        chromebookDevice = getSharedPreferences("LectureNotes", 0).getBoolean("LectureNotes:chromebookDevice", false);

        // stored path is dropped if it no longer is a folder
        path = getSharedPreferences("LectureNotes", 0).getString("ChangeQuickNotebook:path", path);
        // A stored folder that no longer exists is dropped, so the quick notebook goes back to the
        // default empty path.
        if (!path.isEmpty() && !Folder.isFolder(this,path))
            path = "";

        // all the information taken from shared preferences
        nameVariant = getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:nameVariant", nameVariant);
        width = getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:paperWidth", width);
        height = getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:paperHeight", height);
        zoomOn = getSharedPreferences("LectureNotes", 0).getBoolean("ChangeQuickNotebook:paperZoomOn", zoomOn);
        zoom = getSharedPreferences("LectureNotes", 0).getFloat("ChangeQuickNotebook:paperZoom", zoom);
        // Stored codes are 1 Ruled, 2 Checkered, 98 Image and 99 Custom. Any other value,
        // including a missing key, gives Plain.
        switch (getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:paperPattern", 0)) {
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
        scale = getSharedPreferences("LectureNotes", 0).getFloat("ChangeQuickNotebook:paperScale", scale);

        // text layer
        textLayerSettings = getSharedPreferences("LectureNotes", 0).getBoolean("ChangeQuickNotebook:textLayerSettings", textLayerSettings);
        // Codes are 1 Serif and 2 Monospace. Anything else gives SansSerif.
        switch (getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:textLayerFontFamily", 0)) {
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
        // Codes are 1 Italic, 2 Bold and 3 BoldItalic. Anything else gives Normal.
        switch (getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:textLayerFontStyle", 0)) {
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
        textLayerFontSize = getSharedPreferences("LectureNotes", 0).getFloat("ChangeQuickNotebook:textLayerFontSize", textLayerFontSize);
        textLayerFontColor = getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:textLayerFontColor", textLayerFontColor);
        textLayerLeftMargin = getSharedPreferences("LectureNotes", 0).getFloat("ChangeQuickNotebook:textLayerLeftMargin", textLayerLeftMargin);
        textLayerTopMargin = getSharedPreferences("LectureNotes", 0).getFloat("ChangeQuickNotebook:textLayerTopMargin", textLayerTopMargin);
        textLayerRightMargin = getSharedPreferences("LectureNotes", 0).getFloat("ChangeQuickNotebook:textLayerRightMargin", textLayerRightMargin);
        textLayerBottomMargin = getSharedPreferences("LectureNotes", 0).getFloat("ChangeQuickNotebook:textLayerBottomMargin", textLayerBottomMargin);

        // Both fields are cleared first, so a bitmap from an earlier resume never survives when
        // the pattern is no longer Image.
        imageBitmap = null;
        imageBitmapUriString = "";
        if (pattern == Notebook.PaperPattern.Image) { // only in case image is not null the pattern should be image

            imageBitmapUriString = getSharedPreferences("LectureNotes", 0).getString("ChangeQuickNotebook:paperPatternImage", imageBitmapUriString);
            if (!imageBitmapUriString.isEmpty()) {

                // get the image
                Uri uri = Uri.parse(imageBitmapUriString);
                // The image is decoded mutable, at full resolution and as ARGB_8888, so a large
                // image can exhaust memory.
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
                    // A missing file may mean read permission was lost, so this case also asks for
                    // the storage permission again.
                    NotebooksBoardActivity.checkReadExternalStoragePermission(this);
                } catch (SecurityException e) {
                    Snack.makeText(this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                    imageBitmap = null;
                } catch (OutOfMemoryError e) { // image too large
                    // Showing the message can itself fail while memory is exhausted, so that
                    // failure is swallowed and the image is still dropped.
                    try {
                        Snack.makeText(this, R.string.general_import_image_too_large_problem_toast, Snack.Type.Error).show();
                    } catch (Exception | Error f) {}
                    imageBitmap = null;
                } catch (Exception | Error e) {
                    Snack.makeText(this, R.string.general_import_general_error_toast, Snack.Type.Error).show();
                    imageBitmap = null;
                }
            }
            // This also covers an empty stored URI. The pattern falls back to Plain and
            // changesPrime is set, because the shown settings now differ from the stored ones.
            if (imageBitmap == null) { // if unsuccessful, we return to plain pattern
                pattern = Notebook.PaperPattern.Plain;
                imageBitmapUriString = "";
                changesPrime = true;
            }
        }
        customPaperJavaScript = getSharedPreferences("LectureNotes", 0).getString("ChangeQuickNotebook:customPaperJavaScript", customPaperJavaScript);
        // If no old copy of the script is stored, the default equals the current script and no
        // change is flagged.
        changesPrime |= !customPaperJavaScript.equals(getSharedPreferences("LectureNotes", 0).getString("ChangeQuickNotebook:oldCustomPaperJavaScript", customPaperJavaScript));

        paperColor = getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:paperColor", paperColor);
        patternColor = getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:patternColor", patternColor);
        coverColor = getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:coverColor", coverColor);
        // Codes are 1 Unicolor, 2 and 3 first-page styles, and 96 to 99 image styles. Anything
        // else gives Default.
        switch (getSharedPreferences("LectureNotes", 0).getInt("ChangeQuickNotebook:coverStyle", 0)) {
            case 1: coverStyle = Notebook.CoverStyle.Unicolor; break;
            case 2: coverStyle = Notebook.CoverStyle.DisplayFirstPage; break;
            case 3: coverStyle = Notebook.CoverStyle.DisplayFirstPageWithoutLabel; break;
            case 96: coverStyle = Notebook.CoverStyle.ImageWithSkeuomorphic; break;
            case 97: coverStyle = Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel; break;
            case 98: coverStyle = Notebook.CoverStyle.Image; break;
            case 99: coverStyle = Notebook.CoverStyle.ImageWithoutLabel; break;
            default: coverStyle = Notebook.CoverStyle.Default; break;
        }

        // Both fields are cleared first, so a stale cover image is not kept for a style without an
        // image.
        coverImageBitmap = null;
        coverImageBitmapUriString = "";
        // An image is loaded only for the four image-based cover styles.
        if (coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic || coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel ||
            coverStyle == Notebook.CoverStyle.Image || coverStyle == Notebook.CoverStyle.ImageWithoutLabel) { // only in case it is one of these style the image should not be null

            coverImageBitmapUriString = getSharedPreferences("LectureNotes", 0).getString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString);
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
            // Unlike the paper pattern fallback, falling back to the default cover style does not
            // set changesPrime.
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

        // The stored flag is OR-ed with changesPrime, so changes detected during loading can only
        // add to it, never clear it.
        changes = getSharedPreferences("LectureNotes", 0).getBoolean("ChangeQuickNotebook:changes", false);
        changes |= changesPrime;

        useElaborateIcons = LectureNotesPrefs.getUseElaborateIcons(this);

        // The dialog is filled after every field and snapshot above is final.
        fillDialog();

        // The menu is rebuilt only once it has already been created, so it can pick up the
        // reloaded icon preference.
        if (customMenuItemsSet)
            setUpMenu(); // update the custom menu

        // Keeps the soft keyboard hidden whenever the activity comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // restart so that a changed dialog size takes effect
        if (dialogSize != oldDialogSize) {
            Intent intent = new Intent(ChangeQuickNotebookActivity.this, ChangeQuickNotebookActivity.class);
            // CLEAR_TOP replaces this instance instead of stacking a second copy, and the zero
            // transition hides the swap.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                overridePendingTransition(0, 0);
            } catch (Exception | Error e) {
                Snack.makeText(this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
            }
        }
    }
}
