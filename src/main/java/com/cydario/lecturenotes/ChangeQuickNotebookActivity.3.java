package com.cydario.lecturenotes;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity lets the user change the cover of the quick notebook. coverStyle, the image URI
 * string and the decoded bitmap hold the pending choice, and changes records whether it differs
 * from the original.
 */
public class ChangeQuickNotebookActivity extends Activity {

    private int dialogSize = 0;
    private boolean useElaborateIcons = false;
    private float screenDensityScale = 1F;
    /**
     * The filtering and dithering paint gives smoother results when icons are drawn into their
     * square bitmaps.
     */
    private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Set whenever the cover style or image was changed through the dialog.
     */
    private boolean                       changes = false;
    private Notebook.CoverStyle           coverStyle = Notebook.CoverStyle.Default;
    /**
     * An empty string means no cover image. This value is persisted after every decision in the
     * dialog.
     */
    private String                        coverImageBitmapUriString = "";
    private Bitmap                        coverImageBitmap = null;

    private NotebookCoverView         coverView = null;
    private SeekBar                   size = null;
    private RadioButton               unicolorOrDisplayFirstPage = null;
    private RadioButton               unicolor = null;
    private RadioButton               displayFirstPage = null;
    private CheckBox                  displayFirstPageHideLabel = null;
    private RadioButton               image = null;
    private CheckBox                  imageHideLabel = null;
    private CheckBox                  imageShowSkeuomorphic = null;
    private CheckBox                  replaceImage = null;
    private TextView                  selectImage = null;
    private RadioButton               useTemplateImage = null;
    private RadioButton               pasteImage = null;
    private RadioButton               importImage = null;

