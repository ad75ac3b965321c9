package com.cydario.lecturenotes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Shows the pages of one notebook in a grid and keeps the tag, trash and share menu state in step
 * with the pages shown. Every edit replaces the grid adapter and then tries to restore the
 * previous scroll position.
 */
public class NotebookOverviewActivity extends Activity {
	// true if dark theme should be used, false otherwise
	private boolean useDarkTheme = false;
	
	// the notebook to be displayed
	private Notebook notebook = null;
	// the notebook overview array list
	private final NotebookOverview notebookOverview =
			new NotebookOverview();
	// the grid view to display the notebook overview
	private GridView gridView = null;
	
	// true if in tag mode, false otherwise
	private boolean tagMode = false;
	// true if tagging/trashing/sharing a page set, false otherwise
	private boolean tagTrashShareMoveMode = false;
	// true if in trash mode, false otherwise
	private boolean trashMode = false;
	// true if in share mode, false otherwise
	private boolean shareMode = false;
	// a set of all currently tagged pages
	private Set<String>  taggedPageSet = new HashSet<String>();
	
	// menu item for toggling tagging
	private MenuItem tagItem = null;
	// menu items for tagging collection
	private MenuItem tagAllItem = null;
	private MenuItem tagNoneItem = null;
	private MenuItem tagInvertItem = null;
	// menu item for trashing
	private MenuItem trashItem = null;
	// menu items for trashing collection
	private MenuItem trashDeleteTaggedItem = null;
	private MenuItem trashDeleteItem = null;
	// menu item for sharing
	private MenuItem shareItem = null;
	// menu items for sharing
	private MenuItem shareShareTaggedItem = null;
	private MenuItem shareShareTaggedPDFItem = null;
	private MenuItem shareShareItem = null;
	private MenuItem copyTaggedToClipboardItem = null;
	private MenuItem exportTaggedToPDFItem = null;
	private MenuItem exportTaggedToEvernoteItem = null;
	// true if exportTaggedToEvernote menu item should be shown and enabled, false otherwise
	private boolean displayExportTaggedToEvernoteItem = false;
	
	// true if menu items have been initialized, false otherwise
	private boolean menuItemsSet = false;
	
	////////////////////////////////////////////
	//                Utilities               //
	////////////////////////////////////////////
	
