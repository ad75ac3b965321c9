package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;
import java.util.HashSet;
import java.util.Set;

public class NotebookOverviewActivity extends Activity {

  private boolean useDarkTheme = false;

  private Notebook notebook = null;
  private final NotebookOverview notebookOverview = new NotebookOverview();
  private ProgressDialog progressDialog = null;
  private boolean addDeleteOrMoveRunning = false;
  
  private GridView gridView = null;
  
  private boolean tagMode = false;
  private boolean tagTrashShareMoveMode = false;
  private boolean trashMode = false;
  private boolean shareMode = false;

  private int[] dragTaggedPages = null;
  private Set<String> taggedPageSet = new HashSet<String>();

  // action bar menu items
  private MenuItem plusItem = null;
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
  private MenuItem importPDFAsPagesItem = null;
  private boolean displayImportPDFAsPagesItem = false;
  private MenuItem copyTaggedToClipboardItem = null;
  private MenuItem exportTaggedToPDFItem = null;
  private MenuItem exportTaggedToEvernoteItem = null;
  private boolean displayExportTaggedToEvernoteItem = false;
  private boolean menuItemsSet = false;
  
  private boolean writePausedTimeStamp = true;
  private boolean writeSettingsOnPause = true; 

  /**
   * Drag shadow that draws every tagged page as a thumbnail in one square grid, scaled to fit the
   * size of the dragged view.
   */
  private class DragShadowBuilderMultiple extends View.DragShadowBuilder {
    
    private int width = 0;
    private int height = 0;
    
    public DragShadowBuilderMultiple(View view) {
      super(view);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      // Without tagged pages or an overview, the shadow falls back to the plain image of the
      // dragged view.
      if (notebookOverview != null && dragTaggedPages != null && dragTaggedPages.length > 0) {
        // determine columns and rows of pages to draw
        int cols = 1;
        while (dragTaggedPages.length > cols * cols) cols++;
        int spaceX = gridView.getHorizontalSpacing();
        int spaceY = gridView.getVerticalSpacing();
        // The grid is cols by cols, so rows use cols as well. For example, 5 pages give cols = 3;
        // with width 200 and spacing 10, canvasW = 3*200 + 2*10 = 620.
        int canvasW = width * cols + spaceX * (cols - 1);
        int canvasH = height * cols + spaceY * (cols - 1);
        // The smaller of the two ratios is used for both axes. With width 200 and canvasW 620 that
        // is about 0.32, so the full grid fits the shadow size.
        float scale = Math.min((float)width / canvasW, (float)height / canvasH); // keep aspect ratio
        float stepX = width + spaceX;
        float stepY = height + spaceY;
        
        // draw dragged notebookOverviews (scaled down, with spacing inbetween), all to fit within required dimensions of width and height
        for (int i = 0, cnt = 0, row = 0; i < dragTaggedPages.length; i++) {
          // Tagged page numbers start at 1, while overview positions start at 0.
          NotebookOverviewView notebookOverviewView = notebookOverview.get(dragTaggedPages[i] - 1);
          // Each thumbnail gets its own save/restore, so scale and translate never build up across
          // pages. Translating after scaling keeps stepX and stepY in unscaled units.
          canvas.save();
          canvas.scale(scale, scale);
          canvas.translate(cnt * stepX, row * stepY);
          // A thumbnail that was never laid out has zero size and would draw nothing, so it gets
          // the size of the shadow cell.
          if (notebookOverviewView.getWidth() == 0 || notebookOverviewView.getHeight() == 0) {
            notebookOverviewView.layout(0, 0, width, height);
          }
          notebookOverviewView.draw(canvas);
          canvas.restore();
          cnt++;
          // Wrap to the next row after cols thumbnails.
          if (cnt == cols) {
            cnt = 0;
            row++;
          }
        }
      } else {
        super.onDrawShadow(canvas);
      }
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
      // The framework calls this before onDrawShadow. The sizes stored here are the cell size the
      // grid drawing relies on.
      super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
      width = shadowSize.x;
      height = shadowSize.y;
    }

  }
  
