package com.cydario.lecturenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.InflateException;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class NotebookOverviewActivity extends Activity {	
  private static int[] $SWITCH_TABLE$com$cydario$lecturenotes$LectureNotesPrefs$AppDisplayOrientation;
  private String initialTitle = null;
  private boolean useDarkTheme = false;
  private String path = "";
  private String name = "Notebook";
  private Notebook notebook = null;
  private Bitmap imageBitmap = null;
  private Bitmap scaledImageBitmap = null;
  private JavaScriptCanvas customPaper = null;
  private final NotebookOverview notebookOverview = new NotebookOverview();
  private ProgressDialog progressDialog = null;
  private FillNotebookOverview fillNotebookOverview = null;
  private boolean fillNotebookOverviewRunning = false;
  private boolean addDeleteOrMoveRunning = false;
  private final Paint clearColor = new Paint();
  private final Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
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
  private AlertDialog alertDialogShown = null;
  private PopupMenu popupMenuShown = null;
  private boolean writePausedTimeStamp = true;
  private boolean writeSettingsOnPause = true;
		
  /**
   * With views present, this clears every tag and hides the tag-dependent menu items, while
   * trashMode and shareMode stay as they are. With no views, all modes are switched off and the
   * tag, trash and share items are disabled with light icons. The menu items are touched only once
   * menuItemsSet is true.
   */
  private void untagAllViews() {
	if (notebookOverview.size() > 0) {
	  for (final NotebookOverviewView notebookOverviewView : notebookOverview) {
		notebookOverviewView.setTagged(false);
		notebookOverviewView.invalidate();
	  }
	  gridView.invalidate();
	  tagMode = false;
	  tagTrashShareMoveMode = false;
	  if (menuItemsSet) {
		tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger));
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
	  }
	} else {
	  tagMode = false;
	  tagTrashShareMoveMode = false;
	  trashMode = false;
	  shareMode = false;
	  if (menuItemsSet) {
		tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_light_dark : R.drawable.ic_menu_tagger_light)).setEnabled(false);
		trashItem.setIcon((useDarkTheme ? R.drawable.ic_menu_trash_light_dark : R.drawable.ic_menu_trash_light)).setEnabled(false);
		shareItem.setIcon((useDarkTheme ? R.drawable.ic_menu_share_light_dark : R.drawable.ic_menu_share_light)).setEnabled(false);
	  }
	}
  }
  
  private void invertViews() {
	boolean tagged;
	if (notebookOverview.size() > 0) {
	  tagged = false;
	  for (final NotebookOverviewView notebookOverviewView : notebookOverview) {
		final boolean newTagged = !notebookOverviewView.isTagged();
		notebookOverviewView.setTagged(newTagged);
		notebookOverviewView.invalidate();
		// After the loop, tagged is true if at least one view ends up tagged. Only then does tag
		// mode stay on.
		tagged = (tagged | newTagged);
	  }
	  gridView.invalidate();
	  if (tagged) {
		tagMode = true;
		tagTrashShareMoveMode = true;
		if (menuItemsSet) {
		  tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_active_dark : R.drawable.ic_menu_tagger_active));
		  tagAllItem.setVisible(true).setEnabled(true);
		  tagNoneItem.setVisible(true).setEnabled(true);
		  tagInvertItem.setVisible(true).setEnabled(true);
		  trashDeleteTaggedItem.setVisible(true).setEnabled(true);
		  trashDeleteItem.setVisible(true).setEnabled(true);
		  shareShareTaggedItem.setVisible(true).setEnabled(true);
		  shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
		  shareShareItem.setVisible(true).setEnabled(true);
		  copyTaggedToClipboardItem.setVisible(true).setEnabled(true);
		  exportTaggedToPDFItem.setVisible(true).setEnabled(true);
		  // The Evernote item is shown only when displayExportTaggedToEvernoteItem is true, even
		  // in tag mode.
		  exportTaggedToEvernoteItem.setVisible(displayExportTaggedToEvernoteItem).setEnabled(displayExportTaggedToEvernoteItem);
		}
	  } else {
		tagMode = false;
		tagTrashShareMoveMode = false;
		if (menuItemsSet) {
		  tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_dark : R.drawable.ic_menu_tagger));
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
		}
	  }
	} else {
	  tagMode = false;
	  tagTrashShareMoveMode = false;
	  trashMode = false;
	  shareMode = false;
	  if (menuItemsSet) {
		tagItem.setIcon((useDarkTheme ? R.drawable.ic_menu_tagger_light_dark : R.drawable.ic_menu_tagger_light)).setEnabled(false);
		trashItem.setIcon((useDarkTheme ? R.drawable.ic_menu_trash_light_dark : R.drawable.ic_menu_trash_light)).setEnabled(false);
		shareItem.setIcon((useDarkTheme ? R.drawable.ic_menu_share_light_dark : R.drawable.ic_menu_share_light)).setEnabled(false);
	  }
	}
  }
  
  @SuppressLint("NewApi")
  private void setAppIcon() 
  {
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	  final Drawable appIcon = getResources().getDrawable(R.drawable.ic_launcher);
	  try {			
		Bitmap appIconBitmap = notebook.readIconImageBitmapFromFile();
					
		if (appIconBitmap == null) {
		  Bitmap viewBitmap, viewBitmapPrime, viewBitmapPrime2;
		  final Paint bitmapFilterDither  = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG); 				
		  final NotebookCoverView notebookCoverView = new NotebookCoverView(this);
		  final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(200, 280);
		  notebookCoverView.setLayoutParams(layoutParams);
		  // The view is never attached to a window, so its bounds are set here by hand for draw to
		  // render at 200×280.
		  notebookCoverView.layout(0, 0, 200, 280);
		  notebookCoverView.setNotebook(notebook);
		  notebookCoverView.doNotDrawBackground();
		  notebookCoverView.doNotDrawNumberOfPages();
		  viewBitmap = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
		  final Canvas viewCanvas = new Canvas(viewBitmap);
		  notebookCoverView.draw(viewCanvas);
		  
		  // The cover is shrunk in two halving steps, 200×280 to 100×140 and then to 50×70, each
		  // with filtering. Each intermediate bitmap is recycled once it has been drawn from.
		  viewBitmapPrime = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
		  final Canvas viewCanvasPrime = new Canvas(viewBitmapPrime);
		  Rect sourceRect = new Rect(0, 0, 200, 280);		
		  Rect destinationRect = new Rect(0, 0, 100, 140);
		  viewCanvasPrime.drawBitmap(viewBitmap, sourceRect, destinationRect, bitmapFilterDither);
		  viewBitmap.recycle();	
		  
		  viewBitmapPrime2 = Bitmap.createBitmap(50, 70, Bitmap.Config.ARGB_8888);
		  final Canvas viewCanvasPrime2 = new Canvas(viewBitmapPrime2);
		  sourceRect.set(0, 0, 100, 140);		
		  destinationRect.set(0, 0, 50, 70);
		  viewCanvasPrime2.drawBitmap(viewBitmapPrime, sourceRect, destinationRect, bitmapFilterDither);
		  viewBitmapPrime.recycle();
		  
		  final int w = appIcon.getIntrinsicWidth();
		  final int h = appIcon.getIntrinsicHeight();
		  final int hPrime = h;
		  // The icon keeps the cover's 200:280 aspect at the full icon height and is centred
		  // horizontally. For example, a 96 × 96 icon gives wPrime = 68 (68.57 truncated), so the
		  // destination runs from x = 14 to x = 82.
		  final int wPrime = (int)((hPrime / 280.0f) * 200.0f);
		  sourceRect.set(0, 0, 50, 70);
		  destinationRect.set((w - wPrime) / 2, (h - hPrime) / 2, w - (w - wPrime) / 2, h - (h - hPrime) / 2);
					
		  appIconBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		  final Canvas appIconCanvas = new Canvas(appIconBitmap);
		  appIconCanvas.drawBitmap(viewBitmapPrime2, sourceRect, destinationRect, bitmapFilterDither);
		  viewBitmapPrime2.recycle();
	  		  
		  // Saved so that later calls find it through readIconImageBitmapFromFile and skip the
		  // rendering.
		  notebook.writeIconImageBitmapToFile(appIconBitmap);
		}
					
		final BitmapDrawable appIconDrawable = new BitmapDrawable(getResources(), appIconBitmap);
		getActionBar().setIcon(appIconDrawable);
	  } catch (Exception e) { getActionBar().setIcon(appIcon); } 
	    catch (Error e) { getActionBar().setIcon(appIcon); }
	}
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
	super.onCreate(savedInstanceState);
	// Reset on every create, so only a failed inflate in this instance turns off the settings
	// writes.
	writeSettingsOnPause = true;		
	useDarkTheme = LectureNotesPrefs.getUseDarkTheme(this);		
	if (useDarkTheme) { setTheme(R.style.Theme_Holo_Dark_Black); }	
	
	try {
	  switch (LectureNotesPrefs.getDialogSize(this)) {	
		case 1:
		  setContentView(R.layout.notebookoverview_small1layout);
		  break;
		case 2:
		  setContentView(R.layout.notebookoverview_small2layout);
		  break;
		default:
		  setContentView(R.layout.notebookoverview_layout);
	  }
	} catch (final InflateException ie) { writePausedTimeStamp = false; writeSettingsOnPause = false; try { Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (Exception ee) { } catch(Error ee) { } finish(); return; }
	  catch (final Exception ee) { writePausedTimeStamp = false; writeSettingsOnPause = false; try { Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (Exception eee) { } catch(Error eee) { } finish(); return; }
	  catch (final Error ee) { writePausedTimeStamp = false; writeSettingsOnPause = false; try { Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show(); } catch (Exception eee) { } catch(Error eee) { } finish(); return; }
		
	// the switch table maps the orientation enum's ordinal to the case numbers below
	switch ($SWITCH_TABLE$com$cydario$lecturenotes$LectureNotesPrefs$AppDisplayOrientation()[LectureNotesPrefs.getAppDisplayOrientation(this).ordinal()]) {	
	  case 2:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		break;
	  case 3:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		break;
	  case 4:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		break;
	  case 5:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		break;
	  default:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	path = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("NotebookOverview:path", path);
	name = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("NotebookOverview:name", name);				
			
	initialTitle = getTitle().toString();
	String title = initialTitle;
	// Removes the app-name prefix from the activity label.
	if (LectureNotesPrefs.getHideAppName(this)) { title = title.replace("LectureNotes \u2014 ", ""); }
	// The folder path is prefixed only when it is not hidden and not empty. For example, path
	// "Math" and name "Algebra" give "Math/Algebra" between the quotes.
	setTitle(title + getString(R.string.general_leftquote) + ((!LectureNotesPrefs.getHideFolderPath(this)) && (!path.equals("")) ? path + File.separator : "") + name + getString(R.string.general_rightquote));
		
	if (LectureNotesPrefs.getKeepScreenOn(this)) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
	if (LectureNotesPrefs.getKeepScreenUnlocked(this)) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); }
		
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { getActionBar().setHomeButtonEnabled((!LectureNotesPrefs.getDisableAppIcon(this))); }
		
	createGridView();
		
	// Drawing with CLEAR mode sets the covered pixels to fully transparent.
	clearColor.setColor(0);
    clearColor.setStyle(Paint.Style.FILL);
    clearColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));	
  }
  
  @Override
  protected void onPause() {
	super.onPause();
	getSharedPreferences("LectureNotes", MODE_PRIVATE).edit()
	    .putLong("NotebookOverview:paused", (writePausedTimeStamp ? System.currentTimeMillis() : 0L))
	        .commit();
	// Widgets are told to refresh only when launcher shortcuts and widgets are not turned off and
	// a notebook is loaded.
	if ((!getSharedPreferences("LectureNotes", MODE_PRIVATE).getBoolean("LectureNotes:noLauncherShortcutsOrWidgets", false)) && (notebook != null)) {
	  try { final Intent intent = new Intent("com.cydario.lecturenotes.action.FORCE_WIDGET_UPDATE"); intent.putExtra("NOTEBOOK", notebook.getName()); sendBroadcast(intent); } catch (Exception e) { } catch(Error e) { }
	}
	if (alertDialogShown != null) { try { alertDialogShown.dismiss(); } catch (Exception e) { } catch(Error e) { } alertDialogShown = null; }
	if ((fillNotebookOverview != null) && (fillNotebookOverviewRunning)) {
	  fillNotebookOverview.cancel(true);
	  // Waits at most 200 × 10 ms, about 2 s, for the cancelled fill task to clear its running
	  // flag. After that it carries on regardless, so the task may still be running when the
	  // fields below are torn down.
	  int count = 200; while (fillNotebookOverviewRunning && (--count >= 0)) { try { Thread.sleep(10); } catch (InterruptedException e) { } }
	  fillNotebookOverview = null;
	}
	if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception e) { } catch(Error e) { } progressDialog = null; }				
	// The bitmaps are released on pause and checked with isRecycled, so a second pause does not
	// recycle them twice.
	try { if (imageBitmap != null) { if (!imageBitmap.isRecycled()) { imageBitmap.recycle(); } imageBitmap = null; } } catch (Exception e) { } catch(Error e) { }
	try { if (scaledImageBitmap != null) { if (!scaledImageBitmap.isRecycled()) { scaledImageBitmap.recycle(); } scaledImageBitmap = null; } } catch (Exception e) { } catch(Error e) { }
	try { 
	  if (customPaper != null) { 
		// The same value goes to abortDrawing and destroy. The 200 ms pause gives the abort time
		// to take effect before destroy runs.
		customPaper.abortDrawing(7236777519602158568L); 
		try { Thread.sleep(200); } catch (InterruptedException e3) { }
		customPaper.destroy(7236777519602158568L); 					
		customPaper = null; 
	  } 
	} catch (Exception e) { } catch(Error e) { }
			
	// This is the same bounded wait, up to about 2 s, for a running add, delete or move. The tag
	// states are read only after it.
	int count = 200; while (addDeleteOrMoveRunning && (--count >= 0)) { try { Thread.sleep(10); } catch (InterruptedException e) { } }
			
	if (writeSettingsOnPause) {
	  getSharedPreferences("LectureNotes", MODE_PRIVATE).edit()
		  .putBoolean("NotebookOverview:tagMode", tagMode)
		  .putBoolean("NotebookOverview:trashMode", trashMode)
		  .putBoolean("NotebookOverview:shareMode", shareMode).commit();
	}
	
	// Cleared first so that page numbers saved on an earlier pause don't carry over.
	taggedPageSet.clear();
	try {
	if (notebookOverview.size() > 0) {
	  // Tags are saved as 1-based page numbers in string form. For example, tagged views at
	  // indices 0 and 2 give {"1", "3"}. The loop runs to the notebook's page count, not the
	  // overview size. Any exception, such as a null notebook, is swallowed and leaves the set
	  // partly filled.
	  for (int pageIndex = 1; pageIndex <= notebook.getNumberOfPages(); ++pageIndex) {
		final NotebookOverviewView notebookOverviewView = notebookOverview.get(pageIndex - 1);
		if (notebookOverviewView.isTagged()) { taggedPageSet.add(Integer.toString(pageIndex)); }
		notebookOverviewView.setImageBitmap(null);
	  }
	}
	} catch (Exception e) { } catch(Error e) { }
	if (writeSettingsOnPause) { 
	  getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putStringSet("NotebookOverview:taggedPageSet", taggedPageSet).commit();
	}
	// The notebook is dropped only here, because the loop above still reads its page count.
	try { notebook = null; } catch (Exception e) { } catch(Error e) { }
  }
	
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// The popup is dismissed and shown again so it follows the new configuration. The local copy
	// lets the field be restored after dismiss. The field is cleared if either step fails.
	if (popupMenuShown != null) { try { PopupMenu popupMenu = popupMenuShown; popupMenuShown.dismiss(); popupMenuShown = popupMenu; popupMenu.show(); } catch (Exception e) { popupMenuShown = null; } catch(Error e) { popupMenuShown = null; } }
  }
  
}
