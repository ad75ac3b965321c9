package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Overview screen for one notebook. onResume reopens the notebook from path and name on every
 * resume, and rebuilds the paper background, the text layer view and the menu availability each
 * time. If opening fails, the activity finishes.
 */
public class NotebookOverviewActivity extends Activity {
	private String initialTitle = null;
	private boolean useDarkTheme = false;
	private String path = "";
	private String name = "Notebook";
	private Notebook notebook = null;
	private Bitmap imageBitmap = null;
	private TextView textView = null;
	private boolean textViewInitialItalic = false;
	private String pageFormat = null;
	private boolean showPageInPattern = true;
	private JavaScriptCanvas customPaper = null;
	private HashSet<Integer> customPaperPictureNeedsToBeWritten = new HashSet<Integer>();
	private boolean displayNotebookReplayItem = false;
	private boolean displayNotebookVideoReplayItem = false;
	private final NotebookOverview notebookOverview = new NotebookOverview();
	private final Paint bitmapFilterDither = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	private boolean tagMode = false;
	private boolean tagTrashShareMoveMode = false;
	private boolean trashMode = false;
	private boolean shareMode = false;
	private Set<String> taggedPageSet = new HashSet<String>();
	private MenuItem importPDFAsPagesItem = null;
	private boolean displayImportPDFAsPagesItem = false;
	private boolean displayExportTaggedToEvernoteItem = false;
	private boolean menuItemsSet = false;
	private AlertDialog alertDialogShown = null;
	private boolean displayHint = false;
	private int hintNumber = 0;
	private int[] hintStringId = {
			R.string.notebookoverview_hint_image_or_pdf_import_and_one_layer
		};
	private String[] hintMarker = {
			"hintImageOrPDFImportAndOneLayer"
		};
	private boolean writePausedTimeStamp = true;
	private boolean writeSettingsOnPause = true;

				
	@Override
	protected void onResume() {
		super.onResume();

		// These modes are restored from preferences so they survive the activity being recreated.
		tagMode = getSharedPreferences("LectureNotes", 0).getBoolean("NotebookOverview:tagMode", false);
		trashMode = getSharedPreferences("LectureNotes", 0).getBoolean("NotebookOverview:trashMode", false);
		shareMode = getSharedPreferences("LectureNotes", 0).getBoolean("NotebookOverview:shareMode", false);

		// Orientation
		int requestedOrientation = -1;
		// Positions 2 to 5 request a fixed orientation. Any other position gives -1, the
		// unspecified orientation.
		switch ($SWITCH_TABLE$com$cydario$lecturenotes$LectureNotesPrefs$AppDisplayOrientation()[LectureNotesPrefs.getAppDisplayOrientation(this).ordinal()]) {
			case 2:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case 3:
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 4:
				requestedOrientation = 9 /* ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT */;
				break;
			case 5:
				requestedOrientation = 8 /* ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE */;
				break;
			default:
				requestedOrientation = -1;
				break;
		}
		this.setRequestedOrientation(requestedOrientation);

		// Open Notebook
		notebook = new Notebook(this, path, name);
		// A zero paper width or height marks a notebook that could not be read. Everything below
		// depends on both being positive: the bitmap size, resFactor and the margin pixels.
		if (notebook != null && notebook.getPaperWidth() != 0 && notebook.getPaperHeight() != 0) {
			// Succeeded opening notebook
			String titleName = initialTitle;
			if (LectureNotesPrefs.getHideAppName(this))
				titleName = titleName.replace("LectureNotes \u2014 ", "");    // Em dash
			// With path "Math" and name "Lin", the title ends in the quoted text Math/Lin. An
			// empty path adds no separator.
			setTitle(titleName + getString(R.string.general_leftquote) + (LectureNotesPrefs.getHideFolderPath(this) || path.equals("") ? "" : path + File.separator) + name + getString(R.string.general_rightquote));

			setAppIcon();

			if (LectureNotesPrefs.getKeepScreenOn(this))
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (LectureNotesPrefs.getKeepScreenUnlocked(this))
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			if (Build.VERSION.SDK_INT >= 14)
				getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));

