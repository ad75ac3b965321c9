package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NotebookOverviewActivity extends Activity {

  private static final float VIEW_DEFAULT_MIN_HEIGHT_DP = 280.0f;
  private static final float COLUMN_HORIZONTAL_VERTICAL_SPACING_DP = 30.0f;
  private static final float COLUMN_PADDING_DP = 30.0f;

  private boolean useDarkTheme = false;

  private Notebook notebook = null;

  private Bitmap imageBitmap = null;
  private Bitmap scaledImageBitmap = null;

  private float notebookOverviewZoom = 1.0f;
  private float notebookOverviewZoomTimesDialogSize = 1.0f;
  private final NotebookOverview notebookOverview = new NotebookOverview();

  private ProgressDialog progressDialog = null;
  private FillNotebookOverview fillNotebookOverview = null;
  private boolean fillNotebookOverviewRunning = false;

  private final Paint clearColor = new Paint();
  private final Paint patternColor = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);

  private GridView gridView = null;
  private boolean tagMode = false;
  private boolean tagTrashShareMoveMode = false;
  private boolean trashMode = false;
  private boolean shareMode = false;
  private Set<String> taggedPageSet = new HashSet<String>();

  private MenuItem tagItem = null;
  private MenuItem tagAllItem = null;
  private MenuItem tagNoneItem = null;
  private MenuItem tagInvertItem = null;

  private MenuItem trashItem = null;
  private MenuItem trashDeleteTaggedItem = null;
  private MenuItem trashDeleteItem = null;

  private MenuItem shareItem = null;
  private MenuItem shareShareTaggedItem = null;
  private MenuItem shareShareTaggedPDFItem = null;
  private MenuItem shareShareItem = null;

  private MenuItem copyTaggedToClipboardItem = null;
  private MenuItem exportTaggedToPDFItem = null;
  private MenuItem exportTaggedToEvernoteItem = null;

  private boolean displayExportTaggedToEvernoteItem = false;
  private boolean menuItemsSet = false;

  private boolean writePausedTimeStamp = true;

  private void createNotebookOverview(boolean forcedPatternOrDialogSizeChange) {
    // Kept so the rebuild below runs only when forced or when zoom times dialog size actually
    // changed. Otherwise only the shared image bitmap is reattached.
    float oldNotebookOverviewZoomTimesDialogSize = notebookOverviewZoomTimesDialogSize;
    notebookOverviewZoom = LectureNotesPrefs.getNotebookOverviewZoom(this);
    notebookOverviewZoomTimesDialogSize = notebookOverviewZoom*LectureNotes.dialogSizeFraction[LectureNotesPrefs.getDialogSize(this)];
    if (forcedPatternOrDialogSizeChange || notebookOverviewZoomTimesDialogSize != oldNotebookOverviewZoomTimesDialogSize) {

      // Clean up.
      for (int i = 0; i < notebookOverview.size(); i++) {
        Bitmap scaledBitmap = notebookOverview.get(i).getBitmap();
        if (scaledBitmap != null) {
          notebookOverview.get(i).setBitmap(null); 
          if (!scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
          }
        }
      }
      notebookOverview.clear();

      int paperWidth = notebook.getPaperWidth();
      int paperHeight = notebook.getPaperHeight();
      if (paperWidth > 0 && paperHeight > 0) {
        int numberOfPages = notebook.getNumberOfPages();
        int pageInFocus = notebook.getPageInFocus();

        Paint paperColor = notebook.getPaperColor();
        Notebook.PaperPattern paperPattern = notebook.getPaperPattern();
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Determine page view width and height and other dependent parameters.
        int width;
        int height;
        // Both sides are derived from the preference zoom times the dialog size fraction and
        // rounded down to even values. For example, a product of 1.0 at density 2.0 gives a long
        // side of 560 px. Portrait paper with aspect ratio 0.7071 then gives (int)395.98 = 395,
        // which becomes 394 px wide.
        float aspectRatio = (float)paperWidth/(float)paperHeight;
        if (aspectRatio <= 1.0f) {
          height = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*VIEW_DEFAULT_MIN_HEIGHT_DP);
          if ((height&1) != 0) {
            height--;
          }
          width = (int)(height*aspectRatio);
          if ((width&1) != 0) {
            width--;
          }
        } else {
          width = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*VIEW_DEFAULT_MIN_HEIGHT_DP);
          if ((width&1) != 0) {
            width--;
          }
          height = (int)(width/aspectRatio);
          if ((height&1) != 0) {
            height--;
          }
        }
        NotebookOverviewView.setDefaultViewWidthAndHeight(width, height);
        gridView.setColumnWidth(width);
        int horizontalVerticalSpacing = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*COLUMN_HORIZONTAL_VERTICAL_SPACING_DP);
        gridView.setHorizontalSpacing(horizontalVerticalSpacing);
        gridView.setVerticalSpacing(horizontalVerticalSpacing);
        // Spacing grows with zoom, but padding stops growing at a product of 1.0. At 2.0 and
        // density 2.0, the spacing is 120 px and the padding is 60 px.
        int columnPadding = (int)(Math.min(notebookOverviewZoomTimesDialogSize, 1.0f)*displayMetrics.density*COLUMN_PADDING_DP); // Upper limit of padding at large scales.
        gridView.setPadding(columnPadding, columnPadding, columnPadding, columnPadding);

        // Scaled image bitmap.
        if (paperPattern == Notebook.PaperPattern.Image) {
          try {
            scaledImageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          } catch (OutOfMemoryError e) {
            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
          }
          if (scaledImageBitmap != null) {
            Canvas scaledImageBitmapCanvas = new Canvas(scaledImageBitmap);
            // With the Image pattern, imageBitmap must already be loaded. It is stretched to fill
            // the whole thumbnail.
            scaledImageBitmapCanvas.drawBitmap(imageBitmap, null, new Rect(0, 0, width, height), bitmapFilterDither);
          }
        }

        // Set up the notebook overview views.
        for (int page = 1; page <= numberOfPages; page++) {
          NotebookOverviewView notebookOverviewView = new NotebookOverviewView(this);
          notebookOverviewView.setPage(page);
          notebookOverviewView.setPaperColor(paperColor);
          notebookOverviewView.setPattern(paperPattern);
          if (paperPattern == Notebook.PaperPattern.Image) {
            notebookOverviewView.setImageBitmap(scaledImageBitmap);
          }

          Bitmap scaledBitmap = null;
          try {
            // If allocation fails, the view is still added without a bitmap, so list positions
            // keep matching page numbers.
            scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          } catch (OutOfMemoryError e) {
            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
          }
          if (scaledBitmap != null) {
            // Write an empty thumbnail for the first page.
            if (page == 1) {
              // Only the first page's fresh bitmap is written as the notebook's empty thumbnail.
              notebook.writeEmptyThumbnailBitmapToFile(scaledBitmap);
            }
            notebookOverviewView.setBitmap(scaledBitmap);
          }

          // Tag the page.
          if (taggedPageSet != null) {
            // Tags are keyed by the page number as a decimal string.
            notebookOverviewView.setTagged(taggedPageSet.contains(Integer.toString(page)));
          }

          // Clear page focus.
          notebookOverviewView.clearHighlighted();

          // Add page to the notebook overview.
          notebookOverview.add(notebookOverviewView);
        }
        gridView.setAdapter(new ViewAdapter(this, notebookOverview.getViewArray()));
        // pageInFocus is 1-based. The selection is clamped to the last existing page.
        gridView.setSelection(Math.min(pageInFocus-1, notebookOverview.size()-1));
      }

      // The dialog and the fill task are created only once. A later rebuild reuses the dialog and
      // does not start a new fill task.
      if (progressDialog == null) {
        try {
          progressDialog = new ProgressDialog(this, (useDarkTheme? android.app.AlertDialog.THEME_HOLO_DARK : android.app.AlertDialog.THEME_HOLO_LIGHT));
          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          progressDialog.setCancelable(true);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (fillNotebookOverview != null) {
                fillNotebookOverview.cancel(true);
                // Waits at most 200 x 10 ms = 2 s for the fill task to report it has stopped, so
                // the bitmaps are not recycled below while it may still be drawing into them.
                for (int i = 200; fillNotebookOverviewRunning && --i >= 0; ) {
                  try {
                    Thread.sleep(10);
                  } catch (InterruptedException e) { }
                }
                fillNotebookOverview = null;
              }
              if (notebookOverview != null) {
                clearNotebookOverview();
              }
              // Cancelling closes the activity without writing the paused time stamp.
              writePausedTimeStamp = false;
              finish();
            }
          });
          progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
          });
          progressDialog.setTitle(getString(R.string.general_notebookoverview));
          progressDialog.setMessage(getString(R.string.notebookoverview_progress_message));
          progressDialog.setMax(notebook.getNumberOfPages());
          progressDialog.setProgress(0);
          progressDialog.show();

          fillNotebookOverview = new FillNotebookOverview();
          fillNotebookOverview.execute(new Integer[] { });
        } catch (Exception | Error e) { } // Catch Exception and Error.
      }

      // An empty overview leaves nothing to tag, trash or share, so all modes are switched off.
      if (notebookOverview.size() == 0) {
        tagMode = false;
        trashMode = false;
        shareMode = false;
      }

      // Update menu.
      if (menuItemsSet) {
        if (notebookOverview.size() > 0) {
          if (tagMode) {
            tagItem.setIcon((useDarkTheme? R.drawable.ic_menu_tagger_active_dark : R.drawable.ic_menu_tagger_active)).setEnabled(true);
            tagAllItem.setVisible(true).setEnabled(true);
            tagNoneItem.setVisible(true).setEnabled(true);
            tagInvertItem.setVisible(true).setEnabled(true);
            boolean anythingTagged = false;
            Iterator<NotebookOverviewView> iterator = notebookOverview.iterator();
            while (iterator.hasNext()) {
              // The tagged state is read from the views, not from taggedPageSet.
              anythingTagged |= iterator.next().isTagged();
            }
            copyTaggedToClipboardItem.setVisible(anythingTagged).setEnabled(anythingTagged);
            exportTaggedToPDFItem.setVisible(anythingTagged).setEnabled(anythingTagged);
            // The export item shows only when it is enabled for display and at least one page is
            // tagged.
            exportTaggedToEvernoteItem.setVisible(displayExportTaggedToEvernoteItem&&anythingTagged).setEnabled(displayExportTaggedToEvernoteItem&&anythingTagged);
          } else {
            tagItem.setIcon((useDarkTheme? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger)).setEnabled(true);
            tagAllItem.setVisible(false).setEnabled(false);
            tagNoneItem.setVisible(false).setEnabled(false);
            tagInvertItem.setVisible(false).setEnabled(false);
            copyTaggedToClipboardItem.setVisible(false).setEnabled(false);
            exportTaggedToPDFItem.setVisible(false).setEnabled(false);
            exportTaggedToEvernoteItem.setVisible(false).setEnabled(false);
          }
          // In this mode the trash and share sub-items show directly. Otherwise the icons only
          // reflect trashMode and shareMode.
          if (tagTrashShareMoveMode) {
            trashItem.setIcon((useDarkTheme? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash)).setEnabled(true);
            trashDeleteTaggedItem.setVisible(true).setEnabled(true);
            trashDeleteItem.setVisible(true).setEnabled(true);
            shareItem.setIcon((useDarkTheme? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share)).setEnabled(true);
            shareShareTaggedItem.setVisible(true).setEnabled(true);
            shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
            shareShareItem.setVisible(true).setEnabled(true);
          } else {
            trashItem.setEnabled(true);
            shareItem.setEnabled(true);
            if (trashMode) {
              trashItem.setIcon((useDarkTheme? R.drawable.ic_menu_trash_active_dark : R.drawable.ic_menu_trash_active));
            } else {
              trashItem.setIcon((useDarkTheme? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash));
            }
            trashDeleteTaggedItem.setVisible(false).setEnabled(false);
            trashDeleteItem.setVisible(false).setEnabled(false);
            if (shareMode) {
              shareItem.setIcon((useDarkTheme? R.drawable.ic_menu_share_active_dark : R.drawable.ic_menu_share_active));
            } else {
              shareItem.setIcon((useDarkTheme? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share));
            }
            shareShareTaggedItem.setVisible(false).setEnabled(false);
            shareShareTaggedPDFItem.setVisible(false).setEnabled(false);
            shareShareItem.setVisible(false).setEnabled(false);
          }
        }
      }
    } else {
      // The size is unchanged, so the views are kept. Only the shared image is reattached if the
      // first view lacks it. This assumes the overview holds exactly one view per page.
      if (notebook.getPaperPattern() == Notebook.PaperPattern.Image) {
        if (notebookOverview.size() > 0) {
          if (notebookOverview.get(0).getImageBitmap() == null) {
            int numberOfPages = notebook.getNumberOfPages();
            for (int page = 1; page <= numberOfPages; page++) {
              NotebookOverviewView notebookOverviewView = notebookOverview.get(page-1);
              notebookOverviewView.setImageBitmap(scaledImageBitmap);
            }
          }
        }
      }
    }
  }

  /**
   * Recycles and detaches every thumbnail bitmap but keeps the views in the list. The rebuild in
   * createNotebookOverview clears the list as well.
   */
  private void clearNotebookOverview() {
    for (int i = 0; i < notebookOverview.size(); i++) {
      Bitmap scaledBitmap = notebookOverview.get(i).getBitmap();
      if (scaledBitmap != null) {
        notebookOverview.get(i).setBitmap(null); 
        if (!scaledBitmap.isRecycled()) {
          scaledBitmap.recycle();
        }
      }
    }
  }

  /**
   * Adds only the notebook's last page, and only when the notebook has more pages than the
   * overview. One call adds at most one view.
   */
  private void addPageToNotebookOverview() {

    // Adds a single new page to the notebook overview at the current paper size.
    if (notebook != null) {
      int paperWidth = notebook.getPaperWidth();
      int paperHeight = notebook.getPaperHeight();
      if (paperWidth > 0 && paperHeight > 0) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Determine page width and height and other dependent parameters.
        int width;
        int height;
        // Must match the sizing in createNotebookOverview, so an added page gets the same
        // thumbnail size as the existing ones.
        float aspectRatio = (float)paperWidth/(float)paperHeight;
        if (aspectRatio <= 1.0f) {
          height = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*VIEW_DEFAULT_MIN_HEIGHT_DP);
          if ((height&1) != 0) {
            height--;
          }
          width = (int)(height*aspectRatio);
          if ((width&1) != 0) {
            width--;
          }
        } else {
          width = (int)(notebookOverviewZoomTimesDialogSize*displayMetrics.density*VIEW_DEFAULT_MIN_HEIGHT_DP);
          if ((width&1) != 0) {
            width--;
          }
          height = (int)(width/aspectRatio);
          if ((height&1) != 0) {
            height--;
          }
        }

        // Increase overview size if necessary.
        int page = notebook.getNumberOfPages();
        if (page > notebookOverview.size()) {
          NotebookOverviewView notebookOverviewView = new NotebookOverviewView(this);
          notebookOverviewView.setPage(page);
          notebookOverviewView.setPaperColor(notebook.getPaperColor());
          notebookOverviewView.setPattern(notebook.getPaperPattern());
          patternColor.set(notebook.getPatternColor());
          patternColor.setStyle(Paint.Style.STROKE);
          // The pattern is drawn in paper coordinates and scaled down to the thumbnail, so this
          // stroke width comes out at about one thumbnail pixel. For example, 1000 / 394 gives
          // about 2.54 paper units.
          patternColor.setStrokeWidth((float)paperWidth/(float)width);
          patternColor.setStrokeCap(Paint.Cap.ROUND);
          patternColor.setStrokeJoin(Paint.Join.ROUND);
          patternColor.setTextAlign(Paint.Align.LEFT);
          if (notebook.getPaperPattern() == Notebook.PaperPattern.Ruled || notebook.getPaperPattern() == Notebook.PaperPattern.Checkered) {
            Picture picture =  notebookOverviewView.getStandardOrCustomPatternPicture();
            if (picture != null) {
              // The view's setup flag is false while its pattern picture is being recorded and
              // becomes true once recording is done.
              notebookOverviewView.setStandardOrCustomPatternPictureSetup(false);
              drawStandardPaperPattern(picture, page, paperWidth, paperHeight, notebook.getPaperScale(), notebook.getPaperPattern() == Notebook.PaperPattern.Checkered);
              notebookOverviewView.setStandardOrCustomPatternPictureSetup(true);
            }
          } else if (notebook.getPaperPattern() == Notebook.PaperPattern.Image) {
            notebookOverviewView.setImageBitmap(scaledImageBitmap);
          } else if (notebook.getPaperPattern() == Notebook.PaperPattern.Custom) {
            Picture picture =  notebookOverviewView.getStandardOrCustomPatternPicture();
            if (picture != null) {
              notebookOverviewView.setStandardOrCustomPatternPictureSetup(false);
              drawCustomPaperPattern(picture, notebook.getNumberOfPages(), page, notebook.getCreationDate(page), paperWidth, paperHeight, notebook.getPaperScale(), notebook.getBaseName(), notebook.getCreationDate(), notebook.readKeywordsFromFile(page));
              notebookOverviewView.setStandardOrCustomPatternPictureSetup(true);
            }
          }

          Bitmap scaledBitmap = null;
          try {
            scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          } catch (OutOfMemoryError e) {
            Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
          }
          if (scaledBitmap != null) {
            Canvas scaledCanvas = new Canvas(scaledBitmap);
            // Fills with clearColor before the bitmap is attached and written out as this page's
            // thumbnail.
            scaledCanvas.drawPaint(clearColor);
            notebookOverviewView.setBitmap(scaledBitmap);

            // Write an empty thumbnail to file for this page.
            notebook.writeThumbnailBitmapToFile(scaledBitmap, page);
          }

          // Clear page focus.
          notebookOverviewView.clearHighlighted();

          // Add page to the notebook overview.
          notebookOverview.add(notebookOverviewView);

          // Set grid view.
          gridView.setAdapter(new ViewAdapter(this, notebookOverview.getViewArray()));
          // Selects the newly added last page.
          gridView.setSelection(notebookOverview.size()-1);

          // Reset toolmode icons.
          if (menuItemsSet) {
            // Only the icons are reset to their inactive form. tagMode, trashMode and shareMode
            // keep their values.
            tagItem.setIcon((useDarkTheme? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger)).setEnabled(true);
            trashItem.setIcon((useDarkTheme? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash)).setEnabled(true);
            shareItem.setIcon((useDarkTheme? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share)).setEnabled(true);
          }
        }
      }
    }
  }
}
