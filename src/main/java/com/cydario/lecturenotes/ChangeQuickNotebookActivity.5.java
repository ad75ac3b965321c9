package com.cydario.lecturenotes;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Locale;

//------------------------------------------------------------------------------------------------------------

public class ChangeQuickNotebookActivity extends Activity {

    // data

    private boolean useDarkTheme = false;       // dark or bright theme
    /**
     * 0 selects the standard dialog backgrounds, 1 and 2 the small variants. Any other value is
     * treated like 0.
     */
    private int dialogSize = 0;                 // standard or small dialog
    private boolean useElaborateIcons = false;
    private Locale locale = Locale.ENGLISH;

    private String path = ""; // empty for the notebooks board

    private int nameVariant = -1;
    private int width = 1280;
    private int height = 1811;
    /**
     * Zoom factor, from 0.25 to 10.0. The zoom slider maps it onto 0 to 195.
     */
    private float zoom = 1.0f;
    private Notebook.PaperPattern pattern = Notebook.defaultPattern;
    /**
     * Pattern scale, from 0 to 1.5. The pattern size slider maps it onto 0 to 100.
     */
    private float scale = 0.5f;
    /**
     * Zero means no size check is pending. Otherwise it holds the uptime in milliseconds at which
     * invalid sizes are next flagged.
     */
    private long changeTimeStamp = 0L;
    private int paperColor = 0;
    private int patternColor = 0;
    private int coverColor = 0;

    private NotebookCoverView coverView = null;
    private BitmapCoverWithNameView bitmapView = null;
    private PaperView paperView = null;
    private TextView pathChangeView = null;
    private TextView pathView = null;
    private TextView nameView = null;
    private TextView nameHelpView = null;
    private TextView nameTimeStampView = null;
    private TextView templateView = null;
    private TextView paperSizeHelpView = null;
    private EditText widthView = null;
    private EditText heightView = null;
    private TextView paperSizeExchangeView = null;
    private CheckBox paperZoomOn = null;
    private SeekBar paperZoom = null;
    private TextView paperZoomValue = null;
    private TextView paperTypeHelpView = null;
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
    /**
     * While this is non-null, the periodic size check flags nothing.
     */
    private Communication communicationShown = null;