  /**
   * If inflation fails, the activity closes without saving its paused time stamp or settings.
   * Otherwise every submenu entry is hidden, then shown again to match the current mode.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);

    try {
      // create menu items
      getMenuInflater().inflate(R.menu.notebookoverview_menu, menu);
    } catch (InflateException e) {
      // The toast is guarded too, so a second failure cannot stop finish() from running.
      try {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_menu_toast), Toast.LENGTH_LONG).show();
      } catch (Exception e1) {
      } catch (Error e1) {
      }
      writePausedTimeStamp = false;
      writeSettingsOnPause = false;
      finish();
      // Returning false keeps the failed menu from being shown.
      return false;
    } catch (Exception e) {
      try {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_menu_toast), Toast.LENGTH_LONG).show();
      } catch (Exception e1) {
      } catch (Error e1) {
      }
      writePausedTimeStamp = false;
      writeSettingsOnPause = false;
      finish();
      return false;
    } catch (Error e) {
      try {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_menu_toast), Toast.LENGTH_LONG).show();
      } catch (Exception e1) {
      } catch (Error e1) {
      }
      writePausedTimeStamp = false;
      writeSettingsOnPause = false;
      finish();
      return false;
    }

    // store menu items
    plusItem     = menu.findItem(R.id.notebookoverview_plus);
    tagItem      = menu.findItem(R.id.notebookoverview_tagger);
    tagAllItem   = menu.findItem(R.id.notebookoverview_tagger_all);
    tagNoneItem  = menu.findItem(R.id.notebookoverview_tagger_none);
    tagInvertItem = menu.findItem(R.id.notebookoverview_tagger_invert);
    trashItem    = menu.findItem(R.id.notebookoverview_trash);
    trashDeleteTaggedItem = menu.findItem(R.id.notebookoverview_trash_delete_tagged);
    trashDeleteItem = menu.findItem(R.id.notebookoverview_trash_delete);
    shareItem    = menu.findItem(R.id.notebookoverview_share);
    shareShareTaggedItem     = menu.findItem(R.id.notebookoverview_share_share_tagged);
    shareShareTaggedPDFItem  = menu.findItem(R.id.notebookoverview_share_share_tagged_pdf);
    shareShareItem           = menu.findItem(R.id.notebookoverview_share_share);
    importPDFAsPagesItem = menu.findItem(R.id.notebookoverview_import_pdf_as_pages);
    importPDFAsPagesItem.setVisible(displayImportPDFAsPagesItem).setEnabled(displayImportPDFAsPagesItem);
    copyTaggedToClipboardItem = menu.findItem(R.id.notebookoverview_copy_tagged_to_clipboard);
    exportTaggedToPDFItem = menu.findItem(R.id.notebookoverview_export_tagged_to_pdf);
    exportTaggedToEvernoteItem = menu.findItem(R.id.notebookoverview_export_tagged_to_evernote);
    // The item fields are only valid once this is true.
    menuItemsSet = true;

    // hide some items in menu 
    tagAllItem.setVisible(false).setEnabled(false);
    tagNoneItem.setVisible(false).setEnabled(false);
    tagInvertItem.setVisible(false).setEnabled(false);
    trashDeleteTaggedItem.setVisible(false).setEnabled(false);
    trashDeleteItem.setVisible(false).setEnabled(false);
    shareShareTaggedItem.setVisible(false).setEnabled(false);
    shareShareTaggedPDFItem.setVisible(false).setEnabled(false);
    shareShareItem.setVisible(false).setEnabled(false);
    copyTaggedToClipboardItem.setVisible(false).setEnabled(false);
    exportTaggedToPDFItem.setVisible(false).setEnabled(false);
    exportTaggedToEvernoteItem.setVisible(false).setEnabled(false);
    
    // set icons and visibility depending on status
    if (useDarkTheme) {
      plusItem.setIcon(R.drawable.ic_menu_plus_dark);
    }
    // With an empty overview, the tag, trash and share icons use their light variants and are
    // disabled.
    if (notebookOverview != null) {
      if (notebookOverview.size() > 0) {
        if (tagMode) {
          tagItem.setIcon(useDarkTheme ? R.drawable.ic_menu_tagger_active_dark : R.drawable.ic_menu_tagger_active).setEnabled(true);
          tagAllItem.setVisible(true).setEnabled(true);
          tagNoneItem.setVisible(true).setEnabled(true);
          tagInvertItem.setVisible(true).setEnabled(true);
          // Copy and export act on tagged pages, so they stay hidden until at least one page is
          // tagged.
          boolean enable = taggedPageSet.size() > 0; 
          copyTaggedToClipboardItem.setVisible(enable).setEnabled(enable);
          exportTaggedToPDFItem.setVisible(enable).setEnabled(enable);
          exportTaggedToEvernoteItem.setVisible(displayExportTaggedToEvernoteItem && enable).setEnabled(displayExportTaggedToEvernoteItem && enable);
        } else {
          tagItem.setIcon(useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger).setEnabled(true);
        }
        if (tagTrashShareMoveMode) {
          trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash).setEnabled(true);
          trashDeleteTaggedItem.setVisible(true).setEnabled(true);
          trashDeleteItem.setVisible(true).setEnabled(true);
          shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share).setEnabled(true);
          shareShareTaggedItem.setVisible(true).setEnabled(true);
          shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
          shareShareItem.setVisible(true).setEnabled(true);
        } else {
          trashItem.setEnabled(true);
          shareItem.setEnabled(true);
          trashItem.setIcon(trashMode ? (useDarkTheme ? R.drawable.ic_menu_trash_active_dark : R.drawable.ic_menu_trash_active) : (useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash));
          shareItem.setIcon(shareMode ? (useDarkTheme ? R.drawable.ic_menu_share_active_dark : R.drawable.ic_menu_share_active) : (useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share));
        }
      } else {
        tagItem.setIcon(useDarkTheme ? R.drawable.ic_menu_tagger_light_dark : R.drawable.ic_menu_tagger_light).setEnabled(false);
        trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_light_dark : R.drawable.ic_menu_trash_light).setEnabled(false);
        shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_light_dark : R.drawable.ic_menu_share_light).setEnabled(false);
      }
    }

    return true;
    
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed on key down so that its action runs only on key up.
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK: return true; 
      default: return false;
    }
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK: 
        // Leaving with back skips the paused time stamp, but settings are still written on pause.
        writePausedTimeStamp = false;
        finish();
        return true;
      default: return false;
    }
  }

  /**
   * Deletes one page, numbered from 1, off the UI thread, then updates the overview on the UI
   * thread.
   */
  private class DeletePage extends AsyncTask<Integer, Void, Boolean> {

