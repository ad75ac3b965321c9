package com.cydario.lecturenotes;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydario.lecturenotes.Notebook.CoverStyle;
import com.cydario.lecturenotes.Notebook.PaperPattern;

/**
 * Activity for editing a quick notebook's paper, cover and size settings; the fields hold the
 * values being edited and fillDialog shows them.
 */
public class ChangeQuickNotebookActivity extends Activity
{

    private boolean useDarkTheme = false;
    private int dialogSize = 0;
    private boolean useElaborateIcons = false;

    private boolean chromebookDevice = false;
    private boolean selectColorsRGB = false;

    private String path = "";
    private int nameVariant = -1;
    private float screenDensityScale = 1.0f;
    private int width = 1280;
    private int height = 1811;
    private boolean zoomOn = false;
    private float zoom = 1.0f;
    private PaperPattern pattern = Notebook.defaultPattern;
    private float scale = 0.5f;
    private boolean textLayerSettings = false;
    private Bitmap imageBitmap = null;
    private String customPaperJavaScript = "";
    private long changeTimeStamp = 0L;
    private int paperColor = 0;
    private int patternColor = 0;
    private int coverColor = 0;
    private CoverStyle coverStyle = CoverStyle.Default;
    private Bitmap coverImageBitmap = null;

    private NotebookCoverView coverView = null;
    private BitmapCoverWithNameView bitmapView = null;
    private PaperView paperView = null;
    private TextView pathChangeView = null;
    private TextView pathView = null;
    private TextView nameView = null;
    private EditText widthView = null;
    private EditText heightView = null;
    private CheckBox paperZoomOn = null;
    private SeekBar paperZoom = null;
    private SeekBar paperPatternSize = null;
    private TextView paperPatternSizeText = null;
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
    private TextView cancelItem = null;
    private TextView changeItem = null;

    private boolean customMenuItemsSet = false;

    /**
     * Copies the edited fields into the dialog views, and must run after all view fields are
     * bound; also re-reads the RGB preference and sets changeTimeStamp from the size bounds.
     */
    private void fillDialog()
    {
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
            // The label is hidden for both WithoutLabel styles, and the skeuomorphic look is used
            // for both Skeuomorphic styles; ImageWithSkeuomorphicWithoutLabel sets both flags.
            coverView.displayImageAndDoNotDisplayLabel((coverStyle == CoverStyle.ImageWithSkeuomorphicWithoutLabel || coverStyle == CoverStyle.ImageWithoutLabel));
            coverView.displayImageAndDisplaySkeuomorphic((coverStyle == CoverStyle.ImageWithSkeuomorphic || coverStyle == CoverStyle.ImageWithSkeuomorphicWithoutLabel));
            coverView.doNotDraw(false);
        }

        paperView.setPattern(pattern);
        paperView.setImageBitmap(imageBitmap);
        // An empty script is passed on as null.
        paperView.setCustomPaperJavaScript(customPaperJavaScript.isEmpty() ? null : customPaperJavaScript);
        paperView.doNotDraw(false);

