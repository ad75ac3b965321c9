package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Overview screen of one notebook. tagMode, trashMode and shareMode are kept mutually exclusive:
 * every path that enables one of them first turns the others off and resets their icons.
 */
public class NotebookOverviewActivity extends Activity {

	// Variables and widgets
	// Theme
	private boolean useDarkTheme = false;
	/**
	 * Cleared just before menu navigation to another screen, so only other pauses keep it true.
	 */
	private boolean writePausedTimeStamp = true;
	// Strings and references
	private String path = ""; // path/folder of notebook
	/**
	 * Null until a notebook is loaded. While it is null, onOptionsItemSelected handles nothing.
	 */
	private Notebook notebook = null; // reference to notebook
	// NotebookReplay / NotebookVideoReplay
	private boolean displayNotebookReplayItem = false;
	private boolean displayNotebookVideoReplayItem = false;
	// Overview of notebook
	private final NotebookOverview notebookOverview = new NotebookOverview();
	// Progress indicator
	private ProgressDialog progressDialog = null; // progress indicator
	// Stop parallel adding/deleting/moving
	private boolean addDeleteOrMoveRunning = false; // add/delete/move page
													// running?
	// Tagging, trashing, sharing modes
	private boolean tagMode = false; // page tagging mode
	/**
	 * While set, the trash and share toggles are ignored.
	 */
	private boolean tagTrashShareMoveMode = false; // page tagging/trashing/sharing/moving
													// mode
	private boolean trashMode = false; // page trashing mode
	private boolean shareMode = false; // page sharing mode
	// Actionbar menu
	private Set<String> taggedPageSet = new HashSet<String>();
	/**
	 * Null until menuItemsSet is true.
	 */
	private MenuItem tagItem = null;
	private MenuItem tagAllItem = null;
	private MenuItem tagNoneItem = null;
	private MenuItem tagInvertItem = null;
	private MenuItem trashItem = null;
	private MenuItem shareItem = null;
	/**
	 * True once the menu item fields hold real items. Icon changes are skipped until then.
	 */
	private boolean menuItemsSet = false;
	// Dialogs
	private AlertDialog alertDialogShown = null;
	/**
	 * The popup currently shown, or null. It is only tracked on API 14 and up.
	 */
	private PopupMenu popupMenuShown = null;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// While an add, delete or move runs, every item is ignored and false is returned, so
		// nothing is consumed. The flag is set and cleared by the background task.
		if (!addDeleteOrMoveRunning) {
			if (notebook != null) {
				// Handle item selection
				switch (item.getItemId()) {
				case android.R.id.home:
					if (!LectureNotesPrefs
							.getDisableAppIcon(NotebookOverviewActivity.this)) {
						if (LectureNotesPrefs
								.getUseAppPopupMenu(NotebookOverviewActivity.this)) {
							int ax = 0;
							int ay = getActionBar().getHeight();
							int dispx = getSharedPreferences(
									"LectureNotes",
									Context.MODE_PRIVATE).getInt(
									"NotebookContent:screenOffsetX", -1);
							int dispy = getSharedPreferences(
									"LectureNotes",
									Context.MODE_PRIVATE).getInt(
									"NotebookContent:screenOffsetY", -1);
							// PopupMenu needs an anchor, so a detached view is laid out by hand.
							// It spans x from 0 to the stored X offset plus 1 (1 when none is
							// stored, -1 being the default) and y from 0 to the stored Y offset,
							// or to the action bar height when none is stored.
							View view = new View(
									NotebookOverviewActivity.this);
							try {
								view.layout(ax,
										0,
										(dispx == -1 ? 1 : dispx + 1),
										(dispy == -1 ? ay : dispy));
								PopupMenu popup = new PopupMenu(
										NotebookOverviewActivity.this, view);
								popup.getMenuInflater().inflate(
										R.menu.notebookoverview_apppopupmenu,
										popup.getMenu());
								// NotebookReplay
								MenuItem item_notebookreplay = popup.getMenu()
										.findItem(
												R.id.notebookoverview_apppopup_notebookreplay);
								// The replay items stay hidden and disabled unless their display
								// flags were set.
								if (!displayNotebookReplayItem) {
									item_notebookreplay.setVisible(false)
											.setEnabled(false);
								}
								// NotebookVideoReplay
								MenuItem item_notebookvideoreplay = popup
										.getMenu()
										.findItem(
												R.id.notebookoverview_apppopup_notebookvideoreplay);
								if (!displayNotebookVideoReplayItem) {
									item_notebookvideoreplay.setVisible(false)
											.setEnabled(false);
								}
								popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										Intent mainIntent;
										switch (item.getItemId()) {
										case R.id.notebookoverview_apppopup_back:
											// writePausedTimeStamp is cleared before each
											// navigation started from this menu. The export,
											// import and clipboard items leave it set.
											writePausedTimeStamp = false;
											finish();
											break;
										case R.id.notebookoverview_apppopup_folder:
											writePausedTimeStamp = false;
											mainIntent = new Intent(
													NotebookOverviewActivity.this,
													NotebooksBoardActivity.class);
											// FLAG_ACTIVITY_CLEAR_TOP returns to an existing
											// NotebooksBoardActivity instance and drops the
											// activities above it.
											mainIntent
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(mainIntent);
											} catch (Exception e) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_start_activity_toast),
														Toast.LENGTH_LONG)
														.show();
											} catch (Error e) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_start_activity_toast),
														Toast.LENGTH_LONG)
														.show();
											}
											break;
										case R.id.notebookoverview_apppopup_notebooksboard:
											// Clears the stored folder before returning to the
											// board. The folder item instead keeps it.
											getSharedPreferences(
													"LectureNotes",
													Context.MODE_PRIVATE)
													.edit()
													.putString(
															"NotebooksBoard:folder",
															"").commit();
											writePausedTimeStamp = false;
											mainIntent = new Intent(
													NotebookOverviewActivity.this,
													NotebooksBoardActivity.class);
											mainIntent
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(mainIntent);
											} catch (Exception e) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_start_activity_toast),
														Toast.LENGTH_LONG)
														.show();
											} catch (Error e) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_start_activity_toast),
														Toast.LENGTH_LONG)
														.show();
											}
											break;
										case R.id.notebookoverview_apppopup_notebook1:
										case R.id.notebookoverview_apppopup_notebook2:
										case R.id.notebookoverview_apppopup_notebook3:
										case R.id.notebookoverview_apppopup_notebook4:
										case R.id.notebookoverview_apppopup_notebook5:
										case R.id.notebookoverview_apppopup_notebook6:
											String openedRecentlyNotebook = null;
											switch (item.getItemId()) {
											case R.id.notebookoverview_apppopup_notebook1:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently1",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook2:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently2",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook3:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently3",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook4:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently4",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook5:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently5",
																"");
												break;
											case R.id.notebookoverview_apppopup_notebook6:
												openedRecentlyNotebook = getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.getString(
																"NotebooksBoard:openedRecently6",
																"");
												break;
											}
											// A null, empty or no-longer-valid entry only gives a
											// toast and leaves the current screen as it is.
											if ((openedRecentlyNotebook == null)
													|| (openedRecentlyNotebook
															.equals(""))
													|| (!Notebook
															.isNotebook(
																	NotebookOverviewActivity.this,
																	openedRecentlyNotebook))) {
												Toast.makeText(
														NotebookOverviewActivity.this,
														getString(R.string.general_cannot_open_notebook_toast),
														Toast.LENGTH_LONG)
														.show();
											} else {
												// Splits at the last separator. Without one, the
												// path is "" and the whole entry becomes the name,
												// so "a/b/c" gives path "a/b" and name "c".
												int endOfPathLocation = openedRecentlyNotebook
														.lastIndexOf(File.separator);
												String filepath = (endOfPathLocation == -1 ? ""
														: openedRecentlyNotebook
																.substring(
																		0,
																		endOfPathLocation));
												String filename = (endOfPathLocation == -1 ? openedRecentlyNotebook
														: openedRecentlyNotebook
																.substring(endOfPathLocation + 1));
												// commit() writes synchronously, so the path, name
												// and flags are stored before NotebooksBoardActivity
												// starts. Both import flags are turned off.
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookContent:path",
																filepath)
														.putString(
																"NotebookContent:name",
																filename)
														.putBoolean(
																"NotebookContent:tunnel",
																true)
														.putBoolean(
																"NotebookContent:imageImport",
																false)
														.putBoolean(
																"NotebookContent:PDFImport",
																false).commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebooksBoardActivity.class);
												mainIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										case R.id.notebookoverview_apppopup_notebookcontent:
											if (notebook != null) {
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookContent:path",
																notebook.getPath())
														.putString(
																"NotebookContent:name",
																notebook.getBaseName())
														.commit();
												// Path and name are written first, then the overview
												// is cleared, then the tunnel and import flags are
												// written. The board is started only after all three
												// steps.
												clearNotebookOverview();
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE).edit().putBoolean("NotebookContent:tunnel", true).putBoolean("NotebookContent:imageImport", false).putBoolean("NotebookContent:PDFImport", false).commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebooksBoardActivity.class);
												mainIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										case R.id.notebookoverview_apppopup_notebookindex:
											if (notebook != null) {
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookContent:path",
																notebook.getPath())
														.putString(
																"NotebookContent:name",
																notebook.getBaseName())
														.commit();
												writePausedTimeStamp = false;
												// The index is opened on top of this screen, without
												// FLAG_ACTIVITY_CLEAR_TOP and without clearing the
												// overview.
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebookIndexActivity.class);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										case R.id.notebookoverview_apppopup_notebookreplay:
											if (notebook != null) {
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookReplay:path",
																notebook.getPath())
														.putString(
																"NotebookReplay:name",
																notebook.getBaseName())
														.commit();
												// The replay path and name are stored before the
												// overview is cleared and the replay tunnel flag is
												// set.
												clearNotebookOverview();
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putBoolean(
																"NotebookReplay:tunnel",
																true).commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebooksBoardActivity.class);
												mainIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										case R.id.notebookoverview_apppopup_notebookvideoreplay:
											if (notebook != null) {
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putString(
																"NotebookVideoReplay:path",
																notebook.getPath())
														.putString(
																"NotebookVideoReplay:name",
																notebook.getBaseName())
														.commit();
												// Same order as replay, but with the video replay
												// keys.
												clearNotebookOverview();
												getSharedPreferences(
														"LectureNotes",
														Context.MODE_PRIVATE)
														.edit()
														.putBoolean(
																"NotebookVideoReplay:tunnel",
																true).commit();
												writePausedTimeStamp = false;
												mainIntent = new Intent(
														NotebookOverviewActivity.this,
														NotebooksBoardActivity.class);
												mainIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												try {
													startActivity(mainIntent);
												} catch (Exception e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												} catch (Error e) {
													Toast.makeText(
															NotebookOverviewActivity.this,
															getString(R.string.general_cannot_start_activity_toast),
															Toast.LENGTH_LONG)
															.show();
												}
											}
											break;
										default:
											break;
										}
										// Every popup item counts as handled, including ones with
										// no action.
										return true;
									}
								});
								// Populate folder and recently opened
								// notebooks
								NotebooksBoardActivity
										.updateOpenedRecently(NotebookOverviewActivity.this);
								String folderSelected = getSharedPreferences(
										"LectureNotes",
										Context.MODE_PRIVATE).getString(
										"NotebooksBoard:folder", "");
								// An empty stored folder hides the folder item. Otherwise only the
								// last path segment is shown.
								if (!folderSelected.equals("")) {
									int endOfPathLocation = folderSelected
											.lastIndexOf(File.separator);
									folderSelected = (endOfPathLocation == -1 ? folderSelected
											: folderSelected
													.substring(endOfPathLocation + 1));
									// Folder names longer than 34 characters are cut to 32 plus an
									// ellipsis. A 40-character name becomes 33 characters, while
									// names of 33 or 34 characters stay whole.
									if (folderSelected.length() > 34) {
										folderSelected = folderSelected.substring(0, 32) + "\u2026";
									}
									popup.getMenu()
											.findItem(R.id.notebookoverview_apppopup_folder)
											.setTitle(
													String.format(
															Locale.ENGLISH,
															getString(R.string.general_apppopup_folder_label),
															folderSelected));
								} else {
									popup.getMenu()
											.findItem(
													R.id.notebookoverview_apppopup_folder)
											.setVisible(false)
											.setEnabled(false);
								}
								String[] openedRecentlyNotebook = new String[] {
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently1",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently2",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently3",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently4",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE)
												.getString(
														"NotebooksBoard:openedRecently5",
														""),
										getSharedPreferences(
												"LectureNotes",
												Context.MODE_PRIVATE).getString(
												"NotebooksBoard:openedRecently6",
												"") };
								int[] openedRecentlyNotebookMenuItem = new int[] {
										R.id.notebookoverview_apppopup_notebook1,
										R.id.notebookoverview_apppopup_notebook2,
										R.id.notebookoverview_apppopup_notebook3,
										R.id.notebookoverview_apppopup_notebook4,
										R.id.notebookoverview_apppopup_notebook5,
										R.id.notebookoverview_apppopup_notebook6 };
								// Only the unbroken run of non-empty entries from slot 1 gets a
								// title. The first empty slot ends the run, and i carries over
								// into the next loop, which hides every remaining item, including
								// a non-empty entry that comes after a gap.
								int i = 0;
								while ((i < openedRecentlyNotebook.length)
										&& (!openedRecentlyNotebook[i]
												.equals(""))) {
									// Entries longer than 36 characters are cut to 34 plus an
									// ellipsis, so a 50-character entry shows as 35 characters.
									// Entries of 35 or 36 characters stay whole.
									if (openedRecentlyNotebook[i].length() > 36) {
										popup.getMenu()
												.findItem(
														openedRecentlyNotebookMenuItem[i])
												.setTitle(
														String.format(
																Locale.ENGLISH,
																getString(R.string.general_apppopup_notebook_label),
																openedRecentlyNotebook[i]
																		.substring(
																				0,
																				34)
																		+ "\u2026"));
									} else {
										popup.getMenu()
												.findItem(
														openedRecentlyNotebookMenuItem[i])
												.setTitle(
														String.format(
																Locale.ENGLISH,
																getString(R.string.general_apppopup_notebook_label),
																openedRecentlyNotebook[i]));
									}
									i++;
								}
								// Hides the items from the first empty slot onward, so with three
								// stored entries items 4 to 6 are hidden.
								while (i < openedRecentlyNotebookMenuItem.length) {
									popup.getMenu()
											.findItem(
													openedRecentlyNotebookMenuItem[i++])
											.setVisible(false)
											.setEnabled(false);
								}
								// Make sure only one popup menu is showing at a time
								if (Build.VERSION.SDK_INT >= 14) {
									// Dismisses any earlier popup before this one is recorded, so
									// at most one is tracked.
									if (popupMenuShown != null) {
										try {
											popupMenuShown.dismiss();
										} catch (Exception ignored) {
										} catch (Error ignored) {
										}
										popupMenuShown = null;
									}
									popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
										@Override
										public void onDismiss(PopupMenu menu) {
											// Clears the reference when the popup closes by any
											// route.
											popupMenuShown = null;
										}
									});
									popupMenuShown = popup;
								}
								// Show popup
								popup.show();
							} catch (InflateException ie) {
							} catch (Exception ie) {
							} catch (Error e) {
							}
						} else {
							// With the app popup menu turned off, the icon only shows a toast.
							Toast.makeText(NotebookOverviewActivity.this,
									getString(R.string.general_no_function_assigned_toast),
									Toast.LENGTH_SHORT).show();
						}
					}
					// Home counts as handled even when the app icon is disabled.
					result = true;
					break;
				case R.id.notebookoverview_plus:
					// Leaving tag, trash and share mode needs at least one page, but the page add
					// below runs even on an empty overview.
					if (notebookOverview.size() > 0) { // ensure that on blank
														// page tagging,
														// sharing and trashing
														// can't be enabled
						if (tagMode) {
							untagAllViews(); // untag all pages when entering
												// other mode
						}
						if (trashMode) {
							// Icons change only once the menu items are set, since the item fields
							// stay null until then.
							if (menuItemsSet) {
								trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																	// to
																	// original
																	// state
							}
							trashMode = false;
						}
						if (shareMode) {
							if (menuItemsSet) {
								shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																	// to
																	// original
																	// state
							}
							shareMode = false;
						}
					}
					// A non-null progressDialog means an add or a tagged delete is under way. This
					// guard keeps a second tap from starting another task before onPostExecute
					// resets it.
					if (progressDialog == null) {
						try {
							progressDialog = new ProgressDialog(
									NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							// Not cancelable, so the user cannot dismiss the spinner while the
							// page is being written.
							progressDialog.setCancelable(false);
							progressDialog
									.setTitle(getString(R.string.general_add_page));
							progressDialog
									.setMessage(getString(R.string.general_writing_progress_message));
							progressDialog.show();

							// Start asynchronous adding
							class AddPage extends AsyncTask<Integer, Void, Boolean> {
								private int page;
								@Override
								protected Boolean doInBackground(Integer... parameter) {
									// Set at the start and cleared at the end of the background
									// work, on the worker thread. While it is true,
									// onOptionsItemSelected ignores all items.
									addDeleteOrMoveRunning = true;
									boolean result = (notebook != null) ? notebook
											.addPage() : false;
									addDeleteOrMoveRunning = false;
									return result;
								}
								@Override
								protected void onPostExecute(Boolean result) {
									if (result) {
										// Write notebook XML file
										if (notebook != null) {
											// A notebook that has just got its first page has its
											// offset reset to 0,0 before the XML file is written.
											// The XML is written, and the overview extended, only
											// when addPage succeeded.
											if (notebook.getNumberOfPages() == 1) {
												notebook.setOffset(0, 0);
											}
											notebook.writeXMLFile();
										}
										if (notebookOverview != null) {
											addPageToNotebookOverview();
										}
									} else {
										Toast.makeText(
												NotebookOverviewActivity.this,
												getString(R.string.general_cannot_add_page_toast),
												Toast.LENGTH_LONG).show();
									}
									if (progressDialog != null) {
										try {
											progressDialog.dismiss();
										} catch (Exception e) {
										} catch (Error e) {
										}
									}
									// Reset even when dismiss throws, so that the next add or
									// delete is not blocked.
									progressDialog = null;
								}
							}
							try {
								// The task runs on the executor that AsyncTask.execute picks for
								// this platform level.
								new AddPage().execute();
							} catch (Exception e) {
							} catch (Error e) {
							}
						} catch (Exception e) {
						} catch (Error e) {
						}
					}
					result = true;
					break;
				case R.id.notebookoverview_tagger:
					// A second press in tag mode does not leave tag mode. It only makes the tag
					// all, none and invert items visible.
					if (tagMode) {
						if (menuItemsSet) {
							tagAllItem.setVisible(true)
									.setEnabled(true);
							tagNoneItem.setVisible(true)
									.setEnabled(true);
							tagInvertItem.setVisible(true)
									.setEnabled(true);
						}
					} else if (notebookOverview.size() > 0) { // ensure that on
																// blank page
																// tagging,
																// sharing and
																// trashing
																// can't be
																// enabled
						if (trashMode) {
							if (menuItemsSet) {
								trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																	// to
																	// original
																	// state
							}
							trashMode = false;
						}
						if (shareMode) {
							if (menuItemsSet) {
								shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																	// to
																	// original
																	// state
							}
							shareMode = false;
						}
						if (menuItemsSet) {
							tagItem.setIcon(useDarkTheme ? R.drawable.ic_menu_tagger_active_dark : R.drawable.ic_menu_tagger_active); // active
																// state
						}
						tagMode = true;
					}
					result = true;
					break;
				case R.id.notebookoverview_tagger_all:
					tagAllViews();
					result = true;
					break;
				case R.id.notebookoverview_tagger_none:
					untagAllViews();
					result = true;
					break;
				case R.id.notebookoverview_tagger_invert:
					invertViews();
					result = true;
					break;
				case R.id.notebookoverview_trash:
					// The trash toggle does nothing while tagTrashShareMoveMode is set. The item
					// still counts as handled.
					if (!tagTrashShareMoveMode) {
						if (trashMode) {
							if (menuItemsSet) {
								trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																	// to
																	// original
																	// state
							}
							trashMode = false;
							Toast.makeText(
									NotebookOverviewActivity.this,
									getString(R.string.notebookoverview_delete_page_trashoff_toast),
									Toast.LENGTH_SHORT).show();
						} else {
							if (notebookOverview.size() > 0) { // ensure that on
																// blank page
																// tagging,
																// sharing and
																// trashing
																// can't be
																// enabled
								if (tagMode) {
									untagAllViews(); // untag all pages when
														// entering other mode
								}
								if (shareMode) {
									if (menuItemsSet) {
										shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																			// to
																			// original
																			// state
									}
									shareMode = false;
								}
								if (menuItemsSet) {
									trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_active_dark : R.drawable.ic_menu_trash_active); // active
																			// state
								}
								trashMode = true;
								Toast.makeText(
										NotebookOverviewActivity.this,
										getString(R.string.notebookoverview_delete_page_trashon_toast),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					result = true;
					break;
				case R.id.notebookoverview_trash_delete_tagged:
					AlertDialog.Builder alertDialogBuilderDelete = new AlertDialog.Builder(
							NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
					alertDialogBuilderDelete
							.setMessage(
									getString(R.string.general_delete_page_message))
							.setCancelable(true)
							.setPositiveButton(
									getString(R.string.general_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											alertDialogShown = null;
											if (progressDialog == null) {
												try {
													progressDialog = new ProgressDialog(
															NotebookOverviewActivity.this,
															useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
													progressDialog
															.setProgressStyle(ProgressDialog.STYLE_SPINNER);
													progressDialog
															.setCancelable(false);
													progressDialog
															.setTitle(getString(R.string.notebookoverview_delete_tagged_pages));
													progressDialog
															.setMessage(getString(R.string.general_renaming_progress_message));
													// The set is cleared and refilled with 1-based page
													// numbers as strings, and overview entry page-1
													// belongs to page. It is complete before the task
													// below starts.
													taggedPageSet.clear();
													// Collect all selected
													// pages
													int page = 1;
													// notebook is non-null here only because of the
													// outer check made when the menu item was handled.
													while (page <= notebook
															.getNumberOfPages()) {
														if (notebookOverview.get(page-1).isTagged()) {
															taggedPageSet
																	.add(Integer
																			.toString(page)); // add tagged page to set
														}
														page++;
													}
													progressDialog.show();
													// Start asynchronous
													// deletion
													try {
														new DeletePageSet()
																.execute();
													} catch (Exception e) {
													} catch (Error e) {
													}
												} catch (Exception ignored) {
												} catch (Error ignored) {
												}
											}
										}
									})
							.setNegativeButton(getString(R.string.general_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											alertDialogShown = null;
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											alertDialogShown = null;
										}
									});
					AlertDialog alertDialogDelete = alertDialogBuilderDelete.create();
					alertDialogDelete
							.setTitle(getString(R.string.notebookoverview_delete_tagged_pages_title));
					alertDialogDelete
							.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark
									: R.drawable.ic_dialog_attention);
					// Recorded before show, so the dialog can be tracked even if show throws. Each
					// button and cancel clears the record.
					alertDialogShown = alertDialogDelete;
					try {
						alertDialogDelete.show();
					} catch (Exception e) {
					} catch (Error e) {
					}
					result = true;
					break;
				// Unlike the trash toggle, this item always enters trash mode, given pages exist,
				// and does not check tagTrashShareMoveMode.
				case R.id.notebookoverview_trash_delete:
					if (notebookOverview.size() > 0) { // ensure that on blank
														// page tagging,
														// sharing and trashing
														// can't be enabled
						if (tagMode) {
							untagAllViews(); // untag all pages when entering
												// other mode
						}
						if (shareMode) {
							if (menuItemsSet) {
								shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																	// to
																	// original
																	// state
							}
							shareMode = false;
						}
						if (menuItemsSet) {
							trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_active_dark : R.drawable.ic_menu_trash_active); // active
																// state
						}
						trashMode = true;
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.notebookoverview_delete_page_trashon_toast),
								Toast.LENGTH_SHORT).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_share: // Toggle page sharing mode
					// The share toggle does nothing while tagTrashShareMoveMode is set.
					if (!tagTrashShareMoveMode) {
						if (shareMode) {
							if (menuItemsSet) {
								shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share); // return
																	// to
																	// original
																	// state
							}
							shareMode = false;
							Toast.makeText(
									NotebookOverviewActivity.this,
									getString(R.string.notebookoverview_share_page_shareoff_toast),
									Toast.LENGTH_SHORT).show();
						} else {
							if (notebookOverview.size() > 0) { // ensure that on
																// blank page
																// tagging,
																// trashing and
																// sharing can't
																// be enabled
								if (tagMode) {
									untagAllViews(); // untag all pages when
														// entering other mode
								}
								if (trashMode) {
									if (menuItemsSet) {
										trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																			// to
																			// original
																			// state
									}
									trashMode = false;
								}
								if (menuItemsSet) {
									shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_active_dark : R.drawable.ic_menu_share_active); // active
																			// state
								}
								shareMode = true;
								Toast.makeText(
										NotebookOverviewActivity.this,
										getString(R.string.notebookoverview_share_page_shareon_toast),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					result = true;
					break;
				case R.id.notebookoverview_share_share_tagged:
					// Collects tagged pages as 1-based page-number strings. With nothing tagged
					// the set is empty, and the export is started anyway.
					Set<String> pageSetZIP = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page-1).isTagged()) {
							pageSetZIP.add(Integer.toString(page));
						}
					}
					// Export selected pages as ZIP file
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putBoolean("NotebookExportZIP:clipboard", false)
							.putBoolean("NotebookExportZIP:duplicate", false)
							.putBoolean("NotebookExportZIP:copy", false)
							.putString("NotebookExportZIP:path",
									notebook.getPath())
							.putString("NotebookExportZIP:name",
									notebook.getBaseName())
							.putBoolean("NotebookExportZIP:exportRecordings",
									false)
							.putBoolean("NotebookExportZIP:exportVideos",
									false)
							.putStringSet("NotebookExportZIP:pageSet",
									pageSetZIP).commit();
					if (LectureNotesPrefs
							.getAddTimeStampToZIPFiles(NotebookOverviewActivity.this)) {
						// Set time stamp
						Time time = new Time();
						time.setToNow();
						String timeZone = time.toString();
						// Builds "_YYYY-MM-DD-HH-MM-SS" from the first 15 characters of
						// Time.toString(), which start as "YYYYMMDDTHHMMSS". Index 8, the "T", is
						// skipped, and anything after index 15 is dropped.
						getSharedPreferences("LectureNotes",
								Context.MODE_PRIVATE)
								.edit()
								.putString("NotebookExportZIP:timeStamp",
										"_"
												+ timeZone.substring(0,
														0 + 4)
												+ "-"
												+ timeZone
														.substring(
																0 + 4,
																0 + 6)
												+ "-"
												+ timeZone
														.substring(
																0 + 6,
																0 + 8)
												+ "-"
												+ timeZone
														.substring(
																0 + 9,
																0 + 11)
												+ "-"
												+ timeZone
														.substring(
																0 + 11,
																0 + 13)
												+ "-"
												+ timeZone
														.substring(
																0 + 13,
																0 + 15))
								.commit();
					} else {
						getSharedPreferences("LectureNotes",
								Context.MODE_PRIVATE)
								.edit()
								.putString("NotebookExportZIP:timeStamp", "")
								.commit();
					}
					// Request code 5 marks the result of the shared ZIP export.
					try {
						startActivityForResult(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportZIPActivity.class), 5);
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_share_share_tagged_pdf:
					// The shared PDF uses the same settings as the tagged PDF export (Deflate,
					// level 100) but request code 7 instead of 6, so the two results can be told
					// apart.
					Set<String> pageSetSharePDF = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page-1).isTagged()) {
							pageSetSharePDF.add(Integer.toString(page));
						}
					}
					// Export selected pages as single PDF file
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putString("NotebookExportPDF:path",
									notebook.getPath())
							.putString("NotebookExportPDF:name",
									notebook.getBaseName())
							.putStringSet("NotebookExportPDF:pageSet",
									pageSetSharePDF)
							.putInt(
									"NotebookExportPDF:compression",
									NotebookExportPDFActivity.compressionPDFToInt(NotebookExportPDFActivity.CompressionPDF.Deflate))
							.putInt("NotebookExportPDF:compressionLevel", 100)
							.commit();
					try {
						startActivityForResult(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportPDFActivity.class), 7);
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_share_share:
					// Unlike the share toggle, this item always enters share mode, given pages
					// exist, and does not check tagTrashShareMoveMode.
					if (notebookOverview.size() > 0) { // ensure that on blank
														// page tagging,
														// sharing and trashing
														// can't be enabled
						if (tagMode) {
							untagAllViews(); // untag all pages when entering
												// other mode
						}
						if (trashMode) {
							if (menuItemsSet) {
								trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash); // return
																	// to
																	// original
																	// state
							}
							trashMode = false;
						}
						if (menuItemsSet) {
							shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_active_dark : R.drawable.ic_menu_share_active); // active
																// state
						}
						shareMode = true;
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.notebookoverview_share_page_shareon_toast),
								Toast.LENGTH_SHORT).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_import_image_set_as_pages:
					// Import a set of images from a ZIP as pages
					if (notebook.getNumberOfLayers() > 1) {
						class ImportImageSetAsPagesChooseLayerDialog {
							private RadioButton layer1 = null;
							private RadioButton layer2 = null;
							private RadioButton layer3 = null;
							public ImportImageSetAsPagesChooseLayerDialog() {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
								alertDialogBuilder.setCancelable(true)
									.setPositiveButton(getString(R.string.general_OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												alertDialogShown = null;
												// Maps the radio buttons to 1, 2 or 3. Anything
												// other than the first two counts as layer 3.
												int layer = (layer1.isChecked() ? 1 : (layer2.isChecked() ? 2 : 3));
												getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportImageZIP:layer", layer).commit();
												final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
												intent.addCategory(Intent.CATEGORY_OPENABLE);
												intent.setType("application/zip");
												PackageManager packageManager = getPackageManager();
												List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
												// Checks for a handler before opening the chooser.
												// When none exists, a notice dialog is shown instead
												// of trying to start the chooser.
												boolean isAppIntentSafe = (activities.size() > 0);
												if (isAppIntentSafe) {
													try {
														// Request code 0 marks the image-set ZIP import
														// result. The chosen layer was stored just above,
														// before the picker opens.
														startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_image_set_select)), 0);
													} catch (ActivityNotFoundException anfe) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
													} catch (Exception e) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
													} catch (Error e) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
													}
												} else {
													AlertDialog.Builder alertDialogBuilderImport = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
													alertDialogBuilderImport.setMessage(getString(R.string.notebookoverview_import_image_set_as_pages_noapp_message))
														.setCancelable(false)
														.setPositiveButton(getString(R.string.general_OK),
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int id) {
																	alertDialogShown = null;
																}
															});
													AlertDialog alertDialogImport = alertDialogBuilderImport.create();
													alertDialogImport.setTitle(getString(R.string.general_file_selection_noapp_title));
													alertDialogImport.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
													alertDialogShown = alertDialogImport;
													try {
														alertDialogImport.show();
													} catch (Exception e) {
													} catch (Error e) {
														}
												}
											}
										})
									.setNegativeButton(getString(R.string.general_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												alertDialogShown = null;
											}
										})
									.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												alertDialogShown = null;
											}
										});
								
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.setTitle(getString(R.string.notebookoverview_notebook_has_multiple_layers));
								
								try {
									LayoutInflater inflater = (LayoutInflater) NotebookOverviewActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View view = null;
									// Dialog size 1 and 2 choose the small layouts, and any other
									// value uses the regular layout.
									switch (LectureNotesPrefs.getDialogSize(NotebookOverviewActivity.this)) {
										case 1:
											view = inflater.inflate(R.layout.importimagesetaspageschooselayer_small1layout, null);
											break;
										case 2:
											view = inflater.inflate(R.layout.importimagesetaspageschooselayer_small2layout, null);
											break;
										default:
											view = inflater.inflate(R.layout.importimagesetaspageschooselayer_layout, null);
											break;
									}
									layer1 = (RadioButton)view.findViewById(R.id.notebookoverview_import_image_set_as_pages_layer_1);
									layer2 = (RadioButton)view.findViewById(R.id.notebookoverview_import_image_set_as_pages_layer_2);
									layer3 = (RadioButton)view.findViewById(R.id.notebookoverview_import_image_set_as_pages_layer_3);
									// The third radio button is made visible only for notebooks
									// with three or more layers. Layer 1 starts checked.
									if (notebook.getNumberOfLayers() > 2) {
										layer3.setVisibility(View.VISIBLE);
									}
									layer1.setChecked(true);
									alertDialog.setView(view);
									// alertDialogShown is set only after the view has inflated. On
									// failure, the constructor returns after the toast, and no
									// dialog is shown or recorded.
									alertDialogShown = alertDialog;
								} catch (InflateException e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								} catch (Exception e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								} catch (Error e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								}
								
								try {
									alertDialog.show();
								} catch (Exception e) {
								} catch (Error e) {
								}
							}
						}
						// Construction builds and shows the layer dialog. The object itself is not
						// kept.
						new ImportImageSetAsPagesChooseLayerDialog();
					} else {
						// Single-layer notebooks skip the dialog and import into layer 1.
						getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportImageZIP:layer", 1).commit();
						final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("application/zip");
						PackageManager packageManager = getPackageManager();
						List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						boolean isAppIntentSafe = (activities.size() > 0);
						if (isAppIntentSafe) {
							try {
								startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_image_set_select)), 0);
							} catch (ActivityNotFoundException anfe) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
							} catch (Error e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.notebookoverview_import_image_set_as_pages_abort_toast), Toast.LENGTH_SHORT).show();
							}
						} else {
							AlertDialog.Builder alertDialogBuilderImport = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
							alertDialogBuilderImport.setMessage(getString(R.string.notebookoverview_import_image_set_as_pages_noapp_message))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.general_OK),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											alertDialogShown = null;
										}
									});
							AlertDialog alertDialogImport = alertDialogBuilderImport.create();
							alertDialogImport.setTitle(getString(R.string.general_file_selection_noapp_title));
							alertDialogImport.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
							alertDialogShown = alertDialogImport;
							try {
								alertDialogImport.show();
							} catch (Exception e) {
							} catch (Error e) {
								}
						}
					}
					result = true;
					break;
				case R.id.notebookoverview_import_pdf_as_pages:
					// Asks for a layer only when the preferred minimum layer count is 1 and the
					// notebook has more than one layer.
					if ((LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(NotebookOverviewActivity.this) == 1) && (notebook.getNumberOfLayers() > 1)) {
						class ImportPDFAsPagesChooseLayerDialog {
							private RadioButton layer1 = null;
							private RadioButton layer2 = null;
							private RadioButton layer3 = null;
							public ImportPDFAsPagesChooseLayerDialog() {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
								alertDialogBuilder.setCancelable(true)
									.setPositiveButton(getString(R.string.general_OK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												alertDialogShown = null;
												int layer = (layer1.isChecked() ? 1 : (layer2.isChecked() ? 2 : 3));
												// The chosen layer is stored as both the target and
												// the work layer, with a minimum of 1.
												getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", 1).putInt("NotebookImportPDF:targetLayer", layer).putInt("NotebookImportPDF:workLayer", layer).commit();
												final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
												intent.addCategory(Intent.CATEGORY_OPENABLE);
												intent.setType("application/pdf");
												intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
												PackageManager packageManager = getPackageManager();
												List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
												boolean isAppIntentSafe = (activities.size() > 0);
												if (isAppIntentSafe) {
													try {
														// Request code 1 marks the PDF import result.
														startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_pdf_select)), 1);
													} catch (ActivityNotFoundException anfe) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
													} catch (Exception e) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
													} catch (Error e) {
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
													}
												} else {
													AlertDialog.Builder alertDialogBuilderImport = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
													alertDialogBuilderImport.setMessage(getString(R.string.general_pdf_selection_noapp_message))
														.setCancelable(false)
														.setPositiveButton(getString(R.string.general_OK),
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int id) {
																	alertDialogShown = null;
																}
															});
													AlertDialog alertDialogImport = alertDialogBuilderImport.create();
													alertDialogImport.setTitle(getString(R.string.general_file_selection_noapp_title));
													alertDialogImport.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
													alertDialogShown = alertDialogImport;
													try {
														alertDialogImport.show();
													} catch (Exception e) {
													} catch (Error e) {
														}
												}
											}
										})
									.setNegativeButton(getString(R.string.general_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												alertDialogShown = null;
											}
										})
									.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												alertDialogShown = null;
											}
										});
								
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.setTitle(getString(R.string.notebookoverview_notebook_has_multiple_layers));
								
								try {
									LayoutInflater inflater = (LayoutInflater) NotebookOverviewActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View view = null;
									switch (LectureNotesPrefs.getDialogSize(NotebookOverviewActivity.this)) {
										case 1:
											view = inflater.inflate(R.layout.importpdfaspageschooselayer_small1layout, null);
											break;
										case 2:
											view = inflater.inflate(R.layout.importpdfaspageschooselayer_small2layout, null);
											break;
										default:
											view = inflater.inflate(R.layout.importpdfaspageschooselayer_layout, null);
											break;
									}
									layer1 = (RadioButton)view.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_1);
									layer2 = (RadioButton)view.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_2);
									layer3 = (RadioButton)view.findViewById(R.id.notebookoverview_import_pdf_as_pages_layer_3);
									if (notebook.getNumberOfLayers() > 2) {
										layer3.setVisibility(View.VISIBLE);
									}
									layer1.setChecked(true);
									alertDialog.setView(view);
									alertDialogShown = alertDialog;
								} catch (InflateException e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								} catch (Exception e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								} catch (Error e) {
									try {
										Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
									} catch (Exception ignored) {
									} catch (Error ignored) {
									}
									return;
								}
								
								try {
									alertDialog.show();
								} catch (Exception e) {
								} catch (Error e) {
								}
							}
						}
						// Construction builds and shows the layer dialog. The object itself is not
						// kept.
						new ImportPDFAsPagesChooseLayerDialog();
					} else {
						// A preferred minimum above 1 takes the target and work layers from
						// preferences. Otherwise all three values are 1.
						if (LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(NotebookOverviewActivity.this) > 1) {
							getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", LectureNotesPrefs.getImportMultiplePagesPDFMinLayers(NotebookOverviewActivity.this)).putInt("NotebookImportPDF:targetLayer", LectureNotesPrefs.getImportMultiplePagesPDFTargetLayer(NotebookOverviewActivity.this)).putInt("NotebookImportPDF:workLayer", LectureNotesPrefs.getImportMultiplePagesPDFWorkLayer(NotebookOverviewActivity.this)).commit();
						} else {
							getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putInt("NotebookImportPDF:minLayers", 1).putInt("NotebookImportPDF:targetLayer", 1).putInt("NotebookImportPDF:workLayer", 1).commit();
						}
						final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("application/pdf");
						intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
						PackageManager packageManager = getPackageManager();
						List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						boolean isAppIntentSafe = (activities.size() > 0);
						if (isAppIntentSafe) {
							try {
								// Request code 1, as in the layer dialog path.
								startActivityForResult(Intent.createChooser(intent, getString(R.string.general_import_pdf_select)), 1);
							} catch (ActivityNotFoundException anfe) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
							} catch (Error e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_import_pdf_abort_toast), Toast.LENGTH_SHORT).show();
							}
						} else {
							AlertDialog.Builder alertDialogBuilderImport = new AlertDialog.Builder(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
							alertDialogBuilderImport.setMessage(getString(R.string.general_pdf_selection_noapp_message))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.general_OK),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											alertDialogShown = null;
										}
									});
							AlertDialog alertDialogImport = alertDialogBuilderImport.create();
							alertDialogImport.setTitle(getString(R.string.general_file_selection_noapp_title));
							alertDialogImport.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
							alertDialogShown = alertDialogImport;
							try {
								alertDialogImport.show();
							} catch (Exception e) {
							} catch (Error e) {
								}
						}
					}
					// result stays false for this item
					break;
				case R.id.notebookoverview_paste_from_clipboard:
					// Import ZIP image set from clipboard as pages
					File activeImportClipboardZIPFile = ExternalStorage
							.getFile(NotebookOverviewActivity.this,
									NotebookImportImageZIPActivity
											.getClipboardFilename());
					// Pasting needs the clipboard ZIP file to exist. A null or missing file only
					// gives a toast.
					if ((activeImportClipboardZIPFile == null)
							|| (!activeImportClipboardZIPFile.exists())) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_nothing_to_paste_toast),
								Toast.LENGTH_SHORT).show();
					} else {
						// The clipboard flag tells the import activity to read the clipboard file
						// into this notebook. Request code 4 marks its result.
						getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit().putBoolean("NotebookImportImageZIP:clipboard", true).putString("NotebookImportImageZIP:path",
										notebook.getPath()).putString("NotebookImportImageZIP:name",
										notebook.getBaseName()).commit();
						try {
							startActivityForResult(
									new Intent(
											NotebookOverviewActivity.this,
											NotebookImportImageZIPActivity.class),
									4);
						} catch (Exception e) {
							Toast.makeText(
									NotebookOverviewActivity.this,
									getString(R.string.general_cannot_start_activity_toast),
									Toast.LENGTH_LONG).show();
						} catch (Error e) {
							Toast.makeText(
									NotebookOverviewActivity.this,
									getString(R.string.general_cannot_start_activity_toast),
									Toast.LENGTH_LONG).show();
						}
					}
					result = true;
					break;
				case R.id.notebookoverview_copy_tagged_to_clipboard:
					// The clipboard ZIP export gets no time stamp and is started without a request
					// code, so no result comes back here.
					pageSetZIP = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page-1).isTagged()) {
							pageSetZIP.add(Integer.toString(page));
						}
					}
					// Export selected pages to clipboard as ZIP file
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putBoolean("NotebookExportZIP:clipboard", true)
							.putBoolean("NotebookExportZIP:duplicate", false)
							.putBoolean("NotebookExportZIP:copy", false)
							.putString("NotebookExportZIP:path",
									notebook.getPath())
							.putString("NotebookExportZIP:name",
									notebook.getBaseName())
							.putString("NotebookExportZIP:timeStamp", "")
							.putBoolean("NotebookExportZIP:exportRecordings",
									false)
							.putBoolean("NotebookExportZIP:exportVideos", false)
							.putStringSet("NotebookExportZIP:pageSet",
									pageSetZIP).commit();
					try {
						startActivity(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportZIPActivity.class));
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_export_tagged_to_pdf:
					Set<String> pageSetPDF = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page - 1).isTagged()) {
							pageSetPDF.add(Integer.toString(page));
						}
					}
					// Export selected pages as single PDF file
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putString("NotebookExportPDF:path",
									notebook.getPath())
							.putString("NotebookExportPDF:name",
									notebook.getBaseName())
							.putStringSet("NotebookExportPDF:pageSet",
									pageSetPDF)
							.putInt(
									"NotebookExportPDF:compression",
									NotebookExportPDFActivity.compressionPDFToInt(NotebookExportPDFActivity.CompressionPDF.Deflate))
							.putInt("NotebookExportPDF:compressionLevel", 100)
							.commit();
					// Request code 6 marks the result of the tagged PDF export.
					try {
						startActivityForResult(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportPDFActivity.class), 6);
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				// The page set and the notebook path and name are handed over through preferences.
				// The activity is started without a request code.
				case R.id.notebookoverview_export_tagged_to_evernote:
					Set<String> pageSetEvernote = new HashSet<String>();
					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
						if (notebookOverview.get(page-1).isTagged()) {
							pageSetEvernote.add(Integer.toString(page));
						}
					}
					// Export tagged pages to Evernote
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putString("NotebookExportEvernote:path",
									notebook.getPath())
							.putString("NotebookExportEvernote:name",
									notebook.getBaseName())
							.putStringSet("NotebookExportEvernote:pageSet",
									pageSetEvernote).commit();
					try {
						startActivity(new Intent(
								NotebookOverviewActivity.this,
								NotebookExportEvernoteActivity.class));
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				// The overview is cleared before settings open, so it has to be rebuilt on return.
				case R.id.notebookoverview_general_settings:
					// First clear notebook overview
					// Start general settings/preferences for app
					notebookOverview.clear();
					writePausedTimeStamp = false;
					// The settings activity is chosen to match the current theme.
					Intent generalSettingsIntent = useDarkTheme ? new Intent(
							NotebookOverviewActivity.this,
							LectureNotesPrefsDark.class)
							: new Intent(NotebookOverviewActivity.this,
									LectureNotesPrefs.class);
					try {
						startActivity(generalSettingsIntent);
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_help:
					// Tells HelpActivity which section to open. It is written before the start.
					getSharedPreferences("LectureNotes",
							Context.MODE_PRIVATE)
							.edit()
							.putString("HelpActivity:location",
									"notebook_overview").commit();
					writePausedTimeStamp = false;
					try {
						startActivity(new Intent(
								NotebookOverviewActivity.this, HelpActivity.class));
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				case R.id.notebookoverview_about:
					writePausedTimeStamp = false;
					try {
						startActivity(new Intent(
								NotebookOverviewActivity.this, AboutActivity.class));
					} catch (Exception e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(
								NotebookOverviewActivity.this,
								getString(R.string.general_cannot_start_activity_toast),
								Toast.LENGTH_LONG).show();
					}
					result = true;
					break;
				default:
					// Unknown items are left to other handlers.
					result = false;
					break;
				}
			}
		}
		return result;
	}
}
