package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Receives the results of the import and export activities started for one notebook. It chains
 * them together by passing values through the "LectureNotes" shared preferences.
 */
public class NotebookOverviewActivity extends Activity {
    private boolean useDarkTheme = false;
    /**
     * path and name identify the notebook. They are handed to Notebook and stored in the import
     * preferences. An empty name blocks the image set import and the export follow-ups.
     */
    private String path = "";
    private String name = "Notebook";
    private Notebook notebook = null;
    /**
     * The dialog currently on screen, if any. Every button handler clears it again.
     */
    private AlertDialog alertDialogShown = null;
    /**
     * Set after an import leaves the notebook with exactly one layer. The hint sequence restarts
     * at 0.
     */
    private boolean displayHint = false;
    private int hintNumber = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 0 image set picked, 1 PDF picked, 2 page count returned, 3 pages
        // rendered, 4 import finished, 5 ZIP exported, 6 PDF exported with view/share option, 7
        // PDF exported for sharing. The PDF flow runs 1, 2, 3, 4 and the image set flow runs 0, 4.
        // Result codes other than OK or CANCELED are ignored.
        switch (requestCode) {
            case 0:
                // result from import selected image set as pages
                if (resultCode == RESULT_OK) {
                    Uri selectedImageZIPUri = (data != null) ? data.getData() : null;
                    // An empty notebook name aborts with the cancel toast, even when a file was
                    // picked.
                    if ((selectedImageZIPUri != null) && (!name.equals(""))) {
                        // file "content://" URI may need to be changed to a "file://" URI
                        try {
                            // The DATA column is used as a generic file-path column. If the
                            // provider lacks it, getColumnIndex returns -1 and the URI stays
                            // unchanged.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(selectedImageZIPUri, filePathColumn, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    if (columnIndex != -1) {
                                        String filePath = cursor.getString(columnIndex);
                                        if (filePath != null) {
                                            File imageZIPFile = new File(filePath);
                                            if ((imageZIPFile != null) && (imageZIPFile.exists()))
                                                selectedImageZIPUri = Uri.fromFile(imageZIPFile);
                                        }
                                    }
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            ;
                        } catch (Error e) {
                            ;
                        }

                        // set preferences
                        SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                        // Marks the source as a picked file rather than the clipboard.
                        sharedPrefEditor.putBoolean("NotebookImportImageZIP:clipboard", false);  // not importing image set from clipboard
                        sharedPrefEditor.putString("NotebookImportImageZIP:path", path);
                        sharedPrefEditor.putString("NotebookImportImageZIP:name", name);
                        // Stores either the converted file URI or, if the lookup failed, the
                        // original content URI.
                        sharedPrefEditor.putString("NotebookImportImageZIP:uri", selectedImageZIPUri.toString());
                        // commit writes synchronously, so the values are stored before the import
                        // activity is launched.
                        sharedPrefEditor.commit();

                        // start NotebookImportImageZIPActivity
                        try {
                            Intent notebookImportImageZIPIntent = new Intent(this, NotebookImportImageZIPActivity.class);
                            // Both import activities report back under request code 4, so one
                            // handler refreshes the notebook.
                            startActivityForResult(notebookImportImageZIPIntent, 4);
                        } catch (Exception e) {
                            Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
                        } catch (Error e) {
                            Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
                        }

                    } else
                        Toast.makeText(this, getString(R.string.notebookoverview_import_image_set_as_pages_cancel_toast), Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.notebookoverview_import_image_set_as_pages_cancel_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                // result from import PDF
                if (resultCode == RESULT_OK) {
                    Uri selectedPDFUri = (data != null) ? data.getData() : null;
                    if (selectedPDFUri != null) {
                        // file "content://" URI may need to be changed to a "file://" URI
                        try {
                            // Same lookup as for the image set: the URI is turned into a file URI
                            // only when the provider reports a path that exists.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(selectedPDFUri, filePathColumn, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    if (columnIndex != -1) {
                                        String filePath = cursor.getString(columnIndex);
                                        if (filePath != null) {
                                            File pdfFile = new File(filePath);
                                            if ((pdfFile != null) && (pdfFile.exists()))
                                                selectedPDFUri = Uri.fromFile(pdfFile);
                                        }
                                    }
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            ;
                        } catch (Error e) {
                            ;
                        }

                        // check for file:// path
                        String pdfPath = Uri.decode(selectedPDFUri.getEncodedPath());
                        File pdfFile = new File(pdfPath);
                        if ((pdfFile == null) || (!pdfFile.exists())) {
                            File externalStorageDirectory = Environment.getExternalStorageDirectory();
                            if (externalStorageDirectory != null) {
                                // some URIs may exist some custom URIs for mapping, i.e. we can try to get the true standard Uri here
                                String[][] specialContentProvider = new String[][]
                                        {
                                                // e.g. URI:///document/primary:<RELATIVESDCARDPATH> should be mapped to <EXTERNALSTORAGE>/<RELATIVESDCARDPATH>
                                                {"/document/primary:", externalStorageDirectory.getAbsolutePath() + File.separator},
                                                {"/mimetype/", ""}
                                        };
                                boolean found = false;
                                for (int i = 0; (!found) && (i < specialContentProvider.length); i++) {
                                    // Only the first matching prefix is applied; found is set even
                                    // when the mapped file does not exist. In that case pdfFile
                                    // keeps pointing at the missing file and the local-file toast
                                    // is shown.
                                    if (pdfPath.startsWith(specialContentProvider[i][0])) {
                                        pdfPath = specialContentProvider[i][1] + pdfPath.substring(specialContentProvider[i][0].length());
                                        pdfFile = new File(pdfPath);
                                        if ((pdfFile != null) && (pdfFile.exists())) {
                                            selectedPDFUri = Uri.fromFile(pdfFile);
                                            // Re-derives the path from the new file URI so that
                                            // pdfPath, pdfFile and selectedPDFUri all describe the
                                            // same file.
                                            pdfPath = Uri.decode(selectedPDFUri.getEncodedPath());
                                            pdfFile = new File(pdfPath);
                                        }
                                        found = true;
                                    }
                                }
                            }
                        }
                        // Only an existing local file is passed on for page counting. Anything
                        // else gets the local-file toast.
                        if ((pdfFile != null) && (pdfFile.exists())) {
                            // invoke PDF View to count number of pages
                            Intent countPagesIntent = new Intent("com.cydario.pdfview.action.COUNT_PAGES");
                            countPagesIntent.setDataAndType(selectedPDFUri, "application/pdf");
                            // Passes the app's display orientation along with the request.
                            countPagesIntent.putExtra("DISPLAY_ORIENTATION", LectureNotesPrefs.getAppDisplayOrientationNumerical(this));
                            try {
                                // The page count comes back under request code 2.
                                startActivityForResult(countPagesIntent, 2);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                            } catch (SecurityException e) {
                                Toast.makeText(this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                            } catch (Error e) {
                                Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(this, getString(R.string.general_pdfview_local_file_toast), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                // result from PDF View count number of pages intent
                if (resultCode == RESULT_OK) {
                    Uri selectedPDFUri = (data != null) ? data.getData() : null;
                    if (selectedPDFUri != null) {
                        // data is non-null here, because getData returned a URI.
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            // getInt returns 0 when "PAGES" is missing, and a count of 0 or less
                            // ends in the problem toast below.
                            final int numberOfPDFPages = (data != null) ? bundle.getInt("PAGES") : 0;
                            if (numberOfPDFPages > 0) {
                                // A single-page PDF skips the choice dialog and is rendered at
                                // once.
                                if (numberOfPDFPages > 1) {
                                    // multiple pages PDF
                                    // show choose page set dialog
                                    class ChoosePageSetDialog {
                                        final private TextWatcher subsetValueTextWatcher = new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                ;
                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                ;
                                            }

                                            // Parses the typed page set on every edit. The syntax
                                            // is comma-separated items, each a page number or a
                                            // range "a-b". For example, with 10 pages, "1-3,7,5-4"
                                            // gives {1,2,3,4,5,7}. Any bad item empties the set
                                            // and falls back to "all pages".
                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                String subset = s.toString();
                                                pageSubset.clear();
                                                int i;
                                                boolean invalid = false;   // invalid flag
                                                // check for invalid characters
                                                if (subset.replaceAll("[0-9,-]", "").length() != 0)
                                                    invalid = true;
                                                if (!invalid) {
                                                    i = subset.indexOf(",");
                                                    String subString;
                                                    // Splits the text at commas from left to right and
                                                    // stops at the first item that fails. Pages added by
                                                    // earlier items are then thrown away at the invalid
                                                    // branch below.
                                                    while ((invalid == false) && (i != -1)) {
                                                        subString = subset.substring(0, i);
                                                        subset = subset.substring(i + 1);
                                                        if (!handleString(subString))
                                                            invalid = true;
                                                        i = subset.indexOf(",");
                                                    }
                                                    // The last item, or the whole text when it has no
                                                    // comma, is checked here. An empty string or a
                                                    // trailing comma gives an empty item, which does not
                                                    // parse and makes the input invalid.
                                                    if (invalid == false) {
                                                        if (!handleString(subset))
                                                            invalid = true;
                                                    }
                                                }
                                                if (invalid) {
                                                    pageSubset.clear();
                                                    all.setChecked(true);
                                                    subset_button.setChecked(false);
                                                } else if ((pageSubset.size() == 0) || (pageSubset.size() == numberOfPDFPages)) {
                                                    all.setChecked(true);
                                                    subset_button.setChecked(false);
                                                } else {
                                                    all.setChecked(false);
                                                    subset_button.setChecked(true);
                                                }
                                            }

                                            // return true for success, false for error
                                            private boolean handleString(String subString) {
                                                boolean success = true;
                                                int j = subString.indexOf("-");
                                                if (j != -1) {
                                                    String subString1 = subString.substring(0, j);
                                                    String subString2 = subString.substring(j + 1);
                                                    try {
                                                        int value1 = Integer.parseInt(subString1);
                                                        int value2 = Integer.parseInt(subString2);
                                                        // Bounds are checked against the page count before
                                                        // anything is added. Throwing NumberFormatException
                                                        // sends out-of-range pages down the same failure
                                                        // path as text that does not parse.
                                                        if ((value1 < 1) || (value1 > numberOfPDFPages) || (value2 < 1) || (value2 > numberOfPDFPages))
                                                            throw new NumberFormatException();
                                                        // Reversed ranges are accepted, so "5-3" adds 3, 4
                                                        // and 5. Pages already in the set are merged by the
                                                        // HashSet, so "1-3,2" yields three pages.
                                                        if (value1 <= value2) {
                                                            for (int k = value1; k <= value2; k++)
                                                                pageSubset.add(k);
                                                        } else {
                                                            for (int k = value2; k <= value1; k++)
                                                                pageSubset.add(k);
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        success = false;
                                                    } catch (Exception e) {
                                                        success = false;
                                                    } catch (Error e) {
                                                        success = false;
                                                    }
                                                } else {
                                                    try {
                                                        int value1 = Integer.parseInt(subString);
                                                        if ((value1 < 1) || (value1 > numberOfPDFPages))
                                                            throw new NumberFormatException();
                                                        pageSubset.add(value1);
                                                    } catch (NumberFormatException e) {
                                                        success = false;
                                                    } catch (Exception e) {
                                                        success = false;
                                                    } catch (Error e) {
                                                        success = false;
                                                    }
                                                }
                                                return success;
                                            }
                                        };
                                        TextView text;
                                        RadioButton all;
                                        RadioButton subset_button;
                                        EditText subsetValue;
                                        /**
                                         * Always holds pages within 1..numberOfPDFPages, because
                                         * handleString range-checks every value before adding it.
                                         * The positive button relies on this when it fills
                                         * pageSet.
                                         */
                                        final HashSet<Integer> pageSubset = new HashSet<Integer>();
                                        private final View.OnClickListener onClickListener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The two radio buttons are kept mutually exclusive
                                                // by hand here.
                                                int viewId = view.getId();
                                                switch (viewId) {
                                                    case R.id.notebooksboardnotebookoverview_choosepageset_all:
                                                        subset_button.setChecked(false);
                                                        break;
                                                    case R.id.notebooksboardnotebookoverview_choosepageset_subset:
                                                        // Subset mode is only accepted when the current text
                                                        // produced a nonempty set. Otherwise the click is
                                                        // undone and "all" stays selected.
                                                        if (pageSubset.size() > 0)
                                                            all.setChecked(false);
                                                        else
                                                            subset_button.setChecked(false);
                                                        break;
                                                }
                                            }
                                        };

                                        /**
                                         * numberOfPDFPages here has the same value as the captured
                                         * local that the text watcher uses, since both come from
                                         * the same call.
                                         */
                                        public ChoosePageSetDialog(final int numberOfPDFPages, final Uri pdfUri) {
                                            // show number of pages in PDF file and let user choose to import all pages or a subset
                                            // AlertDialog Builder
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                            // Not cancelable, so the dialog closes only through OK
                                            // or Cancel. Both clear alertDialogShown.
                                            alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            // Cleared first, so the reference is dropped even if
                                                            // launching the render activity fails.
                                                            alertDialogShown = null;
                                                            if (all.isChecked()) {
                                                                SharedPreferences sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                                                                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                                                // With all pages chosen, both counts equal the PDF's
                                                                // page total.
                                                                sharedPrefEditor.putInt("NotebookImportPDF:numberOfPDFPages", numberOfPDFPages);
                                                                sharedPrefEditor.commit();

                                                                sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                                                                sharedPrefEditor = sharedPref.edit();
                                                                sharedPrefEditor.putInt("NotebookImportPDF:numberOfPages", numberOfPDFPages);
                                                                sharedPrefEditor.commit();

                                                                // Page numbers are 1-based. For example, 3 pages
                                                                // give [1,2,3].
                                                                int[] pageSet = new int[numberOfPDFPages];
                                                                for (int i = 0; i < numberOfPDFPages; i++)
                                                                    pageSet[i] = i + 1;   // PDF page numbers starts at 1

                                                                // A null file here means no destination is
                                                                // available, and the problem toast is shown instead.
                                                                File pdfPageFile = ExternalStorage.getFile(NotebookOverviewActivity.this, "pdfpage%d.png");
                                                                if (pdfPageFile != null) {
                                                                    Intent renderPageSetIntent = new Intent("com.cydario.pdfview.action.RENDER_PAGES");
                                                                    renderPageSetIntent.setDataAndType(pdfUri, "application/pdf");
                                                                    renderPageSetIntent.putExtra("DISPLAY_ORIENTATION", LectureNotesPrefs.getAppDisplayOrientationNumerical(NotebookOverviewActivity.this));
                                                                    renderPageSetIntent.putExtra("PAGE_SET", pageSet);
                                                                    renderPageSetIntent.putExtra("RESOLUTION", LectureNotesPrefs.getImportMultiplePagesPDFResolution(NotebookOverviewActivity.this));
                                                                    // Target size and auto-rotation are only sent when
                                                                    // auto-adjust is on. Otherwise the renderer gets
                                                                    // just the resolution.
                                                                    if (LectureNotesPrefs.getImportMultiplePagesPDFResolutionAutoAdjust(NotebookOverviewActivity.this)) {
                                                                        // Reloads the notebook to read its current paper
                                                                        // size. This replaces the notebook field.
                                                                        notebook = new Notebook(NotebookOverviewActivity.this, path, name);
                                                                        if (notebook != null) {
                                                                            // The target size is the paper size minus the margin
                                                                            // fractions, truncated to int. For example, a width
                                                                            // of 1000 with left and right margins of 0.05 gives
                                                                            // 900.
                                                                            renderPageSetIntent.putExtra("PAGE_WIDTH", (int) (notebook.getPaperWidth() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFLeftMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFRightMargin(NotebookOverviewActivity.this))));
                                                                            renderPageSetIntent.putExtra("PAGE_HEIGHT", (int) (notebook.getPaperHeight() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFTopMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFBottomMargin(NotebookOverviewActivity.this))));
                                                                            renderPageSetIntent.putExtra("AUTO_ROTATE", LectureNotesPrefs.getAutoRotateImportedMultiplePagesPDF(NotebookOverviewActivity.this));
                                                                        }
                                                                    }
                                                                    renderPageSetIntent.putExtra("TRANSLUCENT", LectureNotesPrefs.getImportMultiplePagesPDFTranslucent(NotebookOverviewActivity.this));
                                                                    // The destination is passed as this absolute path,
                                                                    // including the "%d" in the file name.
                                                                    renderPageSetIntent.putExtra("DESTINATION", pdfPageFile.getAbsolutePath());
                                                                    try {
                                                                        // The rendered pages come back under request code 3.
                                                                        startActivityForResult(renderPageSetIntent, 3);
                                                                    } catch (ActivityNotFoundException e) {
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                    } catch (SecurityException e) {
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
                                                                    } catch (Exception e) {
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                    } catch (Error e) {
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                } else
                                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                // subset_button is checked
                                                                if (pageSubset.size() > 0) {
                                                                    SharedPreferences sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                                                                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                                                    sharedPrefEditor.putInt("NotebookImportPDF:numberOfPDFPages", numberOfPDFPages);
                                                                    sharedPrefEditor.commit();

                                                                    sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                                                                    sharedPrefEditor = sharedPref.edit();
                                                                    // numberOfPDFPages stays the document's total, while
                                                                    // numberOfPages is the count actually rendered. For
                                                                    // example, "2,5" on a 10-page PDF stores 10 and 2.
                                                                    sharedPrefEditor.putInt("NotebookImportPDF:numberOfPages", pageSubset.size());
                                                                    sharedPrefEditor.commit();

                                                                    // pageSet is sized to the set and filled by scanning
                                                                    // 1..N, so it comes out in ascending order even
                                                                    // though the HashSet has no order. For example,
                                                                    // {7,2,5} becomes [2,5,7]. The index cannot overrun,
                                                                    // because every member lies within 1..N.
                                                                    int[] pageSet = new int[pageSubset.size()];
                                                                    int i = 0;
                                                                    for (int j = 1; j <= numberOfPDFPages; j++) {
                                                                        if (pageSubset.contains(j))
                                                                            pageSet[i++] = j;    // PDF page numbers starts at 1
                                                                    }

                                                                    File pdfPageFile = ExternalStorage.getFile(NotebookOverviewActivity.this, "pdfpage%d.png");
                                                                    if (pdfPageFile != null) {
                                                                        Intent renderPageSetIntent = new Intent("com.cydario.pdfview.action.RENDER_PAGES");
                                                                        renderPageSetIntent.setDataAndType(pdfUri, "application/pdf");
                                                                        renderPageSetIntent.putExtra("DISPLAY_ORIENTATION", LectureNotesPrefs.getAppDisplayOrientationNumerical(NotebookOverviewActivity.this));
                                                                        renderPageSetIntent.putExtra("PAGE_SET", pageSet);
                                                                        renderPageSetIntent.putExtra("RESOLUTION", LectureNotesPrefs.getImportMultiplePagesPDFResolution(NotebookOverviewActivity.this));
                                                                        if (LectureNotesPrefs.getImportMultiplePagesPDFResolutionAutoAdjust(NotebookOverviewActivity.this)) {
                                                                            notebook = new Notebook(NotebookOverviewActivity.this, path, name);
                                                                            if (notebook != null) {
                                                                                renderPageSetIntent.putExtra("PAGE_WIDTH", (int) (notebook.getPaperWidth() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFLeftMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFRightMargin(NotebookOverviewActivity.this))));
                                                                                renderPageSetIntent.putExtra("PAGE_HEIGHT", (int) (notebook.getPaperHeight() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFTopMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFBottomMargin(NotebookOverviewActivity.this))));
                                                                                renderPageSetIntent.putExtra("AUTO_ROTATE", LectureNotesPrefs.getAutoRotateImportedMultiplePagesPDF(NotebookOverviewActivity.this));
                                                                            }
                                                                        }
                                                                        renderPageSetIntent.putExtra("TRANSLUCENT", LectureNotesPrefs.getImportMultiplePagesPDFTranslucent(NotebookOverviewActivity.this));
                                                                        renderPageSetIntent.putExtra("DESTINATION", pdfPageFile.getAbsolutePath());
                                                                        try {
                                                                            startActivityForResult(renderPageSetIntent, 3);
                                                                        } catch (ActivityNotFoundException e) {
                                                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                        } catch (SecurityException e) {
                                                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
                                                                        } catch (Exception e) {
                                                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                        } catch (Error e) {
                                                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } else
                                                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    // empty page subset
                                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                    }).setNegativeButton(getString(R.string.general_cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            alertDialogShown = null;
                                                        }
                                                    });
                                            // create alert dialog
                                            AlertDialog alertDialog = alertDialogBuilder.create();
                                            alertDialog.setTitle(getString(R.string.general_choosepageset));
                                            try {
                                                LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                                View choosepageset_layout = null;
                                                // A dialog size of 1 or 2 selects a smaller layout;
                                                // any other value uses the standard one.
                                                switch (LectureNotesPrefs.getDialogSize(NotebookOverviewActivity.this)) {
                                                    case 1:
                                                        choosepageset_layout = li.inflate(R.layout.choosepageset_small1layout, null);
                                                        break;
                                                    case 2:
                                                        choosepageset_layout = li.inflate(R.layout.choosepageset_small2layout, null);
                                                        break;
                                                    default:
                                                        choosepageset_layout = li.inflate(R.layout.choosepageset_layout, null);
                                                        break;
                                                }
                                                text = (TextView) choosepageset_layout.findViewById(R.id.notebooksboardnotebookoverview_choosepageset_text);
                                                // Locale.ENGLISH keeps the page count in ASCII
                                                // digits.
                                                text.setText(String.format(Locale.ENGLISH, getString(R.string.general_pdf_contains_pages), numberOfPDFPages));
                                                all = (RadioButton) choosepageset_layout.findViewById(R.id.notebooksboardnotebookoverview_choosepageset_all);
                                                all.setOnClickListener(onClickListener);
                                                subset_button = (RadioButton) choosepageset_layout.findViewById(R.id.notebooksboardnotebookoverview_choosepageset_subset);
                                                subset_button.setOnClickListener(onClickListener);
                                                subsetValue = (EditText) choosepageset_layout.findViewById(R.id.notebooksboardnotebookoverview_choosepageset_subset_value);
                                                // Added only after both radio buttons are assigned,
                                                // because the watcher calls setChecked on them. The
                                                // setText below fires it at once.
                                                subsetValue.addTextChangedListener(subsetValueTextWatcher);
                                                all.setChecked(true);
                                                subset_button.setChecked(false);
                                                // Formatted with Locale.ENGLISH so that the initial
                                                // "1-N" contains only the characters the parser
                                                // accepts. Locale digits of another script would
                                                // make it invalid.
                                                String initialChooseSet = String.format(Locale.ENGLISH, "1-%d", numberOfPDFPages);
                                                // This triggers afterTextChanged, which fills
                                                // pageSubset with every page, so selecting "subset"
                                                // without editing renders all pages.
                                                subsetValue.setText(initialChooseSet);
                                                // Places the cursor after the initial text.
                                                subsetValue.setSelection(initialChooseSet.length());
                                                alertDialog.setView(choosepageset_layout);
                                                try {
                                                    // Keeps the keyboard hidden when the dialog opens,
                                                    // since "all" is preselected.
                                                    Window alertDialogWindow = alertDialog.getWindow();
                                                    if (alertDialogWindow != null)
                                                        alertDialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                                } catch (Exception e) {
                                                    ;
                                                } catch (Error e) {
                                                    ;
                                                }
                                                // Assigned only after the layout is fully wired, so
                                                // a failed inflate leaves alertDialogShown
                                                // untouched.
                                                alertDialogShown = alertDialog;
                                            } catch (InflateException ie) {
                                                try {
                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
                                                } catch (Exception ie2) {
                                                    ;
                                                } catch (Error ie2) {
                                                    ;
                                                }
                                                return;
                                            } catch (Exception e) {
                                                try {
                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
                                                } catch (Exception ie2) {
                                                    ;
                                                } catch (Error ie2) {
                                                    ;
                                                }
                                                return;
                                            } catch (Error e) {
                                                try {
                                                    Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
                                                } catch (Exception ie2) {
                                                    ;
                                                } catch (Error ie2) {
                                                    ;
                                                }
                                                return;
                                            }
                                            // A failure in show() is ignored, and no error is
                                            // reported.
                                            try {
                                                alertDialog.show();
                                            } catch (Exception e) {
                                                ;
                                            } catch (Error e) {
                                                ;
                                            }
                                        }

                                    }
                                    new ChoosePageSetDialog(numberOfPDFPages, selectedPDFUri);
                                } else {
                                    // exactly 1 page, render pages immediately

                                    // set preferences
                                    SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                    // A single-page PDF stores 1 for both the total and the
                                    // rendered count.
                                    sharedPrefEditor.putInt("NotebookImportPDF:numberOfPDFPages", 1);
                                    sharedPrefEditor.commit();

                                    sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                                    sharedPrefEditor = sharedPref.edit();
                                    sharedPrefEditor.putInt("NotebookImportPDF:numberOfPages", 1);
                                    sharedPrefEditor.commit();

                                    int[] pageSet = new int[1];
                                    // Page numbering is 1-based, the same as in the dialog path.
                                    pageSet[0] = 1;    // PDF page numbers start at 1

                                    File pdfPageFile = ExternalStorage.getFile(NotebookOverviewActivity.this, "pdfpage%d.png");
                                    if (pdfPageFile != null) {
                                        Intent renderPageSetIntent = new Intent("com.cydario.pdfview.action.RENDER_PAGES");
                                        renderPageSetIntent.setDataAndType(selectedPDFUri, "application/pdf");
                                        renderPageSetIntent.putExtra("DISPLAY_ORIENTATION", LectureNotesPrefs.getAppDisplayOrientationNumerical(NotebookOverviewActivity.this));
                                        renderPageSetIntent.putExtra("PAGE_SET", pageSet);
                                        renderPageSetIntent.putExtra("RESOLUTION", LectureNotesPrefs.getImportMultiplePagesPDFResolution(NotebookOverviewActivity.this));
                                        if (LectureNotesPrefs.getImportMultiplePagesPDFResolutionAutoAdjust(NotebookOverviewActivity.this)) {
                                            notebook = new Notebook(NotebookOverviewActivity.this, path, name);
                                            if (notebook != null) {
                                                renderPageSetIntent.putExtra("PAGE_WIDTH", (int) (notebook.getPaperWidth() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFLeftMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFRightMargin(NotebookOverviewActivity.this))));
                                                renderPageSetIntent.putExtra("PAGE_HEIGHT", (int) (notebook.getPaperHeight() * (1.0f - LectureNotesPrefs.getImportMultiplePagesPDFTopMargin(NotebookOverviewActivity.this) - LectureNotesPrefs.getImportMultiplePagesPDFBottomMargin(NotebookOverviewActivity.this))));
                                                renderPageSetIntent.putExtra("AUTO_ROTATE", LectureNotesPrefs.getAutoRotateImportedMultiplePagesPDF(NotebookOverviewActivity.this));
                                            }
                                        }
                                        renderPageSetIntent.putExtra("TRANSLUCENT", LectureNotesPrefs.getImportMultiplePagesPDFTranslucent(NotebookOverviewActivity.this));
                                        renderPageSetIntent.putExtra("DESTINATION", pdfPageFile.getAbsolutePath());
                                        try {
                                            startActivityForResult(renderPageSetIntent, 3);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (SecurityException e) {
                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Error e) {
                                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    } else
                                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_problem_toast), Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                // result from PDF View rendering page set intent
                if (resultCode == RESULT_OK) {
                    // set preferences for NotebookImportPDFActivity
                    SharedPreferences sharedPref = NotebookOverviewActivity.this.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    // Identifies the target notebook for the PDF import started next.
                    sharedPrefEditor.putString("NotebookImportPDF:path", path);
                    sharedPrefEditor.putString("NotebookImportPDF:name", name);
                    sharedPrefEditor.commit();

                    // start NotebookImportPDFActivity
                    try {
                        Intent notebookImportPDFIntent = new Intent(this, NotebookImportPDFActivity.class);
                        // Like the image set import, this reports back under request code 4.
                        startActivityForResult(notebookImportPDFIntent, 4);
                    } catch (Exception e) {
                        Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
                    } catch (Error e) {
                        Toast.makeText(this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                // result from import PDF or image set
                if (resultCode == RESULT_OK) {
                    // renew notebook
                    notebook = new Notebook(this, path, name);
                    // display hint
                    if ((notebook != null) && (notebook.getNumberOfLayers() == 1)) {
                        displayHint = true;
                        hintNumber = 0;
                    }
                }
                break;
            case 5:
                // result from export notebook as ZIP file
                if (resultCode == RESULT_OK) {
                    // startShareIntent
                    SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                    // The empty default means no ZIP file was recorded, and nothing is shared.
                    String zipFilePath = sharedPref.getString("NotebookExportZIP:ZIPfile", "");
                    if (!zipFilePath.equals("")) {
                        File zipFile = new File(zipFilePath);
                        if ((zipFile != null) && (zipFile.exists())) {
                            // start share intent
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("application/zip");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
                            PackageManager packageManager = getPackageManager();
                            // Checks for handlers of the send intent itself before wrapping it in
                            // a chooser. This lets the no-app alert be shown instead of an empty
                            // chooser.
                            List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (resInfos.size() > 0) {
                                try {
                                    startActivity(Intent.createChooser(shareIntent, getString(R.string.general_share_notebook_title)));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(this, getString(R.string.general_share_notebook_abort_toast), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(this, getString(R.string.general_share_notebook_abort_toast), Toast.LENGTH_SHORT).show();
                                } catch (Error e) {
                                    Toast.makeText(this, getString(R.string.general_share_notebook_abort_toast), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // no application seems to be able to handle "Share ZIP file" request, display alert
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                alertDialogBuilder.setMessage(getString(R.string.general_share_notebook_noapp_message)).setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                alertDialogShown = null;
                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.setTitle(getString(R.string.general_share_notebook_noapp_title));
                                alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
                                // Recorded before show(), so the reference is set even if showing
                                // fails.
                                alertDialogShown = alertDialog;
                                try {
                                    alertDialog.show();
                                } catch (Exception e) {
                                    ;
                                } catch (Error e) {
                                    ;
                                }
                            }
                        }
                    }
                }
                break;
            case 6:
                // result from export notebook as PDF file with view option
                if (resultCode == RESULT_OK) {
                    // Viewing takes precedence; sharing is only offered when the view option is
                    // off.
                    if (LectureNotesPrefs.getStartViewIntentAfterPDFExport(this)) {
                        // An empty notebook name skips the follow-up entirely.
                        if (!name.equals("")) {
                            // startViewIntent
                            SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                            String pdfFilePath = sharedPref.getString("NotebookExportPDF:PDFfile", "");
                            if (!pdfFilePath.equals("")) {
                                File pdfFile = new File(pdfFilePath);
                                if ((pdfFile != null) && (pdfFile.exists())) {
                                    // start view intent
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                    viewIntent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
                                    PackageManager packageManager = getPackageManager();
                                    // Checked before the chooser so that the no-viewer alert can
                                    // be shown instead.
                                    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (resInfos.size() > 0) {
                                        try {
                                            startActivity(Intent.createChooser(viewIntent, getString(R.string.general_view_exported_pdf_title)));
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(this, getString(R.string.general_view_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Toast.makeText(this, getString(R.string.general_view_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Error e) {
                                            Toast.makeText(this, getString(R.string.general_view_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // no application seems to be able to handle "View PDF" request, display alert
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                        alertDialogBuilder.setMessage(getString(R.string.general_view_pdf_noapp_message)).setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, int id) {
                                                        alertDialogShown = null;
                                                    }
                                                });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.setTitle(getString(R.string.general_view_pdf_noapp_title));
                                        alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
                                        alertDialogShown = alertDialog;
                                        try {
                                            alertDialog.show();
                                        } catch (Exception e) {
                                            ;
                                        } catch (Error e) {
                                            ;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (LectureNotesPrefs.getStartShareIntentAfterPDFExport(this)) {
                        if (!name.equals("")) {
                            // startShareIntent
                            SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                            String pdfFilePath = sharedPref.getString("NotebookExportPDF:PDFfile", "");
                            // Also guards against a null string, not only an empty one.
                            if ((pdfFilePath != null) && (!pdfFilePath.equals(""))) {
                                File pdfFile = new File(pdfFilePath);
                                if ((pdfFile != null) && (pdfFile.exists())) {
                                    // start share intent
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("application/pdf");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
                                    PackageManager packageManager = getPackageManager();
                                    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (resInfos.size() > 0) {
                                        try {
                                            startActivity(Intent.createChooser(shareIntent, getString(R.string.general_share_exported_pdf_title)));
                                        } catch (ActivityNotFoundException ae) {
                                            Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Exception ae) {
                                            Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        } catch (Error ae) {
                                            Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // no application seems to be able to handle "Share PDF" request, display alert
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                        alertDialogBuilder.setMessage(getString(R.string.general_share_exported_pdf_noapp_message)).setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, int id) {
                                                        alertDialogShown = null;
                                                    }
                                                });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.setTitle(getString(R.string.general_share_exported_pdf_noapp_title));
                                        alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
                                        alertDialogShown = alertDialog;
                                        try {
                                            alertDialog.show();
                                        } catch (Exception e) {
                                            ;
                                        } catch (Error e) {
                                            ;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 7:
                // result from export notebook as PDF file with share option (only)
                if (resultCode == RESULT_OK) {
                    // Share-only export: unlike code 6, no view preference is consulted.
                    if (!name.equals("")) {
                        // startShareIntent
                        SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
                        String pdfFilePath = sharedPref.getString("NotebookExportPDF:PDFfile", "");
                        if ((pdfFilePath != null) && (!pdfFilePath.equals(""))) {
                            File pdfFile = new File(pdfFilePath);
                            if ((pdfFile != null) && (pdfFile.exists())) {
                                // start share intent
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("application/pdf");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
                                PackageManager packageManager = getPackageManager();
                                List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (resInfos.size() > 0) {
                                    try {
                                        startActivity(Intent.createChooser(shareIntent, getString(R.string.general_share_exported_pdf_title)));
                                    } catch (ActivityNotFoundException ae) {
                                        Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ae) {
                                        Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                    } catch (Error ae) {
                                        Toast.makeText(this, getString(R.string.general_share_exported_pdf_abort_toast), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // no application seems to be able to handle "Share PDF" request, display alert
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                    alertDialogBuilder.setMessage(getString(R.string.general_share_exported_pdf_noapp_message)).setCancelable(false).setPositiveButton(getString(R.string.general_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    alertDialogShown = null;
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.setTitle(getString(R.string.general_share_exported_pdf_noapp_title));
                                    alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
                                    alertDialogShown = alertDialog;
                                    try {
                                        alertDialog.show();
                                    } catch (Exception e) {
                                        ;
                                    } catch (Error e) {
                                        ;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

}