        if (path.isEmpty()) {
            String boardsPathString = getString(R.string.general_notebooksboard);
            {
                // The six-per-em space is added only when the typeface slants by faking italic,
                // giving the slanted last glyph room after it.
                String pathString = boardsPathString + (EditableTools.isDefaultTypefaceFakeItalic() ? "\u2006" : "");
                SpannableStringBuilder pathSpannable = new SpannableStringBuilder(pathString);
                pathSpannable.setSpan(new StyleSpanSet(Typeface.ITALIC), 0, pathString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pathView.setText(pathSpannable);
            }
        }
        else {
            pathView.setText(path);
        }
        pathView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                LinearLayout bar = (LinearLayout) findViewById(R.id.changequicknotebook_path_line);
                TextView droidSansMonoLabelView = (TextView) findViewById(R.id.changequicknotebook_path_text);
                // The max width is applied only once the bar, the label and the change view all
                // have a measured width; until then a width of 0 would produce a wrong result.
                if(bar.getWidth() > 0 && droidSansMonoLabelView.getWidth() > 0 && pathChangeView.getWidth() > 0) {
                    switch(dialogSize){
                        case 1:
                            // Path width = bar minus label minus change view minus a margin in dp
                            // scaled by density: 7.5 dp for size 1, 5 dp for size 2, 10 dp
                            // otherwise; at density 2 the default margin is 20 px.
                            pathView.setMaxWidth(bar.getWidth() - droidSansMonoLabelView.getWidth() - (int)(7.5f*screenDensityScale) - pathChangeView.getWidth());
                            break;
                        case 2:
                            pathView.setMaxWidth(bar.getWidth() - droidSansMonoLabelView.getWidth() - (int)(5.0f*screenDensityScale) - pathChangeView.getWidth());
                            break;
                        default:
                            pathView.setMaxWidth(bar.getWidth() - droidSansMonoLabelView.getWidth() - (int)(10.0f*screenDensityScale) - pathChangeView.getWidth());
                            break;
                    }
                }
                else if(!isFinishing()){ // retry until the layout is measured, unless the activity is finishing
                    // Re-posts this same runnable every 100 ms until the layout is measured.
                    pathView.postDelayed((Runnable)this, 100);
                }
            }
        }, 100);

        nameView.setText(timeStampString(nameVariant));

        widthView.setText(Integer.toString(width));
        // Clears any error left from earlier input, since the text is reset to the stored value.
        widthView.setError(null);
        heightView.setText(Integer.toString(height));
        heightView.setError(null);

        paperZoomOn.setChecked(zoomOn);
        // The seek bar spans zoom 0.25 to 10.0 in 195 steps of 0.05, rounded to the nearest step;
        // for example zoom 1.0 gives (0.75 / 9.75) * 195 + 0.5 = 15.5, so progress 15.
        paperZoom.setProgress((int)(((zoom-0.25f)/9.75f*195) + 0.5f));

        if(textLayerSettings) {
            textLayerCustomSettingsButton.setChecked(true);
        }
        else {
            textLayerStandardSettingsButton.setChecked(true);
        }

        // Plain and Image papers have no pattern, so pattern size and pattern colour controls are
        // disabled.
        if (pattern == PaperPattern.Plain || pattern == PaperPattern.Image) {
            paperPatternSize.setEnabled(false);
            paperPatternSizeText.setEnabled(false);

            patternColorPicker.setEnabled(false);
            patternColorPickerText.setEnabled(false);
            patternColorPickerTextRed.setEnabled(false);
            patternColorPickerTextGreen.setEnabled(false);
            patternColorPickerTextBlue.setEnabled(false);

            // The paper buttons lie in three separate radio groups, and a RadioGroup only keeps
            // its own buttons exclusive, so the other two groups must be cleared by hand.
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
        // Progress is the scale as a percentage of 1.5, rounded; for example scale 0.5 gives 33.33
        // + 0.5, so progress 33.
        paperPatternSize.setProgress((int)(scale/1.5f*100 + 0.5f));

        LinearLayout paperColorPickerRGB = (LinearLayout) findViewById(R.id.changequicknotebook_paper_color_picker_rgb);
        LinearLayout patternColorPickerRGB = (LinearLayout) findViewById(R.id.changequicknotebook_pattern_color_picker_rgb);
        LinearLayout coverColorPickerRGB = (LinearLayout) findViewById(R.id.changequicknotebook_cover_color_picker_rgb);
        // Assigns the field from the preferences on every fill, so the mode always follows the
        // current setting.
        if(selectColorsRGB = LectureNotesPrefs.getSelectColorsRGB(this)) {
            paperColorPicker.setVisibility(View.GONE);
            patternColorPicker.setVisibility(View.GONE);
            coverColorPicker.setVisibility(View.GONE);
            paperColorPickerRGB.setVisibility(View.VISIBLE);
            patternColorPickerRGB.setVisibility(View.VISIBLE);
            coverColorPickerRGB.setVisibility(View.VISIBLE);
            // In RGB mode the label text is left as it stands and truncated at the start, keeping
            // its end visible.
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
        // Colours are pushed to the pickers in both modes.
        paperColorPicker.setColor(paperColor);
        patternColorPicker.setColor(patternColor);
        coverColorPicker.setColor(coverColor);

        // These width and height bounds must match the ones that disable the change item in
        // setUpMenu. Out of range stores a time one second ahead on the uptime clock; in range
        // resets it to 0.
        if(width < 100 || width > Notebook.widthMax ||
           height < 100 || height > Notebook.heightMax) {
            changeTimeStamp = (SystemClock.uptimeMillis()+1000);
        }
        else {
            changeTimeStamp = 0L;
        }
    }

    /**
     * Wires the action-bar cancel and change items with click handlers and hover or long-click
     * hints; the change item's enabled state and icon follow the same size bounds as fillDialog.
     */
    private void setUpMenu()
    {
        View.OnLongClickListener onLongClickListener = null;

        // Before API 26 there are no tooltips, so a long click shows the content description as a
        // snack; from API 26 setTooltipText is used instead.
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
                            // The snack sits just below the view, lifted by the shared vertical
                            // offset, which is updated after each snack is shown.
                            int y = coords[1] + view.getHeight() - LectureNotes.getSnackVerticalOffset(ChangeQuickNotebookActivity.this);

                            if(Build.VERSION.SDK_INT >= 24) {
                                DisplayMetrics metrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                                if(chromebookDevice) {
                                    gravity = Gravity.CENTER_HORIZONTAL;
                                    // With centre gravity x is an offset from the screen centre:
                                    // for a 1920 px screen and a view at 1800 with width 80, x =
                                    // (80 - 1920) / 2 + 1800 = 880, which puts it at the view's
                                    // centre 1840.
                                    x = (view.getWidth() - metrics.widthPixels)/2 + coords[0];
                                }
                                else {
                                    // With right gravity x is the distance from the right edge to
                                    // the view's centre: 1920 - 40 - 1800 = 80.
                                    x = metrics.widthPixels - view.getWidth() / 2 - coords[0];
                                }
                            }
                            else {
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

        // The hover listener exists only below API 26 on Chromebooks; elsewhere it stays null and
        // is never attached.
        if(Build.VERSION.SDK_INT < 26 && chromebookDevice) {
            onHoverListener =
                    new View.OnHoverListener() {
                        private long snackCounter = 0;

                        @Override
                        public boolean onHover(final View view, MotionEvent motionEvent) {
                            if((motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) && motionEvent.getSource() == InputDevice.SOURCE_MOUSE) {
                                // Both enter and exit bump the counter and cancel any visible
                                // snack, so a pending delayed snack from an earlier hover never
                                // appears.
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

                                // This second increment on enter gives the new snack its own
                                // counter value, captured just below.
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
                                    private final long actionSnackCounter = snackCounter;

                                    @Override
                                    public void run()
                                    {
                                        // The snack shows only if no hover enter or exit arrived
                                        // during the 500 ms delay, since every such event
                                        // increments snackCounter past the value captured when
                                        // posting.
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

        View customMenuView = getActionBar().getCustomView();

        cancelItem = (TextView) customMenuView.findViewById(R.id.changequicknotebook_cancel);
        cancelItem.setOnClickListener(onClickListener);
        if(Build.VERSION.SDK_INT >= 26) {
            cancelItem.setTooltipText(cancelItem.getContentDescription());
        }
        else {
            // Long-click hints are attached only from API 14; below that the listener is built but
            // unused.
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

        // Same bounds as in fillDialog, so the change item is disabled exactly when a stored size
        // is below 100 or above the Notebook maximum.
        boolean disableChange = (width < 100 || width > Notebook.widthMax || height < 100 || height > Notebook.heightMax);
        changeItem.setEnabled(!disableChange);
        if (Build.VERSION.SDK_INT >= 14) {
            changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(this, disableChange ? (useDarkTheme ? R.drawable.ic_menu_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_search_tagger)), null, null, null);
        }
        else {
            changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(this, disableChange ? (useDarkTheme ? R.drawable.ic_menu_search_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_search_tagger_dark : R.drawable.ic_menu_search_tagger)), null, null, null);
        }
        // Only the dark theme replaces the cancel icon; the light theme keeps the layout's icon.
        if(useDarkTheme) {
            if (Build.VERSION.SDK_INT >= 14) {
                cancelItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(this, R.drawable.ic_menu_cancel_dark), null, null, null);
            }
            else {
                cancelItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(this, R.drawable.ic_menu_search_cancel_dark), null, null, null);
            }
        }
        // Set only after both menu items are found and wired.
        customMenuItemsSet = true;
    }

}
