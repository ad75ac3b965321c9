package com.cydario.lecturenotes;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * This activity edits the settings used for quick notebooks: folder, name time stamp, paper size
 * and zoom, pattern, text layer, and colours. Values are held in fields and written to the
 * NewQuickNotebook preference keys only by the change button. The fields prefixed with old hold
 * the values on entry, and changes is set by comparing against them.
 */
public class ChangeQuickNotebookActivity extends Activity {
    private boolean useDarkTheme = false;
    private int dialogSize = 0;
    private boolean useElaborateIcons = false;
    private Locale locale = Locale.ENGLISH;
    private boolean selectColorsRGB = false;

    private String path = "";
    private String oldPath = "";
    /**
     * This is an index into the list of file time stamps, clamped whenever it is set from the
     * dialog.
     */
    private int nameVariant = -1;
    private int oldNameVariant = -1;
    private float screenDensityScale = 1.0f;
    /**
     * Filtering and dithering are applied when rescaled icons are drawn into their square bitmaps.
     */
    private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
    private Notebook.FontFamily fontFamily = Notebook.FontFamily.SansSerif;
    private Notebook.FontStyle fontStyle = Notebook.FontStyle.Normal;
    /**
     * The text-layer dialog works on these fields as copies, with font size as a percentage from
     * 25 to 300.
     */
    private float fontSize = 100.0f;
    private int fontColor = 0x00000000;
    /**
     * Margins are fractions of the page from 0 to 0.995, in steps of 0.005. Each pair (left and
     * right, top and bottom) is kept at or below 0.995 in total.
     */
    private float leftMarginFraction = 0.005f;
    private float topMarginFraction = 0.005f;
    private float rightMarginFraction = 0.005f;
    private float bottomMarginFraction = 0.005f;
    private int width = 1280;
    private int height = 1811;
    private boolean zoomOn = false;
    /**
     * Zoom ranges from 0.25 to 10.0, the range of the zoom slider in steps of 0.05.
     */
    private float zoom = 1.0f;
    private Notebook.PaperPattern pattern = Notebook.defaultPattern;
    /**
     * On the pattern-size slider, step 100 stands for a scale of 1.5.
     */
    private float scale = 0.5f;
    private boolean textLayerSettings = false;
    private Notebook.FontFamily textLayerFontFamily = Notebook.FontFamily.SansSerif;
    private Notebook.FontStyle textLayerFontStyle = Notebook.FontStyle.Normal;
    private float textLayerFontSize = 100.0f;
    private int textLayerFontColor = 0x00000000;
    private float textLayerLeftMargin = 0.005f;
    private float textLayerTopMargin = 0.005f;
    private float textLayerRightMargin = 0.005f;
    private float textLayerBottomMargin = 0.005f;
    private String imageBitmapUriString = "";
    private Bitmap imageBitmap = null;
    private String customPaperJavaScript = "";
    /**
     * This is one second ahead of uptime while the paper size is out of range, and 0 otherwise.
     */
    private long changeTimeStamp = 0;
    private Notebook.PaperPattern oldPattern = Notebook.defaultPattern;
    private boolean oldTextLayerSettings = false;
    private Notebook.FontFamily oldTextLayerFontFamily = Notebook.FontFamily.SansSerif;
    private Notebook.FontStyle oldTextLayerFontStyle = Notebook.FontStyle.Normal;
    private float oldTextLayerFontSize = 100.0f;
    private int oldTextLayerFontColor = 0x00000000;
    private float oldTextLayerLeftMargin = 0.005f;
    private float oldTextLayerTopMargin = 0.005f;
    private float oldTextLayerRightMargin = 0.005f;
    private float oldTextLayerBottomMargin = 0.005f;

    /**
     * This becomes true once a setting moves away from its value on entry. Nothing here sets it
     * back to false.
     */
    private boolean changes = false;
    private int paperColor = 0x00000000;
    private int patternColor = 0x00000000;
    private int coverColor = 0x00000000;
    private Notebook.CoverStyle coverStyle = Notebook.CoverStyle.Default;
    private String coverImageBitmapUriString = "";
    private Bitmap coverImageBitmap = null;