    /**
     * The dialog currently shown, or null when none is open.
     */
    private Communication       communicationShown = null;

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Only the cover view opens the dialog, but the long click is consumed for any view,
            // since true is always returned.
            if (view.getId() == R.id.changequicknotebook_notebook_cover_view) {
                // The cover is highlighted briefly as feedback before the dialog opens.
                coverView.flashHighlight();
                Communication.Builder builder2 = new Communication.Builder(ChangeQuickNotebookActivity.this);
                builder2.setCancelable(true)
                        .setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                communicationShown = null;
                                // Each branch sets changes only when the style actually differs,
                                // then clears any image and persists the empty URI.
                                if (unicolorOrDisplayFirstPage.isChecked()) {
                                    if (coverStyle != Notebook.CoverStyle.Default) {
                                        changes = true;
                                    }
                                    coverStyle = Notebook.CoverStyle.Default;
                                    coverImageBitmapUriString = "";
                                    coverView.setDefaultCoverImageBitmap(null);
                                    coverView.displayImageAndDoNotDisplayLabel(false);
                                    coverView.displayImageAndDisplaySkeuomorphic(false);
                                    // The cover image URI is written synchronously under
                                    // "ChangeQuickNotebook:coverImage". An empty string records
                                    // that no image is used.
                                    getSharedPreferences("LectureNotes", 0).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                } else if (unicolor.isChecked()) {
                                    if (coverStyle != Notebook.CoverStyle.Unicolor) {
                                        changes = true;
                                    }
                                    coverStyle = Notebook.CoverStyle.Unicolor;
                                    coverImageBitmapUriString = "";
                                    coverView.setDefaultCoverImageBitmap(null);
                                    coverView.displayImageAndDoNotDisplayLabel(false);
                                    coverView.displayImageAndDisplaySkeuomorphic(false);
                                    getSharedPreferences("LectureNotes", 0).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                } else if (displayFirstPage.isChecked()) {
                                    // The hide-label check box selects the WithoutLabel variant of
                                    // the first-page style.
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
                                    getSharedPreferences("LectureNotes", 0).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                } else if (image.isChecked()) {
                                    // The two check boxes map onto the four image styles: hide
                                    // label and skeuomorphic give
                                    // ImageWithSkeuomorphicWithoutLabel, hide label alone gives
                                    // ImageWithoutLabel, skeuomorphic alone gives
                                    // ImageWithSkeuomorphic, and neither gives Image.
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
                                    // A new image is fetched only when there is none yet or the
                                    // user ticked replaceImage. Otherwise the stored image is kept
                                    // and only the label and skeuomorphic flags are updated in the
                                    // final else branch.
                                    if (coverImageBitmapUriString.isEmpty() || replaceImage.isChecked()) {
                                        // The preview image is cleared before a new source is
                                        // chosen, so the old picture is not shown while the new
                                        // one loads.
                                        coverView.setDefaultCoverImageBitmap(null);
                                        if (useTemplateImage.isChecked()) {
                                            List<String> notebooks = Notebook.getAllNotebooks(ChangeQuickNotebookActivity.this);
                                            ArrayList<String> templateNotebooks = new ArrayList<>();
                                            if (notebooks.size() > 0) {
                                                for (String notebook : notebooks) {
                                                    // Only notebooks that already have a cover image
                                                    // file on storage are offered as templates.
                                                    File file = ExternalStorage.getFile(ChangeQuickNotebookActivity.this, notebook, Notebook.getCoverImageBitmapFilename());
                                                    if ((file != null) && (file.exists())) {
                                                        templateNotebooks.add(notebook);
                                                    }
                                                }
                                            }
                                            // With no template candidates, only a message is shown
                                            // and no picker opens.
                                            if (templateNotebooks.size() > 0) {
                                                int n = templateNotebooks.size();
                                                // The sorted names are kept in a final array so the
                                                // item-click listener can map a position back to a
                                                // notebook.
                                                final String[] notebooksTemplate = new String[n];
                                                for (int i = 0; i < n; i++) {
                                                    notebooksTemplate[i] = templateNotebooks.get(i);
                                                }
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
                                                // Padding scales with screen density and the dialog
                                                // size fraction. For example, a scale of 2 and a
                                                // fraction of 1 give (int)(2 * 2 * 1) = 4 px. Rows
                                                // then use twice that horizontally.
                                                int padding = (int)(screenDensityScale * 2F * LectureNotes.dialogSizeFraction[dialogSize]);

                                                TextView[] listViewItems = new TextView[n];
                                                // The icon edge equals the scaled text size, and the
                                                // gap to the text is 5/18 of it. For example, text
                                                // size 18 at scale 2 gives an iconSize of 36 px and
                                                // a drawablePadding of (int)(2 * 5/18 * 18) = 10 px.
                                                int iconSize = (int)(screenDensityScale * LectureNotes.textSize[dialogSize]);
                                                int drawablePadding = (int)(screenDensityScale * 5F/18F * LectureNotes.textSize[dialogSize]);
                                                Rect srcRect = new Rect(0, 0, iconSize, iconSize);
                                                Bitmap bitmap;
                                                int ni = 0;
                                                for (int i = 0; i < n; i++) {
                                                    // One row is built per template notebook, in sorted
                                                    // order, with its icon drawn at the left.
                                                    TextView listViewItem = listViewItems[i] = new TextView(ChangeQuickNotebookActivity.this);
                                                    listViewItem.setText(notebooksTemplate[i]);
                                                    listViewItem.setTextSize(LectureNotes.textSize[dialogSize]);
                                                    listViewItem.setCompoundDrawablePadding(drawablePadding);
                                                    bitmap = Notebook.readIconBitmapFromFile(ChangeQuickNotebookActivity.this, notebooksTemplate[i]);
                                                    if (bitmap == null) {
                                                        // only the first few missing icons are generated
                                                        if (ni++ < 10) {
                                                            bitmap = NotebookFolderIcon.getNotebookIcon(ChangeQuickNotebookActivity.this,
                                                                    new Notebook(ChangeQuickNotebookActivity.this, true, notebooksTemplate[i]), useElaborateIcons);
                                                        }
                                                    }
                                                    if (bitmap != null) {
                                                        Bitmap scaledBitmap = BitmapTools.rescaleBitmap(bitmap, iconSize);
                                                        Bitmap newBitmap = null;
                                                        try {
                                                            // Allocation can fail on low memory. In that case
                                                            // the row falls back to the invisible placeholder
                                                            // below instead of aborting the whole list.
                                                            newBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                                                        } catch (OutOfMemoryError e) {
                                                            newBitmap = null;
                                                        }
                                                        if (newBitmap != null) {
                                                            Canvas canvas = new Canvas(newBitmap);
                                                            // The scaled icon is drawn into a fixed iconSize by
                                                            // iconSize bitmap, so every row gets a square
                                                            // drawable of the same size whatever the icon's
                                                            // aspect ratio. The rect is the destination, and the
                                                            // null source means the whole scaled bitmap.
                                                            canvas.drawBitmap(scaledBitmap, null, srcRect, bitmapFilterDither);
                                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), newBitmap);
                                                            listViewItem.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                                        } else {
                                                            ShapeDrawable drawable = new ShapeDrawable();
                                                            drawable.setIntrinsicWidth(iconSize);
                                                            drawable.setIntrinsicHeight(iconSize);
                                                            // A fully transparent placeholder with the same
                                                            // intrinsic size keeps the row text aligned with
                                                            // rows that have an icon. This applies both when the
                                                            // icon could not be read or generated and when the
                                                            // square bitmap could not be allocated.
                                                            drawable.setAlpha(0);
                                                            listViewItem.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                                        }
                                                        try {
                                                            // The scaled copy is no longer needed once drawn
                                                            // into newBitmap. Any failure while recycling it is
                                                            // ignored so the list still builds.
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

                                                Communication.Builder builder3 = new Communication.Builder(ChangeQuickNotebookActivity.this);
                                                builder3.setCancelable(true)
                                                        .setNegativeButton(R.string.general_cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        // Cancelling the template picker reverts the cover
                                                                        // to Default with no image. This is needed because
                                                                        // coverStyle was already switched to an image style
                                                                        // before the picker opened, and an image style must
                                                                        // not remain without a bitmap.
                                                                        communicationShown = null;
                                                                        coverStyle = Notebook.CoverStyle.Default;
                                                                        coverView.setDefaultCoverImageBitmap(null);
                                                                        coverView.displayImageAndDoNotDisplayLabel(false);
                                                                        coverView.displayImageAndDisplaySkeuomorphic(false);
                                                                        coverImageBitmap = null;
                                                                        coverImageBitmapUriString = "";
                                                                        changes = true;
                                                                        getSharedPreferences("LectureNotes", 0).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                                                    }
                                                                })
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                // A back press or outside touch is treated like the
                                                                // cancel button: the cover falls back to Default, is
                                                                // marked changed and is persisted.
                                                                communicationShown = null;
                                                                coverStyle = Notebook.CoverStyle.Default;
                                                                coverView.setDefaultCoverImageBitmap(null);
                                                                coverView.displayImageAndDoNotDisplayLabel(false);
                                                                coverView.displayImageAndDisplaySkeuomorphic(false);
                                                                coverImageBitmap = null;
                                                                coverImageBitmapUriString = "";
                                                                changes = true;
                                                                getSharedPreferences("LectureNotes", 0).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                                            }
                                                        });
                                                // The picker dialog is final so the item-click
                                                // listener can dismiss it before applying the
                                                // choice.
                                                final Communication communicationCode = builder3.create();
                                                communicationCode.setTitle(R.string.general_use_template_image);
                                                communicationCode.setView(linearLayout);

                                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        communicationCode.dismiss();
                                                        communicationShown = null;
                                                        // The clicked position is clamped to the array
                                                        // bounds before indexing, so a position outside
                                                        // 0..length-1 picks the nearest end instead of
                                                        // throwing. The list adapter holds the views built
                                                        // in the same order as notebooksTemplate, so a
                                                        // position maps straight to an index.
                                                        String notebook = notebooksTemplate[Math.min(Math.max(position, 0), notebooksTemplate.length - 1)];
                                                        // The previous image is dropped first, so a failed
                                                        // load below leaves no stale bitmap or URI behind.
                                                        coverImageBitmap = null;
                                                        coverImageBitmapUriString = "";
                                                        File file = ExternalStorage.getFile(ChangeQuickNotebookActivity.this, notebook, Notebook.getCoverImageBitmapFilename());
                                                        // The URI is built only for an existing cover file.
                                                        // An empty string marks that no image could be
                                                        // located.
                                                        coverImageBitmapUriString = ((file != null) && (file.exists())) ? Uri.fromFile(file).toString() : "";
                                                        if (!coverImageBitmapUriString.isEmpty()) {
                                                            Uri uri = Uri.parse(coverImageBitmapUriString);
                                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                                            // The image is decoded at full resolution (sample
                                                            // size 1) as mutable ARGB_8888. Large images can
                                                            // therefore exhaust memory, which is caught below.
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
                                                                // A missing file may mean storage read permission is
                                                                // lacking, so besides the message a permission check
                                                                // is triggered.
                                                                NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
                                                            }
                                                            catch (SecurityException e) {
                                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_security_problem_toast, Snack.Type.Error).show();
                                                                coverImageBitmap = null;
                                                            }
                                                            catch (OutOfMemoryError e) {
                                                                try {
                                                                    // The message itself is guarded, because showing it
                                                                    // can also fail while memory is exhausted.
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
                                                        // On success, the view flags follow the chosen
                                                        // style. Label hiding applies to the two
                                                        // WithoutLabel styles and the skeuomorphic look to
                                                        // the two Skeuomorphic styles. On failure,
                                                        // everything falls back to Default with an empty
                                                        // URI.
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
                                                        // Picking any template counts as a change, even when
                                                        // it is the same image as before. The URI, empty on
                                                        // failure, is persisted at once.
                                                        changes = true;
                                                        getSharedPreferences("LectureNotes", 0).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                                    }
                                                });
                                                // communicationShown tracks the dialog currently on
                                                // screen. Every close path in this class sets it
                                                // back to null.
                                                communicationShown = communicationCode;
                                                communicationCode.show();
                                            } else {
                                                Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_notebook_no_image_template_toast).show();
                                            }
                                        } else if (pasteImage.isChecked()) {
                                            // The old bitmap is cleared, so the selection-file
                                            // fallback below runs whenever the clipboard yields no
                                            // decodable image.
                                            coverImageBitmap = null;
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = clipboard.getPrimaryClip();
                                            if (clip != null) {
                                                // Only the first clipboard item is considered, and
                                                // only when it carries a URI whose MIME type is an
                                                // image.
                                                ClipData.Item item = clip.getItemAt(0);
                                                if (item != null) {
                                                    Uri uri = item.getUri();
                                                    if (uri != null) {
                                                        String mimeType = getContentResolver().getType(uri);
                                                        if ((mimeType != null) && ContentTools.isMimeTypeImage(mimeType)) {
                                                            String uriString = uri.toString();
                                                            // The pasted image is copied to "cover.png" when
                                                            // possible. If the copy fails, the original
                                                            // clipboard URI is used directly.
                                                            File fileCopy = copyBitmapUriToBitmapFile(uri, "cover.png");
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
                                                                // The URI string is recorded only after a successful
                                                                // decode, so a failed paste never stores a URI
                                                                // without an image.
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
                                                // A null file means external storage could not be
                                                // resolved, which gets a different message than a
                                                // missing selection file.
                                                File file = ExternalStorage.getFile(ChangeQuickNotebookActivity.this, "selection.png");
                                                if (file != null) {
                                                    if (file.exists()) {
                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inMutable = true;
                                                        options.inSampleSize = 1;
                                                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                                        try {
                                                            // The fallback reads the file directly by path
                                                            // rather than through the content resolver.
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
                                            // The same success/failure handling as for templates
                                            // applies. Any paste attempt, successful or not, marks
                                            // the cover as changed and persists the resulting URI.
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
                                            changes = true;
                                            getSharedPreferences("LectureNotes", 0).edit().putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString).commit();
                                        } else if (importImage.isChecked()) {
                                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            intent.setType("image/*");

                                            PackageManager packageManager = getPackageManager();
                                            // The chooser is launched only if some activity can
                                            // handle the image request. Otherwise a non-cancelable
                                            // dialog explains that no app is available.
                                            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                                try {
                                                    // The chosen image comes back to this activity as a
                                                    // result with request code 1. coverStyle is already
                                                    // set to the image style at this point.
                                                    startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_image_select)), 1);
                                                } catch (ActivityNotFoundException e) {
                                                    Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_abort_toast, Snack.Type.Error).show();
                                                } catch (Exception | Error e) {
                                                    Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_abort_toast, Snack.Type.Error).show();
                                                }
                                            } else {
                                                // The message dialog is not cancelable, so it can
                                                // only be closed with OK, which also resets
                                                // communicationShown.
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

                                                Communication communicationCode = builder.create();
                                                communicationCode.setTitle(R.string.general_image_selection_noapp_title);
                                                communicationCode.setIcon(R.drawable.ic_dialog_error_active);
                                                communicationShown = communicationCode;
                                                communicationCode.show();
                                            }
                                        }
                                    } else {
                                        // The image is kept as is, and only the label and
                                        // skeuomorphic display follow the newly chosen image
                                        // style.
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

                // The cover dialog gets its content view only after the layout below is inflated.
                // On an inflate failure, it is never shown.
                Communication communicationCode = builder2.create();
                communicationCode.setTitle(R.string.general_notebook_cover);
                try {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View layout;
                    // The layout is chosen by dialogSize. Values other than 1 and 2 use the
                    // default layout.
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

                    communicationCode.setView(layout);

                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Changes on disabled buttons are ignored, so checked states cleared
                            // programmatically while a control is disabled do not cascade into its
                            // dependent controls.
                            if (!buttonView.isEnabled()) {
                                return;
                            }

                            int id = buttonView.getId();

                            // The hide-label option is enabled only while first page is selected,
                            // and it is unticked when that option is left.
                            if (id == R.id.notebookcover_display_first_page) {
                                if (buttonView.isChecked()) {
                                    displayFirstPageHideLabel.setEnabled(true);
                                } else {
                                    displayFirstPageHideLabel.setEnabled(false);
                                    displayFirstPageHideLabel.setChecked(false);
                                }
                            } else if (id == R.id.notebookcover_image) {
                                // Leaving the image option disables and resets all image
                                // sub-options, so they cannot silently apply to a non-image style.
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
                                    // Template is restored as the default source so that the next
                                    // switch to an image style starts from a known choice. The
                                    // other source radios are cleared by the radio group.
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

                    // The dialog mirrors the current coverStyle. For non-image styles,
                    // replaceImage is hidden because choosing image always fetches a new picture
                    // there. For image styles, the select-image hint is hidden because the source
                    // is picked only after ticking replaceImage.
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

                    // The three image sources always start disabled. They become enabled only when
                    // the image radio button is turned on, or when replaceImage is ticked while an
                    // image style is already active.
                    useTemplateImage.setEnabled(false);
                    pasteImage.setEnabled(false);
                    importImage.setEnabled(false);

                    // The listeners are attached only after the initial checked states are set
                    // above. The setChecked calls during setup therefore do not run the
                    // enable/disable logic, which is why the enabled states are set by hand in the
                    // switch and just above.
                    displayFirstPage.setOnCheckedChangeListener(onCheckedChangeListener);
                    image.setOnCheckedChangeListener(onCheckedChangeListener);
                    replaceImage.setOnCheckedChangeListener(onCheckedChangeListener);

                    communicationShown = communicationCode;
                    communicationCode.show();
                } catch (InflateException e) {
                    // The message is guarded, because the inflate failure may come with low
                    // memory, in which case showing it can fail too.
                    try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { /* do nothing */ }
                } catch (Exception|Error e) {
                    try { Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show(); } catch (Exception|Error e2) { /* do nothing */ }
                }
            }
            return true;
        }
    };
}
