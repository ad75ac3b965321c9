/*
 * Shows a dialog that works out page sizes in pixels for a new or changed notebook and stores the
 * size the user picks in shared preferences. Each time the scroll view is laid out, the layout
 * listener measures the view and the display. For eight paper formats it derives a width and
 * height that fit within the notebook limits and writes every figure into the dialog's text views.
 * The click listener then writes the chosen pair to the preference keys of whichever screen is
 * recorded under the CALLER key, and closes the dialog. The app-icon popup menu and its folder
 * shortcuts follow the same pattern as the app's other dialogs.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InflateException;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class PaperSizeHelpActivity extends Activity {
	
	// app name and flag of logging
	private static final boolean log = false;								// logging flag
	/**
	 * Logging tag; nothing in this class logs with it.
	 */
	private static final String TAG = "LectureNotes";														// for Log
	/**
	 * Used both as the name of the shared preferences file read and written throughout and as the
	 * title prefix that may be hidden.
	 */
	private static final String appName = "LectureNotes";													// for title
	/**
	 * Title prefix, the app name followed by an em dash and a space, that is removed from the
	 * title bar when the hide-app-name preference is set.
	 */
	private static final String appNameToHide = appName+" \u2014 ";											// app name in tittle
	
	/**
	 * Preference key whose int value selects which screen's paper-size keys a button click writes:
	 * 0 and 1 are the only values acted on.
	 */
	public final static String CALLER = "PaperPatternHelp:caller";
	
	/**
	 * Title as the activity first received it, kept before the app-name prefix is stripped.
	 */
	private String initialTitle = null;																		// initial caption of title bar
	/**
	 * Copied from preferences at the end of onCreate; stays 0 when the CALLER key is absent, so
	 * the new-notebook keys are then the target.
	 */
	private int caller = 0;

	/**
	 * Sum of the left and right PDF export margins, subtracted from each paper width so the
	 * computed aspect ratio is that of the printable area and not the full sheet.
	 */
	private float leftRightMargin = 0;
	/**
	 * Sum of the top and bottom PDF export margins, subtracted from each paper height for the same
	 * printable-area ratio.
	 */
	private float topBottomMargin = 0;
	
	/**
	 * Kept as fields so the layout listener can enable or disable them once the native size is
	 * known.
	 */
	private Button nativeSize = null;
	/**
	 * Button for the native width with the display-derived height; the layout listener may hide it
	 * entirely.
	 */
	private Button nativeSizePrime = null;

	
	/**
	 * Builds the dialog: theme, layout chosen by the dialog-size preference, orientation, title
	 * and window flags, the margin sums, listener wiring and the caller value. The theme is set
	 * before setContentView so the inflated views pick it up; any failure to inflate shows a toast
	 * and closes the activity before any view lookup.
	 */
	@Override
	protected void onCreate(Bundle inState) {
		
		// called parent's method
		super.onCreate(inState);
			
		// set themes
		if (LectureNotesPrefs.getUseDarkTheme(this)) {
			// Must happen before the layout is inflated below, otherwise the views would use the
			// default theme.
			setTheme(R.style.Theme_Holo_Dark_Black);
		}
		
		// set the basic dialog layout
		try {
			// Preference values 1 and 2 pick the two smaller layouts; any other value falls back
			// to the full-size layout.
			switch (LectureNotesPrefs.getDialogSize(this)) {
			case 1:
				setContentView(R.layout.papersizehelp_small1layout);
				break;
			case 2:
				setContentView(R.layout.papersizehelp_small2layout);
				break;
			default:
				setContentView(R.layout.papersizehelp_layout);
				break;
			}
		}
		catch (InflateException ie) {
			// The toast is wrapped in its own try because the activity is already failing; whether
			// or not it shows, finish and return keep the code below from calling findViewById on
			// views that were never inflated.
			try {Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();}
			catch (Exception te) {}
			catch (Error te) {}
        	// Closes the dialog; the return after it ends onCreate before any view lookup.
        	finish();
			return;
		}
		catch (Exception ie1) {
			// Same handling for any other exception thrown while inflating.
			try {Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();}
			catch (Exception te) {}
			catch (Error te) {}
        	finish();
			return;
		}
		catch (Error ie2) {
			// Same handling for Errors such as running out of memory during inflation.
			try {Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();}
			catch (Exception te) {}
			catch (Error te) {}
        	finish();
			return;
		}

		// set orientation
		switch (LectureNotesPrefs.getAppDisplayOrientation(this)) {
		// Maps the app-wide orientation preference onto the requested screen orientation, so this
		// dialog rotates like the rest of the app.
		case Portrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Landscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case ReversePortrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case ReverseLandscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case Unspecified:
		default:
			// Unspecified and any unrecognised value let the system choose the orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}

		// if "hide app name" checked then redefine title bar
		initialTitle = getTitle().toString();
		// If the prefix is not present, replace leaves the title unchanged.
		String newTitle = initialTitle;
		// For example "LectureNotes — Paper size" would become "Paper size".
		if (LectureNotesPrefs.getHideAppName(this)) {newTitle = newTitle.replace(appNameToHide, "");}
		setTitle(newTitle);
		
		// keep screen on
		if (LectureNotesPrefs.getKeepScreenOn(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// keep screen unlocked
		if (LectureNotesPrefs.getKeepScreenUnlocked(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// disable app icon
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The version check is needed because setHomeButtonEnabled exists only from API level
			// 14; enabling the home button is what lets onOptionsItemSelected receive
			// android.R.id.home.
			getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));
		}
		
		// define margins
		leftRightMargin = LectureNotesPrefs.getExportPDFLeftMargin(this) + LectureNotesPrefs.getExportPDFRightMargin(this);
		// These sums are fixed for the dialog's lifetime; a later change to the export margins
		// takes effect only when the dialog is opened again.
		topBottomMargin = LectureNotesPrefs.getExportPDFTopMargin(this) + LectureNotesPrefs.getExportPDFBottomMargin(this);

		// assign listener for 'onLayoutChange'
		ScrollView mainView = (ScrollView)findViewById(R.id.papersizehelp_main);
		// Size calculations happen in the layout listener, not here, because the view's width and
		// height are zero until the first layout pass.
		mainView.addOnLayoutChangeListener(onLayoutChangeListener);
		
		// assign buttons' listener
		Button selectA4PortraitBtn = (Button)findViewById(R.id.papersizehelp_select_a4_portrait);
		// All eleven buttons share one listener that dispatches on view id.
		selectA4PortraitBtn.setOnClickListener(onClickListener);
		Button selectA4LandscapeBtn = (Button)findViewById(R.id.papersizehelp_select_a4_landscape);
		selectA4LandscapeBtn.setOnClickListener(onClickListener);
		Button selectUsletterPortraitBtn = (Button)findViewById(R.id.papersizehelp_select_usletter_portrait);
		selectUsletterPortraitBtn.setOnClickListener(onClickListener);
		Button selectUsletterLandscapeBtn = (Button)findViewById(R.id.papersizehelp_select_usletter_landscape);
		selectUsletterLandscapeBtn.setOnClickListener(onClickListener);
		Button selectA3PortraitBtn = (Button)findViewById(R.id.papersizehelp_select_a3_portrait);
		selectA3PortraitBtn.setOnClickListener(onClickListener);
		Button selectA3LandscapeBtn = (Button)findViewById(R.id.papersizehelp_select_a3_landscape);
		selectA3LandscapeBtn.setOnClickListener(onClickListener);
		Button selectUsledgerPortraitBtn = (Button)findViewById(R.id.papersizehelp_select_usledger_portrait);
		selectUsledgerPortraitBtn.setOnClickListener(onClickListener);
		Button selectUsledgerLandscapeBtn = (Button)findViewById(R.id.papersizehelp_select_usledger_landscape);
		selectUsledgerLandscapeBtn.setOnClickListener(onClickListener);
		nativeSize = (Button)findViewById(R.id.papersizehelp_select_native);
		nativeSize.setOnClickListener(onClickListener);
		nativeSizePrime = (Button)findViewById(R.id.papersizehelp_select_nativeprime);
		nativeSizePrime.setOnClickListener(onClickListener);
		Button okBtn = (Button)findViewById(R.id.papersizehelp_OK);
		okBtn.setOnClickListener(onClickListener);
		
		// load variables from preferences
		caller = getSharedPreferences(appName,MODE_PRIVATE).getInt(CALLER, caller);

	}


	// onPause
	@Override
	protected void onPause() {

		// call parent's method
		super.onPause();
		
	}
	

	// onResume
	@Override
	protected void onResume() {

		// call parent's method
		super.onResume();
		
	}

	
	/**
	 * Re-shows an open popup after rotation so it is placed against the new layout. The reference
	 * is copied first because dismiss() runs the dismiss listener, which clears popupMenuShown; it
	 * is then restored before show(). If re-showing fails, the field is cleared so no stale menu
	 * is kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (popupMenuShown != null) {
			try {
				PopupMenu p = popupMenuShown;
				popupMenuShown.dismiss();
				popupMenuShown = p;
				p.show();
			}
			catch (Exception re) {popupMenuShown = null;}
			catch (Error re) {popupMenuShown = null;}
		}
	}

	
	/**
	 * Handles the action-bar home button. When the app icon is enabled and the popup preference is
	 * on, it builds a popup offering back, up to three levels of the current folder path, and the
	 * notebooks board; otherwise it shows a no-function toast. Any exception inside is swallowed
	 * and the click still counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			try {
				if (!LectureNotesPrefs.getDisableAppIcon(this)) {
					if (LectureNotesPrefs.getUseAppPopupMenu(this)) {
						// Some action bars expose no view with this id; a bare View is then laid
						// out at the saved screen offsets to serve as the anchor.
						View anchor = findViewById(android.R.id.home);
						if (anchor == null) {
							int actionBarHeight = getActionBar().getHeight();
							int x = getSharedPreferences(appName,MODE_PRIVATE).getInt("NotebookContent:screenOffsetX", -1);
							int y = getSharedPreferences(appName,MODE_PRIVATE).getInt("NotebookContent:screenOffsetY", -1);
							anchor = new View(this);
							// With no saved offsets (-1) the anchor spans x 0 to 1 and y 0 to the
							// action-bar height; with saved x=40 and y=120 it spans x 0 to 41 and
							// y 0 to 120.
							anchor.layout(0, 0, (x==-1) ? 1 : x+1, (y==-1) ? actionBarHeight : y);
						}
						final PopupMenu popup = new PopupMenu(this, anchor);
						popup.getMenuInflater().inflate(R.menu.general_apppopupmenu, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
		
								switch (item.getItemId()) {

								// back
								case R.id.general_apppopup_back:
									// Back simply closes this dialog.
									finish();
									return true;
									
								// folder label
								case R.id.general_apppopup_folder:
									// start notebooksBoard
									Intent mainIntentFolder = new Intent(PaperSizeHelpActivity.this, NotebooksBoardActivity.class);
									// CLEAR_TOP brings an existing board instance to the front and
									// removes activities above it, instead of stacking a new one.
									mainIntentFolder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									try {
										startActivity(mainIntentFolder);
									}
									catch (Exception e) {
										Toast.makeText(PaperSizeHelpActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
									}
									catch (Error e) {
										Toast.makeText(PaperSizeHelpActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
									}
									return true;

								// subfolder label
								case R.id.general_apppopup_folder1:
								case R.id.general_apppopup_folder2:
									// get folder
									String prevSubfolderPath = getSharedPreferences(appName,MODE_PRIVATE).getString("NotebooksBoard:folder", "");
									// The stored folder is split on File.separator, so it is
									// treated as a path whose last segment is the current folder.
									int sepIndexPrev = prevSubfolderPath.lastIndexOf(File.separator);
									String prevPrevSubfolderPath = "";
									// With no separator the path has one level, and moving up
									// yields the empty string, which the board treats as its root.
									if (sepIndexPrev != -1) {prevPrevSubfolderPath = prevSubfolderPath.substring(0,sepIndexPrev);}
									if (item.getItemId() == R.id.general_apppopup_folder1) {
										// folder1 goes up one level: "a/b/c" is stored as "a/b".
										getSharedPreferences(appName,MODE_PRIVATE).edit().putString("NotebooksBoard:folder", prevPrevSubfolderPath).commit();
									}
									else {
										// folder2 goes up two levels: "a/b/c" becomes "a/b" and
										// then "a"; a path with fewer levels falls back to "".
										int sepIndexPrevPrev = prevPrevSubfolderPath.lastIndexOf(File.separator);
										String prevPrevPrevSubfolderPath = "";
										if (sepIndexPrevPrev != -1) {prevPrevPrevSubfolderPath = prevPrevSubfolderPath.substring(0,sepIndexPrevPrev);}
										// commit() writes synchronously, so the board reads the
										// new folder when it starts.
										getSharedPreferences(appName,MODE_PRIVATE).edit().putString("NotebooksBoard:folder", prevPrevPrevSubfolderPath).commit();
									}
									// start notebooksBoard
									Intent mainIntentSubfolder = new Intent(PaperSizeHelpActivity.this, NotebooksBoardActivity.class);
									mainIntentSubfolder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									try {
										startActivity(mainIntentSubfolder);
									}
									catch (Exception e) {
										Toast.makeText(PaperSizeHelpActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
									}
									catch (Error e) {
										Toast.makeText(PaperSizeHelpActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
									}
									return true;

								// notebooks board
								case R.id.general_apppopup_notebooksboard:
									// reset folder
									getSharedPreferences(appName,MODE_PRIVATE).edit().putString("NotebooksBoard:folder", "").commit();
									// start notebooksBoard
									Intent mainIntentBoard = new Intent(PaperSizeHelpActivity.this, NotebooksBoardActivity.class);
									mainIntentBoard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									try {
										startActivity(mainIntentBoard);
									}
									catch (Exception e) {
										Toast.makeText(PaperSizeHelpActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
									}
									catch (Error e) {
										Toast.makeText(PaperSizeHelpActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
									}
									return true;
									
								// Unknown items are consumed without action.
								default:
									return true;
								}
							}
						});
						// change menu titles depending on folder name levels
						String folderPath = getSharedPreferences(appName,MODE_PRIVATE).getString("NotebooksBoard:folder", "");
						// The three folder items are titled from the last three path segments,
						// deepest first, and items for levels that do not exist are hidden and
						// disabled.
						if (!folderPath.equals("")) {
							// on first level
							int pos = folderPath.lastIndexOf(File.separator);
							// "a/b/c" gives "c" here, then "b" and "a" for the two items below,
							// matching where folder1 and folder2 navigate.
							String folderName = (pos == -1) ? folderPath : folderPath.substring(pos+1);
							// Long names are cut to 32 characters plus an ellipsis; a 40-character
							// name becomes 33 characters long, while names up to 34 characters are
							// kept whole.
							if (folderName.length() > 34) {
								folderName = folderName.substring(0, 32)+"\u2026";
							}
							popup.getMenu().findItem(R.id.general_apppopup_folder).setTitle(
									String.format(Locale.ENGLISH, getString(R.string.general_apppopup_folder_label), folderName)
							);
							// on second level
							if (pos != -1) {
								// Everything before the last separator, i.e. the parent path.
								String subfolderPath = folderPath.substring(0, pos);
								int pos1 = subfolderPath.lastIndexOf(File.separator);
								String subfolderName = (pos1 == -1) ? subfolderPath : subfolderPath.substring(pos1+1);
								if (subfolderName.length() > 34) {
									subfolderName = subfolderName.substring(0, 32)+"\u2026";
								}
								popup.getMenu().findItem(R.id.general_apppopup_folder1).setTitle(
										String.format(Locale.ENGLISH, getString(R.string.general_apppopup_folder_label), subfolderName)
								);
								// on third level
								if (pos1 != -1) {
									// Parent of the parent; only its last segment is shown.
									String subsubfolderName = subfolderPath.substring(0, pos1);
									int pos2 = subsubfolderName.lastIndexOf(File.separator);
									subsubfolderName = (pos2 == -1) ? subsubfolderName : subsubfolderName.substring(pos2+1);
									if (subsubfolderName.length() > 34) {
										subsubfolderName = subsubfolderName.substring(0, 32)+"\u2026";
									}
									popup.getMenu().findItem(R.id.general_apppopup_folder2).setTitle(
											String.format(Locale.ENGLISH, getString(R.string.general_apppopup_folder_label), subsubfolderName)
									);
								}
								// hide third level
								else {
									// A two-level path such as "a/b" has no third level to offer.
									popup.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
								}
							}
							// hide second and third levels
							else {
								// A single-segment path has no parent, so both upper items are
								// hidden.
								popup.getMenu().findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
								popup.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
							}
						}
						// hide first, secon and third levels
						else {
							// An empty folder means the board is at its root, so no folder
							// shortcuts apply.
							popup.getMenu().findItem(R.id.general_apppopup_folder).setVisible(false).setEnabled(false);
							popup.getMenu().findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
							popup.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
						}
						// show popup menu
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							// Only one popup is tracked at a time; any previous one is dismissed
							// before the new one replaces it.
							if (popupMenuShown != null) {
								try {popupMenuShown.dismiss();} catch (Exception te) {} catch (Error te) {}
								popupMenuShown = null;
							}
							// Clearing the field on dismiss keeps onConfigurationChanged from
							// re-showing a menu the user already closed.
							popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
								public void onDismiss(PopupMenu menu) {
									popupMenuShown = null;
								}
							});
							popupMenuShown = popup;
						}
						// On versions below the check the popup is still shown but not tracked, so
						// it is not re-shown after rotation.
						popup.show();
					}
					else {
						Toast.makeText(PaperSizeHelpActivity.this, getString(R.string.general_no_function_assigned_toast), Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception re) {} catch (Error re) {}
		    // Returned even when the icon is disabled or an exception was swallowed, so the system
		    // does no further home handling.
		    return true;
		default:
			return false;
		}
	}
	
	/**
	 * The currently shown app popup, or null; set and cleared by onOptionsItemSelected, its
	 * dismiss listener and onConfigurationChanged.
	 */
	private PopupMenu popupMenuShown = null;

	
	// OnClickListener
	private int widthNative, heightNative, heightNativePrime;

	/**
	 * Per-format page sizes in pixels, all filled by the layout listener and read by the click
	 * listener; until the first layout pass they are 0.
	 */
	private int widthA4Portrait, heightA4Portrait;
	private int widthA4Landscape, heightA4Landscape;
	private int widthUSLetterPortrait, heightUSLetterPortrait;
	private int widthUSLetterLandscape, heightUSLetterLandscape;
	private int widthA3Portrait, heightA3Portrait;
	private int widthA3Landscape, heightA3Landscape;
	private int widthUSLedgerPortrait, heightUSLedgerPortrait;
	private int widthUSLedgerLandscape, heightUSLedgerLandscape;

	/**
	 * Every size button writes its width and height pair to the keys of the screen recorded in
	 * caller (0 for the new-notebook keys, 1 for the quick-notebook-change keys), then closes the
	 * dialog. Any other caller value writes nothing but still closes. The values written are those
	 * from the most recent layout pass.
	 */
	private final OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Native uses the scroll view's own measured width and height.
			case R.id.papersizehelp_select_native:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthNative).putInt("NewNotebook:paperHeight", heightNative).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthNative).putInt("ChangeQuickNotebook:paperHeight", heightNative).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			// Native-prime keeps the native width but uses the height derived from the display,
			// which can differ from the view's height.
			case R.id.papersizehelp_select_nativeprime:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthNative).putInt("NewNotebook:paperHeight", heightNativePrime).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthNative).putInt("ChangeQuickNotebook:paperHeight", heightNativePrime).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			// The remaining eight cases differ only in which width and height fields they write.
			case R.id.papersizehelp_select_a4_portrait:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthA4Portrait).putInt("NewNotebook:paperHeight", heightA4Portrait).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthA4Portrait).putInt("ChangeQuickNotebook:paperHeight", heightA4Portrait).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			case R.id.papersizehelp_select_a4_landscape:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthA4Landscape).putInt("NewNotebook:paperHeight", heightA4Landscape).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthA4Landscape).putInt("ChangeQuickNotebook:paperHeight", heightA4Landscape).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			case R.id.papersizehelp_select_usletter_portrait:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthUSLetterPortrait).putInt("NewNotebook:paperHeight", heightUSLetterPortrait).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthUSLetterPortrait).putInt("ChangeQuickNotebook:paperHeight", heightUSLetterPortrait).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			case R.id.papersizehelp_select_usletter_landscape:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthUSLetterLandscape).putInt("NewNotebook:paperHeight", heightUSLetterLandscape).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthUSLetterLandscape).putInt("ChangeQuickNotebook:paperHeight", heightUSLetterLandscape).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			case R.id.papersizehelp_select_a3_portrait:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthA3Portrait).putInt("NewNotebook:paperHeight", heightA3Portrait).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthA3Portrait).putInt("ChangeQuickNotebook:paperHeight", heightA3Portrait).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			case R.id.papersizehelp_select_a3_landscape:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthA3Landscape).putInt("NewNotebook:paperHeight", heightA3Landscape).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthA3Landscape).putInt("ChangeQuickNotebook:paperHeight", heightA3Landscape).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			case R.id.papersizehelp_select_usledger_portrait:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthUSLedgerPortrait).putInt("NewNotebook:paperHeight", heightUSLedgerPortrait).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthUSLedgerPortrait).putInt("ChangeQuickNotebook:paperHeight", heightUSLedgerPortrait).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			case R.id.papersizehelp_select_usledger_landscape:
				switch (caller) {
				case 0:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("NewNotebook:paperWidth", widthUSLedgerLandscape).putInt("NewNotebook:paperHeight", heightUSLedgerLandscape).commit();
					break;
				case 1:
					// set the chosen size to the preferences
					getSharedPreferences(appName,MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperWidth", widthUSLedgerLandscape).putInt("ChangeQuickNotebook:paperHeight", heightUSLedgerLandscape).commit();
					break;
				default:
					break;
				}
				// close the dialog
				finish();
				break;
			// OK closes without changing any stored size.
			case R.id.papersizehelp_OK:
				// close the dialog
				finish();
				break;
			default:
				break;
			}
		};
	};

	
	// OnLayoutChangeListener
	private OnLayoutChangeListener onLayoutChangeListener = new OnLayoutChangeListener() {
		// Runs on every layout of the scroll view, including after rotation, and recomputes all
		// sizes. It shows the display resolution, derives the native and display-based heights,
		// and scales each paper format to fit the notebook limits. It then fills the ten message
		// views and enables or hides the native buttons.
		@Override
	    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

			// Any orientation other than portrait or landscape is shown with the square label.
			int orientation = getResources().getConfiguration().orientation;
			String orientationName;
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				orientationName = getString(R.string.papersizehelp_portrait);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientationName = getString(R.string.papersizehelp_landscape);
				break;
			default:
				orientationName = getString(R.string.papersizehelp_square);
				break;
			}
			
			// obtain the physical screen width and height in pixels
			int screenWidth = 0;
			int screenHeight = 0;
			// try to obtain the raw display size by reflection
			try {
				// getRawWidth and getRawHeight are looked up by reflection because they are not
				// public API. If they are missing, or anything else in this block fails, the catch
				// blocks switch to DisplayMetrics.
				Display display = getWindowManager().getDefaultDisplay();
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				screenWidth = (Integer) mGetRawW.invoke(display);
				screenHeight = (Integer) mGetRawH.invoke(display);
				// A null action bar throws here and also sends control to the fallback, replacing
				// the raw sizes already read.
				int actionBarHeight = PaperSizeHelpActivity.this.getActionBar().getHeight();
				int screenOffsetY = PaperSizeHelpActivity.this.getSharedPreferences(appName,MODE_PRIVATE).getInt("NotebookContent:screenOffsetY", -1);
				// Display height minus the saved vertical screen offset, or minus the action-bar
				// height when no offset was saved; for example a raw height of 1920 with no offset
				// and a 96-pixel action bar gives 1824.
				heightNativePrime = screenHeight - ((screenOffsetY != -1) ? screenOffsetY : actionBarHeight);
			} catch (Exception ite) {
				// if the method failed then leave the screen resolution as retrievable from DisplayMetrics
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
				// In the fallback no offset is subtracted, so native-prime equals the metrics
				// height.
				heightNativePrime = screenHeight;
			} catch (Error ite) {
				// if the method failed then leave the screen resolution as retrievable from DisplayMetrics
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
				heightNativePrime = screenHeight;
			}
 			// display actual-size screen width and height
			String message1 = getString(R.string.papersizehelp_message1);
			// The template's placeholders are swapped for the orientation label and the display's
			// pixel size.
			message1 = message1.replace("[ORIENTATION]", orientationName);
			message1 = message1.replace("[WIDTH]", Integer.toString(screenWidth));
			message1 = message1.replace("[HEIGHT]", Integer.toString(screenHeight));
			TextView paperpatternWindowMessage1 = (TextView)findViewById(R.id.papersizehelp_message1);
			paperpatternWindowMessage1.setText(message1);
			
			// obtain routine parameters (paper aspect ratios; lower resolutions for lower physical screen resolution; native width and height)
			widthNative = right - left;
			// halve the width until it does not exceed the max size, keeping it even
			widthA4Portrait = widthNative;
			// Halves the view width until it is within the notebook width limit, forcing it even
			// after each halving: if the limit were 1000, 1302 becomes 651, then 650, and stops.
			while (widthA4Portrait > NewNotebookActivity.widthMax) {
				widthA4Portrait = widthA4Portrait >> 1;
				// Clearing the low bit this way keeps every derived width even.
				widthA4Portrait = ((widthA4Portrait & 0x1) != 0) ? widthA4Portrait-1 : widthA4Portrait;
			}
			// All eight formats start from the same limited width and are then reduced
			// independently, so one format's height limit does not shrink the others.
			widthA4Landscape = widthUSLetterPortrait = widthUSLetterLandscape = widthA3Portrait = widthA3Landscape = widthUSLedgerPortrait = widthUSLedgerLandscape = widthA4Portrait;
			// Height follows the printable-area ratio of format 0, rounded to the nearest pixel;
			// for example a width of 1200 with a printable area of 560 by 800 gives 1200*800/560 =
			// 1714.3, which rounds to 1714.
			heightA4Portrait = (int)((float)widthA4Portrait * (NotebookExportPDFActivity.paperHeightPDF[0]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[0]-leftRightMargin) + 0.5f);
			// If the height exceeds the notebook height limit, the width is halved again (kept
			// even) and the height recomputed until it fits, so the aspect ratio is preserved.
			while (heightA4Portrait > NewNotebookActivity.heightMax) {
				widthA4Portrait = widthA4Portrait >> 1;
				widthA4Portrait = ((widthA4Portrait & 0x1) != 0) ? widthA4Portrait-1 : widthA4Portrait;
				heightA4Portrait = (int)((float)widthA4Portrait * (NotebookExportPDFActivity.paperHeightPDF[0]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[0]-leftRightMargin) + 0.5f);
			}
			// The same fit is repeated for each format, using its own index into the PDF
			// paper-size arrays: 1 here, then 2 to 7 below in the order of the buttons.
			heightA4Landscape = (int)((float)widthA4Landscape * (NotebookExportPDFActivity.paperHeightPDF[1]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[1]-leftRightMargin) + 0.5f);
			while (heightA4Landscape > NewNotebookActivity.heightMax) {
				widthA4Landscape = widthA4Landscape >> 1;
				widthA4Landscape = ((widthA4Landscape & 0x1) != 0) ? widthA4Landscape-1 : widthA4Landscape;
				heightA4Landscape = (int)((float)widthA4Landscape * (NotebookExportPDFActivity.paperHeightPDF[1]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[1]-leftRightMargin) + 0.5f);
			}
			heightUSLetterPortrait = (int)((float)widthUSLetterPortrait * (NotebookExportPDFActivity.paperHeightPDF[2]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[2]-leftRightMargin) + 0.5f);
			while (heightUSLetterPortrait > NewNotebookActivity.heightMax) {
				widthUSLetterPortrait = widthUSLetterPortrait >> 1;
				widthUSLetterPortrait = ((widthUSLetterPortrait & 0x1) != 0) ? widthUSLetterPortrait-1 : widthUSLetterPortrait;
				heightUSLetterPortrait = (int)((float)widthUSLetterPortrait * (NotebookExportPDFActivity.paperHeightPDF[2]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[2]-leftRightMargin) + 0.5f);
			}
			heightUSLetterLandscape = (int)((float)widthUSLetterLandscape * (NotebookExportPDFActivity.paperHeightPDF[3]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[3]-leftRightMargin) + 0.5f);
			while (heightUSLetterLandscape > NewNotebookActivity.heightMax) {
				widthUSLetterLandscape = widthUSLetterLandscape >> 1;
				widthUSLetterLandscape = ((widthUSLetterLandscape & 0x1) != 0) ? widthUSLetterLandscape-1 : widthUSLetterLandscape;
				heightUSLetterLandscape = (int)((float)widthUSLetterLandscape * (NotebookExportPDFActivity.paperHeightPDF[3]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[3]-leftRightMargin) + 0.5f);
			}
			heightA3Portrait = (int)((float)widthA3Portrait * (NotebookExportPDFActivity.paperHeightPDF[4]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[4]-leftRightMargin) + 0.5f);
			while (heightA3Portrait > NewNotebookActivity.heightMax) {
				widthA3Portrait = widthA3Portrait >> 1;
				widthA3Portrait = ((widthA3Portrait & 0x1) != 0) ? widthA3Portrait-1 : widthA3Portrait;
				heightA3Portrait = (int)((float)widthA3Portrait * (NotebookExportPDFActivity.paperHeightPDF[4]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[4]-leftRightMargin) + 0.5f);
			}
			heightA3Landscape = (int)((float)widthA3Landscape * (NotebookExportPDFActivity.paperHeightPDF[5]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[5]-leftRightMargin) + 0.5f);
			while (heightA3Landscape > NewNotebookActivity.heightMax) {
				widthA3Landscape = widthA3Landscape >> 1;
				widthA3Landscape = ((widthA3Landscape & 0x1) != 0) ? widthA3Landscape-1 : widthA3Landscape;
				heightA3Landscape = (int)((float)widthA3Landscape * (NotebookExportPDFActivity.paperHeightPDF[5]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[5]-leftRightMargin) + 0.5f);
			}
			heightUSLedgerPortrait = (int)((float)widthUSLedgerPortrait * (NotebookExportPDFActivity.paperHeightPDF[6]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[6]-leftRightMargin) + 0.5f);
			while (heightUSLedgerPortrait > NewNotebookActivity.heightMax) {
				widthUSLedgerPortrait = widthUSLedgerPortrait >> 1;
				widthUSLedgerPortrait = ((widthUSLedgerPortrait & 0x1) != 0) ? widthUSLedgerPortrait-1 : widthUSLedgerPortrait;
				heightUSLedgerPortrait = (int)((float)widthUSLedgerPortrait * (NotebookExportPDFActivity.paperHeightPDF[6]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[6]-leftRightMargin) + 0.5f);
			}
			heightUSLedgerLandscape = (int)((float)widthUSLedgerLandscape * (NotebookExportPDFActivity.paperHeightPDF[7]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[7]-leftRightMargin) + 0.5f);
			while (heightUSLedgerLandscape > NewNotebookActivity.heightMax) {
				widthUSLedgerLandscape = widthUSLedgerLandscape >> 1;
				widthUSLedgerLandscape = ((widthUSLedgerLandscape & 0x1) != 0) ? widthUSLedgerLandscape-1 : widthUSLedgerLandscape;
				heightUSLedgerLandscape = (int)((float)widthUSLedgerLandscape * (NotebookExportPDFActivity.paperHeightPDF[7]-topBottomMargin) / (NotebookExportPDFActivity.paperWidthPDF[7]-leftRightMargin) + 0.5f);
			}
			// Native height is the view's current height; it is set after the loops and never
			// scaled.
			heightNative = bottom - top;
			
			// show the obtained values
			int[] patternMessageId = new int[] {R.string.papersizehelp_message_a4_portrait,R.string.papersizehelp_message_a4_landscape,
					R.string.papersizehelp_message_usletter_portrait,R.string.papersizehelp_message_usletter_landscape,
					R.string.papersizehelp_message_a3_portrait,R.string.papersizehelp_message_a3_landscape,
					R.string.papersizehelp_message_usledger_portrait,R.string.papersizehelp_message_usledger_landscape,
					R.string.papersizehelp_message_native,R.string.papersizehelp_message_nativeprime};
			// Parallel to patternMessageId: the string at index i is written into the view at
			// index i, so both arrays must keep the same order and length.
			int[] patternMessageView = new int[] {R.id.papersizehelp_message_a4_portrait,R.id.papersizehelp_message_a4_landscape,
					R.id.papersizehelp_message_usletter_portrait,R.id.papersizehelp_message_usletter_landscape,
					R.id.papersizehelp_message_a3_portrait,R.id.papersizehelp_message_a3_landscape,
					R.id.papersizehelp_message_usledger_portrait,R.id.papersizehelp_message_usledger_landscape,
					R.id.papersizehelp_message_native,R.id.papersizehelp_message_nativeprime};
			for (int i=0; i<patternMessageId.length; i++) {
				// Every template gets every placeholder replaced, so a template may show any of
				// the computed values, not only its own format's.
				String messageStringTemplate = getString(patternMessageId[i]);
				String messageString = messageStringTemplate;
				messageString = messageString.replace("[WIDTHA4PORTRAIT]",Integer.toString(widthA4Portrait));
				messageString = messageString.replace("[HEIGHTA4PORTRAIT]",Integer.toString(heightA4Portrait));
				messageString = messageString.replace("[WIDTHA4LANDSCAPE]",Integer.toString(widthA4Landscape));
				messageString = messageString.replace("[HEIGHTA4LANDSCAPE]",Integer.toString(heightA4Landscape));
				messageString = messageString.replace("[WIDTHUSLETTERPORTRAIT]",Integer.toString(widthUSLetterPortrait));
				messageString = messageString.replace("[HEIGHTUSLETTERPORTRAIT]",Integer.toString(heightUSLetterPortrait));
				messageString = messageString.replace("[WIDTHUSLETTERLANDSCAPE]",Integer.toString(widthUSLetterLandscape));
				messageString = messageString.replace("[HEIGHTUSLETTERLANDSCAPE]",Integer.toString(heightUSLetterLandscape));
				messageString = messageString.replace("[WIDTHA3PORTRAIT]",Integer.toString(widthA3Portrait));
				messageString = messageString.replace("[HEIGHTA3PORTRAIT]",Integer.toString(heightA3Portrait));
				messageString = messageString.replace("[WIDTHA3LANDSCAPE]",Integer.toString(widthA3Landscape));
				messageString = messageString.replace("[HEIGHTA3LANDSCAPE]",Integer.toString(heightA3Landscape));
				messageString = messageString.replace("[WIDTHUSLEDGERPORTRAIT]",Integer.toString(widthUSLedgerPortrait));
				messageString = messageString.replace("[HEIGHTUSLEDGERPORTRAIT]",Integer.toString(heightUSLedgerPortrait));
				messageString = messageString.replace("[WIDTHUSLEDGERLANDSCAPE]",Integer.toString(widthUSLedgerLandscape));
				messageString = messageString.replace("[HEIGHTUSLEDGERLANDSCAPE]",Integer.toString(heightUSLedgerLandscape));
				messageString = messageString.replace("[WIDTHNATIVE]",Integer.toString(widthNative));
				messageString = messageString.replace("[HEIGHTNATIVE]",Integer.toString(heightNative));
				messageString = messageString.replace("[HEIGHTNATIVEPRIME]",Integer.toString(heightNativePrime));
				TextView patternMessageTextView = (TextView)findViewById(patternMessageView[i]);
				patternMessageTextView.setText(messageString);
			}

			// The native size is offered only when both dimensions are already within the notebook
			// limits, since it is never scaled down.
			if (nativeSize != null) {nativeSize.setEnabled((widthNative <= NewNotebookActivity.widthMax) && (heightNative <= NewNotebookActivity.heightMax));}
			if (nativeSizePrime != null) {
				// Native-prime is hidden when it would duplicate the native height, and also on
				// devices whose manufacturer and model strings match the pair tested here.
				if ((heightNative == heightNativePrime) || (android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("amazon") && android.os.Build.MODEL.toLowerCase(Locale.ENGLISH).startsWith("kf"))) {
					nativeSizePrime.setVisibility(View.GONE);
				}
				else {
					// Otherwise it is enabled only when the native width and the display-derived
					// height fit within the limits.
					nativeSizePrime.setEnabled((widthNative <= NewNotebookActivity.widthMax) && (heightNativePrime <= NewNotebookActivity.heightMax));
				}
			}
		}
	};

}