    private NotebookCoverView coverView = null;
    private BitmapCoverWithNameView bitmapView = null;
    private PaperView paperView = null;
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
    private ColorPickerView patternColorPicker = null;
    private TextView patternColorPickerText = null;
    private TextView patternColorPickerTextRed = null;
    private TextView patternColorPickerTextGreen = null;
    private TextView patternColorPickerTextBlue = null;
    private ColorPickerView coverColorPicker = null;
    private RadioGroup paperGroupPlainRuled = null;
    private RadioGroup paperGroupCheckeredImage = null;
    private RadioGroup paperGroupCustom = null;
    private RadioButton paperPlainButton = null;
    private RadioButton paperRuledButton = null;
    private RadioButton paperCheckeredButton = null;
    private RadioButton paperImageButton = null;
    private RadioButton paperCustomButton = null;
    private TextView changeItem = null;
    /**
     * changeItem is only touched once this is true.
     */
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

    /**
     * This holds the dialog currently shown by this activity, and null when none is open.
     */
    private Communication communicationShown = null;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.changequicknotebook_path_change: {
                    List<String> foldersList = Folder.getAllFolders(ChangeQuickNotebookActivity.this);
                    if (foldersList.size() >= 0) {
                        // The array has one slot more than the folder list, for the board entry at
                        // index 0.
                        String[] folders = new String[foldersList.size() + 1];
                        folders[0] = getString(R.string.general_notebooksboard);
                        for (int i=0,i1=1; i<foldersList.size(); i++,i1++) folders[i1] = foldersList.get(i);
                        // Sorting starts at index 1, so the board entry stays first whatever order
                        // is chosen.
                        if (LectureNotesPrefs.getNotebooksBoardSortByDate(ChangeQuickNotebookActivity.this)) SortTools.quickSortAlphabetical(folders,1,folders.length-1);
                        else if (LectureNotesPrefs.getNotebooksBoardSortByNameAlphabeticallyAndNumerically(ChangeQuickNotebookActivity.this)) {
                            if (LectureNotesPrefs.getNotebooksBoardInverseSorting(ChangeQuickNotebookActivity.this)) SortTools.quickSortInverseAlphabeticalNumerical(folders, 1, folders.length - 1);
                            else SortTools.quickSortAlphabeticalNumerical(folders, 1, folders.length - 1);
                        }
                        else if (LectureNotesPrefs.getNotebooksBoardInverseSorting(ChangeQuickNotebookActivity.this)) SortTools.quickSortInverseAlphabetical(folders, 1, folders.length - 1);
                        else SortTools.quickSortAlphabetical(folders,1,folders.length-1);
                        // Vertical padding is 2 × dialogSizeFraction × density, and rows use twice
                        // the truncated value horizontally. Example: a fraction of 1.5 at density
                        // 2.0 gives 6 px top and bottom and 12 px left and right.
                        float padding = 2.0f * LectureNotes.dialogSizeFraction[dialogSize] * screenDensityScale;
                        TextView[] textView = new TextView[folders.length];
                        // The icon edge is the text size scaled by density, and the gap to the
                        // text is 5/18 of that. Example: text size 18 at density 2.0 gives a 36 px
                        // icon and a 10 px gap.
                        int iconSize = (int)(screenDensityScale * LectureNotes.textSize[dialogSize]);
                        int iconPadding = (int)(screenDensityScale * 5.0f / 18.0f * LectureNotes.textSize[dialogSize]);
                        Rect rectSrc = new Rect(0,0,iconSize,iconSize);
                        int numberOfDefaultFolderIcons = 0;
                        for (int i=0; i<folders.length; i++) {
                            textView[i] = new TextView(ChangeQuickNotebookActivity.this);
                            // Only the board entry is italic. This marks it as the top level, not
                            // as a folder name.
                            if (i == 0) { // Italics for the top option
                                Spannable spannable = new SpannableStringBuilder(folders[0]);
                                spannable.setSpan(new StyleSpanSet(Typeface.ITALIC), 0, folders[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                textView[0].setText(spannable);
                            }
                            else textView[i].setText(folders[i]);
                            textView[i].setTextSize(LectureNotes.textSize[dialogSize]);
                            textView[i].setCompoundDrawablePadding(iconPadding);
                            // The transparent square gives the board row the same indent as the
                            // rows that have icons.
                            if (i == 0) { // Provide a transparent drawable to the top option to match the width
                                ShapeDrawable shape = new ShapeDrawable();
                                shape.setIntrinsicWidth(iconSize);
                                shape.setIntrinsicHeight(iconSize);
                                shape.setAlpha(0);
                                textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                            }
                            else {
                                Bitmap iconBitmap = Folder.readIconBitmapFromFile(ChangeQuickNotebookActivity.this,folders[i]);
                                if (iconBitmap == null) {
                                    // Only the first ten folders without a stored icon get a
                                    // generated icon. The counter rises on every attempt, so the
                                    // remaining ones get the transparent placeholder. This caps
                                    // how many icons one dialog generates.
                                    if (numberOfDefaultFolderIcons++ < 10) iconBitmap = NotebookFolderIcon.getFolderIcon(ChangeQuickNotebookActivity.this,new Folder(ChangeQuickNotebookActivity.this,folders[i]),useElaborateIcons);
                                }
                                if (iconBitmap != null) {
                                    Bitmap iconBitmap1 = BitmapTools.rescaleBitmap(iconBitmap,iconSize);
                                    Bitmap iconBitmap2 = null;
                                    // If the square bitmap cannot be allocated, the row still gets
                                    // a transparent drawable of the same size, so its text lines
                                    // up with the other rows.
                                    try {iconBitmap2 = Bitmap.createBitmap(iconSize,iconSize, Bitmap.Config.ARGB_8888); } catch (OutOfMemoryError ignored) {}
                                    if (iconBitmap2 != null) {
                                        Canvas canvas = new Canvas(iconBitmap2);
                                        // The rescaled icon is drawn into a fresh iconSize square,
                                        // with rectSrc serving as the destination rectangle. The
                                        // bitmapFilterDither paint smooths the scaled result.
                                        canvas.drawBitmap(iconBitmap1,null,rectSrc,bitmapFilterDither);
                                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),iconBitmap2);
                                        textView[i].setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable,null,null,null);
                                    }
                                    else { // OutOfMemory: Provide a drawable to match the width
                                        ShapeDrawable shape = new ShapeDrawable();
                                        shape.setIntrinsicWidth(iconSize);
                                        shape.setIntrinsicHeight(iconSize);
                                        shape.setAlpha(0);
                                        textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                                    }
                                    // iconBitmap1 is no longer needed once drawn, because the
                                    // drawable holds iconBitmap2. Failures of recycle are ignored.
                                    try { iconBitmap1.recycle(); } catch (Exception | Error ignored) {}
                                }
                                else { // No bitmap available; provide a drawable to match the width
                                    ShapeDrawable shape = new ShapeDrawable();
                                    shape.setIntrinsicWidth(iconSize);
                                    shape.setIntrinsicHeight(iconSize);
                                    shape.setAlpha(0);
                                    textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                                }
                            }
                            textView[i].setPadding(2*(int)padding,(int)padding,2*(int)padding,(int)padding);
                        }
                        TextView title = new TextView(ChangeQuickNotebookActivity.this);
                        title.setText(R.string.notebooksboard_new_notebook_title);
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
                                        // communicationShown tracks the dialog currently open.
                                        // Every way of closing one (buttons, cancel, item click)
                                        // sets it back to null.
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
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The dialog is dismissed and cleared before the new path is
                                // applied, so the item click acts only once.
                                messageSelect.dismiss();
                                communicationShown = null;
                                // Position 0 is the notebooks-board entry and maps to the empty
                                // path, and out-of-range positions do too. An empty path is shown
                                // with the italic board label, not as blank text.
                                path = position > 0 && position < foldersFinal.length ? foldersFinal[position] : "";
                                if (path.isEmpty()) { // Italics for the top option
                                    String pathString = getString(R.string.general_notebooksboard);
                                    Spannable spannable = new SpannableStringBuilder(pathString);
                                    spannable.setSpan(new StyleSpanSet(Typeface.ITALIC), 0, pathString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    pathView.setText(spannable);
                                }
                                else pathView.setText(path);
                                // The folder choice does not affect the size check, but it is
                                // repeated so the change item always reflects the current width
                                // and height.
                                boolean notebookNotExists = width < 100 || width > Notebook.widthMax || height < 100 || height > Notebook.heightMax;
                                if (customMenuItemsSet) {
                                    changeItem.setEnabled(!notebookNotExists);
                                    if (Build.VERSION.SDK_INT >= 14) changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,notebookNotExists ? (useDarkTheme ? R.drawable.ic_menu_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                    else changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,notebookNotExists ? (useDarkTheme ? R.drawable.ic_menu_search_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_search_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                }
                                changeTimeStamp = notebookNotExists ? SystemClock.uptimeMillis() + 1000L : 0L;
                                // changes is sticky. Picking the old folder again after another
                                // edit does not clear it.
                                changes |= !path.equals(oldPath);
                            }});
                        // The reference is stored just before showing, so it is non-null exactly
                        // while this dialog can be on screen.
                        communicationShown = message;
                        message.show();
                    }
                    break;
                }
                case R.id.changequicknotebook_name_time_stamp: {
                    // The time stamps come from the format string. An empty list means no dialog
                    // is shown at all.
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
                                // The index is clamped to 0 through length − 1. It is committed at
                                // once under ChangeQuickNotebook:nameVariant, separately from the
                                // settings saved by the change button.
                                nameVariant = Math.min(Math.max(position,0),timeStamps.length -1);
                                getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:nameVariant",nameVariant).commit();
                                // With elaborate icons off, the cover preview shows the name, so
                                // it gets the new time stamp as well.
                                if (!useElaborateIcons) coverView.setDefaultName(timeStampString(nameVariant));
                                nameView.setText(timeStampString(nameVariant));
                                boolean notebookNotExists = width < 100 || width > Notebook.widthMax || height < 100 || height > Notebook.heightMax;
                                if (customMenuItemsSet) {
                                    changeItem.setEnabled(!notebookNotExists);
                                    if (Build.VERSION.SDK_INT >= 14) changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,notebookNotExists ? (useDarkTheme ? R.drawable.ic_menu_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                    else changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,notebookNotExists ? (useDarkTheme ? R.drawable.ic_menu_search_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_search_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                }
                                changeTimeStamp = notebookNotExists ? SystemClock.uptimeMillis() + 1000L : 0L;
                                // This flags a change only when the index differs from the one
                                // held on entry. An earlier change stays flagged.
                                changes |= nameVariant != oldNameVariant;
                            }});
                        communicationShown = message;
                        message.show();
                    }
                    break;
                }
                case R.id.changequicknotebook_name_help: {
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
                case R.id.changequicknotebook_template: {
                    List<String> notebooksList = Notebook.getAllNotebooks(ChangeQuickNotebookActivity.this);
                    // With no notebooks, a snack is shown in place of an empty template list.
                    if (notebooksList.size() > 0) {
                        String[] notebooks = new String[notebooksList.size()];
                        for (int i=0; i<notebooksList.size(); i++) notebooks[i] = notebooksList.get(i);
                        // Notebook names are sorted over the whole array. There is no fixed top
                        // entry here, unlike the folder list.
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
                            Bitmap iconBitmap = Notebook.readIconBitmapFromFile(ChangeQuickNotebookActivity.this,notebooks[i]);
                            if (iconBitmap == null) {
                                // The same ten-icon cap applies to generated notebook icons.
                                if (numberOfDefaultNotebookIcons++ < 10) iconBitmap = NotebookFolderIcon.getNotebookIcon(ChangeQuickNotebookActivity.this,new Notebook(ChangeQuickNotebookActivity.this,true,notebooks[i]),useElaborateIcons);
                            }
                            if (iconBitmap != null) {
                                Bitmap iconBitmap1 = BitmapTools.rescaleBitmap(iconBitmap,iconSize);
                                Bitmap iconBitmap2 = null;
                                try {iconBitmap2 = Bitmap.createBitmap(iconSize,iconSize, Bitmap.Config.ARGB_8888); } catch (OutOfMemoryError ignored) {}
                                if (iconBitmap2 != null) {
                                    Canvas canvas = new Canvas(iconBitmap2);
                                    canvas.drawBitmap(iconBitmap1,null,rectSrc,bitmapFilterDither);
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),iconBitmap2);
                                    textView[i].setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable,null,null,null);
                                }
                                else { // OutOfMemory: Provide a drawable to match the width
                                    ShapeDrawable shape = new ShapeDrawable();
                                    shape.setIntrinsicWidth(iconSize);
                                    shape.setIntrinsicHeight(iconSize);
                                    shape.setAlpha(0);
                                    textView[i].setCompoundDrawablesWithIntrinsicBounds(shape,null,null,null);
                                }
                                try { iconBitmap1.recycle(); } catch (Exception | Error ignored) {}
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
                                // The position is clamped into the array bounds before it is used
                                // as an index.
                                int notebookNumber = Math.min(Math.max(position,0),notebooksFinal.length -1);
                                // All settings below are copied from the chosen template notebook.
                                // The name variant and the folder path are left as they are.
                                Notebook notebook = new Notebook(ChangeQuickNotebookActivity.this,notebooksFinal[notebookNumber]);
                                width = notebook.getPaperWidth();
                                height = notebook.getPaperHeight();
                                switch (notebook.getPaperFit()) {
                                    case WidthZoom:
                                    case HeightZoom: zoomOn = true; break;
                                    default: zoomOn = false; break;
                                }
                                // The template's zoom is clamped into the range set in the
                                // preferences before it reaches the field and the slider.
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
                                imageBitmap = null;
                                imageBitmapUriString = "";
                                // An image pattern needs the template's stored image file. If the
                                // file is missing or cannot be decoded, the pattern falls back to
                                // Plain and the URI is cleared, so Image is never kept here
                                // without a bitmap.
                                if (pattern == Notebook.PaperPattern.Image) {
                                    File imageFile = ExternalStorage.getFile(ChangeQuickNotebookActivity.this,notebooksFinal[notebookNumber],Notebook.getImageBitmapFilename());
                                    imageBitmapUriString = imageFile != null && imageFile.exists() ? Uri.fromFile(imageFile).toString() : "";
                                    if (!imageBitmapUriString.isEmpty()) {
                                        Uri imageBitmapUri = Uri.parse(imageBitmapUriString);
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // The image is decoded at full resolution in ARGB_8888,
                                        // with a sample size of 1 and as a mutable bitmap, so a
                                        // large file can end in the OutOfMemoryError branch.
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
                                            // The snack has its own try because memory may still
                                            // be short right after an OutOfMemoryError.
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
                                // This is committed at once, under the ChangeQuickNotebook key.
                                // The stored image URI therefore follows the template even if the
                                // activity is cancelled later.
                                getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putString("ChangeQuickNotebook:paperPatternImage",imageBitmapUriString).commit();
                                coverImageBitmap = null;
                                coverImageBitmapUriString = "";
                                // Only the four image cover styles load a cover image. If none can
                                // be loaded, the style goes back to Default, so an image style
                                // never stands without a bitmap.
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
                                // Like the paper image, the cover image URI is committed at once,
                                // whether or not the activity ends with OK.
                                getSharedPreferences("LectureNotes",MODE_PRIVATE).edit().putString("ChangeQuickNotebook:coverImage",coverImageBitmapUriString).commit();
                                customPaperJavaScript = notebook.readCustomPaperJavaScriptFromFile();
                                // A missing script is read as null and kept as an empty string.
                                // The preview is then given null, not "", when there is no script.
                                if (customPaperJavaScript == null) customPaperJavaScript = "";
                                paperColor = notebook.getPaperColor();
                                patternColor = notebook.getPatternColor();
                                coverColor = notebook.getCoverColor();
                                // With elaborate icons only bitmapView is updated. Otherwise
                                // coverView gets the name, colour, image, and label and
                                // skeuomorphic flags, which are derived from the four image cover
                                // styles.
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
                                paperView.setCustomPaperJavaScript(customPaperJavaScript.isEmpty() ? null : customPaperJavaScript);
                                nameView.setText(timeStampString(nameVariant));
                                widthView.setText(Integer.toString(width));
                                widthView.setError(null);
                                heightView.setText(Integer.toString(height));
                                heightView.setError(null);
                                paperZoomOn.setChecked(zoomOn);
                                // The zoom slider covers 0.25 to 10.0 in 195 steps of 0.05, and
                                // the added 0.5 rounds to the nearest step. Example: zoom 1.0
                                // gives 0.75 / 9.75 × 195 + 0.5 = 15.5, which becomes step 15.
                                paperZoom.setProgress((int) ((zoom - 0.25f) / 9.75f * 195.0f + 0.5f));
                                if (textLayerSettings) textLayerCustomSettingsButton.setChecked(true);
                                else textLayerStandardSettingsButton.setChecked(true);
                                // Plain and Image have no pattern lines, so the size and
                                // pattern-colour controls are disabled for them. The five pattern
                                // buttons are spread over three radio groups, so checking one
                                // button means clearing the other two groups by hand.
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
                                // On the pattern-size slider, step 100 stands for a scale of 1.5,
                                // and the added 0.5 rounds to the nearest step. Example: scale 0.5
                                // gives 33.3 + 0.5, which becomes step 33.
                                paperPatternSize.setProgress((int) (scale / 1.5f * 100.0f + 0.5f));
                                paperColorPicker.setColor(paperColor);
                                patternColorPicker.setColor(patternColor);
                                coverColorPicker.setColor(coverColor);
                                // The notebook is treated as not creatable while width or height
                                // lies outside 100 to the notebook maximum. This is the same test
                                // that guards saving. The change item is then disabled and shows
                                // the disabled icon.
                                boolean notebookNotExists = width < 100 || width > Notebook.widthMax || height < 100 || height > Notebook.heightMax;
                                if (customMenuItemsSet) {
                                    changeItem.setEnabled(!notebookNotExists);
                                    if (Build.VERSION.SDK_INT >= 14) changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,notebookNotExists ? (useDarkTheme ? R.drawable.ic_menu_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                    else changeItem.setCompoundDrawablesWithIntrinsicBounds(LectureNotes.getDrawable(ChangeQuickNotebookActivity.this,notebookNotExists ? (useDarkTheme ? R.drawable.ic_menu_search_tagger_disabled_dark : R.drawable.ic_menu_search_tagger_disabled) : (useDarkTheme ? R.drawable.ic_menu_search_tagger_dark : R.drawable.ic_menu_search_tagger)),null,null,null);
                                }
                                // changeTimeStamp is set one second ahead of the current uptime
                                // while the size is invalid, and to 0 otherwise.
                                changeTimeStamp = notebookNotExists ? SystemClock.uptimeMillis() + 1000L : 0L;
                                // Choosing a template always counts as a change, even when every
                                // copied value equals the old one.
                                changes = true;
                            }});
                        communicationShown = message;
                        message.show();
                    }
                    else Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_notebook_no_template_toast).show();
                    break;
                }
                case R.id.changequicknotebook_paper_size_help: {
                    // The constructors of the help dialogs show them; nothing else is needed here.
                    new PaperSizeHelpDialog();
                    break;
                }
                case R.id.changequicknotebook_paper_pattern_help: {
                    new PaperPatternHelpDialog();
                    break;
                }
                case R.id.changequicknotebook_paper_size_exchange: {
                    // The two fields swap their text. The cursor goes to the end of each field and
                    // old errors are cleared. The width and height fields of this class are not
                    // assigned here.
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
                    // Each pattern button sets the pattern, updates the preview, enables the size
                    // and colour controls only for patterns with lines, and clears the two radio
                    // groups it does not belong to.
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
                    // The editor's state is handed over through preferences before it starts. The
                    // caller is set to 2, the current script is passed with the cursor at its end,
                    // and the paper size, scale and colours go along. All of it is committed
                    // before startActivity.
                    getSharedPreferences("LectureNotes",MODE_PRIVATE).edit()
                            .putInt("JavaScriptPaperPatternEditor:caller",2)
                            .putString("JavaScriptPaperPatternEditor:customPaperJavaScript",customPaperJavaScript)
                            .putInt("JavaScriptPaperPatternEditor:editTextSelectionStart",customPaperJavaScript.length())
                            .putInt("JavaScriptPaperPatternEditor:editTextSelectionEnd",customPaperJavaScript.length())
                            .putInt("JavaScriptPaperPatternEditor:paperWidth",width)
                            .putInt("JavaScriptPaperPatternEditor:paperHeight",height)
                            .putFloat("JavaScriptPaperPatternEditor:paperScale",scale)
                            .putInt("JavaScriptPaperPatternEditor:paperColor",paperColor)
                            .putInt("JavaScriptPaperPatternEditor:patternColor",patternColor)
                            .commit();
                    try { startActivity(new Intent(ChangeQuickNotebookActivity.this, JavaScriptPaperPatternEditorActivity.class)); }
                    catch (Exception | Error e) { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show(); }
                    break;
                }
                case R.id.changequicknotebook_paper_image: {
                    pattern = Notebook.PaperPattern.Image;
                    // The preview image is cleared before the picker opens, so the old bitmap is
                    // not shown under the Image pattern. The chooser is started with request code
                    // 0.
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
                    // The code first checks for an app that can provide an image. If none exists,
                    // a non-cancelable dialog explains this, and the pattern stays set to Image.
                    if (getPackageManager().resolveActivity(intentAction, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try { startActivityForResult(Intent.createChooser(intentAction, getString(R.string.general_import_image_select)), 0); }
                        catch (ActivityNotFoundException e) { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_abort_toast, Snack.Type.Error).show(); }
                        catch (Exception | Error e) { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_abort_toast, Snack.Type.Error).show(); }
                    }
                    else {
                        Communication.Builder messageBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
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
                    zoomOn = paperZoomOn.isChecked();
                    // Toggling zoom always counts as a change, even if it is toggled back.
                    changes = true;
                    break;
                }
                case R.id.changequicknotebook_notebook_paper_view: {
                    // Tapping the paper preview resets the paper colour to the default. For Ruled,
                    // Checkered and Custom it also steps the pattern colour through red, green,
                    // blue, gray and black, then back to red. Any colour outside that list
                    // restarts at red.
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
                    textLayerSettings = false;
                    changes |= textLayerSettings != oldTextLayerSettings;
                    break;
                }
                case R.id.changequicknotebook_text_layer_custom_settings: {
                    textLayerSettings = true;
                    // The dialog edits working copies, from fontFamily through
                    // bottomMarginFraction. The textLayer fields take them over only on OK, so
                    // Cancel or Back keeps the stored text-layer values. textLayerSettings is
                    // already true at this point and stays true if the dialog is cancelled.
                    fontFamily = textLayerFontFamily;
                    fontStyle = textLayerFontStyle;
                    fontSize = textLayerFontSize;
                    fontColor = textLayerFontColor;
                    leftMarginFraction = textLayerLeftMargin;
                    rightMarginFraction = textLayerRightMargin;
                    // The saved margins are checked in pairs before the sliders are set up. A pair
                    // whose sum exceeds 0.995 is reset to 0.005 on each side, not trimmed, so the
                    // sliders never start in a state their listeners would have to correct.
                    if (leftMarginFraction + rightMarginFraction > 0.995f) { leftMarginFraction = 0.005f; rightMarginFraction = 0.005f; }
                    topMarginFraction = textLayerTopMargin;
                    bottomMarginFraction = textLayerBottomMargin;
                    if (topMarginFraction + bottomMarginFraction > 0.995f) { topMarginFraction = 0.005f; bottomMarginFraction = 0.005f; }

                    Communication.Builder messageBuilder = new Communication.Builder(ChangeQuickNotebookActivity.this);
                    messageBuilder.setCancelable(true)
                            .setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    communicationShown = null;
                                    // OK copies every working value back, including the values of
                                    // sliders the user never touched.
                                    textLayerFontFamily = fontFamily;
                                    textLayerFontStyle = fontStyle;
                                    textLayerFontSize = fontSize;
                                    textLayerFontColor = fontColor;
                                    textLayerLeftMargin = leftMarginFraction;
                                    textLayerTopMargin = topMarginFraction;
                                    textLayerRightMargin = rightMarginFraction;
                                    textLayerBottomMargin = bottomMarginFraction;
                                    // The tolerances sit just under one slider step: 0.9 for font
                                    // size, where a step is 1 percent, and 0.0045 for margins,
                                    // where a step is 0.005. Float noise from converting values to
                                    // steps and back therefore does not count as a change, but any
                                    // real step does. The |= keeps an earlier change flagged.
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
                        // dialogSize 1 and 2 pick the smaller layouts. Size 0 and any other value
                        // fall back to the standard layout.
                        switch (dialogSize) {
                            case 1: textLayerView = inflater.inflate(R.layout.textlayerprime_small1layout, null); break;
                            case 2: textLayerView = inflater.inflate(R.layout.textlayerprime_small2layout, null); break;
                            case 0: default: textLayerView = inflater.inflate(R.layout.textlayerprime_layout, null); break;
                        }
                        message.setView(textLayerView);

                        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Callbacks from disabled buttons are ignored and leave the
                                // working font values untouched.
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
                                // The colour picker and the alpha slider both write into the
                                // single fontColor value through ColorTools, so a colour pick and
                                // an opacity change combine. The preview is refreshed after each
                                // one.
                                fontColor = ColorTools.setRGB(fontColor, color);
                                if (selectColorsRGB) colorText.setText(getString(R.string.general_default_color_value, ColorTools.getRGBString(fontColor)));
                                textPreview.setFontColor(fontColor);
                            }
                        };
                        SeekBar.OnSeekBarChangeListener onAlphaChanged = new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                fontColor = ColorTools.setAlpha(fontColor, value);
                                // Opacity is shown as a percentage of 255. For example, alpha 128
                                // shows about 50.2.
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
                                // Each slider step is half a percent, so progress 0 to 199 gives
                                // 0.000 to 0.995 of the page. If left plus right would exceed
                                // 0.995, the right margin gives way, so at least 0.005 of the
                                // width always stays between them.
                                leftMarginFraction = value * 0.005f;
                                if (leftMarginFraction + rightMarginFraction > 0.995f) {
                                    rightMarginFraction = 0.995f - leftMarginFraction;
                                    // The cast truncates, so the right slider lands on the step at
                                    // or below the clamped fraction. That call fires the right
                                    // slider's own listener, which recomputes rightMarginFraction
                                    // from the step, finds the sum within 0.995 and does not push
                                    // back. Example: left 0.600 with right 0.500 sums to 1.100, so
                                    // right becomes about 0.395 and its slider goes to step 78 or
                                    // 79, depending on float rounding.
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
                                // This mirrors the left-margin listener: here the left margin
                                // gives way when the pair would exceed 0.995, and moving the left
                                // slider brings the sum back within range without bouncing.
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
                                // Top and bottom follow the same rule as left and right: steps of
                                // 0.005, the pair capped at 0.995, and the partner slider moved to
                                // the truncated step.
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
                                // Here the top margin gives way when the pair would exceed 0.995.
                                // Its slider callback then sees a sum within range and changes
                                // nothing further.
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
                        // In RGB mode the numeric text replaces the colour wheel, and its ellipsis
                        // cuts at the start so the end of the value stays visible.
                        if (selectColorsRGB) {
                            colorText.setText(getString(R.string.general_default_color_value, ColorTools.getRGBString(fontColor)));
                            colorText.setEllipsize(TextUtils.TruncateAt.START);
                        }
                        colorPicker = (ColorPickerView) textLayerView.findViewById(R.id.textlayerprime_color_picker);
                        colorPicker.setColor(fontColor);
                        colorPicker.setOnInstantlyColorChangedListener(onColorCanged);
                        LinearLayout colorPickerRGB = (LinearLayout) textLayerView.findViewById(R.id.textlayerprime_color_picker_rgb);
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
                        // Alpha runs over the full byte range, 0 to 255.
                        alpha.setMax(255);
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
                        // fontSize is a percentage from 25 to 300, and progress is fontSize minus
                        // 25. For example, 100% gives step 75. A fractional size loses its
                        // fraction here, and again in onSizeChanged, which rebuilds the size from
                        // the step.
                        size.setProgress((int)(fontSize - 25.0f));
                        // Every slider gets its progress before its listener is attached, so the
                        // initial positioning neither runs the margin clamping nor rewrites the
                        // working values from truncated steps.
                        size.setOnSeekBarChangeListener(onSizeChanged);
                        leftMargin = (SeekBar) textLayerView.findViewById(R.id.textlayerprime_left); // 0-99.5%
                        leftMargin.setMax(199);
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
                        // The radio listeners are already attached at this point, so these calls
                        // also push the family and style into the preview. They only reassign the
                        // value already held.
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
                        // An inflation failure only shows a snack. Controls looked up before the
                        // failure keep their new references, and no dialog is shown.
                        try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error ignored) {}
                    }
                    catch (Exception | Error ignored) {
                        try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception | Error ignored1) {}
                    }
                    // This runs whether or not the dialog could be inflated, so switching to
                    // custom settings counts as a change even when the setup dialog never appears.
                    changes |= textLayerSettings != oldTextLayerSettings;
                    break;
                }
                case R.id.changequicknotebook_notebook_cover_view: {
                    // Tapping the cover cycles through six cover colours. A colour not in the list
                    // restarts at the first one. Example: cyan has index 5, and (5 + 1) % 6 = 0
                    // gives red.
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
                case R.id.changequicknotebook_bitmap_cover_view: {
                    // This does the same as for the drawn cover view. The colour reaches whichever
                    // of the two views the icon setting uses, and the colour picker.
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
                    // The activity closes with RESULT_CANCELED and writes none of the
                    // NewQuickNotebook keys. Keys already committed under ChangeQuickNotebook by
                    // the name and template dialogs stay written.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                }
                case R.id.changequicknotebook_change: {
                    // Saving happens only when both dimensions lie in range, using the same bounds
                    // as the check that disables the change item. Otherwise the click does nothing
                    // and the activity stays open.
                    if (width >= 100 && width <= Notebook.widthMax && height >= 100 && height <= Notebook.heightMax) {
                        getSharedPreferences("LectureNotes",MODE_PRIVATE).edit()
                                .putString("NewQuickNotebook:path",path)
                                .putInt("NewQuickNotebook:nameVariant",nameVariant)
                                .putInt("NewQuickNotebook:paperWidth",width)
                                .putInt("NewQuickNotebook:paperHeight",height)
                                .putBoolean("NewQuickNotebook:paperZoomOn",zoomOn)
                                .putFloat("NewQuickNotebook:paperZoom",zoom)
                                .commit();
                        // Patterns are stored as integer codes. Image and Custom use 98 and 99,
                        // not 3 and 4. Whatever reads NewQuickNotebook:paperPattern has to use the
                        // same mapping.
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
                        // Font family is stored as 0 to 2 and font style as 0 to 3, in the order
                        // of their cases.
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
                        // Cover styles are stored as codes: Default is 0, the plain and first-page
                        // styles are 1 to 3, and the four image styles are 96 to 99.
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
                        // RESULT_OK is set only after every key has been committed.
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                }
            }
        }
    };
}