    /**
     * Looks up every dialog view, seeds it from the fields and attaches the listeners. The fields
     * (path, size, zoom, scale, colours, theme, dialogSize) must already hold their values before
     * this runs, because it only reads them. If a background cannot be set, it closes the dialog
     * and returns early.
     */
    private void setUpDialog() {
        coverView = findViewById(R.id.changequicknotebook_notebook_cover_view);
        coverView.doNotHighlightWhenPressed();
        // Without elaborate icons, the cover view shows the same time stamp name as the name
        // field.
        if (!useElaborateIcons) {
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
        paperView.setPaperColor(paperColor);
        paperView.setPatternColor(patternColor);
        paperView.setPattern(pattern);
        // The preview starts with no background image and no custom paper script. Only the
        // colours, pattern and scale from the fields are applied.
        paperView.setImageBitmap(null);
        paperView.setCustomPaperJavaScript(null);
        paperView.setScale(scale);
        // A max scale of 1.5 matches the full range of the pattern size slider.
        paperView.setMaxScale(1.5f);
        paperView.setOnClickListener(onClickListener);

        pathView = findViewById(R.id.changequicknotebook_path);
        // An empty path stands for the notebooks board. It is shown as the italic board label
        // instead of a path.
        if (path.isEmpty()) {
            // When the default typeface only fakes italic, a six-per-em space (U+2006) is appended
            // so that the italic run ends with extra room.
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
        widthView.setText(Integer.toString(width));
        // Any error left on the field is cleared before the first validity check.
        widthView.setError(null);
        // The watcher is attached after the initial setText, so filling in the stored width does
        // not trigger it.
        widthView.addTextChangedListener(widthViewTextWatcher);

        heightView = findViewById(R.id.changequicknotebook_paper_height);
        heightView.setText(Integer.toString(height));
        heightView.setError(null);
        // The watcher is attached after setText here too, so the stored height does not trigger
        // it.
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

        if (useDarkTheme) {
            try {
                // Backgrounds follow dialogSize: 1 and 2 select the small variants, while 0 and
                // any other value fall to the default case and get the standard ones.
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
            // Black text is set only in the dark theme, and only after every background was set
            // without failure.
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
        paperZoom.setMax(195);
        // Maps zoom 0.25 to 10.0 linearly onto progress 0 to 195, so each step is 0.05 (5%), and
        // the 0.5 rounds to the nearest step. For example, zoom 1.0 gives 0.75 / 9.75 * 195 = 15,
        // and zoom 10.0 gives 195.
        paperZoom.setProgress((int) ((zoom - 0.25f) / 9.75f * 195f + 0.5f));
        // The listener is attached after setProgress, so the initial position is not reported as a
        // user change.
        paperZoom.setOnSeekBarChangeListener(paperZoomSeekBarListener);

        paperZoomValue = findViewById(R.id.changequicknotebook_paper_zoom_value);
        // The zoom is shown as a whole percent, formatted with the chosen locale. For example, 1.0
        // shows as "100%" and 0.25 shows as "25%".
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
        paperPatternSize.setMax(100);
        // Scale 0 to 1.5 maps onto progress 0 to 100, the same 1.5 ceiling as the paper view's max
        // scale. For example, the default scale 0.5 gives 33.33 + 0.5, which truncates to 33.
        paperPatternSize.setProgress((int) (scale / 1.5f * 100f + 0.5f));
        paperPatternSize.setEnabled(false);
        // The listener is attached after setProgress, as with the zoom slider. The slider starts
        // disabled, together with its label.
        paperPatternSize.setOnSeekBarChangeListener(patternSizeSeekBarListener);

        paperPatternSizeText = findViewById(R.id.changequicknotebook_paper_pattern_size_text);
        paperPatternSizeText.setEnabled(false);

        textLayerStandardSettingsButton = findViewById(R.id.changequicknotebook_text_layer_standard_settings);
        textLayerStandardSettingsButton.setOnClickListener(onClickListener);

        textLayerCustomSettingsButton = findViewById(R.id.changequicknotebook_text_layer_custom_settings);
        textLayerCustomSettingsButton.setOnClickListener(onClickListener);

        paperColorPicker = findViewById(R.id.changequicknotebook_paper_color_picker);
        paperColorPicker.setColor(paperColor);
        // The listener is attached after setColor, so the initial colour is not reported as a
        // change.
        paperColorPicker.setOnInstantlyColorChangedListener(paperColorChangedListener);

        paperColorPickerText = findViewById(R.id.changequicknotebook_paper_color_picker_text);

        patternColorPicker = findViewById(R.id.changequicknotebook_pattern_color_picker);
        patternColorPicker.setColor(patternColor);
        // The pattern colour picker and its labels start disabled, in step with the pattern size
        // slider.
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

        boolean showWarning = false;
        // Valid widths run from 100 to Notebook.widthMax inclusive, and heights from 100 to
        // Notebook.heightMax inclusive. A value outside either range schedules the warning.
        if ((width < 100) || (width > Notebook.widthMax)) {
            showWarning = true;
        }
        if ((height < 100) || (height > Notebook.heightMax)) {
            showWarning = true;
        }
        if (!showWarning) {
            changeTimeStamp = 0L;
        } else { // show warning
            // An invalid starting size is flagged one second after setup rather than at once. Zero
            // in the stamp means no check is pending.
            changeTimeStamp = SystemClock.uptimeMillis() + 1000L;
        }
        // check the paper size every second and flag invalid values
        nameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Size errors are flagged only when no communication is shown, a check is pending
                // (a non-zero stamp) and the due time has passed. Comparing the difference with
                // zero, rather than comparing the two times, keeps the test correct across counter
                // wrap.
                if ((communicationShown == null) && (changeTimeStamp > 0L) && ((SystemClock.uptimeMillis() - changeTimeStamp) > 0L)) {
                    if ((width < 100) || (width > Notebook.widthMax)) {
                        widthView.setError(getString(R.string.general_notebook_width_invalid_error));
                    }
                    if ((height < 100) || (height > Notebook.heightMax)) {
                        heightView.setError(getString(R.string.general_notebook_height_invalid_error));
                    }
                    // Once errors are set, the next check is due five seconds later, so the
                    // messages are re-applied at that pace for as long as the size stays invalid.
                    changeTimeStamp = SystemClock.uptimeMillis() + 5000L;
                }
                // The runnable reposts itself every second for the life of the activity. Stopping
                // once finishing ends the loop, so it does not keep touching views after finish().
                if (!isFinishing()) {
                    nameView.postDelayed(this, 1000L);
                }
            }
        }, 1000L);
    }

}

//------------------------------------------------------------------------------------------------------------