			// The returned set belongs to SharedPreferences and must be copied before it is
			// changed. A non-empty set turns on the tag, trash, share and move mode.
			taggedPageSet = getSharedPreferences("LectureNotes", 0).getStringSet("NotebookOverview:taggedPageSet", new HashSet<String>());
			tagTrashShareMoveMode = (taggedPageSet.size() > 0);

			// Each menu option is offered only if an installed component resolves its action.
			// Rechecking on every resume picks up apps installed or removed in between.
			Intent notebookReplayIntent = new Intent("com.cydario.lecturerecordings.action.RECORD_AUDIO");
			notebookReplayIntent.setDataAndType(null, "audio/*");
			if (getPackageManager().resolveService(notebookReplayIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				displayNotebookReplayItem = true;
			}
			else {
				displayNotebookReplayItem = false;
			}
			Intent notebookVideoReplayIntent = new Intent("com.cydario.lecturevideos.action.RECORD_VIDEO");
			// Video replay additionally requires API 16.
			if (Build.VERSION.SDK_INT >= 16 && getPackageManager().resolveService(notebookVideoReplayIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				displayNotebookVideoReplayItem = true;
			}
			else {
				displayNotebookVideoReplayItem = false;
			}
			Intent importPDFAsPagesIntent = new Intent("com.cydario.pdfview.action.COUNT_PAGES");
			importPDFAsPagesIntent.setDataAndType(null, "application/pdf");
			if (getPackageManager().resolveActivity(importPDFAsPagesIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				displayImportPDFAsPagesItem = true;
			}
			else {
				displayImportPDFAsPagesItem = false;
			}
			Intent exportToEvernoteIntent = new Intent("com.evernote.action.CREATE_NEW_NOTE");
			if (getPackageManager().resolveActivity(exportToEvernoteIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				displayExportTaggedToEvernoteItem = true;
			}
			else {
				displayExportTaggedToEvernoteItem = false;
			}

			// The menu may not exist yet on the first resume. menuItemsSet guards the still-null
			// item.
			if (menuItemsSet) {
				importPDFAsPagesItem.setVisible(displayImportPDFAsPagesItem).setEnabled(displayImportPDFAsPagesItem);
			}

			int paperWidth = notebook.getPaperWidth();
			int paperHeight = notebook.getPaperHeight();
			pageFormat = getString(R.string.general_page_number);
			showPageInPattern = LectureNotesPrefs.getShowPageInPattern(this);
			Notebook.PaperPattern paperPattern = notebook.getPaperPattern();
			if (paperPattern == Notebook.PaperPattern.Image) {
				try {
					imageBitmap = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError oome) {
					Toast.makeText(this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
				}
				if (imageBitmap != null) {
					Canvas imageBitmapCanvas = new Canvas(imageBitmap);
					Bitmap imageBitmapPrime = notebook.readImageBitmapFromFile();
					if (imageBitmapPrime != null) {
						// Filtering and dithering are used only when the stored image has to be
						// scaled.
						if (imageBitmap.getWidth() == imageBitmapPrime.getWidth() && imageBitmap.getHeight() == imageBitmapPrime.getHeight()) {
							imageBitmapCanvas.drawBitmap(imageBitmapPrime, null, new Rect(0, 0, paperWidth, paperHeight), null);
						}
						else {
							imageBitmapCanvas.drawBitmap(imageBitmapPrime, null, new Rect(0, 0, paperWidth, paperHeight), bitmapFilterDither);
						}
						imageBitmapPrime.recycle();
					}
					else {
						// With no stored image, the buffer is released and imageBitmap stays null.
						imageBitmap.recycle();
						imageBitmap = null;
					}
				}
			}
			else if (paperPattern == Notebook.PaperPattern.Custom) {
				String code = notebook.readCustomPaperJavaScriptFromFile();
				if (code != null) {
					customPaper = new JavaScriptCanvas(this, 7236777519602158568l, code);
				}
			}    // end else if (paperPattern == Notebook.PaperPattern.Custom) {

			// Setup textView
			textView = new TextView(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(paperWidth, paperHeight);
			textView.setLayoutParams(params);
			// An explicit layout gives the view paper-sized bounds without placing it in a layout.
			textView.layout(0, 0, paperWidth, paperHeight);
			textView.setHorizontallyScrolling(false); // For auto wrap
			boolean textLayerNotebookSettings = notebook.getTextLayerSettings();
			float fontSize = (textLayerNotebookSettings ? notebook.getTextLayerFontSize() : LectureNotesPrefs.getTextLayerFontSize(this));
			// Font sizes and margins are relative to the paper. A paper height of 1764 gives
			// resFactor 0.5, so a font size of 48 becomes 24 px.
			float resFactor = paperHeight / 3528.0f;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * resFactor);
			float leftMargin = (textLayerNotebookSettings ? notebook.getTextLayerLeftMargin() : LectureNotesPrefs.getTextLayerLeftMargin(this));
			float topMargin = (textLayerNotebookSettings ? notebook.getTextLayerTopMargin() : LectureNotesPrefs.getTextLayerTopMargin(this));
			float rightMargin = (textLayerNotebookSettings ? notebook.getTextLayerRightMargin() : LectureNotesPrefs.getTextLayerRightMargin(this));
			float bottomMargin = (textLayerNotebookSettings ? notebook.getTextLayerBottomMargin() : LectureNotesPrefs.getTextLayerBottomMargin(this));
			// Margins are fractions of the paper size, truncated to pixels. For example, 0.05 ×
			// 2480 gives 124 px.
			textView.setPadding((int)(leftMargin * paperWidth), (int)(topMargin * paperHeight), (int)(rightMargin * paperWidth), (int)(bottomMargin * paperHeight));
			textView.setTextColor(textLayerNotebookSettings ? notebook.getTextLayerFontColor() : LectureNotesPrefs.getTextLayerFontColor(this));
			Notebook.FontFamily fontFamily = (textLayerNotebookSettings ? notebook.getTextLayerFontFamily() : LectureNotesPrefs.getTextLayerFontFamily(this));
			Typeface typeface;
			switch ($SWITCH_TABLE$com$cydario$lecturenotes$Notebook$FontFamily()[fontFamily.ordinal()]) {
				case 2:
					typeface = Typeface.SERIF;
					break;
				case 3:
					typeface = Typeface.MONOSPACE;
					break;
				default:
					typeface = Typeface.SANS_SERIF;
					break;
			}
			textViewInitialItalic = false;
			int textViewInitialStyle;
			Notebook.FontStyle fontStyle = (textLayerNotebookSettings ? notebook.getTextLayerFontStyle() : LectureNotesPrefs.getTextLayerFontStyle(this));
			switch ($SWITCH_TABLE$com$cydario$lecturenotes$Notebook$FontStyle()[fontStyle.ordinal()]) {
				case 2:
					// With sans-serif and monospace, italic is not requested from the typeface
					// style. It is recorded in textViewInitialItalic instead, and only the bold
					// part goes into the style.
					if (typeface.equals(Typeface.SANS_SERIF) || typeface.equals(Typeface.MONOSPACE)) {
						textViewInitialStyle = Typeface.NORMAL;
						textViewInitialItalic = true;
					}
					else {
						textViewInitialStyle = Typeface.ITALIC;
					}
					break;
				case 3:
					textViewInitialStyle = Typeface.BOLD;
					break;
				case 4:
					if (typeface.equals(Typeface.SANS_SERIF) || typeface.equals(Typeface.MONOSPACE)) {
						textViewInitialStyle = Typeface.BOLD;
						textViewInitialItalic = true;
					}
					else {
						textViewInitialStyle = Typeface.BOLD_ITALIC;
					}
					break;
				default:
					textViewInitialStyle = Typeface.NORMAL;
			}
			textView.setTypeface(Typeface.create(typeface, textViewInitialStyle));

			// Check if tile needs to be rendered, and add
			customPaperPictureNeedsToBeWritten.clear();
			// Tiles are queued only on API 19 and later, for custom paper, when widgets are
			// enabled, and only for pages shown by this notebook's widgets.
			if (Build.VERSION.SDK_INT >= 19) {
				if (paperPattern == Notebook.PaperPattern.Custom) {
					if (!getSharedPreferences("LectureNotes", 0).getBoolean("LectureNotes:noLauncherShortcutsOrWidgets", false)) {
						int nrOfPages = notebook.getNumberOfPages();
						boolean displayPageInFocusInWidget = LectureNotesPrefs.getDisplayPageInFocusInWidget(NotebookOverviewActivity.this);
						Set<String> widgetSet = LectureNotes.getWidgetSet(NotebookOverviewActivity.this);
						Iterator<String> iterator = widgetSet.iterator();
						while (iterator.hasNext()) {
							// Each entry holds an id, a notebook name and a page, joined by the
							// file separator. The name is everything between the first and last
							// separator, so it may contain separators itself. Every entry must
							// contain at least one separator.
							String appWidgetIdNameAndPage = iterator.next();
							int firstIndex = appWidgetIdNameAndPage.indexOf(File.separator);
							int lastIndex = appWidgetIdNameAndPage.lastIndexOf(File.separator);
							String notebookNameFromIteration = appWidgetIdNameAndPage.substring(firstIndex + 1, lastIndex);
							String pageNumberOrUUIDFromIteration = appWidgetIdNameAndPage.substring(lastIndex + 1);
							if (notebook.getName().equals(notebookNameFromIteration)) {
								// A page-in-focus widget can show any page, so every page is
								// checked. The continue below keeps this marker from being parsed
								// as a UUID.
								if (pageNumberOrUUIDFromIteration.equals("PAGE-IN-FOCUS")) {
									if (displayPageInFocusInWidget) {
										// Check if tile needs to be rendered, and add to Set
										for (int i = 1; i <= nrOfPages; i++) {
											try {
												if (!customPaperPictureNeedsToBeWritten.contains(i) && notebook.customPaperPictureNeedsToBeWritten(i)) {
													customPaperPictureNeedsToBeWritten.add(i);
												}
											} catch (Exception e) {
												// The first failure stops the scan. Pages already
												// added stay in the set.
												break;
											} catch (Error e) {
												break;
											}
										}    // end for (int i = 1; i <= nrOfPages; i++) {
									}    // end if (displayPageInFocusInWidget) {
									continue;
								}
								try {
									// A malformed UUID throws and is ignored, so the entry is
									// simply skipped.
									UUID pageUUID = UUID.fromString(pageNumberOrUUIDFromIteration);
									if (nrOfPages >= 1) {
										int i = 1;
										UUID pageUUIDPrime = notebook.getUUID(i);
										// Linear search over pages 1..nrOfPages, skipping pages
										// without a UUID. When nothing matches, i ends at
										// nrOfPages + 1.
										while ((i <= nrOfPages) && (pageUUIDPrime == null || !pageUUIDPrime.equals(pageUUID))) {
											i++;
											pageUUIDPrime = notebook.getUUID(i);
										}
										if (i <= nrOfPages) {
											// Check if tile needs to be rendered, and add to Set
											if (!customPaperPictureNeedsToBeWritten.contains(i) && notebook.customPaperPictureNeedsToBeWritten(i)) {
												customPaperPictureNeedsToBeWritten.add(i);
											}
										}    // end if (i <= nrOfPages) {
									}    // end if (nrOfPages >= 1) {
								} catch (Exception e) {
								} catch (Error e) {
								}
							}    // end if (notebook.getName().equals(notebookNameFromIteration)) {
						}    // end while (iterator.hasNext()) {
					}    // end if (!getSharedPreferences("LectureNotes", 0).getBoolean("LectureNotes:noLauncherShortcutsOrWidgets", false)) {
				}    // end if (paperPattern == Notebook.PaperPattern.Custom) {
			}

			// Create overview, enforced if pages were added or thumbnails need an update
			createNotebookOverview((notebook.getNumberOfPages() > notebookOverview.size()) || notebook.thumbnailsNeedUpdate());

			// Hints
			if (displayHint) {
				// Each hint is shown once. Its marker is stored only when OK is pressed, and the
				// dialog cannot be cancelled, so OK is the only way out. hintNumber must index
				// both hintStringId and hintMarker.
				if (!getSharedPreferences("LectureNotes", 0).getBoolean("NotebookOverview:" + hintMarker[hintNumber], false)) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, (useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));
					alertDialogBuilder.setMessage(getString(hintStringId[hintNumber])).setCancelable(false)
							.setPositiveButton(getString(R.string.general_OK),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											alertDialogShown = null;
											getSharedPreferences("LectureNotes", 0).edit().putBoolean("NotebookOverview:" + hintMarker[hintNumber], true).commit();
										}
									});
					final AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.setTitle(getString(R.string.general_hint));
					alertDialogShown = alertDialog;
					try {
						alertDialog.show();
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			}
			// Cleared whether or not the hint was shown, so it is checked at most once per
			// request.
			displayHint = false;

			// Import PDF as pages
			if (getSharedPreferences("LectureNotes", 0).getBoolean("NotebookOverview:PDFImport", false)) {
				// The request flag is cleared before anything else is checked. A busy dialog, a
				// missing file or a failed launch therefore drops the import instead of retrying
				// it on the next resume.
				getSharedPreferences("LectureNotes", 0).edit().putBoolean("NotebookOverview:PDFImport", false).commit();
				// A dialog still open, such as the hint above, blocks the import. Because the flag
				// is already cleared, the import is cancelled with a toast rather than postponed.
				if (alertDialogShown == null) {
					String uriString = getSharedPreferences("LectureNotes", 0).getString("NotebookOverview:PDFUri", "");
					if (!uriString.equals("")) {
						Uri uri = Uri.parse(uriString);
						File file = null;
						if (uri != null) {
							// Only plain file paths work. The decoded URI path must name an
							// existing local file, so any URI that does not resolve to one ends in
							// the toast below.
							file = new File(Uri.decode(uri.getEncodedPath()));
						}
						if (file == null || !file.exists()) {
							// Works only for local files
							Toast.makeText(this, getString(R.string.general_pdfview_local_file_toast), Toast.LENGTH_SHORT).show();
						}
						else {
							// The layer is asked for only when the preferred minimum is one layer
							// and the notebook has several. The chosen layers reach the PDF import
							// through the NotebookImportPDF preference keys, which are written
							// before the launch.
							if (LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(this) == 1 && notebook != null && notebook.getNumberOfLayers() > 1) {
								// Ask for layer
								class ImportPDFAsPagesChooseLayerDialog {
									private RadioButton layer1 = null;
									private RadioButton layer2 = null;
									private RadioButton layer3 = null;

									public ImportPDFAsPagesChooseLayerDialog(String uriString) {
										final String s = uriString;
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, (useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));
										alertDialogBuilder.setCancelable(true)
												.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														alertDialogShown = null;
														int targetLayer = 1;
														// Layer 3 is the fallback when neither 1 nor 2 is
														// checked. Layer 1 starts checked, and layer 3 is
														// made visible only for notebooks with more than two
														// layers.
														if (layer1.isChecked()) {
															targetLayer = 1;
														}
														else if (layer2.isChecked()) {
															targetLayer = 2;
														}
														else {
															targetLayer = 3;
														}
														getSharedPreferences("LectureNotes", 0).edit().putInt("NotebookImportPDF:minLayers", 1).putInt("NotebookImportPDF:targetLayer", targetLayer).putInt("NotebookImportPDF:workLayer", targetLayer).commit();
														Intent pdfviewIntent = new Intent("com.cydario.pdfview.action.COUNT_PAGES");
														pdfviewIntent.setDataAndType(Uri.parse(s), "application/pdf");
														pdfviewIntent.putExtra("DISPLAY_ORIENTATION", LectureNotesPrefs.getAppDisplayOrientationNumerical(NotebookOverviewActivity.this));
														try {
															// Request code 2 identifies this PDF page import in
															// the result callback. The same code is used on the
															// path without a dialog.
															startActivityForResult(pdfviewIntent, 2);
														} catch (ActivityNotFoundException anfe) {
															Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
														} catch (SecurityException se) {
															Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
														} catch (Exception e) {
															Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
														} catch (Error e) {
															Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
														}
													}
												})
												.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														alertDialogShown = null;
													}
												})
												.setOnCancelListener(new DialogInterface.OnCancelListener() {
													public void onCancel(DialogInterface dialog) {
														alertDialogShown = null;
													}
												});
										final AlertDialog alertDialog = alertDialogBuilder.create();
										alertDialog.setTitle(getString(R.string.notebookoverview_notebook_has_multiple_layers));
										try {
											LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
											View pageView = null;
											switch(LectureNotesPrefs.getDialogSize(NotebookOverviewActivity.this)) {
												case 1:
													pageView = inflater.inflate(R.layout.importpdfaspageschooselayer_small1layout, null);
													break;
												case 2:
													pageView = inflater.inflate(R.layout.importpdfaspageschooselayer_small2layout, null);
													break;
												default:
													pageView = inflater.inflate(R.layout.importpdfaspageschooselayer_layout, null);
											}
											layer1 = (RadioButton)pageView.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_1);
											layer2 = (RadioButton)pageView.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_2);
											layer3 = (RadioButton)pageView.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_3);
											if (notebook.getNumberOfLayers() > 2) {
												layer3.setVisibility(View.VISIBLE);
											}
											layer1.setChecked(true);
											alertDialog.setView(pageView);
											alertDialogShown = alertDialog;
										} catch (InflateException ie) {
											try {
												Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
											} catch (Exception e) {
											} catch (Error e) {
											}
											// Returning here leaves the dialog unshown.
											// alertDialogShown is assigned only after inflation
											// succeeds, so it stays null and does not block later
											// dialogs.
											return;
										} catch (Exception e) {
											try {
												Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
											} catch (Exception ex) {
											} catch (Error ex) {
											}
											return;
										} catch (Error e) {
											try {
												Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
											} catch (Exception ex) {
											} catch (Error ex) {
											}
											return;
										}
										try {
											alertDialog.show();
										} catch (Exception e) {
										} catch (Error e) {
										}
									}    // public ImportPDFAsPagesChooseLayerDialog(String uriString) {
								}    // class ImportPDFAsPagesChooseLayerDialog {
								// Launch
								new ImportPDFAsPagesChooseLayerDialog(uriString);
							}
							else {
								if (LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(this) > 1) {
									// A minimum above one takes the target and work layers from
									// preferences. Otherwise layer 1 is used for all three values.
									getSharedPreferences("LectureNotes", 0).edit().putInt("NotebookImportPDF:minLayers", LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(this)).putInt("NotebookImportPDF:targetLayer", LectureNotesPrefs.getImportMultiplePagesPDFTargetLayer(this)).putInt("NotebookImportPDF:workLayer", LectureNotesPrefs.getImportMultiplePagesPDFWorkLayer(this)).commit();
								}
								else {
									getSharedPreferences("LectureNotes", 0).edit().putInt("NotebookImportPDF:minLayers", 1).putInt("NotebookImportPDF:targetLayer", 1).putInt("NotebookImportPDF:workLayer", 1).commit();
								}
								Intent pdfviewIntent = new Intent("com.cydario.pdfview.action.COUNT_PAGES");
								pdfviewIntent.setDataAndType(Uri.parse(uriString), "application/pdf");
								pdfviewIntent.putExtra("DISPLAY_ORIENTATION", LectureNotesPrefs.getAppDisplayOrientationNumerical(this));
								try {
									startActivityForResult(pdfviewIntent, 2);
								} catch (ActivityNotFoundException anfe) {
									Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
								} catch (SecurityException se) {
									Toast.makeText(this, getString(R.string.general_pdfview_security_problem_toast), Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
								} catch (Error e) {
									Toast.makeText(this, getString(R.string.general_pdfview_abort_toast), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
				else {
					Toast.makeText(this, getString(R.string.general_import_pdf_cancel_toast), Toast.LENGTH_SHORT).show();
				}
			}    // end if (getSharedPreferences("LectureNotes", 0).getBoolean("NotebookOverview:PDFImport", false)) {

			writePausedTimeStamp = true;
		}
		else {
			Toast.makeText(this, getString(R.string.general_cannot_open_notebook_toast), Toast.LENGTH_LONG).show();
			// Nothing is written on pause for a notebook that never opened.
			writePausedTimeStamp = false;
			writeSettingsOnPause = false;
			finish();
		}
	}    // protected void onResume() {
}