	// deletes a page from the notebook overview
	private void deletePageFromNotebookOverview(
			NotebookOverviewView notebookOverviewView) {
		// prepare to restore scroll position
		final int firstVisiblePosition =
				gridView.getFirstVisiblePosition();
		final View firstView =
				gridView.getChildAt(0);
		// The offset is taken before the adapter is replaced, because the children are rebuilt
		// afterwards.
		final int firstViewScroll = (
				(firstView != null) ? firstView.getTop() : 0) -
				gridView.getPaddingTop();
		// dispose of bitmap
		Bitmap scaledBitmap =
				notebookOverviewView.getBitmap();
		// The bitmap is detached before it is recycled so the view never draws a recycled bitmap.
		// The isRecycled check keeps it from being recycled twice.
		if(scaledBitmap != null) {
			notebookOverviewView.setBitmap(null);
			if(!scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
			}
		}
		// remove page from notebook overview
		notebookOverview.remove(notebookOverviewView);
		// update page information
		int page = 1;
		// Renumbering keeps the page numbers contiguous from 1 after the removal.
		for(Iterator<NotebookOverviewView>
				iterator = notebookOverview.iterator();
				iterator.hasNext(); ) {
			iterator.next().setPage(page++);
		}
		// set adapter to update view
		gridView.setAdapter(new ViewAdapter(this,
				notebookOverview.getViewArray()));
		// disable tag mode, trash mode, and share mode if no items exist
		if(notebookOverview.size() == 0) {
			// With no pages left, all modes end and their menu items get the light icons and are
			// disabled. Menu items are only touched once menuItemsSet shows they exist.
			tagMode = false;
			trashMode = false;
			shareMode = false;
			// update menu items if they exist
			if(menuItemsSet) {
				// disable tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_light_dark :
						R.drawable.ic_menu_tagger_light).
						setEnabled(false);
				// disable trash item
				trashItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_trash_light_dark :
						R.drawable.ic_menu_trash_light).
						setEnabled(false);
				// disable share item
				shareItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_share_light_dark :
						R.drawable.ic_menu_share_light).
						setEnabled(false);
			}
		} else if(firstVisiblePosition < notebookOverview.size()) {
			// restore scroll position
			gridView.setSelection(firstVisiblePosition);
			// setSelection takes effect only after a later layout pass. This polls every 50 ms, at
			// most 10 times (about half a second), until the grid shows the old first position. It
			// then restores the pixel offset within that row. If the position is never reached, no
			// offset correction is made.
			gridView.postDelayed(
					new Runnable() {
						int counter = 0; // run postDelayed at most 10 times
						public void run() {
							// At position 0 there is nothing to wait for, so the offset is
							// corrected at once.
							if((firstVisiblePosition != 0) &&
									(gridView.getFirstVisiblePosition() != firstVisiblePosition)) {
								if(++counter < 10) {
									gridView.postDelayed(this, 50L);
								}
							} else {
								View currentFirstView = gridView.getChildAt(0);
								if((currentFirstView != null ? currentFirstView.getTop() : 0) - gridView.getPaddingTop() != firstViewScroll) {
									// firstViewScroll is the old top of the first child relative
									// to the padding, usually zero or negative. Example: top -30
									// with padding 0 gives smoothScrollBy(30, 10), which scrolls
									// the row back up by 30 px.
									gridView.smoothScrollBy(-firstViewScroll, (int)10);
								}
							}
						}
					},
					50L);
		} else {
			// set selection to last item
			gridView.setSelection(Math.max(notebookOverview.size() - 1, 0));
		}
		// invalidate the grid view to update it
		gridView.invalidate();
	}
	
	// deletes a page set from the notebook overview
	private void deletePageSetFromNotebookOverview() {
		// prepare to restore scroll position
		final int firstVisiblePosition =
				gridView.getFirstVisiblePosition();
		final View firstView =
				gridView.getChildAt(0);
		final int firstViewScroll = (
				(firstView != null) ? firstView.getTop() : 0) -
				gridView.getPaddingTop();
		// for all pages in the notebook overview
		for(int page = notebookOverview.size(); page >= 1; --page) {
			// if page is tagged, then remove it
			if(taggedPageSet.contains(Integer.toString(page))) {
				// get notebook overview view
				NotebookOverviewView notebookOverviewView =
						notebookOverview.get(page - 1);
				// dispose of bitmap
				Bitmap scaledBitmap =
						notebookOverviewView.getBitmap();
				if(scaledBitmap != null) {
					notebookOverviewView.setBitmap(null);
					if(!scaledBitmap.isRecycled()) {
						scaledBitmap.recycle();
					}
				}
				// remove page from notebook overview
				notebookOverview.remove(notebookOverviewView);
			}
		}
		// clear tagged page set
		taggedPageSet.clear();
		// update page information
		int page = 1;
		for(Iterator<NotebookOverviewView>
				iterator = notebookOverview.iterator();
				iterator.hasNext(); ) {
			iterator.next().setPage(page++);
		}
		// set adapter to update view
		gridView.setAdapter(new ViewAdapter(this,
				notebookOverview.getViewArray()));
		// exit tag and multi mode
		tagMode = false;
		tagTrashShareMoveMode = false;
		// Tag mode and multi mode always end here, since the tagged set has just been emptied.
		// Trash and share mode end only when no page is left.
		if(menuItemsSet) {
			// reset tag item icon
			tagItem.setIcon(
					useDarkTheme ?
					R.drawable.ic_menu_tagger_dark :
					R.drawable.ic_menu_tagger);
			// hide and disable the multi mode menu items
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
		// disable trash mode and share mode if no items exist
		if(notebookOverview.size() == 0) {
			trashMode = false;
			shareMode = false;
			// update menu items if they exist
			if(menuItemsSet) {
				// disable tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_light_dark :
						R.drawable.ic_menu_tagger_light).
						setEnabled(false);
				// disable trash item
				trashItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_trash_light_dark :
						R.drawable.ic_menu_trash_light).
						setEnabled(false);
				// disable share item
				shareItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_share_light_dark :
						R.drawable.ic_menu_share_light).
						setEnabled(false);
			}
		} else if(firstVisiblePosition < notebookOverview.size()) {
			// restore scroll position
			gridView.setSelection(firstVisiblePosition);
			gridView.postDelayed(
					new Runnable() {
						int counter = 0; // run postDelayed at most 10 times
						public void run() {
							if((firstVisiblePosition != 0) &&
									(gridView.getFirstVisiblePosition() != firstVisiblePosition)) {
								if(++counter < 10) {
									gridView.postDelayed(this, 50L);
								}
							} else {
								View currentFirstView = gridView.getChildAt(0);
								if((currentFirstView != null ? currentFirstView.getTop() : 0) - gridView.getPaddingTop() != firstViewScroll) {
									gridView.smoothScrollBy(-firstViewScroll, (int)10);
								}
							}
						}
					},
					50L);
		} else {
			// set selection to last item
			gridView.setSelection(Math.max(notebookOverview.size() - 1, 0));
		}
		// invalidate the grid view to update it
		gridView.invalidate();
	}
	
	// moves a page in the notebook overview
	private void movePageInNotebookOverview(
			final int fromPage, final int toPage) {
		// prepare to restore scroll position
		final int firstVisiblePosition =
				gridView.getFirstVisiblePosition();
		final View firstView =
				gridView.getChildAt(0);
		final int firstViewScroll = (
				(firstView != null) ? firstView.getTop() : 0) -
				gridView.getPaddingTop();
		// create array of notebook overview pages as an array
		NotebookOverviewView[] notebookOverviewView =
				new NotebookOverviewView[notebookOverview.size()];
		// fromPage and toPage are 0-based array positions, while setPage takes 1-based numbers.
		for(int i = 0; i < notebookOverview.size(); ++i) {
			notebookOverviewView[i] = notebookOverview.get(i);
		}
		// move selected page
		NotebookOverviewView movedNotebookOverviewView =
				notebookOverviewView[fromPage];
		// Only the pages between the two positions shift by one and get renumbered. Example:
		// fromPage 1, toPage 3 moves the views at 2 and 3 down to 1 and 2 with pages 2 and 3, and
		// the moved view gets page 4.
		if(fromPage < toPage) {
			for(int i = fromPage + 1; i <= toPage; ++i) {
				notebookOverviewView[i - 1] = notebookOverviewView[i];
				notebookOverviewView[i - 1].setPage(i);
			}
		} else {
			for(int i = fromPage - 1; i >= toPage; --i) {
				notebookOverviewView[i + 1] = notebookOverviewView[i];
				notebookOverviewView[i + 1].setPage(i + 2);
			}
		}
		// The moved view is placed last, so the shifting loops above never overwrite it.
		notebookOverviewView[toPage] = movedNotebookOverviewView;
		notebookOverviewView[toPage].setPage(toPage + 1);
		// update notebook overview array list
		notebookOverview.clear();
		for(int i = 0; i < notebookOverviewView.length; ++i) {
			notebookOverview.add(notebookOverviewView[i]);
		}
		// set adapter to update view
		gridView.setAdapter(new ViewAdapter(this,
				notebookOverview.getViewArray()));
		// restore scroll position
		if(firstVisiblePosition < notebookOverview.size()) {
			gridView.setSelection(firstVisiblePosition);
			gridView.postDelayed(
					new Runnable() {
						// The same polling restore is used as after deletion.
						int counter = 0; // run postDelayed at most 10 times
						public void run() {
							if((firstVisiblePosition != 0) &&
									(gridView.getFirstVisiblePosition() != firstVisiblePosition)) {
								if(++counter < 10) {
									gridView.postDelayed(this, 50L);
								}
							} else {
								View currentFirstView = gridView.getChildAt(0);
								if((currentFirstView != null ? currentFirstView.getTop() : 0) - gridView.getPaddingTop() != firstViewScroll) {
									gridView.smoothScrollBy(-firstViewScroll, (int)10);
								}
							}
						}
					},
					50L);
		} else {
			// set selection to last item
			gridView.setSelection(Math.max(notebookOverview.size() - 1, 0));
		}
		// invalidate the grid view to update it
		gridView.invalidate();
	}
	
	// moves a tagged page set in the notebook overview
	private void movePageSetInNotebookOverview(
			final int toPage) {
		// prepare to restore scroll position
		final int firstVisiblePosition =
				gridView.getFirstVisiblePosition();
		final View firstView =
				gridView.getChildAt(0);
		final int firstViewScroll = (
				(firstView != null) ? firstView.getTop() : 0) -
				gridView.getPaddingTop();
		// create array of notebook overview pages as an array
		NotebookOverviewView[] notebookOverviewView =
				new NotebookOverviewView[notebookOverview.size()];
		for(int i = 0; i < notebookOverview.size(); ++i) {
			notebookOverviewView[i] = notebookOverview.get(i);
		}
		// get tagged page set
		int[] sortedTaggedPageSet =
				new int[taggedPageSet.size()];
		for(int page = 1, i = 0;
				page <= notebookOverview.size(); ++page) {
			// if page is tagged, then record its index
			if(taggedPageSet.contains(Integer.toString(page))) {
				// Indices are collected by walking pages in ascending order, so the array is
				// sorted and holds 0-based positions, while the set keys are 1-based page numbers
				// as strings.
				sortedTaggedPageSet[i++] = page - 1;
			}
		}
		// clear tagged page set
		taggedPageSet.clear();
		// move selected pages
		for(int i = 0, charge = 0;
				(i < sortedTaggedPageSet.length) &&
				(sortedTaggedPageSet[i] <= toPage); ++i, ++charge) {
			// if page isn't already at new position, then move it
			if(sortedTaggedPageSet[i] - charge != toPage) {
				NotebookOverviewView movedNotebookOverviewView =
						notebookOverviewView[sortedTaggedPageSet[i] - charge];
				for(int j = sortedTaggedPageSet[i] - charge + 1;
						j <= toPage; ++j) {
					notebookOverviewView[j - 1] = notebookOverviewView[j];
				}
				notebookOverviewView[toPage] = movedNotebookOverviewView;
			}
		}
		// Tagged pages after toPage are taken from last to first and inserted at toPage + 1. Each
		// insert pushes the ones already placed one slot right, which charge tracks. In the
		// example, page 5 lands at index 4, giving 0,2,1,3,5,4. The tagged pages become
		// contiguous, in their original order.
		for(int i = sortedTaggedPageSet.length - 1, charge = 0;
				(i >= 0) && (sortedTaggedPageSet[i] >= toPage + 1);
				--i, ++charge) {
			// if page isn't already at new position, then move it
			if(sortedTaggedPageSet[i] + charge != toPage + 1) {
				NotebookOverviewView movedNotebookOverviewView =
						notebookOverviewView[sortedTaggedPageSet[i] + charge];
				for(int j = sortedTaggedPageSet[i] + charge - 1;
						j >= toPage + 1; --j) {
					notebookOverviewView[j + 1] = notebookOverviewView[j];
				}
				notebookOverviewView[toPage + 1] = movedNotebookOverviewView;
			}
		}
		// update notebook overview array list
		notebookOverview.clear();
		for(int i = 0; i < notebookOverviewView.length; ++i) {
			notebookOverview.add(notebookOverviewView[i]);
		}
		// update page information
		int page = 1;
		// Positions change during the moves, so all pages are renumbered from 1 here.
		for(Iterator<NotebookOverviewView>
				iterator = notebookOverview.iterator();
				iterator.hasNext(); ) {
			iterator.next().setPage(page++);
		}
		// set adapter to update view
		gridView.setAdapter(new ViewAdapter(this,
				notebookOverview.getViewArray()));
		// restore scroll position
		if(firstVisiblePosition < notebookOverview.size()) {
			gridView.setSelection(firstVisiblePosition);
			gridView.postDelayed(
					new Runnable() {
						int counter = 0; // run postDelayed at most 10 times
						public void run() {
							if((firstVisiblePosition != 0) &&
									(gridView.getFirstVisiblePosition() != firstVisiblePosition)) {
								if(++counter < 10) {
									gridView.postDelayed(this, 50L);
								}
							} else {
								View currentFirstView = gridView.getChildAt(0);
								if((currentFirstView != null ? currentFirstView.getTop() : 0) - gridView.getPaddingTop() != firstViewScroll) {
									gridView.smoothScrollBy(-firstViewScroll, (int)10);
								}
							}
						}
					},
					50L);
		} else {
			// set selection to last item
			gridView.setSelection(Math.max(notebookOverview.size() - 1, 0));
		}
		// invalidate the grid view to update it
		gridView.invalidate();
	}
	
	// adjusts states of menu items when the view is toggled
	private void viewToggled() {
		// A missing notebook and one without pages are treated alike: every mode ends and the menu
		// is disabled.
		if((notebook != null) &&
				(notebook.getNumberOfPages() > 0)) {
			// if some page is tagged, then enter tag mode
			boolean someViewTagged = false;
			for(Iterator<NotebookOverviewView>
					iterator = notebookOverview.iterator();
					(!someViewTagged) && iterator.hasNext(); ) {
				// The loop stops at the first tagged view, so one tagged page is enough to enter
				// tag mode.
				someViewTagged |= iterator.next().isTagged();
			}
			if(someViewTagged) {
				// enter tag mode and multi mode
				tagMode = true;
				tagTrashShareMoveMode = true;
				if(menuItemsSet) {
					// update menu items if they exist
					trashDeleteTaggedItem.setVisible(true).setEnabled(true);
					trashDeleteItem.setVisible(true).setEnabled(true);
					shareShareTaggedItem.setVisible(true).setEnabled(true);
					shareShareTaggedPDFItem.setVisible(true).setEnabled(true);
					shareShareItem.setVisible(true).setEnabled(true);
					copyTaggedToClipboardItem.setVisible(true).setEnabled(true);
					exportTaggedToPDFItem.setVisible(true).setEnabled(true);
					// The Evernote export item is shown and enabled only when
					// displayExportTaggedToEvernoteItem allows it.
					exportTaggedToEvernoteItem.setVisible(
							displayExportTaggedToEvernoteItem).setEnabled(
									displayExportTaggedToEvernoteItem);
				}
			} else {
				// exit tag mode and multi mode
				tagMode = false;
				tagTrashShareMoveMode = false;
				if(menuItemsSet) {
					// reset tag item icon
					tagItem.setIcon(
							useDarkTheme ?
							R.drawable.ic_menu_tagger_dark :
							R.drawable.ic_menu_tagger);
					// hide and disable the multi mode menu items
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
			// exit tag mode, trash mode, and share mode if no items exist
			tagMode = false;
			tagTrashShareMoveMode = false;
			trashMode = false;
			shareMode = false;
			// update menu items if they exist
			if(menuItemsSet) {
				// disable tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_light_dark :
						R.drawable.ic_menu_tagger_light).
						setEnabled(false);
				// disable trash item
				trashItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_trash_light_dark :
						R.drawable.ic_menu_trash_light).
						setEnabled(false);
				// disable share item
				shareItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_share_light_dark :
						R.drawable.ic_menu_share_light).
						setEnabled(false);
			}
		}
	}
	
	// tags all views
	private void tagAllViews() {
		// An empty overview falls through to ending all modes, so tag mode is never entered with
		// nothing to tag.
		if(notebookOverview.size() > 0) {
			// tag all views
			for(Iterator<NotebookOverviewView>
					iterator = notebookOverview.iterator();
					iterator.hasNext();) {
				NotebookOverviewView notebookOverviewView = iterator.next();
				notebookOverviewView.setTagged(true);
				// Each view is invalidated so its tag state is redrawn, and the grid is
				// invalidated afterwards.
				notebookOverviewView.invalidate();
			}
			gridView.invalidate();
			// enter tag mode and multi mode
			tagMode = true;
			tagTrashShareMoveMode = true;
			// update menu items if they exist
			if(menuItemsSet) {
				// activate tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_active_dark :
						R.drawable.ic_menu_tagger_active);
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
				exportTaggedToEvernoteItem.setVisible(
						displayExportTaggedToEvernoteItem).setEnabled(
								displayExportTaggedToEvernoteItem);
			}
		} else {
			// exit tag mode, trash mode, and share mode if no items exist
			tagMode = false;
			tagTrashShareMoveMode = false;
			trashMode = false;
			shareMode = false;
			// update menu items if they exist
			if(menuItemsSet) {
				// disable tag item
				tagItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_tagger_light_dark :
						R.drawable.ic_menu_tagger_light).
						setEnabled(false);
				// disable trash item
				trashItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_trash_light_dark :
						R.drawable.ic_menu_trash_light).
						setEnabled(false);
				// disable share item
				shareItem.setIcon(
						useDarkTheme ?
						R.drawable.ic_menu_share_light_dark :
						R.drawable.ic_menu_share_light).
						setEnabled(false);
			}
		}
	}
}
