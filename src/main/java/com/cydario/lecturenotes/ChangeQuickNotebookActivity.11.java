package com.cydario.lecturenotes;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;

public class ChangeQuickNotebookActivity extends Activity
{
    /**
     * Index into LectureNotes.dialogSizeFraction and LectureNotes.textSize.
     */
    private int dialogSize = 0;
    private float screenDensityScale = (float) 1.0;

    /**
     * Holds the dialog currently on screen, or null when none is open.
     */
    private Communication communicationShown = null;
    private boolean paperSizeHelpCommunicationShown = false;

    // Dialog listing the page sizes that fit into a notebook; picking one
    // fills the width and height fields.
    private class PaperSizeHelpDialog
    {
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
        private final int widthNative;
        private final int heightNative;
        private final int heightNativePrime;

        /**
         * Building this object measures the screen, builds the dialog and shows it immediately.
         */
        public PaperSizeHelpDialog()
        {
            final int orientation
                    = getResources().getConfiguration().orientation;

            // From API 24 the real display metrics are read, including system bars. Older versions
            // use the decor view size, which reflects the current window layout.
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
            // heightNative leaves out the action bar, while heightNativePrime is the full measured
            // height. Both are offered as choices and checked against heightMax separately.
            heightNative = heightNativePrime - getActionBar().getHeight();

            // The margins are subtracted from the PDF paper sizes, so they must use the same units
            // as paperWidthPDF and paperHeightPDF.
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
            while(widthA4Portrait > Notebook.widthMax)
            {
                // Halving then dropping an odd remainder keeps every width even, e.g. 1366 becomes
                // 683 and then 682. Each pass at least halves the width, so the loop always ends.
                // A zero width skips the loop and yields zero heights.
                widthA4Portrait /= 2;
                if((widthA4Portrait & 1) != 0) --widthA4Portrait;
            }
            // All eight paper sizes start from the same width fitted to widthMax. Each is then
            // shrunk on its own until its height fits.
            widthA4Landscape = widthA4Portrait;
            widthUSLetterPortrait = widthA4Portrait;
            widthUSLetterLandscape = widthA4Portrait;
            widthA3Portrait = widthA4Portrait;
            widthA3Landscape = widthA4Portrait;
            widthUSLedgerPortrait = widthA4Portrait;
            widthUSLedgerLandscape = widthA4Portrait;
            // The height keeps the aspect of the printable PDF area, paper size minus margins, and
            // adding 0.5F before the cast rounds to nearest. For example, width 1000 with a 500 by
            // 700 printable area gives 1400.
            heightA4Portrait = (int)(widthA4Portrait
                    * (NotebookExportPDFActivity.paperHeightPDF[0]
                    - pdfPageMarginHeight)
                    / (NotebookExportPDFActivity.paperWidthPDF[0]
                    - pdfPageMarginWidth) + 0.5F);
            // Only the width is shrunk here, since it already fits widthMax; the height is
            // recomputed from it on every pass until it also fits.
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
            // Indices 0 to 7 of paperWidthPDF and paperHeightPDF must follow the same order as
            // paperSizes and the click switch below.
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
            final int ignorePaperSizes;
            // ignorePaperSizes counts entries cut from the end of paperSizes, so the two native
            // entries must stay last. 2 drops both when the native size exceeds the limits; 1
            // drops only native prime.
            if(widthNative <= Notebook.widthMax
                    && heightNative <= Notebook.heightMax)
            {
                // Native prime is skipped when it is too tall, when it equals heightNative (the
                // action bar height is zero, so it would be a duplicate), or on Amazon devices
                // whose model starts with "kf".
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

            // With a dialogSizeFraction of 1.0 and density 2.0, padding is 4 px, giving 8 px side
            // padding and a 16 px hanging indent.
            final int padding
                    = (int) (2 * LectureNotes.dialogSizeFraction[dialogSize]
                    * screenDensityScale);

            // One view per remaining entry; the list holds 8 to 10 rows.
            final TextView[] textViews
                    = new TextView[paperSizes.length - ignorePaperSizes];
            for(int i = 0; i < textViews.length; ++i)
            {
                textViews[i] = new TextView(ChangeQuickNotebookActivity.this);
                // Every placeholder is replaced in every string; only those present in a given
                // resource have any effect.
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
                // This is a hanging indent: the first line has no margin and wrapped lines are
                // indented by 4 * padding.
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
            // Any orientation other than portrait or landscape uses the square text.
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
            // The header reports heightNativePrime, the full height, not the height without the
            // action bar.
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
            // The list sits in a ScrollView together with the header and footer texts, so all
            // three scroll as one.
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
                            // Every way of closing the dialog clears both flags so they stay in
                            // step with what is on screen.
                            communicationShown = null;
                            paperSizeHelpCommunicationShown = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling by back or outside touch needs the same reset as the
                            // cancel button.
                            communicationShown = null;
                            paperSizeHelpCommunicationShown = false;
                        }
                    });
            final Communication communicationCode = builder.create();
            communicationCode.setTitle(R.string.papersizehelp_title);
            communicationCode.setView(verticalScrollView);

            final int ignorePaperSizes_ = ignorePaperSizes;
            listView.setOnItemClickListener(new
                    AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> parent
                        , final View view, final int position, final long id)
                {
                    // The dialog is dismissed and its flags cleared before the fields are filled.
                    communicationCode.dismiss();
                    communicationShown = null;
                    paperSizeHelpCommunicationShown = false;

                    // The position is clamped to the shown rows, 0 to paperSizes.length - 1 -
                    // ignorePaperSizes. Cases 0 to 9 follow the paperSizes order, so row 8 is
                    // native and row 9 is native prime.
                    final int check = Math.max(0, position);
                    final int check_ = Math.min(check
                            , paperSizes.length - 1 - ignorePaperSizes_);
                    final String paperWidth;
                    final String paperHeight;
                    switch(check_)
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
                    // The cursor goes to the end of the new text, and any earlier validation error
                    // is cleared.
                    widthView.setText(paperWidth);
                    widthView.setSelection(paperWidth.length());
                    widthView.setError(null);
                    heightView.setText(paperHeight);
                    heightView.setSelection(paperHeight.length());
                    heightView.setError(null);
                }
            });

            // Both flags are set before show(), so they already hold the dialog while it is
            // visible.
            paperSizeHelpCommunicationShown = true;
            communicationShown = communicationCode;
            communicationCode.show();
        }
    }

    /**
     * Both fields must be set before a paper size is picked, since the click handler writes into
     * them.
     */
    private EditText widthView = null;
    private EditText heightView = null;
}