    private int page;

    @Override
    protected Boolean doInBackground(Integer... parameter) {
      // Set while the deletion runs in the background.
      addDeleteOrMoveRunning = true;
      // Kept so onPostExecute can remove the matching overview entry.
      page = parameter[0];
      boolean result = notebook != null ? notebook.deletePage(page) : false;
      addDeleteOrMoveRunning = false;
      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // A missing notebook counts as a failure and produces the toast.
      if (result) {
        if (notebook != null) {
          notebook.setOffset(0, 0);
          notebook.writeXMLFile();
        }
        if (notebookOverview != null) {
          deletePageFromNotebookOverview(notebookOverview.get(page - 1));
        }
      } else {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_delete_page_toast), Toast.LENGTH_LONG).show();
      }
      // Dismissal can fail if the window is already gone, so its errors are ignored. The field is
      // cleared either way.
      if (progressDialog != null) try { progressDialog.dismiss(); } catch (Exception e) { } catch (Error e) { }
      progressDialog = null;
    }

  }

  /**
   * Deletes every page whose number is in taggedPageSet, stored as a decimal string.
   */
  private class DeletePageSet extends AsyncTask<Integer, Void, Boolean> {

    private int numberOfPages;
    
    @Override
    protected Boolean doInBackground(Integer... parameters) {
      addDeleteOrMoveRunning = true;
      boolean result = false;
      if (notebook != null) {
        result = true;
        // With zero pages the loop does not run, and the result stays true.
        numberOfPages = notebook != null ? notebook.getNumberOfPages() : -1;
        // delete tagged pages from the last one down, stopping at the first failure
        for (int page = numberOfPages; result && page >= 1; page--) {
          // Walking downward means each tagged number is reached before any page below it has been
          // deleted.
          if (taggedPageSet.contains(Integer.toString(page))) {
            result &= notebook != null ? notebook.deletePage(page) : false;
          }
        }
      }
      addDeleteOrMoveRunning = false;
      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        if (notebook != null) {
          notebook.setOffset(0, 0);
          notebook.writeXMLFile();
        }
        if (notebookOverview != null) {
          deletePageSetFromNotebookOverview();
        }
      } else {
        Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_delete_tagged_pages_toast), Toast.LENGTH_LONG).show();
      }
      if (progressDialog != null) try { progressDialog.dismiss(); } catch (Exception e) { } catch (Error e) { }
      progressDialog = null;
    }

  }
  
}
